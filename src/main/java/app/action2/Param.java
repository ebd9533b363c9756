/*
 * Turns one @param tag line into a name, a type and an optional list of allowed values taken from
 * brace groups.
 */
package app.action2;

import app.util.ThreadUtils;

import java.util.ArrayList;

public class Param {

    private String name;
    private String type;
    private ArrayList<String> values = new ArrayList<>();

    public static Param parse(String line) {
        Param param = new Param();
        String bracket_fix = line.replace("* @param", "").trim();
        String name = ThreadUtils.substringBetween(bracket_fix, "{", "}");
        String clean = bracket_fix.replace("{" + name + "}", "");
        param.setName(name);

        String value = ThreadUtils.substringBetween(clean, "{", "}");
        if (value != null && !value.isBlank()) {
            String[] tmp = value.replace("{", "").replace("}", "").split(",");
            for (String val : tmp) {
                if (!val.trim().isBlank()) {
                    param.addValue(val.trim());
                }
            }
            // Everything from the first remaining "{" onward is cut off, so only the text between
            // the two brace groups becomes the type.
            clean = clean.substring(0, clean.indexOf("{")).replace("{", "");
        }

        param.setType(clean.trim());
        return param;
    }

    private void addValue(String val) {
        values.add(val);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<String> getValues() {
        return values;
    }
}
