/*
 * Drives a piece that falls one row per update, or drops at once, until it can no longer move
 * down, then clears the row it landed on. Locking plays sound 13 and the lock frame, then moves to
 * phase 3. Phase 3 waits for that animation and starts a row animation, phase 4 waits for it to
 * end and calls removeRow on the cursor row, and phase 6 sets the board to state 1 and exits.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stage piece that drops down the board and, once locked, clears its
 * whole row.
 */
public final class StageTwo extends GameLevel {

    public final void enter() {
        super.enter();
        // The sprite here is sprite 9, and unlike in StageOne it loops while the piece falls.
        done = true;
        createSprite(9, cursorX, cursorY, 100);
        repeat = true;
        mode = 2;
        phase = 1;
    }

    public final void exit() {
        super.exit();
    }

    public final void paint(Graphics g) {
        if (isPlaying()) {
            sprite.paint(g);
            // As in StageOne, the ghost is shown only while falling and only when its row differs
            // from the piece's row.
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
                        onFinish();
                        if (GameCanvas.hasInput()) {
                            computeGhost();
                        }
                        break;
                    case 3:
                        if (isAnimDone()) {
                            // The clear animation is anchored at a fixed x of 60 on the piece's
                            // row rather than at the piece's column.
                            setSpriteFrame(11, 60, cursorY, false);
                            finishAnimation();
                            phase = 4;
                        }
                        break;
                    case 4:
                        if (isAnimDone()) {
                            // The row is removed only after both the lock and clear animations
                            // have finished, each taking a full phase.
                            board.removeRow(cursorY);
                            phase = 6;
                        }
                        break;
                    case 6:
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
        // One row lower is cursorY minus one; when tryPlace rejects it, the piece locks where it
        // is.
        int destRow = cursorY - 1;
        int destCol = cursorX;
        if (!tryPlace(destCol, destRow)) {
            lockPiece();
        }
    }

    //--- collision check
    final boolean canPlaceAt(int destCol, int destRow) {
        // No floor check for negative rows, unlike StageOne.
        return board.getCell(destCol, destRow) == 0;
    }

    final void onStart() {
        if (phase != 1) {
            return;
        }
        GameCanvas.playSound(23);
        // tryPlace is repeated until it fails, then the piece locks at the last row it reached.
        while (tryPlace(cursorX, cursorY - 1)) {
        }
        lockPiece();
    }

    private void lockPiece() {
        GameCanvas.playSound(13);
        // Sound 13 plays first, then frame 16 with the flag false, where StageOne passes true.
        setSpriteFrame(16, cursorX, cursorY, false);
        finishAnimation();
        dropDelay = 50;
        phase = 3;
    }
}
