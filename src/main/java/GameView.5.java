/*
 * Holds the game canvas's shared static state and the code that draws the front-end screens and
 * keeps the high-score tables. drawMenu runs once per frame and picks one of three screens: help
 * pages, a timed splash animation driven by frameTime, or the menu chosen by menuType, whose rows
 * come from item records in gameData and whose values live in settings. changeOption edits
 * settings and passes the new volume on. The ranking methods keep one five-entry table in memory
 * at a time, reload it from a record store whenever another mode is asked for, and save after
 * every change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Every field and method is static, so all screens share one set of state; instance is used only
 * to feed a synthetic key press back into the canvas.
 */
public final class GameView extends GameCanvas implements Runnable {
    private static int[] decodeTable;
    private static int bufferOffset;
    private static int bufferLength;
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int dataOffset;
    private static int bufferPos;
    private static int bitOffset;
    private static int pauseState = 0;
    private static int difficultyLevel = 1;
    private static Player player;
    private static boolean gameOver = false;
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int textStyle;
    private static Graphics canvasGraphics = null;
    private static int startTime;
    private static int lastTime;
    /**
     * Time of the current frame; drawMenu compares it with menuOpenTime to animate menu entries.
     */
    private static int currentTime;
    /**
     * Milliseconds since the previous frame; the splash timers and the splash's upward motion
     * advance by this amount.
     */
    private static int frameTime;
    private static boolean screenDirty;
    private static int loadStep;
    /**
     * Option bytes indexed by option number: index 1 holds the volume from 0 to 64, index 0 is set
     * to 1 whenever that volume is non-zero, and index 36 equal to 1 replaces the splash animation
     * with a plain fill.
     */
    private static byte[] settings;
    /**
     * Menu item records start at offset 1948, four shorts per item: kind, option index, disabled
     * flag and text id.
     */
    private static short[] gameData;
    private static boolean hideArrows;
    private static String[] texts = new String[149];
    private static boolean[] flags = new boolean[110];
    private static Graphics graphics;
    private static ByteArrayOutputStream loadOOS;
    private static DataOutputStream loadDOS;
    private static ByteArrayInputStream loadBAIS;
    private static DataInputStream loadDIS;
    private static boolean gameStarted;
    private static GameView instance;
    private static boolean menuVisible;
    private static boolean showSplash;
    private static boolean showHelp;
    /**
     * Menu ids per nesting level; menuStack[menuDepth] is the menu shown now.
     */
    private static int[] menuStack = new int[5];
    /**
     * Item numbers of the current menu; each is multiplied by four to reach its record in
     * gameData.
     */
    private static int[] menuItems = new int[21];
    private static int menuDepth;
    private static int menuCursor;
    private static int menuItemCount;
    /**
     * Selects the layout drawMenu uses: 0 is an option list, 1 a text page, 2 a ranking, 5 a list
     * whose entries slide in.
     */
    private static int menuType;
    private static int menuScroll;
    private static int menuVisibleRows;
    /**
     * Mode whose table is loaded into rankingData; the ranking methods reload when a caller asks
     * for another mode, and a negative value makes saveRanking refuse to write.
     */
    private static int rankingMode;
    // Scores, rank numbers, zeros, timestamps and tie flags, five entries each
    private static int[] rankingData;
    // Five names followed by five empty strings
    private static String[] rankingNames;
    private static int currentIndex;
    private static int savedIndex;
    private static int pageCount;
    private static int menuTextY;
    private static int helpTextX;
    private static int helpTextY;
    private static int pageIndex;
    /**
     * Time the current menu was opened; in layout 5 each entry slides in over 500 ms plus 50 ms
     * per step of its order.
     */
    private static int menuOpenTime;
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

