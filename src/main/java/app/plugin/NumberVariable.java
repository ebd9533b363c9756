/*
 * Describes a numeric plugin variable with a double default, a flag for whether decimals are
 * allowed, and optional minimum and maximum bounds. Each bound has its own enabled flag, which its
 * setter switches on and nothing switches off. toJson writes a bound only when its flag is set,
 * and loadJson sets a bound, and so its flag, only when the key is present. As a result, a toJson
 * then loadJson round trip keeps bounds exactly as they were.
 */
package app.plugin;

import org.json.JSONObject;

public class NumberVariable extends PluginVariable {
    /**
     * Stays 0.0 when the JSON has no "default" key.
     */
    private double defaultValue;
    private boolean allowDecimals = true;

    private boolean minEnabled = false;
    private double minValue = 0;

    private boolean maxEnabled = false;
    private double maxValue = 0;

    @Override
    public String getDefaultText() {
        // String concatenation of a double always gives decimal form, so a default of 5 reads
        // "5.0" even when isIntegerOnly is true.
        return "" + defaultValue;
    }

    public void setDefaultValue(double value) {
        defaultValue = value;
    }

    public void setAllowDecimals(boolean allowDecimals) {
        this.allowDecimals = allowDecimals;
    }

    /**
     * Inverse of allowDecimals, which defaults to true, so a new variable is not integer-only.
     */
    public boolean isIntegerOnly() {
        return !allowDecimals;
    }

    public boolean hasMinValue() {
        return minEnabled;
    }

    public double getMinValue() {
        return minValue;
    }

    /**
     * Storing a value also enables the bound; setMinValue(0) therefore differs from never calling
     * it, even though minValue already starts at 0.
     */
    public void setMinValue(double minValue) {
        this.minValue = minValue;
        minEnabled = true;
    }

    public boolean hasMaxValue() {
        return maxEnabled;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        maxEnabled = true;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        data.put("default", defaultValue);
        data.put("allowDecimals", allowDecimals);
        // The disabled bound is left out entirely instead of writing its placeholder 0, so readers
        // can tell "no minimum" from "minimum 0".
        if (minEnabled) {
            data.put("minValue", minValue);
        }
        if (maxEnabled) {
            data.put("maxValue", maxValue);
        }
        return data;
    }

    @Override
    public void loadJson(String jsonSt) {
        JSONObject json = new JSONObject(jsonSt);
        if (json.has("id")) {
            this.setId(json.getString("id") );
        }
        if (json.has("label")) {
            this.setLabel(json.getString("label") );
        }
        if (json.has("type")) {
            this.setType(json.getString("type") );
        }
        if (json.has("default")) {
            this.setDefaultValue( json.getDouble("default")  );
        }

        if (json.has("allowDecimals")) {
            this.setAllowDecimals( json.getBoolean("allowDecimals") );
        }
        // Going through setMinValue here is what turns minEnabled on for loaded data.
        if (json.has("minValue")) {
            this.setMinValue( json.getDouble("minValue") );
        }
        if (json.has("maxValue")) {
            this.setMaxValue( json.getDouble("maxValue") );
        }
    }
}
