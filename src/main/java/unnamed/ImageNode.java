/*
 * Scene node that, when it has no byte data, asks the renderer for an image for itself and draws
 * it top-left at the current offset. Otherwise it renders its data like a plain SceneNode. It
 * reports kind 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageNode extends SceneNode {
   
   final String resourceName;

   ImageNode(final String resourceName)
   {
      this.resourceName = resourceName;
   }
   
   final boolean isKind(final int kind)
   {
      return kind==4;
   }
   
   final void render(final Renderer renderer) 
   {
      if (data==null)
      {
         final Image image = renderer.loadImage(this);
         if (image!=null)
            renderer.graphics.drawImage(image,renderer.offsetX,renderer.offsetY,Graphics.TOP | Graphics.LEFT);
      }
      else
         super.render(renderer);
   }

}
