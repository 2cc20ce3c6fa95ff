/*
 * Drives a single falling block on a 10 by 20 board. When it lands, it takes the colour of the
 * cell beneath it and spreads that colour over the landing cell and its free neighbours. update
 * steps a phase machine: phase 1 moves the block down one row per call through onFinish, while
 * onStart drops it all the way. lockPiece then sets phase 3, which waits until loopCount is
 * positive before phase 4 fills cells one per call, and phase 6 hands control back with board
 * state 12. The stage, cursor and candidate fields carry the fill between calls.
 */
import javax.microedition.lcdui.Graphics;

public final class DropScreen extends GameLevel
{
    private int stage = 0;
    private int cursor = 0;
    private int candidateCount = 0;
    /**
     * Indices into Directions.offsets of the neighbours still to fill; sized so that every offset
     * can fit.
     */
    private int[] candidates = new int[Directions.offsets.length];
    /**
     * Colour used for the fill, chosen by lockPiece.
     */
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
            // The ghost is drawn only while falling and only when it sits on a different row from
            // the block.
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
                    switch (phase)
                    {
                        case 1:
                            onFinish();
                            if (GameCanvas.consumeAction())
                            {
                                computeGhost();
                            }
                            return;
                        case 3:
                            if (loopCount > 0)
                            {
                                phase = 4;
                                stage = 1;
                            }
                            return;
                        case 6:
                            board.changeState(12);
                            phase = 7;
                            mode = 3;
                            super.exit();
                            return;
                        case 4:
                            {
                                int cx = cursorX;
                                int cy = cursorY;
                                switch (stage)
                                {
                                    case 1:
                                        // collect the free neighbouring cells, then fill the centre
                                        dropDelay = 30;
                                        cursor = 0;
                                        candidateCount = 0;
                                        for (int idx = 0; idx < Directions.offsets.length; idx++)
                                        {
                                            int nx = cx + Directions.offsets[idx][0];
                                            int ny = cy + Directions.offsets[idx][1];
                                            // Row 0 is the bottom. Only cells inside the grid that
                                            // are empty at this moment are kept, and they are not
                                            // checked again when filled.
                                            if (nx >= 0 && nx < 10 && ny >= 0 && ny < 20
                                                    && board.getCell(nx, ny) == 0)
                                            {
                                                candidates[candidateCount++] = idx;
                                            }
                                        }
                                        board.setCellAt(cx, cy, pieceType);
                                        stage = 2;
                                        return;
                                    case 2:
                                        // fill one collected neighbour per update
                                        if (cursor < candidateCount)
                                        {
                                            board.setCellAt(
                                                cx + Directions.offsets[candidates[cursor]][0],
                                                cy + Directions.offsets[candidates[cursor]][1],
                                                pieceType);
                                            cursor++;
                                            return;
                                        }
                                        // Once every candidate is filled, e.g. after three updates
                                        // for three free neighbours, phase 6 ends the screen on
                                        // the next update.
                                        stage = 3;
                                        phase = 6;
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
        // Moves one row down per call; when the block cannot move, it locks with the landing
        // sound.
        if (!tryPlace(cursorX, cursorY - 1))
        {
            lockPiece(true);
        }
    }

    /**
     * A cell is free only when its value is 0.
     */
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
        // Steps down until tryPlace fails, then locks without the landing sound.
        GameCanvas.playSound(23);
        while (tryPlace(cursorX, cursorY - 1));
        lockPiece(false);
    }

    private void lockPiece(boolean withSound)
    {
        if (withSound)
        {
            GameCanvas.playSound(6);
        }
        int cx = cursorX;
        // The colour is read from the row below the block, clamped to row 0 when the block is
        // already on the bottom row.
        int by = cursorY > 0 ? cursorY - 1 : 0;
        pieceType = board.getCell(cx, by);
        // Empty cells and the values 44 and 33 are not copied; a random piece colour is drawn
        // instead.
        if (pieceType == 0 || pieceType == 44 || pieceType == 33)
        {
            pieceType = PieceQueue.randomPiece(0);
        }
        // The delay and sprite frame 16 start the landing animation. Phase 3 then waits in update
        // until loopCount is positive.
        dropDelay = 50;
        setSpriteFrame(16, cursorX, cursorY, true);
        finishAnimation();
        phase = 3;
    }
}
