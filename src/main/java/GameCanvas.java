import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/** Abstract game canvas that adds sound playback.
 */
abstract class GameCanvas extends BaseScene implements Difficulty,PlayerListener {

    int currentSound = -1; 
    int pausedSound = -1; 
    boolean soundLooping;
    Player[] players = new Player[6];
    public SoundChannel soundChannel;
    
    /** Creates (initializes) a new <code>GameCanvas</code> object. */
    GameCanvas(MIDlet midlet) {
        super(midlet);
        currentSound = -1;
       
    }
    
    /** Plays the specified sound.  Derived classes should call this to play
     * a sound.
     *
     * @param soundNumber the sound number
     * @param loop true if the sound should repeat when it finishes
     */
    void playSound(int soundNumber, boolean loop) {

        // Stopping comes first, so even an out-of-range number silences the current sound and
        // leaves the channel disabled.
        stopSound();

        // Only sound numbers 0 to 8 are played.
        if ((soundNumber >= 9)||(soundNumber<0)) {
            return;
        }

        soundChannel.setEnabled(true);
        soundChannel.requestPlay(0, soundNumber);

        currentSound = soundNumber;
        soundLooping = loop;
    }
    
    /** Stops any currently playing sound. */
    void stopSound() {
        
        soundChannel.stopPlayback(-1);
        soundChannel.setEnabled(false);
       
        currentSound = -1; 
        soundLooping = false;
    }

    /** Pauses any currently playing sound.  Used for pausing the game. */
    void pauseSound() {
        // Remember a looping sound so that it can be restarted on resume.
        if(pausedSound==-1){
            // Only a looping sound is remembered, and a one-shot sound is dropped. If a sound is
            // already remembered, a second pause stops playback without overwriting it.
            pausedSound = soundLooping ? currentSound : -1;
            System.out.println("pausedSound = " + pausedSound);
            stopSound();
        }else{
            soundChannel.stopPlayback(-1);
            soundChannel.setEnabled(false);
            soundLooping = false;
        }
    }
    
    /** Resumes any sound that was previously paused.  Used for resuming
     * game play. */
    void resumeSound() {
        // If there was a sound playing before the pause, restart it again.
        System.out.println("pausedSoundpausedSound"+pausedSound);
        if (pausedSound != -1) {
            // The sound is replayed as looping, which is the only kind pauseSound stores.
            playSound(pausedSound, true);
            System.out.println("resumeSound = " + pausedSound);
            pausedSound = -1;
        }
    }

    void onSoundChanged(int newSound) {}
    
    public void playerUpdate(Player player, String event, Object eventData) {
        // A looping sound is left alone at end of media. Only a one-shot sound clears the
        // current-sound state.
        if (event == PlayerListener.END_OF_MEDIA && !soundLooping) {
            stopSound();
            currentSound = -1;
        }
    }
}
