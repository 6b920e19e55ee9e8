/*
 * Shows a titled, word-wrapped block of text five lines at a time, using the shared menu header.
 * The constructor sets MainScreen's title and label fields and splits the text into lines;
 * handleKey moves scrollIndex, and drawScreen paints the visible lines, then
 * MainScreen.drawHeader, a scrollbar and arrow marks. The back key returns to MainScreen, whose
 * buildMenu resets the header fields on its next draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller extends BaseCanvas {
  public static Vector lines;
  public static Font font = MainCanvas.plainFont;
  public static int scrollIndex;


  public TextScroller(String title, String text, String leftLabel) {
    MainScreen.title = title;
    MainScreen.leftLabel = leftLabel;
    MainScreen.rightLabel = "";
    scrollIndex = 0;
    lines = new Vector();

    // Word-wrap the text into lines that fit the screen width
    int start = 0;
    int lastWhitespace = -1;
    while (start < text.length()) {
      // lastWhitespace marks the last space where the current line may break, or -1 if none; each
      // search resumes just after it.
      int whitespace = text.indexOf(' ', Math.max(start, lastWhitespace + 1));
      int newline = text.indexOf('\n', Math.max(start, lastWhitespace + 1));
      int end = newline;
      // Both searches fail only when neither character remains, so the rest of the text forms the
      // last piece.
      if (whitespace == newline) {
        end = text.length();
      }
      if (whitespace >= 0 && (whitespace < newline || newline < 0)) {
        end = whitespace;
        // A space at the line start or right after the previous space is skipped as a break point.
        if (whitespace == start || end == lastWhitespace + 1) {
          lastWhitespace = end;
          continue;
        }
      }

      // 121 px keeps text that starts at x 2 clear of the scrollbar at 125. A piece that is too
      // wide breaks at the previous space, but a single word with no earlier space stays whole
      // even if wider.
      if (font.substringWidth(text, start, end - start) > 121 && lastWhitespace >= 0) {
        lines.addElement(text.substring(start, lastWhitespace));
        start = lastWhitespace + 1;
        lastWhitespace = -1;
        continue;
      }

      if (end == newline || end == text.length()) {
        lines.addElement(text.substring(start, end));
        start = end + 1;
        lastWhitespace = -1;
        continue;
      }

      lastWhitespace = end;
    }
  }


  public final void handleKey(int keyCode) {
    if (Math.abs(keyCode) == 21) {
      MainScreen.instance.showMenu();
      return;
    }
    int key = MainCanvas.instance.translateKey(keyCode);
    if (key == Canvas.UP && scrollIndex > 0) {
      scrollIndex--;
    }
    // Five lines fit, so scrolling stops once the last line is on screen.
    if (key == Canvas.DOWN && scrollIndex + 5 < lines.size()) {
      scrollIndex++;
    }
    BaseCanvas.refresh();
  }


  public final void drawScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 116);

    g.setFont(font);
    g.setColor(0xf0e000);
    // Lines land at y 19, 35, 51, 67 and 83; the header drawn afterwards covers the bars.
    for (int i = scrollIndex, y = 19; y <= 98 && i < lines.size(); y += 16, i++) {
      g.drawString((String) lines.elementAt(i), 2, y, 20);
    }

    MainScreen.drawHeader(g);

    g.setColor(0x606060);
    g.fillRect(125, 17, 3, 82);
    g.setColor(0xc0c0c0);
    // With 10 lines at index 2, the thumb spans 16 to 57 of the 82 px track. An empty page
    // divides by 1 and has no thumb.
    int thumbTop = scrollIndex * 82 / Math.max(1, lines.size());
    g.fillRect(125, 17 + thumbTop, 3, Math.min(scrollIndex + 5, lines.size()) * 82 / Math.max(1, lines.size()) - thumbTop);

    g.setColor(0xf0e0c0);
    // Six rows from 1 to 11 px wide make small up and down triangles in the soft-key bar, each
    // shown only when more text lies that way.
    for (int i = 0; i < 6; i++) {
      if (scrollIndex > 0) {
        g.fillRect(63 - i, 100 + i, 1 + i * 2, 1);
      }
      if (scrollIndex + 5 < lines.size()) {
        g.fillRect(63 - i, 114 - i, 1 + i * 2, 1);
      }
    }
  }
}