    // Draws the help pages, the splash animation or the current menu
    private static void drawMenu() {
        setDrawArea(0, 0, 240, 320);
        // Help takes priority over the splash and the menu; the up and down arrows only appear
        // when another page exists in that direction.
        if (showHelp) {
            drawBackground();
            int textY = helpTextY;
            textStyle = 0;
            graphics.setColor(16777215);
            drawTextPage(3, helpTextX, textY, pageIndex);
            boolean canScrollUp = false;
            if (pageIndex > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (showSplash) {
            // With settings[36] set to 1 the background is filled and nothing else happens, so
            // splashStep never advances on this path.
            if (settings[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 240, 320);
            } else {
                splashTimer += frameTime;
                splashTick += frameTime;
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
                    // The injected key code is derived from gameData[17], as if the user had
                    // pressed it.
                    instance.keyPressed(gameData[17] - 50);
                }
                if (splashStep <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 240, 320);
                    // Phases 0 to 2 draw sprite 673 and phases 3 and 4 draw sprite 0, centred on x
                    // 120.
                    drawSprite(splashStep <= 2 ? 673 : 0, 120, splashY >> 16, 3, 0);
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
                    drawSprite(2, 120, 0, 17, 0);
                    if (splashStep == 5) {
                        // In phase 5 splashSpeed starts at 0 and grows by frameTime << 6, so the
                        // sprite rises ever faster; subtracting moves it up.
                        splashY -= splashSpeed * frameTime;
                        splashSpeed += frameTime << 6;
                    }
                    // The rise stops at row 42 (2752512 >> 16), and in phase 6 the reset value 2
                    // is lifted to the same row, so the sprite rests there.
                    if (splashY < 2752512) {
                        splashY = 2752512;
                    }
                    drawSprite(0, 120, splashY >> 16, 3, 0);
                }
            }
            drawSoftKeys(52, -1);
            return;
        }
        menuVisible = true;
        drawBackground();
        int itemY = getMenuTop();
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // The right soft key id is 5 inside a submenu, 8 at the top level once a game has started,
        // otherwise 7.
        if (menuDepth > 0) {
            rightKey = 5;
        } else if (gameStarted) {
            rightKey = 8;
        } else {
            rightKey = 7;
        }
        switch (menuType) {
            case 0:
                for (int item = menuScroll; item < menuItemCount && item - menuScroll < menuVisibleRows; item++) {
                    int base = menuItems[item] << 2;
                    short kind = gameData[base + 1948];
                    short option = gameData[1948 + (base + 1)];
                    short disabled = gameData[1948 + (base + 2)];
                    short textId = gameData[1948 + (base + 3)];
                    String label = texts[textId];
                    int color = 16777215;
                    // Toggle items append texts[9] when their setting byte is 1 and texts[10]
                    // otherwise.
                    if (kind == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (settings[option] == 1) {
                            label = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(texts[10]).toString();
                        }
                    }
                    int textX = 120;
                    if (kind == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int textWidth = getTextWidth(3, label);
                        // Label and 60-pixel bar are centred together on x 120: with a label 80
                        // wide, barX is 120 - 70 + 80 = 130 and the label is centred at 90, so it
                        // spans 50 to 130 and the bar 130 to 190.
                        int barX = 120 - (textWidth + 60 >> 1) + textWidth;
                        textX = barX - (textWidth >> 1);
                        // Option 0 shows the volume in settings[1] and is drawn one pixel lower
                        // than other bars.
                        if (option == 0) {
                            drawVolumeBar(barX, itemY + 1, 60, getFontHeight(3), settings[1]);
                        } else {
                            drawVolumeBar(barX, itemY, 60, getFontHeight(3), settings[option]);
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
                                if (settings[1] != 0) {
                                    on = 1;
                                }
                                leftKey = on + 9;
                            } else {
                                int on = 0;
                                if (settings[option] != 0) {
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
                    drawText(3, label, textX, itemY + 1, 17);
                    // Kind 5 and 6 rows under the cursor get arrow sprites 5 and 6 at each side of
                    // the menu width, unless hideArrows is set.
                    if ((kind == 5 || kind == 6) && item == menuCursor) {
                        int arrowY = itemY + 1;
                        if (!hideArrows) {
                            boolean showRight = true;
                            boolean showLeft = true;
                            int menuWidth = getMenuWidth(3);
                            if (showLeft) {
                                drawSprite(5, 120 - menuWidth / 2, arrowY - 1, 17, 0);
                            }
                            if (showRight) {
                                drawSprite(6, 120 + menuWidth / 2, arrowY - 1, 17, 0);
                            }
                        }
                    }
                    itemY += getFontHeight(3) + 2;
                }
                if (menuScroll > 0) {
                    canScrollUp = true;
                }
                // Down scrolling is offered while rows remain below the last visible one; with 8
                // items and 5 rows it shows while menuScroll is below 3.
                if (menuScroll < menuItemCount - menuVisibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                {
                    textStyle = 0;
                    graphics.setColor(16777215);
                    // Text pages are drawn from x 7 at menuTextY and have no left soft key.
                    drawTextPage(3, 7, menuTextY, pageIndex);
                    boolean pageUp = false;
                    if (pageIndex > 0) {
                        pageUp = true;
                    }
                    boolean pageDown = false;
                    if (pageIndex < pageCount - 1) {
                        pageDown = true;
                    }
                    drawScrollArrows(pageUp, pageDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                }
            case 2:
                // The ranking shown is chosen by the menu id at the current depth.
                drawRanking(menuStack[menuDepth]);
                break;
            case 5:
                for (int item = menuScroll; item < menuItemCount && item - menuScroll < menuVisibleRows; item++) {
                    int base = menuItems[item] << 2;
                    short kind = gameData[base + 1948];
                    short disabled = gameData[1948 + (base + 2)];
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
                    String label = texts[gameData[1948 + ((itemId << 2) + 3)]];
                    int elapsed = currentTime - menuOpenTime;
                    // Later entries get a longer slide, 50 ms more per step of order, so order 2
                    // takes 600 ms.
                    int order = getItemOrder(menuStack[menuDepth], itemId);
                    int textX = 120;
                    // Items slide in from the right, one after another
                    if (elapsed < 500 + order * 50) {
                        // Entries start centred half their width beyond x 240, just off the right
                        // edge, and end centred at 120.
                        int startX = 240 + getTextWidth(3, label) / 2;
                        int duration = 500 + order * 50;
                        int time = elapsed;
                        // The progress argument (4t²/d - t)/3 is 0 at t 0, equals d at t = d, and
                        // is negative until t reaches d/4; with d 600 and t 300 it gives (600 -
                        // 300)/3 = 100.
                        textX = interpolate(startX, 120, (time * 4 * time / duration - time) / 3, duration);
                    }
                    drawText(3, label, textX, textY + 1, 17);
                    itemY += getFontHeight(3) + 2;
                }
                if (menuScroll > 0) {
                    canScrollUp = true;
                }
                if (menuScroll < menuItemCount - menuVisibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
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
                if (settings[1] > 0) {
                    settings[1] = 0;
                } else {
                    settings[1] = 64;
                }
            } else if (direction > 0) {
                // Steps wrap around: 64 + 8 gives 72, which exceeds 64 and becomes 0, while 0 - 8
                // becomes 64.
                if ((settings[1] += 8) > 64) {
                    settings[1] = 0;
                }
            } else if ((settings[1] -= 8) < 0) {
                settings[1] = 64;
            }
            // settings[0] is derived from the volume after every change, 1 when sound is on and 0
            // when it is off.
            if (settings[1] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[1]);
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
                loadBAIS = new ByteArrayInputStream(data);
                loadDIS = new DataInputStream(loadBAIS);
                for (int i = 0; i < rankingData.length; i++) {
                    rankingData[i] = loadDIS.readInt();
                }
                for (int i = 0; i < rankingNames.length; i++) {
                    rankingNames[i] = loadDIS.readUTF();
                }
                // The shared stream fields are cleared so the buffers are not kept between loads.
                loadBAIS = null;
                loadDIS = null;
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
            loadOOS = new ByteArrayOutputStream();
            loadDOS = new DataOutputStream(loadOOS);
            for (int i = 0; i < rankingData.length; i++) {
                loadDOS.writeInt(rankingData[i]);
            }
            for (int i = 0; i < rankingNames.length; i++) {
                loadDOS.writeUTF(rankingNames[i]);
            }
            byte[] data = loadOOS.toByteArray();
            loadOOS = null;
            loadDOS = null;
            return saveRecord(new StringBuffer("420").append(rankingMode).toString(), data);
        } catch (Exception e) {}
        return saved;
    }

    /**
     * Writes defaults for modes 0 and 1, each resetRanking also saving, then puts back the
     * previous rankingMode value.
     */
    private static void resetAllRankings() {
        int mode = rankingMode;
        for (int i = 0; i < 2; i++) {
            resetRanking(i);
        }
        rankingMode = mode;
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
     * Sets currentIndex, and with save true also records it in savedIndex.
     */
    private static void setCurrentIndex(int index, boolean save) {
        if (save) {
            savedIndex = index;
        }
        currentIndex = index;
    }
}
