/*
 * Holds the active BaseCanvas, forwards painting and key events to it, and keeps the three
 * proportional fonts the other screens share. switchScreen swaps the active screen and calls
 * onHide on the old one. When the new screen is the race engine, it blocks for up to a second
 * while it repaints a fading black overlay.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
	public static BaseCanvas currentScreen;
	public static int fadeLevel;
	public static Font plainFont, boldFont, largeFont;
	static { plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM); largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE); }

	public static MainCanvas instance;

	protected final void showNotify() { }

	public final void switchScreen(BaseCanvas newScreen) {
		BaseCanvas oldScreen = currentScreen;
		currentScreen = newScreen; fadeLevel = 0;
		if (isShown()) { 
			if (newScreen != oldScreen) {
				long startTime = System.currentTimeMillis();
				int elapsed = 0;
				// Alpha falls from 0xFF to 0 over 1000 ms: at 500 ms it is 255-127 = 128, giving
				// 0x80000000. The loop stops early if another call changes currentScreen.
				while (currentScreen == GameScreen.engine && elapsed < 1000) { fadeLevel = (0xFF - 0xFF * elapsed / 1000) << 24; flush(); elapsed = (int)(System.currentTimeMillis() - startTime); }
				fadeLevel = 0; flush();
				if (oldScreen != null) oldScreen.onHide();
			}
		} else Main.setScreen(this);
	}

	public final int translateKey(int event) {
		// getGameAction throws for a key code with no game action; the raw code is then returned
		// instead.
		try { return getGameAction(event); } catch (Exception e) { return event; }
	}

	public final void paintWithFade(Graphics g) {
		currentScreen.drawScreen(g); 
		if (fadeLevel != 0) {
			g.setClip(0, 0, 176, 208);
			try {
				int[] b = new int[176*208]; 
				for (int i=b.length-1;i>=0;i--) b[i] = fadeLevel;
				g.drawRGB(b, 0, 176, 0, 0, 176, 208, true);
			} catch (Exception e) { }
		}
	}

	public final void flush() { repaint(); serviceRepaints(); }

	protected final void hideNotify() { currentScreen.onHide(); }

	public MainCanvas() {
		// false leaves key events flowing to keyPressed and the other handlers rather than
		// suppressing them.
		super(false); 
		instance = this;
		currentScreen = null;
	}

	public final boolean isCurrent(BaseCanvas canvas) { return isShown() & canvas == currentScreen; }

	protected final void keyPressed(int event) { currentScreen.handleKey(event); }

	protected final void keyReleased(int event) { currentScreen.onKeyReleased(event); }

	protected final void keyRepeated(int event) { currentScreen.onKeyRepeated(event); }

	public final void paint(Graphics g) { paintWithFade(g); }

}
