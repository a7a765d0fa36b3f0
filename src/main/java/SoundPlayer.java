/*
 * Plays one clip at a time through a single MMAPI Player, chosen from a fixed set of slots that
 * each hold clip bytes, a MIME type, a loop count and a priority. load fills a slot, and
 * requestPlay only records the wanted slot in pendingIndex. run, the Runnable entry point, turns
 * that request into playback, so nothing sounds until run is invoked after a request. stopPlayback
 * and unload close the Player and clear the indices, and playback is skipped after shutdown or
 * while the host's soundOn is off.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
  implements SoundChannel, Runnable
{

  private GameCanvasBase host;

  private int slotCount;
  /**
   * Set only by shutdown. After that, load and run do nothing.
   */
  private volatile boolean stopped;

  /**
   * -1 means no request is waiting. playingIndex is the slot last started, or -1.
   */
  private int pendingIndex;
  private int playingIndex;

  private byte[][] clips;
  private int[] loopCounts;
  private int[] priorities;
  private String[] mimeTypes;
  private int volume = 50; 
  private Player player;
  /**
   * The slot whose bytes the current Player was built from, or -1 when there is no Player.
   */
  private int loadedIndex;

  /**
   * Repeated calls do nothing, because the flag is checked first.
   */
  public synchronized void shutdown()
  {
    if (!stopped)
    {
      stopped = true;
      unload(-1);
    }
  }

  public boolean isEnabled()
  {
    host.syncSettings(false);
    if (stopped || !host.soundOn)
      return false;
    return true;
  }

  public void setEnabled(boolean enabled)
  {
    // Stops any sound before toggling, then writes the new setting back through
    // syncSettings(true).
    if (isEnabled() != enabled)
    {
      stopPlayback(-1);
      host.soundOn = enabled;
      host.syncSettings(true);
    }
  }

  String mimeTypeOf(byte mediaType)
  {
    // Media type 1 maps to WAV, 2 to MPEG and 3 to AMR, and every other value falls back to MIDI.
    String mime = "";
    if (mediaType == 1)
      mime = "audio/x-wav";
    else if (mediaType == 2)
      mime = "audio/mpeg";
    else if (mediaType == 3)
      mime = "audio/amr";
    else
      mime = "audio/midi";

    return mime;
  }

  private static void waitMillis(long ms)
  {
    GameCanvas2.sleep(ms);
  }
  
  private static Player createPlayer(byte[] data,String mime) throws IOException, MediaException {
	   return Manager.createPlayer(new ByteArrayInputStream(data),mime);
	   }

  public synchronized void run()
  {
    if (!isEnabled())
      return;

    int i = pendingIndex;
    if (i < 0)
      return;

    if (playingIndex >= 0)
      stopPlayback(0);


    // A different slot needs different bytes, so the old Player is closed instead of reused.
    if (loadedIndex != i)
    {
      if (player != null)
      {
        player.close();
        player = null;
        loadedIndex = -1;
      }
    }
    pendingIndex = -1;

    // 0 is Player.CLOSED. A still-open Player for the same slot is rewound rather than rebuilt.
    if (player == null || player.getState() == 0)
    {
      try
      {
        player = null;
        player = SoundPlayer.createPlayer(clips[i],mimeTypes[i]);
        loadedIndex = i;
      }
      catch (Throwable t)
      {
        
        // pendingIndex was already cleared, so a failed creation drops the request silently.
        return;
      }
    } else
    {
      try
      {
        player.setMediaTime((long) 0);
      }
      catch (Throwable t) {}
    }

    try
    {
      player.setLoopCount(loopCounts[i]);
    }
    catch (Throwable t) {}

    try
    {
      player.realize();
    }
    catch (Throwable t) {}

    int state = player.getState();
    // 0 is CLOSED and 100 is UNREALIZED, so volume is set only once realize has succeeded.
    if (state != 0 && state != 100)
    {
      VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
      if (vol != null)
        vol.setLevel(volume);
    }

    try
    {
      player.start();
      playingIndex = i;
    }
    catch (Throwable t) {}
  }

  public synchronized void load(int slot, int clipId, int loopCount, int priority)
  {
    if (stopped)
      return;
    // Reloading an occupied slot unloads it first, which stops it if it is playing or pending.
    if (hasClip(slot))
      unload(slot);

    byte[] bytes = Assets.getBytes(clipId);
    byte mediaType = Assets.getMediaType(clipId);
    mimeTypes[slot] = mimeTypeOf(mediaType);
    clips[slot] = bytes;
    loopCounts[slot] = loopCount;
    priorities[slot] = priority;
  }

  public synchronized void unload(int slot)
  {
    if (slot == -1)
    {
      // -1 means every slot.
      for (int i = 0; i < slotCount; i++)
        unload(i);
    } else
    {
      if (playingIndex == slot || pendingIndex == slot)
      {
        stopPlayback(0);
        if (player != null)
        {
          player.close();
          player = null;
          loadedIndex = -1;
        }
      }
      clips[slot] = null;
    }
  }

  public void requestPlay(int channel, int slot)
  {
    // A waiting request of higher priority blocks the new one. For example, pending priority 5
    // ignores a priority-3 request, but an equal priority replaces it.
    if (!isEnabled() || !hasClip(slot) || (pendingIndex >= 0 && priorities[pendingIndex] > priorities[slot]))
    {
    } else
      pendingIndex = slot;
  }

  public synchronized void stopPlayback(int channel)
  {
    boolean wasPlaying = false;
    if (playingIndex >= 0)
      try
      {
        player.stop();
        wasPlaying = true;
      }
      catch (Throwable t) {}

    if (player != null)
    {
      player.close();
      player = null;
      loadedIndex = -1;
    }
    // The channel argument is ignored. The 125 ms pause happens only when a playing Player was
    // actually stopped.
    if (wasPlaying)
      waitMillis(125);
    pendingIndex = -1;
    playingIndex = -1;
  }

  public boolean hasClip(int slot)
  {
    return clips[slot] != null;
  }

  public SoundPlayer(GameCanvasBase host, int channels)
  {
    this.host = host;
    pendingIndex = -1;
    playingIndex = -1;
    slotCount = channels;

    clips = new byte[channels][];
    mimeTypes = new String[channels];
    loopCounts = new int[channels];
    priorities = new int[channels];
    loadedIndex = -1;

    // Registers itself on the host so the host can reach it.
    host.soundPlayer = this;
  }
}
