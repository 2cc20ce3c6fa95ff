/*
 * Plays a short sequence in which four pieces drop into columns and each one becomes a board cell.
 * update drives it by mode. Mode 1 places the pieces by one randomly chosen column pattern. Mode 2
 * steps each piece through its own state chain of wait, fall, land, animate and write. Once all
 * four reach state 5, the board switches to state 12 and the level exits. paint draws only mode-2
 * pieces in states 1 to 4.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayState extends GameLevel {

    private Piece[] pieces;

    /**
     * Five column patterns, one per inner array. Each gives four distinct columns in 0..9, one for
     * each piece.
     */
    private static int[][] shapes;

    public PlayState() {
        this.pieces = new Piece[4];
    }

    public final void enter() {
        super.enter();
        this.mode = 1;
    }

    public final void exit() {
        super.exit();
    }

    public final void paint(Graphics g) {
        if (this.mode == 2) {
            for (int i = 0; i < this.pieces.length; i++) {
                Piece piece = this.pieces[i];
                if (piece.state != 0 && piece.state != 5) {
                    piece.sprite.paint(g);
                }
            }
        }
    }

    final void onFinish() {}

    final void tick() {}

    public final void update() {
        switch (this.mode) {
            case 1: {
                int shapeIdx = ByteUtil.randomRange(0, shapes.length);
                for (int i = 0; i < this.pieces.length; i++) {
                    int col = shapes[shapeIdx][i];
                    // Each piece starts at row 19 minus a random offset, which staggers the drop.
                    int row = 19 - ByteUtil.randomRange(0, 2);
                    this.pieces[i] = new Piece(this.board, col, row);
                    this.pieces[i].state = 0;
                }
                this.mode = 2;
                return;
            }
            case 2: {
                int phaseCount = 0;
                for (int i = 0; i < this.pieces.length; ++i) {
                    Piece piece = this.pieces[i];
                    switch (piece.state) {
                        // State 0 only waits one tick, so no piece moves on the update that
                        // created it.
                        case 0:
                            piece.state = 1;
                            break;
                        case 1: {
                            int col = piece.column;
                            // A piece falls one row per update until it reaches row 0 or the cell
                            // below is not empty, then it lands.
                            int rowDown = piece.row - 1;
                            boolean canMove = rowDown < 0 ? false : piece.board.getCell(col, rowDown) == 0;
                            if (canMove) {
                                piece.row--;
                                break;
                            }
                            piece.state = 2;
                            break;
                        }
                        case 2:
                            // On landing, sound 6 plays and the sprite switches to animation 16,
                            // which also clears its loop count.
                            GameCanvas.playSound(6);
                            piece.reset(16, piece.column, piece.row);
                            piece.state = 3;
                            break;
                        case 3:
                            // loopCount counts completed animation loops, so this waits for one
                            // full pass.
                            if (piece.loopCount > 0) {
                                piece.state = 4;
                            }
                            break;
                        case 4:
                            // The landed cell takes a neighbouring colour, or 2 when
                            // getAdjacentColor reports -1. Setting phase to -1 then stops sprite
                            // updates.
                            byte adjacent = piece.board.getAdjacentColor(piece.column, piece.row);
                            piece.board.setCellAt(piece.column, piece.row, adjacent != -1 ? adjacent : (byte) 2);
                            piece.state = 5;
                            piece.phase = -1;
                            break;
                        default:
                            break;
                    }
                    if (piece.phase != -1) {
                        // Screen position uses 14-pixel cells from origin (50, 27), with row 19 at
                        // the top. Column 2, row 19 maps to (78, 27), and row 0 maps to y = 293.
                        int px = 50 + piece.column * 14;
                        int py = 27 + (19 - piece.row) * 14;
                        piece.sprite.setPosition(px, py);
                        if (piece.sprite.isLastFrame()) {
                            piece.sprite.setFrame(0);
                            piece.loopCount++;
                        }
                        piece.sprite.advance();
                    }
                    if (this.pieces[i].state == 5) {
                        ++phaseCount;
                    }
                }
                // The exit happens only after every piece has written its cell. Mode 3 then stops
                // further update work.
                if (phaseCount == this.pieces.length) {
                    this.board.changeState(12);
                    this.mode = 3;
                    super.exit();
                }
                break;
            }
            default:
                break;
        }
    }

    static {
        PlayState.shapes = new int[][]{{0, 2, 5, 8}, {1, 3, 6, 9}, {0, 3, 5, 8}, {2, 4, 6, 9}, {2, 5, 6, 8}};
    }
}
