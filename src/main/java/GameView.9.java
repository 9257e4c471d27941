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
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * A GameCanvas that is also the Runnable for its own game thread; the one-argument constructor
 * records this instance and its owner in static fields, so the static methods act on a single
 * shared view.
 */
public final class GameView extends GameCanvas implements Runnable {

    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;

    private static final int TILE_WIDTH = 24;
    private static final int TILE_HEIGHT = 20;
    /**
     * 16 columns by 15 rows: the code takes the column as cell & 0xf and the row as cell >> 4, so
     * cell 35 is row 2, column 3.
     */
    private static final int BOARD_CELLS = 240;

    private static int[] intTable;
    private static int bufferPos;
    private static int bufferLength;

    /**
     * ASCII bytes of the PNG chunk type names, kept as byte arrays so they can be matched against
     * raw bytes.
     */
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();

    private static byte[] imageBuffer = new byte[78674];

    private static int resourceIndex;

    private static VolumeControl volumeControl;

    /**
     * Under the MIDP Font constants these arguments select a proportional face, bold style and
     * small size.
     */
    private static Font boldFont = Font.getFont(64, 1, 8);

    private static int startTime;
    private static int lastTime;
    private static int animTime;
    private static int blinkTime;
    private static int elapsedTicks;
    private static int frameCount;

    /**
     * Index 36 holds the saved-game flag (set to 1 by saveGame, cleared by clearSaveFlag) and
     * index 35 holds the low byte of currentTime at the last save.
     */
    private static byte[] saveData;
    private static byte[] glyphAdvances;

    private static boolean showLoadingText;

    private static byte screenMode;

    private static boolean settingFlag;

    /**
     * Text table indexed by fixed numbers throughout the class; labels[23] is the second argument
     * to every formatGrouped call.
     */
    private static String[] labels = new String[149];

    private static boolean resumeFlag;

    private static Graphics graphics;

    private static boolean startedFlag = false;
    private static boolean pausedFlag;

    private static ByteArrayOutputStream recordBytes;
    private static DataOutputStream recordWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadReader;

    private static boolean needsRepaint;

    private static AppMidlet midlet;
    public static Thread gameThread;
    private static GameView canvas;

    private static int[] bestScores = new int[5];
    private static int modeIndex;

    private static int textLeft;
    private static int textTop;

    private static int pageCount;

    private static int textWidth;
    private static int textHeight;
    private static int textPadX;
    private static int textPadY;
    private static int textLines;

    private static int dialogWidth;

    private static int lineHeight;
    private static int lineCount;
    private static int scrollOffset;

    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int contentHeight;

    private static int textX;
    private static int textY;
    private static int textFont;
    private static int pageIndex;

    private static boolean snapToGrid;

    private static int finalScore;
    private static int bonusTimer;
    private static int energy;
    private static int bestLevel;
    private static int bonusDelay;
    private static int currentTime;

    private static int[] cellValues;
    private static int[] cellOffsetsY;
    private static int[] cellOffsetsX;

    private static int[] fallingPieces;
    private static int[] fallingOffsets;

    private static int difficulty;

    private static int fallingCell;
    private static int fallingOffsetY;
    private static int fallingOffsetX;
    private static int fallingTurn;

    private static int currentMenu;

    private static boolean scrolling;
    private static boolean confirmPending;

    private static int[] leftEdge;
    private static int[] rightEdge;
    private static int[] altRightEdge;
    private static int[] altLeftEdge;

    private static int extraRows;
    private static int elapsedTime2;
    private static int bonusCount2;
    private static int messageY;

    /**
     * When 1, drawPiece runs the piece-39 animation at its fast 200-unit cycle instead of the
     * 1200-unit one.
     */
    private static byte stateKind;

    private static int boardX;
    /**
     * Fixed-point scroll position with 10 fraction bits: the pixel offset used when drawing is
     * scrollY >> 10.
     */
    private static int scrollY;
    private static int gridTop;

