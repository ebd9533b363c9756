/*
 * Pairs a voice name with an optional locale; toString, which labels the combo box entries, gives
 * Alex [en_US], or just the name when the locale is blank.
 */
package app.apple;

public class Voice {

    private String name = "";
    private String locale = "";

    public Voice (String name) {
        this.name = name;
    }

    public Voice (String name, String locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        if (locale.isBlank()) {
            return name;
        }
        return name + " [" + locale + "]";
    }
}
