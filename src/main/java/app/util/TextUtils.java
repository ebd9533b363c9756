package app.util;

public class TextUtils {

    /**
     * Capitalize all words in the string.
     * Only the first letter of each word will be capitalized.
     */
    public static String capitalizeWords(String text) {
        StringBuilder sb = new StringBuilder();
        // Splits on single whitespace characters, so runs of spaces yield empty words; each is
        // kept as one space, preserving the original spacing.
        String[] words = text.split("\\s");
        for (int i = 0, l = words.length; i < l; ++i) {
            if (words[i].length() > 0) {
                sb.append(Character.toUpperCase(words[i].charAt(0)));
                // The rest of each word is lowercased, so "hELLO wORLD" becomes "Hello World".
                sb.append(words[i].substring(1).toLowerCase());
            }
            if (i < l - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Capitalize the first letter of the string.
     */
    public static String capitalizeFirst(String s) {
        // Null and empty input are returned unchanged instead of throwing.
        if (s == null || s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }

    /**
     * Count the occurrences of a substring in a string.
     *
     * @return number of occurrences
     */
    public static long countOccurrences(String string, String substring) {
        // An empty substring would match at every index without advancing, so it is treated as
        // zero occurrences.
        if (substring.isEmpty()) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        while ((idx = string.indexOf(substring, idx)) != -1) {
            count++;
            // Skipping past the whole match counts non-overlapping occurrences: "aaaa" contains
            // "aa" twice, not three times.
            idx += substring.length();
        }
        return count;
    }

    /**
     * Indent a multi-line string, where the second and further lines will be indented differently then the first line.
     */
    public static String indentLines(String string, int firstLineIndent, int followingLinesIndent) {
        if (string.contains("\n")) {
            // Carriage returns are dropped first so CRLF text splits into the same lines as LF
            // text.
            String[] lines = string.replace("\r", "").split("\n");
            if (lines.length > 0) {
                String tmp = ThreadUtils.indent(firstLineIndent) + lines[0];
                if (lines.length > 1) {
                    for (int i = 1; i < lines.length; i++) {
                        // Blank following lines are omitted from the result, not just left
                        // unindented.
                        if (!lines[i].isBlank()) {
                            tmp = tmp + "\n" + ThreadUtils.indent(followingLinesIndent) + lines[i];
                        }
                    }
                }
                return tmp;
            }
        }
        return ThreadUtils.indent(firstLineIndent) + string;
    }

    /**
     * Method to left pad strings with a string for a given length
     *
     * @param pad String to pad to the left of string.
     * @param len Length required. When string is already longer no padding will be done.
     * @param str String to pad a string to.
     * @return Modified string.
     */
    public static String padLeft(String pad, int len, String str) {
        // The pad is prepended whole, so a multi-character pad can overshoot len; padLeft("ab", 5,
        // "x") gives "ababx".
        while (str.length() < len) {
            str = pad + str;
        }
        return str;
    }


    public static boolean isBlank(String s) {
        return ThreadUtils.isBlank(s);
    }

    public static double measureTextHeight(String text, double wrappingWidth, String fontFamily, double fontSize) {
        return ThreadUtils.measureText(text, wrappingWidth, fontFamily, fontSize);
    }
}
