/*
 * Runs a pseudo-3D racing view: a game thread steps a countdown-and-race state machine, moves the
 * cars and asks for repaints, while the paint path projects a curving road, roadside signs, rival
 * cars, a minimap, a rear-view mirror and the dashboard HUD from the player's track position.
 * Track tables are read once in the constructor, and loadTrack must run for a track before
 * anything reads segmentCurves, the minimap tables or skyGradient; startRace does this and then
 * builds the cloud sky. Almost all state is static and shared by the thread loop and painting,
 * with positions in track units of 2560 per segment and many values in 8-bit or 16-bit fixed
 * point. Key handlers only set steering and throttle flags, which updateCars consumes once per
 * frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor loads every shared image and table that loadTrack, startRace and the drawing
 * code read, so an instance must be built before any race is set up.
 */
public final class RaceScreen extends BaseCanvas implements Runnable {
    public static byte[][] trackPatterns;
    /**
     * Curvature per track, packed two segments per byte with the lower nibble first; loadTrack
     * decodes it into segmentCurves.
     */
    public static byte[][] trackCurves;
    /**
     * Minimap path per track: start x and y in the first two bytes, then 4-bit x/y steps packed
     * two per byte.
     */
    public static byte[][] trackPaths;
    /**
     * Segment count of each track; one segment spans 2560 position units.
     */
    public static short[] trackLengths;
    /**
     * Which curve sign is on screen: 1 or -1 for a medium curve, 2 or -2 for a sharp one, with the
     * sign taken from the curve direction.
     */
    public static int curveWarning;
    public static final byte[] signHeights;
    public static final byte[] signWidths;
    /**
     * Indexed by the low three bits of a packed curve nibble, giving the signed curvature
     * magnitude of a segment.
     */
    public static final byte[] curveAngles = {0, 10, 15, 20, 30, 45, 60, 90};
    public static Image backdropImage;
    public static Image[] signImages;
    /**
     * Signed curvature of each segment of the loaded track, followed by a copy of the first eight
     * segments, so look-ahead past the last segment reads the start of the lap without a modulo.
     */
    public static byte[] segmentCurves;
    /**
     * For each of the eight scales (0 is nearest and largest), the widths of the straight,
     * slight-turn and strong-turn car frames.
     */
    public static final byte[][] carFrameWidths;
    public static final byte[] carHeights;
    /**
     * Slope magnitudes above which render switches a car to the slight (over 54) or strong (over
     * 114) turn frame.
     */
    public static final byte[] carTurnThresholds;
    public static final byte[] carWidths;
    /**
     * x position of each of the five car frames within one scale's sprite strip, filled by the
     * constructor.
     */
    public static short[][] carFrameOffsets;
    public static Image[] carImages;
    public static Car[] cars;
    public static Image dashboardImage;
    /**
     * Milliseconds spent in the current raceState; reset to 0 at the end of any frame in which
     * stateChanged was set.
     */
    public static int stateTimer;
    /**
     * Per road row, whether the curb is drawn red; only rows on curved segments that fall on a
     * stripe band are red.
     */
    public static boolean[] rowCurbRed;
    /**
     * Dashboard lights blink: true for the first 64 units of each 256 units of distance, or when a
     * 256 boundary was crossed this frame.
     */
    public static boolean lightsVisible;
    /**
     * Length of the last frame in milliseconds, clamped to 300 by run.
     */
    public static int frameMillis;
    /**
     * Last frame length as a 16.16 fraction of a second, e.g. 50 ms gives 3276.
     */
    public static int frameDelta;
    public static final int[] groundColors = {-15552480, -12546048, -1915488, -13078472, -5598347, -8355840, -3092272,
            -12550016};
    /**
     * Held throttle direction, 1 or -1, cleared when the key is released.
     */
    public static int throttleKey;
    /**
     * Latched throttle press that survives a release within the same frame; updateCars clears it
     * after use.
     */
    public static int throttlePressed;
    public static int groundColor;
    public static final byte[] wheelHeights;
    public static final byte[] wheelWidths;
    public static final byte[] wheelX;
    public static final byte[] steerThresholds;
    public static Image[] wheelImages;
    /**
     * Laps in the race; forced to 1 in mode 1.
     */
    public static int lapCount;
    /**
     * Held steering direction, 1 or -1, cleared when the key is released.
     */
    public static int steerKey;
    /**
     * Latched steering press, cleared by updateCars after each frame's input is applied.
     */
    public static int steerPressed;
    public static final byte[] miniCarHeights;
    public static final byte[] miniCarWidths;
    public static Image minimapImage;
    /**
     * Minimap x per track point, three points per segment, already shifted by 1 to leave room for
     * the border.
     */
    public static byte[] mapX;
    /**
     * Minimap y per track point, shifted by 1 like mapX.
     */
    public static byte[] mapY;
    public static Font messageFont;
    public static Image mirrorImage;
    /**
     * x position of each mini-car scale within miniCarImage; each colour occupies a 22-pixel band
     * below the previous one.
     */
    public static short[] miniCarOffsets;
    public static Image miniCarImage;
    public static Graphics mirrorGraphics;
    /**
     * Palette entry 32 of the cloud gradient, used to fill the mirror's sky.
     */
    public static int mirrorSkyColor;
    public static int segmentCount;
    public static int mapPointCount;
    /**
     * Player distance at the previous updateEffects call; frame-to-frame distance deltas drive
     * shake chance and light blinking.
     */
    public static int lastDistance;
    public static Car player;
    /**
     * The loop in run continues only while this still refers to the thread running it; stopThread
     * clears it to end the loop.
     */
    private static volatile Thread thread;
    public static int gameMode;
    private static Random random;
    /**
     * Per track: start red, green, blue and end red, green, blue for the 64-step cloud palette.
     */
    public static final short[][] skyGradients = {{0, 97, 240, 240, 240, 240}, {64, 64, 224, 240, 240, 240},
            {48, 96, 192, 224, 224, 224}, {32, 64, 96, 224, 224, 224}, {52, 29, 118, 240, 240, 240},
            {64, 64, 80, 224, 224, 224}, {100, 40, 240, 240, 240, 240}, {0, 96, 160, 240, 240, 240}};
    /**
     * Per road row, whether the row lies on a stripe band (bands alternate every 256 track units).
     */
    public static boolean[] rowStripe;
    /**
     * Per road row: -1 for no finish-line checks, otherwise 0 or 1 choosing which checker phase
     * starts the row.
     */
    public static byte[] rowFinishPattern;
    /**
     * Sine values scaled by 256: 180 fine entries followed by 45 coarse ones, read by sin.
     */
    private static short[] sineTable;
    /**
     * The 176 by 104 sky pixels that renderSky fills and render blits each frame.
     */
    public static int[] skyBuffer;
    /**
     * Per sky row, the texture column offsets for the left half of the screen; the right half
     * reuses them mirrored.
     */
    public static byte[][] skyColumns;
    /**
     * Per sky row, a depth value added to cloudScroll to pick the texture row, growing steeply
     * toward row 103.
     */
    public static int[] skyRowDepth;
    public static short[] skyGradient;
    /**
     * 128 rows of 256 pixels, where columns 128 to 255 repeat columns 0 to 127 so renderSky can
     * index up to 254 without wrapping.
     */
    public static int[][] cloudTexture;
    /**
     * Working height map for generateClouds, values 0 to 63 with -1 meaning not yet set; released
     * after the texture is built.
     */
    public static byte[][] plasma;
    /**
     * Sky scroll in 8.8 texture rows, wrapping at 32768 (128 rows).
     */
    public static int cloudScroll;
    /**
     * Race phase: 0 waiting, 1 and 2 countdown, 3 start, 4 racing, 5 finished and slowing, 6
     * stopped before leaving.
     */
    public static int raceState;
    /**
     * Screen x of the left edge of the curb for each road row; curbRight, stripeLeft/Right and
     * roadLeft/Right are the matching spans.
     */
    public static int[] curbLeft;
    public static int[] stripeLeft;
    public static int[] roadLeft;
    public static int[] curbRight;
    public static int[] stripeRight;
    public static int[] roadRight;
    public static final byte[] markerSizes;
    public static Image hudImage;
    public static int trackLength;
    /**
     * y of the curve sign's reference point, sliding between -1 (hidden) and 85.
     */
    public static int warningY;
    public static Image warningImage;
    public static Image[] markerImages;
    /**
     * Milliseconds since the current curve warning was triggered; the sign slides out once this
     * reaches 3000.
     */
    public static int warningTimer;
    /**
     * Current curve level ahead, -2 to 2, used to detect a curve getting sharper.
     */
    public static int curveLevel;
    /**
     * Sprite types sorted by distance, parallel to spriteDistances: 1 to 7 rival cars, 8 finish
     * banner, 9 straight signs, 10 and -10 curve markers.
     */
    public static MarkerList spriteTypes;
    public static MarkerList spriteDistances;
    public static final byte[] sidePanelWidths;
    public static final byte[] lightWidths;
    public static final byte[] lightX;
    public static Image lightImage;
    public static short[] lightOffsets;
    public static Image sidePanelImage;
    /**
     * Distance at which the current shake started or the last one ended.
     */
    public static int shakeStart;
    public static short[] sidePanelOffsets;
    /**
     * 0 when the dashboard is still, -1 while it is shaking.
     */
    public static int shakeState;
    /**
     * Dashboard panel y, pushed down by 1 or 2 pixels while shaking.
     */
    public static int dashboardY;
    /**
     * Set by run when raceState changes, so stateTimer restarts at 0 for the new state.
     */
    public static boolean stateChanged;

