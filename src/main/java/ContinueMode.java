/**
 * Mode 4 restores a saved game or starts a new one, and keeps SaveStore in step with the board.
 */
public final class ContinueMode extends GameMode
{
    private int limit;
    private int bestValue;
    private int startValue;

    public ContinueMode(Board host)
    {
        super(host);
        limit = -1;
        bestValue = 0;
        startValue = 0;
    }

    public final void setActive(boolean active)
    {
        super.setActive(active);
        if (active)
        {
            // A fresh start begins at 0; otherwise the stored current value is the baseline for
            // saveProgress.
            if (GameCanvas.freshStart)
            {
                startValue = 0;
            }
            else
            {
                startValue = SaveStore.getCurrent();
            }
            host.reset();
            host.clearBoard();
            host.setRecord(SaveStore.getRecord());
            host.onShow();
            host.setCurrentValue(startValue);
            // The new game is written out at once, so a later restore finds a complete record.
            storeState();
        }
        else
        {
            ContinueMode self = this;
            host.setBoard(SaveStore.getBoard());
            self.host.setLevel(SaveStore.getLevel());
            self.host.setLines(SaveStore.getLines());
            self.host.setRecord(SaveStore.getRecord());
            self.host.setRows(SaveStore.getRows());
            self.host.setMoves(SaveStore.getMoves());
            self.host.setCurrentValue(SaveStore.getCurrent());
            self.startValue = SaveStore.getStart();
            self.host.setScore(SaveStore.getScore());
            self.host.setDepth(SaveStore.getDepth());
            self.host.getGrid().setValue((byte) SaveStore.getGridValue());
            self.host.setPair(SaveStore.getPairFirst(), SaveStore.getPairSecond());
            self.host.setMark((byte) SaveStore.getMark());
            self.host.setFlag((byte) SaveStore.getFlag());
            self.host.setRange(SaveStore.getRangeStart(), SaveStore.getRangeEnd());
            self.host.getNextGrid().setValue((byte) SaveStore.getNextGridValue());
            self.host.setLevelFlag(SaveStore.getLevelFlag());
            int valueA = self.host.getPairFirst();
            int valueB = self.host.getPairSecond();
            Grid grid = self.host.getGrid();
            int direction;
            // Moves the grid one step per unit of the saved direction, stopping early if a step
            // reaches an empty grid.
            int abs = Math.abs(direction = self.host.getDirection());
            // step the grid to the saved direction
            for (int i = 0; i < abs; i++)
            {
                if (!grid.isEmpty())
                {
                    grid = direction > 0 ? grid.right() : grid.left();
                }
            }
            self.host.setGrid(grid);
            // The pair is set again after setGrid, in case setGrid changes it.
            self.host.setPair(valueA, valueB);
            Grid.instance().load(SaveStore.getGridFlag(), SaveStore.getGridTotal());
            Grid.instance().clear();
            PieceQueue.warmUp();
        }
        Board board = host;
        int level = Board.getLevelOf(host.getCurrentValue());
        host.setBonus(level);
        host.onShow();
        host.setMode(modeId);
        limit = -1;
    }

    public final void update()
    {
        if (host.isFinished())
        {
            paused = true;
            finished = false;
            captureValues();
            SaveStore.setBoard(host.getBoard());
            int current = host.getCurrentValue();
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
        // The limit is level plus lines, and a new record also stores the board that reached it.
        int i = host.getLevel() + host.getLines();
        bestValue = host.getTimerValue();
        host.getLevel();
        limit = i;
        if (record < i)
        {
            host.setRecord(i);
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

    public final void saveProgress(boolean z)
    {
        captureValues();
        int[][] tables = host.getTables();
        int cur;
        // A value is recorded only when it rose during this session.
        if ((cur = host.getCurrentValue()) > startValue)
        {
            tables[0][2] = cur;
        }
        tables[0][0] = host.getLevel();
        if (tables[0][0] > tables[1][0])
        {
            tables[1][0] = tables[0][0];
        }
        if (host.hasExtra())
        {
            tables[0][1] = host.getTimerValue();
            if (tables[0][1] > tables[1][1])
            {
                tables[1][1] = tables[0][1];
            }
        }
        // Sixteen entries of row 0 are folded into row 1 as running maxima; both rows must hold at
        // least 16 entries.
        for (int i = 0; i < 16; i++)
        {
            if (tables[0][i] > tables[1][i])
            {
                tables[1][i] = tables[0][i];
            }
        }
        if (host.isFinished())
        {
            host.clearBoard();
        }
        host.setEnded(z);
        if (z)
        {
            host.clearBoard();
        }
    }

    public final void storeState()
    {
        SaveStore.setLevel(host.getLevel());
        SaveStore.setLines(host.getLines());
        // A negative limit means it has not been captured since the mode was activated.
        if (limit >= 0)
        {
            SaveStore.setLimit(limit);
        }
        SaveStore.setBoard(host.getBoard());
        SaveStore.setMoves(host.getMoves());
        SaveStore.setCurrent(host.getCurrentValue());
        SaveStore.setStart(startValue);
        SaveStore.setRows(host.getRows());
        SaveStore.setDepth(host.getDepth());
        SaveStore.setGridValue(host.getGrid().getValue());
        SaveStore.setPairFirst(host.getPairFirst());
        SaveStore.setPairSecond(host.getPairSecond());
        // The direction is stored in the mark slot, and setActive reads the mark back as the mark.
        SaveStore.setMark(host.getDirection());
        SaveStore.setFlag(host.getFlag());
        SaveStore.setRangeStart(host.getRangeStart());
        SaveStore.setRangeEnd(host.getRangeEnd());
        SaveStore.setNextGridValue(host.getNextGrid().getValue());
        SaveStore.setLevelFlag(host.getLevelFlag());
        SaveStore.setGridFlag(Grid.instance().isEmpty());
        // Grid state is cleared and the queue refilled before the total is read, so the saved
        // total is taken after the refill.
        Grid.instance().clear();
        PieceQueue.warmUp();
        SaveStore.setGridTotal(Grid.instance().total());
    }
}
