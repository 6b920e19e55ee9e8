/*
 * Runs the race screen of a pseudo-3D racing game, keeping all race state in static fields. The
 * constructor loads images, a sine table and the packed data of eight tracks. startRace expands
 * one track into per-segment curvatures and a minimap, then resets the cars. The game thread in
 * run advances a timed race state machine, moves the cars, scrolls the sky and updates the HUD
 * each frame before calling BaseCanvas.refresh. drawScreen hands off to render, which draws the
 * sky buffer, the backdrop, the road rows from drawRoad, the depth-sorted sprites placed with
 * addSprite and lateralOffset, the minimap, the HUD and the rear mirrors. The key callbacks share
 * their steering and throttle fields with the game thread.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one race exists at a time because every field is static; the instance serves as the canvas
 * and as the Runnable for the game thread.
 */
public final class RoadRacer extends BaseCanvas implements Runnable {
    public static byte[][] trackData;
    /**
     * Per track, curve codes packed two 4-bit entries per byte, low nibble first; loadTrack
     * expands them into curvatures.
     */
    public static byte[][] trackCurveCodes;
    /**
     * Per track, two start bytes for the minimap followed by 4-bit step codes, two per byte, one
     * code per minimap point after the first.
     */
    public static byte[][] trackCoords;
    public static short[] trackLengths;
    public static Image speedIcon;
    public static int turnDirection;
    public static final byte[] signHeights;
    public static final byte[] signWidths;
    /**
     * Curvature magnitudes, selected by the low three bits of a curve code; bit 3 of the code
     * negates the value.
     */
    public static final byte[] curveSteps = {0, 10, 15, 20, 30, 45, 60, 90};
    public static Image backdrop;
    public static Image[] signImages;
    /**
     * Curvature of each segment of the loaded track, followed by copies of the first eight.
     * Lookahead and rear-view loops can therefore index past the last segment without a modulo. A
     * full segment turns the heading by curvature times 256.
     */
    public static byte[] curvatures;
    public static final byte[][] carSpriteWidths;
    public static final byte[] carSpriteHeights;
    /**
     * Limits on the absolute projected slope of a car; above the first a car uses its first angled
     * frame, above the second its second angled frame.
     */
    public static final byte[] slopeThresholds;
    /**
     * Widths for picking a car scale: the first index whose width is not larger than 44000/depth
     * is used, capped at 7.
     */
    public static final byte[] carScaleWidths;
    public static Image[][][] carSprites;
    public static Car[] vehicles;
    public static Image dashboard;
    /**
     * Milliseconds spent in the current raceState; reset to zero at the end of a frame in which
     * stateChanged was set.
     */
    public static int stateTime;
    public static boolean[] redCurbRows;
    public static boolean blinkOn;
    /**
     * Length of the last frame in milliseconds, capped at 300 by run.
     */
    public static int frameMillis;
    /**
     * The same frame length in seconds as 16.16 fixed point; a 50 ms frame gives 3276.
     */
    public static int frameStep;
    public static final int[] groundColors = {-15552480, -12546048, -1915488, -13078472, -5598347, -8355840, -3092272,
            -12550016};
    /**
     * Throttle from the key currently held; cleared on release.
     */
    public static int throttleInput;
    /**
     * Latched copy of the throttle, set on press and cleared only after updateRacers uses it, so a
     * press released before the next frame still reaches the player car.
     */
    public static int throttleInputSecondary;
    public static int groundColor;
    public static final byte[] bodyHeights;
    public static final byte[] bodyWidths;
    public static final byte[] bodyOffsets;
    public static final byte[] tiltOffsets;
    public static Image[] bodyImages;
    public static Image[] sharpTurnSigns;
    public static int lapCount;
    /**
     * Steering from the key currently held; cleared on release.
     */
    public static int steerInput;
    /**
     * Latched steering copy, set on press and cleared after each updateRacers.
     */
    public static int steerInputSecondary;
    public static final byte[] mirrorCarHeights;
    public static final byte[] mirrorCarWidths;
    public static Image minimap;
    public static byte[] miniX;
    public static byte[] miniY;
    public static Image[] turnSigns;
    public static Font hudFont;
    public static Image mirrorImage;
    public static Image[][] mirrorCarSprites;
    public static Graphics mirrorGraphics;
    public static int horizonColor;
    /**
     * Number of segments of the loaded track; each segment is 2560 position units.
     */
    public static int segmentCount;
    /**
     * Number of minimap points, three per segment.
     */
    public static int coordCount;
    /**
     * Player distance at the previous updateHud call, used to measure movement per frame.
     */
    public static int lastPosition;
    public static Car player;
    /**
     * The run loop keeps going only while this refers to its own thread; volatile so that clearing
     * it in stopGameThread is seen by the loop.
     */
    private static volatile Thread gameThread;
    /**
     * Mode 2 races the seven rivals with AI, draws and ranks them; mode 1 forces a single lap and
     * parks the rivals.
     */
    public static int gameMode;
    private static Random random;
    /**
     * Per track, the start and end red, green and blue components of the cloud palette.
     */
    public static final short[][] skyGradients = {{0, 97, 240, 240, 240, 240}, {64, 64, 224, 240, 240, 240},
            {48, 96, 192, 224, 224, 224}, {32, 64, 96, 224, 224, 224}, {52, 29, 118, 240, 240, 240},
            {64, 64, 80, 224, 224, 224}, {100, 40, 240, 240, 240, 240}, {0, 96, 160, 240, 240, 240}};
    public static boolean[] centerLineRows;
    public static byte[] checkerRows;
    /**
     * 225 entries read in the constructor; sin uses the first 180 at fine steps and the last 45 at
     * four times coarser steps.
     */
    private static short[] sineTable;
    /**
     * 208 by 104 ARGB sky pixels, filled by renderSky and copied to the top of the screen by
     * render.
     */
    public static int[] skyBuffer;
    /**
     * For each sky row, 104 texture column offsets for the left half of the row; the right half
     * mirrors them.
     */
    public static byte[][] skyWarp;
    /**
     * Per-row texture depth in 8.8 fixed point; adding cloudScroll and shifting right by 8 picks
     * the texture row.
     */
    public static int[] skyRowDepth;
    public static short[] skyGradient;
    /**
     * 128 rows of 256 pixels, each row holding its 128 colors twice. A start column up to 127 plus
     * an offset up to 127 therefore stays in bounds without wrapping.
     */
    public static int[][] cloudTexture;
    public static byte[][] heightMap;
    /**
     * Sky scroll in 8.8 fixed point, wrapped at 32768, which is 128 texture rows.
     */
    public static int cloudScroll;
    public static Image[] speedDigits;
    /**
     * Race phase: 0 waits, 1 and 2 count down, 3 starts the race, 4 runs it, 5 lets the player
     * stop after finishing, 6 waits before leaving the race.
     */
    public static int raceState;
    public static Image statusPanel;
    /**
     * Per road row screen x limits of the curbs, center line and road, filled by drawRoad and read
     * back by drawCurbs and its own drawing loops.
     */
    public static int[] curbLeft;
    public static int[] lineLeft;
    public static int[] roadLeft;
    public static int[] curbRight;
    public static int[] lineRight;
    public static int[] roadRight;
    public static final byte[] markerSizes;
    public static Image[] hudDigits;
    /**
     * Track length in position units, 2560 per segment.
     */
    public static int trackLength;
    /**
     * Bottom edge y of the turn sign; it grows toward 84 while shown, and -1 hides it.
     */
    public static int hudSlide;
    public static Image[] markerImages;
    /**
     * Milliseconds since the last stronger turn was announced; the sign slides away once this
     * reaches 3000.
     */
    public static int recoveryTimer;
    /**
     * Turn level of the segment two ahead: 0, 1 or 2, negative for negative curvature.
     */
    public static int turnState;
    /**
     * Parallel lists kept sorted by ascending depth. They hold the kind codes and their distances:
     * 1-7 rival index, 8 finish banner, 9 sign pair, 10 and -10 curve markers.
     */
    public static MarkerList spriteKinds;
    public static MarkerList spriteDepths;
    public static final byte[] indicatorWidths;
    public static final byte[] arrowWidths;
    public static final byte[] arrowOffsets;
    public static Image[] arrows;
    public static Image needle;
    public static Image[] indicators;
    /**
     * Player distance at which the current bump, or the last one, started.
     */
    public static int bumpStart;
    /**
     * Non-zero while the HUD is shaken by a road bump.
     */
    public static int bumpState;
    /**
     * Top y of the side indicator images; 134, or lower by the bump size during a bump.
     */
    public static int hudY;
    /**
     * Set by a state change during a frame so that stateTime restarts at 0 at that frame's end.
     */
    public static boolean stateChanged;

