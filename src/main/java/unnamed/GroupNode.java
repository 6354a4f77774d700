/*
 * Scene-graph container that keeps its children in a doubly linked list through each child's prev,
 * next and parent fields, with firstChild and lastChild as the ends. When flag bit 4 is set, the
 * group stacks its children vertically. Each child's y becomes the sum of the heights above it,
 * and the group's height becomes the total. Rendering and event handling both walk the list from
 * first to last.
 */
package unnamed;

class GroupNode extends SceneNode {
   
   final SceneNode getFirstChild()
   {
      return firstChild;
   }
   
   final SceneNode getLastChild()
   {
      return lastChild;
   }
   
   boolean isKind(final int kind)
   {
      return kind==3;
   }
   
   /**
    * Links node after lastChild. With stacking on, only the new node is positioned and its height
    * added, rather than running a full layout pass, so a first child keeps whatever y it already
    * had.
    */
   final void appendChild(final SceneNode node)
   {
      Renderer.flush();
      node.parent = this;
      if (firstChild != null)
      {
         Renderer.flush();
         lastChild.next = node;
         Renderer.flush();
         node.prev = lastChild;
      }
      else
         firstChild = node;

      if ((flags & 4)!=0)
      {
         if (lastChild!=null)
            node.y = (short)(lastChild.y+lastChild.height);
         height += node.height;
      }
      lastChild = node;
   }
   
   /**
    * A negative index counts from the end: -1 inserts after the last child and -2 before it. With
    * children A, B, C and index -2, newAfter steps from C back to B and the node lands between B
    * and C. If the count runs past the first child, the node goes to the front. Non-negative
    * indices go through insertAt.
    */
   final void insertChild(final int index, final SceneNode node) 
   {
       if (index<0)
       {
           int remaining = -index-1;
           SceneNode newAfter = lastChild;
           while ((remaining>0) && (newAfter!=null))
           {
               newAfter = newAfter.prev;
               --remaining;
           }
           if (newAfter==null)
           {
               insertAt(0,node);
           }
           else
           {
               {
                   final SceneNode next = newAfter.next;
                   if (next!=null)
                       next.prev = node;
                   else
                       lastChild = node;
               }
               node.next = newAfter.next;
               node.prev = newAfter;
               newAfter.next = node;
               node.parent = this;
               layout();
           }
       }
       else
           insertAt(index,node);
   }
   /**
    * Walks index steps from firstChild. If the list ends first (for example, index 5 with three
    * children), the node is appended; otherwise it is linked in before the child found.
    */
   private void insertAt(int index, final SceneNode node)
   {
      SceneNode child = firstChild;
      while ((index>0) && (child != null)) 
      {
         child = child.next;
         --index;
      }

      if (child == null)
      {
         appendChild(node);
      }
      else 
      {
         {
            final SceneNode prev = child.prev;
            if (prev != null)
               prev.next = node;
            else
               this.firstChild = node;
         }
         node.prev = child.prev;
         node.next = child;
         child.prev = node;
         node.parent = this;
         layout();
      }
   }

   /**
    * Recomputes every child's y from zero, and the group height with it. Children of heights 10,
    * 20 and 5 get y values 0, 10 and 30, and the height becomes 35. Without bit 4 nothing changes.
    */
   final void layout()
   {
      if ((flags & 4)!=0)
      {
         if (firstChild==null)
      	 {
            height = 0;
            return;
      	 }
         int y = 0;
         firstChild.y = (short)y;
         y += firstChild.height;
         SceneNode child = firstChild.next;
         while (child!=null)
         {
            child.y = (short)y;
            y += child.height;
            child = child.next;
         }
         height = (short)y;
      }
   }

   /**
    * Child offsets are taken from the group origin saved before drawing; that origin is restored
    * afterwards. The group's flags are OR'd into renderFlags only for this subtree and restored
    * afterwards.
    */
   void render(final Renderer renderer)
   {
      final int saveX = renderer.offsetX;
      final int saveY = renderer.offsetY;
      {
         final int renderFlags = renderer.renderFlags;
         renderer.renderFlags = renderFlags | flags;
         super.render(renderer);
         SceneNode c = firstChild;
         while (c != null) 
         {
            final int x = saveX+c.x;
            final int y = saveY+c.y;
            // Children lying wholly above the top edge, or starting below clipHeight, are skipped.
            // For example, saveY 10 with a child at y -30 and height 15 gives y -20; its bottom,
            // -5, is not above 0, so it is not drawn.
            if ((y+c.height>0) && (y<=renderer.clipHeight))
            {
               renderer.offsetX = x;
               renderer.offsetY = y;
               c.render(renderer);
            }
            c = c.next;
         }
         renderer.offsetX = saveX;
         renderer.offsetY = saveY;
         renderer.renderFlags = renderFlags;
      }
   }
   
   /**
    * The group itself is offered the event before its children, then the children in list order,
    * stopping at the first that consumes it. Because children may be groups, this is a depth-first
    * search.
    */
   final boolean handle(final Renderer renderer)
   {
      boolean consumed = renderer.consume(this);
      SceneNode child = firstChild;
      while (!consumed && (child!=null))
      {
         consumed = child.handle(renderer);
         child = child.next;
      }
      return consumed;
   }

   SceneNode firstChild;
   SceneNode lastChild;
   
   int[] spareInts;
   Object[] spareObjects;
   
}
