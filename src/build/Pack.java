// Builds the resource packs the game reads (Assets: /res/<pack>.rp, id = (pack << 10) | entry) from plain sources.
// Run: java src/build/Pack.java src/main/res target/classes/res
//
// Sources: <src>/<pack>/<file>, <pack> a decimal directory name. A pack's files are taken in sorted name order;
// a name starting with "<digits>-" sits at that entry number, any other file at the previous entry + 1 (first: 0).
// Entry numbers left unused below the highest one become empty entries ([int 0]).
// File formats, by extension (text files are UTF-8; '#' starts a comment in .pal, .anm and .path):
//   .png (type -3), .mid (0), .wav (1)  copied as they are.
//   .strings (-6)  one string per line, exactly 340 lines ('|' is the game's line break, "%s" a token) -> writeUTF each.
//   .pal (-1)      one palette per line, hex RRGGBB colours -> [u8 n][n x (R,G,B)] per palette.
//   .anm (-1)      "H W" (cell height and width), then per sequence a line "seq [ms]" followed by one line per frame,
//                  "[@ms] cell x y [cell x y ...]": ms on the seq line = one delay for every frame (flag 1), else
//                  every frame line starts with @ms -> u16 h, u16 w, u8 seqs, {u8 frames, {u8 rects, delay, rects}}.
//   .path (-1)     "group" starts a team group, "path x,z,a x,z,a ..." adds a path of nodes (x, z, action) to it
//                  -> u8 groups, {u8 paths, {s8 nodes, {s16 x, s16 z, u8 action}}}.
// Pack 1 is generated: entry 0 the ids, entry 1 the names (png1_<name> / anm_<name>, name = file name without
// number prefix and extension, lower case) of every .png and .anm outside pack 0, one per line, LF after each.
// Output: <out>/<pack>.rp = [int tocLen][TOC][entries]; TOC = int 0, int count, count x {byte type, byte 0,
// u16 0, int offset (from the first byte after the TOC), int size}; entry = [int size][size bytes]. Big-endian.

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Pack {
    static final int STRINGS = 340, MAX_NAMES = 182;

    record Entry(int type, byte[] data) {}

    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]), out = Paths.get(args[1]);
        TreeMap<Integer, TreeMap<Integer, Entry>> packs = new TreeMap<>();
        StringBuilder ids = new StringBuilder(), names = new StringBuilder();
        int listed = 0;
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src)) { for (Path d : ds) dirs.add(d); }
        dirs.sort(Comparator.comparingInt(d -> Integer.parseInt(d.getFileName().toString())));
        for (Path dir : dirs) {
            int pack = Integer.parseInt(dir.getFileName().toString());
            if (pack == 1) throw new IOException("pack 1 is generated, remove " + dir);
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) { for (Path f : ds) files.add(f); }
            Collections.sort(files);
            TreeMap<Integer, Entry> entries = new TreeMap<>();
            int entry = -1;
            for (Path f : files) {
                String file = f.getFileName().toString();
                int dot = file.lastIndexOf('.'), dash = file.indexOf('-');
                String ext = file.substring(dot + 1), name = file.substring(0, dot);
                if (dash > 0 && name.substring(0, dash).chars().allMatch(Character::isDigit)) {
                    entry = Integer.parseInt(name.substring(0, dash));
                    name = name.substring(dash + 1);
                } else {
                    entry++;
                }
                if (entry > 1023 || entries.containsKey(entry)) throw new IOException(f + ": bad entry " + entry);
                Entry e;
                try {
                    e = switch (ext) {
                        case "png" -> new Entry(-3, Files.readAllBytes(f));
                        case "mid" -> new Entry(0, Files.readAllBytes(f));
                        case "wav" -> new Entry(1, Files.readAllBytes(f));
                        case "strings" -> new Entry(-6, strings(f));
                        case "pal" -> new Entry(-1, palettes(f));
                        case "anm" -> new Entry(-1, anim(f));
                        case "path" -> new Entry(-1, paths(f));
                        default -> throw new IOException("unknown file type");
                    };
                } catch (RuntimeException ex) {
                    throw new IOException(f + ": " + ex, ex);
                }
                entries.put(entry, e);
                if (pack != 0 && (ext.equals("png") || ext.equals("anm"))) {
                    ids.append((pack << 10) | entry).append('\n');
                    names.append(ext.equals("png") ? "png1_" : "anm_").append(name.toLowerCase()).append('\n');
                    listed++;
                }
            }
            packs.put(pack, entries);
        }
        if (listed > MAX_NAMES) throw new IOException(listed + " names listed, the game reads at most " + MAX_NAMES);
        TreeMap<Integer, Entry> lists = new TreeMap<>();
        lists.put(0, new Entry(-7, ids.toString().getBytes(StandardCharsets.US_ASCII)));
        lists.put(1, new Entry(-7, names.toString().getBytes(StandardCharsets.US_ASCII)));
        packs.put(1, lists);

        Files.createDirectories(out);
        for (Map.Entry<Integer, TreeMap<Integer, Entry>> p : packs.entrySet()) {
            int count = p.getValue().lastKey() + 1;
            ByteArrayOutputStream toc = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            DataOutputStream t = new DataOutputStream(toc), b = new DataOutputStream(body);
            t.writeInt(0);
            t.writeInt(count);
            for (int i = 0; i < count; i++) {
                Entry e = p.getValue().getOrDefault(i, new Entry(-1, new byte[0]));
                t.writeByte(e.type());
                t.writeByte(0);
                t.writeShort(0);
                t.writeInt(b.size());
                t.writeInt(e.data().length);
                b.writeInt(e.data().length);
                b.write(e.data());
            }
            try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(out.resolve(p.getKey() + ".rp"))))) {
                o.writeInt(toc.size());
                toc.writeTo(o);
                body.writeTo(o);
            }
        }
        System.out.println("Pack: " + packs.size() + " packs, " + listed + " names -> " + out);
    }

    static byte[] strings(Path f) throws IOException {
        String text = Files.readString(f, StandardCharsets.UTF_8);
        if (!text.endsWith("\n")) throw new IOException("last line must end with LF");
        String[] lines = text.substring(0, text.length() - 1).split("\n", -1);
        if (lines.length != STRINGS) throw new IOException(lines.length + " strings, need " + STRINGS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (String s : lines) {
            s = s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
            if (s.endsWith("%")) throw new IOException("a string may not end in %: " + s);
            o.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    /** Lines without comments and blanks, split into words. */
    static List<String[]> words(Path f) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) lines.add(line.split("\\s+"));
        }
        return lines;
    }

    static int u8(int v) {
        if (v < 0 || v > 255) throw new IllegalArgumentException("not a byte: " + v);
        return v;
    }

    static int u16(String s) {
        int v = Integer.parseInt(s);
        if (v < 0 || v > 65535) throw new IllegalArgumentException("not an unsigned short: " + v);
        return v;
    }

    static byte[] palettes(Path f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String[] pal : words(f)) {
            bytes.write(u8(pal.length));
            for (String c : pal) {
                int rgb = Integer.parseInt(c, 16);
                if (c.length() != 6) throw new IllegalArgumentException("not RRGGBB: " + c);
                bytes.write(rgb >> 16);
                bytes.write(rgb >> 8);
                bytes.write(rgb);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] anim(Path f) throws IOException {
        List<String[]> lines = words(f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(u16(lines.get(0)[0]));
        o.writeShort(u16(lines.get(0)[1]));
        List<List<String[]>> seqs = new ArrayList<>();
        for (String[] line : lines.subList(1, lines.size())) {
            if (line[0].equals("seq")) seqs.add(new ArrayList<>(List.<String[]>of(line)));
            else seqs.get(seqs.size() - 1).add(line);
        }
        o.writeByte(u8(seqs.size()));
        for (List<String[]> seq : seqs) {
            boolean constant = seq.get(0).length > 1;
            o.writeByte(u8(seq.size() - 1));
            for (int i = 1; i < seq.size(); i++) {
                String[] frame = seq.get(i);
                int first = constant ? 0 : 1;
                if (!constant && !frame[0].startsWith("@")) throw new IllegalArgumentException("frame needs @ms");
                if ((frame.length - first) % 3 != 0) throw new IllegalArgumentException("rects are cell x y");
                o.writeByte(u8((frame.length - first) / 3));
                if (i == 1) o.writeByte(constant ? 1 : 0);
                if (i == 1 && constant) o.writeByte(u8(Integer.parseInt(seq.get(0)[1]) / 10));
                if (!constant) o.writeByte(u8(Integer.parseInt(frame[0].substring(1)) / 10));
                for (int k = first; k < frame.length; k++) o.writeShort(u16(frame[k]));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] paths(Path f) throws IOException {
        List<List<String[]>> groups = new ArrayList<>();
        for (String[] line : words(f)) {
            if (line[0].equals("group")) groups.add(new ArrayList<>());
            else if (line[0].equals("path") && line.length > 1) groups.get(groups.size() - 1).add(line);
            else throw new IllegalArgumentException("expected group or path: " + String.join(" ", line));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(u8(groups.size()));
        for (List<String[]> group : groups) {
            o.writeByte(u8(group.size()));
            for (String[] path : group) {
                if (path.length - 1 > 127) throw new IllegalArgumentException("more than 127 nodes");
                o.writeByte(path.length - 1);
                for (int i = 1; i < path.length; i++) {
                    String[] n = path[i].split(",");
                    int x = Integer.parseInt(n[0]), z = Integer.parseInt(n[1]);
                    if (n.length != 3 || x != (short) x || z != (short) z) throw new IllegalArgumentException("node " + path[i]);
                    o.writeShort(x);
                    o.writeShort(z);
                    o.writeByte(u8(Integer.parseInt(n[2])));
                }
            }
        }
        return bytes.toByteArray();
    }
}
