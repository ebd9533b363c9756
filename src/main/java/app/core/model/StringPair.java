/*
 * Holds two strings given at construction and returns them through first and second; null values
 * are kept as given.
 */
package app.core.model;

public class StringPair {
    private String first = "";
    private String second = "";

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String first() {
        return this.first;
    }

    public String second() {
        return this.second;
    }
}
