/*
 * Opens each item with the left soft key (-6) on a board that holds only row 0. Keys drive the
 * item until GameCanvas.currentScreen returns to null, and the test then checks the cells it
 * changed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Each board item, started with the left soft key and driven by the canvas, on a board the test fills. */
public class ItemsTest
{
	private Board board;

	/** Starts a level, leaves it one use of the item in slot, and empties the board but row 0 (colour 3, column 9 free). */
	private void begin(int slot) throws Exception
	{
		board = Play.begin(2);
		Play.untilFalling();
		// Each of the eight slots is zeroed except the chosen one, which gets a single use.
		for (int i = 0; i < 8; i++)
			GameCanvas.uses[i] = i == slot ? 1 : 0;
		board.clearBoard();
		Play.row(0, 3, new int[] { 9 });
		Play.key(-6);
		Play.frames(1);
		assertNotNull(GameCanvas.currentScreen);
	}

	/** Runs the item to its end, pressing the given key every frame. */
	private void finish(int keyCode)
	{
		// The 1000-frame cap makes a screen that never closes fail the assert below instead of
		// hanging.
		for (int i = 0; i < 1000 && GameCanvas.currentScreen != null; i++) {
			Play.key(keyCode);
			Play.frames(1);
		}
		assertNull(GameCanvas.currentScreen);
	}

	@Test
	public void blastClearsTheCellsAroundItsLandingSpot() throws Exception
	{
		begin(0);
		int pieces = board.getPieceCount();
		finish('2');
		// Columns 3 to 5 are cleared while 2 and 6 keep colour 3, so the blast spans three columns
		// centred on 4.
		assertEquals(0, board.getCell(3, 0) + board.getCell(4, 0) + board.getCell(5, 0));
		assertEquals(3, board.getCell(2, 0));
		assertEquals(3, board.getCell(6, 0));
		Play.frames(1);
		assertEquals(pieces + 1, board.getPieceCount());
	}

	@Test
	public void blastFiredOnTheBottomRowLocksAtOnce() throws Exception
	{
		begin(0);
		board.clearBoard();
		GameLevel blast = GameCanvas.currentScreen;
		// Lets the cursor fall to row 0 on the now empty board before firing.
		for (int i = 0; i < 1000 && blast.cursorY > 0; i++)
			Play.frames(1);
		Play.key(-5);
		Play.frames(1);
		assertEquals(3, blast.phase);
	}

	@Test
	public void rowItemRemovesTheRowItLandsOn() throws Exception
	{
		begin(1);
		board.getBoard()[10] = 5;
		board.getBoard()[20] = 6;
		// The 6 from row 2 now sits in row 1 and the 5 is gone, so row 1 was removed and the row
		// above dropped into it, while row 0 stays.
		finish('2');
		assertEquals(3, board.getCell(4, 0));
		assertEquals(6, board.getCell(0, 1));
		assertEquals(0, board.getCell(0, 2));
	}

	@Test
	public void fillItemFillsItsCellAndTheFreeNeighbours() throws Exception
	{
		begin(2);
		finish('2');
		assertEquals(3, board.getCell(4, 1));
		assertEquals(3, board.getCell(3, 1));
		assertEquals(3, board.getCell(5, 1));
		assertEquals(3, board.getCell(4, 2));
		// Column 6 stays empty, so only the direct neighbours of (4,1) are filled, in row 0's
		// colour.
		assertEquals(0, board.getCell(6, 1));
	}

	@Test
	public void blockItemLandsOnTheFirstSupportedCell() throws Exception
	{
		begin(3);
		finish('2');
		assertEquals(3, board.getCell(4, 1));
		assertEquals(0, board.getCell(4, 2));
	}

	@Test
	public void rainBlocksTakeANeighboursColourAndFullRowsScore() throws Exception
	{
		begin(4);
		Play.frames(1);
		Piece[] pieces = (Piece[]) field(GameCanvas.currentScreen, "pieces");
		Play.row(0, 5, new int[0]);
		// Row 0 occupies indices 0 to 9, so this empties the cell under each rain piece's column.
		for (int i = 0; i < 4; i++)
			board.getBoard()[pieces[i].column] = 0;
		int score = board.getBaseScore();
		finish(0);
		for (int x = 0; x < 10; x++)
			assertEquals(5, board.getCell(x, 0));
		Play.frames(20);
		assertEquals(1, board.getLinesProgress());
		// a single (100) that empties the board, so the perfect clear (800) too
		assertEquals(score + 900, board.getBaseScore());
		assertEquals(0, board.getCell(0, 0));
	}

	@Test
	public void pushItemJoinsTheFallingPieceAsAFifthBlock() throws Exception
	{
		begin(5);
		finish(0);
		assertEquals(5, board.getCurrentPiece().getBlocks().length);
	}

	@Test
	public void swapItemFiredOnTheFallingPieceRerollsIt() throws Exception
	{
		begin(6);
		int type = board.getCurrentPiece().getType();
		finish(-5);
		assertTrue(type != board.getCurrentPiece().getType());
	}

	private static Object field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		// getDeclaredField finds only fields declared by the object's own class; setAccessible
		// lets the private one be read.
		f.setAccessible(true);
		return f.get(o);
	}
}
