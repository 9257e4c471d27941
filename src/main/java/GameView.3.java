/*
 * Drives a single-canvas game: run() is the game thread and paint() draws whatever state that
 * thread has left in the static fields. At start, run() reads fixed-size tables from resource "i"
 * and normalizes the 37-byte "ropt" option record. It then loops. Each pass advances the frame
 * timer and input, then either steps the in-game simulation or the menu screen. It then requests a
 * repaint and yields until paint sets s_frameDone. paint picks one of four layouts: a loading box,
 * a modal text-entry prompt, the menu screen, or the layered playfield. Clearing s_gameThread
 * stops the loop at its next check.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static, so every method works on shared fields. s_canvas is the instance that run()
 * and syncFrame() ask to repaint, while paint() stores its Graphics in s_graphics for the draw
 * helpers.
 */
public final class GameView extends GameCanvas implements Runnable {
    private static int[] s_colors;
    private static int s_bufferOffset;
    private static int s_bufferLength;
    private static byte[] s_pltChunkName = "PLTE".getBytes();
    private static byte[] s_pngEndTag = "IEND".getBytes();
    private static byte[] s_pngDataTag = "IDAT".getBytes();
    /**
     * Fixed 4096-byte scratch buffer, allocated once when the class loads.
     */
    private static byte[] s_inflateBuffer = new byte[4096];
    private static byte[] s_imageBuffer = new byte[78674];
    private static int s_bufferPos;
    private static byte[] s_dataBuffer = new byte[78674];
    private static int s_cursorX3 = 0;
    private static int s_cursorY3 = 0;
    private static int s_pauseState = 0;
    private static int s_difficulty2 = 1;
    private static int s_currentSoundId;
    private static byte[][] s_resourceBlocks;
    /**
     * One listener object shared by every player this class creates, created when the class loads.
     */
    private static PlayerListener s_playerListener = new PlayerEventListener();
    private static VolumeControl s_volumeControl;
    /**
     * In MIDP Font terms, 64, 1 and 8 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL; the
     * loading box takes its height from this font.
     */
    private static Font s_boldFont = Font.getFont(64, 1, 8);
    private static int s_activeMode;
    /**
     * Reset to -1 at the start of every paint call, before the early return, so no key from an
     * earlier Graphics survives into a new paint.
     */
    private static int s_cachedFontKey = -1;
    private static Graphics s_cachedGraphics = null;
    private static int s_levelIndex;
    private static int s_scoreValue;
    private static int s_lifeCount;
    private static int s_elapsedTime2;
    private static int s_currentTime;
    private static int s_bonusValue;
    private static int s_frameDelta;
    private static boolean s_dirty2;
    private static int s_hitCount;
    private static int s_animStep;
    private static int s_baseTime;
    private static int[] s_fadeColors = new int[4];
    private static byte[] s_saveData;
    private static byte[] s_glyphAdvances;
    private static short[] s_flagData;
    private static int[] s_fontMetrics;
    private static boolean s_loadFailed;
    private static boolean s_flashing;
    private static byte s_currentMenu;
    private static boolean s_blinkOn;
    private static int s_level;
    private static DataInputStream s_dataStream;
    /**
     * 149 text slots indexed directly by the draw code, e.g. 18 for the loading text, 135, 136 and
     * 148 for prompts, and 26 plus s_weaponType for the banner caption.
     */
    private static String[] labels = new String[149];
    private static int s_keyEventCount = 0;
    private static boolean s_paused3;
    private static Graphics s_graphics;
    private static boolean s_needsRepaint = false;
    /**
     * Set true at the end of paint and once at thread start; run() and syncFrame() spin with
     * Thread.yield until it reads true.
     */
    private static boolean s_frameDone;
    private static boolean s_fastMode;
    private static boolean s_gameRunning;
    private static boolean s_pauseRequested2;
    public static boolean s_busy2;
    private static boolean s_needsRepaint2;
    private static AppMidlet midlet;
    /**
     * The loop in run() returns as soon as this reads null at any of its checks; stopGame() clears
     * it.
     */
    public static Thread s_gameThread;
    private static GameView s_canvas;
    /**
     * Compared in truncated int milliseconds: once it is more than 10000 ms old and the menu is
     * idle, run() blocks on lock.
     */
    private static int s_lastKeyTimeMs;
    /**
     * Monitor that run() waits on for up to 10 s while the menu is idle.
     */
    private static Object lock = new Object();
    private static boolean s_menuShown;
    private static boolean s_firstRun;
    private static boolean s_menuClosed;
    private static boolean s_keyHeld;
    private static boolean s_initialized;
    private static String s_pendingText;
    private static int s_entryCount;
    private static int s_currentMode;
    private static int s_labelIndex;
    private static int s_firstVisibleItem;
    private static int s_lastMode;
    private static int s_lastItem;
    private static int s_lastSelection;
    private static int hoverRow;
    private static int s_boardId;
    private static int s_lastRowOffset;
    private static int s_menuCount;
    private static int s_comboCount;
    private static int s_laneOffset;
    private static int s_bonusDelay;
    private static int s_animFrame;
    private static int breakCount;
    private static int s_fadeTimer;
    private static int s_cursorX;
    private static int s_cursorY;
    private static int s_blinkTimer;
    private static int s_dialogY;
    private static int s_dialogWidth;
    private static int s_boxY;
    private static int s_boxWidth;
    private static int s_boxHeight;
    private static String s_pendingMessage;
    private static boolean s_closeOnKey;
    private static int s_dialogX;
    private static int s_dialogY2;
    private static int s_dialogW;
    private static int s_dialogH;
    private static int s_dialogAlpha;
    private static int s_dialogScale;
    private static int s_contentX;
    private static int s_contentY;
    private static int s_contentWidth;
    private static int s_contentHeight;
    private static int s_adjustStart;
    private static int s_adjustStep;
    private static String s_menuLabel;
    private static int s_menuAnim;
    private static boolean s_modalActive;
    private static boolean s_paused;
    private static boolean s_backRequested;
    private static boolean s_needsInit;
    private static int s_bonusScore;
    private static int s_bossIndex;
    private static int s_bossState;
    /**
     * Read in triples at indices 0, 3 and 6: the first value triggers an effect when positive and
     * also gives s_bossState, the next two are passed to resetEffect.
     */
    private static int[] s_columnTops;
    private static int s_columnIndex;
    private static int s_scoreDelta;
    private static int s_weaponLevel;
    private static int s_weaponFrame;
    private static int s_weaponType;
    private static int s_weaponPos;
    /**
     * Entries 0 to s_bulletCount-1 are countdown timers in ms; the entry 40 slots higher is
     * decreased by 2048 per elapsed ms while the timer runs.
     */
    private static int[] s_bulletTimers;
    private static int s_bulletCount;
    private static String s_dialogText;
    private static int s_effectFlag;
    private static int s_effectX;
    private static int s_effectY;
    private static int s_alarmTimer;
    private static boolean s_rightToLeft;
    private static int s_energy;
    private static int s_pendingRewards;
    private static int s_bonusCollected;
    private static int s_frameCounter;
    /**
     * 240 cells, 16 per row: index >> 4 is the row, and each row is 20 px high in the falling step
     * of run().
     */
    private static int[] s_cellValues;
    private static int[] s_cellFlags;
    private static int[] s_cellOffsetsY;
    /**
     * 19 flags scanned in order; the first true one picks the caption and type for the next weapon
     * banner and is then cleared.
     */
    private static boolean[] s_unlockedFlags;
    private static int[] s_channelLimits;
    private static int s_dropTimer;
    private static int s_itemLimit;
    private static int s_difficulty;
    private static int s_currentScreen;
    private static int s_coinTimer;
    private static int s_bonusAccum;
    private static int s_bonusLevel2;
    private static boolean s_confirmPending;
    private static int s_cutsceneTime;
    private static int s_cutsceneStep;
    private static int s_columns;
    private static int s_lastFrame;
    private static boolean s_exitRequested;
    private static int s_savedX;
    private static int s_stateTimer;
    private static boolean s_bossSpawned;
    private static int s_beatTimer;
    private static boolean s_beatOn;
    private static int s_ammoTimer;
    private static byte s_blinkState;
    private static int s_cursorCol;
    private static int s_backColor;
    private static int s_gridTop;
    private static int s_bannerX;
    private static int s_bannerY;
    private static int s_bossPhase;
    private static int s_bossDrift;
    private static int s_bossFrame;
    private static int s_cursorX2;
    private static int s_cursorY2;
    private static int s_hintX;
    private static int s_hintY;
    private static int s_hintTimer;
    private static int s_animStep2;
    private static boolean s_busy;
    private static boolean s_flagW;
    private static boolean s_flagX;
    private static boolean s_overlay;
    private static int s_lastBase;
    private static boolean s_flagZ;

