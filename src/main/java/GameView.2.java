/*
 * A full-screen MIDP game canvas whose state is all static: it plays sounds from loaded resource
 * blocks through MMAPI, draws text with system fonts or bitmap glyph fonts, and keeps a smoothed
 * game clock. It also stores options in an RMS record store, reads byte chunks and UTF string
 * groups from JAR resources, and turns key events into menu, text-entry and gameplay actions. The
 * tables flagData, glyphAdvances and fontMetrics hold the offsets and sizes for all of this, so
 * they must be loaded before any sound, text or string-group call. Key callbacks from the UI
 * thread only add entries to a short queue. processKeyEvents later drains that queue and
 * dispatches each event.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameView
extends GameCanvas implements Runnable {

	private static int[] colors;

	private static int bufferOffset;

	private static byte[] pngEndTag = "IEND".getBytes();

	private static byte[] pngDataTag = "IDAT".getBytes();

	private static short[][] shortTable;

	private static boolean paused2 = false;

	private static int bufferLength;

	private static byte[] inflateBuffer = new byte[4096];

	private static byte[] imageBuffer = new byte[78674];

	private static int dataOffset;

	private static boolean timingActive;

	private static int bufferPos;

	private static int pendingIndex;

	private static byte[] dataBuffer = new byte[78674];

	private static Image[] imageArray = new Image[778];

	/**
	 * These fields hold the start time, priority, length and loop count of the current sound,
	 * which playSoundEffect uses to decide whether a new sound may interrupt it. stopPlayer resets
	 * them to zero.
	 */
	private static int cursorX3 = 0;

	private static int cursorY3 = 0;

	private static int pauseState = 0;

	private static int difficulty2 = 1;

	private static boolean[] activeFlags;

	/**
	 * A value of -1 means no player is open, and stopPlayer then leaves the player alone.
	 */
	private static int currentSoundId;

	private static byte[][] resourceBlocks;

	private static PlayerListener playerListener = new PlayerEventListener();

	private static Player player;

	private static boolean soundInitialized = false;

	private static Font boldFont = Font.getFont(64, 1, 8);

	private static Font fontMedium = Font.getFont(64, 1, 0);

	private static Font bodyFont = Font.getFont(64, 1, 16);

	private static Font fontTiny = Font.getFont(0, 0, 8);

	private static int activeMode;

	/**
	 * drawAnchoredText calls setFont only when the Graphics, the animPhase frame number or the
	 * font key differs from these values. Because animPhase changes every frame, the font is set
	 * again at least once per frame.
	 */
	private static int cachedFontKey = -1;

	private static int cachedFontMode = -1;

	private static Graphics cachedGraphics = null;

	private static int levelIndex;

	private static int scoreValue;

	private static int lifeCount;

	private static int elapsedTime2;

	private static int animPhase;

	/**
	 * The smoothed game clock in milliseconds, measured from baseTime. frameDelta holds how far it
	 * moved on the last update.
	 */
	private static int currentTime;

	private static int bonusValue;

	private static int frameDelta;

	private static boolean dirty2;

	private static int cursorY4;

	private static boolean animationPaused;

	private static int hitCount;

	private static int animStep;

	private static int animDelay;

	private static int averageFrameDelta;

	private static int baseTime;

	/**
	 * The last four raw timestamps, oldest first, used to average the frame interval.
	 */
	private static int[] fadeColors = new int[4];

	private static byte[] saveData;

	private static byte[] glyphAdvances;

	private static short[] flagData;

	private static int[] fontMetrics;

	private static boolean loadFailed;

	private static boolean flashing;

	private static boolean blinkOn;

	private static DataInputStream dataStream;

	private static String[] labels = new String[149];

	/**
	 * A queue of up to 20 key events. Each entry holds a code shifted into 0..109 and whether it
	 * was a press; itemEnabled holds the current down state for each code.
	 */
	private static int[] effectIds = new int[20];

	private static boolean[] itemEnabled = new boolean[110];

	private static boolean[] effectActive = new boolean[20];

	private static int keyEventCount = 0;

	private static boolean paused3;

	private static Graphics graphics;

	private static boolean needsRepaint = false;

	private static boolean frameDone;

	private static boolean gameRunning;

	public static boolean busy2;

	private static boolean needsRepaint2;

	private static GameView canvas;

	private static int lastKeyTimeMs;

	private static Object lock = new Object();

	private static boolean firstRun;

	private static boolean menuClosed;

	private static int selectedOption;

	private static int hoverRow;

	private static int boardId;

	private static int lastRowOffset;

	private static int popupReturnPage;

	private static int animTimer;

	private static String menuLabel;

	private static boolean modalActive;

	private static int lineSpacing;

	private static int lastCharIndex;

	private static int lastCharTime;

	private static int charCycleIndex;

	private static byte[] charRangeStarts;

	private static byte[] bodyBuffer;

	private static boolean closed;

	private static boolean backRequested;

	private static int scoreDelta;

	private static int effectFlag;

	private static int bonusCollected;

	private static int frameCounter;

	private static int selectionLevel;

	private static int currentScreen;

	private static boolean gameWon;

	private static boolean pauseRequested;

	private static boolean confirmPending;

	private static int savedX;

	private static boolean inMenu;

	private static byte blinkState;

	private static int bossPhase;

	private static boolean busy;

	private static int dialogStage;

	private static int optionStep;

	private static int animFrame2;

	private static int lastBase;

	private static void playSoundEffect(int slot, int priority, int loops) {
		// A type byte of zero, or zero in saveData[0], returns without touching the sound that is
		// already playing.
		byte type = glyphAdvances[slot + 3100];
		if (saveData[0] == 0 || type == 0) {
			return;
		}
		// a lower-priority sound does not interrupt one that is still playing
		if (priority < cursorY3 && (difficulty2 <= 0 || currentTime < cursorX3 + difficulty2 * pauseState)) {
			return;
		}
		stopPlayer();
		// The resource block index for this slot. Both branches below read the block's bytes from
		// resourceBlocks.
		short sound = flagData[slot + 1844];
		switch (type) {
		case 1:
			String mimeType = "audio/midi";
			short soundIndex = sound;
			int loopCount = loops;
			stopPlayer();
			try {
				// Any failure while creating or starting the player is swallowed. The bookkeeping
				// after the switch still records the slot as current.
				player = Manager.createPlayer(new ByteArrayInputStream(resourceBlocks[soundIndex]), mimeType);
				player.prefetch();
				player.addPlayerListener(playerListener);
				GameView.setVolume(saveData[1]);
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
				control.setSequence(resourceBlocks[soundIndex]);
				GameView.setVolume(saveData[1]);
				player.start();
			} catch (Exception e) {
			}
			break;
		}
		currentSoundId = slot;
		cursorX3 = currentTime;
		cursorY3 = priority;
		// The sound's length comes from fontMetrics at slot + 14 and feeds the interruption check
		// at the top of this method.
		pauseState = fontMetrics[slot + 14];
		difficulty2 = loops;
	}

	private static void stopPlayer() {
		// The priority fields are cleared first, so the next sound always plays even when no
		// player is open.
		cursorX3 = 0;
		cursorY3 = 0;
		pauseState = 0;
		if (currentSoundId == -1 || !soundInitialized) {
			return;
		}
		try {
			player.stop();
			player.close();
		} catch (Exception ex2) {
		}
		player = null;
		currentSoundId = -1;
	}

	/**
	 * Anchor bits follow Graphics: 1 is HCENTER and 8 is RIGHT. The method returns the pixels to
	 * subtract from x; for example, HCENTER with width 40 gives 20.
	 */
	private static int getHorizontalOffset(int anchor, int width) {
		if ((anchor & 1) != 0) {
			return width >> 1;
		}
		if ((anchor & 8) != 0) {
			return width;
		}
		return 0;
	}

	/**
	 * Bit 2 is VCENTER and bit 32 is BOTTOM. The result is subtracted from y.
	 */
	private static int getVerticalOffset(int anchor, int height) {
		if ((anchor & 2) != 0) {
			return height >> 1;
		}
		if ((anchor & 32) != 0) {
			return height;
		}
		return 0;
	}

	/**
	 * The low 7 bits of font choose the font: 0, 1, 2 and 16 are system fonts and 3 or more are
	 * bitmap fonts. Bit 1024 asks for an outline. drawGlyphs takes no anchor, so for bitmap fonts
	 * the anchor offset is applied here, while system fonts pass the anchor to drawString.
	 */
	private static void drawAnchoredText(int font, String text, int x, int y, int anchor) {
		if ((font & 127) >= 3) {
			x -= getHorizontalOffset(anchor, measureText(font, text));
			y -= getVerticalOffset(anchor, getFontHeight(font));
		}
		Graphics target = graphics;
		int fontId = font & 127;
		Graphics g = target;
		int fontKey = fontId & 127;
		if ((cachedGraphics != g || cachedFontMode != animPhase || cachedFontKey != fontKey)) {
			cachedGraphics = g;
			cachedFontMode = animPhase;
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
				// flagData[30 + fontId - 3] gives each bitmap font's base offset into
				// glyphAdvances, and the glyph index is added to it.
				width += glyphAdvances[flagData[30 + (fontId - 3)] + glyph];
			}
			return width;
		}
		return getFontFor(font).stringWidth(text);
	}

	private static Font getFontFor(int font) {
		switch (font & 127) {
		case 0:
			return boldFont;
		case 1:
			return fontMedium;
		case 2:
			return bodyFont;
		case 16:
			return fontTiny;
		default:
			return null;
		}
	}

	private static int getFontHeight(int font) {
		int fontId = font & 127;
		if (fontId >= 3) {
			// A bitmap font's height is one byte at glyphAdvances[3096 + fontId - 3]. An unknown
			// system font id gives -1.
			return glyphAdvances[3096 + (fontId - 3)];
		}
		switch (fontId) {
		case 0:
			return boldFont.getHeight();
		case 1:
			return fontMedium.getHeight();
		case 2:
			return bodyFont.getHeight();
		case 16:
			return fontTiny.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int width, int height) {
		// The clip is also kept in fields so that it can be read back and restored later.
		levelIndex = x;
		scoreValue = y;
		lifeCount = width;
		elapsedTime2 = height;
		graphics.setClip(levelIndex, scoreValue, lifeCount, elapsedTime2);
	}

	/**
	 * Rebases the clock on the current real time and clears the interval history, so the next
	 * updates average only new frames.
	 */
	private static void resetFrameTimer() {
		animPhase = 0;
		animDelay = 0;
		frameDelta = 0;
		bonusValue = 0;
		animationPaused = false;
		currentTime = (int) System.currentTimeMillis() - baseTime;
		for (int i = 0; i < 4; ++i) {
			fadeColors[i] = 0;
		}
		dirty2 = true;
		cursorY4 = 0;
	}

	/**
	 * The clock moves forward by the average of the recent frame intervals, then closes a quarter
	 * of the gap to real time. Example: raw times 100, 140, 180, 220 average to 40; with
	 * currentTime at 170 the clock goes to 210, then to 212 after adding (220-210)>>2, so
	 * frameDelta is 42.
	 */
	private static void updateFrameTimer() {
		++animPhase;
		animStep = currentTime;
		hitCount = (int) System.currentTimeMillis() - baseTime;
		int elapsed = hitCount - animStep;
		for (int i = 0; i < 3; ++i) {
			fadeColors[i] = fadeColors[i + 1];
		}
		fadeColors[3] = hitCount;
		if (animDelay < 4) {
			++animDelay;
		}
		// average frame length over the last few frames
		if (animDelay > 1) {
			averageFrameDelta = (hitCount - fadeColors[4 - animDelay]) / (animDelay - 1);
		} else {
			averageFrameDelta = 0;
		}
		frameDelta = currentTime;
		currentTime += averageFrameDelta;
		currentTime += hitCount - currentTime >> 2;
		frameDelta = currentTime - frameDelta;
		// When real time jumps more than a second from the previous clock value, as after a
		// suspend, the frame advance is forced to 10 ms instead.
		if (elapsed < -1000 || elapsed > 1000) {
			frameDelta = 10;
		}
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (gameRunning) {
			// bonusValue counts smoothed game time only while a game is running.
			bonusValue += frameDelta;
		}
		// dirty2 flips about every 300 ms and serves as a blink phase.
		if (currentTime - cursorY4 > 300) {
			dirty2 = !dirty2;
			cursorY4 = currentTime;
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
		// This runs only while loadFailed is set. Every 500 ms of clock time it moves animFrame2
		// forward, cycling 0..3 when flashing and 0..5 otherwise.
		if (loadFailed) {
			updateFrameTimer();
			// After a clock reset, lastBase can be ahead of currentTime; moving it back 1000 ms
			// makes the next check fire at once.
			if (lastBase > currentTime) {
				lastBase = currentTime - 1000;
			}
			if (currentTime - lastBase > 500) {
				if (flashing) {
					if (++animFrame2 > 3) {
						animFrame2 = 0;
					}
				} else if (++animFrame2 > 5) {
					animFrame2 = 0;
				}
				syncFrame();
				lastBase = currentTime;
			}
		}
	}

	private static void markDirty() {
		blinkOn = true;
		syncFrame();
	}

	public final void hideNotify() {
		if (firstRun && !menuClosed) {
			// keyPressed adds 50 to its argument, so this puts the internal code flagData[17] into
			// the queue.
			canvas.keyPressed(GameView.flagData[17] - 50);
		}
		stopPlayer();
		if (gameRunning) {
			// Sound is stopped and a running game's state is reset while the canvas is hidden.
			resetState();
		}
		busy2 = true;
	}

	public final void showNotify() {
		// Key events queued and keys held before the canvas was hidden are dropped, so no key
		// stays stuck down.
		clearKeyStates();
		needsRepaint2 = true;
		if (firstRun && !menuClosed) {
			canvas.keyPressed(GameView.flagData[17] - 50);
		}
		busy2 = false;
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
		for (int i1 = 0; i1 < names.length; ++i1) {
			try {
				RecordStore.deleteRecordStore(names[i1]);
			} catch (Exception ex) {
			}
		}
		destroyMidlet();
	}

	private static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}
			dataStream = null;
		}
	}

	private static void openResource(String name, long size) {
		try {
			// Ticking here keeps the animation of tickAnimation moving while resources load.
			GameView.tickAnimation(4, (int) size);
			closeResource();
			DataInputStream stream = new DataInputStream(canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
			// skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
			// On any failure dataStream stays null.
			while (size > 0L) {
				size -= stream.skip(size);
			}
			dataStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readResourceBytes(int offset, int length, byte[] buffer) throws IOException {
		// read may return fewer bytes than asked, so the loop continues. It needs dataStream
		// opened by openResource.
		while (length > 0) {
			int read = dataStream.read(buffer, offset, length);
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
			GameView.openResource(new StringBuffer().append("b").append(chunkId).toString(), offset);
			GameView.readResourceBytes(0, length, buffer);
			closeResource();
		} catch (IOException ex) {
		}
		return buffer;
	}

	private static void clearStringGroup(int group) {
		// Group g owns label indices from flagData[1082 + g] up to, but not including,
		// flagData[1083 + g].
		for (int i = GameView.flagData[group + 1082]; i < GameView.flagData[1082 + (group + 1)]; ++i) {
			labels[i] = null;
		}
	}

	private static void loadStringGroup(int group) {
		// A non-null first label means the group is already loaded. The group's strings are then
		// read in order as UTF from resource "/l", starting at offset fontMetrics[group].
		if (labels[GameView.flagData[group + 1082]] != null) {
			return;
		}
		try {
			openResource("l", fontMetrics[group]);
			for (int i = GameView.flagData[group + 1082]; i < GameView.flagData[1082 + (group + 1)]; ++i) {
				labels[i] = dataStream.readUTF();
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
		String result;
		result = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + token.length(), text.length())).toString();
		return result;
	}

	private static void clearKeyStates() {
		keyEventCount = 0;
		for (int i1 = 0; i1 < 110; ++i1) {
			itemEnabled[i1] = false;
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
		paused3 = true;
		// When 19 events are pending, the queue and all down states are cleared, and events not
		// yet processed are lost.
		if (keyEventCount >= 19) {
			clearKeyStates();
		}
		keyCode += 50;
		GameView.effectIds[keyEventCount] = keyCode;
		GameView.effectActive[keyEventCount] = true;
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
		paused3 = true;
		if (keyEventCount >= 19) {
			clearKeyStates();
		}
		keyCode += 50;
		GameView.effectIds[keyEventCount] = keyCode;
		GameView.effectActive[keyEventCount] = false;
		++keyEventCount;
	}

	private static void processKeyEvents() {
		// Events are handled in arrival order. A press sets the down state and dispatches; a
		// release only clears the down state.
		for (int index = 0; index < keyEventCount; ++index) {
			int key = GameView.effectIds[index];
			if (GameView.effectActive[index]) {
				GameView.itemEnabled[key] = true;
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
							// character with the next one in that key's range of bodyBuffer, from
							// charRangeStarts[k] to charRangeStarts[k+1], and wraps to the start.
							// For example, '2' pressed twice gives bodyBuffer[charRangeStarts[2] +
							// 1].
							if (lastCharIndex == charIndex && currentTime - lastCharTime < 1000) {
								if (++charCycleIndex == charRangeStarts[charIndex + 1] - charRangeStarts[charIndex]) {
									charCycleIndex = 0;
								}
								if (menuLabel.length() > 0) {
									menuLabel = menuLabel.substring(0, menuLabel.length() - 1);
								}
								String label = menuLabel;
								menuLabel = new StringBuffer().append(label).append((char) bodyBuffer[charRangeStarts[charIndex] + charCycleIndex]).toString();
							} else {
								if (lastCharIndex != charIndex || currentTime - lastCharTime >= 1000) {
									charCycleIndex = 0;
									// A new character at the length limit lineSpacing replaces the
									// last character instead of making the text longer.
									if (menuLabel.length() == lineSpacing) {
										menuLabel = menuLabel.substring(0, menuLabel.length() - 1);
									}
								}
								String label = menuLabel;
								menuLabel = new StringBuffer().append(label).append((char) bodyBuffer[charRangeStarts[charIndex] + charCycleIndex]).toString();
							}
							lastCharTime = currentTime;
							lastCharIndex = charIndex;
						} else if (matchesKeyCode(keyPos, 196625)) {
							closed = true;
						} else if (matchesKeyCode(keyPos, 43)) {
							if (menuLabel.length() > 0) {
								menuLabel = menuLabel.substring(0, menuLabel.length() - 1);
								charCycleIndex = 0;
								dirty2 = true;
							}
							lastCharTime = currentTime;
							lastCharIndex = -1;
						}
					}
				} else {
					if (lastRowOffset != 0) {
						if (lastRowOffset == 0) {
							continue;
						}
						int keyNum = key;
						int handled;
						// When lastRowOffset is odd, two grouped keys scroll by 4 or 2, and the
						// event is consumed.
						if ((lastRowOffset & 1) == 1) {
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
						if (busy) {
							if (currentScreen != 22 && currentScreen != 27) {
								if (currentScreen != 23 && (currentScreen < 19 || currentScreen > 22)) {
									if (matchesKeyCode(keyB, 196616)) {
										dialogStage = -1;
										optionStep = 0;
										if (currentScreen == 12) {
											gameWon = confirmPending;
										}
									}
									if (currentScreen == 12 && !confirmPending && matchesKeyCode(keyB, 43)) {
										dialogStage = -1;
										optionStep = 0;
										gameWon = true;
									}
								} else if (matchesKeyCode(keyB, 196616)) {
									confirmSelection();
								}
							} else if (bonusCollected == 0 && effectFlag == -1 && scoreDelta == 0) {
								closeDialog();
								setState(26);
							} else if (matchesKeyCode(keyB, 196616)) {
								confirmSelection();
							}
						}
						// From boss phase 3 on, only the confirm key matters, and it moves the
						// phase to 4.
						if (bossPhase >= 3) {
							if (matchesKeyCode(keyA, 196616)) {
								bossPhase = 4;
							}
						} else {
							if (matchesKeyCode(keyA, 43) && 12 != currentScreen) {
								backRequested = true;
								if (frameCounter != 60 || (currentScreen < 18 || currentScreen > 23) && currentScreen != 27 && blinkState <= 0) {
									resetState();
								}
							} else if (!busy && (currentScreen == 0 || 15 == currentScreen) && scoreDelta == 0) {
								int keyC = keyA;
								if (11 != currentScreen) {
									if (15 == currentScreen && matchesKeyCode(keyC, 44)) {
										advanceStage(15);
									} else if (!confirmPending && matchesKeyCode(keyC, 44)) {
										setState(10);
									} else if (!inMenu && selectionLevel > -1) {
										if (matchesKeyCode(keyC, 131076)) {
											moveLeft();
										}
										if (matchesKeyCode(keyC, 131078)) {
											moveRight();
										}
										if (matchesKeyCode(keyC, 131074)) {
											pauseRequested = true;
										}
										if (matchesKeyCode(keyC, 131072)) {
											rotatePiece();
											// The game time of the last rotation or swap is saved
											// in savedX.
											savedX = bonusValue;
										}
										if (matchesKeyCode(keyC, 131083)) {
											swapUpcomingPieces();
											savedX = bonusValue;
										}
									}
								}
							}
						}
					}
				}
			} else if (GameView.itemEnabled[key]) {
				GameView.itemEnabled[key] = false;
			}
		}
		// The queue is emptied only after every event has been handled.
		keyEventCount = 0;
	}

	// codes of 65536 and above hold a count in the high half and a table offset in the low half
	private static boolean isKeyDown(int keyCode) {
		// Example: 131074 is 2<<16 | 2 and checks the codes in flagData[2] and flagData[3]. A
		// plain code below 110 is read directly, and any other code is false.
		if (keyCode >= 65536) {
			for (int i = 0; i < keyCode >> 16; ++i) {
				short mapped;
				if ((mapped = GameView.flagData[(keyCode & (char) -1) + i]) < 110 && GameView.itemEnabled[mapped]) {
					return true;
				}
			}
			return false;
		}
		if (keyCode < 110) {
			return GameView.itemEnabled[keyCode];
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
			if (GameView.flagData[(code & (char) -1) + i] == key) {
				return true;
			}
		}
		return false;
	}

	private void requestRepaint() {
		frameDone = false;
		needsRepaint = true;
		// serviceRepaints blocks until the pending paint has run, so the frame is drawn when this
		// method returns.
		repaint();
		serviceRepaints();
	}

}
