/**
 * Runs the resumable game mode on a Board and moves its play state to and from SaveStore.
 * setActive(true) starts a run at level 0 or at the stored current level and saves that state at
 * once. setActive(false) rebuilds the board, piece, rotation, hold, ghost and queue from the
 * store. update waits for game over, then updates the record, best level and stats tables through
 * captureValues and saveProgress. storeState writes nearly every value the restore branch reads
 * back; the record is written by captureValues instead, so the two methods must change together.
 */
public final class ContinueMode extends GameMode
{
    /**
     * Level plus lines progress at the last captureValues. -1 means none has been taken since
     * construction or since setActive ended, and storeState then leaves the stored limit alone.
     */
    private int limit;
    /**
     * Elapsed time, cut to int, at the last captureValues.
     */
    private int bestValue;
    /**
     * Level this run began at; saveProgress sets tables[0][2] only once the level has risen above
     * it.
     */
    private int startLevel;

    public ContinueMode(Board host)
    {
        super(host);
        limit = -1;
        bestValue = 0;
        startLevel = 0;
    }

    public final void setActive(boolean active)
    {
        super.setActive(active);
        if (active)
        {
            // A fresh start begins at 0; otherwise the stored current level is the baseline for
            // saveProgress.
            if (GameCanvas.freshStart)
            {
                startLevel = 0;
            }
            else
            {
                startLevel = SaveStore.getCurrentLevel();
            }
            host.reset(true);
            host.clearBoard();
            host.setRecord(SaveStore.getRecord());
            host.enableHold();
            host.setLevel(startLevel);
            storeState();
        }
        else
        {
            host.copyBoard(SaveStore.getBoardBytes());
            host.setLevel(SaveStore.getLevel());
            host.setLinesProgress(SaveStore.getLines());
            host.setRecord(SaveStore.getRecord());
            host.setPiecePosition(host.getPieceX(), SaveStore.getPieceRow());
            host.setPieceCount(SaveStore.getCounter());
            // This second setLevel overrides the one above, so the stored current level decides
            // the restored level.
            host.setLevel(SaveStore.getCurrentLevel());
            startLevel = SaveStore.getStartLevel();
            host.setBaseScore(SaveStore.getScore());
            host.setSpinState(SaveStore.getSpinState());
            host.getCurrentPiece().setType((byte) SaveStore.getPieceType());
            host.setPiecePosition(SaveStore.getPieceX(), SaveStore.getPieceY());
            host.setRotationCount(SaveStore.getRotationCount());
            host.setOrientation(SaveStore.getOrientation());
            host.setGhostPosition(SaveStore.getGhostX(), SaveStore.getGhostY());
            host.getHeldPiece().setType((byte) SaveStore.getHeldType());
            host.setHoldAvailable(SaveStore.isHoldAvailable());
            // The piece grid is turned abs(rotationCount) times, right for a positive count and
            // left for a negative one; e.g. -2 gives two left turns. An empty grid is left as it
            // is.
            int pieceX = host.getPieceX();
            int pieceY = host.getPieceY();
            Grid grid = host.getCurrentPiece();
            int direction = host.getRotationCount();
            for (int i = 0; i < Math.abs(direction); i++)
            {
                if (!grid.isEmpty())
                {
                    grid = direction > 0 ? grid.rotateRight() : grid.rotateLeft();
                }
            }
            host.setCurrentPiece(grid);
            // The position is set again after setCurrentPiece, in case setCurrentPiece changes it.
            host.setPiecePosition(pieceX, pieceY);
            Grid.instance().load(SaveStore.getPieceQueue(), SaveStore.getQueueIndex());
            PieceQueue.warmUp();
        }
        // Runs after both branches, so the next-level threshold follows whichever level was just
        // set.
        host.setNextLevelAt(Board.rowStartIndex(host.getLevel()));
        host.enableHold();
        host.start(modeId);
        limit = -1;
    }

