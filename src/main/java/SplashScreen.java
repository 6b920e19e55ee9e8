import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseCanvas implements Runnable
{
    /**
     * Start-up screen: shows the preloader image if present, then a fallback
     * title screen until loading is finished.
     */

    //[ Fonts ]
    public static Font titleFont = MainCanvas.plainFont;
    public static Font smallFont = MainCanvas.boldFont;

    public static Image splashImage;
    public static boolean splashLoaded;
    public static boolean splashDone;
    public static Image introImage;

    /**
     * A missing or unreadable preloader image skips straight to the fallback screen.
     */
    public SplashScreen()
    {
        splashDone = false;

        try
        {
            splashImage = Image.createImage("/Preloader.png");
            splashLoaded = true;
        }
        catch (Exception e)
        {
            splashLoaded = false;
        }

        introImage = ResourceLoader.getImage(0);

        new Thread(this).start();
    }

    /**
     * Any key press skips the splash.
     */
    public final void handleKey(int keyCode)
    {
        splashDone = true;
    }

    /**
     * Draws the preloader image once, or otherwise the fallback title
     * screen once.
     */
    public final void drawScreen(Graphics g)
    {
        // While splashLoaded stays true, later paints draw nothing and the preloader frame stays
        // on screen.
        if (splashLoaded)
        {
            if (splashImage != null)
            {
                g.drawImage(splashImage, 176 / 2, 208 / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Dropping the image means it is drawn only once.
                splashImage = null;
            }

            return;
        }

        if (introImage == null)
            return;

        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.drawImage(introImage, 0, 16, Graphics.TOP | Graphics.LEFT);

        g.setFont(titleFont);
        g.setColor(0xd0d0d0);
        g.drawString(ResourceLoader.getString(1), 176 / 2, 191, Graphics.TOP | Graphics.HCENTER);

        g.setFont(smallFont);
        g.setColor(0xffe000);
        g.drawString(ResourceLoader.getString(54), 176 / 2, 156, Graphics.TOP | Graphics.HCENTER);

        // Cleared so the fallback is drawn once. Later paints return early.
        introImage = null;
    }

    /**
     * Loop: poll {@link #splashDone} and {@link Main#started} every 100 ms,
     * and call {@link Main#resetGame} once both are true. After 2 seconds
     * (or a key press) the preloader image gives way to the fallback screen;
     * after 5.5 seconds the splash counts as done.
     */
    public final void run()
    {
        long startTime = System.currentTimeMillis();

        while (true)
        {
            // After 2 s or a key press, the screen switches to the fallback, and only once.
            if ((System.currentTimeMillis() - startTime) >= 2000 || splashDone)
            {
                if (splashLoaded)
                {
                    splashLoaded = false;
                    BaseCanvas.refresh();
                }
            }

            if ((System.currentTimeMillis() - startTime) >= 5500)
                splashDone = true;

            try { synchronized (this) { wait(100); } } catch (Exception e) {}

            // A key press before loading ends still waits for Main.started.
            if (Main.started && splashDone)
            {
                Main.resetGame();
                return;
            }
        }
    }
}
