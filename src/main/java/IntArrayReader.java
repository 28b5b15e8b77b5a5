/*
 * Reads count big-endian ints into a new array; a stream that ends early throws instead of
 * returning partial data.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class IntArrayReader {

    public static int[] readIntArray(DataInputStream dis, int count) throws IOException {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = dis.readInt();
        }
        return result;
    }
}
