import static org.junit.Assert.*;

import org.junit.Test;

/** The four challenge modes, each from its shipped level file, won and lost on the board. */
public class ModesTest
{
	private static GameMode dropI(int column)
	{
		Play.untilFalling();
		Play.piece(3, 1, column - 1, 10);
		Play.key('2');
		Play.frames(30);
		return GameMode.getCurrent();
	}

	@Test
	public void garbageLevelWonAtItsScoreTarget() throws Exception
	{
		Board board = Play.begin(2);
		Play.untilFalling();
		// Setting the score to 1490 leaves it short of the target until this drop's clear.
		board.setBaseScore(1490);
		GameMode mode = dropI(0);
		assertTrue(mode instanceof ClassicMode);
		assertTrue(mode.isFinished());
		assertEquals(3, mode.getStars());
	}

	@Test
	public void garbageLevelLostToRisingGarbage() throws Exception
	{
		Play.begin(2);
		GameMode mode = GameMode.getCurrent();
		// Presses '2' on each new piece, 15 frames apart, for at most 60 pieces or until the mode
		// pauses.
		for (int i = 0; i < 60 && !mode.isPaused(); i++) {
			Play.untilFalling();
			Play.key('2');
			Play.frames(15);
		}
		assertTrue(mode.isPaused());
		assertFalse(mode.isFinished());
		assertTrue(mode.getGarbageRows() > 0);
	}

	@Test
	public void timedLevelWonByClearingItsLines() throws Exception
	{
		Play.begin(3);
		GameMode mode = dropI(9);
		assertTrue(mode instanceof TimedLevel);
		assertEquals(4, GameCanvas.board.getLinesProgress());
		assertTrue(mode.isFinished());
		assertEquals(3, mode.getStars());
	}

	@Test
	public void timedLevelLostWhenTimeRunsOut() throws Exception
	{
		Board board = Play.begin(3);
		GameMode mode = GameMode.getCurrent();
		Play.untilFalling();
		// With 119000 ms elapsed, the level still runs after one more 50 ms frame and is paused
		// within the next 20 frames (1 s).
		board.setElapsedTime(119000);
		Play.frames(1);
		assertFalse(mode.isPaused());
		Play.frames(20);
		assertTrue(mode.isPaused());
		assertFalse(mode.isFinished());
	}

	@Test
	public void rescueLevelWonWhenItsLastPieceIsFreed() throws Exception
	{
		Board board = Play.begin(4);
		assertEquals(33, board.getCell(1, 0));
		GameMode mode = dropI(4);
		assertTrue(mode instanceof BoardStage);
		assertEquals(0, board.getCell(1, 0));
		assertTrue(mode.isFinished());
	}

	@Test
	public void mineLevelWonWhenTheLastMineIsCleared() throws Exception
	{
		Board board = Play.begin(5);
		GameMode mode = dropI(5);
		assertTrue(mode instanceof MineLevel);
		assertEquals(44, board.getCell(8, 0));
		assertFalse(mode.isPaused());
		dropI(6);
		assertEquals(0, board.getCell(8, 0));
		assertTrue(mode.isFinished());
	}
}
