/*
 * Holds all game state in static fields of a GameCanvas and contains three separate pieces: a
 * slide animation that maps elapsed time to an offset, a particle pool kept in one flat int array,
 * and level setup. resetLevel turns a 140-byte record from levelBytes into a 240-cell staggered
 * board with left and right edge codes, or builds a random board, then calls layoutBorder to place
 * the bottom tile strip. Particles are spawned through addParticle, advanced each frame by
 * updateParticles using frameDelta, and drawn by drawParticles, all sharing particleData and
 * particleCount. resetLevel copies the old edge codes into channelWeights and bottomRowIcons
 * before decoding, and layoutBorder depends on that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameView extends GameCanvas implements Runnable {
    private static int[] paletteColors;
    private static int paletteOffset;
    private static int paletteSize;
    /**
     * ASCII bytes of the PNG palette (PLTE) and transparency (tRNS) chunk type names.
     */
    private static byte[] plteChunkTag = "PLTE".getBytes();
    private static byte[] trnsChunkTag = "tRNS".getBytes();
    private static byte[] resourceData = new byte[78674];
    private static int resourceOffset;
    private static VolumeControl volumeControl;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static Graphics graphics = null;
    private static int currentTime;
    private static int frameDelta;
    private static int animDelay;
    private static int averageFrameDelta;
    private static int baseTime;
    private static byte[] saveData;
    private static short flagData[];
    private static int flagIndex;
    private static int[] effectIds = new int[20];
    private static boolean[] effectActive = new boolean[20];
    private static int keyEventCount = 0;
    private static boolean paused;
    private static int pointerX;
    private static int pointerY;
    private static int[] bestScores = new int[5];
    private static int[] keyTimes = new int[5];
    private static int keyIndex;
    private static int lastKey;
    private static int menuTop;
    private static int menuCount;
    private static int comboLevel;
    private static int columnIndex;
    private static int columnLimit;
    /**
     * Start time of the current slide phase; 0 means no slide is running, so computeSwipeOffset
     * starts a new one on its next call with a nonzero direction.
     */
    private static int sliderMin;
    /**
     * Base offset of the current slide phase: 0 for an outgoing phase, 240 or -240 for a return
     * phase.
     */
    private static int sliderMax;
    /**
     * 0 is idle, 1 and 3 are the outgoing phases of the two slide directions, 2 and 4 their return
     * phases.
     */
    private static int dragState;
    /**
     * While positive and not yet passed by currentTime, holds back slide phase changes and keeps
     * comboLevel following dragOffset.
     */
    private static int dragStartTime;
    private static int dragOffset;
    /**
     * Indices up to 539 are used: nine slices of 60, with the first particleCount entries of each
     * slice live and packed at the front.
     */
    private static int particleData[];
    private static int particleCount;
    private static int bossIndex;
    private static boolean bonusPending;
    private static int combos[];
    private static int chainCount;
    private static int bonusCount;
    private static int bonusIndex;
    private static int scoreDelta;
    private static int bulletCount;
    private static int selectedCell;
    private static boolean switchGear;
    private static int perItemValue;
    private static int pendingLevels;
    private static int bonusTimer;
    private static int blockHeight;
    private static int bestLevel;
    private static int frameCounter;
    /**
     * Board of 240 cells indexed row * 16 + column, 15 rows of 16; only cells whose row and column
     * parity differ hold items.
     */
    private static int cellValues[];
    private static int cellFlags[];
    private static int cellOffsetsY[];
    private static int nextColors[];
    private static int colorTable[];
    private static int dropTimer;
    private static int itemLimit;
    private static int selectionLevel;
    private static int selectedIndex;
    private static int columns;
    private static boolean gameOver;
    private static int itemKindCount;
    private static int bonusLevel2;
    private static boolean confirmPending;
    private static int riseOffset;
    private static int riseTimer;
    /**
     * Left edge code per pair of board rows: 1 straight, 2 steps inward, 3 steps back, plus 6
     * times a random variant once a level is decoded; channelDelays uses 4, 5 and 6 for the right
     * edge.
     */
    private static int channelSteps[];
    private static int channelDelays[];
    private static int bottomRowIcons[];
    /**
     * channelWeights and bottomRowIcons receive the previous level's left and right codes at the
     * start of resetLevel.
     */
    private static int channelWeights[];
    private static int scrollRows;
    private static boolean exitRequested;
    private static int itemCount;
    private static int moveCount;
    private static boolean blinkEnabled;
    private static byte[] levelBytes;
    private static boolean bossSpawned;
    private static int cutsceneIndex;
    private static boolean itemsVisible;
    private static boolean levelComplete;
    private static int ammoTimer;
    private static boolean redrawAll;
    private static byte blinkState;
    private static int leftInset;
    private static int rightInset;
    private static int minDepth;
    private static int bonusCount2;
    private static int displayPoints;
    private static int effectFlag;
    private static int cutsceneTime;
    /**
     * Triples per tile: x shifted left 9, y, frame id.
     */
    private static int borderTiles[];
    private static int borderTileCount;
    private static int offsetX;
    private static int offsetY;
    private static int normalFrame;
    private static int highlightFrame;
    private static int fogType;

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

        // maxDrag is the largest dragOffset before it wraps: 18 normally, 1 when the current
        // bestScores entry is 13.
        int maxDrag = 18;
        int regionCount = bestScores[keyIndex];

        if (regionCount == 13) {
            maxDrag = 1;
        }

        // Wraps dragOffset: below 0 it jumps to maxDrag, above maxDrag back to 0, so stepping past
        // either end cycles.
        if (dragOffset < 0) {
            dragOffset = maxDrag;
        } else if (dragOffset > maxDrag) {
            dragOffset = 0;
        }

        // A zero start time means idle, so the direction becomes the new state and the phase clock
        // starts now.
        if (sliderMin == 0) {
            dragState = direction;
            sliderMax = 0;
            sliderMin = currentTime;
        }

        int elapsed = currentTime - sliderMin;
        // The offset grows 240 units per 200 time units; e.g. 100 units in gives 240 * 100 / 200 =
        // 120.
        int offset = (240 * elapsed) / 200;

        // If the clock reads earlier than the phase start during a return phase, the slide drops
        // back to idle instead of yielding a negative offset.
        if (currentTime < sliderMin && (dragState == 2 || dragState == 4)) {
            dragState = 0;
            sliderMax = 0;
            sliderMin = 0;
            offset = 0;
        }

        // A hold time that has passed is cleared, so the phase changes below can proceed.
        if (currentTime > dragStartTime) {
            dragStartTime = 0;
        }

        if (dragStartTime == 0) {
            if (dragState == 1) {
                // -offset < -240 is offset > 240, so the outgoing phase is complete: comboLevel
                // takes the wrapped dragOffset, one of two calls runs depending on whether the
                // bestScores entry is 13, and the return phase starts from 240.
                if (-offset < -240) {
                    comboLevel = dragOffset;
                    if (bestScores[keyIndex] == 13) {
                        resetFrameTimer();
                    } else {
                        drawDescription();
                    }
                    dragState = 2;
                    sliderMax = 240;
                    sliderMin = currentTime;
                    offset = 0;
                }
            } else if (dragState == 2) {
                // Return phase finished: all three values are cleared, so the next nonzero call
                // starts afresh.
                if (-offset < -240) {
                    dragState = 0;
                    sliderMax = 0;
                    sliderMin = 0;
                    offset = 0;
                }
            } else if (dragState == 3) {
                // Mirror of state 1 for the other direction; its return phase starts from -240.
                if (offset > 240) {
                    comboLevel = dragOffset;
                    if (bestScores[keyIndex] == 13) {
                        resetFrameTimer();
                    } else {
                        drawDescription();
                    }
                    dragState = 4;
                    sliderMax = -240;
                    sliderMin = currentTime;
                    offset = 0;
                }
            } else if (dragState == 4) {
                if (offset > 240) {
                    dragState = 0;
                    sliderMax = 0;
                    sliderMin = 0;
                    offset = 0;
                }
            }
        }

        // While a hold is active, comboLevel tracks dragOffset on every call.
        if (dragStartTime > 0) {
            comboLevel = dragOffset;
        }

        // Trace with elapsed 100: state 1 gives 0 - 120 = -120, and state 2 gives 240 - 120 = 120.
        if (dragState == 1 || dragState == 2) {
            return sliderMax - offset;
        }

        return sliderMax + offset;
    }

    /**
     * Sets two flagData entries as a pair from save byte 36: zero gives 2 and 0, any other value
     * gives 0 and 1.
     */
    private static void applyFlagState() {
        if (saveData[36] == 0) {
            flagData[1950] = 2;
            flagData[1953] = 0;
            return;
        }

        flagData[1950] = 0;
        flagData[1953] = 1;
    }

    /**
     * True only when a plus columnIndex passes columnLimit; landing exactly on the limit still
     * counts as within.
     */
    private static boolean isBeyondLimit(int a) {
        if (a + columnIndex > columnLimit) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits the magnitude of t into sevenths: an absValue result of 20 gives index 2, so the
     * first drawFrame call gets 5 and the second 235.
     */
    private static void drawProgressIcon(boolean isBg, boolean reduce, int x, int y, int t) {
        final int maxFrame = 7;
        int index = absValue(t) / maxFrame;
        drawFrame(5, maxFrame - index, x, 20, 0);
        drawFrame(6, index + 233, x, 24, 0);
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
        for (int i = 0; i < particleCount; i++) {
            int[] arr = particleData;
            int p_lifetime = i + 420;
            arr[p_lifetime] -= frameDelta;

            if (particleData[i + 420] < 1) {
                removeParticle(i);
                i--;
            } else {
                int[] arr2 = particleData;
                int p_vy = i + 180;
                int p_ay = i + 300;
                // The shift binds after the multiply, so acceleration is scaled down by 256:
                // frameDelta 50 and ax 1024 add 50 * 1024 >> 8 = 200 to vx. Velocity is updated
                // before position.
                arr2[i + 120] += frameDelta * particleData[i + 240] >> 8;
                arr2[p_vy] += frameDelta * particleData[p_ay] >> 8;

                int[] arr3 = particleData;
                int p_vx = i + 120;
                int p_vy_end = i + 180;
                int p_y = i + 60;
                // Positions are 16.16 fixed point, so vx 1310 over frameDelta 50 moves x by 65500,
                // just under one whole drawn unit.
                arr3[i] = arr3[i] + frameDelta * particleData[p_vx];
                arr3[p_y] = arr3[p_y] + frameDelta * particleData[p_vy_end];
            }
        }
    }

    /**
     * Removes in constant time by copying the last live particle into index across all nine
     * slices; order is not kept, so loops must re-examine index afterwards.
     */
    private static void removeParticle(int index) {
        particleCount--;
        for (int i = 0; i < 9; i++) {
            particleData[index + i * 60] = particleData[particleCount + i * 60];
        }
    }

    /**
     * Drops every particle whose type slot equals type, revisiting each index after a removal.
     */
    private static void removeParticlesOfType(int type) {
        for (int i = 0; i < particleCount; i++) {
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
        for (int i = 0; i < particleCount; i++) {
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
        if (particleCount == 60) {
            return false;
        }

        // Only positions are converted to 16.16 here; velocities and accelerations are stored as
        // given, already in fixed-point units per time unit.
        particleData[particleCount] = x << 16;
        particleData[particleCount + 1 * 60] = y << 16;
        particleData[particleCount + 2 * 60] = vx;
        particleData[particleCount + 3 * 60] = vy;
        particleData[particleCount + 4 * 60] = ax;
        particleData[particleCount + 5 * 60] = ay;
        particleData[particleCount + 6 * 60] = time;
        particleData[particleCount + 7 * 60] = lifetime;
        particleData[particleCount + 8 * 60] = type; // particle type
        particleCount++;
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
        int x = srcX;
        int y = srcY;
        addParticle(x, y, vx, vy, ax, ay, t, t, 6);
        return t;
    }

    /**
     * Straight flight: the velocity is the distance shifted left 7 (the shift applies to the
     * difference), so the time is (dx << 16) / (dx << 7) = 512 for any nonzero dx and the particle
     * covers the distance exactly. It is type 9 with no acceleration, and 0 is returned with
     * nothing spawned when the points coincide.
     */
    private static int spawnLineParticle(int srcX, int srcY, int dstX, int dstY, int tInt, int lifetime) {
        int t2;
        int vx = dstX - srcX << 7;
        int vy = dstY - srcY << 7;

        if (vx != 0) {
            t2 = -((srcX << 16) - (dstX << 16)) / vx;
        } else if (vy != 0) {
            t2 = -((srcY << 16) - (dstY << 16)) / vy;
        } else {
            return 0;
        }
        addParticle(srcX, srcY, vx, vy, 0, 0, 711, t2, 9); // 711 - particle sprite id
        return t2;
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
     * Same type 8 particle, but dstX and dstY are taken as the velocity and tInt2 as the vertical
     * acceleration, and the jitter is -3..3.
     */
    private static void spawnJitteredParticleAt(int srcX, int srcY, int dstX, int dstY, int test, int tInt2, int lifetime) {
        addParticle(srcX + nextRandom() % 7 - 3, srcY + nextRandom() % 7 - 3, dstX, dstY, 0, tInt2, lifetime, lifetime, 8);
    }

    /**
     * Calls stopPlayer only while bossSpawned is set, then clears it, so repeated calls do nothing
     * until the flag is set again.
     */
    private static void stopMusic() {
        if (!bossSpawned) {
            return;
        }
        stopPlayer();
        bossSpawned = false;
    }

    /**
     * Clears per-level counters and saves the previous edge codes. It then restores a saved game,
     * decodes the record for frameCounter % 60 + 1, or builds a random board when confirmPending
     * is set. Afterwards it lays out the border, records progress, advances frameCounter and picks
     * three upcoming colors.
     */
    private static void resetLevel() {
        blinkEnabled = false;
        // Only entries 0, 3 and 6 of combos are reset.
        for (int i = 0; i < 9; i += 3) {
            combos[i] = -1;
        }
        fogType = -1;
        selectedCell = -1;
        chainCount = 0;
        dropTimer = 0;
        offsetX = 320;
        offsetY = -1;
        cutsceneTime = 0;
        bonusCount = 0;
        bonusIndex = -1;
        bonusLevel2 = 0;
        closeDialog();
        bonusPending = false;
        scoreDelta = 0;
        bossIndex = 0;
        gameOver = false;
        bulletCount = 0;
        effectFlag = 0;
        switchGear = false;
        updateIdle(true);
        blinkState = 0;
        ammoTimer = 0;
        // The per-level value grows by 4 per level: frameCounter 4 gives 100 + (5 << 2) = 120.
        perItemValue = 100 + ((frameCounter + 1) << 2);
        highlightFrame = normalFrame;
        // (char) -1 is 65535, so the new value lies within 65535 of Integer.MAX_VALUE for a
        // nonnegative nextRandom; the old value moves to highlightFrame.
        normalFrame = ((Integer.MAX_VALUE) - (nextRandom() % (char) -1));
        blockHeight = perItemValue;
        bonusCount2 = perItemValue;
        displayPoints = 87;
        moveCount = 0;
        bonusTimer = 0;
        pendingLevels = 0;
        bestLevel = 0;
        // The outgoing level's edge codes are kept, so layoutBorder can size the transition from
        // them after they are overwritten below.
        for (int i = 0; i < 8; i++) {
            channelWeights[i] = channelSteps[i];
            bottomRowIcons[i] = channelDelays[i];
        }
        // Restoring a save: if any cell still holds a value from 1 to 99, the level is replayed,
        // so frameCounter is stepped back to cancel the increment at the end of this method.
        if (exitRequested && !confirmPending) {
            loadGame();
            exitRequested = false;
            for (int i = 0; i < 240; i++) {
                if (cellValues[i] > 0 && cellValues[i] < 100) {
                    exitRequested = true;
                    break;
                }
            }
            if (exitRequested) {
                frameCounter--;
            }
            perItemValue = 100 + ((frameCounter + 1) << 2);
            if (exitRequested) {
                // displayPoints is scaled to the restored value; e.g. bonusCount2 60 of
                // perItemValue 120 gives 60 * 87 / 120 = 43.
                displayPoints = (bonusCount2 * 87) / perItemValue;
                blockHeight = bonusCount2;
            } else {
                blockHeight = perItemValue;
                bonusCount2 = perItemValue;
                displayPoints = 87;
            }
        }
        if (!confirmPending) {
            // Levels cycle from 1 to 60; each record is 140 bytes of levelBytes starting at (level
            // - 1) * 140.
            int level = (frameCounter % 60) + 1;
            for (int i = 0; i < 240; i++) {
                // On a restore the loaded cell values stay; offsets and flags are cleared either
                // way.
                if (!exitRequested) {
                    cellValues[i] = 0;
                }
                cellOffsetsY[i] = 0;
                cellFlags[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                colorTable[i] = i + 1;
            }
            // Levels 1-10 map to sprite group 1, 11-20 to 2 and 21-30 to 0, then repeat. Groups
            // are swapped only on change, unloading group 3 + old index and loading group 3 + new
            // index.
            if (cutsceneIndex != ((((level - 1) / 10) % 3) + 1) % 3) {
                switch (cutsceneIndex) {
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
                cutsceneIndex = ((((level - 1) / 10) % 3) + 1) % 3;
            }
            // Record bytes 0 to 2 hold the column setting, the number of colors in play and
            // itemKindCount.
            columns = levelBytes[(level - 1) * 20 * 7 + 0];
            itemLimit = levelBytes[(level - 1) * 20 * 7 + 1];
            itemKindCount = levelBytes[(level - 1) * 20 * 7 + 2];
            int dataIndex = 1;
            // Cells are read from record byte 4 onward, one per staggered cell, so the 120 cells
            // use bytes 4 to 123.
            if (!exitRequested) {
                for (int cell = 0; cell < 240; cell++) {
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
                channelSteps[row] = levelBytes[(level - 1) * 20 * 7 + 3 + edgeOffset];
                channelDelays[row] = levelBytes[(level - 1) * 20 * 7 + 3 + edgeOffset + 8];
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
                if (channelSteps[row] == 1 && leftDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1) - 1, -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (channelSteps[row] == 2) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (channelSteps[row] == 3 && --leftDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markEdgeCell((row << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (channelDelays[row] == 4 && rightDepth != 0) {
                    markEdgeCell((row << 1 << 4) - 16 + (rightDepth << 1) - 1, 1);
                    markEdgeCell((row << 1 << 4) + (rightDepth << 1) - 1, 1);
                }
                if (channelDelays[row] == 5) {
                    markEdgeCell((row << 1 << 4) - 16 + (rightDepth << 1), 1);
                    markEdgeCell((row << 1 << 4) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (channelDelays[row] == 6 && --rightDepth != 0) {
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
                if (channelSteps[row] == 1) {
                    for (; previousLeft == leftVariant; leftVariant = nextRandom() % 3) {}
                } else {
                    for (; previousLeft == leftVariant; leftVariant = nextRandom() % 2) {}
                }
                channelSteps[row] += leftVariant * 6;
                previousLeft = leftVariant;
            }
            int previousRight = 0;
            int rightVariant = 0;
            // Same selection for the right edge, where code 4 is the straight one.
            for (int row = 0; row < 8; row++) {
                if (channelDelays[row] == 4) {
                    for (; previousRight == rightVariant; rightVariant = nextRandom() % 3) {}
                } else {
                    for (; previousRight == rightVariant; rightVariant = nextRandom() % 2) {}
                }
                channelDelays[row] += rightVariant * 6;
                previousRight = rightVariant;
            }
            if (!exitRequested) {
                // Column 0 of every odd row (16, 48, ..., 208) is set to 100. The next loop finds
                // the rightmost 100 within columns 0 to 8 of each such row and, if isFreeCell
                // allows, extends it by one cell to the right; the scan always ends because column
                // 0 holds 100.
                for (int rowStart = 16; rowStart < 240; rowStart += 32) {
                    cellValues[rowStart] = 100;
                }
                for (int rowStart = 16; rowStart < 240; rowStart += 32) {
                    int col = 8;
                    while (col >= 0) {
                        if (cellValues[rowStart + col] != 100) {
                            col--;
                            continue;
                        }
                        if (isFreeCell(rowStart + col + 1)) {
                            cellValues[rowStart + col + 1] = 100;
                        }
                        break;
                    }
                }
            }
            checkBoard();
            // Levels ending in 4, 5 or 6 force column setting 2; a board not being restored, whose
            // record did not already say 2, also gets value 39 at cell 40 (row 2, column 8).
            if (level % 10 == 4 || level % 10 == 5 || level % 10 == 6) {
                if (!exitRequested && columns != 2) {
                    cellValues[40] = 39;
                }
                columns = 2;
            }
            int color = 0;
            for (int cell = 0; cell < 240; cell++) {
                // Values 40 to 43 are placeholders, replaced by a random color from the first
                // itemLimit entries of colorTable.
                if (cellValues[cell] >= 40 && cellValues[cell] <= 43) {
                    // With at least four colors, a color is redrawn until its class (value - 1) %
                    // 8 differs from the cells two to the left, up-left and up-right.
                    if (itemLimit >= 4) {
                        int sameNeighbours = 4;
                        while (sameNeighbours > 0) {
                            color = colorTable[nextRandom() % itemLimit];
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
                        color = colorTable[nextRandom() % itemLimit];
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
        // Save byte 3 keeps the highest frameCounter reached; the byte cast wraps values above
        // 127.
        byte savedLevel = saveData[3];
        if (frameCounter > savedLevel) {
            saveData[3] = (byte) frameCounter;
        }
        frameCounter++;
        // With no colors the modulo below would divide by zero, so the queue is zeroed instead and
        // any restore flag is dropped.
        if (itemLimit < 1) {
            nextColors[3] = 0;
            nextColors[4] = 0;
            nextColors[5] = 0;
            exitRequested = false;
        } else {
            nextColors[3] = colorTable[nextRandom() % itemLimit];
            nextColors[4] = colorTable[nextRandom() % itemLimit];
            nextColors[5] = colorTable[nextRandom() % itemLimit];
        }
        itemCount = 0;
        selectedIndex = -1;
        selectionLevel = 1;
        levelComplete = false;
        redrawAll = true;
        itemsVisible = true;
        afterLevelReset();
    }

    /**
     * Needs channelSteps and channelDelays already decoded for the new level, and channelWeights
     * and bottomRowIcons holding the previous level's codes, as resetLevel arranges.
     */
    private static void layoutBorder() {
        if (channelWeights == null) {
            return;
        }
        // Net depth of the previous level's edges; scrollRows takes the deeper side, with a
        // minimum of 1.
        int leftDepth = 0;
        int rightDepth = 0;
        for (int row = 0; row < 8; row++) {
            if (channelWeights[row] == 2) {
                leftDepth++;
            } else if (channelWeights[row] == 3) {
                leftDepth--;
            }
            if (bottomRowIcons[row] == 5) {
                rightDepth++;
            } else if (bottomRowIcons[row] == 6) {
                rightDepth--;
            }
        }
        if (rightDepth > leftDepth) {
            scrollRows = rightDepth;
        } else {
            scrollRows = leftDepth;
        }
        minDepth = 1;
        if (1 > scrollRows) {
            scrollRows = minDepth;
        }
        // Adds 12 more rows when the sprite group for frameCounter differs from the one for
        // frameCounter - 1; e.g. 10 gives (1 + 1) % 3 = 2 against 1 for 9.
        if ((frameCounter / 10 % 3 + 1) % 3 != ((frameCounter - 1) / 10 % 3 + 1) % 3) {
            scrollRows += 12;
        }
        // Net inward steps of the new level's edges; each step is worth 24 units of inset, and the
        // right inset is negated.
        int leftWidth = 0;
        int rightWidth = 0;
        for (int row = 0; row < 8; row++) {
            if (channelSteps[row] == 2) {
                leftWidth++;
            }
            if (channelSteps[row] == 3) {
                leftWidth--;
            }
            if (channelDelays[row] == 5) {
                rightWidth++;
            } else if (channelDelays[row] == 6) {
                rightWidth--;
            }
        }
        leftInset = leftWidth * 24;
        rightInset = -rightWidth * 24;
        int tileWidth = spriteWidth(674);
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
     * Builds a board for confirmPending levels with five colors, straight edges on every row and
     * column setting 0. Only the bottom four rows (cells 176 to 239) are filled, on the same
     * staggered cells as decoded levels.
     */
    private static void generateRandomBoard() {
        highlightFrame = normalFrame;
        normalFrame = ((Integer.MAX_VALUE) - (nextRandom() % (char) -1));
        riseOffset = 0;
        riseTimer = 0;
        for (int i = 0; i < 240; i++) {
            cellValues[i] = 0;
            cellOffsetsY[i] = 0;
            cellFlags[i] = 0;
        }
        columns = 0;
        itemLimit = 5;
        itemKindCount = 64;
        for (int i = 0; i < 8; i++) {
            colorTable[i] = 0;
        }
        for (int i = 0; i < itemLimit; i++) {
            colorTable[i] = i + 1;
        }
        int color = 0;
        for (int cell = 176; cell < 240; cell++) {
            if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
                // retry until no neighbour above or to the left has the same color
                int sameNeighbours = 4;
                while (sameNeighbours > 0) {
                    color = colorTable[nextRandom() % itemLimit];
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
            channelSteps[row] = 1;
            channelDelays[row] = 4;
        }
        // Odd-row column 0 markers, as on decoded levels.
        for (int rowStart = 16; rowStart < 240; rowStart += 32) {
            cellValues[rowStart] = 100;
        }
    }

}
