import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/** Class animation for sprite animations. */
public class Animation implements Difficulty {
    /** The Sprite that contains the animation. */
    public ImageSprite sprite;
    Sprite mirrorSprite;
    Sprite altSprite;
    /** The current frame. */
    public int frame;
    /** The current sequence. */
    public int sequence;
    /** The frame to restart at if the animation loops. */
    public int restartFrame;
    /** The first frame of the animation. */
    public int startFrame;
    /** The last frame of the animation. */
    public int endFrame;
    /** The number of frames in each sequence. */
    public int frameCount;
    /** The number of sequences in the animation. */
    public int sequenceCount;
    /** The number of milliseconds to delay for this frame. */
    public int frameDelay;
    /** A delay offset added to the delay for every frame. */
    public int delayOffset;
    /** The system time, in milliseconds, when this frame started. */
    public long lastTime;
    /** The number of animation cycles left before the animation stops;
     * 0 or less keeps it running.
     */
    public int loopCount;
    /** The current play mode. */
    public int playMode;
    /** The current play direction: +1 for forward, -1 for reverse. */
    public int direction;
    /** The height of the animation frame data. */
    public int height;
    /** The width of the animation frame data. */
    public int width;
    /** Set when the frame has wrapped past either end of its range. */
    public boolean frameChanged;
    /** The frame data.  The first index is the animation sequence, the
     * second index is the frame within that sequence, the third index is
     * the rectangle within that frame; the fourth index holds the
     * rectangle index and the packed x/y offset (x in the upper 16 bits).
     */
    public int[][][][] frameData;
    /** The frame delays for each sequence.  The first index is the
     * sequence and the second index is the frame within that sequence. */
    public int[][] frameDelays;

    /** Creates (initializes) a new <code>Animation</code> object. */
    public Animation(Animation animation) {
        // The copy shares the sprite and the frameData and frameDelays arrays with the source
        // instead of duplicating them.
        sprite = animation.sprite;
        frame = animation.frame;
        sequence = animation.sequence;
        restartFrame = animation.restartFrame;
        startFrame = animation.startFrame;
        endFrame = animation.endFrame;
        frameCount = animation.frameCount;
        sequenceCount = animation.sequenceCount;
        frameDelay = animation.frameDelay;
        lastTime = animation.lastTime;
        loopCount = animation.loopCount;
        playMode = animation.playMode;
        direction = animation.direction;
        height = animation.height;
        width = animation.width;
        frameChanged = animation.frameChanged;
        frameData = animation.frameData;
        frameDelays = animation.frameDelays;
        delayOffset = animation.delayOffset;
        mirrorSprite = animation.mirrorSprite;
        altSprite = animation.altSprite;
        // This rewinds the frame, range, play mode and direction. The timing, loop count and delay
        // offset carry over from the source.
        reset();
    }

    public Animation(String name) {
        sprite = new ImageSprite(name, true);
        loadAnimation(name);
        Assets.releaseTemp();
    }

    public Animation(String name, int[] palette) {
        sprite = new ImageSprite(name, palette, true);
        loadAnimation(name);
        Assets.releaseTemp();
    }

