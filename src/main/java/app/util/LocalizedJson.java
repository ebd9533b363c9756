package app.util;

import app.core.utilities.Pref;

import java.util.Locale;

import org.json.JSONObject;

public class LocalizedJson extends JSONObject {

    /*
        Get integer value for key or return default.
     */
    public int getIntOrDefault(String key, int dval) {
        if (has(key)) {
            // A present key with a value that cannot be converted throws JSONException instead of
            // returning dval.
            return getInt(key);
        }
        return dval;
    }

    /*
        Get boolean value for key or return default.
     */
    public boolean getBooleanOrDefault(String key, boolean dval) {
        if (has(key)) {
            return getBoolean(key);
        }
        return dval;
    }

    /*
        Get String value for key or return default.
     */
    public String getStringOrDefault(String key, String dval) {
        if (has(key)) {
            return getString(key);
        }
        return dval;
    }

    /*
        Get double value for key or return default.
     */
    public Double getDoubleOrDefault(String key, double dval) {
        if (has(key)) {
            return getDouble(key);
        }
        return dval;
    }

    /*
        Returns the value for key, preferring the localized variant key_<language> (e.g. "name_en") when it
        exists. Returns an empty string if neither is present.
     */
    public String getLocalizedString(String key) {

        // Get the default value or return an empty string
        String newValue = optString(key, "");

        // Look up the localstext
        String lang = Locale.forLanguageTag(Pref.getInstance().getLanguage()).getLanguage().toLowerCase();
        String langKey = key + "_" + lang;

        // Return the resulting value
        if (has(langKey)) {
            // A localized key overrides the base key even when its value is an empty string.
            newValue = getString(langKey);
        }
        return newValue;
    }

    /*
        Create a LocalizedJson object from a JSONObject
     */
    public static LocalizedJson fromJsonObject(JSONObject obj) {
        // This makes a full copy by serialising and reparsing, so later changes to obj do not
        // affect the result.
        return new LocalizedJson(obj.toString());
    }

    /*
        Parse a JSON string.
     */
    public LocalizedJson(String jstring) {
        super(jstring);
    }
}
