/*
 * Holds keyboard key tables as public static lists of KeyEntry and combines them into one list per
 * layout number. Each entry is built from a byte code, a display label and sometimes a third
 * integer. keysForLayout starts a fresh list with baseKeys, appends the entries for the requested
 * layout, then appends the function, arrow, control, punctuation and numpad lists in that order.
 * The static lists are shared and mutable, so a change to any of them shows up in every later
 * keysForLayout result. Each returned list holds the same KeyEntry objects as the tables rather
 * than copies.
 */
package app.util;

import app.keyboard.KeyEntry;

import java.util.ArrayList;
import java.util.Arrays;

public class KeyCodes {
    /**
     * Esc, the letters A to Z and the digits 0 to 9, 37 entries in all, each built with the
     * two-argument constructor; letters and digits use codes equal to their ASCII character
     * values, 65 for A and 48 for 0.
     */
    public static ArrayList<KeyEntry> baseKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) 27, "Esc"),
        new KeyEntry((byte) 65, "A"),
        new KeyEntry((byte) 66, "B"),
        new KeyEntry((byte) 67, "C"),
        new KeyEntry((byte) 68, "D"),
        new KeyEntry((byte) 69, "E"),
        new KeyEntry((byte) 70, "F"),
        new KeyEntry((byte) 71, "G"),
        new KeyEntry((byte) 72, "H"),
        new KeyEntry((byte) 73, "I"),
        new KeyEntry((byte) 74, "J"),
        new KeyEntry((byte) 75, "K"),
        new KeyEntry((byte) 76, "L"),
        new KeyEntry((byte) 77, "M"),
        new KeyEntry((byte) 78, "N"),
        new KeyEntry((byte) 79, "O"),
        new KeyEntry((byte) 80, "P"),
        new KeyEntry((byte) 81, "Q"),
        new KeyEntry((byte) 82, "R"),
        new KeyEntry((byte) 83, "S"),
        new KeyEntry((byte) 84, "T"),
        new KeyEntry((byte) 85, "U"),
        new KeyEntry((byte) 86, "V"),
        new KeyEntry((byte) 87, "W"),
        new KeyEntry((byte) 88, "X"),
        new KeyEntry((byte) 89, "Y"),
        new KeyEntry((byte) 90, "Z"),
        new KeyEntry((byte) 48, "0"),
        new KeyEntry((byte) 49, "1"),
        new KeyEntry((byte) 50, "2"),
        new KeyEntry((byte) 51, "3"),
        new KeyEntry((byte) 52, "4"),
        new KeyEntry((byte) 53, "5"),
        new KeyEntry((byte) 54, "6"),
        new KeyEntry((byte) 55, "7"),
        new KeyEntry((byte) 56, "8"),
        new KeyEntry((byte) 57, "9")
    ));
    /**
     * F1 to F32, 32 entries with consecutive codes starting at 112. Codes past 127 do not fit a
     * signed byte, so from F17 on they are written as negatives that continue the run when read
     * unsigned: -128 is 128 and -113 is 143. F13 onward pass 2 as the third argument.
     */
    public static ArrayList<KeyEntry> functionKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) 112, "F1"),
        new KeyEntry((byte) 113, "F2"),
        new KeyEntry((byte) 114, "F3"),
        new KeyEntry((byte) 115, "F4"),
        new KeyEntry((byte) 116, "F5"),
        new KeyEntry((byte) 117, "F6"),
        new KeyEntry((byte) 118, "F7"),
        new KeyEntry((byte) 119, "F8"),
        new KeyEntry((byte) 120, "F9"),
        new KeyEntry((byte) 121, "F10"),
        new KeyEntry((byte) 122, "F11"),
        new KeyEntry((byte) 123, "F12"),
        new KeyEntry((byte) 124, "F13", 2),
        new KeyEntry((byte) 125, "F14", 2),
        new KeyEntry((byte) 126, "F15", 2),
        new KeyEntry((byte) 127, "F16", 2),
        new KeyEntry((byte) -128, "F17", 2),
        new KeyEntry((byte) -127, "F18", 2),
        new KeyEntry((byte) -126, "F19", 2),
        new KeyEntry((byte) -125, "F20", 2),
        new KeyEntry((byte) -124, "F21", 2),
        new KeyEntry((byte) -123, "F22", 2),
        new KeyEntry((byte) -122, "F23", 2),
        new KeyEntry((byte) -121, "F24", 2),
        new KeyEntry((byte) -120, "F25", 2),
        new KeyEntry((byte) -119, "F26", 2),
        new KeyEntry((byte) -118, "F27", 2),
        new KeyEntry((byte) -117, "F28", 2),
        new KeyEntry((byte) -116, "F29", 2),
        new KeyEntry((byte) -115, "F30", 2),
        new KeyEntry((byte) -114, "F31", 2),
        new KeyEntry((byte) -113, "F32", 2)
    ));
    /**
     * The four arrow keys, all with third argument 1; they are listed Up, Left, Right, Down, so
     * list order differs from the code order 37 to 40.
     */
    public static ArrayList<KeyEntry> arrowKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) 38, "Up Arrow", 1),
        new KeyEntry((byte) 37, "Left Arrow", 1),
        new KeyEntry((byte) 39, "Right Arrow", 1),
        new KeyEntry((byte) 40, "Down Arrow", 1)
    ));
    /**
     * 33 entries. Codes are not unique: -111 is used by both Scroll Lock entries, and 13 (Return)
     * also appears as Enter in numpadKeys, so a code alone does not pick out one entry. Negative
     * values are codes above 127 in byte form, as in functionKeys.
     */
    public static ArrayList<KeyEntry> controlKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) 8, "Backspace"),
        new KeyEntry((byte) 9, "Tab"),
        new KeyEntry((byte) 12, "Clear", 2),
        new KeyEntry((byte) -2, "Clear (2)", 2),
        new KeyEntry((byte) 13, "Return"),
        new KeyEntry((byte) 16, "Shift"),
        new KeyEntry((byte) -96, "Left Shift"),
        new KeyEntry((byte) -95, "Right Shift"),
        new KeyEntry((byte) 17, "Ctrl"),
        new KeyEntry((byte) -94, "Left Ctrl"),
        new KeyEntry((byte) -93, "Right Ctrl", 1),
        new KeyEntry((byte) 18, "Alt"),
        new KeyEntry((byte) -92, "Left Alt", 1),
        new KeyEntry((byte) -91, "Right Alt", 1),
        new KeyEntry((byte) 19, "Pause", 2),
        new KeyEntry((byte) 20, "Caps Lock"),
        new KeyEntry((byte) -111, "Scroll Lock"),
        new KeyEntry((byte) -111, "Scroll Lock (2)", 2),
        new KeyEntry((byte) -112, "Num Lock", 2),
        new KeyEntry((byte) 32, "Space"),
        new KeyEntry((byte) 33, "Page Up", 1),
        new KeyEntry((byte) 34, "Page Down", 1),
        new KeyEntry((byte) 35, "End", 1),
        new KeyEntry((byte) 36, "Home", 1),
        new KeyEntry((byte) 41, "Select", 2),
        new KeyEntry((byte) 42, "Print", 2),
        new KeyEntry((byte) 44, "Print Screen"),
        new KeyEntry((byte) 45, "Insert", 1),
        new KeyEntry((byte) 46, "Delete", 1),
        new KeyEntry((byte) 47, "Help"),
        new KeyEntry((byte) 91, "Left Windows", 1),
        new KeyEntry((byte) 92, "Right Windows", 2),
        new KeyEntry((byte) 93, "Apps", 2)
    ));
    /**
     * 16 entries; codes run from 96 to 111 with 108 absent, and the last entry reuses 13, the same
     * code as Return in controlKeys.
     */
    public static ArrayList<KeyEntry> numpadKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) 96, "Numpad 0"),
        new KeyEntry((byte) 97, "Numpad 1"),
        new KeyEntry((byte) 98, "Numpad 2"),
        new KeyEntry((byte) 99, "Numpad 3"),
        new KeyEntry((byte) 100, "Numpad 4"),
        new KeyEntry((byte) 101, "Numpad 5"),
        new KeyEntry((byte) 102, "Numpad 6"),
        new KeyEntry((byte) 103, "Numpad 7"),
        new KeyEntry((byte) 104, "Numpad 8"),
        new KeyEntry((byte) 105, "Numpad 9"),
        new KeyEntry((byte) 106, "Numpad *"),
        new KeyEntry((byte) 107, "Numpad +"),
        new KeyEntry((byte) 109, "Numpad -"),
        new KeyEntry((byte) 110, "Numpad ."),
        new KeyEntry((byte) 111, "Numpad /", 1),
        new KeyEntry((byte) 13, "Enter", 1)
    ));
    /**
     * 28 entries, mostly with codes above 127 written as negatives. -33 appears twice, once with
     * third argument 2 and once with the two-argument constructor. Layout 1 in keysForLayout adds
     * further entries with codes -70, -65 and -64, which are also used here under other labels.
     */
    public static ArrayList<KeyEntry> punctuationKeys = new ArrayList<>(Arrays.asList(
        new KeyEntry((byte) -70, ";"),
        new KeyEntry((byte) -69, "="),
        new KeyEntry((byte) -68, ","),
        new KeyEntry((byte) -67, "-"),
        new KeyEntry((byte) -66, "."),
        new KeyEntry((byte) -65, "/"),
        new KeyEntry((byte) -64, "`"),
        new KeyEntry((byte) -38, "Keypad Binary"),
        new KeyEntry((byte) -37, "["),
        new KeyEntry((byte) -36, "\\ or pipe"),
        new KeyEntry((byte) -35, "]"),
        new KeyEntry((byte) -34, "'"),
        new KeyEntry((byte) -33, "!", 2),
        new KeyEntry((byte) -33, "Language Specific Key"),
        new KeyEntry((byte) -90, "Browser Back", 2),
        new KeyEntry((byte) -89, "Browser Forward", 2),
        new KeyEntry((byte) -88, "Browser Refresh", 2),
        new KeyEntry((byte) -87, "Browser Stop", 2),
        new KeyEntry((byte) -86, "Browser Search", 2),
        new KeyEntry((byte) -85, "Browser Favorites", 2),
        new KeyEntry((byte) -84, "Browser Start and Home", 2),
        new KeyEntry((byte) -76, "Start Mail", 2),
        new KeyEntry((byte) -75, "Select Media", 2),
        new KeyEntry((byte) -74, "Start Application 1", 2),
        new KeyEntry((byte) -73, "Start Application 2", 2),
        new KeyEntry((byte) -6, "Play", 2),
        new KeyEntry((byte) -5, "Zoom", 2),
        new KeyEntry((byte) -30, "<")
    ));

    // Builds the full key list; entries specific to the given layout follow the letters and digits.
    public static ArrayList<KeyEntry> keysForLayout(int layout)
    {
        // A new list is built on every call, so adding to or removing from the result leaves the
        // static tables alone, though the KeyEntry objects in it are still shared.
        ArrayList<KeyEntry> keys = new ArrayList<>();
        // Base keys go first, so while baseKeys is unchanged, index 0 is Esc and indices 0 to 36
        // hold the same entries for every layout.
        keys.addAll(baseKeys);
        // Layouts 1 to 13 add entries here. Any other value, including 0 or a negative number,
        // matches no case, so the result holds only the common lists: 37 + 32 + 4 + 33 + 28 + 16 =
        // 150 entries. For example, layout 2 adds 10 entries for 160 in all, and layout 1 adds 19
        // for 169.
        switch (layout)
        {
            // Every layout entry here passes 3 as the third argument, a value no common-list entry
            // uses, and the codes overlap the common lists: 8, 9 and 13 carry è, _ and = here,
            // while controlKeys has them as Backspace, Tab and Return. Entries are appended in the
            // order written, so 13 comes before 12 in the result.
            case 1:
            {
                keys.add(new KeyEntry((byte) 41, "\u00b2", 3));
                keys.add(new KeyEntry((byte) 2, "&", 3));
                keys.add(new KeyEntry((byte) 3, "\u00e9", 3));
                keys.add(new KeyEntry((byte) 4, "\"", 3));
                keys.add(new KeyEntry((byte) 5, "'", 3));
                keys.add(new KeyEntry((byte) 6, "(", 3));
                keys.add(new KeyEntry((byte) 7, "-", 3));
                keys.add(new KeyEntry((byte) 8, "\u00e8", 3));
                keys.add(new KeyEntry((byte) 9, "_", 3));
                keys.add(new KeyEntry((byte) 10, "\u00e7", 3));
                keys.add(new KeyEntry((byte) 11, "\u00e0", 3));
                keys.add(new KeyEntry((byte) 13, "=", 3));
                keys.add(new KeyEntry((byte) 12, ")", 3));
                keys.add(new KeyEntry((byte) 53, "!", 3));
                keys.add(new KeyEntry((byte) 51, ";", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));

                // These three use the two-argument constructor, unlike the rest of this case, and
                // repeat codes -70, -65 and -64 from punctuationKeys with other labels. Because
                // the layout block comes before punctuationKeys in the result, these entries
                // appear first.
                keys.add(new KeyEntry((byte) -70, "$"));
                keys.add(new KeyEntry((byte) -65, ":"));
                keys.add(new KeyEntry((byte) -64, "\uFFFD"));
                break;
            }
            // Cases 2 to 7 and 9 to 13 all use codes 41, 12, 13, 26, 27, 39, 40, 43 and 86, and
            // cases 2 and 9 also add 53; only the labels differ from one case to the next.
            case 2:
            {
                keys.add(new KeyEntry((byte) 41, "^", 3));
                keys.add(new KeyEntry((byte) 12, "\u00df", 3));
                keys.add(new KeyEntry((byte) 13, "\u00b4", 3));
                keys.add(new KeyEntry((byte) 26, "\u00fc", 3));
                keys.add(new KeyEntry((byte) 27, "+", 3));
                keys.add(new KeyEntry((byte) 39, "\u00f6", 3));
                keys.add(new KeyEntry((byte) 40, "\u00e4", 3));
                keys.add(new KeyEntry((byte) 43, "#", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                keys.add(new KeyEntry((byte) 53, "-", 3));
                break;
            }
            case 3:
            {
                keys.add(new KeyEntry((byte) 41, "\u00ba", 3));
                keys.add(new KeyEntry((byte) 12, "'", 3));
                keys.add(new KeyEntry((byte) 13, "\u00a1", 3));
                keys.add(new KeyEntry((byte) 26, "`", 3));
                keys.add(new KeyEntry((byte) 27, "+", 3));
                keys.add(new KeyEntry((byte) 39, "\u00f1", 3));
                keys.add(new KeyEntry((byte) 40, "\u00b4", 3));
                keys.add(new KeyEntry((byte) 43, "\u00e7", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            case 4:
            {
                keys.add(new KeyEntry((byte) 41, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 12, "+", 3));
                keys.add(new KeyEntry((byte) 13, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 26, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 27, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 39, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 40, "\uFFFD", 3));
                keys.add(new KeyEntry((byte) 43, "'", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            // Case 5 falls through to case 6, so both layouts produce the same nine entries.
            case 5:
            case 6:
            {
                keys.add(new KeyEntry((byte) 41, "\u00bd", 3));
                keys.add(new KeyEntry((byte) 12, "+", 3));
                keys.add(new KeyEntry((byte) 13, "\u00b4", 3));
                keys.add(new KeyEntry((byte) 26, "\u00e5", 3));
                keys.add(new KeyEntry((byte) 27, "\u00a8", 3));
                keys.add(new KeyEntry((byte) 39, "\u00e6", 3));
                keys.add(new KeyEntry((byte) 40, "\u00f8", 3));
                keys.add(new KeyEntry((byte) 43, "'", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            case 7:
            {
                keys.add(new KeyEntry((byte) 41, "@", 3));
                keys.add(new KeyEntry((byte) 12, "/", 3));
                keys.add(new KeyEntry((byte) 13, "\u00b0", 3));
                keys.add(new KeyEntry((byte) 26, "\u00a8", 3));
                keys.add(new KeyEntry((byte) 27, "*", 3));
                keys.add(new KeyEntry((byte) 39, "+", 3));
                keys.add(new KeyEntry((byte) 40, "\u00b4", 3));
                keys.add(new KeyEntry((byte) 43, "<", 3));
                keys.add(new KeyEntry((byte) 86, "]", 3));
                break;
            }
            // Uses most of case 1's codes and labels, but gives 7, 9, 13 and 53 other labels, adds
            // entries for 39, 40 and 43, and has none of case 1's three two-argument entries; 19
            // entries in all.
            case 8:
            {
                keys.add(new KeyEntry((byte) 41, "\u00b2", 3));
                keys.add(new KeyEntry((byte) 2, "&", 3));
                keys.add(new KeyEntry((byte) 3, "\u00e9", 3));
                keys.add(new KeyEntry((byte) 4, "\"", 3));
                keys.add(new KeyEntry((byte) 5, "'", 3));
                keys.add(new KeyEntry((byte) 6, "(", 3));
                keys.add(new KeyEntry((byte) 7, "\u00a7", 3));
                keys.add(new KeyEntry((byte) 8, "\u00e8", 3));
                keys.add(new KeyEntry((byte) 9, "!", 3));
                keys.add(new KeyEntry((byte) 10, "\u00e7", 3));
                keys.add(new KeyEntry((byte) 11, "\u00e0", 3));
                keys.add(new KeyEntry((byte) 13, "-", 3));
                keys.add(new KeyEntry((byte) 12, ")", 3));
                keys.add(new KeyEntry((byte) 53, "=", 3));
                keys.add(new KeyEntry((byte) 51, ";", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                keys.add(new KeyEntry((byte) 39, "m", 3));
                keys.add(new KeyEntry((byte) 40, "\u00f9", 3));
                keys.add(new KeyEntry((byte) 43, "\u00b5", 3));
                break;
            }
            case 9:
            {
                keys.add(new KeyEntry((byte) 41, "#", 3));
                keys.add(new KeyEntry((byte) 12, "-", 3));
                keys.add(new KeyEntry((byte) 13, "=", 3));
                keys.add(new KeyEntry((byte) 26, "^", 3));
                keys.add(new KeyEntry((byte) 27, "\u00b8", 3));
                keys.add(new KeyEntry((byte) 39, ";", 3));
                keys.add(new KeyEntry((byte) 40, "`", 3));
                keys.add(new KeyEntry((byte) 43, "<", 3));
                keys.add(new KeyEntry((byte) 86, "\u00ab", 3));
                keys.add(new KeyEntry((byte) 53, "\u00e9", 3));
                break;
            }
            case 10:
            {
                keys.add(new KeyEntry((byte) 41, "\\", 3));
                keys.add(new KeyEntry((byte) 12, "'", 3));
                keys.add(new KeyEntry((byte) 13, "\u00ec", 3));
                keys.add(new KeyEntry((byte) 26, "\u00e8", 3));
                keys.add(new KeyEntry((byte) 27, "+", 3));
                keys.add(new KeyEntry((byte) 39, "\u00f2", 3));
                keys.add(new KeyEntry((byte) 40, "\u00e0", 3));
                keys.add(new KeyEntry((byte) 43, "\u00f9", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            case 11:
            {
                keys.add(new KeyEntry((byte) 41, "|", 3));
                keys.add(new KeyEntry((byte) 12, "+", 3));
                keys.add(new KeyEntry((byte) 13, "\\", 3));
                keys.add(new KeyEntry((byte) 26, "\u00e5", 3));
                keys.add(new KeyEntry((byte) 27, "\u00a8", 3));
                keys.add(new KeyEntry((byte) 39, "\u00f8", 3));
                keys.add(new KeyEntry((byte) 40, "\u00e6", 3));
                keys.add(new KeyEntry((byte) 43, "'", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            case 12:
            {
                keys.add(new KeyEntry((byte) 41, "\\", 3));
                keys.add(new KeyEntry((byte) 12, "'", 3));
                keys.add(new KeyEntry((byte) 13, "\u00ab", 3));
                keys.add(new KeyEntry((byte) 26, "+", 3));
                keys.add(new KeyEntry((byte) 27, "\u00b4", 3));
                keys.add(new KeyEntry((byte) 39, "\u00e7", 3));
                keys.add(new KeyEntry((byte) 40, "\u00ba", 3));
                keys.add(new KeyEntry((byte) 43, "~", 3));
                keys.add(new KeyEntry((byte) 86, "<", 3));
                break;
            }
            case 13:
            {
                keys.add(new KeyEntry((byte) 41, "`", 3));
                keys.add(new KeyEntry((byte) 12, "-", 3));
                keys.add(new KeyEntry((byte) 13, "=", 3));
                keys.add(new KeyEntry((byte) 26, "[", 3));
                keys.add(new KeyEntry((byte) 27, "]", 3));
                keys.add(new KeyEntry((byte) 39, ";", 3));
                keys.add(new KeyEntry((byte) 40, "'", 3));
                keys.add(new KeyEntry((byte) 43, "#", 3));
                keys.add(new KeyEntry((byte) 86, "\\", 3));
                break;
            }
        }
        // The common lists follow the layout block in a fixed order: function, arrow, control,
        // punctuation, numpad. Changing this order or any list's size shifts the index of every
        // later entry in the result.
        keys.addAll(functionKeys);
        keys.addAll(arrowKeys);
        keys.addAll(controlKeys);
        keys.addAll(punctuationKeys);
        keys.addAll(numpadKeys);
        return keys;
    }
}
