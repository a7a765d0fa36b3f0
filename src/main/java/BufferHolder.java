/**
 * Keeps char and byte buffers and exposes the latest constructed instance statically; clearBuffers
 * drops both references.
 */
public class BufferHolder extends BaseHolder {
    public static BufferHolder instance;
    private char[] charBuffer;
    private byte[] byteBuffer;

    public BufferHolder() {
        instance = this;
    }

    void clearBuffers() {
        charBuffer = null;
        byteBuffer = null;
    }
}