    static {
        // Eight scales from near to far; these widths, the sprite heights and the per-frame widths
        // all use the same scale index.
        carScaleWidths = new byte[]{90, 74, 60, 46, 32, 22, 14, 10};
        carSpriteHeights = new byte[]{43, 35, 29, 22, 15, 11, 7, 5};
        slopeThresholds = new byte[]{54, 114};
        carSpriteWidths = new byte[][]{{90, 88, 103}, {74, 71, 84}, {60, 60, 72}, {46, 46, 55}, {32, 32, 38},
                {22, 25, 29}, {14, 16, 19}, {10, 12, 14}};
        mirrorCarWidths = new byte[]{46, 34, 24, 16, 10, 6};
        mirrorCarHeights = new byte[]{22, 17, 12, 8, 5, 3};
        signWidths = new byte[]{70, 54, 40, 30, 24, 18, 14, 10};
        signHeights = new byte[]{28, 21, 16, 12, 10, 7, 6, 4};
        markerSizes = new byte[]{28, 22, 16, 12, 10, 8, 6, 4};
        // Steering thresholds, in steering>>8 units, separating the five tilt images of the side
        // indicators and the car body.
        tiltOffsets = new byte[]{-18, -6, 6, 18};
        bodyWidths = new byte[]{20, 25, 23, 35, 48};
        bodyHeights = new byte[]{6, 16, 28, 41, 52};
        bodyOffsets = new byte[]{65, 60, 60, 50, 45};
        indicatorWidths = new byte[]{42, 47, 52, 54, 57};
        arrowWidths = new byte[]{1, 7, 15, 20, 26};
        arrowOffsets = new byte[]{0, 38, 35, 30, 26};
        hudFont = MainCanvas.boldFont;
    }

    /**
     * Images are cropped first; the sine table then comes from resource 14 and the track data from
     * resource 15.
     */
    public RoadRacer() {
        loadImages();
        sineTable = new short[225];
        ResourceLoader.open(14);
        for (int i = 0; i < 225; i++) {
            sineTable[i] = (short) ResourceLoader.readValue();
        }
        loadTrackData();
        random = new Random();
        // 68 by 14 mirror view: the top 7 rows get the horizon color and the bottom 7 the rear
        // road.
        mirrorImage = Image.createImage(68, 14);
        mirrorGraphics = mirrorImage.getGraphics();
        cloudTexture = new int[128][256];
        skyBuffer = new int[21632];
        initSkyTables();
        vehicles = new Car[8];
        // Vehicle 0 is the player; rivals use indexes 1 to 7, which also serve as their sprite
        // kinds.
        for (int i = 7; i >= 0; i--) {
            vehicles[i] = new Car(i);
        }
        player = vehicles[0];
        // One entry per road row; the main view draws 36 rows and the mirror only 7.
        roadLeft = new int[36];
        roadRight = new int[36];
        checkerRows = new byte[36];
        centerLineRows = new boolean[36];
        lineLeft = new int[36];
        lineRight = new int[36];
        curbLeft = new int[36];
        curbRight = new int[36];
        redCurbRows = new boolean[36];
        spriteKinds = new MarkerList(20);
        spriteDepths = new MarkerList(20);
    }

    /**
     * Adds a sprite to the depth-sorted lists only if its distance from the player lies between 32
     * and the view range. That range is 5120 ahead, matching the farthest main road row, or 2561
     * behind, matching the farthest mirror row. A negative distance is wrapped by trackLength, so
     * the start line counts as ahead while the player is near the end of a lap.
     */
    public static final void addSprite(int kind, int pos, boolean rear) {
        int distance;
        int maxDistance;
        if (!rear) {
            distance = pos - player.position;
            maxDistance = 5120;
        } else {
            distance = player.rearPosition - pos;
            maxDistance = 2561;
        }
        if (distance < 0) {
            distance += trackLength;
        }
        if (distance <= maxDistance && distance >= 32) {
            // keep the list sorted by depth
            int index;
            // Scans from the deepest entry toward the front while the stored depth is not smaller.
            // The new entry lands after all shallower ones and before equal ones; with depths 100,
            // 300, 500, a new 300 is inserted at index 1.
            for (index = spriteKinds.count - 1; index >= 0 && distance <= spriteDepths.positions[index]; index--) {}
            index++;
            spriteKinds.insert(kind, index);
            spriteDepths.insert(distance, index);
        }
    }

    /**
     * Returns the x offset of the road center at a distance ahead or behind, relative to the
     * player, by integrating the heading along the track. Each piece of a segment turns the
     * heading by curvature*span/10. It moves x by span times the sine of the heading at the middle
     * of that piece, divided by 256.
     */
    private static int lateralOffset(int distance, boolean rear) {
        if (!rear) {
            int x = -player.lateralOffset;
            int angle = player.heading;
            int end;
            int endSegment = (end = player.position + distance) / 2560;
            // The first piece starts at the player's offset inside its segment; later pieces start
            // at 0, and all but the last run to the end of the segment at 2560.
            int from = player.position - player.segment * 2560;
            int to = 2560;
            for (int segment = player.segment; segment <= endSegment; segment++) {
                if (segment == endSegment) {
                    to = end - endSegment * 2560;
                }
                int span = to - from;
                // A whole segment gives curvature*256, the same scale curvatureBetween returns;
                // curvature 20 over 1280 units turns by 2560.
                int turn = curvatures[segment] * span / 10;
                x -= span * sin(angle - (turn >> 1)) >> 8;
                angle -= turn;
                from = 0;
            }
            return x;
        }
        // The rear walk takes its starting x from the point 448 ahead, and its heading is the
        // player's heading minus the turn over those 448 units.
        int x = lateralOffset(448, false);
        int start;
        // Positions in the first eight segments are lifted by a full track. Walking backward
        // across the start line then reads the copied curvatures at the end instead of negative
        // indexes.
        if ((start = player.rearPosition) < 20480) {
            start += trackLength;
        }
        int startSegment = start / 2560;
        int angle = player.heading - curvatureBetween(player.position, 448);
        int end;
        int endSegment = (end = start - distance) / 2560;
        int from = start - startSegment * 2560;
        int to = 0;
        // Walks segments downward and adds each turn back to the heading, mirroring the forward
        // loop with the signs reversed.
        for (int segment = startSegment; segment >= endSegment; segment--) {
            if (segment == endSegment) {
                to = end - endSegment * 2560;
            }
            int span = from - to;
            int turn = curvatures[segment] * span / 10;
            x += span * sin(angle + (turn >> 1)) >> 8;
            angle += turn;
            from = 2560;
        }
        return x;
    }

    /**
     * Fills skyBuffer with a perspective view of the cloud texture for the current yaw and
     * cloudScroll, using the tables from initSkyTables.
     */
    public static final void renderSky() {
        int left;
        // left is the texture column for the current yaw, 512 columns per 360 units of yaw>>8,
        // wrapped to 128; right is the mirrored partner column 127 further on.
        int right = (left = 512 * (player.yaw >> 8) / 360 % 128) + 127;
        int[] buffer = skyBuffer;
        int row = 103;
        while (row >= 0) {
            // All pixels of a row read one texture row, chosen by the row's depth plus the scroll
            // and wrapped at 128.
            int[] texture = cloudTexture[(skyRowDepth[row] + cloudScroll >> 8) % 128];
            byte[] warp = skyWarp[row];
            // each row ends when the warp index runs past the end of the row
            try {
                int leftIndex;
                // Each row is written from both ends at once: left pixels read left plus the
                // offset, right pixels read right minus it, so the two halves mirror around the
                // middle.
                int rightIndex = (leftIndex = row * 208) + 207;
                int column = 0;
                while (true) {
                    // The loop is unrolled by four. Since 104 is a multiple of four, the
                    // out-of-range read of warp[104] happens at the top of an iteration, after all
                    // 208 pixels of the row are written; the catch then moves to the next row.
                    byte offset1 = warp[column];
                    buffer[leftIndex] = texture[left + offset1];
                    buffer[rightIndex] = texture[right - offset1];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte offset2 = warp[column];
                    buffer[leftIndex] = texture[left + offset2];
                    buffer[rightIndex] = texture[right - offset2];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte offset3 = warp[column];
                    buffer[leftIndex] = texture[left + offset3];
                    buffer[rightIndex] = texture[right - offset3];
                    leftIndex++;
                    rightIndex--;
                    column++;
                    byte offset4 = warp[column];
                    buffer[leftIndex] = texture[left + offset4];
                    buffer[rightIndex] = texture[right - offset4];
                    leftIndex++;
                    rightIndex--;
                    column++;
                }
            } catch (Exception e) {
                row--;
            }
        }
    }

