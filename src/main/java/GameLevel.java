/*
 * Holds the shared state of a scripted level, which is a cursor on a 10-column, 20-row board, a
 * ghost marker and one Animation sprite, and leaves behaviour to subclasses through empty hooks.
 * Board cells map to pixels as x = 50 + column * 14 and y = 27 + (19 - row) * 14, so row 0 is
 * drawn at the bottom. tick advances the sprite and handles looping. moveTo and tryPlace keep the
 * cursor inside the board and ask canPlaceAt before moving.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base for scripted levels: board cursor, one sprite, and hooks overridden by subclasses.
 * spriteFrame -1 means no sprite is shown.
 */
public class GameLevel
{
    int level;
	int state;
	int mode;
	int cursorX;
	int cursorY;
	int ghostX;
	int ghostY;
	int dropDelay;
	int lines;
	Board board;
	boolean locked;
	int phase;
	Animation sprite;
	private int spriteFrame;
	boolean repeat;
	int loopCount;
	boolean done;

	public GameLevel()
	{
		ghostX = -1;
		ghostY = -1;
		dropDelay = 1000;
		state = 0;
		phase = 0;
		spriteFrame = -1;
        loopCount = 0;
		repeat = true;
		done = false;
        level = 0;
	}

	public void enter()
	{
	}

	public void exit()
	{
		cursorX = -1;
		cursorY = -1;
		// Sets spriteFrame to -1 before sprite is cleared; setSpriteFrame returns early for -1
		// and never touches the sprite.
		resetSprite(-1);
		sprite = null;
	}

	final void createSprite(final int frame, final int x, final int y, final int speed)
	{
		// When frame differs from the current spriteFrame, setSprite moves the new sprite to the
		// cursor, not to (x, y).
		sprite = new Animation(GameCanvas.sprites[27], x, y);
		setSprite(frame);
		sprite.setSpeed(speed);
	}

	final void resetSprite(final int frame)
	{
		setSprite(frame);
	}

	private void setSprite(final int frame)
    {
        setSpriteFrame(frame, cursorX, cursorY, repeat);
    }

	final void setSpriteFrame(int frame, int x, int y, boolean shouldRepeat)
	{
		// Asking for the frame already shown does nothing, so a running animation is not restarted
		// from frame 0.
		if(spriteFrame != frame)
		{
			spriteFrame = frame;
			if(frame == -1)
        return;

            repeat = shouldRepeat;
			loopCount = 0;
			sprite.setColumn(frame);
			sprite.setPosition(x, y);
			sprite.setFrame(0);
		}
	}

	public final void finishAnimation()
	{
        sprite.setSpeed(100);
	}

	public final boolean isAnimDone()
	{
		return sprite.isLastFrame();
	}

	final boolean hasSprite()
	{
		return spriteFrame != -1;
	}

	public void paint(Graphics g)
	{
	}

	public void update()
	{
	}

	public void tryMove()
	{
	}

	/**
	 * Looping sprites restart and count loops in loopCount; one-shot sprites clear spriteFrame at
	 * their last frame.
	 */
	void tick()
	{
		if(spriteFrame == -1)
			return;

		updateSpritePos();
		if(sprite.isLastFrame())
		{
			if(!repeat)
			{
				loopCount = 0;
				spriteFrame = -1;
				return;
			}
			sprite.setFrame(0);
			loopCount++;
		}
		sprite.advance();
	}

	void updateSpritePos()
	{
		int x = 50 + cursorX * 14;
		// Rows are flipped so that row 0 is the bottom of the board; cursor (2, 0) maps to pixel
		// (78, 293).
		int y = 27 + (19 - cursorY) * 14;

		sprite.setPosition(x, y);
	}

	final void moveTo(int column)
	{
		if(tryPlace(column, cursorY))
		{
          updateSpritePos();
			onLand();
			GameCanvas.playSound(17);
		}
	}

	final boolean tryPlace(int column, int row)
	{
		// Placement is limited to the 10 by 20 board before the subclass check runs; on refusal
		// the cursor keeps its old cell.
		if(column < 0 || column >= 10 || row < 0 || row >= 20)
			return false;
		
		if(!canPlaceAt(column, row))
        return false;
        cursorX = column;
        cursorY = row;
        return true;
	}

	void onFinish()
	{
	}

	void onStart()
	{
	}

	void onLand()
	{
	}

	boolean canPlaceAt(int col, int row)
	{
        return true;
    }

	public final boolean isGameOver(int wait)
	{
		return state == 6;
	}

	public boolean isPlaying()
	{
		return mode == 2 && spriteFrame != -1;
	}

	final void paintGhost(final Graphics g)
	{
		if((ghostY < 0) || !GameCanvas.blinkOn())
			return;
		int x = 50 + ghostX * 14;
		int y = 27 + (20 - ghostY - 1) * 14;
		GameCanvas.sprites[23].drawAt(g, 17, x, y, 0);
	}

	void computeGhost()
	{
		// Scans down from the cursor row, ten array cells per row, to the first filled cell, and
		// the ghost sits one row above it. For example, with the cursor at (3, 5) and only cell 13
		// filled, the ghost lands at row 2; with nothing filled below, it lands at row 0.
		int i = cursorY;
		final byte cells[] = board.getBoard();
		int index = i * 10 + cursorX;
		for (; i >= 0; i--)
		{
			if (index < 0)
				index = 0;
			if (cells[index] != 0)
				break;
			index -= 10;
		}

		ghostX = cursorX;
		ghostY = i + 1;
	}
}
