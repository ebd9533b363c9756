package app.util;

import java.util.BitSet;

/**
 * Builds the fixed-width fields of the update-check seed.
 */
public class EncodingUtils {

    /**
     * Left-pads the value with the pad text to at least width characters: ("7", "F", 3) gives
     * "FF7". Longer values are kept whole.
     */
    public static String encodeField(String value, String pad, int width) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    /**
     * The flags of the first 64 bits as a number, bit 0 lowest.
     */
    public static long toLong(BitSet bits) {
        long[] words = bits.toLongArray();
        return words.length == 0 ? 0L : words[0];
    }
}
