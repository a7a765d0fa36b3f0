/*
 * Sprite drawn from the cells of one image. The constructors derive the cell size and frame count,
 * and drawFrame maps a frame and row to a source rectangle, then draws it with a transform.
 */
import javax.microedition.lcdui.Graphics;

class ImageSprite extends Sprite
{
  ImageSprite() {}

  ImageSprite(String name)
  {
    this(name, (int[]) null);
  }

  ImageSprite(String name, int[] palette)
  {
    super(name, palette);
    int w = image.getWidth();
    int h = image.getHeight();

    // a wide image made of square cells is a horizontal strip, anything else is one frame
    if (w > h && w % h == 0)
    {
      // For a 96x32 image, 96 % 32 is 0, so there are three frames 32 wide; a 32x32 or 96x40 image
      // takes the single-frame branch.
      frameCount = w / h;
      width = h;
    }
    else
    {
      frameCount = 1;
      width = w;
    }
    frameRows = 1;
    height = h;
    reset();
  }

  ImageSprite(String name, int cols, int rows)
  {
    super(name);
    frameCount = cols;
    frameRows = rows;
    // Integer division drops leftover pixels: 100 pixels over 3 columns gives cells 33 wide.
    width = image.getWidth() / cols;
    height = image.getHeight() / rows;
    reset();
  }

  ImageSprite(String name, boolean ext)
  {
    // This constructor and the next set no cell geometry and call no reset.
    super(name);
  }

  ImageSprite(String name, int[] palette, boolean ext)
  {
    super(name, palette);
  }

  Sprite getSelf()
  {
    ImageSprite s = new ImageSprite();
    copyTo(s);
    return s;
  }

  void drawAt(Graphics g, int x, int y, int anchor)
  {
    drawFrame(g, x, y, frame, row, anchor, 0);
  }

  void drawAtWithArg(Graphics g, int x, int y, int frame, int anchor)
  {
    drawFrame(g, x, y, frame, row, anchor, 0);
  }

  void drawAtWithArgs(Graphics g, int x, int y, int frame, int row, int anchor)
  {
    drawFrame(g, x, y, frame, row, anchor, 0);
  }

  void drawFrame(Graphics g, int x, int y, int frame, int row, int anchor, int transform)
  {
    if (!visible)
      return;

    // a row the sheet lacks falls back to the rows it has
    int cols = Math.max(1, image.getWidth() / width);
    int rows = Math.max(1, image.getHeight() / height);
    // With 32x32 cells on a 96x64 image, cols is 3 and rows is 2; frame 4 in row 0 gives sx 32 and
    // sy 32, so frames past the last column wrap down a row.
    int sx = (frame % cols) * width;
    int sy = (row % rows + frame / cols) * height;

    // Rectangles outside the sheet, for example from a negative frame or row, are skipped instead
    // of drawn.
    if (sx < 0 || sy < 0 || sx + width > image.getWidth() || sy + height > image.getHeight())
      return;

    g.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
  }

  void setPart(int mode, int r, int f)
  {
    playMode = mode;
    row = r;
    frame = f;
  }
}
