/*
 * Supplies piece numbers 1 to 7 from a 14-slot queue filled with two shuffled sets of seven. next
 * reads at queueIndex. When the index reaches 11, the second half moves to the front, a fresh set
 * fills the back, and the index drops to 4, so the next three pieces stay in the queue for peek.
 */
import java.util.Random;

/**
 * Piece generator built from two shuffled sets of 1..7: queue is a 14-entry lookahead queue, bag
 * the scratch set.
 */
public final class PieceQueue
{
	private int[] bag;
	private int[] queue;
	private int queueIndex;

	private static Random random = new Random ();
	private final static int[] pieceOrder = { 3, 6, 7, 4 };

	public PieceQueue()
	{
		bag = new int[7];
		queue = new int[14];
		queueIndex = 0;
	}

	public final void reset(final boolean firstBag)
	{
		refill (firstBag);
	}

	public final int getQueueIndex()
	{
		return queueIndex;
	}

	public final int next()
	{
		final int piece = queue[queueIndex++];

		if (queueIndex == 14) {
			refill (false);
			queueIndex = 0;
		}

		// Taking the piece at index 10 leaves index 11; slots 7 to 13 move to 0 to 6, so the next
		// piece, old slot 11, is now slot 4.
		if (queueIndex == 11) {
			shuffle (false);

			for (int i = 0; i < 7; i++) {
				queue[i] = queue[i + 7];
				queue[i + 7] = bag[i];
			}
          queueIndex = 4;
		}

		return piece;
	}

	public final int peek(final int offset)
	{
		// Only offsets 0 to 2 look ahead; larger ones give 0, which is not a piece number.
		if (offset < 3)
			return queue[queueIndex + offset];
        return 0;
	}

	public final int[] getQueue()
	{
		return queue;
	}

	public final byte[] toBytes()
	{
		final byte[] result = new byte[queue.length];
		for (int i = 0; i < queue.length; i++) result[i] = (byte)queue[i];
		return result;
	}

	private void refill(final boolean isStartQueue)
	{
		shuffle (isStartQueue);

		for (int i = 0; i < 7; i++)
			queue[i] = bag[i];

		shuffle (false);

		for (int i = 0; i < 7; i++)
			queue[i + 7] = bag[i];
	}

	private void shuffle(final boolean isStart)
	{
		for (int i = 0; i < 7; i++)
			bag[i] = i + 1;

		int first = 0;

		if (isStart) {
			queueIndex = 0;
			int piece;
			// The starting set opens with one of 3, 6, 7 or 4, and 1 is put where that piece used
			// to sit so that each piece still appears once; the loop then starts at slot 1.
			bag[0] = pieceOrder[Math.abs (random.nextInt ()) % pieceOrder.length];
			piece = bag[0] - 1;
			bag[piece] = 1;
			first++;
		}

		for (int i = first; i < 7; i++) {
			// Swap targets are drawn from slots 1 to 6, so in a starting set slot 0 keeps its
			// chosen piece.
			final int swapIndex = 1 + Math.abs ((i + random.nextInt ())) % 6;

			final int temp = bag[i];
			bag[i] = bag[swapIndex];
			bag[swapIndex] = temp;
		}
	}

	public final void load(final byte[] data, final int index)
	{
		for (int i = 0; i < queue.length; i++)
			queue[i] = data[i];
		queueIndex = index;
	}

	public static byte randomPiece(final int current)
	{
		int randomValue = 0;
		while ((randomValue = Math.abs ((random.nextInt () % 7)) + 1) == current);
		return (byte)randomValue;
	}

	public static void warmUp()
	{
	}
}
