/*
 * Runs a page-driven MIDlet UI. The constructor reads the locale, loads images and texts, starts a
 * queue worker and a ticker, and creates the start screen; the first updateState call enqueues
 * that screen's load. runTask fetches the page over HTTP, parses its binary node tree, attaches
 * the tree to the screen and picks the first focusable node. Keys go to the screen first, then to
 * UP/DOWN navigation, then to the visited ScrollPane, then to the soft-key fallbacks. Painting
 * advances registered animations before rendering the screen. inputs[3] and inputs[5] carry the
 * game action and key of the event in progress; handleKey and posted events synchronize on this
 * instance to share them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.wellerio.mini.MiniMidlet;

/**
 * Owns the screens, the worker queue and the ticker; loads pages, runs their draw and action
 * programs and routes key events through the scene tree.
 */
public final class Renderer {

   /**
    * Set on each constructor call from the locale, so every Renderer sees the value from the
    * latest one.
    */
   static int layoutMode;
   static boolean bengaliMode;

   Graphics graphics;
   int offsetX, offsetY;
   int savedX, savedY;
   int renderFlags;
   int clipHeight;
   int screenWidth, screenHeight;
   int lineHeight;
   /**
    * Pixel width of each glyph byte after glyph() maps it to a char, filled by selectFont.
    */
   final int[] charWidths = new int[256];
   Image background;
   /**
    * The constructor fills slots 13, 14 and 19 with images and slots 25 and 26 with texts.
    */
   final Object[] resources = new Object[32];
   /**
    * Slot 3 holds the game action and slot 5 the key code of the event being handled; both return
    * to 0 afterwards. Slot 38 holds the input mode read by getMode.
    */
   final int[] inputs = new int[40];

   private final MiniMidlet midlet;
   private final WorkerThread queue;
   /**
    * Up to eight nodes whose update runs on each paint; a node is dropped once update returns
    * false, and the ticker repaints while any slot is filled.
    */
   private final SceneNode[] animations = new SceneNode[8];
   /**
    * Maps a URL to its pending WorkerThread until the fetch succeeds, then to the Image; after a
    * failed fetch the task stays, so that URL is not requested again.
    */
   private final Hashtable images = new Hashtable();
   LoadingScreen screen;
   SceneNode focus;
   /**
    * The node last passed to loadImage; drawBytes treats it as the owner of the program it runs.
    */
   private SceneNode current;
   /**
    * Cleared at the start of each key and set through visit while the screen handles it; processed
    * only if the key falls through.
    */
   private ScrollPane pane;
   private T9InputNode dialogNode;
   private boolean consumed;
   private boolean started;
   private int eventType;
   private int position;

   public Renderer(final MiniMidlet midlet,final int width,final int height,final int mode) throws IOException
   {
      this.midlet = midlet;
      screenWidth = width;
      screenHeight = clipHeight = height;
      inputs[38] = mode;
      final String locale = System.getProperty("microedition.locale");
      // For example "ru-RU" gives 3, "de-DE" gives 2, and a null locale or "en-US" gives 0.
      if ((locale==null) || locale.startsWith("en"))
         layoutMode = 0;
      else if (locale.startsWith("ru"))
         layoutMode = 3;
      else
         layoutMode = 2;
      // Independent of layoutMode: "bn-IN" gives layoutMode 2 with bengaliMode true.
      bengaliMode = (locale!=null) && locale.startsWith("bn");
      // A missing resource makes createImage throw IOException, which leaves the constructor
      // before either thread starts.
      resources[13] = Image.createImage("/splash.png");
      resources[14] = Image.createImage("/bar.png");
      resources[19] = Image.createImage("/error.png");
      background = Image.createImage("/background.png");
      resources[25] = getText("Loading","Loading...");
      resources[26] = getText("Cancel","Cancel");
      // Must follow the bengaliMode assignment, since the width table depends on the glyph
      // mapping.
      selectFont(0);
      // Id 0 makes runTask run the queue loop on this thread; id 3 below makes it the 50 ms
      // ticker.
      queue = WorkerThread.create(this,0);
      queue.start("queue");
      new WorkerThread(this,3).start("ticker");
      // The screen is created here but not loaded; the first updateState call does that.
      screen = newScreen(getAppProperty("Start-URL"));
   }

