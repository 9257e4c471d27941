/*
 * Turns raw indexed sprite pixels read from resource streams into PNG images at run time, caches
 * them with their rotated and mirrored variants, draws them, and loads or frees banks of sound
 * data. loadSpriteGroup reads the palettes once and then calls loadFrame for each frame. loadFrame
 * puts the pixels at the tail of pngData and keeps a copy in pixelCopy; encodePng then writes a
 * complete PNG at the head of the same buffer through writeChunk and the CRC helpers, and
 * Image.createImage decodes it. For each extra variant, copyFrame or copyFrameRotated rewrites the
 * tail from pixelCopy and sets transposed, which encodePng reads to swap width and height. All of
 * this shares static buffers and counters, so these calls must run one at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state shown is static, so every instance shares the same image cache, buffers and sound
 * banks.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Lookup table for the reflected CRC-32 polynomial, filled by updateCrc on its first call and
     * kept for every later chunk.
     */
    private static int[] crcTable;
    /**
     * Running CRC register; writeChunk resets it to -1 before each chunk and writes its complement
     * afterwards, so it only means something inside one writeChunk call.
     */
    private static int crc;
    /**
     * Write position in pngData while encodePng builds an image; appendBytes and appendInt advance
     * it without any bounds check.
     */
    private static int pngLength;
    /**
     * Length of the last finished PNG, which loadFrame passes to createImage.
     */
    private static int pngSize;
    /**
     * Four-byte chunk type tags given to writeChunk, which puts each one both in the output and in
     * the CRC.
     */
    private static byte[] ihdrType = "IHDR".getBytes();
    /**
     * ASCII bytes of the PNG palette (PLTE) and transparency (tRNS) chunk type names.
     */
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    /**
     * ASCII bytes of the PNG chunk type names, kept as byte arrays so they can be matched against
     * raw bytes.
     */
    private static byte[] iendType = "IEND".getBytes();
    /**
     * ASCII bytes of the PNG image-data chunk type name.
     */
    private static byte[] idatType = "IDAT".getBytes();
    /**
     * One colour table per palette index, each entry a 16-bit 5-6-5 value; entry 0 is never read
     * from the resource and stays 0.
     */
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Scratch payload for a single chunk; its 4096 bytes cap each stored deflate block at 4087
     * data bytes plus the 5-byte block header.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Shared image buffer: encodePng writes the PNG from index 0 upward, while the frame's source
     * pixels sit at the tail and end one byte before the end of the array.
     */
    private static byte[] pngData = new byte[78674];
    /**
     * Palette chosen by the frame header; encodePng uses it to build PLTE.
     */
    private static int paletteIndex;
    /**
     * True when the buffered pixels are laid out frameHeight wide and frameWidth tall, which makes
     * encodePng swap the IHDR dimensions.
     */
    private static boolean transposed;
    /**
     * Size of the frame being built, in source orientation; the copy routines and encodePng both
     * read it.
     */
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Untouched copy of the current frame's pixels, so each variant is rebuilt from the original
     * and not from the previous variant.
     */
    private static byte[] pixelCopy = new byte[78674];
    /**
     * Index in pngData where the current frame's pixels begin; loadFrame sets it.
     */
    private static int pixelStart;
    /**
     * Image cache indexed by slot; a sprite's plain image is followed by its transformed variants
     * in consecutive slots.
     */
    private static Image[] frameImages = new Image[778];
    /**
     * frameTransforms[i] names the transform of the image in slot i + 1, and 15 marks the slot
     * holding a sprite's last variant.
     */
    private static int[] frameTransforms = new int[778];
    /**
     * Distance of the pixel start from pixelStart, as computed in encodePng; the copy routines add
     * it to both their read and write positions.
     */
    private static int pixelOffset;
    /**
     * These fields hold the start time, priority, length and loop count of the current sound,
     * which playSoundEffect uses to decide whether a new sound may interrupt it. stopPlayer resets
     * them to zero.
     */
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundLength = 0;
    private static int soundLoops = 1;
    /**
     * Loaded flags for the two sound banks, created on the first loadSound call.
     */
    private static boolean[] soundBankLoaded;
    /**
     * Sound now playing, or -1 before any has played; releaseSound compares it against a bank's
     * range.
     *
     * A value of -1 means no player is open, and stopPlayer then leaves the player alone.
     */
    private static int currentSound;
    /**
     * Six data slots shared by the banks; the slot for a sound comes from shortData.
     */
    private static byte[][] soundData;
    /**
     * One listener object shared by every player this class creates, created when the class loads.
     */
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Guards the one-time setup of the sound arrays in loadSound; releaseSound does nothing until
     * it is set.
     */
    private static boolean soundInitialized = false;
    /**
     * The loading box takes its height from this font.
     */
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textStyle;
    /**
     * drawAnchoredText calls setFont only when the Graphics, the frameNumber frame number or the
     * font key differs from these values. Because frameNumber changes every frame, the font is set
     * again at least once per frame.
     *
     * Reset to -1 at the start of every paint call, before the early return, so no key from an
     * earlier Graphics survives into a new paint.
     */
    private static int cachedFontKey = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameNumber;
    /**
     * The smoothed game clock in milliseconds, measured from baseTime. frameDelta holds how far it
     * moved on the last update.
     *
     * Time of the current frame; drawMenu compares it with menuOpenTime to animate menu entries.
     */
    private static int clockTime;
    private static int gameTime;
    /**
     * Milliseconds since the previous frame; the splash timers and the splash's upward motion
     * advance by this amount.
     */
    private static int frameDelta;
    private static boolean blinkToggle;
    private static int lastBlinkTime;
    private static boolean animationPaused;
    private static int rawTime;
    private static int previousTime;
    private static int timeSampleCount;
    private static int averageFrameDelta;
    private static int baseTime;
    /**
     * The last four raw timestamps, oldest first, used to average the frame interval.
     */
    private static int[] timeSamples = new int[4];
    /**
     * Option bytes indexed by option number: index 1 holds the volume from 0 to 64, index 0 is set
     * to 1 whenever that volume is non-zero, and index 36 equal to 1 replaces the splash animation
     * with a plain fill.
     *
     * Per-unlock persisted flags: a zero entry means that unlock has not been earned yet; index 10
     * also caps the bonus type when timeAttack is set.
     *
     * Index 36 holds the saved-game flag (set to 1 by saveGame, cleared by clearSaveFlag) and
     * index 35 holds the low byte of levelNumber at the last save.
     */
    private static byte[] saveData;
    private static byte[] byteData;
    /**
     * Read at fixed offsets: from 1087 it gives each sprite group's first slot and from 1094 each
     * sprite's first slot; from 1840, 1842 and 1844 it gives each sound bank's count, its first
     * sound and each sound's data slot; intData and byteData hold sound offsets, sizes and types.
     *
     * Shared table of shorts: this code reads page list starts at 1931 + page, list data at 1854 +
     * start, item records of four shorts from 1948, and single entries such as 17 and 2014.
     *
     * Menu item records start at offset 1948, four shorts per item: kind, option index, disabled
     * flag and text id.
     */
    private static short[] shortData;
    private static int[] intData;
    private static boolean loadingActive;
    private static boolean showLoadingText;
    private static byte savedVolume;
    private static boolean loadingBoxPending;
    private static int overlayDotCount;
    /**
     * Stream from which the loaders read palettes, frames and sounds after openResource.
     */
    private static DataInputStream resourceStream;
    /**
     * 149 text slots indexed directly by the draw code, e.g. 18 for the loading text, 135, 136 and
     * 148 for prompts, and 26 plus bannerType for the banner caption.
     *
     * This file reads texts[23] as the score format and texts[146] as the time template, with
     * parameters 1 and 2.
     *
     * Text table read at fixed offsets, for example 62 plus an index for list entries, 24 or 26
     * plus laneIndex for lane titles, and 23 as the argument passed to formatGrouped.
     */
    private static String[] texts = new String[149];
    /**
     * A queue of up to 20 key events. Each entry holds a code shifted into 0..109 and whether it
     * was a press; keyDown holds the current down state for each code.
     */
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyEventCount = 0;
    private static boolean inputPending;
    /**
     * Target that drawFrame draws onto.
     */
    private static Graphics graphics;
    private static boolean paintRequested = false;
    /**
     * Set true at the end of paint and once at thread start; run() and syncFrame() spin with
     * Thread.yield until it reads true.
     */
    private static boolean paintDone;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean gameStarted;
    private static boolean gameRunning;
    private static boolean overlayRequested;
    public static boolean paused;
    private static boolean redrawRequested;
    private static AppMidlet midlet;
    /**
     * The loop in run() returns as soon as this reads null at any of its checks; stopGame() clears
     * it.
     */
    public static Thread gameThread;
    private static GameView instance;
    /**
     * Compared in truncated int milliseconds: once it is more than 10000 ms old and the menu is
     * idle, run() blocks on lock.
     */
    private static int lastKeyTimeMs;
    /**
     * Monitor that run() waits on for up to 10 s while the menu is idle.
     */
    private static Object lock = new Object();
    private static boolean menuVisible;
    private static boolean leaveMenuPending;
    private static boolean firstRun;
    /**
     * True while a confirmation popup is open: tryOpenPopup sets it, items 14 and 15 clear it, and
     * while it is true handleKey sends every key to the popup.
     */
    private static boolean popupOpen;
    /**
     * Set once by updateFrame during the intro, and until then handleKey ignores the key that
     * leaves the intro.
     */
    private static boolean introReady;
    private static boolean initialized;
    /**
     * Item index whose activation the open popup is waiting to confirm.
     */
    private static int popupItem;
    private static String popupText;
    /**
     * Page stack whose entry menuStackTop is the page now shown; with five slots, pages nest at most
     * five deep. The value at menuStackTop picks which layout the drawing methods use.
     */
    private static int[] menuStack = new int[5];
    /**
     * Cursor position saved for each stack level by pushPage and restored by popPage.
     */
    private static int[] cursorStack = new int[5];
    /**
     * Item numbers of the current menu; each is multiplied by four to reach its record in
     * shortData.
     */
    private static int[] menuItems = new int[21];
    /**
     * Top of the page stack; -1 means empty, as set by initScreen before the first pushPage.
     */
    private static int menuStackTop;
    /**
     * Index into menuItems of the highlighted entry.
     */
    private static int menuCursor;
    private static int menuItemCount;
    /**
     * Selects the layout drawMenu uses: 0 is an option list, 1 a text page, 2 a ranking, 5 a list
     * whose entries slide in.
     */
    private static int menuType;
    private static int titleLabel;
    private static int firstVisibleItem;
    /**
     * Pages that get pushed after the root page (deferredPage) or in place of page 2 in fast mode
     * (deferredInGamePage); -1 means none, and each is reset to -1 once used.
     */
    private static int deferredPage;
    private static int deferredInGamePage;
    private static int visibleRows;
    /**
     * Top pixel of the highlighted row, or -1 when no cursor row is drawn.
     */
    private static int cursorPixelY;
    private static int popupLine;
    /**
     * Mode whose table is loaded into rankingData; the ranking methods reload when a caller asks
     * for another mode, and a negative value makes saveRanking refuse to write.
     */
    private static int rankingMode;
    // Scores, rank numbers, zeros, timestamps and tie flags, five entries each
    private static int[] rankingData;
    // Five names followed by five empty strings
    private static String[] rankingNames;
    private static int scrollMode;
    /**
     * Value of scrollMode when the popup opened; items 14 and 15 pass it to setScrollMode
     * when they close it.
     */
    private static int popupScrollMode;
    private static int savedScrollMode;
    private static String layoutString;
    // six shorts per text run: start, length, x, y, width, height;
    // a negative entry is a font or color code
    private static short[] lineSpans = new short[1260];
    // y offset at which each laid-out line starts
    private static short[] lineBreaks = new short[210];
    // four shorts per image: id, x, y, height
    private static short[] imageSpans = new short[16];
    // three shorts per marked region: first line, y, height
    private static short[] markedRegions = new short[210];
    /**
     * Number of shorts used in lineSpans by the last layout, counting the one-short code entries.
     */
    private static int spanCount;
    private static int imageSpanCount;
    /**
     * Index of the first line from which the rest of the text fits within the layout height;
     * setupTextBox turns it into maxScroll.
     */
    private static int scrollLineCount;
    private static int markedRegionCount;
    private static int layoutLineCount;
    /**
     * Height of the visible text window given to layoutText; drawLines draws only spans and images
     * that fall inside it.
     */
    private static int windowHeight;
    /**
     * Total laid-out text height in pixels, including any extra lines added so a floating image is
     * fully covered.
     */
    private static int laidOutHeight;
    private static int layoutId;
    private static int savedLayoutId;
    private static int linesPerPage;
    private static int totalLines;
    private static int textPageCount;
    private static int maxScroll;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int contentHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int maxLineWidth;
    private static int textFont;
    /**
     * Reused for two things: setupTextBox uses it as the first line of the current page while
     * counting pages, then resets it to 0 as the scroll line that stepScroll moves.
     */
    private static int scrollLine;
    /**
     * Set only when layoutText finishes, so drawLines draws nothing while a layout is missing or
     * still in progress.
     */
    private static boolean layoutReady;
    private static String inputText;
    private static int inputTitleLabel;
    private static boolean modalActive;
    private static int inputMaxLength;
    private static int lastCharIndex;
    private static int lastCharTime;
    private static int charCycleIndex;
    private static byte[] charRangeStarts;
    private static byte[] keyLetters;
    private static boolean inputDone;
    private static Random random;
    private static boolean returnToMenu;
    private static int pendingSelect;
    /**
     * Ints built once from a resource chunk by initScreen; null until then.
     */
    private static int[] unlockThresholds;
    private static boolean backRequested;
    private static boolean menuMusicPending;
    private static int laneIndex;
    private static int startLevel;
    private static int levelTens;
    /**
     * On pages 10 and 11 the selected value is pickerRow + pickerScroll: pickerRow is the row in
     * the visible window and pickerScroll how far the list has scrolled.
     */
    private static int pickerRow;
    private static int pickerScroll;
    /**
     * How many choices page 10 allows, set from saveData[3] before the page is pushed.
     */
    private static int levelGroupCount;
    private static int pickerLimit;
    private static int footerHeight;
    /**
     * Start time of the current slide phase; 0 means no slide is running, so computeSwipeOffset
     * starts a new one on its next call with a nonzero direction.
     */
    private static int slideStartTime;
    /**
     * Base offset of the current slide phase: 0 for an outgoing phase, 240 or -240 for a return
     * phase.
     */
    private static int slideBaseOffset;
    /**
     * Direction of the last step key on pages 12 and 13: 1 for 131078, 3 for 131076, 0 before any.
     *
     * 0 is idle, 1 and 3 are the outgoing phases of the two slide directions, 2 and 4 their return
     * phases.
     */
    private static int slideState;
    /**
     * While positive and not yet passed by clockTime, holds back slide phase changes and keeps
     * laneIndex following targetLane.
     */
    private static int slideHoldUntil;
    private static int targetLane;
    private static int focusRow;
    private static int valueAnimEnd;
    private static int focusWidth;
    private static int barAmplitude;
    /**
     * Time the current menu was opened; in layout 5 each entry slides in over 500 ms plus 50 ms
     * per step of its order.
     */
    private static int menuOpenTime;
    /**
     * True when page 10 is re-entered from page 11, so layoutPage takes page 10's pick from the
     * current choice and not from the saved level.
     */
    private static boolean editingTens;
    /**
     * Indices up to 539 are used: nine slices of 60, with the first liveParticleCount entries of each
     * slice live and packed at the front.
     */
    private static int[] particleData;
    private static int liveParticleCount;
    private static int bonusSlot;
    private static int bonusKind;
    private static boolean bonusPending;
    /**
     * Read in triples at indices 0, 3 and 6: the first value triggers an effect when positive and
     * also gives bonusKind, the next two are passed to startBonusFlight.
     *
     * Three slots of three ints each: entry 0 of a slot is -1 when the slot is free, otherwise a
     * bonus value 33..36, followed by the x and y where it was earned.
     */
    private static int[] bonusQueue;
    private static int bonusesAwarded;
    private static int bonusCount;
    private static int bonusIndex;
    private static int bannerTimer;
    private static int bannerPhase;
    private static int bannerFrame;
    private static int bannerType;
    private static int bannerPos;
    private static int animId;
    /**
     * Total shown in the score box, fixed when the box opens and again when the tally ends.
     */
    private static int finalScore;
    /**
     * Speed of the bonus piece flying to the queue, in 16.16 pixels per ms.
     */
    private static int effectSpeedX;
    private static int effectSpeedY;
    private static int state111;
    private static int state112;
    private static int state113;
    private static int state114;
    private static int state115;
    private static int state116;
    private static int state117;
    private static int state118;
    /**
     * Entries 0 to scorePopupCount-1 are countdown timers in ms; the entry 40 slots higher is
     * decreased by 2048 per elapsed ms while the timer runs.
     */
    private static int[] scorePopups;
    private static int scorePopupCount;
    private static int state120;
    private static String effectText;
    private static int effectPiece;
    private static int effectX;
    private static int effectY;
    private static int state124;
    private static int state125;
    private static int state126;
    private static int state127;
    private static int feverTimer;
    private static boolean feverActive;
    private static boolean boardFalling;
    private static int levelQuota;
    private static int cellsCleared;
    private static int bonusTimer;
    private static int blocksLeft;
    private static int totalScore;
    private static int pendingRewards;
    private static int levelScore;
    private static int pendingPoints;
    private static int levelNumber;
    /**
     * Board cells, indexed row * 16 + column over 240 entries, 15 rows of 16: index >> 4 is the
     * row, and each row is 20 px high in the falling step of run(); only cells whose row and column
     * parity differ hold items. Zero is empty and 100 is a wall cell, skipped by every clear.
     * Values 1..32 are colored blocks whose colour number is (value-1)%8+1, and 33..39 are
     * specials. Negative values are cells being cleared; triggerSpecial also subtracts 10000 or
     * 20000. 993..1000 are cells frozen until freezeTimer runs out.
     */
    private static int[] cellValues;
    /**
     * Per-cell timer: a positive value counts down to 0 before the cell may move, and a negative
     * value counts up to 0 while the cell is being cleared.
     *
     * findMatches treats 0 here as "just negated by countGroup". Accepted or blasted cells get
     * -400 or lower, which keeps them marked during later undo passes.
     */
    private static int[] cellOffsetY;
    /**
     * Per-cell residual offset that decays toward 0 by frameDelta each resolve frame; the cell
     * takes part in gravity only once it is 0.
     */
    private static int[] cellOffsetX;
    /**
     * 19 flags scanned in order; the first true one picks the caption and type for the next weapon
     * banner and is then cleared.
     */
    private static boolean[] newUnlocks;
    /**
     * Entries 0..2 are the colors of the active piece; entries 3..5 are the queued next piece that
     * spawnPiece promotes.
     */
    private static int[] pieceQueue;
    /**
     * Per-slot rotation/swap animation offsets that updateGame decays toward 0 by frameDelta each
     * frame.
     */
    private static int[] fallingOffsets;
    /**
     * Colors still in play; the first colorCount entries are nonzero and new piece colors are drawn
     * only from them.
     */
    private static int[] colorTable;
    private static int unlockCount;
    private static int colorCount;
    /**
     * Raised by one each time fever starts, capped at 8. The HUD draws sprite 37+multiplier-1.
     */
    private static int multiplier;
    /**
     * Cell index of the piece's anchor cell, or -1 while no piece is falling and the board is
     * resolving.
     */
    private static int fallingCell;
    private static int fallingOffsetY;
    /**
     * Horizontal slide offset: each sideways step adds or removes 32000, and updateGame shrinks it
     * by frameDelta * 384, so a step animates over about 83 units of frameDelta.
     */
    private static int fallingOffsetX;
    /**
     * 1 puts the piece's other two cells in the row below the anchor (cell + 15 and cell + 17); -1
     * puts them in the row above (cell - 15 and cell - 17).
     */
    private static int pieceDirection;
    private static int gameMode;
    private static int currentScreen;
    private static int fallSpeed;
    private static boolean wallsScrolling;
    private static int baseFallSpeed;
    private static int bonusLevel2;
    private static boolean fastDrop;
    private static int state150;
    private static boolean timeAttack;
    private static int playTime;
    private static int timeAttackStep;
    /**
     * Left edge code per pair of board rows: 1 straight, 2 steps inward, 3 steps back, plus 6
     * times a random variant once a level is decoded; rightEdge uses 4, 5 and 6 for the right
     * edge.
     */
    private static int[] leftEdge;
    private static int[] rightEdge;
    private static int[] prevRightEdge;
    /**
     * prevLeftEdge and prevRightEdge receive the previous level's left and right codes at the
     * start of resetLevel.
     */
    private static int[] prevLeftEdge;
    private static int extraRows;
    private static int firstLevel;
    private static int lastUnlockType;
    private static boolean continueGame;
    private static int lastRotateTime;
    /**
     * Counts accepted groups while chainBlocked is false; reaching 4 outside fever starts fever.
     */
    private static int chainCount;
    private static int stateTimer;
    private static int itemCount;
    private static int moveCount;
    private static boolean chainBlocked;
    private static byte[] levelBytes;
    private static int gaugeHitTime;
    private static boolean musicPlaying;
    private static int loadedTheme;
    private static int themeCaptionY;
    /**
     * Set while the board still needs resolving; it blocks player input and makes the next
     * updateGame run the resolve pass.
     */
    private static boolean boardBusy;
    private static boolean chainStepDone;
    private static int chainFlashTimer;
    /**
     * Number of chain steps in the current drop; it multiplies the points and is reset by
     * spawnPiece.
     */
    private static int comboStreak;
    private static int pendingScoreTicks;
    private static boolean settlePending;
    private static boolean settleStepDone;
    private static int freezeTimer;
    /**
     * When 1, drawPiece runs the piece-39 animation at its fast 200-unit cycle instead of the
     * 1200-unit one.
     */
    private static byte levelClearState;
    private static int[] colorCounts;
    /**
     * Queue of colour numbers 1 to 8 added by findMatches when a group reaches a type-36 special
     * and read from index 0 by triggerSpecial; the loops here touch indices 0 to 7.
     */
    private static byte[] pendingColors;
    /**
     * Scratch colour shared by countGroup, findMatches and triggerSpecial; 0 means no type-36
     * special was reached.
     */
    private static byte clearColor;
    private static boolean boardChanged;
    private static int themeFade;
    private static int primaryColor;
    private static int secondaryColor;
    private static int activeCell;
    private static int clearCenterX;
    private static int clearCenterY;
    private static int boardOriginX;
    /**
     * Fixed-point scroll position with 10 fraction bits: the pixel offset used when drawing is
     * wallScrollY >> 10.
     */
    private static int wallScrollY;
    private static int hintIndex;
    private static int gridTop;
    private static int leftInset;
    private static int rightInset;
    private static int minDepth;
    private static int comboShown;
    private static int savedBlocksLeft;
    private static int feverLevel;
    private static int bonusScale;
    private static int gaugeValue;
    private static int comboTimer;
    private static int countdown;
    private static int scoreLineY;
    private static int multiplierX;
    private static int multiplierY;
    private static int endingPhase;
    private static int endingScrollY;
    private static int endingFadeStep;
    private static int scoreX;
    private static int scoreY;
    /**
     * Flat triples of x (shifted left by 9), y and base sprite index; borderTileCount counts
     * triples.
     */
    private static int[] borderTiles;
    private static int borderTileCount;
    private static int riseLabelY;
    private static int riseLabelTimer;
    /**
     * Read two bits at a time through %3, then shifted right one bit per rail tile, and reloaded
     * from railPatternDefault or railPatternAlt when it reaches 0.
     */
    private static int railPattern;
    private static int railPatternDefault;
    private static int railPatternAlt;
    private static boolean altRail;
    private static int multiplierAnimX;
    private static int multiplierAnimY;
    private static int multiplierAnimStep;
    private static int endingFirstLine;
    private static boolean scoreBoxActive;
    private static int dialogBoxWidth;
    private static int dialogBoxHeight;
    private static int dialogBoxX;
    private static int shownBest;
    private static int dialogBoxY;
    private static int dialogTextOffset;
    private static int dialogTimer;
    private static boolean compactDialog;
    private static boolean dialogOpen;
    private static int dialogTextY;
    private static int dialogLabelY;
    private static int dialogStage;
    private static boolean dialogFrameShown;
    private static boolean messageShown;
    private static boolean dialogOverlay;
    private static String dialogMessage;
    private static int buttonFrame;
    private static int buttonSlideTime;
    private static int slideDirection;
    private static int loadingDot;
    private static int lastLoadingTick;
    private static boolean backgroundLoaded;
    /**
     * Phase of the splash animation, counted up from 0 to 6 by drawMenu.
     */
    private static int splashStep;
    private static int splashTimer;
    /**
     * Vertical sprite position in 16.16 fixed point; drawing uses splashY >> 16 as the pixel row.
     */
    private static int splashY;
    /**
     * Velocity in the same fixed-point units, grown by gravity while falling.
     */
    private static int splashSpeed;
    /**
     * Milliseconds not yet consumed by the 10 ms physics steps.
     */
    private static int splashTick;

    // CRC-32 over the given bytes, accumulated into crc; the table is built on first use
    private static void updateCrc(byte[] data, int length) {
        // Each entry is the CRC of one byte value, found by shifting it eight times and folding in
        // the polynomial whenever the low bit is set.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int entry = 0; entry < 256; entry++) {
                int value = entry;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }

                crcTable[entry] = value;
            }

        }
        for (int index = 0; index < length; index++) {
            // Only the low eight bits of crc ^ data pick the entry, so the sign extension of a
            // negative byte has no effect on the result.
            crc = crcTable[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Stores value big-endian at chunkData[offset..offset+3], the byte order PNG uses for lengths,
     * sizes and checksums.
     */
    private static void writeIntAt(int offset, int value) {
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            pngData[pngLength++] = data[index];
        }

    }

    /**
     * Appends value big-endian and advances pngLength by four.
     */
    private static void appendInt(int value) {
        pngData[pngLength++] = (byte) (value >> 24);
        pngData[pngLength++] = (byte) (value >>> 16);
        pngData[pngLength++] = (byte) (value >>> 8);
        pngData[pngLength++] = (byte) value;
    }

    // Appends a PNG chunk of the given type holding the first length bytes of chunkData
    private static void writeChunk(byte[] type, int length) {
        // PNG chunk layout: a 4-byte length, a 4-byte type, the data, then a CRC-32 over the type
        // and data only, not over the length.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        // The final complement completes the standard CRC-32, which was started from all ones
        // above.
        appendInt(~crc);
    }

    // Builds an indexed-colour PNG at the start of pngData from the pixels at start,
    // using stored (uncompressed) deflate blocks; returns the position after the pixels read
    private static int encodePng(int start) {
        pngLength = 0;
        // Fixed eight-byte PNG file signature.
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        appendBytes(signature, 8);
        // A transposed variant has rows frameHeight pixels long, so its PNG is frameHeight wide.
        int width = transposed ? frameHeight : frameWidth;
        int height = transposed ? frameWidth : frameHeight;
        int palette = paletteIndex;
        writeIntAt(0, width);
        writeIntAt(4, height);
        // IHDR fields after the size: 8 bits per sample, colour type 3 (palette indices), then
        // default compression, default filter and no interlacing.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrType, 13);
        // Converts each 5-6-5 colour to 8-bit channels by copying the top bits into the low ones;
        // for example red 31 gives (31 << 3) + (31 >> 2) = 255 and green 32 gives 128 + 2 = 130.
        // Entry index goes to chunkData[index * 3].
        for (int index = 1; index < palettes[palette].length; index++) {
            short color = palettes[palette][index];
            int red = color >> 11 & 0x1f;
            chunkData[index * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[index * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[index * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }

        writeChunk(plteType, palettes[palette].length * 3 + 3);
        // The single tRNS byte is chunkData[0], which still holds the top byte of the width
        // written for IHDR; that byte is 0 for any width under 2^24, so palette index 0 is fully
        // transparent.
        writeChunk(trnsType, 1);
        pixelOffset = start - pixelStart;
        // zlib stream header (0x78 0xDA), sent as its own IDAT chunk; a PNG decoder joins all IDAT
        // chunks into one zlib stream, so splitting it this way changes nothing.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 of the uncompressed bytes, which the zlib format places after the last block;
        // both halves are reduced modulo 65521.
        int adlerLow = 1;
        int adlerHigh = 0;
        // One filter byte comes before each row, so a 10 x 4 frame gives 44 bytes, and a 100 x 100
        // frame gives 10100 bytes sent as stored blocks of 4087, 4087 and 1926.
        int remaining = (width + 1) * height;
        int position = 0;
        do {
            int blockSize = remaining;

            if (remaining > 4087) {
                blockSize = 4087;
            }

            remaining -= blockSize;
            for (int index = 0; index < blockSize; index++) {
                int value = 0;
                // each row starts with a zero filter byte
                if (position % (width + 1) != 0) {
                    // Pixels are read from the tail of the same pngData array that the PNG is
                    // being written into from the front.
                    value = pngData[start];
                    start++;
                }

                position++;
                chunkData[index + 5] = (byte) value;

                // Adler-32 sums the bytes as unsigned values, so negative Java bytes are shifted
                // up by 256.
                if (value < 0) {
                    value += 256;
                }
                adlerLow += value;
                adlerHigh += adlerLow;
                adlerLow %= 65521;
                adlerHigh %= 65521;
            }

            // Stored-block header: the first byte is 1 (final block) only for the last piece, with
            // block type 0; LEN follows little-endian and NLEN is its ones' complement, so 4087
            // gives LEN bytes F7 0F and NLEN bytes 08 F0.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }

            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatType, blockSize + 5);
        }
        while (remaining > 0);

        // Adler-32 is stored big-endian with the high sum first, which closes the zlib stream
        // before IEND.
        writeIntAt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        pngSize = pngLength;
        // The returned position is one past the last pixel consumed.
        return start;
    }

    /**
     * Decodes the first length bytes of data, which callers fill with a finished PNG, into an
     * Image.
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }

    // Copies the saved pixels back, mirrored horizontally and/or vertically
    private static void copyFrame(boolean horizontal, boolean vertical) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        // Horizontal mirror writes each row backward from its last pixel; after a row the target
        // sits one before that row's start, and adding 2 * frameWidth lands on the last pixel of
        // the next row, so width 3 writes 2, 1, 0 and then 5, 4, 3.
        if (horizontal) {
            step = -1;
            target += frameWidth - 1;
            if (!vertical) {
                rowSkip = frameWidth << 1;
            }

        }
        // Vertical flip starts at the first pixel of the last row and steps back two rows after
        // each row; with both flags set the target simply runs backward from the last pixel with
        // no skip, which gives a 180-degree turn.
        if (vertical) {
            target += frameWidth * (frameHeight - 1);
            if (!horizontal) {
                rowSkip = -frameWidth << 1;
            }

        }
        for (int row = 0; row < frameHeight; row++) {
            for (int column = 0; column < frameWidth; column++) {
                pngData[target] = pixelCopy[source];
                target += step;
                source++;
            }

            target += rowSkip;
        }

    }

    // Copies the saved pixels back transposed, mirrored as requested
    private static void copyFrameRotated(boolean horizontal, boolean vertical) {
        // By default source row r becomes output column r: stepping by frameHeight moves down one
        // output row per source pixel, and rowSkip returns to the top and moves one column right.
        // The output is frameHeight wide and frameWidth tall.
        transposed = true;
        int step = frameHeight;
        int rowSkip = -frameWidth * frameHeight + 1;
        int target = pixelStart + pixelOffset;
        int source = pixelOffset;
        // With both flags the target starts at the last pixel and runs the same pattern backward,
        // so source (r, c) lands at output row frameWidth - 1 - c, column frameHeight - 1 - r.
        if (horizontal && vertical) {
            step = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            target += frameWidth * frameHeight - 1;
        } else if (horizontal) {
            rowSkip = -frameHeight * frameWidth - 1;
            target += frameHeight - 1;
        } else if (vertical) {
            rowSkip = frameHeight * frameWidth + 1;
            step = -frameHeight;
            target += frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int column = 0; column < frameWidth; column++) {
                pngData[target] = pixelCopy[source];
                target += step;
                source++;
            }

            target += rowSkip;
        }

    }

    // Finds the image of a sprite with the given transform; 15 ends a sprite's transform list
    private static int findFrameIndex(int sprite, int transform) {
        // Slot of the sprite's untransformed image; transform 0 always returns it.
        int index = shortData[sprite + 1094];
        if (transform != 0) {
            int value;
            // Walks the variant list; frameTransforms[i] describes slot i + 1, so a match returns
            // the slot after it. Variants 4 and 5 stored at slots 40..42 give frameTransforms 4,
            // 5, 15, so asking for 5 returns 42, and asking for an absent 2 stops at the 15 in
            // slot 42 and returns that last variant.
            do {
                if ((value = frameTransforms[index]) == 15) {
                    return index;
                }
                index++;
            } while (value != transform);
            return index;
        }

        return index;
    }

    /**
     * Both size helpers report the untransformed image, so a caller drawing a transposing variant
     * swaps the two values.
     */
    private static int getFrameHeight(int sprite) {
        int index = findFrameIndex(sprite, 0);
        return frameImages[index].getHeight();
    }

    private static int getFrameWidth(int sprite) {
        int index = findFrameIndex(sprite, 0);
        return frameImages[index].getWidth();
    }

    private static void loadSpriteGroup(int group) {

        // A group's images occupy the slots from shortData[group + 1087] up to, but not including,
        // the start of the next group.
        int index = shortData[group + 1087];
        if (!palettesLoaded) {
            // Palette resource layout: an unsigned count byte, then for each palette an unsigned
            // size byte and size - 1 colour shorts, with entry 0 not stored. A failure leaves
            // palettesLoaded false, so the next call tries again.
            try {
                openResource("p", 0L);
                int count;

                if ((count = resourceStream.readByte()) < 0) {
                    count += 256;
                }

                palettes = new short[count][];
                for (int palette = 0; palette < count; palette++) {
                    int size;
                    if ((size = resourceStream.readByte()) < 0) {
                        size += 256;
                    }

                    palettes[palette] = new short[size];
                    for (int color = 1; color < size; color++) {
                        palettes[palette][color] = resourceStream.readShort();
                    }

                }
                palettesLoaded = true;
            } catch (Exception exception) {
            }
        }

        // The group counts as loaded when its first slot holds an image, so unloadSpriteGroup must
        // clear the whole range before a reload can happen.
        if (frameImages[index] != null) {
            return;
        }
        try {
            openResource("g" + group, 0L);
            // loadFrame returns the slot after the frame's last variant, and that value drives the
            // loop up to the group's end slot.
            for (; index < shortData[1087 + (group + 1)]; index = loadFrame(index)) {
                tickAnimation(2, index);
            }

            closeResource();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Dropping the references lets the images be collected and makes the next loadSpriteGroup read
     * the group again.
     */
    private static void unloadSpriteGroup(int group) {
        int start = shortData[group + 1087];
        int end = shortData[1087 + (group + 1)];
        for (int index = start; index < end; index++) {
            frameImages[index] = null;
        }

    }

    // Reads one frame and its transformed variants; returns the next free image slot
    private static int loadFrame(int index) {
        try {
            // Frame header: width and height as unsigned shorts, then the palette index byte.
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            // Palette 255 makes the pixel block frameWidth * 4 * frameHeight bytes; otherwise
            // there is one index byte per pixel, so a 16 x 8 frame reads 128 bytes.
            int size = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? frameWidth << 2 : frameWidth) * frameHeight;
            // Pixels go to the tail of pngData, which leaves the head free for encodePng's output;
            // a 16 x 8 frame starts at 78674 - 128 - 1 = 78545.
            int start = 78674 - size - 1;
            readResourceBytes(start, size, pngData);
            transposed = false;
            pixelStart = start;
            // Keeps the original pixels so every variant below is rebuilt from them, because the
            // copy routines overwrite the tail.
            for (int pixel = 0; pixel < size; pixel++) {
                pixelCopy[pixel] = pngData[pixel + start];
            }

            encodePng(start);
            frameImages[index] = createImage(pngData, 0, pngSize);
            int transformCount;
            // Only the low four bits give the variant count, so at most 15 variants follow, each
            // named by one signed byte.
            if ((transformCount = resourceStream.readByte() & 0xf) > 0) {
                int[] transforms = new int[transformCount];
                for (int transform = 0; transform < transformCount; transform++) {
                    transforms[transform] = resourceStream.readByte();
                }

                for (int transform = 0; transform < transformCount; transform++) {
                    for (int pixel = 0; pixel < pixelOffset; pixel++) {
                        pngData[pixel + pixelStart] = pixelCopy[pixel];
                    }
                    // Codes 1, 3, 6 and 7 transpose the frame (quarter turn clockwise, quarter
                    // turn anticlockwise, transpose, anti-transpose); 2 turns it by 180 degrees, 4
                    // mirrors it left to right and 5 flips it top to bottom.
                    switch (transforms[transform]) {
                        case 1:
                            copyFrameRotated(true, false);
                            break;

                        case 6:
                            copyFrameRotated(false, false);
                            break;

                        case 7:
                            copyFrameRotated(true, true);
                            break;

                        case 3:
                            copyFrameRotated(false, true);
                            break;

                        case 2:
                            copyFrame(true, true);
                            break;

                        case 4:
                            copyFrame(true, false);
                            break;

                        case 5:
                            copyFrame(false, true);
                            break;
                    }
                    encodePng(pixelStart);
                    frameImages[index + 1] = createImage(pngData, 0, pngSize);
                    // Each variant sits one slot after the tag that names it, which is the layout
                    // findFrameIndex walks.
                    frameTransforms[index] = transforms[transform];
                    index++;
                }

                // Marks the slot of the last variant as the end of this sprite's list; a frame
                // with no variants writes no marker.
                frameTransforms[index] = 15;
            }
        } catch (Exception exception) {
        }
        // Next free slot: one past the last image written, even when reading failed partway.
        return index + 1;
    }

    private static void drawFrame(int sprite, int x, int y, int anchor,
            int transform) {

        int width = getFrameWidth(sprite);
        int height = getFrameHeight(sprite);
        // These codes are the transposing variants, whose images have width and height exchanged,
        // so the anchor offsets must use the swapped size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        // The anchor is resolved here into a top-left corner, so drawFrame gets anchor 0, which
        // MIDP treats as TOP | LEFT.
        int left = x - getHorizontalOffset(anchor, width);
        int top = y - getVerticalOffset(anchor, height);
        int frame = findFrameIndex(sprite, transform);
        graphics.drawImage(frameImages[frame], left, top, 0);
    }

    private static void setVolume(int level) {
        // Does nothing until a player exists; the volume control is fetched again on each call.
        if (player != null) {
            int volume;
            // Scales a 0..64 level to 0..100 and clamps it, so 64 gives 6400 >> 6 = 100 and 32
            // gives 50; the * 256 >> 8 pair leaves the value unchanged.
            if ((volume = (((level * 100) >> 6) * 256) >> 8) > 100) {
                volume = 100;
            } else if (volume < 0) {
                volume = 0;
            }
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
        }
    }

    private static void loadSound(int bank) {
        // The first call sets up two bank flags and six shared data slots and marks no sound as
        // current.
        if (!soundInitialized) {
            player = null;
            currentSound = -1;
            soundBankLoaded = new boolean[2];
            soundData = new byte[6][];
            for (int entry = 0; entry < 2; entry++) {
                soundBankLoaded[entry] = false;
            }

            soundInitialized = true;
        }
        if (soundBankLoaded[bank]) {
            return;
        }
        // A bank covers count consecutive sounds starting at first; intData[first + 4] is the byte
        // position of its data in the s resource, and each sound's size sits at intData[sound +
        // 24].
        short first = shortData[bank + 1842];
        short count = shortData[bank + 1840];
        int offset = intData[first + 4];
        try {
            openResource("s", offset);
            for (int sound = first; sound < first + count; sound++) {
                tickAnimation(3, sound);
                byte type = byteData[sound + 3100];
                int size = intData[sound + 24];
                // Types 1 and 11 are kept in their data slot; any other type is skipped so the
                // stream stays lined up with the next sound.
                switch (type) {
                    case 1:
                    case 11: {
                        short slot = shortData[sound + 1844];
                        soundData[slot] = new byte[size];
                        readResourceBytes(0, size, soundData[slot]);
                        break;
                    }
                    default:
                        // skip may move fewer bytes than asked for, so it repeats until the whole
                        // size has been passed.
                        for (long left = size; left > 0L; left -= resourceStream.skip(left)) {
                        }
                        break;
                }
            }
            // The bank is marked only after every sound has been read; an exception returns early
            // with the flag still false, so a later call reads the bank again.
            soundBankLoaded[bank] = true;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void releaseSound(int bank) {
        if (!soundInitialized) {
            return;
        }

        int index = bank;

        if (soundBankLoaded[index]) {
            short first = shortData[index + 1842];
            short count = shortData[index + 1840];
            // Stops the player first when the current sound belongs to this bank, so its data is
            // not dropped while still in use.
            if (first <= currentSound && first + count > currentSound) {
                stopPlayer();
            }
        }

        if (soundBankLoaded[bank]) {
            short first = shortData[bank + 1842];
            short count = shortData[bank + 1840];
            // Only the slot of each type 1 sound is cleared; clearing the flag below lets
            // loadSound read the bank again.
            for (int sound = first; sound < first + count; sound++) {
                if (byteData[sound + 3100] == 1) {
                    short slot = shortData[sound + 1844];
                    soundData[slot] = null;
                }
            }

            soundBankLoaded[bank] = false;
            return;
        }
    }


	/*
	 * A full-screen MIDP game canvas whose state is all static: it plays sounds from loaded resource
	 * blocks through MMAPI, draws text with system fonts or bitmap glyph fonts, and keeps a smoothed
	 * game clock. It also stores options in an RMS record store, reads byte chunks and UTF string
	 * groups from JAR resources, and turns key events into menu, text-entry and gameplay actions. The
	 * tables shortData, byteData and intData hold the offsets and sizes for all of this, so
	 * they must be loaded before any sound, text or string-group call. Key callbacks from the UI
	 * thread only add entries to a short queue. processKeyEvents later drains that queue and
	 * dispatches each event.
	 */
	private static void playSoundEffect(int slot, int priority, int loops) {
		// A type byte of zero, or zero in saveData[0], returns without touching the sound that is
		// already playing.
		byte type = byteData[slot + 3100];
		if (saveData[0] == 0 || type == 0) {
			return;
		}
		// a lower-priority sound does not interrupt one that is still playing
		if (priority < soundPriority && (soundLoops <= 0 || clockTime < soundStartTime + soundLoops * soundLength)) {
			return;
		}
		stopPlayer();
		// The resource block index for this slot. Both branches below read the block's bytes from
		// soundData.
		short sound = shortData[slot + 1844];
		switch (type) {
		case 1:
			String mimeType = "audio/midi";
			short soundIndex = sound;
			int loopCount = loops;
			stopPlayer();
			try {
				// Any failure while creating or starting the player is swallowed. The bookkeeping
				// after the switch still records the slot as current.
				player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), mimeType);
				player.prefetch();
				player.addPlayerListener(playerListener);
				setVolume(saveData[1]);
				// A loop count of 1 keeps the default single play. A count of 0 becomes -1, which
				// MMAPI treats as looping without end.
				if (loopCount != 1) {
					if (loopCount == 0) {
						loopCount = -1;
					}
					player.setLoopCount(loopCount);
				}
				player.start();
			} catch (Exception e) {
			}

			break;
		case 11:
			soundIndex = sound;
			stopPlayer();
			try {
				player = Manager.createPlayer("device://tone");
				// The player is realized before asking for ToneControl, because MMAPI controls are
				// available only after realization.
				player.realize();
				ToneControl control = (ToneControl) player.getControl("ToneControl");
				control.setSequence(soundData[soundIndex]);
				setVolume(saveData[1]);
				player.start();
			} catch (Exception e) {
			}
			break;
		}
		currentSound = slot;
		soundStartTime = clockTime;
		soundPriority = priority;
		// The sound's length comes from intData at slot + 14 and feeds the interruption check
		// at the top of this method.
		soundLength = intData[slot + 14];
		soundLoops = loops;
	}

	private static void stopPlayer() {
		// The priority fields are cleared first, so the next sound always plays even when no
		// player is open.
		soundStartTime = 0;
		soundPriority = 0;
		soundLength = 0;
		if (currentSound == -1 || !soundInitialized) {
			return;
		}
		try {
			player.stop();
			player.close();
		} catch (Exception ex) {
		}
		player = null;
		currentSound = -1;
	}

	/**
	 * Anchor bits follow Graphics. The method returns the pixels to subtract from x; for example,
	 * HCENTER with width 40 gives 20.
	 */
	private static int getHorizontalOffset(int anchor, int width) {
		if ((anchor & Graphics.HCENTER) != 0) {
			return width >> 1;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			return width;
		}
		return 0;
	}

	/**
	 * The result is subtracted from y.
	 */
	private static int getVerticalOffset(int anchor, int height) {
		if ((anchor & Graphics.VCENTER) != 0) {
			return height >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			return height;
		}
		return 0;
	}

	/**
	 * The low 7 bits of font choose the font: 0, 1, 2 and 16 are system fonts and 3 or more are
	 * bitmap fonts. Bit 1024 asks for an outline. drawGlyphs takes no anchor, so for bitmap fonts
	 * the anchor offset is applied here, while system fonts pass the anchor to drawAnchoredText.
	 */
	private static void drawAnchoredText(int font, String text, int x, int y, int anchor) {
		if ((font & 127) >= 3) {
			x -= getHorizontalOffset(anchor, measureText(font, text));
			y -= getVerticalOffset(anchor, getFontHeight(font));
		}
		Graphics g = graphics;
		int fontKey = font & 127;
		if ((cachedGraphics != g || cachedFontFrame != frameNumber || cachedFontKey != fontKey)) {
			cachedGraphics = g;
			cachedFontFrame = frameNumber;
			cachedFontKey = fontKey;
			g.setFont(getFontFor(fontKey));
		}
		// The caller's colour is saved, the four outline copies are drawn in black, and the colour
		// is restored before the main pass.
		int color = graphics.getColor();
		graphics.setColor(0);
		// flag 0x400 draws a black outline around the text
		if ((font & 1024) != 0) {
			if ((font & 127) >= 3) {
				drawGlyphs(font & 127, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}
			if ((font & 127) >= 3) {
				drawGlyphs(font & 127, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}
			if ((font & 127) >= 3) {
				drawGlyphs(font & 127, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}
			if ((font & 127) >= 3) {
				drawGlyphs(font & 127, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}
		graphics.setColor(color);
		if ((font & 127) >= 3) {
			drawGlyphs(font & 127, text, x, y);
		} else {
			graphics.drawString(text, x, y, anchor);
		}
	}

	private static int measureText(int font, String text) {
		// bitmap fonts (id 3 and up) are measured from the glyph advance table
		if ((font & 127) >= 3) {
			String str = text;
			int fontId = font & 127;
			int width = 0;
			for (int i = 0; i < str.length(); ++i) {
				int glyph = glyphIndex(fontId, str.charAt(i));
				// shortData[30 + fontId - 3] gives each bitmap font's base offset into
				// byteData, and the glyph index is added to it.
				width += byteData[shortData[30 + (fontId - 3)] + glyph];
			}
			return width;
		}
		return getFontFor(font).stringWidth(text);
	}

	private static Font getFontFor(int font) {
		switch (font & 127) {
		case 0:
			return smallBoldFont;
		case 1:
			return mediumBoldFont;
		case 2:
			return largeBoldFont;
		case 16:
			return smallPlainFont;
		default:
			// MIDP treats setFont(null) as the default font; MicroEmulator needs it spelled out
			return Font.getDefaultFont();
		}
	}

	private static int getFontHeight(int font) {
		int fontId = font & 127;
		if (fontId >= 3) {
			// A bitmap font's height is one byte at byteData[3096 + fontId - 3]. An unknown
			// system font id gives -1.
			return byteData[3096 + (fontId - 3)];
		}
		switch (fontId) {
		case 0:
			return smallBoldFont.getHeight();
		case 1:
			return mediumBoldFont.getHeight();
		case 2:
			return largeBoldFont.getHeight();
		case 16:
			return smallPlainFont.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int width, int height) {
		// The clip is also kept in fields so that it can be read back and restored later.
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Rebases the clock on the current real time and clears the interval history, so the next
	 * updates average only new frames.
	 */
	private static void resetFrameTimer() {
		frameNumber = 0;
		timeSampleCount = 0;
		frameDelta = 0;
		gameTime = 0;
		animationPaused = false;
		clockTime = (int) System.currentTimeMillis() - baseTime;
		for (int i = 0; i < 4; ++i) {
			timeSamples[i] = 0;
		}
		blinkToggle = true;
		lastBlinkTime = 0;
	}

	/**
	 * The clock moves forward by the average of the recent frame intervals, then closes a quarter
	 * of the gap to real time. Example: raw times 100, 140, 180, 220 average to 40; with
	 * clockTime at 170 the clock goes to 210, then to 212 after adding (220-210)>>2, so
	 * frameDelta is 42.
	 */
	private static void updateFrameTimer() {
		++frameNumber;
		previousTime = clockTime;
		rawTime = (int) System.currentTimeMillis() - baseTime;
		int elapsed = rawTime - previousTime;
		for (int i = 0; i < 3; ++i) {
			timeSamples[i] = timeSamples[i + 1];
		}
		timeSamples[3] = rawTime;
		if (timeSampleCount < 4) {
			++timeSampleCount;
		}
		// average frame length over the last few frames
		if (timeSampleCount > 1) {
			averageFrameDelta = (rawTime - timeSamples[4 - timeSampleCount]) / (timeSampleCount - 1);
		} else {
			averageFrameDelta = 0;
		}
		frameDelta = clockTime;
		clockTime += averageFrameDelta;
		clockTime += rawTime - clockTime >> 2;
		frameDelta = clockTime - frameDelta;
		// When real time jumps more than a second from the previous clock value, as after a
		// suspend, the frame advance is forced to 10 ms instead.
		if (elapsed < -1000 || elapsed > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (gameRunning) {
			// gameTime counts smoothed game time only while a game is running.
			gameTime += frameDelta;
		}
		// blinkToggle flips about every 300 ms and serves as a blink phase.
		if (clockTime - lastBlinkTime > 300) {
			blinkToggle = !blinkToggle;
			lastBlinkTime = clockTime;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", saveData);
	}

	private static void writeIntToOptions(int index, int value) {
		// The value is stored big-endian in saveData[12..15]; for example, 0x01020304 becomes the
		// bytes 1, 2, 3, 4.
		saveData[12] = (byte) (value >> 24);
		saveData[13] = (byte) (value >> 16);
		saveData[14] = (byte) (value >> 8);
		saveData[15] = (byte) value;
	}

	private static int readIntFromOptions(int index) {
		// Each byte is masked with 255 so that sign extension does not spill into the higher
		// bytes.
		return (saveData[12] & 255) << 24 | (saveData[13] & 255) << 16 | (saveData[14] & 255) << 8 | saveData[15] & 255;
	}

	private static void tickAnimation(int kind, int value) {
		// This runs only while loadingActive is set. Every 500 ms of clock time it moves loadingDot
		// forward, cycling 0..3 when flashing and 0..5 otherwise.
		if (loadingActive) {
			updateFrameTimer();
			// After a clock reset, lastLoadingTick can be ahead of clockTime; moving it back 1000 ms
			// makes the next check fire at once.
			if (lastLoadingTick > clockTime) {
				lastLoadingTick = clockTime - 1000;
			}
			if (clockTime - lastLoadingTick > 500) {
				if (showLoadingText) {
					if (++loadingDot > 3) {
						loadingDot = 0;
					}
				} else if (++loadingDot > 5) {
					loadingDot = 0;
				}
				syncFrame();
				lastLoadingTick = clockTime;
			}
		}
	}

	private static void markDirty() {
		loadingBoxPending = true;
		syncFrame();
	}

	public final void hideNotify() {
		if (firstRun && !popupOpen) {
			// keyPressed adds 50 to its argument, so this puts the internal code shortData[17] into
			// the queue.
			instance.keyPressed(shortData[17] - 50);
		}
		stopPlayer();
		if (gameRunning) {
			// Sound is stopped and a running game's state is reset while the canvas is hidden.
			resetState();
		}
		paused = true;
	}

	public final void showNotify() {
		// Key events queued and keys held before the canvas was hidden are dropped, so no key
		// stays stuck down.
		clearKeyStates();
		redrawRequested = true;
		if (firstRun && !popupOpen) {
			instance.keyPressed(shortData[17] - 50);
		}
		paused = false;
	}

	/**
	 * Returns record 1, or null on any failure. The store is closed in every case.
	 */
	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (Exception ex) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return data;
	}

	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// The first save adds the record, which gets id 1 in a fresh store. Later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return ok;
	}

	private static void clearAllRecords() {
		// Deletes every record store of this suite, ignoring failures one by one, and then
		// destroys the MIDlet.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; i < names.length; ++i) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception ex) {
			}
		}
		// exit saves the options from memory again, so they go back to their defaults first
		saveData = new byte[37];
		destroyMidlet();
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
		}
	}

	private static void openResource(String name, long size) {
		try {
			// Ticking here keeps the animation of tickAnimation moving while resources load.
			tickAnimation(4, (int) size);
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
			// On any failure resourceStream stays null.
			while (size > 0L) {
				size -= stream.skip(size);
			}
			resourceStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readResourceBytes(int offset, int length, byte[] buffer) throws IOException {
		// read may return fewer bytes than asked, so the loop continues. It needs resourceStream
		// opened by openResource.
		while (length > 0) {
			int read = resourceStream.read(buffer, offset, length);
			offset += read;
			length -= read;
		}
	}

	private static byte[] loadChunk(int chunkId, int offset, int length, byte[] buffer) {
		// The caller's buffer is reused when it is large enough. The bytes come from resource "/b"
		// plus chunkId, starting at offset; for example, chunk 3 reads "/b3".
		if (buffer == null || buffer.length < length) {
			buffer = new byte[length];
		}
		try {
			openResource(new StringBuffer().append("b").append(chunkId).toString(), offset);
			readResourceBytes(0, length, buffer);
			closeResource();
		} catch (IOException ex) {
		}
		return buffer;
	}

	private static void clearStringGroup(int group) {
		// Group g owns label indices from shortData[1082 + g] up to, but not including,
		// shortData[1083 + g].
		for (int i = shortData[group + 1082]; i < shortData[1082 + (group + 1)]; ++i) {
			texts[i] = null;
		}
	}

	private static void loadStringGroup(int group) {
		// A non-null first label means the group is already loaded. The group's strings are then
		// read in order as UTF from resource "/l", starting at offset intData[group].
		if (texts[shortData[group + 1082]] != null) {
			return;
		}
		try {
			openResource("l", intData[group]);
			for (int i = shortData[group + 1082]; i < shortData[1082 + (group + 1)]; ++i) {
				texts[i] = resourceStream.readUTF();
			}
			closeResource();
		} catch (Exception ex) {
		}
	}

	private static String replacePlaceholder(String text, String value, int index) {
		// Only the first "%index" is replaced. For example, "Level %1" with "5" and index 1 gives
		// "Level 5"; text without the token is returned unchanged.
		String token = new StringBuffer().append("%").append(index).toString();
		int pos;
		if ((pos = text.indexOf(token)) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + token.length(), text.length())).toString();
	}

	private static void clearKeyStates() {
		keyEventCount = 0;
		for (int i = 0; i < 110; ++i) {
			keyDown[i] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		lastKeyTimeMs = (int) System.currentTimeMillis();
		// Wakes any thread waiting on lock, such as one sleeping until a key arrives.
		synchronized (lock) {
			lock.notifyAll();
		}
		int tooHigh = 0;
		// Only codes -50..59 are accepted and stored as 0..109. For example, KEY_NUM5 (53) becomes
		// 103 and game action -1 becomes 49.
		if (keyCode + 50 >= 110) {
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50) {
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0) {
			return;
		}
		inputPending = true;
		// When 19 events are pending, the queue and all down states are cleared, and events not
		// yet processed are lost.
		if (keyEventCount >= 19) {
			clearKeyStates();
		}
		keyCode += 50;
		keyQueueCodes[keyEventCount] = keyCode;
		keyQueuePressed[keyEventCount] = true;
		++keyEventCount;
	}

	public final void keyReleased(int keyCode) {
		int tooHigh = 0;
		if (keyCode + 50 >= 110) {
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50) {
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0) {
			return;
		}
		inputPending = true;
		if (keyEventCount >= 19) {
			clearKeyStates();
		}
		keyCode += 50;
		keyQueueCodes[keyEventCount] = keyCode;
		keyQueuePressed[keyEventCount] = false;
		++keyEventCount;
	}

	private static void processKeyEvents() {
		// Events are handled in arrival order. A press sets the down state and dispatches; a
		// release only clears the down state.
		for (int index = 0; index < keyEventCount; ++index) {
			int key = keyQueueCodes[index];
			if (keyQueuePressed[index]) {
				keyDown[key] = true;
				if (modalActive) {
					int keyPos = key;
					// Code 46 resets lastCharIndex, so the next digit press appends a new
					// character instead of cycling.
					if (matchesKeyCode(key, 46)) {
						lastCharIndex = -1;
					} else {
						int keyNext = keyPos;
						int charOffset;
						int charIndex;
						// digit keys cycle through the characters mapped to them
						if ((charIndex = (charOffset = keyPos - 98) >= 0 && charOffset <= 9 ? charOffset : -1) != -1) {
							// Pressing the same digit again within 1000 ms replaces the last
							// character with the next one in that key's range of keyLetters, from
							// charRangeStarts[k] to charRangeStarts[k+1], and wraps to the start.
							// For example, '2' pressed twice gives keyLetters[charRangeStarts[2] +
							// 1].
							if (lastCharIndex == charIndex && clockTime - lastCharTime < 1000) {
								if (++charCycleIndex == charRangeStarts[charIndex + 1] - charRangeStarts[charIndex]) {
									charCycleIndex = 0;
								}
								if (inputText.length() > 0) {
									inputText = inputText.substring(0, inputText.length() - 1);
								}
								inputText = new StringBuffer().append(inputText).append((char) keyLetters[charRangeStarts[charIndex] + charCycleIndex]).toString();
							} else {
								if (lastCharIndex != charIndex || clockTime - lastCharTime >= 1000) {
									charCycleIndex = 0;
									// A new character at the length limit inputMaxLength replaces the
									// last character instead of making the text longer.
									if (inputText.length() == inputMaxLength) {
										inputText = inputText.substring(0, inputText.length() - 1);
									}
								}
								inputText = new StringBuffer().append(inputText).append((char) keyLetters[charRangeStarts[charIndex] + charCycleIndex]).toString();
							}
							lastCharTime = clockTime;
							lastCharIndex = charIndex;
						} else if (matchesKeyCode(keyPos, 196625)) {
							inputDone = true;
						} else if (matchesKeyCode(keyPos, 43)) {
							if (inputText.length() > 0) {
								inputText = inputText.substring(0, inputText.length() - 1);
								charCycleIndex = 0;
								blinkToggle = true;
							}
							lastCharTime = clockTime;
							lastCharIndex = -1;
						}
					}
				} else {
					if (scrollMode != 0) {
						if (scrollMode == 0) {
							continue;
						}
						int keyNum = key;
						int handled;
						// When scrollMode is odd, two grouped keys scroll by 4 or 2, and the
						// event is consumed.
						if ((scrollMode & 1) == 1) {
							if (matchesKeyCode(keyNum, 131085)) {
								stepScroll(4);
								handled = 1;
							} else if (matchesKeyCode(keyNum, 131087)) {
								stepScroll(2);
								handled = 1;
							} else {
								handled = 0;
							}
						} else {
							handled = 0;
						}
						if (handled != 0) {
							continue;
						}
					}
					if (!gameRunning) {
						// Outside a running game, every press goes to handleKey.
						handleKey(key);
					} else {
						int keyA = key;
						int keyB = key;
						// While a dialog is busy, the key's effect depends on currentScreen:
						// screens 22 and 27 close at once when no score, bonus or effect is
						// pending, and other screens wait for the confirm key 196616.
						if (dialogOpen) {
							if (currentScreen != 22 && currentScreen != 27) {
								if (currentScreen != 23 && (currentScreen < 19 || currentScreen > 22)) {
									if (matchesKeyCode(keyB, 196616)) {
										keyDown[key] = false;
										dialogStage = -1;
										buttonSlideTime = 0;
										if (currentScreen == 12) {
											wallsScrolling = timeAttack;
										}
									}
									if (currentScreen == 12 && !timeAttack && matchesKeyCode(keyB, 43)) {
										dialogStage = -1;
										buttonSlideTime = 0;
										wallsScrolling = true;
									}
								} else if (matchesKeyCode(keyB, 196616)) {
									confirmSelection();
								}
							} else if (pendingPoints == 0 && effectPiece == -1 && bannerTimer == 0) {
								closeDialog();
								setState(26);
							} else if (matchesKeyCode(keyB, 196616)) {
								confirmSelection();
							}
						}
						// From boss phase 3 on, only the confirm key matters, and it moves the
						// phase to 4.
						if (endingPhase >= 3) {
							if (matchesKeyCode(keyA, 196616)) {
								endingPhase = 4;
							}
						} else {
							if (matchesKeyCode(keyA, 43) && 12 != currentScreen) {
								backRequested = true;
								if (levelNumber != 60 || (currentScreen < 18 || currentScreen > 23) && currentScreen != 27 && levelClearState <= 0) {
									resetState();
								}
							} else if (!dialogOpen && (currentScreen == 0 || 15 == currentScreen) && bannerTimer == 0) {
								int keyC = keyA;
								if (11 != currentScreen) {
									if (15 == currentScreen && matchesKeyCode(keyC, 44)) {
										advanceStage(15);
									} else if (!timeAttack && matchesKeyCode(keyC, 44)) {
										setState(10);
									} else if (!boardBusy && fallingCell > -1) {
										if (matchesKeyCode(keyC, 131076)) {
											moveLeft();
										}
										if (matchesKeyCode(keyC, 131078)) {
											moveRight();
										}
										if (matchesKeyCode(keyC, 131074)) {
											fastDrop = true;
										}
										if (matchesKeyCode(keyC, 131072)) {
											rotatePiece();
											// The game time of the last rotation or swap is saved
											// in lastRotateTime.
											lastRotateTime = gameTime;
										}
										if (matchesKeyCode(keyC, 131083)) {
											swapUpcomingPieces();
											lastRotateTime = gameTime;
										}
									}
								}
							}
						}
					}
				}
			} else if (keyDown[key]) {
				keyDown[key] = false;
			}
		}
		// The queue is emptied only after every event has been handled.
		keyEventCount = 0;
	}

	// codes of 65536 and above hold a count in the high half and a table offset in the low half
	private static boolean isKeyDown(int keyCode) {
		// Example: 131074 is 2<<16 | 2 and checks the codes in shortData[2] and shortData[3]. A
		// plain code below 110 is read directly, and any other code is false.
		if (keyCode >= 65536) {
			for (int i = 0; i < keyCode >> 16; ++i) {
				short mapped;
				if ((mapped = shortData[(keyCode & 0xffff) + i]) < 110 && keyDown[mapped]) {
					return true;
				}
			}
			return false;
		}
		if (keyCode < 110) {
			return keyDown[keyCode];
		}
		return false;
	}

	private static boolean matchesKeyCode(int key, int code) {
		// Uses the same encoding: a code below 65536 must equal key, and a larger code matches any
		// of its table entries.
		if (code < 65536) {
			boolean result = false;
			if (key == code) {
				result = true;
			}
			return result;
		}
		for (int i = 0; i < code >> 16; ++i) {
			if (shortData[(code & 0xffff) + i] == key) {
				return true;
			}
		}
		return false;
	}

	private void requestRepaint() {
		paintDone = false;
		paintRequested = true;
		// serviceRepaints blocks until the pending paint has run, so the frame is drawn when this
		// method returns.
		repaint();
		serviceRepaints();
	}


	/*
	 * Drives a single-canvas game: run() is the game thread and paint() draws whatever state that
	 * thread has left in the static fields. At start, run() reads fixed-size tables from resource "i"
	 * and normalizes the 37-byte "ropt" option record. It then loops. Each pass advances the frame
	 * timer and input, then either steps the in-game simulation or the menu screen. It then requests a
	 * repaint and yields until paint sets paintDone. paint picks one of four layouts: a loading box,
	 * a modal text-entry prompt, the menu screen, or the layered playfield. Clearing gameThread
	 * stops the loop at its next check.
	 */
	/**
	 * All state is static, so every method works on shared fields. instance is the instance that run()
	 * and syncFrame() ask to repaint, while paint() stores its Graphics in graphics for the draw
	 * helpers.
	 */
    /**
     * Draws nothing unless paintRequested is set, and clears it. Otherwise it draws exactly one
     * layout, chosen in priority order: loading overlay (overlayRequested), modal prompt
     * (modalActive), menu screen (game not running), or the playfield. Helpers draw in call
     * order, so later calls appear on top. An early return leaves paintDone untouched.
     */
    public final void paint(final Graphics gc) {
        cachedFontKey = -1;
        if (!paintRequested) return;
        paintRequested = false;
        graphics = gc;

        // overlayRequested is raised only while syncFrame() waits, so this overlay replaces
        // normal drawing for that frame.
        if (overlayRequested) {
            // Загрузка
            if (loadingBoxPending) {
                // Dot count cycles 1, 2, 3: overlayDotCount 0 gives 1 dot, 1 gives 2, 2 gives 3, 3 gives 1
                // again, with overlayDotCount advancing once per overlay frame.
                String dots = texts[18];
                for (int i = 0; i < 1 + overlayDotCount % 3; ++i) dots += '.';
                ++overlayDotCount;

                // Measured with all three dots so the box keeps one size while the dots animate; a
                // quarter is then added as margin, e.g. 100 px becomes 125.
                int width = measureText(0, texts[18] + "...");
                width += width >> 2;
                int height = smallBoldFont.getHeight();
                // The box is two font heights tall and its top is 160 - 1.5 h. With h = 16 that is
                // 136, so the box spans 136 to 168 and the text, bottom-anchored at y 160, sits in
                // its upper part.
                int posY = SCREEN_H >> 1;
                posY -= height >> 1;
                posY -= height;

                // A black copy offset 1 px left and 2 px down is filled first, so the filled box
                // and its outline leave a shadow edge visible.
                graphics.setColor(0);
                graphics.fillRect(120 - (width >> 1) - 1, posY + 2, width, height << 1);

                graphics.setColor(1010612);
                graphics.fillRect(120 - (width >> 1), posY, width, height << 1);

                graphics.setColor(16757760);
                graphics.drawRect(120 - (width >> 1), posY, width, height << 1);

                // Left-anchored at the start of the full three-dot width, so the text starts at
                // the same x while dots are added; anchor 36 matches Graphics LEFT|BOTTOM.
                drawAnchoredText(0, dots, 120 - (measureText(0, texts[18] + "...") >> 1), SCREEN_H >> 1, 36);
                // The next paint in this branch falls through to drawLoading instead of the dotted
                // box.
                loadingBoxPending = false;
            } else {
                drawLoading();
            }
        } else if (modalActive) {
            // Default line spacing is 40 px, and the three lines take 80 px plus one font height.
            // Shift binds looser than minus, so offsetY is (320 - fh - popupHeight) / 2, e.g. fh
            // 16 gives (320 - 16 - 96) >> 1 = 104.
            int nextY = 40;
            int popupHeight = 80 + getFontHeight(3);
            int offsetY = SCREEN_H - getFontHeight(3) - popupHeight >> 1;
            // For fonts taller than 40 px, or when the block would not fit, spacing becomes one
            // font height. With fh 48 the block is 144 px and offsetY becomes (320 - 48 - 144) >>
            // 1 = 64.
            if (getFontHeight(3) > 40 || SCREEN_H - getFontHeight(3) < popupHeight) {
                nextY = getFontHeight(3);
                offsetY = SCREEN_H - getFontHeight(3) - (nextY * 2 + getFontHeight(3)) >> 1;
            }

            drawHeader();

            // Each line is centered on x 120; 17 matches Graphics TOP|HCENTER.
            drawAnchoredText(3, texts[135], SCREEN_W >> 1, offsetY, 17);
            offsetY += nextY;
            drawAnchoredText(3, texts[136], SCREEN_W >> 1, offsetY, 17);
            offsetY += nextY;
            drawAnchoredText(3, inputText, SCREEN_W >> 1, offsetY, 17);
            if (blinkToggle) {
                // The underscore is left-anchored (20, TOP|LEFT) at the right edge of the centered
                // entry text, i.e. 120 plus half its width.
                drawAnchoredText(3, "_", (SCREEN_W >> 1) + (measureText(3, inputText) >> 1), offsetY, 20);
            }
            drawSoftKeys(inputTitleLabel, 102);
        } else if (!gameRunning) {
            drawMenu();
        } else {
            // Theme colours are refreshed only while themeFade is 0; when it is positive,
            // updateStageFade runs in the game loop instead.
            if (themeFade == 0) updateThemeColors();

            graphics.setColor(primaryColor);
            // Clears only the 192 px column from x 24 to 216; the side strips are left to the
            // drawing below.
            graphics.fillRect(24, 0, 192, SCREEN_H);

            drawDecorations();

            drawWalls();

            drawBoard();

            drawFallingPiece();

            // Shift binds looser than minus is not involved here: the corner frames are skipped
            // only when levelNumber is 60 and the screen is 18–23 or 27 or levelClearState is
            // positive. Otherwise frames 22 and 23 are drawn in the bottom-left and bottom-right
            // corners, subject to the screen checks below.
            if (levelNumber != 60 || (currentScreen < 18 || currentScreen > 23) && currentScreen != 27 && levelClearState <= 0) {
                if (!dialogOpen && !timeAttack && 15 != currentScreen) {
                    drawFrame(22, 2, 318, 36, 0);
                }

                if (15 != currentScreen && 12 != currentScreen) {
                    drawFrame(23, 238, 318, 40, 0);
                }
            }

            drawQueue();

            if (!timeAttack) drawGauge();

            drawHud();

            if (dialogOverlay) {
                drawDialog();
            }

            // Screens 19 to 22 show a moving effect whose position effectX/effectY keep in
            // 16.16 fixed point, hence the >> 16 to get pixels.
            if (currentScreen == 19 || currentScreen == 20 || currentScreen == 21 || currentScreen == 22) {
                if (effectPiece == 0 && currentScreen == 22) {
                    drawAnchoredText(6, effectText, effectX >> 16, effectY >> 16, 20);
                }

                if (effectPiece > 0) {
                    if (currentScreen == 20) {
                        drawFrame(effectPiece, effectX >> 16, effectY >> 16, 36, 0);
                        // The second frame sits 11 px left of the effect point (-14 - -3) and is
                        // raised by half the font-6 height less 6 px.
                        drawFrame(45, (effectX >> 16) - 14 - -3, (effectY >> 16) - getFontHeight(6) / 2 + 6, 36, 0);
                    } else {
                        drawFrame(effectPiece, effectX >> 16, effectY >> 16, 20, 0);
                    }
                }
            }

            drawScorePopups();

            drawParticles();

            // While bannerTimer is positive, a caption and frame bannerFrame are drawn at y
            // bannerPos >> 11: the caption above that line, bottom-anchored, and the frame below
            // it. The start value 655360 gives y 320, the bottom edge.
            if (bannerTimer > 0) {
                if (bannerTimer > 0) {
                    drawAnchoredText(3, texts[26 + bannerType], SCREEN_W >> 1, bannerPos >> 11, 33);
                    drawFrame(bannerFrame, SCREEN_W >> 1, bannerPos >> 11, 17, 0);
                }
            }

            // Drawn only on a frame where the value ((n - 1) / 10 % 3 + 1) % 3 changes, i.e. once
            // every 10 frames. n 11 gives 2 against 1 for n - 2 = 9, so it is drawn; n 12 gives 2
            // and 2, so it is not.
            if (currentScreen == 2 && ((levelNumber - 1) / 10 % 3 + 1) % 3 != ((levelNumber - 2) / 10 % 3 + 1) % 3) {
                drawAnchoredText(5, texts[132], SCREEN_W >> 1, themeCaptionY >> 14, 33);
            }

            if (currentScreen == 25 && effectPiece != -1) {
                drawPiece(effectPiece, effectX >> 16, effectY >> 16);
            }

            // From phase 3 on, lines are drawn at y endingScrollY >> 11 except in phase 4; once
            // endingFadeStep passes 3, the whole 240×320 screen is blacked out over everything drawn
            // so far.
            if (endingPhase >= 3) {
                if (endingPhase != 4) {
                    drawLines(3, 0, endingScrollY >> 11, endingFirstLine);
                }

                if (endingFadeStep > 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                }
            }

            // riseLabelY is the y coordinate the game loop interpolates from 320 up to minus one
            // font height over 3000 ms, so label 148 scrolls up off the screen.
            if (riseLabelTimer > -1) {
                drawAnchoredText(3, texts[148], SCREEN_W >> 1, riseLabelY, 17);
            }

            drawSoftKeys(-1, -1);

            // Dialog contents are drawn early, under the effects, when dialogOverlay is set, and last,
            // over everything, when it is not; never both.
            if (!dialogOverlay) drawDialog();
        }

        // Releases whichever thread is yielding on paintDone for this frame.
        paintDone = true;
    }

    /**
     * Forces one loading-overlay paint: it returns at once if a frame is still in progress.
     * Otherwise it raises overlayRequested so paint takes the overlay branch, requests a repaint,
     * yields until paintDone reads true, then lowers the flag so later paints return to their
     * normal branch.
     */
    private static void syncFrame() {
        if (!paintDone) return;
        redrawRequested = false;
        overlayRequested = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!paintDone);

        overlayRequested = false;
    }

    /**
     * Returns true whenever platformRequest does not throw and false if it does. When
     * platformRequest returns true, meaning in MIDP that the suite must exit before the request is
     * served, the app is shut down through destroyMidlet first.
     */
    private static boolean launchUrl(String url) {
        try {
            // the caller ends the MIDlet once the request went through
            midlet.platformRequest(url);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
    
    /**
     * Body of the game thread. The load order below matters, because each read continues from the
     * same stream position. After setup, every pass does the following in order: frame timer, key
     * events, one state update, then a repaint handshake with paint. A null gameThread is
     * checked after every step that can take time, so stopGame ends the thread within one pass.
     */
    public final void run() {
        // The block below runs only while loadingActive is still false after the resource reads;
        // within that block the flag is set true once the string group is loaded.
        loadingActive = false;
        rankingMode = -1;
        paintDone = true;
        scrollMode = 0;

        // Resource "i" is read as 3110 bytes, then 3089 shorts, then 223 ints, back to back. An
        // IOException is swallowed, so arrays already allocated stay partly filled.
        try {
            openResource("i", 0L);
            byteData = new byte[3110];
            readResourceBytes(0, 3110, byteData);
            shortData = new short[3089];
            for (int i = 0; i < 3089; ++i) {
                shortData[i] = resourceStream.readShort();
            }

            intData = new int[223];
            for (int i = 0; i < 223; ++i) {
                intData[i] = resourceStream.readInt();
            }

            closeResource();
        } catch (IOException ignored) {
        }

        if (!loadingActive) {
            // Millisecond clock truncated to int, like every other time value this class keeps.
            baseTime = (int) System.currentTimeMillis();
            clockTime = 0;
            rawTime = 0;
            previousTime = 0;

            resetFrameTimer();

            // The record is used only if it exists and has exactly 37 bytes. Any other case gets a
            // fresh zero-filled 37-byte array with byte 0 set to 1.
            saveData = loadRecord("ropt");
            if (saveData == null || saveData.length != 37) {
                saveData = new byte[37];
                
                for (int i = 0; i < 37; ++i) {
                    saveData[i] = 0;
                }
                
                saveData[0] = 1;
                saveData[1] = 0;
            }

            // Byte 1 is read into savedVolume and then cleared in memory, so its value is
            // consumed once per launch; a record holding 3 gives savedVolume 3 and leaves byte 1
            // at 0. Byte 0 is cleared first either way.
            saveData[0] = 0;

            savedVolume = saveData[1];

            saveData[1] = 0;

            firstRun = true;
            deferredPage = -1;
            introReady = false;
            initialized = false;
            titleLabel = -1;
            deferredInGamePage = -1;
            cursorPixelY = -1;
            popupOpen = false;
            lastLoadingTick = clockTime;

            totalScore = 0;
            pendingRewards = 0;
            levelNumber = 0;
            pendingPoints = 0;
            currentScreen = 0;
            lastRotateTime = 0;
            fallSpeed = 0;
            continueGame = false;
            multiplier = 1;
            extraRows = 0;
            stateTimer = 0;
            lastUnlockType = -1;
            bonusLevel2 = 0;
            chainStepDone = false;
            liveParticleCount = 0;
            dialogOpen = false;
            messageShown = false;
            dialogFrameShown = true;
            menuMusicPending = false;
            backgroundLoaded = false;

            // Strings of group 0 are loaded before sprites of group 0; loadingActive and showLoadingText
            // are set between and after these two calls.
            loadStringGroup(0);
            loadingActive = true;

            loadSpriteGroup(0);
            showLoadingText = true;
        }

        // Runs whether or not the block above did: the thread starts on the menu screen with no
        // game, no modal prompt, no overlay and not busy, and key states are cleared after
        // initScreen.
        gameStarted = false;
        gameRunning = false;
        overlayRequested = false;
        redrawRequested = false;
        modalActive = false;
        loadingBoxPending = false;
        paused = false;

        initScreen();
        clearKeyStates();
        
        // Each normal pass ends with continue gameLoop, which goes back to the top of the outer
        // loop: the thread check runs again and menuVisible is cleared, so something in the pass
        // must set it again for the idle wait to apply.
        gameLoop:
        do {
            if (gameThread == null) return;
            menuVisible = false;
            do {
                // paused is public, for the MIDlet. While it is set the thread only sleeps 100 ms per
                // pass, with no updates, painting or idle wait.
                if (paused) {
                    try {
                        Thread.sleep(100L);
                    } catch (final Exception ignored) {
                    }
                    if (gameThread == null) return;
                } else {
                    // The timer is advanced before keys and updates, so frameDelta gives the ms
                    // elapsed for this pass to everything below.
                    updateFrameTimer();
                    processKeyEvents();
                    if (gameThread == null) return;

                    // A modal prompt suspends all game and menu updates; the pass only repaints.
                    if (modalActive) {
                        redrawRequested = true;
                    } else {
                        if (gameRunning) {
                            boolean rendered; // render flag
                            int i, rowTopY, tripleStart, columnBase;

                            // A game going back to the menu is not updated: rendered stays false and the
                            // block below returns to the menu screen.
                            if (returnToMenu) rendered = false;
                            else {
                                // One-shot request: it sets musicPlaying, stops music and clears
                                // itself in the same pass.
                                if (backRequested) {
                                    musicPlaying = true;
                                    stopMusic();
                                    backRequested = false;
                                }

                                int particle;
                                // multiplierAnimStep is -1 when idle, otherwise ms since start. Up to 512
                                // ms, multiplierAnimX moves between multiplierX and 240 and multiplierAnimY between
                                // 0 and multiplierY through lerp. Past 512 ms it goes idle and
                                // bursts 14 particles at 14 px right of and 15 px above the
                                // banner.
                                if (multiplierAnimStep > -1) {
                                    multiplierAnimStep += frameDelta;
                                    if (multiplierAnimStep > 512) {
                                        multiplierAnimStep = -1;
                                        for (particle = 0; particle < 6; ++particle) {
                                            spawnParticle(multiplierX + 14, multiplierY - 15, nextRandom() % 4 - 4 << 11, nextRandom() % 4 - 2 << 11, 0, 4000, 600 + (nextRandom() & 511));
                                        }

                                        for (particle = 0; particle < 8; ++particle) {
                                            spawnParticle(multiplierX + 14, multiplierY - 15, nextRandom() % 5 - 3 << 11, nextRandom() % 5 - 5 << 11, 0, 4000, 600 + (nextRandom() & 511));
                                        }
                                    } else {
                                        multiplierAnimX = lerp(multiplierX, SCREEN_W, multiplierAnimStep, 512);
                                        multiplierAnimY = lerp(0, multiplierY, multiplierAnimStep, 512);
                                    }
                                }

                                // Only when no effect is active (effectPiece -1), no clear-out is
                                // running and the screen is not 28. The first triple with a
                                // positive head starts screen 25 and an effect: x is 108, 96 or
                                // 120 for triples 0, 1 and 2, and y is 0 or 20. The break stops
                                // the scan after one effect even though yOffset has been reused as
                                // a position.
                                if (currentScreen != 28 && bonusesAwarded > 0 && effectPiece == -1 && levelClearState == 0) {
                                    particle = 0;

                                    int yOffset;
                                    for (yOffset = 0; yOffset < 9; yOffset += 3) {
                                        if (bonusQueue[yOffset] > 0) {
                                            bonusSlot = yOffset / 3;
                                            bonusKind = bonusQueue[yOffset] - 33;
                                            tripleStart = yOffset;
                                            columnBase = 108;
                                            yOffset = particle;
                                            if (tripleStart / 3 == 1) {
                                                columnBase -= 12;
                                                yOffset += 20;
                                            } else if (tripleStart / 3 == 2) {
                                                columnBase += 12;
                                                yOffset += 20;
                                            }

                                            currentScreen = 25;
                                            startBonusFlight(bonusQueue[tripleStart + 1], bonusQueue[tripleStart + 2], columnBase, yOffset, bonusQueue[tripleStart]);
                                            break;
                                        }
                                    }
                                }

                                // Starts a weapon banner when none is showing and unlockCount
                                // still has drops. It takes the first set unlock flag as
                                // bannerType; if none is set, lastUnlockType keeps its earlier
                                // value. bannerTimer 3000 marks the banner as active.
                                if (bannerTimer == 0 && unlockCount > 0) {
                                    for (i = 0; i < 19; ++i) {
                                        if (newUnlocks[i]) {
                                            lastUnlockType = i;
                                            newUnlocks[i] = false;
                                            break;
                                        }
                                    }

                                    --unlockCount;
                                    playSound(3);
                                    bannerTimer = 3000;
                                    bannerFrame = 24;
                                    bannerType = lastUnlockType;
                                    bannerPos = 655360;
                                    bannerPhase = 0;
                                } else {
                                    // Every 15000 ms of this phase advances one step. Steps 4, 8
                                    // and 12 raise colorCount and refill colorTable with 1
                                    // to limit; every other step, and all steps after 12, add 4 to
                                    // baseFallSpeed. Example: at 60001 ms the step becomes 4, so
                                    // the limit grows.
                                    if (!dialogOpen && timeAttack && bannerTimer < 1 && !boardFalling) {
                                        playTime += frameDelta;
                                        tryUnlock(30, playTime);
                                        tryUnlock(31, playTime);
                                        if ((timeAttackStep + 1) * 15000 < playTime) {
                                            ++timeAttackStep;
                                            if (timeAttackStep > 12 || (timeAttackStep & 3) != 0) {
                                                baseFallSpeed += 4;
                                            } else {
                                                ++colorCount;
                                                for (particle = 0; particle < colorCount; ++particle) {
                                                    colorTable[particle] = particle + 1;
                                                }
                                            }
                                        }
                                    }

                                    if (boardFalling) {
                                        // cells fall in 20 ms steps until they leave the screen
                                        for (particle = frameDelta; particle > 0; particle -= 20) {
                                            for (i = 239; i >= 0; --i) {
                                                if (cellValues[i] != 0) {
                                                    if (cellOffsetY[i] == 0) {
                                                        cellOffsetY[i] = 8;
                                                        cellOffsetX[i] = 8;
                                                        break;
                                                    }

                                                    // For a moving cell the speed grows by 160 per slice
                                                    // and the position by 20 × speed. Position >> 12 is
                                                    // the pixel drop. The cell is cleared once its row
                                                    // top (20 × row), plus the drop, plus gridTop
                                                    // passes 320, e.g. cell 200 has row 12 and starts at
                                                    // 240 px.
                                                    rowTopY = 0;
                                                    rowTopY += TILE_HEIGHT * (i >> 4);
                                                    cellOffsetX[i] += 160;
                                                    cellOffsetY[i] += 20 * cellOffsetX[i];
                                                    int fallY = cellOffsetY[i];

                                                    if (rowTopY + (fallY >> 12) + gridTop > SCREEN_H) {
                                                        cellValues[i] = 0;
                                                        cellOffsetY[i] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (themeFade > 0) {
                                        updateStageFade();
                                    }

                                    updateTimers();

                                    if (bannerTimer < 1 && !dialogOpen && (currentScreen == 0 || currentScreen == 25)) {
                                        updateGame();
                                    }

                                    updateBonusFlight();

                                    if (bannerTimer == 0) {
                                        updateStage();
                                    }

                                    int riseY;
                                    // Clear-out phase 1 runs in three stages, and columnBase stays
                                    // 1 only if a stage found nothing left to do. First, every
                                    // ordinary cell (not 0, 100 or 39) is negated and given a
                                    // negative delay from -400 ms down, which counts up by
                                    // frameDelta until it reaches 0 and the cell is removed.
                                    if (levelClearState > 0 && levelClearState == 1) {
                                        columnBase = 1;

                                        for (int cell = 0; cell < BOARD_CELLS; ++cell) {
                                            if (cellValues[cell] != 0 && cellValues[cell] != 100 && cellValues[cell] != 39) {
                                                columnBase = 0;
                                                if (cellOffsetY[cell] == 0) {
                                                    cellValues[cell] = -cellValues[cell];
                                                    cellOffsetY[cell] = -400 - nextRandom() % 600;
                                                } else {
                                                    cellOffsetY[cell] += frameDelta;
                                                    if (cellOffsetY[cell] >= 0) {
                                                        cellOffsetY[cell] = 0;
                                                        cellValues[cell] = 0;
                                                    }
                                                }
                                            }
                                        }

                                        // Once no ordinary cells remain, the first cell holding 39
                                        // rises: its flag grows by 4 ms per ms and its y is cellY
                                        // minus 20 × flag / 150. It trails 3 particles per frame
                                        // and is removed above y -24. Only one such cell moves per
                                        // frame.
                                        if (columnBase != 0) {
                                            columnBase = 1;

                                            for (int cell = 0; cell < BOARD_CELLS; ++cell) {
                                                if (cellValues[cell] == 39) {
                                                    columnBase = 0;
                                                    cellOffsetY[cell] += frameDelta << 2;

                                                    riseY = cellY(cell) - 20 * cellOffsetY[cell] / 150;
                                                    for (int particleCount = 0; particleCount < 3; ++particleCount) {
                                                        spawnJitteredParticleAt(cellX(cell), riseY, 0, -1024 - (nextRandom() & 511), 0, 0, 400 + (nextRandom() & 255));
                                                    }

                                                    if (riseY < -24) {
                                                        columnBase = 1;
                                                        cellValues[cell] = 0;
                                                        cellOffsetY[cell] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        // The stage ends only when all cells are gone and the
                                        // alarm, ammo timers and bullets are idle. collectRewards
                                        // returning 0 sends the game to state 23, and levelClearState 2
                                        // keeps this block from running again.
                                        if (columnBase != 0 && feverTimer == 0 && chainFlashTimer == 0 && scorePopupCount == 0) {
                                            if (collectRewards() == 0) {
                                                setState(23);
                                            }
                                            levelClearState = 2;
                                        }
                                    }

                                    if (bannerTimer > 0) {
                                        updateBanner();
                                    }

                                    // Each live bullet loses frameDelta from its timer and is
                                    // removed once the timer goes negative. Otherwise its value 40
                                    // slots higher drops by 2048 per elapsed ms.
                                    for (particle = 0; particle < scorePopupCount; ++particle) {
                                        scorePopups[particle] -= frameDelta;
                                        if (scorePopups[particle] < 0) {
                                            removeScorePopup(particle);
                                        } else {
                                            scorePopups[particle + 40] += frameDelta * -2048;
                                        }
                                    }

                                    // riseLabelTimer counts ms from 0 and drives the rising label
                                    // drawn by paint; it returns to -1, which hides the label, at
                                    // 3000 ms.
                                    if (riseLabelTimer > -1) {
                                        riseLabelTimer += frameDelta;
                                        riseLabelY = lerp(SCREEN_H, -getFontHeight(3), riseLabelTimer, 3000);
                                        if (riseLabelTimer >= 3000) riseLabelTimer = -1;
                                    }

                                    flushPendingScore(false);
                                }
                                // Particles and the dialog advance every unpaused frame, including
                                // frames spent on the banner start above.
                                updateParticles();
                                updateDialog();
                                redrawRequested = true;
                                rendered = true;
                            }

                            // Leaving a game: the level is released, the timer is restarted so the
                            // pause time is not counted as a frame delta, and the menu screen is
                            // rebuilt with fresh key states.
                            if (!rendered) {
                                if (gameThread == null) return;
                                releaseLevel();
                                resetFrameTimer();
                                gameStarted = false;
                                gameRunning = false;
                                redrawRequested = false;
                                initScreen();
                                clearKeyStates();
                            }
                        } else {
                            // updateFrame returning false ends the menu step. The first time, it
                            // loads the level after dropping string group 2 and sound 0. After
                            // that it only re-lays out a pending message and copies the dialog
                            // geometry into the content fields used afterwards.
                            if (!updateFrame()) {
                                if (gameThread == null) return;
                                redrawRequested = false;
                                gameRunning = true;
                                if (!gameStarted) {
                                    clearStringGroup(2);
                                    releaseSound(0);
                                    popupText = null;

                                    resetFrameTimer();

                                    gameStarted = true;
                                    initLevel();
                                } else {
                                    if (savedText != null) {
                                        layoutText(savedLayoutId, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                                        contentX = savedBoxX;
                                        contentY = savedBoxY;
                                        contentWidth = savedBoxWidth;
                                        contentHeight = savedBoxHeight;
                                        textOriginX = savedTextX;
                                        textOriginY = savedTextY;
                                        scrollMode = savedScrollMode;
                                    }
                                }
                                clearKeyStates();
                            }
                        }
                    }

                    if (gameThread == null) return;
                    // Repaint handshake: it yields until paint has set paintDone and inputPending
                    // stayed false for a whole spin. inputPending is cleared before each yield, so
                    // another thread setting it forces at least one more spin.
                    if (redrawRequested) {
                        instance.requestRepaint();
                        do {
                            inputPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {
                            }
                        } while (!paintDone || inputPending);

                        redrawRequested = false;
                    } else {
                        if (gameThread == null) return;
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }
                    }

                    // outside the game, wait for a key after ten idle seconds
                    boolean idleInMenu = !gameRunning & menuVisible;
                    boolean idleTimeout = false;
                    // Both sides are truncated int milliseconds, so this compares times within the
                    // int range of the clock.
                    if (lastKeyTimeMs + 10000 < (int) System.currentTimeMillis()) {
                        idleTimeout = true;
                    }

                    // Blocks for at most 10 s per pass. If the wait throws, the idle clock is
                    // restarted so the next passes do not block again at once.
                    if (idleInMenu & idleTimeout) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (final Exception ignored) {
                                lastKeyTimeMs = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Jumps back to the outer loop rather than the inner one, so the thread check
                    // and the menuVisible reset run before the next frame.
                    continue gameLoop;
                }
            } while (gameThread != null);
            // Reached only when the inner loop sees gameThread null after a busy pass.
            break;
        } while (true);
    }

    /**
     * Clearing gameThread first makes run() return at its next check; the player is then stopped
     * and the options are saved, in that order.
     */
    public static void stopGame() {
        gameThread = null;
        stopPlayer();
        saveOptions();
    }

    /**
     * destroyApp is called with false, the non-unconditional form in MIDP.
     */
    private static void destroyMidlet() {
        (midlet).destroyApp(false);
    }

    /**
     * Returns to the menu screen without touching the key states: it stops the player, marks no
     * game running and rebuilds the screen.
     */
    private static void resetState() {
        int i = 1;
        stopPlayer();
        gameRunning = false;
        initScreen();
    }

	/*
	 * Runs the menu side of the canvas: a stack of pages built from short tables in shortData, key
	 * handling that moves a cursor or triggers items, and confirmation popups. A page's list sits at
	 * shortData[1854 + shortData[1931 + page]] as mode, title label, count, then item ids. Item id n
	 * owns four shorts at 1948 + n*4: type, parameter, state and label. pushPage and popPage change
	 * the stack and call layoutPage, which rebuilds the entries and then calls updateScroll. handleKey
	 * sends each key to the open popup, the intro screen or the page mode, and activateItem acts by
	 * item type, passing types 2 and 3 through tryOpenPopup first.
	 */
    /**
     * Sets up either the intro screen (firstRun) or the menu. The menu path empties the page stack
     * and pushes a start page. On the first normal pass, guarded by initialized, it also edits the
     * root menu, resets page state, builds unlockThresholds and plays a sound.
     */
    private static void initScreen() {
        if (firstRun) {
            loadSpriteGroup(1);
            loadStringGroup(1);
            saveData[0] = 0;
            tryOpenPopup(9);
        } else {
            // leaveMenuPending makes handleKey ignore keys and updateFrame return false, so it is
            // cleared before the stack is rebuilt.
            leaveMenuPending = false;
            // Empties the stack; the next pushPage raises menuStackTop to 0 and saves no cursor,
            // because there is no level below.
            menuStackTop = -1;
            if (gameStarted) {
                if (deferredInGamePage != -1) {
                    pushPage(deferredInGamePage);
                    deferredInGamePage = -1;
                } else {
                    pushPage(2);
                }

                stopPlayer();
            } else {
                loadStringGroup(2);
                loadSound(0);
                if (!initialized) {
                    try {
                        String gmgUrl;
                        // A missing, empty or unreadable URL property hides item 16. Index 2014 is
                        // 1948 + (16 << 2) + 2, that item's state slot, and layoutPage leaves out
                        // items in state 2.
                        if ((gmgUrl = midlet.getAppProperty("X-Mrg-GMG-URL")) == null
                                || gmgUrl.equals("")) {
                            shortData[2014] = 2;
                        }
                    } catch (Exception e) {
                        shortData[2014] = 2;
                    }

                    // Put item 16 into the main menu right after item 3, within the list's current length.
                    int anchorPos = findItemIndex(0, 3);
                    // rootList is page 0's list start, and the slot at offset 4 + anchorPos holds
                    // the item right after item 3. insertPos is that item's position, so item 16
                    // goes in just before it.
                    short rootList = shortData[1931];
                    short nextItem = shortData[1854 + (rootList + 4 + anchorPos)];
                    int newItem = 16;
                    int insertPos = findItemIndex(0, nextItem);
                    short listStart = shortData[0 + 1931];
                    // Shifts the entries from insertPos on one slot later, walking from the end so
                    // nothing is read after it has been overwritten. The count at offset 2 is not
                    // raised, so the old last entry is lost: [3, 8, 5] becomes [3, 16, 8].
                    for (int k = shortData[1854 + (listStart + 2)] - 1; k > insertPos; k--) {
                        shortData[1854 + (listStart + k + 3)] = shortData[1854 + (listStart + k + 2)];
                    }
                    shortData[1854 + (listStart + insertPos + 3)] = (short) newItem;

                    if (!initialized) {
                        backgroundLoaded = true;
                        menuOpenTime = clockTime;
                        focusRow = -1;
                        applyFlagState();
                        focusWidth = -1;
                        barAmplitude = 0;
                        // levelNumber is kept at 1 or more.
                        if (levelNumber < 1) {
                            levelNumber = 1;
                        }

                        laneIndex = 0;
                        startLevel = 0;
                        levelTens = 0;
                        pickerRow = 0;
                        pickerScroll = 0;
                        levelGroupCount = 1;
                        pickerLimit = 0;
                        footerHeight = 0;
                        slideStartTime = 0;
                        slideBaseOffset = 0;
                        slideState = 0;
                        slideHoldUntil = 0;
                        targetLane = 0;
                        editingTens = false;
                        updatePageCount();
                        if (unlockThresholds == null) {
                            // Resource entries 40, 41 and 42 give loadChunk the offset, index and
                            // length; the length is taken as a multiple of four.
                            int offset = intData[40];
                            int index = intData[41];
                            int length = intData[42];
                            int[] thresholds = new int[length >> 2];
                            byte[] chunk = loadChunk(offset, index, length, null);

                            // Packs each four bytes big-endian into one int, so 0x12 0x34 0x56
                            // 0x78 become 0x12345678; & 255 stops negative bytes from
                            // sign-extending.
                            for (int k = 0; k < length; k += 4) {
                                thresholds[k >> 2] =
                                        ((chunk[k] & 255) << 24)
                                                + ((chunk[k + 1] & 255) << 16)
                                                + ((chunk[k + 2] & 255) << 8)
                                                + (chunk[k + 3] & 255);
                            }

                            unlockThresholds = thresholds;
                        }

                        // With saveData[36] equal to 1, start-up sets continueGame and blocks the
                        // menu with leaveMenuPending.
                        if (saveData[36] == 1) {
                            continueGame = true;
                            leaveMenuPending = true;
                        }

                        playSoundEffect(4, 200, 0);
                        initialized = true;
                    }
                }

                // On this path page 0 is always at the bottom of the stack, so backing out of any
                // page pushed above it returns there.
                pushPage(0);
                if (deferredPage != -1) {
                    pushPage(deferredPage);
                    deferredPage = -1;
                }
            }
        }
    }

    /**
     * Per-frame menu update. It returns false only while leaveMenuPending holds and otherwise
     * requests a repaint. During the intro its setup runs once, guarded by introReady and popupOpen.
     */
    private static boolean updateFrame() {
    if (firstRun) {
        if (!introReady && !popupOpen) {
            if (saveData[36] == 1) {
                // With saveData[36] set, the intro feeds itself a key press of shortData[17] - 50
                // and does not reset the intro animation values.
                instance.keyPressed(shortData[17] - 50);
            } else {
                splashStep = 0;
                splashTimer = 0;
                splashY = -3211264;
                splashSpeed = 0;
                splashTick = 0;
            }

            // introReady limits this block to one run and lets handleKey accept the key that ends the
            // intro.
            introReady = true;
        }

        redrawRequested = true;
        return true;
    } else if (leaveMenuPending) {
        return false;
    } else {
        // Slides the window so menuCursor lies in firstVisibleItem .. firstVisibleItem +
        // visibleRows - 1. With 5 rows, first 0 and cursor 7, first becomes 3.
        while(firstVisibleItem > menuCursor) {
            --firstVisibleItem;
        }

        while (firstVisibleItem + visibleRows <= menuCursor) {
            ++firstVisibleItem;
        }

        updateScroll();
        redrawRequested = true;
        return true;
    }
}

    /**
     * Returns true when the caller may carry out the item now, and false when a confirmation popup
     * opened instead. A popup opens only for items whose parameter slot is 1 and only when none is
     * open. Items run from inside a popup (14, 15 and the re-run of popupItem) therefore always
     * pass.
     */
    private static boolean tryOpenPopup(int itemIndex) {
        short popupFlag = shortData[1948 + ((itemIndex << 2) + 1)];
        if (!popupOpen && popupFlag == 1) {
            popupOpen = true;
            popupItem = itemIndex;
            // popupScrollMode is where items 14 and 15 hand control back when the popup closes.
            popupScrollMode = scrollMode;
            int popupId = itemIndex;
            focusRow = -1;
            if (popupId == 1){
                popupText = texts[99];
            } else if (popupId == 25) {
                popupText = texts[100];
            } else {
                popupText = null;
            }
            // Items other than 1 and 25 get texts[3] with the item's own label put into
            // placeholder 1.
            if(popupText == null) {
                popupText = replacePlaceholder(texts[3], texts[shortData[1948 + ((itemIndex << 2)+3)]], 1);
            }
            // The box runs from the menu header down to 314, less one font line and one pixel.
            // popupOpen was just set, so 17 and 32 are the values passed.
            setupTextBox(3, new StringBuffer("\u0016").append(popupText).toString(), 7, computeMenuHeight(), 226, 314 - getFontHeight(3) - 1 - computeMenuHeight(), (popupOpen ? 17 : 0),  (popupOpen ? 32 : 0), 15, false);
            setScrollMode(-1, false);
            // Popup scrolling starts at the top line, and handleKey keeps popupLine within 0 ..
            // totalLines - 1.
            popupLine = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies item itemIndex for an action: 1 activates, and 2 and 3 come from the two adjust keys
     * in handleKey. The type slot picks the behaviour: 1 pushes page param, 4 flips
     * saveData[param] and 5 calls changeOption. Types 2 and 3 run per-item code once tryOpenPopup
     * lets them through.
     */
    private static void activateItem(int itemIndex, int action) {
        short itemType = shortData[1948 + (itemIndex << 2)];
        short itemParam = shortData[1948 + ((itemIndex << 2) + 1)];
        // Item 16 launches the URL on action 1 whatever its type, before the type checks run.
        if (action == 1 && itemIndex == 16) {
            checkGmgUrl();
        }

        if (itemType == 1 && action == 1) {
            pushPage(itemParam);
        }

        if (itemType == 4 && action == 1) {
            // 1 - x swaps 0 and 1, and the new value is saved at once.
            saveData[itemParam] = (byte)(1 - saveData[itemParam]);
            saveOptions();
            // Flipping slot 0 stops the current player whichever way it flips.
            if (itemParam == 0) {
                stopPlayer();
            }
        }

        if (itemType == 5) {
            if (action == 1) {
                // Action 1 passes 100, while actions 2 and 3 step by +1 and -1.
                changeOption(itemParam, 100);
            }

            if (action == 2) {
                changeOption(itemParam, 1);
            }

            if (action == 3) {
                changeOption(itemParam, -1);
            }

            // Slot 0 at zero after the change stops playback.
            if (itemParam == 0 && saveData[itemParam] == 0) {
                stopPlayer();
            }

            saveOptions();
        }

        // tryOpenPopup is tested last, so a popup can only open for type 2 items on action 1. When
        // it opens, none of the code below runs until the popup is confirmed.
        if (itemType == 2 && action == 1 && tryOpenPopup(itemIndex)) {
            int itemId = itemIndex;
            if (itemIndex == 11) {
                leaveMenuPending = true;
            }

            if (itemId == 5) {
                destroyMidlet();
            }

            if (itemId == 13) {
                popPage();
            }

            // Item 14 confirms. It re-runs the item that opened the popup while popupOpen is
            // still true, so tryOpenPopup lets it through instead of opening another popup. Only
            // after that does the popup close.
            if (itemId == 14) {
                activateItem(popupItem, 1);
                popupOpen = false;
                setScrollMode(popupScrollMode, false);
            }

            // Item 15 cancels: it closes the popup without running the pending item.
            if (itemId == 15) {
                popupOpen = false;
                setScrollMode(popupScrollMode, false);
            }

            if (itemId == 10) {
                clearAllRecords();
            }

            if (itemId == 7) {
                resetAllRankings();
            }

            if (itemId == 9) {
                // Copies savedVolume into slot 1, replacing 0 with 32, marks slot 0 as 1 and
                // applies the value with setVolume.
                saveData[1] = savedVolume;
                if (saveData[1] == 0) {
                    saveData[1] = 32;
                }

                saveData[0] = 1;
                setVolume(saveData[1]);
            }
        }

        if (itemType == 3 && action == 1 && tryOpenPopup(itemIndex)) {
            int itemId = itemIndex;
            // Every type 3 activation makes page 10 start from the saved level, not from an
            // earlier pick.
            editingTens = false;
            if (itemId == 1) {
                // levelGroupCount is the number of tens groups page 10 may offer: saveData[3] = 25 gives
                // 25 / 10 + 1 = 3.
                levelGroupCount = saveData[3] / 10 + 1;
                pushPage(10);
            }

            if (itemId == 0) {
                timeAttack = false;
                continueGame = true;
                leaveMenuPending = true;
            }

            if (itemId == 20) {
                timeAttack = true;
                continueGame = false;
                leaveMenuPending = true;
            }

            if (itemId == 12) {
                leaveMenuPending = true;
                saveAndQuit();
            }

            if (itemId == 25) {
                // Zeroes saveData[3] through saveData[35] and leaves the other slots alone.
                for(int k = 0; k < 33; ++k) {
                    saveData[k + 3] = 0;
                }

                resetAllRankings();
                levelNumber = 1;
                clearSaveFlag();
                updatePageCount();
                saveOptions();
                return;
            }
        }

    }

    /**
     * Handles one key press. Nothing happens while leaveMenuPending holds, and an open popup takes
     * every key. During the intro only key 262166 does anything, and only after updateFrame has
     * set introReady. Otherwise the page mode decides: modes 0 and 5, and text pages other than 6, go
     * on to the shared back check at the end.
     */
    private static void handleKey(int keyCode) {
        if (leaveMenuPending) {
            return;
        }
        if (popupOpen) {
            // In a popup, 196625 confirms through item 14 and 43 cancels through item 15; the
            // other two codes move popupLine, clamped to the text's lines.
            if (matchesKeyCode(keyCode, 196625)) {
                activateItem(14, 1);
            }

            if (matchesKeyCode(keyCode, 43)) {
                activateItem(15, 1);
            }

            if (matchesKeyCode(keyCode, 131085) && --popupLine
                    < 0) {
                popupLine = 0;
            }

            if (matchesKeyCode(keyCode, 131087) && ++popupLine
                    >= totalLines - 1) {
                popupLine = totalLines - 1;
            }

        } else if (firstRun) {
            if (introReady) {
                if (matchesKeyCode(keyCode, 262166)) {
                    // firstRun must be false before initScreen runs, so that it takes the menu
                    // path instead of loading the intro again.
                    firstRun = false;
                    unloadSpriteGroup(1);
                    clearStringGroup(1);
                    initScreen();
                    clearKeyStates();
                }

            }
        } else {
            switch (menuType) {
                case 0:
                case 5: {
                    int step = 0;
                    if (matchesKeyCode(keyCode, 131085)) {
                        step = -1;
                    }

                    if (matchesKeyCode(keyCode, 131087)) {
                        step = 1;
                    }

                    // Move the cursor, wrapping around, until it rests on an enabled item.
                    while (step != 0) {
                        // blinkToggle and lastBlinkTime record that the cursor moved, and when.
                        blinkToggle = true;
                        lastBlinkTime = clockTime;
                        // Wraps at both ends: with 4 entries, -1 becomes 3 and 4 becomes 0. Only
                        // an entry in state 0 ends the loop, so this depends on at least one entry
                        // being in state 0.
                        menuCursor += step;
                        if (menuCursor < 0) {
                            menuCursor = menuItemCount - 1;
                        }

                        if (menuCursor >= menuItemCount) {
                            menuCursor = 0;
                        }

                        if (shortData[1948 + ((menuItems[menuCursor] << 2) + 2)] == 0) {
                            step = 0;
                        }
                    }

                    int itemId = menuItems[menuCursor];
                    // Only the three action codes go further; any other key breaks out to the
                    // shared back check.
                    if (!matchesKeyCode(keyCode, 196625) && !matchesKeyCode(keyCode, 131098)
                            && !matchesKeyCode(keyCode, 131100)) {
                        break;
                    }
                    // 196625 gives action 1, 131098 action 2 and 131100 action 3, the codes
                    // activateItem expects.
                    int action = 1;
                    if (!matchesKeyCode(keyCode, 196625)) {
                        if (matchesKeyCode(keyCode, 131098)) {
                            action = 2;
                        } else if (matchesKeyCode(keyCode, 131100)) {
                            action = 3;
                        }
                    }

                    activateItem(itemId, action);
                    break;
                }
                case 1: {
                    // Text pages: only page 6 has keys of its own, and a handled key returns
                    // before the shared back check.
                    int page = menuStack[menuStackTop];
                    int key = keyCode;
                    boolean handled;
                    if (page == 6) {
                        int currentPage = menuStack[menuStackTop];
                        if (matchesKeyCode(key, 131087)) {
                            // stepScroll is called only while scrollLine can still move that way
                            // within 0 .. scrollLineCount - 1.
                            if (scrollLine < scrollLineCount - 1) {
                                stepScroll(2);
                            }
                        } else if (matchesKeyCode(key, 131085)) {
                            if (scrollLine > 0) {
                                stepScroll(4);
                            }
                        } else if (matchesKeyCode(key, 43)) {
                            popPage();
                        } else if (matchesKeyCode(key, 196625)) {
                            if (currentPage == 6) {
                                checkGmgUrl();
                            } else {
                                destroyMidlet();
                            }
                        }

                        handled = true;
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        return;
                    }
                    break;
                }
                // Pages with their own layouts. Every key here ends in a return, so the shared
                // back check never runs for them.
                case 2: {
                    int page = menuStack[menuStackTop];
                    int key = keyCode;
                    switch (page) {
                        case 10:
                        case 11:
                            // Confirm on the two-step picker. Page 10 takes a tens group below
                            // levelGroupCount and opens page 11. Page 11 sets startLevel = levelTens *
                            // 10 + choice, so group 2 and choice 4 give 24, unless isBeyondLimit
                            // rejects pickerRow.
                            if (matchesKeyCode(key, 196616)) {
                                if (page == 11 && isBeyondLimit(pickerRow)) {
                                    break;
                                }

                                if (page == 10) {
                                    if (pickerRow + pickerScroll >= levelGroupCount) {
                                        break;
                                    }

                                    levelTens = pickerRow + pickerScroll;
                                    pushPage(11);
                                } else {
                                    timeAttack = false;
                                    continueGame = false;
                                    startLevel = levelTens * 10 + pickerRow + pickerScroll;
                                    leaveMenuPending = true;
                                }
                            }

                            if (matchesKeyCode(key, 43)) {
                                // Leaving page 11 sets editingTens, so page 10 rebuilds its pick
                                // from levelTens instead of the saved level.
                                editingTens = page == 11;
                                popPage();
                            }

                            // The long expression is the number of rows R that fit between header
                            // and footer; with both font heights 12 it is (320 - 18 - 63 - 2) / 14
                            // = 16. The list scrolls only when the cursor is on the last rows and
                            // the window's end is still short of limit (6 on page 10, 10 on page
                            // 11); otherwise the cursor row moves.
                            if (matchesKeyCode(key, 131074)) {
                                int limit = 10;
                                if (page == 10) {
                                    limit = 6;
                                }

                                if (pickerScroll + (SCREEN_H - (6 + getFontHeight(3))
                                        - (12 + getFontHeight(5)
                                        + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(3) + 2) < limit
                                        && pickerRow >= (SCREEN_H - (6 + getFontHeight(3))
                                        - (12 + getFontHeight(5)
                                        + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(3) + 2) - 2) {
                                    ++pickerScroll;
                                } else {
                                    ++pickerRow;
                                }
                            }

                            // Moving back scrolls the list up instead when it is scrolled and the
                            // cursor is on one of the top two rows.
                            if (matchesKeyCode(key, 131072)) {
                                if (pickerScroll > 0 && pickerRow <= 1) {
                                    --pickerScroll;
                                    break;
                                }

                                --pickerRow;
                            }
                            break;
                        case 12:
                        case 13:
                            if (matchesKeyCode(key, 43)) {
                                popPage();
                                setScrollMode(0, true);
                            }

                            // Each press moves targetLane by one and records the direction in
                            // slideState; a press while slideState is already set pushes
                            // slideHoldUntil to clockTime + 400.
                            if (matchesKeyCode(key, 131078)) {
                                if (slideState > 0) {
                                    slideHoldUntil = clockTime + 400;
                                }

                                ++targetLane;
                                slideState = 1;
                            }

                            if (matchesKeyCode(key, 131076)) {
                                if (slideState > 0) {
                                    slideHoldUntil = clockTime + 400;
                                }

                                --targetLane;
                                slideState = 3;
                            }
                            break;
                        default:
                            break;

                    }

                    // The two vertical keys still mark cursor movement on these pages.
                    if (matchesKeyCode(keyCode, 131085) || matchesKeyCode(keyCode, 131087)) {
                        blinkToggle = true;
                        lastBlinkTime = clockTime;
                    }
                    return;
                }
                default:
                    break;
            }

            // Shared back check. At the root level it uses item 5, or item 11 in fast mode; deeper
            // levels use item 13. As type 2 items, activateItem maps these to destroyMidlet,
            // leaveMenuPending and popPage.
            if (matchesKeyCode(keyCode, 43)) {
                if (menuStackTop == 0) {
                    if (!gameStarted) {
                        activateItem(5, 1);
                    } else {
                        activateItem(11, 1);
                    }
                } else {
                    activateItem(13, 1);
                }

            }
        }
    }

    /**
     * Rebuilds the state of the page on top of the stack from its list record: the mode and title
     * label, then menu entries, a text box or picker state, depending on the mode. menuCursor is
     * kept as is, which is 0 after pushPage and the saved value after popPage. The window starts
     * at 0 before being clamped to the cursor.
     */
    private static void layoutPage() {
        int page = menuStack[menuStackTop];
        short listStart = shortData[page + 1931];
        menuType = shortData[listStart + 1854];
        titleLabel = shortData[1854 + (listStart + 1)];
        menuItemCount = 0;
        firstVisibleItem = 0;
        setScrollMode(0, false);
        int rowHeight = getFontHeight(3) + 2;
        if (menuType == 5) {
            rowHeight = getFontHeight(3) + 2;
        }

        // Rows that fit between the menu header and the footer line: with font height 12 and menu
        // height 40, (314 - 12 - 1 - 40) / 14 = 18.
        visibleRows = (314 - getFontHeight(3) - 1 - computeMenuHeight()) / rowHeight;

        while (firstVisibleItem > menuCursor) {
            --firstVisibleItem;
        }

        while (firstVisibleItem + visibleRows <= menuCursor) {
            ++firstVisibleItem;
        }

        visibleRows = (314 - getFontHeight(3) - 1 - computeMenuHeight()) / (getFontHeight(3) + 2);
        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;

            // Item ids come from slots 3 .. count + 2. Slots holding -1 and items in state 2 are
            // left out, so menuItemCount can fall below the list's count.
            for (int k = 3; k < shortData[1854 + (listStart + 2)] + 3; ++k) {
                short itemId;
                if ((itemId = shortData[1854 + (listStart + k)]) != -1 && shortData[1948 + ((itemId << 2) + 2)] != 2) {
                    menuItems[menuItemCount] = itemId;
                    if (firstEnabled == -1 && shortData[1948 + ((itemId << 2) + 2)] == 0) {
                        firstEnabled = menuItemCount;
                    }

                    ++menuItemCount;
                }
            }

            // A cursor resting on an entry not in state 0 moves to the first state 0 entry, if
            // there is one.
            if (shortData[1948 + ((menuItems[menuCursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                menuCursor = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short textType = shortData[1854 + (listStart + 2)];
            short textId = shortData[1854 + (listStart + 3)];
            // textType 1 shows a label, and page 3 gets texts[55] after a blank line. textType 2
            // shows getRankingText for ids below 256. Any other type leaves the box empty.
            switch (textType) {
                case 1:
                    text = texts[textId];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[55]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = getRankingText(textId);
                    }
                    break;
                default:
                    break;
            }

            setupTextBox(3, text, 7, computeMenuHeight(), 226, 314 - getFontHeight(3) - 1 - computeMenuHeight(), 0, 0, 15, false);
            setScrollMode(-1, false);
            // One entry stands for the whole text box.
            ++menuItemCount;
        } else if (menuType == 2) {
            focusRow = -1;
            switch (page) {
                case 10:
                case 11: {
                    int count = 10;
                    // The saved value in saveData[35] is split after subtracting 1: 24 gives group
                    // (24 - 1) / 10 = 2 on page 10 and row (24 - 1) % 10 = 3 on page 11.
                    byte savedLevel = saveData[35];
                    if (menuStack[menuStackTop] == 10) {
                        if (!editingTens) {
                            pickerRow = (savedLevel - 1) / 10;
                        } else {
                            // Back from page 11, the group is recomputed from levelTens and the
                            // pick made there: levelTens 2 and pick 4 give 24 / 10 = 2.
                            pickerRow = (levelTens * 10 + pickerScroll + pickerRow) / 10;
                        }

                        count = 6;
                    } else if (editingTens && (savedLevel - 1) / 10 != pickerRow + pickerScroll) {
                        pickerRow = 0;
                        pickerScroll = 0;
                    } else {
                        pickerRow = (savedLevel - 1) % 10;
                    }

                    // pickerScroll is cleared in every case and then recomputed below from
                    // pickerRow.
                    pickerScroll = 0;
                    // A row at or past R - 1 makes the list scroll so the row sits at R - 2; near
                    // the end it is pinned to the last row instead. With R = 5 and count 10, row 7
                    // becomes row 3 with offset 4, and row 9 becomes row 4 with offset 5.
                    if (pickerRow >= (SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 1) {
                        pickerScroll = pickerRow - ((SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 2);
                        pickerRow = (SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 2;
                        if (pickerRow + pickerScroll >= count - 1) {
                            pickerRow = (SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 1;
                            pickerScroll = count - (SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2);
                        }
                    }

                    updatePageCount();
                    break;
                }
                case 12:
                    drawDescription();
                    break;
                case 13:
                    drawChannelList();
                    break;
                default:
                    break;
            }
        }

        // menuMusicPending plays one sound on the next layout and is then cleared.
        if (menuMusicPending) {
            menuMusicPending = false;
            playSoundEffect(4, 200, 0);
        }

        updateScroll();
    }

    /**
     * Saves the cursor of the current level (none when the stack is empty), pushes page with
     * the cursor at 0 and lays it out. The stack arrays have five slots, so pages nest at most
     * five deep.
     */
    private static void pushPage(int page) {
        if (menuStackTop >= 0) {
            cursorStack[menuStackTop] = menuCursor;
        }

        ++menuStackTop;
        menuStack[menuStackTop] = page;
        menuCursor = 0;
        layoutPage();
    }

    /**
     * Drops the top page and restores the cursor saved for the level below. It needs menuStackTop to
     * be at least 1, and the shared back check makes sure of this by never popping at level 0.
     */
    private static void popPage() {
        --menuStackTop;
        menuCursor = cursorStack[menuStackTop];
        layoutPage();
    }

    /**
     * Returns the position, counted from slot 3, of the first entry equal to item in page
     * page's list, or -1; only the first count slots are searched.
     */
    private static int findItemIndex(int page, int item) {
        short listStart = shortData[page + 1931];

        for (int k = 0; k < shortData[1854 + (listStart + 2)]; ++k) {
            if (shortData[1854 + (listStart + 3 + k)] == item) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Pixel width in font 3 of the highlighted entry: its label, plus " : " and texts[9] or
     * texts[10] for type 4. Type 5 adds 65 plus twice half the font height, with that half forced
     * odd: height 12 gives 6, raised to 7, so 14 is added.
     */
    private static int measureItemWidth(int font) {
        int itemOffset = menuItems[menuCursor] << 2;
        short itemParam = shortData[1948 + (itemOffset + 1)];
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(texts[shortData[1948 + (itemOffset + 3)]]);
        if (shortData[itemOffset + 1948] == 4) {
            buffer.append(" : ");
            buffer.append(saveData[itemParam] != 0 ? texts[9] : texts[10]);
        } else if (shortData[itemOffset + 1948] == 5) {
            buffer.append(" : ");
            int width = measureText(3, buffer.toString()) + 60 + 2 + 3;
            int halfHeight;
            if (((halfHeight = getFontHeight(3) >> 1) & 1) == 0) {
                halfHeight++;
            }

            return width + halfHeight * 2;
        }

        return measureText(3, buffer.toString());
    }

    /**
     * Opens the address from the URL property; destroyMidlet runs only when launchUrl reports
     * success.
     */
    private static void checkGmgUrl() {
        if (launchUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    /**
     * cursorPixelY is the top of the cursor row: the menu height plus the rows below the window
     * start, so 40 + (5 - 3) * 14 = 68. Pages that are not menus, and any open popup, get -1.
     */
    private static void updateScroll() {
        if (menuType == 0 || menuType == 5) {
            int rowHeight = getFontHeight(3) + 2;
            if (menuType == 5) {
                rowHeight = getFontHeight(3) + 2;
            }

            cursorPixelY = computeMenuHeight() + (menuCursor - firstVisibleItem) * rowHeight;
        } else {
            cursorPixelY = -1;
        }

        if (popupOpen) {
            cursorPixelY = -1;
        }

    }

    /**
     * Draws the arrows only while loadingBoxPending is false.
     */
    private static void refreshIfActive(boolean left, boolean right) {
        if (!loadingBoxPending) {
            drawArrows(left, right);
        }

    }

    private static void drawSoftKeys(int leftLabel,int rightLabel) {
        if (!loadingBoxPending) {
            // textStyle is reset whenever the labels are drawn.
            textStyle = 0;
            graphics.setColor(16241540);
            if (leftLabel != -1) {
                drawAnchoredText(3, texts[leftLabel], 3, SCREEN_H - getFontHeight(3), 20);
            }

            if (rightLabel != -1) {
                drawAnchoredText(3, texts[rightLabel], 237, SCREEN_H - getFontHeight(3), 24);
            }

        }
    }


	/*
	 * Holds the game canvas's shared static state and the code that draws the front-end screens and
	 * keeps the high-score tables. drawMenu runs once per frame and picks one of three screens: help
	 * pages, a timed splash animation driven by frameDelta, or the menu chosen by menuType, whose rows
	 * come from item records in shortData and whose values live in saveData. changeOption edits
	 * saveData and passes the new volume on. The ranking methods keep one five-entry table in memory
	 * at a time, reload it from a record store whenever another mode is asked for, and save after
	 * every change.
	 */
	/**
	 * Every field and method is static, so all screens share one set of state; instance is used only
	 * to feed a synthetic key press back into the canvas.
	 */
    // Draws the help pages, the splash animation or the current menu
    private static void drawMenu() {
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        // Help takes priority over the splash and the menu; the up and down arrows only appear
        // when another page exists in that direction.
        if (popupOpen) {
            drawOverlay();
            textStyle = 0;
            graphics.setColor(16777215);
            drawLines(3, textOriginX, textOriginY, scrollLine);
            boolean canScrollUp = false;
            if (scrollLine > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scrollLine < scrollLineCount - 1) {
                canScrollDown = true;
            }
            refreshIfActive(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (firstRun) {
            // With saveData[36] set to 1 the background is filled and nothing else happens, so
            // splashStep never advances on this path.
            if (saveData[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            } else {
                splashTimer += frameDelta;
                splashTick += frameDelta;
                // Phases: 0 drops and bounces, 1 waits one second, 2 falls off the bottom, 3 drops
                // again from above and bounces, 4 waits one second, 5 rises for half a second, and
                // 6 sends a key press after one more second.
                if (splashStep == 1 && splashTimer >= 1000) {
                    splashSpeed = 0;
                    splashTimer = 0;
                    splashTick = 0;
                    splashStep++;
                } else if (splashStep == 4 && splashTimer >= 1000) {
                    splashSpeed = 0;
                    splashTimer = 0;
                    splashStep++;
                } else if (splashStep == 5 && splashTimer >= 500) {
                    splashTimer = 0;
                    splashY = 2;
                    splashStep++;
                } else if (splashStep == 6 && splashTimer >= 1000) {
                    // The injected key code is derived from shortData[17], as if the user had
                    // pressed it.
                    instance.keyPressed(shortData[17] - 50);
                }
                if (splashStep <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
                    // Phases 0 to 2 draw sprite 673 and phases 3 and 4 draw sprite 0, centred on x
                    // 120.
                    drawFrame(splashStep <= 2 ? 673 : 0, 120, splashY >> 16, 3, 0);
                }
                if (splashStep == 0 || splashStep == 2 || splashStep == 3) {
                    // Fixed-point fall and bounce, stepped every 10 ms
                    while (splashTick >= 10) {
                        splashY += splashSpeed;
                        // Each 10 ms step adds the constant 3172 to the speed, acting as gravity.
                        splashSpeed += 3172;
                        // Phase 2 only falls; phases 0 and 3 take the bounce test below.
                        if (splashStep != 0 && splashStep != 3) {
                            // 24182784 >> 16 is row 369, below the 320-pixel screen; the sprite
                            // then restarts at row -81 (-5308416 >> 16), above the top.
                            if (splashStep == 2 && splashY > 24182784) {
                                splashStep++;
                                splashTimer = 0;
                                splashY = -5308416;
                                splashSpeed = 0;
                            }
                        } else if (splashY >= 10485760) {
                            splashSpeed = -(splashSpeed >> 2);
                            splashY = 10485760;
                            // The phase ends once the rebound is no faster than 2048, that is,
                            // when the impact speed was at most 8195; returning here skips the
                            // later drawing for this frame, so the soft keys are drawn first.
                            if (splashSpeed >= -2048) {
                                splashStep++;
                                splashTimer = 0;
                                splashTick = 0;
                                drawSoftKeys(52, -1);
                                return;
                            }
                        }
                        // Time under 10 ms is carried to the next frame, so the motion does not
                        // depend on frame rate.
                        splashTick -= 10;
                    }
                }
                if (splashStep >= 5) {
                    drawFrame(2, 120, 0, 17, 0);
                    if (splashStep == 5) {
                        // In phase 5 splashSpeed starts at 0 and grows by frameDelta << 6, so the
                        // sprite rises ever faster; subtracting moves it up.
                        splashY -= splashSpeed * frameDelta;
                        splashSpeed += frameDelta << 6;
                    }
                    // The rise stops at row 42 (2752512 >> 16), and in phase 6 the reset value 2
                    // is lifted to the same row, so the sprite rests there.
                    if (splashY < 2752512) {
                        splashY = 2752512;
                    }
                    drawFrame(0, 120, splashY >> 16, 3, 0);
                }
            }
            drawSoftKeys(52, -1);
            return;
        }
        menuVisible = true;
        drawOverlay();
        int itemY = computeMenuHeight();
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // The right soft key id is 5 inside a submenu, 8 at the top level once a game has started,
        // otherwise 7.
        if (menuStackTop > 0) {
            rightKey = 5;
        } else if (gameStarted) {
            rightKey = 8;
        } else {
            rightKey = 7;
        }
        switch (menuType) {
            case 0:
                for (int item = firstVisibleItem; item < menuItemCount && item - firstVisibleItem < visibleRows; item++) {
                    int base = menuItems[item] << 2;
                    short kind = shortData[base + 1948];
                    short option = shortData[1948 + (base + 1)];
                    short disabled = shortData[1948 + (base + 2)];
                    short textId = shortData[1948 + (base + 3)];
                    String label = texts[textId];
                    int color = 16777215;
                    // Toggle items append texts[9] when their setting byte is 1 and texts[10]
                    // otherwise.
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (saveData[option] == 1) {
                            label = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }
                    int textX = 120;
                    if (kind == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int textWidth = measureText(3, label);
                        // Label and 60-pixel bar are centred together on x 120: with a label 80
                        // wide, barX is 120 - 70 + 80 = 130 and the label is centred at 90, so it
                        // spans 50 to 130 and the bar 130 to 190.
                        int barX = 120 - (textWidth + 60 >> 1) + textWidth;
                        textX = barX - (textWidth >> 1);
                        // Option 0 shows the volume in saveData[1] and is drawn one pixel lower
                        // than other bars.
                        if (option == 0) {
                            drawVolumeBar(barX, itemY + 1, 60, getFontHeight(3), saveData[1]);
                        } else {
                            drawVolumeBar(barX, itemY, 60, getFontHeight(3), saveData[option]);
                        }
                    }
                    // Disabled rows are grey and never set the left soft key; for the cursor row
                    // the key is 6 for toggles, 9 or 10 for bars depending on whether the value is
                    // non-zero, and 4 otherwise.
                    if (disabled == 1) {
                        color = 5592405;
                    } else if (item == menuCursor) {
                        color = 16777215;
                        if (kind == 4) {
                            leftKey = 6;
                        } else if (kind == 5) {
                            if (option == 0) {
                                int on = 0;
                                if (saveData[1] != 0) {
                                    on = 1;
                                }
                                leftKey = on + 9;
                            } else {
                                int on = 0;
                                if (saveData[option] != 0) {
                                    on = 1;
                                }
                                leftKey = on + 9;
                            }
                        } else {
                            leftKey = 4;
                        }
                    }
                    textStyle = 0;
                    graphics.setColor(color);
                    drawAnchoredText(3, label, textX, itemY + 1, 17);
                    // Kind 5 and 6 rows under the cursor get arrow sprites 5 and 6 at each side of
                    // the menu width, unless loadingBoxPending is set.
                    if ((kind == 5 || kind == 6) && item == menuCursor) {
                        int arrowY = itemY + 1;
                        if (!loadingBoxPending) {
                            boolean showRight = true;
                            boolean showLeft = true;
                            int menuWidth = measureItemWidth(3);
                            if (showLeft) {
                                drawFrame(5, 120 - menuWidth / 2, arrowY - 1, 17, 0);
                            }
                            if (showRight) {
                                drawFrame(6, 120 + menuWidth / 2, arrowY - 1, 17, 0);
                            }
                        }
                    }
                    itemY += getFontHeight(3) + 2;
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                // Down scrolling is offered while rows remain below the last visible one; with 8
                // items and 5 rows it shows while firstVisibleItem is below 3.
                if (firstVisibleItem < menuItemCount - visibleRows) {
                    canScrollDown = true;
                }
                refreshIfActive(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                {
                    textStyle = 0;
                    graphics.setColor(16777215);
                    // Text pages are drawn from x 7 at contentY and have no left soft key.
                    drawLines(3, 7, contentY, scrollLine);
                    boolean pageUp = false;
                    if (scrollLine > 0) {
                        pageUp = true;
                    }
                    boolean pageDown = false;
                    if (scrollLine < scrollLineCount - 1) {
                        pageDown = true;
                    }
                    refreshIfActive(pageUp, pageDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                }
            case 2:
                // The ranking shown is chosen by the menu id at the current depth.
                drawMenuItems(menuStack[menuStackTop]);
                break;
            case 5:
                for (int item = firstVisibleItem; item < menuItemCount && item - firstVisibleItem < visibleRows; item++) {
                    int base = menuItems[item] << 2;
                    short kind = shortData[base + 1948];
                    short disabled = shortData[1948 + (base + 2)];
                    if (disabled != 1 && item == menuCursor) {
                        if (kind != 4 && kind != 5) {
                            leftKey = 4;
                        } else {
                            leftKey = 6;
                        }
                    }
                    // itemId equals menuItems[item], recovered from the scaled offset.
                    int itemId = base >> 2;
                    int textY = itemY;
                    String label = texts[shortData[1948 + ((itemId << 2) + 3)]];
                    int elapsed = clockTime - menuOpenTime;
                    // Later entries get a longer slide, 50 ms more per step of order, so order 2
                    // takes 600 ms.
                    int order = findItemIndex(menuStack[menuStackTop], itemId);
                    int textX = 120;
                    // Items slide in from the right, one after another
                    if (elapsed < 500 + order * 50) {
                        // Entries start centred half their width beyond x 240, just off the right
                        // edge, and end centred at 120.
                        int startX = SCREEN_W + measureText(3, label) / 2;
                        int duration = 500 + order * 50;
                        int time = elapsed;
                        // The progress argument (4t²/d - t)/3 is 0 at t 0, equals d at t = d, and
                        // is negative until t reaches d/4; with d 600 and t 300 it gives (600 -
                        // 300)/3 = 100.
                        textX = lerp(startX, 120, (time * 4 * time / duration - time) / 3, duration);
                    }
                    drawAnchoredText(3, label, textX, textY + 1, 17);
                    itemY += getFontHeight(3) + 2;
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                if (firstVisibleItem < menuItemCount - visibleRows) {
                    canScrollDown = true;
                }
                refreshIfActive(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            default:
                break;
        }
    }

    // Changes a menu option; option 0 is the sound volume (0 to 64 in steps of 8)
    private static void changeOption(int option, int direction) {
        if (option == 0) {
            // Direction 100 switches between silent and full: any non-zero level becomes 0, and 0
            // becomes 64.
            if (direction == 100) {
                if (saveData[1] > 0) {
                    saveData[1] = 0;
                } else {
                    saveData[1] = 64;
                }
            } else if (direction > 0) {
                // Steps wrap around: 64 + 8 gives 72, which exceeds 64 and becomes 0, while 0 - 8
                // becomes 64.
                if ((saveData[1] += 8) > 64) {
                    saveData[1] = 0;
                }
            } else if ((saveData[1] -= 8) < 0) {
                saveData[1] = 64;
            }
            // saveData[0] is derived from the volume after every change, 1 when sound is on and 0
            // when it is off.
            if (saveData[1] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[1]);
            return;
        }
    }

    /**
     * Draws eight segments across width, lighting volume / 8 of them, so 64 lights all eight and
     * 24 lights three.
     */
    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        // step is the segment width in 8.8 fixed point; for width 60 it is 1920, giving 7-pixel
        // segments drawn 6 wide with a one-pixel gap, 56 pixels in all.
        int step = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            if (volume << 3 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + i * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

    /**
     * Returns the first slot whose score the new score strictly exceeds, so an equal score ranks
     * below existing ones, or -1 if it beats none; with 50000, 30000, 20000, 10000, 5000 stored,
     * 30000 gives 2.
     */
    private static int getRankingPosition(int mode, int score) {
        if (rankingMode != mode || rankingData == null) {
            loadRanking(mode);
        }
        for (int i = 0; i < 5; i++) {
            if (score > rankingData[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts the score at the slot getRankingPosition would return and saves; returns that slot,
     * or -1 with nothing changed or saved.
     */
    private static int addRanking(int mode, String name, int score, int extraValue, int extraFlag, String extraText) {
        if (rankingMode != mode || rankingData == null) {
            loadRanking(mode);
        }
        int position = -1;
        for (int i = 0; i < 5; i++) {
            if (score > rankingData[i]) {
                // Shift the lower entries down by one
                for (int j = 3; j >= i; j--) {
                    for (int k = 0; k < 5; k++) {
                        rankingData[j + 1 + k * 5] = rankingData[j + k * 5];
                    }
                    for (int k = 0; k < 2; k++) {
                        rankingNames[j + 1 + k * 5] = rankingNames[j + k * 5];
                    }
                }
                rankingData[i] = score;
                rankingData[i + 5] = i;
                rankingData[i + 10] = 0;
                rankingData[i + 15] = (int) (System.currentTimeMillis() / 1000L);
                rankingData[i + 20] = 0;
                rankingNames[i] = name;
                rankingNames[i + 5] = "";
                position = i;
                break;
            }
        }
        if (position < 0) {
            return -1;
        }
        // Ranks are recomputed for all five slots: a slot shares the previous rank only if its
        // score equals the last distinct score and its tie flag is non-zero; new entries get flag
        // 0 and so their own rank. Scores 500, 400, 400 with the third flag set give ranks 1, 2,
        // 2.
        int rankNumber = 1;
        int previousScore = -1;
        for (int i = 0; i < 5; i++) {
            if (rankingData[i] == previousScore && rankingData[i + 20] != 0) {
                rankingData[i + 5] = rankNumber;
            } else {
                rankingData[i + 5] = i + 1;
                rankNumber = i + 1;
                previousScore = rankingData[i];
            }
        }
        saveRanking();
        return position;
    }

    /**
     * Arrays are made on first use with 25 ints and 10 strings, read in the order saveRanking
     * writes them: ints first, then UTF strings. The record name is "420" followed by the mode, so
     * mode 1 reads "4201". With no record, the mode's defaults are written and false is returned.
     */
    private static boolean loadRanking(int mode) {
        if (rankingData == null) {
            rankingData = new int[25];
            rankingNames = new String[10];
        }
        rankingMode = mode;
        byte[] data;
        if ((data = loadRecord(new StringBuffer("420").append(rankingMode).toString())) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                for (int i = 0; i < rankingData.length; i++) {
                    rankingData[i] = dataInput.readInt();
                }
                for (int i = 0; i < rankingNames.length; i++) {
                    rankingNames[i] = dataInput.readUTF();
                }
                // The shared stream fields are cleared so the buffers are not kept between loads.
                byteInput = null;
                dataInput = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        resetRanking(mode);
        return false;
    }

    /**
     * Returns the record store's result, or false when rankingMode is negative or writing throws.
     */
    private static boolean saveRanking() {
        if (rankingMode < 0) {
            return false;
        }
        boolean saved = false;
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            for (int i = 0; i < rankingData.length; i++) {
                dataOutput.writeInt(rankingData[i]);
            }
            for (int i = 0; i < rankingNames.length; i++) {
                dataOutput.writeUTF(rankingNames[i]);
            }
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            return saveRecord(new StringBuffer("420").append(rankingMode).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Writes defaults for modes 0 and 1, each resetRanking also saving, then loads the table of
     * the previous rankingMode again, so the loaded table matches its mode.
     */
    private static void resetAllRankings() {
        int mode = rankingMode;
        for (int i = 0; i < 2; i++) {
            resetRanking(i);
        }
        loadRanking(mode);
    }

    /**
     * Each slot gets a fixed score for the mode, descending (mode 0 from 50000 to 5000, mode 1
     * from 600000 to 100000, any other mode 0), rank 1 to 5, a name from texts[45] to texts[49],
     * the current time in seconds and a zero flag; the table is then saved.
     */
    private static void resetRanking(int mode) {
        if (rankingData == null) {
            rankingData = new int[25];
            rankingNames = new String[10];
        }
        rankingMode = mode;
        for (int i = 0; i < 5; i++) {
            rankingData[i + 5] = i + 1;
            int score;
            if (mode == 0) {
                switch (i) {
                    case 0:
                        score = 50000;
                        break;
                    case 1:
                        score = 30000;
                        break;
                    case 2:
                        score = 20000;
                        break;
                    case 3:
                        score = 10000;
                        break;
                    case 4:
                        score = 5000;
                        break;
                    default:
                        score = 0;
                        break;
                }
            } else if (mode == 1) {
                switch (i) {
                    case 0:
                        score = 600000;
                        break;
                    case 1:
                        score = 500000;
                        break;
                    case 2:
                        score = 325000;
                        break;
                    case 3:
                        score = 200000;
                        break;
                    case 4:
                        score = 100000;
                        break;
                    default:
                        score = 0;
                        break;
                }
            } else {
                score = 0;
            }
            rankingData[i] = score;
            rankingData[i + 10] = 0;
            rankingNames[i] = texts[i + 45];
            rankingData[i + 20] = 0;
            rankingData[i + 15] = (int) (System.currentTimeMillis() / 1000L);
            rankingNames[i + 5] = "";
        }
        saveRanking();
    }

    private static String getRankingText(int mode) {
        if (rankingMode != mode) {
            loadRanking(mode);
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            buffer.append('\u0014');
            buffer.append(rankingData[i + 5]);
            buffer.append(' ');
            buffer.append(rankingNames[i]);
            buffer.append('\u0015');
            buffer.append(rankingData[i]);
        }
        return buffer.toString();
    }

    /**
     * Sets scrollMode, and with save true also records it in savedScrollMode.
     */
    private static void setScrollMode(int mode, boolean save) {
        if (save) {
            savedScrollMode = mode;
        }
        scrollMode = mode;
    }

	/*
	 * Lays out and draws rich text on a game canvas. layoutText walks a string with embedded control
	 * codes and writes word spans, font and colour codes, image entries, line start offsets and marked
	 * regions into shared static arrays. drawLines later replays those arrays to draw the window of
	 * text that starts at a chosen line. setupTextBox wraps layout with padding, page counting and box
	 * alignment; stepScroll and moveCursor then adjust the scroll line and the box origin, and
	 * showDialog runs a blocking frame loop until it is told to stop. Smaller helpers draw
	 * table-driven bitmap glyphs, fill vertical gradients and group decimal digits. All state is
	 * static, so only one layout is live at a time and layoutText must run before drawLines.
	 */
   static {
      // These sizes bound a layout: 210 six-short spans (code entries use part of that room), 210
      // line offsets, four images and 70 marked regions; writing past them throws
      // ArrayIndexOutOfBoundsException.
      lineSpans = new short[1260];
      lineBreaks = new short[210];
      imageSpans = new short[16];
      markedRegions = new short[210];
   }

   /**
    * Single pass over the text that breaks it into lines no wider than width. Each word run
    * becomes a span, each control code becomes an entry, and each line end appends its y offset to
    * lineBreaks. When save is set, the arguments are copied to the saved fields so the same layout
    * can be rebuilt later.
    */
   private static void layoutText(int id, int font, String text, int width, int height, boolean save, boolean centered) {
      scrollLine = 0;
      layoutLineCount = 0;
      int lastTick = (int) System.currentTimeMillis();
      layoutReady = false;
      if (save) {
         savedLayoutId = id;
         savedFont = font;
         savedWidth = width;
         savedHeight = height;
         savedText = text;
         savedCentered = centered;
      }

      layoutId = id;
      layoutString = null;
      layoutString = text;
      windowHeight = height;
      spanCount = 0;
      scrollLineCount = 0;
      maxLineWidth = 0;
      int spanPos = 0;
      int pos = 0;
      int itemX = 0;
      int lineY = 0;
      int fontHeight = getFontHeight(font);
      int spaceWidth = measureText(font, " ");
      int lineHeight = 0;
      // Alignment 0 is left, 1 is right and 2 is centred; the shift of each aligned segment
      // below shows this.
      int align = centered ? 2 : 0;
      lineBreaks[0] = 0;
      int breakPos = 1;
      int penX = 0;
      int rightEdge = width;
      int runPos = 0;
      int leftMargin = 0;
      int rightMargin = width;
      // Bottom y of the floating image currently pushing in the margins, or -1 when there is none.
      int floatBottom = -1;
      int runVAlignPos = 0;
      int runHAlignPos = 0;
      int wordWidth = 0;
      int spanVAlignPos = 0;
      int alignChanged = 0;
      int spanHAlignPos = 0;
      int segmentStart = 0;
      int segmentEnd = 0;
      int nextAlign = align;
      int length = text.length();
      markedRegionCount = 0;
      int inChain = 0;
      short chainLine = 0;
      short chainY = 0;

      while (pos < length) {
         // periodic callback at most every 250 ms while laying out
         if ((!gameStarted || !gameRunning && gameStarted) && (int) (System.currentTimeMillis() - lastTick) > 250) {
            markDirty();
            lastTick = (int) System.currentTimeMillis();
         }

         char ch = text.charAt(pos);
         pos++;
         int lineDone = 0;
         int forcedBreak = 0;
         switch (ch) {
            case '\n':
               // When a float reaches below this line, lineY is raised so that adding lineHeight
               // lands exactly on floatBottom, and the text continues under the image.
               if (lineY < floatBottom - lineHeight) {
                  lineY = floatBottom - lineHeight;
               }

               floatBottom = -1;
               lineDone = 1;
               forcedBreak = 1;
               break;
            case '\u0013':
            case '\u0019':
            case '\u001b':
            case '\u001c': {
               // control code followed by a decimal argument and ':'
               int codeStart = pos - 1;
               int arg = 0;
               // The argument is read as decimal digits up to ':'; for example "12:" gives arg 12.
               // Text with no ':' runs off the end and throws.
               for (; text.charAt(pos) != ':'; pos++) {
                  arg = arg * 10 + (text.charAt(pos) - 48);
               }

               pos++;
               if (ch != '\u0019' && ch != '\u001c') {
                  if (ch == '\u001b') {
                     // Colour codes are offset by 16383 so drawLines can tell them from font
                     // codes. Arg 2 is stored as -16386, and drawLines decodes it as 16385 - 16383
                     // = 2.
                     lineSpans[spanPos++] = (short) -(arg + 1 + 16383);
                     break;
                  }

                  // Font codes are stored as -(arg+1), so arg 0 becomes -1 and restores the base
                  // font in drawLines.
                  lineSpans[spanPos++] = (short) -(arg + 1);
                  font = fontFor(arg);
                  spaceWidth = measureText(font, " ");
                  fontHeight = getFontHeight(font);
                  // A font change at the start of a segment resets lineHeight to the new font, so
                  // a smaller font can produce a shorter line.
                  if (penX == segmentStart) {
                     lineHeight = fontHeight;
                  }
                  break;
               }

               // softKeySize packs the image size as width in the high 16 bits and height in the low
               // 16 bits.
               int size = softKeySize(arg);
               int imageWidth = size >> 16 & 0xffff;
               int imageHeight = size & 0xffff;
               if (ch == '\u0019') {
                  // inline image
                  itemX = penX;
                  // If an inline image runs past the edge but could fit on an empty line, pos is
                  // rewound to the code so the image starts the next line. An image wider than the
                  // full width is placed anyway.
                  if ((penX += imageWidth) > rightEdge && width >= imageWidth) {
                     pos = codeStart;
                     lineDone = 1;
                     break;
                  }

                  imageSpans[runPos++] = (short) arg;
                  imageSpans[runPos++] = (short) itemX;
                  imageSpans[runPos++] = (short) lineY;
                  imageSpans[runPos++] = (short) imageHeight;
                  if (lineHeight < imageHeight) {
                     lineHeight = imageHeight;
                  }

                  segmentEnd = penX;
                  if (pos == length) {
                     lineDone = 1;
                  }
                  break;
               }

               // floating image, placed only at the start of a line
               if (penX == 0) {
                  // A floating image at line start either reserves the left margin (align 0),
                  // shrinks the right edge (align 1), or takes its own centred line (align 2).
                  switch (align) {
                     case 0:
                        itemX = 0;
                        leftMargin = imageWidth;
                        penX = imageWidth;
                        break;
                     case 1: {
                        int edge = width - imageWidth;
                        itemX = edge;
                        rightMargin = edge;
                        rightEdge = edge;
                        break;
                     }
                     case 2:
                        itemX = (width - imageWidth) / 2;
                        lineHeight = imageHeight;
                        lineDone = 1;
                        forcedBreak = 1;
                        // A centred float gets extra line offsets every fontHeight inside its
                        // height, so line-by-line scrolling steps through it. With fontHeight 10
                        // and image height 35, offsets +10, +20 and +30 are added.
                        for (int offset = fontHeight; offset < imageHeight; offset += fontHeight) {
                           lineBreaks[breakPos] = (short) (lineY + offset);
                           breakPos++;
                        }
                        break;
                     default:
                        break;
                  }

                  segmentStart = penX;
                  // The margins set above stay in force until lineY passes this bottom; the +2
                  // leaves a gap under the image.
                  floatBottom = lineY + imageHeight + 2;
                  imageSpans[runPos++] = (short) arg;
                  imageSpans[runPos++] = (short) itemX;
                  imageSpans[runPos++] = (short) lineY;
                  imageSpans[runPos++] = (short) imageHeight;
                  // Moving the alignment markers past the float keeps the later alignment and
                  // centring passes from moving it.
                  runVAlignPos = runPos;
                  runHAlignPos = runPos;
                  break;
               }

               // A float code found after text on the line ends the line and is read again at the
               // start of the next one.
               lineDone = 1;
               forcedBreak = 1;
               pos = codeStart;
               break;
            }
            case '\u0014':
            case '\u0015':
            case '\u0016':
               alignChanged = 1;
               // Codes 0x14, 0x15 and 0x16 map to alignment 0, 1 and 2. The change takes effect
               // when the current segment is aligned, and some changes also end the line.
               nextAlign = ch - 20;
               if (centered && align == 1 && nextAlign == 0 && penX > segmentStart) {
                  lineDone = 1;
               }

               if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                  lineDone = 1;
               }
               break;
            case '\u0018':
               // 0x18 codes come in pairs. The first records the current line index and y. The
               // second stores the region as first line, y and height, where the height spans to
               // the bottom of the current line plus 2.
               if (inChain != 0) {
                  markedRegions[markedRegionCount++] = chainLine;
                  markedRegions[markedRegionCount++] = chainY;
                  markedRegions[markedRegionCount++] = (short) (lineY - chainY + lineHeight + 2);
                  inChain = 0;
                  break;
               }

               chainLine = (short) (breakPos - 1);
               chainY = (short) lineY;
               inChain = 1;
               break;
            case ' ':
               // Spaces add width only after some content in the segment, so leading spaces are
               // dropped, and a run of spaces counts as one.
               if (penX > segmentStart) {
                  penX += spaceWidth;
               }

               for (; pos < length && text.charAt(pos) == ' '; pos++) {
               }
               break;
            default: {
               // a word: find how much of it fits on the current line
               pos--;
               // Scans delimiter to delimiter. While the text fits and the delimiter is a space,
               // the scan keeps going, so one span can hold several words and their spaces.
               int wordStart = pos;
               // Position of the last delimiter at which the measured text still fitted, or -1 if
               // none has fitted yet.
               int lastFit = -1;
               int available = rightEdge - penX;
               // Set when the text after the last fitting point would fit on a full line, so the
               // line ends after this span and that text starts fresh.
               int breakAfter = 0;
               // Width of a full line between the current margins, used to decide whether wrapping
               // helps or the word must be cut.
               int fullWidth = rightMargin - leftMargin;
               for (; pos <= length; pos++) {
                  int next;
                  if ((next = pos == length ? -1 : text.charAt(pos)) == 32 || next == 10 || next == 9
                        || next >= 19 && next <= 28 || next == -1) {
                     int partWidth;
                     // measureText's result is used as the pixel width of the text in this font
                     // throughout the layout.
                     if ((partWidth = measureText(font, text.substring(wordStart, pos))) > available) {
                        if (lastFit >= 0) {
                           pos = lastFit;
                           if (next == 32 && partWidth - wordWidth < fullWidth) {
                              breakAfter = 1;
                           }
                           break;
                        }

                        // A word that does not fit here but would fit on a fresh full line ends
                        // the line, and the word is retried there.
                        if (available < fullWidth && partWidth < fullWidth) {
                           pos = wordStart;
                           lineDone = 1;
                           break;
                        }

                        // word is wider than a line: split it
                        pos = wordStart + 1;
                        int cutWidth;
                        int fitWidth = cutWidth = measureText(font, text.substring(wordStart, pos));
                        // Grows the piece one character at a time until it reaches the available
                        // width, then keeps one character fewer. With 8-pixel characters and 30
                        // pixels free, widths 8, 16, 24 and 32 are tried, and 3 characters (24
                        // pixels) are kept.
                        for (; cutWidth < available; cutWidth = measureText(font, text.substring(wordStart, pos))) {
                           pos++;
                           fitWidth = cutWidth;
                        }

                        wordWidth = fitWidth;
                        // When not even one character fits, the line ends if that character would
                        // fit on a full line. Otherwise one character is taken anyway so the
                        // layout always moves forward.
                        if (wordStart == --pos) {
                           if (cutWidth < fullWidth) {
                              lineDone = 1;
                              break;
                           }

                           pos++;
                           wordWidth = measureText(font, text.substring(wordStart, pos));
                        }
                        break;
                     }

                     lastFit = pos;
                     wordWidth = partWidth;
                     // Before a non-space delimiter, trailing spaces are trimmed and the width is
                     // measured again so they do not count toward the line.
                     if (next != 32) {
                        for (; text.charAt(pos - 1) == ' '; pos--) {
                        }

                        int trimmedWidth = 0;
                        if (pos > wordStart) {
                           trimmedWidth = measureText(font, text.substring(wordStart, pos));
                        }

                        wordWidth = trimmedWidth;
                        break;
                     }
                  }
               }

               if (lineDone == 0) {
                  itemX = penX;
                  segmentEnd = penX += wordWidth;
                  // A span stores start, length, x, y, width and font height; y is corrected later
                  // by vertical centring.
                  lineSpans[spanPos++] = (short) wordStart;
                  lineSpans[spanPos++] = (short) (pos - wordStart);
                  lineSpans[spanPos++] = (short) itemX;
                  lineSpans[spanPos++] = (short) lineY;
                  lineSpans[spanPos++] = (short) wordWidth;
                  lineSpans[spanPos++] = (short) fontHeight;
                  if (breakAfter != 0) {
                     lineDone = 1;
                  }

                  if (lineHeight < fontHeight) {
                     lineHeight = fontHeight;
                  }
               }
               break;
            }
         }

         // Reaching the end of the text always closes the last line.
         if (pos == length) {
            lineDone = 1;
         }

         // horizontal alignment of the finished segment
         if (alignChanged != 0 || lineDone != 0) {
            if (maxLineWidth < penX) {
               maxLineWidth = penX;
            }

            // Shifts every span and image added since the last aligned position by the spare room.
            // Right alignment uses all of it and centring uses half rounded up: with rightEdge 100
            // and segmentEnd 60, a centred segment moves 20.
            if (align != 0) {
               int shift = rightEdge - segmentEnd;
               if (align == 2) {
                  shift = (shift + 1) / 2;
               }

               while (spanHAlignPos < spanPos) {
                  // Negative entries are one-short codes and are skipped by one; text spans are
                  // skipped by six.
                  if (lineSpans[spanHAlignPos] >= 0) {
                     lineSpans[spanHAlignPos + 2] += shift;
                     spanHAlignPos += 6;
                     continue;
                  }

                  spanHAlignPos++;
               }

               for (; runHAlignPos < runPos; runHAlignPos += 4) {
                  imageSpans[runHAlignPos + 1] += shift;
               }

               // After a right-aligned segment, the room left of it becomes the new right edge so
               // later text cannot overlap it.
               if (align == 1) {
                  maxLineWidth = rightEdge;
                  penX = segmentStart;
                  rightEdge = segmentStart + shift;
               } else if (nextAlign == 1) {
                  penX = segmentEnd;
               } else {
                  penX = segmentStart;
                  rightEdge -= segmentEnd;
               }
            } else {
               // Left-aligned content needs no shift, so the markers just move past it.
               spanHAlignPos = spanPos;
               runHAlignPos = runPos;
            }

            segmentStart = penX;
            alignChanged = 0;
            align = nextAlign;
         }

         // vertical centering of the finished line, then start a new one
         if (lineDone != 0) {
            // Centres each span and image vertically within the final line height. A 10-pixel font
            // on a 16-pixel line moves down 3.
            while (spanVAlignPos < spanPos) {
               if (lineSpans[spanVAlignPos] >= 0) {
                  lineSpans[spanVAlignPos + 3] += (lineHeight - lineSpans[spanVAlignPos + 5]) / 2;
                  spanVAlignPos += 6;
                  continue;
               }

               spanVAlignPos++;
            }

            for (; runVAlignPos < runPos; runVAlignPos += 4) {
               imageSpans[runVAlignPos + 2] += (lineHeight - imageSpans[runVAlignPos + 3]) / 2;
            }

            lineY += lineHeight;
            lineHeight = fontHeight;
            // Margins set by a float are kept only while the new line still starts above that
            // float's bottom.
            if (lineY > floatBottom) {
               penX = 0;
               rightEdge = width;
               leftMargin = 0;
               rightMargin = width;
            } else {
               penX = leftMargin;
               rightEdge = rightMargin;
            }

            segmentStart = penX;
            segmentEnd = penX;
            // Every finished line appends the y where the next line starts, so lineBreaks[i] is
            // the top of line i.
            lineBreaks[breakPos] = (short) lineY;
            breakPos++;
         }
      }

      // Adds font-height lines until the text reaches past a float that ends below it.
      while (lineY <= floatBottom) {
         lineY += fontHeight;
         lineBreaks[breakPos] = (short) lineY;
         breakPos++;
      }

      laidOutHeight = lineY;
      spanCount = spanPos;
      imageSpanCount = runPos;
      layoutLineCount = breakPos;
      // Walks back from the last line to find the first line index whose distance to the bottom
      // fits in height. With offsets 0, 10, 20, 30, 40 and height 25, the result is 3, so the top
      // line can scroll to index 2 at most.
      while (breakPos > 1) {
         breakPos--;
         if (lineBreaks[layoutLineCount - 1] - lineBreaks[breakPos - 1] > height) {
            breakPos++;
            break;
         }
      }

      scrollLineCount = breakPos;
      // Layout is now complete and drawable, and the text no longer needs a new layout.
      layoutReady = true;
      loadingBoxPending = false;
   }

   /**
    * Draws the spans and images of the last layout with the window starting at
    * lineBreaks[firstLine], offset by x and y. Code entries are replayed even for hidden spans, so
    * font and colour stay correct; the caller's colour is restored at the end.
    */
   private static void drawLines(int font, int x, int y, int firstLine) {
      if (!layoutReady) {
         return;
      }

      int color = graphics.getColor();
      int baseFont = font;
      int pos = 0;
      short top = lineBreaks[firstLine];
      while (pos < spanCount) {
         if (lineSpans[pos] >= 0) {
            int relY;
            // A span is drawn only if it lies fully inside the window. The first span found below
            // the window ends the loop, because spans are stored top to bottom.
            if ((relY = lineSpans[pos + 3] - top) >= 0 && relY <= windowHeight - lineSpans[pos + 5]) {
               int drawY = relY + y;
               int drawX = x + lineSpans[pos + 2];
               short start = lineSpans[pos];
               drawAnchoredText(font, layoutString.substring(start, start + lineSpans[pos + 1]), drawX, drawY, 20);
            } else if (relY >= 0) {
               break;
            }

            pos += 6;
            continue;
         }

         int code;
         if ((code = -lineSpans[pos] - 1) < 16383) {
            // Code 0 goes back to the font passed in; other codes pick a font through fontFor.
            font = code == 0 ? baseFont : fontFor(code);
         } else {
            // Colour code 0 restores the colour that was current on entry; the other codes choose
            // fixed colours.
            code -= 16383;
            graphics.setColor(code == 0 ? color : code == 2 ? 5499391 : 16777215);
         }

         pos++;
      }

      for (int run = 0; run < imageSpanCount; run += 4) {
         int relY;
         // Images are drawn when any part of them overlaps the window, unlike text, which must fit
         // completely.
         if ((relY = imageSpans[run + 2] - top) >= -imageSpans[run + 3] && relY < windowHeight) {
            int imageX = x + imageSpans[run + 1];
            short imageId = imageSpans[run];
            int imageY = relY + y;
            // Drawing is clipped to the text box, and the clip is reset to the full 240 by 320
            // screen after the map-dependent drawing.
            setClipRect(contentX, contentY, contentWidth, contentHeight);
            if (imageId == 10) {
               drawPiece(33 + animId - 1, imageX, imageY);
            }

            if (menuStack[menuStackTop] == 7) {
               if (imageId == 1) {
                  drawFrame(22, imageX, imageY, 20, 0);
               } else {
                  drawFrame(23, imageX, imageY, 20, 0);
               }

               setClipRect(0, 0, SCREEN_W, SCREEN_H);
            } else {
               if (currentScreen == 28 || currentScreen == 28 || menuStack[menuStackTop] == 8 || timeAttack && currentScreen == 3) {
                  if (textPageCount > 0 && (timeAttack && currentScreen == 3 || currentScreen == 28)) {
                     setClipRect(contentX, contentY + 18 + 14, contentWidth, contentHeight - 36 - 28);
                  }

                  drawPiece(imageId + 33, imageX, imageY);
               }

               setClipRect(0, 0, SCREEN_W, SCREEN_H);
            }
         } else if (relY >= 0) {
            break;
         }
      }

      graphics.setColor(color);
   }

   /**
    * Lays the text out inside the padded box, always in font 3 with centring, then counts pages
    * and fits the box around the text. padX and padY are taken from both sides. The align bits are
    * 1 and 2 for horizontal and 4 and 8 for vertical.
    */
   private static void setupTextBox(int id, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean save) {
      int innerHeight = height - (padY << 1);
      int innerWidth = width - (padX << 1);
      int font = 3;
      layoutText(-1, font, text, innerWidth - 2, innerHeight, save, true);
      // Number of whole font-3 lines that fit in the inner height, at least 1.
      if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
         linesPerPage = 1;
      }

      totalLines = layoutLineCount;
      textPageCount = 1;
      // count pages
      for (int line = 1; line < layoutLineCount; line++) {
         if (lineBreaks[line] - lineBreaks[scrollLine] >= windowHeight) {
            scrollLine = line - 1;
            textPageCount++;
         }
      }

      // The last valid scroll line, where the remaining text still fits in the window.
      maxScroll = scrollLineCount - 1;
      contentX = x + padX;
      contentY = y + padY;
      contentWidth = width - (padX << 1);
      contentHeight = height - (padY << 1);
      textOriginX = contentX;
      textOriginY = contentY;
      int textHeight;
      // Text shorter than the inner height is centred vertically; the shift is half the spare
      // height.
      if ((textHeight = laidOutHeight) < contentHeight) {
         textOriginY += contentHeight - textHeight >> 1;
      }

      // align bits: 1 and 2 horizontal, 4 and 8 vertical
      if (align != 0) {
         // Vertical fitting applies only to single-page text: both bits centre the box, bit 4
         // alone puts it at the bottom, and bit 8 alone puts it at the top, each sized to the
         // text.
         if (textPageCount == 1) {
            int spare = height - (padY << 1) - textHeight;
            if ((align & 4) != 0 && (align & 8) != 0) {
               contentY += spare >> 1;
               contentHeight -= spare;
            } else if ((align & 4) != 0) {
               contentY = textOriginY = contentY + contentHeight - textHeight;
               contentHeight = textHeight;
            } else if ((align & 8) != 0) {
               textOriginY = contentY;
               contentHeight = textHeight;
            }
         }

         // Spare width is the inner width minus the widest laid-out line. Both bits centre and
         // shrink the box, bit 1 moves it by half and shrinks it by half, and bit 2 only shrinks
         // it by half.
         int spare = width - (padX << 1) - maxLineWidth;
         if ((align & 1) != 0 && (align & 2) != 0) {
            contentX += spare >> 1;
            contentWidth -= spare;
         } else if ((align & 1) != 0) {
            contentX += spare >> 1;
            contentWidth -= spare >> 1;
         } else if ((align & 2) != 0) {
            contentWidth -= spare >> 1;
         }
      }

      // Adds the padding back so contentX, contentY, contentWidth and contentHeight describe the outer box.
      contentX -= padX;
      contentY -= padY;
      contentWidth += padX << 1;
      contentHeight += padY << 1;
      textFont = 3;
      scrollLine = 0;
      if (save) {
         savedBoxX = contentX;
         savedBoxY = contentY;
         savedBoxWidth = contentWidth;
         savedBoxHeight = contentHeight;
         savedTextX = textOriginX;
         savedTextY = textOriginY;
      }
   }

   /**
    * Delta 2 moves down one line and delta 4 moves up one. It returns false when the move would
    * pass 0 or maxScroll, with the position clamped; any other delta leaves the position unchanged
    * and returns true.
    */
   private static boolean stepScroll(int delta) {
      if (delta == 2 && ++scrollLine > maxScroll) {
         scrollLine = maxScroll;
         return false;
      }

      if (delta == 4 && --scrollLine < 0) {
         scrollLine = 0;
         return false;
      }

      return true;
   }

   /**
    * Moves the text origin to the new point and moves the box by the same amount, so their
    * relative offset is kept.
    */
   private static void moveCursor(int newX, int newY) {
      int dx = newX - textOriginX;
      int dy = newY - textOriginY;
      textOriginX = newX;
      textOriginY = newY;
      contentX += dx;
      contentY += dy;
   }

   /**
    * Blocking loop that runs frames until inputDone is set or gameThread is cleared, then
    * returns inputText. That field starts as defaultText, or "" when it is null.
    */
   private static String showDialog(String text, String defaultText, int showScrollbar, int charLimit) {
      inputTitleLabel = 101;
      keyLetters = loadChunk(0, 0, 51, null);
      charRangeStarts = loadChunk(0, 51, 11, null);
      inputMaxLength = 8;
      if (defaultText == null) {
         inputText = "";
      } else {
         inputText = defaultText;
      }

      charCycleIndex = 0;
      modalActive = true;
      inputDone = false;
      lastCharIndex = -1;
      lastCharTime = clockTime;
      // gameRunning is cleared for the loop so the periodic update inside layoutText can run, and it
      // is restored on exit.
      boolean savedGameRunning = gameRunning;
      gameRunning = false;
      clearKeyStates();
      redrawRequested = true;

      while (!inputDone && gameThread != null) {
         // While the game is paused, the loop polls every 100 ms. It leaves early if the update
         // thread is cleared.
         while (paused) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }

            if (gameThread == null) {
               break;
            }
         }

         updateFrameTimer();
         processKeyEvents();
         if (gameThread == null) {
            break;
         }

         instance.requestRepaint();

         // Yields until paintDone is set and inputPending is still false after being cleared, which
         // paces each iteration to the frame cycle.
         do {
            inputPending = false;
            try {
               Thread.yield();
            } catch (Exception e) {
            }
         } while (!paintDone || inputPending);

         redrawRequested = false;
      }

      // Releases the loaded chunks and clears modalActive so nothing keeps using the dialog buffers.
      keyLetters = null;
      charRangeStarts = null;
      modalActive = false;
      gameRunning = savedGameRunning;
      return inputText;
   }

   /**
    * Returns the position of ch within the glyph range of font fontId, where fonts are numbered
    * from 3. The range runs from shortData[45+fontId-3] to the next font's start, and the
    * characters are stored from shortData index 50. Characters that are not found map to glyph 0.
    */
   private static int glyphIndex(int fontId, char ch) {
      for (int i = 0; i < shortData[45 + (fontId + 1 - 3)] - shortData[45 + (fontId - 3)]; i++) {
         if (shortData[50 + (shortData[45 + (fontId - 3)] + i)] == ch) {
            return i;
         }
      }

      return 0;
   }

   private static void drawGlyphs(int fontId, String text, int x, int y) {
      for (int i = 0; i < text.length(); i++) {
         int glyph = glyphIndex(fontId, text.charAt(i));
         short frame;
         // A frame value of 0 means the glyph has no image and only advances the pen; other values
         // are drawn as frame-1.
         if ((frame = shortData[2057 + (shortData[2052 + (fontId - 3)] + glyph)]) > 0) {
            // Per-glyph x and y offsets come from signed bytes in byteData, in blocks that the
            // per-font tables at shortData index 35 and 40 point into.
            drawFrame(frame - 1, x + byteData[1032 + (shortData[35 + (fontId - 3)] + glyph)],
                  y + byteData[2064 + (shortData[40 + (fontId - 3)] + glyph)], 20, 0);
         }

         // The pen always advances by the glyph's width from byteData, whether or not an image
         // was drawn.
         x += byteData[shortData[30 + (fontId - 3)] + glyph];
      }
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   private static int absValue(int value) {
      if (value < 0) {
         return -value;
      }

      return value;
   }

   private static int nextRandom() {
      if (random == null) {
         random = new Random();
      }

      // Clearing the sign bit gives a value from 0 to 2^31-1; the generator is created on first
      // use.
      return random.nextInt() & 0x7fffffff;
   }

   /**
    * Fills full-width bands from topColor toward bottomColor in the given number of steps, using
    * 8.8 fixed point for band position and colour. steps must not be 0, because both divisions
    * would throw. Drawing is skipped when the area lies entirely below 320, ends above 0, or has
    * negative height.
    */
   private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
      if (y < SCREEN_H && y + height >= 0 && height >= 0) {
         // 8.8 fixed point band height and color steps
         int step;
         // With height 100 and 8 steps, step is 3200, which is 12.5 pixels; bands are 13 pixels
         // tall so rounding leaves no gaps.
         int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
         int red = topColor >> 16 & 0xff;
         int green = topColor >> 8 & 0xff;
         int blue = topColor & 0xff;
         // Each channel changes by its difference over steps, in 8.8 form. Going from 0 to 255 in
         // 8 steps adds 8160, about 31.9, per band.
         int redStep = ((bottomColor >> 16 & 0xff) - red << 8) / steps;
         int greenStep = ((bottomColor >> 8 & 0xff) - green << 8) / steps;
         int blueStep = ((bottomColor & 0xff) - blue << 8) / steps;
         int redAcc = red << 8;
         int greenAcc = green << 8;
         int blueAcc = blue << 8;
         for (int pos = y << 8; pos < (y + height) << 8; pos += step) {
            // Bands that start below the 320-pixel screen end the fill early.
            if (pos >> 8 >= SCREEN_H) {
               return;
            }

            // The integer part of each 8.8 accumulator is placed into its RGB byte.
            graphics.setColor(redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >> 8 & 0xff);
            graphics.fillRect(0, pos >> 8, SCREEN_W, bandHeight);
            redAcc += redStep;
            greenAcc += greenStep;
            blueAcc += blueStep;
         }
         return;
      }
   }

   /**
    * Splits digits into groups of three from the right and joins them with separator; "1234567"
    * with "," gives "1,234,567".
    */
   private static String groupWithSeparator(String digits, String separator) {
      StringBuffer buf = new StringBuffer();
      int len = digits.length();
      // The leading short group has len % 3 digits and is empty when the length is a multiple of
      // 3.
      int firstGroupSize = len % 3;
      buf.append(digits.substring(0, firstGroupSize));
      for (int i = firstGroupSize; i < len; i += 3) {
         // No separator is written before the first group when the leading group is empty, so
         // "123456" gives "123,456".
         if (i > 0) {
            buf.append(separator);
         }
         buf.append(digits.substring(i, i + 3));
      }
      return buf.toString();
   }

   /**
    * Formats value in decimal, then groups its digits with separator.
    */
   private static String formatGrouped(int value, String separator) {
      return groupWithSeparator(new StringBuffer().append(value).toString(), separator);
   }


	/*
	 * Holds all game state in static fields of a GameCanvas and contains three separate pieces: a
	 * slide animation that maps elapsed time to an offset, a particle pool kept in one flat int array,
	 * and level setup. resetLevel turns a 140-byte record from levelBytes into a 240-cell staggered
	 * board with left and right edge codes, or builds a random board, then calls layoutBorder to place
	 * the bottom tile strip. Particles are spawned through addParticle, advanced each frame by
	 * updateParticles using frameDelta, and drawn by drawParticles, all sharing particleData and
	 * liveParticleCount. resetLevel copies the old edge codes into prevLeftEdge and prevRightEdge
	 * before decoding, and layoutBorder depends on that order.
	 */
    /**
     * Drives a two-phase slide and returns the current offset: state 1 goes from 0 to -240, then
     * state 2 from 240 back to 0; state 3 goes from 0 to 240, then state 4 from -240 back to 0.
     * Each phase lasts a little over 200 time units, since offset = 240 * elapsed / 200 must
     * exceed 240. A zero direction returns 0 and leaves the slide as it is.
     */
    private static int computeSwipeOffset(int direction) {
        if (direction == 0) {
            return 0;
        }

        // maxLane is the largest targetLane before it wraps: 18 normally, 1 when the current
        // menuStack entry is 13.
        int maxLane = 18;

        if (menuStack[menuStackTop] == 13) {
            maxLane = 1;
        }

        // Wraps targetLane: below 0 it jumps to maxLane, above maxLane back to 0, so stepping past
        // either end cycles.
        if (targetLane < 0) {
            targetLane = maxLane;
        } else if (targetLane > maxLane) {
            targetLane = 0;
        }

        // A zero start time means idle, so the direction becomes the new state and the phase clock
        // starts now.
        if (slideStartTime == 0) {
            slideState = direction;
            slideBaseOffset = 0;
            slideStartTime = clockTime;
        }

        int elapsed = clockTime - slideStartTime;
        // The offset grows 240 units per 200 time units; e.g. 100 units in gives 240 * 100 / 200 =
        // 120.
        int offset = (SCREEN_W * elapsed) / 200;

        // If the clock reads earlier than the phase start during a return phase, the slide drops
        // back to idle instead of yielding a negative offset.
        if (clockTime < slideStartTime && (slideState == 2 || slideState == 4)) {
            slideState = 0;
            slideBaseOffset = 0;
            slideStartTime = 0;
            offset = 0;
        }

        // A hold time that has passed is cleared, so the phase changes below can proceed.
        if (clockTime > slideHoldUntil) {
            slideHoldUntil = 0;
        }

        if (slideHoldUntil == 0) {
            if (slideState == 1) {
                // -offset < -240 is offset > 240, so the outgoing phase is complete: laneIndex
                // takes the wrapped targetLane, one of two calls runs depending on whether the
                // menuStack entry is 13, and the return phase starts from 240.
                if (-offset < -SCREEN_W) {
                    laneIndex = targetLane;
                    if (menuStack[menuStackTop] == 13) {
                        drawChannelList();
                    } else {
                        drawDescription();
                    }
                    slideState = 2;
                    slideBaseOffset = SCREEN_W;
                    slideStartTime = clockTime;
                    offset = 0;
                }
            } else if (slideState == 2) {
                // Return phase finished: all three values are cleared, so the next nonzero call
                // starts afresh.
                if (-offset < -SCREEN_W) {
                    slideState = 0;
                    slideBaseOffset = 0;
                    slideStartTime = 0;
                    offset = 0;
                }
            } else if (slideState == 3) {
                // Mirror of state 1 for the other direction; its return phase starts from -240.
                if (offset > SCREEN_W) {
                    laneIndex = targetLane;
                    if (menuStack[menuStackTop] == 13) {
                        drawChannelList();
                    } else {
                        drawDescription();
                    }
                    slideState = 4;
                    slideBaseOffset = -SCREEN_W;
                    slideStartTime = clockTime;
                    offset = 0;
                }
            } else if (slideState == 4) {
                if (offset > SCREEN_W) {
                    slideState = 0;
                    slideBaseOffset = 0;
                    slideStartTime = 0;
                    offset = 0;
                }
            }
        }

        // While a hold is active, laneIndex tracks targetLane on every call.
        if (slideHoldUntil > 0) {
            laneIndex = targetLane;
        }

        // Trace with elapsed 100: state 1 gives 0 - 120 = -120, and state 2 gives 240 - 120 = 120.
        if (slideState == 1 || slideState == 2) {
            return slideBaseOffset - offset;
        }

        return slideBaseOffset + offset;
    }

    /**
     * Sets two shortData entries as a pair from save byte 36: zero gives 2 and 0, any other value
     * gives 0 and 1.
     */
    private static void applyFlagState() {
        if (saveData[36] == 0) {
            shortData[1950] = 2;
            shortData[1953] = 0;
            return;
        }

        shortData[1950] = 0;
        shortData[1953] = 1;
    }

    /**
     * True only when row plus pickerScroll passes pickerLimit; landing exactly on the limit still
     * counts as within.
     */
    private static boolean isBeyondLimit(int row) {
        if (row + pickerScroll > pickerLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits the magnitude of swipeOffset into sevenths: an absValue result of 20 gives index 2, so
     * the first drawFrame call gets 5 and the second 235.
     */
    private static void drawProgressIcon(boolean isBg, boolean reduce, int iconY, int y, int swipeOffset) {
        final int maxFrame = 7;
        int index = absValue(swipeOffset) / maxFrame;
        drawFrame(5, maxFrame - index, iconY, 20, 0);
        drawFrame(6, index + 233, iconY, 24, 0);
    }

    /**
     * Integer linear interpolation: pos 0 gives start and pos equal to length gives end; e.g.
     * lerp(0, 100, 1, 4) = (0 * 3 + 100 * 1) / 4 = 25. The division truncates, and a zero length
     * throws ArithmeticException.
     */
    private static int lerp(int start, int end, int pos, int length) {
        return ((start * (length - pos)) + (end * pos)) / length;
    }

    /**
     * Remaining life drops first, and a particle whose life falls below 1 is removed; i is stepped
     * back because removeParticle moves the last particle into slot i, which must still be
     * processed.
     */
    private static void updateParticles() {
        for (int i = 0; i < liveParticleCount; i++) {
            particleData[i + 420] -= frameDelta;

            if (particleData[i + 420] < 1) {
                removeParticle(i);
                i--;
            } else {
                // The shift binds after the multiply, so acceleration is scaled down by 256:
                // frameDelta 50 and ax 1024 add 50 * 1024 >> 8 = 200 to vx. Velocity is updated
                // before position.
                particleData[i + 120] += frameDelta * particleData[i + 240] >> 8;
                particleData[i + 180] += frameDelta * particleData[i + 300] >> 8;

                // Positions are 16.16 fixed point, so vx 1310 over frameDelta 50 moves x by 65500,
                // just under one whole drawn unit.
                particleData[i] += frameDelta * particleData[i + 120];
                particleData[i + 60] += frameDelta * particleData[i + 180];
            }
        }
    }

    /**
     * Removes in constant time by copying the last live particle into index across all nine
     * slices; order is not kept, so loops must re-examine index afterwards.
     */
    private static void removeParticle(int index) {
        liveParticleCount--;
        for (int i = 0; i < 9; i++) {
            particleData[index + i * 60] = particleData[liveParticleCount + i * 60];
        }
    }

    /**
     * Drops every particle whose type slot equals type, revisiting each index after a removal.
     */
    private static void removeParticlesOfType(int type) {
        for (int i = 0; i < liveParticleCount; i++) {
            if (particleData[i + 480] == type) {
                removeParticle(i);
                i--;
            }
        }
    }

    /**
     * Draws each live particle at its integer position, the fixed-point value shifted right 16;
     * the frame depends on the type, with slot 360 holding the total time and slot 420 the
     * remaining life.
     */
    private static void drawParticles() {
        for (int i = 0; i < liveParticleCount; i++) {
            switch (particleData[i + 480]) {
                case 7:
                    // Type 7 holds frame 712 for the first half of its life, then steps from 715
                    // down toward 712 as life runs out; e.g. total 400, life 100 gives j = 4 * 100
                    // / 200 = 2, frame 713.
                    if (particleData[i + 420] >= particleData[i + 360] >> 1) {
                        drawFrame(712, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    } else {
                        int j = 4 * particleData[i + 420] / (particleData[i + 360] >> 1);
                        drawFrame(715 - j, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    }
                    break;
                case 6:
                    // Type 6 counts the other way: in its first half, total 400 and life 300 give
                    // j = 4 * 100 / 200 = 2 and frame 714; it reaches 712 at midway and stays
                    // there.
                    if (particleData[i + 420] > particleData[i + 360] >> 1) {
                        int j = particleData[i + 420] - (particleData[i + 360] >> 1);
                        j = 4 * j / (particleData[i + 360] >> 1);
                        drawFrame(712 + j, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    } else {
                        drawFrame(712, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    }
                    break;
                case 8:
                    // Type 8 shows 48 for the first half; after that life - half is zero or
                    // negative, so j runs from 0 to -3 and the frame from 48 to 45. Total 400,
                    // life 100 gives 3 * -100 / 200 = -1, frame 47.
                    if (particleData[i + 420] > particleData[i + 360] >> 1) {
                        drawFrame(48, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    } else {
                        int j = 3 * (particleData[i + 420] - (particleData[i + 360] >> 1)) / (particleData[i + 360] >> 1);
                        drawFrame(48 + j, particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    }
                    break;
                // Type 4 uses slot 360 directly as its frame.
                case 4:
                    drawFrame(particleData[i + 360], particleData[i] >> 16, particleData[i + 60] >> 16, 3, 0);
                    break;
                case 9:
                    // Type 9 also draws the frame in slot 360, passing 5 instead of 0 as the last
                    // argument while its vertical velocity is positive.
                    int rot = 0;
                    if (particleData[i + 180] > 0) {
                        rot = 5;
                    }
                    drawFrame(particleData[i + 360], particleData[i] >> 16, particleData[i + 60] >> 16, 3, rot);
                    break;
            }
        }
    }

    // Particle data is stored in nine slices of 60 entries:
    // x, y, vx, vy, ax, ay, frame/time, remaining life, type.
    private static boolean addParticle(int x, int y, int vx, int vy, int ax, int ay, int time, int lifetime, int type) {
        // At 60 live particles the pool is full: nothing is stored and false is returned.
        if (liveParticleCount == 60) {
            return false;
        }

        // Only positions are converted to 16.16 here; velocities and accelerations are stored as
        // given, already in fixed-point units per time unit.
        particleData[liveParticleCount] = x << 16;
        particleData[liveParticleCount + 1 * 60] = y << 16;
        particleData[liveParticleCount + 2 * 60] = vx;
        particleData[liveParticleCount + 3 * 60] = vy;
        particleData[liveParticleCount + 4 * 60] = ax;
        particleData[liveParticleCount + 5 * 60] = ay;
        particleData[liveParticleCount + 6 * 60] = time;
        particleData[liveParticleCount + 7 * 60] = lifetime;
        particleData[liveParticleCount + 8 * 60] = type; // particle type
        liveParticleCount++;
        return true;
    }

    /**
     * Launches a type-6 particle that bends sideways yet lands on dst. The flight time is (dx <<
     * 16) / (dx * 100), which is 655 for any nonzero dx (655.36 truncated), and dx * 100 per unit
     * over 655 units covers dx * 65500, about dx whole units. Returns that time, or 0 with no
     * particle when both points coincide.
     */
    private static int spawnRandomParticle(int srcX, int srcY, int dstX, int dstY, int lifetime) {
        int t;
        if ((dstX - srcX) * 100 != 0) {
            t = -((srcX << 16) - (dstX << 16)) / ((dstX - srcX) * 100);
        } else if ((dstY - srcY) * 100 != 0) {
            t = -((srcY << 16) - (dstY << 16)) / ((dstY - srcY) * 100);
        } else {
            return 0;
        }
        // Random horizontal acceleration; nextRandom() % 24000 - 12000 lies in -12000..11999 for a
        // nonnegative result.
        int ax = nextRandom() % 24000 - 12000;
        int ay = 0;
        int vy = (dstY - srcY) * 100;
        // Over t units the acceleration adds ax * t / 256 to vx, so its mean contribution is ax *
        // t / 512; subtracting ax * t >> 9 from the start velocity cancels that drift, and the arc
        // still ends at dstX.
        int vx = (dstX - srcX) * 100 - (ax * t >> 9);
        addParticle(srcX, srcY, vx, vy, ax, ay, t, t, 6);
        return t;
    }

    /**
     * Straight flight: the velocity is the distance shifted left 7 (the shift applies to the
     * difference), so the time is (dx << 16) / (dx << 7) = 512 for any nonzero dx and the particle
     * covers the distance exactly. It is type 9 with no acceleration, and 0 is returned with
     * nothing spawned when the points coincide.
     */
    private static int spawnLineParticle(int srcX, int srcY, int dstX, int dstY, int tInt, int lifetime) {
        int flightTime;
        int vx = dstX - srcX << 7;
        int vy = dstY - srcY << 7;

        if (vx != 0) {
            flightTime = -((srcX << 16) - (dstX << 16)) / vx;
        } else if (vy != 0) {
            flightTime = -((srcY << 16) - (dstY << 16)) / vy;
        } else {
            return 0;
        }
        addParticle(srcX, srcY, vx, vy, 0, 0, 711, flightTime, 9); // 711 - particle sprite id
        return flightTime;
    }

    /**
     * Type 7 particle whose total time and life both equal time; horizontal acceleration is always
     * 0.
     */
    private static void spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int time) {
        addParticle(x, y, vx, vy, 0, ay, time, time, 7);
    }

    /**
     * Type 8 particle with a fixed vertical acceleration of 1024, its start nudged by nextRandom()
     * % 6 - 3, which is -3..2 for a nonnegative result.
     */
    private static void spawnJitteredParticle(int x, int y, int vx, int vy, int time) {
        int ax = 0;
        int ay = 1024;
        addParticle(x + nextRandom() % 6 - 3, y + nextRandom() % 6 - 3, vx, vy, ax, ay, time, time, 8);
    }

    /**
     * Same type 8 particle, but vx and vy are the velocity and ay the vertical
     * acceleration, and the jitter is -3..3.
     */
    private static void spawnJitteredParticleAt(int srcX, int srcY, int vx, int vy, int test, int ay, int lifetime) {
        addParticle(srcX + nextRandom() % 7 - 3, srcY + nextRandom() % 7 - 3, vx, vy, 0, ay, lifetime, lifetime, 8);
    }

    /**
     * Calls stopPlayer only while musicPlaying is set, then clears it, so repeated calls do nothing
     * until the flag is set again.
     */
    private static void stopMusic() {
        if (!musicPlaying) {
            return;
        }
        stopPlayer();
        musicPlaying = false;
    }

    /**
     * Clears per-level counters and saves the previous edge codes. It then restores a saved game,
     * decodes the record for levelNumber % 60 + 1, or builds a random board when timeAttack
     * is set. Afterwards it lays out the border, records progress, advances levelNumber and picks
     * three upcoming colors.
     */
    private static void resetLevel() {
        chainBlocked = false;
        // Only entries 0, 3 and 6 of bonusQueue are reset.
        for (int i = 0; i < 9; i += 3) {
            bonusQueue[i] = -1;
        }
        multiplierAnimStep = -1;
        effectPiece = -1;
        bonusesAwarded = 0;
        unlockCount = 0;
        riseLabelY = SCREEN_H;
        riseLabelTimer = -1;
        endingFadeStep = 0;
        bonusCount = 0;
        bonusIndex = -1;
        bonusLevel2 = 0;
        closeDialog();
        bonusPending = false;
        bannerTimer = 0;
        bonusSlot = 0;
        wallsScrolling = false;
        scorePopupCount = 0;
        comboTimer = 0;
        boardFalling = false;
        flushPendingScore(true);
        levelClearState = 0;
        chainFlashTimer = 0;
        // The per-level value grows by 4 per level: levelNumber 4 gives 100 + (5 << 2) = 120.
        levelQuota = 100 + ((levelNumber + 1) << 2);
        railPatternAlt = railPatternDefault;
        // The new value lies within 65535 of Integer.MAX_VALUE for a
        // nonnegative nextRandom; the old value moves to railPatternAlt.
        railPatternDefault = Integer.MAX_VALUE - nextRandom() % 65535;
        blocksLeft = levelQuota;
        savedBlocksLeft = levelQuota;
        gaugeValue = 87;
        moveCount = 0;
        bonusTimer = 0;
        cellsCleared = 0;
        levelScore = 0;
        // The outgoing level's edge codes are kept, so layoutBorder can size the transition from
        // them after they are overwritten below.
        for (int i = 0; i < 8; i++) {
            prevLeftEdge[i] = leftEdge[i];
            prevRightEdge[i] = rightEdge[i];
        }
        // Restoring a save: if any cell still holds a value from 1 to 99, the level is replayed,
        // so levelNumber is stepped back to cancel the increment at the end of this method.
        if (continueGame && !timeAttack) {
            loadGame();
            continueGame = false;
            for (int i = 0; i < BOARD_CELLS; i++) {
                if (cellValues[i] > 0 && cellValues[i] < 100) {
                    continueGame = true;
                    break;
                }
            }
            if (continueGame) {
                levelNumber--;
            }
            levelQuota = 100 + ((levelNumber + 1) << 2);
            if (continueGame) {
                // gaugeValue is scaled to the restored value; e.g. savedBlocksLeft 60 of
                // levelQuota 120 gives 60 * 87 / 120 = 43.
                gaugeValue = (savedBlocksLeft * 87) / levelQuota;
                blocksLeft = savedBlocksLeft;
            } else {
                blocksLeft = levelQuota;
                savedBlocksLeft = levelQuota;
                gaugeValue = 87;
            }
        }
        if (!timeAttack) {
            // Levels cycle from 1 to 60; each record is 140 bytes of levelBytes starting at (level
            // - 1) * 140.
            int level = (levelNumber % 60) + 1;
            for (int i = 0; i < BOARD_CELLS; i++) {
                // On a restore the loaded cell values stay; offsets and flags are cleared either
                // way.
                if (!continueGame) {
                    cellValues[i] = 0;
                }
                cellOffsetX[i] = 0;
                cellOffsetY[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                colorTable[i] = i + 1;
            }
            // Levels 1-10 map to sprite group 1, 11-20 to 2 and 21-30 to 0, then repeat. Groups
            // are swapped only on change, unloading group 3 + old index and loading group 3 + new
            // index.
            if (loadedTheme != ((((level - 1) / 10) % 3) + 1) % 3) {
                switch (loadedTheme) {
                case 0:
                    unloadSpriteGroup(3);
                    break;
                case 1:
                    unloadSpriteGroup(4);
                    break;
                case 2:
                    unloadSpriteGroup(5);
                    break;
                }
                switch (((((level - 1) / 10) % 3) + 1) % 3) {
                case 0:
                    loadSpriteGroup(3);
                    break;
                case 1:
                    loadSpriteGroup(4);
                    break;
                case 2:
                    loadSpriteGroup(5);
                    break;
                }
                loadedTheme = ((((level - 1) / 10) % 3) + 1) % 3;
            }
            // Record bytes 0 to 2 hold the column setting, the number of colors in play and
            // baseFallSpeed.
            gameMode = levelBytes[(level - 1) * 20 * 7 + 0];
            colorCount = levelBytes[(level - 1) * 20 * 7 + 1];
            baseFallSpeed = levelBytes[(level - 1) * 20 * 7 + 2];
            int dataIndex = 1;
            // Cells are read from record byte 4 onward, one per staggered cell, so the 120 cells
            // use bytes 4 to 123.
            if (!continueGame) {
                for (int cell = 0; cell < BOARD_CELLS; cell++) {
                    // only cells on a checkerboard pattern of row and column parity are stored
                    if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
                        cellValues[cell] = levelBytes[(level - 1) * 20 * 7 + 3 + dataIndex];
                        // A negative byte becomes 1000 minus itself, e.g. -5 gives 1005; values
                        // 9..16 and 17..24 are then folded down to 0..7.
                        if (cellValues[cell] < 0) {
                            cellValues[cell] = 1000 - cellValues[cell];
                        }
                        if (cellValues[cell] < 17 && cellValues[cell] >= 9) {
                            cellValues[cell] -= 9;
                        }
                        if (cellValues[cell] < 25 && cellValues[cell] >= 17) {
                            cellValues[cell] -= 17;
                        }
                        dataIndex++;
                    }
                }
            }
            // Edge codes follow the cells: bytes 124 to 131 give the left code per row pair and
            // bytes 132 to 139 the right.
            int edgeOffset = 121;
            for (int row = 0; row < 8; row++) {
                leftEdge[row] = levelBytes[(level - 1) * 20 * 7 + 3 + edgeOffset];
                rightEdge[row] = levelBytes[(level - 1) * 20 * 7 + 3 + edgeOffset + 8];
                edgeOffset++;
            }
            int leftDepth = 0;
            int rightDepth = 0;
            // Walks the edges top to bottom, tracking how far each side has stepped in. Code 2 or
            // 5 marks the two cells at the current depth on the odd row above and the even row
            // (row * 32), then deepens. Code 3 or 6 shallows first and marks only when still
            // inside, and straight code 1 or 4 marks only when already stepped in. E.g. row 2,
            // code 2, leftDepth 1 marks cells 50 and 67 and leaves depth 2.
            for (int row = 0; row < 8; row++) {
                if (leftEdge[row] == 1 && leftDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1) - 1, -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (leftEdge[row] == 2) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (leftEdge[row] == 3 && --leftDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (rightEdge[row] == 4 && rightDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (rightDepth << 1) - 1, 1);
                    markEdgeCell((row << 1 << 4) + (rightDepth << 1) - 1, 1);
                }
                if (rightEdge[row] == 5) {
                    markEdgeCell((row << 1 << 4) - 16 + (rightDepth << 1), 1);
                    markEdgeCell((row << 1 << 4) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (rightEdge[row] == 6 && --rightDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (rightDepth << 1), 1);
                    markEdgeCell((row << 1 << 4) + (rightDepth << 1) - 1, 1);
                }
            }
            // pick a random edge variant per row, never the same as the row above
            int previousLeft = 0;
            int leftVariant = 0;
            // Straight rows choose among three variants, the others among two; because
            // previousLeft starts at 0, the first row never keeps variant 0. The code becomes code
            // + 6 * variant, e.g. code 2 with variant 1 becomes 8.
            for (int row = 0; row < 8; row++) {
                if (leftEdge[row] == 1) {
                    for (; previousLeft == leftVariant; leftVariant = nextRandom() % 3) {}
                } else {
                    for (; previousLeft == leftVariant; leftVariant = nextRandom() % 2) {}
                }
                leftEdge[row] += leftVariant * 6;
                previousLeft = leftVariant;
            }
            int previousRight = 0;
            int rightVariant = 0;
            // Same selection for the right edge, where code 4 is the straight one.
            for (int row = 0; row < 8; row++) {
                if (rightEdge[row] == 4) {
                    for (; previousRight == rightVariant; rightVariant = nextRandom() % 3) {}
                } else {
                    for (; previousRight == rightVariant; rightVariant = nextRandom() % 2) {}
                }
                rightEdge[row] += rightVariant * 6;
                previousRight = rightVariant;
            }
            if (!continueGame) {
                // Column 0 of every odd row (16, 48, ..., 208) is set to 100. The next loop finds
                // the rightmost 100 within columns 0 to 8 of each such row and, if isPlayableCell
                // allows, extends it by one cell to the right; the scan always ends because column
                // 0 holds 100.
                for (int rowStart = 16; rowStart < BOARD_CELLS; rowStart += 32) {
                    cellValues[rowStart] = 100;
                }
                for (int rowStart = 16; rowStart < BOARD_CELLS; rowStart += 32) {
                    int col = 8;
                    while (col >= 0) {
                        if (cellValues[rowStart + col] != 100) {
                            col--;
                            continue;
                        }
                        if (isPlayableCell(rowStart + col + 1)) {
                            cellValues[rowStart + col + 1] = 100;
                        }
                        break;
                    }
                }
            }
            clearTopRows();
            // Levels ending in 4, 5 or 6 force column setting 2; a board not being restored, whose
            // record did not already say 2, also gets value 39 at cell 40 (row 2, column 8).
            if (level % 10 == 4 || level % 10 == 5 || level % 10 == 6) {
                if (!continueGame && gameMode != 2) {
                    cellValues[40] = 39;
                }
                gameMode = 2;
            }
            int color = 0;
            for (int cell = 0; cell < BOARD_CELLS; cell++) {
                // Values 40 to 43 are placeholders, replaced by a random color from the first
                // colorCount entries of colorTable.
                if (cellValues[cell] >= 40 && cellValues[cell] <= 43) {
                    // With at least four colors, a color is redrawn until its class (value - 1) %
                    // 8 differs from the cells two to the left, up-left and up-right.
                    if (colorCount >= 4) {
                        int sameNeighbours = 4;
                        while (sameNeighbours > 0) {
                            color = colorTable[nextRandom() % colorCount];
                            sameNeighbours = 0;
                            if ((cellValues[cell - 2] - 1) % 8 == (color - 1) % 8) {
                                sameNeighbours++;
                            }
                            if ((cellValues[cell - 1 - 16] - 1) % 8 == (color - 1) % 8) {
                                sameNeighbours++;
                            }
                            if ((cellValues[cell + 1 - 16] - 1) % 8 == (color - 1) % 8) {
                                sameNeighbours++;
                            }
                        }
                    } else {
                        color = colorTable[nextRandom() % colorCount];
                    }
                    // Placeholder 43 keeps the color class but adds 24: color 3 becomes 27, and
                    // (27 - 1) % 8 = 2 = (3 - 1) % 8.
                    if (cellValues[cell] == 43) {
                        color += 24;
                    }
                    cellValues[cell] = color;
                }
            }
        } else {
            generateRandomBoard();
        }
        layoutBorder();
        // Save byte 3 keeps the highest levelNumber reached; the byte cast wraps values above
        // 127.
        byte savedLevel = saveData[3];
        if (levelNumber > savedLevel) {
            saveData[3] = (byte) levelNumber;
        }
        levelNumber++;
        // With no colors the modulo below would divide by zero, so the queue is zeroed instead and
        // any restore flag is dropped.
        if (colorCount < 1) {
            pieceQueue[3] = 0;
            pieceQueue[4] = 0;
            pieceQueue[5] = 0;
            continueGame = false;
        } else {
            pieceQueue[3] = colorTable[nextRandom() % colorCount];
            pieceQueue[4] = colorTable[nextRandom() % colorCount];
            pieceQueue[5] = colorTable[nextRandom() % colorCount];
        }
        itemCount = 0;
        fallingCell = -1;
        multiplier = 1;
        chainStepDone = false;
        settlePending = true;
        boardBusy = true;
        // the game is saved at the start of every level, so Continue finds it
        saveGame();
    }

    /**
     * Needs leftEdge and rightEdge already decoded for the new level, and prevLeftEdge
     * and prevRightEdge holding the previous level's codes, as resetLevel arranges.
     */
    private static void layoutBorder() {
        if (prevLeftEdge == null) {
            return;
        }
        // Net depth of the previous level's edges; extraRows takes the deeper side, with a
        // minimum of 1.
        int leftDepth = 0;
        int rightDepth = 0;
        for (int row = 0; row < 8; row++) {
            if (prevLeftEdge[row] == 2) {
                leftDepth++;
            } else if (prevLeftEdge[row] == 3) {
                leftDepth--;
            }
            if (prevRightEdge[row] == 5) {
                rightDepth++;
            } else if (prevRightEdge[row] == 6) {
                rightDepth--;
            }
        }
        if (rightDepth > leftDepth) {
            extraRows = rightDepth;
        } else {
            extraRows = leftDepth;
        }
        minDepth = 1;
        if (1 > extraRows) {
            extraRows = minDepth;
        }
        // Adds 12 more rows when the sprite group for levelNumber differs from the one for
        // levelNumber - 1; e.g. 10 gives (1 + 1) % 3 = 2 against 1 for 9.
        if ((levelNumber / 10 % 3 + 1) % 3 != ((levelNumber - 1) / 10 % 3 + 1) % 3) {
            extraRows += 12;
        }
        // Net inward steps of the new level's edges; each step is worth 24 units of inset, and the
        // right inset is negated.
        int leftWidth = 0;
        int rightWidth = 0;
        for (int row = 0; row < 8; row++) {
            if (leftEdge[row] == 2) {
                leftWidth++;
            }
            if (leftEdge[row] == 3) {
                leftWidth--;
            }
            if (rightEdge[row] == 5) {
                rightWidth++;
            } else if (rightEdge[row] == 6) {
                rightWidth--;
            }
        }
        leftInset = leftWidth * 24;
        rightInset = -rightWidth * 24;
        int tileWidth = getFrameWidth(674);
        // Tiles start one and a half tiles left of leftInset + 24 and run past rightInset + 216
        // minus half a tile; with tileWidth 24 and no insets they start at -12 and stop at the
        // first tile beyond 204.
        int tileX = leftInset + 24 - tileWidth - tileWidth / 2;
        int endX = rightInset + 24 + 192 - tileWidth / 2;
        borderTileCount = 0;
        // Frames alternate between 674 and 677 because i steps by 3 and flips parity each time.
        // The tile that passes endX is still stored before the loop stops.
        for (int i = 0; i < borderTiles.length; i += 3) {
            borderTiles[i] = tileX << 9;
            borderTiles[i + 1] = 304;
            borderTileCount++;
            if ((i & 1) == 0) {
                borderTiles[i + 2] = 674;
            } else {
                borderTiles[i + 2] = 677;
            }
            if (tileX > endX) {
                break;
            }
            tileX += tileWidth;
        }
    }

    /**
     * Builds a board for timeAttack levels with five colors, straight edges on every row and
     * column setting 0. Only the bottom four rows (cells 176 to 239) are filled, on the same
     * staggered cells as decoded levels.
     */
    private static void generateRandomBoard() {
        railPatternAlt = railPatternDefault;
        railPatternDefault = Integer.MAX_VALUE - nextRandom() % 65535;
        playTime = 0;
        timeAttackStep = 0;
        for (int i = 0; i < BOARD_CELLS; i++) {
            cellValues[i] = 0;
            cellOffsetX[i] = 0;
            cellOffsetY[i] = 0;
        }
        gameMode = 0;
        colorCount = 5;
        baseFallSpeed = 64;
        for (int i = 0; i < 8; i++) {
            colorTable[i] = 0;
        }
        for (int i = 0; i < colorCount; i++) {
            colorTable[i] = i + 1;
        }
        int color = 0;
        for (int cell = 176; cell < BOARD_CELLS; cell++) {
            if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
                // retry until no neighbour above or to the left has the same color
                int sameNeighbours = 4;
                while (sameNeighbours > 0) {
                    color = colorTable[nextRandom() % colorCount];
                    sameNeighbours = 0;
                    // Unlike decoded levels, neighbours are compared by exact value; for the first
                    // cells of a row, cell - 2 reads the end of the row above.
                    if (cellValues[cell - 2] == color) {
                        sameNeighbours++;
                    }
                    if (cellValues[cell - 1 - 16] == color) {
                        sameNeighbours++;
                    }
                    if (cellValues[cell + 1 - 16] == color) {
                        sameNeighbours++;
                    }
                }
                cellValues[cell] = color;
            }
        }
        // 1 and 4 are the straight left and right edge codes.
        for (int row = 0; row < 8; row++) {
            leftEdge[row] = 1;
            rightEdge[row] = 4;
        }
        // Odd-row column 0 markers, as on decoded levels.
        for (int rowStart = 16; rowStart < BOARD_CELLS; rowStart += 32) {
            cellValues[rowStart] = 100;
        }
    }


	/*
	 * Runs the board logic of a falling-piece puzzle on a Java ME GameCanvas. A three-cell triangular
	 * piece moves over a 16-column by 15-row grid, which is held in flat static arrays. updateGame is
	 * the per-frame driver: it reads keys, steps the piece down through collides and writes it into
	 * cellValues when it lands. It then keeps resolving the board over later frames (cell timers,
	 * gravity, scoring, clearOrphanBlocks) until the board is idle, and then ends the level or calls
	 * spawnPiece. flushPendingScore moves the points updateGame gathers into the score totals a little
	 * each frame. advanceStage maps a finished stage number to the next state.
	 */
    /**
     * Maps a finished stage to the next state. The loop only repeats for stage 17, which then runs
     * the stage-13 branch. Stage 2 clears hintIndex, gridTop and particles of types 0 and 1. It
     * then picks state 14 when (levelNumber - 1) % 10 + 1 == 1: for example, levelNumber 11
     * gives 1 and picks state 14, while 12 gives 2 and picks state gameMode + 3, which is also
     * stored in currentScreen. Stages 4..6, which are the screens for modes 1..3, all lead to
     * state 3.
     */
    private static void advanceStage(int stage) {
        while (true) {
            if (stage == 0) {
                return;
            }
            switch (stage) {
                case 1:
                    setState(2);
                    return;
                case 2:
                    hintIndex = 0;
                    gridTop = 0;
                    removeParticlesOfType(1);
                    removeParticlesOfType(0);
                    if ((levelNumber - 1) % 10 + 1 == 1) {
                        setState(14);
                        return;
                    }
                    setState(currentScreen = gameMode + 4 - 1);
                    return;
                case 3:
                    currentScreen = 0;
                    stopMusic();
                    return;
                case 4:
                case 5:
                case 6:
                    setState(3);
                    return;
                case 10:
                    currentScreen = 0;
                    return;
                case 11:
                    return;
                case 12:
                    setState(11);
                    return;
                case 13:
                    if (gameMode == 1) {
                        setState(2);
                        return;
                    }

                    setState(1);
                    return;
                case 14:
                    setState(currentScreen = gameMode + 4 - 1);
                    return;
                case 15:
                    setState(11);
                    return;
                case 17:
                    stage = 13;
                    continue;
                case 18:
                    setState(13);
                    return;
                case 21:
                    stateTimer = 0;
                    setState(22);
                    return;
                case 23:
                    return;
                case 24:
                    setState(18);
                    return;
                case 26:
                    setState(13);
                    return;
                case 28:
                    currentScreen = 0;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * The step is refused when the shifted footprint collides. On success the slide offset grows
     * by 32000, so the drawn piece glides into its new column.
     */
    private static void moveLeft() {
        if (!collides(fallingCell - 1)) {
            --fallingCell;
            fallingOffsetX += 32000;
        }

    }

    private static void moveRight() {
        if (!collides(fallingCell + 1)) {
            ++fallingCell;
            fallingOffsetX -= 32000;
        }

    }

    /**
     * Swaps the colors in slots 1 and 2 and starts opposite ±300 animations on them; the footprint
     * does not change, so no collision test is needed.
     */
    private static void swapUpcomingPieces() {
        int first = pieceQueue[1];
        pieceQueue[1] = pieceQueue[2];
        pieceQueue[2] = first;
        fallingOffsets[1] = 300;
        fallingOffsets[2] = -300;
    }

    /**
     * Flips the triangle around its anchor by toggling pieceDirection and moving the anchor one
     * row (16 cells). Turning to -1 moves it down and turning to 1 moves it up, so the three cells
     * stay in the same two rows. If the new footprint collides, the direction and row shift are
     * undone in reverse. Otherwise the three colors are rotated to match the new orientation and
     * ±150 animations start on the slots that moved.
     */
    private static void rotatePiece() {
        if ((pieceDirection = -pieceDirection) == -1) {
            fallingCell += 16;
        } else {
            fallingCell -= 16;
        }

        // On collision the second toggle restores the original direction, so the sign test below
        // undoes exactly the shift made above.
        if (collides(fallingCell)) {
            if ((pieceDirection = -pieceDirection) == -1) {
                fallingCell += 16;
                return;
            }

            fallingCell -= 16;
        } else {
            int first = pieceQueue[0];
            if (pieceDirection == -1) {
                pieceQueue[0] = pieceQueue[2];
                pieceQueue[2] = first;
                fallingOffsets[0] = 150;
                fallingOffsets[4] = 150;
                fallingOffsets[2] = -150;
            } else {
                pieceQueue[0] = pieceQueue[1];
                pieceQueue[1] = first;
                fallingOffsets[0] = -150;
                fallingOffsets[5] = -150;
                fallingOffsets[1] = 150;
            }

        }
    }

    /**
     * Ends the game if any cell in the top three rows (0..47) holds something other than empty or
     * wall. In that case it calls setState(12) and returns without spawning. Otherwise it frees
     * all bonus slots and resets the per-piece state. The new piece is placed at cell 24 (row 1,
     * column 8) with a full 32000 drop timer and the base fall speed from baseFallSpeed.
     */
    private static void spawnPiece() {
        int i;
        for (i = 0; i < 48; ++i) {
            if (cellValues[i] != 0 && cellValues[i] != 100) {
                --levelNumber;
                boardFalling = true;
                playSound(5);
                setState(12);
                return;
            }
        }

        for (i = 0; i < 9; i += 3) {
            bonusQueue[i] = -1;
        }

        boardChanged = false;
        fallingOffsetX = 0;
        pieceDirection = 1;
        boardBusy = false;
        settleStepDone = false;

        for (i = 0; i < 6; ++i) {
            fallingOffsets[i] = 0;
        }

        fallingCell = 24;
        fallingOffsetY = 32000;
        fallSpeed = baseFallSpeed;
        fastDrop = false;

        // the queued piece comes into play and a new one is drawn
        for (i = 0; i < 3; ++i) {
            pieceQueue[i] = pieceQueue[i + 3];
            // Each refill picks one of the first colorCount active colors, so colorCount must be
            // above zero here.
            pieceQueue[i + 3] = colorTable[nextRandom() % colorCount];
        }

        // chainStepDone is still false only if the last drop made no chain step; only then is a pending
        // chainCount shown through comboTimer and the bonus fields, and then cleared.
        if (!chainStepDone) {
            if (chainCount > 0) {
                comboTimer = 1024;
                bonusScale = comboShown = chainCount;
            }

            chainCount = 0;
        }

        continueGame = false;
        chainStepDone = false;
        comboStreak = 0;
    }

    /**
     * Grants an unlock at most once, since the saved flag blocks repeats. Ids 30 and 31 take
     * milliseconds that are converted to whole minutes (150000 becomes 2). Ids above 21 other than
     * 34 must reach unlockThresholds[id - 22]; ids up to 21, and id 34, pass without a check. The
     * id must be at least 16, because newUnlocks is indexed id - 16. On success the flag is saved at
     * once and true is returned.
     */
    private static boolean tryUnlock(int unlockId, int value) {
        if (saveData[unlockId] == 0) {
            if (unlockId == 30 || unlockId == 31) {
                value = value / 1000 / 60;
            }
            boolean allowed = true;
            if (unlockId > 21 && unlockId != 34 &&
                    unlockThresholds[unlockId - 22] > value) {
                allowed = false;
            }
            if (allowed || unlockId == 34) {
                newUnlocks[unlockId - 16] = true;
                saveData[unlockId] = 1;
                saveOptions();
                unlockCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Awards a bonus when one resolve frame clears at least 5 cells, at most three times until
     * bonusesAwarded is reset. The type rises with the count: 5 gives type 0, 6 gives 1, 7 gives 2, and
     * 8 or more gives 3.
     */
    private static void spawnBonusPiece(int clearedCount) {
        if (boardChanged || clearedCount < 5 || bonusesAwarded >= 3) {
            return;
        }

        int bonusType = 0;
        if (clearedCount >= 8) {
            bonusType = 3;
        } else if (clearedCount == 7) {
            bonusType = 2;
        } else if (clearedCount == 6) {
            bonusType = 1;
        } else if (clearedCount == 5) {
            bonusType = 0;
        }

        // In restricted play saveData[10] caps the type: 0 grants nothing, and for example a
        // count of 8 (type 3) with flag 2 is lowered to type 1.
        if (timeAttack) {
            if (saveData[10] == 0) {
                return;
            }
            if (saveData[10] <= bonusType) {
                bonusType = saveData[10] - 1;
            }
        }

        // Stores the bonus as value 33..36 with the averaged clear position in the first free
        // slot. bonusPending is set so that updateGame will not spawn a new piece afterwards.
        for (int i = 0; i < 9; i += 3) {
            if (bonusQueue[i] == -1) {
                bonusPending = true;
                bonusQueue[i] = bonusType + 33;
                bonusQueue[i + 1] = clearCenterX;
                bonusQueue[i + 2] = clearCenterY;
                bonusesAwarded++;
                return;
            }
        }
    }

    /**
     * Runs one frame of the board. It does nothing while levelClearState is set. It first waits out
     * freezeTimer, then handles input and the falling piece. Then, while boardBusy is set, it runs one
     * resolve pass over all cells. When no piece is active and the board is idle, it decides
     * between another chain step, level completion, the end-of-game timer and spawning the next
     * piece.
     */
    private static void updateGame() {
        int candidate;
        int offsetA;
        int offsetB;
        int stepA;
        int stepB;
        if (levelClearState != 0) {
            return;
        }
        int i;
        // When the timer expires, frozen cells 993..1000 are turned back into colors 1..8 and a
        // resolve pass is requested; until then the whole frame is skipped.
        if (freezeTimer != 0) {
            freezeTimer -= frameDelta;
            if (freezeTimer <= 0) {
                freezeTimer = 0;

                for (i = 0; i < BOARD_CELLS; ++i) {
                    if (cellValues[i] > 992 && cellValues[i] <= 1000) {
                        cellValues[i] -= 992;
                    }
                }

                boardBusy = true;
            } else {
                return;
            }
        }

        if (!boardBusy && fallingCell > -1) {
            // Sideways moves are accepted only after the previous slide has finished animating.
            if (fallingOffsetX == 0) {
                if (isKeyDown(131076)) {
                    moveLeft();
                } else if (isKeyDown(131078)) {
                    moveRight();
                }
            }

            if (isKeyDown(131074)) {
                fastDrop = true;
            }
            // Rotate and swap share one cooldown: gameTime must have moved more than 150 past
            // the value saved at the last rotate or swap.
            if (isKeyDown(131072) && (gameTime > lastRotateTime + 150)) {
                rotatePiece();
                lastRotateTime = gameTime;
            }
            if (isKeyDown(131083) && (gameTime > lastRotateTime + 150)) {
                swapUpcomingPieces();
                lastRotateTime = gameTime;
            }
        }

        if (fallingCell != -1) {
            // A fast drop raises the fall speed by 2 * frameDelta every frame it stays requested,
            // until spawnPiece resets it.
            if (fastDrop) {
                fallSpeed += frameDelta << 1;
            }
            for (i = 0; i < 6; ++i) {
                if (fallingOffsets[i] < 0) {
                    fallingOffsets[i] += frameDelta;
                    if (fallingOffsets[i] >= 0) {
                        fallingOffsets[i] = 0;
                    }
                } else if (fallingOffsets[i] > 0) {
                    fallingOffsets[i] -= frameDelta;
                    if (fallingOffsets[i] <= 0) {
                        fallingOffsets[i] = 0;
                    }
                }
            }
            if (fallingOffsetX > 0) {
                fallingOffsetX -= frameDelta * 384;
                if (fallingOffsetX < 0) {
                    fallingOffsetX = 0;
                }
            } else if (fallingOffsetX < 0) {
                fallingOffsetX += frameDelta * 384;
                if (fallingOffsetX > 0) {
                    fallingOffsetX = 0;
                }
            }

            // Scales the drain down for long frames: frameDelta 100 gives 38400 / 32000 = 1, and
            // 200 gives 2. Anything under about 84 is clamped to 1, which avoids dividing by zero.
            int speedDivisor;
            if ((speedDivisor = frameDelta * 384 / 32000) < 1) {
                speedDivisor = 1;
            }

            fallingOffsetY -= frameDelta * fallSpeed / speedDivisor;
            // Each time the drain timer runs out, it is refilled by 32000 and the piece tries to
            // go down one row. A long frame can therefore move it several rows.
            while (fallingOffsetY <= 0) {
                fallingOffsetY += 32000;
                // The anchor has already been moved down here, so the sideways tries below test
                // the lower row. After a slide, continue re-enters the loop with the timer already
                // refilled.
                if (collides(fallingCell += 16)) {
                    // slide sideways around an obstacle unless dropping fast
                    if (!fastDrop && !collides(fallingCell - 1)) {
                        fallingOffsetX += 32000;
                        --fallingCell;
                        continue;
                    }
                    if (!fastDrop && !collides(fallingCell + 1)) {
                        fallingOffsetX -= 32000;
                        ++fallingCell;
                        continue;
                    }
                    // the piece lands: write its three cells into the board
                    fallingCell -= 16;
                    cellValues[fallingCell] = pieceQueue[0];
                    cellOffsetX[fallingCell] = (fallingOffsetX * 112 / 32000);
                    cellOffsetY[fallingCell] = 0;
                    cellOffsetX[fallingCell + pieceDirection * 15] = (fallingOffsetX * 112 / 32000);
                    cellOffsetY[fallingCell + pieceDirection * 15] = 0;
                    cellOffsetX[fallingCell + pieceDirection * 17] = (fallingOffsetX * 112 / 32000);
                    cellOffsetY[fallingCell + pieceDirection * 17] = 0;
                    if (pieceDirection == -1) {
                        cellValues[fallingCell + pieceDirection * 15] = pieceQueue[2];
                        cellValues[fallingCell + pieceDirection * 17] = pieceQueue[1];
                    } else {
                        cellValues[fallingCell + pieceDirection * 15] = pieceQueue[1];
                        cellValues[fallingCell + pieceDirection * 17] = pieceQueue[2];
                    }

                    activeCell = fallingCell;
                    fallingCell = -1;
                    boardBusy = true;
                    break;
                }
            }
        }
        // One resolve pass, from the bottom-right cell upward. Clearing timers always advance.
        // While any cell is being cleared (anyClearing), the other countdowns and gravity are paused.
        // Every cell still animating sets boardBusy again, so resolving continues next frame.
        if (boardBusy) {
            boardBusy = false;
            int cleared = 0;
            int sumX = 0;
            int sumY = 0;
            boolean anyClearing = false;

            for (int cell = 239; cell >= 0; --cell) {
                if (cellOffsetY[cell] < 0) {
                    anyClearing = true;
                    break;
                }
            }
            for (int cell = 239; cell >= 0; --cell) {
                // Only colors 1..24, cells being cleared (negative) and specials 33..39 take part;
                // walls, 25..32 and frozen cells are skipped.
                if ((cellValues[cell] > 0 && cellValues[cell] < 25) || cellValues[cell] < 0 || (cellValues[cell] >= 33 && cellValues[cell] <= 39)) {
                    if (cellOffsetY[cell] > 0 && !anyClearing) {
                        cellOffsetY[cell] -= frameDelta;
                        boardBusy = true;
                        if (cellOffsetY[cell] < 0) {
                            cellOffsetY[cell] = 0;
                            if (cellValues[cell] == 39) {
                                // A special 39 whose countdown ends in the bottom row (224..239)
                                // bursts into 13 particles.
                                if (cell >= 224) {
                                    for (i = 0; i < 13; ++i) {
                                        spawnParticle(cellX(cell), cellY(cell), (nextRandom() % 5 - 2) << 11, (nextRandom() % 5 - 6) << 11, 0, 4000, 800 + (nextRandom() & 511));
                                    }
                                }
                            }
                        }
                    } else if (cellOffsetY[cell] < 0) {
                        cellOffsetY[cell] += frameDelta;
                        boardBusy = true;
                        if (cellValues[cell] <= -20000) {
                            spawnJitteredParticle(cellX(cell), cellY(cell), (nextRandom() % 5 - 2) << 9, (nextRandom() % 5 - 3) << 10, 300 + nextRandom() % 100);
                        }

                        // A clear finishes when its timer reaches 0; specials 34..36 finish early
                        // at -200. Each finished cell adds its screen center to the sums used to
                        // place the score popup.
                        if (cellOffsetY[cell] >= 0 || (cellValues[cell] > 33 && cellValues[cell] < 37 && cellOffsetY[cell] >= -200)) {
                            ++cleared;
                            sumX += boardOriginX + (cell & 0xF) * 12 + 12;
                            sumY += (cell >> 4) * TILE_HEIGHT + gridTop + 12;
                            boolean clearCell = true;
                            // Value 36 is counted as cleared but stays on the board.
                            if (cellValues[cell] == 36) {
                                clearCell = false;
                            }

                            int targetResult;
                            // A special's triggerSpecial result multiplies both position sums and is
                            // added to the cleared count.
                            if (cellValues[cell] >= 33 && cellValues[cell] < 37 && (targetResult = triggerSpecial(cellValues[cell], cell)) != 0) {
                                sumX *= targetResult;
                                sumY *= targetResult;
                                cleared += targetResult;
                            }

                            // Values at or below -10000 finish clearing without counting toward
                            // the score or the popup position.
                            if (cellValues[cell] <= -10000) {
                                --cleared;
                                sumX -= boardOriginX + (cell & 0xF) * 12 + 12;
                                sumY -= (cell >> 4) * TILE_HEIGHT + gridTop + 12;
                            }

                            if (!timeAttack && !chainBlocked) {
                                int particles = spawnRandomParticle(boardOriginX + (cell & 15) * TILE_WIDTH / 2 + 12, (cell >> 4) * TILE_HEIGHT + 12, gaugeValue - 9, 5, 100);
                                // gaugeHitTime is set only when it is 0, and only to a nonzero
                                // value: the current gameTime plus the particle count.
                                if (gaugeHitTime == 0) {
                                    if (particles == 0) {
                                        gaugeHitTime = 0;
                                    } else {
                                        gaugeHitTime = gameTime + particles;
                                    }
                                }
                            }

                            if (clearCell) {
                                cellOffsetY[cell] = 0;
                                cellOffsetX[cell] = 0;
                                cellValues[cell] = 0;
                            }
                        }
                    }
                    if (cellOffsetX[cell] > 0 && !anyClearing) {
                        cellOffsetX[cell] -= frameDelta;
                        boardBusy = true;
                        if (cellOffsetX[cell] < 0) {
                            cellOffsetX[cell] = 0;
                        }
                    } else if (cellOffsetX[cell] < 0 && !anyClearing) {
                        cellOffsetX[cell] += frameDelta;
                        boardBusy = true;
                        if (cellOffsetX[cell] > 0) {
                            cellOffsetX[cell] = 0;
                        }
                    }

                    // A cell at rest may fall. It tries offset 0 first, then ±2, then ±1. The ±1
                    // tries are only for cells whose row and column parity match. The sign order
                    // is mirrored when the last landed anchor was in column 2.
                    if (cellOffsetY[cell] == 0 && cellOffsetX[cell] == 0 && cellValues[cell] != 0 && !anyClearing) {
                        candidate = cell;
                        offsetA = -2;
                        offsetB = 2;
                        if ((activeCell & 0xF) == 2) {
                            offsetB = -2;
                            offsetA = 2;
                        }

                        stepA = -1;
                        stepB = 1;
                        if ((activeCell & 0xF) == 2) {
                            stepB = -1;
                            stepA = 1;
                        }

                        if (canSlide(candidate, 0)) {
                            slideCell(candidate, 0);
                        } else if (canSlide(candidate, offsetA)) {
                            slideCell(candidate, offsetA);
                        } else if (canSlide(candidate, offsetB)) {
                            slideCell(candidate, offsetB);
                        } else if ((candidate >> 4 & 1) == 0 && (candidate & 1) == 0 || (candidate >> 4 & 1) == 1 && (candidate & 1) == 1) {
                            if (canSlide(candidate, stepA)) {
                                slideCell(candidate, stepA);
                            } else if (canSlide(candidate, stepB)) {
                                slideCell(candidate, stepB);
                            }
                        }
                    }
                }
            }

            // Example: 4 cells cleared on the second chain step (comboStreak 2) at difficulty 3
            // gives 4 * 20 * 2 * 3 = 480 points. A step with comboStreak 0 scores nothing. The
            // popup goes to the average cleared position. The lifetime cleared count is kept in
            // option 12 and checked against unlocks 32 and 33.
            if (cleared != 0) {
                clearCenterX = sumX / cleared;
                clearCenterY = sumY / cleared;
                spawnBonusPiece(cleared);
                if ((blocksLeft -= cleared) < 1) {
                    blocksLeft = 0;
                }

                cellsCleared += cleared;
                int points = cleared * 20 * comboStreak * multiplier;
                pendingPoints += points;
                // Adds five ticks per point still pending, which paces flushPendingScore's gradual
                // transfer.
                pendingScoreTicks += pendingPoints * 5;
                spawnEntity(sumX / cleared, sumY / cleared, points, 0);
                cleared += readIntFromOptions(12);
                writeIntToOptions(12, cleared);
                tryUnlock(32, cleared);
                tryUnlock(33, cleared);
            }

        } else if (fallingCell == -1) {
            // An idle board with no piece first tries to settle further; success counts as one
            // more chain step and sets chainStepDone, which suppresses the combo display in spawnPiece.
            if (findMatches()) {
                ++comboStreak;
                boardBusy = true;
                chainStepDone = true;
            } else {
                if (gameMode != 0) {
                    boardBusy = clearOrphanBlocks();
                }

                // Screen 2 never finishes or spawns here. Level completion stops updateGame
                // through levelClearState and clears the queued piece and bonus slots.
                if (!boardBusy && currentScreen != 2) {
                    if (isLevelComplete()) {
                        pieceQueue[3] = 0;
                        pieceQueue[4] = 0;
                        pieceQueue[5] = 0;
                        levelClearState = 1;
                        effectPiece = -1;

                        for (i = 0; i < 9; i += 3) {
                            bonusQueue[i] = -1;
                        }

                        currentScreen = 0;
                        bonusesAwarded = 0;
                    } else if (fallingCell == -1 && !boardBusy) {
                        if (stepSettle()) {
                            freezeTimer = 700;
                        } else if (!bonusPending) {
                            spawnPiece();
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves pendingPoints into totalScore, levelScore and pendingRewards at about one point per five
     * ticks. Example: 100 points give 500 ticks. A frameDelta of 50 leaves 450 ticks, so (500 -
     * 450) / 5 = 10 points move and 90 remain. All that is left moves at once when forced, or when
     * the tick count has drifted out of step with the remaining points.
     */
    private static void flushPendingScore(boolean force) {
        // In blink mode pending points are discarded instead of paid out.
        if (chainBlocked) {
            pendingPoints = 0;
        }

        int amount;
        if (pendingPoints > 0) {
            pendingScoreTicks -= frameDelta;
            amount = (pendingPoints * 5 - pendingScoreTicks) / 5;
            if (pendingPoints < amount || pendingPoints * 5 < pendingScoreTicks || force) {
                amount = pendingPoints;
                pendingScoreTicks = 0;
            }

            pendingPoints -= amount;
            totalScore += amount;
            levelScore += amount;
            pendingRewards += amount;
        }

    }

    /**
     * Drops from the active color set every color that no longer appears on the board, then
     * refills the emptied queued slots. It returns true only when two or fewer colors remain and
     * cells 25..32 were set clearing, which gives the caller another resolve pass.
     */
    private static boolean clearOrphanBlocks() {
        int n;
        for (n = 0; n < 8; ++n) {
            colorCounts[n] = 0;
        }

        // Colors 1..32 and values above 1000 fold onto eight color counters by (value - 1) % 8, so
        // 9 counts as color 1 and 1009 as color 8.
        for (n = 0; n < BOARD_CELLS; ++n) {
            if (cellValues[n] > 0 && cellValues[n] < 33) {
                ++colorCounts[(cellValues[n] - 1) % 8];
            } else if (cellValues[n] > 1000) {
                ++colorCounts[(cellValues[n] - 1 - 1000) % 8];
            }
        }

        // colorCount is recomputed as the length of the leading run of nonzero entries.
        colorCount = 8;

        int i;
        for (i = 0; i < 8; ++i) {
            if (colorTable[i] == 0) {
                colorCount = i;
                break;
            }
        }

        for (i = 0; i < 8; ++i) {

            for (int j = 0; j < 8; ++j) {
                // A missing color is removed by moving the last active entry into its place.
                // Queued next-piece slots of that color are emptied. --i then rechecks the same
                // color against the reordered list.
                if (colorTable[j] == i + 1 && colorCounts[i] == 0) {
                    --colorCount;
                    int removed = colorTable[j];
                    colorTable[j] = colorTable[colorCount];
                    colorTable[colorCount] = 0;
                    if (colorCount > 0) {
                        for (int k = 3; k < 6; ++k) {
                            if (pieceQueue[k] < 33 && (pieceQueue[k] - 1) % 8 == removed - 1) {
                                pieceQueue[k] = 0;
                            }
                        }

                        --i;
                        j = 8;
                    } else {
                        j = 8;
                    }
                }
            }
        }

        if (colorCount > 0) {
            for (i = 3; i < 6; ++i) {
                if (pieceQueue[i] == 0) {
                    pieceQueue[i] = colorTable[nextRandom() % colorCount];
                }
            }
        } else {
            for (i = 3; i < 6; ++i) {
                pieceQueue[i] = 0;
            }
        }

        // With two or fewer colors left, every cell 25..32 is negated and given a -400 clear
        // timer, so the resolve pass removes them.
        if (colorCount <= 2) {
            boolean changed = false;

            for (i = 0; i < BOARD_CELLS; ++i) {
                if (cellValues[i] >= 25 && cellValues[i] < 33) {
                    cellValues[i] = -cellValues[i];
                    cellOffsetY[i] = -400;
                    changed = true;
                }
            }

            return changed;
        }

        return false;
    }

    /**
     * Mode 0 is never complete. A set levelClearState counts as complete. Mode 2 is won when a special
     * 39 reaches the bottom row (cells 224..239). Other modes are won once no colored cells 1..32
     * remain.
     */
    private static boolean isLevelComplete() {
        if (gameMode == 0) {
            return false;
        }
        if (levelClearState == 1) {
            return true;
        }
        int i;
        if (gameMode == 2) {
            for (i = 0; i < 16; ++i) {
                if (cellValues[BOARD_CELLS - i - 1] == 39) {
                    return true;
                }
            }

            return false;
        } else {
            for (i = 239; i >= 0; --i) {
                if (cellValues[i] > 0 && cellValues[i] < 33) {
                    return false;
                }
            }

            return true;
        }
    }


    /**
     * Tests whether the piece footprint anchored at cell fits, using the current pieceDirection.
     * Besides the three piece cells it requires the left, right and middle neighbours on the
     * anchor's row and the three on the far row (±14, ±16, ±18) to be empty. Anchors outside
     * columns 2..14, or whose cell + 17 passes the last index, always collide. Before testing it
     * rewrites wall cells in column 0 and along each odd row's edge; afterwards it sets walls
     * again in column 0 of odd rows and next to each odd row's edge. Even rows keep the column-0
     * value the first loop gave them.
     */
    private static boolean collides(int cell) {
        // right edge
        if ((cell & 0xF) > 14) {
            return true;
        }

        // left edge
        if ((cell & 0xF) < 2) {
            return true;
        }

        boolean blocked = false;

        // temporarily adjust the wall cells (value 100) before testing
        int i;
        for (i = 0; i < BOARD_CELLS; i += 16) {
            cellValues[i] = 0;
            if (
                    ((cell & 0xF) < 8)
                            && ((i + 16 + 1) < BOARD_CELLS)
                            && (cellValues[i + 16 + 1] == 100)
            ) {
                cellValues[i] = 100;
            }
            if ((cell & 0xF) == 14 && (i + 16 + 1) < BOARD_CELLS && cellValues[i + 16 - 1] == 100) {
                cellValues[i] = 100;
            }
        }

        // On odd rows the scan goes left from column 8 to the first wall cell. That wall is
        // removed when isPlayableCell allows, and is kept when the cell below and to its right is also
        // a wall.
        for (i = 16; i < BOARD_CELLS; i += 32) {
            int j;
            for (j = 8; j >= 0; --j) {
                if (cellValues[i + j] == 100) {
                    if (isPlayableCell(i + j)) {
                        cellValues[i + j] = 0;
                    }

                    if (i + j + 16 + 1 < BOARD_CELLS && cellValues[i + j + 16 + 1] == 100) {
                        cellValues[i + j] = 100;
                    }
                    break;
                }
            }
        }

        // check the cells the falling piece would occupy
        if (cell + 16 + 1 >= BOARD_CELLS
                || cellValues[cell] != 0
                || cellValues[cell + 1] != 0
                || cellValues[cell - 1] != 0
                || cellValues[cell + pieceDirection * 15] != 0
                || cellValues[cell + pieceDirection * 17] != 0
                || cellValues[cell + (pieceDirection << 4)] != 0
                || cellValues[cell + pieceDirection * 14] != 0
                || (cell + pieceDirection * 18 < BOARD_CELLS && cellValues[cell + pieceDirection * 18] != 0)
        ) {
            blocked = true;
        }

        // restore the wall cells
        for (i = 16; i < BOARD_CELLS; i += 32) {
            cellValues[i] = 100;
        }

        // Extends each odd row's edge wall one cell to the right when isPlayableCell allows that cell.
        for (i = 16; i < BOARD_CELLS; i += 32) {
            int j;
            for (j = 8; j >= 0; --j) {
                if (cellValues[i + j] == 100) {
                    if (isPlayableCell(i + j + 1)) {
                        cellValues[i + j + 1] = 100;
                    }
                    break;
                }
            }
        }

        return blocked;
    }

	/*
	 * Renders and drives a falling-piece board game on a 240x320 MIDP GameCanvas, keeping all of its
	 * state in static fields that every method shares. The board is 240 cells in a 16-wide grid: cell
	 * values plus per-cell offset timers drive drawBoard, which hands each tile to drawPiece, while
	 * drawFallingPiece draws up to three active pieces over it and drawWalls scrolls the side walls. A
	 * dialog layer shows either text pages or a score box and animates its buttons: openDialog sets it
	 * up, updateDialog advances it each tick, drawDialog paints it and closeDialog tears it down.
	 * saveGame and loadGame write and read one record in the same field order, so the two must change
	 * together.
	 */
	/**
	 * A GameCanvas that is also the Runnable for its own game thread; the one-argument constructor
	 * records this instance and its owner in static fields, so the static methods act on a single
	 * shared view.
	 */
    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;

    private static final int TILE_WIDTH = 24;
    private static final int TILE_HEIGHT = 20;
    /**
     * 16 columns by 15 rows: the code takes the column as cell & 0xf and the row as cell >> 4, so
     * cell 35 is row 2, column 3.
     */
    private static final int BOARD_CELLS = 240;

    // Draws the side walls, a second copy below when the view scrolls.
    private static void drawWalls() {
        // Counts wall rows across both passes; the wrap test at the end uses it to find the height
        // of one full copy.
        int rowCount = 0;
        railPattern = railPatternDefault;
        int passes = 1;
        // A second pass draws another copy below the first so the walls can scroll without a gap;
        // menu 2 also uses it, with the first pass drawing the alternate edges in the highlight
        // frame.
        if (currentScreen == 2 || wallsScrolling && !timeAttack) {
            passes = 2;
        }
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 0 && currentScreen == 2) {
                railPattern = railPatternAlt;
                altRail = true;
            }
            int leftX = 0;
            int rightX = SCREEN_W;
            // Rows are 40 pixels apart starting 20 above the top, so 8 rows cover the 320-pixel
            // screen.
            int y = -20;
            for (int i = 0; i < 8; i++) {
                int left;
                if (currentScreen == 2 && pass == 0) {
                    left = prevLeftEdge[i];
                } else {
                    left = leftEdge[i];
                }
                // Wall codes cycle in sixes through (v-1)%6+1. On the left, kind 3 steps the wall
                // in 24 pixels before it is drawn and kind 2 after it; for example code 8 gives
                // (7%6)+1 = 2, so leftX grows by 24 after that tile.
                if ((left - 1) % 6 + 1 == 3) {
                    leftX -= 24;
                }
                drawRail(left, leftX, y + (wallScrollY >> 10) + (SCREEN_H + 40 * (extraRows + 1)) * pass);
                if ((left - 1) % 6 + 1 == 2) {
                    leftX += 24;
                }
                int right;
                if (currentScreen == 2 && pass == 0) {
                    right = prevRightEdge[i];
                } else {
                    right = rightEdge[i];
                }
                // The right side mirrors the left: kind 6 steps rightX out before drawing and kind
                // 5 steps it in after.
                if ((right - 1) % 6 + 1 == 6) {
                    rightX += 24;
                }
                drawRail(right, rightX, y + (wallScrollY >> 10) + (SCREEN_H + 40 * (extraRows + 1)) * pass);
                if ((right - 1) % 6 + 1 == 5) {
                    rightX -= 24;
                }
                y += 40;
                rowCount++;
            }
            // Vertical offset of the second copy: one screen plus one 40-pixel row per filler row,
            // e.g. 360 when extraRows is 0.
            int passOffset = (SCREEN_H + 40 * (extraRows + 1)) * pass;
            for (int i = 0; i < extraRows + 1; i++) {
                // Filler rows walk each wall back to the screen edge one 24-pixel step per row,
                // using straight pieces (1 and 4) once it is there, so the bottom of one copy
                // lines up with the top of the next.
                if (leftX == 0) {
                    drawRail(1, leftX, y + (wallScrollY >> 10) + passOffset);
                } else if (leftX > 0) {
                    leftX -= 24;
                    drawRail(3, leftX, y + (wallScrollY >> 10) + passOffset);
                }
                if (SCREEN_W == rightX) {
                    drawRail(4, rightX, y + (wallScrollY >> 10) + passOffset);
                } else if (SCREEN_W > rightX) {
                    rightX += 24;
                    drawRail(6, rightX, y + (wallScrollY >> 10) + passOffset);
                }
                y += 40;
                rowCount++;
            }
            railPattern = railPatternDefault;
            altRail = false;
        }
        // Short-circuit evaluation means wallScrollY only moves when scrolling without a pending
        // confirm, by 1000/1024 of a pixel per call. With two passes and extraRows 0, rowCount is
        // 18, so the wrap comes after 360 pixels, exactly the second copy's offset, which makes
        // the loop seamless.
        if (wallsScrolling && !timeAttack && -(wallScrollY -= 1000) >= rowCount * 20 << 10) {
            wallScrollY += rowCount * 20 << 10;
        }
    }

    /**
     * Draws one tile by kind: zero draws nothing and negative values draw as their absolute value.
     * 1-8 are plain images, 39 and 33-36 are animated from clockTime, 9-32 get an overlay, and
     * values above 992 draw a base image plus a level badge. Other values draw nothing.
     */
    private static void drawPiece(int piece, int x, int y) {
        if (piece == 0) {
            return;
        }
        if (piece < 0) {
            piece = -piece;
        }
        int frame = 0;
        if (piece < 9) {
            drawFrame(piece + 679, x, y, 20, 0);
            return;
        }
        if (piece == 39) {
            // Piece 39 holds frame 0 for the first half of each 1200-unit cycle, then steps
            // through six frames; at clockTime 900, 6*300/600 = 3.
            if (clockTime % 1200 >= 600) {
                frame = 6 * (clockTime % 1200 - 600) / 600;
            }
            if (levelClearState == 1) {
                frame = 6 * (clockTime % 200) / 200;
            }
            drawFrame(frame + 689, x, y, 20, 0);
            // The eye overlay rises from 0 to 2 over the first 300 units of each 600-unit cycle
            // and falls back over the second half, where a mirrored second image is also drawn.
            if (frame == 0) {
                int eye;
                if (clockTime % 600 < 300) {
                    eye = 3 * (clockTime % 300) / 300;
                } else {
                    eye = 2 - 3 * (clockTime % 300) / 300;
                    drawFrame(48 - eye, x + 6, y + 12, 3, 0);
                }
                drawFrame(eye + 46, x + 12, y + 6, 3, 0);
            }
            return;
        }
        if (piece < 33) {
            drawFrame(piece + 680 - 25, x, y, 20, 0);
            drawFrame(688, x + 6, y + 6, 20, 0);
            return;
        }
        if (piece < 37) {
            switch (piece) {
                case 33:
                    drawFrame(6 * (clockTime % 1200) / 1200 + 54, x, y, 20, 0);
                    return;
                case 34:
                    {
                        // Ping-pong over five frames: forward in the first 400 units of each
                        // 800-unit cycle, reversed in the second.
                        int step = 5 * (clockTime % 400) / 400;
                        if (clockTime % 800 > 400) {
                            step = 4 - step;
                        }
                        drawFrame(step + 60, x, y, 20, 0);
                        return;
                    }
                case 35:
                    // Piece 35 rests on frame 0 for 500 units, then animates five frames over the
                    // remaining 600 of its 1100-unit cycle.
                    if (clockTime % 1100 >= 500) {
                        frame = 5 * (clockTime % 1100 - 500) / 600;
                    }
                    drawFrame(frame + 65, x, y, 20, 0);
                    return;
                case 36:
                    drawFrame(6 * (clockTime % 1000) / 1000 + 70, x, y, 20, 0);
                    break;
                default:
                    break;
            }
            return;
        }
        if (piece > 992) {
            // Values above 992 split into a level and a variant, both counted from 993: for 1001
            // the sum is 8, giving level 1 and variant 0.
            int level = (piece - 1000 - 1 + 8) / 8;
            drawFrame((piece - 1000 - 1 + 8) % 8 + 680, x, y, 20, 0);
            // A level-0 badge blinks, shown only while bit 8 of gameTime is clear, so it toggles
            // every 256 units; higher levels always show.
            if ((gameTime >> 8 & 1) == 0 || level != 0) {
                drawFrame(level + 695, x + 12, y + 12, 3, 0);
            }
        }
    }

    /**
     * Empty cells (0) and cells holding 100 are skipped. A negative cellOffsetY acts as a
     * countdown that picks an effect frame; a non-negative one is a pixel displacement for
     * positive pieces.
     */
    private static void drawBoard() {
        for (int cell = 0; cell < BOARD_CELLS; cell++) {
            if (cellValues[cell] != 0 && cellValues[cell] != 100) {
                int piece = cellValues[cell];
                int effect = -1;
                int visible = 1;
                int offsetY = 0;
                int offsetX = 0;
                int savedTimer = 0;
                // Values at or below -20000 carry a saved timer. When the timer is within the last
                // 400 units the piece is pushed into the -10000 range; otherwise the timer is
                // reduced modulo 400 for this draw only, and the saved value is put back at the
                // end of the loop.
                if (piece <= -20000) {
                    piece += 20000;
                    savedTimer = cellOffsetY[cell];
                    if (cellOffsetY[cell] >= -400) {
                        piece -= 10000;
                    } else {
                        cellOffsetY[cell] = cellOffsetY[cell] % 400;
                    }
                }
                if (cellOffsetY[cell] < 0) {
                    // The effect frame counts down from 5 at timer -1 to 0 at timer -400. It is
                    // above 2 only while the timer is at -200 or higher, and then for ordinary
                    // pieces it is flipped to 0-2 and the piece itself is hidden.
                    if (cellOffsetY[cell] >= -400 && (effect = 5 - 6 * (-cellOffsetY[cell] - 1) / 400) > 2) {
                        if (piece > -10000) {
                            effect = 5 - effect;
                        }
                        if (cellValues[cell] > -20000) {
                            visible = 0;
                        } else if (savedTimer >= -400 && savedTimer != 0) {
                            visible = 0;
                        }
                    }
                    if (piece < 0) {
                        // Values in the -10000 band are shifted back first; one that lands on zero
                        // has no piece to draw, only its effect.
                        if (piece <= -10000) {
                            piece += 10000;
                            if (piece == 0) {
                                visible = 0;
                            }
                        }
                        piece = -piece;
                    }
                } else if (piece > 0) {
                    offsetY = cellOffsetY[cell];
                    offsetX = cellOffsetX[cell];
                    // upper rows shake a little
                    if (cell < 96 && piece != 39) {
                        offsetY += (nextRandom() % 20 - 20) * 150 / (20 * (8 + cell / 16));
                        offsetX += (nextRandom() % 24 - 24) * 150 / (24 * (4 + cell / 16));
                    }
                }
                int y;
                int x;
                // Both branches place columns at half tile width (12 pixels). The free branch maps
                // 112 offset units to one column and 150 to one row, with positive offsetY moving
                // up; the snapped one adds offsetY >> 12 as a downward pixel shift.
                if (boardFalling) {
                    y = 0 + (cell >> 4) * TILE_HEIGHT + (offsetY >> 12) + gridTop;
                    x = boardOriginX + (cell & 0xf) * TILE_WIDTH / 2;
                } else {
                    x = boardOriginX + ((cell & 0xf) * TILE_WIDTH + offsetX * TILE_WIDTH / 112 >> 1);
                    y = 0 + (cell >> 4) * TILE_HEIGHT - offsetY * TILE_HEIGHT / 150 + gridTop;
                }
                if (visible != 0) {
                    drawPiece(piece, x, y);
                }
                if (effect != -1) {
                    drawFrame(effect + 705, x + 12, y + 12, 3, 0);
                }
                // For -20000 cells the timer was already reduced modulo 400 above, so this marker
                // can appear only on unmarked cells of kinds 33-36.
                if (cellOffsetY[cell] < -400 && piece < 37 && piece >= 33 && !isFlashBlink()) {
                    drawFrame(707, x + 12, y + 12, 3, 0);
                }
                if (cellValues[cell] <= -20000) {
                    cellOffsetY[cell] = savedTimer;
                }
            }
        }
    }

    /**
     * Draws up to three active pieces around fallingCell; skipped while an overlay is up or when
     * fallingCell is -1.
     */
    private static void drawFallingPiece() {
        if (dialogOverlay) {
            return;
        }
        if (fallingCell == -1) {
            return;
        }
        int rowShift = 0;
        // fallingOffsetX is scaled so that 32000 units equal one 24-pixel column, and the sum is
        // halved to match the board's half-width columns.
        int x = TILE_WIDTH * fallingOffsetX / 32000 + (boardOriginX << 1) + (fallingCell & 0xf) * TILE_WIDTH >> 1;
        for (int i = 0; i < 3; i++) {
            if (pieceQueue[i] != 0) {
                // Adding 15 or 17 to a cell index in a 16-wide grid means one row down and one
                // column left or right; pieceDirection scales that, so with fallingCell 20 and turn
                // 1, piece 1 sits on row (35>>4) = 2 instead of row 1.
                if (i == 1) {
                    rowShift = 15;
                    x -= 12;
                } else if (i == 2) {
                    rowShift = 17;
                    x += 24;
                }
                // Per-piece offsets use 150 units per tile, x from slots 0-2 and y from slots 3-5,
                // and 32000 units of fallingOffsetY lift the group by one row.
                drawPiece(pieceQueue[i], x + TILE_WIDTH * fallingOffsets[i] / 150 / 2,
                        TILE_HEIGHT * fallingOffsets[i + 3] / 150 + (fallingCell + pieceDirection * rowShift >> 4) * TILE_HEIGHT - TILE_HEIGHT * fallingOffsetY / 32000 + gridTop);
            }
        }
    }

    private static void showIntro(boolean fromSave) {
        dialogOpen = false;
        // Placeholder 1 gets the formatted totalScore value and placeholder 2 gets texts[113].
        String intro = replacePlaceholder(
            replacePlaceholder(texts[124], formatGrouped(totalScore, texts[23]), 1),
            texts[113], 2);

        endingFirstLine = 0;
        endingPhase = 3;
        endingScrollY = 655360;

        // Clears all six slots of pieceQueue, which is therefore at least six long even though
        // only the first three are drawn as pieces.
        for (int i = 0; i < 3; ++i) {
            pieceQueue[i] = 0;
            pieceQueue[i + 3] = 0;
        }

        endingFadeStep = 0;
        riseLabelTimer = 0;

        // The box is two text lines taller than the screen, so the text starts out partly
        // off-screen.
        setupTextBox(3, intro, 0, 0, SCREEN_W,
            SCREEN_H + (getFontHeight(3) << 1), 0, 0, 15, true);
    }

    /**
     * Centre of a cell on the half-width grid: (col*24 + 24) >> 1 = col*12 + 12, offset by boardOriginX;
     * cellY below adds no gridTop.
     */
    private static int cellX(int idx) {
        return boardOriginX + ((idx & 15) * TILE_WIDTH + TILE_WIDTH >> 1);
    }

    private static int cellY(int idx) {
        return 0 + (idx >> 4) * TILE_HEIGHT + 12;
    }

    private static void setMessage(String text) {
        messageShown = true;
        dialogMessage = text;
    }

    /**
     * Menu 23 builds the score box with its own geometry; every other menu lays the message out as
     * a paged text box. Either way the dialog ends at stage 2 with the buttons sliding in.
     */
    private static void openDialog(String msg) {
        dialogStage = 1;
        buttonFrame = 0;
        dialogTimer = 0;
        scoreBoxActive = false;
        compactDialog = false;
        dialogOverlay = false;

        if (currentScreen == 23) {
            int levelScoreWidth = measureText(0, formatGrouped(levelScore, texts[23]));
            int bonusTimerWidth = measureText(0, formatGrouped(bonusTimer, texts[23]));
            int valueWidth = levelScoreWidth < bonusTimerWidth ? bonusTimerWidth : levelScoreWidth;
            int firstLabelWidth = measureText(0, texts[117]);
            int secondLabelWidth = measureText(0, texts[118]);
            int labelWidth;
            // The box fits the widest of the two formatted numbers and the two labels. If the
            // widest is 100, it becomes 128, then 162; since 162+21 < 240 it grows to 190, centred
            // at x = 25.
            int boxWidth = (labelWidth = firstLabelWidth < secondLabelWidth ? secondLabelWidth : firstLabelWidth) < valueWidth ? valueWidth : labelWidth;
            boxWidth += 28;
            int h = 28 + (getFontHeight(3) << 2);
            // The free area runs from y 53 down to the bottom text line and soft-key strip; when
            // four lines plus 28 pixels of border do not fit there, the box shows only the final
            // score.
            if (SCREEN_H - getFontHeight(3) - 5 - 53 - getFontHeight(5) < h) {
                compactDialog = true;
            }
            dialogBoxWidth = boxWidth;
            if ((dialogBoxWidth = boxWidth + 34) + 21 < SCREEN_W) {
                dialogBoxWidth += 28;
            }
            dialogBoxX = (SCREEN_W - dialogBoxWidth) / 2;
            if (!compactDialog) {
                dialogBoxHeight = 28 + (getFontHeight(3) << 2);
            } else {
                dialogBoxHeight = 28 + (getFontHeight(3) << 1);
            }
            // Vertically centres the box in that same free area, adjusted by half a line of font
            // 5.
            dialogBoxY = 53 + (SCREEN_H - getFontHeight(3) - 5 - 53 - getFontHeight(5) >> 1)
                + getFontHeight(5) - dialogBoxHeight / 2 - getFontHeight(5) / 2;
            dialogTextOffset = 14;
            countdown = 99;
            if (!compactDialog) {
                scoreLineY = dialogBoxY + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            } else {
                scoreLineY = dialogBoxY + getFontHeight(3) + getFontHeight(3) / 2;
            }
            dialogLabelY = dialogBoxY;
            dialogTextY = dialogLabelY = dialogBoxY + getFontHeight(5) / 2;
            dialogStage = 2;
            shownBest = levelScore;
            scoreBoxActive = true;
        }
        if (!scoreBoxActive) {
            int h = SCREEN_H - getFontHeight(3) - 5 - 53 - getFontHeight(5);
            // Floor of two text lines plus borders and button space, so small fonts never shrink
            // the text box below usable size.
            int minHeight = (getFontHeight(3) << 1) + 28 + 36 + 18;
            if (h < minHeight) {
                h = minHeight;
            }
            setupTextBox(3, msg, 7, 53, 226, h, 17, 32, 15, true);

            setScrollMode(-1, true);
            dialogTextY = dialogLabelY = 53 + (SCREEN_H - getFontHeight(3) - 5 - 53 - getFontHeight(5) >> 1)
                + getFontHeight(5) - contentHeight / 2;
            dialogStage = 2;
            moveCursor(24, dialogTextY);
        }
        dialogOpen = true;
        dialogFrameShown = true;
        buttonSlideTime = 0;
        slideDirection = 1;
    }

    private static void closeDialog() {
        dialogOpen = false;
        dialogOverlay = false;
        messageShown = false;
        buttonSlideTime = -1;
        buttonFrame = 0;
        setScrollMode(0, true);
    }

    /**
     * Runs once per tick while a dialog is open: advances the button slide, closes the dialog on
     * stage -1, and keeps the cursor just below the dialog text.
     */
    private static void updateDialog() {
        if (!dialogOpen) {
            return;
        }
        // button slide animation, in or out
        if (buttonSlideTime > -1) {
            // buttonSlideTime counts elapsed ticks at 64 per frame, so a full slide of four frames
            // takes 256 ticks; sliding in stops once the frame would pass 3, sliding out stops
            // once it falls below 1.
            buttonSlideTime += frameDelta;
            if (slideDirection == 1) {
                if ((buttonFrame = buttonSlideTime / 64) > 3) {
                    buttonSlideTime = -1;
                    buttonFrame = 3;
                    slideDirection = 0;
                }
            } else {
                if ((buttonFrame = (256 - buttonSlideTime) / 64) > 3) {
                    buttonFrame = 3;
                }
                if (buttonFrame < 1) {
                    buttonSlideTime = -1;
                    buttonFrame = 0;
                }
            }
        }
        int padY = 0;
        if (dialogStage == -1) {
            closeDialog();

            // Menus from 3 up advance their stage after the dialog closes.
            if (currentScreen >= 3) {
                advanceStage(currentScreen);
            }
        }
        if (dialogStage == 2 && currentScreen == 23) {
            setState(19);
        }
        // The cursor drops an extra 18 pixels when textPageCount exceeds 1, matching drawPanel,
        // which shrinks the panel by 18 at each end only when it does not.
        if (textPageCount > 1) {
            padY += 18;
        }
        padY += 14;
        moveCursor(24, dialogTextY + padY);
    }

    /**
     * Nine-slice panel built from 14-pixel tiles: four corners, repeated edges and a tiled fill.
     * The corner values 20, 24, 40 and 36 equal the Graphics anchor sums for top-left, top-right,
     * bottom-right and bottom-left.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        if (!scoreBoxActive && textPageCount <= 1) {
            y += 18;
            h -= 36;
        }
        drawFrame(13, x, y, 20, 0);
        drawFrame(14, x + w, y, 24, 0);
        drawFrame(15, x + w, y + h, 40, 0);
        drawFrame(16, x, y + h, 36, 0);
        // Each clip keeps a tiled strip or the fill from running past the corners, since the loops
        // step a full 14 pixels and can overshoot the last span.
        setClipRect(x + 14, y, w - 28, h);
        for (int px = x + 14; px < x + w - 14; px += 14) {
            drawFrame(17, px, y, 20, 0);
            drawFrame(19, px, y + h, 36, 0);
        }
        setClipRect(0, y, SCREEN_W, h);
        setClipRect(x, y + 14, w, h - 28);
        for (int py = y + 14; py < y + h - 14; py += 14) {
            drawFrame(18, x, py, 20, 0);
            drawFrame(20, x + w, py, 24, 0);
        }
        setClipRect(x + 14, y + 14, w - 28, h - 28);
        for (int px = x; px < x + w; px += 14) {
            for (int py = y; py < y + h; py += 14) {
                drawFrame(21, px, py, 20, 0);
            }
        }
        setClipRect(0, 0, SCREEN_W, SCREEN_H);
        // Page arrows appear only for text dialogs, reflecting whether earlier or later pages
        // exist.
        if (!scoreBoxActive) {
            boolean hasPrevious = false;
            if (scrollLine > 0) {
                hasPrevious = true;
            }
            boolean hasNext = false;
            if (scrollLine < scrollLineCount - 1) {
                hasNext = true;
            }
            refreshIfActive(hasPrevious, hasNext);
        }
    }

    private static void drawDialog() {
        if (!dialogOpen) {
            return;
        }
        int rightKey = -1;
        if (scoreBoxActive) {
            drawPanel(dialogBoxX, dialogTextY, dialogBoxWidth, dialogBoxHeight);
        } else if (dialogFrameShown) {
            drawPanel(contentX, contentY, contentWidth, contentHeight);
        }
        if (messageShown) {
            int messageX = contentX + contentWidth / 2;
            // The message sits 5 pixels below the panel top, plus 18 when the panel was inset in
            // drawPanel.
            int messageTop = contentY + 26 - 20 - 1;
            if (scoreBoxActive) {
                messageTop = dialogTextY + 26 - 20 - 1;
                messageX = dialogBoxX + dialogBoxWidth / 2;
            }
            if (!scoreBoxActive && textPageCount <= 1) {
                messageTop += 18;
            }
            drawAnchoredText(5, dialogMessage, messageX, messageTop, 33);
            // On menu 23, every tenth levelNumber the message top is stored in themeCaptionY as fixed
            // point with 14 fraction bits.
            if (23 == currentScreen && levelNumber % 10 == 0) {
                themeCaptionY = messageTop << 14;
            }
        }
        if (scoreBoxActive) {
            int rowY = dialogTextY + dialogTextOffset;
            // The full score box shows label, best value, label and final score on four lines; the
            // compact one keeps only the final score.
            if (!compactDialog) {
                drawAnchoredText(3, texts[117], 120, rowY + 0 * getFontHeight(3), 17);
                drawAnchoredText(4, formatGrouped(shownBest, texts[23]), 120, rowY + 1 * getFontHeight(3), 17);
                drawAnchoredText(3, texts[118], 120, rowY + 2 * getFontHeight(3), 17);
                drawAnchoredText(4, formatGrouped(finalScore, texts[23]), 120, rowY + 3 * getFontHeight(3), 17);
            } else {
                drawAnchoredText(3, texts[118], 120, rowY, 17);
                drawAnchoredText(4, formatGrouped(finalScore, texts[23]), 120, rowY + getFontHeight(3), 17);
            }
        } else {
            drawLines(textFont, textOriginX, textOriginY, scrollLine);
        }
        // Soft-key labels come from the label table: confirm-style pair 103/104 on menu 12, 114 on
        // menus 19-22, 50 elsewhere; -1 leaves the right key empty.
        int leftKey;
        if (currentScreen == 12 && !timeAttack) {
            leftKey = 103;
            rightKey = 104;
        } else if (currentScreen >= 19 && currentScreen <= 22) {
            leftKey = 114;
        } else {
            leftKey = 50;
        }
        drawSoftKeys(leftKey, rightKey);
    }

    private static int fontFor(int style) {
        if (style == 2) {
            return 4;
        }
        return 3;
    }

    // Size of a soft key area, height in the high 16 bits and width in the low ones.
    private static int softKeySize(int key) {
        if (menuStack[menuStackTop] == 7) {
            if (key == 1) {
                return 1638416;
            }
            return 1900560;
        }
        // Outside menus 28 and 17, mode value 8 and a pending confirm on menu 3, only key 10 gets
        // an area (the size of image 54); all other keys get 0.
        if (currentScreen != 28 && currentScreen != 17 && menuStack[menuStackTop] != 8 && (!timeAttack || currentScreen != 3)) {
            if (key == 10) {
                return getFrameWidth(54) << 16 | getFrameHeight(54);
            }
            return 0;
        }
        return getFrameWidth(54) << 16 | getFrameHeight(54);
    }

    /**
     * Writes eight game ints, then all 240 cells; negative cell values, which hold in-progress
     * effects, are stored as 0 so a reload starts from settled pieces. Nothing is saved while a
     * confirm is pending.
     */
    private static void saveGame() {
        if (timeAttack) {
            return;
        }

        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);

            dataOutput.writeInt(totalScore);
            dataOutput.writeInt(levelNumber);
            dataOutput.writeInt(multiplier);
            dataOutput.writeInt(pendingPoints);
            dataOutput.writeInt(levelScore);

            dataOutput.writeInt(moveCount);
            dataOutput.writeInt(firstLevel);
            dataOutput.writeInt(savedBlocksLeft);

            for (int i = 0; i < BOARD_CELLS; ++i) {
                if (cellValues[i] >= 0) {
                    dataOutput.writeInt(cellValues[i]);
                } else {
                    dataOutput.writeInt(0);
                }
            }
        } catch (Exception e) {
        }

        byte[] saveBytes = byteOutput.toByteArray();
        byteOutput = null;
        dataOutput = null;
        saveRecord("savegame", saveBytes);
        // Marks a saved game as present and records the low byte of levelNumber before the options
        // are written out.
        saveData[36] = 1;

        saveData[35] = (byte)levelNumber;
        saveOptions();

        applyFlagState();
    }

    /**
     * Reads fields in exactly the order saveGame writes them; returns false only when no record
     * exists.
     */
    private static boolean loadGame() {
        byte[] saveBuf = loadRecord("savegame");
        if (saveBuf == null) {
            return false;
        }

        try {
            byteInput = new ByteArrayInputStream(saveBuf);
            dataInput = new DataInputStream(byteInput);
            totalScore = dataInput.readInt();
            levelNumber = dataInput.readInt();
            multiplier = dataInput.readInt();
            pendingPoints = dataInput.readInt();
            levelScore = dataInput.readInt();

            moveCount = dataInput.readInt();
            firstLevel = dataInput.readInt();
            savedBlocksLeft = dataInput.readInt();

            for (int i = 0; i < BOARD_CELLS; ++i) {
                cellValues[i] = dataInput.readInt();
            }

            byteInput = null;
            dataInput = null;
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    private static void clearSaveFlag() {
        saveData[36] = 0;
        applyFlagState();
    }

    /**
     * In text mode the label is centred as if three dots followed it, then the dots are drawn
     * right after the label, so the text stays still as one to three dots appear; a loadingDot
     * outside 0-2 shows none.
     */
    private static void drawLoading() {
        if (showLoadingText) {
            String dots = "";
            switch (loadingDot) {
                case 0:
                    dots = ".";
                    break;
                case 1:
                    dots = "..";
                    break;
                case 2:
                    dots = "...";
                    break;
                default:
                    break;
            }
            if (backgroundLoaded) {
                drawFrame(2, 120, 0, 17, 0);
            } else {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }
            int halfWidth = measureText(5, new StringBuffer().append(texts[18]).append("...").toString()) >> 1;
            drawAnchoredText(5, texts[18], 120 - halfWidth, 160, 36);
            drawAnchoredText(5, dots, 120 - halfWidth + measureText(5, texts[18]), 160, 36);
            return;
        }
        graphics.setColor(1010612);
        graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
        // Five 15-pixel squares 22 pixels apart centred on x 120 (the first starts at 69); the
        // square at loadingDot gets the brightest colour, its neighbours a middle one, the rest
        // the base colour.
        for (int i = 0; i < 5; i++) {
            if (i == loadingDot) {
                graphics.setColor(16241540);
            } else if (i - 1 != loadingDot && i + 1 != loadingDot) {
                graphics.setColor(15498790);
            } else {
                graphics.setColor(15837269);
            }
            graphics.fillRect(120 + (i - 2) * 22 - 7, 153, 15, 15);
        }
    }

    public GameView() {
        // Passing false keeps key events delivered to the canvas key methods rather than
        // suppressed.
        super(false);
    }

    public GameView(AppMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread runs this canvas but is only created here; it is not started in this
        // constructor.
        gameThread = new Thread(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

	/*
	 * Runs the board rules and the in-game drawing for a colour-matching puzzle on a 16-column by
	 * 15-row grid held in the static cells array, where only every other cell is playable. findMatches
	 * scans the board and uses countGroup to flood-fill same-coloured pieces by negating them. It
	 * keeps groups of four or more, undoes smaller ones, and updates chain, fever and multiplier
	 * state. Specials reached by a group stay positive with a negative Y offset, and triggerSpecial
	 * marks the area a special covers. canSlide and slideCell move pieces into free cells, and
	 * stepSettle counts settling cells down by 8 per step. The draw methods render the gauge, score,
	 * chain slots, piece queue, decorations and rails, all from the same static state that the rule
	 * methods change.
	 */
    // Sets off a special piece at the given cell and returns how many filled cells it cleared.
    private static int triggerSpecial(int type, int cell) {
        boardChanged = true;
        int cleared = 0;
        int keeperCell = 0;
        // In mode 2 the first cell holding 39 is remembered and rewritten at the end, so the
        // clears below cannot remove it; keeperCell stays 0 if none is found.
        if (gameMode == 2) {
            for (int k = 0; k < BOARD_CELLS; ++k) {
                if (cellValues[k] == 39) {
                    keeperCell = k;
                    break;
                }
            }
        }

        switch (type) {
            // Type 34 covers a diamond. It takes 9 cells on the special's row (dx -4..4), 7 on the
            // rows one step away and 5 on the rows two steps away, filtered to playable cells.
            case 34:
                for (int dy = -2; dy < 3; ++dy) {
                    for (int dx = absValue(dy) - 4; dx <= -(absValue(dy) - 4); ++dx) {
                        int target = cell + dx + dy * 16;
                        // rowStart keeps target on row cell+dy*16 so dx cannot wrap. For example,
                        // cell 18 with dx -4 gives 14, which is below rowStart 16 and is rejected.
                        // Rows above the board give negative targets, which are left out.
                        int rowStart = (cell + dy * 16) >> 4 << 4;
                        if (target >= 0 && target >= rowStart && target < rowStart + 16 && target < BOARD_CELLS && isPlayableCell(target) && cellValues[target] != 100
                                && (cellValues[target] < 33 || cellValues[target] >= 37)) {
                            // Inner cells (|dy| ≤ 1, |dx| ≤ 2) get offset -400 and the outer ring
                            // gets -480.
                            int ring = 1;
                            if (absValue(dy) < 2 && absValue(dx) < 3) {
                                ring = 0;
                            }

                            if (cellValues[target] != 0) {
                                ++cleared;
                            }

                            // An already-marked cell is zeroed first so the next line gives
                            // exactly -10000 instead of stacking. For example, -5 becomes -10000,
                            // while 5 becomes -10005.
                            if (cellValues[target] < 0) {
                                cellValues[target] = 0;
                            }

                            cellValues[target] = -absValue(cellValues[target]) - 10000;
                            cellOffsetY[target] = -400 - ring * 80;
                        }
                    }
                }
                break;
            case 35: {
                // Columns are 12 pixels apart (24/2) because playable cells alternate. For
                // example, column 4 gives boardOriginX+60, and the beam starts at row*20+12.
                int beamX = boardOriginX + (cell & 15) * TILE_WIDTH / 2 + 12;
                spawnLineParticle(beamX, 0 + (cell >> 4) * TILE_HEIGHT + 12, beamX, SCREEN_H, 711, 128);
                spawnLineParticle(beamX, 0 + (cell >> 4) * TILE_HEIGHT + 12, beamX, 0, 711, 128);
                // The band covers columns -1..+1 around the special, clipped to 0..1 at column 0
                // and to -1..0 at column 15.
                int fromCol = -1;
                if ((cell & 15) - 1 < 0) {
                    fromCol = 0;
                }

                int toCol = 1;
                if ((cell & 15) + 1 > 15) {
                    toCol = 0;
                }

                int distance = 0;

                // Goes down from the special's own row. The delay grows 40 per row, so the first
                // row gets -440 and the next -480. Specials 33 to 36 are left alone.
                for (int row = cell; row < BOARD_CELLS; row += 16) {
                    ++distance;

                    for (int col = fromCol; col <= toCol; ++col) {
                        if (isPlayableCell(row + col) && cellValues[row + col] != 100 && (cellValues[row + col] < 33 || cellValues[row + col] >= 37)) {
                            if (cellValues[row + col] != 0) {
                                ++cleared;
                            }

                            if (cellValues[row + col] < 0) {
                                cellValues[row + col] = 0;
                            }

                            cellValues[row + col] = -absValue(cellValues[row + col]) - 10000;
                            cellOffsetY[row + col] = -400 - distance * 40;
                        }
                    }
                }

                int upDistance = 0;

                // Goes up from the special's own row while the index is above 32, so rows 0 and 1
                // are never reached. This pass clears specials 33 to 36 as well.
                for (int row = cell; row > 32; row -= 16) {
                    ++upDistance;

                    for (int col = fromCol; col <= toCol; ++col) {
                        if (isPlayableCell(row + col) && cellValues[row + col] != 100) {
                            if (cellValues[row + col] != 0) {
                                ++cleared;
                            }

                            if (cellValues[row + col] < 0) {
                                cellValues[row + col] = 0;
                            }

                            cellValues[row + col] = -absValue(cellValues[row + col]) - 10000;
                            cellOffsetY[row + col] = -400 - upDistance * 40;
                        }
                    }
                }
                break;
            }
            case 36: {
                int rounds = 0;
                // The special itself gets the 20000 marker and the longest delay, -1400.
                cellValues[cell] = -20036;
                cellOffsetY[cell] = -1400;

                // Clears every piece of each queued colour, taking colours from the front of the queue.
                for (; rounds < 8 && (clearColor = pendingColors[0]) != 0; ++rounds) {
                    for (int k = 0; k < 7; ++k) {
                        pendingColors[k] = pendingColors[k + 1];
                    }

                    for (int k = 0; k < BOARD_CELLS; ++k) {
                        // Matches by colour number. With clearColor 8, values 8, 16, 24 and 32
                        // qualify, since for example (16-1)%8 = 7. absValue lets already-marked
                        // cells be re-marked too.
                        if (absValue(cellValues[k]) > 0 && absValue(cellValues[k]) < 33 && (absValue(cellValues[k]) - 1) % 8 == clearColor - 1) {
                            ++cleared;
                            cellValues[k] = -absValue(cellValues[k]) - 20000;
                            cellOffsetY[k] = -1400;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        if (gameMode == 2) {
            cellValues[keeperCell] = 39;
            cellOffsetY[keeperCell] = 0;
        }

        return cleared;
    }

    /**
     * Scans the board top-down and flood-fills from each unmarked coloured piece, returning true
     * if any group of four or more was found. wave counts accepted groups so that each later group
     * gets 400 more delay.
     */
    private static boolean findMatches() {
        boolean found = false;
        boolean specialTriggered = false;
        int strongSpecial = 0;
        int wave = 0;

        for (int k = 0; k < BOARD_CELLS; ++k) {
            if (cellValues[k] > 0 && cellValues[k] < 33) {
                // Reset so that only a type-36 special reached by this particular fill sets a
                // colour.
                clearColor = 0;
                if (countGroup(k, cellValues[k]) >= 4) {
                    for (int j = 0; j < BOARD_CELLS; ++j) {
                        // Cells negated by the latest fill still have offset ≥ 0, so only they get
                        // -400-wave*400 (first group -400, second -800). Earlier groups keep their
                        // delays.
                        if (cellValues[j] < 0 && cellOffsetY[j] >= 0) {
                            cellOffsetY[j] = -400 - wave * 400;
                        }

                        // Specials reached by the fill are flipped back to positive with the same
                        // delay, so they stay on the board as triggered. Any of types 34 to 36
                        // sets strongSpecial.
                        if (-cellValues[j] < 37 && -cellValues[j] >= 33) {
                            if (-cellValues[j] != 33) {
                                strongSpecial = 1;
                            }

                            playSound(2);
                            boardChanged = true;
                            cellValues[j] = -cellValues[j];
                            specialTriggered = true;
                            cellOffsetY[j] = -400 - wave * 400;
                        }
                    }

                    found = true;
                    ++wave;
                    // A group that reached a type-36 special queues its colour in the first free
                    // slot; the colour is dropped when all 8 slots are full.
                    if (clearColor != 0) {
                        for (int j = 0; j < 8; ++j) {
                            if (pendingColors[j] == 0) {
                                pendingColors[j] = clearColor;
                                break;
                            }
                        }
                    }

                    chainFlashTimer = 1024;
                    if (!chainBlocked) {
                        // The fourth chained group outside fever starts fever. It resets the flash
                        // timer, fills feverLevel to 4 and raises the multiplier.
                        if (++chainCount >= 4 && !feverActive) {
                            chainFlashTimer = 0;
                            playSound(7);
                            feverTimer = 0;
                            feverLevel = 4;
                            feverActive = true;
                            if (++multiplier > 8) {
                                multiplier = 8;
                            } else {
                                multiplierAnimStep = 0;
                            }
                        }

                        // The x of the HUD chain slot for this chain count, minus 5. For example,
                        // chain 2 gives 153+22-5 = 170.
                        int sparkX = 153 + chainCount * 10 + chainCount - 5;
                        if (multiplier < 8) {
                            for (int p = 0; p < 8; ++p) {
                                // Velocities are shifted left by 11. For example, r%5 = 4 gives
                                // (4-2)<<11 = 4096.
                                spawnParticle(sparkX, scoreY, nextRandom() % 5 - 2 << 11, nextRandom() % 6 - 4 << 11, 0, 2000, 600 + (nextRandom() & 511));
                            }
                        }
                    } else {
                        chainCount = 0;
                    }
                } else {
                    // Group too small: undo the marks left by countGroup.
                    for (int j = 0; j < BOARD_CELLS; ++j) {
                        // Only cells with offset 0 were marked by this failed fill. Cells from
                        // accepted groups carry negative offsets and stay marked. Negated specials
                        // are restored either way.
                        if (cellValues[j] < 0 && cellOffsetY[j] == 0 || -cellValues[j] < 37 && -cellValues[j] >= 33) {
                            cellValues[j] = -cellValues[j];
                        }
                    }
                }
            }
        }

        if (specialTriggered) {
            for (int k = 0; k < BOARD_CELLS; ++k) {
                // With a type 34 to 36 special, every marked cell is pulled to -400 so they share
                // the shortest delay. Otherwise only the specials take the last wave's delay,
                // which is -1200 when wave is 3.
                if (strongSpecial != 0) {
                    if (cellOffsetY[k] <= -400) {
                        cellOffsetY[k] = -400;
                    }
                } else if (cellValues[k] < 37 && cellValues[k] >= 33 && cellOffsetY[k] <= -400) {
                    cellOffsetY[k] = -400 - 400 * (wave - 1);
                }
            }
        }

        return found;
    }

    // Marks the cell and all connected cells of the same colour (or specials) by negating them; returns the group size.
    private static int countGroup(int cell, int color) {
        // Every neighbour test needs a positive value, so negated cells are never revisited.
        // Recursion depth can reach the group size.
        int count = 1;
        cellValues[cell] = -cellValues[cell];
        // Colour 8 maps to 0, so values 8 and 16 join the same group. Recursive calls pass
        // colorIndex, so the index never changes.
        int colorIndex = color % 8;
        // Colour index 0 is stored as 8 so it matches triggerSpecial's numbering of (|v|-1)%8+1.
        if (absValue(cellValues[cell]) == 36) {
            clearColor = (byte) colorIndex;
            if (clearColor == 0) {
                clearColor = 8;
            }
        }

        int left;
        // Neighbours are the same row ±2 and the four diagonals ±15 and ±17. The column and index
        // guards keep each target inside 0..239, and specials 33 to 36 join a group of any colour.
        if ((cell & 15) > 1 && ((left = cellValues[cell - 2]) % 8 == colorIndex && left > 0 && left < 33 || left >= 33 && left < 37)) {
            count += countGroup(cell - 2, colorIndex);
        }

        int right;
        if ((cell & 15) < 14 && ((right = cellValues[cell + 2]) % 8 == colorIndex && right > 0 && right < 33 || right >= 33 && right < 37)) {
            count += countGroup(cell + 2, colorIndex);
        }

        int upLeft;
        if ((cell & 15) > 0 && cell > 17 && ((upLeft = cellValues[cell - 1 - 16]) % 8 == colorIndex && upLeft > 0 && upLeft < 33 || upLeft >= 33 && upLeft < 37)) {
            count += countGroup(cell - 1 - 16, colorIndex);
        }

        int upRight;
        if ((cell & 15) < 15 && cell > 15 && ((upRight = cellValues[cell + 1 - 16]) % 8 == colorIndex && upRight > 0 && upRight < 33 || upRight >= 33 && upRight < 37)) {
            count += countGroup(cell + 1 - 16, colorIndex);
        }

        int downLeft;
        if ((cell & 15) > 0 && cell < 225 && ((downLeft = cellValues[cell - 1 + 16]) % 8 == colorIndex && downLeft > 0 && downLeft < 33 || downLeft >= 33 && downLeft < 37)) {
            count += countGroup(cell - 1 + 16, colorIndex);
        }

        int downRight;
        if ((cell & 15) < 15 && cell < 223 && ((downRight = cellValues[cell + 1 + 16]) % 8 == colorIndex && downRight > 0 && downRight < 33 || downRight >= 33 && downRight < 37)) {
            count += countGroup(cell + 1 + 16, colorIndex);
        }

        return count;
    }

    /**
     * Direction -2 is down-left, -1 left, 0 down, 1 right and 2 down-right. Returns true only if
     * the target is on the board, empty, and has empty left and right neighbours in its row.
     */
    private static boolean canSlide(int cell, int direction) {
        int target = 0;
        switch (direction) {
            case -2:
                if ((cell & 15) == 0) {
                    return false;
                }

                target = cell - 1 + 16;
                break;
            case -1:
                if ((cell & 15) == 0) {
                    return false;
                }

                target = cell - 1;
                break;
            case 0:
                target = cell + 16;
                break;
            case 1:
                if ((cell & 15) == 15) {
                    return false;
                }

                target = cell + 1;
                break;
            case 2:
                if ((cell & 15) == 15) {
                    return false;
                }

                target = cell + 1 + 16;
                break;
            default:
                break;
        }

        if (target >= BOARD_CELLS) {
            return false;
        } else if (cellValues[target] != 0) {
            return false;
        } else {
            // The source is zeroed while testing so a sideways move is not blocked by the piece
            // itself. For example, moving cell 20 to 19 would otherwise see 20 as 19's right
            // neighbour.
            int saved = cellValues[cell];
            cellValues[cell] = 0;
            boolean free = true;
            if ((target & 15) > 0 && cellValues[target - 1] != 0) {
                free = false;
            }

            if ((target & 15) < 15 && cellValues[target + 1] != 0) {
                free = false;
            }

            cellValues[cell] = saved;
            return free;
        }
    }

    /**
     * Moves a cell's value and offsets to the neighbour that canSlide picks for the same
     * direction. The new offsets add 150 per row moved and 112 per column, with the x sign
     * opposite to the move, and keep any offset the piece already had.
     */
    private static void slideCell(int cell, int direction) {
        boardBusy = true;
        int dy = 0;
        int dx = 0;
        int target;
        switch (direction) {
            case -2:
                target = cell - 1 + 16;
                dx = 1;
                dy = 1;
                break;
            case -1:
                target = cell - 1;
                dx = 1;
                break;
            case 0:
                target = cell + 16;
                dy = 1;
                break;
            case 1:
                target = cell + 1;
                dx = -1;
                break;
            case 2:
                target = cell + 1 + 16;
                dx = -1;
                dy = 1;
                break;
            default:
                return;
        }

        cellValues[target] = cellValues[cell];
        cellOffsetY[target] = cellOffsetY[cell] + dy * 150;
        cellOffsetX[target] = cellOffsetX[cell] + dx * 112;
        cellValues[cell] = 0;
        cellOffsetY[cell] = 0;
        cellOffsetX[cell] = 0;
    }

    /**
     * Runs at most once until settleStepDone is cleared again, lowering every value above 1000 by
     * 8. For example, 1016 becomes 1008 and stays pending, then becomes 1000 and counts as
     * settled. Returns true if any cell reached 1000 or below.
     */
    private static boolean stepSettle() {
        if (settlePending && !settleStepDone) {
            settleStepDone = true;
            settlePending = false;
            boolean settled = false;

            for (int k = 0; k < BOARD_CELLS; ++k) {
                if (cellValues[k] > 1000) {
                    cellValues[k] -= 8;
                    if (cellValues[k] <= 1000) {
                        settled = true;
                    } else {
                        settlePending = true;
                    }
                }
            }

            return settled;
        } else {
            return false;
        }
    }

    /**
     * Cells whose row and column have the same parity are off the board. For example, 17 (row 1,
     * column 1) is rejected, while 1 and 16 are accepted.
     */
    private static boolean isPlayableCell(int cell) {
        if ((cell >> 4 & 1) == 0 && (cell & 1) == 0 || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
            return false;
        }
        return true;
    }

    private static void updateThemeColors() {
        // Levels 1–10 give theme 1, 11–20 give theme 2, 21–30 give theme 0, and the pattern then
        // repeats.
        int theme = ((levelNumber - 1) / 10 % 3 + 1) % 3;
        switch (theme) {
            case 0:
                primaryColor = 13106765;
                secondaryColor = 5151751;
                return;
            case 1:
                primaryColor = 16775563;
                secondaryColor = 15949824;
                return;
            case 2:
                primaryColor = 16634706;
                secondaryColor = 16760491;
                break;
            default:
                break;
        }
    }

    private static boolean isChainBlink() {
        boolean blink = false;
        if (isFlashBlink() && chainBlocked) {
            blink = true;
        }

        return blink;
    }

    private static void drawGauge() {
        if (15 == currentScreen) {
            return;
        }

        // From 87 upward the gauge end cap changes, and it blinks with the time warning.
        if (gaugeValue >= 87) {
            if (isTimeWarningBlink()) {
                drawFrame(29, 96, 5, 24, 0);
            } else {
                drawFrame(28, 96, 5, 24, 0);
            }
        } else if (isChainBlink()) {
            drawFrame(30, 96, 5, 24, 0);
        } else {
            drawFrame(27, 96, 5, 24, 0);
        }

        // Nine background tiles at x 0 to 72 step 9, plus a closing tile anchored at 87.
        for (int k = 0; k < 9; ++k) {
            if (isChainBlink()) {
                drawFrame(34, k * 9, 5, 20, 0);
            } else {
                drawFrame(31, k * 9, 5, 20, 0);
            }
        }

        if (isChainBlink()) {
            drawFrame(34, 87, 5, 24, 0);
        } else {
            drawFrame(31, 87, 5, 24, 0);
        }

        // The fill uses gaugeValue/9 tiles plus one tile anchored at gaugeValue. For example, 40
        // draws tiles at 0, 9, 18 and 27 and one ending at 40.
        for (int k = 0; k < gaugeValue / 9; ++k) {
            if (isTimeWarningBlink()) {
                drawFrame(33, k * 9, 5, 20, 0);
            } else {
                drawFrame(32, k * 9, 5, 20, 0);
            }
        }

        if (isTimeWarningBlink()) {
            drawFrame(33, gaugeValue, 5, 24, 0);
        } else {
            drawFrame(32, gaugeValue, 5, 24, 0);
        }
    }

    private static void drawDecorations() {
        int theme = ((levelNumber - 1) / 10 % 3 + 1) % 3;
        int offsetY = 0;
        if (currentScreen == 2) {
            // During state 2 decorations are pushed down 40 pixels more per transition step,
            // starting at 360.
            offsetY = SCREEN_H + 40 * (extraRows + 1);
        }

        // Each decoration is stored as three ints: x (fixed point), y and sprite index.
        for (int k = 0; k < borderTileCount * 3; k += 3) {
            drawFrame(borderTiles[k + 2] + theme, borderTiles[k] >> 9, borderTiles[k + 1] + offsetY, 20, 0);
        }
    }

    private static boolean isTimeWarningBlink() {
        if (blocksLeft > 0 && gameTime >= gaugeHitTime && gaugeHitTime != 0) {
            boolean blink = false;
            // Lit while gameTime%200 is between 101 and 199.
            if (gameTime % 200 > 100) {
                blink = true;
            }

            return blink;
        } else {
            return false;
        }
    }

    private static boolean isFlashBlink() {
        // The chain flash takes priority and blinks on a 200 period. The fever blink uses a 256
        // period and is lit for 129..255.
        if (chainFlashTimer > 0) {
            boolean blink = false;
            if (chainFlashTimer % 200 > 100) {
                blink = true;
            }

            return blink;
        } else if (feverTimer > 0) {
            boolean blink = false;
            if ((feverTimer & 255) > 128) {
                blink = true;
            }

            return blink;
        } else {
            return false;
        }
    }

    private static void drawHud() {
        if (15 == currentScreen) {
            return;
        }

        if (timeAttack) {
            drawFrame(49, 96, 48, 40, 0);
        } else {
            drawFrame(35, 96, 48, 40, 0);
        }

        drawFrame(49, 144, 48, 36, 4);
        // The score strip ends at x 87 in time attack mode and at 88 otherwise.
        int scoreRight = 87;
        if (!timeAttack) {
            scoreRight = 88;
        }

        // Ten score tiles go leftward from scoreRight and ten chain tiles go rightward from 153,
        // both 9 pixels apart.
        for (int k = 0; k < 10; ++k) {
            if (!timeAttack) {
                drawFrame(36, scoreRight - k * 9, 48, 40, 0);
            } else {
                drawFrame(50, scoreRight - k * 9, 48, 40, 0);
            }

            drawFrame(50, 153 + k * 9, 48, 36, 0);
        }

        int scoreAnchor = scoreRight;
        scoreX = scoreRight;
        scoreY = 33;
        // The score is skipped on blink frames while the chain is blocked, which makes it flash.
        if (!isFlashBlink() || !chainBlocked) {
            if (pendingPoints > 0) {
                // The larger popup font is raised by an extra half of the height difference so
                // both sizes sit at the same centre.
                drawAnchoredText(3, formatGrouped(totalScore, texts[23]), scoreX, scoreY - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(6)) / 2, 24);
            } else {
                drawAnchoredText(6, formatGrouped(totalScore, texts[23]), scoreX, scoreY - getFontHeight(6) / 2, 24);
            }
        }

        int shownChain = chainCount;
        if (shownChain >= 4) {
            shownChain = 4;
        }

        int slot;
        // Slot x is 153+slot*11. A full multiplier lights all four slots. Fever fills feverLevel
        // slots, and otherwise the chain count (capped at 4) fills them, with the newest slot, or
        // all four at 4, flashing one pixel left.
        for (slot = 0; slot < 4; ++slot) {
            if (multiplier == 8) {
                drawFrame(52, 153 + slot * 10 + slot, scoreY, 6, 0);
            } else if (feverLevel > 0) {
                if (feverLevel > slot) {
                    if (feverTimer > 0 && isFlashBlink()) {
                        drawFrame(53, 153 + slot * 10 + slot - 1, scoreY, 6, 0);
                    } else {
                        drawFrame(52, 153 + slot * 10 + slot, scoreY, 6, 0);
                    }
                } else {
                    drawFrame(51, 153 + slot * 10 + slot, scoreY, 6, 0);
                }
            } else if (shownChain > slot) {
                if (isFlashBlink() && chainFlashTimer > 0 && (slot == shownChain - 1 || shownChain == 4)) {
                    drawFrame(53, 153 + slot * 10 + slot - 1, scoreY, 6, 0);
                } else {
                    drawFrame(52, 153 + slot * 10 + slot, scoreY, 6, 0);
                }
            } else {
                drawFrame(51, 153 + slot * 10 + slot, scoreY, 6, 0);
            }
        }

        // After the loop slot is 4, so slotX is 197 and the multiplier digit sits at 194+14 = 208.
        int slotX = 153 + slot * 10 + slot;
        drawFrame(45, slotX, scoreY + 6, 36, 0);
        slotX -= 3;
        multiplierX = slotX + 14;
        multiplierY = scoreY + getFontHeight(6) / 2;
        // While animating, the previous multiplier sprite is drawn at multiplierAnimX and the new
        // one at multiplierAnimY.
        if (multiplierAnimStep > -1) {
            drawFrame(37 + multiplier - 2, multiplierAnimX, multiplierY, 36, 0);
            drawFrame(37 + multiplier - 1, multiplierX, multiplierAnimY, 36, 0);
        } else {
            drawFrame(37 + multiplier - 1, multiplierX, multiplierY, 36, 0);
        }

        if (timeAttack) {
            // playTime is in milliseconds. For example, 125000 gives minutes "2" and seconds "05".
            int seconds = playTime / 1000 % 60;
            String minutesText = replacePlaceholder(texts[146], "" + playTime / 1000 / 60, 1);
            String secondsText = seconds < 10 ? "0" + seconds : "" + seconds;
            String timeText = replacePlaceholder(minutesText, secondsText, 2);
            getFontHeight(6);
            drawAnchoredText(6, timeText, 1, 319, 36);
        }
    }

    private static void drawQueue() {
        int x = 108;
        int y = 0;

        // Draws queue entries 3 to 5. Position changes apply only for entries present: all three
        // land at (108,0), (96,20) and (120,20), but an empty middle entry puts the third at
        // (132,0).
        for (int k = 0; k < 3; ++k) {
            if (pieceQueue[k + 3] != 0) {
                if (k == 1) {
                    x -= 12;
                    y += TILE_HEIGHT;
                } else if (k == 2) {
                    x += TILE_WIDTH;
                }

                drawPiece(pieceQueue[k + 3], x, y);
            }
        }
    }

    private static void drawRail(int piece, int x, int y) {
        int theme = ((levelNumber - 1) / 10 % 3 + 1) % 3;
        int base = theme * 10;
        int step = 24;
        int anchor = 20;
        int transform = 0;
        int variant = 0;
        // Pieces 7–12 use variant 1 and 13 and up use variant 2, each reduced to 1–6. For example,
        // 10 becomes 4 with variant 1.
        if (piece > 12) {
            piece = (piece - 1) % 6 + 1;
            variant = 2;
        } else if (piece > 6) {
            piece = (piece - 1) % 6 + 1;
            variant = 1;
        }

        // Pieces 4–6 are the mirrored forms of 1–3. They use transform 4, a right anchor and a
        // negative step, so rail tiles extend rightward.
        if (piece > 3) {
            piece -= 3;
            anchor = 24;
            step = -24;
            transform = 4;
        }

        switch (piece) {
            case 1:
                drawFrame(base + 716 + variant, x, y, anchor, transform);
                break;
            case 2:
                drawFrame(base + 722 + variant, x, y, anchor, transform);
                break;
            case 3:
                drawFrame(base + 724 + variant, x, y, anchor, transform);
                break;
            default:
                return;
        }

        // Rail segments take their look from successive bits of the pattern, which restarts when used up.
        for (int tileX = x - step; tileX >= -step && tileX <= SCREEN_W - step; tileX -= step) {
            // railPattern is static, so the sequence carries on across calls. For example, 6 gives
            // segments 0, 0, 1 before reloading.
            int segment = railPattern % 3;
            railPattern >>= 1;
            if (railPattern == 0) {
                if (currentScreen == 2 && altRail) {
                    railPattern = railPatternAlt;
                } else {
                    railPattern = railPatternDefault;
                }
            }

            drawFrame(base + 719 + segment, tileX, y, anchor, transform);
        }
    }


	/*
	 * Loads level data into per-level arrays and draws the menu screens: paged lists, an animated
	 * selection bar, header and footer bands, scroll arrows and description text boxes. initLevel
	 * allocates every per-level array and releaseLevel sets them back to null, so code that reads
	 * those arrays must run between the two calls. The drawing methods share static state:
	 * menuStack[menuStackTop] picks the screen layout (0, 10, 11, 12 or 13), pickerScroll is the scroll
	 * offset, pickerRow is the cursor row and clockTime drives the animations. All layout uses a
	 * fixed 240 by 320 area, with vertical positions built from the heights of fonts 3 and 5 plus
	 * fixed gaps.
	 */
	private static void initLevel() {
		// Resources are loaded before any state is reset; releaseLevel frees the same groups. A
		// tutorial level also loads sprite group 4.
		loadStringGroup(3);
		loadSpriteGroup(2);
		loadSound(1);
		if (timeAttack)
			loadSpriteGroup(4);
		returnToMenu = false;
		backRequested = false;
		stopPlayer();

		levelBytes = new byte[8400];
		byte[] levelChunk = new byte[140];
		// Builds levelBytes from 60 chunks of 140 bytes each, 8400 bytes in all. Chunk i reads its
		// three loadChunk arguments from intData starting at 34 + (i + 3) * 3, so chunk 0
		// uses entries 43, 44 and 45. The array returned is passed back in as the buffer for the
		// next call, and only its first 140 bytes are copied.
		for (int i = 0; i < 60; ++i) {
			levelChunk = loadChunk(intData[34 + (i + 3) * 3], intData[34 + ((i + 3) * 3 + 1)],
					intData[34 + ((i + 3) * 3 + 2)], levelChunk);
			System.arraycopy(levelChunk, 0, levelBytes, i * 140, 140);
		}
		// These two shortData entries are set to 2 while a level is loaded and set back to 0 in
		// releaseLevel.
		shortData[1978] = 2;
		shortData[2050] = 2;
		loadedTheme = -1;
		musicPlaying = true;
		totalScore = 0;
		levelNumber = 0;
		pendingPoints = 0;
		pieceQueue = new int[6];
		fallingOffsets = new int[6];
		for (int i = 0; i < 3; ++i)
			pieceQueue[i] = 0;

		scorePopups = new int[140];
		leftEdge = new int[8];
		rightEdge = new int[8];
		prevLeftEdge = new int[8];
		prevRightEdge = new int[8];
		newUnlocks = new boolean[19];
		for (int i = 0; i < 140; ++i)
			scorePopups[i] = 0;
		for (int i = 0; i < 19; ++i)
			newUnlocks[i] = false;
		for (int i = 0; i < 8; ++i) {
			leftEdge[i] = 0;
			rightEdge[i] = 0;
			prevRightEdge[i] = 4;
			prevLeftEdge[i] = 1;
		}
		bonusQueue = new int[9];
		for (int i = 0; i < 9; ++i)
			bonusQueue[i] = 0;
		// The three cell arrays each hold BOARD_CELLS = 240 entries.
		cellOffsetX = new int[BOARD_CELLS];
		cellOffsetY = new int[BOARD_CELLS];
		cellValues = new int[BOARD_CELLS];
		colorTable = new int[8];
		clearCenterX = 0;
		countdown = 120;
		scoreLineY = 160;
		endingPhase = 0;
		endingScrollY = 0;
		// Three entries per grid row. The row count is 320 divided by the height of frame 674,
		// plus one, so a height of 32 gives 11 rows and 33 entries.
		borderTiles = new int[(SCREEN_H / getFrameHeight(674) + 1) * 3];

		boardOriginX = 12;
		wallScrollY = 0;
		multiplierX = 0;
		multiplierY = 0;
		hintIndex = 0;
		gridTop = 0;
		comboShown = 0;
		savedBlocksLeft = 0;
		gaugeValue = 0;
		minDepth = 1;
		liveParticleCount = 0;
		particleData = new int[540];
		themeFade = 0;
		freezeTimer = 0;
		pendingColors = new byte[8];
		for (int i = 0; i < 8; ++i)
			pendingColors[i] = (byte) 0;
		colorCounts = new int[8];
		lastUnlockType = -1;
		// continueGame turns the tutorial off, so the next test only asks whether continueGame is
		// clear. In that case levelNumber and firstLevel start at startLevel.
		if (continueGame)
			timeAttack = false;
		if (!timeAttack && !continueGame) {
			levelNumber = startLevel;
			firstLevel = startLevel;
		}
		pendingRewards = 0;
		// resetLevel runs only after every per-level array has been allocated above.
		resetLevel();
		// A tutorial uses screen 6. Otherwise the screen is gameMode + 3, so level 2 gives
		// screen 5.
		if (timeAttack)
			currentScreen = 6;
		else
			currentScreen = gameMode + 4 - 1;
		setState(currentScreen);
		pendingSelect = -1;
	}

	/**
	 * Counterpart of initLevel. It frees sprite groups, strings and sound, and sets every
	 * per-level array to null. After this call, initLevel must run again before any code touches
	 * those arrays.
	 */
	private static void releaseLevel() {
		menuMusicPending = true;
		shortData[1978] = 0;
		shortData[2050] = 0;
		levelBytes = null;
		clearStringGroup(3);
		unloadSpriteGroup(2);
		releaseSound(1);
		// Outside a tutorial, sprite groups 3, 4 and 5 are unloaded. In a tutorial only group 4 is
		// unloaded.
		if (!timeAttack) {
			unloadSpriteGroup(3);
			unloadSpriteGroup(4);
			unloadSpriteGroup(5);
		} else
			unloadSpriteGroup(4);
		borderTiles = null;
		scorePopups = null;
		leftEdge = null;
		rightEdge = null;
		prevRightEdge = null;
		prevLeftEdge = null;
		cellValues = null;
		cellOffsetY = null;
		cellOffsetX = null;
		pieceQueue = null;
		fallingOffsets = null;
		colorTable = null;
		cellValues = null;
		newUnlocks = null;
		bonusQueue = null;
		particleData = null;
		pendingColors = null;
		colorCounts = null;
	}

	private static void saveAndQuit() {
		// A nonzero saveData[36] takes the full saveGame path. Before saving, finishLevel ends
		// the level if levelClearState is positive or the current screen is between 19 and 23.
		// Otherwise only the options are saved.
		if (saveData[36] != 0) {
			if (levelClearState > 0 || currentScreen >= 19 && currentScreen <= 23)
				finishLevel();
			saveGame();
		} else
			saveOptions();
		stopPlayer();
		// A pending selection becomes the camera lane and sets deferredPage to 13. targetLane is 1, or
		// 0 in a tutorial.
		if (pendingSelect > -1) {
			targetLane = 1;
			if (timeAttack)
				targetLane = 0;
			laneIndex = pendingSelect;
			deferredPage = 13;
		}
		returnToMenu = true;
	}

	private static void drawOverlay() {
		// On the first run, a plain fill and a red outline of the content box replace the normal
		// header.
		if (firstRun) {
			graphics.setColor(1010612);
			graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
			graphics.setColor(0xff0000);
			graphics.drawRect(contentX, contentY, contentWidth, contentHeight);
		} else {
			drawHeader();
			if (!popupOpen) {
				// Layout 0 shows frame 0 centred at the top. Other layouts show the label at
				// titleLabel, unless titleLabel is -1.
				if (menuStack[menuStackTop] == 0)
					drawFrame(0, 120, 2, 17, 0);
				else if (titleLabel != -1)
					drawAnchoredText(5, texts[titleLabel], 120, 2, 17);
				// In modes 0 and 5 the selection bar appears only once 500 ms have passed since
				// menuOpenTime. It is drawn at a y equal to cursorPixelY - 1.
				if ((menuType == 0 || menuType == 5) && clockTime - menuOpenTime >= 500) {
					drawValueBar(cursorPixelY - 1);
				}
			}
		}
		// The footer band is drawn last, in every case, so it sits on top of the content.
		drawFooter(0);
	}

	private static void drawMenuItems(final int layout) {
		int leftLabel = -1;
		int rightLabel = -1;
		// Layouts 10 and 11 are paged lists, and 12 and 13 are the lane views with
		// editable columns.
		switch (layout) {
			case 10:
			case 11: {
				// Height left for list rows: 320, minus the footer (6 + h3), minus the list top
				// (12 + h5 + 6 + h3 + 2 + 18 + 1), minus 2. If both fonts are 14 high, that is 320
				// - 20 - 67 - 2 = 231. With rows of h3 + 2 = 16, that fits 14 rows, so maxRows is
				// 13.
				final int availableSpace = SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6
						+ getFontHeight(3)) + 2 + 18 + 1) - 2;
				int maxRows = availableSpace / (getFontHeight(3) + 2) - 1;
				// In layout 10, if at least 6 rows fit, the cursor index is capped at 5, which
				// allows 6 entries.
				if (menuStack[menuStackTop] == 10 && availableSpace / (getFontHeight(3) + 2) - 1 >= 6)
					maxRows = 5;
				if (pickerRow > maxRows)
					pickerRow = maxRows;
				if (menuStack[menuStackTop] == 11 && pickerRow >= 10)
					pickerRow = 9;
				if (pickerRow < 0) {
					pickerRow = 0;
				}
				// When levelTens has reached the page count, the cursor goes back to row 0.
				if (levelTens >= levelGroupCount)
					pickerRow = 0;
				// The last index drawn is the number of rows that fit plus the scroll offset. It
				// is capped at 10 entries for layout 11 and 6 for layout 10.
				int limit = availableSpace / (getFontHeight(3) + 2) + pickerScroll;
				int itemsOnPage = pickerLimit;
				if (layout == 11) {
					if (limit >= 10)
						limit = 10;
					drawFooter(1);
					drawAnchoredText(3, texts[62 + levelTens], 120, 12 + getFontHeight(5)
							+ ((6 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
				} else {
					if (limit >= 6)
						limit = 6;
					// In layout 10, entries with an index above levelGroupCount - 1 are drawn in font 4
					// instead of font 3.
					itemsOnPage = levelGroupCount - 1;
				}
				// y of the selection bar: the list top plus pickerRow rows, minus 2. With the
				// sizes above and the cursor on row 2, that is 67 + 32 - 2 = 97.
				final int blinkY = 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1 + pickerRow * (
						getFontHeight(3) + 2) - 1 - 1;
				getFontHeight(3);
				drawValueBar(blinkY);
				// Rows start at index pickerScroll, so the first visible entry always sits at the
				// list top whatever the scroll offset.
				for (int i = pickerScroll; i < limit; ++i) {
					String text;
					if (layout == 11)
						text = replacePlaceholder(texts[84], new StringBuffer().append(i + 1).toString(), 1);
					else
						text = texts[i + 62];
					if (i > itemsOnPage)
						drawAnchoredText(4, text, 120, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1
								+ (i - pickerScroll) * (getFontHeight(3) + 2), 17);
					else
						drawAnchoredText(3, text, 120, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1
								+ (i - pickerScroll) * (getFontHeight(3) + 2), 17);
				}
				boolean leftArrow = false;
				boolean rightArrow = false;
				// The up arrow shows when the list is scrolled. The down arrow shows while entries
				// remain below the visible rows, out of 10 for layout 11 or 6 for layout 10.
				if (pickerScroll > 0)
					leftArrow = true;
				if (layout == 11) {
					if (pickerScroll < 10 - availableSpace / (getFontHeight(3) + 2))
						rightArrow = true;
				} else if (pickerScroll + availableSpace / (getFontHeight(3) + 2) < 6)
					rightArrow = true;
				refreshIfActive(leftArrow, rightArrow);
				// drawSoftKeys gets 4 when the cursor entry is within itemsOnPage, and -1 otherwise.
				if (itemsOnPage >= pickerScroll + pickerRow)
					leftLabel = 4;
				rightLabel = 5;
				break;
			}
			case 12:
			case 13: {
				// Only layout 13 draws the cursor, the band under the header, the lane title and
				// the progress icon. Layout 12 gets these from drawHeader.
				if (layout != 12) {
					final int cursor = computeSwipeOffset(slideState);
					moveCursor(cursor + 7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1);
					drawFooter(1);
					drawAnchoredText(3, texts[24 + laneIndex], 120, 12 + getFontHeight(5)
							+ ((6 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
					drawProgressIcon(true, true, 12 + getFontHeight(5) + ((6 + getFontHeight(3) >> 1)
							- (getFontHeight(3) >> 1)) + (getFontHeight(3) >> 1) - 12, 7, cursor);
				}
				drawLines(textFont, textOriginX, textOriginY, scrollLine);
				boolean left = false;
				if (scrollLine > 0)
					left = true;
				boolean right = false;
				// Arrows show whenever another column exists to the left or the right of
				// scrollLine.
				if (scrollLine < scrollLineCount - 1)
					right = true;
				refreshIfActive(left, right);
				rightLabel = 5;
				break;
			}
			default:
				break;
		}
		drawSoftKeys(leftLabel, rightLabel);
	}

	/**
	 * Returns the y at which drawArrows places the bottom edge of the up arrow. It depends on the
	 * layout, and layout 12 uses the footerHeight set by drawDescription.
	 */
	private static int computeMenuHeight() {
		if (popupOpen)
			return 20;
		if (menuStack[menuStackTop] == 0 && !popupOpen)
			return 91;
		if (menuStack[menuStackTop] == 12)
			return 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1;
		if (menuStack[menuStackTop] == 13 || menuStack[menuStackTop] == 11 || menuStack[menuStackTop] == 10)
			return 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1;
		return 2 + getFontHeight(5) + 18 + 2;
	}

	private static void drawArrows(final boolean left, final boolean right) {
		int topArrowY = computeMenuHeight();
		// Centres the 18-pixel-high arrow frame inside the footer band, whose height is that of
		// font 3.
		int bottomArrowY = SCREEN_H - getFontHeight(3) + (getFontHeight(3) - 18) / 2;
		// In gameStarted both arrows sit 7 pixels inside the top and bottom of the content box.
		if (gameStarted) {
			topArrowY = contentY + 7 + 18;
			bottomArrowY = contentY + contentHeight - 7 - 18;
		}
		// Anchor 33 is HCENTER|BOTTOM and anchor 17 is HCENTER|TOP, so the arrows hang off the
		// given y values.
		if (left)
			drawFrame(3, 120, topArrowY, 33, 0);
		if (right)
			drawFrame(4, 120, bottomArrowY, 17, 0);
	}

	private static void drawValueBar(final int y) {
		boolean changed = false;
		// A change is detected when the focused entry differs from focusRow. For the list layouts
		// 10 and 11 the focused entry is scroll plus cursor, and for the others it is
		// menuItems[menuCursor].
		if (menuStack[menuStackTop] != 11 && menuStack[menuStackTop] != 10) {
			if (menuItems[menuCursor] != focusRow)
				changed = true;
		} else if (pickerScroll + pickerRow != focusRow)
			changed = true;
		if (changed) {
			if (menuStack[menuStackTop] == 10)
				barAmplitude = 240 - focusWidth;
			else
				barAmplitude = measureItemWidth(3) - focusWidth;
			if (focusWidth == -1)
				barAmplitude = 0;
			if (menuStack[menuStackTop] == 10)
				focusWidth = measureText(3, texts[62 + pickerScroll + pickerRow]);
			else
				focusWidth = measureItemWidth(3);
			// The animation amplitude used below is 10 pixels.
			barAmplitude = 10;
			if (menuStack[menuStackTop] != 11 && menuStack[menuStackTop] != 10)
				focusRow = menuItems[menuCursor];
			else
				focusRow = pickerScroll + pickerRow;
			// Starts a 400 ms width animation that ends at valueAnimEnd.
			valueAnimEnd = clockTime + 2 * 200;
		}
		boolean end = false;
		int barWidth = measureItemWidth(3);
		if (menuStack[menuStackTop] == 10)
			barWidth = measureText(3, texts[62 + pickerScroll + pickerRow]);
		// end switches to frames 10 to 12. That happens for entries at or past levelGroupCount in layout
		// 10, or, in layout 11, when isBeyondLimit accepts pickerRow.
		if (menuStack[menuStackTop] == 10 && pickerScroll + pickerRow >= levelGroupCount)
			end = true;
		if (menuStack[menuStackTop] == 11) {
			barWidth = measureText(3, replacePlaceholder(texts[84],
					new StringBuffer().append(pickerScroll + pickerRow + 1).toString(), 1));
			if (isBeyondLimit(pickerRow))
				end = true;
		}
		// Three phases change the bar width w, with amplitude a = 10. In the first 200 ms the
		// width grows from w - 10 to w + 5. In the next 100 ms it shrinks to w - 5, and in the
		// last 100 ms it returns to w. Outside the 400 ms window the width stays at w.
		if (valueAnimEnd - clockTime < 2 * 200 && valueAnimEnd - clockTime >= 0)
			if (clockTime < valueAnimEnd - 200)
				barWidth = barWidth + (barAmplitude >> 1) - ((valueAnimEnd - 200 - clockTime) * (
						barAmplitude + (barAmplitude >> 1))) / 200;
			else if (clockTime < valueAnimEnd - 200 + 100)
				barWidth = barWidth + (barAmplitude >> 1) + ((valueAnimEnd - 200 - clockTime) * barAmplitude) /
						100;
			else if (clockTime < valueAnimEnd)
				barWidth -= ((valueAnimEnd - clockTime) * (barAmplitude >> 1)) / 100;
		// Frame 9 or 12 is tiled every 4 pixels across the centred width. The caps use anchor 24
		// (RIGHT|TOP) on the right end, and anchor 20 (LEFT|TOP) for the outer pieces.
		for (int x = 120 - (barWidth >> 1); x < 120 + (barWidth >> 1); x += 4)
			if (!end)
				drawFrame(9, x, y, 20, 0);
			else
				drawFrame(12, x, y, 20, 0);
		if (!end) {
			drawFrame(9, 120 + (barWidth >> 1), y, 24, 0);
			drawFrame(8, 120 + (barWidth >> 1), y, 20, 0);
			drawFrame(7, 120 - (barWidth >> 1), y, 24, 0);
		} else {
			drawFrame(12, 120 + (barWidth >> 1), y, 24, 0);
			drawFrame(11, 120 + (barWidth >> 1), y, 20, 0);
			drawFrame(10, 120 - (barWidth >> 1), y, 24, 0);
		}
	}

	private static void drawHeader() {
		// The gradient background is drawn only when the menu is open, the mode is not 0 or 5, and
		// the layout is not 10 or 11. It stops at the top of the footer band.
		if (menuType != 0 && menuType != 5 && menuStack[menuStackTop] != 11 && menuStack[menuStackTop] != 10
				&& !popupOpen) {
			fillGradient(0, 0, SCREEN_W, SCREEN_H - getFontHeight(3), 1416637, 18788, 64);
			// In layout 12 the header also holds a separator line and a band of footerHeight.
			// Inside the band are icon 24 or 25, chosen by whether saveData[16 + laneIndex] is
			// positive, the lane text, the cursor and the progress icon.
			if (menuStack[menuStackTop] == 12) {
				graphics.setColor(0);
				graphics.fillRect(0, getFontHeight(5) + 5 - 1, SCREEN_W, 1);
				for (int x = 0; x < SCREEN_W; x += 6)
					drawFrame(1, x, getFontHeight(5) + 5, 20, 0);
				fillGradient(0, 6 + (getFontHeight(5) + 5), SCREEN_W, footerHeight, 15705381, 15498279, 32);
				graphics.setColor(0);
				graphics.fillRect(0, 6 + (getFontHeight(5) + 5) + footerHeight, SCREEN_W, 2);
				if (saveData[16 + laneIndex] > 0)
					drawFrame(24, 120, getFontHeight(5) + 5 + 6, 17, 0);
				else
					drawFrame(25, 120, getFontHeight(5) + 5 + 6, 17, 0);
				drawAnchoredText(3, texts[26 + laneIndex], 120, getFontHeight(5) + 5 + 6 + 40 + 5, 17);
				final int cursor = computeSwipeOffset(slideState);
				moveCursor(cursor + 7, 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1);
				drawProgressIcon(true, true, getFontHeight(5) + 5 + 6 + 40, 7, cursor);
			}
		} else
			drawFrame(2, 120, 0, 17, 0);
		// When the menu is closed, a panel is drawn over the content box after the header.
		if (popupOpen)
			drawPanel(contentX, contentY, contentWidth, contentHeight);
	}

	// Draws the bottom band; with type 1 it is drawn below the header instead.
	private static void drawFooter(final int type) {
		final int h = getFontHeight(3);
		// The band's height equals the height of font 3. Frame 1 is tiled every 6 pixels with
		// anchor 36 (LEFT|BOTTOM).
		int y = SCREEN_H - h;
		if (type == 1)
			y = 12 + getFontHeight(5) + 6;
		fillGradient(0, y, SCREEN_W, h, 15705381, 15498279, 16);
		for (int x = 0; x < SCREEN_W; x += 6)
			drawFrame(1, x, y, 36, 0);
		if (type == 1) {
			graphics.setColor(0);
			// Draws a 2-pixel black rule whose top is the band's bottom edge, 12 + h5 + 6 + h3.
			graphics.fillRect(0, 12 + getFontHeight(5) + (6 + getFontHeight(3)), SCREEN_W, 2);
		}
	}

	private static void updatePageCount() {
		// Ten entries per page. If saveData[3] is 23, there are 3 pages: pages 0 and 1 get
		// pickerLimit 10, so all their rows use the normal font. Page 2 gets s = 24 - 20 = 4, so
		// pickerLimit is 3.
		levelGroupCount = saveData[3] / 10 + 1;
		final int s = saveData[3] + 1 - levelTens * 10;
		if (levelTens < levelGroupCount - 1) {
			pickerLimit = 10;
			return;
		}
		pickerLimit = s - 1;
	}

	private static void drawDescription() {
		final StringBuffer desc = new StringBuffer();
		String message = "";
		// Wraps laneIndex into the range 0 to 18, so stepping past either end comes back round.
		if (laneIndex >= 19)
			laneIndex = 0;
		else if (laneIndex < 0)
			laneIndex = 18;
		targetLane = laneIndex;
		final byte achieved = saveData[16 + laneIndex];
		int labelIndex;
		// Lane ranges pick the message: 0 to 5, 6 to 11, 12 and 13, 14 and 15, 16 and 17, then 18.
		// Each range has a template for not achieved (labels 87 to 92) and for achieved (labels 93
		// to 98). Lane 8 falls in the second range and uses texts[64] and unlockThresholds[2].
		if ((labelIndex = 26 + laneIndex) >= 26 && labelIndex <= 31) {
			if (achieved == 0)
				message = replacePlaceholder(texts[87], new StringBuffer().append(texts[62 + laneIndex]).toString(),
						1);
			else
				message = replacePlaceholder(texts[93], new StringBuffer().append(texts[62 + laneIndex]).toString(),
						1);
		} else if (labelIndex >= 32 && labelIndex <= 37) {
			if (achieved == 0)
				message = replacePlaceholder(replacePlaceholder(texts[88],
						new StringBuffer().append(texts[62 + (laneIndex - 6)]).toString(), 1),
						new StringBuffer().append(formatGrouped(unlockThresholds[laneIndex - 6], texts[23])).toString(),
						2);
			else
				message = replacePlaceholder(replacePlaceholder(texts[94],
						new StringBuffer().append(formatGrouped(unlockThresholds[laneIndex - 6], texts[23])).toString(),
						1), new StringBuffer().append(texts[62 + (laneIndex - 6)]).toString(), 2);
		} else if (labelIndex >= 38 && labelIndex <= 39) {
			if (achieved == 0)
				message = replacePlaceholder(texts[89], new StringBuffer().append(unlockThresholds[laneIndex - 6])
						.toString(), 1);
			else
				message = replacePlaceholder(texts[95], new StringBuffer().append(unlockThresholds[laneIndex - 6])
						.toString(), 1);
		} else if (labelIndex >= 40 && labelIndex <= 41) {
			if (achieved == 0)
				message = replacePlaceholder(texts[90], new StringBuffer().append(unlockThresholds[laneIndex - 6])
						.toString(), 1);
			else
				message = replacePlaceholder(texts[96], new StringBuffer().append(unlockThresholds[laneIndex - 6])
						.toString(), 1);
		} else if (labelIndex >= 42 && labelIndex <= 43) {
			if (achieved == 0)
				message = replacePlaceholder(texts[91], new StringBuffer().append
						(formatGrouped(unlockThresholds[laneIndex - 6], texts[23])).toString(), 1);
			else
				message = replacePlaceholder(texts[97], new StringBuffer().append(
						formatGrouped(unlockThresholds[laneIndex - 6], texts[23])).toString(), 1);
		} else if (labelIndex == 44) {
			if (achieved == 0)
				message = texts[92];
			else
				message = texts[98];
		}
		desc.append(message);
		// footerHeight is set here and later read by drawHeader and computeMenuHeight. This must
		// therefore run before layout 12 is drawn.
		footerHeight = 5 + getFontHeight(3) + 40 + 5;
		final int contentH = 6 + footerHeight + 2 + 10 + getFontHeight(3) + 2;
		// The text box is 226 pixels wide, starting at x = 7. It fills the space between the
		// layout 12 header and the footer band.
		setupTextBox(3, desc.toString(), 7, contentH + 1 + 18, 226,
				SCREEN_H - (6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1) - 6 - getFontHeight(3) - 1,
				0, 0, 0, true);
		moveCursor(7, 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1);
		setScrollMode(-1, true);
	}

	private static void drawChannelList() {
		final StringBuffer desc = new StringBuffer();
		// Only two lanes exist here, so the index wraps between 0 and 1.
		if (laneIndex >= 2)
			laneIndex = 0;
		else if (laneIndex < 0)
			laneIndex = 1;
		targetLane = laneIndex;
		// Builds five ranked lines from rankingNames and rankingData, which are read after
		// loadRanking(laneIndex). Each line holds the rank starting at 1, the name and the value
		// formatted with texts[23].
		loadRanking(laneIndex);
		for (int i = 0; i < 5; i++) {
			desc.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(texts[82],
					new StringBuffer().append(i + 1).toString(), 1), rankingNames[i], 2),
					new StringBuffer().append(formatGrouped(rankingData[i], texts[23])).toString(), 3));
		}
		// The text box fills the space from the list top down to the footer band.
		setupTextBox(3, desc.toString(), 7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1, 226,
				SCREEN_H - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 1,
				0, 0, 0, true);
		moveCursor(7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1);
		setScrollMode(-1, true);
	}

	/*
	 * The in-game state machine and the per-frame updates that run() and updateGame call.
	 */

    /**
     * Enters an in-game state. The state is stored first, because openDialog and updateDialog
     * read currentScreen; dialog states open their text box, the others are driven by
     * updateStage. advanceStage is the other half: it picks the state after a finished one.
     */
    private static void setState(int state) {
        currentScreen = state;
        switch (state) {
            case 1:
                stateTimer = 0;
                return;
            case 2:
                // The next level is decoded now; its board and walls scroll in from below.
                int theme = ((levelNumber - 1) / 10 % 3 + 1) % 3;
                resetLevel();
                if (((levelNumber - 1) / 10 % 3 + 1) % 3 != theme) {
                    themeFade = 1000;
                }
                wallScrollY = 0;
                gridTop = SCREEN_H + 40 * (extraRows + 1);
                return;
            case 3:
                setMessage(texts[110]);
                openDialog(timeAttack ? texts[108] : replacePlaceholder(texts[84], "" + ((levelNumber - 1) % 10 + 1), 1));
                return;
            case 4:
            case 5:
            case 6:
            case 14:
                playSound(1);
                musicPlaying = true;
                if (state == 14) {
                    setMessage(texts[62 + (levelNumber - 1) / 10 % 6]);
                    openDialog(texts[109]);
                    return;
                }
                // falls through: the level intro is the info text of its mode
            case 10:
                if (timeAttack) {
                    setMessage(texts[108]);
                    openDialog(texts[112]);
                } else {
                    // the info key (10) adds the controls to the goal of the level
                    setMessage(replacePlaceholder(texts[84], "" + ((levelNumber - 1) % 10 + 1), 1));
                    openDialog(replacePlaceholder(texts[105 + gameMode], "" + levelQuota, 1) + (state == 10 ? "\n\n" + texts[74] : ""));
                }
                return;
            case 11:
                // after game over: retry the level, or end the game; a score that places in the
                // ranking of its mode asks for a name first, and the way back to the menu is the
                // one of quitting from the pause menu, which then shows that ranking
                if (!wallsScrolling) {
                    resetLevel();
                    setState(gameMode + 3);
                    return;
                }
                int mode = timeAttack ? 0 : 1;
                if (getRankingPosition(mode, totalScore) >= 0) {
                    addRanking(mode, showDialog(null, null, 0, 8), totalScore, levelNumber, 0, "");
                    pendingSelect = mode;
                }
                if (!timeAttack) {
                    clearSaveFlag();
                }
                saveAndQuit();
                return;
            case 12:
                setMessage(texts[116]);
                openDialog(texts[timeAttack ? 119 : 111]);
                return;
            case 13:
                // after the last level updateStage starts the ending, so the key that closed the
                // tally does not end it too
                if (levelNumber != 60) {
                    advanceStage(13);
                }
                return;
            case 19:
            case 20:
            case 21:
                stateTimer = 0;
                effectPiece = -1;
                if (state == 20) {
                    // the multiplier flies from the HUD into the score box
                    effectPiece = 37 + multiplier - 1;
                    effectX = multiplierX << 16;
                    effectY = multiplierY << 16;
                }
                return;
            case 22:
                effectPiece = 0;
                effectText = formatGrouped(levelScore, texts[23]);
                effectX = dialogBoxX + 14 << 16;
                effectY = scoreLineY << 16;
                return;
            case 23:
                flushPendingScore(true);
                finalScore = totalScore;
                setMessage(replacePlaceholder(texts[115], "" + ((levelNumber - 1) % 10 + 1), 1));
                openDialog(null);
                return;
            case 26:
                advanceStage(26);
                return;
            default:
                return;
        }
    }

    /**
     * Called by SoundListener at the end of a player's media: a sound that plays once no longer
     * keeps a lower-priority sound from interrupting it.
     */
    static void soundEnded(Player ended) {
        if (ended == player && soundLoops == 1) {
            soundPriority = 0;
        }
    }

    /**
     * Plays a one-shot sound cue of the game bank; equal cues may interrupt each other, a looping
     * music of higher priority is not cut.
     */
    private static void playSound(int id) {
        playSoundEffect(id, 100, 1);
    }

    /**
     * Confirm on the tally: pays out what is still counting and jumps to its last screen.
     */
    private static void confirmSelection() {
        flushPendingScore(true);
        finalScore = totalScore;
        if (currentScreen != 22) {
            setState(22);
        }
        effectPiece = -1;
    }

    /**
     * Brings a finishing level to its end before it is saved: the board is emptied but for the
     * walls and its points are paid, so loading the save moves on to the next level.
     */
    private static void finishLevel() {
        for (int i = 0; i < BOARD_CELLS; i++) {
            if (cellValues[i] != 100) {
                cellValues[i] = 0;
            }
        }
        flushPendingScore(true);
    }

    /**
     * Level-end unlocks: finishing the last level of a group, the score of the level against the
     * group's threshold, and the last level of the game. Returns the banners still to show.
     */
    private static int collectRewards() {
        int group = (levelNumber - 1) / 10 % 6;
        if (levelNumber % 10 == 0) {
            tryUnlock(16 + group, 0);
        }
        tryUnlock(22 + group, levelScore);
        if (levelNumber == 60) {
            tryUnlock(34, 0);
        }
        return unlockCount;
    }

    /**
     * Score pop-ups live in scorePopups as slices of 20: life in ms, x, y in 16.16 (which run()
     * raises), points and kind.
     */
    private static void spawnEntity(int x, int y, int points, int kind) {
        if (scorePopupCount >= 20) {
            return;
        }
        int i = scorePopupCount++;
        scorePopups[i] = 1000;
        scorePopups[i + 20] = x;
        scorePopups[i + 40] = y << 16;
        scorePopups[i + 60] = points;
        scorePopups[i + 80] = kind;
    }

    private static void removeScorePopup(int index) {
        --scorePopupCount;
        for (int k = 0; k < 100; k += 20) {
            scorePopups[index + k] = scorePopups[scorePopupCount + k];
        }
    }

    private static void drawScorePopups() {
        for (int i = 0; i < scorePopupCount; i++) {
            drawAnchoredText(4, formatGrouped(scorePopups[i + 60], texts[23]), scorePopups[i + 20], scorePopups[i + 40] >> 16, 33);
        }
    }

    /**
     * Starts the bonus piece value flying from where it was earned to its queue slot; the slot's
     * bonus is taken, so run() does not start it again.
     */
    private static void startBonusFlight(int fromX, int fromY, int toX, int toY, int value) {
        bonusQueue[bonusSlot * 3] = -1;
        effectPiece = value;
        effectX = fromX << 16;
        effectY = fromY << 16;
        effectSpeedX = (toX - fromX << 16) / 500;
        effectSpeedY = (toY - fromY << 16) / 500;
        stateTimer = 0;
    }

    /**
     * Moves the flying bonus piece (screen 25); after 500 ms it takes its queue slot and play
     * goes on.
     */
    private static void updateBonusFlight() {
        if (currentScreen != 25 || effectPiece == -1) {
            return;
        }
        int step = frameDelta;
        if (stateTimer + step > 500) {
            step = 500 - stateTimer;
        }
        stateTimer += step;
        effectX += effectSpeedX * step;
        effectY += effectSpeedY * step;
        if (stateTimer >= 500) {
            pieceQueue[3 + bonusSlot] = effectPiece;
            effectPiece = -1;
            currentScreen = 0;
            bonusPending = bonusQueue[0] > 0 || bonusQueue[3] > 0 || bonusQueue[6] > 0;
        }
    }

    /**
     * Blends the board colour towards the new theme's while themeFade counts down.
     */
    private static void updateStageFade() {
        int from = primaryColor;
        updateThemeColors();
        if ((themeFade -= frameDelta) <= 0) {
            themeFade = 0;
            return;
        }
        int to = primaryColor;
        primaryColor = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = from >> shift & 255;
            primaryColor |= a + ((to >> shift & 255) - a) * frameDelta / (themeFade + frameDelta) << shift;
        }
    }

    /**
     * Play-state timers: the chain flash, the fever and its slots, the combo display, the gauge
     * once the particles reach it, and the chain unlocks. A gauge level (mode 0) is complete when
     * its quota is cleared.
     */
    private static void updateTimers() {
        if (chainFlashTimer > 0 && (chainFlashTimer -= frameDelta) < 0) {
            chainFlashTimer = 0;
        }
        if (feverActive) {
            feverTimer += frameDelta;
            // each fever slot lasts 2 s
            if (feverTimer >= 2000) {
                feverTimer = 0;
                if (--feverLevel <= 0) {
                    feverLevel = 0;
                    feverActive = false;
                }
            }
        }
        if (comboTimer > 0 && (comboTimer -= frameDelta) < 0) {
            comboTimer = 0;
        }
        if (gaugeHitTime != 0 && gameTime >= gaugeHitTime) {
            int target = blocksLeft * 87 / levelQuota;
            if (gaugeValue > target) {
                --gaugeValue;
            } else {
                gaugeValue = target;
                gaugeHitTime = 0;
            }
        }
        if (chainCount > 0) {
            tryUnlock(28, chainCount);
            tryUnlock(29, chainCount);
        }
        if (gameMode == 0 && !timeAttack && blocksLeft == 0 && levelClearState == 0 && currentScreen == 0) {
            levelClearState = 1;
            fallingCell = -1;
        }
    }

    /**
     * Drives the states that are not dialogs: the pause before a transition (1), the walls and
     * the new board scrolling in (2), the tally (19 to 22), the score box once the level-end
     * banners are shown, and the ending text (13 at level 60).
     */
    private static void updateStage() {
        // the bonus flight of screen 25 keeps its own time in updateBonusFlight
        if (currentScreen != 25) {
            stateTimer += frameDelta;
        }
        switch (currentScreen) {
            case 0:
                if (levelClearState == 2 && unlockCount == 0) {
                    setState(23);
                }
                return;
            case 1:
                if (stateTimer > 500) {
                    advanceStage(1);
                }
                return;
            case 2:
                int distance = SCREEN_H + 40 * (extraRows + 1);
                wallScrollY -= frameDelta * 245;
                themeCaptionY -= frameDelta * 245 << 4;
                gridTop = distance + (wallScrollY >> 10);
                if (gridTop <= 0) {
                    wallScrollY = 0;
                    advanceStage(2);
                }
                return;
            case 13:
                if (endingPhase == 0) {
                    showIntro(false);
                    stateTimer = 0;
                } else if (endingPhase == 3) {
                    endingScrollY -= frameDelta * 64;
                    if ((endingScrollY >> 11) + laidOutHeight < 0) {
                        endingPhase = 4;
                    }
                } else if (endingPhase == 4 && stateTimer > 250) {
                    stateTimer = 0;
                    if (++endingFadeStep > 5) {
                        endingPhase = 0;
                        wallsScrolling = true;
                        setState(11);
                    }
                }
                return;
            case 19:
            case 20:
                if (effectPiece > 0) {
                    effectX = lerp(multiplierX, dialogBoxX + dialogBoxWidth / 2, Math.min(stateTimer, 500), 500) << 16;
                    effectY = lerp(multiplierY, scoreLineY, Math.min(stateTimer, 500), 500) << 16;
                }
                if (stateTimer > 600) {
                    setState(currentScreen + 1);
                }
                return;
            case 21:
                if (stateTimer > 600) {
                    advanceStage(21);
                }
                return;
            case 22:
                if (effectPiece == 0) {
                    effectY -= frameDelta << 14;
                    if (stateTimer > 1000) {
                        effectPiece = -1;
                        finalScore = totalScore;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * The unlock banner rises for 500 ms, stays, and sinks in its last 500 ms; bannerTimer ends at
     * exactly 0.
     */
    private static void updateBanner() {
        if ((bannerTimer -= frameDelta) < 0) {
            bannerTimer = 0;
        }
        int shown = 3000 - bannerTimer;
        int y = 200;
        bannerPhase = 1;
        if (shown < 500) {
            bannerPhase = 0;
            y = lerp(SCREEN_H, 200, shown, 500);
        } else if (bannerTimer < 500) {
            bannerPhase = 2;
            y = lerp(200, SCREEN_H, 500 - bannerTimer, 500);
        }
        bannerPos = y << 11;
    }

    /**
     * Makes a cell of a stepped side wall into wall, with every cell between it and its edge.
     * Callers give the left-hand cell; side 1 mirrors it to the right edge (column c to 16 - c,
     * which keeps the row's cell pattern).
     */
    private static void markEdgeCell(int cell, int side) {
        if (cell < 0) {
            return;
        }
        int row = cell & ~15;
        for (int col = cell & 15; col >= 0; col -= 2) {
            int target = side < 0 ? col : 16 - col;
            if (target < 16) {
                cellValues[row + target] = 100;
            }
        }
    }

    /**
     * A level's pieces appear in rows 0 to 2, so anything a record puts there is removed.
     */
    private static void clearTopRows() {
        for (int i = 0; i < 48; i++) {
            if (cellValues[i] != 100) {
                cellValues[i] = 0;
            }
        }
    }
}
