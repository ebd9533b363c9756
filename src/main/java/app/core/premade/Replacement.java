/*
 * Holds one replacement entry of a premade control: a code, type, title and description, plus an
 * optional value, data and external link, all strings that start as empty. parseControl fills it
 * from JSON, and externalLinkAsInt reads the link as a number.
 */
package app.core.premade;

public class Replacement {
    private String code     = "";
    private String type     = "";
    private String title    = "";
    private String desc    = "";
    private String value = "";
    private String data = "";
    private String externalLink = "";

    public Replacement(String code, String type, String title, String desc) {
        this.code = code;
        this.type = type;
        this.title = title;
        this.desc = desc;
    }

    public Replacement() {

    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return desc;
    }

    public String getType() {
        return type;
    }

    public String getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(String externalLink) {
        this.externalLink = externalLink;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int externalLinkAsInt(int defaultValue) {
        // Null or blank returns the default. Otherwise "42" gives 42, while a non-numeric link
        // such as "abc" falls back to the default because the parse error is swallowed.
        if (externalLink == null || externalLink.isBlank()) return defaultValue;
        else {
            int retv = defaultValue;
            try {
                retv = Integer.parseInt(externalLink);
            } catch (Exception ex) {
            }
            return retv;
        }
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
