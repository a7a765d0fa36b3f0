/**
 * Mutable x, y, width and height; setBounds assigns all four at once.
 */
class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect() {
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

}
