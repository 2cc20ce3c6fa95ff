/*
 * Plays a marathon in one MIDlet and records its cells, score, level and next three previews, then
 * relaunches, picks Continue and expects the same values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A marathon left by destroying the MIDlet comes back with Continue in a new one. */
public class ContinueTest
{
	@Test
	public void continueRestoresTheSavedMarathon() throws Exception
	{
		GloftTEPH m = Play.launch();
		Play.press(m, -5, 1);
		Play.waitFalling();
		Board board = GameCanvas.board;
		board.setLevel(3);
		Play.press(m, '4', 2);
		Play.press(m, '2', 4);
		Play.press(m, '6', 1);
		Play.press(m, '2', 4);
		Play.waitFalling();
		Play.quit(m);

		byte[] cells = (byte[]) board.getBoard().clone();
		int score = board.getBaseScore();
		int[] next = { Grid.getPreviewSet().peek(0), Grid.getPreviewSet().peek(1), Grid.getPreviewSet().peek(2) };
		assertTrue(score > 0);
		// The preview set is static, so it is reset before relaunching; the later peeks must then
		// match what the new MIDlet restores.
		Grid.getPreviewSet().reset(true);

		m = Play.launch();
		// One DOWN then FIRE picks Continue from the menu.
		Play.press(m, -2, 1);
		Play.press(m, -5, 1);
		Play.waitScreen(1);
		board = GameCanvas.board;
		assertArrayEquals(cells, board.getBoard());
		assertEquals(score, board.getBaseScore());
		assertEquals(3, board.getLevel());
		for (int i = 0; i < 3; i++)
			assertEquals(next[i], Grid.getPreviewSet().peek(i));
		Play.quit(m);
	}
}
