/*
 * Runs the game's menu screens (main menu, options, save slot lists, settings and track select) on
 * a 176x208 canvas, keeping all state in static fields. drawScreen rebuilds the row strings
 * through buildMenu on every paint, draws the background and the title and soft-key bars, then
 * draws the rows for the current screen id. handleKey changes screen, selectedIndex and the option
 * values, pushes the screen and row onto menuStack when going deeper and pops them on back, then
 * calls BaseCanvas.refresh to repaint. The constructor must run before openScreen, which calls
 * through instance. commandAction takes the result of the player-name TextBox.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The menu screen. It reacts to soft keys, the select key and direction keys, and to the commands
 * of its name-entry box.
 */
public final class OptionsScreen extends BaseCanvas implements CommandListener
{
    /**
     * These labels are reset by buildMenu on every paint, and drawChrome draws them.
     */
    public static String     title, leftLabel, rightLabel;
    /**
     * Row texts for the current screen. Its size sets where UP and DOWN wrap around. Screens 1 and
     * 5 hold null rows, but drawScreen returns before the list loop on those screens, so the nulls
     * are never drawn.
     */
    public static Vector     menuItems;
    public static Image      arrowSprite;
    public static Image      optionSprites;
    public static Font       titleFont = MainCanvas.largeFont;
    public static Font       font = MainCanvas.plainFont;
    public static Font       valueFont = MainCanvas.plainFont;
    public static Font       softKeyFont = MainCanvas.boldFont;
    public static int        selectedIndex;
    /**
     * Holds the current screen id; the ids are listed in the block comment below.
     */
    public static int        screen;
    /**
     * Holds pairs pushed as screen then row, so a back press pops the row first and the screen
     * second.
     */
    public static MarkerList menuStack;
    /**
     * Set only while the name editor is open; commandAction clears it again.
     */
    public static TextBox    nameBox;
    public static String     playerName;

    /**
     * Cached {@code this} reference used by static helpers that need to
     * re-render the active menu (e.g. {@link #openScreen}).
     */
    public static OptionsScreen instance;

    /**
     * Game configuration passed to {@link GameScreen#startGame}.
     */
    public static int mode;
    public static int carClass;
    public static int laps;    // 1..9
    public static int track;  // 0..7

    /*
     Screen IDs
     0 - Main Menu
     1 - Options
     2, 3 - Game slot lists
     4 - Settings
     5 - Select Track
    */

    public OptionsScreen()
    {
        // openScreen calls instance.showMenu(), so it would throw a NullPointerException if no
        // OptionsScreen had been built yet.
        instance = this;
        arrowSprite = ResourceLoader.getImage(0);
        optionSprites = ResourceLoader.getImage(1);
    }

    /**
     * Centres a row made of an optional header, a 4px gap and the value, with 13px left on each
     * side of the value for arrows. For example, a 30px value with no header gives width 56 and x
     * 60; the value is drawn at 73, with arrows at 60 and 107.
     */
    public static final void drawOption(Graphics g, int y, String header, String value, boolean isSelected)
    {
        int x, width;

        g.setColor(0xf0e000);
        if (isSelected)
            g.setColor(0xffffff);

        int v_width = font.stringWidth(value);
        width = 26 + v_width;

        int h_width = font.stringWidth(header);
        if (h_width > 0)
            width += 4 + h_width;
        x = (176 - width) / 2;

        if (h_width > 0)
        {
            g.drawString(header, x, y, Graphics.TOP | Graphics.LEFT);
            x += 4 + h_width;
        }
        g.drawString(value, x + 13, y, Graphics.TOP | Graphics.LEFT);

        if (isSelected)
        {
            int arrowX = x, arrowY = y + 3;

            // A selected row gets 9x9 arrows, taken from source x 0 for the left one and 9 for the
            // right one, placed in the 13px gaps.
            RaceScreen.drawClipped(g, arrowSprite, arrowX, arrowY,        0, 0, 9, 9);
            RaceScreen.drawClipped(g, arrowSprite, arrowX + 17 + v_width, arrowY, 9, 0, 9, 9);

            // Puts the clip back to the whole screen after the sprite drawing, so later drawing is
            // not cut off.
            g.setClip(0, 0, 176, 208);
        }
    }

    
    /**
     * Draws the title bar over rows 0 to 20 and the soft-key bar over rows 191 to 207. The left
     * label starts at x 2 and the right label is right-aligned at x 173.
     */
    public static final void drawChrome(Graphics g)
    {
        g.setColor(0xa00000);
        g.fillRect(0, 0, 176, 21);
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString(title, 88, 1, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0x900000);
        g.fillRect(0, 191, 176, 17);
        g.setColor(0xffffff);
        g.setFont(softKeyFont);
        g.drawString(leftLabel, 2, 192, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, 173, 192, Graphics.TOP | Graphics.RIGHT);
    }


