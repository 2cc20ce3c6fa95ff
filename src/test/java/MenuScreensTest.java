/*
 * Moves through the menu with DOWN (-2) and FIRE (-5). It toggles Hold and Ghost in Options and
 * checks their effect in play, plus Ghost's persistence across a relaunch. It also checks that
 * Help scrolls by 16 pixels and that More games sends the MIDlet property's URL as a platform
 * request.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Options, Help and More games, chosen from the real MIDlet's menu with keys. */
public class MenuScreensTest
{
	private static final int DOWN = -2;
	private static final int FIRE = -5;

	/** From the menu: Options, the option (2 Ghost, 3 Hold), Back. */
	private static void toggle(GloftTEPH m, int option) throws Exception
	{
		Play.press(m, DOWN, 6);
		Play.press(m, FIRE, 1);
		Play.press(m, DOWN, option);
		Play.press(m, FIRE, 1);
		// Going down option entries and then 5 - option entries totals five, which reaches Back
		// whichever option was toggled.
		Play.press(m, DOWN, 5 - option);
		Play.press(m, FIRE, 1);
	}

	/** Starts a marathon, then taps the hold box and presses the hold key. */
	private static Board holdByKeyAndTap(GloftTEPH m) throws Exception
	{
		Play.press(m, FIRE, 1);
		Play.waitFalling();
		GloftTEPH.canvas.pointerPressed(20, 100);
		GloftTEPH.canvas.pointerReleased(20, 100);
		Play.press(m, '0', 1);
		return GameCanvas.board;
	}

	@Test
	public void holdTurnedOffHoldsNeitherByKeyNorByTap() throws Exception
	{
		GloftTEPH m = Play.launch();
		// Toggles only when needed, so the test starts with Hold off whatever an earlier run
		// saved.
		if (SaveStore.isHoldOn())
			toggle(m, 3);
		assertFalse(SaveStore.isHoldOn());
		// With Hold off, neither the tap nor the key holds, so the hold is still available.
		assertTrue(holdByKeyAndTap(m).isHoldAvailable());
		Play.press(m, -7, 1);
		toggle(m, 3);
		// With Hold turned on, the tap or the key uses the hold, so it is no longer available.
		assertFalse(holdByKeyAndTap(m).isHoldAvailable());
		Play.quit(m);
	}

	/** Starts a marathon and reads the bottom cell of column 4, where the ghost lands. */
	private static int bottomCell(GloftTEPH m) throws Exception
	{
		Play.press(m, FIRE, 1);
		Play.waitFalling();
		Thread.sleep(200);
		return MidpTestSupport.screen().getRGB(113, 300) & 0xFFFFFF;
	}

	@Test
	public void ghostTurnedOffSurvivesARestart() throws Exception
	{
		GloftTEPH m = Play.launch();
		if (!SaveStore.isGhostOn())
			toggle(m, 2);
		assertTrue(GameOptions.ghostOn);
		assertTrue(bottomCell(m) != 0x181828);
		Play.press(m, -7, 1);
		toggle(m, 2);
		Play.quit(m);

		m = Play.launch();
		assertFalse(GameOptions.ghostOn);
		// After the relaunch the saved setting is read back: no ghost is drawn, and the pixel
		// shows the value seen without one.
		assertEquals(0x181828, bottomCell(m));
		Play.quit(m);
	}

	@Test
	public void helpScrollsUpByALine() throws Exception
	{
		GloftTEPH m = Play.launch();
		Play.press(m, DOWN, 8);
		Play.press(m, FIRE, 1);
		BufferedImage before = copy(MidpTestSupport.screen());
		Play.press(m, DOWN, 1);
		BufferedImage after = MidpTestSupport.screen();
		int lit = 0;
		for (int y = 110; y < 320; y++)
			for (int x = 5; x < 227; x++) {
				// Each pixel after the press equals the pixel 16 rows lower before it, so the text
				// moved up by one 16-pixel line.
				assertEquals(before.getRGB(x, y + 16), after.getRGB(x, y));
				if ((after.getRGB(x, y) & 0xFFFFFF) != 0)
					lit++;
			}
		// Requiring more than 200 lit pixels keeps two blank screens from passing the comparison.
		assertTrue(lit > 200);
		Play.quit(m);
	}

	@Test
	public void moreGamesRequestsThePropertysUrl() throws Exception
	{
		GloftTEPH m = Play.launch();
		Play.press(m, DOWN, 9);
		Play.press(m, FIRE, 1);
		for (int i = 0; i < 40 && MidpTestSupport.platformRequests.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(m.getAppProperty("More-Games-URL"), MidpTestSupport.platformRequests.get(0));
		assertEquals("http://localhost/more-games", MidpTestSupport.platformRequests.get(0));
		Play.quit(m);
	}

	private static BufferedImage copy(BufferedImage image)
	{
		BufferedImage c = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		c.getGraphics().drawImage(image, 0, 0, null);
		return c;
	}
}
