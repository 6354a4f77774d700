/*
 * Editable text-field node whose key handling depends on renderer.getMode(). Modes 1 and 2 use
 * phone-keypad multi-tap entry, mode 3 inserts typed characters directly, and any other mode opens
 * a native text dialog on FIRE. The text lives in a StringBuffer with a cursor. Each edit
 * re-encodes it through the host into glyphData and recomputes the horizontal scroll that keeps
 * the cursor visible. lastKeyTime drives multi-tap, where the same key within 1000 ms replaces the
 * last character, and password masking, where the newest character stays visible for that window.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

final class T9InputNode extends GroupNode {
   
    /**
     * Row n lists the characters that digit key n cycles through, including the digit itself.
     */
    private static final char[][] latinKeyChars = new char[][]
        {
            new char[] { ' ', '0' },
            new char[] { '.', ',', '?', '!', '1', '@', '-', '_' },
            new char[] { 'a', 'b', 'c', '2' },
            new char[] { 'd', 'e', 'f', '3' },
            new char[] { 'g', 'h', 'i', '4' },
            new char[] { 'j', 'k', 'l', '5' },
            new char[] { 'm', 'n', 'o', '6' },
            new char[] { 'p', 'q', 'r', 's', '7' },
            new char[] { 't', 'u', 'v', '8' },
            new char[] { 'w', 'x', 'y', 'z', '9' }
        };

    /**
     * Used when layoutMode is 2. Its rows hold extra entries, so those keys take more taps before
     * wrapping.
     */
    private static final char[][] extendedKeyChars = new char[][]
        {
            new char[] { ' ', '0' },
            new char[] { '.', ',', '?', '!', '1', '@', '-', '_' },
            new char[] { 'a', 'b', 'c', '2', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd' },
            new char[] { 'd', 'e', 'f', '3', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd' },
            new char[] { 'g', 'h', 'i', '4', '\ufffd', '\ufffd', '\ufffd', '\ufffd' },
            new char[] { 'j', 'k', 'l', '5' },
            new char[] { 'm', 'n', 'o', '6', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd', '\ufffd' },
            new char[] { 'p', 'q', 'r', 's', '7', '\ufffd' },
            new char[] { 't', 'u', 'v', '8', '\ufffd', '\ufffd', '\ufffd', '\ufffd' },
            new char[] { 'w', 'x', 'y', 'z', '9', '\u00fd', '\u00ff', '\u00fe' }
        };

    /**
     * Used when layoutMode is 3. Each row has Cyrillic letters first, then the digit, then the
     * Latin letters for that key.
     */
    private static final char[][] cyrillicKeyChars = new char[][]
        {
            new char[] { ' ', '0' },
            new char[] { '.', ',', '?', '!', '1', '@', '-', '_' },
            new char[] { 'а', 'б', 'в', 'г', '2', 'a', 'b', 'c' },
            new char[] { 'д', 'е', 'ж', 'з', '3' , 'ё', 'd', 'e', 'f'},
            new char[] { 'и', 'й', 'к', 'л', '4', 'g', 'h', 'i' },
            new char[] { 'м', 'н', 'о', 'п', '5', 'j', 'k', 'l' },
            new char[] { 'р', 'с', 'т', 'у', '6', 'm', 'n', 'o' },
            new char[] { 'ф', 'х', 'ц', 'ч', '7', 'p', 'q', 'r', 's' },
            new char[] { 'ш', 'щ', 'ъ', 'ы', '8', 't', 'u', 'v' },
            new char[] { 'ь', 'э', 'ю', 'я', '9', 'w', 'x', 'y', 'z' },
        };

    private StringBuffer text = new StringBuffer();
    /**
     * Encoded bytes of the displayed text, or null when the text is empty.
     */
    byte[] glyphData;
    /**
     * Pixel width of the text before the cursor; the cursor bar is drawn at this x.
     */
    private int textWidth;
    private int scrollX;
    /**
     * Time of the last insertion. 0 means no tap is pending, and -1 is set once handleNav has
     * processed game action -2.
     */
    private volatile long lastKeyTime;
    private int cursor;
    /**
     * Cycled 0, 1, 2 by '#'. In 1 letters are upper-cased, and in 2 digit keys insert the digit
     * itself.
     */
    private int caseMode = 0;
    /**
     * Key code of the last consumed key, compared against the next one to detect a repeated tap.
     */
    private int lastKey;
    /**
     * Taps on the same key so far, taken modulo the row length.
     */
    private int tapCount;
    private final Renderer host;
    
    T9InputNode(final Renderer host,final byte[] data,final int dataOffset)
    {
       this.host = host;
       this.data = data;
       this.dataOffset = dataOffset;
       this.flags |= 1;
    }

    final boolean isKind(final int kind)
    {
       return kind==6;
    }
    
   private boolean isPassword() {
      // Flag bit 0x10 marks a password field.
      return (this.flags & 0x10) != 0;
   }

   final String getText()
   {
      return text.toString();
   }
   
   /**
    * When preserveCase is false, every character is raised by 0x20 first; for example, 'A' (0x41)
    * is stored as 'a' (0x61). The cursor then moves to the end and the scroll resets.
    */
   final void setText(String text,final boolean preserveCase)
   {
      if (!preserveCase)
      {
         final StringBuffer newText = new StringBuffer();
         final int length = text.length();
         for (int i=0;i<length;++i)
         {
            char c = text.charAt(i);
            newText.append((char)(c+0x20));
         }
         text = newText.toString();
      }
      this.text.setLength(0);
      this.text.append(text);
      scrollX = 0;
      cursor = this.text.length();
      refresh();
   }
   
    /**
     * With insert true, the character goes in at the cursor and the cursor advances. With insert
     * false, it overwrites the character just before the cursor, which is how a repeated tap swaps
     * the letter.
     */
    private void insertChar(final char c, final boolean insert) {

        char c2 = c;
        // Uppercase Cyrillic is lowered by 0x390: 'А' (0x410) becomes 0x80 and 'Я' (0x42F) becomes
        // 0x9F. Lowercase is lowered by 0x430 instead: 'а' (0x430) becomes 0x00, 'я' 0x1F.
        if (c2 >= 'А' && c2 <= 'я') {
            if (c2 <= 'Я') {
                c2 -= 0x390;
            } else {
                c2 -= 0x430;
            }
        }
        // Ё and ё lie outside the range above, so they get their own codes.
        if (c2 == 'Ё') {
            c2 = 0x7f;
        }
        if (c2 == 'ё') {
            c2 = 0xa0;
        }

        if (insert) {
            text.insert(cursor++, c2);
        } else {
            text.setCharAt(cursor - 1, c2);
        }

        // Stamping the time opens the 1000 ms window both for the next tap and for showing this
        // character in a password field.
        lastKeyTime = System.currentTimeMillis();
        refresh();
    }
    
    private boolean deleteChar() 
    {
        // A delete ends any pending tap, so the next key starts a new character.
        lastKeyTime = 0;
        if (cursor > 0) 
        {
            text.deleteCharAt(--cursor);
            refresh();
            return true;
        }
        return false;
    }

    /**
     * In a password field, every character becomes '*' except the one before the cursor while a
     * tap is pending. For example, 'abc' with 'c' just typed shows '**c'.
     */
    private void refresh() 
    {
       final String t;
       if (isPassword()) 
       {
          final StringBuffer sb = new StringBuffer(text.toString());
          final int i = isTypingPending() ? (cursor-1) : -1;
          int n = sb.length() - 1;
          while (n >= 0) {
             if (n != i) sb.setCharAt(n, '*');
             --n;
          }
          t = sb.toString();
       } else {
          t = text.toString();
       }

       glyphData = host.encode(t);
       // The scroll is computed before empty text resets glyphData to null. With empty text the
       // cursor is 0, so no glyph is read.
       updateScroll();
       if (t.length()==0)
          glyphData = null;
   }
    
    private void updateScroll() 
    {
       // Widths come from font 0, and each glyph byte is read as unsigned, so byte -1 indexes
       // entry 255.
       host.selectFont(0);
       textWidth = 0;
       for (int i = 0; i < cursor; i++) 
       {
          final int j = glyphData[i];
          textWidth += host.charWidths[j >= 0 ? j : (256 + j)];
       }
       // Keeps a 12-pixel margin on each side of the cursor inside the field. With width 100,
       // scrollX 0 and textWidth 120, endX is 132, so scrollX becomes -32.
       final int startX = Math.max(textWidth - (3 * 4), 0);
       final int endX = textWidth + (3 * 4);
       if (startX+scrollX<0) {
          scrollX = - startX;
       } else if (endX + scrollX > width) {
          scrollX = width - endX;
       }
    }

    private boolean isTypingPending() {
        // A lastKeyTime of 0 is excluded directly, and -1 makes the elapsed time far exceed 1000
        // ms, so both count as expired.
        return (cursor > 0) && (lastKeyTime != 0) && (System.currentTimeMillis() - lastKeyTime < 1000);
    }

    private char pickChar(final int index) 
    {
       final char [] keyChars;
       switch (Renderer.layoutMode)
       {
          case 2:
             keyChars = extendedKeyChars[index];
             break;
          case 3:
             keyChars = cyrillicKeyChars[index];
             break;
          default:
             keyChars = latinKeyChars[index];
       }
       // tapCount wraps around the row. With key 2 on the Latin table, tapCount 4 gives 'a' again
       // after 'a', 'b', 'c', '2'.
       final char c = keyChars[tapCount % keyChars.length];
       // caseMode 2 never reaches this method, because process inserts the digit itself in that
       // mode.
       if (caseMode == 1)
       {
          return Character.toUpperCase(c);
       }
       else
          return c;
    }
    
    final void process(final Renderer renderer)
    {
        // The current event's game action is read from inputs[3] and its key code from inputs[5].
        int gameAction = renderer.inputs[3];

        final int keyCode = renderer.inputs[5];

        boolean consumed = false;
        switch (renderer.getMode()) 
        {
            case 1:
            case 2:
                {
                    if ((keyCode >= '0') && (keyCode <= '9')) 
                    {
                        if (caseMode == 2) 
                        {
                            insertChar((char) keyCode, true);
                        } 
                        else 
                        {
                            final int index = keyCode - '0';
                            // The same key again while a tap is pending advances tapCount and
                            // replaces the last character, so pressing 2 three times quickly
                            // leaves 'c'. Any other key, or a pause of 1000 ms, starts a new
                            // character.
                            if ((keyCode == lastKey) && isTypingPending()) {
                                ++tapCount;
                                insertChar(pickChar(index), false);
                            } 
                            else 
                            {
                                tapCount = 0;
                                insertChar(pickChar(index), true);
                            }
                        }
                        consumed = true;
                    } 
                    else if (keyCode == '#') 
                    {
                       caseMode = (caseMode + 1) % 3;
                       // the next key press starts a new character
                       lastKeyTime = 0;
                       consumed = true;
                    } 
                    else if (keyCode == '*') 
                    {
                        // '*' is swallowed with no other effect in these modes.
                        consumed = true;
                    } 
                    else {
                        if ((keyCode == 8) || (keyCode == -8))
                        {
                           host.inputs[38] = 2;
                           deleteChar();
                           consumed = true;
                        }
                        else if ((keyCode == -7) && (host.getMode() == 1)) 
                        {
                           // -7 deletes only when the host is in mode 1. It is consumed only if a
                           // character was removed, so at the start of the text it falls through
                           // to SceneNode.process.
                           consumed = deleteChar();
                        } 
                        else if (((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT))
                                && isTypingPending()) 
                        {
                            // Left or right during a pending tap only commits the character,
                            // without moving the cursor.
                            lastKeyTime = 0;
                            consumed = true;
                        } 
                        else 
                        {
                            consumed = handleNav(gameAction);
                        }
                    }
                    break;
                }
            case 3:
                {
                    if ((keyCode==8) || (keyCode==-8))
                    {
                        deleteChar();
                        consumed = true;
                    }
                    else if ((keyCode < 32) || (keyCode > 255)) {
                    	// Codes outside 32 to 255 are inserted only if they are Cyrillic letters
                    	// U+0410 to U+044F. Anything else goes to handleNav.
                    	if ((0x410 <= keyCode) && (keyCode <= 0x44f)) {
                    		insertChar((char)keyCode, true);
                    		consumed = true;
                    	} else {
                    		consumed = handleNav(gameAction);
                    	}
                    }
                    else 
                    {                    		
                        insertChar((char) keyCode, true);
                        consumed = true;
                    }
                    break;
                }
            default:
                {
                    if (gameAction == Canvas.FIRE)
                    {
                        // Password fields pass PASSWORD instead of ANY.
                        renderer.openDialog(this,null,isPassword() ? TextField.PASSWORD : TextField.ANY);
                        consumed = true;
                    }
                }
        }
        // The last key code is recorded only for consumed events. Unconsumed events fall through
        // to SceneNode.process, which draws altData when present.
        if (consumed) 
        {
            lastKey = keyCode;
            renderer.consumeEvent();
            renderer.repaint();
        } 
        else 
        {
            super.process(renderer);
        }
    }

    /**
     * LEFT and RIGHT move the cursor one place and, at either end of the text, hand over to
     * host.navigate. FIRE posts event -1 for this node. Game action -2 re-masks the text and sets
     * lastKeyTime to -1, so update stops posting.
     */
    private boolean handleNav(final int gameAction) 
    {
        boolean consumed = false;
        if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) 
        {
            lastKeyTime = 0;
            consumed = updateCursor(cursor + ((gameAction == Canvas.LEFT) ? -1 : 1));
            if (!consumed) 
            {
                consumed = host.navigate();
            }
        } 
        else if (gameAction == Canvas.FIRE) 
        {
            host.postEvent(this,-1);
            consumed = true;
        } 
        else if (gameAction == -2) 
        {
            refresh();
            lastKeyTime = -1;
            host.repaint();
            consumed = true;
        }
        return consumed;
    }
    
    private boolean updateCursor(final int pos) 
    {
        // Positions 0 through text.length() are accepted. The end position lets the cursor sit
        // after the last character.
        if ((pos >= 0) && (pos <= text.length()))
        {
            cursor = pos; 
            updateScroll();
            return true;
        }
        else return false;
    }
   
   final void setInputText(String t)
   {
      // In Bengali mode, characters U+0980 to U+09FF are shifted down by 0x900 into 0x80 to 0xFF;
      // for example, U+0995 becomes 0x95. Other characters pass through unchanged.
      if (Renderer.bengaliMode) {
         final StringBuffer out = new StringBuffer();
         final int length = t.length();
         for (int i=0;i<length;++i)
         {
            final char c = t.charAt(i);
            final char o;
            if ((c>=0x0980) && (c<=0x09ff))
                o = (char)(c-0x0900);
            else
                o = c;
            out.append(o);
         }
         t = out.toString();
      }
      setText(t,true);
      // Posts event -1, as FIRE does in handleNav.
      host.postEvent(this,-1);
   }
   
   /**
    * Draws the glyphs shifted by scrollX, then a 1-pixel-wide cursor bar at textWidth on the same
    * shifted origin. It restores offsetX for the caller afterwards.
    */
   final void renderText(final Renderer renderer,final boolean hasFocus)
   {
      final int savedOffsetX = renderer.offsetX;
      renderer.offsetX+=scrollX;
      final byte[] glyphs = glyphData;
      if (glyphs!=null && glyphs.length > 0)
      {
         if (Renderer.bengaliMode)
            renderer.drawGlyphs(glyphs,0,glyphs.length);
         else
            renderer.drawGlyphsRaw(glyphs,0,glyphs.length);
      }
      if (hasFocus)
      {
         // The bar is lineHeight tall, starting at the current offsetY.
         renderer.graphics.fillRect(renderer.offsetX+textWidth,renderer.offsetY,1,renderer.lineHeight);
      }
      renderer.offsetX = savedOffsetX;
   }

   /**
    * Posts event -2 whenever lastKeyTime is 0 or at least 1000 ms old. Only a negative value stops
    * the posting. Always returns true.
    */
   final boolean update(final Renderer renderer) 
   {
      final long lk = lastKeyTime;
      if ((lk >= 0)
         && (System.currentTimeMillis() - lk >= 1000)) 
      {
         renderer.postEvent(this,-2);
      }
      return true;
   }
   
   public final void onFocus()
   {
      // Only password fields react: lastKeyTime is cleared, event -2 is posted and the host is
      // notified of focus.
      if (isPassword()) 
      {
         lastKeyTime = 0;
         host.postEvent(this,-2);
         host.notifyFocus(this);
      }
   }
   
   public final void onBlur()
   {
      // Only password fields notify the host when focus leaves.
      if (isPassword())
      {
         host.notifyBlur(this);
      }
   }
   
}
