/**
 * Holds one falling piece: its board, grid column and row, a state number and an animation built
 * from GameCanvas.images[27].
 */
public final class Piece {

    public Piece() {
    }

    /**
     * Switches the sprite to animation id and restarts it at frame 0 with speed 100. Records id as
     * the phase and clears the loop count.
     */
    final void reset(int id, int col, int row) {
        this.sprite.setColumn(id);
        this.sprite.setPosition(col, row);
        this.sprite.setFrame(0);
        this.sprite.setSpeed(100);
        this.phase = id;
        this.loopCount = 0;
    }

    public Piece(Board board, int col, int row) {
        this.state = 0;
        this.sprite = null;
        this.phase = -1;
        this.loopCount = 0;
        this.board = board;
        this.column = col;
        this.row = row;
        this.sprite = new Animation(GameCanvas.images[27], this.column, this.row);
        reset(0, this.column, this.row);
    }

    int state;
    Board board;
    int column;
    int row;
    Animation sprite;
    int phase;
    int loopCount;
}
