import java.io.DataInputStream;
import java.io.IOException;

/** A length-prefixed block read from a resource pack stream. */
class BinaryResource {
    static final int MEDIA_TYPES = -1;

    final int kind;
    final DataInputStream in;

    BinaryResource(int kind, DataInputStream in) {
        this.kind = kind;
        this.in = in;
    }

    /** Reads the block: an int length, then that many bytes. */
    byte[] readAll() throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
