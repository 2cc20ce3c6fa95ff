/*
 * Moves a one-cell block down its column one row per update. It stops in the first cell that is
 * empty and for which board.pieceAt on the row below returns -1, taking the colour of an adjacent
 * cell or else a random one. onStart performs the same search in one call, and running off row 0
 * ends without placing anything. Both outcomes reach phase 6, where update waits until loopCount
 * is positive before leaving with board state 12.
 */
import javax.microedition.lcdui.Graphics;

public final class FallScreen extends GameLevel
{
    public final void enter()
    {
        super.enter();
        done = true;
        createSprite(4, cursorX, cursorY, 100);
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
            paintGhost(graphics);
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
                            break;
                        case 6:
                            if (loopCount > 0)
                            {
                                super.exit();
                                mode = 3;
                                phase = 7;
                                board.changeState(12);
                            }
                            break;
                    }
                    break;
                }
        }
    }

    final void onFinish()
    {
        if (phase != 1)
        {
            return;
        }
        // Row 0 is the bottom, so going below it means no landing cell was found.
        cursorY--;
        if (cursorY >= 0)
        {
            onLand();
            return;
        }
        phase = 6;
    }

    /**
     * Sprite 4 is used when the cell is empty but pieceAt gives something other than -1, and
     * sprite 5 when the cell is filled.
     */
    final void onLand()
    {
        if (board.getCell(cursorX, cursorY) == 0)
        {
            if (board.pieceAt(cursorX, cursorY - 1) == -1)
            {
                placeBlock(true);
            }
            else
            {
                resetSprite(4);
            }
        }
        else
        {
            resetSprite(5);
        }
    }

    final void onStart()
    {
        if (phase != 1)
        {
            return;
        }
        GameCanvas.playSound(23);
        while (cursorY >= 0)
        {
            if (board.getCell(cursorX, cursorY) == 0 && board.pieceAt(cursorX, cursorY - 1) == -1)
            {
                placeBlock(false);
                return;
            }
            cursorY--;
        }
        phase = 6;
    }

    private void placeBlock(boolean withSound)
    {
        if (withSound)
        {
            GameCanvas.playSound(6);
        }
        resetSprite(16);
        // getAdjacentColor gives -1 when it finds no colour; a random piece colour is used then.
        byte landed = board.getAdjacentColor(cursorX, cursorY);
        board.setCellAt(cursorX, cursorY, landed != -1 ? landed : PieceQueue.randomPiece(0));
        phase = 6;
    }

    /**
     * ghostY is whatever pieceAt returns for the block's current cell.
     */
    final void computeGhost()
    {
        ghostX = cursorX;
        ghostY = board.pieceAt(cursorX, cursorY);
    }
}
