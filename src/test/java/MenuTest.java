/*
 * Drives the menus key by key from the main menu, which atMainMenu reopens before each test. It
 * covers row wrapping and back, the new-game and track pages, settings, the sound toggles, the
 * load list, the championship table and the text pages. The settings tests change values through
 * the menu, then overwrite them in memory and call loadOrSaveSettings(false), so only the stored
 * copy can bring them back. The tests share the game's static state, so each one sets the fields
 * it depends on before pressing keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameHarness {

	@Before
	public void atMainMenu() {
		startGame();
		// Reopens page 0, so each test starts at the main menu whatever the previous one left
		// open.
		OptionsScreen.openScreen(0);
	}

	@Test
	public void mainMenuWrapsAndBackReturnsToItsRow() {
		// The main menu has seven rows: UP from row 0 wraps to row 6, and DOWN from row 6 wraps
		// back to 0.
		press(UP);
		assertEquals(6, OptionsScreen.selectedIndex);
		press(DOWN);
		assertEquals(0, OptionsScreen.selectedIndex);
		// Row 2 opens page 4, and back must restore both page 0 and the selected row 2 from the
		// back history.
		press(DOWN, DOWN, FIRE);
		assertEquals(4, OptionsScreen.screen);
		assertEquals(ResourceLoader.getString(42), OptionsScreen.title);
		press(RIGHT_SOFT);
		assertEquals(0, OptionsScreen.screen);
		assertEquals(2, OptionsScreen.selectedIndex);
	}

	@Test
	public void newGamePageWrapsItsValuesAndGoesOn() {
		// Starting at mode 1 and laps 9 makes the wraps visible: two RIGHTs take mode 1 to 2 and
		// then to 0, and LEFT wraps 0 back to 2; on the laps row RIGHT wraps 9 to 1, and LEFT goes
		// back to 9.
		OptionsScreen.mode = 1; OptionsScreen.carClass = 0; OptionsScreen.laps = 9;
		press(FIRE);
		assertEquals(1, OptionsScreen.screen);
		press(RIGHT, RIGHT);
		assertEquals(0, OptionsScreen.mode);
		press(LEFT);
		assertEquals(2, OptionsScreen.mode);
		press(DOWN, LEFT);
		assertEquals(2, OptionsScreen.carClass);
		press(DOWN, RIGHT);
		assertEquals(1, OptionsScreen.laps);
		press(LEFT);
		assertEquals(9, OptionsScreen.laps);
		// Back on the mode row, RIGHT takes mode 2 to 0, and FIRE then leads to the track page 5;
		// after back, LEFT makes mode 2 again, and FIRE starts that game with no track page.
		press(UP, UP, RIGHT, FIRE);
		assertEquals("time trial goes on to the tracks", 5, OptionsScreen.screen);
		press(RIGHT_SOFT, LEFT, FIRE);
		waitFor(() -> MainCanvas.currentScreen == GameScreen.instance, 2000);
		assertEquals("the championship starts at once", 2, GameScreen.mode);
		assertEquals(1, GameScreen.raceKind);
		assertEquals(0, GameScreen.track);
		// Leaves the started championship, as RaceTest's setup also does, so that nothing keeps
		// running after this test.
		GameScreen.showState(0);
	}

	@Test
	public void trackPageStepsThroughTheEightTracks() {
		OptionsScreen.mode = 0; OptionsScreen.track = 0;
		// With mode 0, the first FIRE opens the new-game page and the second reaches the track
		// page.
		press(FIRE, FIRE);
		Image image = Image.createImage(176, 208);
		// Eight RIGHTs visit tracks 1 to 7 and wrap to 0 on the eighth (8 % 8). Each page is drawn
		// into a 176 by 208 image, and rows 58 to 187 must hold more than 100 pixels of the
		// preview colour.
		for (int track = 1; track <= 8; track++) {
			press(RIGHT);
			assertEquals(track % 8, OptionsScreen.track);
			OptionsScreen.instance.drawScreen(image.getGraphics());
			int[] row = new int[176 * 130];
			image.getRGB(row, 0, 176, 0, 58, 176, 130);
			int dots = 0;
			for (int pixel : row) if ((pixel & 0xFFFFFF) == 0x00E0E0) dots++;
			assertTrue("track " + track + " draws its preview", dots > 100);
		}
		// LEFT from track 0 wraps to the last track, 7.
		press(LEFT);
		assertEquals(7, OptionsScreen.track);
	}

	@Test
	public void settingsChangeAndComeBackOnTheNextStart() {
		OptionsScreen.playerName = "Ann";
		GameScreen.savedLevel = 2; GameScreen.mirrorsEnabled = true;
		// Row 2 opens the settings page, which has five rows.
		press(DOWN, DOWN, FIRE);
		assertEquals(5, OptionsScreen.menuItems.size());
		press(DOWN, DOWN, FIRE);
		assertEquals(1, GameScreen.savedLevel);
		press(FIRE, FIRE);
		assertEquals(2, GameScreen.savedLevel);
		// A third FIRE sets the level to 1 again, the value the reload checks at the end.
		press(FIRE);
		press(DOWN, FIRE);
		assertFalse(GameScreen.mirrorsEnabled);
		press(DOWN, FIRE);
		// The name row hands the display to a TextBox, and CANCEL must keep the old name even
		// though the box's text was changed.
		waitFor(() -> Display.getDisplay(Main.instance).getCurrent() == OptionsScreen.nameBox, 2000);
		OptionsScreen.nameBox.setString("Bo");
		OptionsScreen.instance.commandAction(new Command("", Command.CANCEL, 1), OptionsScreen.nameBox);
		assertEquals("Ann", OptionsScreen.playerName);
		// FIRE opens the box again, and OK takes its text as the new name and brings the menu
		// canvas back.
		press(FIRE);
		OptionsScreen.nameBox.setString("Bo");
		OptionsScreen.instance.commandAction(new Command("", Command.OK, 1), OptionsScreen.nameBox);
		assertEquals("Bo", OptionsScreen.playerName);
		waitFor(() -> MainCanvas.currentScreen == OptionsScreen.instance, 2000);
		press(RIGHT_SOFT);

		// The fields are overwritten in memory, so only the stored settings can bring back Bo,
		// level 1 and mirrors off.
		OptionsScreen.playerName = null; GameScreen.savedLevel = 2; GameScreen.mirrorsEnabled = true;
		GameScreen.loadOrSaveSettings(false);
		assertEquals("Bo", OptionsScreen.playerName);
		assertEquals(1, GameScreen.savedLevel);
		assertFalse(GameScreen.mirrorsEnabled);
	}

	@Test
	public void musicAndSoundRowsToggleAndAreKept() {
		assertTrue(MusicPlayer.musicAvailable);
		assertTrue(MusicPlayer.soundAvailable);
		MusicPlayer.musicOn = true; MusicPlayer.soundOn = true;
		// The settings page's row 0 toggles the music: the label of the row changes, and the tune
		// leaves the STARTED state.
		press(DOWN, DOWN, FIRE, FIRE);
		assertFalse(MusicPlayer.musicOn);
		assertEquals(ResourceLoader.getString(59), OptionsScreen.menuItems.elementAt(0));
		assertNotEquals(javax.microedition.media.Player.STARTED, MusicPlayer.tune.getState());
		press(DOWN, FIRE);
		assertFalse(MusicPlayer.soundOn);
		assertEquals(ResourceLoader.getString(61), OptionsScreen.menuItems.elementAt(1));
		// Turning the music on again restarts the tune; the reload below must then give music on
		// and sound off.
		press(UP, FIRE);
		assertEquals(javax.microedition.media.Player.STARTED, MusicPlayer.tune.getState());
		press(RIGHT_SOFT);

		MusicPlayer.musicOn = false; MusicPlayer.soundOn = true;
		GameScreen.loadOrSaveSettings(false);
		assertTrue(MusicPlayer.musicOn);
		assertFalse(MusicPlayer.soundOn);
	}

	@Test
	public void loadListSkipsEmptySlotsAndLoadsASavedOne() {
		// Row 1 opens the load list on page 3. Row 2 shows string 26, and FIRE on it must stay on
		// the list.
		press(DOWN, FIRE);
		assertEquals(3, OptionsScreen.screen);
		assertEquals(ResourceLoader.getString(26), OptionsScreen.menuItems.elementAt(2));
		press(DOWN, DOWN, FIRE);
		assertSame("an empty slot stays on the list", OptionsScreen.instance, MainCanvas.currentScreen);

		// Slot 2 gets a championship with Cy on track 5 and 42 points. A second game then replaces
		// those values in memory, so the checks after loading can pass only through the slot.
		GameScreen.startGame(2, "Cy", 1, 2, 5, false);
		RaceScreen.player.roundPlace = 3; RaceScreen.player.totalPoints = 42;
		GameScreen.loadOrSaveGame(2, true, false);
		GameScreen.startGame(2, "Dee", 0, 1, 0, false);
		RaceScreen.player.totalPoints = 0;
		// Reopening page 3 rebuilds the list, and FIRE on row 2 now opens the standings, state 3,
		// with the saved values.
		OptionsScreen.openScreen(3);
		press(DOWN, DOWN, FIRE);
		assertSame(GameScreen.instance, MainCanvas.currentScreen);
		assertEquals(3, GameScreen.state);
		assertEquals(5, GameScreen.track);
		assertEquals("Cy", GameScreen.playerNames[0]);
		assertEquals(42, RaceScreen.player.totalPoints);
	}

	@Test
	public void championshipTableOpensAndBackLeavesIt() {
		// Row 3 opens the championship table, state 5, straight from the menu, and back must
		// return to the menu unpaused.
		press(DOWN, DOWN, DOWN, FIRE);
		assertSame(GameScreen.instance, MainCanvas.currentScreen);
		assertEquals(5, GameScreen.state);
		assertEquals(ResourceLoader.getString(11), GameScreen.scoreNames.elementAt(0));
		press(RIGHT_SOFT);
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
		assertFalse(GameScreen.paused);
	}

	@Test
	public void helpAndAboutWrapScrollAndGoBack() {
		// Rows 4 and 5 open the texts 88 and 87 (92 - row). The first line must begin its string,
		// and every line must fit in 168 pixels.
		for (int row = 4; row <= 5; row++) {
			OptionsScreen.selectedIndex = row;
			press(FIRE);
			assertTrue(MainCanvas.currentScreen instanceof TextScreen);
			assertTrue(ResourceLoader.getString(92 - row).startsWith((String) TextScreen.lines.elementAt(0)));
			for (Object line : TextScreen.lines) assertTrue(line + " fits", TextScreen.textFont.stringWidth((String) line) <= 168);
			if (row == 4) assertTrue("the help is longer than a page", TextScreen.lines.size() > 10);
			// A page shows 10 lines, so scrolling stops at size - 10. With 25 lines, enough DOWNs
			// reach offset 15 and one UP gives 14; a short text stays at 0.
			int last = Math.max(0, TextScreen.lines.size() - 10);
			for (int i = 0; i < TextScreen.lines.size(); i++) press(DOWN);
			assertEquals(last, TextScreen.scrollOffset);
			press(UP);
			assertEquals(Math.max(0, last - 1), TextScreen.scrollOffset);
			press(RIGHT_SOFT);
			assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
		}
		// The three text pages wrap a text that begins with a space and has no break, and draw
		// an empty text as an empty page.
		String text = " " + ResourceLoader.getString(88).replace('\n', ' ');
		// Each page wraps to its own width: 168 for TextScreen, 200 for HelpScreen and 121 for
		// TextScroller.
		javax.microedition.lcdui.Graphics g = Image.createImage(208, 208).getGraphics();
		new TextScreen("", text, "");
		for (Object line : TextScreen.lines) assertTrue(line + " fits", TextScreen.textFont.stringWidth((String) line) <= 168);
		new HelpScreen("", text, "");
		for (Object line : HelpScreen.lines) assertTrue(line + " fits", HelpScreen.textFont.stringWidth((String) line) <= 200);
		new TextScroller("", text, "");
		for (Object line : TextScroller.lines) assertTrue(line + " fits", TextScroller.font.stringWidth((String) line) <= 121);
		// An empty text must draw without throwing; nothing else is checked.
		new TextScreen("", "", "").drawScreen(g);
		new HelpScreen("", "", "").drawScreen(g);
		new TextScroller("", "", "").drawScreen(g);
	}
}