    static {
        carWidths = new byte[]{90, 74, 60, 46, 32, 22, 14, 10};
        carHeights = new byte[]{43, 35, 29, 22, 15, 11, 7, 5};
        carTurnThresholds = new byte[]{54, 114};
        carFrameWidths = new byte[][]{{90, 88, 103}, {74, 71, 84}, {60, 60, 72}, {46, 46, 55}, {32, 32, 38}, {22, 25, 29},
                {14, 16, 19}, {10, 12, 14}};
        miniCarWidths = new byte[]{46, 34, 24, 16, 10, 6};
        miniCarHeights = new byte[]{22, 17, 12, 8, 5, 3};
        signWidths = new byte[]{70, 54, 40, 30, 24, 18, 14, 10};
        signHeights = new byte[]{28, 21, 16, 12, 10, 7, 6, 4};
        markerSizes = new byte[]{28, 22, 16, 12, 10, 8, 6, 4};
        // Thresholds on steering >> 8 that select one of the five wheel and side-panel frames.
        steerThresholds = new byte[]{-18, -6, 6, 18};
        wheelWidths = new byte[]{20, 25, 23, 35, 48};
        wheelHeights = new byte[]{6, 16, 28, 41, 52};
        wheelX = new byte[]{49, 44, 44, 34, 29};
        sidePanelWidths = new byte[]{42, 47, 52, 54, 57};
        lightWidths = new byte[]{1, 7, 15, 20, 26};
        lightX = new byte[]{0, 38, 35, 30, 26};
        // Read once when the class initialises.
        messageFont = MainCanvas.boldFont;
    }

    public RaceScreen() {
        loadImages();
        // Frames 0 to 4 use width columns 0, 1, 2, 1, 2, so the turn frames for the other
        // direction repeat the widths of frames 1 and 2; scale 0 yields offsets 0, 90, 178, 281,
        // 369.
        carFrameOffsets = new short[8][5];
        for (int scale = 7; scale >= 0; scale--) {
            int offset = 0;
            for (int frame = 0; frame < 5; frame++) {
                carFrameOffsets[scale][frame] = (short) offset;
                offset += carFrameWidths[scale][frame % 3 + frame / 3];
            }
        }
        // Mini-car scales sit side by side, giving offsets 0, 46, 80, 104, 120, 130.
        miniCarOffsets = new short[6];
        int miniOffset = 0;
        for (int scale = 0; scale < 6; scale++) {
            miniCarOffsets[scale] = (short) miniOffset;
            miniOffset += miniCarWidths[scale];
        }
        // Side-panel frames sit side by side: offsets 0, 42, 89, 141, 195.
        sidePanelOffsets = new short[5];
        int panelOffset = 0;
        for (int frame = 0; frame < 5; frame++) {
            sidePanelOffsets[frame] = (short) panelOffset;
            panelOffset += sidePanelWidths[frame];
        }
        // Ten light frames: 0 to 4 for the left side and 5 to 9 for the right, both with the five
        // lightWidths.
        lightOffsets = new short[10];
        int lightOffset = 0;
        for (int frame = 0; frame < 10; frame++) {
            lightOffsets[frame] = (short) lightOffset;
            lightOffset += lightWidths[frame % 5];
        }
        // 225 entries are read from resource 14 in order; sin depends on this exact count.
        sineTable = new short[225];
        ResourceLoader.open(14);
        for (int index = 0; index < 225; index++) {
            sineTable[index] = (short) ResourceLoader.readValue();
        }
        // Loads the segment and path data of every track; loadTrack later picks one.
        loadTracks();
        random = new Random();
        // Off-screen 68 by 14 image that the mirror view is drawn into, then blitted in two
        // halves.
        mirrorImage = Image.createImage(68, 14);
        mirrorGraphics = mirrorImage.getGraphics();
        cloudTexture = new int[128][256];
        // 176 columns times 104 rows.
        skyBuffer = new int[18304];
        buildSkyTables();
        cars = new Car[8];
        // Car 0 is the player; cars 1 to 7 are the rivals.
        for (int index = 7; index >= 0; index--) {
            cars[index] = new Car(index);
        }
        player = cars[0];
        // 34 rows for the main road view; the mirror reuses the first 7 entries after the main
        // road has been drawn.
        roadLeft = new int[34];
        roadRight = new int[34];
        rowFinishPattern = new byte[34];
        rowStripe = new boolean[34];
        stripeLeft = new int[34];
        stripeRight = new int[34];
        curbLeft = new int[34];
        curbRight = new int[34];
        rowCurbRed = new boolean[34];
        // Capacity of 20 entries in each list.
        spriteTypes = new MarkerList(20);
        spriteDistances = new MarkerList(20);
    }

    /**
     * Queues a sprite if it lies between 32 and the view limit ahead of the player (5120) or
     * behind the mirror position (2561), keeping both lists in ascending distance order for
     * back-to-front drawing.
     */
    public static final void addSprite(int type, int position, boolean mirror) {
        int distance;
        int maxDistance;
        if (!mirror) {
            distance = position - player.position;
            maxDistance = 5120;
        } else {
            distance = player.rearPosition - position;
            maxDistance = 2561;
        }
        // Wraps across the finish line: a position just past the start while the player is near
        // the end of the lap becomes a small positive distance.
        if (distance < 0) {
            distance += trackLength;
        }
        if (distance <= maxDistance && distance >= 32) {
            int slot;
            // the lists stay sorted by ascending distance
            for (slot = spriteTypes.count - 1; slot >= 0 && distance <= spriteDistances.positions[slot]; slot--) {}
            // Inserts just after the last strictly nearer entry, so a new sprite goes in front of
            // any existing one at the same distance.
            slot++;
            spriteTypes.insert(type, slot);
            spriteDistances.insert(distance, slot);
            return;
        }
    }

    /**
     * Finds the road centre's lateral position, relative to the player, at a given distance ahead
     * (or behind for the mirror) by stepping through each segment piece, moving sideways by length
     * times the sine of the heading at the piece's midpoint, then turning the heading by that
     * piece's curvature.
     */
    private static int roadOffset(int distance, boolean mirror) {
        if (!mirror) {
            // Starts at the player's own offset from the centre line, so 0 means the road centre
            // is straight in front of the car.
            int offset = -player.lateralOffset;
            int heading = player.heading;
            int end;
            // end is the absolute position reached; segments past the last one are read from the
            // padded copy at the end of segmentCurves.
            int endSegment = (end = player.position + distance) / 2560;
            int start = player.position - player.segment * 2560;
            int stop = 2560;
            for (int segment = player.segment; segment <= endSegment; segment++) {
                if (segment == endSegment) {
                    stop = end - endSegment * 2560;
                }
                int length = stop - start;
                // Turn is curvature times length / 10, so a full 2560-unit segment with curve 30
                // turns the heading by 7680, i.e. 30 << 8, the same scale curvatureBetween uses.
                int turn = segmentCurves[segment] * length / 10;
                // Using the heading halfway through the turn approximates the arc by its chord.
                offset -= length * sin(heading - (turn >> 1)) >> 8;
                heading -= turn;
                start = 0;
            }
            return offset;
        }
        // The mirror walk starts from the offset and heading 448 units ahead of player.position,
        // then steps backward from player.rearPosition.
        int offset = roadOffset(448, false);
        int rear;
        // Near the start of the lap the rear position is moved up by a full lap, so rear -
        // distance (at most 2561) stays non-negative and indexes the padded tail of segmentCurves.
        if ((rear = player.rearPosition) < 20480) {
            rear += trackLength;
        }
        int rearSegment = rear / 2560;
        int heading = player.heading - curvatureBetween(player.position, 448);
        int end;
        int endSegment = (end = rear - distance) / 2560;
        int start = rear - rearSegment * 2560;
        int stop = 0;
        // Walking backward reverses the signs: the heading is un-turned and the offset moves the
        // other way.
        for (int segment = rearSegment; segment >= endSegment; segment--) {
            if (segment == endSegment) {
                stop = end - endSegment * 2560;
            }
            int length = start - stop;
            int turn = segmentCurves[segment] * length / 10;
            offset += length * sin(heading + (turn >> 1)) >> 8;
            heading += turn;
            start = 2560;
        }
        return offset;
    }

