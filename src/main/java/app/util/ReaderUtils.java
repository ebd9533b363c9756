package app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

/**
 * Reads a whole response body.
 */
public class ReaderUtils {

    /**
     * All lines of the reader joined by "\n"; the reader is closed afterwards.
     */
    public static String readAll(BufferedReader reader) throws IOException {
        try (BufferedReader r = reader) {
            return r.lines().collect(Collectors.joining("\n"));
        }
    }
}
