/*
 * Loads a packed bitmap font from a string and draws its glyphs through Graphics.drawRGB. load
 * reads a glyph count, a height and a bit depth, then each glyph's code and width followed by its
 * packed pixels. It stores all pixel bytes back to back, and offsets[i] marks where glyph i
 * begins. Glyph codes must arrive in ascending order because findGlyph binary searches them.
 * drawGlyph unpacks one glyph into pixelBuffer and returns its width; a space is treated as a
 * fixed advance of 3.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
	private int height;
	private int[] pixelBuffer;
	private byte[] bitmapData;
	private byte[] glyphWidths;
	private int[] glyphCodes;
	private int[] offsets;
	private int depth;
	private int shiftAmount;
	private int mask;
	private int valueMask;
	private int bitIndex;
	private int color;
	private int count;
	public static int[] palette = { 0xFFFFFFFF, 0xFF00284A, 0xFF00B6FF, 0xFF00284A, 0xFFFFAA18, 0xFF00284A, 0xFFFF0000, 0xFFFF0000, 0xFFF0A836, 0xFFAC5100 };
	public static int cellSize = 10;

	/**
	 * Loads the font data from the given string
	 * @param strFontImage String
	 * @return boolean
	 */
	final boolean load(final String strFontImage)
	{
		color = palette[0];
		depth = 1;
		final byte[] buffer = new byte[100];
		final ByteReader reader = new ByteReader (strFontImage);
		final ByteReader writer = new ByteReader (reader.length);

		count = reader.readShortValue();

		if (count <= 0)
			return false;

		glyphCodes = new int[count];
		glyphWidths = new byte[count];

		height = reader.read();

		if (height <= 0)
			return false;

		pixelBuffer = new int[height * height << 1];

		depth = reader.read();
		// With depth 1 each byte holds eight one-bit pixels (shift 3, mask 7); with depth 2, shift
		// 2 packs four two-bit pixels per byte, and bitIndex 1 doubles the in-byte position.
		shiftAmount = 4 - depth;

		if (depth == 1) {
			mask = 7;
			valueMask = 1;
          bitIndex = 0;
		} else {
			mask = 3;
			valueMask = 3;
			bitIndex = 1;
		}

		offsets = new int[count + 1];

		offsets[0] = 0;

		for (int i = 0; i < count; i++) {
          glyphCodes[i] = reader.readUnsignedShort();
			glyphWidths[i] = (byte) reader.read();

			// Payload is width*height pixels divided by the pixels per byte, plus one; for width
			// 5, height 8 and depth 1 that is 1 + (40 >> 3) = 6 bytes, and it must fit the
			// 100-byte scratch buffer.
			final int payloadLength = 1 + (glyphWidths[i] * height >> shiftAmount);
			reader.readBytes(buffer, payloadLength);
			offsets[i + 1] = offsets[i] + payloadLength;
			writer.writeBytes(buffer, payloadLength);
		}

		bitmapData = writer.data;
		writer.data = null;

		return true;
	}

	final void setColor(final int rgb)
	{
		color = rgb | 0xFF000000;
	}

	final int drawGlyph(final Graphics g, final int ch, final int x, final int y)
	{
		if (ch == 32)
			return 3;

		final int glyph = findGlyph(ch);

		if (glyph == -1)
			return 0;

		int[] pixels = pixelBuffer;
		int pixelsLength = height * glyphWidths[glyph];

		if (pixels == null)
			pixels = new int[pixelsLength];

		while (--pixelsLength >= 0) {
			final int byteIndex = pixelsLength >> shiftAmount;
			// Pixel p sits in byte p >> shiftAmount at bit (p & mask) << bitIndex; value 1 means
			// ink in the current colour, and anything else becomes 0xFF00FF, whose zero alpha
			// drawRGB with processAlpha true leaves transparent.
			final int shiftBitCount = (pixelsLength & mask) << bitIndex;
			final int pixelValueIndex = (bitmapData[offsets[glyph] + byteIndex] >> shiftBitCount)
					& valueMask;

			if (pixelValueIndex - 1 == 0) {
				pixels[pixelsLength] = color | 0xF000000;
				continue;
			}
          pixels[pixelsLength] = 0xFF00FF;
		}

		final int glyphWidth = glyphWidths[glyph];
		g.drawRGB (pixelBuffer, 0, glyphWidth, x, y, glyphWidth, height, true);
		return glyphWidth;
	}

	final int getHeight()
	{
		return height;
	}

	final int getAdvance(final int ch)
	{
		if ( ch == ' ')
			return 3;

		final int glyph = findGlyph(ch);
		// The advance adds one pixel of spacing to the glyph width; a code with no glyph advances
		// 0.
		if ( glyph != -1)
			return glyphWidths[glyph] + 1;
		else
			return 0;
	}

	final int findGlyph(final int code)
	{
		int lo = 0;
		int hi = count - 1;

		while (lo <= hi)
		{
			final int mid = (lo + hi) / 2;

			if (glyphCodes[mid] > code)
				hi = mid - 1;
			else if (glyphCodes[mid] < code)
				lo = mid + 1;
			else
				return mid;
		}
		return -1;
	}
}