   private LoadingScreen newScreen(final String url)
   {
      final LoadingScreen s = new LoadingScreen(url);
      s.width = (short)screenWidth;
      s.height = (short)screenHeight;
      return s;
   }

   public final void updateState()
   {
      // The guard makes the start page load only once, however often updateState is called.
      if (!started)
      {
         started = true;
         load(screen);
      }
      repaint();
   }

   public final void paint(final Graphics g)
   {
      graphics = g;
      // Animations advance before rendering so the frame shows their new state.
      for (int i = 0;i<animations.length;++i)
      {
         final SceneNode node = animations[i];
         if ((node!=null) && !node.update(this))
            animations[i] = null;
      }
      // drawBytes positions its drawing relative to these values, so every frame starts from zero.
      offsetX = 0;
      offsetY = 0;
      renderFlags = 0;
      g.setFont(Font.getDefaultFont());
      screen.render(this);
   }

   final void repaint()
   {
      midlet.repaintCanvas();
   }

   static int currentTime()
   {
      // Truncated to int and so wraps, but the difference of two nearby values is still right with
      // int subtraction.
      return (int)System.currentTimeMillis();
   }

   /**
    * Returns the node's existing slot if it has one, so a node never holds two slots. Returns -1
    * and adds nothing when all eight slots are full.
    */
   final int addAnimation(final SceneNode node)
   {
      for (int i = 0;i<animations.length;++i)
         if (animations[i]==node)
            return i;
      for (int i = 0;i<animations.length;++i)
      {
         if (animations[i]==null)
         {
            animations[i] = node;
            return i;
         }
      }
      return -1;
   }

   final void notifyFocus(final SceneNode node)
   {
      addAnimation(node);
   }

   final void notifyBlur(final SceneNode node)
   {
      for (int i = 0;i<animations.length;++i)
         if (animations[i]==node)
            animations[i] = null;
   }

   private boolean isAnimating()
   {
      for (int i = 0;i<animations.length;++i)
         if (animations[i]!=null)
            return true;
      return false;
   }

   final void keyDown(final int key,final int gameAction)
   {
      handleKey(1,key,gameAction);
   }

   final void keyRepeat(final int key,final int gameAction)
   {
      handleKey(2,key,gameAction);
   }

   final void keyUp(final int key)
   {
      // Records the release without dispatching it; only presses and repeats reach the scene.
      eventType = 3;
   }

   /**
    * Synchronized with the posted-event case of runTask so the two never overwrite each other's
    * inputs[3] and inputs[5].
    */
   private synchronized void handleKey(final int type,final int key,final int gameAction)
   {
      eventType = type;
      inputs[3] = gameAction;
      inputs[5] = key;
      consumed = false;
      pane = null;
      final LoadingScreen s = screen;
      // UP and DOWN try navigate only when the screen declines the key; a failed move, for example
      // UP on the first focusable node, falls through like any other key.
      if (!s.handle(this) && (((gameAction!=Canvas.UP) && (gameAction!=Canvas.DOWN)) || !navigate()))
      {
         if (pane!=null)
            pane.process(this);
         if (!consumed)
         {
            // Key -7 goes back only from a sub-screen. For example, on a root screen with an error
            // and a Help-URL set, key -6 opens the help page instead.
            if ((key==-7) && (s.getParent()!=null))
               back();
            else if ((gameAction==Canvas.FIRE) && s.hasError() && (s.getUrl()!=null))
            {
               // The error is cleared before the reload is enqueued, so the screen no longer
               // reports it while loading.
               s.setError(null);
               load(s);
               MiniMidlet.onReset();
            }
            else if ((key==-6) && (s.getParent()==null) && s.hasError() && (getHelp()!=null))
               open(getHelp());
         }
      }
      // Clearing these stops programs run by later paints from seeing a stale FIRE and opening
      // their links again.
      inputs[3] = 0;
      inputs[5] = 0;
      repaint();
   }

   final boolean acceptsKey(final int key)
   {
      // Refuses a key only when the key code is positive, the focus is kind 6 and the mode is
      // non-zero. For example, mode 1 with a text field focused refuses '2' (50).
      return (key<=0) || (focus==null) || !focus.isKind(6) || (getMode()==0);
   }

