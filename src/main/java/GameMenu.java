/*
 * Draws and drives a set of menu pages on a 208 by 208 canvas: a main list, a new-game page with
 * mode, speed and size, two seven-slot lists, a settings list and a track-shape preview.
 * screenState picks the page, and drawScreen calls buildItems on every paint to rebuild the items,
 * the title and the soft-key captions before drawing the page body. handleKey changes the shared
 * static state and asks for a repaint through BaseCanvas.refresh. Entering a sub-page pushes
 * screenState and selectedIndex onto stack, and the back key pops them in reverse order. The
 * constructor must run before enterScreen, which calls through instance.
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

public final class GameMenu extends BaseCanvas implements CommandListener
{		
    public static GameMenu instance;
    
    /**
     * screenState is the page: 0 main list, 1 new-game options, 2 and 3 the slot lists, 4
     * settings, 5 shape preview. selectedIndex is the highlighted row and is reset to 0 whenever a
     * page is entered.
     */
    public static int screenState, selectedIndex;
    /**
     * Rebuilt by buildItems on every paint, and its size bounds the UP and DOWN wrap-around, so
     * pages that draw their own rows still add null placeholders.
     */
    public static Vector items;
        
    /**
     * Holds pairs pushed as screenState and then selectedIndex, which handleKey pops in the
     * opposite order on back.
     */
    public static MarkerList stack;
    
    public static Image cursorImage, iconImage;
    /**
     * These copy MainCanvas's font fields when GameMenu is initialized, so those fields must
     * already be set by then, and later changes there are not seen here.
     */
    public static Font defaultFont = MainCanvas.plainFont, titleFont = MainCanvas.largeFont, smallFont = MainCanvas.boldFont, valueFont = MainCanvas.plainFont;
    
    /**
     * Choices from the new-game and shape pages, kept in the ranges handleKey enforces and passed
     * on to GameScreen.startGame.
     */
    public static int mode, speedIndex, sizeValue, shapeIndex;
    
    /**
     * leftLabel and rightLabel are the soft-key captions that drawChrome draws, and playerName
     * defaults to string 10 the first time buildItems runs.
     */
    public static String leftLabel, rightLabel, titleText, playerName;
    
    /**
     * Non-null only while the name editor is shown; commandAction compares against it and then
     * clears it.
     */
    public static TextBox nameBox;
    
    public GameMenu()
    {        
        instance = this;
        
        cursorImage = ResourceLoader.getImage(0);
        iconImage = ResourceLoader.getImage(1);
    }     

    /**
     * buildItems must run before drawChrome because it sets titleText and both captions.
     */
    public final void drawScreen(Graphics g) 
    {        
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        
        // striped colour gradient along the left and right edges
        for (int i = 0; i <= 35; i++)
        {
            // Red falls from 144 and blue from 64 as i grows, with no green. At i 0 the colour is
            // 0x900040, and at i 35 red is 144 - (36855 >> 8) = 1 and blue is 64 - (16380 >> 8) =
            // 1, so the stripes fade toward black nearer the middle.
            g.setColor((144 - (1053 * (i - 0) >> 8)) << 16 | (0 - (0 * (i - 0) >> 8)) << 8 | 64 - (468 * (i - 0) >> 8));
            
            int indent = 23, separation = 14;
            // Columns 14 to 27 start their stripes 14 pixels lower than columns 0 to 13 and 28 to
            // 35, so neighbouring bands alternate like a checkerboard.
            if ((i - 0) / separation % 2 != 0)
                indent += separation;
            
            // Stripes are 14 high with 14-pixel gaps: from 23 they start at 23, 51, ..., 163, and
            // from 37 the last one starts at 177.
            for (; indent <= 187; indent += separation * 2)
            {                    
                g.fillRect(i, indent, 1, separation);
                g.fillRect(207 - i, indent, 1, separation);
            }
        }
        
        buildItems();
        drawChrome(g);
        
        int x, y;    
        
        g.setFont(defaultFont);
        
        switch (screenState)
        {            
            case 1:
                
            	// The 24 by 24 clip window shows one 24 pixel wide frame of iconImage, chosen by
            	// mode (0 to 2).
            	g.setClip(92, 30, 24, 24);
            	g.drawImage(iconImage, 92 - 24 * mode, 30, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, 208, 208);
                
                // Row 0 shows the mode name with no label; strings 70 to 72 match modes 0 to 2.
                drawOptionRow(g, 58, "", ResourceLoader.getString(70 + mode), selectedIndex == 0);
                drawOptionRow(g, 79, ResourceLoader.getString(73), ResourceLoader.getString(74 + speedIndex), selectedIndex == 1);
                
                g.setFont(valueFont);
                g.setColor(0xd09c9c);
                // Two description lines for the current speed come from strings 77 to 79 and 80 to
                // 82.
                g.drawString(ResourceLoader.getString(77 + speedIndex), 104, 97, Graphics.HCENTER | Graphics.TOP);
                g.drawString(ResourceLoader.getString(80 + speedIndex), 104, 114, Graphics.HCENTER | Graphics.TOP);
                    
                g.setFont(defaultFont);
                
                drawOptionRow(g, 135, ResourceLoader.getString(83), String.valueOf(sizeValue), selectedIndex == 2);
            break;
            
            case 5:
                
                // The shape name is always drawn highlighted, since this page has only one row.
                drawOptionRow(g, 42, "", ResourceLoader.getString(2 + shapeIndex), true);    
                // Entries 0 and 1 of a shape's data are start offsets and each later entry is a
                // step code, so a shape with n entries gives n - 1 points; xPos[1] is read below,
                // so a shape needs at least three entries.
                short[] xPos = new short[RoadRacer.trackData[shapeIndex].length - 1], yPos = new short[RoadRacer.trackData[shapeIndex].length - 1];
                xPos[0] = (short) (46 + RoadRacer.trackData[shapeIndex][0]);
                yPos[0] = (short) (63 + RoadRacer.trackData[shapeIndex][1]);                
                g.setColor(0x00e0e0);
                
                for (int i = 0; i < xPos.length; i++)
                {
                    if (i > 0)
                    {
                        int code = RoadRacer.trackData[shapeIndex][1 + i];                   
                        
                        // Bits 0 to 2 give the x step size and bit 3 makes it negative, because
                        // (code >> 2) & 2 is 2 when bit 3 is set, which turns m - m * 2 into -m.
                        // Bits 4 to 6 and bit 7 do the same for y. For code 0x1B the step is x -3,
                        // y +1.
                        xPos[i] = (short) (xPos[i - 1] + (code & 7) - (code & 7) * ((code >> 2) & 2));
                        yPos[i] = (short) (yPos[i - 1] + ((code >> 4) & 7) - ((code >> 4) & 7) * ((code >> 6) & 2));
                        
                        int horizontal = xPos[i] - xPos[i - 1], vertical = yPos[i] - yPos[i - 1];
                        
                        // Dots between two points are filled in only when a step moves on both
                        // axes. A step of (3, 3) gives steps 3, and j runs 2 then 1, placing dots
                        // (768 * 2 / 3) >> 8 = 2 and then 1 pixels back from the new point. A
                        // straight step gives steps 0 and draws no extra dots.
                        int steps = Math.min(Math.abs(horizontal), Math.abs(vertical));
                        for (int j = steps - 1; 1 <= j; j--)
                        	g.fillRect(xPos[i] - ((horizontal << 8) * j / steps >> 8), yPos[i] - ((vertical << 8) * j / steps >> 8), 2, 2);
                    }
                    
                    g.fillRect(xPos[i], yPos[i], 2, 2);
                }
                
                // The start marker's position and frame follow the direction of the first step:
                // leftward keeps frame 18, rightward uses 38, any vertical move switches to 28
                // with the x and y offsets swapped, and downward uses 48. Each later check
                // overrides the ones before it.
                x = xPos[0] - 7;
                y = yPos[0] - 4; 
                int frame = 18;
                                   
                if (xPos[1] - xPos[0] > 0)
                {
                    x = xPos[0] + 6 - 7;
                    frame = 38;
                }
                                   
                if (yPos[1] - yPos[0] != 0)
                {
                    x = xPos[0] - 4;
                    y = yPos[0] - 7;
                    frame = 28;
                }
                                   
                if (yPos[1] - yPos[0] > 0)
                {
                    y = yPos[0] + 6 - 7;
                    frame = 48;
                }
                
                RoadRacer.drawClipped(g, cursorImage, x, y, frame, 0, 10, 10);
                // Restores the full-screen clip after the marker is drawn.
                g.setClip(0, 0, 208, 208);
                
            break;
            default:
                
                // Pages 0, 2, 3 and 4 land here: items are centred in 19-pixel rows from y 28,
                // with the selected row in white.
                for (int i = 0; i < items.size(); i++)
                {                    
                    g.setColor(0xf0e000);
                    
                    if (i == selectedIndex)
                        g.setColor(0xffffff);
                    
                    g.drawString((String) items.elementAt(i), 104, 28 + 19 * i, Graphics.HCENTER | Graphics.TOP);
                }
            break;                
        }
    }
    
    /**
     * A new MarkerList(6) discards any back history, so back from the entered page takes the
     * empty-stack path in handleKey.
     */
    public static final void enterScreen(int state)
    {
        stack = new MarkerList(6);
        
        screenState = state;
        selectedIndex = 0;
        
        instance.showMenu();
    }
        
    private static void buildItems()
    {            
        // Set only when null, so a name entered through the text box survives later rebuilds.
        if (playerName == null)
            playerName = ResourceLoader.getString(10);
        
        items = new Vector(8);
        
        leftLabel = ResourceLoader.getString(48);
        rightLabel = ResourceLoader.getString(49);
        
        if (screenState == 0)
        {
            titleText = ResourceLoader.getString(39);
            
            // Hides the right caption when no game is loaded, matching handleKey, where back with
            // an empty stack does nothing unless a game is loaded.
            if (!GameScreen.hasLoadedGame)
                rightLabel = "";
            
            for (int i = 0; i < 7; i++)
                items.addElement(ResourceLoader.getString(40 + i));
        }
        
        if (screenState == 1)
        {
            titleText = ResourceLoader.getString(40);
            leftLabel = ResourceLoader.getString(52);
            
            // The three null entries only give this page three selectable rows for UP and DOWN;
            // drawScreen draws these rows itself and never reads the entries.
            for (int i = 2; i >= 0; i--)
                items.addElement(null);
        }
               
        if (screenState == 2 || screenState == 3)
        {
            int titleLabel = 47, okLabel = 51;
            
            if (screenState == 3)
            {
                titleLabel = 41;
                okLabel = 53;
            }
            
            titleText = ResourceLoader.getString(titleLabel);
            leftLabel = ResourceLoader.getString(okLabel);
            
            // Each slot is labelled with the result of GameScreen.loadOrSaveGame called with true
            // as its last argument; selecting a slot calls it again with false.
            for (int i = 0; i < 7; i++)
                items.addElement(GameScreen.loadOrSaveGame(i, false, true));
        }
        
        if (screenState == 4)
        {
            titleText = ResourceLoader.getString(42);
            leftLabel = ResourceLoader.getString(50);
            
            // The music and sound rows are added only when available, so row numbers here shift,
            // and handleKey adds the missing rows back onto selectedIndex before acting.
            if (MusicPlayer.musicAvailable)
            {
                int value = 59;
                
                if (MusicPlayer.musicOn)
                    value = 60;
                
                items.addElement(ResourceLoader.getString(value));
            }
            
            if (MusicPlayer.soundAvailable)
            {
                int value = 61;
                
                if (MusicPlayer.soundOn)
                    value = 62;
                
                items.addElement(ResourceLoader.getString(value));
            }
            
            // handleKey keeps savedLevel between 0 and 2, which gives strings 63 to 65.
            items.addElement(ResourceLoader.getString(63 + GameScreen.savedLevel));
            items.addElement(ResourceLoader.getString(GameScreen.mirrorsEnabled ? 67 : 66));            
            items.addElement(ResourceLoader.getString(68).concat(": ").concat(playerName));
        }
        
        if (screenState == 5)
        {
            titleText = ResourceLoader.getString(69);
            // A single placeholder keeps selectedIndex at 0 on this page, since UP and DOWN wrap
            // within one row.
            items.addElement(null);
        }
    }
    
    /**
     * Every path that does not return ends in BaseCanvas.refresh, and the repaint rebuilds items
     * from the changed state.
     */
    public final void handleKey(int keyCode)
    {
        switch (keyCode)
        {            
            case -7: // right soft key: go back
                
                // Settings are saved whenever these pages are left with back, so their choices
                // persist even without pressing select.
                if (screenState == 1 || screenState == 4 || screenState == 5)
                    GameScreen.loadOrSaveSettings(true);
                
                // With an empty stack, back only acts when a game is loaded, handing control to
                // GameScreen.advance; otherwise the page stays and is repainted.
                if (stack.count == 0)
                {
                    if (GameScreen.hasLoadedGame)
                    {
                        GameScreen.advance();
                        return;
                    }
                    
                    break;
                }
                
                // Pops in the reverse of the push order, restoring the parent page and the row
                // that opened the child.
                selectedIndex = stack.pop();
                screenState = stack.pop();
            break;
            
            case -6: case -5: case Canvas.KEY_NUM5: // left soft key, fire or 5: select
            {
                int key = selectedIndex;
                       
                switch (screenState)
                {
                    case 0:
                        
                        // Rows 0, 1 and 2 open pages 1, 3 and 4 after saving the current page and
                        // row; the checks for rows 3 to 6 below then fail, and the code falls
                        // through to the refresh.
                        if (key == 0 || key == 1 || key == 2)
                        {
                            stack.push(screenState);
                            stack.push(selectedIndex);
                            
                            selectedIndex = 0;
                            
                            screenState = 1;
                            
                            if (key == 1)
                                screenState = 3;
                            
                            if (key == 2)
                                screenState = 4;
                        }
                        
                        if (key == 3)
                        {
                            GameScreen.setPaused(true);
                            return;
                        }
                        
                        if (key == 4 || key == 5)                    
                        {
                            // Row 4 uses title string 44 with text 88, and row 5 uses 45 with 87;
                            // string 49 is the help page's caption.
                            int title = 44, text = 88;                            
                            
                            if (key == 5)
                            {
                                title = 45;
                                text = 87;
                            }
                            
                            HelpScreen ss = new HelpScreen(ResourceLoader.getString(title), ResourceLoader.getString(text), ResourceLoader.getString(49));
                            ss.showMenu();
                            return;
                        }
                        
                        if (key == 6)
                        {
                            Main.showEndAd();
                            return;
                        }
                        
                        BaseCanvas.refresh();
                        return;
                    
                    case 1:
                        
                        GameScreen.loadOrSaveSettings(true);
                        
                        // Mode 2 starts at once with shape 0 and skips the shape page.
                        if (mode == 2)
                        {
                            GameScreen.startGame(mode, playerName, speedIndex, sizeValue, 0, true);
                            return;
                        }
                        
                        stack.push(screenState);
                        stack.push(selectedIndex);
                        
                        selectedIndex = 0;
                        
                        screenState = 5;
                        
                        BaseCanvas.refresh();
                        return;
                    
                    case 2: case 3: 
                        
                        // The second argument is true only on page 2, so the two slot pages share
                        // this call and differ only by that flag.
                        GameScreen.loadOrSaveGame(key, screenState == 2, false);
                        return;
                        
                    case 4:
                        
                        // skip indices of options that are not shown
                        if (key >= 0 && !MusicPlayer.musicAvailable)
                            key++;
                        
                        if (key >= 1 && !MusicPlayer.soundAvailable)
                            key++;
                        
                        if (key == 0)
                            MusicPlayer.toggleMusic();
                        
                        if (key == 1)
                            MusicPlayer.toggleSound();
                        
                        if (key == 2)
                        {
                            // The level steps down through 2, 1 and 0, then wraps back to 2.
                            GameScreen.savedLevel--;
                            
                            if (GameScreen.savedLevel < 0)
                                GameScreen.savedLevel = 2;
                        }
                        
                        if (key == 3)
                            GameScreen.mirrorsEnabled = !GameScreen.mirrorsEnabled;
                        
                        if (key == 4)
                        {                            
                            // The box holds at most 7 characters and starts with the current name;
                            // this canvas listens to its commands, and commandAction brings the
                            // menu back.
                            nameBox = new TextBox(ResourceLoader.getString(84).concat(":"), playerName, 7, TextField.ANY);
                            nameBox.addCommand(new Command(ResourceLoader.getString(85), Command.OK, 1));
                            nameBox.addCommand(new Command(ResourceLoader.getString(86), Command.CANCEL, 1));
                            nameBox.setCommandListener(this);
                            Main.setScreen(nameBox);
                            return;
                        }
                        
                        BaseCanvas.refresh();
                        return;
                
                    case 5:
                        
                        GameScreen.loadOrSaveSettings(true);
                        GameScreen.startGame(mode, playerName, speedIndex, sizeValue, shapeIndex, true);
                        return;
                    
                    default:
                        
                        BaseCanvas.refresh();
                        return;
                }
            }
            
            default:
            {
                int action;        
                
                // translateKey turns the raw code into a game action. UP and DOWN wrap over
                // items.size(), so on a three-row page UP goes 0, 2, 1, 0.
                if ((action = MainCanvas.instance.translateKey(keyCode)) == Canvas.UP)
                {
                    selectedIndex--;
                    
                    if (selectedIndex < 0)
                        selectedIndex = items.size() - 1;
                }
                
                if (action == Canvas.DOWN)
                {
                    selectedIndex++;
                    
                    if (selectedIndex == items.size())
                        selectedIndex = 0;
                }
                
                int delta = 0;
                
                if (action == Canvas.LEFT)
                    delta = -1;
                
                if (action == Canvas.RIGHT)
                    delta = 1;
                
                // LEFT and RIGHT step the value of the selected row with wrap-around. Mode
                // and speed run 0 to 2, size runs 1 to 9 and shape runs 0 to 7. These ranges keep
                // the string and frame indices used in render in range.
                if (screenState == 1)
                {
                    switch (selectedIndex)
                    {
                        case 0:
                            mode += delta;
                            
                            if (mode < 0)
                                mode = 2;
                            
                            if (mode > 2)
                                mode = 0;
                        break;
                            
                        case 1: 
                            speedIndex += delta;
                            
                            if (speedIndex < 0)
                                speedIndex = 2;
                            
                            if (speedIndex > 2)
                                speedIndex = 0;
                        break;
                            
                        case 2: 
                            sizeValue += delta;
                            
                            if (sizeValue < 1)
                                sizeValue = 9;
                            
                            if (sizeValue > 9)
                                sizeValue = 1;
                        break;
                    }            
                }
                
                if (screenState == 5)
                {
                    shapeIndex += delta;
                    
                    if (shapeIndex < 0)
                        shapeIndex = 7;
                    
                    if (shapeIndex > 7)
                        shapeIndex = 0;
                }
            }
            break;
        }

        BaseCanvas.refresh();
    }
    
    public final void commandAction(Command command, Displayable displayable)
    {
        // Only OK on the current name box stores the text; cancel just returns to the menu.
        if (displayable == nameBox && command.getCommandType() == Command.OK)
            playerName = nameBox.getString();
        
        nameBox = null;
        
        showMenu();
    }  
    
    /**
     * Centres an optional label, the value and its arrows on row y. The value gets 13 pixels on
     * each side for the arrows, and a label adds its width plus a 4-pixel gap. For a value 30 wide
     * with no label the row is 56 wide, so x is 76, the value starts at 89, the left arrow at 76
     * and the right arrow at 76 + 30 + 13 + 4 = 123.
     */
    public static final void drawOptionRow(Graphics g, int y, String label, String value, boolean selected)
	{
		g.setColor(0xf0e000);
		
		if (selected)
			g.setColor(0xffffff);
		
		int totalWidth, width, labelWidth, offsetSize = 13;
		
		totalWidth = (width = defaultFont.stringWidth(value)) + offsetSize * 2;
		
		if ((labelWidth = defaultFont.stringWidth(label)) > 0)
			totalWidth += labelWidth + 4;
		
		int x = (208 - totalWidth) / 2;
		
		if (labelWidth > 0)
		{
			g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);			
			x += labelWidth + 4;
		}		
		
		g.drawString(value, x + offsetSize, y, Graphics.LEFT | Graphics.TOP);
		
		if (selected)
		{
			int buttonHeight = 9, buttonWidth = 9, ylb = y + 3, gap = 4;
            
            // The two 9 by 9 arrows sit 3 pixels below the text top, with 0 passed as the fourth
            // argument for the left arrow and 9 for the right.
            RoadRacer.drawClipped(g, cursorImage, 
            		x, ylb, 0, 0, buttonWidth, buttonHeight);
            
            RoadRacer.drawClipped(g, cursorImage,
            		x + width + offsetSize + gap, ylb, buttonWidth, 0, buttonWidth, buttonHeight);
            
			g.setClip(0, 0, 208, 208);
		}
	}    
    
    /**
     * Draws a 24-pixel title bar and a 20-pixel soft-key bar starting at y 188, with the left
     * caption at x 2 and the right one right-aligned at x 205; buildItems must already have set
     * the title and both captions.
     */
    public static final void drawChrome(Graphics g)
    {
        g.setColor(0xa00000);
        g.fillRect(0, 0, 208, 24);
        
        g.setFont(titleFont);
        g.setColor(0xffffff);
        
        g.drawString(titleText, 104, 1, Graphics.HCENTER | Graphics.TOP);
        
        g.setColor(0x900000);
        
        int softPartHeight = 20;
        
        g.fillRect(0, 208 - softPartHeight, 208, softPartHeight);
        g.setColor(0xffffff);
        
        g.setFont(smallFont);
        
        int softLabelY = 208 - softPartHeight + 1;
        
        g.drawString(leftLabel, 2, softLabelY, Graphics.LEFT | Graphics.TOP);
        g.drawString(rightLabel, 205, softLabelY, Graphics.RIGHT | Graphics.TOP);
    }
}
