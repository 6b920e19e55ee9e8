import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text page: wraps a string into lines of at most 200 px and shows nine of
 * them at a time with up/down scrolling and a scrollbar.
 */
public final class HelpScreen extends BaseCanvas {
    /**
     * Font of the page text.
     */
    public static Font textFont = MainCanvas.plainFont;
    /**
     * The wrapped lines.
     */
    public static Vector lines;
    /**
     * Index of the first shown line.
     */
    public static int scrollTop;

    /**
     * Sets the menu labels and wraps {@code body} at spaces and line breaks.
     *
     * @param title     title text
     * @param body      text to show
     * @param rightLabel right soft key label
     */
    public HelpScreen(String title, String body, String rightLabel) {
        // The menu labels are shared statics, so building the page sets them for the menu chrome.
        GameMenu.titleText = title;
        GameMenu.rightLabel = rightLabel;
        GameMenu.leftLabel = "";
        scrollTop = 0;
        lines = new Vector();
        int pos = 0;
        // Last space that still fits on the current line (-1 for none)
        int lastSpace = -1;
        while (pos < body.length()) {
            // Searches resume after the remembered space so the same space is not found twice.
            int sp = body.indexOf(' ', Math.max(pos, lastSpace + 1));
            int br;
            int end = br = body.indexOf('\n', Math.max(pos, lastSpace + 1));
            // The two indices are equal only at -1: with no space and no break left, the rest of
            // the text is one piece.
            if (sp == br) {
                end = body.length();
            }
            // A space ahead of the next break ends the candidate piece there.
            if (sp >= 0 && (sp < br || br < 0)) {
                end = sp;
                // A leading or repeated space is only remembered, not measured.
                if (sp == pos || end == lastSpace + 1) {
                    lastSpace = end;
                    continue;
                }
            }
            // Past 200 px, the line ends at the last space that fit and the next starts after it.
            // A single word wider than 200 px with no earlier space stays whole on one line.
            if (textFont.substringWidth(body, pos, end - pos) > 200 && lastSpace >= 0) {
                lines.addElement(body.substring(pos, lastSpace));
                pos = lastSpace + 1;
                lastSpace = -1;
                continue;
            }
            // A space that still fits is remembered, and the search goes on for a longer line.
            if (end != br && end != body.length()) {
                lastSpace = end;
                continue;
            }
            // At a break or the end of the text, the piece is emitted and the break is skipped.
            lines.addElement(body.substring(pos, end));
            pos = end + 1;
            lastSpace = -1;
        }
    }

    /**
     * The back key returns to the menu; up and down scroll the text.
     *
     * @param key the raw platform key code
     */
    public final void handleKey(int key) {
        if (key == -7) {
            GameMenu.instance.refresh();
            return;
        }
        int action;
        if ((action = MainCanvas.instance.translateKey(key)) == Canvas.UP && scrollTop > 0) {
            scrollTop--;
        }
        // Scrolling stops once the last line is shown, so a full page stays on screen.
        if (action == Canvas.DOWN && scrollTop + 9 < lines.size()) {
            scrollTop++;
        }
        refresh();
    }

    /**
     * Paints up to nine lines, the menu chrome, the scrollbar and the
     * up/down arrows.
     *
     * @param g graphics context
     */
    public final void drawScreen(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 208, 208);
        g.setFont(textFont);
        g.setColor(-991232);
        int i = 0;
        // Nine rows fit: y runs 26, 44, ..., 170, and 188 is past the 187 limit.
        for (int y = 26; y <= 187 && scrollTop + i < lines.size(); y += 18, i++) {
            g.drawString((String) lines.elementAt(scrollTop + i), 2, y, 20);
        }
        GameMenu.drawChrome(g);
        g.setColor(-10461088);
        g.fillRect(204, 24, 4, 164);
        g.setColor(-4144960);
        // The thumb spans the shown share of the 164 px track; for example, 18 lines at scrollTop
        // 9 give a thumb from 82 to 164. An empty page divides by 1 and has no thumb.
        int thumbTop = scrollTop * 164 / Math.max(1, lines.size());
        g.fillRect(204, 24 + thumbTop, 4, Math.min(scrollTop + 9, lines.size()) * 164 / Math.max(1, lines.size()) - thumbTop);
        g.setColor(-991040);
        // Seven-row triangles centered at x 103. The up arrow widens downward from y 189, and the
        // down arrow widens upward from y 206. Each is drawn only when there is more text in that
        // direction.
        for (i = 0; i < 7; i++) {
            if (scrollTop > 0) {
                g.fillRect(2 + 101 - i, 6 + 183 + i, i * 2 + 1, 1);
            }
            if (scrollTop + 9 < lines.size()) {
                g.fillRect(2 + 101 - i, 6 + 200 - i, i * 2 + 1, 1);
            }
        }
    }
}
