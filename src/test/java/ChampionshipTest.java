/*
 * Plays a whole championship in the headless game. One single race comes first, then eight one-lap
 * rounds follow, each won by moving the player to the line. The game is saved once after the first
 * round, and the run ends on the champion's picture.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChampionshipTest extends GameHarness {

	@Test
	public void eightRoundsWithStandingsSavedToASlotAndTheChampionsPicture() {
		startGame();
		GameScreen.autoDetail = false;
		// A single race first: the championship must not start from its points.
		newGame(1, 0, 1, 0);
		skipQualifying();
		press(FIRE);
		waitForGreen();
		finishRace();
		press(FIRE, FIRE, FIRE);
		newGame(2, 2, 1, 0);
		for (int round = 0; round < 8; round++) {
			assertEquals(round, GameScreen.track);
			assertEquals(1, GameScreen.raceKind);
			skipQualifying();
			press(FIRE);
			waitForGreen();
			assertEquals(RaceScreen.trackLengths[round], RaceScreen.segmentCount);
			finishRace();
			assertEquals(2, GameScreen.state);
			press(FIRE, FIRE);
			assertEquals(3, GameScreen.state);
			assertEquals(1, RaceScreen.player.roundPlace);
			// A win gives 10 points, so after round r the total is 10 * (r + 1), which makes 80
			// after the eighth.
			assertEquals(10 * (round + 1), RaceScreen.player.totalPoints);
			if (round == 0) {
				// Every total still equals the first round's points, so the single race before
				// left nothing behind.
				for (Car car : RaceScreen.cars) assertEquals(car.points, car.totalPoints);
				press(RIGHT_SOFT);
				assertEquals(2, OptionsScreen.screen);
				press(FIRE);
				assertSame(GameScreen.instance, MainCanvas.currentScreen);
				assertEquals(3, GameScreen.state);
				assertTrue(GameScreen.loadOrSaveGame(0, false, true).startsWith(ResourceLoader.getString(2)));
			}
			press(FIRE);
		}
		assertEquals(5, GameScreen.state);
		assertEquals(OptionsScreen.playerName, GameScreen.scoreNames.elementAt(GameScreen.selectedIndex));
		press(FIRE);
		assertEquals(6, GameScreen.state);
		assertNotNull(GameScreen.winnerImage);
		press(FIRE);
		assertSame(OptionsScreen.instance, MainCanvas.currentScreen);
	}
}
