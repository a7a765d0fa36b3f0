/**
 * Holds a position and a size. setShape makes a square, or one half as tall when oval is set.
 * setShapeSized uses the given height only when its flag is set, otherwise a d by d square; the
 * other fields carry no logic here.
 */
class Hitbox {
    int x;
    int y;
    int size;
    int width;
    int height;
    boolean visible;

    int color;
    boolean landed;
    boolean hit;
    long time;

    int frameCount;
    boolean paused;

    public Hitbox() {

    }

    public void setShape(int cx, int cy, int size, boolean oval) {

        x = cx;
        y = cy;
        this.size = size;
        width = size;

        if (oval) {
            height = size >> 1;
        } else {
            height = size;
        }

    }

    public void setShapeSized(int cx, int cy, int d, int m, boolean b) {

        x = cx;
        y = cy;
        size = d;

        if (b) {
            width = d;
            height = m;
        } else {
            width = d;
            height = d;
        }

    }


}