    private void loadAnimation(String name) {
        String fullName = ("anm_" + name).toLowerCase();

        // An unmatched name leaves the id at 0, so the stream for resource 0 is opened.
        int spriteId = 0;
        for (int i = 0; i < GameCanvas2.resourceNames.length; i++) {
            if (GameCanvas2.resourceNames[i].equals(fullName)) {
                spriteId = GameCanvas2.resourceIds[i];
                break;
            }
        }

        DataInputStream dis = Assets.openStream(spriteId);

        // Any read error ends loading silently, leaving the arrays filled only as far as the
        // stream got.
        try {
            // static header height and width
            sprite.height = height = dis.readUnsignedShort();

            sprite.width = width = dis.readUnsignedShort();

            // number of sequences
            int seqCount = dis.readUnsignedByte();
            sequenceCount = seqCount;

            frameData = new int[seqCount]
                [][][];
            frameDelays = new int[seqCount]
                [];

            for (int seqIndex = 0;
                 seqIndex < seqCount;
                 seqIndex++) {
                // Get the number of frames in this sequence.
                int seqFrames = dis.readUnsignedByte();

                frameData[seqIndex] = new int[
                    seqFrames][][];
                frameDelays[seqIndex] = new int[
                    seqFrames];

                // The first frame of a sequence carries a flag byte.  If it
                // is 1, a single delay byte follows that applies to every
                // frame in the sequence; otherwise each frame reads its own
                // delay byte.
                boolean readIndividualDelays = true;
                boolean constantDelay = false;
                int constantDelayValue = 100;

                // Get the data for each frame of this sequence.
                for (int frameIndex = 0;
                     frameIndex < seqFrames; frameIndex++) {
                    // Get the number of rectangles that we'll read in
                    // for this frame.
                    int rectCount = dis.readUnsignedByte();

                    // Create the frame data that we'll be storing.
                    frameData[seqIndex][frameIndex] =
                        new int[rectCount][];

                    if (readIndividualDelays) {
                        readIndividualDelays = false;
                        // The flag byte is read only before the first frame of a sequence. If it
                        // is not 1 it is dropped, and every frame, the first included, then reads
                        // its own delay byte. A sequence with no frames reads no flag at all.
                        int firstDelay = dis.readUnsignedByte();

                        if (firstDelay == 1) {
                            constantDelay = true;
                            // Delay bytes are in tens of milliseconds: a byte of 12 gives 120 ms,
                            // and the range is 0 to 2550 ms.
                            constantDelayValue = dis.readUnsignedByte() * 10;
                        } else {
                            constantDelay = false;
                        }
                    }

                    // Deal with the per-frame-delay value.
                    if (constantDelay) {
                        frameDelays[seqIndex][frameIndex] =
                            constantDelayValue;
                    } else {
                        frameDelays[seqIndex][frameIndex] =
                            dis.readUnsignedByte() * 10;
                    }

                    // Iterate over the rectangles in the frame data, reading
                    // in the appropriate datum.
                    for (int rectIndex = 0;
                         rectIndex < rectCount;
                         rectIndex++) {
                        frameData[seqIndex][frameIndex][
                            rectIndex] = new int[
                            2];
                        frameData[seqIndex][frameIndex][
                            rectIndex][
                            0] = dis.
                            readUnsignedShort();

                        // The inner int[2] starts zeroed, so the two ORs build one packed value.
                        // The first short lands in the upper 16 bits as the x offset and the
                        // second in the lower 16 bits as y. For x=3 and y=5 the packed value is
                        // 0x00030005.
                        frameData[seqIndex][frameIndex][
                            rectIndex][
                            1] |= (dis.readUnsignedShort() << 16);
                        frameData[seqIndex][frameIndex][
                            rectIndex][
                            1] |= dis.readUnsignedShort();
                    }
                }
            }

            // The frame count comes from sequence 0 only. With no sequences this index throws, the
            // catch below swallows it, and reset() never runs.
            frameCount = frameData[0].length;
            reset();
        } catch (Exception e) {
        }
    }

    /** Resets this sprite animation. */
    void reset() {
        // The defaults play the whole sequence forward and loop back to the first frame (mode 2).
        // restartFrame is the last frame, where a finished limited loop comes to rest.
        frame = 0;
        startFrame = 0;
        endFrame = frameCount - 1;
        restartFrame = endFrame;
        playMode = 2;
        direction = 1;
    }

