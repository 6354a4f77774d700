package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellerio.mini.MiniMidlet;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless device, with the stand-in page server of stubs/ on
 * the port of the JAD's Start-URL, and reads what it paints.
 */
public class MiniMidletTest {

   private static Process pageServer;
   private static final List<Socket> held = new ArrayList<>();
   private static MiniMidlet midlet;
   private static GameCanvas canvas;
   private static int w, h;

   @BeforeClass
   public static void startPageServer() throws Exception
   {
      // What MicroEmulator's device reports to a MIDlet it loads itself.
      System.setProperty("microedition.platform", "MicroEmulator-2.0");
      pageServer = new ProcessBuilder("java", "stubs/PageServer.java", "8765", "stubs/pages").inheritIO().start();
      await(() -> {
         try (Socket socket = new Socket("127.0.0.1", 8765))
         {
            return true;
         }
         catch (Exception e)
         {
            return false;
         }
      }, 30000);
   }

   @AfterClass
   public static void stopPageServer()
   {
      pageServer.destroy();
   }

   /** Starts the MIDlet with the built JAD, its lines replaced by the given ones ("Key:" drops one). */
   private static Renderer start(String... lines) throws Exception
   {
      final StringBuilder jad = new StringBuilder();
      for (String line : Files.readAllLines(new File("target/mini.jad").toPath()))
      {
         boolean replaced = false;
         for (String other : lines)
            replaced |= line.startsWith(other.substring(0, other.indexOf(':') + 1));
         if (!replaced)
            jad.append(line).append('\n');
      }
      for (String line : lines)
         if (!line.endsWith(":"))
            jad.append(line).append('\n');
      final File file = File.createTempFile("mini", ".jad");
      file.deleteOnExit();
      Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
      Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", file.getPath(), MiniMidlet.class.getName()});
      midlet = (MiniMidlet) MIDletBridge.getCurrentMIDlet();
      await(() -> Display.getDisplay(midlet).getCurrent() != null, 5000);
      final Displayable current = Display.getDisplay(midlet).getCurrent();
      if (!(current instanceof GameCanvas))
         return null;
      canvas = (GameCanvas) current;
      w = canvas.getWidth();
      h = canvas.getHeight();
      return canvas.renderer;
   }

   private static Renderer startPage() throws Exception
   {
      final Renderer r = start();
      await(() -> r.focus != null, 5000);
      return r;
   }

