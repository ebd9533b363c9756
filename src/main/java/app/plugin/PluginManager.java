/*
 * Keeps the single in-memory registry of loaded plugins and turns their catalogs into the
 * application's command lists, page trees, state menus and variable groups. Plugins are loaded
 * from the plugins folder, or from a file passed to loadPlugin, which also makes sure one
 * registration server object exists; the list is re-sorted after each add or remove so later walks
 * see a stable order. The collect and build methods read the categories of each usable plugin and
 * wrap actions, event actions and connectors as Action objects whose positional argument arrays
 * consumers read by index. A bidirectional map pairs short ids with connector ids and announces
 * new pairs on the shared event bus. Two counters hand out numeric id bases.
 */
package app.plugin;

import app.core.controls.AppPaths;
import app.core.actions.Action;
import app.core.actions.CategoryNode;
import app.core.log.Logger;
import app.core.model4.ObservableItem;
import app.core.notification.Notification;
import app.core.notification.NotificationManager;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.core.updater.PageEntry;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.plugin.option.PluginOption;
import app.util.EventBusHolder;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.json.JSONObject;

public class PluginManager {

    /**
     * Lazily created singleton, assigned only inside getInstance.
     */
    private static PluginManager instance;
    /**
     * Loaded plugins, kept in Plugin's natural ordering by calling sortPlugins after each add or
     * remove here; most walks below skip null entries.
     */
    private ArrayList<Plugin> plugins = new ArrayList();
    /**
     * Page entries registered through addAction; the lookups below scan this list linearly and
     * return the first case-insensitive match.
     */
    private ArrayList<PageEntry> actions = new ArrayList();

    /**
     * Lowercased category names met while searching; the collect methods append a name only when
     * it is not already present, so each name appears once.
     */
    private ArrayList<String> categoryNames = new ArrayList();
    /**
     * Returned by getSdkVersion and not changed in this class.
     */
    private int sdkVersion = 10;
    /**
     * Counter behind nextIdBase; each call adds 1000 before returning, so the first value handed
     * out is 2000.
     */
    private int idBase = 1000;
    /**
     * Maps short id to connector id. As a BiMap it also answers the reverse question through
     * inverse(), and each connector id has at most one short id.
     */
    private BiMap<String, String> shortIds = HashBiMap.create();
    /**
     * Stays null until loadPlugins or startCommunicationServer creates it.
     */
    private RegistrationServer communicationServer;
    /**
     * Plugin id to the id base chosen by allocateIdBase; the bases stored here are distinct, and
     * nothing in this class removes an entry.
     */
    private HashMap<String, Integer> idBaseByPlugin = new HashMap<>();

    /**
     * Private so that instances come only from getInstance.
     */
    private PluginManager() {

    }

    /**
     * The outer null check skips locking once the instance exists; the second check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static PluginManager getInstance() {
        if (instance == null) {
            synchronized (PluginManager.class) {

                if (instance == null) {
                    instance = new PluginManager();
                }
            }
        }

        return instance;
    }

    /**
     * Loads each subdirectory of the plugins folder as a plugin; plain files in the folder are
     * ignored.
     */
    public void loadPlugins() {

        Logger.getInstance().logInfo("Plugin System", "Searching and loading plugins...");

        File file = new File(AppPaths.getPluginsFolder());
        // Creates the folder when it is absent. The boolean result is not checked; if creation
        // fails, listFiles below returns null.
        file.mkdirs();
        boolean hasServerStarted = false;
        // File.listFiles returns null when the path is not a readable directory. An empty folder
        // passes this check and the loop simply runs zero times.
        if (file.listFiles() != null) {
            for (File child : file.listFiles()) {
                if (child.isDirectory()) {

                    // The server is created once, before the first subdirectory is loaded, so a
                    // folder without subdirectories starts nothing here. The
                    // startCommunicationServer call inside loadPlugin then does nothing, because
                    // the field is already set.
                    if (!hasServerStarted) {
                        try {
                            communicationServer = new RegistrationServer(12136);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        communicationServer.start();
                        hasServerStarted = true;
                    }
                    // The startup scan passes no callback and no window, so the step that
                    // loadPlugin queues on the FX thread does nothing for these plugins.
                    loadPlugin(child, null, null);
                }
            }
        } else {
            Logger.getInstance().logInfo("Plugin System", "No plugins found or plugin folder in inaccessibale...");
        }
    }

    /**
     * Does nothing when a server object already exists, so loadPlugin can call it on every load.
     */
    private void startCommunicationServer() {

        if (communicationServer == null) {
            try {
                communicationServer = new RegistrationServer(12136);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            communicationServer.start();
        }

    }

    /**
     * Synchronized so that concurrent loads do not interleave their add and sort on the shared
     * list. When Plugin.load returns null, an error is logged and null is returned; the callback
     * is not called and parent stays open.
     */
    public synchronized Plugin loadPlugin(File pluginFile, PluginCallback callback, Stage parent) {
        startCommunicationServer();

        Plugin plugin = Plugin.load(pluginFile);

        if (plugin != null) {
            // The new plugin is added and the list sorted before the log tags are refreshed, so
            // the refresh sees the final order.
            plugins.add(plugin);
            sortPlugins();
            Logger.getInstance().refreshPluginLogTags();
            // A plugin marked as stopped in preferences is still registered, sorted and listed; it
            // is only not launched.
            if (!Pref.getInstance().isPluginStopped(plugin.getPluginId())) {
                plugin.launch();
            }
            // The callback and the window close are queued on the JavaFX application thread, where
            // Stage.close must run. They are queued whether or not the plugin was launched.
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    // hand the loaded plugin back to the caller and close the install window
                    if (callback != null) {

                        callback.onLoaded(plugin.getPluginId());

                    }

                    if (parent != null) {

                        parent.close();
                    }
                }
            });

        } else {
            Logger.getInstance().logError("Plugin System",
                    "Could not load Plugin from file. Origin: " + pluginFile.getAbsolutePath());
        }

