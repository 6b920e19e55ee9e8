import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's VservManager: it shows no ad. It hands control back to the MIDlet
 * as the SDK does once its ad is done: at the start through constructorMainApp() and a second
 * startApp(), at the end by ending the MIDlet.
 */
public class VservManager {
	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) { this.midlet = midlet; }

	public void showAtStart() {
		((Main) midlet).constructorMainApp();
		((Main) midlet).startApp();
	}

	public void showAtEnd() { midlet.notifyDestroyed(); }
}