    /**
     * Called from drawScreen on every paint, so the labels and values always show the current
     * settings. A screen id outside 0 to 5 leaves an empty list with the default labels.
     */
    private static void buildMenu()
    {
        // Default player name on first use.
        if (playerName == null)
            playerName = ResourceLoader.getString(10);

        menuItems = new Vector(8);
        leftLabel = ResourceLoader.getString(48);
        rightLabel = ResourceLoader.getString(49);

        //[ Main Menu ]
        if (screen == 0)
        {
            title = ResourceLoader.getString(39);
            // With no loaded game the right soft key shows no label; on this screen handleKey only
            // resumes when hasLoadedGame is true.
            if (!GameScreen.hasLoadedGame)
                rightLabel = "";

            for (int i = 0; i < 7; i++)
                menuItems.addElement(ResourceLoader.getString(40+i));
        }

        //[ Options ]
        if (screen == 1)
        {
            title = ResourceLoader.getString(40);
            leftLabel = ResourceLoader.getString(52);

            // Placeholder rows for mode, car class and laps; they are drawn
            // separately in drawScreen.
            menuItems.addElement(null);
            menuItems.addElement(null);
            menuItems.addElement(null);
        }

        //[ Slot lists ]
        if (screen == 2 || screen == 3)
        {
            // Screen 2 uses strings 47 and 51 and screen 3 uses 41 and 53. Each of the seven rows
            // is the text that loadOrSaveGame returns for slots 0 to 6.
            int str1 = 47, str2 = 51;

            if (screen == 3)
            {
                str1 = 41;
                str2 = 53;
            }

            title = ResourceLoader.getString(str1);
            leftLabel = ResourceLoader.getString(str2);

            for (int i = 0; i < 7; i++)
                menuItems.addElement(GameScreen.loadOrSaveGame(i, false, true));
        }


        //[ Settings ]
        if (screen == 4)
        {
            title = ResourceLoader.getString(42);
            leftLabel = ResourceLoader.getString(50);

            // The music and sound rows appear only when available, so a row index is not a fixed
            // setting. The Settings branch of handleKey shifts the index to make up for this.
            if (MusicPlayer.musicAvailable)
            {
                int msg = 59;
                if (MusicPlayer.musicOn)
                    msg = 60;
                menuItems.addElement(ResourceLoader.getString(msg));
            }

            if (MusicPlayer.soundAvailable)
            {
                int msg = 61;
                if (MusicPlayer.soundOn)
                    msg = 62;
                menuItems.addElement(ResourceLoader.getString(msg));
            }

            // savedLevel is kept in 0..2 by handleKey, so this picks string 63, 64 or 65.
            menuItems.addElement(ResourceLoader.getString(63 + GameScreen.savedLevel));

            int mirrorMsg = 66;
            if (GameScreen.mirrorsEnabled)
                mirrorMsg = 67;
            menuItems.addElement(ResourceLoader.getString(mirrorMsg));

            menuItems.addElement(ResourceLoader.getString(68).concat(": ").concat(playerName));
        }

        //[ Select Track ]
        if (screen == 5)
        {
            title = ResourceLoader.getString(69);

            // Single placeholder row; the track preview is drawn in paintScreen.
            menuItems.addElement(null);
        }
    }


    /**
     * A new, empty stack means a back press from nextScreen goes straight to the resume-or-stay
     * branch.
     */
    public static final void openScreen(int nextScreen)
	{
        menuStack = new MarkerList(6);
		screen = nextScreen;
        selectedIndex = 0;
        instance.showMenu();
	}


