/*
 * Parses a table of media entries from a binary resource and answers per-entry lookups. The
 * constructor reads the whole resource through readAll, then two header ints and entryCount
 * fixed-size records. Each record is flattened into four ints: type, subtype, offset and size. The
 * getters find a record by masking the entry id, and getMediaTypeName maps the record's type
 * through a lazily built static table of file extensions.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MediaTypeTable extends BinaryResource {
    private final int headerVersion;
    private final int entryCount;
    private final int[] entries;

    /* lookup table mapping media type ids to file extensions */
    private static IntKeyMap mediaTypeNames;

    /**
     * Built on first use and shared by all instances; ids missing from it, such as 13, fall back
     * to "rp" in getMediaTypeName.
     */
    private static IntKeyMap getMediaTypeNames() {
        if (mediaTypeNames == null) {
            mediaTypeNames = new IntKeyMap(128);
            mediaTypeNames.put(0, "mid");
            mediaTypeNames.put(1, "wav");
            mediaTypeNames.put(2, "mp3");
            mediaTypeNames.put(3, "amr");
            mediaTypeNames.put(4, "aac");
            mediaTypeNames.put(5, "au");
            mediaTypeNames.put(6, "qcp");
            mediaTypeNames.put(7, "ott");
            mediaTypeNames.put(8, "jts");
            mediaTypeNames.put(9, "imy");
            mediaTypeNames.put(10, "mmf");
            mediaTypeNames.put(11, "cmx");
            mediaTypeNames.put(12, "adp");
            mediaTypeNames.put(14, "3gp");
            mediaTypeNames.put(15, "3g2");
            mediaTypeNames.put(16, "263");
            mediaTypeNames.put(17, "264");
            mediaTypeNames.put(18, "mpg");
            mediaTypeNames.put(19, "mp4");
            mediaTypeNames.put(20, "rv");
            mediaTypeNames.put(21, "wmv");
            mediaTypeNames.put(22, "mov");
            mediaTypeNames.put(23, "wbxml");
            mediaTypeNames.put(24, "gif");
            mediaTypeNames.put(25, "caf");
            mediaTypeNames.put(26, "ogg");
            mediaTypeNames.put(27, "wma");
            mediaTypeNames.put(28, "m4a");
            mediaTypeNames.put(-1, "rp");
            mediaTypeNames.put(-3, "png");
            mediaTypeNames.put(-4, "jpg");
            mediaTypeNames.put(-6, "utf");
            mediaTypeNames.put(-7, "txt");
            mediaTypeNames.put(-12, "rp");
        }
        return mediaTypeNames;
    }

    public MediaTypeTable(DataInputStream in) throws IOException {
        super(BinaryResource.MEDIA_TYPES, in);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(readAll()));
        headerVersion = is.readInt();
        entryCount = is.readInt();

        // Four ints per record, so record i starts at index i × 4.
        entries = new int[entryCount << 2];
        int pos = 0;


        for (int i = 0; i < entryCount; ++i) {
            // Each record is 12 bytes: a signed type byte, one ignored byte, an unsigned 16-bit
            // subtype from readChar, then offset and size. Because readByte is signed, types can
            // be negative, matching the negative keys in the name table.
            int baseType  = is.readByte();
            is.readByte();  // skipped byte
            int subType   = is.readChar();
            int offset    = is.readInt();
            int size      = is.readInt();

            entries[pos++] = baseType;
            entries[pos++] = subType;
            entries[pos++] = offset;
            entries[pos++] = size;

        }
    }

    /**
     * Only the low 10 bits select the record, so ids 0 to 1023 address entries and higher bits are
     * ignored; 0x405 gives record 5 at index 20.
     */
    private int entryBase(int entry) {
        return (entry & 0x3ff) << 2;
    }

    public int getOffset(int entry) {
        int base = entryBase(entry);
        return entries[ base + 2 ];
    }

    public int getSubtype(int entry) {
        final int base = entryBase(entry);
        return entries[base + 1];
    }

    public int getTypeIndex(int entry) {
        final int base = entryBase(entry);
        return entries[base + 0];
    }

    /** Returns the file extension for the media type of the given entry, or "rp" if the type is not known. */
    public String getMediaTypeName(final int entry) {
        final int baseType = getTypeIndex(entry);
        final IntKeyMap names = getMediaTypeNames();
        String result = (String)names.get(baseType);
        if (result == null) {
            result = "rp";
        }
        return result;
    }

}