    void update(long time) {
        // If there's a frame delay, then check if we've been
        // here before to see if it's time to move on.  If we've
        // seen this frame before, then just return.
        if (frameDelay > 0) {
            // The frame advances only once strictly more than frameDelay ms have passed. lastTime
            // is set to the current time rather than advanced by the delay, so a late update does
            // not catch up on skipped frames. A delay of 0 or less advances on every call.
            if (time - lastTime <= frameDelay) {
                return;
            } else {
                lastTime = time;
            }
        }
        // Move to the next frame.
        nextFrame();
    }

    void nextFrame() {
        frameChanged = false;

        // Play mode 0 holds the current frame. The wrap check below then fires only if the frame
        // was moved out of range from outside.
        if (playMode != 0) {
            frame += direction;
        }

        // If we've gone beyond the end of the frames in the sequence,
        // wrap the frame according to the play mode that the animation
        // is in.
        if (frame < startFrame || frame > endFrame) {
            frameChanged = true;
            switch (playMode) {
                case 1:
                    frame = restartFrame;
                    break;
                case 2:
                    frame = startFrame;
                    break;
                case 3:
                    direction = -direction;
                    // The frame has already stepped one past the end, so after the direction flips
                    // a step of two lands on the neighbour of the end frame. With frames 0..4 the
                    // run is 2,3,4,3,2,1,0,1, and the end frames are not repeated. The clamps hold
                    // a one-frame range in place: 1 - 2 = -1 clamps back to 0.
                    frame += (direction << 1);
                    frame = Math.max(frame, startFrame);
                    frame = Math.min(frame, endFrame);

                    break;

                default:
                    break;
            }

            // If this animation should be looped a limited number of
            // times and we just hit the last iteration, stop it by
            // switching to play mode 0.
            if (loopCount > 0) {
                --loopCount;
                if (loopCount <= 0) {
                    playMode = 0;
                    frame = restartFrame;
                }
            }
        }

        // The delay of the frame just reached, plus delayOffset, governs the next update. The
        // frame must be a valid index into the current sequence's delays.
        frameDelay = frameDelays[sequence][frame] + delayOffset;
    }


    /** Draws the current frame of the animation.
     * @param g the renderer's <code>Graphics</code> object
     * @param tx the x position, in pixels, of the anchor point
     * @param ty the y position, in pixels, of the anchor point
     * @param anchor the anchor flags specifying how to position the sprite
     * @param transform the transform to apply to the frame before drawing
     */
    public void draw(Graphics g, int tx, int ty,
                     int anchor, int transform) {
        // Automatically handle certain anchor flags.

        if ((anchor & (Graphics.HCENTER)) != 0) {
            // The anchor is shifted to the top-left corner because frames are drawn with TOP|LEFT
            // (20). A 40-pixel width centred at 100 starts at 80.
            tx -= width >> 1;

        } else if ((anchor & (Graphics.RIGHT)) != 0) {
            // Using width - 1 puts the rightmost pixel column on tx rather than one past it.
            tx -= width - 1;

        }
        if ((anchor & (Graphics.VCENTER)) != 0) {
            ty -= height >> 1;

        } else if ((anchor & (Graphics.BOTTOM)) != 0) {
            ty -= height - 1;


        }

        int[][] rectangles = frameData[sequence][frame];

        // Rectangles are drawn from last to first, so rectangle 0 is painted last and ends up on
        // top.
        for (int i = rectangles.length - 1; i >= 0; --i) {
            int rectIndex = rectangles[i][0];

            // An x offset of 0x8000 or more makes the packed int negative, and the arithmetic
            // shift copies the sign bit. The mask is what keeps x in 0..65535.
            int xOffset = (rectangles[i][1] >> 16) & 0xFFFF;
            int yOffset = (rectangles[i][1]) & 0xFFFF;

            sprite.setPart(2, 0, rectIndex);

            // A mirrored frame flips the x offset.
            if (transform == 2)
                xOffset = -xOffset;
            sprite.drawFrame(g, xOffset + tx, yOffset + ty,
                    rectIndex, 0, 20, transform);
        }
    }

}
