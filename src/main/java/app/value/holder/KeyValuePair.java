package app.value.holder;

/**
 * A simple key-value pair container.
 *
 */
public class KeyValuePair {
    /**
     * Neither field has a getter here, so the stored pair is only readable by reflection or
     * subclass-free code in this file.
     */
    private String key;
    private String value;

    /**
     * Constructs a KeyValuePair with the specified key and value.
     *
     * @param key   the key
     * @param value the value
     */
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
