package app.plugin.option;

import app.core.model4.DocWindow;
import app.core.utilities.Pref;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the "settings" array of a plug-in's entry.tp. The value in use is kept as the
 * default value and stored under the plug-in's name in the preferences; getValue holds the default
 * that the entry file declares.
 * Types: 1 text, 2 number, 3 switch, 4 choice, 5 file, 6 folder, 7 multiline text.
 */
public class PluginOption {

    private String name = "";
    private int type = 1;
    private String value = "";
    private String defaultValue = "";
    private int maxLength = Integer.MAX_VALUE;
    private boolean password = false;
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = Double.MAX_VALUE;
    private boolean readOnly = false;
    private ArrayList<String> choices = new ArrayList<>();
    private DocWindow tooltip = null;

    public static PluginOption fromJson(JSONObject json, String pluginName) {
        PluginOption option = new PluginOption();
        option.name = json.getString("name");
        switch (json.optString("type", "text")) {
            case "number" -> option.type = 2;
            case "switch" -> option.type = 3;
            case "choice" -> option.type = 4;
            case "file" -> option.type = 5;
            case "folder" -> option.type = 6;
            case "multiline" -> option.type = 7;
            default -> option.type = 1;
        }
        option.value = json.optString("default", "");
        option.defaultValue = Pref.getInstance().getPreference(pluginName, option.name, option.value);
        option.maxLength = json.optInt("maxLength", Integer.MAX_VALUE);
        option.password = json.optBoolean("isPassword", false);
        option.minValue = json.optDouble("minValue", -Double.MAX_VALUE);
        option.maxValue = json.optDouble("maxValue", Double.MAX_VALUE);
        option.readOnly = json.optBoolean("readOnly", false);
        JSONArray choices = json.optJSONArray("choices");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                option.choices.add(choices.getString(i));
            }
        }
        JSONObject tip = json.optJSONObject("tooltip");
        if (tip != null) {
            option.tooltip = DocWindow.fromJson(tip);
        }
        return option;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isPassword() {
        return password;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public ArrayList<String> getChoices() {
        return choices;
    }

    public DocWindow getTooltip() {
        return tooltip;
    }
}
