/*
 * Runs a sweeping sprite along the cursor row that pushes the current falling piece once. After
 * enter, the first update creates a looping sprite, and later updates advance the cursor one
 * column at a time. On each of those updates tryPush looks for a block of the piece next to the
 * cursor. The first contact shifts that block one step, rebuilds the piece from it and accepts it
 * only if the result stays inside the 10 columns. A push, or reaching column 10 with no contact,
 * ends the sweep, and the level exits one update after mode 3 is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage piece that sweeps along its row and pushes the falling block one
 * step as soon as it touches it.
 */
public final class StageThree extends GameLevel {

    /**
     * The sprite is not created here; the first update in mode 1 creates it.
     */
    public final void enter() {
        super.enter();
        mode = 1;
    }

    public final void exit() {
        super.exit();
    }

    public final void paint(Graphics g) {
        if (hasSprite()) {
            sprite.paint(g);
        }
    }

    public final void update() {
        switch (mode) {
            case 1:
                // Sprite 3 is created once and looped, then mode 2 starts at phase 0, which only
                // moves to phase 1 on the next update.
                createSprite(3, cursorX, cursorY, 100);
                repeat = true;
                mode = 2;
                break;
            case 2:
                switch (phase) {
                    case 0:
                        phase = 1;
                        break;
                    case 1:
                        // If no push happens, the cursor walks right up to column 10. Once tryPush
                        // also fails there, phase 6 ends the sweep without a push.
                        if (tryPush(cursorX, cursorY)) {
                            phase = 5;
                        } else if (cursorX < 10) {
                            cursorX++;
                        } else {
                            phase = 6;
                        }
                        break;
                    case 5:
                        // A successful push takes one extra update for the sound before phase 6.
                        GameCanvas.playSound(6);
                        phase = 6;
                        break;
                    case 6:
                        phase = 7;
                        mode = 3;
                        break;
                }
                break;
            case 3:
                // Mode 3 exits on the update after phase 6 set it.
                super.exit();
                break;
        }
    }

    //--- handled by tryMove
    final void onFinish() {
    }

    public final void tryMove() {
        if (phase != 1) {
            return;
        }
        // Lets a move outside the regular sweep trigger the push at once; phase 5 then plays the
        // sound on the next update.
        if (tryPush(cursorX, cursorY)) {
            phase = 5;
        }
    }

    private boolean tryPush(int destCol, int destRow) {
        Grid grid = board.getCurrentPiece();
        int originX = board.getPieceX();
        int originY = board.getPieceY();
        // Only the first direction whose neighbouring cell holds a block of the current piece is
        // used, since both outcomes below return from inside the loop.
        for (int dir = 0; dir < Directions.steps.length; dir++) {
            int block = grid.indexOf(originX, originY,
                    destCol + Directions.steps[dir][0],
                    destRow + Directions.steps[dir][1]);
            if (block == -1) {
                continue;
            }
            int[][] blocks = grid.getBlocks();
            int baseX = blocks[block][0];
            int baseY = blocks[block][1];
            // The touched block is shifted one step: dir 0 to x+1, 3 to x-1, 1 to y-1 and 2 to
            // y+1. Example: block (1,0) found through dir 0 gives base (2,0).
            if (dir == 0) {
                baseX++;
            } else if (dir == 3) {
                baseX--;
            } else if (dir == 1) {
                baseY--;
            } else if (dir == 2) {
                baseY++;
            }
            // For the I piece (type 3) the push is nudged back inside the piece bounds:
            // horizontally in even orientations, vertically in odd ones.
            if (grid.getType() == 3) {
                boolean swayHoriz = board.getOrientation() % 2 == 0;
                if (swayHoriz) {
                    // Example: in an even orientation with left edge 0, a base x of -1 becomes x
                    // 0, and y also goes up by one.
                    if (baseX < grid.getLeft()) {
                        baseX++;
                        baseY++;
                    } else if (baseX > grid.getRight()) {
                        baseX--;
                        baseY++;
                    }
                } else if (baseY < grid.getTop()) {
                    baseX++;
                    baseY++;
                } else if (baseY > grid.getBottom()) {
                    baseX++;
                    baseY--;
                }
            }
            Grid merged = Grid.of(grid, baseX, baseY);
            // The rebuilt piece is accepted only if its right edge, added to the piece origin,
            // stays below column 10. Example: origin x 8 with right edge 2 reaches 10, so the push
            // is rejected and no other direction is tried.
            if (originX + merged.getRight() < 10) {
                // On success the piece is replaced, disableRotation is passed false, the drop
                // delay is reset to 50 and the sprite is reset.
                board.setCurrentPiece(merged);
                board.disableRotation(false);
                dropDelay = 50;
                resetSprite(-1);
                return true;
            }
            return false;
        }
        return false;
    }
}