   /** A server on this machine that answers its first request with an HTTP error and holds the others. */
   private static int server() throws Exception
   {
      final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      new Thread(() -> {
         try
         {
            try (Socket first = server.accept())
            {
               first.getOutputStream().write("HTTP/1.0 500 Oops\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
            }
            while (true)
               held.add(server.accept());
         }
         catch (Exception e)
         {
         }
      }).start();
      return server.getLocalPort();
   }

   private static void await(BooleanSupplier check, long millis) throws Exception
   {
      for (long end = System.currentTimeMillis() + millis; !check.getAsBoolean(); Thread.sleep(20))
         assertTrue("timed out", System.currentTimeMillis() < end);
   }

   /** Runs the action on the device's event thread, where it paints and hands on keys. */
   private static void onEventThread(Runnable action)
   {
      final CountDownLatch done = new CountDownLatch(1);
      Display.getDisplay(midlet).callSerially(() -> {
         action.run();
         done.countDown();
      });
      try
      {
         assertTrue(done.await(5, TimeUnit.SECONDS));
      }
      catch (InterruptedException e)
      {
         throw new AssertionError(e);
      }
   }

   private static int[] shot()
   {
      final Image image = Image.createImage(w, h);
      onEventThread(() -> canvas.renderer.paint(image.getGraphics()));
      final int[] pixels = new int[w * h];
      image.getRGB(pixels, 0, w, 0, 0, w, h);
      return pixels;
   }

   private static int pixel(int[] pixels, int x, int y)
   {
      return pixels[y * w + x] & 0xffffff;
   }

   private static boolean has(int[] pixels, int color, int x0, int y0, int x1, int y1)
   {
      for (int y = y0; y < y1; ++y)
         for (int x = x0; x < x1; ++x)
            if (pixel(pixels, x, y) == color)
               return true;
      return false;
   }

   private static void press(int key)
   {
      onEventThread(() -> {
         canvas.keyPressed(key);
         canvas.keyReleased(key);
      });
   }

   private static void action(int gameAction)
   {
      press(canvas.getKeyCode(gameAction));
   }

   private static void slideUntil(BooleanSupplier check) throws Exception
   {
      await(() -> {
         shot();
         return check.getAsBoolean();
      }, 5000);
   }

   private static TextBox fireTextBox() throws Exception
   {
      final Displayable before = Display.getDisplay(midlet).getCurrent();
      action(Canvas.FIRE);
      await(() -> Display.getDisplay(midlet).getCurrent() instanceof TextBox && Display.getDisplay(midlet).getCurrent() != before, 5000);
      return (TextBox) Display.getDisplay(midlet).getCurrent();
   }

   /** Starts the start page, moves the focus down to a text field and sets the input mode. */
   private static T9InputNode focusField(int downs, int mode) throws Exception
   {
      final Renderer r = startPage();
      for (int i = 0; i < downs; ++i)
         action(Canvas.DOWN);
      r.inputs[38] = mode;
      // Lets what the focus posted run first.
      onEventThread(() -> {});
      return (T9InputNode) r.focus;
   }

   private static String glyphs(T9InputNode field)
   {
      return new String(field.glyphData);
   }

   @Test
   public void splashShowsTheImageOnItsTopLeftColourAndTheLoadingLabel() throws Exception
   {
      final int port = server();
      held.add(new Socket("127.0.0.1", port));
      final String url = "Start-URL: 127.0.0.1:" + port + "/index.page";
      start(url);
      int[] px = shot();
      assertEquals(0x204080, pixel(px, 0, 0));
      assertTrue(has(px, 0x204080 | 0x3f3f3f, 0, h * 3 / 4, w, h));
      start(url, "Splash-Text-Color: ff0000");
      px = shot();
      assertTrue(has(px, 0xff0000, 0, h * 3 / 4, w, h));
   }

   @Test
   public void rootPageThatFailsOffersRetryAndHelp() throws Exception
   {
      final int port = server();
      final Renderer r = start("Start-URL: 127.0.0.1:" + port + "/index.page", "Help-URL: 127.0.0.1:" + port + "/help.page");
      final LoadingScreen root = r.screen;
      await(root::hasError, 5000);
      int[] px = shot();
      assertTrue(has(px, 0xffffff, 0, h * 3 / 4 - 30, w, h * 3 / 4));
      assertTrue("Help", has(px, 0, 0, h - 24, 30, h));
      assertTrue("Retry", has(px, 0, w / 2 - 15, h - 24, w / 2 + 15, h));

      // Help opens a sub-page, still loading here: Loading... and Cancel on the bottom bar.
      press(-6);
      assertSame(root, r.screen.getParent());
      Thread.sleep(400);
      px = shot();
      assertTrue(has(px, 0x888888, 0, h - 24, w / 2, h));
      assertTrue(has(px, 0, w / 2, h - 24, w, h));
      press(-7);
      slideUntil(() -> r.screen == root);

      action(Canvas.FIRE);
      assertFalse(root.hasError());
      assertTrue(has(shot(), 0x204080 | 0x3f3f3f, 0, h * 3 / 4, w, h));
   }

   @Test
   public void missingArtShowsTheStartupErrorWhoseExitEndsTheMidlet() throws Exception
   {
      final File bar = new File("target/classes/bar.png");
      final File moved = new File("target/classes/bar.moved");
      assertTrue(bar.renameTo(moved));
      try
      {
         assertNull(start());
      }
      finally
      {
         moved.renameTo(bar);
      }
      final Alert alert = (Alert) Display.getDisplay(midlet).getCurrent();
      assertEquals("Startup error", alert.getTitle());
      assertSame(midlet, MIDletBridge.getCurrentMIDlet());
      midlet.commandAction(new Command("Exit", Command.EXIT, 1), alert);
      assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
   }

   @Test
   public void startPageDrawsEveryNodeKindStacked() throws Exception
   {
      startPage();
      await(() -> pixel(shot(), 10, 45) == 0x00a040, 5000);
      final int[] px = shot();
      assertEquals(0xffffff, pixel(px, 170, 5));
      assertTrue(has(px, 0, 0, 0, w, 20));
      assertEquals(0xcc0000, pixel(px, 10, 25));
      assertEquals(0x00aa00, pixel(px, 70, 25));
      assertEquals("focus frame", 0x0000cc, pixel(px, 0, 80));
      assertTrue(has(px, 0x0000cc, 4, 92, w, 108));
      assertEquals(0xdddddd, pixel(px, 150, 150));
   }

   @Test
   public void invalidPageDataOrHttpErrorShowsTheError() throws Exception
   {
      Renderer r = start("Start-URL: 127.0.0.1:8765/photo.png");
      await(r.screen::hasError, 5000);
      assertNull(r.screen.getFirstChild());
      r = start("Start-URL: 127.0.0.1:8765/missing.page");
      await(r.screen::hasError, 5000);
      assertEquals("HTTP 404", ((Throwable) r.screen.spareObjects[6]).getMessage());
   }

   @Test
   public void upDownMoveTheFocusThenScrollThePaneToItsEnds() throws Exception
   {
      final Renderer r = startPage();
      final ScrollPane pane = (ScrollPane) r.screen.getFirstChild();
      for (String label : new String[] {"Missing page", "Second page's image", "Vibrate", "hello", "secret"})
      {
         action(Canvas.DOWN);
         assertEquals(label, r.focus.label);
      }
      action(Canvas.DOWN);
      assertEquals(-15, pane.scrollPos);
      for (int i = 0; i < 10; ++i)
         action(Canvas.DOWN);
      assertEquals(220 - 328, pane.scrollPos);
      for (int i = 0; i < 5; ++i)
         action(Canvas.UP);
      assertEquals("Second page", r.focus.label);
      slideUntil(() -> pane.scrollPos == -72);
      assertEquals(0x0000cc, pixel(shot(), 0, 5));
      for (int i = 0; i < 10; ++i)
         action(Canvas.UP);
      assertEquals(0, pane.scrollPos);
   }

   @Test
   public void linkSlidesTheSubPageInAndBackSlidesItOut() throws Exception
   {
      final Renderer r = startPage();
      final LoadingScreen root = r.screen;
      action(Canvas.FIRE);
      final LoadingScreen sub = r.screen;
      assertSame(root, sub.getParent());
      slideUntil(() -> pixel(shot(), 10, 30) == 0xa000a0);
      assertEquals("Back", r.focus.label);
      // The help page slides out over the second page from where it stood.
      action(Canvas.DOWN);
      action(Canvas.FIRE);
      slideUntil(() -> pixel(shot(), w - 1, 20) == 0x0000cc);
      action(Canvas.FIRE);
      assertEquals(0x0000cc, pixel(shot(), w - 1, 20));
      slideUntil(() -> r.screen == sub);
      action(Canvas.UP);
      action(Canvas.FIRE);
      assertTrue(has(shot(), 0x0000cc, 0, 72, 30, 90));
      slideUntil(() -> r.screen == root);
      assertEquals("Second page", r.focus.label);
   }

   @Test
   public void missingSubPageShowsTheErrorWithRetryAndBack() throws Exception
   {
      final Renderer r = startPage();
      final LoadingScreen root = r.screen;
      action(Canvas.DOWN);
      action(Canvas.FIRE);
      final LoadingScreen sub = r.screen;
      await(sub::hasError, 5000);
      final int fh = Font.getDefaultFont().getHeight();
      slideUntil(() -> pixel(shot(), w / 2, h / 4 + fh) == 0xff8000);
      assertTrue(has(shot(), 0xff0000, 0, h / 2 + 2 * fh, w, h / 2 + 3 * fh));
      final Object error = sub.spareObjects[6];
      action(Canvas.FIRE);
      await(() -> sub.spareObjects[6] != null && sub.spareObjects[6] != error, 5000);
      press(-7);
      slideUntil(() -> r.screen == root);
   }

   @Test
   public void textFieldTakesTheTextBoxTextOnDoneAndKeepsItOnCancel() throws Exception
   {
      final T9InputNode field = focusField(4, 0);
      TextBox box = fireTextBox();
      assertEquals("Enter text", box.getTitle());
      assertEquals("hello", box.getString());
      box.setString("world");
      midlet.commandAction(new Command("Done", Command.OK, 1), box);
      assertEquals("world", field.getText());
      await(() -> Display.getDisplay(midlet).getCurrent() == canvas, 5000);
      box = fireTextBox();
      box.setString("zzz");
      midlet.commandAction(new Command("Cancel", Command.CANCEL, 1), box);
      assertEquals("world", field.getText());

      action(Canvas.DOWN);
      final T9InputNode password = (T9InputNode) canvas.renderer.focus;
      box = fireTextBox();
      assertEquals(TextField.PASSWORD, box.getConstraints());
      box.setString("abc");
      midlet.commandAction(new Command("Done", Command.OK, 1), box);
      assertEquals("***", glyphs(password));
   }

   @Test
   public void keypadMultiTapCaseCycleDeleteAndCursor() throws Exception
   {
      final T9InputNode field = focusField(4, 1);
      final Renderer r = canvas.renderer;
      press('2');
      press('2');
      press('2');
      assertEquals("helloc", field.getText());
      Thread.sleep(1100);
      press('2');
      press('#');
      press('3');
      press('#');
      press('3');
      assertEquals("hellocaD3", field.getText());
      press(-7);
      assertEquals(1, r.getMode());
      press(-8);
      assertEquals("helloca", field.getText());
      assertEquals(2, r.getMode());
      press('#');
      action(Canvas.LEFT);
      press('3');
      assertEquals("hellocda", field.getText());
      action(Canvas.RIGHT);
      action(Canvas.RIGHT);
      assertSame(field, r.focus);
      action(Canvas.RIGHT);
      assertEquals("secret", r.focus.label);

      System.setProperty("microedition.locale", "ru-RU");
      try
      {
         final T9InputNode russian = focusField(4, 2);
         for (int i = 0; i < 4; ++i)
         {
            press('2');
            assertEquals("\u0430\u0431\u0432\u0433".charAt(i) - 0x430, glyphs(russian).charAt(5));
         }
      }
      finally
      {
         System.clearProperty("microedition.locale");
      }
   }

   @Test
   public void fullKeyboardTypesCharactersAsTheyAre() throws Exception
   {
      final T9InputNode field = focusField(4, 3);
      press('X');
      press('1');
      press(0x436);
      assertEquals("helloX1\u0006", glyphs(field));
      assertEquals("helloX1\u0006", field.getText());
      press(8);
      assertEquals("helloX1", glyphs(field));
   }

   @Test
   public void passwordShowsOnlyTheJustTypedCharacterThenMasksIt() throws Exception
   {
      final T9InputNode field = focusField(5, 1);
      press('2');
      assertEquals("******a", glyphs(field));
      Thread.sleep(1000);
      slideUntil(() -> glyphs(field).equals("*******"));
   }
}
