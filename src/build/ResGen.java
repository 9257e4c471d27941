import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the game's JAR resources from the readable sources in src/main/data: i (tables), l
 * (labels), p (palette), g0 (all sprites, the bitmap-font glyphs drawn here from a system font),
 * g1..g5 (empty), s (MIDI sounds) and b0 (text-entry keys, unlock thresholds, level records).
 * Run by the build: java src/build/ResGen.java src/main/data target/classes
 */
public class ResGen {

    static byte[] bytes = new byte[3110];
    static short[] shorts = new short[3089];
    static int[] ints = new int[223];
    static Path data;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        data = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        readTables();
        Files.write(out.resolve("l"), labels());
        sprites(out);
        Files.write(out.resolve("s"), sounds());
        Files.write(out.resolve("b0"), chunk());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        o.write(bytes);
        for (short v : shorts) o.writeShort(v);
        for (int v : ints) o.writeInt(v);
        Files.write(out.resolve("i"), buf.toByteArray());
    }

    /** Lines of a source file without comments and blank lines, split into words. */
    static List<String[]> lines(String name) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            l = l.strip();
            if (!l.isEmpty() && !l.startsWith("#")) r.add(l.split("\\s+"));
        }
        return r;
    }

    /** tables.txt: "S 1854: 0 -1 10 ..." puts the values into the short table from 1854 on. */
    static void readTables() throws IOException {
        for (String[] w : lines("tables.txt")) {
            int at = Integer.parseInt(w[1].replace(":", ""));
            for (int k = 2; k < w.length; k++, at++) {
                int v = Integer.parseInt(w[k]);
                switch (w[0]) {
                    case "B": bytes[at] = (byte) v; break;
                    case "S": shorts[at] = (short) v; break;
                    default: ints[at] = v;
                }
            }
        }
    }

    /** labels.txt: "NNN text" with \n and \\uXXXX escapes; group g starts at label S[1082+g]. */
    static byte[] labels() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        String[] text = new String[149];
        for (String l : Files.readAllLines(data.resolve("labels.txt"), StandardCharsets.UTF_8)) {
            if (l.isEmpty() || l.startsWith("#")) continue;
            int sp = l.indexOf(' ');
            text[Integer.parseInt(l.substring(0, sp < 0 ? l.length() : sp))] = sp < 0 ? "" : unescape(l.substring(sp + 1));
        }
        for (int i = 0; i < 149; i++) {
            for (int g = 0; g < 4; g++) if (shorts[1082 + g] == i) ints[g] = buf.size();
            o.writeUTF(text[i] == null ? "" : text[i]);
        }
        return buf.toByteArray();
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') b.append('\n');
                else if (n == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                else b.append(n);
            } else b.append(c);
        }
        return b.toString();
    }

    /**
     * sprites.txt: "palette RRGGBB ...", "font id size bold colour outline" (95 glyphs, ASCII 32..126,
     * from sprite 76 on) and "id[-id] w h colour [variant codes]". Every sprite is one frame of
     * one colour in g0; its variants follow it in the image slots.
     */
    static void sprites(Path out) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(frames);
        Map<Integer, String[]> spec = new HashMap<>();
        List<int[]> fonts = new ArrayList<>();
        int[] palette = null;
        for (String[] w : lines("sprites.txt")) {
            if (w[0].equals("palette")) {
                palette = new int[w.length - 1];
                for (int k = 1; k < w.length; k++) palette[k - 1] = Integer.parseInt(w[k], 16);
            } else if (w[0].equals("font")) {
                fonts.add(new int[]{Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])});
            } else {
                String[] r = w[0].split("-");
                for (int id = Integer.parseInt(r[0]); id <= Integer.parseInt(r[r.length - 1]); id++) spec.put(id, w);
            }
        }
        // glyphs: each font has its own 95 chars, advances and frames
        int glyph = 0;
        for (int[] f : fonts) {
            int n = f[0] - 3, base = glyph * 95;
            Font font = new Font(Font.SANS_SERIF, f[2] != 0 ? Font.BOLD : Font.PLAIN, f[1]);
            BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setFont(font);
            FontMetrics m = g.getFontMetrics();
            bytes[3096 + n] = (byte) m.getHeight();
            shorts[30 + n] = shorts[35 + n] = shorts[40 + n] = shorts[45 + n] = shorts[2052 + n] = (short) base;
            shorts[46 + n] = (short) (base + 95);
            for (int c = 32; c < 127; c++) {
                int i = base + c - 32, id = 76 + i;
                shorts[50 + i] = (short) c;
                bytes[i] = (byte) m.charWidth(c);
                shorts[2057 + i] = (short) (id + 1);
                spec.put(id, new String[]{"glyph", "" + m.charWidth(c), "" + m.getHeight(), "" + f[3], "" + c, "" + f[0], "" + f[4]});
            }
            glyph++;
        }
        Map<Integer, Font> fontFor = new HashMap<>();
        for (int[] f : fonts) fontFor.put(f[0], new Font(Font.SANS_SERIF, f[2] != 0 ? Font.BOLD : Font.PLAIN, f[1]));
        int slot = 0;
        for (int id = 0; id < 746; id++) {
            String[] w = spec.get(id);
            if (w == null) continue;
            shorts[1094 + id] = (short) slot;
            int wd = Integer.parseInt(w[1]), ht = Integer.parseInt(w[2]), colour = Integer.parseInt(w[3]);
            o.writeShort(wd);
            o.writeShort(ht);
            o.writeByte(0);
            byte[] px = new byte[wd * ht];
            if (w[0].equals("glyph")) {
                BufferedImage im = new BufferedImage(wd, ht, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = im.createGraphics();
                g.setFont(fontFor.get(Integer.parseInt(w[5])));
                g.drawString(String.valueOf((char) Integer.parseInt(w[4])), 0, g.getFontMetrics().getAscent());
                for (int y = 0; y < ht; y++)
                    for (int x = 0; x < wd; x++)
                        if ((im.getRGB(x, y) & 0xff) > 100) px[y * wd + x] = (byte) colour;
                // the outline rings each glyph, so text stands out on light and dark ground alike
                byte outline = (byte) Integer.parseInt(w[6]);
                for (int y = 0; y < ht; y++)
                    for (int x = 0; x < wd; x++)
                        for (int k = 0; k < 9 && px[y * wd + x] == 0; k++) {
                            int nx = x + k % 3 - 1, ny = y + k / 3 - 1;
                            if (nx >= 0 && ny >= 0 && nx < wd && ny < ht && px[ny * wd + nx] == colour) px[y * wd + x] = outline;
                        }
            } else {
                java.util.Arrays.fill(px, (byte) colour);
            }
            o.write(px);
            int variants = w[0].equals("glyph") ? 0 : w.length - 4;
            o.writeByte(variants);
            for (int k = 0; k < variants; k++) o.writeByte(Integer.parseInt(w[4 + k]));
            slot += 1 + variants;
        }
        // every group but 0 is an empty range after the last slot
        for (int g = 1; g < 7; g++) shorts[1087 + g] = (short) slot;
        Files.write(out.resolve("g0"), frames.toByteArray());
        for (int g = 1; g < 6; g++) Files.write(out.resolve("g" + g), new byte[0]);
        ByteArrayOutputStream pal = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pal);
        p.writeByte(1);
        p.writeByte(palette.length + 1);
        for (int rgb : palette) p.writeShort((rgb >> 8 & 0xf800) | (rgb >> 5 & 0x7e0) | (rgb >> 3 & 0x1f));
        Files.write(out.resolve("p"), pal.toByteArray());
    }

    /**
     * sounds.txt: "id length-of-note-in-ms note note ..." gives a one-track MIDI file (type 1);
     * sounds are stored back to back in id order, with their sizes and lengths in the int table.
     */
    static byte[] sounds() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Map<Integer, String[]> spec = new HashMap<>();
        for (String[] w : lines("sounds.txt")) spec.put(Integer.parseInt(w[0]), w);
        for (int id = 0; id < 10; id++) {
            ints[4 + id] = all.size();
            String[] w = spec.get(id);
            if (w == null) continue;
            int ms = Integer.parseInt(w[1]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // 96 ticks per quarter at 500000 us per quarter: one tick is 5.2 ms
            int ticks = ms * 96 / 500;
            for (int k = 2; k < w.length; k++) {
                int note = Integer.parseInt(w[k]);
                track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
                writeVarLen(track, ticks);
                track.write(new byte[]{(byte) 0x80, (byte) note, 0});
            }
            track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
            DataOutputStream o = new DataOutputStream(all);
            int start = all.size();
            o.writeBytes("MThd");
            o.writeInt(6);
            o.writeShort(1);
            o.writeShort(1);
            o.writeShort(96);
            o.writeBytes("MTrk");
            o.writeInt(track.size());
            o.write(track.toByteArray());
            ints[24 + id] = all.size() - start;
            ints[14 + id] = ms * (w.length - 2);
            bytes[3100 + id] = 1;
        }
        return all.toByteArray();
    }

    static void writeVarLen(ByteArrayOutputStream o, int v) {
        if (v >= 128) o.write(0x80 | v >> 7);
        o.write(v & 0x7f);
    }

    /**
     * b0: the text-entry letters and key ranges, the unlock thresholds and the 60 level records
     * of levels.txt, whose chunk descriptors go into the int table.
     */
    static byte[] chunk() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(buf);
        Map<String, List<String>> designs = new HashMap<>();
        List<String[]> levels = new ArrayList<>();
        String design = null;
        for (String[] w : lines("levels.txt")) {
            switch (w[0]) {
                case "letters":
                    o.writeBytes(w[1].replace('_', ' '));
                    break;
                case "ranges":
                case "thresholds":
                    ints[w[0].equals("ranges") ? 38 : 41] = buf.size();
                    for (int k = 1; k < w.length; k++) {
                        if (w[0].equals("ranges")) o.writeByte(Integer.parseInt(w[k]));
                        else o.writeInt(Integer.parseInt(w[k]));
                    }
                    ints[w[0].equals("ranges") ? 39 : 42] = buf.size() - ints[w[0].equals("ranges") ? 38 : 41];
                    break;
                case "design":
                    design = w[1];
                    designs.put(design, new ArrayList<>());
                    break;
                case "level":
                    levels.add(w);
                    break;
                default:
                    designs.get(design).addAll(List.of(w));
            }
        }
        ints[36] = ints[38];
        for (int i = 0; i < levels.size(); i++) {
            // level N DESIGN mode colours speed left-codes(8) right-codes(8)
            String[] w = levels.get(i);
            ints[43 + 3 * i] = 0;
            ints[44 + 3 * i] = buf.size();
            ints[45 + 3 * i] = 140;
            o.writeByte(Integer.parseInt(w[3]));
            o.writeByte(Integer.parseInt(w[4]));
            o.writeByte(Integer.parseInt(w[5]));
            o.writeByte(0);
            for (String c : designs.get(w[2])) o.writeByte(cell(c));
            for (int k = 6; k < 22; k++) o.writeByte(Integer.parseInt(w[k]));
        }
        return buf.toByteArray();
    }

    /** . empty, 1-8 colours, r random colour (40), R random locked colour (43), others as numbers */
    static int cell(String c) {
        switch (c) {
            case ".": return 0;
            case "r": return 40;
            case "R": return 43;
            default: return Integer.parseInt(c);
        }
    }
}
