/*
 * Shows its single child shifted vertically and clipped to the pane's own bounds. scrollPos is the
 * current shift, with 0 at the top and negative values further down. targetPos is where the view
 * is heading. scrollTo clamps a position and either jumps to it or sets a target that update
 * approaches step by step. process turns UP and DOWN game actions into 15-pixel moves.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class ScrollPane extends SceneNode
{
	private SceneNode child;
	
	int scrollPos;
	
	private int targetPos;
	
	ScrollPane(SceneNode child)
	{
		this.child = child;
		this.child.parent = this;
	}
	
	final SceneNode getFirstChild()
	{
		return child;
	}
	
	final SceneNode getLastChild()
	{
		return child;
	}
	
	final boolean isKind(int kind)
	{
		// Reports only kind 2.
		return kind == 2;
	}
	
	final void render(Renderer renderer)
	{
		Graphics graphics = renderer.graphics;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		
		int saveX = renderer.offsetX;
		int saveY = renderer.offsetY;
		
		// Clips to the pane within the current clip and shifts the origin by scrollPos. Origin and
		// clip are restored before super.render, which draws unclipped.
		graphics.clipRect(saveX, saveY, width, height);
		
		renderer.offsetY += scrollPos;
		child.render(renderer);
		renderer.offsetX = saveX;
		renderer.offsetY = saveY;
		
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		super.render(renderer);
	}
	
	private int clampScroll(int scrollPos)
	{
		// Allows values from height minus child height up to 0. A 100-pixel pane over a 250-pixel
		// child gives -150 to 0. A child shorter than the pane always yields 0.
		return clamp(scrollPos, height - child.height, 0);
	}
	
	final void scrollTo(int scrollPos, boolean animate)
	{
		scrollPos = clampScroll(scrollPos);
		
		// Without animate the position jumps. Otherwise only the target changes and update() moves
		// toward it.
		if (!animate)
			this.scrollPos = scrollPos;
			
		targetPos = scrollPos;
	}
	
	final boolean handle(Renderer renderer)
	{
		renderer.visit(this);
		
		return child.handle(renderer);
	}
	
	private static int clamp(int value, int min, int max)
	{
		return Math.min(Math.max(value, min), max);
	}
	
	final boolean update(Renderer renderer)
	{
		if (targetPos != scrollPos)
		{
			int gap = targetPos - scrollPos;
			int sign;
			
			if (gap < 0)
			{
				gap = -gap;
				sign = -1;
			}
			else
				sign = 1;
				
			// Moves a fifth of the gap, at least 4, but never more than 20 or the gap itself: a
			// gap of 100 gives 20, 30 gives 6, and 3 gives 3, so the position never overshoots.
			int step = clamp(gap / 5, 4, Math.min(20, gap));
			
			scrollPos = clampScroll(scrollPos + sign * step);
			
			renderer.repaint();
			
			return true;
		}
		
		return false;
	}
	
	final void process(Renderer renderer)
	{
		int dy = 0;
		
		if (renderer.getEventType() == 1)
		{
			switch (renderer.getGameAction())
			{
				case Canvas.DOWN:
					
					// DOWN gives a negative shift because the content moves up.
					dy = -15;
					
					break;
				
				case Canvas.UP:
					
					dy = 15;
					
					break;
			}
			
			// Keys scroll only while no animated scroll is pending. At an edge the event is
			// neither consumed nor passed to super.process.
			if (dy != 0 && targetPos == scrollPos)
			{
				int oldPos = scrollPos;
				
				scrollTo(scrollPos + dy, false);
				
				if (oldPos != scrollPos)
				{
					renderer.consumeEvent();
					renderer.repaint();
				}
				
				return;
			}
		}
		
		super.process(renderer);
	}
}
