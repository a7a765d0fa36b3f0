/*
 * Moves one mini player along the field's current path and draws it. computeWeights resets the
 * walk and gives each path node a share of 40 ticks. advance then moves position toward each node
 * in turn, calling runNode as each node is taken. It returns true once the last node is reached
 * and movement has stopped. runNode passes the ball by clearing receiving on field.miniPlayers
 * 0–9, or by copying this position into field.ball. While receiving, draw also replaces field.ball
 * on every frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Mini-player path tracking with timed movement between field nodes
class PlayerPath {
    SimulationScene field;
    Vector[] nodeLists;
    MovingPoint position;
    boolean receiving;
    boolean skipAnim;
    boolean finished;
    int nodeIndex;
    int miniIndex;
    final SimulationScene owner;

    PlayerPath(SimulationScene owner, SimulationScene field) {
        this.owner = owner;
        this.field = field;
        position = new MovingPoint( 0, 0 );
        // Nineteen slots indexed by field.currentPath. They start null, and the current slot must
        // hold a Vector of MoveState before computeWeights or advance runs.
        nodeLists = new Vector[19];
    }

    void draw( Graphics g ) {
        int screenX = GameCanvas2.fromFixed( position.x ) + field.stadiumX;
        int screenY = GameCanvas2.fromFixed( position.y ) + field.stadiumY;

        // Frame 0 is used when skipAnim is set or when the level map gives a value outside 2–6.
        // Otherwise, for example, value 4 selects frame 2.
        int frameIdx = 0;
        if( !skipAnim ) {
            switch( Difficulty.levelMap[field.teamB.level] ) {
                case 2:
                    frameIdx = 3;
                    break;
                case 3:
                    frameIdx = 5;
                    break;
                case 4:
                    frameIdx = 2;
                    break;
                case 5:
                    frameIdx = 4;
                    break;
                case 6:
                    frameIdx = 1;
                    break;
            }
        }

        if( receiving ) {
            int ballOffX = 0;
            int ballOffY = 0;

            // For a negative screenY the marker is drawn first, so the sprite covers it. Otherwise
            // the marker is drawn over the sprite.
            if( screenY < 0 ) {
                field.fillMarker( g, screenX + ballOffX, screenY + ballOffY );
                field.antsSprite.drawAtWithArg( g, screenX, screenY, frameIdx, 33 );
            } else {
                field.antsSprite.drawAtWithArg( g, screenX, screenY, frameIdx, 33 );
                field.fillMarker( g, screenX + ballOffX, screenY + ballOffY );
            }

            // field.ball is replaced every frame with position passed through fromFixed. The
            // stadiumX and stadiumY offsets used for screenX and screenY are not added.
            field.ball = new MovingPoint(
                GameCanvas2.fromFixed( position.x ) + ballOffX,
                GameCanvas2.fromFixed( position.y ) + ballOffY
            );
        } else {
            field.antsSprite.drawAtWithArg( g, screenX, screenY, frameIdx, 33 );
        }
    }

    // Advance to next node in path; returns true when path complete
    boolean advance() {
        boolean done = false;
        // A new node is taken only after the previous move finishes. Because computeWeights sets
        // nodeIndex to -1, the first call targets node 0. An empty path reports done at once,
        // since -1 equals size minus 1.
        if( !position.moving ) {
            int pathLen = nodeLists[field.currentPath].size();
            if( nodeIndex == pathLen - 1 ) {
                done = true;
            } else {
                nodeIndex++;
                MoveState node = (MoveState) nodeLists[field.currentPath].elementAt( nodeIndex );
                // runNode runs before moveTo, so a receive action copies the position at the start
                // of the segment.
                runNode( node );
                position.moveTo( node.position, node.delay );
            }
        }
        // The step happens on every call, including the call that reports done.
        position.stepLinear();
        return done;
    }

    // Handle node-specific actions when arriving at a path node
    void runNode( MoveState node ) {
        switch( node.action ) {
            case 1:
                System.out.println( "mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_CALL_FOR_PASS" );
                // Only a player not already receiving sends the ball. Clearing players 0–9, this
                // one included, leaves none of them receiving while the ball travels to the node.
                if( !receiving ) {
                    for( int i = 0; i < 10; i++ ) {
                        field.miniPlayers[i].receiving = false;
                    }
                    field.ball.moveTo( node.position, node.delay );
                }
                break;
            case 2:
                System.out.println( "mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_RECEIVE_BALL" );
                receiving = true;
                field.ball = position.copy();
                break;
            case 3:
                System.out.println( "mini: " + miniIndex + " node: " + nodeIndex + " NODE_ACTION_START_WITH_BALL" );
                break;
        }
    }

    // Spread 40 ticks over the path's nodes in proportion to each node's distance from the start point
    void computeWeights( boolean useFirst ) {
        // With nodeIndex at -1, the next advance takes node 0.
        nodeIndex = -1;
        finished = false;
        int pathLen = nodeLists[field.currentPath].size();
        int totalDist = 0;
        int curX;
        int curY;

        if( useFirst ) {
            MoveState first = (MoveState) nodeLists[field.currentPath].firstElement();
            // With useFirst, node 0 sits at the start point, so its distance and delay come out 0.
            curX = position.x = first.position.x;
            curY = position.y = first.position.y;
        } else {
            curX = position.x;
            curY = position.y;
        }

        for( int i = 0; i < pathLen; i++ ) {
            MoveState node = (MoveState) nodeLists[field.currentPath].elementAt( i );
            int dx = GameCanvas2.fromFixed( curX - node.position.x );
            int dy = GameCanvas2.fromFixed( curY - node.position.y );
            int segDist = GameCanvas2.sqrtFixed( dx * dx + dy * dy );
            node.distance = segDist;
            totalDist += segDist;
        }

        for( int i = 0; i < pathLen; i++ ) {
            MoveState node = (MoveState) nodeLists[field.currentPath].elementAt( i );
            if( totalDist > 0 ) {
                // Integer division truncates, so the delays can sum to less than 40. For example,
                // distances 10, 20 and 30 give delays 6, 13 and 20, totalling 39.
                node.delay = 40 * node.distance / totalDist;
            } else {
                // Every node coincides with the start, so each move gets zero ticks instead of a
                // division by zero.
                node.delay = 0;
            }
        }
    }
}
