import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {
    public static boolean started;
    public static Main instance;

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
        MainScreen.open(0);
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.stopThread();
    }

    public final void pauseApp() {
        GameScreen.stopThread();
    }

    public final void startMainApp() {
        if (Display.getDisplay(this).getCurrent() == null) {
            Main.started = false;
            Main.canvas = new MainCanvas();
            Main.canvas.setFullScreenMode(true);
            new Resources();
            GameScreen.loadOrSaveSettings(false);
            Resources.load("/Locale.r");
            Resources.loadTexts(0);
            Resources.load("/Intro.r");
            Main.currentScreen = new SplashScreen();
            Main.currentScreen.show();
            // wait until the splash screen has finished
            do {
                try {
                    synchronized (this) {
                        this.wait(100);
                    }
                    continue;
                }
                catch (Exception exception) {}
            } while (SplashScreen.splashLoaded);
            new Options();
            Resources.load("/Main.r");
            new MainScreen();
            new GameScreen();
            Resources.unload();
            Main.started = true;
            return;
        }
        MainScreen.open(0);
    }

    public void constructorMainApp() {
        Main.instance = this;
    }

    protected void startApp() {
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
