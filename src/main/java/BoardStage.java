import javax.microedition.lcdui.Graphics;

/**
 * Stage that tracks pieces of one kind (cell value 33) on the board: each
 * piece moves to the last free cell of its column, and a piece that nothing
 * blocks leaves the board with a burst animation drawn from the tileset.
 */
public final class BoardStage extends GameMode {

	private boolean[] flags;
	
    /**
     * Tracks exactly three pieces; -1 marks a removed one.
     */
    private int[] pieceIndices;
    private int remaining;
    private int moveLimit;
    private int points;
    private Animation[] effects = new Animation[3];
    private int effectCount = 0;

    public BoardStage(Board board) {
        super(board);
        onReset();
    }

    /**
     * Initializes the piece-tracking state.
     */
    protected final void onReset() {
        super.onReset();
        pieceIndices = new int[3];
        flags = new boolean[10];
    }

    /**
     * Activates the stage and registers every piece present in the board.
     */
    public final void onShow() {
        super.setActive(true);
        remaining = 3;
        // The inherited score is used as the move limit, read once per show.
        moveLimit = score;
        host.copyBoard(payload);
        int idx = 0;
        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == 33) {
                // More than three cells of value 33 overflow the index array.
                pieceIndices[idx++] = i;
            }
        }
        clearFlags();
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        // Loads payload first so piece cells exist, then the mode id.
        host.start(modeId);
    }

    public final void clearFlags() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
    }

    public final boolean[] getFlags() {
        return flags;
    }

    /**
     * Moves a tracked piece from fromIndex to toIndex, if it was tracked.
     */
    public final void movePiece(int fromIndex, int toIndex) {
        for (int i = 0; i < pieceIndices.length; i++) {
            if (pieceIndices[i] == fromIndex) {
                pieceIndices[i] = toIndex;
                GameCanvas.dirty = true;
                return;
            }
        }
    }

    //--- redraws the tracked pieces when dirty, otherwise the effects
    public final void paint(Graphics g) {
    	
    	// Pieces are redrawn only on dirty frames; effects only on the others.
    	if (GameCanvas.dirty) {
        for (int i = 0; i < pieceIndices.length; i++) {
            if (pieceIndices[i] != -1) {
                int col = pieceIndices[i] % 10;
                int row = pieceIndices[i] / 10;
                // Row 19 is at the top of the screen: y = 27 + (19 - row) * 14.
                GameCanvas.tiles[27].drawFrame(g, 9, 50 + col * 14,
                        27 + (19 - row) * 14, 0);
            }
        }
    	}
    	else
    	{
    	for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].paint(g);
            }
        }
    	} 
    }

    /**
     * Moves each tracked piece to the last free cell of its column, removes
     * it when nothing blocks it, and ends the stage when no pieces remain,
     * the board is full or the move limit is exceeded.
     */
    public final void update() {
        if (paused) {
            return;
        }
        points = host.getBaseScore();
        byte[] cells = host.getBoard();
        for (int i = 0; i < pieceIndices.length; i++) {
            if (pieceIndices[i] == -1) {
                continue;
            }
            int col = pieceIndices[i] % 10;
            int row = pieceIndices[i] / 10;
            int next = row + 1;
            // Scans upward in row index until a filled cell or row 20.
            while (next < 20
                    && cells[next * 10 + col] == 0) {
                next++;
            }
            if (next == 20) {
                // Nothing blocks the piece: remove it from the board
            	GameCanvas.playSound(21);
                cells[pieceIndices[i]] = 0;
                pieceIndices[i] = -1;
                remaining--;
                // effects[effectCount] is read before the bound is checked, so an index of 3
                // raises an exception; effectCount is never reset here.
                while (effects[effectCount] != null
                        && effectCount < effects.length) {
                    effectCount++;
                }
                if (effectCount < effects.length) {
                    effects[effectCount] = new Animation(
                            GameCanvas.tiles[27],
                            50 + col * 14,
                            27 + (19 - row) * 14);
                    Animation fx = effects[effectCount];
                    fx.setColumn(14);
                    fx.setFrame(0);
                    fx.setSpeed(150);
                }
                GameCanvas.dirty = true;
                continue;
            }
            // Step back from the blocking cell to the last free one.
            next--;
            if (next > row) {
                // Piece moves to the last free cell of its column
                cells[pieceIndices[i]] = 0;
                int dst = next * 10 + col;
                pieceIndices[i] = dst;
                cells[dst] = 33;
                GameCanvas.dirty = true;
            }
        }
        if (remaining == 0) {
            paused = true;
            finished = true;
            stars = 1;
            // counts[0] is the higher bar: above it rates 3, above counts[1] 2, otherwise 1.
            if (points > counts[0]) {
                stars = 3;
            } else if (points > counts[1]) {
                stars = 2;
            }
        } else if (host.isOver() || host.getPieceCount() > moveLimit) {
            paused = true;
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                if (effects[i].isLastFrame()) {
                    effects[i] = null;
                } else {
                    effects[i].advance();
                }
            }
        }
    }

    public final int getRating() {
        if (points > counts[0]) {
            return 3;
        }
        if (points > counts[1]) {
            return 2;
        }
        return 1;
    }

    public final int getMovesLeft() {
        // Negative once moves exceed the limit.
        return moveLimit - host.getPieceCount();
    }

    public final int getLevel() {
        return points;
    }
}
