/*
 * Runs the menu side of the canvas: a stack of pages built from short tables in flagData, key
 * handling that moves a cursor or triggers items, and confirmation popups. A page's list sits at
 * flagData[1854 + flagData[1931 + page]] as mode, title label, count, then item ids. Item id n
 * owns four shorts at 1948 + n*4: type, parameter, state and label. pushPage and popPage change
 * the stack and call layoutPage, which rebuilds the entries and then calls updateScroll. handleKey
 * sends each key to the open popup, the intro screen or the page mode, and activateItem acts by
 * item type, passing types 2 and 3 through tryOpenPopup first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// This part of GameView (part 4 of 12) holds the start-up, menu, popup, key handling and
// page layout code. Members used here but declared in other parts:
//   private static void loadSpriteGroup(int)
//   private static void unloadSpriteGroup(int)
//   private static void loadStringGroup(int)
//   private static void clearStringGroup(int)
//   private static void loadSound(int)
//   private static void setVolume(int)
//   private static void adjustVolume(int, int)
//   private static void playSoundEffect(int, int, int)
//   private static void setPendingScreen(int, boolean)
//   private static void setupTextBox(int, String, int, int, int, int, int, int, int, boolean)
//   private static String replacePlaceholder(String, String, int)
//   private static int measureText(int, String)
//   private static void drawAnchoredText(int, String, int, int, int)
//   private static int getFontHeight(int)
//   private static int computeMenuHeight()
//   private static void updatePageCount()
//   private static void drawDescription()
//   private static void drawChannelList()
//   private static void resetMenuState()
//   private static void stopPlayer()
//   private static void saveOptions()
//   private static void clearAllRecords()
//   private static void resetAllBoards()
//   private static void clearKeyStates()
//   private static void clearSaveFlag()
//   private static boolean matchesKeyCode(int, int)
//   private static boolean launchUrl(String)
//   private static void destroyMidlet()
//   private static String encodeScores(int)
//   private static boolean stepScroll(int)
//   private static boolean isBeyondLimit(int)
//   private static void updateFrame2()
//   private static byte[] loadChunk(int, int, int, byte[])
//   private static void drawArrows(boolean, boolean)
public final class GameView extends GameCanvas implements Runnable {

    private static int[] colors;
    private static int bufferOffset;
    private static int bufferLength;
    /**
     * The four PNG chunk type names, held as bytes.
     */
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] inflateInput = new byte[78674];
    private static int inputPos;
    private static int inputLength;
    private static byte[] inflateOutput = new byte[78674];
    private static int outputPos;
    private static int[] codeTable = new int[778];
    private static int bitBuffer = 0;
    private static int bitCount = 0;
    private static boolean[] groupLoaded;
    private static int groupCount;
    private static byte[][] groupData;
    private static PlayerListener playerListener = new SoundPlayerListener();
    private static Player player;
    private static boolean soundPlaying = false;
    /**
     * Font.getFont(0, 0, 8) asks for the system face in plain style at small size.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int animDelay;
    private static int queuedSound = -1;
    private static int activeSound = -1;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int currentTime;
    private static int lastTime;
    private static boolean dirty2;
    private static int cursorY4;
    private static int animFrame;
    private static int animStep;
    private static int blinkTimer;
    private static int blinkPhase;
    private static byte[] saveData;
    /**
     * Shared table of shorts: this code reads page list starts at 1931 + page, list data at 1854 +
     * start, item records of four shorts from 1948, and single entries such as 17 and 2014.
     */
    private static short[] flagData;
    private static int[] resourceOffsets;
    private static byte currentMenu;
    private static boolean blinkOn;
    private static String[] labels = new String[149];
    private static int[] soundIds = new int[20];
    private static boolean[] imageLoaded = new boolean[110];
    private static Graphics graphics;
    private static boolean fastMode;
    private static boolean needsRepaint2;
    private static S midlet;
    private static GameView canvas;
    private static boolean redrawPending;
    private static boolean firstRun;
    /**
     * True while a confirmation popup is open: tryOpenPopup sets it, items 14 and 15 clear it, and
     * while it is true handleKey sends every key to the popup.
     */
    private static boolean menuClosed;
    /**
     * Set once by updateFrame during the intro, and until then handleKey ignores the key that
     * leaves the intro.
     */
    private static boolean keyHeld;
    private static boolean initialized;
    /**
     * Item index whose activation the open popup is waiting to confirm.
     */
    private static int menuDepth;
    private static String pendingText;
    /**
     * Page stack whose entry keyIndex is the page now shown; with five slots, pages nest at most
     * five deep.
     */
    private static int[] bestScores = new int[5];
    /**
     * Cursor position saved for each stack level by pushPage and restored by popPage.
     */
    private static int[] keyTimes = new int[5];
    private static int[] itemIds = new int[21];
    /**
     * Top of the page stack; -1 means empty, as set by initScreen before the first pushPage.
     */
    private static int keyIndex;
    /**
     * Index into itemIds of the highlighted entry.
     */
    private static int cursorEntry;
    private static int entryCount;
    private static int currentMode;
    private static int labelIndex;
    private static int firstVisibleItem;
    /**
     * Pages that get pushed after the root page (lastMode) or in place of page 2 in fast mode
     * (lastItem); -1 means none, and each is reset to -1 once used.
     */
    private static int lastMode;
    private static int lastItem;
    private static int visibleRows;
    /**
     * Top pixel of the highlighted row, or -1 when no cursor row is drawn.
     */
    private static int cursorPixelY;
    private static int hoverRow;
    private static int lastRowOffset;
    /**
     * Value of lastRowOffset when the popup opened; items 14 and 15 pass it to setPendingScreen
     * when they close it.
     */
    private static int popupReturnPage;
    private static int scrollCount;
    private static int textLineCount;
    private static int textOffset;
    private static int editColumn;
    /**
     * Ints built once from a resource chunk by initScreen; null until then.
     */
    private static int[] imageRgb;
    private static boolean needsInit;
    private static int cameraLane;
    private static int defaultIndex;
    private static int pageNumber;
    /**
     * On pages 10 and 11 the selected value is unitsDigit + extraDigit: unitsDigit is the row in
     * the visible window and extraDigit how far the list has scrolled.
     */
    private static int unitsDigit;
    private static int extraDigit;
    /**
     * How many choices page 10 allows, set from saveData[3] before the page is pushed.
     */
    private static int maxValue;
    private static int lastPageItem;
    private static int footerHeight;
    private static int sliderMin;
    private static int sliderMax;
    /**
     * Direction of the last step key on pages 12 and 13: 1 for 131078, 3 for 131076, 0 before any.
     */
    private static int dragState;
    private static int dragStartTime;
    private static int dragOffset;
    private static int focusRow;
    private static int pressedRow;
    private static int pressedCol;
    private static int animStart;
    /**
     * True when page 10 is re-entered from page 11, so layoutPage takes page 10's pick from the
     * current choice and not from the saved level.
     */
    private static boolean editingTens;
    private static int frameCounter;
    private static boolean confirmPending;
    private static boolean exitRequested;
    private static boolean startupDone;
    private static int introStage;
    private static int overlayR;
    private static int overlayColor;
    private static int overlayX;
    private static int accumulator;

    /**
     * Sets up either the intro screen (firstRun) or the menu. The menu path empties the page stack
     * and pushes a start page. On the first normal pass, guarded by initialized, it also edits the
     * root menu, resets page state, builds imageRgb and plays a sound.
     */
    private static void initScreen() {
        if (firstRun) {
            GameView.loadSpriteGroup(1);
            GameView.loadStringGroup(1);
            saveData[0] = 0;
            tryOpenPopup(9);
        } else {
            // redrawPending makes handleKey ignore keys and updateFrame return false, so it is
            // cleared before the stack is rebuilt.
            redrawPending = false;
            // Empties the stack; the next pushPage raises keyIndex to 0 and saves no cursor,
            // because there is no level below.
            keyIndex = -1;
            if (fastMode) {
                if (lastItem != -1) {
                    pushPage(lastItem);
                    lastItem = -1;
                } else {
                    pushPage(2);
                }

                stopPlayer();
            } else {
                GameView.loadStringGroup(2);
                GameView.loadSound(0);
                if (!initialized) {
                    try {
                        String gmgUrl;
                        // A missing, empty or unreadable URL property hides item 16. Index 2014 is
                        // 1948 + (16 << 2) + 2, that item's state slot, and layoutPage leaves out
                        // items in state 2.
                        if ((gmgUrl = midlet.getAppProperty("X-Mrg-GMG-URL")) == null
                                || gmgUrl.equals("")) {
                            flagData[2014] = 2;
                        }
                    } catch (Exception e) {
                        flagData[2014] = 2;
                    }

                    // Put item 16 into the main menu right after item 3, within the list's current length.
                    int anchorPos = findItemIndex(0, 3);
                    // rootList is page 0's list start, and the slot at offset 4 + anchorPos holds
                    // the item right after item 3. insertPos is that item's position, so item 16
                    // goes in just before it.
                    short rootList = flagData[1931];
                    short nextItem = flagData[1854 + (rootList + 4 + anchorPos)];
                    int newItem = 16;
                    int insertPos = findItemIndex(0, nextItem);
                    short listStart = flagData[0 + 1931];
                    // Shifts the entries from insertPos on one slot later, walking from the end so
                    // nothing is read after it has been overwritten. The count at offset 2 is not
                    // raised, so the old last entry is lost: [3, 8, 5] becomes [3, 16, 8].
                    for (int k = flagData[1854 + (listStart + 2)] - 1; k > insertPos; k--) {
                        flagData[1854 + (listStart + k + 3)] = flagData[1854 + (listStart + k + 2)];
                    }
                    flagData[1854 + (listStart + insertPos + 3)] = (short) newItem;

                    if (!initialized) {
                        startupDone = true;
                        animStart = currentTime;
                        focusRow = -1;
                        resetMenuState();
                        pressedRow = -1;
                        pressedCol = 0;
                        // frameCounter is kept at 1 or more.
                        if (frameCounter < 1) {
                            frameCounter = 1;
                        }

                        cameraLane = 0;
                        defaultIndex = 0;
                        pageNumber = 0;
                        unitsDigit = 0;
                        extraDigit = 0;
                        maxValue = 1;
                        lastPageItem = 0;
                        footerHeight = 0;
                        sliderMin = 0;
                        sliderMax = 0;
                        dragState = 0;
                        dragStartTime = 0;
                        dragOffset = 0;
                        editingTens = false;
                        updatePageCount();
                        if (imageRgb == null) {
                            // Resource entries 40, 41 and 42 give loadChunk the offset, index and
                            // length; the length is taken as a multiple of four.
                            int offset = resourceOffsets[40];
                            int index = resourceOffsets[41];
                            int length = resourceOffsets[42];
                            int[] rgb = new int[length >> 2];
                            byte[] chunk = loadChunk(offset, index, length, null);

                            // Packs each four bytes big-endian into one int, so 0x12 0x34 0x56
                            // 0x78 become 0x12345678; & 255 stops negative bytes from
                            // sign-extending.
                            for (int k = 0; k < length; k += 4) {
                                rgb[k >> 2] =
                                        ((chunk[k] & 255) << 24)
                                                + ((chunk[k + 1] & 255) << 16)
                                                + ((chunk[k + 2] & 255) << 8)
                                                + (chunk[k + 3] & 255);
                            }

                            imageRgb = rgb;
                        }

                        // With saveData[36] equal to 1, start-up sets exitRequested and blocks the
                        // menu with redrawPending.
                        if (saveData[36] == 1) {
                            exitRequested = true;
                            redrawPending = true;
                        }

                        playSoundEffect(4, 200, 0);
                        initialized = true;
                    }
                }

                // On this path page 0 is always at the bottom of the stack, so backing out of any
                // page pushed above it returns there.
                pushPage(0);
                if (lastMode != -1) {
                    pushPage(lastMode);
                    lastMode = -1;
                }
            }
        }
    }

    /**
     * Per-frame menu update. It returns false only while redrawPending holds and otherwise
     * requests a repaint. During the intro its setup runs once, guarded by keyHeld and menuClosed.
     */
    private static boolean updateFrame() {
    if (firstRun) {
        if (!keyHeld && !menuClosed) {
            if (saveData[36] == 1) {
                // With saveData[36] set, the intro feeds itself a key press of flagData[17] - 50
                // and does not reset the intro animation values.
                canvas.keyPressed(flagData[17] - 50);
            } else {
                introStage = 0;
                overlayR = 0;
                overlayColor = -3211264;
                overlayX = 0;
                accumulator = 0;
            }

            // keyHeld limits this block to one run and lets handleKey accept the key that ends the
            // intro.
            keyHeld = true;
        }

        needsRepaint2 = true;
        return true;
    } else if (redrawPending) {
        return false;
    } else {
        // Slides the window so cursorEntry lies in firstVisibleItem .. firstVisibleItem +
        // visibleRows - 1. With 5 rows, first 0 and cursor 7, first becomes 3.
        while(firstVisibleItem > cursorEntry) {
            --firstVisibleItem;
        }

        while (firstVisibleItem + visibleRows <= cursorEntry) {
            ++firstVisibleItem;
        }

        updateScroll();
        needsRepaint2 = true;
        return true;
    }
}

    /**
     * Returns true when the caller may carry out the item now, and false when a confirmation popup
     * opened instead. A popup opens only for items whose parameter slot is 1 and only when none is
     * open. Items run from inside a popup (14, 15 and the re-run of menuDepth) therefore always
     * pass.
     */
    private static boolean tryOpenPopup(int itemIndex) {
        short popupFlag = flagData[1948 + ((itemIndex << 2) + 1)];
        if (!menuClosed && popupFlag == 1) {
            menuClosed = true;
            menuDepth = itemIndex;
            // popupReturnPage is where items 14 and 15 hand control back when the popup closes.
            popupReturnPage = lastRowOffset;
            int popupId = itemIndex;
            focusRow = -1;
            if (popupId == 1){
                pendingText = labels[99];
            } else if (popupId == 25) {
                pendingText = labels[100];
            } else {
                pendingText = null;
            }
            // Items other than 1 and 25 get labels[3] with the item's own label put into
            // placeholder 1.
            if(pendingText == null) {
                pendingText = replacePlaceholder(labels[3], labels[flagData[1948 + ((itemIndex << 2)+3)]], 1);
            }
            // The box runs from the menu header down to 314, less one font line and one pixel.
            // menuClosed was just set, so 17 and 32 are the values passed.
            setupTextBox(3, new StringBuffer("\u0016").append(pendingText).toString(), 7, computeMenuHeight(), 226, 314 - getFontHeight(3) - 1 - computeMenuHeight(), (menuClosed ? 17 : 0),  (menuClosed ? 32 : 0), 15, false);
            setPendingScreen(-1, false);
            // Popup scrolling starts at the top line, and handleKey keeps hoverRow within 0 ..
            // textLineCount - 1.
            hoverRow = 0;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies item itemIndex for an action: 1 activates, and 2 and 3 come from the two adjust keys
     * in handleKey. The type slot picks the behaviour: 1 pushes page param, 4 flips
     * saveData[param] and 5 calls adjustVolume. Types 2 and 3 run per-item code once tryOpenPopup
     * lets them through.
     */
    private static void activateItem(int itemIndex, int action) {
        short itemType = flagData[1948 + (itemIndex << 2)];
        short itemParam = flagData[1948 + ((itemIndex << 2) + 1)];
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
                adjustVolume(itemParam, 100);
            }

            if (action == 2) {
                adjustVolume(itemParam, 1);
            }

            if (action == 3) {
                adjustVolume(itemParam, -1);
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
                redrawPending = true;
            }

            if (itemId == 5) {
                destroyMidlet();
            }

            if (itemId == 13) {
                popPage();
            }

            // Item 14 confirms. It re-runs the item that opened the popup while menuClosed is
            // still true, so tryOpenPopup lets it through instead of opening another popup. Only
            // after that does the popup close.
            if (itemId == 14) {
                activateItem(menuDepth, 1);
                menuClosed = false;
                setPendingScreen(popupReturnPage, false);
            }

            // Item 15 cancels: it closes the popup without running the pending item.
            if (itemId == 15) {
                menuClosed = false;
                setPendingScreen(popupReturnPage, false);
            }

            if (itemId == 10) {
                clearAllRecords();
            }

            if (itemId == 7) {
                resetAllBoards();
            }

            if (itemId == 9) {
                // Copies currentMenu into slot 1, replacing 0 with 32, marks slot 0 as 1 and
                // applies the value with setVolume.
                saveData[1] = currentMenu;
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
                // maxValue is the number of tens groups page 10 may offer: saveData[3] = 25 gives
                // 25 / 10 + 1 = 3.
                maxValue = saveData[3] / 10 + 1;
                pushPage(10);
            }

            if (itemId == 0) {
                confirmPending = false;
                exitRequested = true;
                redrawPending = true;
            }

            if (itemId == 20) {
                confirmPending = true;
                exitRequested = false;
                redrawPending = true;
            }

            if (itemId == 12) {
                redrawPending = true;
                updateFrame2();
            }

            if (itemId == 25) {
                // Zeroes saveData[3] through saveData[35] and leaves the other slots alone.
                for(int k = 0; k < 33; ++k) {
                    saveData[k + 3] = 0;
                }

                resetAllBoards();
                frameCounter = 1;
                clearSaveFlag();
                updatePageCount();
                saveOptions();
                return;
            }
        }

    }

    /**
     * Handles one key press. Nothing happens while redrawPending holds, and an open popup takes
     * every key. During the intro only key 262166 does anything, and only after updateFrame has
     * set keyHeld. Otherwise the page mode decides: modes 0 and 5, and text pages other than 6, go
     * on to the shared back check at the end.
     */
    private static void handleKey(int a_keyCode) {
        if (redrawPending) {
            return;
        }
        if (menuClosed) {
            // In a popup, 196625 confirms through item 14 and 43 cancels through item 15; the
            // other two codes move hoverRow, clamped to the text's lines.
            if (matchesKeyCode(a_keyCode, 196625)) {
                activateItem(14, 1);
            }

            if (matchesKeyCode(a_keyCode, 43)) {
                activateItem(15, 1);
            }

            if (matchesKeyCode(a_keyCode, 131085) && --hoverRow
                    < 0) {
                hoverRow = 0;
            }

            if (matchesKeyCode(a_keyCode, 131087) && ++hoverRow
                    >= textLineCount - 1) {
                hoverRow = textLineCount - 1;
            }

        } else if (firstRun) {
            if (keyHeld) {
                if (matchesKeyCode(a_keyCode, 262166)) {
                    // firstRun must be false before initScreen runs, so that it takes the menu
                    // path instead of loading the intro again.
                    firstRun = false;
                    GameView.unloadSpriteGroup(1);
                    GameView.clearStringGroup(1);
                    initScreen();
                    clearKeyStates();
                }

            }
        } else {
            switch (currentMode) {
                case 0:
                case 5: {
                    int step = 0;
                    if (matchesKeyCode(a_keyCode, 131085)) {
                        step = -1;
                    }

                    if (matchesKeyCode(a_keyCode, 131087)) {
                        step = 1;
                    }

                    // Move the cursor, wrapping around, until it rests on an enabled item.
                    while (step != 0) {
                        // dirty2 and cursorY4 record that the cursor moved, and when.
                        dirty2 = true;
                        cursorY4 = currentTime;
                        // Wraps at both ends: with 4 entries, -1 becomes 3 and 4 becomes 0. Only
                        // an entry in state 0 ends the loop, so this depends on at least one entry
                        // being in state 0.
                        cursorEntry += step;
                        if (cursorEntry < 0) {
                            cursorEntry = entryCount - 1;
                        }

                        if (cursorEntry >= entryCount) {
                            cursorEntry = 0;
                        }

                        short itemState;
                        if ((itemState = flagData[1948 + ((itemIds[cursorEntry] << 2) + 2)]) == 0) {
                            step = 0;
                        }
                    }

                    int itemId = itemIds[cursorEntry];
                    // Only the three action codes go further; any other key breaks out to the
                    // shared back check.
                    if (!matchesKeyCode(a_keyCode, 196625) && !matchesKeyCode(a_keyCode, 131098)
                            && !matchesKeyCode(a_keyCode, 131100)) {
                        break;
                    }
                    // 196625 gives action 1, 131098 action 2 and 131100 action 3, the codes
                    // activateItem expects.
                    int action = 1;
                    if (!matchesKeyCode(a_keyCode, 196625)) {
                        if (matchesKeyCode(a_keyCode, 131098)) {
                            action = 2;
                        } else if (matchesKeyCode(a_keyCode, 131100)) {
                            action = 3;
                        }
                    }

                    activateItem(itemId, action);
                    break;
                }
                case 1: {
                    // Text pages: only page 6 has keys of its own, and a handled key returns
                    // before the shared back check.
                    int page = bestScores[keyIndex];
                    int key = a_keyCode;
                    boolean handled;
                    if (page == 6) {
                        int currentPage = bestScores[keyIndex];
                        if (matchesKeyCode(key, 131087)) {
                            // stepScroll is called only while editColumn can still move that way
                            // within 0 .. scrollCount - 1.
                            if (editColumn < scrollCount - 1) {
                                stepScroll(2);
                            }
                        } else if (matchesKeyCode(key, 131085)) {
                            if (editColumn > 0) {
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
                    int page = bestScores[keyIndex];
                    int key = a_keyCode;
                    switch (page) {
                        case 10:
                        case 11:
                            // Confirm on the two-step picker. Page 10 takes a tens group below
                            // maxValue and opens page 11. Page 11 sets defaultIndex = pageNumber *
                            // 10 + choice, so group 2 and choice 4 give 24, unless isBeyondLimit
                            // rejects unitsDigit.
                            if (matchesKeyCode(key, 196616)) {
                                if (page == 11 && isBeyondLimit(unitsDigit)) {
                                    break;
                                }

                                if (page == 10) {
                                    if (unitsDigit + extraDigit >= maxValue) {
                                        break;
                                    }

                                    pageNumber = unitsDigit + extraDigit;
                                    pushPage(11);
                                } else {
                                    confirmPending = false;
                                    exitRequested = false;
                                    defaultIndex = pageNumber * 10 + unitsDigit + extraDigit;
                                    redrawPending = true;
                                }
                            }

                            if (matchesKeyCode(key, 43)) {
                                // Leaving page 11 sets editingTens, so page 10 rebuilds its pick
                                // from pageNumber instead of the saved level.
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

                                if (extraDigit + (320 - (6 + getFontHeight(3))
                                        - (12 + getFontHeight(5)
                                        + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(3) + 2) < limit
                                        && unitsDigit >= (320 - (6 + getFontHeight(3))
                                        - (12 + getFontHeight(5)
                                        + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2)
                                        / (getFontHeight(3) + 2) - 2) {
                                    ++extraDigit;
                                } else {
                                    ++unitsDigit;
                                }
                            }

                            // Moving back scrolls the list up instead when it is scrolled and the
                            // cursor is on one of the top two rows.
                            if (matchesKeyCode(key, 131072)) {
                                if (extraDigit > 0 && unitsDigit <= 1) {
                                    --extraDigit;
                                    break;
                                }

                                --unitsDigit;
                            }
                            break;
                        case 12:
                        case 13:
                            if (matchesKeyCode(key, 43)) {
                                popPage();
                                setPendingScreen(0, true);
                            }

                            // Each press moves dragOffset by one and records the direction in
                            // dragState; a press while dragState is already set pushes
                            // dragStartTime to currentTime + 400.
                            if (matchesKeyCode(key, 131078)) {
                                if (dragState > 0) {
                                    dragStartTime = currentTime + 400;
                                }

                                ++dragOffset;
                                dragState = 1;
                            }

                            if (matchesKeyCode(key, 131076)) {
                                if (dragState > 0) {
                                    dragStartTime = currentTime + 400;
                                }

                                --dragOffset;
                                dragState = 3;
                            }
                            break;
                        default:
                            break;

                    }

                    // The two vertical keys still mark cursor movement on these pages.
                    if (matchesKeyCode(a_keyCode, 131085) || matchesKeyCode(a_keyCode, 131087)) {
                        dirty2 = true;
                        cursorY4 = currentTime;
                    }
                    return;
                }
                default:
                    break;
            }

            // Shared back check. At the root level it uses item 5, or item 11 in fast mode; deeper
            // levels use item 13. As type 2 items, activateItem maps these to destroyMidlet,
            // redrawPending and popPage.
            if (matchesKeyCode(a_keyCode, 43)) {
                if (keyIndex == 0) {
                    if (!fastMode) {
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
     * label, then menu entries, a text box or picker state, depending on the mode. cursorEntry is
     * kept as is, which is 0 after pushPage and the saved value after popPage. The window starts
     * at 0 before being clamped to the cursor.
     */
    private static void layoutPage() {
        int page = bestScores[keyIndex];
        short listStart = flagData[page + 1931];
        currentMode = flagData[listStart + 1854];
        labelIndex = flagData[1854 + (listStart + 1)];
        entryCount = 0;
        firstVisibleItem = 0;
        setPendingScreen(0, false);
        int rowHeight = getFontHeight(3) + 2;
        if (currentMode == 5) {
            rowHeight = getFontHeight(3) + 2;
        }

        // Rows that fit between the menu header and the footer line: with font height 12 and menu
        // height 40, (314 - 12 - 1 - 40) / 14 = 18.
        visibleRows = (314 - getFontHeight(3) - 1 - computeMenuHeight()) / rowHeight;

        while (firstVisibleItem > cursorEntry) {
            --firstVisibleItem;
        }

        while (firstVisibleItem + visibleRows <= cursorEntry) {
            ++firstVisibleItem;
        }

        visibleRows = (314 - getFontHeight(3) - 1 - computeMenuHeight()) / (getFontHeight(3) + 2);
        if (currentMode == 0 || currentMode == 5) {
            int firstEnabled = -1;

            // Item ids come from slots 3 .. count + 2. Slots holding -1 and items in state 2 are
            // left out, so entryCount can fall below the list's count.
            for (int k = 3; k < flagData[1854 + (listStart + 2)] + 3; ++k) {
                short itemId;
                if ((itemId = flagData[1854 + (listStart + k)]) != -1 && flagData[1948 + ((itemId << 2) + 2)] != 2) {
                    itemIds[entryCount] = itemId;
                    if (firstEnabled == -1 && flagData[1948 + ((itemId << 2) + 2)] == 0) {
                        firstEnabled = entryCount;
                    }

                    ++entryCount;
                }
            }

            // A cursor resting on an entry not in state 0 moves to the first state 0 entry, if
            // there is one.
            if (flagData[1948 + ((itemIds[cursorEntry] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursorEntry = firstEnabled;
            }
        } else if (currentMode == 1) {
            String text = "";
            short textType = flagData[1854 + (listStart + 2)];
            short textId = flagData[1854 + (listStart + 3)];
            // textType 1 shows a label, and page 3 gets labels[55] after a blank line. textType 2
            // shows encodeScores for ids below 256. Any other type leaves the box empty.
            switch (textType) {
                case 1:
                    text = labels[textId];
                    if (page == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(labels[55]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = encodeScores(textId);
                    }
                    break;
                default:
                    break;
            }

            setupTextBox(3, text, 7, computeMenuHeight(), 226, 314 - getFontHeight(3) - 1 - computeMenuHeight(), 0, 0, 15, false);
            setPendingScreen(-1, false);
            // One entry stands for the whole text box.
            ++entryCount;
        } else if (currentMode == 2) {
            int pageId = page;
            focusRow = -1;
            switch (pageId) {
                case 10:
                case 11: {
                    int count = 10;
                    // The saved value in saveData[35] is split after subtracting 1: 24 gives group
                    // (24 - 1) / 10 = 2 on page 10 and row (24 - 1) % 10 = 3 on page 11.
                    byte savedLevel = saveData[35];
                    if (bestScores[keyIndex] == 10) {
                        if (!editingTens) {
                            unitsDigit = (savedLevel - 1) / 10;
                        } else {
                            // Back from page 11, the group is recomputed from pageNumber and the
                            // pick made there: pageNumber 2 and pick 4 give 24 / 10 = 2.
                            unitsDigit = (pageNumber * 10 + extraDigit + unitsDigit) / 10;
                        }

                        count = 6;
                    } else if (editingTens && (savedLevel - 1) / 10 != unitsDigit + extraDigit) {
                        unitsDigit = 0;
                        extraDigit = 0;
                    } else {
                        unitsDigit = (savedLevel - 1) % 10;
                    }

                    // extraDigit is cleared in every case and then recomputed below from
                    // unitsDigit.
                    extraDigit = 0;
                    // A row at or past R - 1 makes the list scroll so the row sits at R - 2; near
                    // the end it is pinned to the last row instead. With R = 5 and count 10, row 7
                    // becomes row 3 with offset 4, and row 9 becomes row 4 with offset 5.
                    if (unitsDigit >= (320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 1) {
                        extraDigit = unitsDigit - ((320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 2);
                        unitsDigit = (320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 2;
                        if (unitsDigit + extraDigit >= count - 1) {
                            unitsDigit = (320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2) - 1;
                            extraDigit = count - (320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 2) / (getFontHeight(3) + 2);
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

        // needsInit plays one sound on the next layout and is then cleared.
        if (needsInit) {
            needsInit = false;
            playSoundEffect(4, 200, 0);
        }

        updateScroll();
    }

    /**
     * Saves the cursor of the current level (none when the stack is empty), pushes page a_no with
     * the cursor at 0 and lays it out. The stack arrays have five slots, so pages nest at most
     * five deep.
     */
    private static void pushPage(int a_no) {
        if (keyIndex >= 0) {
            keyTimes[keyIndex] = cursorEntry;
        }

        ++keyIndex;
        bestScores[keyIndex] = a_no;
        cursorEntry = 0;
        layoutPage();
    }

    /**
     * Drops the top page and restores the cursor saved for the level below. It needs keyIndex to
     * be at least 1, and the shared back check makes sure of this by never popping at level 0.
     */
    private static void popPage() {
        --keyIndex;
        cursorEntry = keyTimes[keyIndex];
        layoutPage();
    }

    /**
     * Returns the position, counted from slot 3, of the first entry equal to o_searchValue in page
     * a_arrayLong's list, or -1; only the first count slots are searched.
     */
    private static int findItemIndex(int a_arrayLong, int o_searchValue) {
        short listStart = flagData[a_arrayLong + 1931];

        for (int k = 0; k < flagData[1854 + (listStart + 2)]; ++k) {
            if (flagData[1854 + (listStart + 3 + k)] == o_searchValue) {
                return k;
            }
        }

        return -1;
    }

    /**
     * Pixel width in font 3 of the highlighted entry: its label, plus " : " and labels[9] or
     * labels[10] for type 4. Type 5 adds 65 plus twice half the font height, with that half forced
     * odd: height 12 gives 6, raised to 7, so 14 is added.
     */
    private static int measureItemWidth(int a_idx) {
        int itemOffset = itemIds[cursorEntry] << 2;
        short itemParam = flagData[1948 + (itemOffset + 1)];
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(labels[flagData[1948 + (itemOffset + 3)]]);
        if (flagData[itemOffset + 1948] == 4) {
            buffer.append(" : ");
            buffer.append(saveData[itemParam] != 0 ? labels[9] : labels[10]);
        } else if (flagData[itemOffset + 1948] == 5) {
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
        boolean launched;
        if (launched = launchUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    /**
     * cursorPixelY is the top of the cursor row: the menu height plus the rows below the window
     * start, so 40 + (5 - 3) * 14 = 68. Pages that are not menus, and any open popup, get -1.
     */
    private static void updateScroll() {
        if (currentMode == 0 || currentMode == 5) {
            int rowHeight = getFontHeight(3) + 2;
            if (currentMode == 5) {
                rowHeight = getFontHeight(3) + 2;
            }

            cursorPixelY = computeMenuHeight() + (cursorEntry - firstVisibleItem) * rowHeight;
        } else {
            cursorPixelY = -1;
        }

        if (menuClosed) {
            cursorPixelY = -1;
        }

    }

    /**
     * Draws the arrows only while blinkOn is false.
     */
    private static void refreshIfActive(boolean a_redraw, boolean a_bottomRightBtnRsrc) {
        if (!blinkOn) {
            drawArrows(a_redraw, a_bottomRightBtnRsrc);
        }

    }

    private static void drawTitles(int a_topTitleTextIdx,int a_btnTextIdx) {
        if (!blinkOn) {
            // animDelay is reset whenever the labels are drawn.
            animDelay = 0;
            graphics.setColor(16241540);
            if (a_topTitleTextIdx != -1) {
                drawAnchoredText(3, labels[a_topTitleTextIdx], 3, 320 - getFontHeight(3), 20);
            }

            if (a_btnTextIdx != -1) {
                drawAnchoredText(3, labels[a_btnTextIdx], 237, 320 - getFontHeight(3), 24);
            }

        }
    }

}
