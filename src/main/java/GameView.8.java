/*
 * Runs the board logic of a falling-piece puzzle on a Java ME GameCanvas. A three-cell triangular
 * piece moves over a 16-column by 15-row grid, which is held in flat static arrays. updateGame is
 * the per-frame driver: it reads keys, steps the piece down through collides and writes it into
 * cellValues when it lands. It then keeps resolving the board over later frames (cell timers,
 * gravity, scoring, clearOrphanBlocks) until the board is idle, and then ends the level or calls
 * spawnPiece. flushPendingScore moves the points updateGame gathers into the score totals a little
 * each frame. advanceStage maps a finished stage number to the next state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements Runnable {

    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * ASCII bytes of the PNG image-data chunk type name.
     */
    private static byte[] idatChunkTag = "IDAT".getBytes();
    private static boolean paused2 = false;
    private static int frameTick;
    private static Image[] images = new Image[778];
    private static int cursorX3 = 0;
    private static VolumeControl volumeControl;
    private static int pointer = -1;
    private static int touchX;
    private static int touchY;
    private static int dragX;
    private static int dragY;
    private static int bonusValue;
    private static int frameDelta;
    private static boolean animationPaused;
    /**
     * Per-unlock persisted flags: a zero entry means that unlock has not been earned yet; index 10
     * also caps the bonus type when bonusRestricted is set.
     */
    private static byte[] savedFlags;
    private static byte[] rawData;
    private static short[] lookupTable;
    private static int[] workBuffer;
    private static boolean[] effectActive = new boolean[20];
    private static Graphics graphics;
    private static boolean needsRepaint = false;
    private static int menuSelection;
    private static int[] bestScores = new int[5];
    private static int[] bestTimes = new int[5];
    private static int hoverRow;
    private static int boardId;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static short[] lineBreaks = new short[210];
    private static short[] chainDelays = new short[210];
    private static int comboCount;
    private static int[] unlockThresholds;
    private static boolean gameOver;
    /**
     * Three slots of three ints each: entry 0 of a slot is -1 when the slot is free, otherwise a
     * bonus value 33..36, followed by the x and y where it was earned.
     */
    private static int[] columnTops;
    private static int itemsUsed;
    private static int effectFlag;
    private static boolean rightToLeft;
    private static int pendingLevels;
    private static int blocksLeft;
    private static int energy;
    private static int bonusTotal;
    private static int bestLevel;
    private static int bonusCollected;
    private static int frameCounter;
    /**
     * Board cells, indexed row * 16 + column over 240 entries. Zero is empty and 100 is a wall
     * cell. Values 1..32 are colored blocks and 33..39 are specials. Negative values are cells
     * being cleared, and 993..1000 are cells frozen until keyTimer runs out.
     */
    private static int[] cellValues;
    /**
     * Per-cell timer: a positive value counts down to 0 before the cell may move, and a negative
     * value counts up to 0 while the cell is being cleared.
     */
    private static int[] cellFlags;
    /**
     * Per-cell residual offset that decays toward 0 by frameDelta each resolve frame; the cell
     * takes part in gravity only once it is 0.
     */
    private static int[] cellOffsetsY;
    private static boolean[] stepDone;
    /**
     * Entries 0..2 are the colors of the active piece; entries 3..5 are the queued next piece that
     * spawnPiece promotes.
     */
    private static int[] channelLevels;
    /**
     * Per-slot rotation/swap animation offsets that updateGame decays toward 0 by frameDelta each
     * frame.
     */
    private static int[] channelTargets;
    /**
     * Colors still in play; the first itemLimit entries are nonzero and new piece colors are drawn
     * only from them.
     */
    private static int[] channelLimits;
    private static int unlockCount;
    private static int itemLimit;
    private static int difficulty;
    /**
     * Cell index of the piece's anchor cell, or -1 while no piece is falling and the board is
     * resolving.
     */
    private static int selectionLevel;
    private static int timerDrain;
    /**
     * Horizontal slide offset: each sideways step adds or removes 32000, and updateGame shrinks it
     * by frameDelta * 384, so a step animates over about 83 units of frameDelta.
     */
    private static int elapsedTime;
    /**
     * 1 puts the piece's other two cells in the row below the anchor (cell + 15 and cell + 17); -1
     * puts them in the row above (cell - 15 and cell - 17).
     */
    private static int pieceDirection;
    private static int gameMode;
    private static int currentScreen;
    private static int fallAcceleration;
    private static int bonusAccum;
    private static boolean pauseRequested;
    private static boolean bonusRestricted;
    private static boolean confirmPending;
    private static int savedX;
    private static int comboCount2;
    private static int stateTimer;
    private static boolean blinkEnabled;
    private static int bonusTarget;
    /**
     * Set while the board still needs resolving; it blocks player input and makes the next
     * updateGame run the resolve pass.
     */
    private static boolean inMenu;
    private static boolean beatOn;
    /**
     * Number of chain steps in the current drop; it multiplies the points and is reset by
     * spawnPiece.
     */
    private static int comboStreak;
    private static int pendingScoreTicks;
    private static boolean updatedThisFrame;
    private static int keyTimer;
    private static byte blinkState;
    private static int[] channelCounts;
    private static boolean dirty;
    private static int activeCell;
    private static int effectX2;
    private static int effectY2;
    private static int boardX;
    private static int hintIndex;
    private static int gridTop;
    private static int bonusLevel;
    private static int bonusScale;
    private static int effectSpread;
    private static int displayPoints;
    private static String message;

    /**
     * Maps a finished stage to the next state. The loop only repeats for stage 17, which then runs
     * the stage-13 branch. Stage 2 clears hintIndex, gridTop and particles of types 0 and 1. It
     * then picks state 14 when (frameCounter - 1) % 10 + 1 == 1: for example, frameCounter 11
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
                    if ((frameCounter - 1) % 10 + 1 == 1) {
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
        if (!collides(selectionLevel - 1)) {
            --selectionLevel;
            elapsedTime += 32000;
        }

    }

    private static void moveRight() {
        if (!collides(selectionLevel + 1)) {
            ++selectionLevel;
            elapsedTime -= 32000;
        }

    }

    /**
     * Swaps the colors in slots 1 and 2 and starts opposite ±300 animations on them; the footprint
     * does not change, so no collision test is needed.
     */
    private static void swapUpcomingPieces() {
        int first = channelLevels[1];
        channelLevels[1] = channelLevels[2];
        channelLevels[2] = first;
        channelTargets[1] = 300;
        channelTargets[2] = -300;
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
            selectionLevel += 16;
        } else {
            selectionLevel -= 16;
        }

        // On collision the second toggle restores the original direction, so the sign test below
        // undoes exactly the shift made above.
        if (collides(selectionLevel)) {
            if ((pieceDirection = -pieceDirection) == -1) {
                selectionLevel += 16;
                return;
            }

            selectionLevel -= 16;
        } else {
            int first = channelLevels[0];
            if (pieceDirection == -1) {
                channelLevels[0] = channelLevels[2];
                channelLevels[2] = first;
                channelTargets[0] = 150;
                channelTargets[4] = 150;
                channelTargets[2] = -150;
            } else {
                channelLevels[0] = channelLevels[1];
                channelLevels[1] = first;
                channelTargets[0] = -150;
                channelTargets[5] = -150;
                channelTargets[1] = 150;
            }

        }
    }

    /**
     * Ends the game if any cell in the top three rows (0..47) holds something other than empty or
     * wall. In that case it calls setState(12) and returns without spawning. Otherwise it frees
     * all bonus slots and resets the per-piece state. The new piece is placed at cell 24 (row 1,
     * column 8) with a full 32000 drop timer and the base fall speed from bonusAccum.
     */
    private static void spawnPiece() {
        int i;
        for (i = 0; i < 48; ++i) {
            if (cellValues[i] != 0 && cellValues[i] != 100) {
                --frameCounter;
                rightToLeft = true;
                setTheme(5);
                setState(12);
                return;
            }
        }

        for (i = 0; i < 9; i += 3) {
            columnTops[i] = -1;
        }

        dirty = false;
        elapsedTime = 0;
        pieceDirection = 1;
        inMenu = false;
        updatedThisFrame = false;

        for (i = 0; i < 6; ++i) {
            channelTargets[i] = 0;
        }

        selectionLevel = 24;
        timerDrain = 32000;
        fallAcceleration = bonusAccum;
        pauseRequested = false;

        // the queued piece comes into play and a new one is drawn
        for (i = 0; i < 3; ++i) {
            channelLevels[i] = channelLevels[i + 3];
            // Each refill picks one of the first itemLimit active colors, so itemLimit must be
            // above zero here.
            channelLevels[i + 3] = channelLimits[nextRandom() % itemLimit];
        }

        // beatOn is still false only if the last drop made no chain step; only then is a pending
        // comboCount2 shown through displayPoints and the bonus fields, and then cleared.
        if (!beatOn) {
            if (comboCount2 > 0) {
                displayPoints = 1024;
                bonusScale = bonusLevel = comboCount2;
            }

            comboCount2 = 0;
        }

        confirmPending = false;
        beatOn = false;
        comboStreak = 0;
    }

    /**
     * Grants an unlock at most once, since the saved flag blocks repeats. Ids 30 and 31 take
     * milliseconds that are converted to whole minutes (150000 becomes 2). Ids above 21 other than
     * 34 must reach unlockThresholds[id - 22]; ids up to 21, and id 34, pass without a check. The
     * id must be at least 16, because stepDone is indexed id - 16. On success the flag is saved at
     * once and true is returned.
     */
    private static boolean tryUnlock(int unlockId, int value) {
        if (savedFlags[unlockId] == 0) {
            if (unlockId == 30 || unlockId == 31) {
                value = value / 1000 / 60;
            }
            boolean allowed = true;
            if (unlockId > 21 && unlockId != 34 &&
                    unlockThresholds[unlockId - 22] > value) {
                allowed = false;
            }
            if (allowed || unlockId == 34) {
                stepDone[unlockId - 16] = true;
                savedFlags[unlockId] = 1;
                saveOptions();
                unlockCount++;
                return true;
            }
        }
        return false;
    }

    /**
     * Awards a bonus when one resolve frame clears at least 5 cells, at most three times until
     * itemsUsed is reset. The type rises with the count: 5 gives type 0, 6 gives 1, 7 gives 2, and
     * 8 or more gives 3.
     */
    private static void spawnBonusPiece(int level) {
        if (dirty || level < 5 || itemsUsed >= 3) {
            return;
        }

        int bonusType = 0;
        if (level >= 8) {
            bonusType = 3;
        } else if (level == 7) {
            bonusType = 2;
        } else if (level == 6) {
            bonusType = 1;
        } else if (level == 5) {
            bonusType = 0;
        }

        // In restricted play savedFlags[10] caps the type: 0 grants nothing, and for example a
        // count of 8 (type 3) with flag 2 is lowered to type 1.
        if (bonusRestricted) {
            if (savedFlags[10] == 0) {
                return;
            }
            if (savedFlags[10] <= bonusType) {
                bonusType = savedFlags[10] - 1;
            }
        }

        // Stores the bonus as value 33..36 with the averaged clear position in the first free
        // slot. gameOver is set so that updateGame will not spawn a new piece afterwards.
        for (int i = 0; i < 9; i += 3) {
            if (columnTops[i] == -1) {
                gameOver = true;
                columnTops[i] = bonusType + 33;
                columnTops[i + 1] = effectX2;
                columnTops[i + 2] = effectY2;
                itemsUsed++;
                return;
            }
        }
    }

    /**
     * Runs one frame of the board. It does nothing while blinkState is set. It first waits out
     * keyTimer, then handles input and the falling piece. Then, while inMenu is set, it runs one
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
        if (blinkState != 0) {
            return;
        }
        int i;
        // When the timer expires, frozen cells 993..1000 are turned back into colors 1..8 and a
        // resolve pass is requested; until then the whole frame is skipped.
        if (keyTimer != 0) {
            keyTimer -= frameDelta;
            if (keyTimer <= 0) {
                keyTimer = 0;

                for (i = 0; i < 240; ++i) {
                    if (cellValues[i] > 992 && cellValues[i] <= 1000) {
                        cellValues[i] -= 992;
                    }
                }

                inMenu = true;
            } else {
                return;
            }
        }

        if (!inMenu && selectionLevel > -1) {
            // Sideways moves are accepted only after the previous slide has finished animating.
            if (elapsedTime == 0) {
                if (isKeyDown(131076)) {
                    moveLeft();
                } else if (isKeyDown(131078)) {
                    moveRight();
                }
            }

            if (isKeyDown(131074)) {
                pauseRequested = true;
            }
            // Rotate and swap share one cooldown: bonusValue must have moved more than 150 past
            // the value saved at the last rotate or swap.
            if (isKeyDown(131072) && (bonusValue > savedX + 150)) {
                rotatePiece();
                savedX = bonusValue;
            }
            if (isKeyDown(131083) && (bonusValue > savedX + 150)) {
                swapUpcomingPieces();
                savedX = bonusValue;
            }
        }

        if (selectionLevel != -1) {
            // A fast drop raises the fall speed by 2 * frameDelta every frame it stays requested,
            // until spawnPiece resets it.
            if (pauseRequested) {
                fallAcceleration += frameDelta << 1;
            }
            for (i = 0; i < 6; ++i) {
                if (channelTargets[i] < 0) {
                    channelTargets[i] += frameDelta;
                    if (channelTargets[i] >= 0) {
                        channelTargets[i] = 0;
                    }
                } else if (channelTargets[i] > 0) {
                    channelTargets[i] -= frameDelta;
                    if (channelTargets[i] <= 0) {
                        channelTargets[i] = 0;
                    }
                }
            }
            if (elapsedTime > 0) {
                elapsedTime -= frameDelta * 384;
                if (elapsedTime < 0) {
                    elapsedTime = 0;
                }
            } else if (elapsedTime < 0) {
                elapsedTime += frameDelta * 384;
                if (elapsedTime > 0) {
                    elapsedTime = 0;
                }
            }

            // Scales the drain down for long frames: frameDelta 100 gives 38400 / 32000 = 1, and
            // 200 gives 2. Anything under about 84 is clamped to 1, which avoids dividing by zero.
            int speedDivisor;
            if ((speedDivisor = frameDelta * 384 / 32000) < 1) {
                speedDivisor = 1;
            }

            timerDrain -= frameDelta * fallAcceleration / speedDivisor;
            // Each time the drain timer runs out, it is refilled by 32000 and the piece tries to
            // go down one row. A long frame can therefore move it several rows.
            while (timerDrain <= 0) {
                timerDrain += 32000;
                // The anchor has already been moved down here, so the sideways tries below test
                // the lower row. After a slide, continue re-enters the loop with the timer already
                // refilled.
                if (collides(selectionLevel += 16)) {
                    // slide sideways around an obstacle unless dropping fast
                    if (!pauseRequested && !collides(selectionLevel - 1)) {
                        elapsedTime += 32000;
                        --selectionLevel;
                        continue;
                    }
                    if (!pauseRequested && !collides(selectionLevel + 1)) {
                        elapsedTime -= 32000;
                        ++selectionLevel;
                        continue;
                    }
                    // the piece lands: write its three cells into the board
                    selectionLevel -= 16;
                    cellValues[selectionLevel] = channelLevels[0];
                    cellOffsetsY[selectionLevel] = (elapsedTime * 112 / 32000);
                    cellFlags[selectionLevel] = 0;
                    cellOffsetsY[selectionLevel + pieceDirection * 15] = (elapsedTime * 112 / 32000);
                    cellFlags[selectionLevel + pieceDirection * 15] = 0;
                    cellOffsetsY[selectionLevel + pieceDirection * 17] = (elapsedTime * 112 / 32000);
                    cellFlags[selectionLevel + pieceDirection * 17] = 0;
                    if (pieceDirection == -1) {
                        cellValues[selectionLevel + pieceDirection * 15] = channelLevels[2];
                        cellValues[selectionLevel + pieceDirection * 17] = channelLevels[1];
                    } else {
                        cellValues[selectionLevel + pieceDirection * 15] = channelLevels[1];
                        cellValues[selectionLevel + pieceDirection * 17] = channelLevels[2];
                    }

                    activeCell = selectionLevel;
                    selectionLevel = -1;
                    inMenu = true;
                    break;
                }
            }
        }
        // One resolve pass, from the bottom-right cell upward. Clearing timers always advance.
        // While any cell is being cleared (hasShift), the other countdowns and gravity are paused.
        // Every cell still animating sets inMenu again, so resolving continues next frame.
        if (inMenu) {
            inMenu = false;
            int cleared = 0;
            int sumX = 0;
            int sumY = 0;
            boolean hasShift = false;

            for (int cell = 239; cell >= 0; --cell) {
                if (cellFlags[cell] < 0) {
                    hasShift = true;
                    break;
                }
            }
            for (int cell = 239; cell >= 0; --cell) {
                // Only colors 1..24, cells being cleared (negative) and specials 33..39 take part;
                // walls, 25..32 and frozen cells are skipped.
                if ((cellValues[cell] > 0 && cellValues[cell] < 25) || cellValues[cell] < 0 || (cellValues[cell] >= 33 && cellValues[cell] <= 39)) {
                    if (cellFlags[cell] > 0 && !hasShift) {
                        cellFlags[cell] -= frameDelta;
                        inMenu = true;
                        if (cellFlags[cell] < 0) {
                            cellFlags[cell] = 0;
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
                    } else if (cellFlags[cell] < 0) {
                        cellFlags[cell] += frameDelta;
                        inMenu = true;
                        if (cellValues[cell] <= -20000) {
                            spawnJitteredParticle(cellX(cell), cellY(cell), (nextRandom() % 5 - 2) << 9, (nextRandom() % 5 - 3) << 10, 300 + nextRandom() % 100);
                        }

                        // A clear finishes when its timer reaches 0; specials 34..36 finish early
                        // at -200. Each finished cell adds its screen center to the sums used to
                        // place the score popup.
                        if (cellFlags[cell] >= 0 || (cellValues[cell] > 33 && cellValues[cell] < 37 && cellFlags[cell] >= -200)) {
                            ++cleared;
                            sumX += boardX + (cell & 0xF) * 12 + 12;
                            sumY += (cell >> 4) * 20 + gridTop + 12;
                            boolean clearCell = true;
                            // Value 36 is counted as cleared but stays on the board.
                            if (cellValues[cell] == 36) {
                                clearCell = false;
                            }

                            int targetResult;
                            // A special's markTargets result multiplies both position sums and is
                            // added to the cleared count.
                            if (cellValues[cell] >= 33 && cellValues[cell] < 37 && (targetResult = markTargets(cellValues[cell], cell)) != 0) {
                                sumX *= targetResult;
                                sumY *= targetResult;
                                cleared += targetResult;
                            }

                            // Values at or below -10000 finish clearing without counting toward
                            // the score or the popup position.
                            if (cellValues[cell] <= -10000) {
                                --cleared;
                                sumX -= boardX + (cell & 0xF) * 12 + 12;
                                sumY -= (cell >> 4) * 20 + gridTop + 12;
                            }

                            if (!bonusRestricted && !blinkEnabled) {
                                int particles = spawnRandomParticle(boardX + (cell & 15) * 24 / 2 + 12, (cell >> 4) * 20 + 12, effectSpread - 9, 5, 100);
                                // bonusTarget is set only when it is 0, and only to a nonzero
                                // value: the current bonusValue plus the particle count.
                                if (bonusTarget == 0) {
                                    if (particles == 0) {
                                        bonusTarget = 0;
                                    } else {
                                        bonusTarget = bonusValue + particles;
                                    }
                                }
                            }

                            if (clearCell) {
                                cellFlags[cell] = 0;
                                cellOffsetsY[cell] = 0;
                                cellValues[cell] = 0;
                            }
                        }
                    }
                    if (cellOffsetsY[cell] > 0 && !hasShift) {
                        cellOffsetsY[cell] -= frameDelta;
                        inMenu = true;
                        if (cellOffsetsY[cell] < 0) {
                            cellOffsetsY[cell] = 0;
                        }
                    } else if (cellOffsetsY[cell] < 0 && !hasShift) {
                        cellOffsetsY[cell] += frameDelta;
                        inMenu = true;
                        if (cellOffsetsY[cell] > 0) {
                            cellOffsetsY[cell] = 0;
                        }
                    }

                    // A cell at rest may fall. It tries offset 0 first, then ±2, then ±1. The ±1
                    // tries are only for cells whose row and column parity match. The sign order
                    // is mirrored when the last landed anchor was in column 2.
                    if (cellFlags[cell] == 0 && cellOffsetsY[cell] == 0 && cellValues[cell] != 0 && !hasShift) {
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

                        if (canMove(candidate, 0)) {
                            moveCell(candidate, 0);
                        } else if (canMove(candidate, offsetA)) {
                            moveCell(candidate, offsetA);
                        } else if (canMove(candidate, offsetB)) {
                            moveCell(candidate, offsetB);
                        } else if ((candidate >> 4 & 1) == 0 && (candidate & 1) == 0 || (candidate >> 4 & 1) == 1 && (candidate & 1) == 1) {
                            if (canMove(candidate, stepA)) {
                                moveCell(candidate, stepA);
                            } else if (canMove(candidate, stepB)) {
                                moveCell(candidate, stepB);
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
                effectX2 = sumX / cleared;
                effectY2 = sumY / cleared;
                spawnBonusPiece(cleared);
                if ((blocksLeft -= cleared) < 1) {
                    blocksLeft = 0;
                }

                pendingLevels += cleared;
                int points = cleared * 20 * comboStreak * difficulty;
                bonusCollected += points;
                // Adds five ticks per point still pending, which paces flushPendingScore's gradual
                // transfer.
                pendingScoreTicks += bonusCollected * 5;
                spawnEntity(sumX / cleared, sumY / cleared, points, 0);
                cleared += readIntFromOptions(12);
                writeIntToOptions(12, cleared);
                tryUnlock(32, cleared);
                tryUnlock(33, cleared);
            }

        } else if (selectionLevel == -1) {
            // An idle board with no piece first tries to settle further; success counts as one
            // more chain step and sets beatOn, which suppresses the combo display in spawnPiece.
            if (settleCells()) {
                ++comboStreak;
                inMenu = true;
                beatOn = true;
            } else {
                if (gameMode != 0) {
                    inMenu = clearOrphanBlocks();
                }

                // Screen 2 never finishes or spawns here. Level completion stops updateGame
                // through blinkState and clears the queued piece and bonus slots.
                if (!inMenu && currentScreen != 2) {
                    if (isLevelComplete()) {
                        channelLevels[3] = 0;
                        channelLevels[4] = 0;
                        channelLevels[5] = 0;
                        blinkState = 1;
                        effectFlag = -1;

                        for (i = 0; i < 9; i += 3) {
                            columnTops[i] = -1;
                        }

                        currentScreen = 0;
                        itemsUsed = 0;
                    } else if (selectionLevel == -1 && !inMenu) {
                        if (isGameFinished()) {
                            keyTimer = 700;
                        } else if (!gameOver) {
                            spawnPiece();
                        }
                    }
                }
            }
        }

    }

    /**
     * Moves bonusCollected into energy, bestLevel and bonusTotal at about one point per five
     * ticks. Example: 100 points give 500 ticks. A frameDelta of 50 leaves 450 ticks, so (500 -
     * 450) / 5 = 10 points move and 90 remain. All that is left moves at once when forced, or when
     * the tick count has drifted out of step with the remaining points.
     */
    private static void flushPendingScore(boolean force) {
        // In blink mode pending points are discarded instead of paid out.
        if (blinkEnabled) {
            bonusCollected = 0;
        }

        int amount;
        if (bonusCollected > 0) {
            pendingScoreTicks -= frameDelta;
            amount = (bonusCollected * 5 - pendingScoreTicks) / 5;
            if (bonusCollected < amount || bonusCollected * 5 < pendingScoreTicks || force) {
                amount = bonusCollected;
                pendingScoreTicks = 0;
            }

            bonusCollected -= amount;
            energy += amount;
            bestLevel += amount;
            bonusTotal += amount;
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
            channelCounts[n] = 0;
        }

        // Colors 1..32 and values above 1000 fold onto eight color counters by (value - 1) % 8, so
        // 9 counts as color 1 and 1009 as color 8.
        for (n = 0; n < 240; ++n) {
            if (cellValues[n] > 0 && cellValues[n] < 33) {
                ++channelCounts[(cellValues[n] - 1) % 8];
            } else if (cellValues[n] > 1000) {
                ++channelCounts[(cellValues[n] - 1 - 1000) % 8];
            }
        }

        // itemLimit is recomputed as the length of the leading run of nonzero entries.
        itemLimit = 8;

        int i;
        for (i = 0; i < 8; ++i) {
            if (channelLimits[i] == 0) {
                itemLimit = i;
                break;
            }
        }

        for (i = 0; i < 8; ++i) {

            for (int j = 0; j < 8; ++j) {
                // A missing color is removed by moving the last active entry into its place.
                // Queued next-piece slots of that color are emptied. --i then rechecks the same
                // color against the reordered list.
                if (channelLimits[j] == i + 1 && channelCounts[i] == 0) {
                    --itemLimit;
                    int removed = channelLimits[j];
                    channelLimits[j] = channelLimits[itemLimit];
                    channelLimits[itemLimit] = 0;
                    if (itemLimit > 0) {
                        for (int k = 3; k < 6; ++k) {
                            if (channelLevels[k] < 33 && (channelLevels[k] - 1) % 8 == removed - 1) {
                                channelLevels[k] = 0;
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

        if (itemLimit > 0) {
            for (i = 3; i < 6; ++i) {
                if (channelLevels[i] == 0) {
                    channelLevels[i] = channelLimits[nextRandom() % itemLimit];
                }
            }
        } else {
            for (i = 3; i < 6; ++i) {
                channelLevels[i] = 0;
            }
        }

        // With two or fewer colors left, every cell 25..32 is negated and given a -400 clear
        // timer, so the resolve pass removes them.
        if (itemLimit <= 2) {
            boolean changed = false;

            for (i = 0; i < 240; ++i) {
                if (cellValues[i] >= 25 && cellValues[i] < 33) {
                    cellValues[i] = -cellValues[i];
                    cellFlags[i] = -400;
                    changed = true;
                }
            }

            return changed;
        }

        return false;
    }

    /**
     * Mode 0 is never complete. A set blinkState counts as complete. Mode 2 is won when a special
     * 39 reaches the bottom row (cells 224..239). Other modes are won once no colored cells 1..32
     * remain.
     */
    private static boolean isLevelComplete() {
        if (gameMode == 0) {
            return false;
        }
        if (blinkState == 1) {
            return true;
        }
        int i;
        if (gameMode == 2) {
            for (i = 0; i < 16; ++i) {
                if (cellValues[240 - i - 1] == 39) {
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
        for (i = 0; i < 240; i += 16) {
            cellValues[i] = 0;
            if (
                    ((cell & 0xF) < 8)
                            && ((i + 16 + 1) < 240)
                            && (cellValues[i + 16 + 1] == 100)
            ) {
                cellValues[i] = 100;
            }
            if ((cell & 0xF) == 14 && (i + 16 + 1) < 240 && cellValues[i + 16 - 1] == 100) {
                cellValues[i] = 100;
            }
        }

        // On odd rows the scan goes left from column 8 to the first wall cell. That wall is
        // removed when isPlayable allows, and is kept when the cell below and to its right is also
        // a wall.
        for (i = 16; i < 240; i += 32) {
            int j;
            for (j = 8; j >= 0; --j) {
                if (cellValues[i + j] == 100) {
                    if (isPlayable(i + j)) {
                        cellValues[i + j] = 0;
                    }

                    if (i + j + 16 + 1 < 240 && cellValues[i + j + 16 + 1] == 100) {
                        cellValues[i + j] = 100;
                    }
                    break;
                }
            }
        }

        // check the cells the falling piece would occupy
        if (cell + 16 + 1 >= 240
                || cellValues[cell] != 0
                || cellValues[cell + 1] != 0
                || cellValues[cell - 1] != 0
                || cellValues[cell + pieceDirection * 15] != 0
                || cellValues[cell + pieceDirection * 17] != 0
                || cellValues[cell + (pieceDirection << 4)] != 0
                || cellValues[cell + pieceDirection * 14] != 0
                || (cell + pieceDirection * 18 < 240 && cellValues[cell + pieceDirection * 18] != 0)
        ) {
            blocked = true;
        }

        // restore the wall cells
        for (i = 16; i < 240; i += 32) {
            cellValues[i] = 100;
        }

        // Extends each odd row's edge wall one cell to the right when isPlayable allows that cell.
        for (i = 16; i < 240; i += 32) {
            int j;
            for (j = 8; j >= 0; --j) {
                if (cellValues[i + j] == 100) {
                    if (isPlayable(i + j + 1)) {
                        cellValues[i + j + 1] = 100;
                    }
                    break;
                }
            }
        }

        return blocked;
    }
}
