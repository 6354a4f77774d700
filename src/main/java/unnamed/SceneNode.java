/*
 * Base scene-graph node holding drawing bytes, linked-list links, and the position, size and flag
 * fields that GroupNode and the renderer read. To render, it loads the node's image through the
 * renderer, records the current offset in savedX and savedY, then has the renderer interpret data
 * from dataOffset. process does the same with altData.
 */
package unnamed;

class SceneNode {
   
   SceneNode()
   {
   }
   
   SceneNode(final byte[] data,final int dataOffset)
   {
      this.data = data;
      this.dataOffset = dataOffset;
   }

   boolean isKind(final int kind)
   {
      return kind==1;
   }

   void render(final Renderer renderer) 
   {
      if (data != null) {
         // Exceptions while drawing are logged and swallowed, so a group's loop goes on to its
         // remaining children.
         try {
            renderer.loadImage(this);
            renderer.savedX = renderer.offsetX;
            renderer.savedY = renderer.offsetY;
            renderer.drawBytes(data, dataOffset);
         } catch (final Exception e) {
            Renderer.logError();
         }
      }
   }
    
   SceneNode getFirstChild()
   {
      return null;
   }
   
   SceneNode getLastChild()
   {
      return null;
   }

   void process(final Renderer renderer)
   {
      if (altData!=null)
      {
         renderer.loadImage(this);
         renderer.drawBytes(altData, altDataOffset);
      }
   }
   boolean handle(final Renderer renderer)
   {
      return renderer.consume(this);
   }
   
   boolean update(final Renderer renderer)
   {
      return false;
   }
   
   /**
    * Calls Renderer.sync first, then unlinks this node from its parent, which must be a GroupNode,
    * and lays the parent out again. Returns the node's former index, or -1 if it was not in the
    * parent's list. parent is cleared either way.
    */
   public final int detach()
   {
      Renderer.sync();
      GroupNode parent = (GroupNode)this.parent;

      int index = 0;
      SceneNode child = parent.firstChild;
      while (child != null)
      {
          if (child==this)
          {
              if (prev == null)
                  parent.firstChild = next;
              else
                  prev.next = next;
              if (next == null)
                  parent.lastChild = prev;
              else
                  next.prev = prev;
              parent.layout();
              break;
          }
          child = child.next;
          ++index;
      }
      if (child == null) {
         index = -1;
      }
      this.parent = null;
      
      return index;
   }
   
   public void onFocus()
   {
   }
   public void onBlur()
   {
   }
   
   int dataOffset;
   int altDataOffset;
   byte[] data;
   byte[] altData;
   SceneNode prev;
   SceneNode next;
   SceneNode parent;
   String label;
   short flags;
   short x, y, width, height;
}
