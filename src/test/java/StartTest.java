import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void adPassesThenPreloaderThenTitleWhileLoadingThenMenu() {
		launch();
		waitFor(() -> MainCanvas.currentScreen instanceof SplashScreen && SplashScreen.splashLoaded, 10000);
		assertNotNull("the ad stand-in handed the start back", Main.instance);
		waitFor(() -> MainCanvas.currentScreen instanceof SplashScreen && !SplashScreen.splashLoaded, 5000);
		// The menu's title is set when it is first drawn, just after it becomes current.
		waitFor(() -> MainCanvas.currentScreen == OptionsScreen.instance && ResourceLoader.getString(39).equals(OptionsScreen.title), 10000);
		assertTrue(Main.started);
		assertEquals(0, OptionsScreen.screen);
	}
}
