import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Reads resources by id = (pack << 10) | entry from the packs /res/<pack>.rp:
 *  [int tocLen][table of contents][entries], each entry [int len][bytes]. */
final class Assets {
    private static IntKeyMap tables = new IntKeyMap(16);

    private Assets() {
    }

    private static DataInputStream openPack(int pack) {
        InputStream in = Assets.class.getResourceAsStream("/res/" + pack + ".rp");
        return in == null ? null : new DataInputStream(in);
    }

    private static MediaTypeTable table(int pack) throws IOException {
        MediaTypeTable toc = (MediaTypeTable) tables.get(pack);
        if (toc == null) {
            DataInputStream in = openPack(pack);
            try {
                toc = new MediaTypeTable(in);
            } finally {
                in.close();
            }
            tables.put(pack, toc);
        }
        return toc;
    }

    /** Loads and keeps the table of contents of the pack that holds the id. */
    static void select(int id) {
        try {
            table(id >> 10);
        } catch (Exception e) {
        }
    }

    /** The entry's bytes in a fresh array, or null. */
    static byte[] getBytes(int id) {
        DataInputStream in = openPack(id >> 10);
        if (in == null) return null;
        try {
            MediaTypeTable toc = new MediaTypeTable(in);
            tables.put(id >> 10, toc);
            for (long n = toc.getOffset(id); n > 0; ) {
                long skipped = in.skip(n);
                if (skipped <= 0) throw new EOFException();
                n -= skipped;
            }
            return new BinaryResource(toc.getTypeIndex(id), in).readAll();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The entry's media type (0 mid, 1 wav, 2 mp3, 3 amr, negative for the game's own kinds); 0 if unknown. */
    static byte getMediaType(int id) {
        try {
            return (byte) table(id >> 10).getTypeIndex(id);
        } catch (Exception e) {
            return 0;
        }
    }

    static DataInputStream openStream(int id) {
        byte[] data = getBytes(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    static Image decodeImage(byte[] b, int off, int len) {
        try {
            return Image.createImage(b, off, len);
        } catch (Exception e) {
            return null;
        }
    }

    /** The decoded image, or a blank transparent one when the entry is missing. */
    static Image getImage(int id) {
        byte[] data = getBytes(id);
        Image image = data == null ? null : decodeImage(data, 0, data.length);
        return image != null ? image : Image.createRGBImage(new int[16 * 16], 16, 16, true);
    }

    static Image createImage(int id, byte[] data) {
        Image image = data == null ? null : decodeImage(data, 0, data.length);
        return image != null ? image : getImage(id);
    }

    /** A glyph table: short n, n x 10 shorts, int imageId; null if absent or shorter than 7 frames. */
    static SpriteFrame[] readBytes(int id) {
        DataInputStream in = openStream(id);
        if (in == null) return null;
        try {
            int n = in.readShort();
            if (n < 7) return null;
            SpriteFrame[] frames = new SpriteFrame[n];
            short[] fields = new short[10];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < 10; k++) fields[k] = in.readShort();
                frames[i] = new SpriteFrame();
                frames[i].readFields(fields);
            }
            SpriteFrame.loadImages(frames, in.readInt(), null, in);
            return frames;
        } catch (IOException e) {
            return null;
        }
    }

    /** Drops the cached tables and collects garbage; open streams keep their own bytes. */
    static void releaseTemp() {
        tables = new IntKeyMap(16);
        System.gc();
    }
}
