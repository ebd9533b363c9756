/*
 * Represents one installed plug-in, built from the JSON entry file in its folder, and controls the
 * external process that runs it. load builds a new instance from that file and reload refreshes an
 * existing one in place. Both require an api or sdk number, an id, a version and a categories key,
 * and turn each category into an ActionCatalog using id bases from PluginManager. launch picks a
 * start command for the current operating system, fills in placeholders and starts it on its own
 * thread. disable, forceStop and uninstall post a PluginKey event on the shared event bus and
 * update Pref. Settings are PluginOption objects whose default values are stored through Pref and
 * sent to the plug-in as one JSON payload over the same bus.
 */
package app.plugin;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.notification.Notification;
import app.core.notification.NotificationManager;
import app.core.theme.ThemeSchemes;
import app.core.updater.PageEntry;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.plugin.model.PluginKey;
import app.plugin.model.PluginSettingsEvent;
import app.plugin.option.PluginOption;
import app.util.Colors;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.RuntimeState;
import app.util.Settings;
import app.util.ThreadUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort by name, ignoring case; because Comparable is used without a type argument,
 * compareTo accepts any Object and casts it.
 */
public class Plugin implements Comparable {
    public static final CharSequence VALUE_PREFIX = "${value:";
    /**
     * Filled by load and refilled by reload; the item count, the command list, the icon lookups
     * and the dependency check all walk it in this order.
     */
    private ArrayList<ActionCatalog> categories = new ArrayList<>();
    /**
     * Setting definitions in entry-file order; settingsToJson and saveSettings keep this order,
     * and reload empties it before parsing again.
     */
    private ArrayList<PluginOption> settings = new ArrayList<>();
    /**
     * Entries added at runtime through addBinding, unique by name ignoring case; they count toward
     * getItemCount.
     */
    private ArrayList<PageEntry> bindings = new ArrayList<>();
    /**
     * Plain flag texts; addFlag does not check hasFlag, so the same text can appear more than
     * once.
     */
    private ArrayList<String> flags = new ArrayList<>();

    /**
     * Absolute path of the plug-in folder; reload reads entry.tp from it and uninstall deletes it,
     * so it must be set before either runs.
     */
    private String folder = "";

    /**
     * Generic start command; launch uses it when the current operating system has no non-blank
     * command of its own.
     */
    private String startCmd = "";
    private String startCmdMac = "";
    private String startCmdWindows = "";
    private String startCmdLinux = "";

    private String pluginId = "";
    private String sanitizedId = "";
    /**
     * Start of the id block handed out by PluginManager; -1 means not yet allocated, and
     * allocateOffset requests it on its first new key.
     */
    private int baseIndex = -1;

    private String name = "";
    private int version = 0;
    String folderName = "";
    /**
     * Stays 7 until load or reload stores the api or sdk number from the entry file.
     */
    private int apiVersion = 7;

    private String settingsDescription = "";

    private String color = "#4682d4";
    /**
     * Handle of the external plug-in process; nothing in this class assigns it, and forceStop,
     * uninstall and forceCloseForDeveloper destroy it only when it is non-null.
     */
    Process process = null;

    private boolean deleted = false;
    /**
     * Set by addBinding when a new binding is stored; removeBinding leaves it as it is.
     */
    private boolean changed = false;

    private String parentCategory = "";
    /**
     * Set by launch as soon as the launch thread starts, and cleared by disable and forceStop.
     */
    private boolean running = false;

    /**
     * Maps a caller key to the offset allocateOffset gave it, so the same key always gets the same
     * number back.
     */
    private HashMap<String, Integer> offsets = new HashMap<>();
    /**
     * Used by isActive only when the preferences do not mark the category visible.
     */
    private boolean enabled = true;
    private boolean dirty = false;

    /**
     * One value per entry id, kept until removePendingValue takes it out.
     */
    private HashMap<String, String> pendingValues = new HashMap<>();

    @Override
    public String toString() {
        return name;
    }

