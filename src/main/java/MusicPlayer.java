import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

/**
 * The game's sound: a looping tune and short tones for the race cues, through the MIDP media API.
 * The flags musicOn and soundOn are kept with the settings.
 */
public final class MusicPlayer {
	public static boolean musicAvailable, soundAvailable;
	public static boolean musicOn = true, soundOn = true;
	static Player tune;

	public MusicPlayer() {
		try {
			tune = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/Music.mid"), "audio/midi");
			tune.realize();
			tune.setLoopCount(-1);
			musicAvailable = true;
		} catch (Exception e) { musicAvailable = false; }
		try {
			// A silent tone asks whether tones can be played here.
			Manager.playTone(ToneControl.C4, 1, 0);
			soundAvailable = true;
		} catch (Exception e) { soundAvailable = false; }
		if (musicOn) playTune(true);
	}

	private static void playTune(boolean play) {
		if (!musicAvailable) return;
		try { if (play) tune.start(); else tune.stop(); } catch (Exception e) { }
	}

	public static final void toggleMusic() { musicOn = !musicOn; playTune(musicOn); }

	public static final void toggleSound() { soundOn = !soundOn; }

	private static void tone(int note, int millis) {
		if (!soundOn) return;
		try { Manager.playTone(note, millis, 80); } catch (Exception e) { }
	}

	public static final void countdown() { tone(ToneControl.C4 + 12, 200); }

	public static final void start() { tone(ToneControl.C4 + 24, 500); }

	public static final void collision() { tone(ToneControl.C4 - 12, 120); }
}