    /**
     * Draws nothing unless s_needsRepaint is set, and clears it. Otherwise it draws exactly one
     * layout, chosen in priority order: loading overlay (s_pauseRequested2), modal prompt
     * (s_modalActive), menu screen (game not running), or the playfield. Helpers draw in call
     * order, so later calls appear on top. An early return leaves s_frameDone untouched.
     */
    public final void paint(final Graphics gc) {
        s_cachedFontKey = -1;
        if (!s_needsRepaint) return;
        s_needsRepaint = false;
        s_graphics = gc;

        // s_pauseRequested2 is raised only while syncFrame() waits, so this overlay replaces
        // normal drawing for that frame.
        if (s_pauseRequested2) {
            // Загрузка
            if (s_blinkOn) {
                // Dot count cycles 1, 2, 3: s_level 0 gives 1 dot, 1 gives 2, 2 gives 3, 3 gives 1
                // again, with s_level advancing once per overlay frame.
                String dots = labels[18];
                for (int i = 0; i < 1 + s_level % 3; ++i) dots += '.';
                ++s_level;

                // Measured with all three dots so the box keeps one size while the dots animate; a
                // quarter is then added as margin, e.g. 100 px becomes 125.
                int width = measureText(0, labels[18] + "...");
                width += width >> 2;
                int height = s_boldFont.getHeight();
                // The box is two font heights tall and its top is 160 - 1.5 h. With h = 16 that is
                // 136, so the box spans 136 to 168 and the text, bottom-anchored at y 160, sits in
                // its upper part.
                int posY = 320 >> 1;
                posY -= height >> 1;
                posY -= height;

                // A black copy offset 1 px left and 2 px down is filled first, so the filled box
                // and its outline leave a shadow edge visible.
                s_graphics.setColor(0);
                s_graphics.fillRect(120 - (width >> 1) - 1, posY + 2, width, height << 1);

                s_graphics.setColor(1010612);
                s_graphics.fillRect(120 - (width >> 1), posY, width, height << 1);

                s_graphics.setColor(16757760);
                s_graphics.drawRect(120 - (width >> 1), posY, width, height << 1);

                // Left-anchored at the start of the full three-dot width, so the text starts at
                // the same x while dots are added; anchor 36 matches Graphics LEFT|BOTTOM.
                drawAnchoredText(0, dots, 120 - (measureText(0, labels[18] + "...") >> 1), 320 >> 1, 36);
                // The next paint in this branch falls through to drawLoading instead of the dotted
                // box.
                s_blinkOn = false;
            } else {
                drawLoading();
            }
        } else if (s_modalActive) {
            // Default line spacing is 40 px, and the three lines take 80 px plus one font height.
            // Shift binds looser than minus, so offsetY is (320 - fh - popupHeight) / 2, e.g. fh
            // 16 gives (320 - 16 - 96) >> 1 = 104.
            int nextY = 40;
            int popupHeight = 80 + getFontHeight(3);
            int offsetY = 320 - getFontHeight(3) - popupHeight >> 1;
            // For fonts taller than 40 px, or when the block would not fit, spacing becomes one
            // font height. With fh 48 the block is 144 px and offsetY becomes (320 - 48 - 144) >>
            // 1 = 64.
            if (getFontHeight(3) > 40 || 320 - getFontHeight(3) < popupHeight) {
                nextY = getFontHeight(3);
                int i2 = nextY * 2 + getFontHeight(3);
                offsetY = 320 - getFontHeight(3) - i2 >> 1;
            }

            drawHeader();

            // Each line is centered on x 120; 17 matches Graphics TOP|HCENTER.
            drawAnchoredText(3, labels[135], 240 >> 1, offsetY, 17);
            offsetY += nextY;
            drawAnchoredText(3, labels[136], 240 >> 1, offsetY, 17);
            offsetY += nextY;
            drawAnchoredText(3, s_menuLabel, 240 >> 1, offsetY, 17);
            if (s_dirty2) {
                // The underscore is left-anchored (20, TOP|LEFT) at the right edge of the centered
                // entry text, i.e. 120 plus half its width.
                drawAnchoredText(3, "_", (240 >> 1) + (measureText(3, s_menuLabel) >> 1), offsetY, 20);
            }
            drawTitles(s_menuAnim, 102);
        } else if (!s_gameRunning) {
            drawCurrentScreen();
        } else {
            // Theme colours are refreshed only while s_cursorCol is 0; when it is positive,
            // updateStageFade runs in the game loop instead.
            if (s_cursorCol == 0) setThemeColors();

            s_graphics.setColor(s_backColor);
            // Clears only the 192 px column from x 24 to 216; the side strips are left to the
            // drawing below.
            s_graphics.fillRect(24, 0, 192, 320);

            drawItems();

            drawTileRows();

            drawCells();

            drawEntities();

            // Shift binds looser than minus is not involved here: the corner frames are skipped
            // only when s_frameCounter is 60 and the screen is 18–23 or 27 or s_blinkState is
            // positive. Otherwise frames 22 and 23 are drawn in the bottom-left and bottom-right
            // corners, subject to the screen checks below.
            if (s_frameCounter != 60 || (s_currentScreen < 18 || s_currentScreen > 23) && s_currentScreen != 27 && s_blinkState <= 0) {
                if (!s_busy && !s_confirmPending && 15 != s_currentScreen) {
                    drawFrame(22, 2, 318, 36, 0);
                }

                if (15 != s_currentScreen && 12 != s_currentScreen) {
                    drawFrame(23, 238, 318, 40, 0);
                }
            }

            drawNextPieces();

            if (!s_confirmPending) drawTopBar();

            drawStatusBar();

            if (s_overlay) {
                drawDialogContents();
            }

            // Screens 19 to 22 show a moving effect whose position s_effectX/s_effectY keep in
            // 16.16 fixed point, hence the >> 16 to get pixels.
            if (s_currentScreen == 19 || s_currentScreen == 20 || s_currentScreen == 21 || s_currentScreen == 22) {
                if (s_effectFlag == 0 && s_currentScreen == 22) {
                    drawAnchoredText(6, s_dialogText, s_effectX >> 16, s_effectY >> 16, 20);
                }

                if (s_effectFlag > 0) {
                    if (s_currentScreen == 20) {
                        drawFrame(s_effectFlag, s_effectX >> 16, s_effectY >> 16, 36, 0);
                        // The second frame sits 11 px left of the effect point (-14 - -3) and is
                        // raised by half the font-6 height less 6 px.
                        drawFrame(45, (s_effectX >> 16) - 14 - -3, (s_effectY >> 16) - getFontHeight(6) / 2 + 6, 36, 0);
                    } else {
                        drawFrame(s_effectFlag, s_effectX >> 16, s_effectY >> 16, 20, 0);
                    }
                }
            }

            drawStatusIcons();

            drawParticles();

            // While s_scoreDelta is positive, a caption and frame s_weaponFrame are drawn at y
            // s_weaponPos >> 11: the caption above that line, bottom-anchored, and the frame below
            // it. The start value 655360 gives y 320, the bottom edge.
            if (s_scoreDelta > 0) {
                if (s_scoreDelta > 0) {
                    drawAnchoredText(3, labels[26 + s_weaponType], 240 >> 1, s_weaponPos >> 11, 33);
                    drawFrame(s_weaponFrame, 240 >> 1, s_weaponPos >> 11, 17, 0);
                }
            }

            // Drawn only on a frame where the value ((n - 1) / 10 % 3 + 1) % 3 changes, i.e. once
            // every 10 frames. n 11 gives 2 against 1 for n - 2 = 9, so it is drawn; n 12 gives 2
            // and 2, so it is not.
            if (s_currentScreen == 2 && ((s_frameCounter - 1) / 10 % 3 + 1) % 3 != ((s_frameCounter - 2) / 10 % 3 + 1) % 3) {
                drawAnchoredText(5, labels[132], 240 >> 1, s_beatTimer >> 14, 33);
            }

            if (s_currentScreen == 25 && s_effectFlag != -1) {
                drawIcon(s_effectFlag, s_effectX >> 16, s_effectY >> 16);
            }

            // From phase 3 on, lines are drawn at y s_bossDrift >> 11 except in phase 4; once
            // s_bossFrame passes 3, the whole 240×320 screen is blacked out over everything drawn
            // so far.
            if (s_bossPhase >= 3) {
                if (s_bossPhase != 4) {
                    drawLines(3, 0, s_bossDrift >> 11, s_animStep2);
                }

                if (s_bossFrame > 3) {
                    s_graphics.setColor(0);
                    s_graphics.fillRect(0, 0, 240, 320);
                }
            }

            // s_cursorX2 is the y coordinate the game loop interpolates from 320 up to minus one
            // font height over 3000 ms, so label 148 scrolls up off the screen.
            if (s_cursorY2 > -1) {
                drawAnchoredText(3, labels[148], 240 >> 1, s_cursorX2, 17);
            }

            drawTitles(-1, -1);

            // Dialog contents are drawn early, under the effects, when s_overlay is set, and last,
            // over everything, when it is not; never both.
            if (!s_overlay) drawDialogContents();
        }

        // Releases whichever thread is yielding on s_frameDone for this frame.
        s_frameDone = true;
    }