    /**
     * Load a plug-in from a file and populate the required variables in the plug-in object.
     *
     * @param pluginEntryJarFile the plug-in folder
     * @return the plugin object, or null if there are errors.
     */
    @SuppressWarnings("deprecation")
    public static Plugin load(File pluginEntryJarFile) {
        // Fields are filled as parsing goes; any null return below drops this partly filled
        // object, so a caller only receives a plug-in whose api or sdk, id, version and categories
        // key were all found.
        Plugin plugin = new Plugin();
        String folderFull = pluginEntryJarFile.getAbsolutePath();
        plugin.setFolder(folderFull);
        String filePath = folderFull + File.separator + "entry.tp";
        // Keeps the last path segment, e.g. an absolute path ending in plugins/demo gives demo.
        plugin.setFolderName(folderFull.substring(folderFull.lastIndexOf(File.separator) + 1));
        Logger.getInstance().logInfo("Plugin System", "Base Folder: "+plugin.getFolderName());

        String json = "";
        try {
            // A read failure ends loading with null; an empty or whitespace-only file is turned
            // away by the blank check that follows.
            json = FileUtil.readFileText(filePath, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            Logger.getInstance().logError("Plugin System",
                    "Could not load plugin entry file: " + filePath);
            return null;
        }


        if (json != null && !json.trim().isEmpty()) {
            JSONObject plugjson = null;
            try {
                plugjson = new JSONObject(json);
            } catch (JSONException je) {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: Entry file JSON is invalid, cannot be parsed - " + folderFull);
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: Error: " + je.getLocalizedMessage());
                return null;
            }

            // Since a missing api or sdk, id or version returns null, only the name, the two
            // colors and the parent category can keep these defaults.
            int sdk = 7;
            int version = 1;
            String name = "TP Plugin";
            String id = "";
            Color lightColor = ThemeSchemes.getLightColor(13);
            Color darkColor = ThemeSchemes.getDarkColor(13);
            String settingsIconColor = "#4682d4";
            String parentCategory = "";

            // When both keys exist "api" wins; "sdk" is read only when "api" is absent.
            if (plugjson.has("api")) {
                sdk = plugjson.getInt("api");
            }
            else if (plugjson.has("sdk")) {
                sdk = plugjson.getInt("sdk");
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No SDK version found - " + folderFull);
                return null;
            }
            plugin.setApiVersion(sdk);

            // load entry values
            if (plugjson.has("id")) {
                id = plugjson.getString("id");
                // Going through setPluginId also derives sanitizedId from the same id.
                plugin.setPluginId(id);
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No plugin id found - " + folderFull);
                return null;
            }
            if (plugjson.has("version")) {
                version = plugjson.getInt("version");
                plugin.setVersion(version);
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No plugin version found - " + folderFull);
                return null;
            }
            if (plugjson.has("name")) {
                name = plugjson.getString("name");
                plugin.setName(name);
            }
            else {
                //a missing name is only logged, the default name is kept
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: No plugin name found - " + folderFull);
            }

            // optString with a default gives "" for a missing key, and launch treats a blank
            // platform command as absent.
            plugin.setStartCmd(plugjson.optString("plugin_start_cmd", ""));
            plugin.setStartCmdMac(plugjson.optString("plugin_start_cmd_mac", ""));
            plugin.setStartCmdWindows(plugjson.optString("plugin_start_cmd_windows", ""));
            plugin.setStartCmdLinux(plugjson.optString("plugin_start_cmd_linux", ""));

            if (plugjson.has("configuration")) {

                try {
                    //load configured colors
                    JSONObject config = plugjson.getJSONObject("configuration");

                    // Colors are parsed as hex; a bad value throws into the catch below, which
                    // keeps the default for any color not yet parsed and also skips the parent
                    // category, since that is set after the colors.
                    if (config.has("colorDark")) {
                        darkColor = Colors.parseHex(config.getString("colorDark"));
                    }
                    if (config.has("colorLight")) {
                        lightColor = Colors.parseHex(config.getString("colorLight"));
                    }
                    // The settings icon color prefers colorSettingsIcon and falls back to
                    // colorLight; it is kept as text rather than parsed.
                    if (config.has("colorSettingsIcon")) {
                        settingsIconColor = config.getString("colorSettingsIcon");
                    }
                    else if (config.has("colorLight")) {
                        settingsIconColor = config.getString("colorLight");
                    }

                    // optString without a default gives "" when the key is missing, which
                    // matchesCategoryCode treats as none of its known names.
                    parentCategory = config.optString("parentCategory");
                    plugin.setParentCategory(parentCategory);

                }
                catch (Exception ex) {
                    //just log and move on. Default colors will be used. Colors could be omitted.
                    Logger.getInstance().logError("Plugin System",
                            "Invalid data: The colors are not hexadecimal string values, default colors will be used");
                }
            }
            else {
                //just log and move on. Default colors will be used. Colors could be omitted.
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: No plugin config found, default will be used - " + folderFull);
            }

            //load plug-in settings if present
            if (plugjson.has("settings")) {
                try {
                    // Settings are added one by one, so an error in the third entry keeps the
                    // first two and drops it and everything after it.
                    JSONArray settingsArray = plugjson.getJSONArray("settings");
                    for (int j = 0; j < settingsArray.length(); j++) {
                        JSONObject options = settingsArray.getJSONObject(j);
                        plugin.addSetting(options);
                    }
                }
                catch (Exception ex) {
                    Logger.getInstance().logError("Plugin System",
                            "Invalid data: The settings contain errors.");
                }

            }
            else {
                //just log and move on. Settings node is not required.
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: No plugin config found, default will be used - " + folderFull);
            }

            // A missing description becomes "", which is what getSettingsDescription returns.
            plugin.setSettingsDescription(plugjson.optString("settingsDescription", ""));

            //load the categories
            if (plugjson.has("categories")) {
                JSONArray jsArray = null;
                try {
                    // A categories value that is not an array rejects the whole plug-in rather
                    // than loading it without categories.
                    jsArray = plugjson.getJSONArray("categories");
                } catch (JSONException je) {
                    Logger.getInstance().logError("Plugin System",
                            "Invalid plugin JSON: " + folderFull + " | " + je.getLocalizedMessage());
                    return null;
                }

                if (jsArray != null) {
                    // Each array entry takes its own id base from nextIdBase; a null from fromJson
                    // is skipped, so the plug-in can end up with fewer categories than listed, or
                    // none at all.
                    for (int i = 0; i < jsArray.length(); i++) {
                        //add all categories to the plug-in list of categories
                        ActionCatalog cat = ActionCatalog.fromJson(jsArray.getJSONObject(i),
                                PluginManager.getInstance().nextIdBase(), id, name,
                                lightColor, darkColor, plugin);
                        if (cat != null) {
                            plugin.addCategory(cat);
                        }
                    }
                }

                Logger.getInstance().logInfo("Plugin System", "Finished parsing the plug-in file.");

                // An empty categories array still yields a plug-in; only a missing key is
                // rejected.
                return plugin;
            } else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No categories found, plugin has no function - " + folderFull);
                return null;
            }

        } else {
            Logger.getInstance().logError("Plugin System", "Could not load plugin: " + pluginEntryJarFile.getAbsolutePath());
            return null;
        }
    }

