/*
 * Checks the data the running game has loaded: the string table, the curves, map and preview of
 * each of the eight tracks, the race view's pictures and sine table, and the winner picture.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest extends GameHarness {

	@BeforeClass
	public static void start() { startGame(); }

	@Test
	public void localePackHoldsAllStrings() {
		// Strings 0 to 88 exist, and all of them except 27 are non-empty; index 89 must lie past
		// the end of the table.
		for (int i = 0; i < 89; i++) assertTrue("string " + i, i == 27 || ResourceLoader.getString(i).length() > 0);
		try {
			ResourceLoader.getString(89);
			fail("only 89 strings");
		} catch (ArrayIndexOutOfBoundsException expected) { }
	}

	@Test
	public void eachTrackIsOneClosedLoopInItsCurvesMapAndPreview() {
		for (int track = 0; track < 8; track++) {
			RaceScreen.loadTrack(track);
			int n = RaceScreen.segmentCount, turn = 0;
			double x = 0, y = 0, heading = 0;
			// Each segment is walked in 10 steps of a tenth of its curve in degrees, with heading
			// 0 pointing up. The curves must add up to 360, and the walk must end within 0.1 of
			// its start.
			for (int i = 0; i < n; i++) {
				turn += RaceScreen.segmentCurves[i];
				for (int k = 0; k < 10; k++) {
					heading += RaceScreen.segmentCurves[i] / 10.0;
					x += Math.sin(Math.toRadians(heading)) / 10;
					y -= Math.cos(Math.toRadians(heading)) / 10;
				}
			}
			assertEquals(0, n % 2);
			assertEquals("track " + track + " turns once round", 360, turn);
			assertTrue("track " + track + " closes", Math.hypot(x, y) < 0.1);

			// mapX and mapY hold three points per segment, inside 1..58 by 1..42, and they must
			// close within 2.
			int[] mapX = new int[3 * n], mapY = new int[3 * n];
			for (int i = 0; i < 3 * n; i++) {
				mapX[i] = RaceScreen.mapX[i]; mapY[i] = RaceScreen.mapY[i];
				assertTrue(mapX[i] >= 1 && mapX[i] <= 58 && mapY[i] >= 1 && mapY[i] <= 42);
			}
			assertLoop(mapX, mapY, 2);

			// The preview starts at (30 + byte 0, 58 + byte 1). Each later byte moves x by its low
			// three bits, with bit 3 as the sign, and y by bits 4 to 6, with bit 7 as the sign.
			// For example, 0x9A moves x by -2 and y by -1.
			byte[] steps = RaceScreen.trackPatterns[track];
			int[] px = new int[3 * n], py = new int[3 * n];
			px[0] = 30 + steps[0]; py[0] = 58 + steps[1];
			for (int i = 1; i < 3 * n; i++) {
				int step = steps[1 + i];
				px[i] = px[i - 1] + ((step & 8) == 0 ? step & 7 : -(step & 7));
				py[i] = py[i - 1] + ((step & 128) == 0 ? step >> 4 & 7 : -(step >> 4 & 7));
				assertTrue(px[i] >= 0 && px[i] < 176 && py[i] > 54 && py[i] < 190);
			}
			assertLoop(px, py, 7);
			assertEquals(170, RaceScreen.backdropImage.getWidth());
		}
	}

	/** The points close up, and go round clockwise as the curves turn right. */
	static void assertLoop(int[] x, int[] y, int step) {
		int last = x.length - 1, area = 0;
		assertTrue(Math.abs(x[last] - x[0]) <= step && Math.abs(y[last] - y[0]) <= step);
		// The sum is twice the signed area, and with y growing downward a positive sum runs
		// clockwise on screen.
		for (int i = 0; i < x.length; i++) area += x[i] * y[(i + 1) % x.length] - x[(i + 1) % x.length] * y[i];
		assertTrue(area > 0);
	}

	@Test
	public void raceViewReadsItsPicturesAndSineTableFromTheMainPack() {
		assertEquals(176, RaceScreen.dashboardImage.getWidth());
		assertEquals(67, RaceScreen.dashboardImage.getHeight());
		assertEquals(212, RaceScreen.hudImage.getWidth());
		assertEquals(136, RaceScreen.miniCarImage.getWidth());
		for (int scale = 0; scale < 8; scale++) {
			// For each of the 8 scales there is a car image four times carHeights tall, a sign as
			// wide as signWidths and a marker at index scale + 8.
			assertEquals(RaceScreen.carHeights[scale] * 4, RaceScreen.carImages[scale].getHeight());
			assertEquals(RaceScreen.signWidths[scale], RaceScreen.signImages[scale].getWidth());
			assertEquals(RaceScreen.markerSizes[scale], RaceScreen.markerImages[scale + 8].getHeight());
		}
		// sin takes 256ths of a degree and returns 256 times the sine: 30 degrees gives 128, -60
		// gives -222, and 90 gives 256.
		assertEquals(0, RaceScreen.sin(0));
		assertEquals(128, RaceScreen.sin(30 * 256));
		assertEquals(-222, RaceScreen.sin(-60 * 256));
		assertEquals(256, RaceScreen.sin(90 * 256));
	}

	@Test
	public void winnerPictureComesFromItsPack() {
		GameScreen.loadWinner();
		assertEquals(6, GameScreen.state);
		Image picture = GameScreen.winnerImage;
		assertEquals(176, picture.getWidth());
		assertEquals(150, picture.getHeight());
	}
}
