/*
 * Static helpers for packing values into byte arrays, plus a random range and a short count
 * formatter. readInt and writeInt store ints little-endian, with the least significant byte first.
 * longToBytes and bytesToLong use big-endian order, so the two formats cannot be mixed. The grid
 * methods walk a two-dimensional int array row by row, four bytes per cell, starting at byte 5 of
 * the buffer.
 */
import java.util.Random;

public final class ByteUtil
{
  private static Random random = new Random();
    private ByteUtil()
    {
    }

    public static byte readByte(byte[] buffer, int offset)
    {
        return buffer[offset];
    }

    public static void writeByte(byte[] buffer, int offset, int data)
    {
        buffer[offset] = (byte)data;
    }

    public static boolean readBoolean(byte[] buffer, int offset)
    {
        if(buffer[offset] == 0)
            return false;
        return true;
    }

    public static void writeBoolean(byte[] buffer, int offset, boolean data)
    {
        buffer[offset] = (byte)(data ? 1 : 0);
    }

	/**
	 * Returns the integer according to the little-endian scheme
	 * @param buffer byte[]
	 * @param offset int 
	 * @return int
	 */
	public static int readInt(final byte[] buffer, final int offset)
	{
      int b1 = buffer[offset] & 0xFF;
		int b2 = buffer[offset + 1] & 0xFF;
		int b3 = buffer[offset + 2] & 0xFF;
		int b4 = buffer[offset + 3] & 0xFF;

		// Masking each byte with 0xFF stops sign extension; bytes 0x01, 0x00, 0x00, 0x80 give
		// 0x80000001.
		return b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}
		/**
		 * Writes the integer to the buffer, the least significant
		 * byte at the offset
		 * @param buffer byte[]
		 * @param offset int
		 * @param value int
		 */
		public static void writeInt(final byte[] buffer, final int offset, final int value) {
			buffer[offset + 3] = (byte)(value >> 24);
			buffer[offset + 2] = (byte)(value >> 16);
			buffer[offset + 1] = (byte)(value >> 8);
			buffer[offset] = (byte)(value);
		}

	/**
	 * Returns a byte copy
	 * @param buffer byte[]
	 * @param offset int
	 * @param length int
	 * @return byte[]
	 */
	public static byte[] copyBytes(final byte[] buffer, final int offset, final int length)
	{
		final byte[] tempBuffer = new byte[length];
		System.arraycopy(buffer, offset, tempBuffer, 0, length);
		return tempBuffer;
	}

	/**
	 * Reads the integers from the buffer to the matrix starting at offset 5
	 * @param buffer byte[]
	 * @param matrix int[][]
	 */
	public static void readGrid(final byte[] buffer, final int[][] matrix) {
		// Bytes 0 to 4 are left for other data; a 2x3 matrix reads bytes 5 through 28 in row
		// order, so the buffer needs at least 5 + 4 * cells bytes.
		int byteIndex = 5;

		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = readInt (buffer, byteIndex);
				byteIndex += 4;
			}
		}
	}

	public static void writeGrid(final int[][] matrix, final byte[] buffer)
	{
		int nextByte = 5;

		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				writeInt (buffer, nextByte, matrix[i][j]);
				nextByte += 4;
			}
		}
	}

	public static void writeGridSkipFirstRow(final int[][] matrix, final byte[] saveData, final int currentLevelID)
	{
		int nextByte = 5;

		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[i].length; j++) {
				// Row 0's slots are still counted, so later rows land at the same offsets as in
				// writeGrid, but their bytes in saveData are left as they were.
				if (i != 0) writeInt(saveData, nextByte, matrix[i][j]);
				nextByte += 4;
			}
		}
	}

	public static void writeBytes(final byte[] buffer, final int offset, final byte[] data, final int length)
	{
		System.arraycopy(data, 0, buffer, offset, length);
	}

	public static void copyGrid(final int[][] source, final int[][] destination)
	{
		for (int i = 0; i < source.length; i++)
			for (int j = 0; j < source[i].length; j++)
				destination[i][j] = source[i][j];
	}

	public static byte[] longToBytes(long value)
	{
		byte[] bytes = new byte[8];
		// Fills from index 7 down, so the most significant byte ends up at index 0.
		for(int i=7; i >= 0; i--)
		{
			bytes[i] = (byte)(value & 0xFF);
			value >>= 8;
		}
		return bytes;
	}

	public static long bytesToLong(byte[] bytes)
	{
        long result = 0;
		for (int i = 0; i < 8; i++)
      result = (result << 8) | (bytes[i] & 0xFF);
		return result;
	}
    public static int randomRange(int min, int max)
    {
        // max is used as the modulus, so it acts as a count of values after min, not as an upper
        // bound: randomRange(5, 3) aims at 5, 6 or 7.
        return min + Math.abs(random.nextInt()) % max;
    }

    public static String formatCount(String count)
    {
        // Drops whole groups of three trailing characters by length, without rounding: "1234567"
        // becomes "1M" and "999999" becomes "999K".
        if(count.length() > 9)
            count = (new StringBuffer()).append(count.substring(0, count.length() - 9)).append("B").toString();
        else
        if(count.length() > 6)
            count = (new StringBuffer()).append(count.substring(0, count.length() - 6)).append("M").toString();
        else
        if(count.length() > 3)
            count = (new StringBuffer()).append(count.substring(0, count.length() - 3)).append("K").toString();
        return count;
    }
};
