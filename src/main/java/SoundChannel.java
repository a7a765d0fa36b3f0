/** The sound output the game canvas plays through (implemented by SoundPlayer). */
public interface SoundChannel {
    void setEnabled(boolean enabled);
    void load(int slot, int clipId, int loopCount, int priority);
    void requestPlay(int channel, int slot);
    void stopPlayback(int channel);
}
