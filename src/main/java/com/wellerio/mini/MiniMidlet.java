/*
 * Starts the application by giving the game canvas a renderer built with a detected input-mode
 * code, then showing that canvas. If startup throws, it shows an error alert that never times out
 * instead. Pause and start both forward to the renderer's updateState when a renderer exists. The
 * MIDlet is also the command listener for that alert and for a native TextBox; it passes entered
 * text back to the renderer and restores the earlier screen. It also offers helpers to schedule
 * work on the event thread and to vibrate.
 */
package com.wellerio.mini;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.Renderer;

public class MiniMidlet extends MIDlet implements CommandListener {
   
   public MiniMidlet()
   {

      try {
         // The canvas field initializer has already run, so canvas is non-null here. If this line
         // throws, renderer stays null, which is why pauseApp and startApp test it before use.
         canvas.renderer = new Renderer(this,canvas.getWidth(),canvas.getHeight(),detectInputMode(canvas));
         Display.getDisplay(this).setCurrent(canvas);
      }
      catch (Throwable ex) {
         ex.printStackTrace();
         Alert alert = new Alert("Startup error","Error: " + ex.getMessage(),null,AlertType.ERROR);
         alert.setTimeout(Alert.FOREVER);
         // Exit is the alert's only command, and commandAction's EXIT branch handles it by ending
         // the MIDlet.
         alert.addCommand(new Command("Exit",Command.EXIT,1));
         alert.setCommandListener(this);
         Display.getDisplay(this).setCurrent(alert);
      }

   }

   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
   }
   protected void pauseApp()
   {
      if (canvas.renderer!=null)
         canvas.renderer.updateState();
   }
   protected void startApp()
   {
      if (canvas.renderer!=null)
         canvas.renderer.updateState();
   }
   
   private final GameCanvas canvas = new GameCanvas();
   
   public final void repaintCanvas()
   {
      canvas.repaint();
   }

   public static void onSync()
   {
   }
   public static void onIdle()
   {
   }
   public static void onReset()
   {
   }

   /**
    * Maps the device to an input-mode code from 0 to 3 using the platform property, pointer
    * support and key probing. The checks run in order and the first match wins. 0 is the fallback
    * for every case not matched, including unrecognised keyboard-type values.
    */
   private static int detectInputMode(final Canvas canvas)
   {
      final String platform = System.getProperty("microedition.platform");
      if (platform==null)
      {
         // A missing platform property yields 3 before pointer support is even checked.
         return 3;
      }
      else if (canvas.hasPointerEvents())
      {
         return 0;
      }
      else if ("Nexian".equals(platform))
      {
         return 3;
      }
      else if (platform.toLowerCase().startsWith("tiphone"))
      {
         return 3;
      }
      else if (platform.toLowerCase().startsWith("nokia"))
      {
         final String keyType = System.getProperty("com.nokia.keyboard.type");
         if (keyType!=null)
         {
            if (("FullKeyboard".equals(keyType))
               ||
                ("LimitedKeyboard4x10".equals(keyType))
               ||
                ("LimitedKeyboard3x11".equals(keyType)))
            {
               return 3;
            }
            else if (("None".equals(keyType))
               ||
                ("HalfKeyboard".equals(keyType)))
            {
               return 0;
            }
         }
         else
         {
            boolean noKeyboard = true;
            // Stops at the first digit with a non-zero game action. If '0' through '9' all report
            // 0, the device is treated as having no keypad and gets 3.
            for (char c = '0';((noKeyboard) && (c<='9'));++c)
            {
               noKeyboard = canvas.getGameAction(c)==0;
            }
            if (noKeyboard)
               return 3;
            else if (!canvas.hasPointerEvents())
            {
               // Mode 2 when key code -8 has a non-empty name, otherwise 1.
               return hasKeyName(canvas) ? 2 : 1;
            }
         }
      }
      return 0;
   }

   /**
    * getKeyName may throw for a key code the device does not define. Any throwable, a null name or
    * an empty name all count as no name.
    */
   private static boolean hasKeyName(final Canvas canvas)
   {
      try
      {
         final String keyName = canvas.getKeyName(-8);
         return (keyName!=null) && (keyName.length()>0);
      }
      catch (Throwable ex)
      {
         return false;
      }
   }
   
   private TextBox textBox;
   private Displayable previousScreen;

   /**
    * Replaces any earlier TextBox with one limited to 1024 characters using the caller's TextField
    * constraints. It records the currently shown screen so commandAction can return to it.
    */
   public final void showTextInput(final String prompt,final String initialText,final int constraints)
   {
      textBox = new TextBox(prompt!=null ? prompt : "Enter text",initialText,1024,constraints);
      textBox.addCommand(new Command("Done",Command.OK,1));
      textBox.addCommand(new Command("Cancel",Command.CANCEL,1));
      textBox.setCommandListener(this);
      previousScreen = Display.getDisplay(this).getCurrent();
      Display.getDisplay(this).setCurrent(textBox);
   }
   
   /**
    * EXIT destroys and ends the MIDlet. Any other command restores the screen saved by
    * showTextInput. Only OK first reads textBox, which showTextInput sets, and passes the text to
    * the renderer.
    */
   public void commandAction(Command command, Displayable displayable)
   {
      if (command.getCommandType()==Command.EXIT)
      {
         try {
            // A state-change exception from destroyApp is ignored so that notifyDestroyed still
            // runs.
            destroyApp(true);
         }
         catch (MIDletStateChangeException ex)
         {
         }
         notifyDestroyed();
         return;
      }
      if (command.getCommandType()==Command.OK)
      {
         final String text = textBox.getString();
         canvas.renderer.submitText(text);
      }
      Display.getDisplay(this).setCurrent(previousScreen);
      // Clearing the reference drops the saved screen once it has been shown again.
      previousScreen = null;
   }
   
   public final void invokeLater(final Runnable action)
   {
      // callSerially queues the action to run on the UI event thread rather than the caller's
      // thread.
      Display.getDisplay(this).callSerially(action);
   }
   
   public final void vibrate(final int duration)
   {
      // The duration is in milliseconds.
      Display.getDisplay(this).vibrate(duration);
   }
   
}
