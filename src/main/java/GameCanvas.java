import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object drives its own frame loop in run().
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Set from the Graphics of each paint call. Every drawing helper writes through it, so they
	 * only draw correctly while drawFrame runs inside paint.
	 */
	public static Graphics    graphics;
	/**
	 * The single open archive stream shared by seekPakEntry, readShort, readInt and readPakEntry.
	 * Only one entry can be read at a time, and each reader must finish before the next seek
	 * replaces the stream.
	 */
	public static InputStream pakStream;
	public static Font        smallFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
	public static Font        bigFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 8);
	/**
	 * Counts frames of the splash sequence in state 1 and keeps counting during the loading
	 * stages.
	 */
	public static int         loadingFrames = 0;

	// each row: title, items (price in thousands in the high half), select action, back action
	public static int[][]     menuTable     = {
		{0x2, 0x14, 0x13},
		{0x2, 0x14, 0x2},
		{0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0x17, 0x2},
		{0x22, 0x15, 0x16, 0x17, 0x2},
		{0x4, 0x27, 0x140028, 0x17, 0x13},
		{0x2, 0x3B, 0x3C003C, 0x78003D, 0x17, 0x13},
		{0x2, 0x2, 0x2, 0x960002, 0x17, 0x13},
		{0x2, 0x31, 0x32, 0x17, 0x13},
		{0x2, 0x32, 0x13},
		{0x2, 0x2, 0x13},
		{0x6, 0xA, 0x17, 0x13},
		{0x2, 0x14, 0x13},
		{0x23, 0x15, 0x16, 0x17, 0x13},
		{0x2, 0x89, 0x6, 0x18, 0x9, 0x17, 0x2},
		{0x2, 0x1A, 0x2}
	};

	/**
	 * Page number while menu 11 shows text pages. In other menus any nonzero value blocks the
	 * select action in handleMenuInput; setMenu resets it to 0.
	 */
	public static int         textOffset;
	/**
	 * Menu 11 shows getString(pageBase + textOffset % pageCount) from the second TEXT.pak entry
	 * and pops itself once textOffset reaches pageCount.
	 */
	public static int         pageCount;
	public static int         pageBase;
	public static long        elapsedTotal;
	/**
	 * lastTickTime and prevTickTime bracket each drawFrame call, and frameDelta is their
	 * difference.
	 */
	public static long        lastTickTime;
	public static long        prevTickTime;
	/**
	 * Milliseconds since the previous frame. The race loop zeroes it while paused, and the local
	 * copy named delta, which the simulation sees, may be scaled down for slow motion.
	 */
	public static int         frameDelta;
	/**
	 * Incremented once per drawFrame before dispatch. The menu screen is repainted only on the
	 * frame where it equals 1, so setting it to 1 redraws at once and setting it to 0 redraws on
	 * the next frame.
	 */
	public static int         menuTimer;
	/**
	 * Remaining slow-motion time in milliseconds; while positive the race loop shrinks delta and
	 * sets slowMotion.
	 */
	public static int         flashTimer    = 0;
	public static boolean     slowMotion    = false;
	/**
	 * Stage counter of the loading sequence, passed to loadStage and shown as progress out of 6.
	 * The race intro and the results action store other values in it.
	 */
	public static int         waitTimer;
	/**
	 * 28 persisted ints: [0] chosen car, [1] chosen track, [2] race mode (-1 when no result is
	 * pending), and from index 4 a block of 8 per car where slot k holds the chosen option of part
	 * row k, row 0 being the colour.
	 */
	public static int[]       saveData;
	/**
	 * Per car, built by loadCarData. Row 0 holds base stats, rows 1 to 32 hold 8 part rows of 4
	 * options each as {string id or -1 when absent, price in thousands, effect with its kind in
	 * bits 13 to 15 and amount in the low 13 bits}, and row 33 holds 4 opaque colours.
	 */
	public static int[][][]   carData;
	/**
	 * Four cached stat strings for the car menus (speed, drive and power, weight, acceleration).
	 */
	public static String[]    statTexts;
	/**
	 * 28 race counters. Each pair (2k, 2k+1) for k from 0 to 9 holds an event count and the money
	 * it earned; 21 holds the place bonus, 22 the place shown on the results screen and 23 the
	 * total.
	 */
	public static int[]       statCounters;
	/**
	 * Colour index of the rival car, drawn at random from those other than the player's colour.
	 */
	public static int         rivalColor;
	/**
	 * Picks tip string 162 + tipIndex for drawLoading; it is always drawn from 0 to 4.
	 */
	public static int         tipIndex;
	public static boolean     useMetric;
	public static boolean     soundOn;
	/**
	 * Pursuit level from 0 to 500, raised by addScore and capped in updateScoring. updatePursuit
	 * reacts to its thresholds, and the HUD label shows it as a meter.
	 */
	public static int         notoriety;
	/**
	 * Progress toward the next nitro charge, where each full 100 becomes one charge.
	 */
	public static int         nitroProgress;
	public static int         bonusValue;
	public static int         score;
	public static int         scoreShown;
	/**
	 * While positive, addScore doubles points; counts down by the race delta.
	 */
	public static int         nitroTimer;
	public static int         nitroCharges;
	public static int         nitroChargesShown;
	/**
	 * driftTimer and oncomingTimer gather frame time for events 1 and 2, paying once per full
	 * second held.
	 */
	public static int         driftTimer;
	public static int         oncomingTimer;
	public static int         speedShown;
	/**
	 * messageTimer starts at 1000 when a message appears and keeps falling to -3000; messageId is
	 * the string id shown, with 137 meaning none.
	 */
	public static int         messageTimer;
	public static int         messageId;
	/**
	 * Shows the lap text for 3000 ms after each new lap.
	 */
	public static int         lapTextTimer;
	/**
	 * Incremented each time spawnCursor passes segment 1. Above 3 the race is over, and it keeps
	 * rising to 6 while the finish screen shows.
	 */
	public static byte        lapCount;
	/**
	 * Milliseconds spent stopped after the finish; results are paid once it exceeds 3000.
	 */
	public static long        timeOnRoad;
	/**
	 * 46 × 30 ARGB4444 pixels captured around the player for the bonus photo inset.
	 */
	public static short[]     photoBuffer;
	/**
	 * Counts down from 4000 while the photo inset is on screen.
	 */
	public static int         photoTimer;
	/**
	 * Set for one frame by event 5; the race loop then captures the photo and clears it.
	 */
	public static boolean     bonusShown;
	public static int         playerScreenY;
	public static int         pakSizeCount;
	/**
	 * Kept so seekPakEntry can reopen the same archive for each entry.
	 */
	public static String      pakPath;
	public static int         pakEntryCount;
	/**
	 * Entry start offsets counted from the end of the index; pakHeaderSize (2 plus 4 per entry) is
	 * added when seeking.
	 */
	public static int[]       pakOffsets;
	public static int         pakHeaderSize;
	/**
	 * Entry sizes taken from the gaps between consecutive offsets.
	 */
	public static int[]       pakSizes;
	/**
	 * Maps abs(key code) to a bit number for the key masks; loaded from SPRITE1.pak entry 19.
	 */
	public static byte[]      keyMap;
	/**
	 * Game table from SPRITE1.pak entry 20. Bytes 0 to 15 name the two stats shown for each part
	 * row, 16 to 18 are place bonuses in hundreds, and 19 to 21 pick each track's info string as
	 * 16 + value.
	 */
	public static byte[]      infoTable;
	/**
	 * 2048 steps per full turn, each holding the sine scaled to about ±32768. Callers mask the
	 * index with 0x7FF and add 512 for a cosine.
	 */
	public static short[]     sinTable;
	/**
	 * Compared with 800 when the player hits a racer, to choose between events 9 and 10.
	 */
	public static int         impactTime;
	public static Image       backdrop      = null;
	/**
	 * 128 × 48 image holding the track's sky frame. It is rendered once per race in state 6 and
	 * drawn twice side by side so the sky wraps horizontally.
	 */
	public static Image       skyBuffer    = Image.createImage(128, 48);
	public static Graphics    skyBufferGraphics = skyBuffer.getGraphics();
	public static DirectGraphics skyBufferDirect = DirectUtils.getDirectGraphics(skyBufferGraphics);
	/**
	 * Points in mode 2; pointsShown is the value last drawn, with -1 forcing a redraw.
	 */
	public static byte        pointsEarned;
	public static byte        pointsShown;
	public static int         tickTotal;
	/**
	 * Segment flags seen by the previous HUD frame, so the sign animation restarts only when its
	 * 2-bit sign type changes.
	 */
	public static int         lastSignFlags;
	/**
	 * Strings of the current TEXT.pak entry. getString reads from it, so swapping it changes every
	 * lookup.
	 */
	public static byte[]      textBytes;
	/**
	 * Camera height above the road, negated as the starting y in updateRoadLines. The intro lowers
	 * it from 1070 to 270 and the race uses 255.
	 */
	public static int         horizonY;
	/**
	 * How far behind the player the camera sits, in segment fraction units where one segment is
	 * 1024.
	 */
	public static int         cameraDistance;
	/**
	 * Heading in 5760 steps per turn, changed by the curves driven through and wrapped into
	 * 0..5760.
	 */
	public static int         cameraYaw;
	/**
	 * Road height at the camera, interpolated between the current and the previous segment.
	 */
	public static int         roadHeight;
	/**
	 * Camera position as segmentIndex plus segmentFrac in 0..1023. The prev copies keep the
	 * previous frame's values for the heading update.
	 */
	public static int         segmentIndex;
	public static int         segmentFrac;
	public static int         playerOffsetX;
	public static int         prevSegmentIndex;
	public static int         prevSegmentFrac;
	/**
	 * Screen row of the projection centre: 116 after loading, 44 on every race frame.
	 */
	public static int         cameraHeight;
	/**
	 * [0] track index, which is also the sky frame drawn; [1] to [5] further header fields.
	 */
	public static int[]       trackInfo;
	/**
	 * Horizontal sky scroll in 0..128 px, proportional to cameraYaw.
	 */
	public static int         skyOffset;
	/**
	 * Screen row where the sky image is drawn.
	 */
	public static int         horizonScreenY;
	public static int         skyColor;
	public static int         groundColor;
	public static short[]     roadSprite;
	public static int         roadSpriteWidth;
	/**
	 * 40 pre-scaled copies of the road texture row stored back to back, copy i being 20 + 330·i/40
	 * px wide; the widths add up to exactly 7220.
	 */
	public static short[]     roadStripe;
	/**
	 * Cumulative end offsets into roadStripe: copy i spans from entry i−1 (0 for i = 0) to entry
	 * i, e.g. 20 then 48.
	 */
	public static short[]     roadWidthTable = new short[40];
	/**
	 * Half the road width read from the track, in world units.
	 */
	public static int         roadHalfWidth;
	public static int         roadBaseHalf;
	/**
	 * Lane count from the low 7 bits of the track byte.
	 */
	public static byte        laneCount;
	/**
	 * 16% of the half width is shoulder, and the rest is split into equal lanes.
	 */
	public static int         shoulderWidth;
	public static int         laneWidth;
	/**
	 * World x of the leftmost lane centre, derived in loadTrack.
	 */
	public static int         laneOffset;
	/**
	 * laneMaskLo and laneMaskHi are the low and high nibbles of a track byte. laneMaskCount counts
	 * low bits within the lane count, and laneMaskExtra counts those not also set in the high
	 * nibble.
	 */
	public static int         laneMaskCount;
	public static int         laneMaskExtra;
	public static int         laneMaskHi;
	public static int         laneMaskLo;
	/**
	 * Per-lane countdowns, reduced by the frame delta while positive.
	 */
	public static byte[]      laneTimers;
	public static int         segmentCount;
	/**
	 * Per segment: curve and height are signed bytes stored as raw value × 4. Flags hold the sign
	 * type in bits 0–1 and a narrow-road bit 0x10.
	 */
	public static byte[]      segmentCurve;
	public static byte[]      segmentHeight;
	public static byte[]      segmentFlags;
	public static short       shapeSetCount;
	/**
	 * Shape sets: trackPieces[set] is a list of drawing commands, each a short array starting with
	 * its type (0 colour, 1 rectangle, 3 line, 4 slope fill).
	 */
	public static byte[]      shapeCounts;
	public static short[][][] trackPieces;
	public static int[]       pieceOffsetTable;
	/**
	 * Per roadside sprite type: sheet A holds {0, SPRITE1 entry, cache index} for loading, and
	 * sheet B holds two more values whose index 2 becomes a pickup variant.
	 */
	public static byte[][]    spriteSheetA;
	public static byte[][]    spriteSheetB;
	/**
	 * Per roadside sprite type: vertical lift, world width, half the stored height, and kind and
	 * flag bytes.
	 */
	public static int[]       spriteLift;
	public static int[]       spriteWidth;
	public static int[]       spriteHeight;
	public static byte[]      spriteKind;
	public static byte[]      spriteFlags;
	public static short       trackSpriteCount;
	/**
	 * Per roadside piece: sprite type (its high bit hides the piece) and lateral offset.
	 */
	public static byte[]      pieceType;
	public static short[]     pieceOffset;
	/**
	 * Per-segment object code. The top 4 bits choose the kind (0x1000 fence or tunnel, 0x2000
	 * wall, 0x3000 roadside piece, 0x5000 shape set, 0x6000 pickup spawn, 0x7000 bonus point), bit
	 * 0x800 mirrors it, and the low 11 bits index its table.
	 */
	public static short[]     segmentSprite;
	/**
	 * Number of projected segments, always 8 after updateRoadLines.
	 */
	public static int         visibleSegments;
	/**
	 * Per projected segment from the camera outward: track segment, the x, distance and y of its
	 * near end, and its x, distance and y steps.
	 */
	public static int[]       objSegment;
	public static int[]       objX;
	public static int[]       objDist;
	public static int[]       objY;
	public static int[]       objW;
	public static int[]       objDw;
	public static int[]       objH;
	/**
	 * Cars to draw per projected segment: up to 10 codes (kind plus array index × 4096), each with
	 * its segmentFrac as depth.
	 */
	public static short[]     drawCount;
	public static short[][]   drawQueue;
	public static int[][]     drawDepth;
	/**
	 * Top row filled by the last drawRoadFill; the next frame's ground fill stops there.
	 */
	public static int         roadBottomY;
	/**
	 * Near (1) and far (2) ends of each road band: screen x of the centre, even screen row, and
	 * the index of the stripe width matching the projected road width.
	 */
	public static int[]       bandX1;
	public static int[]       bandY1;
	public static int[]       bandSize1;
	public static int[]       bandX2;
	public static int[]       bandY2;
	public static int[]       bandSize2;
	/**
	 * Walls: distance outside the road edge, then a colour, width and height for each wall type.
	 */
	public static int         wallOffset;
	public static int         wallCount;
	public static int[]       wallColors;
	public static short[]     wallWidths;
	public static short[]     wallHeights;
	/**
	 * Tunnel colours alternate between even and odd segments.
	 */
	public static int         tunnelWallEven;
	public static int         tunnelRoofEven;
	public static int         tunnelWallOdd;
	public static int         tunnelRoofOdd;
	/**
	 * Fence colour, post width per mille of the road width, and post height as a share of
	 * fenceDepth.
	 */
	public static int         fenceColor;
	public static int         fenceWidth;
	public static int         fenceHeight;
	public static int         fenceDepth;
	/**
	 * Per projected segment: 0 none, 1 fence, 2 tunnel, with the projected left, right, top and
	 * bottom edges.
	 */
	public static int[]       objMode;
	public static int[]       objLeftX;
	public static int[]       objRightX;
	public static int[]       objTopY;
	public static int[]       objBottomY;
	/**
	 * Player money in the units shown, saved with the records.
	 */
	public static int         money;
	public static Car         player;
	public static Car[]       trafficCars;
	public static boolean     bonusAllowed;
	public static Car         rival;
	public static Car         cop;
	public static Car[]       opponents;
	public static Car         bonusCar;
	public static Car[]       pickups;
	/**
	 * Next segment whose spawn events have not fired; updateTrackEvents advances it up to the
	 * camera.
	 */
	public static int         spawnCursor;
	/**
	 * Number of racer rows in Car.rowData.
	 */
	public static byte        rowCount;
	/**
	 * Player place, 0 for first; shown as finishPlace + 1.
	 */
	public static byte        finishPlace;
	public static byte        placeShown;
	/**
	 * Milliseconds into the countdown intro of state 15.
	 */
	public static int         introTimer;
	/**
	 * While paused the race holds with frameDelta 0 for up to 3500 ms or until key 0x80. Then the
	 * player restarts and the score halves.
	 */
	public static boolean     paused;
	public static int         pauseTimer;
	/**
	 * String ids chosen by the 2-bit field at carData[car][0][2].
	 */
	public static byte[]      driveLabels   = {36, 37, 38};

	/**
	 * 45 animation slots. Slots 0 to 24 are assigned by fixed number and 25 to 44 are handed out
	 * by allocSlot, where slotSprite 0 marks a free one; slotSprite otherwise holds a cache index
	 * from 0 to 26, or -1 for nothing to draw.
	 */
	public static short[]     slotSprite     = new short[45];
	public static boolean[]   slotActive     = new boolean[45];
	public static byte[]      slotPalette      = new byte[45];
	public static int[]       slotAnimTime   = new int[45];
	public static int[]       slotAnimSeq    = new int[45];
	public static int[]       slotFrameIndex = new int[45];
	public static int[]       slotTickCount  = new int[45];

	/**
	 * keyMask is written by the key callbacks; paint latches it each frame into keysHeld,
	 * keysPressed (newly down) and keysLifted (newly up).
	 */
	public static int         keysHeld       = 0;
	public static int         keysPressed    = 0;
	public static int         keysLifted     = 0;
	public static int         keyMask        = 0;
	/**
	 * Bits of keys released before any frame saw them held. paint clears keyMask after such a
	 * frame, so a quick tap counts exactly once.
	 */
	public static int         keysReleased   = 0;

	/**
	 * Menu stack of 8 levels saving gameState, menu, selection and row; menuDepth -1 means empty.
	 */
	public static int[]       savedGameState = new int[8];
	public static int[]       savedMenuId    = new int[8];
	public static int[]       savedMenuIndex = new int[8];
	public static int[]       savedMenuRow   = new int[8];
	public static int         menuDepth      = -1;
	public static int         menuId;
	public static int         menuIndex;
	public static int         menuRow;
	/**
	 * The menuTable row in use: [0] title, then the items, then the select and back actions.
	 */
	public static int[]       currentMenuItems;
	public static boolean     menuDirty      = false;
	/**
	 * 15 while the confirm menu 12 was opened from the pause menu, so its yes action ends the race
	 * instead of the game.
	 */
	public static byte        stageFlag      = 0;
	/**
	 * Shrink level last chosen by drawScaled.
	 */
	public static int         detailLevel;

	/**
	 * 205887 is π in 16.16 fixed point (3.14159 × 65536). sinFixed therefore takes 0..2·pi for
	 * a full turn, and halfPi is π/2.
	 */
	public static int         pi          = 205887;
	/**
	 * π/2 in 16.16, the fold point of sinFixed.
	 */
	public static int         halfPi      = pi >> 1;
	/**
	 * One-entry memo: sinFixed returns lastSinValue when called again with lastAngleArg.
	 */
	public static int         lastAngleArg   = -1;
	public static int         lastSinValue   = -1;
	/**
	 * Notoriety seen at the end of the last updatePursuit, so thresholds act on crossing.
	 */
	public static int         prevNotoriety;
	/**
	 * maxNotorietyTimer measures time at 500 without a rival; highNotorietyTimer measures time in
	 * the 420 band since the last backup call.
	 */
	public static int         maxNotorietyTimer;
	public static int         highNotorietyTimer;
	/**
	 * Save record: 1 byte units flag, 4 bytes money and 28 ints of saveData, so 1 + 4 + 112 = 117
	 * bytes.
	 */
	public static byte[]      recordBytes    = new byte[117];

	/**
	 * Shorts held by cached decoded frames; decodeFrame evicts until a new frame fits under 12288.
	 */
	public static int         cacheMemory;
	/**
	 * Ring buffer of 100 cached frames: cacheHead is the oldest entry, and cacheCount says how
	 * many follow it.
	 */
	public static int         cacheHead;
	public static int         cacheCount;
	/**
	 * Per sprite, frame + shrink·frames·10 + frames·palette maps to a ring slot or -1. It is sized
	 * for 10 palettes × 3 shrink levels.
	 */
	public static byte[][]    cacheIndex;
	/**
	 * Owner of each ring slot, packed as sprite | palette<<8 | shrink<<16 | frame<<24; used to
	 * clear cacheIndex on eviction.
	 */
	public static int[]       cacheKeys;
	public static short[][]   cacheData;
	/**
	 * Number of images (frames) in each sprite, which is the stride of cacheIndex.
	 */
	public static int[]       cacheStride;
	public static byte[][]    cacheWidth;
	public static byte[][]    cacheHeight;
	/**
	 * Per frame, its part count and start in cacheParts. cacheParts holds 4 bytes per part:
	 * {image, dx, dy, flags}.
	 */
	public static byte[][]    cachePartCount;
	public static short[][]   cacheFrameStart;
	public static byte[][]    cacheParts;
	/**
	 * Per animation sequence, its length and start in cacheAnimFrames, which holds 3 bytes per
	 * step: {frame, duration, flip flags}.
	 */
	public static byte[][]    cacheAnimLength;
	public static short[][]   cacheAnimStart;
	public static byte[][]    cacheAnimFrames;
	/**
	 * Up to 10 palettes of ARGB4444 colours per sprite.
	 */
	public static short[][][] cachePalettes;
	public static int[]       paletteCounts;
	public static int         paletteIndex;
	/**
	 * Pixel encoding of each sprite: 10225 run-length, 1024 two bits per pixel, 5632 four bits per
	 * pixel.
	 */
	public static short[]     cacheType;
	/**
	 * Encoded pixels of all images, and each image's start offset into them.
	 */
	public static byte[][]    cachePixels;
	public static short[][]   cachePixelOffset;
	/**
	 * Shrink level 0 to 2 read by drawSpritePart; cacheIndex is keyed only on shrinkY.
	 */
	public static int         shrinkX;
	public static int         shrinkY;
	/**
	 * True while the car menus draw, which lets drawSpritePart show fitted optional parts.
	 */
	public static boolean     carMenuMode;
	/**
	 * DirectGraphics manipulations indexed by 3 flip bits: bit 0 flips horizontally, bit 1
	 * vertically, and indices 4 to 7 add a rotation.
	 */
	public static int[]       transformTable;
	/**
	 * Width and height found by drawText's measuring pass.
	 */
	public static int         textMaxW;
	public static int         textMaxH;
	/**
	 * Character range drawText draws, set by drawMultiline; -1 means the whole string.
	 */
	public static int         textStart;
	public static int         textEnd;
	/**
	 * True during drawText's measuring pass, which draws nothing.
	 */
	public static boolean     measureOnly;
	/**
	 * Forces drawHud to clear the screen and redraw every HUD item.
	 */
	public static boolean     refreshRoad;
	/**
	 * Main state: -1 exit, 0 boot, 1 splash, 2 reload, 4 menus, 5 quick race, 6 to 9 race loading,
	 * 13 teardown, 14 race, 15 countdown intro.
	 */
	public static int         gameState;
	public static boolean     pauseRequested;
	public static Random      random;
	public static int         randomValue;
	/**
	 * Start time of the current frame in run().
	 */
	public static long        frameStartMillis;
	/**
	 * Counted down by real frame time while ≥ 0 during the race. Going below 0 clears
	 * player.startBlock, and while it is ≥ 0 the horizon shifts with speed.
	 */
	public static int         countdownTimer;
	/**
	 * paintDirect wraps the current Graphics. drawDirect is where sprite pixels go, and state 6
	 * points it at the sky buffer only while it renders the sky.
	 */
	public static DirectGraphics paintDirect;
	public static DirectGraphics drawDirect;

	static
	{
		byte[] defaultOrder = {0, 1, 2, 3};
		cacheMemory = 0;
		// Tables for 27 sprite cache indices and 100 ring slots of decoded frames.
		cacheIndex = new byte[27][];
		cacheKeys = new int[100];
		cacheData = new short[100][];
		cacheStride = new int[27];
		cacheWidth = new byte[27][];
		cacheHeight = new byte[27][];
		cachePartCount = new byte[27][];
		cacheFrameStart = new short[27][];
		cacheParts = new byte[27][];
		cacheAnimLength = new byte[27][];
		cacheAnimStart = new short[27][];
		cacheAnimFrames = new byte[27][];
		cachePalettes = new short[27][][];
		paletteCounts = new int[27];
		cacheType = new short[27];
		cachePixels = new byte[27][];
		cachePixelOffset = new short[27][];
		carMenuMode = false;
		transformTable = new int[]{0, 8192, 16384, 24576, 270, 8282, 16474, 90};
		textMaxW = -1;
		textStart = -1;
		textEnd = -1;
		measureOnly = false;
		refreshRoad = true;
		countdownTimer = 0;
		paintDirect = null;
		drawDirect = null;
	}

	/**
	 * Enters the paused state once. Calls while already paused change nothing, so pauseTimer keeps
	 * running.
	 */
	public static final void pauseGame(byte b)
	{
		if(!paused)
		{
			paused = true;
			pauseTimer = 0;
			countdownTimer = 0;
		}
	}

	/**
	 * Resets a slot's animation state and returns its index. A negative argument takes the first
	 * slot from 25 to 44 whose sprite is 0, and one must be free because the index is used as
	 * found.
	 */
	public static final int allocSlot(int slotIndex)
	{
		if(slotIndex < 0)
		{
			for(int i = 25; i < 45; i++)
			{
				if(slotSprite[i] == 0)
				{
					slotIndex = i;
					break;
				}
			}
		}
		// -1 keeps stepFrame from drawing the slot until the caller stores a cache index.
		slotSprite[slotIndex] = (short) -1;
		slotPalette[slotIndex] = 0;
		slotActive[slotIndex] = false;
		slotPalette[slotIndex] = 0;
		slotAnimTime[slotIndex] = 0;
		slotAnimSeq[slotIndex] = 0;
		slotFrameIndex[slotIndex] = 0;
		slotTickCount[slotIndex] = 0;
		return slotIndex;
	}

	/**
	 * Draws a slot at full size with no flip and advances its animation by one call.
	 */
	public static final void playFrame(final int slot, final int x, final int y)
	{
		stepFrame(slot, x, y, 0, 0);
	}

	/**
	 * Draws the slot at (x, y) with shrink level shrink (0 full, 1 two thirds, 2 one third) and
	 * flip flags. shrinkX, shrinkY and paletteIndex are globals read by the whole draw chain, so
	 * they are reset right after. Animation time advances one tick per call, not per millisecond.
	 */
	public static final void stepFrame(final int slot, final int x, final int y, final int shrink, final int flags)
	{
		// Slots holding -1, or an index outside the 27 cache entries, draw nothing and do not
		// advance.
		if(slotSprite[slot] >= 0 && slotSprite[slot] < 27)
		{
			paletteIndex = slotPalette[slot];
			shrinkX = shrink;
			shrinkY = shrink;
			drawSpriteParts(slotSprite[slot], slotAnimSeq[slot], slotFrameIndex[slot], x, y, flags);
			shrinkX = 0;
			shrinkY = 0;
			paletteIndex = 0;
			slotTickCount[slot]++;
			final int duration;
			// The value returned by getFrameDuration serves here as the frame's duration in calls,
			// and 0 holds the frame forever. After the last frame the index wraps to 0 and
			// slotActive is set, marking that the sequence has played through once.
			if((duration = getFrameDuration(slotSprite[slot], slotAnimSeq[slot], slotFrameIndex[slot])) != 0 && duration <= slotTickCount[slot])
			{
				slotTickCount[slot] = 0;
				if(slotFrameIndex[slot] + 1 >= (cacheAnimLength[slotSprite[slot]][slotAnimSeq[slot]] & 0xFF))
				{
					slotFrameIndex[slot] = 0;
					slotActive[slot] = true;
					return;
				}
				slotFrameIndex[slot]++;
			}
		}
	}

	/**
	 * Restarts only when the sequence changes, so callers can set the same sequence every frame
	 * without freezing the animation.
	 */
	public static final void setAnimSeq(final int slot, final int seq)
	{
		if(slotAnimSeq[slot] != seq)
		{
			slotAnimSeq[slot] = seq;
			slotActive[slot] = false;
			slotFrameIndex[slot] = 0;
			slotTickCount[slot] = 0;
		}
	}

	/**
	 * Jumps to a frame and restarts its duration count, keeping the sequence.
	 */
	public static final void setFrameIndex(final int slot, final int frame)
	{
		slotTickCount[slot] = 0;
		slotFrameIndex[slot] = frame;
	}

	/**
	 * Replaces the whole mask with this key's bit, so only the last pressed key is held. Unknown
	 * codes, or a keyMap not yet loaded, throw and are ignored.
	 */
	public final void keyPressed(final int n)
	{
		try
		{
			keyMask = 1 << GameCanvas.keyMap[Math.abs(n)];
		}
		catch (Exception ex) {}
	}

	/**
	 * Repeats put back the same single bit.
	 */
	public final void keyRepeated(final int n)
	{
		try
		{
			keyMask = 1 << GameCanvas.keyMap[Math.abs(n)];
		}
		catch (Exception ex) {}
	}

	/**
	 * If a frame already saw the key held, its bit is dropped now. Otherwise the release is
	 * deferred through keysReleased, so paint still reports the press once.
	 */
	public final void keyReleased(final int n)
	{
		try
		{
			final int n2 = 1 << GameCanvas.keyMap[Math.abs(n)];
			if((keysHeld & n2) != 0)
			{
				keyMask &= ~n2;
			}
			else
			{
				keysReleased |= n2;
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Forgets held and pending keys, e.g. when the race resumes after a pause.
	 */
	public static final void clearInput()
	{
		keysHeld = 0;
		keysPressed = 0;
		keyMask = 0;
	}

	/**
	 * Reads car entry n of CAR.pak into car: 5 signed handling bytes scaled by 128, 5 gear speeds
	 * and 10 part stats. When b is true the stock values are copied, and the chosen options of
	 * part rows 4 to 7 of the selected car (saveData[0]) are applied. Read errors leave whatever
	 * was already read.
	 */
	public static final void loadCar(final int n, final Car car, final boolean b)
	{
		openPak("/CAR.pak");
		seekPakEntry(n);
		car.reset(0, 0);
		try
		{
			GameCanvas.pakStream.read();
			GameCanvas.pakStream.read();
			// Each handling byte is signed: 200 reads as −56 and becomes −7168.
			for(int i = 0; i <= 4; ++i)
			{
				int read;
				if((read = (GameCanvas.pakStream.read() & 0xFF)) > 127)
				{
					read = -(256 - read);
				}
				car.handling[i] = read << 7;
			}
			for(int j = 0; j <= 4; ++j)
			{
				final int n2 = GameCanvas.pakStream.read() & 0xFF;
				// Speed from the stored byte, e.g. 100 gives (256000 + 36) / 36 = 7112.
				car.gearSpeeds[j] = (n2 * 2560 + 36) / 36;
			}
			car.partStats = new short[10];
			car.partStats[0] = (short)((GameCanvas.pakStream.read() & 0xFF) * 10);
			car.partStats[1] = (short)((GameCanvas.pakStream.read() & 0xFF) * 10);
			car.partStats[2] = (short)((GameCanvas.pakStream.read() & 0xFF) * 100 * 2 / 3);
			car.partStats[3] = (short)((GameCanvas.pakStream.read() & 0xFF) * 100 * 2 / 3);
			car.partStats[4] = (short)(GameCanvas.pakStream.read() & 0xFF);
			car.partStats[5] = (short)((GameCanvas.pakStream.read() & 0xFF) * 10 * 2 / 3);
			car.partStats[6] = (short)((GameCanvas.pakStream.read() & 0xFF) * 10 * 2 / 3);
			car.partStats[7] = (short)(GameCanvas.pakStream.read() & 0xFF);
			car.partStats[8] = (short)(GameCanvas.pakStream.read() & 0xFF);
			car.partStats[9] = (short)(GameCanvas.pakStream.read() & 0xFF);
			// Skips the 7 bytes of menu stats that loadCarData reads.
			GameCanvas.pakStream.skip(7L);
			if(!b)
			{
				// Without upgrades, all 32 part rows (192 bytes) are skipped.
				GameCanvas.pakStream.skip(192L);
			}
			else
			{
				// Stock copies, so each part's percentage applies to the original value and
				// upgrades do not compound.
				final short[] array = new short[car.partStats.length];
				System.arraycopy(car.partStats, 0, array, 0, array.length);
				final int[] array2 = new int[car.handling.length];
				System.arraycopy(car.handling, 0, array2, 0, array2.length);
				final int[] array3 = new int[car.gearSpeeds.length];
				System.arraycopy(car.gearSpeeds, 0, array3, 0, array3.length);

				// Skips part rows 0 to 3 (16 options × 3 shorts); array4 then holds rows 4 to 7,
				// 12 shorts per row, the same values as carData rows 17 to 32.
				GameCanvas.pakStream.skip(96L);
				final short[] array4 = new short[48];
				for(int k = 0; k < 48; ++k)
				{
					array4[k] = readShort();
				}
				// Option chosen for row 4. Its effect is the option's third short, with the kind
				// in the top 3 bits and the percentage in the low 13; option 0 is stock and
				// applies nothing.
				final int n3 = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 4];
				final short n4;
				final int n5 = (((n4 = array4[0 + n3 * 3 + 2]) & 57344) >> 13);
				final int n6 = ((n4 & 8191) >> 0);
				if(n3 > 0)
				{
					applyCarPart(car, n5, n6, array, array2, array3);
				}
				final int n7 = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 5];
				final short n8;
				final int n9 = (((n8 = array4[12 + n7 * 3 + 2]) & 57344) >> 13);
				final int n10 = ((n8 & 8191) >> 0);
				if(n7 > 0)
				{
					applyCarPart(car, n9, n10, array, array2, array3);
				}
				final int n11 = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 6];
				final short n12;
				final int n13 = (((n12 = array4[24 + n11 * 3 + 2]) & 57344) >> 13);
				final int n14 = ((n12 & 8191) >> 0);
				if(n11 > 0)
				{
					applyCarPart(car, n13, n14, array, array2, array3);
				}
				final int n15 = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 7];
				final short n16;
				final int n17 = (((n16 = array4[36 + n15 * 3 + 2]) & 57344) >> 13);
				final int n18 = ((n16 & 8191) >> 0);
				if(n15 > 0)
				{
					applyCarPart(car, n17, n18, array, array2, array3);
				}
			}
		}
		catch (Exception ex) {}
		closePak();
		car.playerControlled = (n == 1);
	}

	/**
	 * Adds a share n2 percent of the stock value for effect kind n. Kind 0 raises handling[1], 1
	 * raises gear speeds 1 to 4, 2 trades handling[1] for partStats[4], 3 does the reverse and
	 * adds 10·n2 to partStats[2], 4 lowers partStats[0] and [1], and other kinds do nothing.
	 * Division truncates: 5% of 7112 adds 355.
	 */
	public static final void applyCarPart(final Car car, final int n, final int n2, final short[] array, final int[] array2, final int[] array3)
	{
		switch(n)
		{
		case 0:
			car.handling[1] += array2[1] * n2 / 100;
			return;
		case 1:
			car.gearSpeeds[1] += array3[1] * n2 / 100;
			car.gearSpeeds[2] += array3[2] * n2 / 100;
			car.gearSpeeds[3] += array3[3] * n2 / 100;
			car.gearSpeeds[4] += array3[4] * n2 / 100;
			return;
		case 2:
			car.handling[1] += array2[1] * -n2 / 100;
			car.partStats[4] += array[4] * n2 / 100;
			return;
		case 3:
			car.handling[1] += array2[1] * n2 / 100;
			car.partStats[4] += array[4] * -n2 / 100;
			car.partStats[2] += n2 * 10;
			return;
		case 4:
			car.partStats[0] += array[0] * -n2 / 100;
			car.partStats[1] += array[1] * -n2 / 100;
			return;
		default:
			return;
		}
	}

	/**
	 * Reads SPRITE1.pak entry pakIndex whole and parses it into cache index cacheSlot; always
	 * returns 1.
	 */
	public static final int loadSprite(final int pakIndex, final int cacheSlot)
	{
		openPak("/SPRITE1.pak");
		final byte[] pakData = readPakEntry(pakIndex);
		closePak();
		loadSpriteData((short) cacheSlot, pakData);
		System.gc();
		return 1;
	}

	/**
	 * Frees sprite targetIndex's tables and empties the whole decoded-frame ring, since ring slots
	 * may belong to any sprite; index 0 is left alone.
	 */
	public static final void unloadSprite(final int targetIndex)
	{
		if(targetIndex == 0)
		{
			return;
		}
		cacheWidth[targetIndex] = null;
		cacheHeight[targetIndex] = null;
		cachePartCount[targetIndex] = null;
		cacheFrameStart[targetIndex] = null;
		cacheParts[targetIndex] = null;
		cacheAnimLength[targetIndex] = null;
		cacheAnimStart[targetIndex] = null;
		cacheAnimFrames[targetIndex] = null;
		cachePalettes[targetIndex] = null;
		cachePixels[targetIndex] = null;
		cachePixelOffset[targetIndex] = null;
		cacheIndex[targetIndex] = null;
		cacheMemory = 0;
		// For each remaining entry of another sprite, all 30 cacheIndex cells of its frame (every
		// shrink level and palette) go back to -1, so nothing points into the emptied ring.
		for(int i = 0; i < cacheCount; ++i)
		{
			final int n3 = (cacheHead + i) % 100;
			final int n2;
			if((n2 = (cacheKeys[n3] & 0xFF)) != targetIndex)
			{
				final int n4 = cacheKeys[n3] >> 24 & 0xFF;
				if(cacheWidth[n2] != null)
				{
					for(int j = 0; j < 3; ++j)
					{
						for(int k = 0; k < 10; ++k)
						{
							cacheIndex[n2][n4 + j * cacheStride[n2] * 10 + k * cacheStride[n2]] = -1;
						}
					}
				}
			}
			cacheData[n3] = null;
		}
		cacheHead = 0;
		cacheCount = 0;
	}

	/**
	 * One stage of the loading sequence, called with stages 0 to 5 on successive frames; stage 1
	 * does nothing.
	 */
	public static final void loadStage(final int n)
	{
		switch(n)
		{
		// Stage 0: TEXT.pak entry 0 becomes the string table, and sprite 16, used by the menus and
		// HUD, is drawn through slot 4.
		case 0:
			openPak("/TEXT.pak");
			textBytes = readPakEntry(0);
			closePak();
			loadSprite(9, 16);
			slotSprite[4] = 16;
			break;

		case 2:
			// Stage 2 fills sinTable from sinFixed; i·pi·2 stays within int, since 2047·411774 is
			// about 8.4·10^8.
			sinTable = new short[2048];
			for(int i = 0; i < 2048; i++)
			{
				final int n2 = i * GameCanvas.pi * 2 / 2048;
				GameCanvas.sinTable[i] = (short) (sinFixed(n2) >> 1);
			}
			// Sprite 22 holds one sky frame per track.
			loadSprite(0, 22);
			break;

		case 3:
			// Stage 3: the three car sprites go into cache 11 to 13 on slots 0 to 2.
			for(int i = 0; i < 3; i++)
			{
				loadSprite(10 + i, 11 + i);
				allocSlot(0 + i);
				slotSprite[0 + i] = (short) (11 + i);
			}
			break;

		case 4:
			loadCarData();
			break;

		case 5:
			try
			{
				backdrop = null;
			}
			catch (Exception e) {}
			break;
		}
	}

	/**
	 * Frees the three car-menu sprites (slots 0–2) and the carData table. Loading stages 3 and
	 * 4 must run again before the car menus are shown. carData must not be null here.
	 */
	public static final void unloadCarMenu()
	{
		for(int i = 0; i < 3; ++i)
		{
			unloadSprite(GameCanvas.slotSprite[0 + i]);
			GameCanvas.slotSprite[0 + i] = 0;
		}
		for(int i = 0; i < 3; ++i)
		{
			for(int j = 0; j < GameCanvas.carData[i].length; ++j)
				GameCanvas.carData[i][j] = null;
			GameCanvas.carData[i] = null;
		}
		GameCanvas.carData = null;
		System.gc();
	}

	/**
	 * Reads the menu block of each of the 3 cars. Each seekPakEntry reopens the archive with the
	 * index kept from the single openPak, so closing the stream after each car still lets the next
	 * one be read.
	 */
	public static final void loadCarData()
	{
		GameCanvas.carData = new int[3][][];
		openPak("/CAR.pak");
		for(int i = 0; i < 3; i++)
		{
			GameCanvas.carData[i] = new int[34][];
			seekPakEntry(i);
			try
			{
				// Skips the 22 stat bytes that loadCar reads.
				pakStream.skip(22L);
				carData[i][0] = new int[6];
				// Base top speed, then a packed short: bits 12–15 a value printed before the
				// power, bits 10–11 an index into driveLabels, and the low 10 bits the power.
				carData[i][0][0] = readShort();
				final short n = readShort();
				carData[i][0][1] = ((n & 61440) >> 12);
				carData[i][0][2] = ((n & 3072) >> 10);
				carData[i][0][3] = (n & 1023);
				// Acceleration in tenths of a second, then weight.
				carData[i][0][4] = (GameCanvas.pakStream.read() & 0xFF);
				carData[i][0][5] = readShort();
				// Rows 1 to 32: 8 part rows × 4 options × {name id, price, effect}.
				for(int j = 1; j < 33; j++)
				{
					carData[i][j] = new int[3];
					for(int k = 0; k < 3; k++)
					{
						carData[i][j][k] = readShort();
					}
				}
				// One byte separates the part rows from the colours.
				pakStream.read();
				carData[i][33] = new int[4];
				for(int j = 0; j < 4; j++)
				{
					// Four colours, made opaque by readInt.
					carData[i][33][j] = readInt();
				}
			}
			catch (Exception ex)
			{
			}
			closePak();
		}
	}

	/**
	 * Pushes the current state and menu position and starts the new level at item 1; at most 8
	 * levels fit.
	 */
	public static final void pushState()
	{
		GameCanvas.menuDepth++;
		GameCanvas.savedGameState[GameCanvas.menuDepth] = gameState;
		GameCanvas.savedMenuId[GameCanvas.menuDepth] = GameCanvas.menuId;
		GameCanvas.savedMenuIndex[GameCanvas.menuDepth] = GameCanvas.menuIndex;
		GameCanvas.savedMenuRow[GameCanvas.menuDepth] = GameCanvas.menuRow;
		menuIndex = 1;
		menuTimer = 0;
	}

	/**
	 * Restores the top level, reopening its menu (which redraws on the next frame) unless the
	 * saved menu id is negative. An empty stack does nothing.
	 */
	public static final void popState()
	{
		if(GameCanvas.menuDepth <= -1)
		{
			return;
		}
		gameState = GameCanvas.savedGameState[GameCanvas.menuDepth];
		if(GameCanvas.savedMenuId[GameCanvas.menuDepth] >= 0)
		{
			setMenu(GameCanvas.savedMenuId[GameCanvas.menuDepth], GameCanvas.savedMenuIndex[GameCanvas.menuDepth]);
			GameCanvas.menuRow = GameCanvas.savedMenuRow[GameCanvas.menuDepth];
		}
		GameCanvas.menuDepth--;
		menuTimer = 0;
	}

	/**
	 * Ids 10 and 11 are settings items and get the current value appended: units string 14 or 15,
	 * sound string 12 or 13.
	 */
	public static final String getMenuText(final int n)
	{
		if(n == 10)
		{
			return getString(10) + " " + getString(14 + (GameCanvas.useMetric ? 0 : 1));
		}
		else if(n == 11)
		{
			return getString(11) + " " + getString(12 + (GameCanvas.soundOn ? 1 : 0));
		}
		return getString(n);
	}

	/**
	 * Switches to a menuTable row with selection menuIndex, row 0 and a redraw on the next frame.
	 * Menu 6 preselects the chosen car's saved colour, and menus 8 and 9 preselect the saved
	 * option of row 0.
	 */
	private static void setMenu(final int menuId, final int menuIndex)
	{
		menuTimer = 0;
		GameCanvas.menuId = menuId;
		GameCanvas.menuIndex = menuIndex;
		GameCanvas.menuRow = 0;
		textOffset = 0;
		if(GameCanvas.menuId == 6)
		{
			GameCanvas.menuIndex = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0] + 1;
		}
		else if(GameCanvas.menuId == 8 || GameCanvas.menuId == 9)
		{
			GameCanvas.menuIndex = (GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0] & 0xFF) + 1;
		}
		menuDirty = true;
		currentMenuItems = menuTable[menuId];
	}

	/**
	 * Draws the title and items of the current menu centred on row n, 13 px apart, with the
	 * highlighted item marked by slot 4 sequence 1. An item priced above money shows its price
	 * instead of its text.
	 */
	private static void drawMenu(final int n)
	{
		// Centres the list: menu 2 has 7 items, so drawing starts 7·12/2 − 4 = 38 px above n.
		int n2 = n - (currentMenuItems.length - 3) * 12 / 2 + 4;
		if((currentMenuItems[0] & 0xFFFF) != 2)
		{
			n2 += 10;
			graphics.setColor(0);
			drawMultiline(getMenuText(currentMenuItems[0] & 0xFFFF), 59, n2 - 20 - 9, 17);
			graphics.setColor(8947848);
			drawMultiline(getMenuText(currentMenuItems[0] & 0xFFFF), 58, n2 - 20 - 10, 17);
		}
		// x of the selection marker, moved right for menus 2, 7 and 3.
		int n3 = 5;
		if(GameCanvas.menuId == 2 || GameCanvas.menuId == 7)
		{
			n3 = 30;
		}
		else if(GameCanvas.menuId == 3)
		{
			n3 = 45;
		}
		n2 -= 12;
		int n4 = 1;
		// Items occupy indices 1 to length−3, and an item whose action is 2 ends the list early.
		for(int i = 1; i <= currentMenuItems.length - 3; ++i)
		{
			final int n5;
			if(((n5 = currentMenuItems[i]) & 0xFFFF) == 2)
			{
				return;
			}
			if(GameCanvas.menuIndex == i)
			{
				setAnimSeq(4, 1);
				playFrame(4, n3, n2 + n4 * 13 + 4 - 1);
				graphics.setColor(43690);
			}
			else
			{
				graphics.setColor(11184810);
			}
			final int color = graphics.getColor();
			if((n5 >> 16) * 1000 > GameCanvas.money)
			{
				graphics.setColor(0);
				drawText(getString(30) + "$" + (n5 >> 16) * 1000, 58, n2 + n4 * 13 + 1, 17);
				graphics.setColor(color);
				drawText(getString(30) + "$" + (n5 >> 16) * 1000, 57, n2 + n4 * 13, 17);
			}
			else
			{
				graphics.setColor(0);
				drawText(getMenuText(n5 & 0xFFFF), 58, n2 + n4 * 13 + 1, 17);
				graphics.setColor(color);
				drawText(getMenuText(n5 & 0xFFFF), 57, n2 + n4 * 13, 17);
			}
			++n4;
		}
	}

	/**
	 * Applies this frame's pressed keys to the current menu. n is the number of rows for the side
	 * keys, and n2 the number of items for keys 0x2 and 0x4.
	 */
	private static void handleMenuInput()
	{
		int n = 0;
		int n2 = 0;
		switch(GameCanvas.menuId)
		{
		// Menu 6: up to 4 colours, counted until the first absent one, and the 3 cars as rows.
		case 6:
			while(n2 < 4 && GameCanvas.carData[GameCanvas.saveData[0]][1 + n2][0] != -1)
			{
				++n2;
			}
			n = 3;
			break;

		// Menus 8 and 9: the options in the current part row, and 8 rows.
		case 8:
		case 9:
			while(n2 < 4 && GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + n2][0] != -1)
			{
				++n2;
			}
			n = 8;
			break;

		// Menu 14: 11 results rows.
		case 14:
			n = 11;
			n2 = currentMenuItems.length - 3;
			break;

		default:
			n2 = currentMenuItems.length - 3;
			break;
		}

		if((keysPressed & 0x6) != 0)
		{
			menuTimer = 1;
			final int previousIndex = GameCanvas.menuIndex;
			// 0x2 moves to the previous item and 0x4 to the next, both wrapping: with 3 items, 1
			// goes to 3 and 3 to 1.
			if((keysPressed & 0x2) != 0)
			{
				--GameCanvas.menuIndex;
				if(GameCanvas.menuIndex <= 0)
				{
					GameCanvas.menuIndex = n2;
				}
			}
			else
			{
				++GameCanvas.menuIndex;
				if(GameCanvas.menuIndex > n2)
				{
					GameCanvas.menuIndex = 1;
				}
			}
			// In the part menus an option priced above money cannot be selected, and the old
			// selection stays.
			if((GameCanvas.menuId == 8 || GameCanvas.menuId == 9) && 1000 * GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + GameCanvas.menuIndex - 1][1] != -1 && 1000 * GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + GameCanvas.menuIndex - 1][1] > GameCanvas.money)
			{
				GameCanvas.menuIndex = previousIndex;
				return;
			}
			// Clearing statTexts makes the stats texts recompute for the new selection on the
			// next redraw.
			for(int i = 0; i < statTexts.length; i++)
			{
				statTexts[i] = null;
			}
		}
		else if((keysPressed & 0x18) != 0)
		{
			menuTimer = 1;
			// Menu 11 pages text instead: 0x10 goes back a page, or runs the back action from the
			// first page, and 0x8 goes forward.
			if(GameCanvas.menuId == 11)
			{
				if((keysPressed & 0x10) != 0)
				{
					if(textOffset == 0)
					{
						runMenuAction(currentMenuItems[currentMenuItems.length - 1]);
					}
					else
					{
						textOffset--;
					}
				}
				else
				{
					textOffset++;
				}
			}
			else
			{
				// 0x8 and 0x10 move to the previous or next row, wrapping; in menus 8 and 9 they
				// skip rows whose first option is absent.
				if((keysPressed & 0x8) != 0)
				{
					do
					{
						GameCanvas.menuRow--;
						if(GameCanvas.menuRow < 0)
						{
							GameCanvas.menuRow = n - 1;
						}
					}
					while((GameCanvas.menuId == 8 || GameCanvas.menuId == 9) && GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + 0][0] == -1);
				}
				else
				{
					do
					{
						GameCanvas.menuRow++;
						if(GameCanvas.menuRow >= n)
						{
							GameCanvas.menuRow = 0;
						}
					}
					while((GameCanvas.menuId == 8 || GameCanvas.menuId == 9) && GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + 0][0] == -1);
				}
				// A new part row restores its saved option. In menu 6 the row is the car, which
				// becomes the chosen car.
				if(GameCanvas.menuId == 8 || GameCanvas.menuId == 9)
				{
					GameCanvas.menuIndex = (GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0 + GameCanvas.menuRow] & 0xFF) + 1;
				}
				else if(GameCanvas.menuId == 6)
				{
					GameCanvas.saveData[0] = GameCanvas.menuRow;
					GameCanvas.menuIndex = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0] + 1;
				}
			}
			for(int i = 0; i < statTexts.length; i++)
			{
				statTexts[i] = null;
			}
		}

		// 0x200 runs the select action (the second-to-last entry) unless a text page is open or,
		// in menu 6, the car is too expensive; in menu 11 it turns the page.
		if((keysPressed & 0x200) != 0)
		{
			if(GameCanvas.menuId == 11)
			{
				menuTimer = 0;
				textOffset++;
				return;
			}
			if(textOffset == 0 && (GameCanvas.menuId == 6 && (currentMenuItems[GameCanvas.menuRow + 1] >> 16) * 1000 <= GameCanvas.money || GameCanvas.menuId != 6))
			{
				runMenuAction(currentMenuItems[currentMenuItems.length - 2]);
			}
		}
		else if((keysPressed & 0x100) != 0)
		{
			// 0x100 runs the back action; menu 6 saves the records first.
			if(GameCanvas.menuId == 11)
			{
				runMenuAction(currentMenuItems[currentMenuItems.length - 1]);
				return;
			}
			if(GameCanvas.menuId == 6)
			{
				saveLoadRecords(1);
			}
			runMenuAction(currentMenuItems[currentMenuItems.length - 1]);
		}
		else if((keysPressed & 0x80) != 0)
		{
			// 0x80 confirms. Menu 6 goes to part menu 9 when the bottom of the stack is menu 3,
			// and to 7 otherwise. The part menus step to the next row, with the last row of menu 8
			// starting the race, and elsewhere the highlighted item runs.
			if(GameCanvas.menuId == 6 && (currentMenuItems[GameCanvas.menuRow + 1] >> 16) * 1000 <= GameCanvas.money)
			{
				int n3;
				if(GameCanvas.savedMenuId[0] == 3)
				{
					n3 = 9;
				}
				else
				{
					n3 = 7;
				}
				pushState();
				setMenu(n3, 1);
			}
			else if(GameCanvas.menuId == 8 || GameCanvas.menuId == 9)
			{
				if(GameCanvas.menuId == 8 && GameCanvas.menuRow + 1 >= n)
				{
					runMenuAction(50);
				}
				else
				{
					menuTimer = 0;
					do
					{
						GameCanvas.menuRow++;
						if(GameCanvas.menuId == 9 && GameCanvas.menuRow >= n)
						{
							GameCanvas.menuRow = 0;
						}
					}
					while((GameCanvas.menuId == 8 || GameCanvas.menuId == 9) && GameCanvas.carData[GameCanvas.saveData[0]][GameCanvas.menuRow * 4 + 1 + 0][0] == -1);

					for(int i = 0; i < statTexts.length; i++)
					{
						statTexts[i] = null;
					}
				}
				GameCanvas.menuIndex = (GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0 + GameCanvas.menuRow] & 0xFF) + 1;
			}
			else
			{
				runMenuAction(currentMenuItems[GameCanvas.menuIndex]);
			}
		}
	}

	/**
	 * Runs a menuTable item: the low 16 bits are the action and the high 16 a price in thousands
	 * that money must cover. Action 2 and unlisted actions do nothing.
	 */
	private static void runMenuAction(int item)
	{
		if((item & 0xFFFF) == 2)
		{
			return;
		}
		if((item >> 16) * 1000 > GameCanvas.money)
		{
			return;
		}
		// break openCarMenu leaves this block and opens car menu 6 on the chosen car and colour.
		// Breaking out of the switch instead reaches the code after it.
		openCarMenu:
		{
			final int action;
			switch(action = item & 0xFFFF)
			{
			// 3 is the quick race: mode 0, and state 5 picks car and track at random.
			case 3:
				pushState();
				GameCanvas.saveData[2] = 0;
				gameState = 5;
				return;

			case 4:
				pushState();
				setMenu(4, 1);
				return;

			case 5:
				break openCarMenu;

			case 6:
				pushState();
				setMenu(10, 1);
				return;

			// 7 and 8 open text menu 11 on pages 8 to 19 or pages 0 to 7.
			case 7:
				pageBase = 8;
				pageCount = 12;
				textOffset = 0;
				pushState();
				setMenu(11, 1);
				return;

			case 8:
				pageBase = 0;
				pageCount = 8;
				textOffset = 0;
				pushState();
				setMenu(11, 1);
				return;

			case 9:
				pushState();
				setMenu(12, 2);
				return;

			case 10:
				menuTimer = 0;
				GameCanvas.useMetric = !GameCanvas.useMetric;
				return;

			case 11:
				menuTimer = 0;
				GameCanvas.soundOn = !GameCanvas.soundOn;
				return;

			case 19:
				popState();
				return;

			// 21 is the yes of menu 12. With stageFlag 15 it abandons the race to teardown with no
			// result; otherwise it saves and ends the run loop with state -1.
			case 21:
				if(GameCanvas.menuId == 12)
				{
					if(GameCanvas.stageFlag == 15)
					{
						GameCanvas.stageFlag = 0;
						GameCanvas.menuDepth = -1;
						GameCanvas.saveData[2] = -1;
						gameState = 13;
						return;
					}
					saveLoadRecords(1);
					gameState = -1;
					return;
				}
				break;

			case 22:
				break;

			// 23 is the select action. In menu 6 it keeps the car and goes to a part menu;
			// elsewhere it runs the highlighted item.
			case 23:
				if(GameCanvas.menuId == 6)
				{
					GameCanvas.saveData[0] = GameCanvas.menuRow;
					int n4;
					if(GameCanvas.savedMenuId[0] == 3)
					{
						n4 = 9;
					}
					else
					{
						n4 = 7;
					}
					pushState();
					setMenu(n4, 1);
					return;
				}
				runMenuAction(currentMenuItems[GameCanvas.menuIndex]);
				return;

			// 24 asks for confirmation in menu 12 and marks the request as coming from a race.
			case 24:
				pushState();
				setMenu(12, 2);
				GameCanvas.stageFlag = 15;
				return;

			// 26 leaves the results screen. After a mode other than 0 three levels are popped;
			// after a quick race the stack is cleared to the main menu.
			case 26:
				waitTimer = 0;
				if(GameCanvas.saveData[2] != 0)
				{
					popState();
					popState();
					popState();
				}
				else
				{
					GameCanvas.menuDepth = -1;
					setMenu(2, 1);
				}
				GameCanvas.saveData[2] = -1;
				return;

			// 39 and 40 take the mode from the highlighted item of menu 4 and open track menu 5.
			case 39:
			case 40:
				GameCanvas.saveData[2] = GameCanvas.menuIndex;
				pushState();
				setMenu(5, 1);
				return;

			case 49:
				pushState();
				setMenu(8, 1);
				GameCanvas.menuIndex = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0] + 1;
				return;

			// 50 starts loading the race: the car menu data is freed, menu 8 is popped, and state
			// 6 follows.
			case 50:
				unloadCarMenu();
				if(GameCanvas.menuId == 8)
				{
					popState();
				}
				GameCanvas.tipIndex = randomInRange(0, 5, -1);
				drawLoading(0, 4);
				gameState = 6;
				return;

			// 59 to 61 store the track and go on to the car menu.
			case 59:
			case 60:
			case 61:
				GameCanvas.saveData[1] = GameCanvas.menuIndex - 1;
				break openCarMenu;

			// 137 resumes the race from the pause menu and forces a full HUD redraw.
			case 137:
				pauseRequested = false;
				refreshRoad = true;
				popState();
				return;

			default:
				return;
			}
			// Reached by action 22, and by action 21 outside menu 12.
			switch(GameCanvas.menuId)
			{
			case 3:
				// On menu 3, action 21 sets soundOn and any other action clears it.
				GameCanvas.soundOn = (action == 21);
				break;

			case 12:
				popState();
				GameCanvas.stageFlag = 0;
				return;
			}
			setMenu(2, 1);
			return;
		}
		pushState();
		setMenu(6, 1);
		GameCanvas.menuRow = GameCanvas.saveData[0];
		GameCanvas.menuIndex = GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 0] + 1;
	}

	/**
	 * Draws a filled marker around (n2, n3), only in menu 6.
	 */
	public static final void drawSelector(final int n, final int n2, final int n3)
	{
		if(GameCanvas.menuId == 6)
		{
			graphics.setColor(255);
			graphics.drawRect(n2 - 31, n3 - 3, 61, 7);
			graphics.setColor(16711680);
			graphics.fillRect(n2 - 30, n3 - 2, 60, 6);
		}
	}

	/**
	 * textBytes holds zero-terminated UTF-8 strings back to back, and this returns the id-th,
	 * counting from 0. The final length-1 drops the terminator; the last string's terminator is the
	 * entry's last byte.
	 */
	public static final String getString(final int id)
	{
		int start = -1;
		int length = 0;
		for(int i = 0, current = 0; i < textBytes.length; ++i)
		{
			if(start == -1 && current == id)
			{
				start = i;
			}
			if(current == id + 1 || i == textBytes.length - 1)
			{
				// For bytes A B 0 C 0, id 0 ends at index 3 with length 3, and id 1 runs to the
				// last byte with length 5 − 3 = 2, so the −1 below leaves AB and C.
				length = (current == id + 1 ? i : i + 1) - start;
				break;
			}
			if(textBytes[i] == 0)
			{
				++current;
			}
		}
		String s = null;
		try
		{
			s = new String(textBytes, start, length - 1, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		// "~" is replaced by the application version
		if(s.indexOf("~") != -1)
		{
			s = s.substring(0, s.indexOf("~")) + ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version") + s.substring(s.indexOf("~") + 1, s.length());
		}
		return s;
	}

	/**
	 * Reads track entry n of TRACK.pak in file order: colours, header values, road and lane
	 * geometry, per-segment curve, height and flags, tunnel, fence and wall styles, roadside
	 * sprite types, shape sets, roadside pieces, each segment's object code and the racer rows. A
	 * read error keeps whatever was loaded so far.
	 */
	public static final void loadTrack(final int n)
	{
		openPak("/TRACK.pak");
		seekPakEntry(n);
		trackInfo = new int[6];
		try
		{
			trackInfo[0] = n;
			pakStream.read();
			// Colours are 3-byte RGB values made opaque by readInt.
			skyColor = readInt();
			groundColor = readInt();
			pakStream.skip(8L);
			trackInfo[1] = pakStream.read();
			trackInfo[2] = pakStream.read();
			trackInfo[3] = readShort();
			trackInfo[4] = readShort();
			trackInfo[5] = readShort();
			pakStream.skip(9L);
			// Widths are halved as they are read, here and for most lateral values below.
			roadHalfWidth = readShort() * 1 / 2;
			roadBaseHalf = readShort() * 1 / 2;
			readShort();
			pakStream.skip(6L);
			byte laneByte;
			// Lane count is the low 7 bits; the top bit is dropped.
			GameCanvas.laneCount = (byte)((laneByte = (byte)pakStream.read()) & 0x7F);
			laneTimers = new byte[GameCanvas.laneCount];
			final byte laneBits = (byte)pakStream.read();
			shoulderWidth = roadHalfWidth * 16 / 100;
			// With half width 500 and 3 lanes, shoulder is 80 and lane width 840/3 = 280;
			// laneOffset becomes −280 − 140 + 140 = −280, so lanes centre at −280, 0 and 280.
			laneWidth = (roadHalfWidth - shoulderWidth << 1) / GameCanvas.laneCount;
			if(GameCanvas.laneCount == 2)
			{
				laneOffset = -laneWidth;
			}
			else if(GameCanvas.laneCount == 3)
			{
				laneOffset = -laneWidth - (laneWidth >> 1);
			}
			else if(GameCanvas.laneCount == 4)
			{
				laneOffset = -2 * laneWidth;
			}
			laneOffset += laneWidth / 2;
			// Byte 0x36 with 3 lanes gives hi 3 and lo 6, so laneMaskCount is 2 and laneMaskExtra
			// is 1 (6 & ~3 = 4).
			laneMaskHi = (byte)((laneBits & 0xF0) >>> 4) & 0xF;
			laneMaskLo = (byte)(laneBits & 0xF);
			laneMaskCount = 0;
			laneMaskExtra = 0;
			for(int i = 0; i < GameCanvas.laneCount; i++)
			{
				if((laneMaskLo >> i & 0x1) == 1)
				{
					++laneMaskCount;
				}
			}
			for(int i = 0; i < GameCanvas.laneCount; i++)
			{
				if(((laneMaskLo & ~laneMaskHi) >> i & 0x1) == 1)
				{
					++laneMaskExtra;
				}
			}
			segmentCount = readShort();
			segmentCurve = new byte[segmentCount];
			segmentHeight = new byte[segmentCount];
			segmentFlags = new byte[segmentCount];
			for(int j = 0; j < segmentCount; ++j)
			{
				// The byte cast keeps 6 bits shifted left by 2, so raw 1 becomes 4 and raw 63
				// becomes −4.
				GameCanvas.segmentCurve[j] = (byte) (pakStream.read() << 2);
				GameCanvas.segmentHeight[j] = (byte) (pakStream.read() << 2);
				GameCanvas.segmentFlags[j] = (byte) pakStream.read();
			}
			tunnelWallEven = readInt();
			tunnelRoofEven = readInt();
			tunnelWallOdd = readInt();
			tunnelRoofOdd = readInt();
			fenceColor = readInt();
			fenceDepth = readShort();
			fenceHeight = readShort();
			fenceWidth = readShort() * 1 / 2;
			wallOffset = readShort() * 2 / 3;
			readShort();
			readShort();
			readShort();
			// Zero wall types leaves the wall arrays null.
			wallCount = readShort();
			if(wallCount != 0)
			{
				wallColors = new int[wallCount];
				wallWidths = new short[wallCount];
				wallHeights = new short[wallCount];
				for(int i = 0; i < wallCount; i++)
				{
					wallColors[i] = readInt();
					wallWidths[i] = (short) (readShort() * 1 / 2);
					wallHeights[i] = readShort();
				}
			}
			else
			{
				wallColors = null;
				wallWidths = null;
				wallHeights = null;
			}
			final short n4;
			spriteLift = new int[n4 = readShort()];
			spriteWidth = new int[n4];
			spriteHeight = new int[n4];
			spriteKind = new byte[n4];
			spriteFlags = new byte[n4];
			spriteSheetA = new byte[n4][];
			spriteSheetB = new byte[n4][];
			for(int l = 0; l < n4; ++l)
			{
				// Sheet A is kept when its entry byte is not -1, and sheet B when either of its
				// bytes is not.
				final byte b = (byte) pakStream.read();
				final byte b2 = (byte) pakStream.read();
				final byte b3 = (byte) pakStream.read();
				final byte b4 = (byte) pakStream.read();
				if(b != -1)
				{
					spriteSheetA[l] = new byte[3];
					spriteSheetA[l][1] = (byte) b;
					spriteSheetA[l][2] = (byte) b2;
				}
				if(b3 != -1 || b4 != -1)
				{
					spriteSheetB[l] = new byte[3];
					spriteSheetB[l][1] = (byte) b3;
					spriteSheetB[l][2] = (byte) b4;
				}
				spriteLift[l] = readShort();
				spriteWidth[l] = readShort();
				spriteHeight[l] = readShort() * 1 / 2;
				spriteKind[l] = (byte) pakStream.read();
				spriteFlags[l] = (byte) pakStream.read();
				// World width is scaled by 640·512/12800 = 25.6, e.g. 100 becomes 2560.
				spriteWidth[l] = spriteWidth[l] * 640 * 512 / 12800;
			}
			// The count read into shapeSetCount sizes the shape sets that follow.
			GameCanvas.shapeSetCount = readShort();
			shapeCounts = new byte[shapeSetCount];
			GameCanvas.trackPieces = new short[shapeSetCount][][];
			pieceOffsetTable = new int[shapeSetCount];
			for(int j = 0; j < shapeSetCount; ++j)
			{
				GameCanvas.shapeCounts[j] = (byte) pakStream.read();
				GameCanvas.trackPieces[j] = new short[GameCanvas.shapeCounts[j]][];
				GameCanvas.pieceOffsetTable[j] = readShort();
				for(int k = 0; k < GameCanvas.shapeCounts[j]; ++k)
				{
					final byte b5;
					// The command type sets the layout: 0 colour bytes, 1 rectangle (x, y, width,
					// height), 4 slope (side bits, x), 3 line (x1, y1, x2, y2), with x values
					// halved.
					if((b5 = (byte) pakStream.read()) == 0)
					{
						GameCanvas.trackPieces[j][k] = new short[4];
						GameCanvas.trackPieces[j][k][0] = (short) b5;
						GameCanvas.trackPieces[j][k][1] = (short) pakStream.read();
						GameCanvas.trackPieces[j][k][2] = (short) pakStream.read();
						GameCanvas.trackPieces[j][k][3] = (short) pakStream.read();
					}
					else if(b5 == 1)
					{
						GameCanvas.trackPieces[j][k] = new short[5];
						GameCanvas.trackPieces[j][k][0] = (short) b5;
						GameCanvas.trackPieces[j][k][1] = (short) (readShort() * 1 / 2);
						GameCanvas.trackPieces[j][k][2] = readShort();
						GameCanvas.trackPieces[j][k][3] = (short) (readShort() * 1 / 2);
						GameCanvas.trackPieces[j][k][4] = readShort();
					}
					else if(b5 == 4)
					{
						GameCanvas.trackPieces[j][k] = new short[3];
						GameCanvas.trackPieces[j][k][0] = (short) b5;
						GameCanvas.trackPieces[j][k][1] = readShort();
						GameCanvas.trackPieces[j][k][2] = (short) (readShort() * 1 / 2);
					}
					else if(b5 == 3)
					{
						GameCanvas.trackPieces[j][k] = new short[5];
						GameCanvas.trackPieces[j][k][0] = (short) b5;
						GameCanvas.trackPieces[j][k][1] = (short) (readShort() * 1 / 2);
						GameCanvas.trackPieces[j][k][2] = readShort();
						GameCanvas.trackPieces[j][k][3] = (short) (readShort() * 1 / 2);
						GameCanvas.trackPieces[j][k][4] = readShort();
					}
				}
			}
			GameCanvas.trackSpriteCount = readShort();
			pieceType = new byte[trackSpriteCount];
			pieceOffset = new short[trackSpriteCount];
			for(int i = 0; i < trackSpriteCount; ++i)
			{
				GameCanvas.pieceType[i] = (byte) pakStream.read();
				GameCanvas.pieceOffset[i] = (short) (readShort() * 1 / 2);
			}
			segmentSprite = new short[segmentCount];
			for(int j = 0; j < segmentCount; ++j)
			{
				GameCanvas.segmentSprite[j] = readShort();
			}
			// Two extra zeroed rows are allocated beyond rowCount.
			rowCount = (byte) pakStream.read();
			Car.rowData = new int[rowCount + 2][];
			for(int i = 0; i < rowCount + 2; i++)
			{
				Car.rowData[i] = new int[7];
			}
			for(int i = 0; i < rowCount; i++)
			{
				Car.rowData[i][0] = pakStream.read() & 0xFF;
				Car.rowData[i][1] = readShort();
				Car.rowData[i][2] = pakStream.read() & 0xFF;
				Car.rowData[i][5] = pakStream.read() & 0xFF;
				Car.rowData[i][3] = readShort();
				Car.rowData[i][4] = Car.rowData[i][5];
				Car.rowData[i][6] = -1;
				// Field 0 becomes byte·256/100, e.g. 50 gives 128, and field 2 is scaled by 1000.
				// Field 6 is the place, set to -1 here and filled in by updateFrame.
				Car.rowData[i][0] = (short) ((Car.rowData[i][0] << 8) / 100);
				Car.rowData[i][2] *= 1000;
			}
		}
		catch (Exception ex) {}
		closePak();
	}

	/**
	 * Loads the sprite of every roadside type that has sheet A data (SPRITE1 entry, cache index)
	 * and points slot 13+i at it, then drops the sheet A table.
	 */
	public static final void loadRoadsideSprites()
	{
		for(int i = 0; i < spriteSheetA.length; i++)
		{
			if(GameCanvas.spriteSheetA[i] != null)
			{
				int n1 = GameCanvas.spriteSheetA[i][1];
				int n2 = GameCanvas.spriteSheetA[i][2];
				allocSlot(13 + i);
				loadSprite(n1, n2);
				slotSprite[13 + i] = (short) n2;
				GameCanvas.spriteSheetA[i] = null;
			}
		}
		GameCanvas.spriteSheetA = null;
		System.gc();
	}

	/**
	 * width is the projected width. 448 and up draws full size, 175 and up two thirds, 75 and up
	 * one third, and narrower sprites are not drawn.
	 */
	public static final void drawScaled(final int slot, final int x, final int y, final int width, final int flags)
	{
		if(width >= 448)
		{
			detailLevel = 0;
		}
		else if(width >= 175)
		{
			detailLevel = 1;
		}
		else
		{
			if(width < 75)
			{
				return;
			}
			detailLevel = 2;
		}
		stepFrame(slot, x, y, detailLevel, flags);
	}

	/**
	 * 16.16 multiply through a long: 2.0 × 1.5 (131072 × 98304) gives 196608, which is 3.0.
	 */
	public static final int fixedMul(final int n, final int n2)
	{
		if(n == 0)
		{
			return 0;
		}
		final long n3;
		return (int)((n3 = (long)n * n2) >> 16);
	}

	/**
	 * Folds the angle into 0..π/2 and keeps the sign, so results are only valid for 0 ≤ n ≤
	 * 2·pi.
	 */
	public static final int sinFixed(int n)
	{
		if(n == 0)
		{
			return 0;
		}
		if(n == GameCanvas.lastAngleArg)
		{
			return GameCanvas.lastSinValue;
		}
		GameCanvas.lastAngleArg = n;
		int n2 = 1;
		if(n > GameCanvas.halfPi && n <= GameCanvas.pi)
		{
			n = GameCanvas.pi - n;
		}
		else if(n > GameCanvas.pi && n <= GameCanvas.pi + GameCanvas.halfPi)
		{
			n -= GameCanvas.pi;
			n2 = -1;
		}
		else if(n > GameCanvas.pi + GameCanvas.halfPi)
		{
			n = (GameCanvas.pi << 1) - n;
			n2 = -1;
		}
		// polynomial approximation in 16.16 fixed point
		final int square = fixedMul(n, n);
		final int n4 = fixedMul(498, square) - 10882;
		final int n5 = fixedMul(n4, square) + 65536;
		// About x − 0.166x³ + 0.0076x⁵. At halfPi 102943 the square is 161701, n4 is −9654, n5 is
		// 41716 and the result is 65526, about 0.9998.
		GameCanvas.lastSinValue = n2 * fixedMul(n5, n);
		return GameCanvas.lastSinValue;
	}

	/**
	 * hit is unused. Points double while nitroTimer > 0. statCounters pairs even indices (count)
	 * with odd ones (money), as the results pages read them; countIndex of -1 skips the count.
	 */
	public static final void addScore(final boolean hit, int points, final int notorietyGain, final int nitroGain, final int moneyIndex, final int countIndex)
	{
		points *= ((GameCanvas.nitroTimer > 0) ? 2 : 1);
		GameCanvas.notoriety += notorietyGain;
		GameCanvas.nitroProgress += nitroGain;
		GameCanvas.score += points;
		GameCanvas.statCounters[moneyIndex] += points;
		if(countIndex != -1)
		{
			GameCanvas.statCounters[countIndex]++;
		}
	}

	/**
	 * After any event, notoriety is capped at 500 and nitroCharges at 8. Each 100 of
	 * nitroProgress becomes a charge and the remainder is dropped: 250 gives +2 charges.
	 */
	public static final void updateScoring(int event)
	{
		// Applies a scoring event; most events call addScore with fixed points, notoriety, nitro
		// gain and counter indices.
		switch(event)
		{
		case 1:
			driftTimer += frameDelta;
			if(driftTimer > 1000)
			{
				driftTimer -= 1000;
				addScore(false, 25, 2, 3, 11, 10);
			}
			break;

		case 2:
			oncomingTimer += frameDelta;
			if(oncomingTimer > 1000)
			{
				oncomingTimer -= 1000;
				addScore(false, 50, 3, 4, 13, 12);
			}
			break;

		case 3:
			// Event 3 pays only above speed 7111, with nitro from the excess: 9671 adds 10.
			if(player.speed > 7111)
			{
				addScore(false, 50, 3, (player.speed - 7111) / 256, 15, 14);
			}
			break;

		case 6:
			addScore(false, 10, 2, 1, 15, 14);
			break;

		case 7:
			addScore(true, 100, 2, 4, 9, 8);
			break;

		case 8:
			addScore(true, 50, 5, 4, 7, 6);
			break;

		case 9:
		case 10:
		case 11:
		case 12:
			addScore(true, 250, 5, 15, 5, 4);
			break;

		case 13:
		case 14:
			addScore(true, 250, 5, 6, 5, 4);
			break;

		case 5:
			if(player.speed > 5333)
			{
				// For example, speed 7893 gives ((7893 − 5333) >> 8) × 10 + 50 = 150.
				bonusValue = (short) ((player.speed - 5333 >> 8) * 10 + 50);
				addScore(true, bonusValue, 5, 2, 19, 18);
				bonusShown = true;
				photoTimer = 4000;
			}
			break;

		case 16:
		case 17:
			addScore(true, 2000, 15, 200, 1, 0);
			break;

		case 18:
		case 19:
			addScore(true, 3000, 20, 200, 3, 2);
			break;
		}
		if(notoriety > 500)
		{
			notoriety = 500;
		}
		if(nitroCharges >= 8)
		{
			nitroProgress = 0;
			nitroCharges = 8;
		}
		else if(nitroProgress >= 100)
		{
			nitroProgress /= 100;
			nitroCharges += nitroProgress;
			nitroProgress = 0;
		}
		// Message ids are event + 137, and 137 means none. A message replaces the current one only
		// when that has expired or has a lower id. Types 1 and 2 wait until messageTimer reaches
		// -3000, so they appear at most once per 4 s.
		if(event >= 1 && (messageTimer <= 0 || event + 138 - 1 > messageId))
		{
			if(event <= 2 && messageTimer > -3000)
			{
				return;
			}
			messageId = event + 138 - 1;
			messageTimer = 1000;
		}
	}

	/**
	 * Counts mode 2 points when the player wrecks a car: kind 3 adds 1, and kind 1 adds 2 when its
	 * place is 0 to 2 and 1 otherwise. Other kinds add nothing.
	 */
	public static final void onCarHit(final Car car)
	{
		if(car.kind == 3)
		{
			pointsEarned++;
			return;
		}
		if(car.kind == 1)
		{
			int n;
			if((n = Car.rowData[car.rowIndex][6] + 1) >= 1 && n <= 3)
			{
				pointsEarned += 2;
			}
			else
			{
				pointsEarned++;
			}
		}
	}

	/**
	 * Turns a collision into a scoring event. With the player (kind 0) as car, a car still alive
	 * gives events 7 to 14 by kind, state and hitDistance, and a wrecked one gives 18 for kind 3
	 * or 16 for kind 1, plus onCarHit in mode 2. When the player is the other car in mode 2, event
	 * 15 only applies the caps and message.
	 */
	public static final void onCarCollision(final Car car, final Car other)
	{
		final int mode = GameCanvas.saveData[2];
		if(car.kind == 0)
		{
			if(other.healthLeft() > 0)
			{
				if(other.kind == 2)
				{
					updateScoring(8);
				}
				else if(other.kind == 1)
				{
					if(other.state == 1)
					{
						if(impactTime < 800)
						{
							updateScoring(10);
						}
						else
						{
							updateScoring(9);
						}
					}
					else if(other.hitDistance < 466)
					{
						updateScoring(11);
					}
					else
					{
						updateScoring(12);
					}
				}
				else if(other.kind == 3)
				{
					if(other.hitDistance < 466)
					{
						updateScoring(13);
					}
					else
					{
						updateScoring(14);
					}
				}
				else
				{
					updateScoring(7);
				}
			}
			else
			{
				if(mode == 2)
				{
					onCarHit(other);
				}
				if(other.kind == 3)
				{
					updateScoring(18);
				}
				else if(other.kind == 1)
				{
					updateScoring(16);
				}
			}
		}
		else if(other.kind == 0 && mode == 2)
		{
			updateScoring(15);
		}
	}

	/**
	 * Each threshold (190, 345, 420, 500) acts once when crossed from below. prevNotoriety drops at
	 * once when notoriety falls, so a later rise crosses again. Backup is not called in the last 20
	 * segments from lap 3 on.
	 */
	public static final void updatePursuit(int dt)
	{
		if(GameCanvas.prevNotoriety > GameCanvas.notoriety)
		{
			GameCanvas.prevNotoriety = GameCanvas.notoriety;
		}
		if(GameCanvas.notoriety >= 190 && GameCanvas.notoriety < 345)
		{
			if(GameCanvas.prevNotoriety < 190)
			{
				Car.escalatePursuit();
			}
		}
		else if(GameCanvas.notoriety >= 345 && GameCanvas.notoriety < 420)
		{
			if(GameCanvas.prevNotoriety < 345)
			{
				Car.reinforcePursuit();
			}
		}
		else if(GameCanvas.notoriety >= 420 && GameCanvas.notoriety < 500)
		{
			// In the 420 band the first frame calls backup, and the timer then gathers 5000 ms
			// before the next call.
			if(GameCanvas.prevNotoriety > 420 && GameCanvas.highNotorietyTimer < 5000)
			{
				GameCanvas.highNotorietyTimer += dt;
			}
			else if(player.segment <= GameCanvas.segmentCount - 20 || GameCanvas.lapCount < 3)
			{
				Car.callBackup();
				GameCanvas.highNotorietyTimer = 0;
			}
		}
		else if(GameCanvas.notoriety >= 500)
		{
			// At 500, reinforcePursuit runs every frame and escalatePursuit runs after each 10000
			// ms without an active rival.
			if(rival.active)
			{
				GameCanvas.maxNotorietyTimer = 0;
			}
			else if(GameCanvas.maxNotorietyTimer >= 10000)
			{
				Car.escalatePursuit();
				GameCanvas.maxNotorietyTimer = 0;
			}
			else
			{
				GameCanvas.maxNotorietyTimer += dt;
			}
			Car.reinforcePursuit();
		}
		GameCanvas.prevNotoriety = GameCanvas.notoriety;
	}

	/**
	 * Little-endian signed 16 bits: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF gives −1, the
	 * absent marker in carData.
	 */
	public static final short readShort() throws Exception
	{
		return (short)((GameCanvas.pakStream.read() & 0xFF) | (GameCanvas.pakStream.read() & 0xFF) << 8);
	}

	/**
	 * Three bytes in big-endian order as RGB, with the alpha byte forced to 0xFF: 0x12 0x34 0x56
	 * gives 0xFF123456.
	 */
	public static final int readInt() throws Exception
	{
		return 0xFF000000 | (GameCanvas.pakStream.read() & 0xFF) << 16 | (GameCanvas.pakStream.read() & 0xFF) << 8 | (GameCanvas.pakStream.read() & 0xFF);
	}

	/**
	 * Reads the entry index of pakPath and closes the stream again; entries are read later through
	 * seekPakEntry, which reopens the file. Returns false when the resource cannot be read.
	 */
	public static final boolean openPak(final String pakPath)
	{
		GameCanvas.pakPath = pakPath;
		if(GameCanvas.pakSizeCount != -1)
		{
			closePak();
		}
		try
		{
			GameCanvas.pakStream = "".getClass().getResourceAsStream(pakPath);
			GameCanvas.pakEntryCount = readShort();
			GameCanvas.pakHeaderSize = 2 + (GameCanvas.pakEntryCount << 2);
			GameCanvas.pakOffsets = new int[GameCanvas.pakEntryCount];
			GameCanvas.pakSizes = new int[GameCanvas.pakEntryCount];
			for(int i = 0; i < GameCanvas.pakEntryCount; ++i)
			{
				// Offsets are little-endian 32-bit, and each size is the gap to the next offset.
				GameCanvas.pakOffsets[i] = ((GameCanvas.pakStream.read() & 0xFF) | (GameCanvas.pakStream.read() & 0xFF) << 8 | (GameCanvas.pakStream.read() & 0xFF) << 16 | (GameCanvas.pakStream.read() & 0xFF) << 24);
				if(i != 0)
				{
					GameCanvas.pakSizes[i - 1] = GameCanvas.pakOffsets[i] - GameCanvas.pakOffsets[i - 1];
				}
			}
			GameCanvas.pakStream.close();
			GameCanvas.pakStream = null;
			System.gc();
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Seeks to entry n, reads it fully (read may return fewer bytes than asked) and closes the
	 * stream. A failed read leaves the rest of the array zero.
	 */
	public static final byte[] readPakEntry(final int n)
	{
		byte[] array = null;
		seekPakEntry(n);
		try
		{
			array = new byte[GameCanvas.pakSizes[n]];
			for(int i = 0, read; i < array.length && (read = pakStream.read(array, i, array.length - i)) > 0; i += read) {}
		}
		catch(Exception ex) {}
		closePak();
		return array;
	}

	/**
	 * Reopens the resource and discards bytes in chunks of at most 1 KB up to the entry, counting
	 * what each read returns. Example: offset 2500 with a 10-byte header reads 1024, 1024, then 462.
	 */
	public static final void seekPakEntry(final int n)
	{
		int n2 = GameCanvas.pakOffsets[n] + GameCanvas.pakHeaderSize;
		final byte[] array = new byte[1024];
		try
		{
			GameCanvas.pakStream = "".getClass().getResourceAsStream(pakPath);
			for(int read; n2 > 0 && (read = GameCanvas.pakStream.read(array, 0, n2 > 1024 ? 1024 : n2)) > 0; n2 -= read) {}
			System.gc();
		}
		catch (Exception ex) {}
	}

	/**
	 * Closing a null stream throws and is ignored, so it can follow a failed open.
	 */
	public static final void closePak()
	{
		try
		{
			GameCanvas.pakStream.close();
			GameCanvas.pakStream = null;
		}
		catch (Exception ex) {}
		GameCanvas.pakSizeCount = -1;
		System.gc();
	}

	/**
	 * Mode 0 loads record 1 into the units flag, money and saveData, returning false if the store
	 * is empty or fails. Mode 1 writes them back, adding the record the first time and overwriting
	 * it afterwards.
	 */
	public static final boolean saveLoadRecords(final int n)
	{
		switch(n)
		{
		case 0:
			try
			{
				RecordStore recordStore;
				if((recordStore = RecordStore.openRecordStore("A2", true)).getNumRecords() >= 1)
				{
					GameCanvas.recordBytes = recordStore.getRecord(1);
					recordStore.closeRecordStore();
					GameCanvas.useMetric = (GameCanvas.recordBytes[0] != 0);
					// Money and each saveData int are stored as big-endian 4-byte values.
					GameCanvas.money = ((GameCanvas.recordBytes[4] & 0xFF) | (GameCanvas.recordBytes[3] & 0xFF) << 8 | (GameCanvas.recordBytes[2] & 0xFF) << 16 | (GameCanvas.recordBytes[1] & 0xFF) << 24);
					for(int i = 0; i < 28; ++i)
					{
						GameCanvas.saveData[i] = ((GameCanvas.recordBytes[5 + i * 4 + 3] & 0xFF) | (GameCanvas.recordBytes[5 + i * 4 + 2] & 0xFF) << 8 | (GameCanvas.recordBytes[5 + i * 4 + 1] & 0xFF) << 16 | (GameCanvas.recordBytes[5 + i * 4] & 0xFF) << 24);
					}
					break;
				}
				recordStore.closeRecordStore();
				return false;
			}
			catch (Exception ex)
			{
				return false;
			}

		case 1:
			try
			{
				final RecordStore recordStore = RecordStore.openRecordStore("A2", true);
				GameCanvas.recordBytes[0] = (byte)(GameCanvas.useMetric ? 1 : 0);
				GameCanvas.recordBytes[1] = (byte)(GameCanvas.money >>> 24);
				GameCanvas.recordBytes[2] = (byte)((GameCanvas.money >>> 16) & 0xFF);
				GameCanvas.recordBytes[3] = (byte)((GameCanvas.money >>> 8) & 0xFF);
				GameCanvas.recordBytes[4] = (byte)(GameCanvas.money & 0xFF);
				for(int i = 0; i < 28; ++i)
				{
					GameCanvas.recordBytes[5 + i * 4] = (byte)(GameCanvas.saveData[i] >>> 24);
					GameCanvas.recordBytes[5 + i * 4 + 1] = (byte)((GameCanvas.saveData[i] >>> 16) & 0xFF);
					GameCanvas.recordBytes[5 + i * 4 + 2] = (byte)((GameCanvas.saveData[i] >>> 8) & 0xFF);
					GameCanvas.recordBytes[5 + i * 4 + 3] = (byte)(GameCanvas.saveData[i] & 0xFF);
				}
				if(recordStore.getNumRecords() == 0)
					recordStore.addRecord(GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
				else
					recordStore.setRecord(1, GameCanvas.recordBytes, 0, GameCanvas.recordBytes.length);
				recordStore.closeRecordStore();
				break;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		System.gc();
		return true;
	}

	/**
	 * Draws step n3 of sequence n2; the step's frame is drawn with the step's flip bits XORed into
	 * the flags.
	 */
	public static final void drawSpriteParts(final short n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		final int n7 = (cacheAnimStart[n][n2] + n3) * 3;
		drawSpriteFrame(n, cacheAnimFrames[n][n7] & 0xFF, n4, n5, n6 ^ cacheAnimFrames[n][n7 + 2] & 0xF);
	}

	/**
	 * Draws every part of frame n2. cachePartCount holds the part count.
	 */
	public static final void drawSpriteFrame(final short n, final int n2, final int n3, final int n4, final int n5)
	{
		final byte b = cachePartCount[n][n2];
		for(int i = 0; i < b; ++i)
		{
			drawSpritePart(n, n2, i, n3, n4, n5);
		}
	}

	/**
	 * Draws one part of a frame at its offset, scaled by shrinkX and shrinkY and mirrored by the
	 * flip bits.
	 */
	public static final void drawSpritePart(final short n, final int n2, final int n3, final int n4, final int n5, final int n6)
	{
		final int n7 = (cacheFrameStart[n][n2] + n3 << 2);
		final int n8 = cacheParts[n][n7 + 3] & 0xFF;
		int n9 = 0;

		// in the car menu, optional parts are shown only when fitted
		if(carMenuMode)
		{
			// The chosen options of rows 1, 3 and 2 decide which optional parts show: row 1 allows
			// bit 8 on track 1 and bit 32 elsewhere, row 3 allows 0x40 and row 2 allows 0x80.
			if(GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 1] != 0)
			{
				n9 = 0 | ((GameCanvas.saveData[1] == 1) ? 8 : 32);
			}
			if(GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 3] != 0)
			{
				n9 |= 0x40;
			}
			if(GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 2] != 0)
			{
				n9 |= 0x80;
			}
			if((n8 & 0x40) != 0)
			{
				// Parts marked 0x40 or 0x80 use palette 4 or 7 plus the chosen option minus 1.
				paletteIndex = 4 + (GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 3] - 1);
			}
			if((n8 & 0x80) != 0)
			{
				paletteIndex = 7 + (GameCanvas.saveData[4 + GameCanvas.saveData[0] * 8 + 2] - 1);
			}
		}
		// A part with any optional bit (0xEC) is drawn only when one of its bits is allowed.
		// Outside the car menu none is, so such parts never show.
		if((n8 & 0xEC) != 0 && (n8 & n9) == 0)
		{
			return;
		}
		final byte b = cacheParts[n][n7];
		final int n10 = cacheWidth[n][b] & 0xFF;
		final int n11 = cacheHeight[n][b] & 0xFF;
		// Shrink keeps (3 − level)/3 of each side, e.g. 30 px gives 20 at level 1 and 10 at level
		// 2; a result of 0 falls back to full size.
		int n12 = n10 - n10 * shrinkX / 3;
		int n13 = n11 - n11 * shrinkY / 3;
		if(n12 == 0)
		{
			n12 = n10;
		}
		if(n13 == 0)
		{
			n13 = n11;
		}
		// Scale factors are 16.16. The y start shifts down by (h − h')·h'/h px, about 6.7 for 30 →
		// 20.
		final int n14 = (n13 << 16) / n11;
		final int n15 = (n12 << 16) / n10;
		final int n16 = n4 << 16;
		final int n17 = (n5 << 16) + (n11 - n13) * n14;
		int n18;
		// With a horizontal flip the part is mirrored around the anchor, so its right edge lands
		// at x − dx·scale.
		if((n6 & 0x1) != 0)
		{
			n18 = n16 - (cacheParts[n][n7 + 1] * n15 + cacheWidth[n][b] * n15);
		}
		else
		{
			n18 = n16 + cacheParts[n][n7 + 1] * n15;
		}
		int n19;
		if((n6 & 0x2) != 0)
		{
			n19 = n17 - (cacheParts[n][n7 + 2] * n14 + cacheHeight[n][b] * n14);
		}
		else
		{
			n19 = n17 + cacheParts[n][n7 + 2] * n14;
		}
		drawSpriteScaled(n, b, n18 >> 16, n19 >> 16, n6 ^ (n8 & 0x3), n12, n13);
	}

	/**
	 * Draws image n2 of sprite n at n6 × n7 px (0 or less means full size), decoding it on a cache
	 * miss. The cache entry depends only on shrinkY and paletteIndex, so callers must ask for the
	 * size that shrink level produces.
	 */
	public static final void drawSpriteScaled(final short n, final int n2, final int n3, final int n4, final int n5, int n6, int n7)
	{
		final int n8 = cacheWidth[n][n2] & 0xFF;
		final int n9 = cacheHeight[n][n2] & 0xFF;
		if(n6 <= 0)
		{
			n6 = n8;
		}
		if(n7 <= 0)
		{
			n7 = n9;
		}
		if(cacheIndex[n][n2 + shrinkY * cacheStride[n] * 10 + cacheStride[n] * paletteIndex] == -1 && decodeFrame(n, n2, n6, n7) == null)
		{
			return;
		}
		final short[] array = cacheData[cacheIndex[n][n2 + shrinkY * cacheStride[n] * 10 + cacheStride[n] * paletteIndex]];
		// Draws with transparency in ARGB4444 (format 4444), using the scaled width as scanlength
		// and the flip bits through transformTable.
		drawDirect.drawPixels(array, true, 0, n6, n3, n4, n6, n7, GameCanvas.transformTable[n5 & 0x7], 4444);
	}

	// decodes and scales one frame into the pixel cache, evicting old frames when full
	private static short[] decodeFrame(final short n, final int n2, int width, int height)
	{
		// The palette comes from cachePalettes[n][paletteIndex].
		final short[] array = cachePalettes[n][paletteIndex];
		final int width2 = cacheWidth[n][n2] & 0xFF;
		final int height2 = cacheHeight[n][n2] & 0xFF;
		if(width == 0)
		{
			width = width2;
		}
		if(height == 0)
		{
			height = height2;
		}
		// Each entry is budgeted at the source image's size plus 7 shorts.
		final int n3 = width2 * height2 + 7;
		// Evicts the oldest entries until the new one fits within 12288 shorts and fewer than 100
		// entries, clearing each evicted frame's cacheIndex cell.
		while(cacheCount > 0 && (cacheMemory + n3 > 12288 || cacheCount == 100))
		{
			final int n4;
			final int n5 = (n4 = cacheKeys[cacheHead]) >> 24 & 0xFF;
			final int n6 = n4 >> 16 & 0xFF;
			final int n7 = n4 >> 8 & 0xFF;
			final int n9 = n4 & 0xFF;
			final int n10 = (cacheWidth[n9][n5] & 0xFF) * (cacheHeight[n9][n5] & 0xFF) + 7;
			cacheMemory -= n10;
			cacheIndex[n9][n5 + n6 * cacheStride[n9] * 10 + cacheStride[n9] * n7] = -1;
			cacheData[cacheHead] = null;
			cacheHead = (cacheHead + 1) % 100;
			--cacheCount;
		}
		final int n11 = (cacheHead + cacheCount) % 100;
		++cacheCount;
		// Sprite 26, palette 0, shrink 1 and frame 3 pack as 26 + 65536 + 3·16777216.
		cacheKeys[n11] = n + (paletteIndex << 8) + (shrinkY << 16) + (n2 << 24);
		cacheIndex[n][n2 + shrinkY * cacheStride[n] * 10 + cacheStride[n] * paletteIndex] = (byte)n11;
		cacheData[n11] = new short[n3];
		cacheMemory += n3;
		final short[] array2 = cacheData[n11];
		int n12 = 0;
		int n14 = 0;
		int n13 = 0;
		// Steps are 16.16 source pixels per output pixel. n17 falls by 1.0 per source pixel, and
		// an output pixel is written each time it reaches 0, so 30 → 20 writes two of every three.
		final int n15 = (width2 << 16) / width;
		final int n16 = (height2 << 16) / height;
		int n17 = n15;
		int fracY = 0;
		// Run-length data: a byte above 127 repeats the palette colour of the next byte (byte −
		// 128) times, so 0x83 0x05 gives 3 pixels of palette[5]; a smaller byte is one pixel's
		// palette index.
		if(cacheType[n] == 10225)
		{
			final byte[] array3 = cachePixels[n];
			int n18 = (cachePixelOffset[n][n2] & 0xFFFF);
			final int n19 = width2 * height2;
			while(n12 < n19)
			{
				final int value;
				if((value = (array3[n18++] & 0xFF)) > 127)
				{
					final short n20 = array[array3[n18++] & 0xFF];
					for(int i = value - 128; i > 0; --i)
					{
						++n12;
						// At the start of each source row the previous output row is padded to a
						// multiple of width, and whole source rows to skip are added to n17 as
						// width2 pixels each. With 30 → 20 rows, fracY gains 0.5 per row, so one
						// source row in three is skipped.
						if(n13 == 0 && (n12 - 1) % width2 == 0)
						{
							n13 = 1;
							final int n21 = fracY + (n16 - 65536);
							n17 += (n21 >> 16 << 16) * width2;
							fracY = n21 - (n21 >> 16 << 16);
							while(n14 % width != 0)
							{
								array2[n14++] = (short)n20;
							}
						}
						if((n17 -= 65536) <= 0)
						{
							array2[n14++] = (short)n20;
							n17 += n15;
							n13 = 0;
						}
					}
				}
				else
				{
					++n12;
					if(n13 == 0 && (n12 - 1) % width2 == 0)
					{
						n13 = 1;
						final int n22 = fracY + (n16 - 65536);
						n17 += (n22 >> 16 << 16) * width2;
						fracY = n22 - (n22 >> 16 << 16);
						while(n14 % width != 0)
						{
							array2[n14++] = array[value];
						}
					}
					if((n17 -= 65536) <= 0)
					{
						array2[n14++] = array[value];
						n17 += n15;
						n13 = 0;
					}
				}
			}
		}
		else
		{
			// Packed data: 2 or 4 bits per palette index, high bits first within each byte.
			final byte[] array4 = cachePixels[n];
			int n18 = (cachePixelOffset[n][n2] & 0xFFFF);
			final int n19 = width2 * height2;
			int bits = 0;
			int mask = 0;
			switch(cacheType[n])
			{
			case 1024:
				bits = 2;
				mask = 3;
				break;
			case 5632:
				bits = 4;
				mask = 15;
				break;
			}
			int shift = 8 - bits;
			while(n12 < n19)
			{
				++n12;
				if(n13 == 0 && (n12 - 1) % width2 == 0)
				{
					n13 = 1;
					final int n23 = fracY + (n16 - 65536);
					n17 += (n23 >> 16 << 16) * width2;
					fracY = n23 - (n23 >> 16 << 16);
					while(n14 % width != 0)
					{
						// Row padding uses palette entry 0 here.
						array2[n14++] = array[0];
					}
				}
				if((n17 -= 65536) <= 0)
				{
					array2[n14++] = array[array4[n18] >> shift & mask];
					n17 += n15;
					n13 = 0;
				}
				if(shift == 0)
				{
					++n18;
					shift = 8 - bits;
					continue;
				}
				shift -= bits;
			}
		}
		return array2;
	}

	/**
	 * Parses a SPRITE1 entry into cache index n. Counts and 16-bit values are little-endian, in
	 * this order: images with width and height bytes, parts, frames, animation steps, sequences,
	 * palettes, the pixel encoding, then each image's length-prefixed pixels.
	 */
	public static final void loadSpriteData(final short n, final byte[] array)
	{
		int n2 = 0;
		++n2;
		final int n3 = array[0] & 0xFF;
		++n2;
		final short n5 = (short)(n3 + ((array[1] & 0xFF) << 8));
		cacheStride[n] = n5;
		if(n5 > 0)
		{
			cacheWidth[n] = new byte[n5];
			cacheHeight[n] = new byte[n5];
			// 30 cells per image for 10 palettes × 3 shrink levels, all -1 (not decoded).
			cacheIndex[n] = new byte[n5 * 10 * 3];
			for(int i = 0; i < n5 * 10 * 3; ++i)
			{
				cacheIndex[n][i] = -1;
			}
			for(int i = 0; i < n5; ++i)
			{
				cacheWidth[n][i] = (byte)(array[n2++] & 0xFF);
				cacheHeight[n][i] = (byte)(array[n2++] & 0xFF);
			}
		}
		final int n6;
		if((n6 = (array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8)) > 0)
		{
			final int length = n6 << 2;
			cacheParts[n] = new byte[length];
			System.arraycopy(array, n2, cacheParts[n], 0, length);
			n2 += length;
		}
		final int n7;
		if((n7 = (array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8)) > 0)
		{
			cachePartCount[n] = new byte[n7];
			cacheFrameStart[n] = new short[n7];
			System.arraycopy(array, n2, cachePartCount[n], 0, n7);
			n2 += n7;
			for(int i = 0; i < n7; ++i)
			{
				cacheFrameStart[n][i] = (short)((array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8));
			}
		}
		final int n8;
		if((n8 = (array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8)) > 0)
		{
			final int length = n8 * 3;
			cacheAnimFrames[n] = new byte[length];
			System.arraycopy(array, n2, cacheAnimFrames[n], 0, length);
			n2 += length;
		}
		final int n9;
		if((n9 = (array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8)) > 0)
		{
			cacheAnimLength[n] = new byte[n9];
			cacheAnimStart[n] = new short[n9];
			System.arraycopy(array, n2, cacheAnimLength[n], 0, n9);
			n2 += n9;
			for(int i = 0; i < n9; ++i)
			{
				cacheAnimStart[n][i] = (short)((array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8));
			}
		}
		paletteCounts[n] = (array[n2++] & 0xFF);
		final int n10 = array[n2++] & 0xFF;
		// Always 10 palette slots, matching the cacheIndex layout, of which paletteCounts[n] are
		// filled.
		cachePalettes[n] = new short[10][];
		for(int i = 0; i < paletteCounts[n]; ++i)
		{
			cachePalettes[n][i] = new short[n10];
			for(int j = 0; j < n10; ++j)
			{
				cachePalettes[n][i][j] = (short)((array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8));
			}
		}
		cacheType[n] = (short)((array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8));
		// Two passes over the pixel blocks: the first sums their lengths into offsets to size one
		// array, and the second copies each block in.
		if(n5 > 0)
		{
			cachePixelOffset[n] = new short[n5];
			int n11 = 0;
			int pos = n2;
			for(int k = 0; k < n5; ++k)
			{
				final int n12 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
				cachePixelOffset[n][k] = (short)n11;
				pos += n12;
				n11 += n12;
			}
			cachePixels[n] = new byte[n11];
			for(int k = 0; k < n5; ++k)
			{
				final int n13 = (array[n2++] & 0xFF) + ((array[n2++] & 0xFF) << 8);
				System.arraycopy(array, n2, cachePixels[n], cachePixelOffset[n][k] & 0xFFFF, n13);
				n2 += n13;
			}
		}
	}

	/**
	 * The middle byte of a sequence step, used as its duration in stepFrame calls.
	 */
	public static final int getFrameDuration(final short n, final int n2, final int n3)
	{
		return cacheAnimFrames[n][(cacheAnimStart[n][n2] + n3) * 3 + 1] & 0xFF;
	}

	/**
	 * Draws s with a fixed advance table and the Graphics anchor bits 1 HCENTER, 2 VCENTER, 8
	 * RIGHT and 32 BOTTOM. For any of those it first calls itself in measuring mode to get
	 * textMaxW and textMaxH, then shifts the start point.
	 */
	public static final void drawText(final String s, int n, int n2, final int n3)
	{
		// The start row is 4 px above y.
		n2 -= 4;
		if((n3 & 0x2B) != 0)
		{
			GameCanvas.measureOnly = true;
			// y −100 puts every row above 0, so the measuring pass skips drawChar.
			drawText(s, 0, -100, 0);
			if((n3 & 0x8) != 0)
			{
				n -= GameCanvas.textMaxW;
			}
			else if((n3 & 0x1) != 0)
			{
				n -= GameCanvas.textMaxW >> 1;
			}
			if((n3 & 0x20) != 0)
			{
				n2 -= GameCanvas.textMaxH;
			}
			else if((n3 & 0x2) != 0)
			{
				n2 -= GameCanvas.textMaxH >> 1;
			}
			GameCanvas.measureOnly = false;
		}
		if(GameCanvas.measureOnly)
		{
			GameCanvas.textMaxW = 0;
			GameCanvas.textMaxH = 15;
		}
		int n4 = n;
		int n5 = n2;
		final int n6 = GameCanvas.textStart >= 0 ? GameCanvas.textStart : 0;
		final int n7 = GameCanvas.textEnd >= 0 ? GameCanvas.textEnd : s.length();
		for(int i = n6; i < n7; ++i)
		{
			final char char1;
			if((char1 = s.charAt(i)) > ' ')
			{
				if(!GameCanvas.measureOnly)
				{
					graphics.setFont(GameCanvas.bigFont);
				}
				if(n5 >= 0)
				{
					// Characters from '"' to 'y', and '.', are drawn 2 px lower.
					if(char1 > '!' && char1 < 'z' || char1 == '.')
					{
						graphics.drawChar(char1, n4, n5 + 2, 0);
					}
					else
					{
						graphics.drawChar(char1, n4, n5, 0);
					}
				}
				// Advance per character: '.' 3, digits 1 to 8 7, narrow letters 5, M A W 8, m 9,
				// other characters up to 'y' 7, and characters from 'z' up, including non-Latin
				// glyphs, 12.
				if(char1 == '.')
				{
					n4 += 3;
				}
				else if(char1 > '0' && char1 < '9')
				{
					n4 += 7;
				}
				else if(char1 == '/' || char1 == ' ')
				{
					n4 += 5;
				}
				else if(char1 == 'i' || char1 == 'l' || char1 == 'f' || char1 == 't')
				{
					n4 += 5;
				}
				else if(char1 == 'I' || char1 == 'L' || char1 == 'F' || char1 == 'E' || char1 == 'J')
				{
					n4 += 5;
				}
				else if(char1 == 'M' || char1 == 'A' || char1 == 'W')
				{
					n4 += 8;
				}
				else if(char1 == 'm')
				{
					n4 += 9;
				}
				else if(char1 > '!' && char1 < 'z')
				{
					n4 += 7;
				}
				else
				{
					n4 += 12;
				}
			}
			else if(char1 == ' ')
			{
				n4 += 6;
			}
			else if(char1 == '\n')
			{
				// A newline adds 30 to the measured height and starts a new row 15 px lower.
				if(GameCanvas.measureOnly)
				{
					if(n4 > GameCanvas.textMaxW)
					{
						GameCanvas.textMaxW = n4;
					}
					GameCanvas.textMaxH += 30;
				}
				n4 = n;
				n5 += 15;
			}
		}
		if(GameCanvas.measureOnly)
		{
			if(n4 > GameCanvas.textMaxW)
			{
				GameCanvas.textMaxW = n4;
			}
			// 14 is taken off any nonzero width, e.g. Mm measures 8 + 9 − 14 = 3.
			if(GameCanvas.textMaxW > 0)
			{
				GameCanvas.textMaxW -= 14;
			}
		}
	}

	/**
	 * Draws s line by line, 13 px apart, by limiting drawText to each line through textStart and
	 * textEnd; at most 100 lines.
	 */
	public static final void drawMultiline(final String s, final int n, int n2, final int n3)
	{
		int n4 = 0;
		final int length = s.length();
		final int[] array = new int[100];
		for(int i = 0; i < length; i++)
		{
			if(s.charAt(i) == '\n')
			{
				array[n4++] = i;
			}
		}
		array[n4++] = length;
		// Bottom anchoring lifts the block by 13 px per extra line, and vertical centring by half
		// that; drawText's own anchoring then applies to each line.
		if((n3 & 0x20) != 0)
		{
			n2 -= 13 * (n4 - 1);
		}
		else if((n3 & 0x2) != 0)
		{
			n2 -= 13 * (n4 - 1) >> 1;
		}

		for(int i = 0; i < n4; i++)
		{
			GameCanvas.textStart = ((i > 0) ? (array[i - 1] + 1) : 0);
			GameCanvas.textEnd = array[i];
			drawText(s, n, n2 + i * 13, n3);
		}

		GameCanvas.textStart = -1;
		GameCanvas.textEnd = -1;
	}

	/**
	 * Projects the 8 road segments ahead of the camera. Each is a 1024-unit step (sinTable values
	 * >> 5) turned by the accumulated curve and tilted by its height. Its ends are projected with
	 * 128·65536/z to screen x about centre 64 and to rows below cameraHeight, and its road width
	 * is turned into a stripe index.
	 */
	public static final void updateRoadLines()
	{
		int n = GameCanvas.segmentIndex;
		// Direction angle in sinTable steps: 512 plus the share of the current curve still ahead.
		// Index 512 + angle gives the sideways step and the angle itself the forward step.
		int n2 = GameCanvas.segmentCurve[n] * (1024 - GameCanvas.segmentFrac) / 1024 + 512;
		int n3 = GameCanvas.segmentHeight[n] - GameCanvas.roadHeight;
		int n4 = -playerOffsetX;
		int n5 = -GameCanvas.segmentFrac;
		int n6 = -horizonY;
		visibleSegments = 0;
		for(int i = 0; i < 8; i++)
		{
			drawCount[i] = 0;
			final int n7 = GameCanvas.sinTable[512 + n2 & 0x7FF] >> 5;
			final int n8 = GameCanvas.sinTable[n2 & 0x7FF] * GameCanvas.sinTable[512 + n3 & 0x7FF] >> 15 >> 5;
			final int n9 = GameCanvas.sinTable[n3 & 0x7FF] >> 5;
			int n10 = n5;
			final int n11 = n5 + n8;
			int n12 = n4;
			final int n13 = n4 + n7;
			int n14 = n6;
			final int n15 = n6 + n9;
			// Only segments whose far end lies beyond the near plane at 300 are projected; a near
			// end closer than that is moved along the segment to 300.
			if(n11 >= 300)
			{
				if(n10 < 300)
				{
					n12 += n7 * (300 - n5) / n8;
					n14 += n9 * (300 - n5) / n8;
					n10 = 300;
				}
				int n16 = 1;
				if((GameCanvas.segmentFlags[n] & 0x10) != 0)
				{
					n16 = 2;
				}
				// 8388608 / z is 128/z in 16.16: at z 1024, x 512 lands at 64 + 64 = 128.
				final int n17 = 8388608 / n10;
				// & 0xFFFFFFFE rounds rows down to even values.
				GameCanvas.bandY1[i] = cameraHeight - (n14 * n17 >> 16) & 0xFFFFFFFE;
				GameCanvas.bandX1[i] = 64 + (n12 * n17 >> 16);
				// (projected width − 20) × 7943/65536 inverts the stripe widths 20 + 8.25·i: 350
				// px gives 330 × 0.1212 = 39.99, so stripe 39. Flag 0x10 halves the width first.
				GameCanvas.bandSize1[i] = ((2 * (GameCanvas.roadHalfWidth / n16) * n17 - 1310720 >> 16) * 7943 >> 16);
				final int n18 = 8388608 / n11;
				GameCanvas.bandY2[i] = cameraHeight - (n15 * n18 >> 16) & 0xFFFFFFFE;
				GameCanvas.bandX2[i] = 64 + (n13 * n18 >> 16);
				GameCanvas.bandSize2[i] = ((2 * (GameCanvas.roadHalfWidth / n16) * n18 - 1310720 >> 16) * 7943 >> 16);
			}
			// Near-end data is stored for every segment, projected or not, for the scenery passes.
			GameCanvas.objSegment[i] = n;
			GameCanvas.objX[i] = n4;
			GameCanvas.objDist[i] = n5;
			GameCanvas.objY[i] = n6;
			GameCanvas.objW[i] = n7;
			GameCanvas.objDw[i] = n8;
			GameCanvas.objH[i] = n9;
			visibleSegments++;
			n++;
			if(n >= GameCanvas.segmentCount)
			{
				n = 0;
			}
			n4 += n7;
			n5 += n8;
			n6 += n9;
			n2 += GameCanvas.segmentCurve[n];
			n3 = GameCanvas.segmentHeight[n] - GameCanvas.roadHeight;
		}
		// Closes a gap between the first two bands.
		if(GameCanvas.bandY2[0] < GameCanvas.bandY1[1])
		{
			GameCanvas.bandY2[0] = GameCanvas.bandY1[1];
		}
	}

	/**
	 * Paints each projected band row by row from its near row up to its far row, interpolating
	 * centre x and stripe index and copying the matching pre-scaled stripe centred on the road.
	 */
	public static final void drawRoadFill()
	{
		roadBottomY = 103;
		graphics.setColor(16711680);
		for(int i = 0; i < 8; i++)
		{
			int x1 = GameCanvas.bandX1[i];
			int x2 = GameCanvas.bandX2[i];
			int y1 = GameCanvas.bandY1[i];
			int y2 = GameCanvas.bandY2[i];
			int s1 = GameCanvas.bandSize1[i];
			int s2 = GameCanvas.bandSize2[i];
			// Only bands fully between rows 20 and 103 are painted; y1 ≥ y2 keeps the divisor y2 −
			// y1 − 1 at −1 or less.
			if(y1 >= 20 && y2 <= 103 && y1 >= y2)
			{
				int row = y1;
				if(y1 < y2)
				{
					continue;
				}
				final int n3 = (x2 - x1 << 16) / (y2 - y1 - 1);
				final int n4 = (s2 - s1 << 16) / (y2 - y1 - 1);
				int posX = (x1 << 16) + (row - y1) * n3;
				int posS = (s1 << 16) + (row - y1) * n4;
				while(row >= y2)
				{
					if(posS >> 16 >= 0 && posS >> 16 < 40)
					{
						int idx;
						// Stripe idx spans roadWidthTable[idx−1] to roadWidthTable[idx] in
						// roadStripe.
						final short start = (idx = posS >> 16) > 0 ? GameCanvas.roadWidthTable[idx - 1] : (short) 0;
						final int width = (idx > 0 ? GameCanvas.roadWidthTable[idx] - GameCanvas.roadWidthTable[idx - 1] : (int)GameCanvas.roadWidthTable[idx]) / 1;
						final int left = (posX >> 16) - width / 2;
						// Copies width pixels of one stripe as a single row, with transparency.
						drawDirect.drawPixels(roadStripe, true, start, start + width, left, row, width, 1, 0, 4444);
					}
					row--;
					posX -= n3;
					posS -= n4;
				}
				roadBottomY = row + 1;
			}
		}
	}

	/**
	 * Advances every car by n ms in a fixed order, then places the camera cameraDistance behind
	 * the player, ranks the player among the racers, and updates road height, horizon and heading
	 * for the renderer.
	 */
	public static final void updateFrame(final int n)
	{
		for(int i = 0; i < GameCanvas.laneCount; ++i)
		{
			if(GameCanvas.laneTimers[i] > 0)
			{
				laneTimers[i] -= n;
			}
		}
		for(int i = 0; i < trafficCars.length; ++i)
		{
			trafficCars[i].moveForward(n);
		}
		player.drive(n);
		for(int i = 0; i < GameCanvas.opponents.length; ++i)
		{
			opponents[i].think(n);
		}
		if(!paused)
		{
			rival.pursue(n);
			cop.blockRoad(n);
		}
		boolean b = false;
		// While player.state is 9, the other cars' simulate, meet and updateEffects steps are skipped.
		if(player.state == 9)
		{
			b = true;
		}
		if(!b)
		{
			for(int i = 0; i < pickups.length; ++i)
			{
				if(pickups[i].active)
				{
					pickups[i].meet(player, n);
				}
			}
			for(int i = 0; i < opponents.length; ++i)
			{
				if(opponents[i].active)
				{
					if(opponents[i].healthLeft() > 0)
					{
						opponents[i].simulate(n);
					}
					if(opponents[i].healthLeft() > 0)
					{
						opponents[i].meet(player, n);
					}
					opponents[i].updateEffects(n);
				}
			}
			for(int i = 0; i < GameCanvas.trafficCars.length; ++i)
			{
				if(GameCanvas.trafficCars[i].active)
				{
					GameCanvas.trafficCars[i].meet(player, n);
					GameCanvas.trafficCars[i].updateEffects(n);
				}
			}
			if(GameCanvas.rival.active)
			{
				if(GameCanvas.rival.healthLeft() > 0)
				{
					GameCanvas.rival.simulate(n);
				}
				if(GameCanvas.rival.healthLeft() > 0)
				{
					GameCanvas.rival.meet(player, n);
				}
				GameCanvas.rival.updateEffects(n);
			}
		}
		if(!paused)
		{
			GameCanvas.bonusCar.updateBonus(n);
			GameCanvas.player.simulate(n);
			GameCanvas.player.updateEffects(n);
		}
		cameraHeight = 44;
		cameraDistance = 640;
		GameCanvas.prevSegmentIndex = GameCanvas.segmentIndex;
		GameCanvas.prevSegmentFrac = GameCanvas.segmentFrac;
		GameCanvas.segmentIndex = player.segment;
		GameCanvas.segmentFrac = player.segmentFrac - GameCanvas.cameraDistance;
		// Stepping back across a segment boundary borrows 1024 from the previous segment, wrapping
		// to the last segment.
		if(GameCanvas.segmentFrac < 0)
		{
			GameCanvas.segmentFrac += 1024;
			GameCanvas.segmentIndex--;
			if(GameCanvas.segmentIndex < 0)
			{
				GameCanvas.segmentIndex += GameCanvas.segmentCount;
			}
		}
		// Ranking while the race runs: racer rows with rowData[4] > 0 are numbered in order into
		// rowData[6], except rows marked -2, which are only counted.
		if(GameCanvas.lapCount <= 3)
		{
			int n1 = 0;
			int n2 = 0;
			int n3 = 0;
			for(int i = 0; i < GameCanvas.rowCount; ++i)
			{
				if(Car.rowData[i][4] > 0)
				{
					n2++;
					if(Car.rowData[i][6] == -2)
					{
						n3++;
					}
					else
					{
						Car.rowData[i][6] = n1;
						n1++;
					}
				}
				else
				{
					Car.rowData[i][6] = -1;
				}
			}
			GameCanvas.finishPlace = -1;
			// Each active opponent with a negative lapProgress gives up one place, and the player
			// takes the best such place.
			for(int i = 0; i < 2; ++i)
			{
				if(GameCanvas.opponents[i].active && GameCanvas.opponents[i].rowIndex >= 0 && GameCanvas.opponents[i].healthLeft() > 0 && GameCanvas.opponents[i].lapProgress() < 0)
				{
					final int n5 = Car.rowData[opponents[i].rowIndex][6];
					if(GameCanvas.finishPlace == -1 || GameCanvas.finishPlace > n5)
					{
						GameCanvas.finishPlace = (byte)n5;
					}
					Car.rowData[opponents[i].rowIndex][6]++;
				}
			}
			// Otherwise the player comes just behind the last-ranked opponent, or behind all
			// ranked racers when no opponent is ranked, and first when no row is ranked.
			if(GameCanvas.finishPlace == -1)
			{
				int j;
				for(j = 0; j < GameCanvas.rowCount && (Car.rowData[j][6] < 0 || Car.rowData[j][4] <= 0); ++j) {}
				if(j == GameCanvas.rowCount)
				{
					GameCanvas.finishPlace = 0;
				}
				else
				{
					int n7 = -1;
					for(int k = 0; k < 2; ++k)
					{
						int n5;
						if(GameCanvas.opponents[k].active && GameCanvas.opponents[k].rowIndex >= 0 && GameCanvas.opponents[k].healthLeft() > 0 && (n5 = Car.rowData[opponents[k].rowIndex][6]) > n7)
						{
							n7 = n5;
						}
					}
					if(n7 == -1)
					{
						GameCanvas.finishPlace = (byte)(n2 - n3);
					}
					else
					{
						GameCanvas.finishPlace = (byte)(n7 + 1);
					}
				}
			}
			if(!GameCanvas.rival.active && (n2 <= 0 || GameCanvas.finishPlace == 0))
			{
				GameCanvas.bonusAllowed = true;
			}
		}
		GameCanvas.playerOffsetX = GameCanvas.player.offsetX;
		int index;
		if((index = GameCanvas.segmentIndex - 1) < 0)
		{
			index += GameCanvas.segmentCount;
		}
		final int n8;
		GameCanvas.roadHeight = (n8 = GameCanvas.segmentHeight[GameCanvas.segmentIndex] - GameCanvas.segmentHeight[index]) * GameCanvas.segmentFrac / 1000 + GameCanvas.segmentHeight[index];
		// roadHeight·pi/360 is an angle of roadHeight/2 degrees in 16.16. << 7 >> 16 scales its sine
		// to ±128 px. speed/2560 adds a shift while countdownTimer ≥ 0.
		GameCanvas.horizonScreenY = 15 + (sinFixed(GameCanvas.roadHeight * GameCanvas.pi / 360) << 7 >> 16) + ((GameCanvas.countdownTimer >= 0) ? (player.speed / 2560) : 0);
		int n2;
		// Heading turns by each curve over the distance travelled on it; crossing a boundary
		// splits the move between the old and the new segment.
		if(GameCanvas.prevSegmentIndex == GameCanvas.segmentIndex)
		{
			final byte curve;
			n2 = (curve = GameCanvas.segmentCurve[GameCanvas.prevSegmentIndex]) * (GameCanvas.segmentFrac - GameCanvas.prevSegmentFrac) / 1000 << 4;
			GameCanvas.cameraYaw -= n2;
		}
		else
		{
			byte curve;
			n2 = (curve = GameCanvas.segmentCurve[GameCanvas.prevSegmentIndex]) * (1000 - GameCanvas.prevSegmentFrac) / 1000 << 4;
			GameCanvas.cameraYaw -= n2;
			n2 = (curve = GameCanvas.segmentCurve[GameCanvas.segmentIndex]) * GameCanvas.segmentFrac / 1000 << 4;
			GameCanvas.cameraYaw -= n2;
		}
		// Wrapped into 0..5760; skyOffset maps one full turn to one 128-px width of the sky image.
		while(GameCanvas.cameraYaw < 0)
		{
			GameCanvas.cameraYaw += 5760;
		}
		while(GameCanvas.cameraYaw > 5760)
		{
			GameCanvas.cameraYaw -= 5760;
		}
		GameCanvas.skyOffset = 128 * GameCanvas.cameraYaw / 5760;
		while(GameCanvas.skyOffset < 0)
		{
			GameCanvas.skyOffset += 128;
		}
		while(GameCanvas.skyOffset > 128)
		{
			GameCanvas.skyOffset -= 128;
		}
	}

	/**
	 * For fence (4096) and tunnel (4097) segments farther than 500, projects the road edges and
	 * the fenceDepth height into objMode and the edge arrays; other segments keep mode 0.
	 */
	public static final void updateObjects()
	{
		for(int i = GameCanvas.visibleSegments - 1; i >= 0; --i)
		{
			GameCanvas.objMode[i] = 0;
			final int n = GameCanvas.objSegment[i];
			final short spriteOffset;
			if((spriteOffset = GameCanvas.segmentSprite[n]) == 4096 || spriteOffset == 4097)
			{
				int n2 = GameCanvas.roadHalfWidth * -1 + GameCanvas.objX[i];
				int n3 = GameCanvas.roadHalfWidth + GameCanvas.objX[i];
				int n4 = 0 + GameCanvas.objY[i];
				int n5 = GameCanvas.fenceDepth + GameCanvas.objY[i];
				int n6;
				if((n6 = GameCanvas.objDist[i]) > 500)
				{
					GameCanvas.objMode[i] = (spriteOffset & 0x1) + 1;
					final int n7 = 8388608 / n6;
					GameCanvas.objLeftX[i] = 64 + (n2 * n7 >> 16);
					GameCanvas.objRightX[i] = 64 + (n3 * n7 >> 16);
					GameCanvas.objTopY[i] = GameCanvas.cameraHeight - (n4 * n7 >> 16);
					GameCanvas.objBottomY[i] = GameCanvas.cameraHeight - (n5 * n7 >> 16);
				}
			}
		}
	}

	/**
	 * Draws scenery and cars from the farthest projected segment to the nearest, inside the
	 * viewport rows 20 to 102: start line, shape-set commands, walls, tunnels and fences, the
	 * segment's queued cars, then its roadside sprite.
	 */
	public static final void drawObjects()
	{
		graphics.setClip(0, 20, 128, 83);
		for(int i = visibleSegments - 1; i >= 0; i--)
		{
			final int n;
			int n2;
			// Segment 0 carries the start line, drawn as 2 rows of 8 squares in alternating
			// colours between heights 500 and 800.
			if((n = objSegment[i]) == 0 && (n2 = objDist[i]) > 500)
			{
				// start line checker pattern
				final int n3 = (GameCanvas.roadHalfWidth * -1 + GameCanvas.objX[i]);
				final int n4 = (GameCanvas.roadHalfWidth + GameCanvas.objX[i]);
				final int n5 = (500 + GameCanvas.objY[i]);
				final int n6 = (800 + GameCanvas.objY[i]);
				final int n7 = 8388608 / n2;
				final int n8 = 64 + (n3 * n7 >> 16);
				final int n9 = 64 + (n4 * n7 >> 16);
				final int n10 = GameCanvas.cameraHeight - (n5 * n7 >> 16);
				final int n11 = GameCanvas.cameraHeight - (n6 * n7 >> 16);
				for(int j = 0; j < 2; j++)
				{
					int n12 = j & 0x1;
					for(int k = 0; k < 8; k++)
					{
						if(n12 == 0)
						{
							graphics.setColor(0);
						}
						else
						{
							graphics.setColor(16777215);
						}
						graphics.fillRect(((n9 - n8) * k >> 3) + n8, ((n10 - n11) * j >> 1) + n11, n9 - n8 >> 3, n10 - n11 >> 1);
						n12 = (n12 + 1 & 0x1);
					}
				}
			}
			short n13;
			// Shape sets are drawn for 0x5000 segments, and set 0 on odd fence or tunnel segments,
			// for projected segments 1 to 14.
			if(((n13 = GameCanvas.segmentSprite[n]) & 0xF000) == 20480 || (GameCanvas.objMode[i] & 0x3) != 0 && (GameCanvas.objSegment[i] & 0x1) == 1)
			{
				if(i != 0 && i < 15)
				{
					final int n14 = n13 & 0x800;
					int n15 = n13 & 0x7FF;
					if((GameCanvas.objMode[i] & 0x3) != 0)
					{
						n15 = 0;
					}
					final int dist = GameCanvas.objDist[i];
					int n16 = 0;
					if(dist > 500)
					{
						for(int l = 0; l < GameCanvas.shapeCounts[n15]; l++)
						{
							short[] array;
							// Command 0 sets the colour from its three bytes as R, G, B.
							if((array = GameCanvas.trackPieces[n15][l])[0] == 0)
							{
								n16 = array[3] + (array[2] << 8) + (array[1] << 16);
							}
							else if(array[0] == 1)
							{
								int n17;
								int n18;
								// Mirrored segments (0x800) flip the rectangle to the other side
								// of the centre.
								if(n14 != 0)
								{
									n17 = -array[1] - array[3] + GameCanvas.objX[i];
									n18 = -array[1] + GameCanvas.objX[i];
								}
								else
								{
									n17 = array[1] + GameCanvas.objX[i];
									n18 = array[1] + array[3] + GameCanvas.objX[i];
								}
								final int n19 = array[2] + GameCanvas.objY[i];
								final int n20 = array[2] + array[4] + GameCanvas.objY[i];
								if(GameCanvas.objDist[i] != 0)
								{
									final int n21 = 8388608 / GameCanvas.objDist[i];
									final int n22 = 64 + (n17 * n21 >> 16);
									final int n23 = 64 + (n18 * n21 >> 16);
									final int n24 = GameCanvas.cameraHeight - (n19 * n21 >> 16);
									final int n25 = GameCanvas.cameraHeight - (n20 * n21 >> 16);
									graphics.setColor(n16);
									graphics.fillRect(n22, n25, n23 - n22, n24 - n25);
								}
							}
							else if(array[0] == 3)
							{
								int seg1 = i;
								int seg2 = i;
								int n26 = array[2];
								int n27 = array[4];
								// high bit selects the next segment as anchor
								if((n26 & 0x8000) != 0)
								{
									seg1 = i + 1;
									// Adding 32768 strips the flag from the sign-extended short:
									// 0x8064 reads as −32668 and becomes 100.
									n26 -= -32768;
								}
								if((n27 & 0x8000) != 0)
								{
									seg2 = i + 1;
									n27 -= -32768;
								}
								int n28;
								int n29;
								if(n14 != 0)
								{
									n28 = -array[1] + GameCanvas.objX[seg1];
									n29 = -array[3] + GameCanvas.objX[seg2];
								}
								else
								{
									n28 = array[1] + GameCanvas.objX[seg1];
									n29 = array[3] + GameCanvas.objX[seg2];
								}
								if(GameCanvas.objDist[seg1] != 0 && GameCanvas.objDist[seg2] != 0)
								{
									final int n30 = 8388608 / GameCanvas.objDist[seg1];
									final int n31 = 8388608 / GameCanvas.objDist[seg2];
									final int n32 = 64 + (n28 * n30 >> 16);
									final int n33 = 64 + (n29 * n31 >> 16);
									final int n34 = GameCanvas.cameraHeight - ((n26 + GameCanvas.objY[seg1]) * n30 >> 16);
									final int n35 = GameCanvas.cameraHeight - ((n27 + GameCanvas.objY[seg2]) * n31 >> 16);
									graphics.setColor(n16);
									graphics.drawLine(n32, n34, n33, n35);
								}
							}
							else if(array[0] == 4)
							{
								int n36 = array[1];
								final short n37 = array[2];
								if(n14 != 0)
								{
									// Mirroring swaps the two side bits.
									n36 = (n36 & 0x1) << 1 | (n36 & 0x2) >> 1;
								}
								if(GameCanvas.objDist[i] != 0 && GameCanvas.objDist[i + 1] != 0)
								{
									final int n38 = 8388608 / GameCanvas.objDist[i];
									final int n39 = 8388608 / GameCanvas.objDist[i + 1];
									final int n40 = GameCanvas.cameraHeight - (GameCanvas.objY[i] * n38 >> 16);
									final int n41 = GameCanvas.cameraHeight - (GameCanvas.objY[i + 1] * n39 >> 16);
									graphics.setColor(n16);
									// Bit 1 fills the right side from the edge line between this
									// segment and the next out to the screen edge; bit 2 does the
									// same on the left.
									if((n36 & 0x1) != 0)
									{
										final int n42 = 64 + ((n37 + GameCanvas.objX[i]) * n38 >> 16);
										final int n43 = 64 + ((n37 + GameCanvas.objX[i + 1]) * n39 >> 16);
										int n44;
										int n45;
										if(n42 > n43)
										{
											n44 = n42;
											n45 = n41;
										}
										else
										{
											n44 = n43;
											n45 = n40;
										}
										drawDirect.fillTriangle(n43, n41, n44, n45, n42, n40, n16 | 0xFF000000);
										graphics.fillRect(n44, n41, 128 - n44, n40 - n41);
									}
									if((n36 & 0x2) != 0)
									{
										final int n42 = 64 + ((-n37 + GameCanvas.objX[i]) * n38 >> 16);
										final int n43 = 64 + ((-n37 + GameCanvas.objX[i + 1]) * n39 >> 16);
										int n44;
										int n45;
										if(n42 < n43)
										{
											n44 = n42;
											n45 = n41;
										}
										else
										{
											n44 = n43;
											n45 = n40;
										}
										drawDirect.fillTriangle(n43, n41, n44, n45, n42, n40, n16 | 0xFF000000);
										graphics.fillRect(0, n41, n44 - 0, n40 - n41);
									}
								}
							}
						}
					}
				}
			}
			final int j = objSegment[i];
			final short n46;
			if(((n46 = segmentSprite[j]) & 0xF000) == 8192)
			{
				// Walls start wallOffset outside the road edge and extend wallWidths outward, on
				// the left when mirrored.
				final int n47 = n46 & 0x800;
				final int n48 = n46 & 0x7FF;
				int n49 = GameCanvas.roadHalfWidth + GameCanvas.wallOffset;
				int n50 = GameCanvas.wallWidths[n48];
				if(n47 != 0)
				{
					n49 *= -1;
					n50 *= -1;
				}
				final int n51 = n49 + GameCanvas.objX[i];
				final int n52 = n49 + n50 + GameCanvas.objX[i];
				final int n53 = 0 + GameCanvas.objY[i];
				final int n54 = GameCanvas.wallHeights[n48] + GameCanvas.objY[i];
				final int n55;
				if((n55 = GameCanvas.objDist[i]) > 500)
				{
					final int n56 = 8388608 / n55;
					final int n57 = 64 + (n51 * n56 >> 16);
					final int n58 = 64 + (n52 * n56 >> 16);
					final int n59 = GameCanvas.cameraHeight - (n53 * n56 >> 16);
					final int n60 = GameCanvas.cameraHeight - (n54 * n56 >> 16);
					final int wallColor = GameCanvas.wallColors[n48];
					graphics.setColor(wallColor);
					if(n57 <= n58)
					{
						graphics.fillRect(n57, n60, n58 - n57, n59 - n60);
					}
					else
					{
						graphics.fillRect(n58, n60, n57 - n58, n59 - n60);
					}
				}
			}
			else if((GameCanvas.objMode[i] & 0x3) == 2)
			{
				final int n47 = objLeftX[i];
				final int n48 = objRightX[i];
				final int n2b = objTopY[i];
				final int n3b = objBottomY[i];
				int sideColor;
				int roofColor;
				// Tunnel colours alternate by segment parity.
				if((GameCanvas.objSegment[i] & 0x1) == 0)
				{
					sideColor = tunnelWallEven;
					roofColor = tunnelRoofEven;
				}
				else
				{
					sideColor = tunnelWallOdd;
					roofColor = tunnelRoofOdd;
				}
				graphics.setColor(sideColor);
				// When the nearer segment is also fence or tunnel, walls and roof fill the gap
				// between the two outlines; otherwise they reach the screen edges and the top of
				// the viewport.
				if(i > 0 && GameCanvas.objMode[i - 1] != 0)
				{
					final int n49 = GameCanvas.objLeftX[i - 1];
					final int n50 = GameCanvas.objRightX[i - 1];
					final int n51 = GameCanvas.objBottomY[i - 1];
					graphics.fillRect(n49, n51, n47 - n49, n2b - n51);
					graphics.fillRect(n48, n51, n50 - n48, n2b - n51);
					graphics.setColor(roofColor);
					graphics.fillRect(n47, n51, n48 - n47, n3b - n51);
				}
				else
				{
					if(n47 >= 0)
					{
						graphics.fillRect(0, 20, n47, n2b - 20);
					}
					if(n48 < 128)
					{
						graphics.fillRect(n48, 20, 128 - n48, n2b - 20);
					}
					if(n3b > 20)
					{
						graphics.setColor(roofColor);
						graphics.fillRect(n47, 20, n48 - n47, n3b - 20);
					}
				}
			}
			else if((GameCanvas.objMode[i] & 0x3) == 1)
			{
				final int n52 = GameCanvas.objLeftX[i];
				final int n53 = GameCanvas.objRightX[i];
				final int n54 = GameCanvas.objTopY[i];
				final int n55 = GameCanvas.objBottomY[i];
				// Post width is fenceWidth per mille of the projected road width, and post height
				// is fenceHeight/fenceDepth of the outline.
				final int n58 = (n53 - n52) * GameCanvas.fenceWidth / 1000;
				final int n59 = (n54 - n55) * GameCanvas.fenceHeight / GameCanvas.fenceDepth;
				final int n62 = n52 - n58;
				final int n65 = n53 + n58;
				final int n68 = n54 - n59;
				final int n71 = GameCanvas.fenceColor;
				graphics.setColor(n71);
				graphics.fillRect(n62, n68, n52 - n62, n54 - n68);
				graphics.fillRect(n53, n68, n65 - n53, n54 - n68);
				graphics.fillRect(n52, n68, n53 - n52, n55 - n68);
			}
			if(drawCount[i] > 0)
			{
				// Cars beyond projected segment 12 are not drawn.
				if(i > 12)
				{
					continue;
				}
				graphics.setClip(0, 20, 128, 83);
				for(int n73 = 0; n73 < drawCount[i]; n73++)
				{
					// Queue codes: 0 the player; kinds 1, 2 and 4 with the array index in the top
					// bits; 3 rival, 5 cop, 6 bonus car.
					short n74;
					if((n74 = drawQueue[i][n73]) == 0)
					{
						player.drawBody(i);
					}
					else if((n74 & 0xFFF) == 2)
					{
						trafficCars[n74 >> 12].drawSprite(i);
					}
					else if((n74 & 0xFFF) == 1)
					{
						opponents[n74 >> 12].drawSprite(i);
					}
					else if(n74 == 3)
					{
						rival.drawSprite(i);
					}
					else if(n74 == 5)
					{
						cop.drawSprite(i);
					}
					else if((n74 & 0xFFF) == 4)
					{
						pickups[n74 >> 12].drawSprite(i);
					}
					else if(n74 == 6)
					{
						bonusCar.drawSprite(i);
					}
				}
			}
			// Roadside pieces (0x3000) within the first 12 projected segments; a type with the
			// high bit set is hidden.
			if((n46 & 0xF000) == 12288 && i < 12)
			{
				final int n75 = n46 & 0x7FF;
				final short n76 = GameCanvas.pieceOffset[n75];
				final int n77;
				if(((n77 = (GameCanvas.pieceType[n75] & 0xFF)) & 0x80) == 0)
				{
					final int n78 = n76 + GameCanvas.objX[i];
					int n79 = 0;
					// Types other than 1 are pushed 512 units further back.
					if(n77 != 1)
					{
						n79 = 512;
					}
					final int n80 = GameCanvas.objDist[i] + n79;
					final int n81 = GameCanvas.objY[i] + GameCanvas.spriteLift[n77];
					if(n80 > 500)
					{
						// Perspective divide: screen x is 64 + x·128/z and width
						// spriteWidth·128/z, which drawScaled turns into a shrink level.
						final int n82 = 64 + n78 * 128 / n80;
						final int n83 = GameCanvas.cameraHeight - n81 * 128 / n80;
						final int n84 = GameCanvas.spriteWidth[n77] * 128 / n80;
						drawScaled(13 + n77, n82, n83, n84, 0);
						// On track 1, type 1 is also drawn mirrored on the opposite side.
						if(n77 == 1 && GameCanvas.saveData[1] == 1)
						{
							int n85;
							drawScaled(13 + n77, 64 + ((n85 = -n76) + GameCanvas.objX[i]) * 128 / n80, n83, n84, 1);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs one frame: updates timing, then dispatches on gameState. States 0 (after its boot
	 * work), 1 (after the splash) and 2 break out of the switch into the loading sequence at its
	 * end.
	 */
	public static final void drawFrame()
	{
		prevTickTime = lastTickTime;
		lastTickTime = System.currentTimeMillis();
		frameDelta = (int) (lastTickTime - prevTickTime);
		elapsedTotal += (long) frameDelta;
		menuTimer++;
		switch(gameState)
		{
		// Boot: loads the records, SPRITE1 entry 5 into cache index 8 (freed when loading ends),
		// keyMap and infoTable, then falls through to the splash.
		case 0:
			saveLoadRecords(0);
			gameState = 1;
			waitTimer = 0;
			saveData[2] = -1;
			loadSprite(5, 8);
			openPak("/SPRITE1.pak");
			keyMap = readPakEntry(19);
			infoTable = readPakEntry(20);
			closePak();
			pauseRequested = false;
			// falls through to the splash screens
		case 1:
		{
			// Splash: frames 1 to 6 show the first image, 7 to 14 the second, 15 to 17 the third,
			// and from 18 on (or when an image fails to load) the loading sequence starts.
			loadingFrames++;
			try
			{
				if(loadingFrames < 7)
				{
					final Image image = Image.createImage("/net.png");
					graphics.drawImage(image, 5, 10, 0);
					graphics.setColor(16711680);
					graphics.setFont(smallFont);
					graphics.drawString("\u79fb\u52a8\u4e92\u8fde \u65e0\u9650\u53ef\u80fd", 15, 100, 0);
					return;
				}
				if(loadingFrames < 15)
				{
					final Image image = Image.createImage("/sina.png");
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 128, 128);
					graphics.drawImage(image, 0, 0, 0);
					graphics.setColor(16711680);
					graphics.setFont(smallFont);
					graphics.drawString("\u661f\u6cb3\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c", 15, 102, 0);
					return;
				}
				if(loadingFrames >= 18)
				{
					System.gc();
					break;
				}
				final Image image = Image.createImage("/gameloft.png");
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.drawImage(image, 20, 60, 0);
				return;
			}
			catch (Exception ex)
			{
				break;
			}
		}
		case 2:
			break;

		// Menus: input is handled first, so navigation can set menuTimer to 1 and repaint in the
		// same frame.
		case 4:
			handleMenuInput();
			if(menuDirty && menuTimer == 10)
			{
				menuDirty = false;
			}
			if(menuTimer == 1)
			{
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				if(backdrop != null)
				{
					graphics.drawImage(backdrop, 0, 0, 0);
				}
				else
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 128);
				}
				graphics.setColor(16777215);
				graphics.drawString("\u72c2\u91ce\u98da\u8f66II", 30, 4, 0);
				graphics.setColor(15658734);
				drawText(getString(currentMenuItems[currentMenuItems.length - 2]), 4, 134, 36);
				drawText(getString(currentMenuItems[currentMenuItems.length - 1]), 113, 134, 40);
				// Vertical centre for drawMenu: 72, or 60 for the pause menu 13; −1 skips
				// drawMenu.
				int n8 = 64 + 6 * (menuId == 13 ? -1 : 1) + 2;
				switch(menuId)
				{
				// Menus 4, 5, 6, 8 and 9 show the money, in black and then offset in grey.
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
					graphics.setColor(0);
					graphics.drawString(getString(33) + "$" + money, 126, 112, 40);
					graphics.drawString(getString(33) + "$" + money, 126, 112, 40);
					drawSpriteScaled((short) 16, 15, 0, 114, 0, 0, 0);
					graphics.setColor(7829367);
					graphics.drawString(getString(33) + "$" + money, 127, 113, 40);
					drawSpriteScaled((short) 16, 15, 0, 114, 0, 0, 0);
					break;
				default:
					break;
				}
				switch(menuId)
				{
				// Track menu: the highlighted track's sky frame at shrink 1 with its strings, the
				// last one chosen from 65 or 68 onward by useMetric.
				case 5:
					n8 = 57;
					shrinkY = 1;
					drawSpriteFrame((short) 22, menuIndex - 1, 0, -3, 0);
					shrinkY = 0;
					drawSpriteScaled((short) 16, 15, 0, 0, 0, 0, 0);
					drawSpriteScaled((short) 16, 15, 0, 32, 0, 0, 0);
					drawSpriteScaled((short) 16, 15, 0, 86, 0, 0, 0);
					drawSpriteScaled((short) 16, 15, 0, 100, 0, 0, 0);
					graphics.setColor(0);
					drawText(getString(59 + (menuIndex - 1)) + getString(62 + (menuIndex - 1)), 115, 14, 10);
					graphics.setColor(16776960);
					drawText(getString(59 + (menuIndex - 1)) + getString(62 + (menuIndex - 1)), 114, 13, 10);
					graphics.setColor(65535);
					drawText(getString(71), 1, 91, 20);
					drawText(getString(16 + infoTable[19 + (menuIndex - 1)]), 39, 91, 24);
					drawText(getString(72), 54, 91, 20);
					drawText(getString((useMetric ? 65 : 68) + (menuIndex - 1)), 115, 91, 24);
					break;

				case 6:
				case 7:
				case 8:
				case 9:
				case 14:
				{
					carMenuMode = true;
					n8 = -1;
					// Menu 6 shows the car on its current row; the other car menus show the chosen
					// car.
					final int carIndex = menuId == 6 ? menuRow : saveData[0];
					int selectorX = 60;
					int selectorY = 40;
					int n12 = 0;
					int n13 = 0;
					int locked = 0;
					// A car priced above money is locked, which replaces every stat text with
					// string 32.
					if(currentMenuItems.length > carIndex + 1)
					{
						locked = (currentMenuItems[carIndex + 1] >> 16) * 1000 > money ? 1 : 0;
					}
					// Stats texts are built once per selection. The input handlers null
					// statTexts[0] to rebuild them.
					if(statTexts[0] == null)
					{
						// Rebuilding also stores the highlighted option into the current part
						// row's save slot.
						if(menuId == 8 || menuId == 9)
						{
							saveData[4 + saveData[0] * 8 + 0 + menuRow] = (byte) (menuIndex - 1);
						}
						int powerBonus = 0;
						int torqueBonus = 0;
						int accelBonus = 0;
						int weightBonus = 0;
						// Sums the chosen options of rows 1 to 7 into percentages: kind 0 adds
						// power and takes half its amount from acceleration, 1 adds top speed and
						// power, 2 adds weight and half to acceleration, and 3 takes weight and
						// half from acceleration.
						for(int i = 1; i < 8; i++)
						{
							final int part = saveData[4 + saveData[0] * 8 + 0 + i];
							final int value;
							if((value = carData[saveData[0]][i * 4 + 1 + part][2]) != 0)
							{
								final int kind = (value & 0xE000) >> 13;
								final int amount = value & ~0xE000;
								if(kind == 0)
								{
									accelBonus -= amount / 2;
									torqueBonus += amount;
								}
								else if(kind == 1)
								{
									powerBonus += amount;
									torqueBonus += amount;
								}
								else if(kind == 2)
								{
									weightBonus += amount;
									accelBonus += amount / 2;
								}
								else if(kind == 3)
								{
									weightBonus -= amount;
									accelBonus -= amount / 2;
								}
							}
						}
						// For example, base 200 with powerBonus 10 gives 220. When useMetric is
						// false it becomes 220 × 0.62139 = 136.
						int topSpeed = carData[carIndex][0][0] + carData[carIndex][0][0] * powerBonus / 100;
						final int horsePower = carData[carIndex][0][3] + carData[carIndex][0][3] * torqueBonus / 100;
						final int acceleration = carData[carIndex][0][4] + carData[carIndex][0][4] * accelBonus / 100;
						final int weight = carData[carIndex][0][5] + carData[carIndex][0][5] * weightBonus / 100;
						if(!useMetric)
						{
							topSpeed = topSpeed * 62139 / 100000;
						}
						statTexts[0] = locked != 0 ? getString(32) : new String(topSpeed + getString(useMetric ? 14 : 15));
						statTexts[1] = locked != 0 ? getString(32) : new String(getString(driveLabels[carData[carIndex][0][2]]) + carData[carIndex][0][1] + " " + horsePower + " HP");
						statTexts[2] = locked != 0 ? getString(32) : new String(weight + " KG");
						// Acceleration in tenths: 45 shows as 4,5 S.
						statTexts[3] = locked != 0 ? getString(32) : new String(acceleration / 10 + "," + acceleration % 10 + " S");
					}
					switch(menuId)
					{
					case 6:
					case 7:
					case 14:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						graphics.setColor(15658734);
						drawText(getString(currentMenuItems[currentMenuItems.length - 2]), 4, 134, 36);
						drawText(getString(currentMenuItems[currentMenuItems.length - 1]), 113, 134, 40);
						graphics.setColor(7829367);
						graphics.fillRect(0, 0, 128, 36);
						drawSpriteScaled((short) 16, 15, 0, 19, 0, 0, 0);
						drawSpriteScaled((short) 16, 15, 0, 36, 0, 0, 0);
						drawSpriteScaled((short) 16, 15, 0, 56, 0, 0, 0);
						drawSpriteScaled((short) 16, 15, 0, 99, 0, 0, 0);
						if(menuId == 6)
						{
							selectorX = 45;
							setAnimSeq(4, 0);
							playFrame(4, 10, 40);
							setAnimSeq(4, 1);
							playFrame(4, 80, 40);
							// Colour swatches only for an affordable car: one box per colour up to
							// the first absent entry, with the selected one outlined in white.
							if((currentMenuItems[carIndex + 1] >> 16) * 1000 <= money)
							{
								saveData[4 + saveData[0] * 8 + 0] = (byte) (menuIndex - 1);
								int colors;
								for(colors = 0; colors < 4 && carData[saveData[0]][1 + colors][0] != -1; colors++) {}
								for(int i = 0; i < colors; i++)
								{
									graphics.setColor(carData[carIndex][33][i]);
									graphics.fillRect(90, 23 + 8 * i, 26, 6);
									if(i == menuIndex - 1)
									{
										graphics.setColor(16777215);
									}
									else
									{
										graphics.setColor(0);
									}
									graphics.drawRect(90, 23 + 8 * i, 25, 5);
								}
							}
						}
						else if(menuId == 7)
						{
							n8 = 112;
						}
						else
						{
							n8 = 104;
						}
						// Results screen: place strings, the total, and one statistics row chosen
						// by menuRow.
						if(menuId == 14)
						{
							graphics.setColor(16777113);
							graphics.drawString("\u6bd4\u8d5b\u7ed3\u679c", 39, 41, 0);
							if(finishPlace > 2)
							{
								graphics.setColor(0);
								drawText("\u5931\u8d25\u4e86\uff01", 24, 26, 17);
								graphics.setColor(16777215);
								drawText("\u5931\u8d25\u4e86\uff01", 23, 25, 17);
								graphics.setColor(0);
								drawText(getString(133 + statCounters[22]), 79, 26, 17);
								graphics.setColor(16777215);
								drawText(getString(133 + statCounters[22]), 78, 25, 17);
							}
							else
							{
								graphics.setColor(0);
								drawText(getString(118), 20, 9, 17);
								graphics.setColor(16777215);
								drawText(getString(118), 19, 8, 17);
								graphics.setColor(0);
								drawText(getString(119) + "" + getString(133 + statCounters[22]), 75, 9, 17);
								graphics.setColor(16777215);
								drawText(getString(119) + "" + getString(133 + statCounters[22]), 74, 8, 17);
							}
							drawSpriteScaled((short) 16, 15, 0, 114, 0, 0, 0);
							graphics.setColor(0);
							drawText(getString(121) + "$" + statCounters[23], 65, 106, 17);
							graphics.setColor(11184810);
							drawText(getString(121) + "$" + statCounters[23], 64, 105, 17);
							slotSprite[11] = 16;
							setAnimSeq(11, 0);
							playFrame(11, 9, 67);
							setAnimSeq(11, 1);
							playFrame(11, 119, 67);
							String s1 = getString(122 + menuRow);
							// Row 10 is the place bonus and has no count.
							if(menuRow * 2 != 20)
							{
								s1 = s1 + " X " + statCounters[menuRow * 2] + ":";
							}
							graphics.setColor(0);
							drawMultiline(s1, 60, 73, 3);
							drawText(" $" + statCounters[menuRow * 2 + 1], 65, 83, 17);
							graphics.setColor(16776960);
							drawMultiline(s1, 59, 72, 3);
							drawText(" $" + statCounters[menuRow * 2 + 1], 64, 82, 17);
							break;
						}
						for(int i = 0; i < 3; i++)
						{
							graphics.setColor(0);
							drawText(getString(44 + i), 4, 70 + 14 * i, 6);
							drawText(statTexts[i], 66, 70 + 14 * i, 6);
							graphics.setColor(12303291);
							drawText(getString(44 + i), 3, 69 + 14 * i, 6);
							drawText(statTexts[i], 65, 69 + 14 * i, 6);
						}
						break;

					case 8:
					case 9:
					{
						graphics.setColor(0);
						graphics.fillRect(0, 0, 128, 128);
						graphics.setColor(15658734);
						drawText(getString(currentMenuItems[currentMenuItems.length - 2]), 4, 134, 36);
						drawText(getString(currentMenuItems[currentMenuItems.length - 1]), 113, 134, 40);
						graphics.setColor(7829367);
						graphics.fillRect(0, 0, 128, 36);
						drawSpriteScaled((short) 16, 15, 0, 0, 0, 0, 0);
						setAnimSeq(4, 0);
						playFrame(4, 74, 31);
						setAnimSeq(4, 1);
						playFrame(4, 84, 31);
						// Bytes 2·row and 2·row+1 of infoTable pick the two stats the row shows.
						// Label 47 becomes 48 when useMetric is false.
						final byte statA = infoTable[menuRow << 1];
						final byte statB = infoTable[(menuRow << 1) + 1];
						selectorX = 31;
						selectorY = 23;
						// Eight part-row icons in a strip, drawn with palette 1 when a row has no
						// options, with the current row highlighted.
						for(int i = 0; i < 8; i++)
						{
							slotPalette[4] = 0;
							if(carData[saveData[0]][i * 4 + 1 + 0][0] == -1)
							{
								slotPalette[4] = 1;
							}
							if(i == menuRow)
							{
								graphics.setColor(7829367);
								graphics.fillRect(6 + i * 16 - 8, 37, 16, 12);
							}
							setAnimSeq(4, 4 + i);
							playFrame(4, 6 + i * 16, 43);
						}
						slotPalette[4] = 0;
						drawSpriteScaled((short) 16, 15, 0, 36, 0, 0, 0);
						drawSpriteScaled((short) 16, 15, 0, 50, 0, 0, 0);
						drawSpriteScaled((short) 16, 15, 0, 100, 0, 0, 0);
						graphics.setColor(0);
						drawText(getString(51 + menuRow), 101, 35, 3);
						graphics.setColor(16776960);
						drawText(getString(51 + menuRow), 100, 34, 3);
						graphics.setColor(16095010);
						graphics.setColor(16776960);
						graphics.drawLine(5, 53, 5, 53);
						graphics.drawLine(5, 63, 5, 63);
						graphics.drawLine(4, 54, 6, 54);
						graphics.drawLine(4, 62, 6, 62);
						graphics.drawLine(3, 55, 7, 55);
						graphics.drawLine(3, 61, 7, 61);
						graphics.setColor(16711680);
						graphics.drawLine(2, 56, 8, 56);
						graphics.drawLine(2, 60, 8, 60);
						graphics.drawLine(2, 56, 5, 52);
						graphics.drawLine(8, 56, 5, 52);
						graphics.drawLine(2, 60, 5, 63);
						graphics.drawLine(8, 60, 5, 63);
						int partName;
						// Lists the current row's options. An unaffordable one covers the price
						// area with the backdrop and its price, and the highlighted one names the
						// option.
						for(int i = 0; i < 4 && (partName = carData[saveData[0]][menuRow * 4 + 1 + i][0]) != -1; i++)
						{
							if(1000 * carData[saveData[0]][menuRow * 4 + 1 + i][1] > money)
							{
								graphics.setClip(64, 57, 64, 25);
								if(backdrop != null)
								{
									graphics.drawImage(backdrop, 0, 0, 0);
								}
								graphics.setClip(0, 0, 128, 128);
								graphics.setColor(0);
								graphics.fillRect(64, 65, 64, 20);
								graphics.setColor(12303291);
								drawText(getString(30) + "\n" + "$" + 1000 * carData[saveData[0]][menuRow * 4 + 1 + i][1], 113, 56, 24);
								graphics.setColor(16095010);
							}
							if(i == menuIndex - 1)
							{
								graphics.setColor(12303291);
								drawText(getString(partName), 15, 56, 20);
								graphics.setColor(16095010);
							}
						}
						// Row 7 shows a description string instead of stats.
						if(menuRow == 7)
						{
							graphics.setColor(12303291);
							drawMultiline(getString(99 + (menuIndex - 1)), 89, 98, 3);
							graphics.setColor(16095010);
							break;
						}
						int labelA;
						if((labelA = 44 + statA) == 47 && !useMetric)
						{
							labelA++;
						}
						int labelB;
						if((labelB = 44 + statB) == 47 && !useMetric)
						{
							labelB++;
						}
						graphics.setColor(12303291);
						drawText(getString(labelA), 5, 68, 20);
						drawText(getString(labelB), 5, 91, 20);
						drawText(statTexts[0 + statA], 5, 78, 20);
						drawText(statTexts[0 + statB], 68, 91, 20);
						break;
					}
					default:
						break;
					}
					// The car is drawn with the chosen colour's palette.
					slotPalette[0 + carIndex] = (byte) saveData[4 + saveData[0] * 8 + 0];
					paletteIndex = slotPalette[0 + carIndex];
					drawSelector(carIndex, selectorX, selectorY);
					if(menuId == 14)
					{
						drawSpriteParts((short) (11 + carIndex), 1, 0, 0, 9, 0);
					}
					if(locked != 0)
					{
						graphics.setColor(0);
						drawText(getString(31), selectorX - 4, selectorY + 5, 3);
						graphics.setColor(12303291);
						drawText(getString(31), selectorX - 5, selectorY + 4, 3);
					}
					if(menuId != 14)
					{
						if(currentMenuItems.length > carIndex + 1 && (currentMenuItems[carIndex + 1] >> 16) * 1000 > money)
						{
							graphics.setColor(0);
							drawText(getString(30) + "$" + (currentMenuItems[carIndex + 1] >> 16) * 1000, 65, 17, 3);
							graphics.setColor(16777215);
							drawText(getString(30) + "$" + (currentMenuItems[carIndex + 1] >> 16) * 1000, 64, 16, 3);
						}
						else
						{
							graphics.setColor(0);
							drawMultiline(getString(41 + carIndex), 44, 17, 6);
							graphics.setColor(16777215);
							drawMultiline(getString(41 + carIndex), 43, 16, 6);
						}
						drawSpriteParts((short) (11 + carIndex), 1, 0, 0, 9, 0);
					}
					break;
				}
				// Reads TEXT.pak entry 1 just for this page and puts entry 0 back so other strings
				// resolve; the menu pops itself once the last page has passed.
				case 11:
				{
					if(textOffset >= pageCount)
					{
						popState();
						break;
					}
					openPak("/TEXT.pak");
					textBytes = readPakEntry(1);
					graphics.setColor(7829367);
					drawMultiline(getString(pageBase + textOffset % pageCount), 58, 74, 3);
					textBytes = readPakEntry(0);
					break;
				}
				default:
					break;
				}
				if(n8 != -1)
				{
					drawMenu(n8);
					return;
				}
			}
			return;

		case 5:
		{
			unloadCarMenu();
			int i8;
			// Picks the car among the leading cars whose price (high half × 1000, as the menus
			// show it) passes the money test. randomInRange(0, 0, -1) returns 0. Car 3 has 2
			// colours, the others 4.
			for(i8 = 0; i8 < 3 && money >= (menuTable[6][i8 + 1] >> 16) * 1000; i8++) {}
			saveData[0] = randomInRange(0, i8, -1);
			int i9;
			for(i9 = 0; i9 < 3 && money >= (menuTable[5][i9 + 1] >> 16) * 1000; i9++) {}
			saveData[1] = randomInRange(0, i9, -1);
			saveData[4 + saveData[0] * 8 + 0] = randomInRange(0, saveData[0] != 3 ? 4 : 2, -1);
			tipIndex = randomInRange(0, 5, -1);
			drawLoading(0, 4);
			gameState = 6;
			return;
		}
		case 6:
			// The rival's colour is drawn from those other than the player's.
			rivalColor = randomInRange(0, saveData[0] != 3 ? 4 : 2, saveData[4 + saveData[0] * 8 + 0]);
			// Frees all sprites except 16 (menus and HUD) and 22 (sky frames), which the rest of
			// this state uses.
			for(int i = 0; i < 27; i++)
			{
				if(i != 16 && i != 22)
				{
					unloadSprite(i);
				}
			}
			pointsEarned = 0;
			pointsShown = -1;
			finishPlace = 8;
			placeShown = -1;
			speedShown = -1;
			scoreShown = -1;
			timeOnRoad = 0L;
			backdrop = null;
			System.gc();
			loadTrack(saveData[1]);
			// pre-render the sky into the off-screen buffer
			drawDirect = skyBufferDirect;
			drawSpriteFrame((short) 22, trackInfo[0], 0, 0, 0);
			// paintDirect is restored, and sprite 22 is no longer needed.
			drawDirect = paintDirect;
			unloadSprite(22);
			System.gc();
			// Projection buffers: 20 entries per array, and 8 for the fence and tunnel edges.
			objSegment = new int[20];
			objX = new int[20];
			objDist = new int[20];
			objY = new int[20];
			objW = new int[20];
			objDw = new int[20];
			objH = new int[20];
			drawCount = new short[20];
			drawQueue = new short[20][10];
			drawDepth = new int[20][10];
			bandX1 = new int[20];
			bandY1 = new int[20];
			bandSize1 = new int[20];
			bandY2 = new int[20];
			bandX2 = new int[20];
			bandSize2 = new int[20];
			objMode = new int[8];
			objLeftX = new int[8];
			objRightX = new int[8];
			objTopY = new int[8];
			objBottomY = new int[8];
			loadRoadsideSprites();
			// The camera starts at segment 0, 360 units in.
			cameraYaw = 0;
			roadHeight = 0;
			segmentIndex = 0;
			segmentFrac = 360;
			playerOffsetX = 0;
			prevSegmentIndex = segmentIndex;
			prevSegmentFrac = segmentFrac;
			skyOffset = 0;
			horizonScreenY = 58;
			cameraHeight = 116;
			lastTickTime = System.currentTimeMillis();
			elapsedTotal = 0L;
			System.gc();
			bonusAllowed = true;
			spawnCursor = 0;
			drawLoading(1, 4);
			gameState = 7;
			return;

		case 7:
		{
			// Creates the cars and loads their sprites into fixed cache indices: the player car at
			// 2 + car, then 7, 25, 24, 23 and 6.
			player = new Car(0, 4);
			allocSlot(player.animSlots[0]);
			// Only the player's car loads its upgrades.
			loadCar(0 + saveData[0], player, true);
			loadSprite(13 + saveData[0], 2 + saveData[0]);
			slotSprite[player.animSlots[0]] = (short) (2 + saveData[0]);
			allocSlot(player.animSlots[1]);
			loadSprite(2, 7);
			slotSprite[player.animSlots[1]] = 7;
			allocSlot(10);
			slotSprite[10] = 7;
			bonusCar = new Car(6, 1);
			allocSlot(bonusCar.animSlots[0]);
			loadSprite(8, 25);
			slotSprite[bonusCar.animSlots[0]] = 25;
			cop = new Car(5, 1);
			allocSlot(cop.animSlots[0]);
			loadSprite(4, 24);
			slotSprite[cop.animSlots[0]] = 24;
			rival = new Car(3, 1);
			allocSlot(rival.animSlots[0]);
			// The rival uses car entry 4, traffic entry 3, and opponents the player's own car
			// entry, all without upgrades.
			loadCar(4, rival, false);
			loadSprite(3, 23);
			slotSprite[rival.animSlots[0]] = 23;
			trafficCars = new Car[1];
			for(int i = 0; i < 1; i++)
			{
				trafficCars[i] = new Car(2, 0);
				loadCar(3, trafficCars[i], false);
			}
			loadSprite(16, 6);
			slotSprite[7] = 6;
			opponents = new Car[2];
			for(int i = 0; i < 2; i++)
			{
				opponents[i] = new Car(1, 0);
				loadCar(saveData[0], opponents[i], false);
			}
			allocSlot(9);
			// Slot 9 draws the player's car sprite too.
			slotSprite[9] = slotSprite[player.animSlots[0]];
			pickups = new Car[3];
			for(int i = 0; i < 3; i++)
			{
				pickups[i] = new Car(4, 1);
			}
			drawLoading(2, 4);
			gameState = 8;
			return;
		}
		case 8:
		{
			allocSlot(11);
			// Cache 0 and 1 get SPRITE1 entries 6 and 7; slots 6 and 8 share cache 0.
			loadSprite(6, 0);
			slotSprite[6] = 0;
			slotSprite[8] = slotSprite[6];
			loadSprite(7, 1);
			allocSlot(12);
			slotSprite[12] = 1;
			// The road texture (entry 1) is decoded once into a full-size row and freed after the
			// stripes are built.
			loadSprite(1, 26);
			roadSpriteWidth = cacheWidth[26][0] & 0xFF;
			roadSprite = decodeFrame((short) 26, 0, 0, 0);
			final int doubleWidth = roadSpriteWidth << 1;
			System.gc();
			// build road stripes of increasing width, mirrored around the sprite edge
			roadStripe = new short[7220];
			short offset = 0;
			final short[] row = new short[350];
			for(int i = 0; i < 40; i++)
			{
				// Stripe widths run from 20 to 341 px (i = 39).
				final int stripeWidth = 20 + 330 * i / 40;
				// Source steps cover twice the texture width, and the second half reads mirrored:
				// with a 16-px texture, source 16 maps to 15 and 31 to 0.
				final int step = (doubleWidth << 16) / stripeWidth;
				for(int j = 0; j < 1; j++)
				{
					for(int k = 0; k < stripeWidth; k++)
					{
						int src;
						if((src = k * step >> 16) >= roadSpriteWidth)
						{
							src = 2 * roadSpriteWidth - src - 1;
						}
						row[j * stripeWidth + k] = roadSprite[(j + 0) * roadSpriteWidth + src];
					}
				}
				System.arraycopy(row, 0, roadStripe, offset, stripeWidth * 1);
				offset += stripeWidth * 1;
				roadWidthTable[i] = offset;
			}
			// 1380 = 46 × 30 pixels for the photo inset.
			photoBuffer = new short[1380];
			roadSprite = null;
			unloadSprite(26);
			drawLoading(3, 4);
			gameState = 9;
			return;
		}
		// Resets race state and enters the countdown intro of state 15.
		case 9:
			refreshRoad = true;
			photoTimer = 0;
			pauseRequested = false;
			for(int i = 0; i < 28; i++)
			{
				statCounters[i] = 0;
			}
			Car.resetAll();
			finishPlace = rowCount;
			notoriety = 0;
			nitroProgress = 0;
			score = 0;
			nitroCharges = 2;
			lapCount = 0;
			spawnCursor = 0;
			player.reset(0, 0);
			introTimer = 0;
			paused = false;
			gameState = 15;
			playerOffsetX = player.offsetX;
			return;

		// Teardown: shows string 0, drops every track, projection and car table, unloads all
		// sprites and goes to state 2, which reruns the loading sequence before the menus.
		case 13:
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(16777215);
			drawText(getString(0), 64, 64, 17);
			objSegment = null;
			objX = null;
			objDist = null;
			objY = null;
			objW = null;
			objDw = null;
			objH = null;
			drawCount = null;
			for(int i = 0; i < drawQueue.length; i++)
			{
				drawQueue[i] = null;
			}
			drawQueue = (short[][]) null;
			for(int i = 0; i < drawDepth.length; i++)
			{
				drawDepth[i] = null;
			}
			drawDepth = (int[][]) null;
			bandX1 = null;
			bandY1 = null;
			bandSize1 = null;
			bandY2 = null;
			bandX2 = null;
			bandSize2 = null;
			objMode = null;
			objLeftX = null;
			objRightX = null;
			objTopY = null;
			objBottomY = null;
			segmentCurve = null;
			segmentHeight = null;
			segmentFlags = null;
			laneTimers = null;
			wallColors = null;
			wallWidths = null;
			wallHeights = null;
			spriteLift = null;
			spriteWidth = null;
			spriteHeight = null;
			spriteKind = null;
			spriteFlags = null;
			pieceType = null;
			pieceOffset = null;
			segmentSprite = null;
			pieceOffsetTable = null;
			shapeCounts = null;
			for(int i = 0; i < trackPieces.length; i++)
			{
				for(int j = 0; j < trackPieces[i].length; j++)
				{
					trackPieces[i][j] = null;
				}
				trackPieces[i] = (short[][]) null;
			}
			trackPieces = (short[][][]) null;
			slotSprite[6] = -1;
			slotSprite[8] = -1;
			roadStripe = null;
			player.release();
			player = null;
			for(int i = 0; i < trafficCars.length; i++)
			{
				if(trafficCars[i] != null)
				{
					trafficCars[i].release();
					trafficCars[i] = null;
				}
			}
			trafficCars = null;
			for(int i = 0; i < opponents.length; i++)
			{
				if(opponents[i] != null)
				{
					opponents[i].release();
					opponents[i] = null;
				}
			}
			opponents = null;
			for(int i = 0; i < pickups.length; i++)
			{
				if(pickups[i] != null)
				{
					pickups[i].release();
					pickups[i] = null;
				}
			}
			pickups = null;
			for(int i = 0; i < Car.rowData.length; i++)
			{
				if(Car.rowData[i] != null)
				{
					Car.rowData[i] = null;
				}
			}
			Car.rowData = (int[][]) null;
			for(int i = 25; i < 45; i++)
			{
				slotSprite[i] = 0;
			}
			slotSprite[saveData[0]] = 0;
			for(int i = 0; i < 27; i++)
			{
				unloadSprite(i);
			}
			photoBuffer = null;
			System.gc();
			waitTimer = 0;
			gameState = 2;
			return;

		case 14:
		case 15:
		{
			// race over: wait until the car has stopped, then pay out
			if(lapCount > 3 && player.speed == 0)
			{
				if(timeOnRoad > 3000L)
				{
					// Places 0 to 2 add infoTable[16 + place] × 100 to the score; the whole score
					// is then added to money and saved.
					if(finishPlace + 1 <= 3)
					{
						score += infoTable[16 + finishPlace] * 100;
						money += score;
						statCounters[22] = finishPlace;
						statCounters[23] = score;
						statCounters[21] = infoTable[16 + finishPlace] * 100;
					}
					else
					{
						score += 0;
						money += score;
						statCounters[22] = 3;
						statCounters[23] = score;
						statCounters[21] = 0;
					}
					saveLoadRecords(1);
					waitTimer = 0;
					gameState = 13;
					return;
				}
				timeOnRoad += (long) frameDelta;
			}
			// Paused: frames pass with frameDelta 0 until 3500 ms or key 0x80. Then the player
			// restarts where it stopped, with notoriety cleared, the rival removed and the score
			// halved.
			if(paused)
			{
				pauseTimer += frameDelta;
				if(pauseTimer < 3500 && (keysPressed & 0x80) == 0)
				{
					frameDelta = 0;
				}
				else
				{
					player.reset(player.segment, player.segmentFrac);
					player.state = 0;
					player.impact = 0;
					notoriety = 0;
					rival.active = false;
					paused = false;
					score /= 2;
					scoreShown = score;
					refreshRoad = true;
					clearInput();
				}
			}
			int delta = frameDelta;
			// Slow motion divides delta by timeScale/1024. From flashTimer 1800 it eases from 1/2
			// speed to 1/8 at 1000, holds 1/8 down to 800, then returns; at 400, timeScale is 5120
			// and a 50 ms frame counts as 10.
			if(flashTimer > 0)
			{
				flashTimer -= delta;
				if(flashTimer <= 0)
				{
					refreshRoad = true;
					slowMotion = false;
				}
				else
				{
					int timeScale = 8192;
					if(flashTimer >= 1000)
					{
						timeScale = 2048 + (1800 - flashTimer << 10) / 800 * 6;
					}
					if(flashTimer <= 800)
					{
						timeScale = 2048 + (flashTimer << 10) / 800 * 6;
					}
					if(timeScale < 1024)
					{
						timeScale = 1024;
					}
					delta = (delta << 10) / timeScale;
					slowMotion = true;
				}
			}
			if(photoTimer > 0)
			{
				photoTimer -= delta;
			}
			if(nitroTimer > 0)
			{
				nitroTimer -= delta;
			}
			// During the countdown the simulation gets delta 0 so nothing moves; delta is restored
			// below for the intro timer.
			if(gameState == 15)
			{
				delta = 0;
			}
			tickTotal += delta;
			// Message time keeps falling to −3000 after the message ends, which updateScoring uses
			// to space out drift and oncoming messages.
			if(messageTimer > -3000)
			{
				messageTimer -= delta;
				if(messageTimer < 0 && messageId != 137)
				{
					messageId = 137;
				}
			}
			if(lapTextTimer > 0)
			{
				lapTextTimer -= delta;
			}
			updateFrame(delta);
			updateTrackEvents();
			for(int i = 0; i < pickups.length; i++)
			{
				pickups[i].update();
			}
			if(gameState == 15)
			{
				delta = frameDelta;
			}
			// Projection runs after the simulation, so it uses this frame's camera.
			updateRoadLines();
			updateObjects();
			// The HUD is skipped in slow motion, whose own overlay covers those rows.
			if(!slowMotion)
			{
				drawHud();
			}
			if(gameState == 14 || gameState == 15)
			{
				// Ground starts 48 rows below the horizon or at the far end of last frame's road,
				// whichever is higher on screen, and never above row 20.
				int groundTop;
				if((groundTop = horizonScreenY + 48) > roadBottomY)
				{
					groundTop = roadBottomY;
				}
				if(groundTop < 20)
				{
					groundTop = 20;
				}
				graphics.setColor(skyColor);
				graphics.setClip(0, 20, 128, 83);
				if(horizonScreenY > 20)
				{
					graphics.fillRect(0, 20, 128, horizonScreenY - 20);
				}
				graphics.setClip(0, horizonScreenY < 20 ? 20 : horizonScreenY, 128, groundTop - (horizonScreenY < 20 ? 20 : horizonScreenY));
				// The sky image is drawn at −skyOffset and again 128 px to the right to fill the
				// wrap.
				graphics.drawImage(skyBuffer, skyOffset * -1, horizonScreenY, 0);
				if(skyOffset != 0)
				{
					graphics.drawImage(skyBuffer, skyOffset * -1 + 128, horizonScreenY, 0);
				}
				graphics.setClip(0, 20, 128, 83);
				graphics.setClip(0, groundTop, 128, 103 - groundTop);
				graphics.setColor(groundColor);
				graphics.fillRect(0, groundTop, 128, 103 - groundTop);
				drawRoadFill();
				// queue every visible car on its segment
				for(int i = 0; i < pickups.length; i++)
				{
					if(pickups[i].active)
					{
						int seg;
						if((seg = pickups[i].segment - segmentIndex) < 0)
						{
							seg = pickups[i].segment + segmentCount - segmentIndex;
						}
						if(seg >= 0 && seg < visibleSegments)
						{
							// Each queue holds at most 10 entries per segment.
							final short slot = drawCount[seg];
							drawQueue[seg][slot] = (short) (pickups[i].kind + (i << 12));
							drawDepth[seg][slot] = pickups[i].segmentFrac;
							drawCount[seg]++;
						}
					}
				}
				if(lapCount <= 3 && bonusCar.active)
				{
					int seg;
					if((seg = bonusCar.segment - segmentIndex) < 0)
					{
						seg = bonusCar.segment + segmentCount - segmentIndex;
					}
					if(seg >= 0 && seg < visibleSegments)
					{
						final short slot = drawCount[seg];
						drawQueue[seg][slot] = (short) bonusCar.kind;
						drawDepth[seg][slot] = bonusCar.segmentFrac;
						drawCount[seg]++;
					}
				}
				for(int i = 0; i < trafficCars.length; i++)
				{
					if(trafficCars[i].active)
					{
						int seg;
						if((seg = trafficCars[i].segment - segmentIndex) < 0)
						{
							seg = trafficCars[i].segment + segmentCount - segmentIndex;
						}
						if(seg >= 0 && seg < visibleSegments)
						{
							final short slot = drawCount[seg];
							drawQueue[seg][slot] = (short) (trafficCars[i].kind + (i << 12));
							drawDepth[seg][slot] = trafficCars[i].segmentFrac;
							drawCount[seg]++;
						}
					}
				}
				for(int i = 0; i < opponents.length; i++)
				{
					if(opponents[i].active)
					{
						int seg;
						if((seg = opponents[i].segment - segmentIndex) < 0)
						{
							seg = opponents[i].segment + segmentCount - segmentIndex;
						}
						if(seg >= 0 && seg < visibleSegments)
						{
							final short slot = drawCount[seg];
							drawQueue[seg][slot] = (short) (opponents[i].kind + (i << 12));
							drawDepth[seg][slot] = opponents[i].segmentFrac;
							drawCount[seg]++;
						}
					}
				}
				if(rival.active)
				{
					int seg;
					if((seg = rival.segment - segmentIndex) < 0)
					{
						seg = rival.segment + segmentCount - segmentIndex;
					}
					if(seg >= 0 && seg < visibleSegments)
					{
						final short slot = drawCount[seg];
						drawQueue[seg][slot] = (short) rival.kind;
						drawDepth[seg][slot] = rival.segmentFrac;
						drawCount[seg]++;
					}
				}
				if(lapCount <= 3 && cop.active)
				{
					int seg;
					if((seg = cop.segment - segmentIndex) < 0)
					{
						seg = cop.segment + segmentCount - segmentIndex;
					}
					if(seg >= 0 && seg < visibleSegments)
					{
						final short slot = drawCount[seg];
						drawQueue[seg][slot] = (short) cop.kind;
						drawDepth[seg][slot] = 0;
						drawCount[seg]++;
					}
				}
				int playerSeg;
				if((playerSeg = player.segment - segmentIndex) < 0)
				{
					playerSeg = player.segment + segmentCount - segmentIndex;
				}
				if(playerSeg >= 0 && playerSeg < visibleSegments)
				{
					final short slot = drawCount[playerSeg];
					drawQueue[playerSeg][slot] = 0;
					drawDepth[playerSeg][slot] = player.segmentFrac;
					drawCount[playerSeg] = (short) (slot + 1);
				}
				// sort each segment's queue back to front
				for(int i = 0; i < visibleSegments; i++)
				{
					if(drawCount[i] > 1)
					{
						for(int j = 0; j < drawCount[i] - 1; j++)
						{
							for(int k = j + 1; k < drawCount[i]; k++)
							{
								if(drawDepth[i][j] < drawDepth[i][k])
								{
									final short queued = drawQueue[i][j];
									drawQueue[i][j] = drawQueue[i][k];
									drawQueue[i][k] = (short) queued;
									final int depth = drawDepth[i][j];
									drawDepth[i][j] = drawDepth[i][k];
									drawDepth[i][k] = depth;
								}
							}
						}
					}
				}
				drawObjects();
				if(bonusShown)
				{
					graphics.setFont(bigFont);
					graphics.setColor(16777215);
					graphics.drawString("+$" + bonusValue, 64, playerScreenY - 5, 17);
					graphics.setColor(16777215);
					graphics.drawString("" + player.speed * (useMetric ? 36 : 22) / 2560 * 2 + getString(useMetric ? 14 : 15), 64, playerScreenY - 30 + 6, 17);
					graphics.setClip(0, 0, 128, 128);
					// Captures 46 × 30 pixels starting at row playerScreenY − 25 for the inset shown
					// while photoTimer runs.
					drawDirect.getPixels(photoBuffer, 0, 46, 41, playerScreenY - 30 + 5, 46, 30, 4444);
					// convert the captured area to grey
					for(int i = 0; i < 1380; i++)
					{
						// Averages the three colour nibbles and writes them back opaque: 0xFF80
						// averages (0 + 8 + 15)/3 = 7 and becomes 0xF777.
						final int grey = ((photoBuffer[i] & 0xF) + (photoBuffer[i] >> 4 & 0xF) + (photoBuffer[i] >> 8 & 0xF)) / 3;
						photoBuffer[i] = (short) (grey + (grey << 4) + (grey << 8) + 61440);
					}
					graphics.setColor(16777215);
					// The white flash over the viewport follows the capture.
					graphics.fillRect(0, 20, 128, 83);
				}
				if(!paused && photoTimer > 0 && !bonusShown)
				{
					graphics.setClip(0, 20, 128, 83);
					int slideX = 0;
					int slideY = 0;
					// photoTimer starts at 4000. In its first second the inset slides down from
					// 100 px above, and in its last second it slides right.
					if(photoTimer < 1000)
					{
						slideX = (1000 - photoTimer) / 10;
					}
					else if(photoTimer > 3000)
					{
						slideY = (photoTimer - 3000) / 10;
					}
					graphics.setColor(16777215);
					graphics.setClip(0, 20, 128, 83);
					graphics.drawRect(78 + slideX, 20 - slideY, 47, 31);
					drawDirect.drawPixels(photoBuffer, true, 0, 46, 78 + slideX + 1, 21 - slideY, 46, 30, 0, 4444);
				}
				bonusShown = false;
				// Lap number out of 3 while lapTextTimer runs.
				if(lapTextTimer > 0 && !paused && lapCount <= 3)
				{
					graphics.setColor(16776960);
					drawText(getString(29) + lapCount + "/3", 24, 99, 3);
				}
				graphics.setColor(16777215);
				if(!paused && messageTimer > 0)
				{
					// Message ids of 138 and above are drawn centred.
					if(messageId >= 138)
					{
						graphics.setClip(0, 0, 128, 128);
						drawMultiline(getString(messageId), 64, 64, 3);
					}
				}
				else
				{
					messageId = 137;
				}
				if(gameState == 15)
				{
					int countdownSeq = -1;
					// Intro: for the first second horizonY eases down from 1070 to 270 along (1 −
					// t)². Countdown sequences 11 to 14 then last 1 s each from 1200 ms, and at
					// 5200 ms the race starts in state 14.
					if(introTimer < 1000)
					{
						horizonY = 270;
						int remaining;
						final int eased = (remaining = 1024 - (introTimer << 10) / 1000) * remaining >> 10;
						horizonY += 800 * eased >> 10;
					}
					else if(introTimer < 1200)
					{
						waitTimer = 1200;
					}
					else if(introTimer <= 2200)
					{
						countdownSeq = 11;
						waitTimer = 2200;
					}
					else if(introTimer <= 3200)
					{
						countdownSeq = 12;
						waitTimer = 3200;
					}
					else if(introTimer <= 4200)
					{
						countdownSeq = 13;
						waitTimer = 4200;
					}
					else if(introTimer <= 5200)
					{
						countdownSeq = 14;
						waitTimer = 5200;
					}
					else
					{
						refreshRoad = true;
						horizonY = 255;
						gameState = 14;
					}
					if(countdownSeq != -1)
					{
						setAnimSeq(8, countdownSeq);
						playFrame(8, 64, 64);
					}
					introTimer += delta;
				}
				else if(countdownTimer >= 0)
				{
					// A value of 0 ends at once; positive values count down by real frame time and
					// clear player.startBlock when they pass 0.
					if(countdownTimer == 0)
					{
						countdownTimer--;
					}
					countdownTimer -= frameDelta;
					if(countdownTimer < 0)
					{
						player.startBlock = 0;
					}
				}
				updatePursuit(frameDelta);
				// Paused overlay: half the score and strings 157 to 159 over black bars.
				if(paused)
				{
					final String s1 = getString(158) + " " + score / 2 + " ";
					final String s2 = getString(159);
					final String s3 = s1 + s2;
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 20);
					graphics.fillRect(0, 105, 128, 23);
					graphics.fillRect(0, 101, 128, 27);
					graphics.setColor(16711680);
					drawText(getString(157), 64, 15, 3);
					drawMultiline(s3, 64, 119, 3);
				}
				// Slow-motion overlay: the message, a dot blinking every 100 ms and string 27 with
				// +2.
				if(slowMotion)
				{
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 20);
					graphics.fillRect(0, 103, 128, 133);
					graphics.setColor(16776960);
					drawText(getString(messageId), 64, 12, 3);
					drawText(getString(27) + " +2", 64, 117, 3);
					if(lastTickTime % 100L < 50L)
					{
						graphics.setColor(16711680);
						graphics.fillArc(113, 25, 10, 10, 0, 360);
					}
					drawSpriteScaled((short) 16, 1, 119, 121, 0, 0, 0);
				}
				// After the finish, mode 2 is won with 5 points or more and other modes with
				// places 0 to 2. Points map to places (9 and up first, 7 second, 5 third), and the
				// place picks sequence 13, 12 or 11 on slot 8.
				if(lapCount > 3)
				{
					int won;
					if(saveData[2] == 2)
					{
						won = pointsEarned >= 5 ? 1 : 0;
					}
					else
					{
						won = finishPlace <= 2 ? 1 : 0;
					}
					if(lapCount < 6)
					{
						lapCount++;
					}
					if(won != 0)
					{
						byte place = finishPlace;
						if(saveData[2] == 2)
						{
							if(pointsEarned >= 9)
							{
								place = 0;
							}
							else if(pointsEarned >= 7)
							{
								place = 1;
							}
							else if(pointsEarned >= 5)
							{
								place = 2;
							}
						}
						setAnimSeq(8, 11 + (2 - place));
						playFrame(8, 64, 67);
					}
					if(saveData[2] == 2)
					{
						String s1;
						drawMultiline(s1 = pointsEarned + " " + getString(160), 64, 52, 3);
					}
					graphics.setColor(0);
					// Every second row from 57 to 70 is darkened behind the finish text.
					for(int i = 57; i < 71; i += 2)
					{
						graphics.fillRect(0, i, 128, 1);
					}
					graphics.setColor(16776960);
					drawText(getString(161), 64, 68, 3);
				}
			}
			// Opens the pause menu (13) on key 0x200, or after showNotify set pauseRequested.
			if((keysPressed & 0x200) == 0 && !pauseRequested)
			{
				return;
			}
			pauseRequested = false;
			pushState();
			setMenu(13, 1);
			gameState = 4;
			return;
		}
		default:
			return;
		}
		// loading sequence, one stage per frame
		loadingFrames++;
		graphics.setColor(16777215);
		if(waitTimer == 0)
		{
			tipIndex = randomInRange(0, 5, -1);
		}
		loadStage(waitTimer++);
		drawLoading(waitTimer, 6);
		if(gameState == 1)
		{
			graphics.setFont(smallFont);
			graphics.setColor(16777215);
			graphics.drawString("\u8bfb\u53d6\u4e2d", 46, 64, 0);
			graphics.setColor(0);
		}
		if(waitTimer == 6)
		{
			if(gameState == 1)
			{
				setMenu(2, 1);
			}
			else
			{
				setMenu(2, 1);
			}
			gameState = 4;
			menuTimer = 0;
			if(saveData[2] != -1)
			{
				setMenu(14, 1);
				return;
			}
			unloadSprite(8);
			System.gc();
		}
	}

	/**
	 * Fires segment events from spawnCursor up to the camera's segment, then gives event 4 when
	 * the farthest projected segment has a 0x7000 code.
	 */
	public static final void updateTrackEvents()
	{
		for(int n = 0; n < visibleSegments; n++)
		{
			// The cursor catches up while the camera segment is ahead of it by less than half the
			// track, or behind it by more than half after wrapping. With 200 segments, camera 5
			// and cursor 199, 199 − 5 > 100, so the cursor wraps to 0 and runs through 5.
			while(objSegment[0] >= spawnCursor && objSegment[0] - spawnCursor < segmentCount >> 1 || spawnCursor - objSegment[0] > segmentCount >> 1)
			{
				// Passing segment 1 counts a lap, so lap 1 begins as the race starts.
				if(spawnCursor == 1 && lapCount <= 3)
				{
					lapCount++;
					lapTextTimer = 3000;
				}
				short sprite;
				if(((sprite = segmentSprite[spawnCursor]) & 0xF000) == 24576)
				{
					final int segment = spawnCursor;
					final int piece = sprite & 0x7FF;
					final short offset = pieceOffset[piece];
					final int type = pieceType[piece] & 0xFF;
					// Pickups of variant 4 or 1 are skipped unless randomInRange(0, 5) is below
					// lapCount. Outside lap 3 they therefore appear 1 time in 5 on lap 1 and 2 in
					// 5 on lap 2.
					if((spriteSheetB[type][2] == 4 || spriteSheetB[type][2] == 1) && lapCount != 3 && randomInRange(0, 5, -1) >= lapCount)
					{
						spawnCursor++;
						if(spawnCursor == segmentCount)
						{
							spawnCursor = 0;
						}
						continue;
					}
					// Uses the first inactive pickup and places it 20 segments past the trigger;
					// with none free, the event is dropped.
					for(int i = 0; i < pickups.length; i++)
					{
						if(!pickups[i].active)
						{
							pickups[i].active = true;
							pickups[i].phase = 0;
							pickups[i].age = 0;
							pickups[i].segment = segment + 20;
							if(pickups[i].segment >= segmentCount)
							{
								pickups[i].segment -= segmentCount;
							}
							pickups[i].segmentFrac = 0;
							pickups[i].offsetX = offset;
							pickups[i].animSlots[0] = 13 + type;
							pickups[i].variant = spriteSheetB[type][2];
							pickups[i].spawnSegment = segment;
							break;
						}
					}
				}
				else if((sprite & 0xF000) == 28672 && lapCount == 2)
				{
					// 0x7000 segments pay event 5 on lap 2 only.
					updateScoring(5);
				}
				spawnCursor++;
				if(spawnCursor == segmentCount)
				{
					spawnCursor = 0;
				}
			}
		}
		// updateScoring(4) has no case of its own, so it only applies the caps and shows message
		// 141 while a jump is on the farthest of the 8 projected segments.
		final int segment = objSegment[7];
		short sprite;
		if(((sprite = segmentSprite[segment]) & 0xF000) == 28672)
		{
			updateScoring(4);
		}
	}

	/**
	 * Redraws only HUD items whose value changed since they were last drawn; the pursuit label is
	 * drawn every frame.
	 */
	public static final void drawHud()
	{
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		if(refreshRoad)
		{
			graphics.fillRect(0, 0, 128, 128);
			drawSpriteScaled((short) 16, 1, 1, 121, 0, 0, 0);
			nitroChargesShown = -1;
			scoreShown = -1;
			placeShown = -1;
			speedShown = -1;
			pointsShown = -1;
			refreshRoad = false;
		}
		if(photoTimer <= 0)
		{
			int sign;
			// Bits 0–1 of the player's segment flags pick a sign animation on slot 6, hidden while
			// the photo inset is up.
			if((sign = segmentFlags[player.segment] & 3) != 0)
			{
				if((lastSignFlags & 3) != sign)
				{
					setAnimSeq(6, sign - 1);
				}
				playFrame(6, 64, 40);
			}
			lastSignFlags = segmentFlags[player.segment];
		}
		final int mode = saveData[2];
		int racers = 0;
		// Racer count for the place display, e.g. place 1 with three active rows shows 2/4.
		for(int i = 0; i < rowCount; i++)
		{
			if(Car.rowData[i][4] > 0)
			{
				racers++;
			}
		}
		if(score != scoreShown)
		{
			graphics.setColor(0);
			graphics.fillRect(84, 2, 46, 13);
			graphics.setColor(16777215);
			graphics.setFont(bigFont);
			graphics.drawString(" $" + score, 127, 4, 24);
			scoreShown = score;
		}
		if(mode == 2)
		{
			if(pointsShown != pointsEarned)
			{
				graphics.setColor(0);
				graphics.fillRect(5, 6, 30, 11);
				graphics.setColor(16777215);
				graphics.setFont(bigFont);
				graphics.drawString(pointsEarned + " PTS", 5, 6, 20);
				pointsShown = pointsEarned;
			}
		}
		else if(finishPlace != placeShown)
		{
			graphics.setColor(0);
			graphics.fillRect(5, 4, 30, 15);
			graphics.setColor(16777215);
			graphics.setFont(bigFont);
			graphics.drawString("" + (finishPlace + 1) + "/" + (racers + 1), 5, 6, 20);
			placeShown = finishPlace;
		}
		paletteIndex = 3;
		if(notoriety == 500 && (menuTimer >> 3 & 1) == 0)
		{
			paletteIndex = 2;
		}
		graphics.setColor(0);
		graphics.fillRect(56, 4, 20, 20);
		graphics.setColor(11184810);
		graphics.setFont(bigFont);
		graphics.drawString(getString(28), 46, 4, 20);
		int meter;
		// The label is redrawn in blue, clipped to notoriety·38/500 px, e.g. 250 gives 19.
		if(notoriety != 500 && (meter = notoriety * 38 / 500) > 0)
		{
			graphics.setColor(255);
			graphics.setClip(46, 0, meter, 28);
			graphics.drawString(getString(28), 46, 4, 20);
		}
		if(nitroCharges != nitroChargesShown)
		{
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(13, 118, 50, 17);
			graphics.setColor(16777215);
			graphics.setFont(bigFont);
			graphics.drawString("" + nitroCharges, 13, 118, 20);
			setAnimSeq(12, 0);
			playFrame(12, 24, 117);
			int full;
			int bar;
			// For example, 4 charges and nitroProgress 50 give 44 + 5 = 49 px.
			if((bar = (full = nitroCharges * 88 / 8) + nitroProgress * 88 / 8 / 100) != 0)
			{
				graphics.setClip(24, 118, bar, 8);
				setAnimSeq(12, 2);
				playFrame(12, 24, 117);
			}
			nitroChargesShown = nitroCharges;
		}
		graphics.setClip(0, 0, 128, 128);
		if(player.speed != speedShown)
		{
			graphics.setColor(0);
			graphics.fillRect(72, 103, 51, 11);
			graphics.setColor(16777215);
			graphics.setFont(bigFont);
			// For example, speed 5120 shows 144 with useMetric, 88 without.
			graphics.drawString("" + player.speed * (useMetric ? 36 : 22) * 2 / 2560 + getString(useMetric ? 14 : 15), 127, 114, 40);
			speedShown = player.speed;
		}
	}

	/**
	 * Resets the statics that must start fresh for each canvas: state 0, zero money, metric units,
	 * sound off, and new counters, save data and stat texts.
	 */
	public GameCanvas()
	{
		Car.rowData = (int[][]) null;
		gameState = 0;
		pauseRequested = false;
		random = null;
		randomValue = 0;
		flashTimer = 0;
		slowMotion = false;
		money = 0;
		statCounters = new int[28];
		horizonY = 270;
		saveData = new int[28];
		statTexts = new String[4];
		useMetric = true;
		soundOn = false;
	}

	/**
	 * pauseRequested sends a running race to the pause menu. Resetting lastTickTime keeps the time
	 * spent hidden out of the next frameDelta.
	 */
	public final void showNotify()
	{
		pauseRequested = true;
		menuTimer = 0;
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Clears the current displayable of the MIDlet's Display.
	 */
	public final void releaseDisplay()
	{
		Display.getDisplay(cMIDlet.instance).setCurrent(null);
	}

	/**
	 * Frame loop: repaints, then waits until at least 50 ms have passed since the frame began,
	 * which caps the game at 20 frames per second. State −1 ends the loop and destroys the MIDlet.
	 */
	public final void run()
	{
		GameCanvas.random = new Random(System.currentTimeMillis());
		while(GameCanvas.gameState != -1)
		{
			Thread.yield();
			GameCanvas.frameStartMillis = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			Thread.yield();
			while(System.currentTimeMillis() - GameCanvas.frameStartMillis < 50L)
			{
				Thread.yield();
			}
		}
		cMIDlet.instance.destroyApp(true);
	}

	/**
	 * Latches input for this frame, points graphics and drawDirect at g, and runs drawFrame; any
	 * exception is printed and ends the game by setting state −1.
	 */
	public final void paint(final Graphics g)
	{
		try
		{
			keysPressed = (~keysHeld & keyMask);
			keysLifted = (keysHeld & ~keyMask);
			keysHeld = keyMask;
			GameCanvas.graphics = g;
			GameCanvas.paintDirect = DirectUtils.getDirectGraphics(g);
			drawDirect = GameCanvas.paintDirect;
			drawFrame();
			// A tap released before any frame saw it held is cleared now, after this frame has
			// seen it as pressed.
			if(keysReleased != 0)
			{
				keyMask = 0;
			}
			keysReleased = 0;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			gameState = -1;
		}
	}

	/**
	 * Returns a value in [min, max) other than except, and max itself when max == min. The range
	 * must hold a value besides except, or the loop never ends.
	 */
	public static final int randomInRange(final int min, final int max, final int except)
	{
		if(max != min)
		{
			do
			{
				randomValue = random.nextInt();
				if(randomValue < 0)
				{
					randomValue *= -1;
				}
			}
			while(min + randomValue % (max - min) == except);
			return min + randomValue % (max - min);
		}
		return max;
	}

	/**
	 * Clears the screen and draws a 50-px progress bar filled n/n2 of the way, plus a tip and
	 * headings outside the splash state; stage 3 of 6 fills 25 px.
	 */
	public static final void drawLoading(int n, int n2)
	{
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		int n4 = 120;
		if(gameState == 1)
		{
			n4 = 116;
		}
		else
		{
			graphics.setColor(148110);
			graphics.fillRect(0, 26, 128, 78);
			drawSpriteScaled((short) 16, 15, 0, 25, 0, 0, 0);
			drawSpriteScaled((short) 16, 15, 0, 103, 0, 0, 0);
			graphics.setColor(65280);
			drawMultiline(getString(162 + tipIndex), 64, 58, 3);
			graphics.setColor(16777215);
			drawText(getString(25), 64, 93, 17);
		}
		graphics.setColor(4737096);
		graphics.fillRect(39, n4, 50, 2);
		if(n > 0)
		{
			graphics.setColor(16711680);
			graphics.fillRect(39, n4, n * 100 / n2 / 2, 2);
		}
		graphics.setColor(14540253);
		if(gameState != 1)
		{
			drawText(getString(0), 57, n4 - 10, 17);
		}
	}
}
