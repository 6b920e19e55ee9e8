import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device, as the README's headless start does, and
 * presses its keys through the canvas. Each test class runs in a JVM of its own.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void launch() {
		new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "Main"})).start();
	}

	/** Starts the game and skips the splash with a key, up to the main menu. */
	static synchronized void startGame() {
		if (Main.instance == null) launch();
		waitFor(() -> {
			if (MainCanvas.currentScreen instanceof SplashScreen) press(FIRE);
			return Main.started && MainCanvas.currentScreen != null && !(MainCanvas.currentScreen instanceof SplashScreen);
		}, 20000);
	}

	static void press(int... keys) {
		for (int key : keys) {
			MainCanvas.instance.keyPressed(key);
			MainCanvas.instance.keyReleased(key);
		}
	}

	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			sleep(10);
		}
	}

	static void sleep(int millis) {
		try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
	}

	/** From the main menu: a new game of the given kind, class and laps on a track. */
	static void newGame(int mode, int carClass, int laps, int track) {
		OptionsScreen.mode = mode; OptionsScreen.carClass = carClass; OptionsScreen.laps = laps; OptionsScreen.track = track;
		OptionsScreen.selectedIndex = 0;
		press(FIRE, FIRE);
		if (mode != 2) press(FIRE);
	}

	/** Waits for the lights to go green, with the throttle held. */
	static void waitForGreen() {
		waitFor(() -> MainCanvas.currentScreen == GameScreen.engine && RaceScreen.raceState >= 3, 15000);
		MainCanvas.instance.keyPressed(UP);
		waitFor(() -> RaceScreen.player.lap == 1, 10000);
	}

	/** Skips the qualifying lap, which places the player last, and waits as a person would. */
	static void skipQualifying() {
		press(RIGHT_SOFT);
		waitFor(() -> GameScreen.state == 1, 5000);
		sleep(300);
	}

	/** Puts the player just short of the line on the last lap, to finish now. */
	static void finishRace() {
		RaceScreen.player.lap = RaceScreen.lapCount;
		RaceScreen.player.position = RaceScreen.trackLength - 40;
		waitFor(() -> MainCanvas.currentScreen == GameScreen.instance, 15000);
		MainCanvas.instance.keyReleased(UP);
	}
}
