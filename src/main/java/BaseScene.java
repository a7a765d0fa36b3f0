/*
 * Abstract canvas scene holding two flag bitmasks; clearFlag removes the given bits from flags.
 */
import javax.microedition.midlet.MIDlet;

abstract class BaseScene extends GameCanvasBase implements Difficulty {
    int flags;
    int pendingFlags;
    BaseScene( MIDlet mid ) { super( mid ); }
    void clearFlag( int f ) { if( ( flags & f ) != 0 ) flags &= ~f; }
}
