/*
 * Raises a marathon to level 1 with 10 lines and tops it out. It then relaunches and opens Records
 * (seven DOWNs, then FIRE) to read the saved values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A marathon's record (level plus lines) and best level, shown by Records in a new MIDlet. */
public class RecordsTest
{
	@Test
	public void toppedOutMarathonRaisesTheRecordAndTheBestLevel() throws Exception
	{
		GloftTEPH m = Play.launch();
		Play.press(m, -5, 1);
		Play.waitFalling();
		Board board = GameCanvas.board;
		board.setLinesProgress(8);
		// With 8 lines already done, two full rows bring the count to 10 when the next piece
		// locks.
		Play.row(0, 1, new int[0]);
		Play.row(1, 1, new int[0]);
		Play.press(m, '2', 1);
		for (int i = 0; i < 100 && board.getLinesProgress() < 10; i++)
			Thread.sleep(20);
		assertEquals(1, board.getLevel());

		for (int y = 0; y < 22; y++)
			Play.row(y, 1, new int[] { 0 });
		Play.waitScreen(5);
		Play.quit(m);

		m = Play.launch();
		Play.press(m, -2, 7);
		Play.press(m, -5, 1);
		assertEquals(4, GameCanvas.screenId);
		// A record of 11 is level 1 plus 10 lines.
		assertEquals(11, SaveStore.getRecord());
		assertEquals(1, SaveStore.getBestScore());
		Play.quit(m);
	}
}