    /**
     * Set the description of the plug-in settings
     * @param descr
     */
    private void setSettingsDescription(String descr) {
        settingsDescription = descr;
    }

    /**
     * Set the plugin SDK version that this extension is built to
     * @param apiVersion
     */
    private void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Add a plug-in setting
     * @param jsOptions
     */
    @SuppressWarnings("deprecation")
    private void addSetting(JSONObject jsOptions) {
        // The option is built with the plug-in name, so the name has to be set before settings are
        // parsed; load and reload both read the name first.
        PluginOption option = PluginOption.fromJson(jsOptions, this.getName());
        this.settings.add(option);
    }

    /**
     * Add a category to the plug-in
     *
     * @param category
     */
    private void addCategory(ActionCatalog category) {
        if (this.categories != null)
            this.categories.add(category);
    }

    /**
     * All categories of the plug-in
     *
     * @return
     */
    public ArrayList<ActionCatalog> getCategories() {
        // Returns the live list, so changes made by a caller affect item counts and lookups here.
        return this.categories;
    }

    /**
     * The command used to start the plug-in
     * @return
     */
    public String getStartCmd() {
        return startCmd;
    }

    /**
     * The command used to start the plug-in
     * @param startCmd
     */
    public void setStartCmd(String startCmd) {
        this.startCmd = startCmd;
    }

    /**
     * MAC specific command used to start the plug-in
     * @return
     */
    public String getStartCmdMac() {
        return startCmdMac;
    }

    public void setStartCmdMac(String startCmdMac) {
        this.startCmdMac = startCmdMac;
    }

    public String getStartCmdWindows() {
        return startCmdWindows;
    }

    public void setStartCmdWindows(String startCmdWindows) {
        this.startCmdWindows = startCmdWindows;
    }

    public String getStartCmdLinux() {
        return startCmdLinux;
    }

    public void setStartCmdLinux(String startCmdLinux) {
        this.startCmdLinux = startCmdLinux;
    }

    /**
     * The plug-in ID
     * @param pluginId
     */
    public void setPluginId(String pluginId) {
        // The raw id is what preferences, PluginKey events and settings payloads use; sanitizedId
        // is the form produced by ThreadUtils.sanitizeId.
        this.pluginId = pluginId;
        try {
            this.sanitizedId = ThreadUtils.sanitizeId(pluginId);
        }
        catch (Exception ex) {
            // Fallback when sanitizeId throws: an id longer than 70 characters is cut to a piece
            // taken from its tail, and a shorter id is used unchanged.
            if (pluginId.length() > 70) {
                this.sanitizedId = pluginId.substring(pluginId.length() - 70, pluginId.length() - 1);
            }
            else {
                this.sanitizedId = pluginId;
            }
        }
    }

    /**
     * The plug-in name
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * The plug-in name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The plug-in version
     *
     * @return
     */
    public int getVersion() {
        return version;
    }

    /**
     * The plug-in version
     *
     * @param version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The plug-in installation folder with path
     *
     * @param folderName
     */
    public void setFolder(String folderName) {
        this.folder = folderName;
    }

    /**
     * The plug-in installation folder without the path
     *
     * @return
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * The plug-in installation folder without the path
     *
     * @param folderName
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * The color of the plugin category and actions.
     *
     * @return
     */
    public String getColor() {
        return color;
    }

    /**
     * The description or help text that explains how the settings work.
     * @return
     */
    public String getSettingsDescription() {
        return settingsDescription;
    }

