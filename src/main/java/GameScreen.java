/*
 * Runs the between-races flow. A timer thread waits on the pre-race screen and then hands over to
 * RaceScreen, and endRace turns the finished cars into places, points and standings. Key presses
 * move state through those screens, and startNewRound begins each new round. Score tables, saved
 * games and settings are kept in RMS record stores, each as a single record 1 written with
 * DataOutputStream and read back in the same field order. The static state, raceKind, mode and
 * track must be set before a table load or a repaint, because both read them to decide what to do.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen shown between races: the pre-race wait, race result, points, standings, the time record
 * table, the championship table and the winner picture. Nearly all of its fields are static and
 * shared with RaceScreen and OptionsScreen. The value of state picks what drawScreen paints and
 * what handleKey does.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
	/**
	 * track indexes the eight tracks 0..7, as the eight defaultScores and the track < 8 test in
	 * handleKey both require, and picks title string 2+track.
	 */
	public static int track, laps;
	public static int carClass;
	public static Image winnerImage;
	public static boolean autoDetail, mirrorsEnabled;
	/**
	 * selectedIndex is the table row to highlight: -1 while paused, otherwise the row where the
	 * player's score went.
	 */
	public static int state, raceKind, mode, savedLevel, backupState, selectedIndex, backupSelectedIndex;
	public static String[] playerNames;
	public static RaceScreen engine;
	public static boolean hasLoadedGame, paused, racing, skipRequested;
	/**
	 * scoreNames and scoreValues hold the table being drawn, at most 8 entries after an insertion;
	 * the backup pair holds them while the pause shows the championship table.
	 */
	public static Vector scoreNames, scoreValues, backupNames, backupValues; 
	/**
	 * Volatile because run() on the timer thread compares itself with this field; replacing or
	 * clearing it stops an older timer thread from ending or showing a race.
	 */
	private static volatile Thread timerThread; 

	/**
	 * Stops the timer first, so a waiting run() cannot end or show a race after menu screen i has
	 * opened.
	 */
	public static final void showState(int i) {
		stopTimer(); 
		OptionsScreen.openScreen(i);
	}
	
	/**
	 * Clears hasLoadedGame, which startGame and loadOrSaveGame set to true, then opens menu screen
	 * 0.
	 */
	public static final void resetToMenu() {
		hasLoadedGame = false;
		showState(0);
	}

	/**
	 * Stores the chosen options. Only with autoStart does it pick raceKind and start the waiting
	 * round, so loadOrSaveGame can pass false and then restore the standings itself.
	 */
	public static final void startGame(int gameMode, String name, int carClassIndex, int lapCount, int trackIndex, boolean autoStart) {
		hasLoadedGame = false;
		racing = false;
		mode = gameMode;
		playerNames[0] = name;
		carClass = carClassIndex;
		laps = lapCount;
		track = trackIndex;
		RaceScreen.setCarClass(carClassIndex);
		if (autoStart) {
			// Mode 0 gets raceKind 0, which ends in the time record table. Every other mode gets
			// a ranked, scored race.
			if (gameMode == 0) raceKind = 0; else raceKind = 1;
			startNewRound();
			hasLoadedGame = true;
		}
		
	}

	/**
	 * Clearing timerThread does not interrupt run(); that thread checks the field only after
	 * startRace, so it still starts the race but neither ends nor shows it.
	 */
	public static final void stopTimer() {
		timerThread = null; RaceScreen.stopThread();
	}

	/**
	 * Sets state 6 and takes image 0 of the /Win.r resource, closing the resource at once;
	 * startNewRound later drops winnerImage.
	 */
	public static final void loadWinner() {
		state = 6;
		ResourceLoader.open("/Win.r");
		winnerImage = ResourceLoader.getImage(0);
		ResourceLoader.close();
	}

	/**
	 * Turns the last race into the screen for its raceKind: the time table for kind 0, places by
	 * time for kind 1, points and standings for kind 2.
	 */
	public static final void endRace() {
		int i,j,x,k;
		if (raceKind == 0) {
			// state must be 4 before loadOrSaveScores, which picks the per-track time store and
			// the lower-is-better rule from it.
			state = 4;
			loadOrSaveScores(false);
		}
		if (raceKind == 1) {
			state = 1;
			// Places are cleared first because the selection below only looks at cars whose place
			// is 0.
			for (i=7;i>=0;i--) RaceScreen.cars[i].place = 0;
			j = 0;
			// Fills places from 8 down to 1: each pass takes the unplaced car with the largest
			// time, but an unplaced car with time 0 is taken at once, so those finish last.
			// Example: car1 time 0, car0 61000, the rest slower: car1 gets 8 and car0 gets 1. On
			// equal times the higher index is found first and gets the worse place.
			for (i=8;i>0;i--) {
				x = -1;
				for (k=7;k>=0;k--) if ((RaceScreen.cars[k].time > x || RaceScreen.cars[k].time == 0) && RaceScreen.cars[k].place == 0) { x = RaceScreen.cars[k].time; j = k; if (RaceScreen.cars[k].time == 0) break; }
				RaceScreen.cars[j].place = i;
			}
		}
		if (raceKind == 2) {
			state = 2;
			for (i=7;i>=0;i--) {
				// placePoints maps places 1..8 to 10,8,6,5,4,3,2,1 points. place must be 1..8 here,
				// or the index is out of range.
				x = placePoints[RaceScreen.cars[i].place-1]; RaceScreen.cars[i].points  = x;
				// roundPlace is cleared so the ranking below can tell which cars are still
				// unranked.
				RaceScreen.cars[i].totalPoints += x; RaceScreen.cars[i].roundPlace = 0;
			}
			j = 0;
			// Ranks by totalPoints, best first. The upward scan with a strict comparison gives
			// ties to the lower index, and x starting at -1 still ranks cars with 0 points.
			for (i=1;i<=8;i++) {
				x = -1;
				for (k=0;k<8;k++) if (RaceScreen.cars[k].totalPoints > x && RaceScreen.cars[k].roundPlace == 0) { x = RaceScreen.cars[k].totalPoints; j = k;  }
				RaceScreen.cars[j].roundPlace = i;
			}
		}
		// racing false makes advance() return to this screen rather than to the race.
		racing = false;
		instance.showMenu(); 
	}

	/**
	 * Resumes what was active: the race if racing; otherwise it leaves the pause, then starts a
	 * new timer in state 0 or redisplays the current screen.
	 */
	public static final void advance() {
		if (racing) showRace();
		else {
			if (paused) setPaused(false);
			if (state == 0) startNewRound(); 
			else instance.showMenu();
		}
	}

	/**
	 * Reading builds the table from record 1, places the player's score in it and, when the score
	 * enters the top 8, saves it through the writing branch, which replaces record 1 with the
	 * whole table.
	 */
	public static final void loadOrSaveScores(boolean writing) {
		// The table's store name and default entry. The points table uses store "1". Time tables
		// use 50+track, or 100+track in mode 0, so mode 0 on track 3 uses "103".
		int store = 1, score = RaceScreen.player.totalPoints, defaultScore = 79;
		if (state == 4) { store = 50; if (mode == 0) store = 100; store += track; score = RaceScreen.player.score; defaultScore = defaultScores[track]; }
		int i;
		DataInputStream din;
		DataOutputStream dout;
		RecordStore rs;
		if (!writing) { /* read */
			scoreNames = new Vector(9);
			scoreValues = new Vector(9);
			try {
				// Opened without create, so a missing store throws and the catch puts one default
				// entry in the table: name string 11 with defaultScore.
				rs = RecordStore.openRecordStore(Integer.toString(store), false);
				din = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				// The record holds name and score pairs with no count, so reading goes on until
				// its bytes run out.
				while (din.available() > 0) {
					scoreNames.addElement(din.readUTF());
					scoreValues.addElement(new Integer(din.readInt()));
				}
				rs.closeRecordStore();
			} catch (Exception e) { scoreNames.addElement(ResourceLoader.getString(11)); scoreValues.addElement(new Integer(defaultScore)); }
			// While paused the table is only shown: the score is not inserted and no row is
			// highlighted.
			if (paused) { selectedIndex = -1; return; }
			i = 0;
			// Finds the first row the player beats: a lower time in state 4, more points
			// otherwise. Equal values do not stop the scan, so the player goes below ties.
			// Example: times 90000, 95000 and a score of 92000 give index 1.
			for (i = 0; i < scoreValues.size(); i++)
				if ((state == 4)? (score < ((Integer)scoreValues.elementAt(i)).intValue()): (score > ((Integer)scoreValues.elementAt(i)).intValue())) 
					break;
			selectedIndex = i;
			// An index of 8 means eight entries were already better; then nothing is inserted or
			// saved.
			if (i < 8) { /* top 8 */
				scoreNames.insertElementAt(playerNames[0], i);
				scoreValues.insertElementAt(new Integer(score), i);
				// Trimmed after the insert, which drops the old eighth entry.
				if (scoreValues.size() > 8) { scoreNames.setSize(8); scoreValues.setSize(8); }
				loadOrSaveScores(true);
			}
		}
		if (writing) { /* write */
			try {
				// Opened with create. A new store has no record 1, so setRecord throws and
				// addRecord makes the first record; later saves overwrite record 1. Any failure is
				// ignored.
				rs = RecordStore.openRecordStore(Integer.toString(store), true);
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				dout = new DataOutputStream(bout);
				for (i=0; i < scoreValues.size(); i++) {
					dout.writeUTF((String)scoreNames.elementAt(i));
					dout.writeInt(((Integer)scoreValues.elementAt(i)).intValue());
				}
				byte[] b = bout.toByteArray();
				try { rs.setRecord(1, b, 0, b.length); }
				catch (Exception e) { rs.addRecord(b, 0, b.length); }
				rs.closeRecordStore();
			} catch (Exception e) { }
		}
	}

	/**
	 * Saves or loads slot index in store 10+index and returns its summary line, or string 26 if
	 * the slot cannot be opened or read. With info only the summary is read and nothing else
	 * changes.
	 */
	public static final String loadOrSaveGame(int index, boolean writing, boolean info) {
		int i;
		RecordStore rs;
		String s = ResourceLoader.getString(26);
		try {
			rs = RecordStore.openRecordStore(Integer.toString(10+index), writing);
			if (writing) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				// The summary holds the track name, string 19 with the player's roundPlace, and
				// totalPoints with string 18; it is written first so info can read it alone.
				s = ResourceLoader.getString(2+track).concat(", ").concat(ResourceLoader.getString(19)).concat(": ").concat(Integer.toString(RaceScreen.player.roundPlace)).concat(", ").concat(Integer.toString(RaceScreen.player.totalPoints)).concat(" ").concat(ResourceLoader.getString(18));
				dout.writeUTF(s);
				dout.writeUTF(playerNames[0]);
				dout.writeInt(carClass);
				dout.writeInt(laps);
				dout.writeInt(track);
				// One roundPlace and totalPoints pair per car, in index order; the read loop below
				// keeps the same order.
				for (i=0;i<8;i++) {
					dout.writeInt(RaceScreen.cars[i].roundPlace);
					dout.writeInt(RaceScreen.cars[i].totalPoints);
				}
				byte[] b = bout.toByteArray();
				try { rs.setRecord(1, b, 0, b.length); }
				catch (Exception e) { rs.addRecord(b, 0, b.length); }
			} else { /* read */
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				s = din.readUTF();
				if (info) { rs.closeRecordStore(); return s; }
				// Java evaluates arguments left to right, matching the write order: name,
				// carClass, laps, track. autoStart false sets up mode 2 without starting a
				// round.
				startGame(2, din.readUTF(), din.readInt(), din.readInt(), din.readInt(), false);
				for (i=0;i<8;i++) {
					RaceScreen.cars[i].roundPlace = din.readInt();
					RaceScreen.cars[i].totalPoints = din.readInt(); 
				}
			}
			rs.closeRecordStore();
			// Reached after both a save and a full load, so saving also switches to the standings.
			state = 3;
			hasLoadedGame = true;
			racing = false;
			instance.showMenu();
		} catch (Exception e) { }
		return s;
	}

	/**
	 * Settings are kept as a fixed sequence of fields in record 1 of store "0"; read and write
	 * must list them in the same order.
	 */
	public static final void loadOrSaveSettings(boolean writing) {
		RecordStore rs;
		DataInputStream din;
		DataOutputStream dout;
		try {
			rs = RecordStore.openRecordStore(Integer.toString(0), writing);
			if (writing) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				dout = new DataOutputStream(bout);
				dout.writeBoolean(MusicPlayer.musicOn);
				dout.writeBoolean(MusicPlayer.soundOn);
				dout.writeInt(savedLevel);
				dout.writeBoolean(mirrorsEnabled);
				dout.writeUTF(OptionsScreen.playerName);
				dout.writeInt(OptionsScreen.mode);
				dout.writeInt(OptionsScreen.carClass);
				dout.writeInt(OptionsScreen.laps);
				dout.writeInt(OptionsScreen.track);
				dout.writeBoolean(autoDetail);
				byte[] b = bout.toByteArray();
				try { rs.setRecord(1, b, 0, b.length); }
				catch (Exception e) { rs.addRecord(b, 0, b.length); }
			} else { /* read */
				din = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				MusicPlayer.musicOn = din.readBoolean();
				MusicPlayer.soundOn = din.readBoolean();
				savedLevel = din.readInt();
				mirrorsEnabled = din.readBoolean();
				OptionsScreen.playerName = din.readUTF();
				OptionsScreen.mode = din.readInt();
				OptionsScreen.carClass = din.readInt();
				OptionsScreen.laps = din.readInt();
				OptionsScreen.track = din.readInt();
				autoDetail = din.readBoolean();
			}
			rs.closeRecordStore();
		} catch (Exception e) { 
			// Defaults apply only to a failed read, such as a store that does not exist yet; the
			// music and sound flags keep their current values.
			if (!writing) { savedLevel = 2; mirrorsEnabled = true; autoDetail = true; OptionsScreen.playerName = null; OptionsScreen.mode = 1; OptionsScreen.carClass = 0; OptionsScreen.laps = 2; OptionsScreen.track = 0; }
		}
	}

	/**
	 * Order matters when pausing: paused and state 5 are set before loadOrSaveScores, so it reads
	 * the championship store "1" and inserts nothing. Unpausing shows OptionsScreen, not this
	 * screen.
	 */
	public static final void setPaused(boolean pause) {
		// Pausing keeps the current table, index and state so that unpausing can restore them after
		// the championship table is shown in their place.
		if (pause) { backupNames = scoreNames; backupValues = scoreValues; backupSelectedIndex = selectedIndex; backupState = state; paused = true; state = 5; loadOrSaveScores(false); instance.showMenu(); }
		else { scoreNames = backupNames; scoreValues = backupValues; selectedIndex = backupSelectedIndex; state = backupState; paused = false; OptionsScreen.instance.showMenu(); }
	}

	/**
	 * Drops the menu and table references, then shows the race engine and starts its thread;
	 * racing true makes advance() return to the race.
	 */
	public static final void showRace() {
		OptionsScreen.menuItems = null; OptionsScreen.menuStack = null;
		scoreNames = null; scoreValues = null; backupNames = null; backupValues = null;
		racing = true; engine.showMenu(); engine.startThread();
	}

	/**
	 * Shows the pre-race wait and starts a new timer thread. Storing that thread in timerThread
	 * stops any earlier one at its checks. Clearing skipRequested keeps a skip from the last round
	 * from carrying over.
	 */
	public static final void startNewRound()  {
		winnerImage = null; skipRequested = false; state = 0;
		instance.showMenu();
		timerThread = new Thread(instance);
		timerThread.start();
	}

	public static GameScreen instance;
	public static final byte[] placePoints = {10,8,6,5,4,3,2,1};
	/**
	 * Default record time for each track 0..7 in milliseconds, as formatTime reads them: 92200
	 * shows as 01:32.2.
	 */
	public static final int[] defaultScores = {92200, 74500, 115600, 108700, 96800, 99000, 118400, 117100};
	public static Font headingFont, listFont, warningFont, menuFont;
	static {
		// Aliases of the shared MainCanvas fonts; reading them here runs MainCanvas's static
		// initialiser first.
		headingFont = MainCanvas.largeFont;
		menuFont = MainCanvas.boldFont;
		listFont = MainCanvas.plainFont;
		warningFont = MainCanvas.plainFont;
	}

	/**
	 * Sets the shared instance, the default names from strings 10..17 and the single RaceScreen
	 * that engine refers to; the static methods rely on all three.
	 */
	public GameScreen() {
		instance = this;
		playerNames = new String[8];
		for (int i = 7; i >= 0; i--) playerNames[i] = ResourceLoader.getString(10+i);
		engine = new RaceScreen();
		hasLoadedGame = false; racing = false; paused = false;
	}

	/**
	 * Keys -6, -5 and 53 (Canvas.KEY_NUM5) move on from the current state. -7 skips, leaves the
	 * pause or returns to the menus.
	 */
	public final void handleKey(int event) {
		if (event == -6 || event == -5 || event == 53) switch (state) {
			case 0: break;
			case 1: raceKind = 2; startNewRound(); break;
			// The time table is loaded with state 4 set, so the per-track store is read and the
			// race time is inserted.
			case 2: state = 4; loadOrSaveScores(false); break;
			// After the eighth track the championship table is shown instead of another round.
			case 3: track++; if (track < 8) { raceKind = 1; startNewRound(); } else { state = 5; loadOrSaveScores(false); } break;
			// Mode 0 returns to the menu, mode 1 shows the winner picture only for first place,
			// and mode 2 moves on to the standings.
			case 4: if (mode == 0) resetToMenu(); if (mode == 1) { if (RaceScreen.player.place == 1) loadWinner(); else resetToMenu(); }; if (mode == 2) state=3; break;
			// Outside the pause the championship table ends the game: the winner picture if the
			// player leads, otherwise the menu. While paused, the confirm keys do nothing here.
			case 5: if (!paused) { if (RaceScreen.player.roundPlace == 1) loadWinner(); else resetToMenu(); } break;
			case 6: resetToMenu(); break;
		}
		// Every confirm key repaints, even in state 0 where nothing changed.
		if (event == -6 || event == -5 || event == 53) refresh();
		if (event == -7) switch (state) {
			case 5: if (paused) { setPaused(false); return; } break;
			// In state 0, -7 only asks run() to end the race early, and only for raceKind 1; it
			// never leaves the screen.
			case 0: if (raceKind == 1) { skipRequested = true; refresh(); } return;
		}
		// Other states open menu screen 0, or menu 2 from the standings; while paused, -7 is
		// ignored here.
		if (event == -7) { int menuScreen = 0; if (state == 3) menuScreen = 2; if (!paused) showState(menuScreen); return; }
	}

	/**
	 * Paints the 176x208 screen for the current state and sets OptionsScreen's title and soft key
	 * labels; drawChrome runs last so it paints the values chosen here.
	 */
	public final void drawScreen(Graphics g) {
		g.setColor(0); g.fillRect(0, 0, 176, 208);
		g.setFont(menuFont); g.setColor(-256);
		OptionsScreen.title = ResourceLoader.getString(2+track);
		OptionsScreen.leftLabel = ResourceLoader.getString(56); OptionsScreen.rightLabel = ResourceLoader.getString(55);
		int i;
		switch (state) {
			// The wait shows string 20+raceKind. For raceKind 1 it offers the skip label 57 until
			// a skip is requested, then shows string 58.
			case 0: OptionsScreen.leftLabel = ""; OptionsScreen.rightLabel = ""; g.setFont(headingFont); g.setColor(0xFFFFFF); g.drawString(ResourceLoader.getString(20+raceKind), 88, 94, Graphics.TOP | Graphics.HCENTER); if (raceKind == 1) { if (skipRequested) { g.setFont(warningFont); g.setColor(0xD0D0D0); g.drawString(ResourceLoader.getString(58), 88, 117, Graphics.TOP | Graphics.HCENTER); }  else OptionsScreen.rightLabel = ResourceLoader.getString(57); } break;
			case 1: g.drawString(ResourceLoader.getString(28), 88, 25, Graphics.TOP | Graphics.HCENTER); g.setFont(listFont);
				// Rows sit at y = 42+16*(place-1), so place 3 draws at 74. The player, index 0,
				// gets the highlight colour and is clamped to row 8. Other cars are skipped past
				// 8, or at 8 when the player takes that row.
				for (i = 7; i >= 0; i--) { int b = RaceScreen.cars[i].place;  if (i == 0) { g.setColor(0xFF9090); if (b > 8) b = 8; } else { g.setColor(-1); if (b > 8 || (b == 8 && RaceScreen.cars[0].place >= 8)) continue; } g.drawString(Integer.toString(RaceScreen.cars[i].place), 4, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(playerNames[i], 18, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(formatTime(RaceScreen.cars[i].time), 171, 42+16*(b-1), Graphics.TOP | Graphics.RIGHT); }
				break;
			case 2: g.drawString(ResourceLoader.getString(29), 88, 25, Graphics.TOP | Graphics.HCENTER); g.setFont(listFont);
				// Same layout as the result list, with each car's points from this round in place
				// of its time.
				for (i = 7; i >= 0; i--) { int b = RaceScreen.cars[i].place;  if (i == 0) { g.setColor(0xFF9090); if (b > 8) b = 8; } else { g.setColor(-1); if (b > 8 || (b == 8 && RaceScreen.cars[0].place >= 8)) continue; }  g.drawString(Integer.toString(RaceScreen.cars[i].place), 4, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(playerNames[i], 18, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(Integer.toString(RaceScreen.cars[i].points).concat(" ").concat(ResourceLoader.getString(18)), 171, 42+16*(b-1), Graphics.TOP | Graphics.RIGHT); }
				break;
			case 3: g.drawString(ResourceLoader.getString(30), 88, 25, Graphics.TOP | Graphics.HCENTER); g.setFont(listFont);
				// Same layout again, ordered by roundPlace and showing totalPoints.
				for (i = 7; i >= 0; i--) { int b = RaceScreen.cars[i].roundPlace;  if (i == 0) { g.setColor(0xFF9090); if (b > 8) b = 8; } else { g.setColor(-1); if (b > 8 || (b == 8 && RaceScreen.cars[0].roundPlace >= 8)) continue; }  g.drawString(Integer.toString(RaceScreen.cars[i].roundPlace), 4, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(playerNames[i], 18, 42+16*(b-1), Graphics.TOP | Graphics.LEFT); g.drawString(Integer.toString(RaceScreen.cars[i].totalPoints).concat(" ").concat(ResourceLoader.getString(18)), 171, 42+16*(b-1), Graphics.TOP | Graphics.RIGHT); }
				OptionsScreen.rightLabel = ResourceLoader.getString(51);
				break;
			// Heading string 31, or 32 in mode 0; rows follow table order, and the entry at
			// selectedIndex is highlighted.
			case 4: int offset = 31; if (mode == 0) offset = 32; g.drawString(ResourceLoader.getString(offset), 88, 25, Graphics.TOP | Graphics.HCENTER); g.setFont(listFont);
				for (i = 0; i < scoreValues.size(); i++) { g.setColor(-1); if (i == selectedIndex) g.setColor(0xFF9090); g.drawString(Integer.toString(i+1), 4, 42+16*i, Graphics.TOP | Graphics.LEFT); g.drawString((String)scoreNames.elementAt(i), 18, 42+16*i, Graphics.TOP | Graphics.LEFT); g.drawString(formatTime(((Integer)scoreValues.elementAt(i)).intValue()), 171, 42+16*i, Graphics.TOP | Graphics.RIGHT); }
				break;
			case 5: OptionsScreen.title = ResourceLoader.getString(0); g.drawString(ResourceLoader.getString(43), 88, 25, Graphics.TOP | Graphics.HCENTER); g.setFont(listFont);
				// Points table rows; selectedIndex is -1 while paused, so no row is highlighted
				// then.
				for (i = 0; i < scoreValues.size(); i++) { g.setColor(-1); if (i == selectedIndex) g.setColor(0xFF9090); g.drawString(Integer.toString(i+1), 4, 42+16*i, Graphics.TOP | Graphics.LEFT); g.drawString((String)scoreNames.elementAt(i), 18, 42+16*i, Graphics.TOP | Graphics.LEFT); g.drawString(((Integer)scoreValues.elementAt(i)).toString().concat(" ").concat(ResourceLoader.getString(18)), 171, 42+16*i, Graphics.TOP | Graphics.RIGHT); }
				if (paused) { OptionsScreen.leftLabel = ""; OptionsScreen.rightLabel = ResourceLoader.getString(49); }
				break;
			// winnerImage comes from loadWinner, the only method that sets state 6.
			case 6: OptionsScreen.title = ResourceLoader.getString(33); g.drawImage(winnerImage, 88, 39, Graphics.TOP | Graphics.HCENTER); break;
		}
		OptionsScreen.drawChrome(g);
	}

	/**
	 * Formats milliseconds as mm:ss.t, truncating: 92200 becomes 922 tenths, that is 1 minute, 32
	 * seconds and 2 tenths, "01:32.2". Minutes wrap at 60.
	 */
	public static final String formatTime(int t) {
		t /= 100;
		StringBuffer sb = new StringBuffer(8);
		int min = t / 600 % 60;
		if (min < 10) sb.append("0"); sb.append(Integer.toString(min)).append(":");
		int sec = t / 10 % 60;
		if (sec < 10) sb.append("0"); sb.append(Integer.toString(sec)).append(".").append(Integer.toString(t % 10));
		return sb.toString();
	}

	/**
	 * Timer thread. It waits up to 2 s, or less once a skip is requested, then starts the race. It
	 * keeps polling until 2 s have passed since the start and 500 ms since the race began. A
	 * thread no longer held in timerThread does nothing when it ends.
	 */
	public final void run() {
		// The wait is polled in 100 ms slices, so a skip is noticed within about 100 ms.
		long waitStart = System.currentTimeMillis();
		do {
			try { synchronized(this) { wait(100); } } catch (Exception e) { }
		} while (!skipRequested && System.currentTimeMillis() - waitStart < 2000);
		RaceScreen.startRace(raceKind, laps, track);
		long raceStart = System.currentTimeMillis();
		do {
			// A requested skip ends the race at once through endRace without showing it, but only
			// on the thread still held in timerThread.
			if (skipRequested && Thread.currentThread() == timerThread) { endRace(); refresh(); timerThread = null; return; }
			try { synchronized(this) { wait(100); } } catch (Exception e) { }
		} while (System.currentTimeMillis() - waitStart < 2000 || System.currentTimeMillis() - raceStart < 500);
		// Without a skip the first loop ends at about 2000 ms, so the race is shown about 2500 ms
		// after the thread started.
		if (Thread.currentThread() == timerThread) { showRace(); timerThread = null; }
	}

}
