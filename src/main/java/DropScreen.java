import javax.microedition.lcdui.Graphics;

/**
 * Drops a piece that spreads into the free neighbouring cells, one cell per update.
 */
public final class DropScreen extends GameLevel
{
    private int stage = 0;
    private int cursor = 0;
    private int candidateCount = 0;
    /**
     * One slot per direction, so at most every neighbour can be collected.
     */
    private int[] candidates = new int[Directions.offsets.length];
    private byte pieceType = 2;

    public final void enter()
    {
        super.enter();
        done = true;
        createSprite(6, cursorX, cursorY, 100);
        mode = 2;
        phase = 1;
    }

    public final void exit()
    {
        super.exit();
    }

    public final void paint(Graphics graphics)
    {
        if (isPlaying())
        {
            sprite.paint(graphics);
            if (phase == 1 && ghostY != cursorY)
            {
                paintGhost(graphics);
            }
        }
    }

    public final void update()
    {
        switch (mode)
        {
            case 2:
                {
                    DropScreen self = this;
                    switch (self.phase)
                    {
                        case 1:
                            self.onFinish();
                            if (GameCanvas.consumeAction())
                            {
                                self.computeGhost();
                            }
                            return;
                        case 3:
                            if (self.lockCount > 0)
                            {
                                self.phase = 4;
                                self.stage = 1;
                            }
                            return;
                        case 6:
                            self.board.changeState(12);
                            self.phase = 7;
                            self.mode = 3;
                            super.exit();
                            return;
                        case 4:
                            {
                                int cx = self.cursorX;
                                int cy = self.cursorY;
                                int px = cx;
                                DropScreen lh1 = self;
                                switch (self.stage)
                                {
                                    case 1:
                                        // collect the free neighbouring cells, then fill the centre
                                        lh1.dropDelay = 30;
                                        lh1.cursor = 0;
                                        lh1.candidateCount = 0;
                                        for (int idx = 0; idx < Directions.offsets.length; idx++)
                                        {
                                            int nx = px + Directions.offsets[idx][0];
                                            int ny = cy + Directions.offsets[idx][1];
                                            // Only free in-bounds neighbours on the 10x20 board
                                            // are collected, and this runs before the centre is
                                            // filled.
                                            if (nx >= 0 && nx < 10 && ny >= 0 && ny < 20
                                                    && lh1.board.getCell(nx, ny) == 0)
                                            {
                                                lh1.candidates[lh1.candidateCount++] = idx;
                                            }
                                        }
                                        lh1.board.setCellAt(px, cy, lh1.pieceType);
                                        lh1.stage = 2;
                                        return;
                                    case 2:
                                        // fill one collected neighbour per update
                                        if (lh1.cursor < lh1.candidateCount)
                                        {
                                            lh1.board.setCellAt(
                                                px + Directions.offsets[lh1.candidates[lh1.cursor]][0],
                                                cy + Directions.offsets[lh1.candidates[lh1.cursor]][1],
                                                lh1.pieceType);
                                            lh1.cursor++;
                                            return;
                                        }
                                        lh1.stage = 3;
                                        lh1.phase = 6;
                                        return;
                                }
                                return;
                            }
                    }
                    return;
                }
        }
    }

    final void onFinish()
    {
        if (phase != 1)
        {
            return;
        }
        if (!tryPlace(cursorX, cursorY - 1))
        {
            lockPiece(true);
        }
    }

    final boolean canPlaceAt(int x, int y)
    {
        if (board.getCell(x, y) != 0)
        {
            return false;
        }
        return true;
    }

    final void onStart()
    {
        if (phase != 1)
        {
            return;
        }
        GameCanvas.playSound(23);
        while (tryPlace(cursorX, cursorY - 1));
        lockPiece(false);
    }

    private void lockPiece(boolean z)
    {
        if (z)
        {
            GameCanvas.playSound(6);
        }
        int cx = cursorX;
        // Reads the cell below the piece, and row 0 when at the bottom; types 0, 44 and 33 are
        // swapped for a random piece.
        int by = cursorY > 0 ? cursorY - 1 : 0;
        pieceType = board.getCell(cx, by);
        if (pieceType == 0 || pieceType == 44 || pieceType == 33)
        {
            pieceType = PieceQueue.randomPiece(0);
        }
        dropDelay = 50;
        setSpriteFrame(16, cursorX, cursorY, true);
        finishAnimation();
        phase = 3;
    }
}