    /**
     * Launch the plug-in, starting the external process that is the plug-in
     */
    public void launch() {
        // A platform command replaces the generic one only when the machine runs that system and
        // the command is non-blank; e.g. on Windows with plugin_start_cmd_windows empty, startCmd
        // is used.
        String launch = startCmd;
        if (DesktopUtils.isWindows() && ! this.startCmdWindows.isBlank()) {
            launch = startCmdWindows;
        }
        else if (DesktopUtils.isMac() && ! this.startCmdMac.isBlank()) {
            launch = startCmdMac;
        }
        else if (DesktopUtils.isLinux() && ! this.startCmdLinux.isBlank()) {
            launch = startCmdLinux;
        }
        // With no usable command no process is started, running stays false and nothing is logged.
        if (launch == null || launch.isBlank()) {
            return;
        }



        // This must be tested before the replacement below removes the placeholder; a command that
        // names the bundled runtime through %TP_JAVA_FILE% skips the system Java check.
        boolean skipJavaTest = launch.contains("%TP_JAVA_FILE%");

        //replace the placeholder with the java runtime path for this installation
        launch = launch.replace("%TP_JAVA_FILE%", MainJavaFXApp.basePath + "runtime" + File.separator + "bin" + File.separator + "java");
        // The java placeholder becomes basePath plus runtime/bin/java, and the folder placeholder
        // becomes the plugins folder with a trailing separator, so a command like
        // %TP_PLUGIN_FOLDER%demo/start.sh points inside that folder.
        String command = launch.replace("%TP_PLUGIN_FOLDER%", AppPaths.getPluginsFolder()+File.separator);

        //warn when a java based plug-in is started without a java installation on the system
        if (Settings.getInstance().getBoolean("checkSystemJavaInstallationForPlugins", true) && ! skipJavaTest) {
            // Only these six literal forms count as a Java launch; e.g. "java -Xmx512m -jar
            // demo.jar" does not match because an option sits between java and -jar.
            if (launch.contains("java -jar") || launch.contains("java.exe -jar")
                    || launch.contains("java -cp") || launch.contains("java.exe -cp")
                    || launch.contains("javaw -jar") || launch.contains("javaw.exe -jar")) {

                if (RuntimeState.isJavaMissing()) {
                    //give a warning:
                    Logger.getInstance().logError("Plugin System", "Starting Java based plugin, Java installation NOT detected on the system. Ensure you have a Java installation present on your system. Best option is to install java 8.");

                    //notify that a java plug-in cannot be run unless a java installation is found.
                    Date today = new Date();
                    Notification notif = new Notification();
                    // Date.getDay gives the day of the week from 0 to 6, so this id is the same
                    // for every warning raised on the same weekday.
                    notif.setId("PLUG_REQUIRES_JAVA_"+today.getDay());
                    notif.setTitle(Messages.getMessage("Plugins.msg_no_java_title"));
                    notif.setMessage(Messages.getMessageWithArgs("Plugins.msg_no_java_body", this.name));
                    notif.setDateCreated(today);
                    notif.setDateLastUpdated(today);
                    notif.setLevel(2);
                    notif.setRead(false);
                    notif.setPinnedToTop(false);
                    notif.setSource("TP");

                    NotificationManager.getInstance().addNotification(notif);
                }
                else {
                    Logger.getInstance().logInfo("Plugin System", "Starting Java based plugin, Java installation detected on the system. Check OK!");
                }
            }
        }

        //do not block main thread, start in own thread
        Thread t1 = new Thread(new LaunchTask(this, command));
        // The command runs in LaunchTask on a separate thread so the caller is not blocked while
        // the process starts.
        t1.start();

        // Set once the thread is started, without waiting to learn whether the process itself came
        // up.
        this.running = true;
    }

    /**
     * The plug-in ID in String type
     * @return
     */
    public String getPluginId() {
        return pluginId;
    }

    public String getSanitizedId() {
        return sanitizedId;
    }

    /**
     * Get a list of commands from the action that are used to showcase the commands
     * being sent to TP for diagnostics.
     *
     * @return
     */
    public String getCommandList() {
        // Builds one line per qualifying action, e.g. " - Command: start\n - Command: stop\n", and
        // returns "" when none qualify.
        String results = "";

        Iterator<ActionCatalog> iterator = categories.iterator();
        while (iterator.hasNext()) {
            ActionCatalog cat = iterator.next();
            Iterator<PluginAction> iterator2 = cat.getActions().iterator();
            while (iterator2.hasNext()) {
                PluginAction action = iterator2.next();

                // Only actions whose type2 is 1 and that carry a non-blank command are listed.
                if (action.getType2() == 1 &&
                        action.getCommand() != null && !action.getCommand().isBlank()) {
                    results += " - Command: " + action.getCommand() + "\n";
                }
            }
        }

        return results;
    }

    /**
     * Returns true if the pref marks it visible or the plug-in is enabled.
     * @return
     */
    public boolean isActive() {
        // Preference visibility takes priority: a category marked visible counts as active even
        // when enabled is false.
        if (Pref.getInstance().isCategoryVisible(this.pluginId))
            return true;

        return this.isEnabled();
    }

    /**
     * Sets the plug-in as active in the preferences.
     * @param active this flag
     */
    public void setActive(boolean active) {
        // Changes only the preferences; the enabled field and any running process are left as they
        // are.
        if (! active)
            Pref.getInstance().removeEnabledCategory(this.pluginId);
        else
            Pref.getInstance().addEnabledCategory(this.pluginId);
    }

    public void uninstall() {
        // The steps run in order: the stop event goes out first, the 500 ms pause gives the
        // plug-in time to exit, and only then is the process destroyed and its folder removed.
        EventBusHolder.getBus().post(new PluginKey(this.pluginId));
        Pref.getInstance().removeEnabledCategory(this.pluginId);

        //give the plug-in time to shut down
        try {
            // An interrupt is printed and the removal goes on without the full wait.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (this.process != null) {
            this.process.destroy();
        }

        //remove the plug-in folder
        File plugFolder = new File(this.folder);
        // A path that is not a directory is skipped silently, a delete failure is only logged, and
        // deleted becomes true in every case.
        if (plugFolder.isDirectory()) {
            try {
                FileUtils.deleteDirectory(plugFolder);
            }
            catch (IOException ioe) {
                Logger.getInstance().logError("Plugin Instance", "Could not remove the plugin directory.");
            }
        }

        this.deleted = true;

        // Runs after deleted is set, so isDeleted already returns true while republishAll works.
        PluginManager.getInstance().republishAll();
    }

