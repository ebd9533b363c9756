/*
 * Keeps application settings in a per-user java.util.prefs node and reads them back with layered
 * defaults. One lazily created instance holds the node. Most getters ask the node first, then
 * Settings under a key (usually the same one), then a hard-coded default. Setters write only the
 * node, so a value found in Settings is not copied into the node until it is set. Several entries
 * pack structured data into strings: comma lists, "|"-delimited lists, JSON arrays, and
 * BlowfishCipher output for allowed connection codes and instance ids. Writes reach the backing
 * store when the Preferences implementation persists them, or when flushPreferences or
 * resetSettings flushes.
 */
package app.core.utilities;

import app.core.connection.ConnectionDefaultPage;
import app.core.connection.ConnectionType;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.util.BlowfishCipher;
import app.util.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pref {
    /**
     * Created on the first getInstance call and then shared by every caller, so all readers and
     * writers work on the same preferences node.
     */
    private static Pref instance = null;

    /**
     * Node for this class's package in the user preference tree. It is reassigned only in
     * resetSettings, so every method reads it at call time rather than keeping a copy.
     */
    private Preferences p = Preferences.userNodeForPackage(getClass());

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private Pref() {

    }

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check, made
     * under the class lock, stops two threads that both saw null from each creating an instance.
     */
    public static Pref getInstance() {
        if (instance == null) {
            synchronized (Pref.class) {
                if (instance == null) {
                    instance = new Pref();
                }
            }
        }
        return instance;
    }

    public void setDouble(String cat, double val) {
        p.putDouble(cat, val);
    }

    /**
     * The node value wins. When the key is absent, Settings is asked with the same key, and the
     * caller's def becomes Settings' own default, so def is returned only when neither store has
     * the key.
     */
    public double getDouble(String cat, double def) {
        return p.getDouble(cat, Settings.getInstance().getDouble(cat, def));
    }

    /**
     * The node key "portOne" differs from the Settings fallback key "connectionPort". Lookup
     * order: stored portOne, then connectionPort, then 12134.
     */
    public int getPortOne() {
        return p.getInt("portOne", Settings.getInstance().getInt("connectionPort", 12134));
    }

    /**
     * Same layering with different keys: node "portTwo", then Settings "connectionPortOutGoing",
     * then 12135.
     */
    public int getPortTwo() {
        return p.getInt("portTwo", Settings.getInstance().getInt("connectionPortOutGoing", 12135));
    }

    public void setPortTwo(int i) {
        p.putInt("portTwo", i);
    }

    /**
     * Node "portUsb", then Settings "connectionPortUSB", then 13145.
     */
    public int getPortUsb() {
        return p.getInt("portUsb", Settings.getInstance().getInt("connectionPortUSB", 13145));
    }

    public void setPortUsb(int i) {
        p.putInt("portUsb", i);
    }

    public boolean getStartAtBoot() {
        return p.getBoolean("startAtBoot", Settings.getInstance().getBoolean("startAtBoot", false));
    }

    public void setStartAtBoot(boolean b) {
        p.putBoolean("startAtBoot", b);
    }

    public boolean getStartAtBootMinimized() {
        return p.getBoolean("startAtBootMinimized", Settings.getInstance().getBoolean("startAtBootMinimized", false));
    }

    public void setStartAtBootMinimized(boolean b) {
        p.putBoolean("startAtBootMinimized", b);
    }

    public boolean getDoNotCheckFirewall() {
        return p.getBoolean("doNotCheckFirewall", Settings.getInstance().getBoolean("doNotCheckFirewall", false));
    }

    public void setDoNotCheckFirewall(boolean b) {
        p.putBoolean("doNotCheckFirewall", b);
    }

    /**
     * The final default is true, so a fresh profile reports a first close until
     * setFirstTimeClose(false) is stored.
     */
    public boolean getFirstTimeClose() {
        return p.getBoolean("firstTimeClose", Settings.getInstance().getBoolean("firstTimeClose", true));
    }

    public void setFirstTimeClose(boolean b) {
        p.putBoolean("firstTimeClose", b);
    }

    /**
     * Unlike the other setters, this writes both the node and Settings. No getter in this class
     * reads this key.
     */
    public void setFirstTimeNewVersion(int i) {
        p.putInt("firstTimeNewVersion", i);
        Settings.getInstance().saveInt("firstTimeNewVersion", i);
    }

    public boolean getFirstTimeStart() {
        return p.getBoolean("firstTimeStart", Settings.getInstance().getBoolean("firstTimeStart", true));
    }

    public void setFirstTimeStart(boolean b) {
        p.putBoolean("firstTimeStart", b);
    }

    public int getColorScheme() {
        return p.getInt("colorScheme", Settings.getInstance().getInt("colorScheme", 1001));
    }

    public void setColorScheme(int i) {
        p.putInt("colorScheme", i);
    }

    public int getActionTheme() {
        return p.getInt("actionTheme", Settings.getInstance().getInt("actionTheme", 0));
    }

    public void setActionTheme(int i) {
        p.putInt("actionTheme", i);
    }

    /**
     * No Settings fallback: an empty string comes back until setUid stores a value.
     */
    public String getUid() {
        return p.get("uid", "");
    }

    public void setUid(String s) {
        p.put("uid", s);
    }

    public int getKeyboardLocale() {
        return p.getInt("keyboard_locale", Settings.getInstance().getInt("keyboard_locale", 0));
    }

    public void setKeyboardLocale(int i) {
        p.putInt("keyboard_locale", i);
    }

    public String getLanguage() {
        return p.get("language", Settings.getInstance().getString("language", ""));
    }

    public void setLanguage(String s) {
        p.put("language", s);
    }

    public boolean getAutoCreateBackButtons() {
        return p.getBoolean("autoCreateBackButtons", Settings.getInstance().getBoolean("autoCreateBackButtons", false));
    }

    public boolean getShowCodesAsTags() {
        return p.getBoolean("showCodesAsTags", Settings.getInstance().getBoolean("showCodesAsTags", true));
    }

    public void setAutoCreateBackButtons(boolean b) {
        p.putBoolean("autoCreateBackButtons", b);
    }

    public void setShowCodesAsTags(boolean b) {
        p.putBoolean("showCodesAsTags", b);
    }

    public boolean getShowButtonCounters() {
        return p.getBoolean("showButtonCounters", Settings.getInstance().getBoolean("showButtonCounters", false));
    }

    public void setShowButtonCounters(boolean b) {
        p.putBoolean("showButtonCounters", b);
    }

    public int getVelneTiaWhenEditMode() {
        return p.getInt("velneTiaWhenEditMode", 0);
    }

    public void setVelneTiaWhenEditMode(int i) {
        p.putInt("velneTiaWhenEditMode", i);
    }

    public String getCategoryVisibilities() {
        return p.get("Category_visibilities", Settings.getInstance().getString("Category_visibilities", ""));
    }

    public void setCategoryVisibilities(String t) {
        p.put("Category_visibilities", t);
    }

    /**
     * Unlike getCategoryVisibilities, this has no Settings fallback and defaults to an empty
     * string.
     */
    public String getCategoryVisibilitiesSliders() {
        return p.get("Category_visibilities_sliders", "");
    }

    public void setCategoryVisibilitiesSliders(String s) {
        p.put("Category_visibilities_sliders", s);
    }

    /**
     * One key per category id. For example, catId 7 uses "catListWidth_7". getCatListWidth returns
     * 300 for any id never set.
     */
    public void setCatListWidth(int catId, int pixels) {
        p.putInt("catListWidth_" + catId, pixels);
    }

    public int getCatListWidth(int catId) {
        return p.getInt("catListWidth_" + catId, 300);
    }

    /**
     * Comma-separated list stored under "c001". It is read by isCategoryVisible and rewritten by
     * addEnabledCategory and removeEnabledCategory.
     */
    public String getEnabledCategories() {
        return p.get("c001", Settings.getInstance().getString("c001", ""));
    }

    public void setEnabledCategories(String s) {
        p.put("c001", s);
    }

    public String getSecureAllowed() {
        return p.get("SecureAllowed", Settings.getInstance().getString("SecureAllowed", ""));
    }

    public void setSecureAllowed(String s) {
        p.put("SecureAllowed", s);
    }

    @SuppressWarnings("deprecation")
    public boolean isSecured() {
        return p.getBoolean("isSecured", Settings.getInstance().getBoolean("isSecured", false));
    }

    @SuppressWarnings("deprecation")
    public void setSecured(boolean b) {
        p.putBoolean("isSecured", b);
    }

    public int getLogLevel() {
        return p.getInt("logLevel", Settings.getInstance().getInt("logLevel", 0));
    }

    public void setLogLevel(int i) {
        p.putInt("logLevel", i);
    }

    /**
     * Read-only here. The value is 250 unless some other code writes this key through setString.
     */
    public int getTouchButtonLeftAreaWidth() {
        return p.getInt("touchButtonLeftAreaWidth", 250);
    }

    /**
     * The key is "windowState" plus the window name, e.g. "windowStateMain". The "{}" default is
     * empty JSON object text, so a caller parsing it gets an object with no fields.
     */
    public String getWindowState(String window) {
        return p.get("windowState" + window, "{}");
    }

    public void setWindowState(String window, String state) {
        p.put("windowState" + window, state);
    }

    /**
     * Falls back to Settings, then to "WIFI".
     */
    public String getLastUsedConnectionType() {
        return p.get("lastUsedConnectionType", Settings.getInstance().getString("lastUsedConnectionType", "WIFI"));
    }

    public void setLastUsedConnectionType(String s) {
        p.put("lastUsedConnectionType", s);
    }

    public String getLastPathAudio() {
        return p.get("lastPathAudio", Settings.getInstance().getString("lastPathAudio", ""));
    }

    public void setLastPathAudio(String s) {
        p.put("lastPathAudio", s);
    }

    public String getLastPathStartApp() {
        return p.get("lastPathStartApp", Settings.getInstance().getString("lastPathStartApp", ""));
    }

    public void setLastPathStartApp(String s) {
        p.put("lastPathStartApp", s);
    }

    public String getLastPathIcon() {
        return p.get("lastPathIcon", Settings.getInstance().getString("lastPathIcon", ""));
    }

    public void setLastPathIcon(String s) {
        p.put("lastPathIcon", s);
    }

    public String getLastFolderPath() {
        return p.get("lastFolderPath", Settings.getInstance().getString("lastFolderPath", ""));
    }

    public void setLastFolderPath(String s) {
        p.put("lastFolderPath", s);
    }

    public String getLastScriptPath() {
        return p.get("lastScriptPath", Settings.getInstance().getString("lastScriptPath", ""));
    }

    public void setLastScriptPath(String s) {
        p.put("lastScriptPath", s);
    }

    public String getLastBgPath() {
        return p.get("lastBgPath", Settings.getInstance().getString("lastBgPath", ""));
    }

    public void setLastBgPath(String s) {
        p.put("lastBgPath", s);
    }

    /**
     * The caller supplies the last-resort default, used only when neither the node nor Settings
     * holds "lastUsedIconPack".
     */
    public String getLastUsedIconPack(String defVal) {
        return p.get("lastUsedIconPack", Settings.getInstance().getString("lastUsedIconPack", defVal));
    }

    public void setLastUsedIconPack(String s) {
        p.put("lastUsedIconPack", s);
    }

    public String getLastUsedFileIoLocation() {
        return p.get("lastUsedFileIoLocation", Settings.getInstance().getString("lastUsedFileIoLocation", ""));
    }

    public void setLastUsedFileIoLocation(String s) {
        p.put("lastUsedFileIoLocation", s);
    }

    public String getLastUsedFileLocation() {
        return p.get("lastUsedFileLocation", Settings.getInstance().getString("lastUsedFileLocation", ""));
    }

    public void setLastUsedFileLocation(String s) {
        p.put("lastUsedFileLocation", s);
    }

    public String getLastUsedPageLocation() {
        return p.get("lastUsedPageLocation", Settings.getInstance().getString("lastUsedPageLocation", ""));
    }

    public void setLastUsedPageLocation(String s) {
        p.put("lastUsedPageLocation", s);
    }

    public String getTwitchAccessToken() {
        return p.get("TWITCH_ACCESSTOKEN", Settings.getInstance().getString("TWITCH_ACCESSTOKEN", ""));
    }

    public void setTwitchAccessToken(String t) {
        p.put("TWITCH_ACCESSTOKEN", t);
    }

    public String getTwitchUserId() {
        return p.get("TWITCH_USERID", (Settings.getInstance().getString("TWITCH_USERID", "0000")));
    }

    public void setTwitchUserId(String s) {
        p.put("TWITCH_USERID", s);
    }

    public void setTwitchDisplayName(String s) {
        p.put("TWITCH_DISPLAY_NAME", s);
    }

    public String getTwitchLoginName() {
        return p.get("TWITCH_LOGIN_NAME", (Settings.getInstance().getString("TWITCH_LOGIN_NAME", "Touch Portal Error")));
    }

    public void setTwitchLoginName(String s) {
        p.put("TWITCH_LOGIN_NAME", s);
    }

    public String getTwitchChatToken() {
        return p.get("TWITCH_CHATTOKEN", (Settings.getInstance().getString("TWITCH_CHATTOKEN", "")));
    }

    public void setTwitchChatToken(String s) {
        p.put("TWITCH_CHATTOKEN", s);
    }

    /**
     * This enable flag, like the others stored under keys ending in "1", has no Settings fallback
     * and reads false until set.
     */
    public boolean isTwitchEnabled() {
        return p.getBoolean("twitch1", false);
    }

    public void setTwitchEnabled(boolean b) {
        p.putBoolean("twitch1", b);
    }

    @SuppressWarnings("deprecation")
    public String getPhilipsHueBridgeIp() {
        return p.get("Philips_Hue_Bridge_Ip", Settings.getInstance().getString("Philips_Hue_Bridge_Ip", ""));
    }

    @SuppressWarnings("deprecation")
    public String getPhilipsHueBridgeName() {
        return p.get("Philips_Hue_Bridge_Name", Settings.getInstance().getString("Philips_Hue_Bridge_Name", ""));
    }

    public String getPhilipsHueConnectedBridges() {
        return p.get("Philips_Hue_Connected_Bridges", (Settings.getInstance().getString("Philips_Hue_Connected_Bridges", "")));
    }

    public void setPhilipsHueConnectedBridges(String s) {
        p.put("Philips_Hue_Connected_Bridges", s);
    }

    public boolean isHueEnabled() {
        return p.getBoolean("hue1", false);
    }

    public void setHueEnabled(boolean b) {
        p.putBoolean("hue1", b);
    }

    public boolean isSeliveEnabled() {
        return p.getBoolean("selive1", false);
    }

    public void setSeliveEnabled(boolean b) {
        p.putBoolean("selive1", b);
    }

    public String getObsWebsocketIp() {
        return p.get("obsWebsocketIp", Settings.getInstance().getString("obsWebsocketIp", "localhost"));
    }

    public void setObsWebsocketIp(String s) {
        p.put("obsWebsocketIp", s);
    }

    public int getObsWebsocketPort() {
        return p.getInt("obsWebsocketPort", Settings.getInstance().getInt("obsWebsocketPort", 4455));
    }

    public void setObsWebsocketPort(int i) {
        p.putInt("obsWebsocketPort", i);
    }

    public String getObsWebsocketPassword() {
        return p.get("obsWebsocketPassword", Settings.getInstance().getString("obsWebsocketPassword", ""));
    }

    public void setObsWebsocketPassword(String s) {
        p.put("obsWebsocketPassword", s);
    }

    public boolean isObsAutoConnect() {
        return p.getBoolean("obsAutoConnect", Settings.getInstance().getBoolean("obsAutoConnect", false));
    }

    public void setObsAutoConnect(boolean b) {
        p.putBoolean("obsAutoConnect", b);
    }

    public boolean isObsEnabled() {
        return p.getBoolean("obs1", false);
    }

    public void setObsEnabled(boolean b) {
        p.putBoolean("obs1", b);
    }

    public String getPhotoshopIp() {
        return p.get("photoshopIp", Settings.getInstance().getString("photoshopIp", "127.0.0.1"));
    }

    public void setPhotoshopIp(String s) {
        p.put("photoshopIp", s);
    }

    public int getPhotoshopPort() {
        return p.getInt("photoshopPort", Settings.getInstance().getInt("photoshopPort", 49494));
    }

    public void setPhotoshopPort(int i) {
        p.putInt("photoshopPort", i);
    }

    public String getPhotoshopPassword() {
        return p.get("photoshopPassword", Settings.getInstance().getString("photoshopPassword", ""));
    }

    public void setPhotoshopPassword(String s) {
        p.put("photoshopPassword", s);
    }

    public boolean isPhotoshopEnabled() {
        return p.getBoolean("ps1", false);
    }

    public void setPhotoshopEnabled(boolean b) {
        p.putBoolean("ps1", b);
    }

    public boolean isLightroomEnabled() {
        return p.getBoolean("lr1", false);
    }

    public void setLightroomEnabled(boolean b) {
        p.putBoolean("lr1", b);
    }

    /**
     * Stored under "lrEnabled", separate from isLightroomEnabled's "lr1". The two flags are read
     * and written independently.
     */
    public boolean isLrEnabled() {
        return p.getBoolean("lrEnabled", false);
    }

    public void setLrEnabled(boolean b) {
        p.putBoolean("lrEnabled", b);
    }

    public int getXsplitPort() {
        return p.getInt("xsplitPort", Settings.getInstance().getInt("xsplitPort", 8889));
    }

    public void setXsplitPort(int i) {
        p.putInt("xsplitPort", i);
    }

    public boolean isXsplitEnabled() {
        return p.getBoolean("xsplit1", false);
    }

    public void setXsplitEnabled(boolean b) {
        p.putBoolean("xsplit1", b);
    }

    public boolean isSlobsEnabled() {
        return p.getBoolean("slobs1", false);
    }

    public void setSlobsEnabled(boolean b) {
        p.putBoolean("slobs1", b);
    }

    /**
     * Write-only in this class; no getter here reads "logPluginInformation".
     */
    public void setLogPluginInformation(boolean b) {
        p.putBoolean("logPluginInformation", b);
    }

    /**
     * With an empty list, "".split(",") yields one empty string, so only an empty category name is
     * reported visible. A name containing a comma can never match, because it would have been
     * split.
     */
    public boolean isCategoryVisible(String category) {
        // Each comma-separated entry is compared whole, so a name contained in another is not a match.
        if (Arrays.asList(getEnabledCategories().split(",")).contains(category)) {
            return true;
        }
        return false;
    }

    /**
     * There is no duplicate check, so adding a category already present appends it again. Example:
     * stored "a," plus "b" gives "a,,b", and the single replace pass turns it into "a,b".
     */
    public void addEnabledCategory(String category) {
        String cats = getEnabledCategories();
        // trim makes a whitespace-only list count as empty, so it is replaced rather than having
        // the category appended after spaces.
        if (cats.trim().isEmpty()) {
            cats = category;
        } else {
            cats = cats + "," + category;
        }
        setEnabledCategories(cats.replace(",,", ","));
    }

    public void removeEnabledCategory(String category) {
        // Only entries equal to category are removed; the remaining entries are joined again with
        // single commas.
        ArrayList<String> cats = new ArrayList<>(Arrays.asList(getEnabledCategories().split(",")));
        // Empty pieces are dropped as well. Example: "a,,b" with category "b" splits to [a, "",
        // b], filters to [a] and stores "a".
        cats.removeIf(c -> c.isEmpty() || c.equals(category));
        setEnabledCategories(String.join(",", cats));
    }

    /**
     * Once migrated, this holds BlowfishCipher output wrapping a JSON array of {"name","code"}
     * objects. The older format lives in getSecureAllowed.
     */
    public String getSecureConnectionData() {
        return p.get("SecureConnectionData", Settings.getInstance().getString("SecureConnectionData", ""));
    }

    public void setSecureConnectionData(String s) {
        p.put("SecureConnectionData", s);
    }

    /**
     * Only the code decides the answer: name is never compared. In the JSON branch a match is
     * case-insensitive.
     */
    public boolean hasAllowedConnection(String name, String code) {
        String s = getSecureConnectionData();
        JSONArray arr = new JSONArray();
        if (s != null && !s.trim().isEmpty()) {
            try {
                // If decryption throws, the exception is ignored and s stays the stored text,
                // which the next line parses as JSON as it is. That parse sits outside the try, so
                // its exception reaches the caller.
                s = BlowfishCipher.decrypt(s);
            } catch (Exception e) {
            }
            arr = new JSONArray(s);
            for (int ii = 0; ii < arr.length(); ii++) {
                JSONObject o = arr.getJSONObject(ii);
                String c = o.getString("code");
                if (c.equalsIgnoreCase(code)) {
                    return true;
                }
            }
        } else {
            // The legacy list is only consulted while the JSON store is empty, and each
            // "|"-separated entry is compared exactly, so it is case-sensitive, unlike the
            // equalsIgnoreCase check in the JSON branch.
            String s2 = getSecureAllowed();
            for (String c : s2.split("\\|")) {
                if (!c.isEmpty() && c.equals(code)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Adds {"name","code"} unless an entry with the same code, ignoring case, exists. When the
     * JSON store is empty, the legacy list is converted first. Any exception, including a decrypt
     * or parse failure, is swallowed, and then nothing is stored.
     */
    public void addAllowedConnection(String name, String code) {
        try {
            String s = getSecureConnectionData();
            JSONArray arr = new JSONArray();
            if (s != null && !s.trim().isEmpty()) {
                s = BlowfishCipher.decrypt(s);

                arr = new JSONArray(s);

                for (int ii = 0; ii < arr.length(); ii++) {
                    JSONObject o = arr.getJSONObject(ii);
                    String c = o.getString("code");
                    if (c.equalsIgnoreCase(code)) {
                        return;
                    }
                }
                JSONObject na = new JSONObject();
                na.put("name", name);
                na.put("code", code);
                arr.put(na);

            } else {
                // Migrate the legacy "|"-separated list into the encrypted JSON format
                String ot = getSecureAllowed();
                // Each replace halves a run of bars, so four passes shrink any run of up to 16
                // bars to one (16, 8, 4, 2, 1). Empty pieces left by longer runs are skipped by
                // the check in the loop below.
                ot = ot.replace("||", "|");
                ot = ot.replace("||", "|");
                ot = ot.replace("||", "|");
                ot = ot.replace("||", "|");
                String[] split = ot.split("\\|");
                for (String c : split) {
                    // Legacy entries carry no name, so each is stored with the fixed name "Mobile
                    // Device".
                    if (c != null && !c.trim().isEmpty() && !c.equalsIgnoreCase("|")) {
                        JSONObject na = new JSONObject();
                        na.put("name", "Mobile Device");
                        na.put("code", c);
                        arr.put(na);
                    }
                }
                // The new code is checked against the legacy text rather than against the array
                // built above.
                if (!ot.contains(code)) {
                    JSONObject na = new JSONObject();
                    na.put("name", name);
                    na.put("code", code);
                    arr.put(na);
                }

            }
            // The whole array is re-encoded and replaces the stored value on each call that gets
            // this far, including the migration path.
            setSecureConnectionData(BlowfishCipher.encrypt(arr.toString()));
        } catch (Exception e) {
        }

    }

    public void setDefaultPage(String s) {
        p.put("defaultPage", s);
    }
    
    public String getDefaultPage() {
        // Without a stored value, the page name comes from AppPaths.mainFileName.
        return p.get("defaultPage", AppPaths.mainFileName);
    }

    /**
     * path is resolved relative to this node. Preferences.node creates the child if it does not
     * exist, so even a read can add an empty node.
     */
    public String getPreference(String path, String key, String def) {
        return p.node(path).get(key, def);
    }

    public void setPreference(String path, String key, String value) {
        p.node(path).put(key, value);
    }

    /**
     * Preferences.clear removes only this node's own keys; child nodes made through setPreference
     * or used by clearPluginSettings keep theirs. The order is clear, flush, sync, Settings reset,
     * then re-fetch the node. If clear, flush or sync throws BackingStoreException, the Settings
     * reset is skipped and only the error is logged. The two println lines write one key's value
     * before and after to standard output.
     */
    public void resetSettings() {
        try {
            System.out.println("Before: " + p.get("Philips_Hue_Connected_Bridges", "test"));
            p.clear();
            p.flush();
            p.sync();
            Settings.getInstance().reset();
            p = Preferences.userNodeForPackage(getClass());
            System.out.println("After: " + p.get("Philips_Hue_Connected_Bridges", "test"));
        } catch (BackingStoreException e) {
            Logger.getInstance().logError("Philips Hue", "Could not reset Touch Portal settings to default values.");
        }
    }

    /**
     * The stored value under "instance_id" is BlowfishCipher output of an object {"arr":[ids]}. An
     * empty store answers false. Any failure to decode, parse or cast logs code 267a001 and also
     * answers false.
     */
    public boolean isInstanceRegistered(int instanceId) {
        String val = p.get("instance_id", "");
        if (!val.trim().isEmpty()) {
            try {
                JSONObject o = new JSONObject(BlowfishCipher.decrypt(val));
                JSONArray arr = o.getJSONArray("arr");
                if (arr != null) {
                    for (Object i : arr) {
                        // Each element is cast to Integer. An element of another type throws
                        // ClassCastException, which lands in the catch below.
                        if ((Integer) i == instanceId) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            } catch (Exception e) {
                Logger.getInstance().logError("System", "Errorcode: 267a001");
                return false;
            }
        }
        return false;
    }

    /**
     * Adds instanceId to the stored array if absent, then writes and flushes at once rather than
     * waiting for the Preferences implementation.
     */
    public void registerInstance(int instanceId) {
        String val = p.get("instance_id", "");
        if (!val.trim().isEmpty()) {
            try {
                JSONObject o = new JSONObject(BlowfishCipher.decrypt(val));
                JSONArray arr = o.getJSONArray("arr");
                if (arr != null) {
                    boolean isAdded = false;
                    for (Object i : arr) {
                        if ((Integer) i == instanceId) {
                            isAdded = true;
                        }
                    }
                    // Writes only when the array changed, so registering an id already present
                    // causes no write or flush.
                    if (!isAdded) {
                        arr.put(instanceId);
                        p.put("instance_id", BlowfishCipher.encrypt(o.toString()));
                        flushPreferences();
                    }
                }
            } catch (Exception e) {
                Logger.getInstance().logError("System", "Errorcode: 267a002");
            }
        } else {
            // With nothing stored, an object holding an empty "arr" array is encoded and written,
            // giving later calls a structure to decode.
            JSONObject o = new JSONObject();
            o.put("arr", new JSONArray());
            try {
                p.put("instance_id", BlowfishCipher.encrypt(o.toString()));
                flushPreferences();
            } catch (Exception e) {
                Logger.getInstance().logError("System", "Errorcode: 267a003");
            }
        }
    }

    /**
     * Forces this node's pending changes to the backing store. Failures are printed, not thrown,
     * so callers cannot tell that the flush failed.
     */
    public void flushPreferences() {
        try {
            p.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getMobileOs() {
        return p.getInt("mobileOS", 0);
    }

    public String getRemoteDir() {
        return p.get("rdir", "");
    }

    public void setRemoteDir(String rdir) {
        p.put("rdir", rdir);
    }

    /**
     * Favorites are one string of "|id|" segments. Wrapping the id in bars means "5" does not
     * match inside "|15|".
     */
    public boolean isFavorite(String id) {
        String currentFavs = p.get("favs", "");
        return currentFavs.contains("|" + id + "|");
    }

    /**
     * Example: adding "5" then "7" to an empty value stores "|5||7|". Adding "5" again returns
     * early and leaves the value unchanged.
     */
    public void addFavorite(String id) {
        String currentFavs = p.get("favs", "");
        if (currentFavs.contains("|" + id + "|"))
            return;
        currentFavs = currentFavs + "|" + id + "|";
        p.put("favs", currentFavs);
    }

    /**
     * Example: removing "5" from "|5||7|" leaves "|7|". An id not present returns without a write.
     */
    public void removeFavorite(String id) {
        String currentFavs = p.get("favs", "");
        if (!currentFavs.contains("|" + id + "|"))
            return;
        currentFavs = currentFavs.replace("|" + id + "|", "");
        p.put("favs", currentFavs);
    }

    /**
     * One flag string per code under "cc" plus the code, in the same "|id|" format as favorites.
     * For example, code 3 and control "x" means key "cc3" contains "|x|".
     */
    public boolean hasControlFlag(int code, String controlId) {
        return p.get("cc" + code, "").contains("|" + controlId + "|");
    }

    /**
     * add=true appends the id only if missing, and add=false removes it only if present. The other
     * two combinations change nothing and skip the write.
     */
    public void setControlFlag(int code, String controlId, boolean add) {
        String str = p.get("cc" + code, "");
        if (str.contains("|" + controlId + "|")) {
            if (!add) {
                str = str.replace("|" + controlId + "|", "");
                p.put("cc" + code, str);
            }
        } else {
            if (add) {
                str = str + "|" + controlId + "|";
                p.put("cc" + code, str);
            }
        }
    }

    /**
     * Without a stored "baseDir", the folder comes from AppPaths.getBaseFolder().
     */
    public String getBaseDir() {
        return p.get("baseDir", AppPaths.getBaseFolder());
    }

    public boolean isDevToolsEnabled() {
        return p.getBoolean("devTools", Settings.getInstance().getBoolean("devTools", false));
    }

    /**
     * Plain node lookup with no Settings fallback, the same as getString2.
     */
    public String getString(String key, String def) {
        return getString2(key, def);
    }

    /**
     * The page a device opens first, "(main)" unless set.
     */
    public String getStartPage() {
        return p.get("startPage", "(main)");
    }

    /**
     * 1 puts the settings action bar on the left, anything else on the right.
     */
    public int getActionBarAlignment() {
        return p.getInt("actionBarAlignment", 0);
    }

    public String getTwitchChannelId() {
        return getTwitchUserId();
    }

    public String getTwitchUsername() {
        return getTwitchLoginName();
    }

    public void setTwitchLogin(String s) {
        setTwitchLoginName(s);
    }

    public boolean isTwitchScopeWarningShown() {
        return p.getBoolean("twitchScopeWarningShown", false);
    }

    public void setTwitchScopeWarningShown(boolean b) {
        p.putBoolean("twitchScopeWarningShown", b);
    }

    public boolean isAlvoBexWelcomeShown() {
        return p.getBoolean("alvoBexWelcomeShown", false);
    }

    public void setAlvoBexWelcomeShown(boolean b) {
        p.putBoolean("alvoBexWelcomeShown", b);
    }

    public boolean isPhilipsHueConfigured() {
        return p.getBoolean("philipsHueConfigured", false);
    }

    public void setPhilipsHueConfigured(boolean b) {
        p.putBoolean("philipsHueConfigured", b);
    }

    public String getString2(String key, String def) {
        return p.get(key, def);
    }

    public String getPmcThemes() {
        return p.get("pmcThemes", "[]");
    }

    public void setPmcThemes(JSONArray arr) {
        p.put("pmcThemes", arr.toString());
    }

    /**
     * Reads the JSON array under "defPages". Objects without "name" are skipped, a missing "type"
     * uses the ordinal of CONNECTION_WITH_DEVICENAME, and a missing "page" becomes an empty
     * string. Stored text that is not a JSON array makes the JSONArray constructor throw to the
     * caller.
     */
    public ArrayList<ConnectionDefaultPage> getDefPages() {
        ArrayList<ConnectionDefaultPage> pages = new ArrayList<>();
        String defPages = p.get("defPages", "[]");
        JSONArray arr = new JSONArray(defPages);
        for (int ii = 0; ii < arr.length(); ii++) {
            JSONObject o = arr.getJSONObject(ii);
            if (o.has("name")) {
                pages.add(new ConnectionDefaultPage(o.optString("name", "Unknown Device"), o.optInt("type", ConnectionType.CONNECTION_WITH_DEVICENAME.ordinal()), o.optString("page", "")));
            }
        }
        return pages;
    }

    /**
     * Entries with a blank page are left out, so clearing a device's page removes it from the
     * stored list. Inside the loop, p is the page and hides the preferences field; the put after
     * the loop uses the field again.
     */
    public void setDefPages(ArrayList<ConnectionDefaultPage> pages) {
        JSONArray arr = new JSONArray();
        for (ConnectionDefaultPage p : pages) {
            if (!p.getPage().isBlank()) {
                JSONObject o = new JSONObject();
                o.put("name", p.getName());
                o.put("page", p.getPage());
                o.put("type", p.getConnectionType().ordinal());
                arr.put(o);
            }
        }
        // The whole list is replaced, so entries missing from pages are dropped from storage.
        p.put("defPages", arr.toString());
    }

    public boolean isPluginDevToolsEnabled() {
        return p.getBoolean("pluginDevTools", Settings.getInstance().getBoolean("pluginDevTools", false));
    }

    /**
     * key names a child node relative to this one. Only that child's own keys are cleared; its
     * children and this node's keys are kept.
     */
    public void clearPluginSettings(String key) {
        try {
            p.node(key).clear();
        } catch (BackingStoreException e) {
            Logger.getInstance().logError("PLUGIN DEV TOOLS", "Failed to clear the preferences for this plugin. " + e.getMessage());
        }
    }

    public void setLogTags(String tags) {
        p.put("logTags", tags);
    }

    public String getLogTags() {
        // The default is a semicolon-separated list of tag names, returned until setLogTags stores
        // another string.
        return p.get("logTags", "Initializing TP;System;Actions;Connection;Events;Flows;OBS;Pages;Tools;Touch Portal Updater;Services;Values;USB Connection");
    }

    public int getLogSize() {
        return p.getInt("logsize", 400000);
    }

    public void setLogSize(int i) {
        p.putInt("logsize", i);
    }

    public void setString(String key, String val) {
        p.put(key, val);
    }

    public boolean isLogsFilterRegex() {
        return p.getBoolean("isLogsFilterRegex", false);
    }

    public void setLogsFilterRegex(boolean b) {
        p.putBoolean("isLogsFilterRegex", b);
    }

    public String getPluginNetworkIp() {
        return p.get("pluginNetworkIp", Settings.getInstance().getString("pluginNetworkIp", ""));
    }

    /**
     * Stopped plugins are a JSON array of ids under "pluginStopped". The duplicate check uses
     * exact equality, so "Abc" and "abc" can both be stored.
     */
    public void addStoppedPlugin(String id) {
        JSONArray stopped = new JSONArray(p.get("pluginStopped", "[]"));
        if (stopped != null && stopped.length() > 0) {
            for (int i = 0; i < stopped.length(); i++) {
                if (stopped.get(i).equals(id)) {
                    return;
                }
            }
        }
        stopped.put(id);
        p.put("pluginStopped", stopped.toString());
    }

    /**
     * The match is exact. Example: with ["Abc"] stored, isPluginStopped("abc") is false, although
     * removeStoppedPlugin("abc") would remove the entry.
     */
    public boolean isPluginStopped(String id) {
        JSONArray stopped = new JSONArray(p.get("pluginStopped", "[]"));
        if (stopped != null && stopped.length() > 0) {
            for (int i = 0; i < stopped.length(); i++) {
                if (stopped.get(i).equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void removeStoppedPlugin(String id) {
        JSONArray stopped = new JSONArray(p.get("pluginStopped", "[]"));
        if (stopped != null && stopped.length() > 0) {
            Iterator<Object> iDs = stopped.iterator();
            while (iDs.hasNext()) {
                // Each element is cast to String. A stored non-string element throws
                // ClassCastException out of the method before anything is written.
                String sId = (String) iDs.next();
                if (sId != null) {
                    if (sId.equalsIgnoreCase(id)) {
                        iDs.remove();
                    }
                }
            }
        }
        // The array is written back even when nothing matched, which rewrites the same text.
        p.put("pluginStopped", stopped.toString());
    }

    public String getBackupFolderLocation() {
        return p.get("backup_folder_location", "");
    }

    public void setBackupFolderLocation(String location) {
        p.put("backup_folder_location", location);
    }

    public void setPreviewRatio(double ratio) {
        p.putDouble("preview_ratio", ratio);
    }

    public double getPreviewRatio() {
        // -1 is returned when no ratio has been stored.
        return p.getDouble("preview_ratio", -1);
    }

    /**
     * The stored value can only grow. Example: default 1; setMaxFailure(3) stores 3; a later
     * setMaxFailure(2) leaves 3.
     */
    public void setMaxFailure(int failure) {
        if (failure > getMaxFailure()) {
            p.putInt("fail8", failure);
        }
    }

    public int getMaxFailure() {
        return p.getInt("fail8", 1);
    }

    /**
     * The order is reversed from the other getters. Settings is asked first, and the node value
     * (default true) is used only when Settings lacks "isExpertMode".
     */
    public boolean isExpertMode() {
        return Settings.getInstance().getBoolean("isExpertMode", p.getBoolean("isExpertMode", true));
    }

    public int getHandleIncomingConnectionMode() {
        return p.getInt("handle_incoming_connection_mode", 0);
    }

    public void setHandleIncomingConnectionMode(int incomingConnectionMode) {
        p.putInt("handle_incoming_connection_mode", incomingConnectionMode);
    }

    public void setPremadeControlsExpandedState(String expandedState) {
        p.put("premadeControlsExpandedState", expandedState);
    }

    public String getPremadeControlsExpandedState() {

        return p.get("premadeControlsExpandedState", "");
    }

    public boolean isBackupsCreateAuto() {
        return p.getBoolean("backupsCreateAuto", true);
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed for putBoolean. The same holds for the two backup setters below.
     */
    public void setBackupsCreateAuto(Boolean backupsCreateAuto) {
        p.putBoolean("backupsCreateAuto", backupsCreateAuto);
    }

    public boolean isBackupsIncludePluginFolders() {
        return p.getBoolean("backupsIncludePluginFolders", true);
    }

    public void setBackupsIncludePluginFolders(Boolean backupsInclude) {
        p.putBoolean("backupsIncludePluginFolders", backupsInclude);
    }

    public boolean isBackupsIncludeIconpacksFolders() {
        return p.getBoolean("backupsIncludeIconpacksFolders", true);
    }

    public void setBackupsIncludeIconpacksFolders(Boolean backupsInclude) {
        p.putBoolean("backupsIncludeIconpacksFolders", backupsInclude);
    }

    public int getSettingsControlbarLocation() {
        return p.getInt("settingsControlbarLocation", 0);
    }

    public void setSettingsControlbarLocation(int settingsControlbarLocation) {
        p.putInt("settingsControlbarLocation", settingsControlbarLocation);
    }

    /**
     * One key per plugin, "pluginAllowLog_" plus the plugin id. Logging is allowed (true) until it
     * is turned off for that id.
     */
    public boolean isPluginAllowLog(String pluginId) {
        return p.getBoolean("pluginAllowLog_" + pluginId, true);
    }

    public void setPluginAllowLog(String pluginId, boolean allowLog) {
        p.putBoolean("pluginAllowLog_" + pluginId, allowLog);
    }
}