    private static int lifeCount;

    private static int countdown;
    private static int scoreLineY;

    private static int speedStep;
    private static int fallSpeed;
    private static int fallTimer;
    private static int dropTimer;

    private static int activeFrame;
    private static int normalFrame;
    private static int highlightFrame;
    private static boolean highlighting;

    private static int introStep;

    private static boolean dialogActive;

    private static int dialogBoxWidth;
    private static int dialogBoxHeight;
    private static int dialogBoxX;

    private static int shownBest;

    private static int dialogBoxY;
    private static int dialogTextOffset;
    private static int dialogTimer;

    private static boolean compactDialog;
    private static boolean busy;

    private static int dialogTextY;
    private static int dialogLabelY;
    private static int dialogStage;

    private static boolean frameShown;
    private static boolean messageShown;
    private static boolean overlay;

    private static String message;

    private static int buttonFrame;
    private static int optionStep;
    private static int slideDirection;

    private static int loadingDot;

    private static boolean backgroundLoaded;

    // Draws the side walls, a second copy below when the view scrolls.
    private static void drawWalls() {
        // Counts wall rows across both passes; the wrap test at the end uses it to find the height
        // of one full copy.
        int rowCount = 0;
        activeFrame = normalFrame;
        int passes = 1;
        // A second pass draws another copy below the first so the walls can scroll without a gap;
        // menu 2 also uses it, with the first pass drawing the alternate edges in the highlight
        // frame.
        if (currentMenu == 2 || scrolling && !confirmPending) {
            passes = 2;
        }
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 0 && currentMenu == 2) {
                activeFrame = highlightFrame;
                highlighting = true;
            }
            int leftX = 0;
            int rightX = 240;
            // Rows are 40 pixels apart starting 20 above the top, so 8 rows cover the 320-pixel
            // screen.
            int y = -20;
            for (int i = 0; i < 8; i++) {
                int left;
                if (currentMenu == 2 && pass == 0) {
                    left = altLeftEdge[i];
                } else {
                    left = leftEdge[i];
                }
                // Wall codes cycle in sixes through (v-1)%6+1. On the left, kind 3 steps the wall
                // in 24 pixels before it is drawn and kind 2 after it; for example code 8 gives
                // (7%6)+1 = 2, so leftX grows by 24 after that tile.
                if ((left - 1) % 6 + 1 == 3) {
                    leftX -= 24;
                }
                drawWallTile(left, leftX, y + (scrollY >> 10) + (320 + 40 * (extraRows + 1)) * pass);
                if ((left - 1) % 6 + 1 == 2) {
                    leftX += 24;
                }
                int right;
                if (currentMenu == 2 && pass == 0) {
                    right = altRightEdge[i];
                } else {
                    right = rightEdge[i];
                }
                // The right side mirrors the left: kind 6 steps rightX out before drawing and kind
                // 5 steps it in after.
                if ((right - 1) % 6 + 1 == 6) {
                    rightX += 24;
                }
                drawWallTile(right, rightX, y + (scrollY >> 10) + (320 + 40 * (extraRows + 1)) * pass);
                if ((right - 1) % 6 + 1 == 5) {
                    rightX -= 24;
                }
                y += 40;
                rowCount++;
            }
            // Vertical offset of the second copy: one screen plus one 40-pixel row per filler row,
            // e.g. 360 when extraRows is 0.
            int passOffset = (320 + 40 * (extraRows + 1)) * pass;
            for (int i = 0; i < extraRows + 1; i++) {
                // Filler rows walk each wall back to the screen edge one 24-pixel step per row,
                // using straight pieces (1 and 4) once it is there, so the bottom of one copy
                // lines up with the top of the next.
                if (leftX == 0) {
                    drawWallTile(1, leftX, y + (scrollY >> 10) + passOffset);
                } else if (leftX > 0) {
                    leftX -= 24;
                    drawWallTile(3, leftX, y + (scrollY >> 10) + passOffset);
                }
                if (240 == rightX) {
                    drawWallTile(4, rightX, y + (scrollY >> 10) + passOffset);
                } else if (240 > rightX) {
                    rightX += 24;
                    drawWallTile(6, rightX, y + (scrollY >> 10) + passOffset);
                }
                y += 40;
                rowCount++;
            }
            activeFrame = normalFrame;
            highlighting = false;
        }
        // Short-circuit evaluation means scrollY only moves when scrolling without a pending
        // confirm, by 1000/1024 of a pixel per call. With two passes and extraRows 0, rowCount is
        // 18, so the wrap comes after 360 pixels, exactly the second copy's offset, which makes
        // the loop seamless.
        if (scrolling && !confirmPending && -(scrollY -= 1000) >= rowCount * 20 << 10) {
            scrollY += rowCount * 20 << 10;
        }
    }

    /**
     * Draws one tile by kind: zero draws nothing and negative values draw as their absolute value.
     * 1-8 are plain images, 39 and 33-36 are animated from animTime, 9-32 get an overlay, and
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
            drawImage(piece + 679, x, y, 20, 0);
            return;
        }
        if (piece == 39) {
            // Piece 39 holds frame 0 for the first half of each 1200-unit cycle, then steps
            // through six frames; at animTime 900, 6*300/600 = 3.
            if (animTime % 1200 >= 600) {
                frame = 6 * (animTime % 1200 - 600) / 600;
            }
            if (stateKind == 1) {
                frame = 6 * (animTime % 200) / 200;
            }
            drawImage(frame + 689, x, y, 20, 0);
            // The eye overlay rises from 0 to 2 over the first 300 units of each 600-unit cycle
            // and falls back over the second half, where a mirrored second image is also drawn.
            if (frame == 0) {
                int eye;
                if (animTime % 600 < 300) {
                    eye = 3 * (animTime % 300) / 300;
                } else {
                    eye = 2 - 3 * (animTime % 300) / 300;
                    drawImage(48 - eye, x + 6, y + 12, 3, 0);
                }
                drawImage(eye + 46, x + 12, y + 6, 3, 0);
            }
            return;
        }
        if (piece < 33) {
            drawImage(piece + 680 - 25, x, y, 20, 0);
            drawImage(688, x + 6, y + 6, 20, 0);
            return;
        }
        if (piece < 37) {
            switch (piece) {
                case 33:
                    drawImage(6 * (animTime % 1200) / 1200 + 54, x, y, 20, 0);
                    return;
                case 34:
                    {
                        // Ping-pong over five frames: forward in the first 400 units of each
                        // 800-unit cycle, reversed in the second.
                        int step = 5 * (animTime % 400) / 400;
                        if (animTime % 800 > 400) {
                            step = 4 - step;
                        }
                        drawImage(step + 60, x, y, 20, 0);
                        return;
                    }
                case 35:
                    // Piece 35 rests on frame 0 for 500 units, then animates five frames over the
                    // remaining 600 of its 1100-unit cycle.
                    if (animTime % 1100 >= 500) {
                        frame = 5 * (animTime % 1100 - 500) / 600;
                    }
                    drawImage(frame + 65, x, y, 20, 0);
                    return;
                case 36:
                    drawImage(6 * (animTime % 1000) / 1000 + 70, x, y, 20, 0);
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
            drawImage((piece - 1000 - 1 + 8) % 8 + 680, x, y, 20, 0);
            // A level-0 badge blinks, shown only while bit 8 of blinkTime is clear, so it toggles
            // every 256 units; higher levels always show.
            if ((blinkTime >> 8 & 1) == 0 || level != 0) {
                drawImage(level + 695, x + 12, y + 12, 3, 0);
            }
        }
    }

    /**
     * Empty cells (0) and cells holding 100 are skipped. A negative cellOffsetsY acts as a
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
                    savedTimer = cellOffsetsY[cell];
                    if (cellOffsetsY[cell] >= -400) {
                        piece -= 10000;
                    } else {
                        cellOffsetsY[cell] = cellOffsetsY[cell] % 400;
                    }
                }
                if (cellOffsetsY[cell] < 0) {
                    // The effect frame counts down from 5 at timer -1 to 0 at timer -400. It is
                    // above 2 only while the timer is at -200 or higher, and then for ordinary
                    // pieces it is flipped to 0-2 and the piece itself is hidden.
                    if (cellOffsetsY[cell] >= -400 && (effect = 5 - 6 * (-cellOffsetsY[cell] - 1) / 400) > 2) {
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
                    offsetY = cellOffsetsY[cell];
                    offsetX = cellOffsetsX[cell];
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
                if (snapToGrid) {
                    y = 0 + (cell >> 4) * 20 + (offsetY >> 12) + gridTop;
                    x = boardX + (cell & 0xf) * 24 / 2;
                } else {
                    x = boardX + ((cell & 0xf) * 24 + offsetX * 24 / 112 >> 1);
                    y = 0 + (cell >> 4) * 20 - offsetY * 20 / 150 + gridTop;
                }
                if (visible != 0) {
                    drawPiece(piece, x, y);
                }
                if (effect != -1) {
                    drawImage(effect + 705, x + 12, y + 12, 3, 0);
                }
                // For -20000 cells the timer was already reduced modulo 400 above, so this marker
                // can appear only on unmarked cells of kinds 33-36.
                if (cellOffsetsY[cell] < -400 && piece < 37 && piece >= 33 && !isMarkerHidden()) {
                    drawImage(707, x + 12, y + 12, 3, 0);
                }
                if (cellValues[cell] <= -20000) {
                    cellOffsetsY[cell] = savedTimer;
                }
            }
        }
    }

    /**
     * Draws up to three active pieces around fallingCell; skipped while an overlay is up or when
     * fallingCell is -1.
     */
    private static void drawFallingPiece() {
        if (overlay) {
            return;
        }
        if (fallingCell == -1) {
            return;
        }
        int rowShift = 0;
        int shiftX;
        // fallingOffsetX is scaled so that 32000 units equal one 24-pixel column, and the sum is
        // halved to match the board's half-width columns.
        int x = (shiftX = 24 * fallingOffsetX / 32000) + (boardX << 1) + (fallingCell & 0xf) * 24 >> 1;
        for (int i = 0; i < 3; i++) {
            if (fallingPieces[i] != 0) {
                // Adding 15 or 17 to a cell index in a 16-wide grid means one row down and one
                // column left or right; fallingTurn scales that, so with fallingCell 20 and turn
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
                drawPiece(fallingPieces[i], x + 24 * fallingOffsets[i] / 150 / 2,
                        20 * fallingOffsets[i + 3] / 150 + (fallingCell + fallingTurn * rowShift >> 4) * 20 - 20 * fallingOffsetY / 32000 + gridTop);
            }
        }
    }

    private static void showIntro(boolean fromSave) {
        busy = false;
        // Placeholder 1 gets the formatted energy value and placeholder 2 gets labels[113].
        String intro = replacePlaceholder(
            replacePlaceholder(labels[124], formatGrouped(energy, labels[23]), 1),
            labels[113], 2);

        introStep = 0;
        speedStep = 3;
        fallSpeed = 655360;

        // Clears all six slots of fallingPieces, which is therefore at least six long even though
        // only the first three are drawn as pieces.
        for (int i = 0; i < 3; ++i) {
            fallingPieces[i] = 0;
            fallingPieces[i + 3] = 0;
        }

        fallTimer = 0;
        dropTimer = 0;

        // The box is two text lines taller than the screen, so the text starts out partly
        // off-screen.
        setupTextBox(3, intro, 0, 0, SCREEN_W,
            SCREEN_H + (getFontHeight(3) << 1), 0, 0, 15, true);
    }

    /**
     * Centre of a cell on the half-width grid: (col*24 + 24) >> 1 = col*12 + 12, offset by boardX;
     * cellY below adds no gridTop.
     */
    private static int cellX(int idx) {
        return boardX + ((idx & 15) * TILE_WIDTH + TILE_WIDTH >> 1);
    }

    private static int cellY(int idx) {
        return 0 + (idx >> 4) * TILE_HEIGHT + 12;
    }

    private static void setMessage(String text) {
        messageShown = true;
        message = text;
    }

    /**
     * Menu 23 builds the score box with its own geometry; every other menu lays the message out as
     * a paged text box. Either way the dialog ends at stage 2 with the buttons sliding in.
     */
    private static void openDialog(String msg) {
        dialogStage = 1;
        buttonFrame = 0;
        dialogTimer = 0;
        dialogActive = false;
        compactDialog = false;
        overlay = false;

        if (currentMenu == 23) {
            int w0 = measureText(0, formatGrouped(bestLevel, labels[23]));
            int w1 = measureText(0, formatGrouped(bonusTimer, labels[23]));
            int w = w0 < w1 ? w1 : w0;
            int w2 = measureText(0, labels[117]);
            int w3 = measureText(0, labels[118]);
            int labelWidth;
            // The box fits the widest of the two formatted numbers and the two labels. If the
            // widest is 100, it becomes 128, then 162; since 162+21 < 240 it grows to 190, centred
            // at x = 25.
            int boxWidth = (labelWidth = w2 < w3 ? w3 : w2) < w ? w : labelWidth;
            boxWidth += 28;
            int h = 28 + (getFontHeight(3) << 2);
            // The free area runs from y 53 down to the bottom text line and soft-key strip; when
            // four lines plus 28 pixels of border do not fit there, the box shows only the final
            // score.
            if (320 - getFontHeight(3) - 5 - 53 - getFontHeight(5) < h) {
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
            dialogBoxY = 53 + (320 - getFontHeight(3) - 5 - 53 - getFontHeight(5) >> 1)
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
            shownBest = bestLevel;
            dialogActive = true;
        }
        if (!dialogActive) {
            int h = 320 - getFontHeight(3) - 5 - 53 - getFontHeight(5);
            // Floor of two text lines plus borders and button space, so small fonts never shrink
            // the text box below usable size.
            int minHeight = (getFontHeight(3) << 1) + 28 + 36 + 18;
            if (h < minHeight) {
                h = minHeight;
            }
            setupTextBox(3, msg, 7, 53, 226, h, 17, 32, 15, true);

            setPendingScreen(-1, true);
            dialogTextY = dialogLabelY = 53 + (320 - getFontHeight(3) - 5 - 53 - getFontHeight(5) >> 1)
                + getFontHeight(5) - contentHeight / 2;
            dialogStage = 2;
            moveCursor(24, dialogTextY);
        }
        busy = true;
        frameShown = true;
        optionStep = 0;
        slideDirection = 1;
    }

    private static void closeDialog() {
        busy = false;
        overlay = false;
        messageShown = false;
        optionStep = -1;
        buttonFrame = 0;
        setPendingScreen(0, true);
    }

    /**
     * Runs once per tick while a dialog is open: advances the button slide, closes the dialog on
     * stage -1, and keeps the cursor just below the dialog text.
     */
    private static void updateDialog() {
        if (!busy) {
            return;
        }
        // button slide animation, in or out
        if (optionStep > -1) {
            // optionStep counts elapsed ticks at 64 per frame, so a full slide of four frames
            // takes 256 ticks; sliding in stops once the frame would pass 3, sliding out stops
            // once it falls below 1.
            optionStep += elapsedTicks;
            if (slideDirection == 1) {
                if ((buttonFrame = optionStep / 64) > 3) {
                    optionStep = -1;
                    buttonFrame = 3;
                    slideDirection = 0;
                }
            } else {
                if ((buttonFrame = (256 - optionStep) / 64) > 3) {
                    buttonFrame = 3;
                }
                if (buttonFrame < 1) {
                    optionStep = -1;
                    buttonFrame = 0;
                }
            }
        }
        int padY = 0;
        if (dialogStage == -1) {
            closeDialog();

            // Menus from 3 up advance their stage after the dialog closes.
            if (currentMenu >= 3) {
                advanceStage(currentMenu);
            }
        }
        if (dialogStage == 2 && currentMenu == 23) {
            setState(19);
        }
        // The cursor drops an extra 18 pixels when dialogWidth exceeds 1, matching drawPanel,
        // which shrinks the panel by 18 at each end only when it does not.
        if (dialogWidth > 1) {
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
        if (!dialogActive && dialogWidth <= 1) {
            y += 18;
            h -= 36;
        }
        drawImage(13, x, y, 20, 0);
        drawImage(14, x + w, y, 24, 0);
        drawImage(15, x + w, y + h, 40, 0);
        drawImage(16, x, y + h, 36, 0);
        // Each clip keeps a tiled strip or the fill from running past the corners, since the loops
        // step a full 14 pixels and can overshoot the last span.
        setClip(x + 14, y, w - 28, h);
        for (int px = x + 14; px < x + w - 14; px += 14) {
            drawImage(17, px, y, 20, 0);
            drawImage(19, px, y + h, 36, 0);
        }
        setClip(0, y, SCREEN_W, h);
        setClip(x, y + 14, w, h - 28);
        for (int py = y + 14; py < y + h - 14; py += 14) {
            drawImage(18, x, py, 20, 0);
            drawImage(20, x + w, py, 24, 0);
        }
        setClip(x + 14, y + 14, w - 28, h - 28);
        for (int px = x; px < x + w; px += 14) {
            for (int py = y; py < y + h; py += 14) {
                drawImage(21, px, py, 20, 0);
            }
        }
        setClip(0, 0, SCREEN_W, SCREEN_H);
        // Page arrows appear only for text dialogs, reflecting whether earlier or later pages
        // exist.
        if (!dialogActive) {
            boolean hasPrevious = false;
            if (pageIndex > 0) {
                hasPrevious = true;
            }
            boolean hasNext = false;
            if (pageIndex < pageCount - 1) {
                hasNext = true;
            }
            drawPageArrows(hasPrevious, hasNext);
        }
    }

    private static void drawDialog() {
        if (!busy) {
            return;
        }
        int rightKey = -1;
        if (dialogActive) {
            drawPanel(dialogBoxX, dialogTextY, dialogBoxWidth, dialogBoxHeight);
        } else if (frameShown) {
            drawPanel(contentX, contentY, contentWidth, contentHeight);
        }
        if (messageShown) {
            int messageX = contentX + contentWidth / 2;
            // The message sits 5 pixels below the panel top, plus 18 when the panel was inset in
            // drawPanel.
            int messageTop = contentY + 26 - 20 - 1;
            if (dialogActive) {
                messageTop = dialogTextY + 26 - 20 - 1;
                messageX = dialogBoxX + dialogBoxWidth / 2;
            }
            if (!dialogActive && dialogWidth <= 1) {
                messageTop += 18;
            }
            drawString(5, message, messageX, messageTop, 33);
            // On menu 23, every tenth currentTime the message top is stored in messageY as fixed
            // point with 14 fraction bits.
            if (23 == currentMenu && currentTime % 10 == 0) {
                messageY = messageTop << 14;
            }
        }
        if (dialogActive) {
            int rowY = dialogTextY + dialogTextOffset;
            // The full score box shows label, best value, label and final score on four lines; the
            // compact one keeps only the final score.
            if (!compactDialog) {
                drawString(3, labels[117], 120, rowY + 0 * getFontHeight(3), 17);
                drawString(4, formatGrouped(shownBest, labels[23]), 120, rowY + 1 * getFontHeight(3), 17);
                drawString(3, labels[118], 120, rowY + 2 * getFontHeight(3), 17);
                drawString(4, formatGrouped(finalScore, labels[23]), 120, rowY + 3 * getFontHeight(3), 17);
            } else {
                drawString(3, labels[118], 120, rowY, 17);
                drawString(4, formatGrouped(finalScore, labels[23]), 120, rowY + getFontHeight(3), 17);
            }
        } else {
            drawTextPage(textFont, textX, textY, pageIndex);
        }
        // Soft-key labels come from the label table: confirm-style pair 103/104 on menu 12, 114 on
        // menus 19-22, 50 elsewhere; -1 leaves the right key empty.
        int leftKey;
        if (currentMenu == 12 && !confirmPending) {
            leftKey = 103;
            rightKey = 104;
        } else if (currentMenu >= 19 && currentMenu <= 22) {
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
        if (bestScores[modeIndex] == 7) {
            if (key == 1) {
                return 1638416;
            }
            return 1900560;
        }
        // Outside menus 28 and 17, mode value 8 and a pending confirm on menu 3, only key 10 gets
        // an area (the size of image 54); all other keys get 0.
        if (currentMenu != 28 && currentMenu != 17 && bestScores[modeIndex] != 8 && (!confirmPending || currentMenu != 3)) {
            if (key == 10) {
                return imageHeight(54) << 16 | imageWidth(54);
            }
            return 0;
        }
        return imageHeight(54) << 16 | imageWidth(54);
    }

    /**
     * Writes eight game ints, then all 240 cells; negative cell values, which hold in-progress
     * effects, are stored as 0 so a reload starts from settled pieces. Nothing is saved while a
     * confirm is pending.
     */
    private static void saveGame() {
        if (confirmPending) {
            return;
        }

        try {
            recordBytes = new ByteArrayOutputStream();
            recordWriter = new DataOutputStream(recordBytes);

            recordWriter.writeInt(energy);
            recordWriter.writeInt(currentTime);
            recordWriter.writeInt(difficulty);
            recordWriter.writeInt(bonusDelay);
            recordWriter.writeInt(bestLevel);

            recordWriter.writeInt(bonusCount2);
            recordWriter.writeInt(elapsedTime2);
            recordWriter.writeInt(lifeCount);

            for (int i = 0; i < BOARD_CELLS; ++i) {
                if (cellValues[i] >= 0) {
                    recordWriter.writeInt(cellValues[i]);
                } else {
                    recordWriter.writeInt(0);
                }
            }
        } catch (Exception e) {
        }

        byte[] saveBytes = recordBytes.toByteArray();
        recordBytes = null;
        recordWriter = null;
        saveRecord("savegame", saveBytes);
        // Marks a saved game as present and records the low byte of currentTime before the options
        // are written out.
        saveData[36] = 1;

        saveData[35] = (byte)currentTime;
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
            loadBuffer = new ByteArrayInputStream(saveBuf);
            loadReader = new DataInputStream(loadBuffer);
            energy = loadReader.readInt();
            currentTime = loadReader.readInt();
            difficulty = loadReader.readInt();
            bonusDelay = loadReader.readInt();
            bestLevel = loadReader.readInt();

            bonusCount2 = loadReader.readInt();
            elapsedTime2 = loadReader.readInt();
            lifeCount = loadReader.readInt();

            for (int i = 0; i < BOARD_CELLS; ++i) {
                cellValues[i] = loadReader.readInt();
            }

            loadBuffer = null;
            loadReader = null;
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
                drawImage(2, 120, 0, 17, 0);
            } else {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, SCREEN_W, SCREEN_H);
            }
            int halfWidth = measureText(5, new StringBuffer().append(labels[18]).append("...").toString()) >> 1;
            drawString(5, labels[18], 120 - halfWidth, 160, 36);
            drawString(5, dots, 120 - halfWidth + measureText(5, labels[18]), 160, 36);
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
        canvas = this;
        setFullScreenMode(true);
        // The thread runs this canvas but is only created here; it is not started in this
        // constructor.
        gameThread = new Thread(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