    public void disable() {

        // The plug-in is only asked to stop through the event; no process is destroyed here, and
        // the stopped mark written to preferences is cleared again by restart.
        EventBusHolder.getBus().post(new PluginKey(this.pluginId));
        this.running = false;

        //remember that it was stopped
        Pref.getInstance().addStoppedPlugin(this.pluginId);
    }

    /**
     * Force close the plug-in processes.
     */
    public void forceStop() {
        // Same stop, wait and destroy order as uninstall, but the folder is kept and no stopped
        // mark is written to preferences.
        Logger.getInstance().logInfo("System", "Sending stop message to "+this.name+" ("+this.pluginId+")");

        EventBusHolder.getBus().post(new PluginKey(this.pluginId));

        //wait
        Logger.getInstance().logInfo("System", "Waiting for "+this.name+" ("+this.pluginId+") to finish its affairs.");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Logger.getInstance().logInfo("System", "Force closing the plugin process "+this.name+" (" +this.pluginId+")");
        if (this.process != null) {
            this.process.destroy();
        }

        this.running = false;
    }

    /**
     * Restarting a plug-in launches the startup command again.
     */
    public void restart() {
        //no longer remembered as stopped
        Pref.getInstance().removeStoppedPlugin(this.pluginId);

        //launch again
        launch();
    }

    /**
     * Check if deleted
     * @return
     */
    public boolean isDeleted() {
        return this.deleted;
    }

    /**
     * Returns null, never "", when no category has an icon path.
     */
    public String getFirstCategoryIconPath() {
        // Categories are checked in order and the first non-empty icon path wins; e.g. icons null,
        // "" and "a.png" give "a.png".
        String iconPath = "";
        for (ActionCatalog cat : categories) {
            if (cat.getIconPath() != null && ! cat.getIconPath().isEmpty()) {
                iconPath = cat.getIconPath();
                break;
            }
        }

        if (iconPath == null || iconPath.isEmpty()) {
            return null;
        }
        else {
            return iconPath;
        }
    }

    /**
     * Count the total amount of items in this instance
     *
     * @return
     */
    public int getItemCount() {
        // Sums the states of every category plus the bindings; e.g. categories with 3 and 2 states
        // and one binding give 6.
        int counter = 0;

        for (ActionCatalog catalog : this.categories) {
            counter += catalog.getStates().size();
        }

        counter += this.bindings.size();

        return counter;
    }