   final boolean consume(final SceneNode node)
   {
      // Only the focused node processes the event; the result also reflects any earlier
      // consumeEvent for the same event.
      if (node==focus)
         node.process(this);
      return consumed;
   }

   final void visit(final ScrollPane pane)
   {
      this.pane = pane;
   }

   final void consumeEvent()
   {
      consumed = true;
   }

   final int getEventType()
   {
      return eventType;
   }

   final int getGameAction()
   {
      return inputs[3];
   }

   final int getMode()
   {
      return inputs[38];
   }

   /**
    * Moves the focus to the previous (UP/LEFT) or next (DOWN/RIGHT) focusable node in tree order.
    */
   final boolean navigate()
   {
      // Walks the tree in preorder; flag bit 0 marks a focusable node. Going backward, target ends
      // as the last focusable node before the focus; going forward, it is the first one after it.
      // For nodes A, B (focused) and C, DOWN picks C and UP picks A.
      final boolean backward = (inputs[3]==Canvas.UP) || (inputs[3]==Canvas.LEFT);
      SceneNode target = null;
      boolean passed = false;
      for (SceneNode n = screen.getFirstChild();n!=null;n = following(n))
      {
         if (n==focus)
         {
            if (backward)
               break;
            passed = true;
            // Discards focusable nodes seen before the focus so a forward move cannot pick them.
            target = null;
         }
         else if ((n.flags & 1)!=0)
         {
            target = n;
            if (passed)
               break;
         }
      }
      // Also fails going forward when the focus was never met in this screen's tree.
      if ((focus==null) || (target==null) || (!backward && !passed))
         return false;
      setFocus(target);
      return true;
   }

   /**
    * Preorder successor: first child if any, else the next sibling of the nearest ancestor that
    * has one, else null.
    */
   private static SceneNode following(SceneNode node)
   {
      if (node.getFirstChild()!=null)
         return node.getFirstChild();
      while ((node!=null) && (node.next==null))
         node = node.parent;
      return node==null ? null : node.next;
   }

   private void setFocus(final SceneNode node)
   {
      if (focus!=null)
         focus.onBlur();
      focus = node;
      if (node==null)
         return;
      node.onFocus();
      // A node outside its ScrollPane's view is scrolled in.
      int top = 0;
      SceneNode n = node;
      // Sums y offsets up to the nearest kind-2 ancestor, giving the node's top inside that pane;
      // with no such ancestor the loop reaches the root and p is null.
      while ((n.parent!=null) && !n.parent.isKind(2))
      {
         top += n.y;
         n = n.parent;
      }
      final ScrollPane p = (ScrollPane)n.parent;
      if ((p!=null) && ((top+p.scrollPos<0) || (top+node.height+p.scrollPos>p.height)))
      {
         // Scrolls up to show the top, or down so the node's bottom meets the pane's bottom. For
         // example, top 100, height 20, pane height 110 and scrollPos 0 give 120 > 110, so
         // scrollTo(-10).
         p.scrollTo(top+p.scrollPos<0 ? -top : p.height-top-node.height,true);
         // Registering the pane makes paint keep calling its update while the scroll proceeds.
         addAnimation(p);
      }
   }

   /**
    * Each screen keeps its focused node in spareObjects[0], so going back restores the focus.
    */
   final void showScreen(final LoadingScreen s)
   {
      screen = s;
      setFocus((SceneNode)s.spareObjects[0]);
   }

   private void open(final String url)
   {
      final LoadingScreen s = newScreen(url);
      // Slot 1 links the new screen to its parent, and slot 0 saves the current focus before
      // showScreen replaces it.
      s.spareObjects[1] = screen;
      screen.spareObjects[0] = focus;
      showScreen(s);
      s.startAnimation(this,screenWidth,0);
      load(s);
   }

   private void back()
   {
      // Only marks the screen with 0x200 and starts animation mode 1; the current screen is not
      // switched here.
      screen.flags |= 0x200;
      screen.startAnimation(this,screenWidth,1);
   }

   final void postEvent(final SceneNode node,final int code)
   {
      final WorkerThread task = new WorkerThread(this,4);
      task.target = node;
      // The code is copied into inputs[3] when the task runs; drawBytes treats -1 as activating a
      // link, like FIRE.
      task.index = code;
      midlet.invokeLater(task);
   }

