/*
 * Runs the real MIDlet through the emulator. It checks that the canvas survives pauseApp and
 * startApp, that hideNotify saves and freezes a marathon, and that showNotify restarts its
 * countdown. It then plays by keys to a top-out and exits. Play.press waits two frames per key, so
 * an assert right after a press sees that key's effect.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The real MIDlet, its canvas and a marathon played with keys. */
public class GameCanvasTest
{
	@Test
	public void startPauseResumeAndDestroy() throws Exception
	{
		GloftTEPH m = Play.launch();
		GameCanvas canvas = GloftTEPH.canvas;
		assertSame(canvas, Display.getDisplay(m).getCurrent());
		assertTrue(Play.loopRunning());
		Thread.sleep(200);
		assertTrue(litPixels(MidpTestSupport.screen()) > 100);

		org.microemu.MIDletBridge.getMIDletAccess(m).pauseApp();
		org.microemu.MIDletBridge.getMIDletAccess(m).startApp();
		Thread.sleep(100);
		assertSame(canvas, GloftTEPH.canvas);
		assertSame(canvas, Display.getDisplay(m).getCurrent());

		// A marathon paused as the phone pauses it: stored, still, then counted down and falling.
		Play.press(m, -5, 1);
		Play.waitFalling();
		Board board = GameCanvas.board;
		// The counter is zeroed so that a value above zero afterwards shows the hide itself wrote
		// the save.
		SaveStore.setCounter(0);
		canvas.hideNotify();
		int y = board.getPieceY();
		Thread.sleep(1500);
		assertEquals(y, board.getPieceY());
		assertTrue(SaveStore.getCounter() > 0);
		assertEquals(y, SaveStore.getPieceRow());
		canvas.showNotify();
		assertTrue(board.isCountingDown());
		Play.waitFalling();
		// Waits up to 3 s (60 × 50 ms) for gravity to move the piece down one row after the
		// countdown.
		for (int i = 0; i < 60 && board.getPieceY() == y; i++)
			Thread.sleep(50);
		assertEquals(y - 1, board.getPieceY());

		// Back to the menu, then its Exit entry (UP from the first entry).
		Play.press(m, -7, 1);
		Play.press(m, -1, 1);
		Play.press(m, -5, 1);
		Play.waitStopped();
		assertNull(GloftTEPH.canvas);
		assertFalse(Play.loopRunning());
	}

	@Test
	public void marathonPlayedWithKeysUntilTheStackTopsOut() throws Exception
	{
		GloftTEPH m = Play.launch();
		Play.press(m, -5, 1);
		Play.waitFalling();
		Board board = GameCanvas.board;
		int x = board.getPieceX();
		Play.press(m, '4', 1);
		assertEquals(x - 1, board.getPieceX());
		Play.press(m, '2', 1);
		// The board is empty at the start, so four filled cells mean the first piece has locked.
		for (int i = 0; i < 100 && filled(board) < 4; i++)
			Thread.sleep(20);
		assertEquals(4, filled(board));
		int bottom = 0;
		for (int c = 0; c < 10; c++)
			if (board.getCell(c, 0) != 0)
				bottom++;
		assertTrue(bottom > 0);

		// Every row keeps column 0 open, so no line clears and the stack reaches the top.
		for (int y = 0; y < 22; y++)
			Play.row(y, 1, new int[] { 0 });
		Play.waitScreen(5);
		assertEquals(5, GameCanvas.screenId);
		assertTrue(board.isOver());
		Play.press(m, -5, 1);
		assertEquals(0, GameCanvas.screenId);
		Play.quit(m);
	}

	private static int filled(Board board)
	{
		int n = 0;
		for (int i = 0; i < 400; i++)
			if (board.getBoard()[i] != 0)
				n++;
		return n;
	}

	static int litPixels(java.awt.image.BufferedImage screen)
	{
		int n = 0;
		// Alpha is masked off, so any non-black pixel counts as lit.
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if ((screen.getRGB(x, y) & 0xFFFFFF) != 0)
					n++;
		return n;
	}
}
