/*
 * Keeps the user's values as a tree of folders and value nodes under one root and saves it
 * Blowfish-encrypted as JSON in values.tp in the data folder. The tree is loaded once, on the
 * first getInstance call. If values.tp is absent, the plain JSON array in states.tp is migrated
 * into root-level nodes. Most changes save the tree, and the add paths also register the value
 * with StateSystem and rebuild the states group in StateRegistry. The tree also feeds UI tree
 * items, with a fixed set of predefined local values shown ahead of the user's own.
 */
package app.folders.menu;

import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.customstate.ui.MoveFolderListener;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.state.LocalStates;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;
import app.core.model4.ChoiceItem;
import app.state.StateDef;
import app.state.StateNode;
import app.frames.Messages;
import app.util.BlowfishCipher;
import app.util.ImageCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ValueManager {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ValueManager instance;

    /**
     * Root of the value tree; folder paths passed to the methods below are resolved from here with
     * findFolder, and a blank or empty path means this root itself.
     */
    private StateNode rootFolder = new StateNode();

    /**
     * Set when values.tp exists but could not be read, decrypted or parsed; save checks it before
     * it writes anything.
     */
    private boolean loadFailed = false;

    private Image icon = ImageCache.getInstance().getSizedImage("icon_kwast_20.png", 20, 20);

    /**
     * Parallel to colorNames by index, 11 entries each: colorHexes[1] is the hex shown for
     * colorNames[1], "Red".
     */
    public static String[] colorHexes = {
            "#4682d4",
            "#d81717",
            "#a046d4",
            "#61ca37",
            "#ebcf4c",
            "#7e5019",
            "#ff8a00",
            "#8fa82a",
            "#479d9a",
            "#00aeff",
            "#f757ea"};
    public static String[] colorNames = {"Blue", "Red", "Purple", "Green", "Gold", "Brown", "Orange", "Olive", "Dark Mint", "Light Blue", "Pink"};

    private ValueManager() {
    }

    /**
     * Double-checked locking; loadValues runs inside the lock and only when the instance is
     * created, so the file is read once per process.
     */
    public static ValueManager getInstance() {
        if (instance == null) {
            synchronized (ValueManager.class) {
                if (instance == null) {
                    instance = new ValueManager();
                    instance.loadValues();
                }
            }
        }
        return instance;
    }

    /**
     * Tries values.tp first (decrypt, then parse as one JSON object into rootFolder); only when
     * that file does not exist does it fall back to migrating states.tp.
     */
    private void loadValues() {
        File storageFile = new File(AppPaths.getDataFolder() + "/values.tp");
        if (storageFile.exists()) {
            try {
                String str = FileUtils.readFileToString(storageFile, "UTF-8");
                str = BlowfishCipher.decrypt(str);

                System.err.println(str);

                JSONObject stateObject = new JSONObject(str);
                rootFolder.fromJson(stateObject);
            } catch (Exception ex) {
                loadFailed = true;
                Logger.getInstance().logError("Values", "Error loading values: " + ex.getMessage());
            }
        } else {
            // fall back to the old states.tp file
            File storageOldFile = new File(AppPaths.getDataFolder() + "/states.tp");
            // If states.tp is missing or malformed the exception is swallowed: nodes added before
            // the failure stay in the tree, but save is never reached, so nothing is written.
            try {
                String strOld = FileUtils.readFileToString(storageOldFile, "UTF-8");

                JSONArray stateObjects = new JSONArray(strOld);
                for (int x = 0; x < stateObjects.length(); x++) {
                    StateDef def = StateDef.fromJson(stateObjects.getJSONObject(x).toString());

                    StateNode node = new StateNode();
                    node.setName(def.getPrettyName());
                    node.setStateDef(def);

                    rootFolder.addChild(node);
                }
                // Writes the migrated values to values.tp, so on the next start the first branch
                // is taken and states.tp is no longer read.
                save();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * updateState returns the existing definition, updated, or null when the id is unknown; in
     * that case the value is added at the root. The tree is saved in both cases, but unlike the
     * other add methods it does not register with StateSystem or refresh the group.
     */
    public StateDef findOrAddValue(String id, String prettyName, String defaultValue, ChoiceItem type) {
        StateDef def = rootFolder.updateState(id, prettyName, defaultValue, type);

        if (def == null) {
            // Did not find the state, recreate it using default data
            def = rootFolder.addState(id, prettyName, defaultValue, type);
        }
        save();

        return def;
    }

    /**
     * An empty folder means the root; otherwise folder must name an existing folder path, since
     * the findFolder result is used without a null check.
     */
    public StateDef addValueToFolder(String id, String prettyName, String defaultValue, ChoiceItem type, String folder) {
        StateDef value = null;
        StateNode node = rootFolder;

        if(!folder.isEmpty()) {
            node = rootFolder.findFolder(folder);
        }
        value = node.addState(id, prettyName, defaultValue, type);

        StateDefinition stateDef = new StateDefinition(id, prettyName);
        stateDef.type = 1;
        StateSystem.getInstance().addState(stateDef, defaultValue);

        save();

        // Rebuilds the states group so the new value shows up; getInstance returns this same
        // object here.
        ValueManager.getInstance().refreshStatesCategory();

        return value;
    }

    /**
     * Same flow as addValueToFolder, but the node is created with the given color as well as the
     * type.
     */
    public StateDef addValueWithId(String id, String prettyName, String defaultValue, String color, ChoiceItem type, String folder) {
        StateDef value = null;
        StateNode node = rootFolder;

        if(!folder.isEmpty()) {
            node = rootFolder.findFolder(folder);
        }
        value = node.addStateWithColorAndType(id, prettyName, defaultValue, color, type);

        StateDefinition stateDef = new StateDefinition(id, prettyName);
        stateDef.type = 1;
        StateSystem.getInstance().addState(stateDef, defaultValue);

        save();

        ValueManager.getInstance().refreshStatesCategory();

        return value;
    }

    /**
     * Serializes the whole tree with printJson, encrypts it and rewrites values.tp in UTF-8.
     */
    public void save() {
        File storageFile = new File(AppPaths.getDataFolder() + "/values.tp");
        // After a failed load the unreadable file is first kept as values.tp.unreadable, so the
        // save does not overwrite it.
        if (loadFailed) {
            // renameTo returns true on success, which clears loadFailed, so this save and later
            // ones write normally; if the rename fails the flag stays set and the save is
            // abandoned.
            loadFailed = !storageFile.renameTo(new File(storageFile.getPath() + ".unreadable"));
            if (loadFailed) {
                Logger.getInstance().logError("Values", "Values were not saved because the stored values could not be loaded.");
                return;
            }
        }
        try {

            String valuesJson = rootFolder.printJson();
            String valuesEncrypted = BlowfishCipher.encrypt(valuesJson);

            FileUtils.writeStringToFile(storageFile, valuesEncrypted, "UTF-8");
        }catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves and refreshes the group only when removeState reports that something was removed; an
     * unknown id changes nothing.
     */
    public void removeValue(String selection) {
        if (rootFolder.removeState(selection)) {
            save();

            refreshStatesCategory();
        }
    }

    /**
     * Looks in the user's tree first and returns that pretty name. Otherwise it compares the id,
     * ignoring case, against the 20 predefined local states and the 5 repeat levels. If nothing
     * matches it returns "".
     */
    public String getValueText(String selection) {
        StateDef stateDef = rootFolder.findState(selection);
        if (stateDef != null) {
            return stateDef.getPrettyName();
        } else {
            if (LocalStates.state01.code.equalsIgnoreCase(selection)) {
                return LocalStates.state01.name;
            } else if (LocalStates.state02.code.equalsIgnoreCase(selection)) {
                return LocalStates.state02.name;
            } else if (LocalStates.state03.code.equalsIgnoreCase(selection)) {
                return LocalStates.state03.name;
            } else if (LocalStates.state04.code.equalsIgnoreCase(selection)) {
                return LocalStates.state04.name;
            } else if (LocalStates.state05.code.equalsIgnoreCase(selection)) {
                return LocalStates.state05.name;
            } else if (LocalStates.state06.code.equalsIgnoreCase(selection)) {
                return LocalStates.state06.name;
            } else if (LocalStates.state07.code.equalsIgnoreCase(selection)) {
                return LocalStates.state07.name;
            } else if (LocalStates.state08.code.equalsIgnoreCase(selection)) {
                return LocalStates.state08.name;
            } else if (LocalStates.state09.code.equalsIgnoreCase(selection)) {
                return LocalStates.state09.name;
            } else if (LocalStates.state10.code.equalsIgnoreCase(selection)) {
                return LocalStates.state10.name;
            } else if (LocalStates.state11.code.equalsIgnoreCase(selection)) {
                return LocalStates.state11.name;
            } else if (LocalStates.state12.code.equalsIgnoreCase(selection)) {
                return LocalStates.state12.name;
            } else if (LocalStates.state13.code.equalsIgnoreCase(selection)) {
                return LocalStates.state13.name;
            } else if (LocalStates.state14.code.equalsIgnoreCase(selection)) {
                return LocalStates.state14.name;
            } else if (LocalStates.state15.code.equalsIgnoreCase(selection)) {
                return LocalStates.state15.name;
            } else if (LocalStates.state16.code.equalsIgnoreCase(selection)) {
                return LocalStates.state16.name;
            } else if (LocalStates.state17.code.equalsIgnoreCase(selection)) {
                return LocalStates.state17.name;
            } else if (LocalStates.state18.code.equalsIgnoreCase(selection)) {
                return LocalStates.state18.name;
            } else if (LocalStates.state19.code.equalsIgnoreCase(selection)) {
                return LocalStates.state19.name;
            } else if (LocalStates.state20.code.equalsIgnoreCase(selection)) {
                return LocalStates.state20.name;

            } else if (LocalStates.repeatLevel1.code.equalsIgnoreCase(selection)) {
                return LocalStates.repeatLevel1.name;
            } else if (LocalStates.repeatLevel2.code.equalsIgnoreCase(selection)) {
                return LocalStates.repeatLevel2.name;
            } else if (LocalStates.repeatLevel3.code.equalsIgnoreCase(selection)) {
                return LocalStates.repeatLevel3.name;
            } else if (LocalStates.repeatLevel4.code.equalsIgnoreCase(selection)) {
                return LocalStates.repeatLevel4.name;
            } else if (LocalStates.repeatLevel5.code.equalsIgnoreCase(selection)) {
                return LocalStates.repeatLevel5.name;

            }
        }
        return "";
    }

    public StateDef getValueById(String stateId) {

        return rootFolder.findState(stateId);
    }

    /**
     * Adds a value to the root folder.
     * If its id is already in use, a number is appended to the id to make it unique.
     *
     * @param stateDef the value to add
     * @return 1 if the value was added with its own id, 2 if its id was changed
     */
    public int addValue(StateDef stateDef) {
        int result = 1;

        // Example: with "x" and "x0" taken and "x1" free, the loop stops at i = 1, the id becomes
        // "x1" and 2 is returned; the suffix always starts at 0.
        if (rootFolder.findState(stateDef.getStateId()) != null) {
            // ID is already in use, find a free one by appending a number
            int i = 0;
            String id = stateDef.getStateId();
            while (rootFolder.findState(id + i) != null) {
                i++;
            }
            stateDef.setStateId(id + i);
            result = 2;
        }

        StateNode node = new StateNode();
        node.setName(stateDef.getPrettyName());
        node.setStateDef(stateDef);
        // The value always goes to the root folder, whatever folder it came from.
        rootFolder.addChild(node);

        save();

        StateDefinition stateDefinition = new StateDefinition(stateDef.getStateId(), stateDef.getPrettyName());
        stateDefinition.type = 1;
        // Registered only after the save; no group refresh is done here.
        StateSystem.getInstance().addState(stateDefinition, stateDef.getDefaultValue());

        return result;
    }

    /**
     * updateColor returns null when the id is not found, and then nothing is saved.
     */
    public void setColorOf(String stateId, String color) {
        StateDef def = rootFolder.updateColor(stateId, color);

        if (def != null) {
            save();
        }
    }

    /**
     * Checks only the direct children of parent and compares folder names ignoring case; an
     * unknown parent yields false rather than an error.
     */
    public boolean hasFolder(String parent, String folder) {
        StateNode node = rootFolder;
        if (!parent.isBlank()) {
            node = rootFolder.findFolder(parent);
        }
        if (node != null && node.getChildren() != null) {
            for (StateNode n : node.getChildren()) {
                if (n.isFolder() && n.getName().equalsIgnoreCase(folder)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Despite the parameter name, it matches the state id of the direct children, ignoring case,
     * not their pretty names.
     */
    public boolean containsValueNamed(String parent, String valueName) {
        StateNode node = rootFolder;
        if (!parent.isBlank()) {
            node = rootFolder.findFolder(parent);
        }
        if (node != null && node.getChildren() != null) {
            for (StateNode n : node.getChildren()) {
                if (n.getStateDef() != null && n.getStateDef().getStateId() != null && n.getStateDef().getStateId().equalsIgnoreCase(valueName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the folder in memory only; this method neither saves nor refreshes, and an unknown path
     * is only logged.
     */
    public void addFolder(String path, String folder) {
        StateNode node = rootFolder;
        if (!path.isBlank()) {
            node = rootFolder.findFolder(path);
        }

        if (node != null) {
            node.addFolder(folder);
        } else {
            Logger.getInstance().logError("Values", "Could not add folder. Current folder does not exists. Fully restart Deck Studio and try again. If it persists, go to the Deck Studio discord and ask for assistance.");
        }
    }

    public boolean containsValue(String valueId) {

        return  rootFolder.hasState(valueId);
    }

    /**
     * Removes the node at that path from the tree without saving or refreshing the group.
     */
    public void removeFolder(String folder) {
        System.err.println("Remove folder: " + folder);
        rootFolder.removeByPath(folder);
    }

    public StateNode getRootFolder() {
        return rootFolder;
    }

    /**
     * Blank folder strings mean the root. Both ends must resolve to folders, or the move is logged
     * and skipped.
     */
    public void moveValue(StateNode node, String currentFolder, String newFolder) {
        StateNode destinationNode = null;
        if (newFolder.isBlank()) {
            destinationNode = rootFolder;
        } else {
            destinationNode = rootFolder.findFolder(newFolder);
        }
        StateNode originNode = null;
        if (currentFolder.isBlank()) {
            originNode = rootFolder;
        } else {
            originNode = rootFolder.findFolder(currentFolder);
        }

        if (destinationNode != null && originNode != null) {
            if (destinationNode.isFolder() && originNode.isFolder()) {

                // Builds the node's current path: currentFolder "" and name "A" give "/A", trimmed
                // to "A"; currentFolder "X" gives "X/A".
                String newPath = currentFolder +"/"+node.getName();
                if (newPath.startsWith("/")) {
                    newPath = newPath.substring(1);
                }

                // Only move when the node's own path is not the new folder
                if (!MoveFolderListener.isOwnPathOrInside(newPath, newFolder, node.isFolder())) {
                    // add the node to newFolder and remove it from currentFolder
                    destinationNode.addChild(node);
                    originNode.removeChild(node);

                    // Then save
                    save();

                    // Update the Actions tree
                    refreshStatesCategory();
                }
            } else {
                Logger.getInstance().logError("Values", "Could not move the Value as it seems the origin or the destination is not a folder.");
            }
        } else {
            Logger.getInstance().logError("Values", "Could not move the Value as it seems the origin or the destination folder is existing.");
        }
    }

    /**
     * Builds the states group from the tree and registers it as a new root group;
     * refreshStatesCategory builds the same group but replaces the registered one.
     */
    public void addStatesCategory() {
        Group group = new Group(Messages.getMessage("ActionCat.states"));
        rootFolder.populateGroup(group);
        StateRegistry.getInstance().registerRootGroup(group);
    }

    public void refreshStatesCategory() {
        Group group = new Group(Messages.getMessage("ActionCat.states"));
        rootFolder.populateGroup(group);
        StateRegistry.getInstance().replaceRootGroup(group);
    }

    /**
     * When includeLocal is true, the predefined local values folder is always at index 0, ahead of
     * the filtered user tree.
     */
    public ArrayList<TreeItem<StateNode>> listTreeItems(final String rule, boolean includeLocal) {
        ArrayList<TreeItem<StateNode>> result = new ArrayList<>();
        if (includeLocal) {
            result.add(buildLocalValuesTree());
        }
        result.addAll(rootFolder.filterTree(rule, false));
        return result;
    }

    /**
     * The nodes built here are never added to rootFolder, so they are shown but never saved.
     */
    private TreeItem<StateNode> buildLocalValuesTree() {
        StateNode root = new StateNode();
        root.setFolder(true);
        root.setName(Messages.getMessage("LocalStates.local_values"));

        TreeItem<StateNode> rootItem = new TreeItem<>(root);

        addPredefinedItem(rootItem, LocalStates.state01);
        addPredefinedItem(rootItem, LocalStates.state02);
        addPredefinedItem(rootItem, LocalStates.state03);
        addPredefinedItem(rootItem, LocalStates.state04);
        addPredefinedItem(rootItem, LocalStates.state05);
        addPredefinedItem(rootItem, LocalStates.state06);
        addPredefinedItem(rootItem, LocalStates.state07);
        addPredefinedItem(rootItem, LocalStates.state08);
        addPredefinedItem(rootItem, LocalStates.state09);
        addPredefinedItem(rootItem, LocalStates.state10);
        addPredefinedItem(rootItem, LocalStates.state11);
        addPredefinedItem(rootItem, LocalStates.state12);
        addPredefinedItem(rootItem, LocalStates.state13);
        addPredefinedItem(rootItem, LocalStates.state14);
        addPredefinedItem(rootItem, LocalStates.state15);
        addPredefinedItem(rootItem, LocalStates.state16);
        addPredefinedItem(rootItem, LocalStates.state17);
        addPredefinedItem(rootItem, LocalStates.state18);
        addPredefinedItem(rootItem, LocalStates.state19);
        addPredefinedItem(rootItem, LocalStates.state20);

        addPredefinedItem(rootItem, LocalStates.repeatLevel1);
        addPredefinedItem(rootItem, LocalStates.repeatLevel2);
        addPredefinedItem(rootItem, LocalStates.repeatLevel3);
        addPredefinedItem(rootItem, LocalStates.repeatLevel4);
        addPredefinedItem(rootItem, LocalStates.repeatLevel5);

        return rootItem;
    }

    private void addPredefinedItem(TreeItem<StateNode> rootItem, StateDefinition def) {
        StateNode itemNode = new StateNode();
        itemNode.setName(def.name);
        itemNode.setStateDef(new StateDef(def.code, def.name, ""));
        TreeItem<StateNode> iItem = new TreeItem<>(itemNode);

        rootItem.getChildren().add(iItem);
    }

    /**
     * Delegates the count to the tree.
     */
    public int getValueCount() {
        return rootFolder.countStates();
    }

    public ArrayList<StateDef> getAllValues() {
        ArrayList<StateDef> result = new ArrayList<>();
        // Copies the collected definitions into a new list, so callers can change the list without
        // touching the tree.
        result.addAll(rootFolder.collectStates());

        return result;
    }

    /**
     * Example: for path "A" the result is a ".." folder entry followed by A's children in sorted
     * order; for a blank path there is no ".." entry.
     */
    public ArrayList<StateNode> listFolder(String path) {
        StateNode folderNode = rootFolder;
        if (!path.isBlank()) {
            folderNode = rootFolder.findFolder(path);
        }

        ArrayList<StateNode> result = new ArrayList<>();
        if (!path.isBlank()) {
            StateNode parent = new StateNode();
            parent.setName("..");
            parent.setFolder(true);
            result.add(parent);
        }

        if (folderNode.getChildren() != null) {
            // Sorts the folder's own child list in place, so the order stored in the tree, and
            // saved later, changes too.
            Collections.sort(folderNode.getChildren());
            result.addAll(folderNode.getChildren());
        }

        return result;
    }

}
