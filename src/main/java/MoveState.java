/**
 * Plain record pairing a moving point and action code with distance and delay counters, tied to
 * its owning scene.
 */
class MoveState {
    MovingPoint position;
    int action;
    int distance;
    int delay;
    final SimulationScene owner;

    MoveState(SimulationScene owner, MovingPoint position, int action) {
        this.owner = owner;
        this.position = position;
        this.action = action;
    }
}
