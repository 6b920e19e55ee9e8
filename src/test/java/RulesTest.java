/*
 * Tests the race rules and the score tables by working directly on the game's static state: cars
 * on RaceScreen, race results and tables on GameScreen. The game is started once for the class,
 * and quietTrack then gives every test a straight track, car class 0, game mode 0 and two laps.
 * Because that state is shared static data, each test also resets the cars and GameScreen fields
 * it relies on before stepping cars with applyInput or calling the end-of-race and table code.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the race and the tables rest on, run on the game's own state between races. */
public class RulesTest extends GameHarness {

	@BeforeClass
	public static void start() { startGame(); }

	@Before
	public void quietTrack() {
		// Loaded first, so the replaced curves below are sized from this track's segmentCount.
		RaceScreen.loadTrack(0);
		// A straight road.
		RaceScreen.segmentCurves = new byte[RaceScreen.segmentCount + 8];
		RaceScreen.setCarClass(0);
		RaceScreen.gameMode = 0;
		RaceScreen.lapCount = 2;
		RaceScreen.frameMillis = 20;
	}

	@Test
	public void sqrtIsTheWholeRoot() {
		// Results are rounded down: 15 gives 3 because 4 * 4 = 16 is too big, and 65534 gives 255
		// because 256 * 256 = 65536. Negative input gives 0.
		assertEquals(0, Car.sqrt(-4));
		assertEquals(0, Car.sqrt(0));
		assertEquals(1, Car.sqrt(1));
		assertEquals(3, Car.sqrt(15));
		assertEquals(4, Car.sqrt(16));
		assertEquals(255, Car.sqrt(65534));
	}

	@Test
	public void gridPutsTheFrontSpotAheadAndALoneCarInFront() {
		Car car = RaceScreen.cars[3];
		car.place = 4;
		car.reset(false);
		// Grid place 4 starts 1024 behind the line at offset 448, and place 1 starts further along
		// at -448. With reset(true) the car starts alone, 256 behind the line, centred and with
		// rivals hidden.
		assertEquals(RaceScreen.trackLength - 1024, car.position);
		assertEquals(448, car.lateralOffset);
		assertFalse(car.hideRivals);
		Car front = RaceScreen.cars[5];
		front.place = 1;
		front.reset(false);
		assertEquals(-448, front.lateralOffset);
		assertTrue(front.distance > car.distance);
		car.reset(true);
		assertEquals(RaceScreen.trackLength - 256, car.position);
		assertEquals(0, car.lateralOffset);
		assertTrue(car.hideRivals);
	}

	@Test
	public void lapsAreTimedAndTheLastOneFinishesThenTheCarStops() {
		Car car = RaceScreen.player;
		car.reset(true);
		while (car.lap == 0) car.applyInput(0, 1);
		assertEquals(0, car.lapTime);
		for (int i = 0; i < 100; i++) car.applyInput(0, 1);
		// The jump near the line ends the lap within the 50-frame limit.
		car.position = RaceScreen.trackLength - 60;
		for (int i = 0; i < 50 && car.lap == 1; i++) car.applyInput(0, 1);
		assertEquals(2, car.lap);
		int firstLap = car.lastLapTime;
		assertEquals(firstLap, car.time);
		car.applyInput(0, 1);
		car.position = RaceScreen.trackLength - 60;
		for (int i = 0; i < 50 && !car.finished; i++) car.applyInput(0, 1);
		assertTrue(car.finished);
		assertEquals(2, car.lap);
		// The second lap ran only a few frames after its jump, so it is shorter than the first and
		// time now holds it.
		assertTrue("the best lap", car.time < firstLap);
		assertEquals(car.finishTime, car.score);
		// The finish time is more than the two timed laps together, since the drive from the grid
		// to the line comes first.
		assertTrue(car.score > firstLap + car.lastLapTime);
		// Once finished, throttle no longer holds the car up, and its speed runs down to 0.
		for (int i = 0; i < 200; i++) car.applyInput(0, 1);
		assertEquals(0, car.speed);
		assertTrue(car.distance > 0);
	}

	@Test
	public void steeringTurnsTheCarAndOffTheRoadTheTopSpeedFalls() {
		Car car = RaceScreen.player;
		car.reset(true);
		for (int i = 0; i < 400; i++) car.applyInput(0, 1);
		assertEquals(Car.topSpeeds[0], car.speed);
		for (int i = 0; i < 20; i++) car.applyInput(1, 1);
		assertTrue(car.steering > 0);
		assertTrue(car.lateralOffset > 0);
		while (car.lateralOffset < 1200) car.applyInput(1, 1);
		for (int i = 0; i < 200; i++) car.applyInput(0, 1);
		assertTrue(Math.abs(car.lateralOffset) > 896);
		assertEquals(Car.topSpeeds[0] / 3, car.speed);
		car.applyInput(0, -1);
		assertTrue(car.speed < Car.topSpeeds[0] / 3);
	}