    /**
     * Precomputes the row depths and column offsets that renderSky reads; called once from the
     * constructor.
     */
    public static final void initSkyTables() {
        skyRowDepth = new int[104];
        skyWarp = new byte[104][104];
        for (int row = 103; row >= 0; row--) {
            // Row 0 gets depth 0, and row 103 gets 10817*103/17 = 65538, so depth grows faster
            // toward the bottom rows.
            skyRowDepth[row] = 10817 * row / (120 - row);
            // width shrinks from 155 at row 0 to 52 at row 103. Row 0 then spans texture offsets
            // 21 to 63, while row 103 spans 126 columns.
            int width = 155 - row;
            byte[] warp = skyWarp[row];
            for (int column = 103; column >= 0; column--) {
                int offset;
                // Negative results wrap by 128; row 103, column 0 gives 63 - 126 = -63, which is
                // stored as 65.
                if ((offset = (63 - 64 * (103 - column) / width) % 128) < 0) {
                    offset += 128;
                }
                warp[column] = (byte) offset;
            }
        }
    }

    /**
     * Returns the summed curvature over the track from start for length units, scaled by 256 per
     * whole segment. It adds every whole segment, removes the part of the first segment before
     * start, and adds the part of the last segment up to end. With start 1280, length 2560 and
     * curvatures 10 and 20, the result is 2560 - 1280 + 2560 = 3840.
     */
    public static final int curvatureBetween(int start, int length) {
        int sum = 0;
        int end = start + length;
        int startSegment = start / 2560;
        int endSegment = end / 2560;
        for (int segment = startSegment; segment < endSegment; segment++) {
            sum += curvatures[segment];
        }
        return (sum << 8) - (start - startSegment * 2560 << 8) * curvatures[startSegment] / 2560
                + (end - endSegment * 2560 << 8) * curvatures[endSegment] / 2560;
    }

    /**
     * Per-frame HUD bookkeeping: it starts and ends road bumps that shake the indicators, sets the
     * blink flag, and tracks the turn sign for the segment two ahead.
     */
    public static final void updateHud() {
        int distance = player.distance;
        int minSpeed;
        int chance;
        int duration;
        int bump;
        // Within 896 of the center, the road half width used by drawRoad, bumps need more speed,
        // come more rarely and shake by 1 pixel. Off the road they start at lower speed, come more
        // often and shake by 2.
        if (Math.abs(player.lateralOffset) <= 896) {
            minSpeed = 704;
            chance = 1408;
            duration = 469;
            bump = 1;
        } else {
            minSpeed = 201;
            chance = 268;
            duration = 134;
            bump = 2;
        }
        if (bumpState == 0) {
            // The chance per frame is one in chance divided by the distance moved; 64 units on
            // road give 1408/64 = 22. Moving more than chance in a frame makes the bound 0, which
            // randomInt turns into a certain bump.
            if (player.speed >= minSpeed && distance - lastPosition != 0
                    && randomInt(chance / (distance - lastPosition)) == 0) {
                bumpState = -1;
                bumpStart = distance;
            }
        } else if (distance - bumpStart >= duration) {
            bumpState = 0;
            bumpStart = distance;
        }
        hudY = 134;
        if (bumpState != 0) {
            hudY = 134 + bump;
        }
        blinkOn = false;
        // Crossing a 256-unit boundary since the last frame also lights the flag, so frames that
        // skip the first 65 units of a block still blink.
        if (distance % 256 <= 64 || distance - distance % 256 > lastPosition) {
            blinkOn = true;
        }
        lastPosition = distance;
        // The segment two ahead stays inside curvatures because its last eight entries repeat the
        // first ones.
        int segment = (player.position + 5120) / 2560;
        int turn = 0;
        int abs;
        // Curve steps 20 to 45 give level 1; 60 and 90 give level 2.
        if ((abs = Math.abs(curvatures[segment])) >= 20) {
            turn = 1;
            if (abs >= 46) {
                turn = 2;
            }
        }
        if (curvatures[segment] < 0) {
            turn = -turn;
        }
        if (turn != turnState) {
            // Only a stronger turn, or one in the other direction, restarts the sign and its
            // timer; easing off keeps the current sign.
            if (turn > 0 && turn > turnState || turn < 0 && turn < turnState) {
                turnDirection = turn;
                recoveryTimer = 0;
            }
            turnState = turn;
        }
        // The sign slides at 252 pixels per second; a frameStep of 3276 for 50 ms gives a step of
        // 12.
        int step = 252 * frameStep >> 16;
        if (recoveryTimer >= 3000) {
            hudSlide -= step;
            if (hudSlide < 0) {
                hudSlide = -1;
            }
        } else if (hudSlide < 84) {
            hudSlide += step;
            if (hudSlide > 84) {
                hudSlide = 84;
            }
        }
        recoveryTimer += frameMillis;
    }

    /**
     * Expands a track into curvatures and minimap points, and draws the minimap. It also picks the
     * palette and ground color and loads the track's backdrop image. startRace calls this before
     * resetting the cars.
     */
    public static final void loadTrack(int track) {
        segmentCount = trackLengths[track];
        trackLength = segmentCount * 2560;
        coordCount = segmentCount * 3;
        skyGradient = skyGradients[track];
        groundColor = groundColors[track];
        curvatures = new byte[segmentCount + 8];
        int code = 0;
        for (int segment = 0; segment < segmentCount; segment++) {
            if (segment % 2 == 0) {
                code = trackCurveCodes[track][segment / 2];
            }
            // The low three bits index curveSteps, and bit 3 negates; nibble 11 gives
            // curveSteps[3] = 20, negated to -20.
            curvatures[segment] = (byte) (curveSteps[code & 7] * (1 - (code >> 2 & 2)));
            if (segment < 8) {
                curvatures[segmentCount + segment] = curvatures[segment];
            }
            // Sign extension of the byte does not matter, because each segment uses only the low
            // four bits left after the shift.
            code >>= 4;
        }
        miniX = new byte[segmentCount * 3];
        miniY = new byte[segmentCount * 3];
        miniX[0] = (byte) (trackCoords[track][0] + 1);
        miniY[0] = (byte) (trackCoords[track][1] + 1);
        int step = 0;
        for (int point = 1; point < miniX.length; point++) {
            // Each step byte serves two points, low nibble first.
            if (point % 2 != 0) {
                step = trackCoords[track][2 + point / 2];
            }
            // dx is bit 0 minus twice bit 1, so 01 moves +1 and 11 moves -1; dy does the same with
            // bits 2 and 3.
            miniX[point] = (byte) (miniX[point - 1] + (step & 1) - (step & 2));
            miniY[point] = (byte) (miniY[point - 1] + (step >> 2 & 1) - (step >> 2 & 2));
            step >>= 4;
        }
        // 60 by 44 ARGB pixels, all first set to the background color.
        int[] pixels = new int[2640];
        for (int i = 2639; i >= 0; i--) {
            pixels[i] = -1872117665;
        }
        for (int point = 0; point < segmentCount * 3; point++) {
            pixels[miniY[point] * 60 + miniX[point]] = -16777216;
        }
        byte startX = miniX[0];
        byte startY = miniY[0];
        int dirX = miniX[1] - startX;
        int dirY = miniY[1] - startY;
        // Draws a five-pixel start mark across the first step direction. For a horizontal first
        // step the first write stays on the start pixel while the second spreads vertically.
        // Writes outside the pixel array are dropped by the catch.
        for (int offset = 2; offset >= -2; offset--) {
            try {
                pixels[startY * 60 + startX + offset * dirY] = -1;
                pixels[(startY + offset * dirX) * 60 + startX] = -1;
            } catch (Exception e) {}
        }
        // One-pixel frame: rows 0 and 43 (offset 2580), then columns 0 and 59.
        for (int x = 59; x >= 0; x--) {
            pixels[x] = -3092272;
            pixels[x + 2580] = -3092272;
        }
        for (int y = 43; y >= 0; y--) {
            pixels[y * 60] = -3092272;
            pixels[y * 60 + 60 - 1] = -3092272;
        }
        minimap = Image.createRGBImage(pixels, 60, 44, true);
        // The old backdrop is released before System.gc, so its memory can be reclaimed before the
        // next backdrop is loaded.
        backdrop = null;
        System.gc();
        ResourceLoader.open("/Back".concat(Integer.toString(track)).concat(".r"));
        backdrop = ResourceLoader.getImage(0);
        ResourceLoader.close();
    }