        return plugin;
    }

    /**
     * Appends an Action for each regular action of every active or running plugin. With searchOnly
     * set, an action stays only if its lowercased name or lowercased category name contains
     * filter, so filter must be non-null and lowercase to match: "vol" keeps "Volume Up", but
     * "Vol" matches nothing. With onHoldOnly set, only on-hold-ready actions stay.
     */
    public void collectCommands(ArrayList<Action> items, boolean searchOnly, String filter, boolean onHoldOnly) {

        for (Plugin plugin : plugins) {
            if (plugin == null) continue;

            // A plugin with null categories, or one neither active nor running, adds nothing.
            if (plugin.getCategories() != null) {
                if (plugin.isActive() || plugin.isRunning()) {

                    for (ActionCatalog category : plugin.getCategories()) {
                        for (PluginAction action : category.getActions()) {
                            if (onHoldOnly && !action.isOnHoldReady()) {

                                continue;
                            }
                            if (searchOnly && !action.getName().toLowerCase().contains(filter) && !category.getName().toLowerCase().contains(filter)) {

                                continue;
                            }

                            // Only categories that matched the search are recorded.
                            if (searchOnly && !categoryNames.contains(category.getName().toLowerCase())) {

                                categoryNames.add(category.getName().toLowerCase());
                            }
                            Action command = createCommandItem(action, category);
                            items.add(command);

                            // A favorite is added a second time under category id 999, sharing the
                            // args and params of the first copy, so it shows both in its own
                            // category and under that id.
                            if (Pref.getInstance().isFavorite(command.getName())) {
                                Action favorite = new Action(command.getName(), 999, command.getActionClass());
                                favorite.setArgs(command.getArgs());
                                favorite.setParams(command.getParams());
                                favorite.setEvent(command.isEvent());
                                items.add(favorite);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an Action in one of three layouts. Extended or static actions dispatch to
     * PluginAction, all others to OptionsDialog. A plain action carries only itself as its single
     * argument; a static one gets 9 positional values plus 8 named params; an extended one gets 14
     * positional values plus 15 named params.
     */
    private Action createCommandItem(PluginAction action, ActionCatalog category) {
        Class typeClass = app.options.dialog.OptionsDialog.class;
        if (action.isExtended() || action.isStatic()) {

            typeClass = PluginAction.class;
        }
        Action command = new Action(action.getName(), category.getCategoryId(), typeClass);
        // Extended is tested first, so an action flagged both extended and static takes the
        // extended layout.
        if (!action.isExtended()) {

            if (action.isStatic()) {
                command.addParam("id", action.getActionId());
                command.addParam("pluginid", action.getPluginId());
                command.addParam("name", action.getName());
                command.addParam("type", action.getType2());
                command.addParam("cmd", action.getCommand());
                command.addParam("colorLight", action.getLightColor());
                command.addParam("colorDark", action.getDarkColor());
                command.addParam("executionType", action.getExecutionType());
                // Consumers read these by index, so the order is fixed; the prefix at index 3 is
                // passed only here and has no named param.
                command.setArgs(new Object[]{
                        action.getActionId(),
                        action.getPluginId(),
                        action.getName(),
                        action.getPrefix(),
                        action.getType2(),
                        action.getCommand(),
                        action.getLightColor(),
                        action.getDarkColor(),
                        action.getExecutionType(),});

            } else {

                command.setArgs(new PluginAction[]{action});
            }
        } else {

            // The first nine slots match the static layout, so code that reads by index finds the
            // same values at the same positions; five extra slots follow, from on-hold flag to
            // description.
            command.setArgs(new Object[]{
                    action.getActionId(),
                    action.getPluginId(),
                    action.getName(),
                    action.getPrefix(),
                    action.getType2(),
                    action.getCommand(),
                    action.getLightColor(),
                    action.getDarkColor(),
                    action.getExecutionType(),
                    action.isOnHoldReady(),
                    action.getFormat(),
                    action.getData(),
                    action.getValues(),
                    action.getDescription(),});

            command.addParam("id", action.getActionId());
            command.addParam("pluginid", action.getPluginId());
            command.addParam("name", action.getName());
            command.addParam("type", action.getType2());
            command.addParam("cmd", action.getCommand());
            command.addParam("executionType", action.getExecutionType());
            command.addParam("onholdActive", action.isOnHoldReady());
            command.addParam("onholdFormat", action.getFormatOnHold());
            command.addParam("format", action.getFormat());
            command.addParam("description", action.getDescription());
            command.addParam("formatMultiline", action.getFormatLines());
            command.addParam("suggestionFirstLabelWidth", action.getLabelWidth());
            command.addParam("suggestionLineIndentation", action.getLineIndentation());

            // Both line arrays are stored exactly as the action returns them.
            command.addParam("linesActionJsonArray", action.getActionLines());
            command.addParam("linesOnholdJsonArray", action.getOnHoldLines());

        }

        return command;
    }

    /**
     * Does for event actions what collectCommands does for regular ones, with the same search and
     * favorite handling but no on-hold filter, and builds each Action through createWidgetItem.
     */
    public void collectWidgets(ArrayList<Action> actions, boolean searchOnly, String filter) {

        for (Plugin plugin : plugins) {
            if (plugin == null) continue;

            if (plugin.getCategories() != null) {
                if (plugin.isActive() || plugin.isRunning()) {

                    for (ActionCatalog category : plugin.getCategories()) {
                        for (PluginEventAction action : category.getEventActions()) {

                            if (searchOnly && !action.getName().toLowerCase().contains(filter) && !category.getName().toLowerCase().contains(filter)) {

                                continue;
                            }

                            if (searchOnly && !categoryNames.contains(category.getName().toLowerCase())) {

                                categoryNames.add(category.getName().toLowerCase());
                            }
                            Action command = createWidgetItem(action, category);
                            actions.add(command);

                            // Same favorite copy under category id 999 as in collectCommands.
                            if (Pref.getInstance().isFavorite(command.getName())) {
                                Action favorite = new Action(command.getName(), 999, command.getActionClass());
                                favorite.setArgs(command.getArgs());
                                favorite.setParams(command.getParams());
                                favorite.setEvent(command.isEvent());
                                actions.add(favorite);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the 14-slot extended layout, but with empty prefix and command, execution type 0 and
     * on-hold false. buildPageDetails uses it to add connectors as hidden actions. The dispatch
     * class is chosen the same way as in createCommandItem.
     */
    private Action createPlaceholderItem(PluginAction incomingAction, ActionCatalog category) {
        Class typeClass = app.options.dialog.OptionsDialog.class;
        if (incomingAction.isExtended() || incomingAction.isStatic()) {

            typeClass = PluginAction.class;
        }
        Action command = new Action(incomingAction.getName(), category.getCategoryId(), typeClass);
        command.setArgs(new Object[]{
                incomingAction.getActionId(),
                incomingAction.getPluginId(),
                incomingAction.getName(),
                "",
                incomingAction.getType2(),
                "",
                incomingAction.getLightColor(),
                incomingAction.getDarkColor(),
                0,
                false,
                incomingAction.getFormat(),
                incomingAction.getData(),
                incomingAction.getValues(),
                incomingAction.getDescription(),});
        return command;
    }

    /**
     * Uses the five-argument Action constructor, which also receives the category name and true.
     * The args are eight values, ending with the action's local states.
     */
    private Action createWidgetItem(PluginEventAction action, ActionCatalog category) {

        Action command = new Action(action.getName(), category.getCategoryId(), category.getName(), app.plugin.PluginEventAction.class, true);
        command.setArgs(new Object[]{action.getId(), action.getPluginId(), action.getType3(), action.getName(), action.getDescription(), action.getChoices(), action.getFormat(), action.getLocalStates()});
        return command;
    }

    /**
     * Appends the connectors of active or running plugins, filtered the same way as in
     * collectCommands. Each connector becomes a PluginAction-dispatched Action with eight args. No
     * favorite copies are added here.
     */
    public void collectDynamicCommands(ArrayList<Action> items, boolean searchOnly, String filter) {

        for (Plugin plugin : plugins) {
            if (plugin == null) continue;

            if (plugin.getCategories() != null) {
                if (plugin.isActive() || plugin.isRunning()) {
                    for (ActionCatalog category : plugin.getCategories()) {
                        for (PluginAction action : category.getConnectors()) {
                            if (searchOnly && !action.getName().toLowerCase().contains(filter) && !category.getName().toLowerCase().contains(filter)) {

                                continue;
                            }

                            if (searchOnly && !categoryNames.contains(category.getName().toLowerCase())) {

                                categoryNames.add(category.getName().toLowerCase());
                            }
                            Class typeClass = app.plugin.PluginAction.class;
                            Action command = new Action(action.getName(), category.getCategoryId(), typeClass);
                            command.setArgs(new Object[]{action.getActionId(), action.getPluginId(), action.getName(),
                                action.getLightColor(), action.getDarkColor(), action.getFormat(), action.getData(), action.getValues(),});
                            items.add(command);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 2000, 3000, 4000 and so on for successive calls. Each call moves the counter, so a
     * caller must keep the value it gets rather than call again. Not synchronized.
     */
    public int nextIdBase() {

        idBase = idBase + 1000;
        return idBase;
    }

    /**
     * Every listed plugin is force-stopped, running or not; the logged count is the list size.
     */
    public void stopAllPlugins() {

        Logger.getInstance().logInfo("System", "Stopping all plugins, found " + plugins.size());
        for (Plugin plugin : plugins) {
            plugin.forceStop();

        }
    }

    /**
     * Apart from logging, does nothing when no server was created. Any exception thrown by
     * shutdown is caught and dropped, so callers do not see it.
     */
    public void stopCommunicationServer() {
        Logger.getInstance().logInfo("System", "Stopping the plugin registering communication thread... ");
        try {
            if (communicationServer != null) {

                communicationServer.shutdown();

            }
        } catch (Exception ex) {

        }
    }

    // GETTERS AND SETTSERS
    public ArrayList<Plugin> getPlugins() {
        // Returns the live list, not a copy; code that changes it directly skips the sortPlugins
        // call that loadPlugin and removePlugin make.
        return plugins;
    }

    /**
     * When persist is true, the plugin is looked up by its id. A missing plugin throws a
     * NullPointerException.
     */
    public void addAction(PageEntry action, String pluginId, boolean persist) {
        {
            // The entry joins the shared list even when persist is false, and duplicates are not
            // checked.
            actions.add(action);
            if (persist) {
                // The plugin is looked up twice, once per call, and both lookups must succeed.
                getPluginById(pluginId).addBinding(action);
                getPluginById(pluginId).addFlag(action.getName());
            }
        }

    }

    /**
     * Removes only the first entry whose name matches ignoring case, then drops the plugin's
     * binding. For an unknown pluginId the lookup returns null and the call throws after the list
     * has already been changed.
     */
    public synchronized void removeAction(String name, String pluginId) {
        {
            Iterator<PageEntry> pges = actions.iterator();
            while (pges.hasNext()) {
                PageEntry e = pges.next();
                // Null entries are skipped so that getName is not called on them.
                if (e == null) continue;

                if (e.getName().equalsIgnoreCase(name)) {

                    pges.remove();
                    break;
                }
            }

            getPluginById(pluginId).removeBinding(name);

        }
    }

    public ArrayList<PageEntry> getActions() {
        return actions;
    }

    /**
     * Maps a sort key to the entry's name, ignoring case. Returns the first match, or "" when none
     * matches; an entry named "vol_1" with sort key "Volume" is found for key "volume".
     */
    public String getActionId(String key) {
        String id = "";

        for (PageEntry e : actions) {

            if (e.getSortKey().equalsIgnoreCase(key)) return e.getName();
        }

        return id;
    }

    /**
     * Sort keys of all registered entries, in list order. It reads the list through the singleton,
     * which is this same object.
     */
    public ArrayList<String> getActionNames() {

        ArrayList<String> keyList = new ArrayList();
        for (PageEntry e : PluginManager.getInstance().getActions()) {

            keyList.add(e.getSortKey());
        }
        return keyList;
    }

    /**
     * Reverse of getActionId: maps a name to its sort key, ignoring case, and returns "" when
     * nothing matches.
     */
    public String getActionName(String id) {
        String name = "";

        for (PageEntry e : actions) {

            if (e.getName().equalsIgnoreCase(id)) return e.getSortKey();
        }

        return name;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    /**
     * This matches on plugin id, ignoring case. Its counterpart getPluginByFolderName matches on
     * folder name.
     */
    public Plugin getPluginById(String pluginId) {

        // Returns null when no plugin matches; addAction and removeAction use the result directly.
        for (Plugin p : plugins) {
            if (p.getPluginId().equalsIgnoreCase(pluginId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Same linear, case-insensitive scan as getPluginById, but on folder name; the first match
     * wins and null means no match.
     */
    public Plugin getPluginByFolderName(String folderName) {

        for (Plugin p : plugins) {
            if (p.getFolderName().equalsIgnoreCase(folderName)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Removes the plugin from the list before uninstalling it. A plugin that was not in the list
     * is still uninstalled, and a null argument only re-sorts.
     */
    public void removePlugin(Plugin plugin) {

        plugins.remove(plugin);
        if (plugin != null) {

            plugin.uninstall();
        }
        sortPlugins();

    }

    /**
     * Packs the page change into a "pageChange" broadcast and posts it on the shared event bus;
     * every value is put as given, nulls included.
     */
    public void postPageChangeEvent(String pageName, String previousPage, String ipAddr, String deviceName, String deviceId) {

        BroadcastMessage message = new BroadcastMessage("pageChange");
        message.putEntry("pageName", pageName);
        message.putEntry("previousPageName", previousPage);
        message.putEntry("deviceIp", ipAddr);
        message.putEntry("deviceName", deviceName);
        message.putEntry("deviceId", deviceId);
        EventBusHolder.getBus().post(message);

    }

    /**
     * pluginNames holds plugin names. Each named plugin has every option stored with its default
     * value, and is then told about the update.
     */
    public void savePluginSettings(ArrayList<String> pluginNames) {

        for (Plugin plugin : plugins) {
            // Plugins are matched by exact name, not by id, and a listed name with no matching
            // plugin is ignored.
            if (pluginNames.contains(plugin.getName())) {
                for (PluginOption option : plugin.getSettings()) {

                    // Writes each default value under the plugin name and option name, replacing
                    // any value stored there.
                    Pref.getInstance().setPreference(plugin.getName(), option.getName(), option.getDefaultValue());
                }
                plugin.sendSettingsUpdate();
            }
        }
    }

    /**
     * This returns one item per non-empty category of each usable plugin. Type 2 keeps only
     * categories with on-hold actions, type 6 keeps only those with connectors, and any other
     * type keeps them all.
     */
    public ArrayList<ObservableItem> getPageItems(int type) {
        ArrayList<ObservableItem> result = new ArrayList();

        for (Plugin plugin : plugins) {
            if (plugin == null) {
                continue;
            }

            if (plugin.getCategories() != null) {
                if (plugin.isActive() || plugin.isRunning()) {
                    if (!plugin.isDeleted()) {
                        for (ActionCatalog category : plugin.getCategories()) {
                            // Categories with a null or empty name are skipped.
                            if (category.getName() != null && !category.getName().isEmpty()) {
                                // A category must hold at least one action, event action or
                                // connector.
                                if (category.getActions().size() != 0
                                        || category.getEventActions().size() != 0
                                        || category.getConnectors().size() != 0) {
                                    // Example: a category whose actions are not on-hold-ready adds
                                    // nothing for type 2 but is added for type 0. Two plugins with
                                    // the same category name each add an item.
                                    switch (type) {
                                        case 2 -> {
                                            if (category.hasOnHoldActions()) {
                                                result.add(new ObservableItem(category.getName(), true));
                                            }
                                        }
                                        case 6 -> {
                                            if (category.hasConnectors()) {
                                                result.add(new ObservableItem(category.getName(), true));
                                            }
                                        }
                                        default -> {
                                            result.add(new ObservableItem(category.getName(), true));
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds a variable group named after the plugin. Each category with states gets a subgroup,
     * and its states are grouped further by label; the plugin's runtime bindings are appended at
     * the plugin level after all categories.
     */
    private Group buildMenuTree(Plugin plugin) {
        Group menuItem = new Group(plugin.getName());
        for (ActionCatalog catalog : plugin.getCategories()) {
            ArrayList<PageEntry> pages = catalog.getStates();
            if (pages.size() > 0) {
                // Sorts the catalog's own list in place, so the new order persists for later
                // readers such as createPluginMenus.
                Collections.sort(pages);

                Group categorieItem = new Group(catalog.getName());
                for (PageEntry entry : pages) {
                    Group parentFolder = categorieItem;
                    // A blank or null label puts the entry straight under the category. Otherwise
                    // the first subgroup whose name matches ignoring case is reused, or a new one
                    // is made, so "Audio" and "audio" share one folder named with the first
                    // spelling seen.
                    if (entry.getLabel() != null && !entry.getLabel().isBlank()) {
                        parentFolder = null;
                        for (Group block : categorieItem.getSubgroups()) {
                            if (block.getName().equalsIgnoreCase(entry.getLabel())) {
                                parentFolder = block;
                                break;
                            }
                        }
                        if (parentFolder == null) {
                            parentFolder = new Group(entry.getLabel());
                            categorieItem.addSubgroup(parentFolder);
                        }
                    }

                    // An entry with tags becomes a choice variable: position 2, the tags as
                    // options and String values. An entry without tags gets position 0, no options
                    // and no value type.
                    parentFolder.addItem(new DynamicVariableBuilder()
                            .withId(entry.getName())
                            .withLabel(entry.getSortKey())
                            .withToken(entry.getPath())
                            .withPosition(entry.getTags().size() > 0 ? 2 : 0)
                            .withOptions(entry.getTags().size() > 0 ? (List<Object>) (List) entry.getTags() : new ArrayList()) // options
                            .withValueType(entry.getTags().size() > 0 ? String.class : null) // value type
                            .withFormatter(new ValueLookup(entry.getPath(), entry.getName())) // Value lookup
                            .withoutLevel3() // Hide level
                            .build()
                    );
                }
                menuItem.addSubgroup(categorieItem);
            }
        }
        // append the dynamic created states at the end
        ArrayList<PageEntry> rows = plugin.getBindings();
        // Sorts the plugin's bindings list in place.
        Collections.sort(rows);
        for (PageEntry entry : rows) {

            // find group first
            Group parentFolder = null;
            // Labels are matched against the plugin group's subgroups, which already include the
            // category groups, so a binding labelled with a category's name, ignoring case, lands
            // inside that category's group instead of a new folder.
            if (entry.getLabel() != null && !entry.getLabel().isBlank()) {
                for (Group layerOne : menuItem.getSubgroups()) {
                    if (layerOne.getName().equalsIgnoreCase(entry.getLabel())) {
                        parentFolder = layerOne;
                        break;
                    }
                }
                if (parentFolder == null) {

                    parentFolder = new Group(entry.getLabel());
                    menuItem.addSubgroup(parentFolder);
                }
            } else {

                // Bindings without a label sit directly under the plugin group, after the category
                // groups.
                parentFolder = menuItem;
            }

            parentFolder.addItem(new DynamicVariableBuilder()
                    .withId(entry.getName())
                    .withLabel(entry.getSortKey())
                    .withToken(entry.getPath())
                    .withFormatter(new ValueLookup(entry.getPath(), entry.getName()))
                    .withoutLevel3()
                    .build()
            );
        }
        return menuItem;
    }

    /**
     * Rebuilds and replaces the tree of each plugin that is changed, not deleted and has items.
     * Unlike republishAll, it does not check whether the plugin is active or running, does not
     * clear other groups, and does not reset the changed flag here.
     */
    public void publishPlugins() {

        for (Plugin plugin : plugins) {
            if (plugin == null) {
                continue;
            }
            if (plugin.isChanged() && !plugin.isDeleted()) {
                if (plugin.getItemCount() > 0) {
                    Group pluginGroup = buildMenuTree(plugin);
                    StateRegistry.getInstance().replacePluginGroup(pluginGroup);
                }
            }
        }
    }

    /**
     * Clears every plugin group first, then registers a fresh tree for each active or running,
     * non-deleted plugin with items. Synchronized so that two rebuilds do not interleave the clear
     * and the registrations.
     */
    public synchronized void republishAll() {

        StateRegistry.getInstance().clearPluginGroups();
        for (Plugin plugin : plugins) {
            if (plugin == null) {
                continue;
            }
            if (plugin.getCategories() != null) {
                if (plugin.isActive() || plugin.isRunning()) {
                    if (!plugin.isDeleted()) {
                        if (plugin.getItemCount() > 0) {
                            Group pluginGroup = buildMenuTree(plugin);
                            StateRegistry.getInstance().registerPluginGroup(pluginGroup);
                        }
                    }
                }
            }

        }
    }

    /**
     * Orders the list by Plugin's natural ordering; loadPlugin and removePlugin call this after
     * changing the list.
     */
    public void sortPlugins() {

        Collections.sort(plugins);
    }

    /**
     * Stops at the first changed plugin; an empty list gives false.
     */
    public boolean isAnyPluginChanged() {
        boolean value = false;
        for (Plugin plugin : plugins) {
            if (plugin.isChanged()) {
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * Returns null for an unknown short id.
     */
    public String getLongConnectorId(String shortId) {
        return shortIds.get(shortId);
    }

    /**
     * Returns the short id already stored for connectorId. Otherwise it makes "sic" plus a random
     * id, stores it and posts a ShortIdEvent addressed to pluginId. The event is posted only when
     * a new id is created, and pluginId is used only to address it.
     */
    public String getOrCreateShortId(String pluginId, String connectorId) {

        // find or create

        String shortId = shortIds.inverse().get(connectorId);
        if (shortId == null) {
            shortId = "sic" + AppPaths.randomId();
            Logger.getInstance().logInfo("CONNECTOR_SI", "New short id created, sending " + shortId + " for " + connectorId);
            shortIds.put(shortId, connectorId);

            ShortIdEvent event = new ShortIdEvent(pluginId, "shortConnectorIdNotification");
            event.putEntry("shortId", shortId);
            event.putEntry("connectorId", connectorId);
            EventBusHolder.getBus().post(event);

            return shortId;
        }
        return shortIds.inverse().get(connectorId);
    }

    /**
     * Records a short id chosen elsewhere. An event is posted only if connectorId had no short id
     * yet. forcePut then replaces any pair that used this short id or this connector id, so
     * registering a known connector under a new short id drops the old pair without an event.
     */
    public void registerShortId(String pluginId, String shortId, String connectorId) {

        String checkValue = shortIds.inverse().get(connectorId);
        if (checkValue == null) {

            Logger.getInstance().logInfo("CONNECTOR_SI", "New short id found, sending " + shortId + " for " + connectorId);

            ShortIdEvent event = new ShortIdEvent(pluginId, "shortConnectorIdNotification");
            event.putEntry("shortId", shortId);
            event.putEntry("connectorId", connectorId);
            EventBusHolder.getBus().post(event);
        }
        shortIds.forcePut(shortId, connectorId);
    }

    /**
     * This resends every known mapping whose connector id starts with "pc_" plus the plugin id.
     * The check is a plain prefix match, so a plugin whose id starts with this one also has its
     * mappings sent here.
     */
    public void resendShortIds(String pluginId) {

        Logger.getInstance().logInfo("CONNECTOR_SI", "Resending shortids for plug-in: " + pluginId);
        // Scans the whole map and posts one event per matching pair, each addressed to the
        // requested pluginId. For pluginId "abc", pairs for "pc_abc.x" and "pc_abcd.y" are both
        // sent.
        shortIds.forEach((shortId, connectorId) -> {

            if (connectorId.startsWith("pc_" + pluginId)) {
                Logger.getInstance().logInfo("CONNECTOR_SI", "Sending: " + shortId + " for " + connectorId);
                ShortIdEvent event = new ShortIdEvent(pluginId, "shortConnectorIdNotification");
                event.putEntry("shortId", shortId);
                event.putEntry("connectorId", connectorId);
                EventBusHolder.getBus().post(event);
            }

        });
    }

    /**
     * Builds one JavaFX menu per non-deleted plugin: a submenu per category with states, then one
     * submenu for runtime bindings. A plugin whose menu ends up empty is left out. Mnemonic
     * parsing is off, so underscores in names show as typed.
     */
    public ArrayList<javafx.scene.control.MenuItem> createPluginMenus(MenuCallback callback) {
        ArrayList<javafx.scene.control.MenuItem> result = new ArrayList();

        for (Plugin plugin : plugins) {
            if (plugin == null) continue;

            if (!plugin.isDeleted()) {
                javafx.scene.control.Menu root = new javafx.scene.control.Menu();
                root.setText(plugin.getName());
                root.setMnemonicParsing(false);

                // Category submenus are built only when the plugin reports items; bindings are
                // handled below either way.
                if (plugin.getItemCount() > 0) {
                    for (ActionCatalog categorie : plugin.getCategories()) {
                        if (categorie.getStates().size() > 0) {

                            javafx.scene.control.Menu categorieMenu = new javafx.scene.control.Menu();
                            categorieMenu.setText(categorie.getName());
                            categorieMenu.setMnemonicParsing(false);

                            root.getItems().add(categorieMenu);

                            for (PageEntry entry : categorie.getStates()) {

                                javafx.scene.control.MenuItem menuItem = new javafx.scene.control.MenuItem();
                                menuItem.setText(entry.getSortKey());
                                menuItem.setMnemonicParsing(false);

                                // Selecting an item passes the entry's name, not the sort key
                                // shown as text; with a null callback the items do nothing.
                                menuItem.setOnAction(t -> {
                                    if (callback != null) {

                                        callback.onSelected(entry.getName());

                                    }
                                });

                                categorieMenu.getItems().add(menuItem);

                            }
                        }
                    }
                }
                // append the dynamic created states at the end
                if (plugin.getBindings().size() > 0) {
                    javafx.scene.control.Menu blocks = new javafx.scene.control.Menu();
                    blocks.setText(Messages.getMessage("Plugin.label_category_dynamic_created_state"));
                    blocks.setMnemonicParsing(false);

                    // Sorts the plugin's bindings in place before they are listed.
                    Collections.sort(plugin.getBindings());

                    for (PageEntry entry : plugin.getBindings()) {

                        javafx.scene.control.MenuItem menuItem = new javafx.scene.control.MenuItem();
                        menuItem.setText(entry.getSortKey());
                        menuItem.setMnemonicParsing(false);

                        menuItem.setOnAction(t -> {
                            if (callback != null) {

                                callback.onSelected(entry.getName());
                            }
                        });

                        blocks.getItems().add(menuItem);

                    }
                    root.getItems().add(blocks);
                }
                if (root.getItems().size() > 0) {
                    result.add(root);
                }
            }
        }
        return result;
    }

    /**
     * Builds the page tree for active plugins that match pageType. The loop runs over a copy, so
     * loadPlugin or removePlugin changing the list does not break it. Actions with sub-category
     * index -1 sit directly under the category node. Any other value puts the action under the
     * link whose allocated offset equals that value.
     */
    public void buildPageDetails(int pageType, CategoryNode menuModel) {

        ArrayList<Plugin> pluginHolder = new ArrayList<>(plugins);
        for (Plugin plugin : pluginHolder) {
            if (plugin == null) continue;

            if (plugin.getCategories() != null) {
                // Only isActive is checked here, not isRunning as in the collect methods.
                if (plugin.isActive()) {
                    if (!plugin.isDeleted()) {
                        for (ActionCatalog category : plugin.getCategories()) {
                            // Connectors do not count toward including a category, so a category
                            // holding only connectors is skipped, even though connectors are added
                            // as hidden actions below.
                            if (category.getActions().size() != 0 || category.getEventActions().size() != 0) {
                                if (plugin.matchesCategoryCode(pageType)) {

                                    // Used as the node name when the category has no name.
                                    String categoryName = "Error";
                                    if (category.getName() != null && !category.getName().isEmpty()) {

                                        categoryName = category.getName();
                                    }

                                    // The offset this returns becomes the node's sort index and
                                    // the priority of its sub-nodes.
                                    int position = plugin.allocateOffset(categoryName);
                                    CategoryNode menuItem = new CategoryNode();
                                    menuItem.setSortIndex(position);
                                    menuItem.setName(categoryName);
                                    menuItem.setIconPath(category.getIconPath());
                                    // Priority comes from the parent category; "games" and
                                    // "gaming" share 5, and any unlisted value gets 99. A switch
                                    // on a String throws when the value is null, so
                                    // getParentCategory must not return null.
                                    switch (plugin.getParentCategory()) {
                                        case "audio" -> menuItem.setPriority(2);
                                        case "streaming" -> menuItem.setPriority(3);
                                        case "content" -> menuItem.setPriority(4);
                                        case "social" -> menuItem.setPriority(7);
                                        case "homeautomation" -> menuItem.setPriority(6);
                                        case "games", "gaming" -> menuItem.setPriority(5);
                                        case "conferencing" -> menuItem.setPriority(20);
                                        case "office" -> menuItem.setPriority(21);
                                        case "system" -> menuItem.setPriority(22);
                                        case "tools" -> menuItem.setPriority(23);
                                        case "transport" -> menuItem.setPriority(24);
                                        case "input" -> menuItem.setPriority(25);
                                        default -> menuItem.setPriority(99);
                                    }

                                    if (category.getSubCategories().size() > 0) {

                                        for (PageLink link : category.getSubCategories()) {

                                            CategoryNode subMenuItem = new CategoryNode();
                                            int pos = plugin.allocateOffset(link.getName());
                                            subMenuItem.setSortIndex(pos);
                                            subMenuItem.setName(link.getName());
                                            subMenuItem.setIconPath(link.getImagePath());
                                            // A sub-node's priority is set to the parent node's
                                            // offset, not taken from the table above.
                                            subMenuItem.setPriority(position); // index in parent menu
                                            // All actions are rebuilt for each link, and again for
                                            // the top level. Only those whose subCategoryIndex
                                            // equals this link's offset stay: a link given offset
                                            // 4 collects actions with index 4. An action whose
                                            // index matches no link and is not -1 appears nowhere.
                                            for (PluginAction action : category.getActions()) {

                                                Action command = createCommandItem(action, category);

                                                if (action.getSubCategoryIndex() == pos) {
                                                    subMenuItem.addAction(command);
                                                }
                                            }

                                            for (PluginEventAction action : category.getEventActions()) {

                                                Action command = createWidgetItem(action, category);

                                                if (action.getSubCategoryIndex() == pos) {
                                                    subMenuItem.addExtraAction(command);
                                                }
                                            }

                                            for (PluginAction action : category.getConnectors()) {

                                                Action command = createPlaceholderItem(action, category);

                                                if (action.getSubCategoryIndex() == pos) {
                                                    subMenuItem.addHiddenAction(command);
                                                }
                                            }
                                            menuItem.addChild(subMenuItem);
                                        }
                                    }
                                    // Actions with index -1 sit directly on the category node.
                                    for (PluginAction action : category.getActions()) {

                                        Action command = createCommandItem(action, category);

                                        if (action.getSubCategoryIndex() == -1) {
                                            menuItem.addAction(command);
                                        }
                                    }

                                    for (PluginEventAction action : category.getEventActions()) {

                                        Action command = createWidgetItem(action, category);

                                        if (action.getSubCategoryIndex() == -1) {
                                            menuItem.addExtraAction(command);
                                        }
                                    }

                                    for (PluginAction action : category.getConnectors()) {

                                        Action command = createPlaceholderItem(action, category);

                                        if (action.getSubCategoryIndex() == -1) {
                                            menuItem.addHiddenAction(command);
                                        }
                                    }

                                    menuModel.addChild(menuItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The id joins "PLUGIN_ISSUE_", the plugin id or "unknownId", and Date.getDay(), which is the
     * weekday 0 to 6; plugin "abc" on a Monday gives "PLUGIN_ISSUE_abc1". The notice is created
     * unread, unpinned and at level 1.
     */
    public void reportPluginIssue(String pluginId, String label, String reason) {
        Date today = new Date();
        Notification notice = new Notification();
        notice.setId("PLUGIN_ISSUE_" + (pluginId == null ? "unknownId" : pluginId) + today.getDay());
        notice.setTitle(label);
        notice.setMessage(reason);
        notice.setDateCreated(today);
        notice.setDateLastUpdated(today);
        notice.setLevel(1);
        notice.setRead(false);
        notice.setPinnedToTop(false);
        notice.setSource("TP");
        NotificationManager.getInstance().addNotification(notice);
    }

    /**
     * Gives each plugin id a stable base: a repeat call returns the stored value, and a new id
     * gets the lowest unused multiple of 1,000,000, from 1,000,000 up to 1,999,000,000, which fits
     * in an int. Three plugins get 1,000,000, 2,000,000 and 3,000,000. Returns -1 once all 1999
     * bases are taken.
     */
    public int allocateIdBase(Plugin plugin) {

        if (idBaseByPlugin.containsKey(plugin.getPluginId())) {
            return idBaseByPlugin.get(plugin.getPluginId());
        }
        int base = 1;
        while (base < 2000) {
            int item = base * 1000000;
            if (!idBaseByPlugin.values().contains(item)) {
                idBaseByPlugin.put(plugin.getPluginId(), item);
                return item;
            }
            base++;
        }
        return -1;

    }

    /**
     * Returns the first non-null result from findSettingJson, checking plugins in their sorted
     * order; returns null when no plugin has the setting.
     */
    public JSONObject getPluginJson(String setting) {
        for (Plugin plugin : plugins) {

            JSONObject jsonSetting = plugin.findSettingJson(setting);
            if (jsonSetting != null) {

                return jsonSetting;
            }
        }
        return null;
    }

    /**
     * An unknown id is ignored.
     */
    public void markPluginDirty(String pluginId) {
        Plugin plugin = getPluginById(pluginId);
        if (plugin != null) {

            plugin.markDirty();
        }
    }

}