    /**
     * True is the plugin has settings available to configure
     *
     * @return
     */
    public boolean hasSettings() {
        if (this.settings.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Get list of settings
     *
     * @return
     */
    public ArrayList<PluginOption> getSettings() {
        // Returns the live list; reload clears and refills this same list.
        return this.settings;
    }

    /**
     * Save the plug-in settings and publish changes to plug-in instance.
     */
    public void saveSettings() {
        for (PluginOption setting : settings) {
            // The current value is copied into the default value first, because settingsToJson
            // sends default values; each one is stored under the plug-in name and the setting
            // name.
            setting.setDefaultValue(setting.getValue());

            //save settings, and publish
            Pref.getInstance().setPreference(this.name, setting.getName(), setting.getDefaultValue());
        }

        // One update is sent after all settings are stored, not one per setting.
        this.sendSettingsUpdate();
    }

    /**
     * Gets the settings as a JSON object
     *
     * @return
     */
    public JSONObject settingsToJson() {
        // Produces {"type":"settings","values":[...]} with one entry per setting, in list order.
        JSONObject jsonObj = new JSONObject();

        JSONArray jsArray = new JSONArray();
        for (PluginOption setting : settings) {

            JSONObject js = new JSONObject();

            // Each setting becomes its own single-key object, e.g. two settings give
            // [{"a":"1"},{"b":"2"}]; two settings sharing a name still appear as two objects.
            js.put(setting.getName(), setting.getDefaultValue());

            jsArray.put(js);
        }

        jsonObj.put("type", "settings");
        jsonObj.put("values", jsArray);

        return jsonObj;
    }

    /**
     * Send the current settings as a json payload to the plug-in
     */
    public void sendSettingsUpdate() {
        // The payload is keyed by the raw plug-in id and delivered through the shared event bus.
        EventBusHolder.getBus().post(new PluginSettingsEvent(this.getPluginId(), this.settingsToJson().toString()));
    }

    /**
     * Add a binding
     *
     * @param newEntry
     */
    public synchronized void addBinding(PageEntry newEntry) {

        //check for duplicates
        for (PageEntry check : this.bindings) {
            // The duplicate check ignores case: adding "Scene" after "scene" does nothing and
            // leaves changed untouched.
            if (check.getName().equalsIgnoreCase(newEntry.getName())) {
                //ignore this one
                return;
            }
        }

        this.bindings.add(newEntry);

        this.changed = true;
    }

    /**
     * Remove a binding
     *
     * @param pluginBinding
     */
    public synchronized void removeBinding(String pluginBinding) {
        PageEntry found = null;
        // The loop does not stop at a match, so when several entries share the name the last one
        // is removed; an unknown name changes nothing.
        for (PageEntry entry : this.bindings) {
            if (entry.getName().equalsIgnoreCase(pluginBinding)) {
                found = entry;
            }
        }

        if (found != null) {
            this.bindings.remove(found);
        }
    }

    /**
     * Get the list of bindings that this plug-in contains
     *
     * @return
     */
    public ArrayList<PageEntry> getBindings() {
        return this.bindings;
    }

    /**
     * Update a single plug-in setting value.
     *
     * @param settingName    the name of the setting
     * @param settingValue   the value to update the setting to
     * @param requestPublish whether to save the value in the preferences (true) or not (false)
     */
    public void updateSetting(String settingName, String settingValue, boolean requestPublish) {
        boolean workDiff = false;
        // The first setting whose name matches, ignoring case, is handled and the loop stops
        // there.
        for(PluginOption opt : this.settings) {
            if (opt.getName().equalsIgnoreCase(settingName)) {

                // Only read-only settings may be changed this way; the new text goes into the
                // default value, which is what settingsToJson sends.
                if (opt.isReadOnly()) {
                    opt.setDefaultValue(settingValue);

                    workDiff = true; //indicate that work was done

                    //save settings
                    if (requestPublish) {
                        // With requestPublish false the value stays in memory only; it is still
                        // sent to the plug-in but not stored in preferences.
                        Pref.getInstance().setPreference(this.getName(), opt.getName(), opt.getDefaultValue());
                    }
                }
                else {
                    Logger.getInstance().logError("Plugin Instance", "Updating a plug-in setting which is not readOnly is not allowed for setting with name '"+settingName+"'");
                }
                break;
            }
        }

        // workDiff is true only after a read-only match, so both a missing name and a match that
        // is not read-only reach the else branch and write its log line.
        if (workDiff) {
            //publish settings to plug-in
            this.sendSettingsUpdate();
        }
        else {
            Logger.getInstance().logError("Plugin Instance", "Trying to update a plug-in setting that does not exist with name: "+settingName);
        }
    }

    /**
     * Compare by name
     * @param other
     * @return
     */
    public int compareByName(Plugin other) {
        // Both names are lower-cased first, so "alpha" sorts before "Beta".
        return (this.name.toLowerCase().compareTo(other.name.toLowerCase()));
    }

    public boolean isChanged() {
        return this.changed;
    }

    public String getParentCategory() {
        return parentCategory;
    }

    private void setParentCategory(String parentCategory) {
        this.parentCategory = parentCategory;
    }

    /**
     * Checks the category code against parentCategory
     * @param categoryCode
     * @return
     */
    public boolean matchesCategoryCode(int categoryCode) {
        // Codes 2 to 7 and 20 to 25 each match one parent category ignoring case, with 5 accepting
        // both games and gaming; e.g. code 2 with "Audio" is true. Any other code goes to default,
        // where "" or "misc" matches and each of the 13 listed names does not.
        switch (categoryCode) {
            default:
                //only plug-ins without one of the known parent categories match
                if (
                        parentCategory.equalsIgnoreCase("audio")
                                || parentCategory.equalsIgnoreCase("content")
                                || parentCategory.equalsIgnoreCase("games")
                                || parentCategory.equalsIgnoreCase("gaming")
                                || parentCategory.equalsIgnoreCase("homeautomation")
                                || parentCategory.equalsIgnoreCase("social")
                                || parentCategory.equalsIgnoreCase("conferencing")
                                || parentCategory.equalsIgnoreCase("tools")
                                || parentCategory.equalsIgnoreCase("office")
                                || parentCategory.equalsIgnoreCase("transport")
                                || parentCategory.equalsIgnoreCase("input")
                                || parentCategory.equalsIgnoreCase("system")
                                || parentCategory.equalsIgnoreCase("streaming")) {
                    return false;
                }
                return true;

            case 2:
                return parentCategory.equalsIgnoreCase("audio");
            case 3:
                return parentCategory.equalsIgnoreCase("streaming");
            case 4:
                return parentCategory.equalsIgnoreCase("content");
            case 5:
                return parentCategory.equalsIgnoreCase("games") || parentCategory.equalsIgnoreCase("gaming");
            case 6:
                return parentCategory.equalsIgnoreCase("homeautomation");
            case 7:
                return parentCategory.equalsIgnoreCase("social");
            case 20:
                return parentCategory.equalsIgnoreCase("conferencing");
            case 21:
                return parentCategory.equalsIgnoreCase("office");
            case 22:
                return parentCategory.equalsIgnoreCase("system");
            case 23:
                return parentCategory.equalsIgnoreCase("tools");
            case 24:
                return parentCategory.equalsIgnoreCase("transport");
            case 25:
                return parentCategory.equalsIgnoreCase("input");
        }
    }

    /**
     * Check running indicator, meaning its process was started.
     *
     * @return
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Check if the plug-in already contains the indicated flag text.
     * @param text
     * @return
     */
    public boolean hasFlag(String text) {
        // Uses List.contains, so the match is exact and case-sensitive.
        return this.flags.contains(text);
    }

    /**
     * Add a flag to the plug-in.
     * @param text
     */
    public void addFlag(String text) {
        this.flags.add(text);
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public String getActionIconPath(PluginAction action) {
        for (ActionCatalog cat : this.categories) {
            for (PluginAction test : cat.getActions()) {
                // Actions are matched by id ignoring case; the first category that holds the id
                // decides, and later categories are not searched.
                if (test.getActionId().equalsIgnoreCase(action.getActionId())) {

                    String iconPath = "";
                    // Icon path fallback order: the action's sub-category icon, then its category's
                    // icon, then the first category icon of the plug-in, else "".
                    if (test.getPipSetting() != null && ! test.getPipSetting().isBlank()) {
                        iconPath = test.getPipSetting();
                    }

                    //category icon
                    if (iconPath == null || iconPath.isBlank()) {
                        iconPath = cat.getIconPath();
                    }

                    //first category icon of the plug-in
                    if (iconPath == null || iconPath.isBlank()) {
                        // Can still end as "" when no category in the plug-in has an icon.
                        iconPath = this.getFirstCategoryIconPath() == null ? "" : this.getFirstCategoryIconPath();
                    }

                    return iconPath;
                }

            }
        }

        // Also "" when no category holds an action with this id.
        return "";
    }

    /**
     * Allocates a unique range(block) of 1000 ids that this plug-in can use for various dynamic identity tracking needs
     *
     * @return
     */
    public int allocateOffset(String key) {
        // A key seen before returns its cached offset without touching the allocation below.
        if (this.offsets.containsKey(key)) {
            return this.offsets.get(key);
        }
        else {
            if (this.baseIndex == -1) {
                // The first new key triggers the base allocation; later keys reuse the stored
                // baseIndex.
                this.baseIndex = PluginManager.getInstance().allocateIdBase(this);
            }

            int firstOffset = baseIndex+1000;
            int settingCount = 1;
            // Tries baseIndex + k*1000 for k from 1 to 899 and takes the first value not already
            // handed out; e.g. with baseIndex 5000 the first key gets 6000 and the second 7000,
            // and asking for the first key again returns 6000. baseIndex itself is never handed
            // out, and once all 899 values are taken the method returns -1.
            while (settingCount < 900) {
                int newTry = baseIndex + settingCount*1000;
                if (! this.offsets.values().contains(newTry)) {
                    this.offsets.put(key, newTry);
                    return newTry;
                }

                settingCount++;
            }

            return -1;
        }
    }

    public void setEnabled(boolean enabled) {
        // Changes only this field; preferences stay as they are, unlike setActive.
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public int compareTo(Object o) {
        // o must be a Plugin; any other type throws ClassCastException.
        return compareByName((Plugin) o);
    }

    public void forceCloseForDeveloper() {
        // Destroys the process at once: no stop event, no wait, and running keeps its current
        // value.
        Logger.getInstance().logInfo("System", "Plugin Developer option; Force closing the plugin process "+this.name+" (" +this.pluginId+")");
        if (this.process != null) {
            this.process.destroy();
        }
    }

    public JSONObject findSettingJson(String cloneId) {
        // Returns the first non-null result in category order, or null when no category knows the
        // id.
        for (ActionCatalog cat : this.categories) {
            JSONObject json = cat.findJson(cloneId);
            if (json != null) {
                return json;
            }
        }

        return null;
    }

    public boolean hasNoDependencies() {

        // Categories are scanned in order, actions before events, and the first item of type 2 or
        // 1 decides; e.g. a first category with action types 0 then 1 gives false. If no item of
        // either type exists, the result is true.
        for (ActionCatalog cat : this.categories) {

            //the first action of type 2 or 1 decides the result
            for (PluginAction action : cat.getActions()) {
                if (action.getType2() == 2) {
                    return true;
                }
                if (action.getType2() == 1) {
                    return false;
                }
            }

            //the same for the events
            for (PluginEventAction event : cat.getEventActions()) {
                if (event.getType3() == 2) {
                    return true;
                }
                if (event.getType3() == 1) {
                    return false;
                }
            }
        }

        return true;
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Reload the plug-in's entry.tp file
     * @return
     */
    public boolean reload() {
        // Rereads the same file into this object, so fields set before a later failure stay
        // changed; e.g. a file with a new version but no categories key returns false with the
        // version already updated.
        String filePath = folder + File.separator + "entry.tp";
        int lastSlash = folder.lastIndexOf(File.separator);

        String json = "";
        try {
            json = FileUtil.readFileText(filePath, Charset.forName("UTF-8"));
        } catch (IOException ex) {
            Logger.getInstance().logError("Plugin System",
                    "Could not reload plugin entry file: " + filePath);
            return false;
        }

        if (json != null && !json.trim().isEmpty()) {
            JSONObject plugjson = null;
            try {
                plugjson = new JSONObject(json);
            } catch (JSONException je) {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: Entry file JSON is invalid, cannot be parsed - " + folder);
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: Error: " + je.getLocalizedMessage());
                return false;
            }

            // A missing name keeps the current name rather than "TP Plugin", because setName runs
            // only when the key exists.
            int sdk = 7;
            int version = 1;
            String name = "TP Plugin";
            String id = "";
            Color lightColor = ThemeSchemes.getLightColor(13);
            Color darkColor = ThemeSchemes.getDarkColor(13);
            String parentCategory = "";

            if (plugjson.has("api")) {
                sdk = plugjson.getInt("api");
            }
            else if (plugjson.has("sdk")) {
                sdk = plugjson.getInt("sdk");
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No SDK version found - " + folder);
                return false;
            }

            // load entry values
            if (plugjson.has("id")) {
                id = plugjson.getString("id");
                setPluginId(id);
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No plugin id found - " + folder);
                return false;
            }
            if (plugjson.has("version")) {
                version = plugjson.getInt("version");
                setVersion(version);
            }
            else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No plugin version found - " + folder);
                return false;
            }
            if (plugjson.has("name")) {
                name = plugjson.getString("name");
                setName(name);
            }
            else {
                //a missing name is only logged, the default name is kept
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: No plugin name found - " + folder);
            }

            setStartCmd(plugjson.optString("plugin_start_cmd", ""));
            setStartCmdMac(plugjson.optString("plugin_start_cmd_mac", ""));
            setStartCmdWindows(plugjson.optString("plugin_start_cmd_windows", ""));
            setStartCmdLinux(plugjson.optString("plugin_start_cmd_linux", ""));

            // Stored later than in load, but the outcome is the same: the value read from api or
            // sdk.
            setApiVersion(sdk);

            if (plugjson.has("configuration")) {

                try {
                    //load configured colors
                    JSONObject config = plugjson.getJSONObject("configuration");

                    if (config.has("colorDark")) {
                        darkColor = Colors.parseHex(config.getString("colorDark"));
                    }
                    if (config.has("colorLight")) {
                        lightColor = Colors.parseHex(config.getString("colorLight"));
                    }

                    // Without a configuration object the previous parent category stays; with one,
                    // a missing key resets it to "".
                    parentCategory = config.optString("parentCategory");
                    setParentCategory(parentCategory);

                }
                catch (Exception ex) {
                    //just log and move on. Default colors will be used. Colors could be omitted.
                    Logger.getInstance().logError("Plugin System",
                            "Invalid data: The colors are not hexadecimal string values, default colors will be used");
                }
            }
            else {
                //just log and move on. Default colors will be used. Colors could be omitted.
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: No plugin config found, default will be used - " + folder);
            }

            //clear settings
            this.settings.clear();

            //load plug-in settings if present
            if (plugjson.has("settings")) {
                // Settings were already cleared above, so an error here leaves only the entries
                // parsed before it, and an absent key leaves none.
                try {
                    JSONArray settingsArray = plugjson.getJSONArray("settings");
                    for (int j = 0; j < settingsArray.length(); j++) {
                        JSONObject options = settingsArray.getJSONObject(j);
                        addSetting(options);
                    }
                }
                catch (Exception ex) {
                    Logger.getInstance().logError("Plugin System",
                            "Invalid data: There are errors in the settings objects. Settings is cleared but not reloaded. May require Panelkit restart to function properly again.");
                }

            }
            else {
                //just log and move on. Settings node is not required.
                Logger.getInstance().logInfo("Plugin System",
                        "Missing Data: Old Settings, if present, are cleared but no new settings are found.");
            }

            setSettingsDescription(plugjson.optString("settingsDescription", ""));

            //load the categories
            if (plugjson.has("categories")) {
                JSONArray jsArray = null;
                try {
                    jsArray = plugjson.getJSONArray("categories");
                } catch (JSONException je) {
                    Logger.getInstance().logError("Plugin System",
                            "Invalid plugin JSON: " + folder + " | " + je.getLocalizedMessage());
                    return false;
                }

                //clear all categories before we add new ones
                this.categories.clear();

                //add categories
                if (jsArray != null) {
                    // Categories are cleared only after the array was read, so a malformed
                    // categories value keeps the old ones; the new catalogs take fresh id bases
                    // from nextIdBase.
                    for (int i = 0; i < jsArray.length(); i++) {
                        //add all categories to the plug-in list of categories
                        ActionCatalog cat = ActionCatalog.fromJson(jsArray.getJSONObject(i),
                                PluginManager.getInstance().nextIdBase(), id, name,
                                lightColor, darkColor, this);
                        if (cat != null) {
                            addCategory(cat);
                        }
                    }
                }

                Logger.getInstance().logInfo("Plugin System", "Finished re-parsing the plug-in entry.tp file.");

                return true;
            } else {
                Logger.getInstance().logError("Plugin System",
                        "Invalid plugin: No categories found, plugin has no function - " + folder);
                // Returns false and keeps the old categories, though settings, id, version and
                // commands have already been replaced.
                return false;
            }

        } else {
            Logger.getInstance().logError("Plugin System", "Could not reload plugin: " + filePath);
            return false;
        }
    }

    public String removePendingValue(String entryId) {
        // A one-time handoff: the value is returned and removed, or null when there is none; a
        // stored null also comes back as null.
        if (pendingValues.containsKey(entryId)) {
            return pendingValues.remove(entryId);
        }
        return null;
    }

    public void putPendingValue(String entryId, String valueOnAction) {
        // A second put for the same entry id overwrites the earlier value.
        pendingValues.put(entryId, valueOnAction);
    }
}
