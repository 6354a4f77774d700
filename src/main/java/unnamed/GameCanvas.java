/*
 * Full-screen canvas that hands painting and key events to its Renderer, which must be assigned
 * before the first paint or key event. Presses and repeats also carry a game action, which is 0
 * when the renderer rejects the key or the lookup throws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    
   public Renderer renderer;
    
   public GameCanvas() 
   {
      super.setFullScreenMode(true);
   }
    
   public final void paint (final Graphics graphics) 
   {
      renderer.paint(graphics);
   }
    
   /**
    * getGameAction can throw for key codes the device does not map; the exception is swallowed so
    * 0 is passed on.
    */
   private int safeGameAction(final int key) 
   {
      int action = 0;
      if (renderer.acceptsKey(key)) 
      {
         try 
         {
            action = getGameAction(key);
         } 
         catch (final Exception e) 
         {
         }
      }
      return action;
   }

   protected final void keyPressed (final int key) 
   {
      renderer.keyDown(key, safeGameAction(key));
   }

   protected final void keyRepeated (final int key) 
   {
      renderer.keyRepeat(key, safeGameAction(key));
   }

   protected final void keyReleased (final int key) 
   {
      renderer.keyUp(key);
   }
    
}
