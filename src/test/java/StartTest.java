import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void adPassesThenPreloaderThenTitleWhileLoadingThenMenu() {
		launch();
		waitFor(() -> MainCanvas.currentScreen instanceof SplashScreen && SplashScreen.splashLoaded, 10000);
		assertNotNull("the ad stand-in handed the start back", Main.instance);
		waitFor(() -> MainCanvas.currentScreen instanceof SplashScreen && !SplashScreen.splashLoaded, 5000);
		waitFor(() -> MainCanvas.currentScreen == OptionsScreen.instance, 10000);
		assertTrue(Main.started);
		assertEquals(0, OptionsScreen.screen);
		assertEquals(ResourceLoader.getString(39), OptionsScreen.title);
	}
}
