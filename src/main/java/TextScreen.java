/*
 * Word-wraps a text into lines no wider than 168 px and shows ten at a time with a scroll bar and
 * arrows, taking over OptionsScreen's title and soft key labels. The lines and the offset are
 * static, so each new TextScreen replaces the previous one's content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends BaseCanvas {
	public static int scrollOffset;
	public static Vector lines;
	public static Font textFont;

	static { textFont = MainCanvas.plainFont; }

	public TextScreen(String title, String text, String rightLabel) {
		OptionsScreen.title = title; OptionsScreen.rightLabel = rightLabel; OptionsScreen.leftLabel = "";
		scrollOffset = 0;
		lines = new Vector();
		int i, top=0, width, spaceAt, newlineAt, textAt = -1;
		// top starts the current line, and textAt is the last space where it may break, or -1.
		// Each step measures from top to the next space, newline or text end; if that is too wide,
		// the line ends at textAt. Example: when "aa bb cc" is too wide, the result is "aa bb"
		// then "cc". A word with no earlier space stays whole even past 168 px.
		while (top < text.length()) {
			spaceAt = text.indexOf(' ', Math.max(top, textAt+1));
			newlineAt = text.indexOf('\n', Math.max(top, textAt+1));
			i = newlineAt;
			if (spaceAt == newlineAt) i = text.length();
			if (spaceAt >= 0 && (spaceAt < newlineAt || newlineAt < 0)) {
				i = spaceAt;
				// A space at the start of the line, or right after the previous break point, only
				// moves textAt on.
				if (spaceAt == top || i == textAt+1) { textAt = i; continue; }
			}
			width = textFont.substringWidth(text, top, i-top);
			if (width > 168 && textAt >=0) { lines.addElement(text.substring(top, textAt)); top = textAt+1; textAt=-1; continue; }
			if (i == newlineAt || i == text.length()) { lines.addElement(text.substring(top, i)); top = i+1; textAt=-1; continue; }
			textAt = i;
		}
	}

	public final void handleKey(int event) {
		if (event == -7) { OptionsScreen.instance.showMenu(); return; }
		event = MainCanvas.instance.translateKey(event);
		if (event == Canvas.UP && scrollOffset > 0) scrollOffset--;
		// Ten lines fit on screen, so scrolling stops once the last line is visible.
		if (event == Canvas.DOWN && scrollOffset + 10 < lines.size()) scrollOffset++;
		refresh();
	}

	public final void drawScreen(Graphics g) {
		g.setColor(0); g.fillRect(0, 0, 176, 208);
		g.setFont(textFont);
		g.setColor(0xF0E000);
		// Lines are 17 px apart from y 23 and stop at y 190, which gives the ten rows that
		// handleKey scrolls by.
		for (int i = scrollOffset, y = 23; y <= 190 && i < lines.size(); i++, y+=17) g.drawString((String)lines.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
		OptionsScreen.drawChrome(g);
		g.setColor(0x606060);
		g.fillRect(172, 21, 4, 170);
		g.setColor(0xC0C0C0);
		// The thumb covers the visible share of the 170 px track: 25 lines at offset 5 give top 34
		// and height 68. An empty page divides by 1 and has no thumb.
		int top = scrollOffset * 170 / Math.max(1, lines.size());
		int thumbHeight = Math.min(scrollOffset + 10, lines.size()) * 170 / Math.max(1, lines.size()) - top;
		g.fillRect(172, 21+top, 4, thumbHeight);
		g.setColor(0xF0E0C0);
		// Six rows widening by 2 px each form the up arrow below the text and the down arrow at
		// the bottom edge; each is drawn only when more lines lie in that direction.
		for (int i = 0; i < 6; i++) {
			if (scrollOffset > 0) g.fillRect(87-i, 192+i, 2*i+1, 1);
			if (scrollOffset + 10 < lines.size()) g.fillRect(87-i, 206-i, 2*i+1, 1);
		}
	}

}