    /**
     * Forces one loading-overlay paint: it returns at once if a frame is still in progress.
     * Otherwise it raises s_pauseRequested2 so paint takes the overlay branch, requests a repaint,
     * yields until s_frameDone reads true, then lowers the flag so later paints return to their
     * normal branch.
     */
    private static void syncFrame() {
        if (!s_frameDone) return;
        s_needsRepaint2 = false;
        s_pauseRequested2 = true;
        s_canvas.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!s_frameDone);

        s_pauseRequested2 = false;
    }

    /**
     * Returns true whenever platformRequest does not throw and false if it does. When
     * platformRequest returns true, meaning in MIDP that the suite must exit before the request is
     * served, the app is shut down through destroyMidlet first.
     */
    private static boolean launchUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }
    
    /**
     * Body of the game thread. The load order below matters, because each read continues from the
     * same stream position. After setup, every pass does the following in order: frame timer, key
     * events, one state update, then a repaint handshake with paint. A null s_gameThread is
     * checked after every step that can take time, so stopGame ends the thread within one pass.
     */
    public final void run() {
        // The block below runs only while s_loadFailed is still false after the resource reads;
        // within that block the flag is set true once the string group is loaded.
        s_loadFailed = false;
        s_boardId = -1;
        s_frameDone = true;
        s_lastRowOffset = 0;

        // Resource "i" is read as 3110 bytes, then 3089 shorts, then 223 ints, back to back. An
        // IOException is swallowed, so arrays already allocated stay partly filled.
        try {
            openResource("i", 0L);
            s_glyphAdvances = new byte[3110];
            readResourceBytes(0, 3110, s_glyphAdvances);
            s_flagData = new short[3089];
            for (int i = 0; i < 3089; ++i) {
                s_flagData[i] = s_dataStream.readShort();
            }

            s_fontMetrics = new int[223];
            for (int i = 0; i < 223; ++i) {
                s_fontMetrics[i] = s_dataStream.readInt();
            }

            closeResource();
        } catch (IOException ignored) {
        }

        if (!s_loadFailed) {
            // Millisecond clock truncated to int, like every other time value this class keeps.
            s_baseTime = (int) System.currentTimeMillis();
            s_currentTime = 0;
            s_hitCount = 0;
            s_animStep = 0;

            resetFrameTimer();

            // The record is used only if it exists and has exactly 37 bytes. Any other case gets a
            // fresh zero-filled 37-byte array with byte 0 set to 1.
            s_saveData = loadRecord("ropt");
            if (s_saveData == null || s_saveData.length != 37) {
                s_saveData = new byte[37];
                
                for (int i = 0; i < 37; ++i) {
                    s_saveData[i] = 0;
                }
                
                s_saveData[0] = 1;
                s_saveData[1] = 0;
            }

            // Byte 1 is read into s_currentMenu and then cleared in memory, so its value is
            // consumed once per launch; a record holding 3 gives s_currentMenu 3 and leaves byte 1
            // at 0. Byte 0 is cleared first either way.
            s_saveData[0] = 0;

            s_currentMenu = s_saveData[1];

            s_saveData[1] = 0;

            s_firstRun = true;
            s_lastMode = -1;
            s_keyHeld = false;
            s_initialized = false;
            s_labelIndex = -1;
            s_lastItem = -1;
            s_lastSelection = -1;
            s_menuClosed = false;
            s_lastBase = s_currentTime;

            s_energy = 0;
            s_pendingRewards = 0;
            s_frameCounter = 0;
            s_bonusCollected = 0;
            s_currentScreen = 0;
            s_savedX = 0;
            s_coinTimer = 0;
            s_exitRequested = false;
            s_difficulty = 1;
            s_columns = 0;
            s_stateTimer = 0;
            s_lastFrame = -1;
            s_bonusLevel2 = 0;
            s_beatOn = false;
            s_bonusScore = 0;
            s_busy = false;
            s_flagX = false;
            s_flagW = true;
            s_needsInit = false;
            s_flagZ = false;

            // Strings of group 0 are loaded before sprites of group 0; s_loadFailed and s_flashing
            // are set between and after these two calls.
            loadStringGroup(0);
            s_loadFailed = true;

            loadSpriteGroup(0);
            s_flashing = true;
        }

        // Runs whether or not the block above did: the thread starts on the menu screen with no
        // game, no modal prompt, no overlay and not busy, and key states are cleared after
        // initScreen.
        s_fastMode = false;
        s_gameRunning = false;
        s_pauseRequested2 = false;
        s_needsRepaint2 = false;
        s_modalActive = false;
        s_blinkOn = false;
        s_busy2 = false;

        initScreen();
        clearKeyStates();
        
        // Each normal pass ends with continue gameLoop, which goes back to the top of the outer
        // loop: the thread check runs again and s_menuShown is cleared, so something in the pass
        // must set it again for the idle wait to apply.
        gameLoop:
        do {
            if (s_gameThread == null) return;
            s_menuShown = false;
            do {
                // s_busy2 is public. While it is set the thread only sleeps 100 ms per pass, with
                // no updates, painting or idle wait.
                if (s_busy2) {
                    try {
                        Thread.sleep(100L);
                    } catch (final Exception ignored) {
                    }
                    if (s_gameThread == null) return;
                } else {
                    // The timer is advanced before keys and updates, so s_frameDelta gives the ms
                    // elapsed for this pass to everything below.
                    updateFrameTimer();
                    processKeyEvents();
                    if (s_gameThread == null) return;

                    // A modal prompt suspends all game and menu updates; the pass only repaints.
                    if (s_modalActive) {
                        s_needsRepaint2 = true;
                    } else {
                        if (s_gameRunning) {
                            boolean rendered; // render flag
                            int rowY, bonusRowY, rowCycle, columnBase;

                            // A paused game is not updated: rendered stays false and the block
                            // below returns to the menu screen.
                            if (s_paused) rendered = false;
                            else {
                                // One-shot request: it sets s_bossSpawned, stops music and clears
                                // itself in the same pass.
                                if (s_backRequested) {
                                    s_bossSpawned = true;
                                    stopMusic();
                                    s_backRequested = false;
                                }

                                int particle;
                                // s_hintTimer is -1 when idle, otherwise ms since start. Up to 512
                                // ms, s_hintX moves between s_bannerX and 240 and s_hintY between
                                // 0 and s_bannerY through lerp. Past 512 ms it goes idle and
                                // bursts 14 particles at 14 px right of and 15 px above the
                                // banner.
                                if (s_hintTimer > -1) {
                                    s_hintTimer += s_frameDelta;
                                    if (s_hintTimer > 512) {
                                        s_hintTimer = -1;
                                        for (particle = 0; particle < 6; ++particle) {
                                            spawnParticle(s_bannerX + 14, s_bannerY - 15, nextRandom() % 4 - 4 << 11, nextRandom() % 4 - 2 << 11, 0, 4000, 600 + (nextRandom() & 511));
                                        }

                                        for (particle = 0; particle < 8; ++particle) {
                                            spawnParticle(s_bannerX + 14, s_bannerY - 15, nextRandom() % 5 - 3 << 11, nextRandom() % 5 - 5 << 11, 0, 4000, 600 + (nextRandom() & 511));
                                        }
                                    } else {
                                        s_hintX = lerp(s_bannerX, 240, s_hintTimer, 512);
                                        s_hintY = lerp(0, s_bannerY, s_hintTimer, 512);
                                    }
                                }

                                // Only when no effect is active (s_effectFlag -1), no clear-out is
                                // running and the screen is not 28. The first triple with a
                                // positive head starts screen 25 and an effect: x is 108, 96 or
                                // 120 for triples 0, 1 and 2, and y is 0 or 20. The break stops
                                // the scan after one effect even though yOffset has been reused as
                                // a position.
                                if (s_currentScreen != 28 && s_columnIndex > 0 && s_effectFlag == -1 && s_blinkState == 0) {
                                    particle = 0;

                                    int yOffset;
                                    for (yOffset = 0; yOffset < 9; yOffset += 3) {
                                        if (s_columnTops[yOffset] > 0) {
                                            s_bossIndex = yOffset / 3;
                                            s_bossState = s_columnTops[yOffset] - 33;
                                            rowCycle = yOffset;
                                            columnBase = 108;
                                            yOffset = particle;
                                            if (rowCycle / 3 == 1) {
                                                columnBase -= 12;
                                                yOffset += 20;
                                            } else if (rowCycle / 3 == 2) {
                                                columnBase += 12;
                                                yOffset += 20;
                                            }

                                            s_currentScreen = 25;
                                            resetEffect(s_columnTops[rowCycle + 1], s_columnTops[rowCycle + 2], columnBase, yOffset, s_columnTops[rowCycle]);
                                            break;
                                        }
                                    }
                                }

                                // Starts a weapon banner when none is showing and s_dropTimer
                                // still has drops. It takes the first set unlock flag as
                                // s_weaponType; if none is set, s_lastFrame keeps its earlier
                                // value. s_scoreDelta 3000 marks the banner as active.
                                if (s_scoreDelta == 0 && s_dropTimer > 0) {
                                    for (rowY = 0; rowY < 19; ++rowY) {
                                        if (s_unlockedFlags[rowY]) {
                                            s_lastFrame = rowY;
                                            s_unlockedFlags[rowY] = false;
                                            break;
                                        }
                                    }

                                    --s_dropTimer;
                                    setTheme(3);
                                    s_scoreDelta = 3000;
                                    s_weaponFrame = 24;
                                    s_weaponType = s_lastFrame;
                                    s_weaponPos = 655360;
                                    s_weaponLevel = 0;
                                } else {
                                    // Every 15000 ms of this phase advances one step. Steps 4, 8
                                    // and 12 raise s_itemLimit and refill s_channelLimits with 1
                                    // to limit; every other step, and all steps after 12, add 4 to
                                    // s_bonusAccum. Example: at 60001 ms the step becomes 4, so
                                    // the limit grows.
                                    if (!s_busy && s_confirmPending && s_scoreDelta < 1 && !s_rightToLeft) {
                                        s_cutsceneTime += s_frameDelta;
                                        tryUnlock(30, s_cutsceneTime);
                                        tryUnlock(31, s_cutsceneTime);
                                        if ((s_cutsceneStep + 1) * 15000 < s_cutsceneTime) {
                                            ++s_cutsceneStep;
                                            if (s_cutsceneStep > 12 || (s_cutsceneStep & 3) != 0) {
                                                s_bonusAccum += 4;
                                            } else {
                                                ++s_itemLimit;
                                                for (particle = 0; particle < s_itemLimit; ++particle) {
                                                    s_channelLimits[particle] = particle + 1;
                                                }
                                            }
                                        }
                                    }

                                    if (s_rightToLeft) {
                                        // cells fall in 20 ms steps until they leave the screen
                                        for (particle = s_frameDelta; particle > 0; particle -= 20) {
                                            for (rowY = 239; rowY >= 0; --rowY) {
                                                if (s_cellValues[rowY] != 0) {
                                                    if (s_cellFlags[rowY] == 0) {
                                                        s_cellFlags[rowY] = 8;
                                                        s_cellOffsetsY[rowY] = 8;
                                                        break;
                                                    }

                                                    // For a moving cell the speed grows by 160 per slice
                                                    // and the position by 20 × speed. Position >> 12 is
                                                    // the pixel drop. The cell is cleared once its row
                                                    // top (20 × row), plus the drop, plus s_gridTop
                                                    // passes 320, e.g. cell 200 has row 12 and starts at
                                                    // 240 px.
                                                    bonusRowY = 0;
                                                    bonusRowY += 20 * (rowY >> 4);
                                                    s_cellOffsetsY[rowY] += 160;
                                                    s_cellFlags[rowY] += 20 * s_cellOffsetsY[rowY];
                                                    int fallY = s_cellFlags[rowY];

                                                    if (bonusRowY + (fallY >> 12) + s_gridTop > 320) {
                                                        s_cellValues[rowY] = 0;
                                                        s_cellFlags[rowY] = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (s_cursorCol > 0) {
                                        updateStageFade();
                                    }

                                    updateTimers();

                                    if (s_scoreDelta < 1 && !s_busy && (s_currentScreen == 0 || s_currentScreen == 25)) {
                                        updateGame();
                                    }

                                    updateBonusWave();

                                    if (s_scoreDelta == 0) {
                                        updateStage();
                                    }

                                    int slot;
                                    // Clear-out phase 1 runs in three stages, and columnBase stays
                                    // 1 only if a stage found nothing left to do. First, every
                                    // ordinary cell (not 0, 100 or 39) is negated and given a
                                    // negative delay from -400 ms down, which counts up by
                                    // s_frameDelta until it reaches 0 and the cell is removed.
                                    if (s_blinkState > 0 && s_blinkState == 1) {
                                        columnBase = 1;

                                        for (int cell = 0; cell < 240; ++cell) {
                                            if (s_cellValues[cell] != 0 && s_cellValues[cell] != 100 && s_cellValues[cell] != 39) {
                                                columnBase = 0;
                                                if (s_cellFlags[cell] == 0) {
                                                    s_cellValues[cell] = -s_cellValues[cell];
                                                    s_cellFlags[cell] = -400 - nextRandom() % 600;
                                                } else {
                                                    s_cellFlags[cell] += s_frameDelta;
                                                    if (s_cellFlags[cell] >= 0) {
                                                        s_cellFlags[cell] = 0;
                                                        s_cellValues[cell] = 0;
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

                                            for (int cell = 0; cell < 240; ++cell) {
                                                if (s_cellValues[cell] == 39) {
                                                    columnBase = 0;
                                                    s_cellFlags[cell] += s_frameDelta << 2;

                                                    slot = cellY(cell) - 20 * s_cellFlags[cell] / 150;
                                                    for (int particleCount = 0; particleCount < 3; ++particleCount) {
                                                        spawnJitteredParticleAt(cellX(cell), slot, 0, -1024 - (nextRandom() & 511), 0, 0, 400 + (nextRandom() & 255));
                                                    }

                                                    if (slot < -24) {
                                                        columnBase = 1;
                                                        s_cellValues[cell] = 0;
                                                        s_cellFlags[cell] = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }

                                        // The stage ends only when all cells are gone and the
                                        // alarm, ammo timers and bullets are idle. collectRewards
                                        // returning 0 sends the game to state 23, and blinkState 2
                                        // keeps this block from running again.
                                        if (columnBase != 0 && s_alarmTimer == 0 && s_ammoTimer == 0 && s_bulletCount == 0) {
                                            if (collectRewards() == 0) {
                                                setState(23);
                                            }
                                            s_blinkState = 2;
                                        }
                                    }

                                    if (s_scoreDelta > 0) {
                                        updateWind();
                                    }

                                    // Each live bullet loses s_frameDelta from its timer and is
                                    // removed once the timer goes negative. Otherwise its value 40
                                    // slots higher drops by 2048 per elapsed ms.
                                    for (particle = 0; particle < s_bulletCount; ++particle) {
                                        s_bulletTimers[particle] -= s_frameDelta;
                                        if (s_bulletTimers[particle] < 0) {
                                            removeEntity(particle);
                                        } else {
                                            s_bulletTimers[particle + 40] += s_frameDelta * -2048;
                                        }
                                    }

                                    // s_cursorY2 counts ms from 0 and drives the rising label
                                    // drawn by paint; it returns to -1, which hides the label, at
                                    // 3000 ms.
                                    if (s_cursorY2 > -1) {
                                        s_cursorY2 += s_frameDelta;
                                        s_cursorX2 = lerp(320, -getFontHeight(3), s_cursorY2, 3000);
                                        if (s_cursorY2 >= 3000) s_cursorY2 = -1;
                                    }

                                    flushPendingScore(false);
                                }
                                // Particles and the dialog advance every unpaused frame, including
                                // frames spent on the banner start above.
                                updateParticles();
                                updateDialog();
                                s_needsRepaint2 = true;
                                rendered = true;
                            }

                            // Leaving a game: the level is released, the timer is restarted so the
                            // pause time is not counted as a frame delta, and the menu screen is
                            // rebuilt with fresh key states.
                            if (!rendered) {
                                if (s_gameThread == null) return;
                                releaseLevel();
                                resetFrameTimer();
                                s_fastMode = false;
                                s_gameRunning = false;
                                s_needsRepaint2 = false;
                                initScreen();
                                clearKeyStates();
                            }
                        } else {
                            // updateFrame returning false ends the menu step. The first time, it
                            // loads the level after dropping string group 2 and sound 0. After
                            // that it only re-lays out a pending message and copies the dialog
                            // geometry into the content fields used afterwards.
                            if (!updateFrame()) {
                                if (s_gameThread == null) return;
                                s_needsRepaint2 = false;
                                s_gameRunning = true;
                                if (!s_fastMode) {
                                    clearStringGroup(2);
                                    releaseSound(0);
                                    s_pendingText = null;

                                    resetFrameTimer();

                                    s_fastMode = true;
                                    initLevel();
                                } else {
                                    if (s_pendingMessage != null) {
                                        layoutText(s_blinkTimer, s_boxY, s_pendingMessage, s_boxWidth, s_boxHeight, false, s_closeOnKey);
                                        s_contentX = s_dialogX;
                                        s_contentY = s_dialogY2;
                                        s_contentWidth = s_dialogW;
                                        s_contentHeight = s_dialogH;
                                        s_adjustStart = s_dialogAlpha;
                                        s_adjustStep = s_dialogScale;
                                        s_lastRowOffset = s_menuCount;
                                    }
                                }
                                clearKeyStates();
                            }
                        }
                    }

                    if (s_gameThread == null) return;
                    // Repaint handshake: it yields until paint has set s_frameDone and s_paused3
                    // stayed false for a whole spin. s_paused3 is cleared before each yield, so
                    // another thread setting it forces at least one more spin.
                    if (s_needsRepaint2) {
                        s_canvas.requestRepaint();
                        do {
                            s_paused3 = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {
                            }
                        } while (!s_frameDone || s_paused3);

                        s_needsRepaint2 = false;
                    } else {
                        if (s_gameThread == null) return;
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {
                        }
                    }

                    // outside the game, wait for a key after ten idle seconds
                    boolean idleInMenu = !s_gameRunning & s_menuShown;
                    boolean idleTimeout = false;
                    // Both sides are truncated int milliseconds, so this compares times within the
                    // int range of the clock.
                    if (s_lastKeyTimeMs + 10000 < (int) System.currentTimeMillis()) {
                        idleTimeout = true;
                    }

                    // Blocks for at most 10 s per pass. If the wait throws, the idle clock is
                    // restarted so the next passes do not block again at once.
                    if (idleInMenu & idleTimeout) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (final Exception ignored) {
                                s_lastKeyTimeMs = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    // Jumps back to the outer loop rather than the inner one, so the thread check
                    // and the s_menuShown reset run before the next frame.
                    continue gameLoop;
                }
            } while (s_gameThread != null);
            // Reached only when the inner loop sees s_gameThread null after a busy pass.
            break;
        } while (true);
    }

    /**
     * Clearing s_gameThread first makes run() return at its next check; the player is then stopped
     * and the options are saved, in that order.
     */
    public static void stopGame() {
        s_gameThread = null;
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
        s_gameRunning = false;
        initScreen();
    }
}
