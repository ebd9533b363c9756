/*
 * Holds fixed tables that pair numeric key codes with display names, in five groups: special,
 * letter, digit, symbol and keypad keys. The class also joins those groups into one combined list
 * when it loads. Each group is a public static ArrayList copied from an Arrays.asList view, so
 * callers can add or remove entries. The combined list is filled in the static initializer, which
 * runs after the five group fields are set because static initializers run in source order.
 */
package app.apple;

import app.keyboard.KeyEntry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Has only static fields and a static initializer, so the tables are read without creating an
 * instance.
 */
public class KeyCodes {

    /**
     * Lists keys that have no printable character: modifier, arrow, media, navigation and function
     * keys, 48 entries in all. Code 76 appears here as Enter and again in keypadKeys as Keypad
     * Enter.
     */
    public static ArrayList<KeyEntry> specialKeys = new ArrayList<>(Arrays.asList(
            new KeyEntry(36, "Return"),
            new KeyEntry(76, "Enter"),
            new KeyEntry(48, "Tab"),
            new KeyEntry(49, "Space"),
            new KeyEntry(51, "Delete"),
            new KeyEntry(53, "Escape"),
            new KeyEntry(55, "Command"),
            new KeyEntry(56, "Shift"),
            new KeyEntry(57, "Capslock"),
            new KeyEntry(58, "Option"),
            new KeyEntry(59, "Control"),
            new KeyEntry(60, "Right Shift"),
            new KeyEntry(61, "Right Option"),
            new KeyEntry(62, "Right Control"),
            new KeyEntry(123, "Left Arrow"),
            new KeyEntry(124, "Right Arrow"),
            new KeyEntry(125, "Down Arrow"),
            new KeyEntry(126, "Up Arrow"),
            new KeyEntry(72, "Volume Up"),
            new KeyEntry(73, "Volume Down"),
            new KeyEntry(74, "Mute"),
            new KeyEntry(114, "Help"),
            new KeyEntry(115, "Home"),
            new KeyEntry(116, "Page Up"),
            new KeyEntry(117, "Forward Delete"),
            new KeyEntry(119, "End"),
            new KeyEntry(121, "Page Down"),
            new KeyEntry(63, "Function"),
            new KeyEntry(122, "F1"),
            new KeyEntry(120, "F2"),
            new KeyEntry(99, "F3"),
            new KeyEntry(118, "F4"),
            new KeyEntry(96, "F5"),
            new KeyEntry(97, "F6"),
            new KeyEntry(98, "F7"),
            new KeyEntry(100, "F8"),
            new KeyEntry(101, "F9"),
            new KeyEntry(109, "F10"),
            new KeyEntry(103, "F11"),
            new KeyEntry(111, "F12"),
            new KeyEntry(105, "F13"),
            new KeyEntry(107, "F14"),
            new KeyEntry(113, "F15"),
            new KeyEntry(106, "F16"),
            new KeyEntry(64, "F17"),
            new KeyEntry(79, "F18"),
            new KeyEntry(80, "F19"),
            new KeyEntry(90, "F20")
    ));
    /**
     * Letter codes are not in alphabetical order: A is 0, S is 1 and B is 11. A lookup must
     * therefore search by code rather than use a list index.
     */
    public static ArrayList<KeyEntry> letterKeys = new ArrayList<>(Arrays.asList(
            new KeyEntry(0, "A"),
            new KeyEntry(11, "B"),
            new KeyEntry(8, "C"),
            new KeyEntry(2, "D"),
            new KeyEntry(14, "E"),
            new KeyEntry(3, "F"),
            new KeyEntry(5, "G"),
            new KeyEntry(4, "H"),
            new KeyEntry(34, "I"),
            new KeyEntry(38, "J"),
            new KeyEntry(40, "K"),
            new KeyEntry(37, "L"),
            new KeyEntry(46, "M"),
            new KeyEntry(45, "N"),
            new KeyEntry(31, "O"),
            new KeyEntry(35, "P"),
            new KeyEntry(12, "Q"),
            new KeyEntry(15, "R"),
            new KeyEntry(1, "S"),
            new KeyEntry(17, "T"),
            new KeyEntry(32, "U"),
            new KeyEntry(9, "V"),
            new KeyEntry(13, "W"),
            new KeyEntry(7, "X"),
            new KeyEntry(16, "Y"),
            new KeyEntry(6, "Z")
    ));
    /**
     * Digits are listed by name from 0 to 9, but their codes are not sequential. For example, 5 is
     * 23, 6 is 22 and 0 is 29.
     */
    public static ArrayList<KeyEntry> digitKeys = new ArrayList<>(Arrays.asList(
            new KeyEntry(29, "0"),
            new KeyEntry(18, "1"),
            new KeyEntry(19, "2"),
            new KeyEntry(20, "3"),
            new KeyEntry(21, "4"),
            new KeyEntry(23, "5"),
            new KeyEntry(22, "6"),
            new KeyEntry(26, "7"),
            new KeyEntry(28, "8"),
            new KeyEntry(25, "9")
    ));
    /**
     * Holds punctuation keys, each named by a single character. The escaped literals "\"" and "\\"
     * each yield one character.
     */
    public static ArrayList<KeyEntry> symbolKeys = new ArrayList<>(Arrays.asList(
            new KeyEntry(24, "="),
            new KeyEntry(27, "-"),
            new KeyEntry(41, ";"),
            new KeyEntry(39, "\""),
            new KeyEntry(43, ","),
            new KeyEntry(47, "."),
            new KeyEntry(44, "/"),
            new KeyEntry(42, "\\"),
            new KeyEntry(50, "`"),
            new KeyEntry(33, "["),
            new KeyEntry(30, "]")
    ));
    /**
     * Keypad codes jump from 89 (Keypad 7) to 91 (Keypad 8), and 90 is held by F20 in specialKeys.
     * Keypad Enter reuses 76, the same code as Enter.
     */
    public static ArrayList<KeyEntry> keypadKeys = new ArrayList<>(Arrays.asList(
            new KeyEntry(65, "Keypad Decimal"),
            new KeyEntry(67, "Keypad Multiply"),
            new KeyEntry(69, "Keypad Plus"),
            new KeyEntry(71, "Keypad Clear"),
            new KeyEntry(75, "Keypad Divide"),
            new KeyEntry(76, "Keypad Enter"),
            new KeyEntry(78, "Keypad Minus"),
            new KeyEntry(81, "Keypad Equals"),
            new KeyEntry(82, "Keypad 0"),
            new KeyEntry(83, "Keypad 1"),
            new KeyEntry(84, "Keypad 2"),
            new KeyEntry(85, "Keypad 3"),
            new KeyEntry(86, "Keypad 4"),
            new KeyEntry(87, "Keypad 5"),
            new KeyEntry(88, "Keypad 6"),
            new KeyEntry(89, "Keypad 7"),
            new KeyEntry(91, "Keypad 8"),
            new KeyEntry(92, "Keypad 9")
    ));

    /**
     * Starts empty and is filled only by the static block below. addAll copies the entries held at
     * that moment, so later changes to a group list do not reach this list, and changes here do
     * not reach the groups.
     */
    public static ArrayList<KeyEntry> allKeys = new ArrayList<>();

    static {
        // The order of these calls sets the order of allKeys, from specialKeys first to keypadKeys
        // last, for 113 entries. Because code 76 is in both groups, a front-to-back search of
        // allKeys by code finds Enter before Keypad Enter.
        allKeys.addAll(specialKeys);
        allKeys.addAll(letterKeys);
        allKeys.addAll(digitKeys);
        allKeys.addAll(symbolKeys);
        allKeys.addAll(keypadKeys);
    }
}
