/*
 * Plays a one-shot sprite on the board once told to, then leaves. enter parks the screen in phase
 * 1, where update changes nothing. Once phase is set to 2 from outside, update creates sprite 17
 * at the cursor without repeat, waits for its animation to end and exits in mode 3.
 */
import javax.microedition.lcdui.Graphics;

public final class GameOverScreen extends GameLevel
{
    public final void enter()
    {
        super.enter();
        done = false;
        phase = 1;
        mode = 2;
    }

    public final void exit()
    {
        super.exit();
    }

    public final void paint(Graphics graphics)
    {
        if (hasSprite())
        {
            sprite.paint(graphics);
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
                            return;
                        case 2:
                            createSprite(17, cursorX, cursorY, 100);
                            repeat = false;
                            phase = 3;
                            return;
                        case 3:
                            if (isAnimDone())
                            {
                                mode = 3;
                            }
                            break;
                    }
                    return;
                }
            case 3:
                super.exit();
                break;
        }
    }

    final void updateSpritePos()
    {
        // Board cells are 14 pixels, with row 0 at the bottom; e.g. cell (0, 19) maps to (50, 27)
        // and (9, 0) to (176, 293).
        int px = 50 + cursorX * 14;
        int py = 27 + (19 - cursorY) * 14;
        sprite.setPosition(px, py);
    }

    final void onFinish()
    {
    }

    /**
     * Counts as playing in modes 1 and 2 only.
     */
    public final boolean isPlaying()
    {
        if (mode != 1 && mode != 2)
        {
            return false;
        }
        return true;
    }
}