    /**
     * Fills skyBuffer row by row from the cloud texture: each row picks a texture row from its
     * depth plus cloudScroll, and writes pixels inward from both screen edges using that row's
     * column table, mirrored on the right.
     */
    public static final void renderSky() {
        int left;
        // The yaw turns into a texture column shift of 512 per 360 units of yaw >> 8; right is set
        // so that right - offset mirrors left + offset across the 128-column window.
        int right = (left = 512 * (player.yaw >> 8) / 360 % 128) + 127;
        int[] buffer = skyBuffer;
        int row = 103;
        while (row >= 0) {
            int[] texture = cloudTexture[(skyRowDepth[row] + cloudScroll >> 8) % 128];
            byte[] columns = skyColumns[row];
            try {
                int leftIndex;
                // Left half writes indices 0 to 87 of the row and right half 175 down to 88.
                int rightIndex = (leftIndex = row * 176) + 175;
                int column = 0;
                // unrolled mirror copy; the row ends when the column table runs out
                while (true) {
                    // After 88 columns (a multiple of 4) the read of columns[88] throws, which the
                    // catch turns into moving to the next row; each row is left this way.
                    byte first = columns[column];
                    buffer[leftIndex] = texture[left + first];
                    buffer[rightIndex] = texture[right - first];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte second = columns[column];
                    buffer[leftIndex] = texture[left + second];
                    buffer[rightIndex] = texture[right - second];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte third = columns[column];
                    buffer[leftIndex] = texture[left + third];
                    buffer[rightIndex] = texture[right - third];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte fourth = columns[column];
                    buffer[leftIndex] = texture[left + fourth];
                    buffer[rightIndex] = texture[right - fourth];
                    leftIndex++;
                    rightIndex--;
                    column++;
                }
            } catch (Exception endOfRow) {
                row--;
            }
        }
    }

    /**
     * Builds the per-row tables renderSky uses, from bottom row 103 upward.
     */
    public static final void buildSkyTables() {
        skyRowDepth = new int[104];
        skyColumns = new byte[104][88];
        for (int row = 103; row >= 0; row--) {
            // Depth grows like row/(120 - row): row 0 gives 0 and row 103 gives 10817*103/17 =
            // 65538, about 256 texture rows after >> 8.
            skyRowDepth[row] = 10817 * row / (120 - row);
            // A smaller spread makes the column offsets fall off faster toward the screen edge, so
            // lower rows sample a wider stretch of texture.
            int spread = 147 - row;
            byte[] columns = skyColumns[row];
            for (int column = 87; column >= 0; column--) {
                int value;
                // The centre column 87 always samples offset 63; the left edge of row 0 samples 63
                // - 64*87/147 = 26, while at row 103 the value is -63, wrapped to 65.
                if ((value = (63 - 64 * (87 - column) / spread) % 128) < 0) {
                    value += 128;
                }
                columns[column] = (byte) value;
            }
        }
    }

    /**
     * Sums curvature between start and start + length in units of 256 per full segment: whole
     * segments add curve << 8, then the part of the first segment before start is removed and the
     * part of the last segment up to end is added. Example: start 1280, length 2560 gives 128
     * times curve 0 plus 128 times curve 1.
     */
    public static final int curvatureBetween(int start, int length) {
        int sum = 0;
        int end = start + length;
        int startSegment = start / 2560;
        int endSegment = end / 2560;
        for (int segment = startSegment; segment < endSegment; segment++) {
            sum += segmentCurves[segment];
        }
        return (sum << 8) - (start - startSegment * 2560 << 8) * segmentCurves[startSegment] / 2560
                + (end - endSegment * 2560 << 8) * segmentCurves[endSegment] / 2560;
    }

    /**
     * Once per frame, updates dashboard shake, blinking lights and the curve warning sign from the
     * player's distance and the curvature two segments ahead.
     */
    public static final void updateEffects() {
        int distance = player.distance;
        int minSpeed;
        int chanceRange;
        int shakeLength;
        int shakeOffset;
        // Within 896 of the centre line (the road's half-width in drawRoad) shakes need speed 704
        // and are rarer; off the road they start from speed 201, are more likely, last shorter and
        // push the panel down 2 pixels.
        if (Math.abs(player.lateralOffset) <= 896) {
            minSpeed = 704;
            chanceRange = 1408;
            shakeLength = 469;
            shakeOffset = 1;
        } else {
            minSpeed = 201;
            chanceRange = 268;
            shakeLength = 134;
            shakeOffset = 2;
        }
        if (shakeState == 0) {
            if (player.speed >= minSpeed && distance - lastDistance != 0
                    && randomInt(chanceRange / (distance - lastDistance)) == 0) {
                shakeState = -1;
                shakeStart = distance;
            }
        } else if (distance - shakeStart >= shakeLength) {
            shakeState = 0;
            shakeStart = distance;
        }
        dashboardY = 134;
        if (shakeState != 0) {
            dashboardY = 134 + shakeOffset;
        }
        lightsVisible = false;
        // The second test catches a 256 boundary skipped in one frame: from 250 to 330, 330 % 256
        // is 74, but 330 - 74 = 256 exceeds 250, so the lights still flash.
        if (distance % 256 <= 64 || distance - distance % 256 > lastDistance) {
            lightsVisible = true;
        }
        lastDistance = distance;
        // Looks 5120 units ahead, the same range as the road view.
        int aheadSegment = (player.position + 5120) / 2560;
        int level = 0;
        int angle;
        // With the angle table, level 1 covers curves of 20, 30 and 45 and level 2 covers 60 and
        // 90.
        if ((angle = Math.abs(segmentCurves[aheadSegment])) >= 20) {
            level = 1;
            if (angle >= 46) {
                level = 2;
            }
        }
        if (segmentCurves[aheadSegment] < 0) {
            level = -level;
        }
        if (level != curveLevel) {
            // Only a curve becoming sharper in the same direction, or switching direction,
            // restarts the sign; going from 2 to 1 leaves the current sign alone.
            if (level > 0 && level > curveLevel || level < 0 && level < curveLevel) {
                curveWarning = level;
                warningTimer = 0;
            }
            curveLevel = level;
        }
        // the warning sign slides in, stays for three seconds, then slides out
        int step = 255 * frameDelta >> 16;
        if (warningTimer >= 3000) {
            warningY -= step;
            if (warningY < 0) {
                warningY = -1;
            }
        } else if (warningY < 85) {
            warningY += step;
            if (warningY > 85) {
                warningY = 85;
            }
        }
        // Keeps counting while the sign is shown; startRace sets this to 3000 so no sign appears
        // until a curve triggers one.
        warningTimer += frameMillis;
    }

    /**
     * Prepares a track for racing: decodes its curvature, builds its minimap path and picture,
     * picks its sky and ground colours and loads its backdrop image. It must run before
     * generateClouds, which reads skyGradient.
     */
    public static final void loadTrack(int track) {
        segmentCount = trackLengths[track];
        trackLength = segmentCount * 2560;
        mapPointCount = segmentCount * 3;
        skyGradient = skyGradients[track];
        groundColor = groundColors[track];
        // Eight spare entries hold a copy of the first eight segments for look-ahead across the
        // finish line.
        segmentCurves = new byte[segmentCount + 8];
        int packed = 0;
        for (int segment = 0; segment < segmentCount; segment++) {
            if (segment % 2 == 0) {
                packed = trackCurves[track][segment / 2];
            }
            // low three bits pick the angle, bit 3 the direction
            segmentCurves[segment] = (byte) (curveAngles[packed & 7] * (1 - (packed >> 2 & 2)));
            // Fills the padding as the first eight segments are decoded.
            if (segment < 8) {
                segmentCurves[segmentCount + segment] = segmentCurves[segment];
            }
            // Moves to the upper nibble for the next, odd segment; only the low four bits are ever
            // read, so sign extension of the byte does no harm.
            packed >>= 4;
        }
        // Three minimap points per segment, matching the position / 853 lookup in render.
        mapX = new byte[segmentCount * 3];
        mapY = new byte[segmentCount * 3];
        mapX[0] = (byte) (trackPaths[track][0] + 1);
        mapY[0] = (byte) (trackPaths[track][1] + 1);
        int steps = 0;
        for (int point = 1; point < mapX.length; point++) {
            if (point % 2 != 0) {
                steps = trackPaths[track][2 + point / 2];
            }
            // Bits 0 and 1 of a step give the x move as bit 0 minus twice bit 1 (0, 1, -2 or -1);
            // bits 2 and 3 give the y move the same way.
            mapX[point] = (byte) (mapX[point - 1] + (steps & 1) - (steps & 2));
            mapY[point] = (byte) (mapY[point - 1] + (steps >> 2 & 1) - (steps >> 2 & 2));
            steps >>= 4;
        }
        // 60 by 44 ARGB pixels for the minimap.
        int[] pixels = new int[2640];
        for (int index = 2639; index >= 0; index--) {
            pixels[index] = -1872117665;
        }
        for (int point = 0; point < segmentCount * 3; point++) {
            // Each path point becomes one opaque black pixel.
            pixels[mapY[point] * 60 + mapX[point]] = -16777216;
        }
        byte startX = mapX[0];
        byte startY = mapY[0];
        int dx = mapX[1] - startX;
        int dy = mapY[1] - startY;
        // start line across the direction of travel
        for (int step = 2; step >= -2; step--) {
            // Points whose index falls outside the pixel array are skipped; this only guards the
            // array bounds, not wrapping across rows.
            try {
                // With a horizontal first step dy is 0, so this line hits the start pixel only and
                // the next line draws the vertical bar; a vertical step does the opposite.
                pixels[startY * 60 + startX + step * dy] = -1;
                pixels[(startY + step * dx) * 60 + startX] = -1;
            } catch (Exception ignored) {}
        }
        // One-pixel frame: row 0 and row 43 (index 2580), then columns 0 and 59.
        for (int column = 59; column >= 0; column--) {
            pixels[column] = -3092272;
            pixels[column + 2580] = -3092272;
        }
        for (int row = 43; row >= 0; row--) {
            pixels[row * 60] = -3092272;
            pixels[row * 60 + 60 - 1] = -3092272;
        }
        minimapImage = Image.createRGBImage(pixels, 60, 44, true);
        // The old backdrop is dropped and garbage collected before the new one is loaded, so both
        // are never held at once.
        backdropImage = null;
        System.gc();
        ResourceLoader.open("/Back".concat(Integer.toString(track)).concat(".r"));
        backdropImage = ResourceLoader.getImage(0);
        ResourceLoader.close();
    }

