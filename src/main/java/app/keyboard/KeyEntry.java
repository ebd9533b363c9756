package app.keyboard;

import java.util.Objects;

/**
 * One key of a key table: a Windows virtual key code byte, its label and modifier flags, or a
 * macOS virtual key code (read back through getMacKeyCode) and its label. The string form
 * "code|modifiers|macCode|name" is what key-press actions store, and parse reads it back.
 */
public class KeyEntry {

    private final byte keyCode;
    private final String name;
    private final int modifiers;
    private final int macKeyCode;

    public KeyEntry(byte keyCode, String name) {
        this(keyCode, name, 0);
    }

    public KeyEntry(byte keyCode, String name, int modifiers) {
        this(keyCode, name, modifiers, 0);
    }

    public KeyEntry(int macKeyCode, String name) {
        this((byte) 0, name, 0, macKeyCode);
    }

    private KeyEntry(byte keyCode, String name, int modifiers, int macKeyCode) {
        this.keyCode = keyCode;
        this.name = name;
        this.modifiers = modifiers;
        this.macKeyCode = macKeyCode;
    }

    public byte getKeyCode() {
        return keyCode;
    }

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return modifiers;
    }

    /**
     * The macOS key code, handed to the macOS key-press bridge.
     */
    public int getMacKeyCode() {
        return macKeyCode;
    }

    public static KeyEntry parse(String s) {
        String[] parts = s.split("\\|", 4);
        return new KeyEntry(Byte.parseByte(parts[0]), parts[3], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    @Override
    public String toString() {
        return keyCode + "|" + modifiers + "|" + macKeyCode + "|" + name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyEntry)) {
            return false;
        }
        KeyEntry other = (KeyEntry) o;
        return keyCode == other.keyCode && modifiers == other.modifiers && macKeyCode == other.macKeyCode
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyCode, modifiers, macKeyCode, name);
    }
}
