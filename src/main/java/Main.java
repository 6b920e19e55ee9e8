/*
 * Runs a MIDlet whose first startApp call fills a static configuration table and hands it to
 * VservManager.showAtStart, while any later startApp call goes to startMainApp. On first launch
 * startMainApp builds the canvas, loads settings and resources, shows the splash screen, waits for
 * it, then builds the music, options and game screens. The static instance, canvas and current
 * screen are shared with the other screens.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {
    /**
     * False while startMainApp is loading, and set true only after every screen has been built.
     */
    public static boolean started;
    public static Main instance;

    /**
     * Stops the game timer through destroyApp first, then replaces the table made in startApp with
     * one holding the end-ad keys.
     */
    public static final void showEndAd() {
        Main.instance.destroyApp(false);
        Main.configHashTable = new Hashtable();
        Main.configHashTable.put("showAt", "both");
        Main.configHashTable.put("appId_end", "1745");
        Main.configHashTable.put("categoryId", "22");
        Main.configHashTable.put("viewMandatory_end", "true");
        new VservManager(Main.instance, Main.configHashTable).showAtEnd();
    }

    public static final void setScreen(Displayable displayable) {
        Display.getDisplay(Main.instance).setCurrent(displayable);
    }

    public static final void resetGame() {
        Main.currentScreen = null;
        OptionsScreen.openScreen(0);
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.stopTimer();
    }

    public final void pauseApp() {
        GameScreen.stopTimer();
    }

    public final void startMainApp() {
        // A null current displayable marks the first launch; otherwise only options screen 0 is
        // reopened.
        if (Display.getDisplay(this).getCurrent() == null) {
            Main.started = false;
            Main.canvas = new MainCanvas();
            Main.canvas.setFullScreenMode(true);
            new ResourceLoader();
            GameScreen.loadOrSaveSettings(false);
            ResourceLoader.open("/Locale.r");
            ResourceLoader.loadTexts(0);
            ResourceLoader.open("/Intro.r");
            Main.currentScreen = new SplashScreen();
            Main.currentScreen.showMenu();
            // wait until the splash screen has finished
            do {
                try {
                    // wait(100) needs this object's monitor, so splashLoaded is rechecked about
                    // every 100 ms, and a caught exception also falls through to that check.
                    synchronized (this) {
                        this.wait(100);
                    }
                    continue;
                }
                catch (Exception exception) {}
            } while (SplashScreen.splashLoaded);
            new MusicPlayer();
            // OptionsScreen and GameScreen are constructed while /Main.r is open, and close comes
            // only after them.
            ResourceLoader.open("/Main.r");
            new OptionsScreen();
            new GameScreen();
            ResourceLoader.close();
            Main.started = true;
            return;
        }
        OptionsScreen.openScreen(0);
    }

    public void constructorMainApp() {
        Main.instance = this;
    }

    protected void startApp() {
        // Set on the first call, so that call shows the start ad and every later call runs
        // startMainApp.
        if (Main.isStartInstanceRunning) {
            this.startMainApp();
            return;
        }
        Main.isStartInstanceRunning = true;
        Main.configHashTable = new Hashtable();
        Main.configHashTable.put("showAt", "both");
        Main.configHashTable.put("appId_start", "1745");
        Main.configHashTable.put("categoryId", "22");
        Main.configHashTable.put("viewMandatory_start", "true");
        new VservManager(this, Main.configHashTable).showAtStart();
    }

    public static SplashScreen currentScreen;
    public static MainCanvas canvas;
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning;
}
