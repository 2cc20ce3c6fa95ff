/*
 * Loads the game's sprite sheets once. It then checks frame stepping in an Animation, the line
 * table decodeText builds for a width, and what drawLine and BitmapFont draw or measure.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite animation, text wrapping and bitmap-font drawing through the loaded game sheets. */
public class RendererTest
{
	private static final String TEXT = "00 000 0\n00 00000";

	@BeforeClass
	public static void loadGame()
	{
		MidpTestSupport.init();
		GloftTEPH.canvas = new GameCanvas();
		GameCanvas.load();
	}

	private static int litPixels(final Image image)
	{
		final int[] px = new int[image.getWidth() * image.getHeight()];
		image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int lit = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) != 0)
				lit++;
		return lit;
	}

	private static Image blackImage(final int w, final int h)
	{
		final Image image = Image.createImage(w, h);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		return image;
	}

	@Test
	public void animationWalksItsColumnAndReportsTheLastFrame()
	{
		final Image image = blackImage(20, 20);
		final Animation a = new Animation(GameCanvas.sprites[27], 3, 3);
		a.setColumn(2);
		a.setFrame(0);
		a.setSpeed(100);
		assertEquals(4, GameCanvas.sprites[27].frameCount(2));
		final StringBuffer frames = new StringBuffer();
		final StringBuffer last = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			a.advance();
			a.paint(image.getGraphics());
			frames.append(a.getFrame());
			last.append(a.isLastFrame() ? 'L' : '-');
		}
		// The frame shown after each advance is 0 once, then 1, 2 and 3 twice each, then back to
		// 0; isLastFrame holds only while frame 3 shows.
		assertEquals("01122330", frames.toString());
		assertEquals("-----LL-", last.toString());
		assertTrue(litPixels(image) > 0);
	}

	@Test
	public void decodeTextWrapsToTheWidthAndBreaksAtNewline()
	{
		// Reads as a count of 4 lines followed by start and end offsets: 0-6 "00 000", 7-8 "0",
		// 9-11 "00" ended by the newline, and 12-17 "00000". Width 32 splits the first text line
		// before its last word.
		assertArrayEquals(new short[] { 4, 0, 6, 7, 8, 9, 11, 12, 17 }, GameCanvas.sprites[27].decodeText(TEXT, 32));
	}

	@Test
	public void drawLineDrawsOnlyExistingLines()
	{
		final Renderer r = GameCanvas.sprites[27];
		final short[] enc = r.decodeText(TEXT, 32);
		final Image first = blackImage(60, 20);
		r.drawLine(first.getGraphics(), TEXT, enc, 30, 10, 0, 1);
		assertTrue(litPixels(first) > 0);
		final Image past = blackImage(60, 20);
		// enc[0] is the line count, so line index 4 lies past the last line and nothing is drawn.
		r.drawLine(past.getGraphics(), TEXT, enc, 30, 10, enc[0], 1);
		assertEquals(0, litPixels(past));
	}

	@Test
	public void bitmapFontLoadsTheShippedFont()
	{
		final BitmapFont f = new BitmapFont();
		assertTrue(f.load("/font.dat"));
		assertTrue(f.getHeight() > 0);
		int word = 0;
		for (char c : "Wall".toCharArray())
			word += f.getAdvance(c);
		assertTrue(word > f.getAdvance('W'));
		// The advances of W, a, l and l sum to 20.
		assertEquals(20, word);
	}
}
