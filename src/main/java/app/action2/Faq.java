/*
 * Holds the text of one @faq line, set at construction.
 */
package app.action2;

public class Faq {

    private String text;

    public Faq(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
