/*
 * Loads level data into per-level arrays and draws the menu screens: paged lists, an animated
 * selection bar, header and footer bands, scroll arrows and description text boxes. initLevel
 * allocates every per-level array and releaseLevel sets them back to null, so code that reads
 * those arrays must run between the two calls. The drawing methods share static state:
 * bestScores[keyIndex] picks the screen layout (0, 10, 11, 12 or 13), extraDigit is the scroll
 * offset, unitsDigit is the cursor row and currentTime drives the animations. All layout uses a
 * fixed 240 by 320 area, with vertical positions built from the heights of fonts 3 and 5 plus
 * fixed gaps.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int pngPosition;
	private static int pngLength;
	/**
	 * The four-byte chunk type codes of the PNG format, stored as ASCII bytes.
	 */
	private static byte[] plteChunk = "PLTE".getBytes();
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] idatChunk = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] sourceBuffer = new byte[78674];
	private static int sourceLength;
	private static byte[] decodeBuffer = new byte[78674];
	private static int decodeLength;
	private static int frameStep = 1;
	private static int tickCount;
	/**
	 * MIDP constants: face 64 is proportional and style 1 is bold; size 8 is small and size 16 is
	 * large.
	 */
	private static Font smallBoldFont = Font.getFont(64, 1, 8);
	private static Font largeBoldFont = Font.getFont(64, 1, 16);
	private static int elapsedTime;
	private static int deltaTime;
	private static int currentTime;
	private static int pauseTime;
	private static int keyCode;
	private static int keyRepeat;
	private static int pointerX;
	private static int pointerY;
	private static int canvasWidth;
	private static int canvasHeight;
	private static byte[] saveData;
	private static short[] flagData;
	private static int[] resourceTable;
	/**
	 * Text table read at fixed offsets, for example 62 plus an index for list entries, 24 or 26
	 * plus cameraLane for lane titles, and 23 as the argument passed to formatGrouped.
	 */
	private static String[] labels = new String[149];
	private static int[] counters = new int[20];
	private static boolean[] stateFlags = new boolean[110];
	private static Graphics graphics;
	private static boolean fastMode;
	private static boolean firstRun;
	private static boolean menuClosed;
	private static int helpPage;
	/**
	 * The value at keyIndex picks which layout the drawing methods use.
	 */
	private static int[] bestScores = new int[5];
	private static int[] itemIds = new int[21];
	private static int keyIndex;
	private static int cursorEntry;
	private static int currentMode;
	private static int labelIndex;
	private static int lastMode;
	private static int itemCount;
	private static int[] itemIndices;
	private static String[] itemNames;
	private static int columnCount;
	private static int scrollOffset;
	private static int contentX;
	private static int contentY;
	private static int contentWidth;
	private static int contentHeight;
	private static int cursorX;
	private static int adjustStep;
	private static int panelWidth;
	private static int editColumn;
	private static boolean paused;
	private static int pendingSelect;
	private static int[] levelGoals;
	private static boolean backRequested;
	private static boolean needsInit;
	private static int cameraLane;
	private static int defaultIndex;
	private static int pageNumber;
	private static int unitsDigit;
	private static int extraDigit;
	private static int maxValue;
	private static int lastPageItem;
	private static int footerHeight;
	private static int swipePosition;
	private static int dragState;
	private static int focusRow;
	private static int valueAnimEnd;
	private static int pressedRow;
	private static int pressedCol;
	private static int animStart;
	private static int[] particleData;
	private static int bonusScore;
	private static int[] pendingItems;
	private static int[] bulletTimers;
	private static int energy;
	private static int pendingRewards;
	private static int bonusCollected;
	private static int frameCounter;
	private static int[] cellValues;
	private static int[] cellFlags;
	private static int[] cellOffsetsY;
	private static boolean[] stepDone;
	private static int[] channelLevels;
	private static int[] channelTargets;
	private static int[] channelLimits;
	private static int selectedLevel;
	private static int currentScreen;
	private static boolean tutorialFlag;
	private static int[] channelSteps;
	private static int[] bottomRowIcons;
	private static int[] channelDelays;
	private static int[] channelWeights;
	private static int extraLife;
	private static int lastFrame;
	private static boolean bottomFlag;
	private static byte[] levelBytes;
	private static boolean bossSpawned;
	private static int lastKey;
	private static int keyTimer;
	private static byte blinkState;
	private static int[] keyStates;
	private static byte[] keyBuffer;
	private static int cursorRow;
	private static int boardX;
	private static int boardOriginX;
	private static int scrollLimit;
	private static int hintIndex;
	private static int gridTop;
	private static int comboLevel;
	private static int bonusLevel;
	private static int bonusCount2;
	private static int displayPoints;
	private static int dialogRow;
	private static int dialogRowGap;
	private static int bannerX;
	private static int bannerY;
	private static int bonusPoints;
	private static int bonusTimer2;
	private static int[] gridLines;

	private static void initLevel() {
		// Resources are loaded before any state is reset. A tutorial level also loads string group
		// 4.
		loadSpriteGroup(3);
		loadStringGroup(2);
		loadSound(1);
		if (tutorialFlag)
			loadStringGroup(4);
		paused = false;
		backRequested = false;
		stopPlayer();

		levelBytes = new byte[8400];
		byte[] levelChunk = new byte[140];
		// Builds levelBytes from 60 chunks of 140 bytes each, 8400 bytes in all. Chunk i reads its
		// three loadChunk arguments from resourceTable starting at 34 + (i + 3) * 3, so chunk 0
		// uses entries 43, 44 and 45. The array returned is passed back in as the buffer for the
		// next call, and only its first 140 bytes are copied.
		for (int i = 0; i < 60; ++i) {
			levelChunk = loadChunk(resourceTable[34 + (i + 3) * 3], resourceTable[34 + ((i + 3) * 3 + 1)],
					resourceTable[34 + ((i + 3) * 3 + 2)], levelChunk);
			System.arraycopy(levelChunk, 0, levelBytes, i * 140, 140);
		}
		// These two flagData entries are set to 2 while a level is loaded and set back to 0 in
		// releaseLevel.
		flagData[1978] = 2;
		flagData[2050] = 2;
		lastKey = -1;
		bossSpawned = true;
		energy = 0;
		frameCounter = 0;
		bonusCollected = 0;
		channelLevels = new int[6];
		channelTargets = new int[6];
		for (int i = 0; i < 3; ++i)
			channelLevels[i] = 0;

		bulletTimers = new int[140];
		channelSteps = new int[8];
		bottomRowIcons = new int[8];
		channelWeights = new int[8];
		channelDelays = new int[8];
		stepDone = new boolean[19];
		for (int i = 0; i < 140; ++i)
			bulletTimers[i] = 0;
		for (int i = 0; i < 19; ++i)
			stepDone[i] = false;
		for (int i = 0; i < 8; ++i) {
			channelSteps[i] = 0;
			bottomRowIcons[i] = 0;
			channelDelays[i] = 4;
			channelWeights[i] = 1;
		}
		pendingItems = new int[9];
		for (int i = 0; i < 9; ++i)
			pendingItems[i] = 0;
		// The three cell arrays each hold 12 * 20 = 240 entries.
		cellOffsetsY = new int[12 * 20];
		cellFlags = new int[12 * 20];
		cellValues = new int[12 * 20];
		channelLimits = new int[8];
		boardX = 0;
		dialogRow = 120;
		dialogRowGap = 160;
		bonusPoints = 0;
		bonusTimer2 = 0;
		// Three entries per grid row. The row count is 320 divided by the height of frame 674,
		// plus one, so a height of 32 gives 11 rows and 33 entries.
		gridLines = new int[(320 / getFrameHeight(674) + 1) * 3];

		boardOriginX = 12;
		scrollLimit = 0;
		bannerX = 0;
		bannerY = 0;
		hintIndex = 0;
		gridTop = 0;
		bonusLevel = 0;
		bonusCount2 = 0;
		displayPoints = 0;
		comboLevel = 1;
		bonusScore = 0;
		particleData = new int[540];
		cursorRow = 0;
		keyTimer = 0;
		keyBuffer = new byte[8];
		for (int i = 0; i < 8; ++i)
			keyBuffer[i] = (byte) 0;
		keyStates = new int[8];
		lastFrame = -1;
		// bottomFlag turns the tutorial off, so the next test only asks whether bottomFlag is
		// clear. In that case frameCounter and extraLife start at defaultIndex.
		if (bottomFlag)
			tutorialFlag = false;
		if (!tutorialFlag && !bottomFlag) {
			frameCounter = defaultIndex;
			extraLife = defaultIndex;
		}
		pendingRewards = 0;
		// resetLevel runs only after every per-level array has been allocated above.
		resetLevel();
		// A tutorial uses screen 6. Otherwise the screen is selectedLevel + 3, so level 2 gives
		// screen 5.
		if (tutorialFlag)
			currentScreen = 6;
		else
			currentScreen = selectedLevel + 4 - 1;
		setState(currentScreen);
		pendingSelect = -1;
	}

	/**
	 * Counterpart of initLevel. It frees sprite groups, strings and sound, and sets every
	 * per-level array to null. After this call, initLevel must run again before any code touches
	 * those arrays.
	 */
	private static void releaseLevel() {
		needsInit = true;
		flagData[1978] = 0;
		flagData[2050] = 0;
		levelBytes = null;
		clearStringGroup(3);
		unloadSpriteGroup(2);
		releaseSound(1);
		// Outside a tutorial, sprite groups 3, 4 and 5 are unloaded. In a tutorial only group 4 is
		// unloaded.
		if (!tutorialFlag) {
			unloadSpriteGroup(3);
			unloadSpriteGroup(4);
			unloadSpriteGroup(5);
		} else
			unloadSpriteGroup(4);
		gridLines = null;
		bulletTimers = null;
		channelSteps = null;
		bottomRowIcons = null;
		channelDelays = null;
		channelWeights = null;
		cellValues = null;
		cellFlags = null;
		cellOffsetsY = null;
		channelLevels = null;
		channelTargets = null;
		channelLimits = null;
		cellValues = null;
		stepDone = null;
		pendingItems = null;
		particleData = null;
		keyBuffer = null;
		keyStates = null;
	}

	private static void updateFrame2() {
		// A nonzero saveData[36] takes the full saveGame path. Before saving, the display is
		// refreshed if blinkState is positive or the current screen is between 19 and 23.
		// Otherwise only the options are saved.
		if (saveData[36] != 0) {
			if (blinkState > 0 || currentScreen >= 19 && currentScreen <= 23)
				refreshDisplay();
			saveGame();
		} else
			saveOptions();
		stopPlayer();
		// A pending selection becomes the camera lane and sets lastMode to 13. dragState is 1, or
		// 0 in a tutorial.
		if (pendingSelect > -1) {
			dragState = 1;
			if (tutorialFlag)
				dragState = 0;
			cameraLane = pendingSelect;
			int nextMode = 13;
			lastMode = 13;
		}
		paused = true;
	}

	private static void drawOverlay() {
		// On the first run, a plain fill and a red outline of the content box replace the normal
		// header.
		if (firstRun) {
			graphics.setColor(1010612);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xff0000);
			graphics.drawRect(contentX, contentY, contentWidth, contentHeight);
		} else {
			drawHeader();
			if (!menuClosed) {
				// Layout 0 shows frame 0 centred at the top. Other layouts show the label at
				// labelIndex, unless labelIndex is -1.
				if (bestScores[keyIndex] == 0)
					drawFrame(0, 120, 2, 17, 0);
				else if (labelIndex != -1)
					drawAnchoredText(5, labels[labelIndex], 120, 2, 17);
				// In modes 0 and 5 the selection bar appears only once 500 ms have passed since
				// animStart. It is drawn at a y equal to itemCount - 1.
				if ((currentMode == 0 || currentMode == 5) && currentTime - animStart >= 500) {
					final int row = itemCount - 1;
					getFontHeight(3);
					drawValueBar(row);
				}
			}
		}
		// The footer band is drawn last, in every case, so it sits on top of the content.
		drawFooter(0);
	}

	private static void drawMenuItems(final int m) {
		int anchorLeft = -1;
		int font = -1;
		// m is the layout: 10 and 11 are paged lists, and 12 and 13 are the lane views with
		// editable columns.
		switch (m) {
			case 10:
			case 11: {
				// Height left for list rows: 320, minus the footer (6 + h3), minus the list top
				// (12 + h5 + 6 + h3 + 2 + 18 + 1), minus 2. If both fonts are 14 high, that is 320
				// - 20 - 67 - 2 = 231. With rows of h3 + 2 = 16, that fits 14 rows, so maxRows is
				// 13.
				final int availableSpace = 320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6
						+ getFontHeight(3)) + 2 + 18 + 1) - 2;
				int maxRows = availableSpace / (getFontHeight(3) + 2) - 1;
				// In layout 10, if at least 6 rows fit, the cursor index is capped at 5, which
				// allows 6 entries.
				if (bestScores[keyIndex] == 10 && availableSpace / (getFontHeight(3) + 2) - 1 >= 6)
					maxRows = 5;
				if (unitsDigit > maxRows)
					unitsDigit = maxRows;
				if (bestScores[keyIndex] == 11 && unitsDigit >= 10)
					unitsDigit = 9;
				if (unitsDigit < 0) {
					unitsDigit = 0;
				}
				// When pageNumber has reached the page count, the cursor goes back to row 0.
				if (pageNumber >= maxValue)
					unitsDigit = 0;
				// The last index drawn is the number of rows that fit plus the scroll offset. It
				// is capped at 10 entries for layout 11 and 6 for layout 10.
				int limit = availableSpace / (getFontHeight(3) + 2) + extraDigit;
				int itemsOnPage = lastPageItem;
				if (m == 11) {
					if (limit >= 10)
						limit = 10;
					drawFooter(1);
					drawAnchoredText(3, labels[62 + pageNumber], 120, 12 + getFontHeight(5)
							+ ((6 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
				} else {
					if (limit >= 6)
						limit = 6;
					// In layout 10, entries with an index above maxValue - 1 are drawn in font 4
					// instead of font 3.
					itemsOnPage = maxValue - 1;
				}
				// y of the selection bar: the list top plus unitsDigit rows, minus 2. With the
				// sizes above and the cursor on row 2, that is 67 + 32 - 2 = 97.
				final int blinkY = 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1 + unitsDigit * (
						getFontHeight(3) + 2) - 1 - 1;
				getFontHeight(3);
				drawValueBar(blinkY);
				// Rows start at index extraDigit, so the first visible entry always sits at the
				// list top whatever the scroll offset.
				for (int i = extraDigit; i < limit; ++i) {
					String text;
					if (m == 11)
						text = groupWithSeparator(labels[84], new StringBuffer().append(i + 1).toString(), 1);
					else
						text = labels[i + 62];
					if (i > itemsOnPage)
						drawAnchoredText(4, text, 120, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1
								+ (i - extraDigit) * (getFontHeight(3) + 2), 17);
					else
						drawAnchoredText(3, text, 120, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1
								+ (i - extraDigit) * (getFontHeight(3) + 2), 17);
				}
				boolean leftArrow = false;
				boolean rightArrow = false;
				// The up arrow shows when the list is scrolled. The down arrow shows while entries
				// remain below the visible rows, out of 10 for layout 11 or 6 for layout 10.
				if (extraDigit > 0)
					leftArrow = true;
				if (m == 11) {
					if (extraDigit < 10 - availableSpace / (getFontHeight(3) + 2))
						rightArrow = true;
				} else if (extraDigit + availableSpace / (getFontHeight(3) + 2) < 6)
					rightArrow = true;
				refreshIfActive(leftArrow, rightArrow);
				// drawTitles gets 4 when the cursor entry is within itemsOnPage, and -1 otherwise.
				if (itemsOnPage >= extraDigit + unitsDigit)
					anchorLeft = 4;
				font = 5;
				break;
			}
			case 12:
			case 13: {
				// Only layout 13 draws the cursor, the band under the header, the lane title and
				// the progress icon. Layout 12 gets these from drawHeader.
				if (m != 12) {
					final int cursor = computeSwipeOffset(swipePosition);
					moveCursor(cursor + 7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1);
					drawFooter(1);
					drawAnchoredText(3, labels[24 + cameraLane], 120, 12 + getFontHeight(5)
							+ ((6 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
					drawProgressIcon(true, true, 12 + getFontHeight(5) + ((6 + getFontHeight(3) >> 1)
							- (getFontHeight(3) >> 1)) + (getFontHeight(3) >> 1) - 12, 7, cursor);
				}
				drawLines(panelWidth, cursorX, adjustStep, editColumn);
				boolean left = false;
				if (editColumn > 0)
					left = true;
				boolean right = false;
				// Arrows show whenever another column exists to the left or the right of
				// editColumn.
				if (editColumn < columnCount - 1)
					right = true;
				refreshIfActive(left, right);
				font = 5;
				break;
			}
			default:
				break;
		}
		drawTitles(anchorLeft, font);
	}

	/**
	 * Returns the y at which drawArrows places the bottom edge of the up arrow. It depends on the
	 * layout, and layout 12 uses the footerHeight set by drawDescription.
	 */
	private static int computeMenuHeight() {
		if (menuClosed)
			return 20;
		if (bestScores[keyIndex] == 0 && !menuClosed)
			return 91;
		if (bestScores[keyIndex] == 12)
			return 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1;
		if (bestScores[keyIndex] == 13 || bestScores[keyIndex] == 11 || bestScores[keyIndex] == 10)
			return 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1;
		return 2 + getFontHeight(5) + 18 + 2;
	}

	private static void drawArrows(final boolean left, final boolean right) {
		int font3 = computeMenuHeight();
		// Centres the 18-pixel-high arrow frame inside the footer band, whose height is that of
		// font 3.
		int font5 = 320 - getFontHeight(3) + (getFontHeight(3) - 18) / 2;
		// In fastMode both arrows sit 7 pixels inside the top and bottom of the content box.
		if (fastMode) {
			font3 = contentY + 7 + 18;
			font5 = contentY + contentHeight - 7 - 18;
		}
		// Anchor 33 is HCENTER|BOTTOM and anchor 17 is HCENTER|TOP, so the arrows hang off the
		// given y values.
		if (left)
			drawFrame(3, 120, font3, 33, 0);
		if (right)
			drawFrame(4, 120, font5, 17, 0);
	}

	private static void drawValueBar(final int y) {
		boolean ch = false;
		// A change is detected when the focused entry differs from focusRow. For the list layouts
		// 10 and 11 the focused entry is scroll plus cursor, and for the others it is
		// itemIds[cursorEntry].
		if (bestScores[keyIndex] != 11 && bestScores[keyIndex] != 10) {
			if (itemIds[cursorEntry] != focusRow)
				ch = true;
		} else if (extraDigit + unitsDigit != focusRow)
			ch = true;
		if (ch) {
			if (bestScores[keyIndex] == 10)
				pressedCol = 240 - pressedRow;
			else
				pressedCol = measureItemWidth(3) - pressedRow;
			if (pressedRow == -1)
				pressedCol = 0;
			if (bestScores[keyIndex] == 10)
				pressedRow = measureText(3, labels[62 + extraDigit + unitsDigit]);
			else
				pressedRow = measureItemWidth(3);
			// The animation amplitude used below is 10 pixels.
			pressedCol = 10;
			if (bestScores[keyIndex] != 11 && bestScores[keyIndex] != 10)
				focusRow = itemIds[cursorEntry];
			else
				focusRow = extraDigit + unitsDigit;
			// Starts a 400 ms width animation that ends at valueAnimEnd.
			valueAnimEnd = currentTime + 2 * 200;
		}
		boolean end = false;
		int anchorLeft = measureItemWidth(3);
		if (bestScores[keyIndex] == 10)
			anchorLeft = measureText(3, labels[62 + extraDigit + unitsDigit]);
		// end switches to frames 10 to 12. That happens for entries at or past maxValue in layout
		// 10, or, in layout 11, when isBeyondLimit accepts unitsDigit.
		if (bestScores[keyIndex] == 10 && extraDigit + unitsDigit >= maxValue)
			end = true;
		if (bestScores[keyIndex] == 11) {
			anchorLeft = measureText(3, groupWithSeparator(labels[84],
					new StringBuffer().append(extraDigit + unitsDigit + 1).toString(), 1));
			if (isBeyondLimit(unitsDigit))
				end = true;
		}
		// Three phases change the bar width w, with amplitude a = 10. In the first 200 ms the
		// width grows from w - 10 to w + 5. In the next 100 ms it shrinks to w - 5, and in the
		// last 100 ms it returns to w. Outside the 400 ms window the width stays at w.
		if (valueAnimEnd - currentTime < 2 * 200 && valueAnimEnd - currentTime >= 0)
			if (currentTime < valueAnimEnd - 200)
				anchorLeft = anchorLeft + (pressedCol >> 1) - ((valueAnimEnd - 200 - currentTime) * (
						pressedCol + (pressedCol >> 1))) / 200;
			else if (currentTime < valueAnimEnd - 200 + 100)
				anchorLeft = anchorLeft + (pressedCol >> 1) + ((valueAnimEnd - 200 - currentTime) * pressedCol) /
						100;
			else if (currentTime < valueAnimEnd)
				anchorLeft -= ((valueAnimEnd - currentTime) * (pressedCol >> 1)) / 100;
		// Frame 9 or 12 is tiled every 4 pixels across the centred width. The caps use anchor 24
		// (RIGHT|TOP) on the right end, and anchor 20 (LEFT|TOP) for the outer pieces.
		for (int x = 120 - (anchorLeft >> 1); x < 120 + (anchorLeft >> 1); x += 4)
			if (!end)
				drawFrame(9, x, y, 20, 0);
			else
				drawFrame(12, x, y, 20, 0);
		if (!end) {
			drawFrame(9, 120 + (anchorLeft >> 1), y, 24, 0);
			drawFrame(8, 120 + (anchorLeft >> 1), y, 20, 0);
			drawFrame(7, 120 - (anchorLeft >> 1), y, 24, 0);
		} else {
			drawFrame(12, 120 + (anchorLeft >> 1), y, 24, 0);
			drawFrame(11, 120 + (anchorLeft >> 1), y, 20, 0);
			drawFrame(10, 120 - (anchorLeft >> 1), y, 24, 0);
		}
	}

	private static void drawHeader() {
		// The gradient background is drawn only when the menu is open, the mode is not 0 or 5, and
		// the layout is not 10 or 11. It stops at the top of the footer band.
		if (currentMode != 0 && currentMode != 5 && bestScores[keyIndex] != 11 && bestScores[keyIndex] != 10
				&& !menuClosed) {
			fillGradient(0, 0, 240, 320 - getFontHeight(3), 1416637, 18788, 64);
			// In layout 12 the header also holds a separator line and a band of footerHeight.
			// Inside the band are icon 24 or 25, chosen by whether saveData[16 + cameraLane] is
			// positive, the lane text, the cursor and the progress icon.
			if (bestScores[keyIndex] == 12) {
				graphics.setColor(0);
				graphics.fillRect(0, getFontHeight(5) + 5 - 1, 240, 1);
				for (int x = 0; x < 240; x += 6)
					drawFrame(1, x, getFontHeight(5) + 5, 20, 0);
				fillGradient(0, 6 + (getFontHeight(5) + 5), 240, footerHeight, 15705381, 15498279, 32);
				graphics.setColor(0);
				graphics.fillRect(0, 6 + (getFontHeight(5) + 5) + footerHeight, 240, 2);
				if (saveData[16 + cameraLane] > 0)
					drawFrame(24, 120, getFontHeight(5) + 5 + 6, 17, 0);
				else
					drawFrame(25, 120, getFontHeight(5) + 5 + 6, 17, 0);
				drawAnchoredText(3, labels[26 + cameraLane], 120, getFontHeight(5) + 5 + 6 + 40 + 5, 17);
				final int cursor = computeSwipeOffset(swipePosition);
				moveCursor(cursor + 7, 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1);
				drawProgressIcon(true, true, getFontHeight(5) + 5 + 6 + 40, 7, cursor);
			}
		} else
			drawFrame(2, 120, 0, 17, 0);
		// When the menu is closed, a panel is drawn over the content box after the header.
		if (menuClosed)
			drawPanel(contentX, contentY, contentWidth, contentHeight);
	}

	// Draws the bottom band; with type 1 it is drawn below the header instead.
	private static void drawFooter(final int type) {
		final int h = getFontHeight(3);
		// The band's height equals the height of font 3. Frame 1 is tiled every 6 pixels with
		// anchor 36 (LEFT|BOTTOM).
		int y = 320 - h;
		if (type == 1)
			y = 12 + getFontHeight(5) + 6;
		fillGradient(0, y, 240, h, 15705381, 15498279, 16);
		for (int x = 0; x < 240; x += 6)
			drawFrame(1, x, y, 36, 0);
		if (type == 1) {
			graphics.setColor(0);
			// Draws a 2-pixel black rule whose top is the band's bottom edge, 12 + h5 + 6 + h3.
			graphics.fillRect(0, 12 + getFontHeight(5) + (6 + getFontHeight(3)), 240, 2);
		}
	}

	private static void updatePageCount() {
		// Ten entries per page. If saveData[3] is 23, there are 3 pages: pages 0 and 1 get
		// lastPageItem 10, so all their rows use the normal font. Page 2 gets s = 24 - 20 = 4, so
		// lastPageItem is 3.
		maxValue = saveData[3] / 10 + 1;
		final int s = saveData[3] + 1 - pageNumber * 10;
		if (pageNumber < maxValue - 1) {
			lastPageItem = 10;
			return;
		}
		lastPageItem = s - 1;
	}

	private static void drawDescription() {
		final StringBuffer desc = new StringBuffer();
		String msg2 = "";
		// Wraps cameraLane into the range 0 to 18, so stepping past either end comes back round.
		if (cameraLane >= 19)
			cameraLane = 0;
		else if (cameraLane < 0)
			cameraLane = 18;
		final byte achieved = saveData[16 + cameraLane];
		int tmp;
		// Lane ranges pick the message: 0 to 5, 6 to 11, 12 and 13, 14 and 15, 16 and 17, then 18.
		// Each range has a template for not achieved (labels 87 to 92) and for achieved (labels 93
		// to 98). Lane 8 falls in the second range and uses labels[64] and levelGoals[2].
		if ((tmp = 26 + cameraLane) >= 26 && tmp <= 31) {
			if (achieved == 0)
				msg2 = groupWithSeparator(labels[87], new StringBuffer().append(labels[62 + cameraLane]).toString(),
						1);
			else
				msg2 = groupWithSeparator(labels[93], new StringBuffer().append(labels[62 + cameraLane]).toString(),
						1);
		} else if (tmp >= 32 && tmp <= 37) {
			if (achieved == 0)
				msg2 = groupWithSeparator(groupWithSeparator(labels[88],
						new StringBuffer().append(labels[62 + (cameraLane - 6)]).toString(), 1),
						new StringBuffer().append(formatGrouped(levelGoals[cameraLane - 6], labels[23])).toString(),
						2);
			else
				msg2 = groupWithSeparator(groupWithSeparator(labels[94],
						new StringBuffer().append(formatGrouped(levelGoals[cameraLane - 6], labels[23])).toString(),
						1), new StringBuffer().append(labels[62 + (cameraLane - 6)]).toString(), 2);
		} else if (tmp >= 38 && tmp <= 39) {
			if (achieved == 0)
				msg2 = groupWithSeparator(labels[89], new StringBuffer().append(levelGoals[cameraLane - 6])
						.toString(), 1);
			else
				msg2 = groupWithSeparator(labels[95], new StringBuffer().append(levelGoals[cameraLane - 6])
						.toString(), 1);
		} else if (tmp >= 40 && tmp <= 41) {
			if (achieved == 0)
				msg2 = groupWithSeparator(labels[90], new StringBuffer().append(levelGoals[cameraLane - 6])
						.toString(), 1);
			else
				msg2 = groupWithSeparator(labels[96], new StringBuffer().append(levelGoals[cameraLane - 6])
						.toString(), 1);
		} else if (tmp >= 42 && tmp <= 43) {
			if (achieved == 0)
				msg2 = groupWithSeparator(labels[91], new StringBuffer().append
						(formatGrouped(levelGoals[cameraLane - 6], labels[23])).toString(), 1);
			else
				msg2 = groupWithSeparator(labels[97], new StringBuffer().append(
						formatGrouped(levelGoals[cameraLane - 6], labels[23])).toString(), 1);
		} else if (tmp == 44) {
			if (achieved == 0)
				msg2 = labels[92];
			else
				msg2 = labels[98];
		}
		desc.append(msg2);
		// footerHeight is set here and later read by drawHeader and computeMenuHeight. This must
		// therefore run before layout 12 is drawn.
		footerHeight = 5 + getFontHeight(3) + 40 + 5;
		final int contentH = 6 + footerHeight + 2 + 10 + getFontHeight(3) + 2;
		// The text box is 226 pixels wide, starting at x = 7. It fills the space between the
		// layout 12 header and the footer band.
		setupTextBox(3, desc.toString(), 7, contentH + 1 + 18, 226,
				320 - (6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1) - 6 - getFontHeight(3) - 1,
				0, 0, 0, true);
		moveCursor(7, 6 + (getFontHeight(5) + 5) + footerHeight + 2 + 18 + 1);
		setPendingScreen(-1, true);
	}

	private static void drawChannelList() {
		final StringBuffer desc = new StringBuffer();
		// Only two lanes exist here, so the index wraps between 0 and 1.
		if (cameraLane >= 2)
			cameraLane = 0;
		else if (cameraLane < 0)
			cameraLane = 1;
		// Builds five ranked lines from itemNames and itemIndices, which are read after
		// loadScores(cameraLane). Each line holds the rank starting at 1, the name and the value
		// formatted with labels[23].
		loadScores(cameraLane);
		for (int i = 0; i < 5; i++) {
			desc.append(groupWithSeparator(groupWithSeparator(groupWithSeparator(labels[82],
					new StringBuffer().append(i + 1).toString(), 1), itemNames[i], 2),
					new StringBuffer().append(formatGrouped(itemIndices[i], labels[23])).toString(), 3));
		}
		// The text box fills the space from the list top down to the footer band.
		setupTextBox(3, desc.toString(), 7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1, 226,
				320 - (6 + getFontHeight(3)) - (12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1) - 1,
				0, 0, 0, true);
		moveCursor(7, 12 + getFontHeight(5) + (6 + getFontHeight(3)) + 2 + 18 + 1);
		setPendingScreen(-1, true);
	}

}
