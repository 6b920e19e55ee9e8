/*
 * Runs the menu screens on a 128x116 canvas: main menu, game setup, save slots, options and a
 * pattern picker, chosen by the static screen number. Each redraw calls buildMenu to rebuild the
 * title, soft-key labels and item list from current state. It then calls drawHeader, and draws
 * either a centred list or the custom layouts of screens 1 and 5. handleKey moves the selection,
 * changes settings and switches screens, pushing screen and selection pairs onto history so the
 * back key can restore them. All state is static and shared, so TextScroller and the name TextBox
 * come back here through instance.showMenu().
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

public final class MainScreen extends BaseCanvas implements CommandListener {
  public static Font titleFont = MainCanvas.largeFont;
  public static Font itemFont = MainCanvas.plainFont;
  public static Font valueFont = MainCanvas.plainFont;
  public static Font hintFont = MainCanvas.boldFont;

  public static MainScreen instance;
  /**
   * buildMenu rebuilds this list on every draw, and handleKey wraps selected within its size, so
   * key handling uses the list from the last redraw. Screens 1 and 5 fill it with nulls that only
   * set that count.
   */
  public static Vector items;
  /**
   * Holds screen and selected pairs, pushed in that order and popped in reverse, so the back key
   * restores both.
   */
  public static MarkerList history;

  /**
   * 0 is the main menu, 1 game setup, 2 and 3 save slots, 4 options, and 5 the picker drawn from
   * RaceScreen.trackPatterns.
   */
  public static int screen;
  public static String title;
  public static String rightLabel;
  public static String leftLabel;
  public static int selected;

  public static String playerName;
  /**
   * Left and right cycle these setup values: mode and speed from 0 to 2, level from 1 to 9,
   * palette from 0 to 7.
   */
  public static int mode;
  public static int speed;
  public static int level;
  public static int palette;

  public static Image iconSheet;
  public static TextBox nameBox;


  public MainScreen() {
    instance = this;
    iconSheet = ResourceLoader.getImage(0);
    ResourceLoader.getImage(1);
  }


  /**
   * Centres an optional label, a 4 px gap and the value between two 7 px arrow icons, with the
   * value 11 px in from each outer edge. For a 30 px value and no label the total is 52, so x is
   * 38, the value starts at 49 and the right arrow at 83. Anchor 20 is TOP|LEFT.
   */
  public static final void drawRow(Graphics g, int y, String label, String value, boolean showArrows) {
    g.setColor(0xf0e000);
    if (showArrows) {
      g.setColor(0xffffff);
    }
    int valueWidth = itemFont.stringWidth(value);
    int totalWidth = valueWidth + 22;
    int labelWidth = itemFont.stringWidth(label);
    if (labelWidth > 0) {
      totalWidth += labelWidth + 4;
    }
    int x = (128 - totalWidth) / 2;
    if (labelWidth > 0) {
      g.drawString(label, x, y, 20);
      x += labelWidth + 4;
    }
    g.drawString(value, x + 11, y, 20);
    if (showArrows) {
      y += 4;
      RaceScreen.drawClipped(g, iconSheet, x, y, 0, 0, 7, 7);
      RaceScreen.drawClipped(g, iconSheet, x + valueWidth + 15, y, 7, 0, 7, 7);
      // Restores a full-screen clip after the icon draws, so later drawing on this Graphics covers
      // the whole canvas.
      g.setClip(0, 0, 128, 116);
    }
  }


  /**
   * Draws the 17 px title bar at the top and the 17 px soft-key bar at y 99 from the shared title
   * and label fields. Whichever screen set those fields last, TextScroller included, decides the
   * text.
   */
  public static final void drawHeader(Graphics g) {
    g.setColor(0xa00000);
    g.fillRect(0, 0, 128, 17);
    g.setFont(titleFont);
    g.setColor(0xffffff);
    g.drawString(title, 64, 0, 17);

    g.setColor(0x900000);
    g.fillRect(0, 99, 128, 17);
    g.setColor(0xffffff);
    g.setFont(hintFont);
    g.drawString(leftLabel, 2, 99, 20);
    // Anchor 24 is TOP|RIGHT, so the right label ends 2 px from the edge.
    g.drawString(rightLabel, 126, 99, 24);
  }


  /**
   * Sets the title, soft-key labels and items for the current screen, and screens that don't
   * override the defaults set first keep them. It runs on every drawScreen, so a toggled option or
   * a new name shows at the next refresh.
   */
  private static void buildMenu() {
    if (playerName == null) {
      playerName = ResourceLoader.getString(10);
    }

    items = new Vector(8);
    rightLabel = ResourceLoader.getString(48);
    leftLabel = ResourceLoader.getString(49);

    if (screen == 0) {
      title = ResourceLoader.getString(39);
      if (!GameScreen.hasLoadedGame) {
        // Without a loaded game the back key does nothing at the root, so its label is blanked.
        leftLabel = "";
      }
      for (int i = 0; i < 3; i++) {
        items.addElement(ResourceLoader.getString(40 + i));
      }
      items.addElement(ResourceLoader.getString(44).concat(" & ").concat(ResourceLoader.getString(45)));
      items.addElement(ResourceLoader.getString(46));
    }

    if (screen == 1) {
      title = ResourceLoader.getString(40);
      rightLabel = ResourceLoader.getString(52);
      // Three placeholder rows give up and down a count of 3; drawScreen draws these rows itself.
      for (int i = 2; i >= 0; i--) {
        items.addElement(null);
      }
    }

    if (screen == 2 || screen == 3) {
      int titleCode = 47;
      int rightLabelCode = 51;
      if (screen == 3) {
        titleCode = 41;
        rightLabelCode = 53;
      }
      title = ResourceLoader.getString(titleCode);
      rightLabel = ResourceLoader.getString(rightLabelCode);
      for (int i = 0; i < 5; i++) {
        // Each slot label comes from loadOrSaveGame with the third argument true; handleKey calls
        // it with false to act on the slot.
        items.addElement(GameScreen.loadOrSaveGame(i, false, true));
      }
    }

    if (screen == 4) {
      title = ResourceLoader.getString(42);
      rightLabel = ResourceLoader.getString(50);
      // Music and sound rows appear only when available, so later rows shift up; handleKey maps
      // positions back to fixed options.
      if (MusicPlayer.musicAvailable) {
        int code = 59;
        if (MusicPlayer.musicOn) {
          code = 60;
        }
        items.addElement(ResourceLoader.getString(code));
      }
      if (MusicPlayer.soundAvailable) {
        int code = 61;
        if (MusicPlayer.soundOn) {
          code = 62;
        }
        items.addElement(ResourceLoader.getString(code));
      }
      items.addElement(ResourceLoader.getString(63 + GameScreen.savedLevel));
      int mirrorCode = 66;
      if (GameScreen.mirrorsEnabled) {
        mirrorCode = 67;
      }
      items.addElement(ResourceLoader.getString(mirrorCode));
      items.addElement(ResourceLoader.getString(68).concat(": ").concat(playerName));
    }

    if (screen == 5) {
      title = ResourceLoader.getString(69);
      items.addElement(null);
    }
  }


  public static final void open(int target) {
    // A fresh history means back from the opened screen goes straight to the resume path, or does
    // nothing.
    history = new MarkerList(6);
    screen = target;
    selected = 0;
    instance.showMenu();
  }


  public final void commandAction(Command cmd, Displayable d) {
    // Only an OK-type command on the name box stores the name. Any other command returns with
    // the name unchanged.
    if (d == nameBox && cmd.getCommandType() == Command.OK) {
      playerName = nameBox.getString();
    }
    // nameBox is dropped whatever command arrived, and showMenu returns to the options screen,
    // which is still the current screen.
    nameBox = null;
    showMenu();
  }


  public final void handleKey(int keyCode) {
    // Codes are compared by absolute value. 20, 22 and 53 (53 is KEY_NUM5) activate the selected
    // row and 21 steps back; every other code goes through translateKey.
    int key = Math.abs(keyCode);
    switch (key) {
      case 20:
      case 22:
      case 53:
        // From here key holds the selected row index, not a key code.
        key = selected;
        switch (screen) {
          case 0:
            if (key == 0 || key == 1 || key == 2) {
              // Saves the return point before switching: row 0 opens setup, row 1 slot screen 3,
              // row 2 options.
              history.push(screen);
              history.push(selected);
              screen = 1;
              selected = 0;
              if (key == 1) {
                screen = 3;
              }
              if (key == 2) {
                screen = 4;
              }
            }
            if (key == 3) {
              (new TextScroller(ResourceLoader.getString(44).concat(" & ").concat(ResourceLoader.getString(45)),
                      ResourceLoader.getString(88).concat("\n\n").concat(ResourceLoader.getString(87)),
                      ResourceLoader.getString(49))).showMenu();
              return;
            }
            if (key == 4) {
              Main.showEndAd();
              return;
            }
            BaseCanvas.refresh();
            return;
          case 1:
            GameScreen.loadOrSaveSettings(true);
            // Mode 2 skips the picker and starts with palette 0; the other modes go to screen 5
            // first.
            if (mode == 2) {
              GameScreen.startGame(mode, playerName, speed, level, 0, true);
              return;
            }
            history.push(screen);
            history.push(selected);
            screen = 5;
            selected = 0;
            BaseCanvas.refresh();
            return;
          case 2:
          case 3:
            // The second argument is true only on screen 2; selected is the slot index from 0 to
            // 4.
            GameScreen.loadOrSaveGame(key, screen == 2, false);
            return;
          case 4:
            // Turns a list position into a fixed option number by skipping absent rows. With music
            // missing and sound present, row 0 becomes 1 (sound); with neither, row 0 becomes 2
            // (level).
            if (key >= 0 && !MusicPlayer.musicAvailable) {
              key++;
            }
            if (key >= 1 && !MusicPlayer.soundAvailable) {
              key++;
            }
            if (key == 0) {
              MusicPlayer.toggleMusic();
            }
            if (key == 1) {
              MusicPlayer.toggleSound();
            }
            if (key == 2) {
              // Steps 2, 1, 0, then wraps back to 2.
              GameScreen.savedLevel--;
              if (GameScreen.savedLevel < 0) {
                GameScreen.savedLevel = 2;
              }
            }
            if (key == 3) {
              GameScreen.mirrorsEnabled = !GameScreen.mirrorsEnabled;
            }
            if (key == 4) {
              // Limits the name to 7 characters; commandAction stores it on OK. Returns without a
              // refresh because the text box takes over the display.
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
            GameScreen.startGame(mode, playerName, speed, level, palette, true);
            return;
        }
        BaseCanvas.refresh();
        return;
      case 21:
        if (screen == 1 || screen == 4 || screen == 5) {
          // Leaving setup, options or the picker saves the settings first.
          GameScreen.loadOrSaveSettings(true);
        }
        // With an empty history, back resumes a loaded game through GameScreen.advance, or only
        // refreshes when there is none.
        if (history.count == 0) {
          if (GameScreen.hasLoadedGame) {
            GameScreen.advance();
            return;
          }
          break;
        }

        selected = history.pop();
        screen = history.pop();
        break;
      default:
        key = MainCanvas.instance.translateKey(keyCode);
        if (key == Canvas.UP) {
          selected--;
          if (selected < 0) {
            // Up from row 0 wraps to the last row and down past the last row wraps to 0; with 3
            // items, repeated up goes 0, 2, 1, 0.
            selected = items.size() - 1;
          }
        }
        if (key == Canvas.DOWN) {
          selected++;
          if (selected == items.size()) {
            selected = 0;
          }
        }
        // Left gives -1, right 1 and any other key 0, so up and down leave the values below
        // unchanged.
        int direction = 0;
        if (key == Canvas.LEFT) {
          direction = -1;
        }
        if (key == Canvas.RIGHT) {
          direction = 1;
        }
        if (screen == 1) {
          // On setup the selected row picks which value left and right change; each value wraps at
          // its ends.
          switch (selected) {
            case 0:
              mode += direction;
              if (mode < 0) {
                mode = 2;
              }
              if (mode > 2) {
                mode = 0;
              }
              break;
            case 1:
              speed += direction;
              if (speed < 0) {
                speed = 2;
              }
              if (speed > 2) {
                speed = 0;
              }
              break;
            case 2:
              level += direction;
              if (level < 1) {
                level = 9;
              }
              if (level > 9) {
                level = 1;
              }
          }
        }
        if (screen == 5) {
          palette += direction;
          if (palette < 0) {
            palette = 7;
          }
          if (palette > 7) {
            palette = 0;
          }
        }
        break;
    }
    BaseCanvas.refresh();
  }


  public final void drawScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 128, 116);

    // Gradient stripes along the left and right edges
    for (int col = 0; col <= 25; col++) {
      int t = (col - 0);
      // t runs from 0 to 25, fading red from 144 to 1 and blue from 64 to 1 with no green: at t =
      // 25, 1474*25>>8 is 143 and 655*25>>8 is 63.
      g.setColor((144 - (1474 * t >> 8)) << 16 | (0 - (0 * t >> 8)) << 8 | (64 - (655 * t >> 8)));
      int y = 16;
      // Groups of 10 columns alternate between starting rows 16 and 26, so the 10 px segments
      // every 20 px form a checker, mirrored onto the right edge at 127 - col.
      if ((col - 0) / 10 % 2 != 0) {
        y = 26;
      }
      for (; y <= 98; y += 20) {
        g.fillRect(col, y, 1, 10);
        g.fillRect(127 - col, y, 1, 10);
      }
    }

    // Built before the header so the header and the list use this screen's title, labels and
    // items.
    buildMenu();
    drawHeader(g);

    g.setFont(itemFont);
    int i;
    switch (screen) {
      case 1:
        // Mode, speed and level rows sit at y 18, 34 and 82, and the two speed texts at 50 and 66
        // fill the gap without arrows.
        drawRow(g, 18, "", ResourceLoader.getString(70 + mode), selected == 0);
        drawRow(g, 34, ResourceLoader.getString(73), ResourceLoader.getString(74 + speed), selected == 1);
        g.setFont(valueFont);
        g.setColor(0xd09c9c);
        g.drawString(ResourceLoader.getString(77 + speed), 64, 50, 17);
        g.drawString(ResourceLoader.getString(80 + speed), 64, 34 + 32, 17);
        g.setFont(itemFont);
        drawRow(g, 82, ResourceLoader.getString(83), String.valueOf(level), selected == 2);
        return;
      case 5:
        // The name always shows arrows, since left and right are the only inputs that change it.
        drawRow(g, 20, "", ResourceLoader.getString(2 + palette), true);
        // Decode the packed path: each byte holds a signed x step (low nibble) and y step (high nibble)
        short[] pointX = new short[RaceScreen.trackPatterns[palette].length - 1];
        short[] pointY = new short[RaceScreen.trackPatterns[palette].length - 1];
        // The first two bytes give the start offset from (26, 38) and each later byte gives one
        // step, so an n-byte pattern makes n - 1 points. For example, byte 0x0B adds -3 to x and 0
        // to y.
        pointX[0] = (short) (26 + RaceScreen.trackPatterns[palette][0]);
        pointY[0] = (short) (38 + RaceScreen.trackPatterns[palette][1]);
        g.setColor(0x00e0e0);
        for (i = 0; i < pointX.length; i++) {
          if (i > 0) {
            byte move = RaceScreen.trackPatterns[palette][1 + i];
            pointX[i] = (short) (pointX[i - 1] + (move & 0x7) - ((move & 0x7) * (move >> 2 & 0x2)));
            pointY[i] = (short) (pointY[i - 1] + (move >> 4 & 0x7) - ((move >> 4 & 0x7) * (move >> 6 & 0x2)));
            int moveX = (pointX[i] - pointX[i - 1]);
            int moveY = (pointY[i] - pointY[i - 1]);
            // Dots are filled in only between diagonal steps, because a straight step has a zero
            // component and so steps is 0. For a step of 3 in x and 6 in y, steps is 3 and the
            // 8-bit fixed-point offsets give dots 2 and 4 back, then 1 and 2 back.
            int steps = Math.min(Math.abs(moveX), Math.abs(moveY));
            for (int j = steps - 1; j > 0; j--) {
              g.fillRect(pointX[i] - ((j << 8) * moveX / steps >> 8), pointY[i] - ((j << 8) * moveY / steps >> 8), 2, 2);
            }
          }
          g.fillRect(pointX[i], pointY[i], 2, 2);
        }
        int frameX = pointX[0] - 5;
        int frameY = pointY[0] - 3;

        // The 8x8 start marker's source x in iconSheet follows the first step: 14 for left or
        // none, 30 for right, 22 for up, 38 for down, with a vertical step taking precedence. This
        // reads pointX[1], so each pattern needs at least three bytes.
        int icon = 14;
        if (pointX[1] - pointX[0] > 0) {
          frameX += 4;
          icon = 30;
        }
        if (pointY[1] - pointY[0] != 0) {
          frameX = pointX[0] - 3;
          frameY = pointY[0] - 5;
          icon = 22;
        }
        if (pointY[1] - pointY[0] > 0) {
          frameY += 4;
          icon = 38;
        }
        RaceScreen.drawClipped(g, iconSheet, frameX, frameY, icon, 0, 8, 8);
        g.setClip(0, 0, 128, 116);
        return;
    }
    // Screens 0, 2, 3 and 4 draw their items as a centred list 16 px apart from y 18, with the
    // selected item in white.
    for (i = 0; i < items.size(); i++) {
      g.setColor(0xf0e000);
      if (i == selected) {
        g.setColor(0xffffff);
      }
      g.drawString((String) items.elementAt(i), 64, 18 + i * 16, 17);
    }
  }
}