    /**
     * OK copies the typed name; cancel keeps the old one. Either way the box is dropped and the
     * menu is shown again.
     */
    public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == nameBox && command.getCommandType() == Command.OK)
			playerName = nameBox.getString();

		nameBox = null;
		showMenu();
	}

	
	/**
	 * Key codes -7 and -6 are the soft keys, -5 is select and 53 is the '5' key. Every other key
	 * is turned into a game action.
	 */
	public final void handleKey(int keyCode)
	{
		switch (keyCode)
		{
		    //[ Right soft key (back) ]
		    case -7:
		    {
		    	// Settings are saved whenever back is pressed on Options, Settings or Select
		    	// Track.
		    	if ((screen == 1) || (screen == 4) || (screen == 5))
		    		GameScreen.loadOrSaveSettings(true);

		    	if (menuStack.count == 0)
		    	{
		           // Resume if there's a running game, otherwise stay.
		           if (GameScreen.hasLoadedGame)
		           {
		        	   GameScreen.advance();
		        	   return;
		           }
		           break;
		    	}
                // The row is popped first because handleKey pushes it after the screen.
                selectedIndex = menuStack.pop();
		        screen = menuStack.pop();
		        break;
		    }

            //[ Left soft key, select and 5 (OK action) ]
		    case -6:
		    case -5:
		    case 53:
		    {
                int s = selectedIndex;

		    	switch (screen)
                {

                    //[ Main Menu ]
                    case 0:
			    	{
                        // Items 0..2 open the options, slot list and settings screens.
                        if ((s == 0) || (s == 1) || (s == 2))
                        {
                            // The push order here, screen then row, must match the pop order in
                            // the back-key case.
                            menuStack.push(screen);
                            menuStack.push(selectedIndex);

                            selectedIndex = 0;
                            screen = 1;
                            if (s == 1)
                                screen = 3;
                            if (s == 2)
                                screen = 4;
                        }

                        if (s == 3)
                        {
                            GameScreen.setPaused(true);
                            return;
                        }

                        // Rows 0 to 2 end here with a repaint, row 6 shows the end advert, and
                        // rows 4 and 5 go on to open a TextScreen.
                        if ((s != 4) && (s != 5))
                        {
                            if (s == 6)
                            {
                                Main.showEndAd();
                                return;
                            }

                            BaseCanvas.refresh();
                            return;
                        }

                        TextScreen scr;
                        // Row 4 shows strings 44 and 88, and row 5 shows strings 45 and 87.
                        int heading = 44, text = 88;
                        if (s == 5)
                        {
                            heading = 45;
                            text = 87;
                        }
                        scr = new TextScreen(ResourceLoader.getString(heading), ResourceLoader.getString(text), ResourceLoader.getString(49));
                        scr.showMenu();
                        return;
			    	}


                    //[ Options ] — selectedIndex: 0 = mode, 1 = carClass, 2 = laps
                    case 1:
                    {
                        // The chosen options are saved before a game starts or the track list
                        // opens.
                        GameScreen.loadOrSaveSettings(true);

                    	// Mode 2 starts right away; the other modes go on to
                    	// Select Track.
                    	if (mode == 2)
                    	{
                    		// Mode 2 skips track selection and always starts with track 0.
                    		GameScreen.startGame(mode, playerName, carClass, laps, 0, true);
                    		return;
                    	}

                        menuStack.push(screen);
                        menuStack.push(selectedIndex);
                        selectedIndex = 0;
                        screen = 5;
                        BaseCanvas.refresh();
                        return;
                    }

			    	//[ Slot lists ]
			    	case 2:
			    	case 3:

                    	// The second argument is true only on screen 2, so the two lists use the
                    	// same slot index with different modes.
                    	GameScreen.loadOrSaveGame(s, screen == 2, false);
                        return;

                    //[ Settings ]
			        case 4:
		        	   // Maps the visible row to a fixed setting id: 0 music, 1 sound, 2 level, 3
		        	   // mirrors, 4 name. For example, with no music but sound available, row 0
		        	   // becomes 1 (sound) and row 1 becomes 2 (level). With neither available,
		        	   // row 0 becomes 2.
		        	   if (s >= 0)
		        		   if (!MusicPlayer.musicAvailable)
		        			   s++;
		        	   if (s >= 1)
		        		   if (!MusicPlayer.soundAvailable)
		        			   s++;

		        	   if (s == 0)
		        		   MusicPlayer.toggleMusic();
		        	   if (s == 1)		   
		        		   MusicPlayer.toggleSound();
		        	   
		        	   if (s == 2)
		        	   {
		        		   // Each press steps the level down and wraps around: 2, 1, 0, 2 and so
		        		   // on.
		        		   GameScreen.savedLevel--;

		        		   if (GameScreen.savedLevel < 0)
		        			   GameScreen.savedLevel = 2;
		        	   }

		        	   if (s == 3)
		        		   GameScreen.mirrorsEnabled = !GameScreen.mirrorsEnabled;
		        	   
		        	   if (s == 4)
		        	   {
		        		   // The name is capped at 7 characters and allows any input. commandAction
		        		   // returns to the menu.
		        		   nameBox = new TextBox(ResourceLoader.getString(84).concat(":"), playerName, 7, TextField.ANY);
		        		   nameBox.addCommand(new Command(ResourceLoader.getString(85), Command.OK, 1));
		        		   nameBox.addCommand(new Command(ResourceLoader.getString(86), Command.CANCEL, 1));
		        		   nameBox.setCommandListener(this);

		        		   Main.setScreen(nameBox);
		        		   return;
		        	   }
		        	   
		        	BaseCanvas.refresh();
		        	return;

			    	//[ Select Track ]
			    	case 5:
			    	{
						GameScreen.loadOrSaveSettings(true);
			    		GameScreen.startGame(mode, playerName, carClass, laps, track, true);
			    		return;
			    	}
			    	
			    	default:
			    		
			    		BaseCanvas.refresh();
			    		return;
                }
			}

			//[ Keystrokes ]
			default:
			{
				// translateKey turns the raw key code into a Canvas game action such as UP or
				// LEFT.
				int action = MainCanvas.instance.translateKey(keyCode);

				if (action == Canvas.UP)
				{
					selectedIndex--;

					if (selectedIndex < 0)
						selectedIndex = menuItems.size()-1;
				}

				if (action == Canvas.DOWN)
				{
					selectedIndex++;

					if (selectedIndex == menuItems.size())
						selectedIndex = 0;
				}

		        // Adjust the per-row setting on the Select Track screen and the
		        // mode/carClass/laps rows on the Options screen. `side` is -1 for
		        // left, 1 for right, 0 for "do not change".
		        int side = 0;
				// side is worked out on every screen but is only used on screens 1 and 5.
				if (action == Canvas.LEFT) side = -1;
				if (action == Canvas.RIGHT) side = 1;

		        // Side is only -1, 0 or 1, so a single wrap check per bound keeps mode and carClass
		        // in 0..2 and laps in 1..9.
		        if (screen == 1) // Options
		        {
		            switch (selectedIndex)
		            {
		                case 0: // mode
		                    mode += side;
		                    if (mode < 0) mode = 2;
		                    if (mode > 2) mode = 0;
		                    break;

		                case 1: // carClass
		                    carClass += side;
		                    if (carClass < 0) carClass = 2;
		                    if (carClass > 2) carClass = 0;
		                    break;

		                case 2: // laps (1..9)
		                    laps += side;
		                    if (laps < 1) laps = 9;
		                    if (laps > 9) laps = 1;
		                    break;
		            }
		        }

				if (screen == 5) // Select track
				{
					// The track steps by one and wraps within 0..7, so eight tracks are reachable.
					track += side;

					if (track < 0)
						track = 7;
					if (track > 7)
						track = 0;
				}
				break;
			}
		}

		// Every branch that breaks instead of returning ends here with a repaint.
		BaseCanvas.refresh();
    }

	
	/**
	 * Draws the background, then the chrome, then either a custom layout (screens 1 and 5) or the
	 * plain centred list.
	 */
	public final void drawScreen(Graphics g)
	{
		int x1;

		
		//[ Background ]
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

		for (x1 = 0; x1 <= 35; x1++)
		{
			int r, gr, b;
			
			r = 144;
			gr = 0;
			b = 64;
			// The red and blue values fade towards black across 36 columns. At x1 = 0 the colour
			// is r 144, b 64; at x1 = 35, r = 144 - (36855 >> 8) = 1 and b = 64 - (16380 >> 8) =
			// 1.
			r -= (1053 * x1) >> 8;
			b -= (468 * x1) >> 8;

			// Graphics.setColor ignores the top byte, so the alpha bits have no effect.
			int gradient = 0xff000000;
			gradient += (r << 16);
			gradient += (gr << 8);
			gradient += b;

			g.setColor(gradient);

			// Columns 0 to 13 and 28 to 35 start at y 20, and columns 14 to 27 start at y 34. With
			// 14px blocks every 28px, this forms a checkerboard.
			int checker = (x1 / 14) % 2;
			int y = 20;
			
			if (checker != 0)
				y = 34;
			
			for (; y <= 190; y += 28)
			{
				// Left and right columns mirror each other so the checker
				// pattern reads as a frame around the dark center.
				g.fillRect(x1, y, 1, 14);
				g.fillRect(175 - x1, y, 1, 14);
			}
		}

		// Rebuilt here so drawChrome and the row list use fresh labels.
		buildMenu();
		drawChrome(g);
		g.setFont(font);

		switch (screen)
		{

			case 1:

				// optionSprites is a strip of 24px frames. Shifting it left by 24 times mode puts
				// frame mode inside the 24x24 clip at x 76.
				g.setClip(76, 27, 24, 24);
				g.drawImage(optionSprites, 76 - (24 * mode), 27, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 208);

				drawOption(g, 55, "", ResourceLoader.getString(70 + mode), selectedIndex == 0);
				drawOption(g, 75, ResourceLoader.getString(73), ResourceLoader.getString(74 + carClass), selectedIndex == 1);

				g.setFont(valueFont);

				g.setColor(0xd09c9c);
				// Two extra text lines for the selected car class, from strings 77 to 79 and 80 to
				// 82.
				g.drawString(ResourceLoader.getString(77 + carClass), 88, 92, Graphics.TOP | Graphics.HCENTER);
				g.drawString(ResourceLoader.getString(80 + carClass), 88, 108, Graphics.TOP | Graphics.HCENTER);

				g.setFont(font);
				drawOption(g, 128, ResourceLoader.getString(83), String.valueOf(laps), selectedIndex == 2);

				return;


				case 5: // select

                    // Always drawn as selected, so the left and right arrows show that LEFT and
                    // RIGHT change the track.
                    drawOption(g, 38, "", ResourceLoader.getString(2+track), true);

                    // trackPatterns[track] holds start x and z, then one step byte per following
                    // point, so there are length-1 points. Each row needs at least 3 bytes because
                    // x[1] is read below.
                    short[] x = new short[RaceScreen.trackPatterns[track].length-1];
                    short[] z = new short[RaceScreen.trackPatterns[track].length-1];
                    // Adding 30 and 58 places the map's start point on the screen.
                    x[0] = (short)(30 + RaceScreen.trackPatterns[track][0]);
                    z[0] = (short)(58 + RaceScreen.trackPatterns[track][1]);

                    g.setColor(0x00e0e0);
                    
                    for (int i = 0; i < x.length; i++)
                    {
                        if (i > 0)
                        {
                            byte sg = RaceScreen.trackPatterns[track][1+i];
                            // Decodes a step byte. Bits 0 to 2 give the x size and bit 3 its sign,
                            // because (sg >> 2) & 2 is 2 when bit 3 is set, which turns m into m -
                            // 2m = -m. Bits 4 to 6 and bit 7 do the same for z. For example, 0x1B
                            // gives x -3 and z +1.
                            x[i] = (short) (x[i-1] + (sg & 7) - ((sg & 7) * ((sg >> 2) & 2)));
                            z[i] = (short) (z[i-1] + ((sg >> 4) & 7) - (((sg >> 4) & 7) * ((sg >> 6) & 2)));

                            int dx = (x[i] - x[i-1]);
                            int dy = (z[i] - z[i-1]);
                            // Fills in dots along slanted segments using 8-bit fixed point. A
                            // straight horizontal or vertical step gives samples -1, so no dots
                            // are added. For dx 3 and dy 2, samples is 1, and one dot goes at (x -
                            // 1, z - 1).
                            int samples = Math.min(Math.abs(dx), Math.abs(dy))-1;
                            for (int s = samples; s > 0; s--)
                                g.fillRect(x[i] - (((s << 8) * dx / (samples + 1)) >> 8), z[i] - (((s << 8) * dy / (samples + 1)) >> 8), 2, 2);
                        }
                        g.fillRect(x[i], z[i], 2, 2);
                    }
                    // The start arrow follows the first segment. It uses source x 18 by default,
                    // 38 when x increases, 28 when z changes and 48 when z increases. A change in
                    // z overrides the horizontal choice, and the offsets push the arrow off the
                    // start dot.
                    int arrowX = x[0] - 7, arrowY = z[0] - 4, arrowW = 10, arrowH = 10;
                    int arrowSrcX = 0, arrowSrcY = 0, arrowType = 18;
                    if ((x[1] - x[0]) > 0)
                    {
                        arrowX += 6;
                        arrowType = 38;
                    }

                    if ((z[1] - z[0]) != 0)
                    {
                        arrowX = x[0] - 4;
                        arrowY = z[0] - 7;
                        arrowType = 28;
                    }
                    if ((z[1] - z[0]) > 0)
                    {
                        arrowY += 6;
                        arrowType = 48;
                    }

                    RaceScreen.drawClipped(g, arrowSprite, arrowX, arrowY, arrowSrcX + arrowType, 0, arrowW, arrowH);

					g.setClip(0, 0, 176, 208);
					return;

		}

		// Only screens other than 1 and 5 reach this loop. Rows are spaced 18px apart from y 25,
		// and the selected row is drawn in white.
		for (int i = 0; i < menuItems.size(); i++)
		{
			g.setColor(0xf0e000);

			if (i == selectedIndex)
				g.setColor(0xffffff);

			g.drawString((String)menuItems.elementAt(i), 88, 25 + (18 * i), Graphics.TOP | Graphics.HCENTER);
		}
	}
}
