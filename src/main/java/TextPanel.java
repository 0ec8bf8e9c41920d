import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel {

	public static final int MODE_LEFT = 0;
	public static final int MODE_CENTER = 1;
	public static final int MODE_RIGHT = 2;
	public static final int MODE_HIGHLIGHT = 3;
	public static final int MODE_PLAIN = 4;
	
	private int mode = MODE_LEFT;	
	
	private int lineCount = 0;
	/**
	 * Room for 50 lines; any index beyond that throws ArrayIndexOutOfBoundsException.
	 */
	private String[] lines = new String [50];
	private int topLine = 0;
	private int linesPerPage = 2;	
	private boolean showUp;
	private boolean showDown;
	private int textWidth;
	private int areaHeight;
	private Font font;
	private Image backgroundImage;
	private Image arrowImage;

	public TextPanel(Font font, int width, int height, Image backgroundImage, Image arrowImage) {
		this.font = font;
		// Text is 10 px narrower than the given width, and the text area is 20 px shorter than the
		// height.
		textWidth = width - 10;
		// Example: height 100 with a 15 px font gives areaHeight 80 and 80 / 15 = 5 lines per
		// page.
		areaHeight = height - 20;
		this.backgroundImage = backgroundImage;
		this.arrowImage = arrowImage;
		
		// calculate lines per page;
		linesPerPage = areaHeight / this.font.getHeight();
	}
	
	/**
	 * Leaves backgroundImage null; only the highlight and plain layouts never draw it.
	 */
	public TextPanel(Font font, int width, int height, Image arrowImage) {
		this.font = font;
		textWidth = width - 10;
		areaHeight = height - 20;
		this.arrowImage = arrowImage;
		
		// calculate lines per page;
		linesPerPage = areaHeight / this.font.getHeight();
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Grows a candidate line one space-delimited word at a time and records the last break that
	 * still fits. When the candidate is too wide or reaches the end of the text, it emits the line
	 * up to that break; a candidate with no recorded break is emitted whole, even if too wide.
	 * Example with textWidth 50, where "aa" is 20 px, "aa bb" 45 px and "aa bb cc" 70 px: the
	 * break is recorded after "bb", "aa bb" is emitted, and "cc" follows as a second line.
	 */
	public void wrapText(String text, boolean showUp, boolean showDown, boolean scrollToEnd) {
		this.showUp = showUp;
		this.showDown = showDown;
		
		lineCount = 0;
		topLine = 0;
		
		int breakPoint = -1;
		String line = "";
		
		int start = 0;
		int end = 0;
		int width = 0;
		
		// process text to get all lines
		while(start < text.length()) {
			end = text.indexOf(' ', end);
			
			if (end == -1) end = text.length();
			
			line = text.substring(start, end);
			
			width = font.stringWidth(line);
			
			// if text is not too wide, record breaking point & continue
			if ((width <= textWidth) && (end != text.length())) {
				breakPoint = end;
				end++;
				continue;
			}
			
			// if text will have been too wide or is at text end,
			// and a break has been recorded, use it
			if (breakPoint != -1) {
				// At the end of the text with everything fitting, the whole rest becomes this
				// line.
				if ((end == text.length()) && (width <= textWidth)) breakPoint = text.length();
				
				line = text.substring(start, breakPoint);
				
				lines[lineCount] = line;
				lineCount++;
								
				// The next line starts after the space at the break.
				start = breakPoint + 1;
				end = start;
				breakPoint = -1;
				
				continue;				
			}

			// if text too wide and no break recorded,
			// then use current line
			lines[lineCount] = line;
			lineCount++;
			
			start = end;
		}
		
		// clear extra lines
		for (int i = lineCount; i < lines.length; i++) {
			lines[i] = null;
		}
		
		// Puts the start of the last page on top; for example 7 lines at 3 per page gives (6 / 3)
		// * 3 = 6. With no lines, -1 / 3 truncates to 0.
		if (scrollToEnd) topLine = ((lineCount - 1) / linesPerPage) * linesPerPage;
	}

	
	/**
	 * Same wrapping as wrapText, but it writes from index alreadyUsedLines, leaves later entries
	 * as they were, and returns the number of lines added.
	 */
	public int appendWrapped(String text, boolean showUp, boolean showDown, boolean scrollToEnd, int alreadyUsedLines) {
		this.showUp = showUp;
		this.showDown = showDown;
				
		lineCount = alreadyUsedLines;
		topLine = 0;
		
		int breakPoint = -1;
		String line = "";
		
		int start = 0;
		int end = 0;
		int width = 0;
		
		// process text to get all lines
		while(start < text.length()) {
			end = text.indexOf(' ', end);
			
			if (end == -1) end = text.length();
			
			line = text.substring(start, end);
			
			width = font.stringWidth(line);
			
			// if text is not too wide, record breaking point & continue
			if ((width <= textWidth) && (end != text.length())) {
				breakPoint = end;
				end++;
				continue;
			}
			
			// if text will have been too wide or is at text end,
			// and a break has been recorded, use it
			if (breakPoint != -1) {
				if ((end == text.length()) && (width <= textWidth)) breakPoint = text.length();
				
				line = text.substring(start, breakPoint);
				
				lines[lineCount] = line;
				lineCount++;
								
				start = breakPoint + 1;
				end = start;
				breakPoint = -1;
				
				continue;				
			}

			// if text too wide and no break recorded,
			// then use current line
			lines[lineCount] = line;
			lineCount++;
			
			start = end;
		}
		
		if (scrollToEnd) topLine = ((lineCount - 1) / linesPerPage) * linesPerPage;
		
		return lineCount - alreadyUsedLines;
	}

	
	/**
	 * More than 50 new lines throw ArrayIndexOutOfBoundsException.
	 */
	public void setLines(String[] newLines) {
		showUp = false;
		showDown = false;
		
		lineCount = 0;
		topLine = 0;
		
		for (int i = 0; i < newLines.length; i++) {
			lines[i] = newLines[i];
			lineCount++;
		}
		
		// clear extra lines
		for (int i = lineCount; i < lines.length; i++) {
			lines[i] = null;
		}
	}
	
	public void clearLines() {
		showUp = false;
		showDown = false;
		
		lineCount = 0;
		topLine = 0;
		
		// clear extra lines
		for (int i = lineCount; i < lines.length; i++) {
			lines[i] = null;
		}
	}
	
	/**
	 * Writing past the end raises lineCount to pos + 1 and leaves the entries between as they
	 * were.
	 */
	public void setLine(String line, int pos) {
		lines[pos] = line;
		if (lineCount < pos + 1) lineCount = pos + 1;
	}
	
	/**
	 * Moves down one whole page when part of a later page exists; for example, 7 lines at 3 per
	 * page let the top line go 0, 3, 6 and then return false.
	 */
	public boolean scrollDown() {
		
		if ((topLine + linesPerPage) < lineCount) {
			topLine += linesPerPage;
			return true;
		}
		
		return false;
	}
	
	public boolean scrollUp() {
		
		if (topLine >= linesPerPage) {
			topLine -= linesPerPage;
			return true;
		}
		
		return false;		
	}
	/**
	 * All positions are fixed pixel values, and centred text assumes a 176 px width. The clip is
	 * left changed when the method returns.
	 */
	public void paintPanel(Graphics g) {
		int x, y;
		
		switch (mode) {
		case MODE_LEFT:
		case MODE_CENTER:
		case MODE_RIGHT:
			y = 40;
			x = 18;
			g.setClip(x, y, 39, 40);
			switch (mode) {
			case MODE_LEFT:
				// Through a 39 by 40 window the image is shifted 0, 39 or 78 px left, so center
				// shows its first 39 px column, right the second and left the third.
				g.drawImage(backgroundImage, x - 78, y, Graphics.LEFT | Graphics.TOP);
				break;
			case MODE_CENTER:
				g.drawImage(backgroundImage, x, y, Graphics.LEFT | Graphics.TOP);
				break;
			case MODE_RIGHT:
				g.drawImage(backgroundImage, x - 39, y, Graphics.LEFT | Graphics.TOP);
				break;
			}

			g.setClip(7, 80, 163, 85);

			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(255, 255, 255);
			g.fillRect(8, 81, 160, 82);
			
			g.setColor(44, 115, 163);
			g.drawRect(7, 80, 161, 83);
			
			// Shown when forced by showUp or when topLine is at least one page down.
			if (showUp || (topLine >= linesPerPage)) {
				x = 82;
				y = 80;
				g.setClip(x, y, 12, 7);
				g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
			
			if (showDown || ((topLine + linesPerPage) < lineCount)) {
				x = 82;
				y = 157;
				g.setClip(x, y, 12, 7);
				// The image is used as a vertical strip: a 7 px clip with the image drawn 7 px
				// higher shows rows 7 to 13. With no later page, the 12 px clip drawn 14 px higher
				// shows rows 14 to 25 instead.
				g.drawImage(arrowImage, x, y - 7, Graphics.LEFT | Graphics.TOP);
			} else {
				x = 82;
				y = 152;
				g.setClip(x, y, 12, 12);
				g.drawImage(arrowImage, x, y - 14, Graphics.LEFT | Graphics.TOP);
			}
			
			x = 12;
			y = 90;
			
			g.setFont(font);	
			
			switch (mode) {
			case MODE_LEFT:
				g.setColor(90,90,90);
				break;
			case MODE_CENTER:
				g.setColor(5,148,175);
				break;
			case MODE_RIGHT:
				g.setColor(194,80,140);
				break;
			}
						
			g.setClip(7, 48, 163, 111);
			
			// Draws at most one page, starting at topLine, each line one font height below the
			// previous from y 90.
			for (int i = topLine; (i < lineCount) && ((i - topLine) < linesPerPage); ++i) {
				g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight();
			}		
			
			break;			
			
		case MODE_HIGHLIGHT:
		case MODE_PLAIN:
			g.setClip(7, 48, 163, 111);

			g.setStrokeStyle(Graphics.SOLID);
			g.setColor(50, 55, 80);
			g.fillRect(9, 50, 158, 106);
			
			g.setColor(44, 115, 163);
			g.drawRect(7, 48, 161, 109);
			g.setColor(255, 255, 255);
			g.drawRect(8, 49, 159, 107);
			
			if (showUp || (topLine >= linesPerPage)) {
				x = 82;
				y = 48;
				g.setClip(x, y, 12, 7);
				g.drawImage(arrowImage, x, y, Graphics.LEFT | Graphics.TOP);
			}
			
			if (showDown || ((topLine + linesPerPage) < lineCount)) {
				x = 82;
				y = 151;
				g.setClip(x, y, 12, 7);
				g.drawImage(arrowImage, x, y - 7, Graphics.LEFT | Graphics.TOP);
			} else {
				x = 82;
				y = 146;
				g.setClip(x, y, 12, 12);
				g.drawImage(arrowImage, x, y - 14, Graphics.LEFT | Graphics.TOP);
			}			
			
			x = 0;
			y = 58;
			
			g.setFont(font);	
						
			g.setClip(7, 48, 163, 111);
			
			for (int i = topLine; (i < lineCount) && ((i - topLine) < linesPerPage); ++i) {				
				if (i == 0) {
					g.setColor(255,255,0);
				} else {
					g.setColor(255, 255, 255);
				}
				
				// Centres on a 176 px width; for example, a 100 px line starts at x 38.
				x = (176 - font.stringWidth(lines[i])) / 2;
				
				g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight();				
			}		
			
			break;			
		}		
	}	
}
