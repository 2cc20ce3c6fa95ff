/*
 * Drives a level in which a cursor sweeps across the board. update is a state machine on mode:
 * mode 1 creates a looping sprite and moves to mode 2. In mode 2, phase 1 steps the cursor one
 * column per call and one row every third call until it leaves the board; mode 3 ends through
 * GameLevel.exit. A tryMove in phase 1 with the cursor on or beside the falling piece plays a
 * one-shot sprite, highlights the board, and enters phase 4, which rerolls the piece once that
 * animation ends.
 */
import javax.microedition.lcdui.Graphics;

public final class PuzzleLevel extends GameLevel
{
	private int threshold = 0;

	// METHODS
	public final void enter()
	{
		super.enter();
		super.mode = 1;
	}

	public final void exit()
	{
		super.exit();
	}

	public final void paint(final Graphics g)
	{
		if (hasSprite())
          sprite.paint(g);
	}

	final void onFinish()
	{
	}

	// ACTIONS
	public final void update()
	{
		switch (mode) {
		case 1:
			createSprite (1, cursorX, cursorY, 80);
			repeat = true;
			mode = 2;
			break;

			case 2:
			switch (phase) {
				case 0:
					phase = 1;
					break;

				case 1:
					cursorX++;
					// Starting at (0, 0), the cursor goes (1, 0), (2, 0), (3, 1), (4, 1), (5, 1),
					// (6, 2).
					threshold++;

					if (threshold > 2) {
						threshold = 0;
						cursorY++;
					}

					if (cursorX >= 10 || cursorY >= 20) {
						phase = 6;
					}

					break;

				case 6:
					board.setHighlight (false);
					phase = 7;
					mode = 3;
					break;

				case 4:
					if (isAnimDone()) {
							dropDelay = 50;
						board.rerollPiece ();
						phase = 6;
					}

					break;
				}

			break;

		case 3:
			super.exit();
			break;
		}
	}

	public final void tryMove()
	{
		if (phase != 1 || cursorX >= 10 || cursorY >= 20)
			return;

		final Grid grid = board.getCurrentPiece ();
		final int pieceX = board.getPieceX ();
		final int pieceY = board.getPieceY ();

		// A cell is valid if it, or one of its eight neighbours, is a block of the falling piece.
		final boolean valid = grid.indexOf (
          pieceX,
          pieceY,
          cursorX,
          cursorY)
          != -1 || isNextToPiece (grid,
                           pieceX,
                           pieceY,
                           cursorX, cursorY);

		if (valid) {
			GameCanvas.playSound (6);
			setSpriteFrame(2, cursorX, cursorY, false);
			finishAnimation ();
			board.setHighlight (true);
			dropDelay = 50;
			phase = 4;
		}
	}

	// True when a block of the piece lies next to (x, y)
	private boolean isNextToPiece(final Grid grid, final int pieceX, final int pieceY, final int x, final int y)
	{
		for (int i = 0; i < Directions.neighbors.length; i++)
			if (grid.indexOf (pieceX, pieceY, x + Directions.neighbors[i][0], y + Directions.neighbors[i][1]) != -1)
				return true;
		return false;
	}
}
