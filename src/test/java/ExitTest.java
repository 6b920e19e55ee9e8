/*
 * UP from the main menu's first row wraps to the exit row, and FIRE there must replace the running
 * MIDlet within five seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

	@Test
	public void lastMenuRowEndsTheGame() {
		startGame();
		press(UP);
		assertEquals(ResourceLoader.getString(46), OptionsScreen.menuItems.elementAt(OptionsScreen.selectedIndex));
		press(FIRE);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != Main.instance, 5000);
	}
}
