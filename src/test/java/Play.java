import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game on the test thread as GameCanvas.run does: a frame, then a paint. */
final class Play
{
	static GameCanvas canvas;
	static Graphics g;

	/** Loads the game without its thread and starts round entry (0 marathon, 2.. the levels). */
	static Board begin(int entry) throws Exception
	{
		MidpTestSupport.init();
		canvas = new GameCanvas();
		// The canvas is registered as the MIDlet's own, but its frame thread is never started.
		GloftTEPH.canvas = canvas;
		GameCanvas.load();
		// An off-screen 240x400 target for each paint.
		g = Image.createImage(240, 400).getGraphics();
		GameCanvas.play(entry);
		return GameCanvas.board;
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++) {
			// Every frame advances 50 ms, so 20 frames are 1 s of game time.
			GameCanvas.frame(50);
			canvas.paint(g);
		}
	}

	/** Runs frames until the countdown is over and a piece falls. */
	static void untilFalling()
	{
		Board b = GameCanvas.board;
		// At most 200 frames, 10 s of game time.
		for (int i = 0; i < 200 && (b.isCountingDown() || b.getCurrentPiece().isEmpty()); i++)
			frames(1);
	}

	static void key(int keyCode)
	{
		// Press and release together make one tap.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	/** Puts a piece of the given type, turned cw `turns` times, at (x, y). */
	static void piece(int type, int turns, int x, int y)
	{
		Board b = GameCanvas.board;
		Grid piece = new Grid(type);
		// The shape is turned, and orientation and rotation count are set to match, so kicks start
		// from the right state.
		for (int i = 0; i < turns; i++)
			piece = piece.rotateRight();
		b.setCurrentPiece(piece);
		b.setOrientation(turns);
		b.setRotationCount(turns);
		b.setPiecePosition(x, y);
	}

	/** Fills row y with colour v except the listed holes. */
	static void row(int y, int v, int[] holes)
	{
		byte[] cells = GameCanvas.board.getBoard();
		for (int x = 0; x < 10; x++)
			cells[y * 10 + x] = (byte) v;
		for (int i = 0; i < holes.length; i++)
			cells[y * 10 + holes[i]] = 0;
		// Forces the next paint to show the edited cells.
		GameCanvas.needsRedraw = true;
	}

	/** Starts the real MIDlet as the emulator does and waits for its menu. */
	static GloftTEPH launch() throws Exception
	{
		// Cleared so the wait below sees the new MIDlet's board and loop, not ones left from an
		// earlier test.
		GameCanvas.board = null;
		GloftTEPH.canvas = null;
		GloftTEPH m = MidpTestSupport.startMidlet(GloftTEPH.class);
		// Waits up to 5 s.
		for (int i = 0; i < 100 && (GameCanvas.board == null || !loopRunning()); i++)
			Thread.sleep(50);
		return m;
	}

	/** Destroys the MIDlet as the emulator does and waits for the frame loop to end. */
	static void quit(GloftTEPH m) throws Exception
	{
		org.microemu.MIDletBridge.getMIDletAccess(m).destroyApp(true);
		waitStopped();
	}

	/** Waits up to 2 s for the frame loop to end. */
	static void waitStopped() throws Exception
	{
		for (int i = 0; i < 100 && loopRunning(); i++)
			Thread.sleep(20);
	}

	static boolean loopRunning()
	{
		// The frame loop is found as any thread with GameCanvas.run on its stack.
		java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
		while (it.hasNext()) {
			StackTraceElement[] trace = (StackTraceElement[]) it.next();
			for (int i = 0; i < trace.length; i++)
				if (trace[i].getClassName().equals("GameCanvas") && trace[i].getMethodName().equals("run"))
					return true;
		}
		return false;
	}

	/** Sends keys to the MIDlet; each returns once two more frames have run and painted. */
	static void press(GloftTEPH m, int keyCode, int times) throws Exception
	{
		for (int i = 0; i < times; i++) {
			MidpTestSupport.pressKey(m, keyCode);
			for (int f = 0; f < 2; f++) {
				// Waits for the clock to change once per frame, up to 2 s each, and stops early if
				// the loop has ended.
				int clock = GameCanvas.clock;
				for (int k = 0; k < 200 && GameCanvas.clock == clock && loopRunning(); k++)
					Thread.sleep(10);
			}
		}
	}

	/** Waits up to 8 s until the board's piece falls after the countdown. */
	static void waitFalling() throws Exception
	{
		Board b = GameCanvas.board;
		// 160 x 50 ms = 8 s.
		for (int i = 0; i < 160 && (b.isCountingDown() || b.getCurrentPiece().isEmpty()); i++)
			Thread.sleep(50);
	}

	static void waitScreen(int id) throws Exception
	{
		// Waits up to 10 s without failing, so the caller asserts the screen.
		for (int i = 0; i < 200 && GameCanvas.screenId != id; i++)
			Thread.sleep(50);
	}
}
