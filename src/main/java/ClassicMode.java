/*
 * Runs a survival mode on the host's board. Each update reads the host's score. Once the score
 * reaches the timer value, the mode finishes and sets a star rating from how many garbage rows
 * arrived. When the host's idle count reaches 4, the count is reset, all rows shift up one, and a
 * random row with holes enters at row 0. Play stops unfinished if the host reports game over or
 * the top row is already filled when garbage is due.
 */
import java.util.Random;

public final class ClassicMode extends GameMode {

    private int points;
    private int garbageRows;

    public final void onShow() {
        super.setActive(true);
        this.garbageRows = 0;
        super.host.copyBoard(super.payload);
        super.host.start(super.modeId);
        super.host.enableHold();
    }

    public final void update() {
        this.points = super.host.getBaseScore();
        if (this.points >= super.timer) {
            super.stars = this.getRating();
            super.paused = true;
            super.finished = true;
            return;
        }
        if (super.host.isOver()) {
            super.paused = true;
            super.finished = false;
        } else if (super.host.getIdle() >= 4) {
            super.host.resetIdle();
            if (super.host.isRowFilled(39)) {
                super.paused = true;
                super.finished = false;
                return;
            } else {
                // Move every row up by one, leaving row 0 free for garbage.
                final byte[] board = super.host.getBoard();
                // 390 is the start of row 39 in 10-byte rows. Copying from the top down moves row
                // 38 into 39, then 37 into 38, so no row is overwritten before it has been copied.
                int n = 390;
                for (int row = 39; row > 0; row--) {
                    System.arraycopy(board, n - 10, board, n, 10);
                    n -= 10;
                }
            }
            ++this.garbageRows;
            final Random random = new Random();
            final byte[] board = super.host.getBoard();
            for (int i = 0; i < 10; ++i) {
                board[i] = (byte) (1 + Math.abs(random.nextInt()) % 7);
            }
            for (int holes = 1 + Math.abs(random.nextInt()) % 5, j = 0; j < holes; ++j) {
                board[Math.abs(random.nextInt()) % 10] = 0;
            }
            GameCanvas.garbageAdded = true;
        }
    }

    public final boolean isWarning() {
        return super.host.getIdle() == 3;
    }

    /**
     * Fewer rows than counts[0] gives 3 stars and fewer than counts[1] gives 2; any other count
     * gives 1. With counts {5, 10}, seven rows give 2.
     */
    public final int getRating() {
        if (this.garbageRows < this.counts[0]) {
            return 3;
        }
        if (this.garbageRows < this.counts[1]) {
            return 2;
        }
        return 1;
    }

    public final int getGarbageRows() {
        return this.garbageRows;
    }

    public final int getTimer() {
        return super.timer;
    }

    public final int getLevel() {
        return this.points;
    }

    public ClassicMode(final Board board) {
        super(board);
        this.points = 0;
        this.onReset();
    }
}
