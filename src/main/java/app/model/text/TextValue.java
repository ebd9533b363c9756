package app.model.text;

public class TextValue {

    private String text = "";

    public TextValue(String value) {
        // The constructor replaces the "" default, so passing null leaves text null.
        text = value;
    }

    public String getText() {
        return text;
    }
}
