/*
 * Runs the game's single canvas. A frame loop paints into a 480×360 back buffer, and a loading
 * state spreads startup and game-scene setup across frames. It drives a language, sound and splash
 * opening sequence, then hands key input and painting to the current menu screen or game scene
 * according to the state field (0 loading, 1 opening sequence, 2 menu screens, 3 game scene). Raw
 * key codes become action codes in mapKey and then flag bits that handleInput passes on. Alongside
 * this it keeps static helpers for 8-bit fixed-point math on a 256-step angle circle, PNG palette
 * recolouring, cup-match simulation and string token replacement.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The key bit fields flags and pendingFlags, clearFlag, the sound channel and the play, pause and
 * stop sound calls used below all come from the superclass.
 */
class GameCanvas2
  extends GameCanvas
implements Difficulty
{
  /**
   * Milliseconds left until splashDeadline at the moment of pausing; the first timed frame after a
   * resume rebuilds splashDeadline from it, so an opening splash keeps its remaining time.
   */
  private long pauseDelay;
  /**
   * Set by resumeFromPause during the splash stages and consumed by the next timed frame in
   * runFrame, which restarts the frame clock and the splash deadline.
   */
  private boolean resumePending;
  public static int maxHiScores = 5;
  public static boolean splitHiScores = false;
  /**
   * True while the canvas width is not 480; checkOrientation pauses on the change into this
   * condition and resumes on the change out of it.
   */
  private boolean wrongOrientation;
  private boolean orientationChanged;
  /**
   * CRC-32 lookup table, built on first use by crc32.
   */
  static int[] crcTable;


  MIDlet midlet;
  Display display;
  Graphics bufferGraphics;
  public static String catalogUrl = null;
  public static boolean hasCatalog = false;

  ScreenManager screenManager;
  StadiumScene gameScreen;
  boolean practiceMode;
  PlayerBanner hud;
  PrefsStore prefs;
  Random random;
  long freeMemoryAtStart;

  /**
   * Top-level mode read by runFrame, paintFrame and handleInput: 0 loading, 1 opening sequence, 2
   * menu screens, 3 game scene.
   */
  int state;
  /**
   * State to return to when loading finishes; startLoading saves it and clearLoading restores it
   * and then sets it to -1.
   */
  int prevState;
  /**
   * State seen on the previous handled frame; when it differs from state, runFrame calls
   * onStateExit and onStateEnter once.
   */
  int lastState;
  /**
   * Step of the opening sequence in state 1: 0 language list, 1 sound prompt, 2 to 4 timed splash
   * images, 5 once the menus have been opened.
   */
  int menuStage;
  /**
   * Number of consecutive presses that matched the cheat sequence so far; reaching 6 unlocks it
   * for good.
   */
  int cheatIndex;
  /**
   * Current game index: 0 to 8 for mini-games, 9 for a match, -1 before any game; startMode
   * compares it to decide whether cached player art can stay.
   */
  int mode;
  int frameCount;
  int loadTick;
  int loadMax;
  /**
   * 1-based cursor into languageList on the language menu.
   */
  int selectedLanguage = 1;
  /**
   * Which loading flow runs: 0 the startup steps, 1 game-scene loading with hint text and a key
   * press to continue.
   */
  int loadKind;
  /**
   * Step counter for the current loading flow; it starts at -1 so that updateFrame's pre-increment
   * makes the first step 0.
   */
  int loadStep;
  int textPhase;
  int loadTextIndex;
  String loadText;

  long frameTime;
  long frameDelta;
  long splashDeadline;
  long textDeadline;
  long repaintDeadline;
  static long frameStart;
  public static long updateTime;
  public static long renderTime;
  public static long paintTime;
  public static long maxUpdateTime;
  public static long maxRenderTime;

  boolean running;
  boolean paused;
  boolean resumeNeeded;
  boolean needsRedraw;
  boolean loadingActive;
  boolean practiceUnlocked;

  TextLayout smallFont;
  TextLayout labelFont;
  TextLayout wrapFont;
  TextLayout altFont;
  TextLayout highlightFont;
  TextLayout titleFont;
  TextLayout bodyFont;

  Image splashImage;
  /**
   * Frame index in the soft-key sprite; 7 means no key is drawn, and the left key is also hidden
   * for 8.
   */
  byte leftSoftKey;
  byte rightSoftKey;
  ImageSprite softKeys;
  boolean keysLocked;

  public static String[] strings;
  /**
   * Animation cache indexed by size (3), action*8+direction (19 actions × 8 directions = 152) and
   * palette slot, where slot 7 holds the art without recolouring.
   */
  Animation[][][] playerPalettes = new Animation[3][152][8];
  Skills playerTeam;
  Skills opponentTeam;
  /**
   * Flattened pairs of team indices still to play in the cup; populateCupStandings takes them two
   * at a time from the end.
   */
  Vector pendingMatches = new Vector();

  String forcedLanguage;
  String locale;
  Sprite[] ballSprites = new Sprite[3];
  ImageSprite loadingSprite;
  Image loadingImage;
  MovingPoint bannerPosition;
  String version;
  static Vector cachedImages = new Vector();
  static Vector cachedSprites = new Vector();
  boolean resourcesLoaded;
  /**
   * Parallel tables filled by the static block: createImage and loadImage search resourceNames,
   * and the entry at the same index in resourceIds is the Assets id to load.
   */
  public static String[] resourceNames;
  public static int[] resourceIds;
  long loadingStart;
  /**
   * Last action code returned by mapKey; 0 means the key has no action.
   */
  int keyAction = 0;
  boolean loadingShown = false;
  boolean repaintPending = false;
  Image backBufferImage;
  Vector languageList;
  /**
   * Pixel width of the startup progress bar; paintLoading grows it by 5 on each paint.
   */
  int progressWidth = 61;

  /**
   * Reads two newline-separated text resources: 1025 holds resource names and 1024 the matching
   * numeric ids. LF ends a line and CR is dropped, so LF and CRLF files both work, and text after
   * the last LF is never stored. The shared scratch array caps each list at 182 lines, and every
   * id line must parse as an integer.
   */
  static
  {
    byte[] nameData = Assets.getBytes(1025);
    StringBuffer line = new StringBuffer();

    String[] lines = new String[182];
    int i = 0;
    int count = 0;
    for (i = 0; i < nameData.length; i++) {
      if ((nameData[i] == 10) || (nameData[i] == 13)) {
        if (nameData[i] != 10) continue;
        lines[count] = line.toString();
        line.delete(0, line.length());
        count++;
      }
      else {
        line.append((char)nameData[i]);
      }
    }
    resourceNames = new String[count];
    for (i = 0; i < resourceNames.length; i++) {
      resourceNames[i] = lines[i];
    }
    byte[] idData = Assets.getBytes(1024);

    // Released once both byte arrays are held; the id bytes are parsed afterwards from the array
    // already in hand.
    Assets.releaseTemp();

    count = 0;
    for (i = 0; i < idData.length; i++) {
      if ((idData[i] == 10) || (idData[i] == 13)) {
        if (idData[i] != 10) continue;
        lines[count] = line.toString();
        line.delete(0, line.length());
        count++;
      }
      else {
        line.append((char)idData[i]);
      }
    }
    resourceIds = new int[count];
    for (i = 0; i < resourceIds.length; i++) {
      resourceIds[i] = Integer.parseInt(lines[i]);
    }
  }

  /**
   * Fixed-point values carry 8 fractional bits: toFixed(3) is 768 and fromFixed(768) is 3. Because
   * fromFixed uses an arithmetic shift, it rounds toward negative infinity.
   */
  static int toFixed(int paramInt) {
    return paramInt << 8;
  }

  static int fromFixed(int paramInt) {
    return paramInt >> 8;
    }

    /**
     * Fixed multiply is (a*b)>>8, so 768 (3.0) times 512 (2.0) gives 393216 >> 8 = 1536 (6.0). The
     * long form keeps products that would overflow the int version once a*b passes the int range.
     */
    static long mulFixedLong(long paramLong1, long paramLong2) {
      return paramLong2 * paramLong1 >> 8;
    }

    static int mulFixed(int paramInt1, int paramInt2) {
      return paramInt2 * paramInt1 >> 8;
    }

    /**
     * Shifting the dividend first keeps 8 fractional bits: 768 (3.0) / 512 (2.0) = 196608 / 512 =
     * 384 (1.5). A zero divisor throws ArithmeticException.
     */
    static int divFixed(int paramInt1, int paramInt2) {
      return (paramInt1 << 8) / paramInt2;
    }

    static long divFixedLong(long paramLong1, long paramLong2) {
      return (paramLong1 << 8) / paramLong2;
    }

    /**
     * Takes a plain integer and returns its square root in fixed point, using eight Newton steps
     * toward sqrt(n<<16). For n = 16 the guesses run 2176, 1328, 1058, 1024 and then stay at 1024
     * (4.0). For n = 0 the guess halves from 128 down to 0 without ever dividing by zero.
     */
    static int sqrtFixed(int paramInt) {
      long l1 = (long)paramInt << 8;
      long l2 = (l1 + 256L >> 1);
      for (int i = 0; i < 8; i++) {
        l2 = (l2 + divFixedLong(l1, l2) >> 1);
      }
      return (int)l2;
    }

    /**
     * Returns the index, 0 to 63, of the angleTable entry nearest the absolute fixed-point slope.
     * The scan stops at the first entry whose distance no longer shrinks, so it depends on the
     * table being ordered. The sign is dropped here and callers restore the quadrant.
     */
    static int findAngleIndex(int paramInt) {
      int i = 0;
      int j = Integer.MAX_VALUE;
      int k = Math.abs(paramInt);
      for (int m = 0; m < 64; m++) {
        int n = Math.abs(k - Difficulty.angleTable[m]);
        if (n >= j) {
          break;
        }
        j = n;
        i = m;
      }
      return i;
    }

    /**
     * Angles use 256 steps per turn, and masking with 0xFF wraps any int into 0 to 255, so -1
     * reads entry 255.
     */
    static int sinFixed(int paramInt) {
      int i = 0xFF & paramInt;
      return Difficulty.sinTable[i];
    }

    /**
     * Because subtraction binds tighter than &, this masks (64 - angle): on a 256-step circle
     * cos(a) = sin(64 - a), 64 being a quarter turn, so a = 0 reads sinTable[64].
     */
    static int cosFixed(int paramInt) {
      int i = 0xFF & 64 - paramInt;
      return Difficulty.sinTable[i];
    }

    /**
     * Direction between two points on the 256-step circle. Equal x short-circuits: 192 when point
     * 2 has the larger y, 64 when it has the smaller y, 0 when the points coincide. Otherwise the
     * fixed-point slope |dy|/|dx| gives a first-quadrant index, which is mirrored by quadrant: k≥i
     * and m≤j gives 256-i2, k<i and m≤j gives i2+128, k<i and m>j gives 128-i2, and any other case
     * keeps i2. The final & 0xFF turns 256 into 0.
     */
    static int angleBetween(MovingPoint paramPoint1, MovingPoint paramPoint2) {
      int i = paramPoint1.x;
      int j = paramPoint1.y;
      int k = paramPoint2.x;
      int m = paramPoint2.y;
      int n = Math.abs(i - k);
      if (n == 0) {
        if (m > j) return 192;
        if (m < j) return 64;
        return 0;
      }
      int i1 = divFixed(Math.abs(j - m), n);
      int i2 = findAngleIndex(i1);
      if ((k >= i) && (m <= j))
        i2 = 256 - i2;
      else if ((k < i) && (m <= j))
        i2 += 128;
      else if ((k < i) && (m > j))
        i2 = 128 - i2;
      return i2 & 0xFF;
    }

    /**
     * Same quadrant mapping as angleBetween, but from a vector (x, y) and its signed slope y/x;
     * findAngleIndex drops the sign. With x = 0 the result is 64 when y is negative and 192
     * otherwise, including y = 0.
     */
    static int angleOf(int paramInt1, int paramInt2) {
      if (paramInt1 != 0) {
        int i = divFixed(paramInt2, paramInt1);
        int j = findAngleIndex(i);
        if ((paramInt1 > 0) && (paramInt2 <= 0))
          j = 256 - j;
        else if ((paramInt1 < 0) && (paramInt2 <= 0))
          j += 128;
        else if ((paramInt1 < 0) && (paramInt2 > 0)) {
          j = 128 - j;
        }
        return 0xFF & j;
      }
      if (paramInt2 < 0) return 64;
      return 192;
    }

    /**
     * Limits paramInt2 to the range from paramInt1 to paramInt3: clamp(0, 12, 10) is 10 and
     * clamp(0, -3, 10) is 0. If the lower bound exceeds the upper one, the upper bound wins.
     */
    static int clamp(int paramInt1, int paramInt2, int paramInt3)
    {
      return Math.min(paramInt3, Math.max(paramInt1, paramInt2));
    }

    /**
     * Tests overlap in the x–z plane only, ignoring y. The offsets are cut to whole units before
     * squaring, and the hit test is distance − (radius + otherRadius) < radius; with radii 5 and 5
     * a distance of 14 gives 4 < 5, a hit. With bounce set, bounceBodies resolves the overlap
     * straight away and changes only body.
     */
    static boolean collide(Point3 body, Point3 other, int radius, int otherRadius, boolean bounce)
    {
      boolean bool = false;
      int radii = radius + otherRadius;
      int dx = fromFixed(body.x - other.x);
      int dz = fromFixed(body.z - other.z);
      int distSq = dx * dx + dz * dz;
      if (fromFixed(sqrtFixed(distSq)) - radii < radius) {
        bool = true;
        if (bounce)
          bounceBodies(body, other, radius, otherRadius, distSq, dx, dz);
      }
      return bool;
    }

    /**
     * Builds the unit normal (i1, i2) along the centre offset and the tangent (i3, i4) at right
     * angles to it. body's new velocity is other's component along the normal plus body's own
     * component along the tangent, while other's velocity and position are left untouched.
     * Coincident centres give a zero normal, so body's velocity becomes zero.
     */
    static void bounceBodies(Point3 paramBody1, Point3 paramBody2, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
      int i = paramBody1.velX;
      int j = paramBody1.velZ;
      int k = paramBody2.velX;
      int m = paramBody2.velZ;
      int n = sqrtFixed(paramInt3);
      int i1 = n != 0 ? divFixed(toFixed(paramInt4), n) : 0;
      int i2 = n != 0 ? divFixed(toFixed(paramInt5), n) : 0;
      int i3 = -i2; int i4 = i1;

      int i5 = mulFixed(k, i1) + mulFixed(m, i2);
      int i6 = mulFixed(i, i3) + mulFixed(j, i4);
      int i7 = mulFixed(i5, i1) + mulFixed(i6, i3);
      int i8 = mulFixed(i5, i2) + mulFixed(i6, i4);
      paramBody1.velX = i7;
      paramBody1.velZ = i8;
      // Next, body is placed away from the midpoint of the two centres by the mean radius plus
      // one. The angle between the centres, turned by 128 (half a turn), sets the direction of
      // that offset.
      int i9 = (paramInt1 + paramInt2 >> 1) + 1;
      int i10 = paramBody1.x + paramBody2.x >> 1;
      int i11 = paramBody1.z + paramBody2.z >> 1;

      MovingPoint localPoint1 = new MovingPoint(fromFixed(paramBody1.x), fromFixed(paramBody1.z));
      MovingPoint localPoint2 = new MovingPoint(fromFixed(paramBody2.x), fromFixed(paramBody2.z));

      int i12 = angleBetween(localPoint1, localPoint2);

      int i13 = i12 + 128;
      int i14 = i9 * cosFixed(i13);
      int i15 = i9 * sinFixed(i13);
      paramBody1.x = (i10 + i14);
      paramBody1.z = (i11 + i15);
    }

    /**
     * Blends each colour channel linearly from topColor on the first row toward bottomColor, one
     * horizontal line per row; the last row stops one step short of bottomColor. Black to 0xFF0000
     * over 4 rows gives red 0, 63, 127, 191. A zero or negative height draws nothing, so span is
     * never 0 when it is divided by.
     */
    static void fillGradientRect(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
      int bottom = y + height;
      int topR = topColor >> 16 & 0xFF;
      int topG = topColor >> 8 & 0xFF;
      int topB = topColor & 0xFF;
      int bottomR = bottomColor >> 16 & 0xFF;
      int bottomG = bottomColor >> 8 & 0xFF;
      int bottomB = bottomColor & 0xFF;
      int span = bottom - y;
      for (int row = y; row < bottom; row++) {
        int red = topR + (row - y) * (bottomR - topR) / span;
        int green = topG + (row - y) * (bottomG - topG) / span;
        int blue = topB + (row - y) * (bottomB - topB) / span;
        g.setColor(red << 16 | green << 8 | blue);
        g.drawLine(x, row, x + width, row);
      }
    }

    /**
     * Accepts the five two-letter codes that openLanguageStream maps to string tables, plus
     * "menu"; null and any other string give false.
     */
    static boolean isSupportedLanguage(String paramString) {
    if (paramString == null) return false;
    if ((paramString.equals("en")) ||(paramString.equals("fr")) ||(paramString.equals("it")) ||(paramString.equals("de")) ||(paramString.equals("es")) ||(paramString.equals("menu"))) return true; return 
            false;
        }

        /**
         * Names are looked up as "png1_" plus the lower-cased name, so createImage("Splash")
         * searches for "png1_splash". An unknown name leaves the id at 0, and that id is still
         * passed to Assets.getImage. System.gc runs first so memory is collected before decoding.
         */
        public static Image createImage(String name) {
        System.gc();
        String str = "png1_".concat(name).toLowerCase();

        int resourceId = 0;
        for (int j = 0; j < resourceNames.length; j++) {
          if (resourceNames[j].equals(str))
          {
            resourceId = resourceIds[j];
            break;
          }
        }
        return Assets.getImage(resourceId);
      }

      static byte[] getBytes(int paramInt)
      {
        return Assets.getBytes(paramInt);
      }

      /**
       * With a palette, the PNG bytes are patched in memory: each palette int becomes three bytes
       * (red, green, blue) from the start of the PLTE data, the chunk CRC is recomputed and the
       * bytes are decoded. Without a palette the image comes straight from createImage, and a null
       * result is logged. The palette must have no more entries than the chunk holds.
       */
      public static Image loadImage(String name, int[] palette)
      {
        byte[] data = null;
        String str = "png1_".concat(name).toLowerCase();
        Image image;
        if (palette != null) {
          System.gc();

          int resourceId = 0;
          for (int j = 0; j < resourceNames.length; j++) {
            if (resourceNames[j].equals(str))
            {
              resourceId = resourceIds[j];
              break;
            }
          }

          System.gc();
          Assets.select(resourceId);

          data = getBytes(resourceId);

          // locate the PLTE chunk; its length field sits 4 bytes before the tag
          int chunkStart = 0;

          for (int pos = 0; pos < data.length - 4; pos++) {
            if ((data[(pos + 0)] == 80) && (data[(pos + 1)] == 76) && (data[(pos + 2)] == 84) && (data[(pos + 3)] == 69))
            {
              chunkStart = pos - 4;
              break;
            }
          }

          // Chunk length is the big-endian 32-bit value in the four bytes before the tag; a
          // 16-colour palette (48 bytes) reads as 0, 0, 0, 48.
          int chunkLength = ((data[(chunkStart + 0)] & 0xFF) << 24) + ((data[(chunkStart + 1)] & 0xFF) << 16) + ((data[(chunkStart + 2)] & 0xFF) << 8) + (data[(chunkStart + 3)] & 0xFF);

          // Data starts after the 4-byte length and 4-byte tag, and the 4-byte CRC follows the
          // data.
          int paletteStart = chunkStart + 8;
          int crcStart = paletteStart + chunkLength;
          for (int k = 0; k < palette.length; k++) {
            int offset = paletteStart + k * 3;
            int rgb = palette[k];
            data[(offset++)] = ((byte)(rgb >> 16));
            data[(offset++)] = ((byte)(rgb >> 8));
            data[offset] = ((byte)rgb);
          }

          // recompute the chunk CRC over the tag and the new palette data
          int crc = crc32(data, paletteStart - 4, chunkLength + 4);
          // crc32 returns the raw register, so the final inversion that CRC-32 requires is applied
          // here before the value is stored big-endian after the data.
          crc ^= 0xFFFFFFFF;

          data[(crcStart + 0)] = ((byte)(crc >> 24));
          data[(crcStart + 1)] = ((byte)(crc >> 16));
          data[(crcStart + 2)] = ((byte)(crc >> 8));
          data[(crcStart + 3)] = ((byte)(crc >> 0));

          image = imageFromBytes(data);
          if (image == null) {
            System.gc();
          }
          return image;
        }

        image = createImage(name);
        if (image == null) {
          System.gc();
          System.out.println(new StringBuffer("error: imageID: ").append(str).toString());
        }
        return image;
      }

      /**
       * The bounding square has a side of twice the radius and is centred on (x, y).
       */
      public static void fillCircle(Graphics g, int x, int y, int radius)
      {
        g.fillArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
      }

      public static void drawCircle(Graphics g, int x, int y, int radius)
      {
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
      }

      static Image imageFromBytes(byte[] paramArrayOfByte) {
        return Assets.decodeImage(paramArrayOfByte, 0, paramArrayOfByte.length);
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320: one entry per byte value, each
     * after eight shift steps.
     */
    static void buildCrcTable() {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
        int i = n;
        for (int j = 8; j > 0; j--) {
          if ((i & 0x1) == 1)
            i = i >>> 1 ^ 0xEDB88320;
          else
            i >>>= 1;
        }
        crcTable[n] = i;
      }
    }

    /**
     * Runs over paramInt2 bytes from offset paramInt1, starting from all ones, and returns the
     * register without the final inversion; a length of 0 returns -1.
     */
    static int crc32(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
      int i = paramInt1; int j = 
        -1;
      if (crcTable == null) buildCrcTable();
      while (paramInt2-- != 0) j = j >>> 8 ^ crcTable[((j ^ paramArrayOfByte[(i++)]) & 0xFF)];
      return j;
    }

    /**
     * Sleeps and then yields; any exception, including an interrupt, is ignored and the caller
     * simply carries on.
     */
    static void sleep(long paramLong) {
      try {
        Thread.sleep(paramLong);
        Thread.yield();
      } catch (Exception ignored)
      {
      }
    }

    GameCanvas2(MIDlet paramMIDlet) { super(paramMIDlet); }

    /**
     * Called from handleEvent(0) before initKeyMap. Starts in state 1 with both soft keys hidden
     * and seeds the frame clock. Sets mode to -1 so the first startMode always counts as a new
     * mini-game. Fonts and the back buffer are created later, on the first unpaused runFrame.
     */
    void init() {
      System.gc();
      freeMemoryAtStart = Runtime.getRuntime().freeMemory();
      this.midlet = super.midlet;
      this.display = Display.getDisplay(this.midlet);


      this.running = true;
      this.state = 1;
      this.rightSoftKey = 7;
      this.leftSoftKey = 7;
      frameStart = System.currentTimeMillis();
      this.frameTime = System.currentTimeMillis();

      this.mode = -1;

      this.random = new Random();
      this.playerTeam = new Skills(this);
    }

    /**
     * Creates a nine-slot sound channel and loads each slot from its asset id; slots 0, 1 and 8
     * get -1 as the third argument and the rest get 1.
     */
    public void initKeyMap()
    {
      int i = 9;
      super.soundChannel = new SoundPlayer(this, i);
      super.soundChannel.load(0, 2055, -1, 0);

      super.soundChannel.load(1, 2056, -1, 0);
      super.soundChannel.load(2, 2057, 1, 0);
      super.soundChannel.load(3, 2053, 1, 0);
      super.soundChannel.load(4, 2050, 1, 0);
      super.soundChannel.load(5, 2051, 1, 0);
      super.soundChannel.load(6, 2054, 1, 0);
      super.soundChannel.load(7, 2058, 1, 0);
      super.soundChannel.load(8, 2052, -1, 0);

      Assets.releaseTemp();
    }

    /**
     * Event 0 initialises, 1 pauses, 2 resumes, 5 restarts music except during a game scene (state
     * 3) and 3 clears running. Every event is then passed to the superclass as well.
     */
    public void handleEvent(int event)
    {
      if (event == 0)
      {
        init();
        initKeyMap();
      }
      else if (event == 1) {
        pauseGame();
      }
      else if (event == 2) {
        resumeFromPause();
      }
      else if (event == 5) {
        if (this.state != 3) resumeMusic();
      }
      else if (event == 3) {
        this.running = false;
      }
      super.handleEvent(event);
    }

    /**
     * Any width other than 480 counts as wrong. Only the change into that condition sends a pause
     * and only the change back sends a resume, so repeated calls do not stack up. A frame runs
     * either way.
     */
    public void checkOrientation()
    {
      if (480 != getWidth()) {
        if (!this.wrongOrientation)
        {
          this.orientationChanged = true;
          handleEvent(1);
        }

        this.wrongOrientation = true;
        this.orientationChanged = true;
      } else {
        if (this.wrongOrientation)
        {
          handleEvent(2);
        }

        this.wrongOrientation = false;
        this.orientationChanged = false;
      }
      runFrame();
    }

    /**
     * mapKey turns the raw code into an action code first; codes that map to 0 are dropped here
     * and in keyReleased.
     */
    public void keyPressed(int paramInt)
    {
      int i = mapKey(paramInt);
      if (i != 0)
      {
        pressKey(i);
      }
    }

    public void keyReleased(int paramInt)
    {
      int i = mapKey(paramInt);
      if (i != 0)
      {
        releaseKey(i);
      }
    }

    /**
     * Several raw codes share one action, so different keypads reach the same command. Anything
     * unlisted, and many listed codes, map to 0. The result is also stored in keyAction.
     */
    private int mapKey(int paramInt)
    {
      switch (paramInt) {
      case -9:
      case 10:
      case 53:
      case 68:
      case 100:
        this.keyAction = 8;
        break;
      case 1:
      case 69:
      case 101:
        this.keyAction = 1;
        break;
      case 2:
      case 52:
      case 83:
      case 115:
        this.keyAction = 2;
        break;
      case 5:
      case 70:
        this.keyAction = 5;
        break;
      case 6:
      case 88:
      case 120:
        this.keyAction = 6;
        break;
      case 8:
      case 80:
      case 112:
      case 127:
      case 1769472:
        this.keyAction = 29;
        break;
      case 35:
        this.keyAction = 3;
        break;
      case 42:
        this.keyAction = 10;
        break;
      case 48:
        this.keyAction = 16;
        break;
      case 49:
      case 87:
      case 119:
        this.keyAction = 17;
        break;
      case 50:
        this.keyAction = 18;
        break;
      case 51:
      case 82:
      case 114:
        this.keyAction = 19;
        break;
      case 54:
        this.keyAction = 22;
        break;
      case 55:
      case 89:
      case 121:
        this.keyAction = 23;
        break;
      case 56:
        this.keyAction = 24;
        break;
      case 57:
      case 67:
        this.keyAction = 25;
        break;
      case 65:
      case 97:
        this.keyAction = 10;
        break;
      case 66:
      case 98:
        this.keyAction = 0;
        break;
      case 71:
        this.keyAction = 0;
        break;
      case 72:
      case 104:
        this.keyAction = 0;
        break;
      case 73:
      case 105:
        this.keyAction = 0;
        break;
      case 74:
      case 106:
        this.keyAction = 0;
        break;
      case 75:
      case 107:
        this.keyAction = 0;
        break;
      case 76:
      case 108:
        this.keyAction = 0;
        break;
      case 77:
      case 109:
        this.keyAction = 0;
        break;
      case 78:
      case 110:
        this.keyAction = 0;
        break;
      case 79:
        this.keyAction = 0;
        break;
      case 81:
      case 113:
        this.keyAction = 27;
        break;
      case 84:
      case 116:
        this.keyAction = 0;
        break;
      case 85:
      case 117:
        this.keyAction = 0;
        break;
      case 86:
      case 118:
        this.keyAction = 0;
        break;
      case 90:
      case 122:
        this.keyAction = 0;
        break;
      case 102:
        this.keyAction = 22;
        break;
      case 4128:
        this.keyAction = 8;
        break;
      default:
        this.keyAction = 0;
      }

      return this.keyAction;
    }

    /**
     * Stream 10240 is a run of palettes, each a count byte followed by that many RGB triplets. The
     * first paramInt palettes are skipped by their counts, and the next one is returned as
     * 0xRRGGBB ints; paramInt 2 skips two blocks. Any read failure is logged and the method
     * returns null.
     */
    int[] loadPalette(int paramInt)
    {
      try {
        DataInputStream localDataInputStream = Assets.openStream(10240);
        Assets.releaseTemp();
        for (int i = 0; i < paramInt; i++) {
          int j = localDataInputStream.readUnsignedByte();
          localDataInputStream.skipBytes(j * 3);
        }
        int k = localDataInputStream.readUnsignedByte();
        int[] arrayOfInt = new int[k];
        for (int m = 0; m < k; m++) {
          arrayOfInt[m] = (localDataInputStream.readUnsignedByte() << 16 | localDataInputStream.readUnsignedByte() << 8 | localDataInputStream.readUnsignedByte());
        }
        return arrayOfInt;
      }
      catch (Exception localException) {
        System.out.println(new StringBuffer("palette error: ").append(paramInt).append(" ").append(localException).toString());
      }return null;
    }

    /**
     * Entering state 1 shows the language list only when selectLanguage left no locale; otherwise
     * the sequence goes straight to the sound prompt. Either way the cursor goes back to the first
     * entry and the left soft key is shown. Entering state 3 clears the scene's lastEventTime and
     * restores the soft keys the scene saved, then falls into the empty case 2.
     */
    void onStateEnter(int newState)
    {
      switch (newState) {
      case 1:
        if (this.locale == null) this.menuStage = 0; else {
          System.out.println(new StringBuffer("skip language menu. language: ").append((String)null).append(" locale: ").append(this.locale).append(" prefs.language: ").append(this.prefs.language).toString());

          this.menuStage = 1;
          this.leftSoftKey = 1;
          this.rightSoftKey = 0;
        }
        this.selectedLanguage = 1;
        this.leftSoftKey = 1;
        break;
      case 3:
        this.gameScreen.lastEventTime = -1L;
        this.leftSoftKey = this.gameScreen.savedLeftSoftKey;
        this.rightSoftKey = this.gameScreen.savedRightSoftKey;
      case 2:
      }
    }

    /**
     * Leaving the opening sequence drops the splash image so it can be collected.
     */
    void onStateExit(int oldState)
    {
      switch (oldState) {
      case 1:
        this.splashImage = null;
        break;
      case 2:
      }
    }

    /**
     * Only a running game scene (state 3) is told to pause.
     */
    void suspendScreen()
    {
      if (this.state == 3) this.gameScreen.pauseGame();
    }

    /**
     * The scene is resumed only when resumeNeeded has been set.
     */
    void resumeScreen()
    {
      if (this.resumeNeeded) this.gameScreen.resumeGame();
    }

    /**
     * Blocks until one full frame has been handled. The loop counter is reset to 0 so the loop
     * keeps going while paused (40 ms sleeps), while less than 62 ms have passed since frameStart,
     * and on every loading frame. Only a non-loading frame that handled input and painted lets it
     * return. So startup and scene loading finish inside a single call, and frames are at least 62
     * ms apart, about 16 per second.
     */
    public void runFrame()
    {
      int i = 0;

      for (int j = 0; j <= 0; j++) {
        if (this.paused) {
          sleep(40L);
          j = 0;
        } else {
          if (this.smallFont == null) initBuffers();

          // frameDelta is measured with the previous frameTime sample, before this pass refreshes
          // it, so the pass after a short wait may still read a small delta and loop once more.
          this.frameDelta = (this.frameTime - frameStart);
          this.frameTime = System.currentTimeMillis();

          if (this.frameDelta < 62L) {
            j = 0;
          } else {
            // frameStart moves forward by the measured delta, to the time of the previous sample,
            // and the next frame again waits 62 ms from there.
            frameStart += this.frameDelta;

            // After a resume during the splashes, the frame clock jumps to now and the splash
            // deadline is rebuilt from pauseDelay, so paused time does not count against the
            // splash.
            if (this.resumePending) {
              frameStart = this.frameTime;
              this.splashDeadline = (frameStart + this.pauseDelay);
              this.resumePending = false;
            }

            this.frameCount += 1;

            // On a loading frame one loading step runs. Once scene loading has finished (loadText
            // switched to strings[13]) the screen is painted and input polled, so a key press can
            // dismiss it. Key flags are cleared on every loading frame, so presses made while
            // loading are not replayed afterwards.
            if (this.state == 0) {
              updateFrame();
              if (this.loadKind == 1) {
                if (this.loadText.equals(strings[13])) {
                  paintLoading(this.bufferGraphics);
                  handleInput(this.pendingFlags, this.flags, frameStart);
                }
              }
              this.flags = 0; this.pendingFlags = 0;
              j = 0;
            } else {
              updateTime = System.currentTimeMillis();

              handleInput(this.pendingFlags, this.flags, frameStart);
              this.pendingFlags = 0;

              updateTime = System.currentTimeMillis() - updateTime;
              if (maxUpdateTime < updateTime) {
                maxUpdateTime = updateTime;
              }

              // State changes are applied once, between input handling and painting, so a new
              // state's setup runs before its first paint.
              if (this.state != this.lastState) {
                onStateExit(this.lastState);
                onStateEnter(this.state);
                this.lastState = this.state;
              }

              paintFrame(this.bufferGraphics);

              paintTime = System.currentTimeMillis();
              paintTime = System.currentTimeMillis() - paintTime;
            }
          }
        }
      }
    }

    /**
     * Advances loadStep first, so the first step after startLoading's -1 is 0. Kind 0 runs the
     * startup steps; kind 1 releases the current menu screen's background and passes the step
     * number to the game scene's onMenuAction.
     */
    void updateFrame()
    {
      this.loadStep += 1;
      switch (this.loadKind) {
      case 0:
        runStartupStep();
        break;
      case 1:
        this.screenManager.currentScreen.releaseBackground();
        this.gameScreen.onMenuAction(this.loadStep);
        break;
      }
    }

    /**
     * Saves the current state in prevState and switches to state 0, so callers that want loading
     * to end in a game set state to 3 first, as startMode does. Sound is stopped. Kind 1 picks one
     * of three hint strings, indices 217 to 219 because |nextInt() % 3| is 0 to 2, shows
     * strings[1] and hides the soft keys. Other kinds create the bouncing sprite, or keep the one
     * already present.
     */
    void startLoading(int paramInt1, int paramInt2)
    {
      System.out.println(new StringBuffer("loading start: ").append(paramInt1).toString());
      this.prevState = this.state;
      this.state = 0;
      this.loadKind = paramInt1;
      this.loadStep = -1;
      this.loadTick = 0;
      this.loadMax = paramInt2;
      stop();
      if (this.loadKind == 1) {
        this.loadTextIndex = 217 + 
          Math.abs(this.random.nextInt() % 3);
        this.loadText = strings[1];
        this.leftSoftKey = 7; this.rightSoftKey = 7; } else {
        if (this.loadingSprite != null) return;
        this.loadingSprite = new ImageSprite("loading_bounce");
        this.loadingSprite.reset();
        this.loadingSprite.startFrame = 0;
        this.loadingSprite.playMode = 2;
        this.loadingSprite.frameDelay = 116;
    }
  }

  void beginLoad(int paramInt)
  {
    startLoading(paramInt, -1);
  }

  /**
   * Called from long loading steps to keep the screen moving: it counts calls in loadTick, which
   * drives the kind-1 progress bar, and paints and forces a repaint at most once every 300 ms,
   * only in state 0.
   */
  void tickLoading()
  {
    if (this.state != 0) {
      return;
    }
    this.loadTick += 1;
    if (this.repaintDeadline < System.currentTimeMillis()) {
      this.repaintDeadline = (System.currentTimeMillis() + 300L);
      paintLoading(this.bufferGraphics);
      if (!this.repaintPending) this.repaintPending = true;
      repaint();
      serviceRepaints();
    }
  }

  /**
   * Sets loadTick to loadMax so the progress bar shows full. Scene loading then waits: loadText
   * becomes strings[13] and loadingStart records the time, so handleInput ignores keys for the
   * next 200 ms. Other kinds return to the previous state at once.
   */
  void endLoading()
  {
    this.repaintPending = false;
    System.out.println(new StringBuffer("loadingEnd() loadTick: ").append(this.loadTick).append(" loadMax: ").append(this.loadMax).toString());

    this.loadTick = this.loadMax;
    if (this.loadKind == 1) {
      this.loadText = strings[13];
      this.loadingStart = frameStart;
    } else {
      clearLoading();
    }
    this.loadingActive = false;
  }

  /**
   * Restores prevState and clears the key flags so the key that ended loading is not seen by the
   * next state; the loading sprite and image are released.
   */
  void clearLoading() {
    this.state = this.prevState;
    this.prevState = -1;
    this.flags = 0; this.pendingFlags = 0;

    this.loadingSprite = null;
    this.loadingImage = null;
  }

  /**
   * Runs on the first unpaused frame. Creates the 480×360 back buffer that all painting goes to
   * and the small font the progress screen needs, then starts the startup loading flow.
   */
  void initBuffers()
  {
    this.backBufferImage = Image.createImage(480, 360);
    this.bufferGraphics = this.backBufferImage.getGraphics();

    this.smallFont = new TextLayout(1, 2);
    TextLayout.font = new BitmapFont();

    beginLoad(0);
  }

  /**
   * Steps 0 to 4 run in order, one per loading frame; step 4 ends loading and returns to the state
   * saved by startLoading, which is state 1 after init.
   */
  void runStartupStep()
  {
    switch (this.loadStep) {
    case 0:
      loadAppProperties();
      break;
    case 1:
      initFonts();
      break;
    case 2:
      this.screenManager = ScreenManager.getInstance(this);
      this.screenManager.loadImages();
      break;
    case 3:
      initScreens();
      break;
    case 4:
      endLoading();
    }
  }

  /**
   * An empty or missing UNITYGAMECATALOG turns the catalogue off. Num-Hi-Scores must be an integer
   * when present, and Split-Hi-Scores takes effect only with more than one score. Preferences are
   * loaded, reset when loading fails, and saved either way before the language is chosen and its
   * strings read.
   */
  void loadAppProperties()
  {
    String str1 = this.midlet.getAppProperty("UNITYGAMECATALOG");
    if ((str1 == null) || (str1.length() == 0)) {
      hasCatalog = false;
      catalogUrl = str1;
    } else {
      hasCatalog = true;
      catalogUrl = str1;
    }

    String str2 = this.midlet.getAppProperty("Num-Hi-Scores");
    if (str2 != null) {
      maxHiScores = Integer.parseInt(str2);
    }
    String str3 = this.midlet.getAppProperty("Split-Hi-Scores");
    splitHiScores = (str3 != null) && (str3.equals("true")) && (maxHiScores > 1);

    this.prefs = new PrefsStore(this);
    if (!this.prefs.loadPrefs()) {
      this.prefs.reset();
    }
    this.prefs.savePrefs();

    selectLanguage();

    this.prefs.populateTourneyVector();
    tickLoading();
    this.version = this.midlet.getAppProperty("MIDlet-Version");
    System.out.println(
      new StringBuffer("version: ").append(this.version).toString());
  }

  /**
   * Maps a two-letter code to its string-table asset; any other code, including "menu", returns
   * null.
   */
  public DataInputStream openLanguageStream(String paramString) {
    DataInputStream localDataInputStream = null;
    if (paramString.equals("en")) {
      localDataInputStream = Assets.openStream(5121);
    } else if (paramString.equals("fr")) {
      localDataInputStream = Assets.openStream(5123);
      System.out.println("french");
    } else if (paramString.equals("it")) {
      localDataInputStream = Assets.openStream(5124);
    } else if (paramString.equals("de")) {
      localDataInputStream = Assets.openStream(5120);
    } else if (paramString.equals("es")) {
      localDataInputStream = Assets.openStream(5122);
    }

    Assets.releaseTemp();
    return localDataInputStream;
  }

  /**
   * Loads English but then clears prefs.language, so the stored preference stays unset and
   * paintLanguageMenu will still list the languages.
   */
  void fallbackLanguage() {
    loadStrings("en");
    this.prefs.language = null;
  }

  /**
   * Does nothing when the same language is already loaded. Otherwise reads exactly 340 UTF
   * strings, calling tickLoading on every 34th string (10 times in all) to keep the loading screen
   * moving. prefs.language is set only after all 340 strings have been read; an exception is
   * logged and leaves it unchanged.
   */
  void loadStrings(String paramString) {
    System.out.println(
      new StringBuffer("loadStrings:neeeerrrrr ").append(paramString).toString());
    if ((strings != null) && (this.prefs.language != null) && 
      (paramString.equals(this.prefs.language))) {
      System.out.println(
        "same language, do not load new strings");return;
    }
    try {
      DataInputStream localDataInputStream = openLanguageStream(paramString);
      strings = new String[340];
      int i = Math.max(1, 34);
      for (int j = 0; j < 340; j++) {
        strings[j] = localDataInputStream.readUTF();
        if (j % i == 0) tickLoading();
      }
      this.prefs.language = paramString;
    } catch (Exception localException) {
      System.out.println(new StringBuffer("exception in LoadStrings(): ").append(localException.toString()).toString());
    }
  }

  /**
   * Without HO-LangList, five locales are offered in a fixed order. Otherwise the property is
   * split at commas and each piece is trimmed, so "en-GB, de-DE" gives en-GB and de-DE.
   */
  public Vector readLanguageList()
  {
    Vector localVector = new Vector();

    int i = 0;
    Object localObject = null;

    String str1 = this.midlet.getAppProperty("HO-LangList");
    String str2;
    if (str1 == null)
    {
      localVector.addElement("en-GB");
      localVector.addElement("fr-FR");
      localVector.addElement("it-IT");
      localVector.addElement("de-DE");
      localVector.addElement("es-ES");
    } else {
      do {
        i = str1.indexOf(",");
        localObject = null;
        if (i < 0) {
          str2 = str1.substring(0).trim();
        }
        else {
          str2 = str1.substring(0, i).trim();
        }
        localVector.addElement(str2);
        if (i <= 0) continue;
        str1 = str1.substring(i + 1);
      }
      while (i > 0);
    }

    return localVector;
  }

  /**
   * A Force-Locale property, or a language list with exactly one entry, fixes the locale; only its
   * first two letters are kept and lower-cased ("fr-FR" becomes "fr"), so it needs at least two
   * characters. With more entries, or a forced locale, the saved language is cleared first.
   * Strings then load for prefs.language when supported, else for the locale, else English through
   * fallbackLanguage.
   */
  void selectLanguage() {
    System.out.println(
      new StringBuffer(" prefs.language1 =").append(this.prefs.language).toString());

    this.locale = this.midlet.getAppProperty("Force-Locale");

    this.languageList = readLanguageList();

    if ((this.languageList.size() == 1) && (this.locale == null)) {
      this.locale = ((String)this.languageList.elementAt(0));
    }
    else {
      this.prefs.language = null;
      this.forcedLanguage = null;
    }

    System.out.println(
      new StringBuffer(" prefs.language2 =").append(this.prefs.language).toString());
    if (this.locale != null) {
      this.locale = this.locale.substring(0, 2).toLowerCase();
      this.prefs.language = this.locale;
      System.out.println(
        new StringBuffer("locale12=").append(this.locale).toString());
    }

    if (isSupportedLanguage(this.prefs.language)) {
      System.out.println(
        new StringBuffer("prefs.language 1=").append(this.prefs.language).toString());
      loadStrings(this.prefs.language);
    } else if (isSupportedLanguage(this.locale)) {
      loadStrings(this.locale);
    } else if (isSupportedLanguage(null)) {
      loadStrings(null);
    } else
      fallbackLanguage();
  }

  /**
   * Builds the default stadium scene, the soft-key sprite and the HUD, ticking the loading screen
   * between each step.
   */
  void initScreens()
  {
    tickLoading();
    this.gameScreen = new StadiumScene(this, false);
    tickLoading();
    this.softKeys = new ImageSprite("softkeys");
    tickLoading();
    this.hud = new PlayerBanner(this);
    tickLoading();
    tickLoading();
  }

  /**
   * Every font role is set to the same small font. The glyph data is read from asset 2048.
   */
  void initFonts()
  {
    this.labelFont = this.smallFont;
    tickLoading();
    this.wrapFont = this.labelFont;
    TextLayout localFont = this.smallFont;
    this.titleFont = (this.highlightFont = this.altFont = localFont);
    this.bodyFont = this.labelFont;
    loadFontData();
  }

  public void loadFontData()
  {
    TextLayout.glyphTable = Assets.readBytes(2048);
  }

  /**
   * Creates only the first ball sprite, and only once; slots 1 and 2 are left as they are.
   */
  void initBallSprites()
  {
    if (this.ballSprites[0] == null) {
      this.ballSprites[0] = new ImageSprite("ball_sm");
      this.ballSprites[0].frameDelay = 200;
      this.ballSprites[0].playMode = 2;
    }
  }

  /**
   * Builds an art name from a prefix, an action and a direction, then caches the animation. For
   * example kind 1, action 16, direction 3 and palette 2 give "player_run_ne" in slot [size][1*8+1
   * = 9][2], recoloured with palette block 3.
   */
  void loadPlayerImage(int size, int kind, int action, int direction, int extra, int palette) {
    String str = "";
    str = kind == 2 ? new StringBuffer(String.valueOf(str)).append("goalie_").toString() : new StringBuffer(String.valueOf(str)).append("player_").toString();

    // Action 6 loads nothing; 14 and 16 are remapped to the idle and run actions 0 and 1.
    switch (action)
    {
    case 6:
      return;
    case 14:
      action = 0;
      break;
    case 16:
      action = 1;
      break;
    case 15:
    case 17:
    case 18:
    }switch (action)
    {
    case 0:
      str = new StringBuffer(String.valueOf(str)).append("idle_").toString();
      break;
    case 1:
      str = new StringBuffer(String.valueOf(str)).append("run_").toString();
      break;
    case 2:
      str = new StringBuffer(String.valueOf(str)).append("kick_").toString();
      break;
    case 3:
      str = new StringBuffer(String.valueOf(str)).append("dive_").toString();
      break;
    case 4:
      str = new StringBuffer(String.valueOf(str)).append("trip_").toString();
      break;
    case 5:
      str = new StringBuffer(String.valueOf(str)).append("headbump_").toString();
      break;
    case 6:
      str = new StringBuffer(String.valueOf(str)).append("walk_").toString();
      break;
    case 7:
      str = new StringBuffer(String.valueOf(str)).append("centergrab_").toString();
      break;
    case 8:
      str = new StringBuffer(String.valueOf(str)).append("trick1_").toString();
      break;
    case 9:
      str = new StringBuffer(String.valueOf(str)).append("trick2_").toString();
      break;
    case 10:
      str = new StringBuffer(String.valueOf(str)).append("trick3_").toString();
      break;
    case 11:
      str = new StringBuffer(String.valueOf(str)).append("trick4_").toString();
      break;
    case 14:
      str = new StringBuffer(String.valueOf(str)).append("reaction_").toString();
      break;
    case 15:
      str = new StringBuffer(String.valueOf(str)).append("pass_").toString();
      break;
    case 16:
      str = new StringBuffer(String.valueOf(str)).append("wave_").toString();
      break;
    case 17:
      str = new StringBuffer(String.valueOf(str)).append("slidetackle_").toString();
      break;
    case 18:
      str = new StringBuffer(String.valueOf(str)).append("chestbump_").toString();
    }switch (direction)
    {
    // Some directions share art through fall-through after a remap: 4 uses east (slot 0), 3 uses
    // ne (slot 1) and 5 uses se (slot 7). A kick toward ne uses the north art and slot 2. Other
    // directions append nothing.
    case 4:
      direction = 0;
    case 0:
      str = new StringBuffer(String.valueOf(str)).append("east").toString();
      break;
    case 3:
      direction = 1;
    case 1:
      if (action == 2) {
        str = new StringBuffer(String.valueOf(str)).append("north").toString();
        direction = 2;
      }
      else {
        str = new StringBuffer(String.valueOf(str)).append("ne").toString();
      }

      break;
    case 2:
      str = new StringBuffer(String.valueOf(str)).append("north").toString();
      break;
    case 5:
      direction = 7;
    case 7:
      str = new StringBuffer(String.valueOf(str)).append("se").toString();
      break;
    case 6:
      str = new StringBuffer(String.valueOf(str)).append("south").toString();
    }if (str.equals("player_headbump_north")) {
      str = "player_headbump_south";
    }
    // Palette 7 means the plain art; any other value recolours it with palette block 1+palette
    // from loadPalette. An animation is created only when its cache slot is empty, so repeated
    // calls cost little, and the hooks run only after a new load.
    if (palette != 7) {
      if (this.playerPalettes[size][(action * 8 + direction)][palette] == null) {
        System.out.println(new StringBuffer("palette is not null color: ").append(palette).toString());
        this.playerPalettes[size][(action * 8 + direction)][palette] = new Animation(str, loadPalette(1 + palette));
        this.gameScreen.ballDelay = palette;
        onPaletteLoaded(size, action, direction, extra, palette, str);
        onPlayerLoaded(size, action, direction, palette, str);
      }
    }
    else if (this.playerPalettes[size][(action * 8 + direction)][7] == null) {
      this.playerPalettes[size][(action * 8 + direction)][7] = 
        new Animation(str);
      onPaletteLoaded(size, action, direction, extra, palette, str);
      onPlayerLoaded(size, action, direction, palette, str);
    }

    System.out.println(new StringBuffer("player loaded? ").append(this.playerPalettes[size][(action * 8 + direction)][palette] == null ? "nope" : "yep").toString());
    }

    /**
     * Empty hooks, called after a new animation is cached, that a subclass can override.
     */
    void onPaletteLoaded(int size, int action, int direction, int extra, int palette, String name)
    {
    }

    void onPlayerLoaded(int size, int action, int direction, int palette, String name) {
    }

    /**
     * Drops every cached player animation and all three ball sprites so they can be collected;
     * loadPlayerImage and initBallSprites create them again on demand.
     */
    void unloadPlayers() { for (int i = 0; i < 3; i++) {
        this.ballSprites[i] = null;
        for (int j = 0; j < 152; j++)
          for (int k = 0; k < 8; k++)
            this.playerPalettes[i][j][k] = null;
      }
    }

    /**
     * In the wrong orientation a two-line message is drawn centred on a black screen instead of
     * the game. Otherwise the back buffer is copied to the screen at the top-left corner; before
     * initBuffers has run, bufferGraphics is pointed at the screen graphics instead.
     */
    public void paintOrientation(Graphics g)
    {
      if ((this.wrongOrientation) || (480 != getWidth())) {
        int i = getWidth();
        int j = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, i, j);

        g.setColor(16777215);
        g.drawString("TO VIEW THE APPLICATION PLEASE", i >> 1, (j >> 1) - 
          g.getFont().getHeight(), 17);
        g.drawString("SWITCH BACK TO THE PORTRAIT MODE", i >> 1, j >> 
          1, 17);
      }
      else
      {
        if (this.backBufferImage != null)
          g.drawImage(this.backBufferImage, 0, 0, 20);
        else {
          this.bufferGraphics = g;
        }
        this.needsRedraw = false;
      }
    }

    /**
     * Each action sets its own bit in flags, which stays set while the key is held, and replaces
     * pendingFlags with that bit alone, so only the latest press in a frame is reported as new.
     * Actions 27 and 29 also accept their negatives.
     */
    protected void pressKey(int paramInt) {
      switch (paramInt) {
      case -29:
      case 29:
        this.flags |= 262144; this.pendingFlags = 262144;
        break;
      case -27:
      case 27:
        this.flags |= 131072; this.pendingFlags = 131072;
        break;
      case 1:
        this.flags |= 2; this.pendingFlags = 2;
        break;
      case 2:
        this.flags |= 8; this.pendingFlags = 8;
        break;
      case 3:
        this.flags |= 1048576; this.pendingFlags = 1048576;
        break;
      case 5:
        this.flags |= 16; this.pendingFlags = 16;
        break;
      case 6:
        this.flags |= 4; this.pendingFlags = 4;
        break;
      case 8:
        this.flags |= 32; this.pendingFlags = 32;
        break;
      case 10:
        this.flags |= 524288; this.pendingFlags = 524288;
        break;
      case 16:
        this.flags |= 128; this.pendingFlags = 128;
        break;
      case 17:
        this.flags |= 256; this.pendingFlags = 256;
        break;
      case 18:
        this.flags |= 512; this.pendingFlags = 512;
        break;
      case 19:
        this.flags |= 1024; this.pendingFlags = 1024;
        break;
      case 20:
        this.flags |= 2048; this.pendingFlags = 2048;
        break;
      case 21:
        this.flags |= 4096; this.pendingFlags = 4096;
        break;
      case 22:
        this.flags |= 8192; this.pendingFlags = 8192;
        break;
      case 23:
        this.flags |= 16384; this.pendingFlags = 16384;
        break;
      case 24:
        this.flags |= 32768; this.pendingFlags = 32768;
        break;
      case 25:
        this.flags |= 65536; this.pendingFlags = 65536;
      }
    }

    /**
     * Clears the same bit that pressKey set. pendingFlags is left alone, so a quick press and
     * release still reaches the next frame.
     */
    protected void releaseKey(int paramInt)
    {
      switch (paramInt) {
      case -29:
      case 29:
        this.clearFlag(262144);
        break;
      case -27:
      case 27:
        this.clearFlag(131072);
        break;
      case 1:
        this.clearFlag(2);
        break;
      case 2:
        this.clearFlag(8);
        break;
      case 3:
        this.clearFlag(1048576);
        break;
      case 5:
        this.clearFlag(16);
        break;
      case 6:
        this.clearFlag(4);
        break;
      case 8:
        this.clearFlag(32);
        break;
      case 10:
        this.clearFlag(524288);
        break;
      case 16:
        this.clearFlag(128);
        break;
      case 17:
        this.clearFlag(256);
        break;
      case 18:
        this.clearFlag(512);
        break;
      case 19:
        this.clearFlag(1024);
        break;
      case 20:
        this.clearFlag(2048);
        break;
      case 21:
        this.clearFlag(4096);
        break;
      case 22:
        this.clearFlag(8192);
        break;
      case 23:
        this.clearFlag(16384);
        break;
      case 24:
        this.clearFlag(32768);
        break;
      case 25:
        this.clearFlag(65536);
      }
    }

    /**
     * Does nothing when already paused. Records how long remains until splashDeadline so that a
     * resume can restore it.
     */
    protected void pauseGame()
    {
      if (!this.paused) {
        this.paused = true;
        pauseMusic();
        this.pauseDelay = (this.splashDeadline - frameStart);
      }
    }

    /**
     * Clears all key flags so that keys held across the pause do not fire. The splash clock is
     * rebuilt only once the opening sequence is past the sound prompt (menuStage > 1).
     */
    protected void resumeFromPause()
    {
      if (this.paused) {
        this.paused = false;
        this.pendingFlags = 0; this.flags = 0;
        resumeScreen();

        if ((this.state == 1) && (this.menuStage > 1))
          this.resumePending = true;
      }
    }

    /**
     * Always stops the current sound, even when sound is off, and then plays only if sound is
     * enabled.
     */
    void startSound(int paramInt, boolean paramBoolean)
    {
      stopSound();
      if (this.prefs.soundEnabled)
        playSound(paramInt, paramBoolean);
    }

    void playCue(int paramInt)
    {
      startSound(paramInt, false);
    }

    void stop() {
      stopSound();
    }

    /**
     * prefs is null until the first startup step has run, and a pause event can arrive before
     * that.
     */
    void pauseMusic() {
      if (this.prefs != null && this.prefs.soundEnabled) pauseSound();
    }

    void resumeMusic() {
      if (this.prefs.soundEnabled) resumeSound();
    }

    /**
     * Gated on the vibration preference, not the sound one.
     */
    void playEffect(int paramInt) {
      if (this.prefs.vibrationEnabled) onSoundChanged(paramInt);
    }

    /**
     * Clears the buffer, paints by state, then adds the HUD and soft keys outside loading. During
     * a game scene strings[14] is drawn at (205, 345) in three cases. The first is a visible HUD
     * whose slideTarget exceeds slideOffset or a scene in state 0, unless it is a match
     * simulation. The others are a scene state of -10 or -11. Render time is measured and the
     * worst value kept.
     */
    void paintFrame(Graphics g)
    {
      renderTime = System.currentTimeMillis();

      g.setColor(0);
      g.fillRect(0, 0, 480, 360);
      switch (this.state) {
      case 0:
        if (this.loadKind == 1)
          tickLoading();
        break;
      case 1:
        paintLanguageMenu(g);
        break;
      case 3:
        this.gameScreen.paintBackground(g);
        break;
      case 2:
        this.screenManager.currentScreen.paint(g);
      }

      if ((this.hud != null) && (this.state != 0))
        this.hud.paint(g);
      if (this.state != 0) {
        paintSoftKeys(g);
      }

      if ((this.state == 3) && (this.hud.visible) && 
        ((this.hud.slideTarget - this.hud.slideOffset > 0) || (this.gameScreen.state == 0)) && 
        (!(this.gameScreen instanceof SimulationScene)))
      {
        this.labelFont.drawString(g, strings[14], 205, 345, 20);
      }
      if ((this.state == 3) && ((this.gameScreen.state == -10) || (this.gameScreen.state == -10) || (DodgeScreen.state == -10) || (this.gameScreen.state == -10) || (HeaderScene.state == -10) || (this.gameScreen.state == -10) || (this.gameScreen.state == -10) || (this.gameScreen.state == -10)))
      {
        this.labelFont.drawString(g, strings[14], 205, 345, 20);
      }

      if ((this.state == 3) && ((HeaderScene.state == -11) || (this.gameScreen.state == -11))) {
        this.labelFont.drawString(g, strings[14], 205, 345, 20);
      }

      renderTime = System.currentTimeMillis() - renderTime;
      if (maxRenderTime < renderTime)
        maxRenderTime = renderTime;
    }

    /**
     * Kind 1 draws the wrapped hint text, a blinking loadText and a progress bar whose fill is
     * loadTick*358/loadMax, capped at 358: loadTick 5 with loadMax 20 fills 89 px. loadMax must
     * not be 0 here. Other kinds draw only a bar that grows on its own.
     */
    void paintLoading(Graphics paramGraphics)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 480, 360);

      if (this.loadKind == 1) {
        int i = 180;
        int j = 180 - (12 + this.smallFont.lineHeight + 22 >> 1);
        int m = 476;

        char[] arrayOfChar = this.wrapFont.wrapText(strings[this.loadTextIndex], m);
        this.wrapFont.drawChars(paramGraphics, arrayOfChar, 240, j, 3);

        int n = 338;
        if (this.textPhase == 0) {
          this.smallFont.drawString(paramGraphics, this.loadText, 240, n, 3);
        } else if (this.textPhase == 1) {
          this.highlightFont.drawString(paramGraphics, this.loadText, 240, n, 3);
        }
        // textPhase flips between 0 and 1 on each paint, so loadText alternates between the small
        // and highlight fonts.
        if (++this.textPhase > 1) this.textPhase = 0;

        int i1 = 12;
        m = 60;
        int i2 = 358;

        n = 338 - (this.smallFont.lineHeight + i1);
        paramGraphics.setColor(16777215);
        paramGraphics.drawRect(m, n, i2 + 2, i1);
        int i3 = Math.min(this.loadTick * i2 / this.loadMax, i2);
        n += 2;
        m += 2;
        paramGraphics.setColor(11864065);
        paramGraphics.fillRect(m, n, i3, i1 - 3);
        return;
      }

      // The startup bar does not follow loadTick: it grows 5 px per paint, 61, 66 and so on up to
      // 356, then 361, where it stays.
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 480, 360);

      int i = 180;
      int j = 180 - (12 + this.smallFont.lineHeight + 22 >> 1);
      int k = 316;
      if (++this.textPhase > 1) this.textPhase = 0;
      int m = 12;
      int n = 60;
      paramGraphics.setColor(16777215);
      paramGraphics.drawRect(n, k, 360, m);
      paramGraphics.setColor(11864065);
      paramGraphics.fillRect(n + 2, k + 2, this.progressWidth, m - 3);
      if (this.progressWidth < 357) this.progressWidth += 5;
    }

    /**
     * Stage 0 lists the languages only while no language is stored; known locale codes get their
     * own names and any other entry shows strings[3]. The selected row, counted from 1, gets the
     * menu's select image to its left and the small font, while the other rows use altFont. Stage
     * 1 shows strings[9] with a question mark, and the soft keys.
     */
    void paintLanguageMenu(Graphics paramGraphics)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 480, 360);

      if (this.splashImage != null) {
        paramGraphics.drawImage(this.splashImage, 240, 180, 3);
      }
      if (this.menuStage == 0) {
        if (this.prefs.language != null) return;
        TextLayout localFont = this.smallFont;
        paramGraphics.setColor(16777215);
        // The list's top y centres five lines of text in the 360-pixel height, whatever the number
        // of entries.
        int i = 360 - this.smallFont.lineHeight * 5 >> 1;

        int j = this.languageList.size();
        for (int m = 0; m < j; m++) {
          String str1 = (String)this.languageList.elementAt(m);

          String str2 = strings[3];
          if (str1.equals("en-GB")) {
            str2 = "English";
          }
          if (str1.equals("fr-FR")) {
            str2 = "Fran\u00e7ais";
          }
          if (str1.equals("it-IT")) {
            str2 = "Italiano";
          }
          if (str1.equals("de-DE")) {
            str2 = "Deutsch";
          }
          if (str1.equals("es-ES")) {
            str2 = "Espa\u00f1ol";
          }

          if (m + 1 == this.selectedLanguage)
          {
            int k = (480 - this.smallFont.maxLineWidth(str2) >> 1) - 2;
            paramGraphics.drawImage(this.screenManager.selectImage, k, i, 10);
          }

          TextLayout localFont2 = m + 1 == this.selectedLanguage ? this.smallFont : this.altFont;
          localFont2.drawString(paramGraphics, str2, 240, i, 3);
          i += this.smallFont.lineHeight;
        }
      }
      else if (this.menuStage == 1)
      {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, 480, 360);

        int n = 180;
        this.smallFont.drawString(
          paramGraphics, strings[9].concat("?"), 240, 180, 3);
        paintSoftKeys(paramGraphics);
      }
    }

    /**
     * Draws a black bar with a grey top line whenever either key is visible. On the team-picking
     * menu (menuId 5, phase 1, not busy, outside a game) the left key is hidden when the item
     * under the cursor is already picked, except for item 74. The right key is also hidden while a
     * menu hint is active. The (Q) and (P) labels sit beside the left and right keys.
     */
    void paintSoftKeys(Graphics paramGraphics) {
      int i = 15; int j = 0; int k = 5; int m = -20; int n = 25;
      int i1 = 0;

      if ((this.leftSoftKey != 7) || (this.rightSoftKey != 7)) {
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 360 - 
          this.softKeys.height - 1, 480, this.softKeys.height + 1);
        paramGraphics.setColor(13421772);
        paramGraphics.drawLine(0, 360 - 
          this.softKeys.height - 2, 480, 360 - this.softKeys.height - 2);
      }

      if ((this.screenManager.currentScreen != null) && 
        (this.screenManager.currentScreen.menuId == 5) && 
        (this.screenManager.currentScreen.phase == 1) && 
        (!this.screenManager.currentScreen.busy) && 
        (this.state != 3))
      {
        // itemToIndex turns the cursor's item id into a team index, and isTeamSelected checks it
        // against the picked slots.
        if ((this.screenManager.currentScreen.itemIds[this.screenManager.currentScreen.cursor] != 74) && (
          (isTeamSelected(
          itemToIndex(this.screenManager.currentScreen.itemIds[this.screenManager.currentScreen.cursor])))))
          this.leftSoftKey = 7;
        else if ((this.screenManager.currentScreen.itemIds[this.screenManager.currentScreen.cursor] == 74) || (
          (!isTeamSelected(
          itemToIndex(this.screenManager.currentScreen.itemIds[this.screenManager.currentScreen.cursor])))))
          this.leftSoftKey = 1;
      }
      if ((this.leftSoftKey != 7) && (this.leftSoftKey != 8)) {
        this.softKeys.drawAtWithArg(paramGraphics, 25, 360 - this.softKeys.height, this.leftSoftKey, 20);
      }
      if ((this.rightSoftKey != 7) && ((this.state != 2) || 
        (!this.screenManager.currentScreen.hintActive)))
        this.softKeys.drawAtWithArg(paramGraphics, 480 - this.softKeys.width + j, 360 - this.softKeys.height, this.rightSoftKey, 20);
      if ((this.leftSoftKey != 7) && (this.leftSoftKey != 8))
        drawSoftKeyLabel(paramGraphics, k, 360 - this.softKeys.height, "(Q)");
      if ((this.rightSoftKey != 7) && ((this.state != 2) || 
        (!this.screenManager.currentScreen.hintActive)))
        drawSoftKeyLabel(paramGraphics, 480 - this.softKeys.width - 20, 360 - this.softKeys.height, "(P)");
    }

    public void drawSoftKeyLabel(Graphics g, int x, int y, String label) {
      this.smallFont.drawString(g, label, x, y - 3, 20);
    }

    /**
     * Draws three nested rounded rectangles, each inset by 1 px, in greys 153, 77 and 0 (153 −
     * j*153/2 with integer division), giving a light rim around a black fill.
     */
    void drawRoundedPanel(Graphics g, int x, int y, int width, int height) {
      int radius = 16;
      for (int j = 0; j < 3; j++) {
        int k = 153 - j * 153 / 2;
        g.setColor(k | k << 8 | k << 16);

        g.fillRoundRect(x + j, y + j, width - (j << 1) - 
          1, height - (j << 1), radius, radius);
      }
    }

    /**
     * Starts the banner off screen to the right, at x 720, for updateBanner to bring in.
     */
    void showBanner() {
      this.bannerPosition = new MovingPoint(720, 180);
    }

    void showBannerAt(int y) {
      this.bannerPosition = new MovingPoint(720, y);
    }

    /**
     * When x is 720, the first call sets an ease toward 238, and easing continues while x is above
     * 240. At or left of 240 the banner slides 40 px per call, and at -240 or beyond it is
     * removed. factor is used only when that first ease is set.
     */
    void updateBanner(long now, int factor) {
      if (this.bannerPosition == null) return;
      if (fromFixed(this.bannerPosition.x) > 240) {
        if (fromFixed(this.bannerPosition.x) == 720) {
          this.bannerPosition.easeTo(238, fromFixed(this.bannerPosition.y), factor);
          this.bannerPosition.easeStep(); return;
        }
        this.bannerPosition.easeStep(); return;
      }if (fromFixed(this.bannerPosition.x) > -240) {
        this.bannerPosition.x -= toFixed(40); return;
      }
      this.bannerPosition = null;
    }

    /**
     * A removed banner counts as gone, and so does one whose x is below -240.
     */
    boolean isBannerGone() {
      if (this.bannerPosition == null)
        return true;
      if (fromFixed(this.bannerPosition.x) < -240)
        return true;

      return false;
    }

    /**
     * The panel is the text block plus 6 px of padding on each side, centred on the banner
     * position.
     */
    void drawBanner(Graphics g, String text)
    {
      if (this.bannerPosition == null) return;
      int textWidth = this.smallFont.maxLineWidth(text);
      int textHeight = this.smallFont.blockHeight(text.toCharArray());

      int width = textWidth + 12;
      int height = textHeight + 12;

      int left = fromFixed(this.bannerPosition.x) - (width >> 1);
      int top = fromFixed(this.bannerPosition.y) - (height >> 1);

      drawRoundedPanel(g, left, top, width, height);

      this.smallFont.drawString(g, text, left + (width >> 1), top + (height >> 1), 3);
    }

    void drawPromptText(Graphics g, TextLayout font) {
      drawPromptTextAt(g, font, 338);
    }

    /**
     * Blinks the prompt. It is drawn while textDeadline is still ahead and hidden afterwards; once
     * the deadline is more than 800 ms past, a new deadline 800 ms ahead is set, so the text shows
     * for 800 ms and stays hidden for about as long.
     */
    void drawPromptTextAt(Graphics g, TextLayout font, int y) {
      long l = System.currentTimeMillis();
      if (this.textDeadline > l) {
        font.drawString(g, strings[14], 240, y, 3);
      } else if (this.textDeadline < l - 800L)
      {
        this.textDeadline = (l + 800L);
      }
    }

    /**
     * Ignored during startup loading. The HUD sees the keys first, and when it returns true the
     * rest of the dispatch sees none. On a finished scene-loading screen, bits 0x1020 (actions 8
     * or 21) or exactly the 131072 bit of action 27 dismiss it after the 200 ms guard.
     */
    void handleInput(int keysPressed, int keysHeld, long now)
    {
      if ((this.state == 0) && (this.loadKind != 1)) return;

      if (this.hud.update(keysPressed, keysHeld, now)) {
        keysPressed = keysHeld = 0;
      }
      switch (this.state) {
      case 0:
        if ((now - this.loadingStart < 200L) || (this.loadKind != 1)) break;
        if (((keysPressed & 0x1020) != 0) || (keysPressed == 131072)) {
          if (!this.loadText.equals(strings[13])) break;
          clearLoading();
        }
        break;
      case 1:
        handleLanguageInput(keysPressed, keysHeld, now);
        break;
      case 3:
        this.gameScreen.onTick(keysPressed, keysHeld, now);
        break;
      case 2:
        this.screenManager.currentScreen.onKey(keysPressed, keysHeld, now);
      }
    }

    /**
     * Once a locale is fixed, the language list takes no input. Confirming loads the chosen
     * language's two-letter code and saves prefs. Bits 0x202 (actions 1 or 18) move up and 0x8004
     * (actions 6 or 24) move down, wrapping at both ends.
     */
    void handleLanguageInput(int keysPressed, int keysHeld, long now)
    {
      if ((this.menuStage == 0) && (this.locale != null)) return;
      switch (this.menuStage) {
      case 0:
        if (((keysPressed & 0x1020) != 0) || (keysPressed == 131072)) {
          this.leftSoftKey = 1;
          this.rightSoftKey = 0;
          this.menuStage += 1;

          String str = ((String)this.languageList.elementAt(this.selectedLanguage - 1))
            .substring(0, 2)
            .toLowerCase();

          loadStrings(str); this.prefs.savePrefs();
          this.selectedLanguage = 0;
        }
        else if ((keysPressed & 0x202) != 0)
        {
          this.selectedLanguage -= 1;
          if (this.selectedLanguage <= 0)
            this.selectedLanguage = this.languageList.size();
        }
        else if ((keysPressed & 0x8004) != 0) {
          this.selectedLanguage += 1;
          if (this.selectedLanguage > this.languageList.size())
            this.selectedLanguage = 1;
        }
        break;
      case 1:
        // Any other press is compared with the next cheat code, and a wrong press leaves the count
        // where it was. A confirm key turns sound on and the 262144 bit of action 29 turns it off.
        // Either answer starts the splashes at menuStage 3 with a 3.5 s deadline.
        if (((keysPressed & 0x1020) == 0) && (keysPressed != 131072) && (keysPressed != 262144)) {
          if (this.cheatIndex >= 6) break;
          if (keysPressed == Difficulty.cheatCodes[this.cheatIndex]) {
            this.cheatIndex += 1;
            if (this.cheatIndex == 6)
              this.hud.showText("HATMAN!!!");
          }
        } else {
          this.prefs.soundEnabled = (keysPressed != 262144);
          this.prefs.savePrefs();
          
          this.hud.hide();
          this.menuStage = 3;
          this.splashDeadline = (now + 3500L);

          this.splashImage = createImage("jump_logo");
          this.leftSoftKey = 7; this.rightSoftKey = 7;
        }
        break;
      case 2:
        // Each splash stage waits for its deadline, then shows the next image and sets a new 3.5 s
        // deadline.
        if (this.splashDeadline < now) {
          this.menuStage += 1;
          this.splashDeadline = (now + 3500L);

          this.splashImage = createImage("manchester_splash");
        }
        break;
      case 3:
        if (this.splashDeadline < now) {
          this.menuStage += 1;
          this.splashDeadline = (now + 3500L);

          this.splashImage = createImage("babalogo");
        }
        break;
      case 4:
        // The last splash stage hands the title image to the screen manager, starts sound 0 if
        // enabled and opens menu screen 1. menuStage 5 matches no case here, so later input in
        // state 1 does nothing.
        if (this.splashDeadline < now) {
          this.screenManager.splashImage = createImage("splash");
          this.menuStage += 1;

          this.splashDeadline = (now + 3500L);
          this.splashImage = null;

          this.selectedLanguage = 0;
          this.leftSoftKey = 1;
          if (this.prefs.soundEnabled) {
            startSound(0, true);
          }
          this.screenManager.resetToScreen(1);
        }
        break;
      }
    }

    /**
     * Compares prefs.pickIndex with the threshold for the current level given by getLevel.
     */
    boolean hasEnoughPoints()
    {
      if (this.prefs.pickIndex >= Difficulty.pickThresholds[getLevel()])
        return true;
      return false;
    }

    /**
     * Item ids 65 to 73 select mini-games 0 to 8 (itemId − 65). Changing game drops the cached
     * player art, while replaying the same game keeps it. state is set to 3 before startLoading so
     * that loading returns to the game scene, and loadMax comes from GameSounds.frameDelays for
     * the progress bar.
     */
    void startMode(short itemId, boolean practice, int target) {
      if (this.mode != itemId - 65) {
        System.out.println("not the same minigame. unloadResources");

        unloadPlayers();
        this.hud.clearPlayerSprite();
        System.gc();
      }
      this.practiceMode = practice;

      switch (itemId) {
      case 65:
        this.mode = 0;
        this.gameScreen = new ShootoutScene(this, practice);
        break;
      case 66:
        this.mode = 1;
        this.gameScreen = new RoadLevel(this, practice);
        break;
      case 67:
        this.mode = 2;
        this.gameScreen = new SwingMiniGame(this, practice);
        break;
      case 68:
        this.mode = 3;
        this.gameScreen = new DodgeScreen(this, practice);
        break;
      case 69:
        this.mode = 4;
        this.gameScreen = new GameLevel(this, practice);
        break;
      case 70:
        this.mode = 5;
        this.gameScreen = new DodgeScene(this, practice);
        break;
      case 71:
        this.mode = 6;
        this.gameScreen = new HeaderScene(this, practice);
        break;
      case 72:
        this.mode = 7;
        this.gameScreen = new ConcentrationScreen(this, practice);
        break;
      case 73:
        this.mode = 8;
        this.gameScreen = new TimingDialScreen(this, practice);
      }

      this.gameScreen.targetIndex = target;
      this.state = 3;
      startLoading(1, GameSounds.frameDelays[this.mode]);
    }

    /**
     * Always drops the cached art and starts mode 9, a match simulation against opponent; loading
     * then returns to state 3.
     */
    void startMatch(Skills player, Skills opponent) {
      unloadPlayers();
      this.hud.clearPlayerSprite();
      System.gc();
      this.mode = 9;
      this.gameScreen = new SimulationScene(this, this.playerTeam, opponent, 0);
      this.state = 3;

      startLoading(1, GameSounds.frameDelays[this.mode]);
    }

    /**
     * The higher total wins and a tie goes to teamA: totals 7 and 7 make teamA.winner true and
     * teamB.winner false.
     */
    void assignHome(Skills teamA, Skills teamB) {
      teamA.winner = (teamA.total() >= teamB.total());
      teamB.winner = (!teamA.winner);
    }

    /**
     * Randomised per-match numbers for the simulation. |nextInt() % n| gives 0 to n−1, so the
     * stronger side's bonusA is 1 or 2 and the weaker side's is below it. When the totals differ
     * by more than 1, comparisons that add half of values[2] may lower the weaker bonus or raise
     * the stronger one, up to 3.
     */
    void setupMatchStats(Skills teamA, Skills teamB)
    {
      Skills stronger = teamA.winner ? teamA : teamB;
      Skills weaker = teamA.winner ? teamB : teamA;
      stronger.bonusA = (Math.abs(this.random.nextInt() % 2) + 1);
      weaker.bonusA = Math.abs(this.random.nextInt() % stronger.bonusA);
      if (stronger.total() - weaker.total() > 1) {
        int i = stronger.values[2] >> 1;
        int j = weaker.values[2] >> 1;
        if ((stronger.values[1] + i >= weaker.values[0] + j) && 
          (weaker.bonusA > 0))
          weaker.bonusA -= 1;
        if ((stronger.values[0] + i >= weaker.values[1] + j) && 
          (stronger.bonusA < 3)) {
          stronger.bonusA += 1;
        }
      }

      // bonusB is 1 or 2 more than the side's own bonusA.
      teamA.bonusB = (Math.abs(this.random.nextInt() % 2) + 1 + teamA.bonusA);
      teamB.bonusB = (Math.abs(this.random.nextInt() % 2) + 1 + teamB.bonusA);

      // bonusC is the magnitude of 0 to 6 plus the side's values[0] minus the other side's
      // values[1].
      teamA.bonusC = Math.abs(Math.abs(this.random.nextInt() % 7) + (teamA.values[0] - teamB.values[1]));
      teamB.bonusC = Math.abs(Math.abs(this.random.nextInt() % 7) + (teamB.values[0] - teamA.values[1]));

      // bonusE starts at 1. When the other side's values[0] exceeds this side's values[1] by more
      // than 2, it grows by the magnitude of that negative gap plus 0 to 3; otherwise it grows by
      // 0 or 1.
      teamA.bonusE = 1;
      if (teamB.values[0] - teamA.values[1] > 2)
        teamA.bonusE += Math.abs(teamA.values[1] - teamB.values[0] + Math.abs(this.random.nextInt() % 4));
      else {
        teamA.bonusE += Math.abs(this.random.nextInt() % 2);
      }
      teamB.bonusE = 1;
      if (teamA.values[0] - teamB.values[1] > 2)
        teamB.bonusE += Math.abs(teamB.values[1] - teamA.values[0] + Math.abs(this.random.nextInt() % 4));
      else {
        teamB.bonusE += Math.abs(this.random.nextInt() % 2);
      }
      // bonusD splits 100 between the sides: values[0]+values[2] of 5 for teamA against 3 gives 50
      // + 2*2 = 54, and teamB gets 46.
      teamA.bonusD = (50 + (
        teamA.values[0] + teamA.values[2] - (teamB.values[0] + 
        teamB.values[2])) * 2);
      teamB.bonusD = (100 - teamA.bonusD);
    }

    /**
     * Resolves every pending pair, taking the last two entries each time, so the vector must hold
     * an even count. Then the tourney data is rebuilt, the next team stats are set and prefs are
     * saved.
     */
    void populateCupStandings()
    {
      System.out.println("populateCupStandings");
      while (!this.pendingMatches.isEmpty()) {
        int i = ((Integer)this.pendingMatches.elementAt(
          this.pendingMatches.size() - 1)).intValue();
        int j = ((Integer)this.pendingMatches.elementAt(
          this.pendingMatches.size() - 2)).intValue();
        playCupMatch(i, j);
        this.pendingMatches.removeElementAt(this.pendingMatches.size() - 
          1);
        this.pendingMatches.removeElementAt(this.pendingMatches.size() - 1);
      }

      this.prefs.populateTourneyVector();
      this.prefs.setNextTeamStats(); this.prefs.savePrefs();
      System.out.println("<--populateCupStandings");
    }

    /**
     * Each side's base skill gets a random term of −9 to 9, since nextInt() % 10 keeps the sign.
     * first wins only with a strictly greater score, so a tie eliminates first. The loser's
     * teamTable column 1 becomes 0.
     */
    void playCupMatch(int first, int second)
    {
      int i = Difficulty.baseSkill[this.prefs.teamTable[first][0]];
      int j = Difficulty.baseSkill[this.prefs.teamTable[second][0]];

      if (i + this.random.nextInt() % 10 > j + this.random.nextInt() % 10)
        this.prefs.teamTable[second][1] = 0;
      else
        this.prefs.teamTable[first][1] = 0;
    }

    /**
     * After a player win that is not the final, the round counter advances, the first pending
     * entry is removed, the team in the next entry is knocked out and the remaining pairs are
     * simulated. A final win resets the team and advances the marker. Any win saves the skill
     * values as the restore point, and a loss restores them.
     */
    void endManchesterSimulation2() {
      System.out.println(new StringBuffer("endManchesterSimulation() match: ").append(this.prefs.roundCounter).toString());

      this.prefs.resetPicks();

      if (this.playerTeam.winner) {
        if (isFinalRound()) {
          this.playerTeam.reset();
          this.prefs.advanceMarker();
          this.prefs.clearPendingMarks();
        } else {
          this.prefs.roundCounter += 1;

          this.pendingMatches.removeElementAt(0);
          int i = ((Integer)this.pendingMatches.firstElement()).intValue();
          this.prefs.teamTable[i][1] = 0;
          this.pendingMatches.removeElementAt(0);
          populateCupStandings();
        }
        this.playerTeam.restoreSource = this.playerTeam.copyValues();
      }
      else {
        this.playerTeam.restoreValues();
      }

      this.prefs.savePrefs();
    }

    /**
     * At level 3 with marker 1 the title is strings[64] alone. Other level-3 titles insert
     * strings[175+j] into strings[63], and other levels insert strings[178+i] into strings[62].
     */
    String buildMatchTitle()
    {
      String str1 = "";
      int i = this.prefs.findMarked(false);
      int j = this.prefs.findMarked(true);

      if (i == 3) {
        if (j == 1) str1 = strings[64]; else
          str1 = replaceTokens(strings[63], strings[(j + 175)]);
      }
      else
        str1 = replaceTokens(strings[62], strings[(i + 178)]);
      return str1;
    }

    int getLevel() {
      return this.prefs.findMarked(false);
    }

    /**
     * The cup's last round is round counter 3.
     */
    boolean isFinalRound() {
      if (this.prefs.roundCounter == 3) return true;
      return false;
    }

    boolean isWinningFinal() {
      if ((isFinalRound()) && (this.prefs.findMarked(true) == 1) && (this.prefs.findMarked(false) == 3))
      {
        return true;
      }
      return false;
    }

    /**
     * Indices outside 0 to 8 are never selected; otherwise the four picked slots are searched.
     */
    boolean isTeamSelected(int paramInt)
    {
      boolean bool = false;
      if ((paramInt < 0) || (paramInt >= 9))
        return bool;

      for (int i = 0; i < 4; i++) {
        if (this.prefs.pickedSlots[i] == paramInt) return true;
      }
      return bool;
    }

    boolean isItemSelected(short itemId) {
      return isTeamSelected(itemToIndex(itemId));
    }

    /**
     * Maps item ids from 65 upward to indices from 0, matching the mini-game order in startMode.
     */
    int itemToIndex(short itemId) {
      return itemId - 65;
    }

    boolean isCheatUnlocked() {
      if (this.cheatIndex >= 6) return true;
      return false;
    }

    /**
     * Replaces the first '%' that is not followed by a space, together with the character after
     * it, with paramString2. ("Round %s", "2") gives "Round 2", and in ("50% in %d", "x") the
     * first '%' is skipped, giving "50% in x". A string without '%' comes back unchanged.
     */
    static String replaceTokens(String paramString1, String paramString2)
    {
      String str1 = paramString1;

      int i = paramString1.indexOf('%');
      if (i != -1) {
        while ((i < paramString1.length() - 1) && 
          (paramString1.charAt(i + 1) == ' '))
        {
          i = paramString1.indexOf('%', i + 1);
        }
        String str2 = paramString1.substring(i).substring(2);

        str2 = new StringBuffer(String.valueOf(paramString2)).append(str2).toString();

        str1 = new StringBuffer(String.valueOf(paramString1.substring(0, i))).append(str2).toString();
      }
      return str1;
    }
  }
