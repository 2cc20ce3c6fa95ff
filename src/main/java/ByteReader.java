/*
 * Wraps a byte array with a read/write cursor. The array is filled either from a bundled resource
 * or created empty at a given size. It is then read as signed or unsigned bytes and as
 * little-endian 16- and 32-bit values, or written to byte by byte. Reads past the end, or on a
 * buffer that failed to load, give 0 instead of throwing. decodeIntArray ignores the cursor and
 * parses the whole buffer as a tagged, possibly nested primitive array whose header bytes choose
 * element width, count width and nesting.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Binary cursor helper providing reads and writes over a byte buffer,
 * plus a decoder for serialized primitive arrays.
 */
public final class ByteReader {

    /**
     * Backing store; it stays null when the resource constructor fails, and then every read
     * returns 0.
     */
    byte[] data;
    /**
     * Index of the next byte to read or write, shared by both directions.
     */
    int position;
    /**
     * Usable size; reads and writes stop at this index.
     */
    int length;

    /**
     * Held only while the resource is being read, and set back to null afterwards.
     */
    private static DataInputStream loader = null;

    public ByteReader(String resource) {
        try {
            loader = new DataInputStream(GloftTEPH.canvas.getClass().getResourceAsStream(resource));
            // The size comes from available() on the opened stream, and readFully then expects
            // exactly that many bytes.
            length = loader.available();
            position = 0;
            data = new byte[length];
            loader.readFully(data);
            loader.close();
            loader = null;
        } catch (Exception e) {
            // resource could not be read; the buffer stays unset
        }
    }

    public ByteReader(int size) {
        length = size;
        position = 0;
        data = new byte[length];
    }

    final int read() {
        // Returns the next byte sign-extended, so 0xFF comes back as -1; at or past length it
        // returns 0 without advancing.
        if (data == null || position > length - 1) {
            return 0;
        }
        return data[position++];
    }

    final int getLength() {
        return length;
    }

    final byte readByte() {
        return (byte) read();
    }

    final int readUnsignedByte() {
        // Masking undoes the sign extension of read, so 0xFF reads as 255.
        return 0xFF & read();
    }

    final void readBytes(byte[] target, int count) {
        readBytesCount(target, count);
    }

    final int readBytesCount(byte[] target, int count) {
        if (target == null || count <= 0 || data == null) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            // Bytes always land from index 0 of target, and past the end of data they are 0.
            // Example: count 4 with two bytes left yields those two bytes, then two zeros.
            target[0 + i] = (byte) read();
        }
        return count;
    }

    final int readInt() {
        // Operands are evaluated left to right, so the first byte read is the lowest. Example:
        // bytes 01 02 00 00 give 0x0201, which is 513.
        return ((0xFF & read()) | ((0xFF & read()) << 8)
                | ((0xFF & read()) << 16) | ((0xFF & read()) << 24));
    }

    final short readShort() {
        // Little-endian like readInt: bytes FF 7F give 0x7FFF, and 00 80 gives -32768 after the
        // cast.
        return (short) (0xFF & read() | ((read() & 0xFF) << 8));
    }

    final int readUnsignedShort() {
        // Same layout as readShort but kept positive, so 00 80 gives 32768.
        return (0xFF & read() | ((read() & 0xFF) << 8)) & 0xFFFF;
    }

    final void writeBytes(byte[] source, int count) {
        // A negative count writes nothing.
        if (source == null || count < 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            byte b = source[i];
            // Bytes past the end of the buffer are skipped while source is still walked.
            if (data != null && position < length) {
                data[position++] = b;
            }
        }
    }

    final short readShortValue() {
        return (short) (0xFF & read() | ((read() & 0xFF) << 8));
    }

    /**
     * Decodes the buffer as a serialized int array.
     */
    public final int[] decodeIntArray() {
        // Parsing starts from byte 0 of the whole buffer whatever the position is, and the result
        // is cast, so the top-level header must describe an int array.
        return (int[]) decodeObject(new ByteArrayInputStream(data));
    }

    private static int readStreamShort(InputStream in) throws IOException {
        // Reads a little-endian unsigned 16-bit value from the stream.
        return in.read() & 0xFF | (in.read() & 0xFF) << 8;
    }

    private static Object decodeObject(InputStream in) {
        Object result = null;
        try {
            // The high nibble is the stored width kind, the low three bits are the element type,
            // and bit 3 picks a 16-bit count over an 8-bit one. Example: 0x22 means ints stored as
            // four bytes each with an 8-bit count; 0x0A means ints stored as signed bytes with a
            // 16-bit count.
            int header = in.read();
            int kind = header >> 4;        // 0=byte,1=short,2=int
            int type = header & 0x7;
            boolean useShortLength = (header & 0x8) != 0;
            int count;
            if (useShortLength) {
                count = readStreamShort(in);
            } else {
                count = in.read();
            }
            switch (type) {
                case 0: {
                    // 8-bit elements
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bytes[i] = (byte) in.read();
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    // 16-bit elements (sign extended)
                    short[] shorts = new short[count];
                    // Kind 0 stores each short as one signed byte; any other kind uses two
                    // little-endian bytes.
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (byte) in.read();
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (short) readStreamShort(in);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    // 32-bit elements
                    int[] ints = new int[count];
                    // Kind 0 widens signed bytes, kind 1 widens signed 16-bit values, and any
                    // other kind reads full four-byte little-endian ints.
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (byte) in.read();
                        }
                    } else if (kind == 1) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (short) readStreamShort(in);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (in.read() & 0xFF)
                                    | ((in.read() & 0xFF) << 8)
                                    | ((in.read() & 0xFF) << 16)
                                    | ((in.read() & 0xFF) << 24);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    // Nested object array
                    Object[] children;
                    // Types 3 to 7 are arrays of arrays. The low two bits pick byte (0), short (1)
                    // or otherwise int, and kind 2 makes the children one-dimensional, while any
                    // other kind makes them two-dimensional.
                    switch (type & 0x3) {
                        case 0:
                            children = kind == 2 ? new byte[count][] : new byte[count][][];
                            break;
                        case 1:
                            children = kind == 2 ? new short[count][] : new short[count][][];
                            break;
                        default:
                            children = kind == 2 ? new int[count][] : new int[count][][];
                            break;
                    }
                    for (int i = 0; i < count; i++) {
                        // Each child is decoded recursively from the same stream with its own
                        // header, so children follow one another with no separators.
                        children[i] = decodeObject(in);
                    }
                    result = children;
                    break;
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // An exception inside a level leaves result null for that level, so a child that fails
        // becomes a null element of its parent.
        return result;
    }
}
