import javax.microedition.lcdui.Graphics;

/**
 * The base of every screen. MainCanvas forwards its paints and keys to the current one.
 */
public abstract class BaseCanvas {

	public final void showMenu() { MainCanvas.instance.switchScreen(this); refresh(); }

	/** Repaints the current screen now. */
	public static final void refresh() { MainCanvas.instance.flush(); }

	/** True while this screen is current and shown. */
	public final boolean isReady() { return MainCanvas.instance.isCurrent(this); }

	public abstract void handleKey(int event);

	public void onKeyReleased(int event) { }

	public void onKeyRepeated(int event) { }

	public abstract void drawScreen(Graphics g);

	public void onHide() { }
}