   final void openDialog(final T9InputNode node,final String prompt,final int constraints)
   {
      // Kept so that submitText can deliver the edited text back to this node.
      dialogNode = node;
      midlet.showTextInput(prompt,node.getText(),constraints);
   }

   public final void submitText(final String text)
   {
      dialogNode.setInputText(text);
   }

   private void load(final LoadingScreen s)
   {
      final WorkerThread task = new WorkerThread(this,1);
      task.screen = s;
      // A single queue thread runs loads one at a time, which lets parse keep its read offset in
      // the shared position field.
      queue.enqueue(task);
   }

   final void runTask(final WorkerThread task)
   {
      switch (task.id)
      {
         case 0:
            task.runQueue();
            return;
         case 1:
            try
            {
               final byte[] page = fetch(task.screen.getUrl());
               // parse reads from position, so each page must start at offset 0.
               position = 0;
               final SceneNode root = parse(page);
               task.screen.attachChild(root);
               SceneNode first = root;
               // The root itself counts, so a focusable root becomes the initial focus.
               while ((first!=null) && ((first.flags & 1)==0))
                  first = following(first);
               task.screen.spareObjects[0] = first;
               // The user may have opened or left this screen meanwhile; its focus then waits in
               // slot 0 for showScreen.
               if (task.screen==screen)
                  showScreen(screen);
            }
            catch (Exception e)
            {
               // Any failure, including bad page data from parse or readUTF, is stored on the
               // screen rather than thrown.
               task.screen.setError(e);
            }
            break;
         case 2:
            try
            {
               final byte[] data = fetch(task.name);
               images.put(task.name,Image.createImage(data,0,data.length));
            }
            catch (Exception e)
            {
               reportError();
            }
            break;
         case 3:
            // Repaints at most every 50 ms while an animation runs; an interrupt ends the thread,
            // which never reaches the final repaint.
            while (true)
            {
               try
               {
                  Thread.sleep(50);
               }
               catch (InterruptedException e)
               {
                  return;
               }
               if (isAnimating())
                  repaint();
            }
         default:
            // Synchronized with handleKey so a posted event cannot interleave with a key.
            synchronized (this)
            {
               inputs[3] = task.index;
               inputs[5] = 0;
               task.target.process(this);
            }
      }
      repaint();
   }