	@Test
	public void touchingAnotherCarCostsSpeedOnlyInARace() {
		Car back = RaceScreen.cars[1], ahead = RaceScreen.cars[2];
		back.place = 2; ahead.place = 4;
		back.reset(false); ahead.reset(false);
		ahead.position = back.position + 100;
		for (int i = 0; i < 100; i++) back.applyInput(0, 1);
		assertFalse(back.collided);
		back.reset(false);
		ahead.position = back.position + 100;
		// Mode 0 let the cars overlap without a hit. Mode 2 makes contact stop the back car.
		// quietTrack puts mode 0 back before the next test.
		RaceScreen.gameMode = 2;
		for (int i = 0; i < 20; i++) back.applyInput(0, 1);
		assertTrue(back.collided);
		assertEquals(0, back.speed);
	}

	@Test
	public void qualifyingRanksByTimeAndASkippedPlayerIsLast() {
		GameScreen.raceKind = 1;
		RaceScreen.startRace(1, 1, 0);
		// The race thread is stopped so the results are read without it running. The player never
		// drove, so its time stays 0 and endRace ranks it last.
		RaceScreen.stopThread();
		assertEquals(0, RaceScreen.player.time);
		assertTrue(RaceScreen.cars[1].time < RaceScreen.cars[7].time);
		GameScreen.endRace();
		assertEquals(8, RaceScreen.player.place);
		for (int i = 1; i < 8; i++)
			for (int j = 1; j < 8; j++)
				if (RaceScreen.cars[i].time < RaceScreen.cars[j].time) assertTrue(RaceScreen.cars[i].place < RaceScreen.cars[j].place);
	}

	@Test
	public void racePointsAddUpAndStandingsFollowTheTotals() {
		// Car 0 finishes 8th and car 7 finishes 1st. That gives car 0 1 point (9 + 1 = 10 total)
		// and car 7 10 points (0 + 10). Their tied totals rank car 0 first. Car 1 is left with the
		// smallest total, so it ranks 8th.
		for (int i = 0; i < 8; i++) { RaceScreen.cars[i].place = 8 - i; RaceScreen.cars[i].totalPoints = 0; }
		RaceScreen.cars[0].totalPoints = 9;
		GameScreen.raceKind = 2;
		GameScreen.endRace();
		assertEquals(1, RaceScreen.cars[0].points);
		assertEquals(10, RaceScreen.cars[7].points);
		assertEquals(10, RaceScreen.cars[0].totalPoints);
		assertEquals("ties go to the lower index", 1, RaceScreen.cars[0].roundPlace);
		assertEquals(2, RaceScreen.cars[7].roundPlace);
		assertEquals(8, RaceScreen.cars[1].roundPlace);
		GameScreen.showState(0);
	}

	@Test
	public void recordTableKeepsTheEightBestInOrder() throws Exception {
		GameScreen.state = 4; GameScreen.mode = 1; GameScreen.track = 6; GameScreen.paused = false;
		// Of the ten times, 95000 and 96000 fall off the eight-place table, and both 40000 entries
		// stay.
		int[] times = {50000, 40000, 60000, 40000, 70000, 80000, 90000, 95000, 96000, 30000};
		for (int time : times) {
			RaceScreen.player.score = time;
			GameScreen.playerNames[0] = Integer.toString(time);
			GameScreen.state = 4;
			GameScreen.loadOrSaveScores(false);
		}
		assertEquals(8, GameScreen.scoreValues.size());
		int[] expected = {30000, 40000, 40000, 50000, 60000, 70000, 80000, 90000};
		for (int i = 0; i < 8; i++) assertEquals(expected[i], ((Integer) GameScreen.scoreValues.elementAt(i)).intValue());
		// 30000 went in last and took the top row, so it is selected. 99000 misses the table and
		// selects 8, one past the end.
		assertEquals(0, GameScreen.selectedIndex);
		RaceScreen.player.score = 99000;
		GameScreen.loadOrSaveScores(false);
		assertEquals(8, GameScreen.selectedIndex);
		assertEquals("01:23.4", GameScreen.formatTime(83450));
	}

	@Test
	public void spritesAreQueuedNearestFirstWithTheirTypes() {
		RaceScreen.player.reset(true);
		RaceScreen.spriteTypes.clear();
		RaceScreen.spriteDistances.clear();
		int base = RaceScreen.player.position;
		RaceScreen.addSprite(3, base + 3000, false);
		RaceScreen.addSprite(5, base + 1000, false);
		RaceScreen.addSprite(9, base + 2000, false);
		// Distances are kept relative to the player and sorted nearest first. The sprite 9000 away
		// is not queued.
		RaceScreen.addSprite(4, base + 9000, false);
		assertEquals(3, RaceScreen.spriteTypes.count);
		int[] types = {5, 9, 3}, distances = {1000, 2000, 3000};
		for (int i = 0; i < 3; i++) {
			assertEquals(types[i], RaceScreen.spriteTypes.positions[i]);
			assertEquals(distances[i], RaceScreen.spriteDistances.positions[i]);
		}
	}
}
