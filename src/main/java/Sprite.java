/*
 * Keeps animation state for a sprite sheet of frameCount frames by frameRows rows, and leaves the
 * drawing to subclasses. advanceFrame and advanceRow throttle by frameDelay and then call
 * nextFrame or nextRow. Those step by step, and on leaving the min–max range they wrap, bounce or
 * stop according to playMode and repeatCount. setFrameRange, setRowRange, reset and reverse change
 * the range those steps keep to.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class Sprite
{
  Image image;

  int frameCount, frameRows; 
  int width, height;

  int frame, row; 

  int startFrame, minFrame, maxFrame;
  int rowStart, minRow, maxRow; 

  /**
   * Counts range exits; when it reaches zero, playback freezes at the start frame. Zero from the
   * start means no limit.
   */
  int repeatCount; 

  // 0 holds the frame, 1 and 2 wrap to the start frame, 3 runs back and forth
  int playMode, step; 

  /**
   * Minimum milliseconds between steps. Zero or less steps on every call.
   */
  int frameDelay; 
  long lastTime; 

  int flags; 

  int priority; 

  boolean visible, paused, active; 

  MovingPoint owner;

  Point3 position; 
  public boolean locked; 

  Sprite() {}

  Sprite(String name)
  {
    image = GameCanvas2.createImage(name);
    visible = true;
  }

  Sprite(String name, int[] offset)
  {
    image = GameCanvas2.loadImage(name, offset);
    visible = true;
  }

  /**
   * Returns this object itself, so callers can cast it to the subclass.
   */
  Sprite getSelf()
  {
    return this;
  }

  /**
   * Shares the image reference rather than copying pixels. position, priority, active and locked
   * are not copied.
   */
  void copyTo(Sprite b)
  {
    b.width = width;
    b.height = height;
    b.frameCount = frameCount;
    b.frameRows = frameRows;

    b.image = image;

    b.frame = frame;
    b.row = row;
    b.startFrame = startFrame;
    b.minFrame = minFrame;
    b.maxFrame = maxFrame;
    b.rowStart = rowStart;
    b.minRow = minRow;
    b.maxRow = maxRow;
    b.repeatCount = repeatCount;
    b.playMode = playMode;
    b.step = step;

    b.frameDelay = frameDelay;
    b.lastTime = lastTime;
    b.flags = flags;

    b.visible = visible;
    b.paused = paused;
    b.owner = owner;
  }

  /**
   * Wraps over all frames and rows with step 1. The wrap target is the last frame and last row,
   * while the current row returns to 0.
   */
  void reset()
  {
    playMode = 2;
    step = 1;

    minFrame = 0;
    maxFrame = frameCount - 1;
    startFrame = maxFrame; 

    minRow = 0;
    maxRow = frameRows - 1;
    rowStart = maxRow;
    row = 0;
  }

  void advanceFrame(long currentTime)
  {
    // With frameDelay 100 and lastTime 1000, a call at 1100 does nothing and a call at 1101 steps.
    if (frameDelay > 0)
    {
      if ((currentTime - lastTime) <= frameDelay)
        return;
      lastTime = currentTime;
    }
    nextFrame();
  }

  void nextFrame()
  {
    // In mode 0 the frame is not stepped, but an out-of-range frame is still handled below.
    if (playMode != 0)
      frame += step;

    if (frame < minFrame || frame > maxFrame)
    {
      switch (playMode)
      {
        case 1: 
        case 2:
          frame = startFrame;
          break;
        case 3: 
          // Bouncing over frames 0 to 3: frame 3 steps to 4, step becomes -1, and frame becomes 4
          // - 2 = 2.
          step = -step;
          frame += (step << 1);
          frame = Math.max(frame, minFrame);
          frame = Math.min(frame, maxFrame);
          break;
      }

      // Only range exits count here, so one full loop uses one repeat.
      if (repeatCount > 0)
      {
        repeatCount--;
        if (repeatCount <= 0)
        {
          playMode = 0;
          frame = startFrame;
        }
      }
    }
  }

  /**
   * The row counterpart of advanceFrame, sharing the same frameDelay and lastTime.
   */
  void advanceRow(long currentTime)
  {
    if (frameDelay > 0)
    {
      if ((currentTime - lastTime) <= frameDelay)
        return;
      lastTime = currentTime;
    }
    nextRow();
  }

  void nextRow()
  {
    if (playMode != 0)
      row += step;

    if (row < minRow || row > maxRow)
    {
      switch (playMode)
      {
        case 1: 
        case 2:
          row = rowStart;
          break;
        case 3: 
          step = -step;
          row += (step << 1);
          row = Math.max(row, minRow);
          row = Math.min(row, maxRow);
          break;
      }

      if (repeatCount > 0)
      {
        repeatCount--;
        if (repeatCount <= 0)
        {
          playMode = 0;
          row = rowStart;
        }
      }
    }
  }

  void reverse()
  {
    step = -step;
    // Flips the direction, and moves the wrap target to the opposite end of the range.
    startFrame = (startFrame == minFrame) ? maxFrame : minFrame;
  }

  void setFrameRange(int min, int max)
  {
    // Also makes min the wrap target, and clamps the current frame into the new range.
    startFrame = min;
    minFrame = min;
    maxFrame = max;

    if (frame < min)
      frame = min;
    else if (frame > max)
      frame = max;
  }

  void setRowRange(int min, int max)
  {
    // Also makes min the wrap target, and clamps the current row into the new range.
    rowStart = min;
    minRow = min;
    maxRow = max;

    if (row < min)
      row = min;
    else if (row > max)
      row = max;
  }

  abstract void drawAt(Graphics g, int x, int y, int anchor);

  abstract void drawAtWithArg(Graphics g, int x, int y, int frame, int anchor);

  abstract void drawAtWithArgs(Graphics g, int x, int y, int frame, int row, int anchor);

  int getHeight()
  {
    return height;
  }
}
