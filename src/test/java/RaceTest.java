/*
 * Runs races in the headless emulator. The tests cover a time trial ending in the record table, a
 * single race ending in the winner picture, pausing through the menu, hideNotify and the platform,
 * the detail and mirror settings in the race view, and the race's tones. Each test starts from
 * atMainMenu with autoDetail off, so the detail level stays where the test puts it. Races end
 * through finishRace, which moves the player to the line, so no test waits for a full lap.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.midp.media.audio.PCTone;

public class RaceTest extends GameHarness {

	/** Takes the place of the emulator's tone generator and notes each tone asked for. */
	static class ToneRecorder extends PCTone {
		final Vector notes = new Vector();
		/**
		 * Only the note is kept, so the tests compare pitches alone.
		 */
		public void play(double note, double millis, double volume) { notes.addElement(Integer.valueOf((int) note)); }
	}

	@Before
	public void atMainMenu() {
		startGame();
		GameScreen.showState(0);
		GameScreen.autoDetail = false;
	}

	@Test
	public void timeTrialEndsInTheTrackRecordTable() throws Exception {
		newGame(0, 0, 1, 3);
		assertSame(GameScreen.instance, MainCanvas.currentScreen);
		assertEquals(0, GameScreen.raceKind);
		waitFor(() -> RaceScreen.raceState == 1, 10000);
		waitForGreen();
		finishRace();
		assertEquals(4, GameScreen.state);
		assertEquals(0, GameScreen.selectedIndex);
		assertEquals(OptionsScreen.playerName, GameScreen.scoreNames.elementAt(0));
		assertEquals(RaceScreen.player.score, ((Integer) GameScreen.scoreValues.elementAt(0)).intValue());
		assertTrue(RaceScreen.player.score > 0);
		// Opening with create set to false throws unless the finished time trial left the store
		// named 103.
		RecordStore.openRecordStore("103", false).closeRecordStore();
		press(FIRE);
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
	}

	@Test
	public void singleRaceFromSkippedQualifyingToTheWinnerPicture() {
		newGame(1, 0, 1, 0);
		assertEquals(1, GameScreen.raceKind);
		skipQualifying();
		assertEquals("skipping places the player last", 8, RaceScreen.player.place);
		press(FIRE);
		waitForGreen();
		assertEquals(2, RaceScreen.gameMode);
		assertFalse(RaceScreen.player.hideRivals);
		finishRace();
		assertEquals(2, GameScreen.state);
		// finishRace puts the player straight on the line, so even from last on the grid the
		// player finishes first and earns 10 points.
		assertEquals(1, RaceScreen.player.place);
		assertEquals(10, RaceScreen.player.points);
		press(FIRE);
		assertEquals(4, GameScreen.state);
		press(FIRE);
		assertEquals(6, GameScreen.state);
		assertEquals(150, GameScreen.winnerImage.getHeight());
		press(FIRE);
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
	}

	@Test
	public void softKeyOpensTheMenuBackResumesAndLosingTheScreenPauses() {
		newGame(0, 1, 3, 0);
		waitForGreen();
		// LEFT_SOFT opens the menu over the race, and the player must not move for 200 ms; back
		// then resumes the race, and hideNotify alone must bring the menu up again.
		press(LEFT_SOFT);
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
		int position = RaceScreen.player.position;
		sleep(200);
		assertEquals("the race waits", position, RaceScreen.player.position);
		press(RIGHT_SOFT);
		assertSame(GameScreen.engine, MainCanvas.currentScreen);
		waitFor(() -> RaceScreen.player.position != position, 3000);
		MainCanvas.instance.hideNotify();
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
	}

	@Test
	public void platformPauseStopsTheRaceAndStartReturnsToTheMenu() {
		newGame(0, 1, 3, 0);
		waitForGreen();
		// A platform pause freezes the race, and startApp comes back to the main menu, page 0,
		// instead of the race.
		Main.instance.pauseApp();
		int position = RaceScreen.player.position;
		sleep(200);
		assertEquals(position, RaceScreen.player.position);
		Main.instance.startApp();
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
		assertEquals(0, OptionsScreen.screen);
	}

	@Test
	public void detailAndMirrorsChangeTheRaceView() {
		// Draws the race view directly. At detail 0 the sprite list must hold no type of 9 or
		// more, and at detail 1 it must hold some.
		RaceScreen.startRace(0, 1, 0);
		Image image = Image.createImage(176, 208);
		int[] pixel = new int[1];
		GameScreen.mirrorsEnabled = false;
		for (int level = 0; level <= 1; level++) {
			GameScreen.savedLevel = level;
			GameScreen.engine.drawScreen(image.getGraphics());
			boolean markers = false;
			for (int i = 0; i < RaceScreen.spriteTypes.count; i++) markers |= RaceScreen.spriteTypes.positions[i] >= 9;
			assertEquals("roadside markers at detail " + level, level == 1, markers);
		}
		// Pixel (20, 146) lies in the mirror, and it shows the mirror's sky colour only while
		// mirrors are on.
		image.getRGB(pixel, 0, 1, 20, 146, 1, 1);
		assertNotEquals(RaceScreen.mirrorSkyColor, pixel[0]);
		GameScreen.mirrorsEnabled = true;
		GameScreen.engine.drawScreen(image.getGraphics());
		image.getRGB(pixel, 0, 1, 20, 146, 1, 1);
		assertEquals("the mirror shows the sky", RaceScreen.mirrorSkyColor, pixel[0]);

		newGame(0, 0, 3, 0);
		waitForGreen();
		// At detail 1 cloudScroll stays put for 200 ms, and at level 2 it must change within 2 s.
		int sky = RaceScreen.cloudScroll;
		sleep(200);
		assertEquals("still sky at detail 1", sky, RaceScreen.cloudScroll);
		GameScreen.savedLevel = 2;
		waitFor(() -> RaceScreen.cloudScroll != sky, 2000);
	}

	@Test
	public void lightsStartAndCollisionSoundOnlyWithSoundOn() throws Exception {
		ToneRecorder tones = new ToneRecorder();
		// Puts the recorder into Manager's static pcTone field through sun.misc.Unsafe, so every
		// tone the game plays lands in notes instead of on the device.
		Field field = Manager.class.getDeclaredField("pcTone");
		Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), tones);

		MusicPlayer.soundOn = false;
		newGame(0, 0, 3, 0);
		waitForGreen();
		sleep(100);
		assertEquals(0, tones.notes.size());
		GameScreen.showState(0);

		MusicPlayer.soundOn = true;
		newGame(1, 0, 3, 0);
		skipQualifying();
		press(FIRE);
		waitForGreen();
		// With sound on, the start gives three tones: two equal ones, as from countdown, then a
		// different one, as from start.
		assertEquals(3, tones.notes.size());
		assertEquals(tones.notes.elementAt(0), tones.notes.elementAt(1));
		assertNotEquals(tones.notes.elementAt(1), tones.notes.elementAt(2));
		// The rival closest sideways is put 100 ahead, which is inside Car's collision box of 320
		// along and 560 across. The cars then collide, and a fourth tone must sound that differs
		// from both start cues.
		Car rival = RaceScreen.cars[7];
		for (Car car : RaceScreen.cars)
			if (car != RaceScreen.player && Math.abs(car.lateralOffset - RaceScreen.player.lateralOffset) < 200) rival = car;
		rival.position = RaceScreen.player.position + 100;
		waitFor(() -> tones.notes.size() > 3, 2000);
		assertFalse(tones.notes.elementAt(3).equals(tones.notes.elementAt(0)) || tones.notes.elementAt(3).equals(tones.notes.elementAt(2)));
		GameScreen.showState(0);
	}
}
