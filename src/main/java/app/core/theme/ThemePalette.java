/*
 * Stores colour codes as strings keyed by name and exposes role-named getters that read fixed
 * keys. Several roles share a key: getPrimaryColor and getSelectedColor both read actionColor. Any
 * getter returns null if its key was never set.
 */
package app.core.theme;

import java.util.HashMap;

public class ThemePalette {

    private int id;
    private String name;

    private HashMap<String, String> colors = new HashMap<>();

    public ThemePalette(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setColor(String key, String code) {
        this.colors.put(key, code);
    }

    /**
     * Concatenates each entry as "key: value; ", including after the last entry. The order follows
     * HashMap iteration, not insertion order, and an empty map produces no text.
     */
    public String describe() {

        String x = "";

        for(HashMap.Entry<String, String> entry : colors.entrySet()) {
            x += entry.getKey() + ": " + entry.getValue() + "; ";
        }

        return x;
    }

    public String getAccentColor() {
        return colors.get("accentColor");
    }

    public String getPanelControlColor() {
        return  colors.get("panelControlColor");
    }

    public String getPanelBg() {
        return colors.get("panelBg");
    }

    public String getBackgroundColor() {
        return colors.get("panelBg");
    }

    public String getBorderColor() {
        return colors.get("panelBgDarker");
    }

    public String getPrimaryColor() {
        return colors.get("actionColor");
    }

    public String getSecondaryColor() {
        return colors.get("panelControlColor");
    }

    public String getHighlightColor() {
        return colors.get("actionColorHighlight");
    }

    public String getForegroundColor() {
        return colors.get("defaultText");
    }

    public String getSelectedColor() {
        return colors.get("actionColor");
    }

    public String getUnselectedColor() {
        return colors.get("panelControlColor");
    }
}
