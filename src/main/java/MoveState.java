class MoveState {
    MovingPoint position;
    int animFrame;
    int moveSpeed;
    int delay;
    final SimulationScene owner;

    MoveState(SimulationScene owner, MovingPoint position, int animFrame) {
        this.owner = owner;
        this.position = position;
        this.animFrame = animFrame;
    }
}
