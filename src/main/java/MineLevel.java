/*
 * Runs a level whose goal is to clear mine cells (value 44) while a time budget, starting from
 * score, lasts. onShow copies the board, records each mine's cell index in minePositions and
 * starts the host. revealCells turns one filled neighbour of a mine into a new mine, or on every
 * fourth such spread clears that neighbour instead, and takes 50 from the budget each time. update
 * ends the level with 1 to 3 stars when no mines remain, or as failed on zero time or host game
 * over. It also steps a one-shot marker showing where the last spread happened.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MineLevel extends GameMode
{
	private int timeLeft;
	
	private int combo;
	private Vector minePositions;
	private Animation cursorSprite;

	/**
	 * Neighbour offsets as (column, row) steps: the row below, right, the row above, then left.
	 */
	private static int[][] directions = new int[][] { { 0, -1 }, { 1, 0 },
			{ 0, 1 }, { -1, 0 } };

	public MineLevel(final Board instance)
	{
		super (instance);
		cursorSprite = new Animation (GameCanvas.sprites[27], 0, 0);
		super.onReset ();
	}

	protected final void onReset()
	{
		super.onReset ();
	}

	public final void onShow()
	{
		super.setActive (true);
		timeLeft = score;

		host.copyBoard (payload);

		minePositions = new Vector();
		for (int i = 0; i < payload.length; ++i)
			if (payload[i] == 44)
				minePositions.addElement(new Integer(i));

		hideCursor ();

		host.start (modeId);
	}

	public final void paint(final Graphics g)
	{
		// While dirty is set, each recorded mine is drawn at its cell; otherwise only the marker
		// is drawn, and only while its frame is not -1.
		if (GameCanvas.dirty) {
			Integer intCurrent;
			int minePos;

			for(int i = 0; i < minePositions.size(); ++i) {
				intCurrent = (Integer)minePositions.elementAt(i);
				minePos = intCurrent.intValue();
				final int x = 50 + (minePos % 10) * 14;
				final int y = 27 + (19 - minePos / 10) * 14;
				GameCanvas.sprites[26].drawAt (g, 0, x, y, 0);
			}
		} else if (cursorSprite.getFrame () >= 0)
			cursorSprite.paint (g);
	}

	public final void update()
	{
		if (paused) return;

		if (minePositions.isEmpty()) {
			paused = true;
			finished = true;
			stars = 1;
			// The stars compare remaining time with counts[0] and counts[1], as in getRating.
			if (this.timeLeft > counts[0])
				stars = 3;
			else if (timeLeft > counts[1])
				stars = 2;
		} else if (timeLeft == 0 || host.isOver()) {
			paused = true;
			finished = false;
		}

		if (cursorSprite.isLastFrame ())
			hideCursor ();
		else
			cursorSprite.advance ();
	}

	public final void removeMine(int minePos)
	{
		// removeElement compares by value, so the matching index is removed, and only its first
		// occurrence.
		minePositions.removeElement(new Integer(minePos));
		GameCanvas.dirty = true;
	}

	public final void addMine(int minePos)
	{
		minePositions.addElement(new Integer(minePos));
		GameCanvas.dirty = true;
	}

	public final void revealCells()
	{
		int i = 0, current = 0;

		for (i = 0; i < minePositions.size(); ++i) {
			current = ((Integer)minePositions.elementAt(i)).intValue();

			byte[] cells = host.getBoard ();
			int index = -1;

			// The first in-board neighbour holding a non-mine block is chosen; index falls back to
			// -1 when none qualifies, so that mine is skipped and the next one is tried, and the
			// break below limits each call to one spread.
			for (int d = 0; d < directions.length; d++) {
				final int nx = current % 10 + directions[d][0];
				final int ny = current / 10 + directions[d][1];

				if (nx < 0 || nx >= 10 || ny < 0 || ny >= 20)
					continue;

				index = ny * 10 + nx;

				if (cells[index] != 44 && cells[index] != 0)
					break;

				index = -1;
			}

			if (index >= 0) {
				// Spreads 1 to 3 turn the neighbour into a mine and show marker column 15; the
				// fourth clears the cell, shows column 18 and resets combo.
				combo++;
				if (combo < 4) {
					host.setCell (index, (byte) 44);
					minePositions.addElement (new Integer (index));
					GameCanvas.dirty = true;
					placeCursor (index % 10, index / 10, 15);
				} else {
					combo = 0;
					placeCursor (index % 10, index / 10, 18);
					host.setCell (index, (byte) 0);
				}

				// Each spread costs 50, floored at 0: with 120 left, three spreads leave 70, 20,
				// then 0.
				timeLeft -= 50;
				if (timeLeft <= 0)
					timeLeft = 0;
				break;
			}
		}

    	// The warning plays when the next spread will be the clearing one, which is when combo is
    	// 3.
    	if (isWarning())
			GameCanvas.playSound (26);
	}

	public final void resetCombo()
	{
        combo = 0;
	}

	public final int getTimeLeft()
	{
        return timeLeft;
	}

	public final int getRating()
	{
		if (timeLeft > counts[0])
			return 3;
		else if(timeLeft > counts[1])
			return 2;
		return 1;
	}

	public final boolean isWarning()
	{
		return combo == 3;
	}

	// PRIVATE METHODS

	private void placeCursor(final int column, final int row, final int frame)
	{
		final int x = 50 + column * 14;
		final int y = 27 + (19 - row) * 14;

		cursorSprite.setColumn (frame);
		cursorSprite.setFrame (0);
		cursorSprite.setPosition (x, y);
		// With the default interval of 200, speed 100 changes frame on every second advance call.
		cursorSprite.setSpeed (100);
	}

	private void hideCursor()
	{
		cursorSprite.setFrame (-1);
	}
}
