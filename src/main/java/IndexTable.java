public interface IndexTable {

    /**
     * Identity table: each entry equals its index.
     */
    byte[] indexes = {
        (byte) 0, (byte) 1, (byte) 2, (byte) 3,
        (byte) 4, (byte) 5, (byte) 6, (byte) 7,
    };
}
