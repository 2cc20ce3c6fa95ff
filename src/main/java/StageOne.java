/*
 * Drives a piece that falls one row per update until it can no longer move down, or drops at once
 * on request. Locking plays a lock animation and moves to phase 3. Once loopCount is positive, it
 * plays a second animation and empties every in-board neighbour of the landing cell listed in
 * Directions.neighbors. After that animation ends, the board is switched to state 1 and the level
 * exits. mode and phase together form the state machine that update steps through.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage piece that drops down the board and, once locked, clears the
 * cells around its landing spot.
 */
public final class StageOne extends GameLevel {

    /**
     * Starts straight in the falling phase (mode 2, phase 1) with sprite 7 at the cursor; the
     * sprite is created before mode and phase are set.
     */
    public final void enter() {
        super.enter();
        done = true;
        createSprite(7, cursorX, cursorY, 100);
        mode = 2;
        phase = 1;
    }

    public final void exit() {
        super.exit();
    }

    public final void paint(Graphics g) {
        if (isPlaying()) {
            sprite.paint(g);
            // The ghost is drawn only while falling, and only when the projected landing row
            // differs from the current row.
            if (phase == 1 && ghostY != cursorY) {
                paintGhost(g);
            }
        }
    }

    public final void update() {
        switch (mode) {
            case 2:
                switch (phase) {
                    case 1:
                        // Phase 1 moves the fall on each update; the ghost projection is refreshed
                        // only on updates where GameCanvas reports input.
                        onFinish();
                        if (GameCanvas.hasInput()) {
                            computeGhost();
                        }
                        break;
                    case 3:
                        // Clearing waits until loopCount is positive; otherwise the level stays in
                        // phase 3.
                        if (loopCount > 0) {
                            setSpriteFrame(8, cursorX,
                                    cursorY, false);
                            finishAnimation();
                            phase = 4;
                            int x = cursorX;
                            int y = cursorY;
                            byte[] cells = board.getBoard();
                            // Each offset in Directions.neighbors is applied to the landing cell,
                            // and offsets outside the 10-column, 20-row board are skipped. For
                            // example, a piece at x 0 ignores every offset with a negative x.
                            for (int i = 0; i < Directions.neighbors.length; i++) {
                                int nx = x + Directions.neighbors[i][0];
                                int ny = y + Directions.neighbors[i][1];
                                if (nx >= 0 && nx < 10
                                        && ny >= 0 && ny < 20) {
                                    int idx = ny * 10 + nx;
                                    byte content = cells[idx];
                                    if (content != 0) {
                                        // Cell value 44 is also reported to the current mode, cast
                                        // to MineLevel, before the cell is cleared, so that mode's
                                        // own record of the cell is updated too.
                                        if (content == 44) {
                                            ((MineLevel) GameMode.getCurrent())
                                                    .removeMine(idx);
                                        }
                                        cells[idx] = 0;
                                        GameCanvas.dirty = true;
                                    }
                                }
                            }
                            GameCanvas.playSound(16);
                        }
                        break;
                    case 4:
                        if (isAnimDone()) {
                            phase = 6;
                        }
                        break;
                    case 6:
                        // The board is set to state 1 before the level exits, and mode 3 with
                        // phase 7 marks the piece as finished.
                        board.changeState(1);
                        phase = 7;
                        mode = 3;
                        super.exit();
                        break;
                }
                break;
        }
    }

    //--- descent for this mode
    final void onFinish() {
        if (phase != 1) {
            return;
        }
        final int destCol = cursorX;
        // Row 0 is the floor and negative rows lie below it, so one row lower is cursorY minus
        // one.
        int destRow = cursorY - 1;
        if (!tryPlace(destCol, destRow)) {
            lockPiece();
        }
    }

    //--- collision check
    final boolean canPlaceAt(int destCol, int destRow) {
        if (destRow < 0) {
            // Below the floor nothing fits, so a piece on the bottom row counts as landed.
            return false;
        }
        return board.getCell(destCol, destRow) == 0;
    }

    //--- instant drop
    final void onStart() {
        if (phase != 1) {
            return;
        }
        GameCanvas.playSound(23);
        // tryPlace is repeated until it fails, and the piece then locks at the last row it
        // reached.
        while (tryPlace(cursorX, cursorY - 1)) {
        }
        lockPiece();
    }

    /**
     * Plays the lock animation and switches to the locked phase.
     */
    private void lockPiece() {
        // Frame 16 is played with the flag set to true, unlike the lock in StageTwo; dropDelay 50
        // and phase 3 hand control to the clearing step in update.
        setSpriteFrame(16, cursorX, cursorY, true);
        finishAnimation();
        dropDelay = 50;
        phase = 3;
    }

    public final void tryMove() {
        if (phase != 1) {
            return;
        }
        // Only the cell below is checked, and the piece is not moved here; it locks when that cell
        // is occupied or below the floor.
        if (!canPlaceAt(cursorX, cursorY - 1)) {
            lockPiece();
        }
    }
}
