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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int gameState;
    private static int nextState;
    private static int frameCounter;
    private static int keyStates;
    private static int menuSelection = 0;
    private static VolumeControl volumeControl;
    /**
     * getFont(64, 1, 8) asks MIDP for a proportional, bold, small font.
     */
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int currentSound;
    private static int elapsedTime;
    private static boolean soundOn;
    private static boolean vibraOn;
    private static boolean paused;
    /**
     * This file reads texts[23] as the score format and texts[146] as the time template, with
     * parameters 1 and 2.
     */
    private static String[] texts = new String[149];
    private static int[] highScores = new int[5];
    private static int[] highScoreLevels = new int[5];
    private static short[] particleData = new short[210];
    private static short[] particleState = new short[210];
    private static int cursorCell;
    private static int cursorDirection;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragTimer;
    private static int feverTimer;
    private static boolean feverActive;
    private static int timeLimit;
    private static int score;
    private static int scorePopup;
    private static int level;
    /**
     * Index is row*16+column. 0 is empty and 1 to 32 are coloured pieces whose colour number is
     * (value-1)%8+1. 33 to 36 are specials, and 100 is skipped by every clear here. A negative
     * value marks a cell picked for clearing; triggerSpecial also subtracts 10000 or 20000.
     */
    private static int[] cells;
    /**
     * findMatches treats 0 here as "just negated by countGroup". Accepted or blasted cells get
     * -400 or lower, which keeps them marked during later undo passes.
     */
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] pieceQueue;
    /**
     * Raised by one each time fever starts, capped at 8. The HUD draws sprite 37+multiplier-1.
     */
    private static int multiplier;
    private static int gameMode;
    private static int displayState;
    private static boolean timeAttack;
    private static int playTime;
    private static int transitionStep;
    /**
     * Counts accepted groups while chainBlocked is false; reaching 4 outside fever starts fever.
     */
    private static int chain;
    private static boolean chainBlocked;
    private static int warningTime;
    private static boolean cellsMoved;
    private static int chainFlashTimer;
    private static boolean settlePending;
    private static boolean settleStepDone;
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
    private static int primaryColor;
    private static int secondaryColor;
    private static int boardX;
    private static int feverLevel;
    private static int gaugeValue;
    private static int multiplierX;
    private static int multiplierY;
    private static int scoreX;
    private static int scoreY;
    /**
     * Flat triples of x (shifted left by 9), y and base sprite index; decorationCount counts
     * triples.
     */
    private static int[] decorations;
    private static int decorationCount;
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
    private static String statusText;

    // Sets off a special piece at the given cell and returns how many filled cells it cleared.
    private static int triggerSpecial(int type, int cell) {
        boardChanged = true;
        int cleared = 0;
        int keeperCell = 0;
        // In mode 2 the first cell holding 39 is remembered and rewritten at the end, so the
        // clears below cannot remove it; keeperCell stays 0 if none is found.
        if (gameMode == 2) {
            for (int k = 0; k < 240; ++k) {
                if (cells[k] == 39) {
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
                        int rowStart = (cell + dy * 16) / 16 << 4;
                        if (target >= rowStart && target < rowStart + 16 && target < 240 && isPlayableCell(target) && cells[target] != 100
                                && (cells[target] < 33 || cells[target] >= 37)) {
                            // Inner cells (|dy| ≤ 1, |dx| ≤ 2) get offset -400 and the outer ring
                            // gets -480.
                            int ring = 1;
                            if (absValue(dy) < 2 && absValue(dx) < 3) {
                                ring = 0;
                            }

                            if (cells[target] != 0) {
                                ++cleared;
                            }

                            // An already-marked cell is zeroed first so the next line gives
                            // exactly -10000 instead of stacking. For example, -5 becomes -10000,
                            // while 5 becomes -10005.
                            if (cells[target] < 0) {
                                cells[target] = 0;
                            }

                            cells[target] = -absValue(cells[target]) - 10000;
                            cellOffsetY[target] = -400 - ring * 80;
                        }
                    }
                }
                break;
            case 35: {
                // Columns are 12 pixels apart (24/2) because playable cells alternate. For
                // example, column 4 gives boardX+60, and the beam starts at row*20+12.
                int beamX = boardX + (cell & 15) * 24 / 2 + 12;
                drawBeam(beamX, 0 + (cell >> 4) * 20 + 12, beamX, 320, 711, 128);
                drawBeam(beamX, 0 + (cell >> 4) * 20 + 12, beamX, 0, 711, 128);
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
                for (int row = cell; row < 240; row += 16) {
                    ++distance;

                    for (int col = fromCol; col <= toCol; ++col) {
                        if (isPlayableCell(row + col) && cells[row + col] != 100 && (cells[row + col] < 33 || cells[row + col] >= 37)) {
                            if (cells[row + col] != 0) {
                                ++cleared;
                            }

                            if (cells[row + col] < 0) {
                                cells[row + col] = 0;
                            }

                            cells[row + col] = -absValue(cells[row + col]) - 10000;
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
                        if (isPlayableCell(row + col) && cells[row + col] != 100) {
                            if (cells[row + col] != 0) {
                                ++cleared;
                            }

                            if (cells[row + col] < 0) {
                                cells[row + col] = 0;
                            }

                            cells[row + col] = -absValue(cells[row + col]) - 10000;
                            cellOffsetY[row + col] = -400 - upDistance * 40;
                        }
                    }
                }
                break;
            }
            case 36: {
                int rounds = 0;
                // The special itself gets the 20000 marker and the longest delay, -1400.
                cells[cell] = -20036;
                cellOffsetY[cell] = -1400;

                // Clears every piece of each queued colour, taking colours from the front of the queue.
                for (; rounds < 8 && (clearColor = pendingColors[0]) != 0; ++rounds) {
                    for (int k = 0; k < 7; ++k) {
                        pendingColors[k] = pendingColors[k + 1];
                    }

                    for (int k = 0; k < 240; ++k) {
                        // Matches by colour number. With clearColor 8, values 8, 16, 24 and 32
                        // qualify, since for example (16-1)%8 = 7. absValue lets already-marked
                        // cells be re-marked too.
                        if (absValue(cells[k]) > 0 && absValue(cells[k]) < 33 && (absValue(cells[k]) - 1) % 8 == clearColor - 1) {
                            ++cleared;
                            cells[k] = -absValue(cells[k]) - 20000;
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
            cells[keeperCell] = 39;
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

        for (int k = 0; k < 240; ++k) {
            if (cells[k] > 0 && cells[k] < 33) {
                // Reset so that only a type-36 special reached by this particular fill sets a
                // colour.
                clearColor = 0;
                int groupSize;
                if ((groupSize = countGroup(k, cells[k])) >= 4) {
                    for (int j = 0; j < 240; ++j) {
                        // Cells negated by the latest fill still have offset ≥ 0, so only they get
                        // -400-wave*400 (first group -400, second -800). Earlier groups keep their
                        // delays.
                        if (cells[j] < 0 && cellOffsetY[j] >= 0) {
                            cellOffsetY[j] = -400 - wave * 400;
                        }

                        // Specials reached by the fill are flipped back to positive with the same
                        // delay, so they stay on the board as triggered. Any of types 34 to 36
                        // sets strongSpecial.
                        if (-cells[j] < 37 && -cells[j] >= 33) {
                            if (-cells[j] != 33) {
                                strongSpecial = 1;
                            }

                            playSound(2);
                            boardChanged = true;
                            cells[j] = -cells[j];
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
                        if (++chain >= 4 && !feverActive) {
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
                        int sparkX = 153 + chain * 10 + chain - 5;
                        if (multiplier < 8) {
                            for (int p = 0; p < 8; ++p) {
                                // Velocities are shifted left by 11. For example, r%5 = 4 gives
                                // (4-2)<<11 = 4096.
                                spawnParticle(sparkX, scoreY, nextRandom() % 5 - 2 << 11, nextRandom() % 6 - 4 << 11, 0, 2000, 600 + (nextRandom() & 511));
                            }
                        }
                    } else {
                        chain = 0;
                    }
                } else {
                    // Group too small: undo the marks left by countGroup.
                    for (int j = 0; j < 240; ++j) {
                        // Only cells with offset 0 were marked by this failed fill. Cells from
                        // accepted groups carry negative offsets and stay marked. Negated specials
                        // are restored either way.
                        if (cells[j] < 0 && cellOffsetY[j] == 0 || -cells[j] < 37 && -cells[j] >= 33) {
                            cells[j] = -cells[j];
                        }
                    }
                }
            }
        }

        if (specialTriggered) {
            for (int k = 0; k < 240; ++k) {
                // With a type 34 to 36 special, every marked cell is pulled to -400 so they share
                // the shortest delay. Otherwise only the specials take the last wave's delay,
                // which is -1200 when wave is 3.
                if (strongSpecial != 0) {
                    if (cellOffsetY[k] <= -400) {
                        cellOffsetY[k] = -400;
                    }
                } else if (cells[k] < 37 && cells[k] >= 33 && cellOffsetY[k] <= -400) {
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
        cells[cell] = -cells[cell];
        // Colour 8 maps to 0, so values 8 and 16 join the same group. Recursive calls pass
        // colorIndex, so the index never changes.
        int colorIndex = color % 8;
        // Colour index 0 is stored as 8 so it matches triggerSpecial's numbering of (|v|-1)%8+1.
        if (absValue(cells[cell]) == 36) {
            clearColor = (byte) colorIndex;
            if (clearColor == 0) {
                clearColor = 8;
            }
        }

        int left;
        // Neighbours are the same row ±2 and the four diagonals ±15 and ±17. The column and index
        // guards keep each target inside 0..239, and specials 33 to 36 join a group of any colour.
        if ((cell & 15) > 1 && ((left = cells[cell - 2]) % 8 == colorIndex && left > 0 && left < 33 || left >= 33 && left < 37)) {
            count += countGroup(cell - 2, colorIndex);
        }

        int right;
        if ((cell & 15) < 14 && ((right = cells[cell + 2]) % 8 == colorIndex && right > 0 && right < 33 || right >= 33 && right < 37)) {
            count += countGroup(cell + 2, colorIndex);
        }

        int upLeft;
        if ((cell & 15) > 0 && cell > 17 && ((upLeft = cells[cell - 1 - 16]) % 8 == colorIndex && upLeft > 0 && upLeft < 33 || upLeft >= 33 && upLeft < 37)) {
            count += countGroup(cell - 1 - 16, colorIndex);
        }

        int upRight;
        if ((cell & 15) < 15 && cell > 15 && ((upRight = cells[cell + 1 - 16]) % 8 == colorIndex && upRight > 0 && upRight < 33 || upRight >= 33 && upRight < 37)) {
            count += countGroup(cell + 1 - 16, colorIndex);
        }

        int downLeft;
        if ((cell & 15) > 0 && cell < 225 && ((downLeft = cells[cell - 1 + 16]) % 8 == colorIndex && downLeft > 0 && downLeft < 33 || downLeft >= 33 && downLeft < 37)) {
            count += countGroup(cell - 1 + 16, colorIndex);
        }

        int downRight;
        if ((cell & 15) < 15 && cell < 223 && ((downRight = cells[cell + 1 + 16]) % 8 == colorIndex && downRight > 0 && downRight < 33 || downRight >= 33 && downRight < 37)) {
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

        if (target >= 240) {
            return false;
        } else if (cells[target] != 0) {
            return false;
        } else {
            // The source is zeroed while testing so a sideways move is not blocked by the piece
            // itself. For example, moving cell 20 to 19 would otherwise see 20 as 19's right
            // neighbour.
            int saved = cells[cell];
            cells[cell] = 0;
            boolean free = true;
            if ((target & 15) > 0 && cells[target - 1] != 0) {
                free = false;
            }

            if ((target & 15) < 15 && cells[target + 1] != 0) {
                free = false;
            }

            cells[cell] = saved;
            return free;
        }
    }

    /**
     * Moves a cell's value and offsets to the neighbour that canSlide picks for the same
     * direction. The new offsets add 150 per row moved and 112 per column, with the x sign
     * opposite to the move, and keep any offset the piece already had.
     */
    private static void slideCell(int cell, int direction) {
        cellsMoved = true;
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

        cells[target] = cells[cell];
        cellOffsetY[target] = cellOffsetY[cell] + dy * 150;
        cellOffsetX[target] = cellOffsetX[cell] + dx * 112;
        cells[cell] = 0;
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

            for (int k = 0; k < 240; ++k) {
                if (cells[k] > 1000) {
                    cells[k] -= 8;
                    if (cells[k] <= 1000) {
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
        int theme = ((level - 1) / 10 % 3 + 1) % 3;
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
        if (15 == displayState) {
            return;
        }

        // From 87 upward the gauge end cap changes, and it blinks with the time warning.
        if (gaugeValue >= 87) {
            if (isTimeWarningBlink()) {
                drawSprite(29, 96, 5, 24, 0);
            } else {
                drawSprite(28, 96, 5, 24, 0);
            }
        } else if (isChainBlink()) {
            drawSprite(30, 96, 5, 24, 0);
        } else {
            drawSprite(27, 96, 5, 24, 0);
        }

        // Nine background tiles at x 0 to 72 step 9, plus a closing tile anchored at 87.
        for (int k = 0; k < 9; ++k) {
            if (isChainBlink()) {
                drawSprite(34, k * 9, 5, 20, 0);
            } else {
                drawSprite(31, k * 9, 5, 20, 0);
            }
        }

        if (isChainBlink()) {
            drawSprite(34, 87, 5, 24, 0);
        } else {
            drawSprite(31, 87, 5, 24, 0);
        }

        // The fill uses gaugeValue/9 tiles plus one tile anchored at gaugeValue. For example, 40
        // draws tiles at 0, 9, 18 and 27 and one ending at 40.
        for (int k = 0; k < gaugeValue / 9; ++k) {
            if (isTimeWarningBlink()) {
                drawSprite(33, k * 9, 5, 20, 0);
            } else {
                drawSprite(32, k * 9, 5, 20, 0);
            }
        }

        if (isTimeWarningBlink()) {
            drawSprite(33, gaugeValue, 5, 24, 0);
        } else {
            drawSprite(32, gaugeValue, 5, 24, 0);
        }
    }

    private static void drawDecorations() {
        int theme = ((level - 1) / 10 % 3 + 1) % 3;
        int offsetY = 0;
        if (displayState == 2) {
            // During state 2 decorations are pushed down 40 pixels more per transition step,
            // starting at 360.
            offsetY = 320 + 40 * (transitionStep + 1);
        }

        // Each decoration is stored as three ints: x (fixed point), y and sprite index.
        for (int k = 0; k < decorationCount * 3; k += 3) {
            drawSprite(decorations[k + 2] + theme, decorations[k] >> 9, decorations[k + 1] + offsetY, 20, 0);
        }
    }

    private static boolean isTimeWarningBlink() {
        if (timeLimit > 0 && elapsedTime >= warningTime && warningTime != 0) {
            boolean blink = false;
            // Lit while elapsedTime%200 is between 101 and 199.
            if (elapsedTime % 200 > 100) {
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
        if (15 == displayState) {
            return;
        }

        if (timeAttack) {
            drawSprite(49, 96, 48, 40, 0);
        } else {
            drawSprite(35, 96, 48, 40, 0);
        }

        drawSprite(49, 144, 48, 36, 4);
        // The score strip ends at x 87 in time attack mode and at 88 otherwise.
        int scoreRight = 87;
        if (!timeAttack) {
            scoreRight = 88;
        }

        // Ten score tiles go leftward from scoreRight and ten chain tiles go rightward from 153,
        // both 9 pixels apart.
        for (int k = 0; k < 10; ++k) {
            if (!timeAttack) {
                drawSprite(36, scoreRight - k * 9, 48, 40, 0);
            } else {
                drawSprite(50, scoreRight - k * 9, 48, 40, 0);
            }

            drawSprite(50, 153 + k * 9, 48, 36, 0);
        }

        int scoreAnchor = scoreRight;
        scoreX = scoreRight;
        scoreY = 33;
        // The score is skipped on blink frames while the chain is blocked, which makes it flash.
        if (!isFlashBlink() || !chainBlocked) {
            if (scorePopup > 0) {
                // The larger popup font is raised by an extra half of the height difference so
                // both sizes sit at the same centre.
                drawText(3, formatNumber(score, texts[23]), scoreX, scoreY - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(6)) / 2, 24);
            } else {
                drawText(6, formatNumber(score, texts[23]), scoreX, scoreY - getFontHeight(6) / 2, 24);
            }
        }

        int shownChain = chain;
        if (shownChain >= 4) {
            shownChain = 4;
        }

        int slot;
        // Slot x is 153+slot*11. A full multiplier lights all four slots. Fever fills feverLevel
        // slots, and otherwise the chain count (capped at 4) fills them, with the newest slot, or
        // all four at 4, flashing one pixel left.
        for (slot = 0; slot < 4; ++slot) {
            if (multiplier == 8) {
                drawSprite(52, 153 + slot * 10 + slot, scoreY, 6, 0);
            } else if (feverLevel > 0) {
                if (feverLevel > slot) {
                    if (feverTimer > 0 && isFlashBlink()) {
                        drawSprite(53, 153 + slot * 10 + slot - 1, scoreY, 6, 0);
                    } else {
                        drawSprite(52, 153 + slot * 10 + slot, scoreY, 6, 0);
                    }
                } else {
                    drawSprite(51, 153 + slot * 10 + slot, scoreY, 6, 0);
                }
            } else if (shownChain > slot) {
                if (isFlashBlink() && chainFlashTimer > 0 && (slot == shownChain - 1 || shownChain == 4)) {
                    drawSprite(53, 153 + slot * 10 + slot - 1, scoreY, 6, 0);
                } else {
                    drawSprite(52, 153 + slot * 10 + slot, scoreY, 6, 0);
                }
            } else {
                drawSprite(51, 153 + slot * 10 + slot, scoreY, 6, 0);
            }
        }

        // After the loop slot is 4, so slotX is 197 and the multiplier digit sits at 194+14 = 208.
        int slotX = 153 + slot * 10 + slot;
        drawSprite(45, slotX, scoreY + 6, 36, 0);
        slotX -= 3;
        multiplierX = slotX + 14;
        multiplierY = scoreY + getFontHeight(6) / 2;
        // While animating, the previous multiplier sprite is drawn at multiplierAnimX and the new
        // one at multiplierAnimY.
        if (multiplierAnimStep > -1) {
            drawSprite(37 + multiplier - 2, multiplierAnimX, multiplierY, 36, 0);
            drawSprite(37 + multiplier - 1, multiplierX, multiplierAnimY, 36, 0);
        } else {
            drawSprite(37 + multiplier - 1, multiplierX, multiplierY, 36, 0);
        }

        if (timeAttack) {
            // playTime is in milliseconds. For example, 125000 gives minutes "2" and seconds "05".
            int seconds = playTime / 1000 % 60;
            String minutesText = replaceParam(texts[146], "" + playTime / 1000 / 60, 1);
            String secondsText = seconds < 10 ? "0" + seconds : "" + seconds;
            String timeText = replaceParam(minutesText, secondsText, 2);
            getFontHeight(6);
            drawText(6, timeText, 1, 319, 36);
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
                    y += 20;
                } else if (k == 2) {
                    x += 24;
                }

                drawPiece(pieceQueue[k + 3], x, y);
            }
        }
    }

    private static void drawRail(int piece, int x, int y) {
        int theme = ((level - 1) / 10 % 3 + 1) % 3;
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
                drawSprite(base + 716 + variant, x, y, anchor, transform);
                break;
            case 2:
                drawSprite(base + 722 + variant, x, y, anchor, transform);
                break;
            case 3:
                drawSprite(base + 724 + variant, x, y, anchor, transform);
                break;
            default:
                return;
        }

        // Rail segments take their look from successive bits of the pattern, which restarts when used up.
        for (int tileX = x - step; tileX >= -step && tileX <= 240 - step; tileX -= step) {
            // railPattern is static, so the sequence carries on across calls. For example, 6 gives
            // segments 0, 0, 1 before reloading.
            int segment = railPattern % 3;
            railPattern >>= 1;
            if (railPattern == 0) {
                if (displayState == 2 && altRail) {
                    railPattern = railPatternAlt;
                } else {
                    railPattern = railPatternDefault;
                }
            }

            drawSprite(base + 719 + segment, tileX, y, anchor, transform);
        }
    }

}
