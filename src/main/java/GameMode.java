/*
 * Base class for the game modes. It holds the Board host, the last mode built, and the score,
 * timer, count and star values parsed from a saved byte record. create maps a type number to a
 * subclass and stores it as the current mode. load fills the fields from the record and builds two
 * slot tables from the nonzero count entries. Subclasses override update, paint, setActive,
 * storeState, saveProgress and the getters whose defaults return fixed values.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameMode
{
    /**
     * Last mode returned by create; null when the type was not recognised.
     */
    private static GameMode current = null;

    int modeId;
    int score;
    int timer;
    int[] counts;
    private int[] rowCounts;
    private int[] rowScores;
    private int[] colCounts;
    private int[] colScores;
    private int[][] tables;
    private int nonZeroCols;
    private int nonZeroRows;
    private int payloadCount;
    byte[] payload;
    Board host;
    int stars;
    boolean paused;
    boolean finished;

    /**
     * Types 0 to 4 map to the subclasses below. Any other type yields null, and that null also
     * becomes the current mode.
     */
    private static GameMode create(Board host, int type)
    {
        GameMode gm = null;
        // Cleared on every call, whatever the type.
        GameCanvas.pendingReset = false;
        if (type == 4)
        {
            gm = new ContinueMode(host);
        }
        else if (type == 0)
        {
            gm = new ClassicMode(host);
        }
        else if (type == 1)
        {
            gm = new TimedLevel(host);
        }
        else if (type == 2)
        {
            gm = new BoardStage(host);
        }
        else if (type == 3)
        {
            gm = new MineLevel(host);
        }
        if (gm != null)
        {
            gm.modeId = type;
        }
        current = gm;
        return gm;
    }

    /**
     * The default mode is type 4, ContinueMode.
     */
    public static GameMode create(Board host)
    {
        return create(host, 4);
    }

    /**
     * Layout: type byte, one unread byte, then little-endian ints for score, timer, 3 counts, and 4
     * each of row counts, row scores, column counts and column scores, then a count byte and
     * count*10 payload bytes.
     */
    public static GameMode load(Board host, byte[] bytes)
    {
        // Offsets: score at 2, timer at 6, counts from 10, row counts from 22, row scores from 38,
        // column counts from 54, column scores from 70, the count byte at 86 and the payload from
        // 87.
        int pos = 0;
        GameMode gm = create(host, bytes[pos++]);
        // byte 1 is not read
        pos++;
        gm.score = ByteUtil.readInt(bytes, pos);
        pos += 4;
        gm.timer = ByteUtil.readInt(bytes, pos);
        pos += 4;
        gm.counts = new int[3];
        for (int idx = 0; idx < gm.counts.length; idx++)
        {
            gm.counts[idx] = ByteUtil.readInt(bytes, pos);
            pos += 4;
        }
        gm.nonZeroRows = 0;
        gm.nonZeroCols = 0;
        gm.rowCounts = new int[4];
        for (int idx = 0; idx < gm.rowCounts.length; idx++)
        {
            gm.rowCounts[idx] = ByteUtil.readInt(bytes, pos);
            pos += 4;
            // Nonzero row counts are tallied so that tables[1] can be sized to hold just those
            // slots; column counts are tallied the same way for tables[0].
            if (gm.rowCounts[idx] != 0)
            {
                gm.nonZeroRows++;
            }
        }
        gm.rowScores = new int[4];
        for (int idx = 0; idx < gm.rowScores.length; idx++)
        {
            gm.rowScores[idx] = ByteUtil.readInt(bytes, pos);
            pos += 4;
        }
        gm.colCounts = new int[4];
        for (int idx = 0; idx < gm.colCounts.length; idx++)
        {
            gm.colCounts[idx] = ByteUtil.readInt(bytes, pos);
            pos += 4;
            if (gm.colCounts[idx] != 0)
            {
                gm.nonZeroCols++;
            }
        }
        int cols = gm.nonZeroCols;
        int rows = gm.nonZeroRows;
        gm.colScores = new int[4];
        for (int idx = 0; idx < gm.colScores.length; idx++)
        {
            gm.colScores[idx] = ByteUtil.readInt(bytes, pos);
            pos += 4;
        }
        // tables[0] lists slot numbers for nonzero column counts and tables[1] lists them for
        // nonzero row counts; e.g. column counts {0, 2, 0, 1} give tables[0] = {5, 7}.
        gm.tables = new int[2][];
        gm.tables[0] = new int[gm.nonZeroCols];
        gm.tables[1] = new int[gm.nonZeroRows];
        int colIdx = 0;
        for (int idx = 0; idx < gm.colCounts.length; idx++)
        {
            if (gm.colCounts[idx] != 0)
            {
                gm.tables[0][colIdx++] = slotIndex(0, idx);
            }
        }
        int rowIdx = 0;
        for (int idx = 0; idx < gm.rowCounts.length; idx++)
        {
            if (gm.rowCounts[idx] != 0)
            {
                gm.tables[1][rowIdx++] = slotIndex(1, idx);
            }
        }
        gm.payloadCount = bytes[pos++];
        // The payload is the count times 10 bytes; e.g. a count of 3 copies 30 bytes, making a
        // 117-byte record.
        gm.payload = new byte[gm.payloadCount * 10];
        System.arraycopy(bytes, pos, gm.payload, 0, gm.payload.length);
        return gm;
    }

    /**
     * Group 0 maps slots 0 to 3 onto 4 to 7, and group 1 maps them onto 0 to 3. Any other group or
     * slot gives -1.
     */
    private static int slotIndex(int group, int slot)
    {
        if (group == 0)
        {
            switch (slot)
            {
                case 0:
                    return 4;
                case 1:
                    return 5;
                case 2:
                    return 6;
                case 3:
                    return 7;
            }
        }
        else if (group == 1)
        {
            switch (slot)
            {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
            }
        }
        return -1;
    }

    public final int[][] getTables()
    {
        return tables;
    }

    protected GameMode(Board host)
    {
        this.host = host;
        stars = 0;
        paused = false;
        finished = false;
    }

    protected void onReset()
    {
    }

    public static GameMode getCurrent()
    {
        return current;
    }

    public void onShow()
    {
    }

    /**
     * Resets the host and the shared Grid with the same flag; ContinueMode calls this before
     * applying its own state.
     */
    public void setActive(boolean active)
    {
        host.reset(active);
        Grid.instance().reset(active);
    }

    public abstract void update();

    public void paint(Graphics graphics)
    {
    }

    /**
     * Stores the host's stats; ContinueMode keeps this behaviour through super.flush.
     */
    public void flush()
    {
        host.storeStats(true);
    }

    public final int getModeId()
    {
        return modeId;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    public int getStars()
    {
        return stars;
    }

    public int getLevel()
    {
        return host.getLevel();
    }

    public final int getLines()
    {
        return host.getLinesProgress();
    }

    public final int getDepth()
    {
        return host.getSpinState();
    }

    public int getTimer()
    {
        return timer;
    }

    public final int getScore()
    {
        return score;
    }

    public final int[] getRowCounts()
    {
        return rowCounts;
    }

    public final int[] getColCounts()
    {
        return colCounts;
    }

    public final int[] getCounts()
    {
        return counts;
    }

    /**
     * These defaults give 0, a rating of 3 and no warning until a subclass overrides them.
     */
    public long getSecondsLeft()
    {
        return 0;
    }

    public int getRating()
    {
        return 3;
    }

    public int getGarbageRows()
    {
        return 0;
    }

    public int getMovesLeft()
    {
        return 0;
    }

    public int getTimeLeft()
    {
        return 0;
    }

    public boolean isWarning()
    {
        return false;
    }

    public void storeState()
    {
    }

    public void saveProgress(boolean save)
    {
    }
}
