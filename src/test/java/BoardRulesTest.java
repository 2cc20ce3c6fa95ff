/*
 * Plays marathon rounds on the test thread through Play, which runs GameCanvas.frame in 50 ms
 * steps and paints, and sets up each case by writing cells and placing pieces directly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The marathon rules of Board, driven frame by frame as the canvas drives them. */
public class BoardRulesTest
{
	private Board board;

	@Before
	public void start() throws Exception
	{
		board = Play.begin(0);
		Play.untilFalling();
	}

	@Test
	public void pieceSpawnsAtTheTopAndFallsWithGravity()
	{
		assertTrue(board.isAtSpawn());
		Play.frames(19);
		assertEquals(17, board.getPieceY());
		Play.frames(3);
		assertEquals(16, board.getPieceY());
	}

	@Test
	public void iPieceAtTheLeftWallRotatesByAKick()
	{
		Play.piece(3, 1, -1, 10);
		Play.key('5');
		Play.frames(1);
		assertEquals(2, board.getOrientation());
		assertEquals(1, board.getPieceX());
	}

	@Test
	public void tSpinDoubleScoresAttackTypeEight()
	{
		Play.row(0, 1, new int[] { 4 });
		Play.row(1, 1, new int[] { 3, 4, 5 });
		// Index 23 is row 2, column 3; once two rows clear, that cell falls to row 0, which the
		// last two asserts check.
		board.getBoard()[23] = 1;
		Play.piece(4, 1, 4, 0);
		Play.key('5');
		Play.frames(40);
		assertEquals(1200, board.getBaseScore());
		assertEquals(2, board.getLinesProgress());
		assertEquals(1, board.getCell(3, 0));
		assertEquals(0, board.getCell(4, 0));
	}

	@Test
	public void tenthLineRaisesTheLevel()
	{
		board.setLinesProgress(9);
		Play.row(0, 1, new int[] { 4 });
		Play.piece(3, 1, 3, 10);
		Play.key('2');
		Play.frames(30);
		assertEquals(10, board.getLinesProgress());
		assertEquals(1, board.getLevel());
	}

	@Test
	public void spawnOntoFilledCellsEndsTheGame()
	{
		for (int y = 18; y < 22; y++)
			Play.row(y, 2, new int[] { 0, 1, 2, 7, 8, 9 });
		Play.key('2');
		Play.frames(10);
		assertTrue(board.isOver());
		assertTrue(GameMode.getCurrent().isPaused());
	}
}