   private static byte[] fetch(final String url) throws IOException
   {
      final HttpConnection connection = (HttpConnection)Connector.open("http://"+url);
      try
      {
         final int code = connection.getResponseCode();
         if (code!=HttpConnection.HTTP_OK)
            throw new IOException("HTTP "+code);
         final InputStream in = connection.openInputStream();
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer))>0)
            out.write(buffer,0,n);
         in.close();
         return out.toByteArray();
      }
      finally
      {
         // The connection is closed whether the body was read or an exception was thrown.
         connection.close();
      }
   }

   private static int readShort(final byte[] data,final int offset)
   {
      // Big-endian and signed: bytes 0xFF 0xFE give -2; callers mask with 0xffff when they need a
      // length.
      return (short)(((data[offset] & 0xff)<<8) | (data[offset+1] & 0xff));
   }

   private int readShort(final byte[] data)
   {
      position += 2;
      return readShort(data,position-2);
   }

   private static String readUTF(final byte[] data,final int offset)
   {
      try
      {
         // Expects DataInput's format of a two-byte unsigned length followed by modified UTF-8;
         // truncated data becomes IllegalArgumentException.
         return new DataInputStream(new ByteArrayInputStream(data,offset,data.length-offset)).readUTF();
      }
      catch (IOException e)
      {
         throw new IllegalArgumentException("Bad text");
      }
   }

   private String readUTF(final byte[] data)
   {
      final String s = readUTF(data,position);
      // Skips the length prefix plus the encoded bytes, matching what readUTF consumed.
      position += 2+(readShort(data,position) & 0xffff);
      return s;
   }

   private int readProgram(final byte[] data)
   {
      final int length = readShort(data);
      position += length;
      // Returns the offset of the program body, or -1 for an empty program. For example, with
      // position 20 and length 6, position becomes 28 and the result is 22.
      return length==0 ? -1 : position-length;
   }

   private SceneNode parse(final byte[] data) throws IOException
   {
      // Each record holds six shorts, a label and two programs, then kind-specific data: one child
      // record for kind 2, a resource name for kind 4, or a count followed by child records for
      // kind 3. Any other kind, such as 5, fails.
      final int kind = readShort(data);
      final int flags = readShort(data);
      final int x = readShort(data);
      final int y = readShort(data);
      final int width = readShort(data);
      final int height = readShort(data);
      final String label = readUTF(data);
      final int draw = readProgram(data);
      final int action = readProgram(data);
      final SceneNode node;
      switch (kind)
      {
         case 1:
            node = new SceneNode();
            break;
         case 2:
            // The pane's child record must follow the pane's programs directly, because it is
            // parsed before this node's fields are applied.
            node = new ScrollPane(parse(data));
            break;
         case 3:
            node = new GroupNode();
            break;
         case 4:
            node = new ImageNode(readUTF(data));
            break;
         case 6:
            node = new T9InputNode(this,null,0);
            break;
         default:
            throw new IOException("Bad node kind "+kind);
      }
      // ORed so that flags set by the node's constructor survive.
      node.flags |= flags;
      node.x = (short)x;
      node.y = (short)y;
      node.width = (short)width;
      node.height = (short)height;
      node.label = label;
      if (draw>=0)
      {
         // The node keeps the whole page array; the offsets point at its programs inside it.
         node.data = data;
         node.dataOffset = draw;
      }
      if (action>=0)
      {
         node.altData = data;
         node.altDataOffset = action;
      }
      if (kind==3)
      {
         for (int count = readShort(data);count>0;--count)
            ((GroupNode)node).appendChild(parse(data));
      }
      else if (kind==6)
         ((T9InputNode)node).setText(label,true);
      return node;
   }

   final Image loadImage(final SceneNode node)
   {
      // Set for every node, image or not, so drawBytes knows which node is drawing.
      current = node;
      if (!node.isKind(4))
         return null;
      final String url = screen.getHost()+"/"+((ImageNode)node).resourceName;
      final Object image = images.get(url);
      // The first request enqueues a fetch and stores the task as a marker; until the fetch
      // succeeds, every call returns null.
      if (image==null)
      {
         final WorkerThread task = new WorkerThread(this,2);
         task.name = url;
         images.put(url,task);
         queue.enqueue(task);
      }
      return image instanceof Image ? (Image)image : null;
   }

   /**
    * Runs a node's program: drawing ops while rendering, link ops while FIRE (or the posted -1)
    * is handled.
    */
   final void drawBytes(final byte[] data,int p)
   {
      final SceneNode node = current;
      // Computed once per run, so every op in the program sees the same event.
      final boolean fire = inputs[3]==Canvas.FIRE;
      while (true)
      {
         final int op = readShort(data,p);
         p += 2;
         switch (op)
         {
            case 0:
               return;
            case 1:
               // Two shorts give the high and low halves: 0x00A0 and 0x0040 give 0xA00040.
               graphics.setColor((readShort(data,p)<<16) | (readShort(data,p+2) & 0xffff));
               p += 4;
               break;
            case 2:
               graphics.fillRect(savedX+readShort(data,p),savedY+readShort(data,p+2),readShort(data,p+4),readShort(data,p+6));
               p += 8;
               break;
            case 3:
               offsetX = savedX+readShort(data,p);
               offsetY = savedY+readShort(data,p+2);
               p += 4;
               if (node.isKind(6))
                  ((T9InputNode)node).renderText(this,node==focus);
               else
               {
                  final byte[] glyphs = encode(node.label);
                  drawGlyphsRaw(glyphs,0,glyphs.length);
               }
               break;
            case 4:
               // Link ops also fire for a posted -1, while back and vibrate need FIRE.
               if (fire || (inputs[3]==-1))
               {
                  open(readUTF(data,p));
                  consumeEvent();
               }
               // The URL operand is skipped whether or not the link fired.
               p += 2+(readShort(data,p) & 0xffff);
               break;
            case 5:
               if (fire)
               {
                  back();
                  consumeEvent();
               }
               break;
            case 6:
               if (fire)
               {
                  midlet.vibrate(readShort(data,p));
                  consumeEvent();
               }
               p += 2;
               break;
            case 7:
               if (node==focus)
                  graphics.drawRect(savedX,savedY,node.width-1,node.height-1);
               break;
            default:
               throw new IllegalArgumentException("Bad op "+op);
         }
      }
   }

   final byte[] encode(final String s)
   {
      final byte[] bytes = new byte[s.length()];
      for (int i = 0;i<bytes.length;++i)
         bytes[i] = (byte)s.charAt(i);
      return bytes;
   }

   final void selectFont(final int font)
   {
      final Font f = Font.getDefaultFont();
      lineHeight = f.getHeight();
      for (int i = 0;i<256;++i)
         charWidths[i] = f.charWidth(glyph(i,bengaliMode));
   }

   /**
    * Turns a glyph byte back into the char that T9InputNode.insertChar stored.
    */
   private static char glyph(final int b,final boolean bengali)
   {
      if (bengali)
         return (char)(b>=0x80 ? b+0x900 : b);
      // Otherwise 0x00 to 0x1F map to Cyrillic lowercase U+0430 to U+044F, 0x80 to 0x9F map to
      // uppercase U+0410 to U+042F, 0x7F and 0xA0 map to U+0401 and U+0451, and everything else
      // keeps its Latin-1 value. For example, 0x05 gives U+0435.
      if (b<0x20)
         return (char)(b+0x430);
      if (b==0x7f)
         return '\u0401';
      if ((b>=0x80) && (b<=0x9f))
         return (char)(b+0x390);
      if (b==0xa0)
         return '\u0451';
      return (char)b;
   }

   private void drawGlyphs(final byte[] glyphs,final int offset,final int length,final boolean bengali)
   {
      final char[] chars = new char[length];
      // Masking makes byte -1 index as 255 instead of going negative.
      for (int i = 0;i<length;++i)
         chars[i] = glyph(glyphs[offset+i] & 0xff,bengali);
      graphics.drawChars(chars,0,length,offsetX,offsetY,Graphics.TOP | Graphics.LEFT);
   }

   final void drawGlyphsRaw(final byte[] glyphs,final int offset,final int length)
   {
      // The raw form always uses the Cyrillic and Latin mapping; the overload below always uses
      // the Bengali one.
      drawGlyphs(glyphs,offset,length,false);
   }

   final void drawGlyphs(final byte[] glyphs,final int offset,final int length)
   {
      drawGlyphs(glyphs,offset,length,true);
   }

   /**
    * Draws the region sx,sy,sw,sh of img stretched to dw x dh at x,y.
    */
   final void drawScaled(final Image img,final int x,final int y,final int sx,final int sy,final int sw,final int sh,final int dw,final int dh)
   {
      final int[] source = new int[sw*sh];
      img.getRGB(source,0,sw,sx,sy,sw,sh);
      final int[] scaled = new int[dw*dh];
      for (int j = 0;j<dh;++j)
         for (int i = 0;i<dw;++i)
            scaled[j*dw+i] = source[(j*sh/dh)*sw+i*sw/dw];
      graphics.drawImage(Image.createRGBImage(scaled,dw,dh,true),x,y,Graphics.TOP | Graphics.LEFT);
   }

   final String getAppProperty(final String name)
   {
      return midlet.getAppProperty(name);
   }

   final String getText(final String key,final String def)
   {
      final String text = getAppProperty(key);
      // Returns the default only when the JAD has no such property.
      return text!=null ? text : def;
   }

   final String getTitle()
   {
      return getAppProperty("MIDlet-Name");
   }

   final String getHelp()
   {
      return getAppProperty("Help-URL");
   }

   final boolean isFlagSet(final int bit)
   {
      // Takes a bit index, not a mask: bit 2 tests mask 4. Every paint clears renderFlags.
      return (renderFlags & (1<<bit))!=0;
   }

   static void flush()
   {
      MiniMidlet.onSync();
   }

   static void sync()
   {
      MiniMidlet.onSync();
   }

   static void logError()
   {
      System.err.println("Render error");
   }

   static void reportError()
   {
      System.err.println("Task error");
   }
}