    /**
     * Copies a width by height region of image starting at (x, y) into a new alpha image,
     * optionally flipped left to right.
     */
    public static final Image cropImage(int width, int height, int reserved, Image image, int x, int y, boolean mirror) {
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        // Swaps each pixel in the left half of a row with its partner counted from the right edge;
        // with an odd width the middle column stays put.
        if (mirror) {
            for (int row = 0; row < height; row++) {
                for (int column = width / 2 - 1; column >= 0; column--) {
                    int leftIndex = row * width + column;
                    int rightIndex = (row + 1) * width - 1 - column;
                    int swap = pixels[leftIndex];
                    pixels[leftIndex] = pixels[rightIndex];
                    pixels[rightIndex] = swap;
                }
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Builds a tiling 128 by 128 cloud texture: a 64-step gradient palette from the track's sky
     * colours, a midpoint-displacement height map picking the palette entries, and each row stored
     * twice across 256 columns.
     */
    public static final void generateClouds() {
        int[] palette = new int[64];
        // Colour steps are 8-bit fixed point: from 0 to 240 gives (240 << 8) / 63 = 975, and level
        // 63 reaches 975 * 63 >> 8 = 239.
        int redStep = (skyGradient[3] - skyGradient[0] << 8) / 63;
        int greenStep = (skyGradient[4] - skyGradient[1] << 8) / 63;
        int blueStep = (skyGradient[5] - skyGradient[2] << 8) / 63;
        for (int level = 63; level >= 0; level--) {
            palette[level] = 0xff000000 | skyGradient[0] + (redStep * level >> 8) << 16 | skyGradient[1] + (greenStep * level >> 8) << 8 | skyGradient[2] + (blueStep * level >> 8);
            if (level == 32) {
                mirrorSkyColor = palette[level];
            }
        }
        plasma = new byte[128][128];
        // -1 marks a point as unset; displaceMidpoint only fills points still at -1.
        for (int row = 127; row >= 0; row--) {
            byte[] values = plasma[row];
            for (int column = 127; column >= 0; column--) {
                values[column] = -1;
            }
        }
        // Only corner (0, 0) is seeded; because coordinates wrap at 128, all four corners of the
        // first square read this one value.
        plasma[0][0] = (byte) randomInt(64);
        subdivide(0, 0, 128, 128);
        for (int row = 127; row >= 0; row--) {
            byte[] values = plasma[row];
            int[] texture = cloudTexture[row];
            for (int column = 127; column >= 0; column--) {
                // Height values stay within 0 to 63, matching the palette size.
                int color = palette[values[column]];
                texture[column] = color;
                texture[column + 128] = color;
            }
        }
        // The height map is only needed while building the texture.
        plasma = null;
    }

    /**
     * Draws the curb spans of rows whose red flag matches; the grey road drawn afterwards covers
     * the middle, leaving only the curb edges.
     */
    public static final void drawCurbs(Graphics graphics, int color, boolean red, int width, int top, int rows) {
        graphics.setColor(color);
        for (int row = 0; row < rows; row++) {
            if (rowCurbRed[row] == red) {
                int left = curbLeft[row];
                int right = curbRight[row];
                // A row is drawn only if at least one curb edge can be on screen: the left one
                // needs the road to start right of x 0, the right one needs it to end before the
                // last column.
                if (left < width && roadLeft[row] > 0 || roadRight[row] < width - 1 && right >= 0) {
                    graphics.fillRect(left, top + row, right - left + 1, 1);
                }
            }
        }
    }

    /**
     * Draws one cell of a sprite sheet: the clip limits output to the destination rectangle and
     * the sheet is shifted so (sourceX, sourceY) lands at (x, y). The clip is left set for the
     * caller to restore.
     */
    public static final void drawClipped(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY, int width, int height) {
        graphics.setClip(x, y, width, height);
        // 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, x - sourceX, y - sourceY, 20);
    }

    /**
     * Skips sprites that start below y 154 or lie entirely outside the 176-pixel width; unclipped
     * draws use the whole image, so width and height matter only for culling and sheet cuts.
     */
    public static final void drawSprite(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY, int width, int height,
            boolean clipped) {
        if (y < 154 && x <= 175 && x + width > 0) {
            if (clipped) {
                drawClipped(graphics, image, x, y, sourceX, sourceY, width, height);
                return;
            }
            graphics.drawImage(image, x, y, 20);
            return;
        }
    }

    /**
     * Paints one frame back to front: sky, scrolling backdrop, road, sorted roadside sprites and
     * cars, minimap, dashboard with steering frames, curve sign, timer, place, lap and speed
     * digits, any message, and the two mirror halves.
     */
    private static void render(Graphics graphics) {
        graphics.drawRGB(skyBuffer, 0, 176, 0, 0, 176, 104, false);
        // The backdrop scrolls 680 pixels per 360 units of yaw >> 8 and repeats every 170 pixels,
        // so up to three copies cover the screen.
        int scroll = (680 * player.yaw / 360 >> 8) % 170;
        graphics.drawImage(backdropImage, 0 - scroll, 76, 20);
        if (scroll > -6) {
            graphics.drawImage(backdropImage, 170 - scroll, 76, 20);
        }
        if (scroll > 164) {
            graphics.drawImage(backdropImage, 340 - scroll, 76, 20);
        }
        // 34 rows from y 120, spanning distances from 4587520/896 = 5120 at the top row down to
        // 4587520/9344 = 490 at the bottom.
        drawRoad(graphics, 176, 88, 120, 34, 4587520, 125, 896, false);
        spriteTypes.clear();
        spriteDistances.clear();
        // Roadside signs and markers are only added at detail level 1 or higher.
        if (GameScreen.savedLevel >= 1) {
            for (int segment = player.segment; segment <= (player.position + 5120) / 2560; segment++) {
                int type = 9;
                int spacing = 2560;
                int angle;
                // Straight segments get a sign pair every 2560 units at the segment's middle;
                // curved ones get markers every 1280, 853 or 640 units, i.e. 2, 3 or 4 per
                // segment, more for sharper curves.
                if ((angle = segmentCurves[segment]) != 0) {
                    type = 10;
                    spacing = 1280;
                }
                // A negative type marks a curve in the other direction, which puts the markers on
                // the other side and uses the flipped images.
                if (angle < 0) {
                    type = -type;
                    angle = -angle;
                }
                if (angle >= 20) {
                    spacing = 853;
                }
                if (angle >= 46) {
                    spacing = 640;
                }
                for (int position = segment * 2560 + spacing / 2; position < (segment + 1) * 2560; position += spacing) {
                    addSprite(type, position, false);
                }
            }
        }
        // The banner sits at the lap's end, which addSprite wraps into range when the player
        // approaches it.
        addSprite(8, trackLength, false);
        // Rival cars exist only in mode 2.
        if (gameMode == 2) {
            for (int index = 7; index >= 0; index--) {
                if (index != 0) {
                    addSprite(index, cars[index].position, false);
                }
            }
        }
        // From the farthest entry to the nearest, so nearer sprites paint over farther ones.
        for (int slot = spriteTypes.count - 1; slot >= 0; slot--) {
            int type = spriteTypes.positions[slot];
            int distance = spriteDistances.positions[slot];
            // Inverse of drawRoad's row formula: distance 5120 gives y 120, distance 1280 gives
            // 120 + (3584 - 896 >> 8) = 130.
            int baseY = 120 + (4587520 / distance - 896 >> 8);
            int offset = roadOffset(distance, false);
            if (type == 8) {
                // finish banner with a checkered pattern
                int left = 88 + 125 * (offset - 1024) / distance;
                int right = 88 + 125 * (offset + 992) / distance + 1;
                // Posts stand at lateral -1024 and +992; sizes scale with 1/distance like the
                // road.
                int postWidth = 4000 / distance + 1;
                int bannerWidth = right - left + postWidth;
                int bannerTop = baseY - 96000 / distance;
                int bannerHeight = 32000 / distance + 1;
                graphics.setColor(-4144960);
                int postHeight = baseY - bannerTop + 1;
                graphics.fillRect(left, bannerTop, postWidth, postHeight);
                graphics.fillRect(right, bannerTop, postWidth, postHeight);
                graphics.setColor(-1);
                graphics.fillRect(left, bannerTop, bannerWidth, bannerHeight);
                graphics.setColor(-16777216);
                // The four checker bands are stepped in 8.8 fixed point, each a quarter of the
                // banner height minus the border.
                int bandY = bannerTop + 1 << 8;
                // Each check is 1/16 of the inner banner width, in 8.8 fixed point.
                int checkWidth = bannerWidth - 2 << 4;
                int phase = 1;
                for (int band = 3; band >= 0; band--) {
                    int top = bandY >> 8;
                    int height;
                    // Bands that round to zero height are skipped and do not flip the phase.
                    if ((height = ((bandY += bannerHeight - 2 << 6) >> 8) - top) > 0) {
                        phase = 1 ^ phase;
                        if (top + height > 0) {
                            int checkX = left + 1 << 8;
                            if (phase != 0) {
                                checkX += checkWidth;
                            }
                            for (; checkX < right - 1 << 8; checkX += checkWidth << 1) {
                                int x1 = checkX >> 8;
                                int x2 = checkX + checkWidth >> 8;
                                if (x1 < 176 && x2 > 0) {
                                    graphics.fillRect(x1, top, x2 - x1, height);
                                }
                            }
                        }
                    }
                }
            }
            if (type >= 0 && type <= 7) {
                // Picks the first scale whose width does not exceed 44000/distance: at distance
                // 1000 the size is 44, so widths 90, 74, 60 and 46 are passed over and scale 4
                // (32) is used.
                int size = 44000 / distance;
                int scale;
                for (scale = 0; scale < 7 && size < carWidths[scale]; scale++) {}
                int screenX;
                // 22528 is 88 << 8 and 32000 is 125 << 8, so this is the road projection in 8.8
                // fixed point, with the rival's own lateral offset added.
                int centerX = (screenX = 22528 + 32000 * (offset + cars[type].lateralOffset) / distance) >> 8;
                int aheadDistance = distance + 448;
                // The slope compares the car's projected x with where it would be 448 units
                // farther on, normalised by distance; a larger magnitude means the car appears to
                // be turning.
                int slope = ((22528 + 32000 * (roadOffset(aheadDistance, false) + cars[type].lateralOffset) / aheadDistance) - screenX << 8) / (14336000 / distance);
                int frame = 0;
                int steepness = Math.abs(slope);
                for (int threshold = 1; threshold >= 0; threshold--) {
                    if (steepness > carTurnThresholds[threshold]) {
                        frame = threshold + 1;
                        break;
                    }
                }
                // Taken before the frame index is moved to the flipped frames, which share widths
                // with frames 1 and 2.
                byte frameWidth = carFrameWidths[scale][frame];
                int drawX = centerX - carWidths[scale] / 2;
                // Cars turning the other way use frames 3 and 4 and are right-aligned so the body
                // stays centred.
                if (slope < 0) {
                    if (frame != 0) {
                        frame += 2;
                    }
                    drawX = centerX + carWidths[scale] / 2 - frameWidth;
                }
                // Each colour of car is a band of carHeights[scale] rows in the scale's sheet,
                // selected by colorIndex.
                drawSprite(graphics, carImages[scale], drawX, baseY - carHeights[scale] + 1, carFrameOffsets[scale][frame], carHeights[scale] * cars[type].colorIndex, frameWidth, carHeights[scale], true);
                // drawClipped leaves a clip behind, which would cut every later sprite.
                graphics.setClip(0, 0, 176, 208);
            }
            if (type == 9) {
                // Signs use the same first-scale-that-fits search, with 40000/distance against
                // signWidths.
                int size = 40000 / distance;
                int scale;
                for (scale = 0; scale < 7 && size < signWidths[scale]; scale++) {}
                byte signWidth = signWidths[scale];
                int signY = baseY - signHeights[scale] + 1;
                // Signs stand at ±1248, one right-aligned outside the left edge and one
                // left-aligned outside the right edge.
                drawSprite(graphics, signImages[scale], 89 + 125 * (offset - 1248) / distance - signWidth, signY, 0, 0, signWidth, 0, false);
                drawSprite(graphics, signImages[scale], 88 + 125 * (offset + 1248) / distance, signY, 0, 0, signWidth, 0, false);
            }
            if (type < 0 || type == 10) {
                int size = 16000 / distance;
                int scale;
                for (scale = 0; scale < 7 && size < markerSizes[scale]; scale++) {}
                byte markerSize = markerSizes[scale];
                int side = -1216;
                int anchor = markerSize - 1;
                // Curves of type 10 put markers at -1216, right-aligned; curves of the other
                // direction put them at +1216, left-aligned, using the flipped images stored at
                // index + 8.
                if (type < 0) {
                    scale += 8;
                    side = 1216;
                    anchor = 0;
                }
                drawSprite(graphics, markerImages[scale], 88 - anchor + 125 * (offset + side) / distance, baseY - markerSize + 1, 0, 0, markerSize, 0, false);
            }
        }
        // The minimap is drawn at (115, 1), hence the offsets on its dots below.
        graphics.drawImage(minimapImage, 115, 1, 20);
        if (!player.hideRivals) {
            graphics.setColor(-16384);
            for (int index = 7; index >= 0; index--) {
                if (index != 0) {
                    // position / 853 gives three map points per 2560-unit segment; the modulo
                    // wraps positions from the last lap piece.
                    int point = cars[index].position / 853 % mapPointCount;
                    graphics.fillRect(mapX[point] + 115, mapY[point] + 1, 1, 1);
                }
            }
        }
        graphics.setColor(-3080193);
        int playerPoint = player.position / 853 % mapPointCount;
        graphics.fillRect(mapX[playerPoint] + 115 - 1, mapY[playerPoint] + 1 - 1, 3, 3);
        int leftFrame = 0;
        // With thresholds -18, -6, 6, 18 a steering value of 10 passes only 6 and -18 and -6, so
        // the first match from the top is index 2, giving frame 3.
        int steer = player.steering >> 8;
        for (int threshold = 3; threshold >= 0; threshold--) {
            if (steer > steerThresholds[threshold]) {
                leftFrame = threshold + 1;
                break;
            }
        }
        // The right panel and wheel use the mirrored frame, so the two sides lean the same way.
        int rightFrame = 4 - leftFrame;
        // Left panels are on sheet row 0 and right panels on row 35.
        drawClipped(graphics, sidePanelImage, 0, dashboardY, sidePanelOffsets[leftFrame], 0, sidePanelWidths[leftFrame], 35);
        drawClipped(graphics, sidePanelImage, 176 - sidePanelWidths[rightFrame], dashboardY, sidePanelOffsets[rightFrame], 35, sidePanelWidths[rightFrame], 35);
        if (lightsVisible) {
            // Right lights use frames 5 to 9 of lightOffsets.
            drawClipped(graphics, lightImage, lightX[leftFrame], dashboardY + 5, lightOffsets[leftFrame], 0, lightWidths[leftFrame], 14);
            drawClipped(graphics, lightImage, 176 - lightX[rightFrame] - lightWidths[rightFrame], dashboardY + 5, lightOffsets[5 + rightFrame], 0, lightWidths[rightFrame], 14);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(dashboardImage, 0, 141, 20);
        // Digit glyphs of hudImage are 9 pixels wide from x 0; other pieces sit at x 90, 94, 98,
        // 115, 132, 202 and 210.
        drawClipped(graphics, hudImage, 87, 130, 210, 0, 2, 14);
        drawClipped(graphics, wheelImages[leftFrame], wheelX[leftFrame], 208 - wheelHeights[leftFrame], 0, 0, wheelWidths[leftFrame], wheelHeights[leftFrame]);
        drawClipped(graphics, wheelImages[rightFrame], 176 - wheelX[rightFrame] - wheelWidths[rightFrame], 208 - wheelHeights[rightFrame], wheelWidths[rightFrame], 0, wheelWidths[rightFrame], wheelHeights[rightFrame]);
        // The knob is placed from sin of twice the steering, with x swinging up to 30 pixels about
        // 84 and y from Car.sqrt of 65534 minus its square.
        int needle = sin(2 * player.steering);
        drawClipped(graphics, hudImage, 84 + (30 * needle >> 8), 186 - (30 * Car.sqrt(65534 - needle * needle) >> 8), 202, 0, 8, 8);
        // -1 means the sign has fully slid out.
        if (warningY >= 0) {
            if (curveWarning == 1) {
                drawClipped(graphics, warningImage, 83, warningY - 27, 0, 0, 17, 28);
            }
            if (curveWarning == -1) {
                drawClipped(graphics, warningImage, 76, warningY - 27, 17, 0, 17, 28);
            }
            if (curveWarning == 2) {
                drawClipped(graphics, warningImage, 83, warningY - 24, 34, 0, 24, 25);
            }
            if (curveWarning == -2) {
                drawClipped(graphics, warningImage, 69, warningY - 24, 58, 0, 24, 25);
            }
        }
        String message = null;
        int lap = player.lap;
        int time;
        // For 2500 ms after a new lap begins (from lap 2), or once finished, the timer shows the
        // previous lap time and a lap or final-lap message.
        if ((time = player.lapTime) < 2500 && lap > 1 || player.finished) {
            time = player.lastLapTime;
            message = ResourceLoader.getString(34);
            if (lap == lapCount) {
                message = ResourceLoader.getString(35);
            }
        }
        // Time is in milliseconds and shown as tenths: 83400 ms gives 834, drawn as 0, 1,
        // separator, 834/100 % 6 = 2, 834/10 % 10 = 3, separator, 4, i.e. 01:23.4.
        int tenths = time / 100;
        if (lap == 0) {
            lap = 1;
        }
        // Speed is scaled by 5818/65536: a speed of 1000 shows as 88.
        int speedDisplay = player.speed * 5818 >> 16;
        drawClipped(graphics, hudImage, 1, 1, 9 * (tenths / 6000 % 6), 0, 9, 14);
        drawClipped(graphics, hudImage, 11, 1, 9 * (tenths / 600 % 10), 0, 9, 14);
        drawClipped(graphics, hudImage, 21, 1, 90, 0, 4, 14);
        drawClipped(graphics, hudImage, 26, 1, 9 * (tenths / 100 % 6), 0, 9, 14);
        drawClipped(graphics, hudImage, 36, 1, 9 * (tenths / 10 % 10), 0, 9, 14);
        drawClipped(graphics, hudImage, 46, 1, 94, 0, 4, 14);
        drawClipped(graphics, hudImage, 51, 1, 9 * (tenths % 10), 0, 9, 14);
        drawClipped(graphics, hudImage, 1, 18, 98, 0, 17, 14);
        drawClipped(graphics, hudImage, 19, 18, 9 * player.place, 0, 9, 14);
        drawClipped(graphics, hudImage, 33, 18, 115, 0, 17, 14);
        drawClipped(graphics, hudImage, 51, 18, 9 * lap, 0, 9, 14);
        // Speed digits are 7 pixels wide starting at sheet x 132.
        drawClipped(graphics, hudImage, 76, 187, 132 + 7 * (speedDisplay / 100), 0, 7, 12);
        drawClipped(graphics, hudImage, 84, 187, 132 + 7 * (speedDisplay / 10 % 10), 0, 7, 12);
        drawClipped(graphics, hudImage, 92, 187, 132 + 7 * (speedDisplay % 10), 0, 7, 12);
        // The countdown and end-of-race messages override the lap message.
        switch (raceState) {
            case 1:
            case 2:
            case 3:
                message = ResourceLoader.getString(35 + raceState);
                break;
            case 5:
            case 6:
                message = ResourceLoader.getString(23 + gameMode);
                break;
            default:
                break;
        }
        if (message != null) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setFont(messageFont);
            graphics.setColor(-8192);
            graphics.drawString(message, 88, 82, 17);
        }
        // The mirror view is a second, smaller road render into mirrorImage, then shown in two
        // 34-pixel clips.
        if (GameScreen.mirrorsEnabled) {
            mirrorGraphics.setColor(mirrorSkyColor);
            mirrorGraphics.fillRect(0, 0, 68, 7);
            // 7 rows with row 0 at 786432/307 = 2561 and row 6 at 786432/1843 = 426, matching
            // addSprite's mirror limit of 2561.
            drawRoad(mirrorGraphics, 68, 34, 7, 7, 786432, 30, 307, true);
            spriteTypes.clear();
            spriteDistances.clear();
            if (gameMode == 2) {
                for (int index = 7; index >= 0; index--) {
                    if (index != 0) {
                        addSprite(index, cars[index].rearPosition, true);
                    }
                }
            }
            // Mirror cars use the 10560/distance size test against the six mini-car widths, capped
            // at scale 5.
            for (int slot = spriteTypes.count - 1; slot >= 0; slot--) {
                int distance = spriteDistances.positions[slot];
                int size = 10560 / distance;
                int scale;
                for (scale = 0; scale < 5 && size < miniCarWidths[scale]; scale++) {}
                // The mirror centre is x 34 with 30 pixels per unit of offset/distance.
                int drawX = 34 + 30 * (roadOffset(distance, true) + cars[spriteTypes.positions[slot]].lateralOffset) / distance - miniCarWidths[scale] / 2;
                int drawY = 8 + (786432 / distance - 307 >> 8) - miniCarHeights[scale];
                if (drawX <= 67 && drawX + miniCarWidths[scale] > 0 && drawY < 14) {
                    drawClipped(mirrorGraphics, miniCarImage, drawX, drawY, miniCarOffsets[scale], cars[spriteTypes.positions[slot]].colorIndex * 22, miniCarWidths[scale], miniCarHeights[scale]);
                    // The clip is restored so the next mirror car is not cut to the previous
                    // rectangle.
                    mirrorGraphics.setClip(0, 0, 68, 68);
                }
            }
            // The left mirror shows image columns 0 to 33 at x 6.
            graphics.setClip(6, 144, 34, 14);
            graphics.drawImage(mirrorImage, 6, 144, 20);
            // Drawing at 102 with a clip from 136 shows image columns 34 to 67, the right half of
            // the view.
            graphics.setClip(136, 144, 34, 14);
            graphics.drawImage(mirrorImage, 102, 144, 20);
            return;
        }
    }

    /**
     * Projects rows of road from nearest (bottom) to farthest: for each row it finds the track
     * position, stripe band, road and curb edges and any finish-line checks, then fills ground,
     * red curbs, white curbs, grey road, centre stripes and checks in that order, each painting
     * over the previous.
     */
    public static final void drawRoad(Graphics graphics, int width, int centerX, int top, int rows, int depthScale, int lateralScale, int horizon, boolean mirror) {
        int finishStart = -1;
        int base = player.position;
        int direction = 1;
        if (mirror) {
            base = player.rearPosition;
            direction = -1;
        }
        int previous;
        // previous starts at the position one row nearer than the bottom row, so the bottom row's
        // stripe is compared against it.
        if ((previous = base + direction * depthScale / ((rows - 1 << 8) + horizon)) < 0) {
            previous += trackLength;
        }
        // Stripe bands are 256 track units long and fixed to the track, so they move as the car
        // does.
        int stripe = (previous >> 8) % 2;
        int checker = 0;
        for (int row = rows - 1; row >= 0; row--) {
            // Row distance falls as the row index grows; the mirror passes its own scale and
            // horizon.
            int distance = depthScale / ((row << 8) + horizon);
            int position;
            if ((position = base + direction * distance) < 0) {
                position += trackLength;
            }
            // The band flips whenever the 256-unit block changes between adjacent rows.
            if (position >> 8 != previous >> 8) {
                stripe = 1 - stripe;
            }
            rowStripe[row] = stripe == 1;
            int offset = roadOffset(distance, mirror);
            roadLeft[row] = centerX + lateralScale * (offset - 896) / distance;
            roadRight[row] = centerX + lateralScale * (offset + 896) / distance;
            rowCurbRed[row] = false;
            // Curbs are 96 units wide on straights and 192 on curves, where they also alternate
            // red and white by band.
            int curbWidth = 96;
            if (segmentCurves[position / 2560] != 0) {
                curbWidth = 192;
                if (stripe == 1) {
                    rowCurbRed[row] = true;
                }
            }
            curbLeft[row] = centerX + lateralScale * (offset - 896 - curbWidth) / distance;
            curbRight[row] = centerX + lateralScale * (offset + 896 + curbWidth) / distance;
            if (stripe == 1) {
                stripeLeft[row] = centerX + lateralScale * (offset - 12) / distance;
                stripeRight[row] = centerX + lateralScale * (offset + 12) / distance;
            }
            rowFinishPattern[row] = -1;
            // checkered finish line around the start of the track
            if ((position >> 8 == trackLength >> 8 || position >> 8 == 0) && Math.abs(position - previous) <= 256) {
                // The first row in the finish block snaps to a 64-unit grid; when it is the bottom
                // row, the checker phase comes from that grid cell so the pattern stays fixed to
                // the track.
                if (finishStart == -1) {
                    finishStart = position & ~0x3f;
                    if (row == rows - 1) {
                        checker = finishStart >> 6 & 1;
                    } else {
                        checker = 0;
                    }
                }
                // Checks alternate every 64 units of track along the finish block.
                if (Math.abs(position - finishStart) >= 64) {
                    checker = 1 - checker;
                    finishStart = position & ~0x3f;
                }
                rowFinishPattern[row] = 0;
                if (checker == 1) {
                    rowFinishPattern[row] = 1;
                }
            }
            previous = position;
        }
        // The ground fill covers rows that the road does not reach.
        graphics.setColor(groundColor);
        graphics.fillRect(0, top, width, rows);
        drawCurbs(graphics, -65536, true, width, top, rows);
        drawCurbs(graphics, -1, false, width, top, rows);
        graphics.setColor(-8355712);
        for (int row = 0; row < rows; row++) {
            int left = roadLeft[row];
            int right = roadRight[row];
            if (left < width && right >= 0) {
                graphics.fillRect(left, top + row, right - left + 1, 1);
            }
        }
        graphics.setColor(-1);
        for (int row = 0; row < rows; row++) {
            if (rowStripe[row]) {
                int left = stripeLeft[row];
                int right = stripeRight[row];
                if (left < width && right >= 0) {
                    graphics.fillRect(left, top + row, right - left + 1, 1);
                }
            }
        }
        // Only draws checks when some row fell in the finish block this frame.
        if (finishStart >= 0) {
            graphics.setColor(-1);
            for (int row = 0; row < rows; row++) {
                if (rowFinishPattern[row] >= 0) {
                    int left = roadLeft[row];
                    int right;
                    // Each row gets 16 checks across the road, stepped in 8.8 fixed point;
                    // odd-phase rows start one check in.
                    int checkWidth = (right = roadRight[row]) - left + 1 << 4;
                    int checkX = left << 8;
                    if (rowFinishPattern[row] > 0) {
                        checkX += checkWidth;
                    }
                    for (; checkX < right << 8; checkX += checkWidth << 1) {
                        int x1 = checkX >> 8;
                        int x2 = checkX + checkWidth >> 8;
                        if (x1 < width && x2 > 0) {
                            graphics.fillRect(x1, top + row, x2 - x1, 1);
                        }
                    }
                }
            }
            return;
        }
    }

    // midpoint displacement over a wrapping 128x128 map
    private static void subdivide(int left, int top, int right, int bottom) {
        // Stops once the cell is under 2 in both directions.
        if (right - left < 2 && bottom - top < 2) {
            return;
        }
        // Midpoints round up, so a cell of width 1 has its midpoint on its right edge.
        int midX = left + right + 1 >> 1;
        int midY = top + bottom + 1 >> 1;
        // Coordinates up to 128 wrap to 0, so opposite edges share values and the texture tiles
        // seamlessly.
        int wrappedLeft = left % 128;
        int wrappedTop = top % 128;
        int wrappedMidX = midX % 128;
        int wrappedMidY = midY % 128;
        int wrappedRight = right % 128;
        int wrappedBottom = bottom % 128;
        // Edge midpoints already set by a neighbouring cell are kept, so shared edges match.
        displaceMidpoint(left, top, midX, top, right, top);
        displaceMidpoint(right, top, right, midY, right, bottom);
        displaceMidpoint(left, bottom, midX, bottom, right, bottom);
        displaceMidpoint(left, top, left, midY, left, bottom);
        // The centre is the rounded average of the four corners, with no noise.
        plasma[wrappedMidX][wrappedMidY] = (byte) (plasma[wrappedLeft][wrappedTop] + plasma[wrappedRight][wrappedTop] + plasma[wrappedRight][wrappedBottom] + plasma[wrappedLeft][wrappedBottom] + 2 >> 2);
        subdivide(left, top, midX, midY);
        subdivide(midX, top, right, midY);
        subdivide(midX, midY, right, bottom);
        subdivide(left, midY, midX, bottom);
    }

    /**
     * Sets the same class on all eight cars.
     */
    public static final void setCarClass(int carClass) {
        for (int index = 7; index >= 0; index--) {
            cars[index].setCarClass(carClass);
        }
    }

    /**
     * Sets up a race: loads the track, enables and resets the right cars for the mode, resets
     * timing, state and effects, and builds the sky for the track's colours.
     */
    public static final void startRace(int mode, int laps, int track) {
        gameMode = mode;
        lapCount = laps;
        loadTrack(track);
        for (int index = 7; index >= 0; index--) {
            cars[index].setEnabled(false);
        }
        // Mode 1 runs car 1 alone for one simulated 200 ms frame, disables it again and parks the
        // other rivals.
        if (mode == 1) {
            lapCount = 1;
            cars[1].setEnabled(true);
            cars[1].reset(true);
            frameMillis = 200;
            // 13107 is (200 << 16) / 1000, the 16.16 value for a 200 ms frame.
            frameDelta = 13107;
            cars[1].update();
            cars[1].setEnabled(false);
            for (int index = 7; index >= 0; index--) {
                if (index != 0) {
                    cars[index].park();
                }
            }
        }
        // Mode 2 resets all eight cars; any other mode resets only the player.
        if (mode == 2) {
            for (int index = 7; index >= 0; index--) {
                cars[index].reset(false);
            }
        } else {
            player.reset(true);
        }
        // Zeroes the frame timing left behind by the simulated step.
        frameMillis = 0;
        frameDelta = 0;
        raceState = 0;
        stateTimer = 0;
        stateChanged = false;
        cloudScroll = 0;
        // Needs the skyGradient set by loadTrack.
        generateClouds();
        // Drawn once here, since run only redraws the sky at detail level 2.
        renderSky();
        curveLevel = 0;
        warningY = -1;
        // With warningY at -1 and the timer already at 3000, no sign is shown until a curve
        // triggers one.
        warningTimer = 3000;
        lastDistance = player.distance;
        shakeState = 0;
        dashboardY = 134;
        shakeStart = lastDistance;
        updateEffects();
    }

    /**
     * Loads dashboard, car, mirror-car, panel, light, wheel, sign, HUD and marker images from
     * resource indices.
     */
    private static void loadImages() {
        dashboardImage = ResourceLoader.getImage(13);
        carImages = new Image[8];
        for (int scale = 7; scale >= 0; scale--) {
            try {
                // A car scale that fails to load is left null.
                carImages[scale] = ResourceLoader.getImage(16 + scale);
            } catch (Exception ignored) {
                carImages[scale] = null;
            }
        }
        miniCarImage = ResourceLoader.getImage(2);
        sidePanelImage = ResourceLoader.getImage(3);
        lightImage = ResourceLoader.getImage(4);
        wheelImages = new Image[5];
        for (int frame = 0; frame <= 4; frame++) {
            wheelImages[frame] = ResourceLoader.getImage(5 + frame);
        }
        warningImage = ResourceLoader.getImage(10);
        hudImage = ResourceLoader.getImage(11);
        // The sign and marker sheet: eight sign sizes from x 0, then eight marker sizes from x 260
        // (the sum of signWidths), then the flipped markers 106 further on (the sum of
        // markerSizes).
        Image sheet = ResourceLoader.getImage(12);
        signImages = new Image[8];
        markerImages = new Image[16];
        int signX = 0;
        int markerX = 260;
        for (int scale = 0; scale <= 7; scale++) {
            byte signWidth = signWidths[scale];
            signImages[scale] = cropImage(signWidth, signHeights[scale], 0, sheet, signX, 0, false);
            signX += signWidth;
            byte markerSize = markerSizes[scale];
            markerImages[scale] = cropImage(markerSize, markerSize, 0, sheet, markerX, 0, false);
            markerImages[scale + 8] = cropImage(markerSize, markerSize, 0, sheet, markerX + 106, 0, false);
            markerX += markerSize;
        }
    }

    /**
     * Reads resource 15: a leading value that is skipped, then for each of eight tracks its
     * segment count and three byte blocks.
     */
    public static final void loadTracks() {
        trackLengths = new short[8];
        trackCurves = new byte[8][];
        trackPaths = new byte[8][];
        trackPatterns = new byte[8][];
        ResourceLoader.open(15);
        ResourceLoader.readValue();
        for (int track = 0; track < 8; track++) {
            int length = ResourceLoader.readValue();
            trackLengths[track] = (short) length;
            // Two curvature nibbles per byte, rounded up for an odd count.
            trackCurves[track] = ResourceLoader.readBytes((length + 1) / 2);
            // Start x and y, then 4-bit steps packed two per byte for the remaining minimap
            // points.
            trackPaths[track] = ResourceLoader.readBytes(2 + length * 3 / 2);
            trackPatterns[track] = ResourceLoader.readBytes(1 + length * 3);
        }
    }

    /**
     * Advances the cars one frame: rival AI in mode 2, then the player's input, then the places.
     */
    private static void updateCars() {
        if (gameMode == 2) {
            for (int index = 7; index >= 0; index--) {
                if (index != 0) {
                    cars[index].updateAi();
                }
            }
        }
        // OR-ing the held and latched values keeps a tap that was pressed and released between
        // frames.
        player.applyInput(steerKey | steerPressed, throttleKey | throttlePressed);
        // Latches last one frame only.
        steerPressed = 0;
        throttlePressed = 0;
        updatePlaces();
    }

    /**
     * Ranks cars in mode 2: finished cars by ascending finishTime, then the others by descending
     * distance; ties go to the lower car index because the comparisons are strict.
     */
    private static void updatePlaces() {
        if (gameMode == 2) {
            for (int index = 7; index >= 0; index--) {
                cars[index].place = 0;
            }
            int best = 0;
            int place;
            // finished cars first, by finish time
            for (place = 1; place <= 8; place++) {
                int bestTime = Integer.MAX_VALUE;
                for (int index = 0; index < 8; index++) {
                    Car car;
                    int finishTime = (car = cars[index]).finishTime;
                    // place 0 marks a car not yet ranked.
                    if (car.place == 0 && car.finished && finishTime < bestTime) {
                        bestTime = finishTime;
                        best = index;
                    }
                }
                // No finished car is left unplaced, so the remaining places go by distance,
                // continuing from the current place.
                if (bestTime == Integer.MAX_VALUE) {
                    break;
                }
                cars[best].place = place;
            }
            // then the rest, by distance covered
            for (; place <= 8; place++) {
                int bestDistance = -1;
                for (int index = 0; index < 8; index++) {
                    Car car;
                    int distance = (car = cars[index]).distance;
                    if (car.place == 0 && distance > bestDistance) {
                        bestDistance = distance;
                        best = index;
                    }
                }
                // Every car has a place.
                if (bestDistance < 0) {
                    return;
                }
                cars[best].place = place;
            }
            return;
        }
    }

    /**
     * Returns Math.abs of a random int modulo bound.
     */
    public static final int randomInt(int bound) {
        // A bound of 0 returns 0 instead of dividing by zero, which updateEffects relies on when a
        // frame's distance step exceeds the chance range.
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Maps a key to steering and throttle: one switch sets steering, the other throttle, and digit
     * keys 1, 3, 7 and 9 (codes 49, 51, 55, 57) appear in both, so they steer and accelerate or
     * brake at once.
     */
    private static void handleKey(int keyCode, boolean pressed) {
        switch (keyCode) {
            // Keys -4, 3, 6 and 9 steer toward +1; -3, 1, 4 and 7 toward -1; a release of any of
            // them clears the held steering.
            case -4:
            case 51:
            case 54:
            case 57:
                if (pressed) {
                    steerKey = 1;
                    steerPressed = 1;
                    break;
                }
                steerKey = 0;
                break;
            case -3:
            case 49:
            case 52:
            case 55:
                if (pressed) {
                    steerKey = -1;
                    steerPressed = -1;
                    break;
                }
                steerKey = 0;
                break;
            default:
                break;
        }
        // Keys -2, 7, 8 and 9 set throttle -1; -1, 1, 2 and 3 set +1.
        switch (keyCode) {
            case -2:
            case 55:
            case 56:
            case 57:
                if (pressed) {
                    throttleKey = -1;
                    throttlePressed = -1;
                    return;
                }
                throttleKey = 0;
                break;
            case -1:
            case 49:
            case 50:
            case 51:
                if (pressed) {
                    throttleKey = 1;
                    throttlePressed = 1;
                    return;
                }
                throttleKey = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Looks up sine scaled by 256, with 64 angle units per table step: angle 640 reads entry 10.
     * Magnitudes below step 180 read the fine entries, steps 180 to 359 read the coarse entries
     * 180 to 224 at a quarter of the resolution (step 200 reads 185), and larger ones return 256;
     * negative angles give the negated result.
     */
    public static final int sin(int angle) {
        int value = 256;
        int index = angle >> 6;
        if (angle < 0) {
            index = -index;
        }
        if (index < 180) {
            value = sineTable[index];
        } else if (index < 360) {
            value = sineTable[135 + (index >> 2)];
        }
        if (angle < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Sets an edge midpoint of the height map to the rounded average of the edge's end points plus
     * noise scaled by the edge length, clamped to 0 to 63, unless it is already set.
     */
    private static void displaceMidpoint(int startX, int startY, int midX, int midY, int endX, int endY) {
        int wrappedMidX = midX % 128;
        int wrappedMidY = midY % 128;
        if (plasma[wrappedMidX][wrappedMidY] >= 0) {
            return;
        }
        int spread;
        // One of the two coordinate spans is 0 on an edge, so spread is the edge length and the
        // noise is uniform from -spread to spread - 1; on the first 128-wide edges most values
        // clamp.
        int noise = randomInt((spread = endX - startX + (endY - startY)) << 1) - spread;
        int wrappedStartX = startX % 128;
        int wrappedStartY = startY % 128;
        int wrappedEndX = endX % 128;
        int wrappedEndY = endY % 128;
        int value;
        if ((value = noise + (plasma[wrappedStartX][wrappedStartY] + plasma[wrappedEndX][wrappedEndY] + 1 >> 1)) > 63) {
            value = 63;
        }
        if (value < 0) {
            value = 0;
        }
        plasma[wrappedMidX][wrappedMidY] = (byte) value;
    }

    /**
     * Starts the game thread only when isReady reports true.
     */
    final synchronized void startThread() {
        if (isReady()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the loop in run at its next check, since the running thread no longer matches this
     * field.
     */
    static final synchronized void stopThread() {
        thread = null;
    }

    /**
     * Going to the background while the race thread is running switches to state 0.
     */
    public final void onHide() {
        if (thread != null) {
            GameScreen.showState(0);
        }
    }

    /**
     * Keys -6 and -7 leave the race via state 0; every other key counts as a press.
     */
    public final void handleKey(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            handleKey(keyCode, true);
            return;
        }
        GameScreen.showState(0);
    }

    public final void onKeyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Repeats are treated as presses, which also re-latch steerPressed and throttlePressed.
     */
    public final void onKeyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void drawScreen(Graphics graphics) {
        render(graphics);
    }

    /**
     * Game loop: each pass measures the frame time, advances the race state machine and cars,
     * scrolls the sky, updates effects, requests a repaint and plays the collision sound, until
     * stopThread clears the thread field.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        // Clears any input left over from before the race.
        steerKey = 0;
        steerPressed = 0;
        throttleKey = 0;
        throttlePressed = 0;
        long lastTime = System.currentTimeMillis();
        while (current == thread) {
            long now;
            frameMillis = (int) ((now = System.currentTimeMillis()) - lastTime);
            // A frame takes at least 1 ms, so that stateTimer moves on after a state's first frame.
            if (frameMillis == 0) {
                Thread.yield();
                continue;
            }
            // a slow first frame lowers the detail settings once
            if (GameScreen.autoDetail && frameMillis > 10) {
                // At 250 ms or more roadside sprites stay but clouds stop; at 300 ms sprites and
                // mirrors are switched off too. Clearing autoDetail makes this a one-time check,
                // and GameScreen.loadOrSaveSettings(true) is called with the new values.
                if (frameMillis >= 250) {
                    GameScreen.savedLevel = 1;
                }
                if (frameMillis >= 300) {
                    GameScreen.savedLevel = 0;
                    GameScreen.mirrorsEnabled = false;
                }
                GameScreen.autoDetail = false;
                GameScreen.loadOrSaveSettings(true);
            }
            // Clamping keeps one long stall from moving the cars too far in a single step.
            if (frameMillis > 300) {
                frameMillis = 300;
            }
            // 16.16 fraction of a second: 50 ms gives 3276.
            frameDelta = (frameMillis << 16) / 1000;
            lastTime = now;
            // The countdown waits 1000 ms in each of states 0, 1 and 2, car movement starts in
            // state 3, and state 6 leaves the race after 1500 ms.
            switch (raceState) {
                case 0:
                    if (stateTimer >= 1000) {
                        raceState = 1;
                        stateChanged = true;
                    }
                    break;
                case 1:
                case 2:
                    // stateTimer is 0 only on the first frame of a state, so each sound plays
                    // once.
                    if (stateTimer == 0) {
                        MusicPlayer.countdown();
                    }
                    if (stateTimer >= 1000) {
                        raceState++;
                        stateChanged = true;
                    }
                    break;
                case 3:
                    if (stateTimer == 0) {
                        MusicPlayer.start();
                    }
                    updateCars();
                    if (stateTimer >= 1500) {
                        raceState = 4;
                        stateChanged = true;
                    }
                    break;
                case 4:
                    updateCars();
                    // stateChanged is not set here, so stateTimer keeps running into state 5,
                    // which does not read it.
                    if (player.finished) {
                        raceState = 5;
                    }
                    break;
                case 5:
                    updateCars();
                    // The race ends only after the player's car has fully stopped.
                    if (player.speed == 0) {
                        raceState = 6;
                        stateChanged = true;
                    }
                    break;
                case 6:
                    updateCars();
                    if (stateTimer >= 1500) {
                        stopThread();
                        backdropImage = null;
                        GameScreen.endRace();
                    }
                    break;
                default:
                    break;
            }
            if (GameScreen.savedLevel == 2) {
                // Scroll speed is 768 plus the player's speed in 8.8 texture rows per second: at
                // speed 1000 and 50 ms this adds 1768 * 3276 >> 16 = 88.
                cloudScroll += (768 + (player.speed << 8) / 256) * frameDelta >> 16;
                if (cloudScroll >= 32768) {
                    cloudScroll -= 32768;
                }
                renderSky();
            }
            updateEffects();
            BaseCanvas.refresh();
            // Checked after the cars have moved, so the sound matches this frame's collision.
            if (player.collided) {
                MusicPlayer.collision();
            }
            // Resetting after the update means the new state's first frame sees stateTimer 0.
            if (stateChanged) {
                stateTimer = 0;
                stateChanged = false;
            } else {
                stateTimer += frameMillis;
            }
            Thread.yield();
        }
    }
}
