/**
 * Holds a shared constant table of eight byte values, 0 through 7, in order.
 */
public interface IndexTable {

    byte[] indexes = {
        0, 1, 2, 3,
        4, 5, 6, 7,
    };
}
