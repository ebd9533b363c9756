/*
 * Builds one plugin category from its JSON description. It turns the category's sub-categories,
 * actions, events, connectors and states into objects the rest of the plugin system uses. fromJson
 * fills a fresh instance key by key, logging missing keys instead of failing, and passes the
 * category itself into each action, event and connector it creates. States are registered globally
 * with the state system and the plugin manager and are also kept in the local list. The lookup
 * methods afterwards search the lists built here, matching ids case-insensitively.
 */
package app.plugin;

import app.core.actions.Action2;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.state.StateSystem;
import app.core.state.StateDefinition;
import app.core.updater.PageEntry;
import app.util.LocalizedJson;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionCatalog {
    /**
     * Placeholder name that is kept when the JSON has no "name" key.
     */
    private String name = "Plugin Category";
    private String id = "";
    private String imagePath = "";
    private ArrayList<PluginAction> actions = new ArrayList<>();
    private ArrayList<PluginEventAction> events = new ArrayList<>();
    private ArrayList<PluginAction> connectors = new ArrayList<>();
    private ArrayList<PageEntry> states = new ArrayList<>();
    /**
     * Overwritten by fromJson with the index argument and returned by getCategoryId.
     */
    private int sortOrder = 100;
    /**
     * Set by fromJson to the owning plugin's id.
     */
    private String tag = null;

    private ArrayList<PageLink> subCategories = new ArrayList<>();


    /**
     * Returns null when the JSON has neither "actions" nor "events", otherwise the populated
     * category. Missing optional keys are logged, and the category is still built with its
     * defaults.
     */
    public static ActionCatalog fromJson(JSONObject categoryJson, int index, String pluginId, String pluginName, Color lightColor, Color darkColor,
                                         Plugin plugin) {

        ActionCatalog tempCat = new ActionCatalog();

        // The position index becomes the sort order, so categories sort in the order they were
        // read.
        tempCat.setSortOrder(index);
        tempCat.setTag(pluginId);


        if (categoryJson.has("subCategories")) {
            JSONArray tempSubCats = categoryJson.getJSONArray("subCategories");
            for (int i = 0; i < tempSubCats.length(); i++) {
                JSONObject tempSubCat = tempSubCats.getJSONObject(i);
                PageLink newSubCat =  PageLink.fromJson(tempSubCat);
                tempCat.addSubCategory(newSubCat);
                // An offset is allocated on the plugin for every sub-category name, even if the
                // category is rejected further down.
                plugin.allocateOffset(newSubCat.getName());
            }
        }

        if (categoryJson.has("name")) {
            tempCat.setName(categoryJson.getString("name"));
        } else {
            Logger.getInstance().logError("Plugin System", "Missing Data: Category needs a name, \"name\":\"pluginname\" ");
        }

        if (categoryJson.has("id")) {
            tempCat.setId(categoryJson.getString("id"));
        } else {
            Logger.getInstance().logError("Plugin System", "Missing Data: Category needs a id, \"id\":\"idtext\" ");
        }

        if (categoryJson.has("imagepath")) {
            // The plugin-folder placeholder token is replaced with the plugins folder plus a
            // separator. For example, "<token>demo/icon.png" becomes "<plugins
            // folder><separator>demo/icon.png".
            tempCat.setImagePath(categoryJson.getString("imagepath").replace("%TP_PLUGIN_FOLDER%", AppPaths.getPluginsFolder() + File.separator));
        } else {
            Logger.getInstance().logInfo("Plugin System", "Missing Data: Category has no icon path, default is used");
        }


        if (categoryJson.has("actions")) {
            JSONArray tempActions = categoryJson.getJSONArray("actions");
            for (int i = 0; i < tempActions.length(); i++) {
                JSONObject tempAct = tempActions.getJSONObject(i);

                // Each raw action object is wrapped for localization before PluginAction builds
                // from it.
                LocalizedJson actionJson = LocalizedJson.fromJsonObject(tempAct);

                // The final flag is false for plain actions and true for connectors further down.
                PluginAction newAct = PluginAction.create(actionJson, plugin, tempCat, lightColor, darkColor, false);
                tempCat.addAction(newAct);
            }

        } else {
            Logger.getInstance().logInfo("Plugin System", "No actions found for the plugin.");
        }

        if (categoryJson.has("events")) {
            JSONArray tempEvents = categoryJson.getJSONArray("events");
            for (int i = 0; i < tempEvents.length(); i++) {
                JSONObject tempEv = tempEvents.getJSONObject(i);

                PluginEventAction newEvent = PluginEventAction.fromJson(tempEv, plugin, tempCat);
                tempCat.addEvent(newEvent);
            }

        } else {
            Logger.getInstance().logInfo("Plugin System", "No Events found for the plugin.");
        }

        if (categoryJson.has("connectors")) {
            JSONArray tempConns = categoryJson.getJSONArray("connectors");
            for (int i = 0; i < tempConns.length(); i++) {
                JSONObject tempAct = tempConns.getJSONObject(i);

                LocalizedJson actionJson = LocalizedJson.fromJsonObject(tempAct);

                PluginAction newConn = PluginAction.create(actionJson, plugin, tempCat, lightColor, darkColor, true);
                // These settings are applied after creation whatever the JSON said: connectors are
                // always inline, never hold-enabled and never static.
                newConn.convertToConnector();
                newConn.setInline(true);

                newConn.setHoldEnabled(false);
                newConn.setStatic(false);

                tempCat.addConnector(newConn);
            }

        } else {
            Logger.getInstance().logInfo("Plugin System", "No connectors found for the plugin.");
        }


        // This check runs only after the connectors are parsed. A category with only connectors
        // still returns null, discarding the connectors already built, and its states are never
        // read.
        if (!categoryJson.has("actions") && !categoryJson.has("events")) {
            Logger.getInstance().logInfo("Plugin System", "No Actions & Events found for the plugin.");
            return null;
        }

        if (categoryJson.has("states")) {

            JSONArray tempStates = categoryJson.getJSONArray("states");
            for (int i = 0; i < tempStates.length(); i++) {
                JSONObject tempState = tempStates.getJSONObject(i);

                String id = "";
                String type = "";
                String defaultVal = "";
                String description = "";

                // A state needs both "id" and "type"; without either one it is dropped with an
                // error and nothing is registered.
                if (tempState.has("id")) {
                    id = tempState.getString("id");
                    if (tempState.has("type")) {
                        type = tempState.getString("type");
                        if (tempState.has("default")) {
                            defaultVal = tempState.getString("default");
                        } else {
                            Logger.getInstance().logInfo("Plugin System", "Missing Data: State has no default, empty text will be default");
                        }
                        if (tempState.has("desc")) {
                            description = tempState.getString("desc");
                        } else {
                            Logger.getInstance().logInfo("Plugin System", "Missing Data: State has no description, the id will be used for the description.");
                            // The description falls back to the id, so a state "cpu" with no
                            // "desc" is shown as "cpu".
                            description = id;
                        }

                        // optString yields an empty string when "parentGroup" is absent, so the
                        // group is never null here.
                        String group = tempState.optString("parentGroup");

                        StateDefinition sd = new StateDefinition();
                        sd.id = id;
                        sd.name = description;
                        sd.group = group;
                        sd.plugin = pluginName;


                        // state type: 0 = choice, 1 = text
                        switch (type) {
                            case "text":
                                sd.type = 1;

                                break;
                            case "choice":

                                sd.type = 0;

                                ArrayList<String> options = new ArrayList<>();
                                // A choice state without "valueChoices" is still kept, with an
                                // empty options list.
                                if (tempState.has("valueChoices")) {
                                    JSONArray tempOptions = tempState.getJSONArray("valueChoices");
                                    for (int e = 0; e < tempOptions.length(); e++) {
                                        options.add(tempOptions.getString(e));
                                    }
                                } else
                                    Logger.getInstance().logError("Plugin System", "Invalid state: State is of type choice but has not choice options.");
                                sd.options = options;

                                break;
                            default:
                                Logger.getInstance().logError("Plugin System", "Invalid Data: State has type but type does not exist. Only use 'text' or 'choice' as a type, state is dropped!");
                                // continue jumps to the next state, so an unknown type never
                                // reaches the state system or the plugin manager.
                                continue;
                        }

                        // The state is registered globally with its default value before its page
                        // entry is created.
                        StateSystem.getInstance().addState(sd, defaultVal);

                        // Builds the value placeholder for the state; the id "cpu" gives
                        // "${value:cpu}".
                        String variable = "${value:" + id + "}";

                        PageEntry newState = new PageEntry(id, description, variable);
                        newState.setLabel(sd.group);

                        // Only choice states (type 0) carry their options, stored as the entry's
                        // tags.
                        if (sd.getType() == 0) {
                            newState.setTags(sd.options);
                        }

                        // Registered with the flag false; states created later over the connection
                        // use true.
                        PluginManager.getInstance().addAction(newState, pluginId, false);
                        // PluginInstance.updateState accepts a state value only when the plugin
                        // has a flag for that state id.
                        plugin.addFlag(newState.getName());
                        tempCat.addState(newState);

                    } else {
                        Logger.getInstance().logError("Plugin System", "Missing Data: State has no type, state is dropped!");
                    }

                } else {
                    Logger.getInstance().logError("Plugin System", "Missing Data: State has no id, state is dropped!");
                }

            }

            // The state lists are refreshed once after the loop rather than once per state.
            StateSystem.getInstance().refreshStateLists();

        }

        Logger.getInstance().logInfo("Plugin System", "Added Category: " + tempCat.getName());
        return tempCat;
    }

    private void addSubCategory(PageLink newSubCat) {
        subCategories.add(newSubCat);
    }

    /**
     * A null connector is ignored instead of being stored.
     */
    private void addConnector(PluginAction newConn) {
        if (connectors != null && newConn != null) {
            connectors.add(newConn);
        }
    }

    private void addState(PageEntry newState) {
        states.add(newState);
    }

    private void addEvent(PluginEventAction newEvent) {
        if (events != null && newEvent != null) {
            events.add(newEvent);
        }
    }

    /**
     * A null action is ignored, so the actions list never holds null entries.
     */
    private void addAction(PluginAction newAct) {
        if (actions != null && newAct != null) {
            actions.add(newAct);
        }
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getIconPath() {
        return imagePath;
    }

    public void setImagePath(String path) {
        this.imagePath = path;
    }

    /**
     * Returns the sort order, which is the index passed to fromJson, not the "id" string.
     */
    public int getCategoryId() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the live list, so changes made by callers affect this category.
     */
    public ArrayList<PluginAction> getActions() {
        return actions;
    }

    public ArrayList<PluginEventAction> getEventActions() {
        return events;
    }

    public ArrayList<PluginAction> getConnectors() {
        return connectors;
    }

    public ArrayList<PageEntry> getStates() {
        return states;
    }

    /**
     * True as soon as any action reports on-hold readiness. Connectors and events are not checked,
     * and an empty list gives false.
     */
    public boolean hasOnHoldActions() {
        for (Action2 action : getActions()) {
            if (action.isOnHoldReady()) {
                return true;
            }
        }

        return false;
    }


    public boolean hasConnectors() {
        // True when at least one connector survived the null filter in addConnector.
        if (connectors.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<PageLink> getSubCategories() {
        return subCategories;
    }

    /**
     * Compares ids case-insensitively and returns the first match, or null when there is none.
     */
    public PageLink findSubCategory(String catId) {
        for (PageLink cat : subCategories) {
            if (cat.getId().equalsIgnoreCase(catId)) {
                return cat;
            }
        }
        return null;
    }

    /**
     * Searches the local states declared inside each event, not the events themselves. It returns
     * the first state JSON whose "id" matches case-insensitively, treats a missing "id" as an
     * empty string, and returns null when nothing matches.
     */
    public JSONObject findJson(String eventId) {
        for (PluginEventAction ev : events) {
            if (ev.getLocalStates() != null) {
                JSONArray lStates = ev.getLocalStates();
                for (int j = 0; j < lStates.length(); j++) {
                    JSONObject tempState = lStates.getJSONObject(j);
                    if (tempState.optString("id", "").equalsIgnoreCase(eventId)) {
                        return tempState;
                    }
                }

            }
        }

        return null;

    }
}
