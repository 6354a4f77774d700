/*
 * Shows a screen node that draws its children, or, when it has none, a splash page or a status
 * page with a bottom bar and error text, and that can slide sideways. Its state lives in the
 * shared spare slots: slot 1 holds the parent, slot 4 the url and slot 6 the error. render draws a
 * flagged parent first and then itself shifted right by offset. startAnimation registers the node,
 * and each update call eases offset. Once offset reaches the screen width, render hands the
 * display to that parent.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen extends GroupNode
{
	private volatile int offset;
	
	private int startTime;
	
	private int distance;
	
	private int duration;
	
	private int mode;
	
	/**
	 * Swaps in 32-slot spare arrays and copies up to 32 entries from any earlier arrays, so values
	 * set before this constructor ran are kept.
	 */
	LoadingScreen()
	{
		int[] oldSpareInts;
		Object[] oldSpareObjects;
		
		oldSpareInts = spareInts;
		oldSpareObjects = spareObjects;
		
		spareInts = new int[32];
		spareObjects = new Object[32];
		
		if (oldSpareInts != null)
		{
			int min;
			
			min = Math.min(oldSpareInts.length, 32);
			
			System.arraycopy(oldSpareInts, 0, spareInts, 0, min);
			System.arraycopy(oldSpareObjects, 0, spareObjects, 0, min);
		}
	}
	
	LoadingScreen(String url)
	{
		this();
		spareObjects[4] = url;
	}
	
	/**
	 * Returns the url text before its first '/', so "a.b/c" gives "a.b"; returns null when there
	 * is no slash.
	 */
	final String getHost()
	{
		String url;
		int slash;
		
		if ((slash = (url = getUrl()).indexOf('/')) >= 0)
			return url.substring(0, slash);
			
		return null;
	}
	
	final String getUrl()
	{
		return (String) spareObjects[4];
	}
	
	final LoadingScreen getParent()
	{
		return (LoadingScreen) spareObjects[1];
	}
	
	final void setError(Object error)
	{
		spareObjects[6] = error;
	}
	
	final boolean hasError()
	{
		return spareObjects[6] != null;
	}
	
	/**
	 * Sets first and last child to the same node, so any earlier child list is replaced by this
	 * single child.
	 */
	final void attachChild(SceneNode child)
	{
		lastChild = child;
		firstChild = child;
		
		child.parent = this;
	}
	
	/**
	 * Flag 0x200 decides whether the parent is drawn beneath this screen while it slides.
	 */
	final LoadingScreen getVisibleParent()
	{
		if ((flags & 0x200) != 0)
			return getParent();
			
		return null;
	}
	
	final void render(Renderer renderer)
	{
		LoadingScreen visibleParent;
		
		// The parent is painted first so this screen, translated by offset, slides over it.
		if ((visibleParent = getVisibleParent()) != null)
			visibleParent.render(renderer);
			
		renderer.graphics.translate(offset, 0);
		
		if (firstChild != null)
		{
			// Flag 0x20 skips the white backdrop behind the children.
			if ((flags & 0x20) == 0)
			{
				renderer.graphics.setColor(0xffffff);
				renderer.graphics.fillRect(0, 0, width, height);
			}
			
			super.render(renderer);
		}
		else if (!renderer.isFlagSet(9))
		{
			// With a parent the status page is drawn; without one the splash page is drawn.
			if (getParent() != null)
			{
				renderer.drawScaled(renderer.background, 0, 0, 0, 0, renderer.background.getWidth(), renderer.background.getHeight(), width, height);
				
				drawBottomBar(renderer);
				
				Object object;
				String error;
				int height = Font.getDefaultFont().getHeight();
				// Centers default-font text in the 24-pixel bottom bar: with height 320 and font
				// height 16, labelY is 296 + 4 = 300.
				int labelY = this.height - 24 + (24 - height) / 2;
				
				if ((object = spareObjects[6]) == null)
					error = null;
				else if (object instanceof Throwable)
				{
					Throwable throwable = (Throwable) object;
					
					error = throwable.getMessage() + " (" + throwable.getClass().getName() + ")";
				}
				else
					error = object.toString();
					
				if (error == null)
				{
					renderer.graphics.setColor(0x888888);
					renderer.graphics.drawString((String) renderer.resources[25], 5, labelY, Graphics.TOP | Graphics.LEFT);
					
					renderer.graphics.setColor(0);
					renderer.graphics.drawString((String) renderer.resources[26], width - 5, labelY, Graphics.TOP | Graphics.RIGHT);
				}
				else
				{
					renderer.graphics.setColor(0xffffff);
					renderer.graphics.drawImage((Image) renderer.resources[19], renderer.screenWidth / 2, renderer.screenHeight / 4 + height,
					        Graphics.HCENTER | Graphics.VCENTER);
					renderer.graphics.drawString(renderer.getTitle(), renderer.screenWidth / 2, renderer.screenHeight / 2 + height, Graphics.TOP | Graphics.HCENTER);
					
					// Long messages are cut to 20 characters plus "...".
					if (error.length() > 20)
						error = error.substring(0, 20) + "...";
						
					renderer.graphics.setColor(0xff0000);
					renderer.graphics.drawString("[" + error + "]", renderer.screenWidth / 2, renderer.screenHeight / 2 + (height << 1), Graphics.TOP
					        | Graphics.HCENTER);
					
					// Retry is offered only when there is a url to load again.
					if (getUrl() != null)
						drawFooterLabel(renderer, renderer.getText("Retry", "Retry"));
						
					renderer.graphics.setColor(0);
					renderer.graphics.drawString(renderer.getText("Back", "Back"), width - 5, labelY, Graphics.TOP | Graphics.RIGHT);
				}
			}
			else
			{
				Image image;
				int color;
				int textColor;
				
				image = (Image) renderer.resources[13];
				
				int[] pixel = new int[1];
				
				// the top-left pixel of the splash image is the background color
				image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				renderer.graphics.setColor(color = pixel[0]);
				renderer.graphics.fillRect(0, 0, width, height);
				
				String textColorSpec;
				
				// A hex property such as "FF0000" sets both text colors; otherwise the status line
				// uses the background lightened by OR with 0x3f3f3f and the other text is white.
				if ((textColorSpec = renderer.getAppProperty("Splash-Text-Color")) != null && textColorSpec.trim().length() > 0)
					color = textColor = Integer.parseInt(textColorSpec.trim(), 16);
				else
				{
					color |= 0x3f3f3f;
					textColor = 0xffffff;
				}
				
				if (!hasError())
				{
					// The 132x126 splash is centered horizontally with a third of the spare height
					// above it.
					renderer.drawScaled(image, (width - 132) / 2, (height - 126) / 3, 0, 0, 132, 126, 132, 126);
					
					renderer.graphics.setColor(color);
					renderer.graphics.drawString((String) renderer.resources[25], width / 2, height * 3 / 4, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					// With an error, twice the image height is reserved, which raises the image to
					// leave room for the message lines.
					renderer.drawScaled(image, (width - 132) / 2, (height - 126 * 2) / 3, 0, 0, 132, 126, 132, 126);
					
					Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					
					renderer.graphics.setFont(font);
					
					int fh = font.getHeight();
					
					renderer.graphics.setColor(textColor);
					renderer.graphics.drawString(renderer.getTitle(), width / 2, height * 3 / 4 - (fh << 1), Graphics.TOP | Graphics.HCENTER);
					renderer.graphics.drawString(renderer.getText("FailedToConnect", "Failed to connect, please retry."), width / 2, height * 3 / 4
					        - fh, Graphics.TOP | Graphics.HCENTER);
					
					drawBottomBar(renderer);
					
					if (renderer.getHelp() != null)
					{
						String helpLabel;
						int height;
						int labelY;
						
						helpLabel = renderer.getText("Help", "Help");
						
						height = Font.getDefaultFont().getHeight();
						labelY = this.height - 24 + (24 - height) / 2;
						
						renderer.graphics.setColor(0);
						renderer.graphics.drawString(helpLabel, 5, labelY, Graphics.TOP | Graphics.LEFT);
					}
					
					drawFooterLabel(renderer, renderer.getText("Retry", "Retry"));
				}
			}
		}
		
		renderer.graphics.translate(-offset, 0);
		
		// A slide that has covered a full screen width ends by making the parent the shown screen.
		if (visibleParent != null && offset == renderer.screenWidth)
		{
			renderer.showScreen(visibleParent);
			renderer.repaint();
		}
	}
	
	private void drawBottomBar(Renderer renderer)
	{
		// Stretches a 24x24 tile across the full width at the bottom.
		renderer.drawScaled((Image) renderer.resources[14], 0, height - 24, 0, 0, 24, 24, width, 24);
		
	}
	
	private void drawFooterLabel(Renderer renderer, String label)
	{
		int height = Font.getDefaultFont().getHeight();
		int labelY = this.height - 24 + (24 - height) / 2;
		
		renderer.graphics.setColor(0);
		renderer.graphics.drawString(label, width / 2, labelY, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * offset starts at distance and eases toward its end over a duration of 330. If addAnimation
	 * returns -1, the values are reset so the screen is drawn unshifted.
	 */
	final void startAnimation(Renderer renderer, int distance, int mode)
	{
		this.offset = distance;
		this.distance = distance;
		this.startTime = Renderer.currentTime();
		this.duration = 330;
		this.mode = mode;
		
		if (renderer.addAnimation(this) == -1)
		{
			this.offset = 0;
			this.distance = 0;
			this.startTime = 0;
		}
	}
	
	final boolean update(Renderer renderer)
	{
		int t;
		
		t = Renderer.currentTime() - startTime;
		
		boolean stop = false;
		
		// When the time is up, offset snaps to its final value and update returns false to end the
		// animation.
		if (duration - t <= 0)
		{
			stop = true;
			
			offset = mode == 1 ? distance : 0;
		}
		else
		{
			// offset shrinks quadratically with the remaining time
			offset = (int) ((long) (duration - t) * (duration - t) * distance / (duration * duration));
			
			// Mode 1 runs the motion in reverse, from 0 up to distance. With duration 330, t 165
			// and distance 240, the eased value is 60, so mode 1 gives 180.
			if (mode == 1)
				offset = distance - offset;
		}
			
		renderer.repaint();
		
		return !stop;
	}
}
