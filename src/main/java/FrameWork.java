import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FrameWork extends MIDlet {

    /** The <code>Display</code> object used by the application.  */
    static Display display;
    
    static GameCanvas2 gameView;    
    boolean started;
    
    /** Starts the midlet, or resumes it when it returns from the
     *  background. */
    protected void startApp() {
        // A fresh canvas is built on the first start. Later calls only resume the existing view
        // through showNotify.
        if (gameView == null || !started) {
            gameView = new GameCanvas2(this);
            display = Display.getDisplay(this);
            started = true;
			display.setCurrent(gameView);
        } else {
            if(gameView!=null){
                gameView.showNotify();
            }else if(started){
                display.setCurrent(gameView);
            }
        }
    }
    
    /** Pauses the midlet. */
    protected void pauseApp() {
        gameView.hideNotify();
    }
    
    /** Destroys the midlet: shuts down the screens and the game view. */
    protected void destroyApp(boolean unconditional) {
        ScreenManager.destroy();
        // The game view gets its shutdown event before its static reference is cleared, so a later
        // startApp builds a new canvas.
        gameView.handleEvent(3);
        if (gameView != null) {
            gameView = null;
        }
    }

    /** Draws a region of an image.
    * @param g Graphics object 
    * @param im the source image
    * @param srcX x of the source region
    * @param srcY y of the source region
    * @param tx x-coord on screen
    * @param ty y-coord on screen
    * @param w width of the region
    * @param h height of the region
    * @param transform the transform to apply to the region
    */
    public static void drawSprite(Graphics g, Image im,int srcX, int srcY, int tx, int ty, int w, int h, int transform) {
        // Anchor 20 is TOP|LEFT, so (tx, ty) is the region's top-left corner on screen.
        g.drawRegion(im, srcX,srcY, w, h, transform, tx, ty, 20);
}
    
    
}