    /**
     * Each call made while the host reports game over pauses the mode, saves the board, raises the
     * best level and calls saveProgress(true), which captures values once more.
     */
    public final void update()
    {
        if (host.isOver())
        {
            paused = true;
            finished = false;
            captureValues();
            SaveStore.setBoardBytes(host.getBoard());
            int current = host.getLevel();
            if (current > host.getBest())
            {
                host.setBest(current);
            }
            saveProgress(true);
        }
    }

    public final void flush()
    {
        super.flush();
    }

    private void captureValues()
    {
        int record = host.getRecord();
        // e.g. level 3 with 7 lines gives progress 10; a record of 8 is then replaced by 10 on the
        // host and in SaveStore, together with a copy of the board. Equal progress keeps the old
        // record.
        int progress = host.getLevel() + host.getLinesProgress();
        bestValue = (int) host.getElapsedTime();
        limit = progress;
        if (record < progress)
        {
            host.setRecord(progress);
            host.setRecordBoard(host.getBoard());
            SaveStore.setRecord(host.getRecord());
            SaveStore.setRecordBoard(host.getRecordBoard());
        }
    }

    public final int getLimit()
    {
        return limit;
    }

    public final int getBestValue()
    {
        return bestValue;
    }

    /**
     * Row 0 of the stats tables takes this run's values and row 1 keeps the maximum. The loop
     * raises each of the first 16 row-1 entries to its row-0 value, so both rows need at least 16
     * entries.
     */
    public final void saveProgress(boolean ended)
    {
        captureValues();
        int[][] tables = host.getStats();
        int level = host.getLevel();
        if (level > startLevel)
        {
            tables[0][2] = level;
        }
        tables[0][0] = host.getLevel();
        if (tables[0][0] > tables[1][0])
        {
            tables[1][0] = tables[0][0];
        }
        // Elapsed time is written only in advanced mode; otherwise tables[0][1] keeps its earlier
        // value.
        if (host.isAdvanced())
        {
            tables[0][1] = (int) host.getElapsedTime();
            if (tables[0][1] > tables[1][1])
            {
                tables[1][1] = tables[0][1];
            }
        }
        for (int i = 0; i < 16; i++)
        {
            if (tables[0][i] > tables[1][i])
            {
                tables[1][i] = tables[0][i];
            }
        }
        if (host.isOver())
        {
            host.clearBoard();
        }
        host.setEnded(ended);
        if (ended)
        {
            host.clearBoard();
        }
    }

    public final void storeState()
    {
        SaveStore.setLevel(host.getLevel());
        SaveStore.setLines(host.getLinesProgress());
        if (limit >= 0)
        {
            SaveStore.setLimit(limit);
        }
        SaveStore.setBoardBytes(host.getBoard());
        SaveStore.setCounter(host.getPieceCount());
        SaveStore.setCurrentLevel(host.getLevel());
        SaveStore.setStartLevel(startLevel);
        SaveStore.setPieceRow(host.getPieceY());
        SaveStore.setSpinState(host.getSpinState());
        SaveStore.setPieceType(host.getCurrentPiece().getType());
        SaveStore.setPieceX(host.getPieceX());
        SaveStore.setPieceY(host.getPieceY());
        // setActive turns the restored piece by this rotation count again.
        SaveStore.setRotationCount(host.getRotationCount());
        SaveStore.setOrientation(host.getOrientation());
        SaveStore.setGhostX(host.getGhostX());
        SaveStore.setGhostY(host.getGhostY());
        SaveStore.setHeldType(host.getHeldPiece().getType());
        SaveStore.setHoldAvailable(host.isHoldAvailable());
        SaveStore.setScore(host.getBaseScore());
        SaveStore.setPieceQueue(Grid.instance().toBytes());
        PieceQueue.warmUp();
        SaveStore.setQueueIndex(Grid.instance().getQueueIndex());
    }
}
