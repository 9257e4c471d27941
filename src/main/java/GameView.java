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
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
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
    private static int state1 = 0;
    private static int state2 = 0;
    private static int state3 = 0;
    private static int state4 = 1;
    /**
     * Loaded flags for the two sound banks, created on the first loadSound call.
     */
    private static boolean[] soundBankLoaded;
    /**
     * Sound now playing, or -1 before any has played; releaseSound compares it against a bank's
     * range.
     */
    private static int currentSound;
    /**
     * Six data slots shared by the banks; the slot for a sound comes from shortData.
     */
    private static byte[][] soundData;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static VolumeControl volumeControl;
    /**
     * Guards the one-time setup of the sound arrays in loadSound; releaseSound does nothing until
     * it is set.
     */
    private static boolean soundInitialized = false;
    private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int state5;
    private static int state6 = -1;
    private static int state7 = -1;
    private static Graphics canvasGraphics = null;
    private static int state8;
    private static int state9;
    private static int state10;
    private static int state11;
    private static int state12;
    private static int state13;
    private static int state14;
    private static int state15;
    private static boolean flag1;
    private static int state16;
    private static boolean flag2;
    private static int state17;
    private static int state18;
    private static int state19;
    private static int state20;
    private static int state21;
    private static int[] table1 = new int[4];
    private static byte[] bytes1;
    private static byte[] byteData;
    /**
     * Read at fixed offsets: from 1087 it gives each sprite group's first slot and from 1094 each
     * sprite's first slot; from 1840, 1842 and 1844 it gives each sound bank's count, its first
     * sound and each sound's data slot; intData and byteData hold sound offsets, sizes and types.
     */
    private static short[] shortData;
    private static int[] intData;
    private static boolean flag3;
    private static boolean flag4;
    private static byte byteValue1;
    private static boolean flag5;
    private static int state22;
    /**
     * Stream from which the loaders read palettes, frames and sounds after openResource.
     */
    private static DataInputStream resourceStream;
    private static String[] texts = new String[149];
    private static int[] table2 = new int[20];
    private static boolean[] flagTable1 = new boolean[110];
    private static boolean[] flagTable2 = new boolean[20];
    private static int state23 = 0;
    private static boolean flag6;
    /**
     * Target that drawFrame draws onto.
     */
    private static Graphics graphics;
    private static boolean flag7 = false;
    private static boolean flag8;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean flag9;
    private static boolean flag10;
    private static boolean flag11;
    public static boolean flag12;
    private static boolean flag13;
    private static AppMidlet midlet;
    public static Thread thread;
    private static GameView instance;
    private static int state24;
    private static Object lock = new Object();
    private static boolean flag14;
    private static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static boolean flag18;
    private static boolean flag19;
    private static int state25;
    private static String text1;
    private static int[] table3 = new int[5];
    private static int[] table4 = new int[5];
    private static int[] table5 = new int[21];
    private static int state26;
    private static int state27;
    private static int state28;
    private static int state29;
    private static int state30;
    private static int state31;
    private static int state32;
    private static int state33;
    private static int state34;
    private static int state35;
    private static int state36;
    private static int state37;
    private static int[] table6;
    private static String[] textList1;
    private static int state38;
    private static int state39;
    private static int state40;
    private static String text2;
    private static short[] shorts1 = new short[1260];
    private static short[] shorts2 = new short[210];
    private static short[] shorts3 = new short[16];
    private static short[] shorts4 = new short[210];
    private static int state41;
    private static int state42;
    private static int state43;
    private static int state44;
    private static int state45;
    private static int state46;
    private static int state47;
    private static int state48;
    private static int state49;
    private static int state50;
    private static int state51;
    private static int state52;
    private static int state53;
    private static int state54;
    private static int state55;
    private static int state56;
    private static String text3;
    private static boolean flag20;
    private static int state57;
    private static int state58;
    private static int state59;
    private static int state60;
    private static int state61;
    private static int state62;
    private static int state63;
    private static int state64;
    private static int state65;
    private static int state66;
    private static int state67;
    private static int state68;
    private static int state69;
    private static int state70;
    private static int state71;
    private static boolean flag21;
    private static String text4;
    private static int state72;
    private static boolean flag22;
    private static int state73;
    private static int state74;
    private static int state75;
    private static int state76;
    private static byte[] bytes2;
    private static byte[] bytes3;
    private static boolean flag23;
    private static Random random;
    private static boolean flag24;
    private static int state77;
    private static int[] table7;
    private static boolean flag25;
    private static boolean flag26;
    private static int state78;
    private static int state79;
    private static int state80;
    private static int state81;
    private static int state82;
    private static int state83;
    private static int state84;
    private static int state85;
    private static int state86;
    private static int state87;
    private static int state88;
    private static int state89;
    private static int state90;
    private static int state91;
    private static int state92;
    private static int state93;
    private static int state94;
    private static int state95;
    private static boolean flag27;
    private static int[] table8;
    private static int state96;
    private static int state97;
    private static int state98;
    private static boolean flag28;
    private static int[] table9;
    private static int state99;
    private static int state100;
    private static int state101;
    private static int state102;
    private static int state103;
    private static int state104;
    private static int state105;
    private static int state106;
    private static int state107;
    private static int state108;
    private static int state109;
    private static int state110;
    private static int state111;
    private static int state112;
    private static int state113;
    private static int state114;
    private static int state115;
    private static int state116;
    private static int state117;
    private static int state118;
    private static int[] table10;
    private static int state119;
    private static int state120;
    private static String text5;
    private static int state121;
    private static int state122;
    private static int state123;
    private static int state124;
    private static int state125;
    private static int state126;
    private static int state127;
    private static int state128;
    private static boolean flag29;
    private static boolean flag30;
    private static int state129;
    private static int state130;
    private static int state131;
    private static int state132;
    private static int state133;
    private static int state134;
    private static int state135;
    private static int state136;
    private static int state137;
    private static int[] table11;
    private static int[] table12;
    private static int[] table13;
    private static boolean[] flagTable3;
    private static int[] table14;
    private static int[] table15;
    private static int[] table16;
    private static int state138;
    private static int state139;
    private static int state140;
    private static int state141;
    private static int state142;
    private static int state143;
    private static int state144;
    private static int state145;
    private static int state146;
    private static int state147;
    private static boolean flag31;
    private static int state148;
    private static int state149;
    private static boolean flag32;
    private static int state150;
    private static boolean flag33;
    private static int state151;
    private static int state152;
    private static int[] table17;
    private static int[] table18;
    private static int[] table19;
    private static int[] table20;
    private static int state153;
    private static int state154;
    private static int state155;
    private static boolean flag34;
    private static int state156;
    private static int state157;
    private static int state158;
    private static int state159;
    private static int state160;
    private static boolean flag35;
    private static byte[] bytes4;
    private static int state161;
    private static boolean flag36;
    private static int state162;
    private static int state163;
    private static boolean flag37;
    private static boolean flag38;
    private static int state164;
    private static int state165;
    private static int state166;
    private static boolean flag39;
    private static boolean flag40;
    private static int state167;
    private static byte byteValue2;
    private static int[] table21;
    private static byte[] bytes5;
    private static byte byteValue3;
    private static boolean flag41;
    private static int state168;
    private static int state169;
    private static int state170;
    private static int state171;
    private static int state172;
    private static int state173;
    private static int state174;
    private static int state175;
    private static int state176;
    private static int state177;
    private static int state178;
    private static int state179;
    private static int state180;
    private static int state181;
    private static int state182;
    private static int state183;
    private static int state184;
    private static int state185;
    private static int state186;
    private static int state187;
    private static int state188;
    private static int state189;
    private static int state190;
    private static int state191;
    private static int state192;
    private static int state193;
    private static int state194;
    private static int state195;
    private static int[] table22;
    private static int state196;
    private static int state197;
    private static int state198;
    private static int state199;
    private static int state200;
    private static int state201;
    private static boolean flag42;
    private static int state202;
    private static int state203;
    private static int state204;
    private static int state205;
    private static boolean flag43;
    private static int state206;
    private static int state207;
    private static int state208;
    private static int state209;
    private static int state210;
    private static int state211;
    private static int state212;
    private static boolean flag44;
    private static boolean flag45;
    private static int state213;
    private static int state214;
    private static int state215;
    private static boolean flag46;
    private static boolean flag47;
    private static boolean flag48;
    private static String text6;
    private static int state216;
    private static int state217;
    private static int state218;
    private static int state219;
    private static int state220;
    private static boolean flag49;
    private static int state221;
    private static int state222;
    private static int state223;
    private static int state224;
    private static int state225;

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
        int total;
        // One filter byte comes before each row, so a 10 x 4 frame gives 44 bytes, and a 100 x 100
        // frame gives 10100 bytes sent as stored blocks of 4087, 4087 and 1926.
        int remaining = total = (width + 1) * height;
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
        Image image = null;

        image = Image.createImage(data, 0, length);
        return image;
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
                advanceLoading(2, index);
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
            readBytes(start, size, pngData);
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
        // The anchor is resolved here into a top-left corner, so drawImage gets anchor 0, which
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
                advanceLoading(3, sound);
                byte type = byteData[sound + 3100];
                int size = intData[sound + 24];
                // Types 1 and 11 are kept in their data slot; any other type is skipped so the
                // stream stays lined up with the next sound.
                switch (type) {
                    case 1:
                    case 11: {
                        short slot = shortData[sound + 1844];
                        soundData[slot] = new byte[size];
                        readBytes(0, size, soundData[slot]);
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
                byte type;
                if ((type = byteData[sound + 3100]) == 1) {
                    short slot = shortData[sound + 1844];
                    soundData[slot] = null;
                }
            }

            soundBankLoaded[bank] = false;
            return;
        }
    }

}