    /**
     * Copies a width by height region of image at x, y into a new image with alpha. When flip is
     * set it swaps pixels pairwise to mirror each row; with an odd width the middle column stays
     * in place.
     */
    public static final Image cropImage(int width, int height, int unused, Image image, int x, int y, boolean flip) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        if (flip) {
            for (int row = 0; row < height; row++) {
                for (int column = width / 2 - 1; column >= 0; column--) {
                    int left = row * width + column;
                    int right = (row + 1) * width - 1 - column;
                    int swap = rgb[left];
                    rgb[left] = rgb[right];
                    rgb[right] = swap;
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Builds a seamless 128 by 128 cloud texture. A 64-color palette runs between the track's two
     * sky colors. A height map comes from recursive midpoint displacement, and each height picks a
     * palette color.
     */
    public static final void generateClouds() {
        int[] palette = new int[64];
        // Component steps are in 8.8 fixed point, so index 63 lands on or just below the end
        // component.
        int stepRed = (skyGradient[3] - skyGradient[0] << 8) / 63;
        int stepGreen = (skyGradient[4] - skyGradient[1] << 8) / 63;
        int stepBlue = (skyGradient[5] - skyGradient[2] << 8) / 63;
        for (int i = 63; i >= 0; i--) {
            palette[i] = 0xff000000 | skyGradient[0] + (stepRed * i >> 8) << 16
                    | skyGradient[1] + (stepGreen * i >> 8) << 8 | skyGradient[2] + (stepBlue * i >> 8);
            // The middle palette entry also fills the sky band of the mirror view.
            if (i == 32) {
                horizonColor = palette[i];
            }
        }
        heightMap = new byte[128][128];
        // -1 marks unset points; displace fills only those, and subdivide overwrites each square's
        // center.
        for (int y = 127; y >= 0; y--) {
            byte[] heights = heightMap[y];
            for (int x = 127; x >= 0; x--) {
                heights[x] = -1;
            }
        }
        heightMap[0][0] = (byte) randomInt(64);
        subdivide(0, 0, 128, 128);
        for (int y = 127; y >= 0; y--) {
            byte[] heights = heightMap[y];
            int[] texture = cloudTexture[y];
            for (int x = 127; x >= 0; x--) {
                // Heights are clamped to 0..63 by displace and averaged by subdivide, so they
                // always index the 64-entry palette.
                int color = palette[heights[x]];
                // Each color is stored at x and x+128, which lets renderSky read past column 127
                // without wrapping.
                texture[x] = color;
                texture[x + 128] = color;
            }
        }
        heightMap = null;
    }

    /**
     * Fills the full curb span of each row whose red flag matches. drawRoad draws the road over it
     * afterward, leaving only the bands at the edges. A row is drawn only if the left band or the
     * right band can reach the screen.
     */
    public static final void drawCurbs(Graphics graphics, int color, boolean red, int width, int top, int rows) {
        graphics.setColor(color);
        for (int row = 0; row < rows; row++) {
            if (redCurbRows[row] == red) {
                int left = curbLeft[row];
                int right = curbRight[row];
                if (left < width && roadLeft[row] > 0 || roadRight[row] < width - 1 && right >= 0) {
                    graphics.fillRect(left, top + row, right - left + 1, 1);
                }
            }
        }
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR in MIDP, which flips the image left to right.
     */
    public static final void drawMirrored(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
    }

    /**
     * Sets the clip to the target rectangle and draws the whole image shifted so that its region
     * at sourceX, sourceY lands at x, y. The clip stays set afterward.
     */
    public static final void drawClipped(Graphics graphics, Image image, int x, int y, int sourceX, int sourceY,
            int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 20);
    }

    /**
     * Skips sprites that lie fully left or right of the 208-pixel width, or whose top is at or
     * below y 156; anchor 20 is top-left.
     */
    public static final void drawSprite(Graphics graphics, Image image, int x, int y, int width, boolean mirrored) {
        if (y < 156 && x <= 207 && x + width > 0) {
            if (!mirrored) {
                graphics.drawImage(image, x, y, 20);
                return;
            }
            drawMirrored(graphics, image, x, y, 20);
        }
    }

    /**
     * Draws one frame in layers. The sky buffer and scrolling backdrop come first, then the main
     * road and the roadside objects and cars from far to near. Next come the minimap, the
     * indicators, dashboard, needle and turn sign, then the time, place, lap and speed digits with
     * any message. The rear mirrors are drawn last.
     */
    private static void render(Graphics graphics) {
        graphics.drawRGB(skyBuffer, 0, 208, 0, 0, 208, 104, false);
        // The backdrop scrolls with yaw, 170 pixels per turn. A second copy is drawn when its left
        // edge 170-scroll falls inside the 208-pixel width, and a third when 340-scroll does.
        int scroll = (680 * player.yaw / 360 >> 8) % 170;
        graphics.drawImage(backdrop, 0 - scroll, 76, 20);
        if (scroll > -38) {
            graphics.drawImage(backdrop, 170 - scroll, 76, 20);
        }
        if (scroll > 132) {
            graphics.drawImage(backdrop, 340 - scroll, 76, 20);
        }
        // Main road: 36 rows from y 120 at depth 4587520/((row<<8)+896), which runs from 5120 at
        // the top row to 465 at the bottom.
        drawRoad(graphics, 208, 104, 120, 36, 4587520, 125, 896, false);
        spriteKinds.clear();
        spriteDepths.clear();
        // Roadside objects appear only at detail level 1 and above, for segments from the player's
        // to two ahead.
        if (GameScreen.savedLevel >= 1) {
            for (int segment = player.segment; segment <= (player.position + 5120) / 2560; segment++) {
                int kind = 9;
                int spacing = 2560;
                int curve;
                // Straight segments get a sign pair every 2560 (kind 9). Curves get markers every
                // 1280, 853 or 640 as the curve sharpens, with kind 10 for positive and -10 for
                // negative curvature.
                if ((curve = curvatures[segment]) != 0) {
                    kind = 10;
                    spacing = 1280;
                }
                if (curve < 0) {
                    kind = -kind;
                    curve = -curve;
                }
                if (curve >= 20) {
                    spacing = 853;
                }
                if (curve >= 46) {
                    spacing = 640;
                }
                // Objects start half a spacing into the segment; spacing 853 places them at 426,
                // 1279 and 2132.
                for (int pos = segment * 2560 + spacing / 2; pos < (segment + 1) * 2560; pos += spacing) {
                    addSprite(kind, pos, false);
                }
            }
        }
        // The finish banner sits at trackLength, the start line one lap ahead, so it shows only
        // within 5120 of the end of a lap.
        addSprite(8, trackLength, false);
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) {
                if (i != 0) {
                    addSprite(i, vehicles[i].position, false);
                }
            }
        }
        // Drawn from the deepest entry to the nearest so that nearer sprites cover farther ones.
        for (int index = spriteKinds.count - 1; index >= 0; index--) {
            int kind = spriteKinds.positions[index];
            int depth = spriteDepths.positions[index];
            // baseY inverts the road row depth formula to give the screen row at that distance;
            // depth 5120 gives 120.
            int baseY = 120 + (4587520 / depth - 896 >> 8);
            int offset = lateralOffset(depth, false);
            if (kind == 8) {
                // finish banner with checkered pattern
                int left = 104 + 125 * (offset - 1024) / depth;
                int right = 104 + 125 * (offset + 992) / depth + 1;
                // Post width, banner height and banner top scale as 1/depth; depth 1000 gives
                // posts 5 wide and a 33-pixel banner whose top is 96 pixels above baseY.
                int postWidth = 4000 / depth + 1;
                int bannerWidth = right - left + postWidth;
                int bannerTop = baseY - 96000 / depth;
                int bannerHeight = 32000 / depth + 1;
                graphics.setColor(-4144960);
                int postHeight = baseY - bannerTop + 1;
                graphics.fillRect(left, bannerTop, postWidth, postHeight);
                graphics.fillRect(right, bannerTop, postWidth, postHeight);
                graphics.setColor(-1);
                graphics.fillRect(left, bannerTop, bannerWidth, bannerHeight);
                graphics.setColor(-16777216);
                // Rows and cells use 8.8 fixed point: four bands of (bannerHeight-2)/4 and cells
                // of (bannerWidth-2)/16. The pattern thus fits inside a one-pixel margin of the
                // white banner.
                int rowY = bannerTop + 1 << 8;
                int cell = bannerWidth - 2 << 4;
                int parity = 1;
                for (int band = 3; band >= 0; band--) {
                    int y = rowY >> 8;
                    int height;
                    // Parity flips for each band with a non-zero height, so alternate bands start
                    // one cell later.
                    if ((height = ((rowY += bannerHeight - 2 << 6) >> 8) - y) > 0) {
                        parity = 1 ^ parity;
                        if (y + height > 0) {
                            int cellX = left + 1 << 8;
                            if (parity != 0) {
                                cellX += cell;
                            }
                            for (; cellX < right - 1 << 8; cellX += cell << 1) {
                                int x0 = cellX >> 8;
                                int x1 = cellX + cell >> 8;
                                if (x0 < 208 && x1 > 0) {
                                    graphics.fillRect(x0, y, x1 - x0, height);
                                }
                            }
                        }
                    }
                }
            }
            if (kind >= 0 && kind <= 7) {
                // Depth 1000 gives size 44, which stops the scan at width 32, scale 4.
                int size = 44000 / depth;
                int scale;
                for (scale = 0; scale < 7 && size < carScaleWidths[scale]; scale++) {}
                int screenX;
                // Screen x in 8.8 fixed point: 26624 is 104<<8 and 32000 is 125<<8, the main
                // view's center and lateral scale.
                int centerX = (screenX = 26624 + 32000 * (offset + vehicles[kind].lateralOffset) / depth) >> 8;
                // The slope compares this x with the x 448 units farther, divided by
                // 14336000/depth, which is 448*32000/depth. A larger magnitude picks an angled
                // frame.
                int aheadDepth = depth + 448;
                int slope = ((26624 + 32000 * (lateralOffset(aheadDepth, false) + vehicles[kind].lateralOffset)
                        / aheadDepth) - screenX << 8) / (14336000 / depth);
                int frame = 0;
                int absSlope = Math.abs(slope);
                for (int i = 1; i >= 0; i--) {
                    if (absSlope > slopeThresholds[i]) {
                        frame = i + 1;
                        break;
                    }
                }
                byte width = carSpriteWidths[scale][frame];
                int x = centerX - carScaleWidths[scale] / 2;
                // Negative slopes use the mirrored frames 3-5 and align the sprite's right edge
                // with the right edge of the straight frame; positive slopes align the left edges.
                if (slope < 0) {
                    frame += 3;
                    x = centerX + carScaleWidths[scale] / 2 - width;
                }
                drawSprite(graphics, carSprites[scale][vehicles[kind].colorIndex][frame], x,
                        baseY - carSpriteHeights[scale] + 1, width, false);
            }
            if (kind == 9) {
                int size = 40000 / depth;
                int scale;
                // Signs stand 1248 units to each side of the road center; the left one ends at its
                // point and the right one starts at it.
                for (scale = 0; scale < 7 && size < signWidths[scale]; scale++) {}
                byte width = signWidths[scale];
                int y = baseY - signHeights[scale] + 1;
                drawSprite(graphics, signImages[scale], 105 + 125 * (offset - 1248) / depth - width, y, width, false);
                drawSprite(graphics, signImages[scale], 104 + 125 * (offset + 1248) / depth, y, width, false);
            }
            if (kind < 0 || kind == 10) {
                int size = 16000 / depth;
                int scale;
                for (scale = 0; scale < 7 && size < markerSizes[scale]; scale++) {}
                byte width = markerSizes[scale];
                int side = -1216;
                int shift = width - 1;
                // Negative kinds use the right-side marker images, indexes 8-15, placed 1216 right
                // of center and left-aligned; kind 10 goes 1216 left of center and is
                // right-aligned.
                if (kind < 0) {
                    scale += 8;
                    side = 1216;
                    shift = 0;
                }
                drawSprite(graphics, markerImages[scale], 104 - shift + 125 * (offset + side) / depth,
                        baseY - width + 1, width, false);
            }
        }
        graphics.drawImage(minimap, 147, 1, 20);
        if (!player.hideRivals) {
            graphics.setColor(-16384);
            for (int i = 7; i >= 0; i--) {
                if (i != 0) {
                    // Three minimap points per segment, one per 853 units, wrapped by coordCount.
                    int point = vehicles[i].position / 853 % coordCount;
                    graphics.fillRect(miniX[point] + 147, miniY[point] + 1, 1, 1);
                }
            }
        }
        graphics.setColor(-3080193);
        int playerPoint = player.position / 853 % coordCount;
        // 3 by 3 box centered on the player's minimap point.
        graphics.fillRect(miniX[playerPoint] + 147 - 1, miniY[playerPoint] + 1 - 1, 3, 3);
        int tilt = 0;
        int steer = player.steering >> 8;
        // tilt is one more than the highest threshold the steering exceeds, or 0; steering>>8
        // between -6 and 6 gives tilt 2.
        for (int i = 3; i >= 0; i--) {
            if (steer > tiltOffsets[i]) {
                tilt = i + 1;
                break;
            }
        }
        // The right-hand pieces use the mirrored image of index 4-tilt, so tilt 0 on the left
        // pairs with mirrored image 4 on the right.
        int opposite = 4 - tilt;
        graphics.drawImage(indicators[tilt], 0, hudY, 20);
        graphics.drawImage(indicators[opposite + 5], 208 - indicatorWidths[opposite], hudY, 20);
        if (blinkOn) {
            graphics.drawImage(arrows[tilt], arrowOffsets[tilt], hudY + 5, 20);
            graphics.drawImage(arrows[opposite + 5], 208 - arrowOffsets[opposite] - arrowWidths[opposite],
                    hudY + 5, 20);
        }
        graphics.drawImage(dashboard, 0, 141, 20);
        graphics.drawImage(speedIcon, 103, 130, 20);
        graphics.drawImage(bodyImages[tilt], bodyOffsets[tilt], 208 - bodyHeights[tilt], 20);
        graphics.drawImage(bodyImages[opposite + 5], 208 - bodyOffsets[opposite] - bodyWidths[opposite],
                208 - bodyHeights[opposite], 20);
        // The needle moves 30 pixels times the sine of twice the steering, over 256, horizontally
        // from x 100. Its height comes from Car.sqrt of 65534 minus that sine squared.
        int needleSin = sin(2 * player.steering);
        graphics.drawImage(needle, 100 + (30 * needleSin >> 8),
                186 - (30 * Car.sqrt(65534 - needleSin * needleSin) >> 8), 20);
        if (hudSlide >= 0) {
            Image[] images = turnSigns;
            int width = 17;
            int height = 28;
            if (Math.abs(turnDirection) == 2) {
                images = sharpTurnSigns;
                width = 24;
                height = 25;
            }
            // Positive turns draw the first sign from x 99; others draw the mirrored sign ending
            // at x 108, with its bottom at hudSlide.
            if (turnDirection > 0) {
                graphics.drawImage(images[0], 99, hudSlide - height + 1, 20);
            } else {
                graphics.drawImage(images[1], 109 - width, hudSlide - height + 1, 20);
            }
        }
        String message = null;
        int lap = player.lap;
        int time;
        // For the first 2500 ms of every lap after the first, and once finished, the previous lap
        // time replaces the running one and a message is shown.
        if ((time = player.lapTime) < 2500 && lap > 1 || player.finished) {
            time = player.lastLapTime;
            message = ResourceLoader.getString(34);
            if (lap == lapCount) {
                message = ResourceLoader.getString(35);
            }
        }
        // Time becomes tenths of a second: 83400 ms gives 834, shown as 0, 1, 2, 3, 4, that is
        // 01:23.4.
        int tenths = time / 100;
        if (lap == 0) {
            lap = 1;
        }
        // Speed is scaled by 5818/65536 and shown as three digits.
        int speed = player.speed * 5818 >> 16;
        graphics.drawImage(statusPanel, 1, 1, 20);
        graphics.drawImage(hudDigits[tenths / 6000 % 6], 1, 1, 20);
        graphics.drawImage(hudDigits[tenths / 600 % 10], 11, 1, 20);
        graphics.drawImage(hudDigits[tenths / 100 % 6], 26, 1, 20);
        graphics.drawImage(hudDigits[tenths / 10 % 10], 36, 1, 20);
        graphics.drawImage(hudDigits[tenths % 10], 51, 1, 20);
        graphics.drawImage(hudDigits[player.place], 19, 18, 20);
        graphics.drawImage(hudDigits[lap], 51, 18, 20);
        graphics.drawImage(speedDigits[speed / 100], 92, 187, 20);
        graphics.drawImage(speedDigits[speed / 10 % 10], 100, 187, 20);
        graphics.drawImage(speedDigits[speed % 10], 108, 187, 20);
        // Countdown states 1-3 show strings 36-38, and the finishing states 5 and 6 show a string
        // picked by game mode, overriding the lap message.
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
            graphics.setFont(hudFont);
            graphics.setColor(-8192);
            graphics.drawString(message, 104, 81, 17);
        }
        if (GameScreen.mirrorsEnabled) {
            // rear view mirrors
            mirrorGraphics.setColor(horizonColor);
            mirrorGraphics.fillRect(0, 0, 68, 7);
            // Mirror road: 7 rows from y 7 of the 68-wide image, at depth 786432/((row<<8)+307).
            // This runs from 2561 down to 426, the same range addSprite accepts behind.
            drawRoad(mirrorGraphics, 68, 34, 7, 7, 786432, 30, 307, true);
            spriteKinds.clear();
            spriteDepths.clear();
            if (gameMode == 2) {
                for (int i = 7; i >= 0; i--) {
                    if (i != 0) {
                        addSprite(i, vehicles[i].rearPosition, true);
                    }
                }
            }
            for (int index = spriteKinds.count - 1; index >= 0; index--) {
                int depth = spriteDepths.positions[index];
                // Mirror car scale is the first of six widths not larger than 10560/depth, capped
                // at 5.
                int size = 10560 / depth;
                int scale;
                for (scale = 0; scale < 5 && size < mirrorCarWidths[scale]; scale++) {}
                int x = 34 + 30 * (lateralOffset(depth, true) + vehicles[spriteKinds.positions[index]].lateralOffset) / depth
                        - mirrorCarWidths[scale] / 2;
                // The car sits on the mirror road row for its depth, using the mirror's center 34
                // and scale 30.
                int y = 8 + (786432 / depth - 307 >> 8) - mirrorCarHeights[scale];
                if (x <= 67 && x + mirrorCarWidths[scale] > 0 && y < 14) {
                    mirrorGraphics.drawImage(mirrorCarSprites[scale][vehicles[spriteKinds.positions[index]].colorIndex],
                            x, y, 20);
                }
            }
            // The left mirror shows image columns 0-33, and the right one shows columns 34-67,
            // because the image is drawn at 134 under a clip starting at 168.
            graphics.setClip(6, 144, 34, 14);
            graphics.drawImage(mirrorImage, 6, 144, 20);
            graphics.setClip(168, 144, 34, 14);
            graphics.drawImage(mirrorImage, 134, 144, 20);
        }
    }

    /**
     * Projects the track ahead, or behind when rear is set, into rows scaled by depthScale, scaleX
     * and horizonOffset. It first stores per-row edges, stripe flags, curb colors and checker
     * parity in the shared row arrays, then draws them. Both render and the mirror call it with
     * different geometry, so the row arrays must hold at least rows entries.
     */
    public static final void drawRoad(Graphics graphics, int width, int centerX, int top, int rows, int depthScale,
            int scaleX, int horizonOffset, boolean rear) {
        int checkerStart = -1;
        int position = player.position;
        int direction = 1;
        if (rear) {
            position = player.rearPosition;
            direction = -1;
        }
        int previous;
        // previous starts at the bottom row's own position, so the bottom row never flips the
        // stripe and takes its parity from that position.
        if ((previous = position + direction * depthScale / ((rows - 1 << 8) + horizonOffset)) < 0) {
            previous += trackLength;
        }
        // Stripes are 256 units long; each row flips the parity when its position lies in a
        // different 256-unit block from the row below it.
        int stripe = (previous >> 8) % 2;
        int checker = 0;
        for (int row = rows - 1; row >= 0; row--) {
            int depth = depthScale / ((row << 8) + horizonOffset);
            int current;
            if ((current = position + direction * depth) < 0) {
                current += trackLength;
            }
            if (current >> 8 != previous >> 8) {
                stripe = 1 - stripe;
            }
            centerLineRows[row] = stripe == 1;
            int offset = lateralOffset(depth, rear);
            // Road edges lie 896 either side of the center offset; curbs add 96, or 192 on curved
            // segments, and the center line is 24 wide.
            roadLeft[row] = centerX + scaleX * (offset - 896) / depth;
            roadRight[row] = centerX + scaleX * (offset + 896) / depth;
            redCurbRows[row] = false;
            int curbWidth = 96;
            // current can exceed trackLength near the end of a lap, which the copied curvature
            // entries cover.
            if (curvatures[current / 2560] != 0) {
                curbWidth = 192;
                if (stripe == 1) {
                    redCurbRows[row] = true;
                }
            }
            curbLeft[row] = centerX + scaleX * (offset - 896 - curbWidth) / depth;
            curbRight[row] = centerX + scaleX * (offset + 896 + curbWidth) / depth;
            if (stripe == 1) {
                lineLeft[row] = centerX + scaleX * (offset - 12) / depth;
                lineRight[row] = centerX + scaleX * (offset + 12) / depth;
            }
            checkerRows[row] = -1;
            // checkered finish line near the start of the track
            if ((current >> 8 == trackLength >> 8 || current >> 8 == 0) && Math.abs(current - previous) <= 256) {
                // Squares are 64 units deep. checkerStart holds the 64-aligned start of the
                // current square, and checker toggles each time a row lies 64 or more away from
                // it. Only the bottom row takes its first parity from the position; any other
                // first row starts at 0.
                if (checkerStart == -1) {
                    checkerStart = current & ~0x3f;
                    if (row == rows - 1) {
                        checker = checkerStart >> 6 & 1;
                    } else {
                        checker = 0;
                    }
                }
                if (Math.abs(current - checkerStart) >= 64) {
                    checker = 1 - checker;
                    checkerStart = current & ~0x3f;
                }
                checkerRows[row] = 0;
                if (checker == 1) {
                    checkerRows[row] = 1;
                }
            }
            previous = current;
        }
        // Layers are drawn in the order ground, red curbs, white curbs, road, center line and
        // checker, each over the last.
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
            if (centerLineRows[row]) {
                int left = lineLeft[row];
                int right = lineRight[row];
                if (left < width && right >= 0) {
                    graphics.fillRect(left, top + row, right - left + 1, 1);
                }
            }
        }
        if (checkerStart >= 0) {
            graphics.setColor(-1);
            for (int row = 0; row < rows; row++) {
                if (checkerRows[row] >= 0) {
                    int left = roadLeft[row];
                    int right;
                    // Sixteen cells across the road width in 8.8 fixed point; rows with parity 1
                    // start one cell in, and every other cell is filled.
                    int cell = (right = roadRight[row]) - left + 1 << 4;
                    int cellX = left << 8;
                    if (checkerRows[row] > 0) {
                        cellX += cell;
                    }
                    for (; cellX < right << 8; cellX += cell << 1) {
                        int x0 = cellX >> 8;
                        int x1 = cellX + cell >> 8;
                        if (x0 < width && x1 > 0) {
                            graphics.fillRect(x0, top + row, x1 - x0, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the square from x0, y0 to x1, y1 of heightMap by midpoint displacement, recursing
     * until both sides are under 2.
     */
    private static void subdivide(int x0, int y0, int x1, int y1) {
        if (x1 - x0 < 2 && y1 - y0 < 2) {
            return;
        }
        // Midpoints round up; every coordinate is wrapped by 128, so the far edge at 128 reuses
        // row and column 0 and the texture tiles without a seam.
        int midX = x0 + x1 + 1 >> 1;
        int midY = y0 + y1 + 1 >> 1;
        int left = x0 % 128;
        int top = y0 % 128;
        int centerX = midX % 128;
        int centerY = midY % 128;
        int right = x1 % 128;
        int bottom = y1 % 128;
        // The edge midpoints come first, then the center as the rounded average of the four
        // corners, then the four quadrants.
        displace(x0, y0, midX, y0, x1, y0);
        displace(x1, y0, x1, midY, x1, y1);
        displace(x0, y1, midX, y1, x1, y1);
        displace(x0, y0, x0, midY, x0, y1);
        heightMap[centerX][centerY] = (byte) (heightMap[left][top] + heightMap[right][top]
                + heightMap[right][bottom] + heightMap[left][bottom] + 2 >> 2);
        subdivide(x0, y0, midX, midY);
        subdivide(midX, y0, x1, midY);
        subdivide(midX, midY, x1, y1);
        subdivide(x0, midY, midX, y1);
    }

    /**
     * Passes the same car class to all eight cars.
     */
    public static final void configureRacers(int carClass) {
        for (int i = 7; i >= 0; i--) {
            vehicles[i].setCarClass(carClass);
        }
    }

    /**
     * Prepares a race: it loads the track, enables and resets cars for the mode, resets the frame
     * timing and the race state machine, builds a new cloud texture and sky, and primes the HUD
     * state.
     */
    public static final void startRace(int mode, int laps, int track) {
        gameMode = mode;
        lapCount = laps;
        loadTrack(track);
        for (int i = 7; i >= 0; i--) {
            vehicles[i].setEnabled(false);
        }
        // In mode 1, car 1 is reset and stepped once with a 200 ms frame (frameStep 13107 is 0.2 s
        // in 16.16), then disabled. The rivals are parked.
        if (mode == 1) {
            lapCount = 1;
            vehicles[1].setEnabled(true);
            vehicles[1].reset(true);
            frameMillis = 200;
            frameStep = 13107;
            vehicles[1].update();
            vehicles[1].setEnabled(false);
            for (int i = 7; i >= 0; i--) {
                if (i != 0) {
                    vehicles[i].park();
                }
            }
        }
        if (mode == 2) {
            for (int i = 7; i >= 0; i--) {
                vehicles[i].reset(false);
            }
        } else {
            player.reset(true);
        }
        frameMillis = 0;
        frameStep = 0;
        raceState = 0;
        stateTime = 0;
        stateChanged = false;
        cloudScroll = 0;
        // Each race generates a new random cloud texture and renders the sky once; only detail
        // level 2 scrolls and re-renders it in run.
        generateClouds();
        renderSky();
        turnState = 0;
        // The sign starts hidden with its timer at the limit. lastPosition and bumpStart equal the
        // current distance, so the first updateHud sees no movement and starts no bump.
        hudSlide = -1;
        recoveryTimer = 3000;
        lastPosition = player.distance;
        bumpState = 0;
        hudY = 134;
        bumpStart = lastPosition;
        updateHud();
    }

    /**
     * Crops every HUD, car and roadside image from sheet resources. For each image that appears
     * mirrored it also stores a flipped copy, five or three entries further on.
     */
    private static void loadImages() {
        dashboard = ResourceLoader.getImage(13);
        // Indexed by scale, color and frame; frames 3-5 are mirrored copies of frames 0-2.
        carSprites = new Image[8][4][6];
        for (int scale = 7; scale >= 0; scale--) {
            Image sheet = ResourceLoader.getImage(16 + scale);
            for (int color = 0; color <= 3; color++) {
                int x = 0;
                for (int frame = 0; frame <= 2; frame++) {
                    byte width = carSpriteWidths[scale][frame];
                    byte height = carSpriteHeights[scale];
                    // Colors are stacked by sprite height and frames lie side by side in each
                    // scale's sheet.
                    carSprites[scale][color][frame] = cropImage(width, height, 0, sheet, x, height * color, false);
                    carSprites[scale][color][frame + 3] = cropImage(width, height, 0, carSprites[scale][color][frame],
                            0, 0, true);
                    x += width;
                }
            }
        }
        // The mirror sheet has scales left to right and colors 22 pixels apart vertically.
        Image mirrorSheet = ResourceLoader.getImage(2);
        mirrorCarSprites = new Image[6][4];
        int mirrorX = 0;
        for (int scale = 0; scale <= 5; scale++) {
            byte width = mirrorCarWidths[scale];
            for (int color = 3; color >= 0; color--) {
                mirrorCarSprites[scale][color] = cropImage(width, mirrorCarHeights[scale], 0, mirrorSheet, mirrorX,
                        color * 22, false);
            }
            mirrorX += width;
        }
        Image indicatorSheet = ResourceLoader.getImage(3);
        Image arrowSheet = ResourceLoader.getImage(4);
        indicators = new Image[10];
        arrows = new Image[10];
        int indicatorX = 0;
        int arrowX = 0;
        for (int i = 0; i <= 4; i++) {
            byte indicatorWidth = indicatorWidths[i];
            byte arrowWidth = arrowWidths[i];
            indicators[i] = cropImage(indicatorWidth, 35, 0, indicatorSheet, indicatorX, 0, false);
            indicators[i + 5] = cropImage(indicatorWidth, 35, 0, indicators[i], 0, 0, true);
            arrows[i] = cropImage(arrowWidth, 14, 0, arrowSheet, arrowX, 0, false);
            arrows[i + 5] = cropImage(arrowWidth, 14, 0, arrows[i], 0, 0, true);
            indicatorX += indicatorWidth;
            arrowX += arrowWidth;
        }
        bodyImages = new Image[10];
        for (int i = 0; i <= 4; i++) {
            bodyImages[i] = ResourceLoader.getImage(5 + i);
            bodyImages[i + 5] = cropImage(bodyWidths[i], bodyHeights[i], 0, bodyImages[i], 0, 0, true);
        }
        Image signSheet = ResourceLoader.getImage(10);
        turnSigns = new Image[2];
        turnSigns[0] = cropImage(17, 28, 0, signSheet, 0, 0, false);
        turnSigns[1] = cropImage(17, 28, 0, turnSigns[0], 0, 0, true);
        sharpTurnSigns = new Image[2];
        sharpTurnSigns[0] = cropImage(24, 25, 0, signSheet, 34, 0, false);
        sharpTurnSigns[1] = cropImage(24, 25, 0, sharpTurnSigns[0], 0, 0, true);
        Image digitSheet = ResourceLoader.getImage(11);
        hudDigits = new Image[10];
        speedDigits = new Image[10];
        for (int i = 0; i <= 9; i++) {
            hudDigits[i] = cropImage(9, 14, 0, digitSheet, 9 * i, 0, false);
            speedDigits[i] = cropImage(7, 12, 0, digitSheet, 132 + 7 * i, 0, false);
        }
        // 49 by 31 panel built from digit-sheet pieces; pixels not copied stay 0, which is
        // transparent with alpha processing on.
        int[] panel = new int[1519];
        int[] leftMark = new int[56];
        digitSheet.getRGB(leftMark, 0, 4, 90, 0, 4, 14);
        int[] rightMark = new int[56];
        digitSheet.getRGB(rightMark, 0, 4, 94, 0, 4, 14);
        int[] leftLabel = new int[238];
        digitSheet.getRGB(leftLabel, 0, 17, 98, 0, 17, 14);
        int[] rightLabel = new int[238];
        digitSheet.getRGB(rightLabel, 0, 17, 115, 0, 17, 14);
        for (int row = 13; row >= 0; row--) {
            // Marks go into rows 0-13 at columns 20 and 45, and labels into rows 17-30 at columns
            // 0 and 32.
            System.arraycopy(leftMark, row * 4, panel, (row + 0) * 49 + 20, 4);
            System.arraycopy(rightMark, row * 4, panel, (row + 0) * 49 + 45, 4);
            System.arraycopy(leftLabel, row * 17, panel, (row + 17) * 49 + 0, 17);
            System.arraycopy(rightLabel, row * 17, panel, (row + 17) * 49 + 32, 17);
        }
        statusPanel = Image.createRGBImage(panel, 49, 31, true);
        needle = cropImage(8, 8, 0, digitSheet, 202, 0, false);
        speedIcon = cropImage(2, 14, 0, digitSheet, 210, 0, false);
        Image roadsideSheet = ResourceLoader.getImage(12);
        signImages = new Image[8];
        markerImages = new Image[16];
        int signX = 0;
        // Left-side markers start at x 260 of the roadside sheet, and the right-side set lies 106
        // pixels further on.
        int markerX = 260;
        for (int i = 0; i <= 7; i++) {
            byte signWidth = signWidths[i];
            signImages[i] = cropImage(signWidth, signHeights[i], 0, roadsideSheet, signX, 0, false);
            signX += signWidth;
            byte markerSize = markerSizes[i];
            markerImages[i] = cropImage(markerSize, markerSize, 0, roadsideSheet, markerX, 0, false);
            markerImages[i + 8] = cropImage(markerSize, markerSize, 0, roadsideSheet, markerX + 106, 0, false);
            markerX += markerSize;
        }
    }

    /**
     * Reads eight tracks from resource 15 after skipping one leading value. Each track gives its
     * segment count and (segments+1)/2 bytes of curve nibbles. It then gives 2 + segments*3/2
     * bytes of minimap start and steps and 1 + segments*3 bytes for trackData.
     */
    public static final void loadTrackData() {
        trackLengths = new short[8];
        trackCurveCodes = new byte[8][];
        trackCoords = new byte[8][];
        trackData = new byte[8][];
        ResourceLoader.open(15);
        ResourceLoader.readValue();
        for (int track = 0; track < 8; track++) {
            int segments = ResourceLoader.readValue();
            trackLengths[track] = (short) segments;
            trackCurveCodes[track] = ResourceLoader.readBytes((segments + 1) / 2);
            trackCoords[track] = ResourceLoader.readBytes(2 + segments * 3 / 2);
            trackData[track] = ResourceLoader.readBytes(1 + segments * 3);
        }
    }

    /**
     * Moves the rivals in mode 2, applies the combined held and latched input to the player, and
     * then ranks the cars.
     */
    private static void updateRacers() {
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) {
                if (i != 0) {
                    vehicles[i].updateAi();
                }
            }
        }
        // OR-ing the held value with the latched one keeps a short tap; the latch is then cleared
        // so it counts once.
        player.applyInput(steerInput | steerInputSecondary, throttleInput | throttleInputSecondary);
        steerInputSecondary = 0;
        throttleInputSecondary = 0;
        updateRanks();
    }

    /**
     * In mode 2, assigns places 1-8: finished cars first by finish time, then the rest by distance
     * covered.
     */
    private static void updateRanks() {
        if (gameMode == 2) {
            for (int i = 7; i >= 0; i--) {
                // Place 0 marks a car not yet ranked.
                vehicles[i].place = 0;
            }
            int best = 0;
            int rank;
            // finished racers first, by finish time
            for (rank = 1; rank <= 8; rank++) {
                int bestTime = Integer.MAX_VALUE;
                for (int i = 0; i < 8; i++) {
                    Car racer = vehicles[i];
                    int finishTime = racer.finishTime;
                    // Strict comparisons make the lower index win ties.
                    if (racer.place == 0 && racer.finished && finishTime < bestTime) {
                        bestTime = finishTime;
                        best = i;
                    }
                }
                if (bestTime == Integer.MAX_VALUE) {
                    break;
                }
                vehicles[best].place = rank;
            }
            // then the rest, by distance covered
            for (; rank <= 8; rank++) {
                int bestDistance = -1;
                for (int i = 0; i < 8; i++) {
                    Car racer = vehicles[i];
                    int distance = racer.distance;
                    if (racer.place == 0 && distance > bestDistance) {
                        bestDistance = distance;
                        best = i;
                    }
                }
                // Stops when no unranked car with a distance of 0 or more remains.
                if (bestDistance < 0) {
                    return;
                }
                vehicles[best].place = rank;
            }
        }
    }

    /**
     * A zero bound returns 0 without consulting the generator; updateHud relies on this for fast
     * frames.
     */
    public static final int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Keys 3, 6, 9 and code -4 steer +1, and keys 1, 4, 7 and code -3 steer -1. Keys 7, 8, 9 and
     * code -2 set throttle -1, and keys 1, 2, 3 and code -1 set throttle +1. A corner key sets
     * both; releasing clears only the held values.
     */
    private static void handleKey(int keyCode, boolean pressed) {
        switch (keyCode) {
            case -4:
            case 51:
            case 54:
            case 57:
                // A press sets both the held and the latched value; the latch outlives the release
                // until the next frame.
                if (pressed) {
                    steerInput = 1;
                    steerInputSecondary = 1;
                    break;
                }
                steerInput = 0;
                break;
            case -3:
            case 49:
            case 52:
            case 55:
                if (pressed) {
                    steerInput = -1;
                    steerInputSecondary = -1;
                    break;
                }
                steerInput = 0;
                break;
            default:
                break;
        }
        // A second, independent switch lets a corner key also set the throttle.
        switch (keyCode) {
            case -2:
            case 55:
            case 56:
            case 57:
                if (pressed) {
                    throttleInput = -1;
                    throttleInputSecondary = -1;
                    return;
                }
                throttleInput = 0;
                break;
            case -1:
            case 49:
            case 50:
            case 51:
                if (pressed) {
                    throttleInput = 1;
                    throttleInputSecondary = 1;
                    return;
                }
                throttleInput = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Table sine with result scale 256. The index is the angle's magnitude over 64, and indexes of
     * 360 or more give 256. Negative angles return the negated value.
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
            // Indexes 180-359 use one entry per four steps starting at table entry 180, so 359
            // maps to 224, the last entry.
            value = sineTable[135 + (index >> 2)];
        }
        if (angle < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Sets the midpoint of an edge, if still unset, to the rounded average of its ends plus noise.
     * The noise lies between -spread and spread-1, with spread the edge length, and the result is
     * clamped to 0..63. Skipping set points keeps shared edges of neighboring squares identical.
     */
    private static void displace(int x0, int y0, int x, int y, int x1, int y1) {
        int centerX = x % 128;
        int centerY = y % 128;
        if (heightMap[centerX][centerY] >= 0) {
            return;
        }
        int spread;
        int noise = randomInt((spread = x1 - x0 + (y1 - y0)) << 1) - spread;
        int startX = x0 % 128;
        int startY = y0 % 128;
        int endX = x1 % 128;
        int endY = y1 % 128;
        int height;
        if ((height = noise + (heightMap[startX][startY] + heightMap[endX][endY] + 1 >> 1)) > 63) {
            height = 63;
        }
        if (height < 0) {
            height = 0;
        }
        heightMap[centerX][centerY] = (byte) height;
    }

    /**
     * Starts a new game thread only when isReady allows; the new thread becomes gameThread, which
     * keeps run looping.
     */
    final synchronized void startGameThread() {
        if (isReady()) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing gameThread ends the run loop after its current frame.
     */
    static final synchronized void stopGameThread() {
        gameThread = null;
    }

    /**
     * Hiding the canvas during a race switches to state 0.
     */
    public final void onHide() {
        if (gameThread != null) {
            GameScreen.showState(0);
        }
    }

    /**
     * Codes -6 and -7 leave to state 0; any other key counts as a press.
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
     * Repeats act as presses, setting the latched inputs again.
     */
    public final void onKeyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void drawScreen(Graphics graphics) {
        render(graphics);
    }

    /**
     * Game loop: it measures the frame, advances the race state machine, moves the cars, scrolls
     * the sky, updates the HUD, requests a repaint and plays the collision sound, until gameThread
     * changes.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        steerInput = 0;
        steerInputSecondary = 0;
        throttleInput = 0;
        throttleInputSecondary = 0;
        long lastTime = System.currentTimeMillis();
        while (thread == gameThread) {
            long now;
            frameMillis = (int) ((now = System.currentTimeMillis()) - lastTime);
            // lower the detail level once if the first frames are slow
            if (GameScreen.autoDetail && frameMillis > 10) {
                // Frames of 250 ms drop the detail level to 1, and frames of 300 ms drop it to 0
                // and turn the mirrors off; the setting is then stored.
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
            // Capping at 300 ms bounds how far everything moves in one frame after a long pause.
            if (frameMillis > 300) {
                frameMillis = 300;
            }
            // frame time in seconds, 16.16 fixed point
            frameStep = (frameMillis << 16) / 1000;
            lastTime = now;
            switch (raceState) {
                case 0:
                    if (stateTime >= 1000) {
                        raceState = 1;
                        stateChanged = true;
                    }
                    break;
                case 1:
                case 2:
                    // stateTime is 0 only on a state's first frame, because the previous frame's
                    // end reset it, so each sound plays once.
                    if (stateTime == 0) {
                        MusicPlayer.countdown();
                    }
                    if (stateTime >= 1000) {
                        raceState++;
                        stateChanged = true;
                    }
                    break;
                case 3:
                    if (stateTime == 0) {
                        MusicPlayer.start();
                    }
                    updateRacers();
                    if (stateTime >= 1500) {
                        raceState = 4;
                        stateChanged = true;
                    }
                    break;
                case 4:
                    updateRacers();
                    if (player.finished) {
                        // No stateChanged here, so stateTime keeps counting; state 5 does not read
                        // it.
                        raceState = 5;
                    }
                    break;
                case 5:
                    updateRacers();
                    if (player.speed == 0) {
                        raceState = 6;
                        stateChanged = true;
                    }
                    break;
                case 6:
                    updateRacers();
                    if (stateTime >= 1500) {
                        stopGameThread();
                        backdrop = null;
                        GameScreen.endRace();
                    }
                    break;
                default:
                    break;
            }
            if (GameScreen.savedLevel == 2) {
                // The sky advances by 768 plus the player's speed per second in 8.8 units,
                // wrapping at 128 texture rows.
                cloudScroll += (768 + (player.speed << 8) / 256) * frameStep >> 16;
                if (cloudScroll >= 32768) {
                    cloudScroll -= 32768;
                }
                renderSky();
            }
            updateHud();
            BaseCanvas.refresh();
            if (player.collided) {
                MusicPlayer.collision();
            }
            // A state change made this frame restarts the timer at 0; otherwise the frame's
            // milliseconds are added.
            if (stateChanged) {
                stateTime = 0;
                stateChanged = false;
            } else {
                stateTime += frameMillis;
            }
            Thread.yield();
        }
    }
}
