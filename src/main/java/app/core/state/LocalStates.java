/*
 * Keeps one shared registry that maps each state's code to its StateDefinition, and builds the
 * menu groups that offer those states as dynamic variables. getInstance creates the object and
 * runs registerStates, which fills the map and then calls registerMenus to hand finished groups to
 * StateRegistry. Lookups through getStateByKey fall back to an error definition instead of
 * returning null. addAction and addActionWithArgs turn one definition into one variable, and
 * addAction picks the value type from the definition's type and from whether it carries items,
 * lists or plain options.
 */
package app.core.state;

import app.core.model4.ChoiceItem;
import app.core.model4.IdItem;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.frames.Messages;
import app.lightroom.LightroomState;
import app.twitch.ObservableStates;
import app.util.DesktopUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javafx.util.Pair;

/**
 * A static list of local (soft) states and the menus that offer them.
 */
public class LocalStates {

    /**
     * Set once by getInstance; the private constructor means no other code in this class creates a
     * second object.
     */
    private static LocalStates instance;
    /**
     * Keyed by each definition's code, so registering a second definition with the same code
     * replaces the first and the last registration wins.
     */
    private ConcurrentHashMap<String, StateDefinition> states = new ConcurrentHashMap<>();
    /**
     * One shared fallback object, so every unknown key returns this same instance.
     */
    private StateDefinition unknownState = new StateDefinition("error", "Unknown State", "$local{ERROR}");

    //-----------------------------------
    // Set of 20 dynamic, kind of generic, variables
    public static StateDefinition state01 = new StateDefinition("ls1", Messages.getMessage("LocalStates.generic_state_name") + " 01", "$local{state01}");
    /**
     * These labels are built once, when the class is initialized, so Messages.getMessage runs at
     * that moment. Each label is the generic name plus a space and a two-digit suffix: state 7
     * gets "... 07", while its id is "ls7" with no leading zero.
     */
    public static StateDefinition state02 = new StateDefinition("ls2", Messages.getMessage("LocalStates.generic_state_name") + " 02", "$local{state02}");
    public static StateDefinition state03 = new StateDefinition("ls3", Messages.getMessage("LocalStates.generic_state_name") + " 03", "$local{state03}");
    public static StateDefinition state04 = new StateDefinition("ls4", Messages.getMessage("LocalStates.generic_state_name") + " 04", "$local{state04}");
    public static StateDefinition state05 = new StateDefinition("ls5", Messages.getMessage("LocalStates.generic_state_name") + " 05", "$local{state05}");
    public static StateDefinition state06 = new StateDefinition("ls6", Messages.getMessage("LocalStates.generic_state_name") + " 06", "$local{state06}");
    public static StateDefinition state07 = new StateDefinition("ls7", Messages.getMessage("LocalStates.generic_state_name") + " 07", "$local{state07}");
    public static StateDefinition state08 = new StateDefinition("ls8", Messages.getMessage("LocalStates.generic_state_name") + " 08", "$local{state08}");
    public static StateDefinition state09 = new StateDefinition("ls9", Messages.getMessage("LocalStates.generic_state_name") + " 09", "$local{state09}");
    public static StateDefinition state10 = new StateDefinition("ls10", Messages.getMessage("LocalStates.generic_state_name") + " 10", "$local{state10}");
    public static StateDefinition state11 = new StateDefinition("ls11", Messages.getMessage("LocalStates.generic_state_name") + " 11", "$local{state11}");
    public static StateDefinition state12 = new StateDefinition("ls12", Messages.getMessage("LocalStates.generic_state_name") + " 12", "$local{state12}");
    public static StateDefinition state13 = new StateDefinition("ls13", Messages.getMessage("LocalStates.generic_state_name") + " 13", "$local{state13}");
    public static StateDefinition state14 = new StateDefinition("ls14", Messages.getMessage("LocalStates.generic_state_name") + " 14", "$local{state14}");
    public static StateDefinition state15 = new StateDefinition("ls15", Messages.getMessage("LocalStates.generic_state_name") + " 15", "$local{state15}");
    public static StateDefinition state16 = new StateDefinition("ls16", Messages.getMessage("LocalStates.generic_state_name") + " 16", "$local{state16}");
    public static StateDefinition state17 = new StateDefinition("ls17", Messages.getMessage("LocalStates.generic_state_name") + " 17", "$local{state17}");
    public static StateDefinition state18 = new StateDefinition("ls18", Messages.getMessage("LocalStates.generic_state_name") + " 18", "$local{state18}");
    public static StateDefinition state19 = new StateDefinition("ls19", Messages.getMessage("LocalStates.generic_state_name") + " 19", "$local{state19}");
    public static StateDefinition state20 = new StateDefinition("ls20", Messages.getMessage("LocalStates.generic_state_name") + " 20", "$local{state20}");

    // Repeat levels 1 to 5
    public static StateDefinition repeatLevel1 = new StateDefinition("lsrl1", Messages.getMessage("LocalStates.repeat_level") + " 01", "$local{repeatlevel1}");
    /**
     * Same pattern as the generic states: repeat level 4 has id "lsrl4" and a label ending in "
     * 04".
     */
    public static StateDefinition repeatLevel2 = new StateDefinition("lsrl2", Messages.getMessage("LocalStates.repeat_level") + " 02", "$local{repeatlevel2}");
    public static StateDefinition repeatLevel3 = new StateDefinition("lsrl3", Messages.getMessage("LocalStates.repeat_level") + " 03", "$local{repeatlevel3}");
    public static StateDefinition repeatLevel4 = new StateDefinition("lsrl4", Messages.getMessage("LocalStates.repeat_level") + " 04", "$local{repeatlevel4}");
    public static StateDefinition repeatLevel5 = new StateDefinition("lsrl5", Messages.getMessage("LocalStates.repeat_level") + " 05", "$local{repeatlevel5}");

    //-----------------------------------
    // Set of special states

    /**
     * HTTP Get request result.
     */
    public static StateDefinition httpGetResult = new StateDefinition("httpGetResult", Messages.getMessage("TouchObjectFrame.MenuItem_http_get") + " " + Messages.getMessage("Global.result"), "$local{httpGetResult}");
    /**
     * The result, result code and error states for each HTTP verb share that verb's menu text as a
     * label prefix, joined to the suffix by a single space.
     */
    public static StateDefinition httpGetResultCode = new StateDefinition("httpGetResultCode", Messages.getMessage("TouchObjectFrame.MenuItem_http_get") + " " + Messages.getMessage("Global.result_code"), "$local{httpGetResultCode}");
    public static StateDefinition httpGetError = new StateDefinition("httpGetError", Messages.getMessage("TouchObjectFrame.MenuItem_http_get") + " " + Messages.getMessage("Global.error"), "$local{httpGetError}");

    /**
     * HTTP Post request result.
     */
    public static StateDefinition httpPostResult = new StateDefinition("httpPostResult", Messages.getMessage("TouchObjectFrame.MenuItem_http_post") + " " + Messages.getMessage("Global.result"), "$local{httpPostResult}");
    public static StateDefinition httpPostResultCode = new StateDefinition("httpPostResultCode", Messages.getMessage("TouchObjectFrame.MenuItem_http_post") + " " + Messages.getMessage("Global.result_code"), "$local{httpPostResultCode}");
    public static StateDefinition httpPostError = new StateDefinition("httpPostError", Messages.getMessage("TouchObjectFrame.MenuItem_http_post") + " " + Messages.getMessage("Global.error"), "$local{httpPostError}");

    /**
     * HTTP Put request result.
     */
    public static StateDefinition httpPutResult = new StateDefinition("httpPutResult", Messages.getMessage("TouchObjectFrame.MenuItem_http_put") + " " + Messages.getMessage("Global.result"), "$local{httpPutResult}");
    /**
     * PUT follows the same three-state layout as GET and POST, and registerMenus groups them under
     * their own PUT subgroup.
     */
    public static StateDefinition httpPutResultCode = new StateDefinition("httpPutResultCode", Messages.getMessage("TouchObjectFrame.MenuItem_http_put") + " " + Messages.getMessage("Global.result_code"), "$local{httpPutResultCode}");
    public static StateDefinition httpPutError = new StateDefinition("httpPutError", Messages.getMessage("TouchObjectFrame.MenuItem_http_put") + " " + Messages.getMessage("Global.error"), "$local{httpPutError}");

    /**
     * Script results.
     */
    public static StateDefinition scriptResultCode = new StateDefinition("scriptResultCode", Messages.getMessage("LocalState.script_result_code"), "$local{ScriptResultCode}");
    /**
     * Both script states are registered in the map on every platform. Only the menu group offering
     * them is limited to macOS in registerMenus, so a key lookup still finds them elsewhere.
     */
    public static StateDefinition scriptResultData = new StateDefinition("scriptResultData", Messages.getMessage("LocalState.script_result_data"), "$local{ScriptResultData}");

    /**
     * Page change results.
     */
    public static StateDefinition lastPageNameSwitched = new StateDefinition("lastPageNameSwitched", Messages.getMessage("LocalState.last_page_switched_to"), "$local{PageNameChangedTo}");
    /**
     * The three page-change states are offered together in one menu group in registerMenus, and
     * the button-press origin state gets a group of its own.
     */
    public static StateDefinition lastPagePathSwitched = new StateDefinition("lastPagePathSwitched", Messages.getMessage("LocalState.last_page_path_switched_to"), "$local{PagePathChangedTo}");
    public static StateDefinition lastPageSwitchIdDeviceOrigin = new StateDefinition("lastPageSwitchIdDeviceOrigin", Messages.getMessage("LocalState.last_page_switched_to_origin_device_id"), "$local{PageChangedOnDeviceId}");

    /**
     * Button press origin.
     */
    public static StateDefinition buttonPressedDeviceOriginId = new StateDefinition("buttonPressedDeviceOriginId", Messages.getMessage("LocalState.button_press_origin_device_id"), "$local{OnPressedDeviceId}");

    private ArrayList<Pair<String, String>> pairs = new ArrayList<>();

    /**
     * Private so that getInstance is the only way to get an object. The map stays empty until
     * registerStates runs.
     */
    private LocalStates() {
    }

    /**
     * Get an instance of local states manager.
     *
     * @return Instance of local states manager.
     */
    public static LocalStates getInstance() {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock keeps two threads that both saw null from each constructing an object.
        if (instance == null) {
            synchronized (LocalStates.class) {
                if (instance == null) {
                    instance = new LocalStates();
                }
                // Registration runs inside the class lock, right after the object is assigned.
                instance.registerStates();
            }
        }
        // Every caller after the first gets the same object without entering the lock.
        return instance;
    }

    /**
     * Register all known states and build their menus.
     */
    public void registerStates() {
        // The observable states go in first, so any later definition in this method with the same
        // code replaces the observable one in the map.
        for (StateDefinition state : ObservableStates.all) {
            register(state);
        }

        // Apart from the replace-on-duplicate effect of register, the order of these calls does
        // not change the map's contents.
        register(state01);
        register(state02);
        register(state03);
        register(state04);
        register(state05);
        register(state06);
        register(state07);
        register(state08);
        register(state09);
        register(state10);
        register(state11);
        register(state12);
        register(state13);
        register(state14);
        register(state15);
        register(state16);
        register(state17);
        register(state18);
        register(state19);
        register(state20);

        register(repeatLevel1);
        register(repeatLevel2);
        register(repeatLevel3);
        register(repeatLevel4);
        register(repeatLevel5);

        register(httpGetResult);
        register(httpGetResultCode);
        register(httpGetError);
        register(httpPostResult);
        register(httpPostResultCode);
        register(httpPostError);
        register(httpPutResult);
        register(httpPutResultCode);
        register(httpPutError);
        register(scriptResultCode);
        register(scriptResultData);
        register(lastPageNameSwitched);
        register(lastPagePathSwitched);
        register(lastPageSwitchIdDeviceOrigin);
        register(buttonPressedDeviceOriginId);

        // The Lightroom definitions are registered here so getStateByKey can find them. They are
        // also offered in the Lightroom menu group that registerMenus builds.
        register(LightroomState.localCurrentModule);
        register(LightroomState.localPhotoInfoAperture);
        register(LightroomState.localPhotoInfoAspectRatio);
        register(LightroomState.localPhotoInfoDatetime);
        register(LightroomState.localPhotoInfoFileFormat);
        register(LightroomState.localPhotoInfoFocalLength);
        register(LightroomState.localPhotoInfoGpsAltitude);
        register(LightroomState.localPhotoInfoGpsLatitude);
        register(LightroomState.localPhotoInfoGpsLongitude);
        register(LightroomState.localPhotoInfoHeight);
        register(LightroomState.localPhotoInfoIsVirtualCopy);
        register(LightroomState.localPhotoInfoIso);
        register(LightroomState.localPhotoInfoKeywords);
        register(LightroomState.localPhotoInfoPath);
        register(LightroomState.localPhotoInfoRating);
        register(LightroomState.localPhotoInfoShutterSpeed);
        register(LightroomState.localPhotoInfoWidth);

        // The menus are built last, after every definition is already in the map.
        registerMenus();
    }

    /**
     * Register a new state in the list.
     *
     * @param state State object.
     */
    public void register(StateDefinition state) {
        // A null state throws NullPointerException when its code is read. A null code also throws,
        // because ConcurrentHashMap rejects null keys.
        states.put(state.code, state);
    }

    /**
     * Find a state by key.
     *
     * @param key Key of the state to find.
     * @return StateDefinition object or, if not found, unknown state's StateDefinition.
     */
    public StateDefinition getStateByKey(String key) {
        // A null key throws NullPointerException, since ConcurrentHashMap does not accept null in
        // get. A key that was never registered, such as "missing", takes the branch below and
        // returns unknownState.
        StateDefinition state = states.get(key);
        if (state == null) {
            state = unknownState;
        }
        return state;
    }

    /**
     * Builds the groups in order and hands each one to StateRegistry with registerLocalGroup:
     * local values, HTTP, scripts (macOS only), button press, page change and Lightroom. The first
     * group holds 25 variables, the 20 generic states followed by the 5 repeat levels.
     */
    public void registerMenus() {
        Group localValues = new Group(Messages.getMessage("LocalStates.local_values"));
        addAction(localValues, state01);
        addAction(localValues, state02);
        addAction(localValues, state03);
        addAction(localValues, state04);
        addAction(localValues, state05);
        addAction(localValues, state06);
        addAction(localValues, state07);
        addAction(localValues, state08);
        addAction(localValues, state09);
        addAction(localValues, state10);
        addAction(localValues, state11);
        addAction(localValues, state12);
        addAction(localValues, state13);
        addAction(localValues, state14);
        addAction(localValues, state15);
        addAction(localValues, state16);
        addAction(localValues, state17);
        addAction(localValues, state18);
        addAction(localValues, state19);
        addAction(localValues, state20);

        addAction(localValues, repeatLevel1);
        addAction(localValues, repeatLevel2);
        addAction(localValues, repeatLevel3);
        addAction(localValues, repeatLevel4);
        addAction(localValues, repeatLevel5);

        // The local-values group is complete here, so it is registered before any other group is
        // built.
        StateRegistry.getInstance().registerLocalGroup(localValues);

        // HTTP is a two-level group: each verb gets a subgroup with its result, result code and
        // error, and the parent is registered only after all three subgroups are attached.
        Group httpGroup = new Group(Messages.getMessage("ActionCat.http"));
        Group httpGetGroup = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_http_get"));
        addAction(httpGetGroup, httpGetResult);
        addAction(httpGetGroup, httpGetResultCode);
        addAction(httpGetGroup, httpGetError);
        httpGroup.addSubgroup(httpGetGroup);

        Group httpPostGroup = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_http_post"));
        addAction(httpPostGroup, httpPostResult);
        addAction(httpPostGroup, httpPostResultCode);
        addAction(httpPostGroup, httpPostError);
        httpGroup.addSubgroup(httpPostGroup);

        Group httpPutGroup = new Group(Messages.getMessage("TouchObjectFrame.MenuItem_http_put"));
        addAction(httpPutGroup, httpPutResult);
        addAction(httpPutGroup, httpPutResultCode);
        addAction(httpPutGroup, httpPutError);
        httpGroup.addSubgroup(httpPutGroup);

        StateRegistry.getInstance().registerLocalGroup(httpGroup);

        // On other platforms no scripts group is created, so the two script states appear in no
        // menu, though they remain in the map.
        if (DesktopUtils.isMac()) {
            Group scriptsGroup = new Group(Messages.getMessage("LocalState.menu_item_scripts"));
            addAction(scriptsGroup, scriptResultCode);
            addAction(scriptsGroup, scriptResultData);
            StateRegistry.getInstance().registerLocalGroup(scriptsGroup);
        }

        // One-item group, so the button-press origin state gets its own menu entry, apart from the
        // page-change states.
        Group buttonGroup = new Group(Messages.getMessage("LocalState.menu_item_on_button_pressed"));
        addAction(buttonGroup, buttonPressedDeviceOriginId);
        StateRegistry.getInstance().registerLocalGroup(buttonGroup);

        Group pageChangeGroup = new Group(Messages.getMessage("LocalState.menu_item_page_change_event"));
        addAction(pageChangeGroup, lastPageNameSwitched);
        addAction(pageChangeGroup, lastPagePathSwitched);
        addAction(pageChangeGroup, lastPageSwitchIdDeviceOrigin);
        StateRegistry.getInstance().registerLocalGroup(pageChangeGroup);

        // Here the subgroups are attached to the parent first and filled afterward, and the parent
        // is registered only at the end, after both are filled.
        Group lightroomGroup = new Group(Messages.getMessage("Settings.option.lightroom"));

        Group moduleGroup = new Group(Messages.getMessage("Lightroom.event.when_module_changed"));
        lightroomGroup.addSubgroup(moduleGroup);
        addAction(moduleGroup, LightroomState.currentModule);

        Group selectedImageGroup = new Group(Messages.getMessage("Lightroom.event.when_current_selected_image_changes"));
        lightroomGroup.addSubgroup(selectedImageGroup);
        // Sixteen photo-info variables go in this subgroup, in the order given here, which differs
        // from the registration order in registerStates.
        addAction(selectedImageGroup, LightroomState.localPhotoInfoPath);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoHeight);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoWidth);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoFileFormat);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoRating);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoAspectRatio);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoAperture);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoFocalLength);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoIso);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoShutterSpeed);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoGpsAltitude);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoGpsLatitude);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoGpsLongitude);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoKeywords);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoIsVirtualCopy);
        addAction(selectedImageGroup, LightroomState.localPhotoInfoDatetime);

        StateRegistry.getInstance().registerLocalGroup(lightroomGroup);
    }

    /**
     * Add a variable for the state, with the given options, to the group.
     */
    public static void addActionWithArgs(Group group, StateDefinition state, List<Object> options) {
        // Unlike addAction, this ignores the definition's type and content: the caller's options
        // list goes straight to the builder, the value type is always String, and the position is
        // always 2.
        group.addItem(new DynamicVariableBuilder()
                .withId(state.id)
                .withLabel(state.name)
                .withToken(state.code)
                .withOptions(options)
                .withValueType(String.class)
                .withPosition(2)
                .withFormatter(null)
                .withoutLevel3()
                .build());
    }

    /**
     * Add a variable for the state to the group.
     */
    public static void addAction(Group group, StateDefinition state) {
        // Only type 0 gets options, a value type and a position. Among type-0 states, items win
        // over lists and lists win over options: a state with two items and three lists becomes an
        // IdItem variable whose options are just the two items.
        if (state.getType() == 0) {
            DynamicVariableBuilder builder = new DynamicVariableBuilder();
            builder.withId(state.id).withLabel(state.name).withToken(state.code).withFormatter(null);
            if (state.getItems().size() > 0) {
                // The entries are copied one by one into a new list, so the builder receives this
                // fresh list rather than the state's own collection.
                List tempList = new ArrayList();
                for (Object entry : state.getItems()) {
                    tempList.add(entry);
                }
                builder.withOptions(tempList).withValueType(IdItem.class);
            } else if (state.getLists().size() > 0) {
                List tempList = new ArrayList();
                for (Object entry : state.getLists()) {
                    tempList.add(entry);
                }
                // Reached only when the state has no items but at least one list entry. The value
                // type then becomes ChoiceItem.
                builder.withOptions(tempList).withValueType(ChoiceItem.class);
            } else {
                // The fallback branch runs even when getOptions has no entries. In that case the
                // variable gets an empty options list with a String value type.
                List tempList = new ArrayList();
                for (Object entry : state.getOptions()) {
                    tempList.add(entry);
                }
                builder.withOptions(tempList).withValueType(String.class);
            }
            // Position 2 is set only on this type-0 path. The other branch below never sets a
            // position.
            builder.withPosition(2);
            group.addItem(builder.withoutLevel3().build());
        } else {
            // For any non-zero type, the variable carries only an id, a label, a token and a null
            // formatter. No options, value type or position are set.
            group.addItem(new DynamicVariableBuilder()
                    .withId(state.id)
                    .withLabel(state.name)
                    .withToken(state.code)
                    .withFormatter(null)
                    .withoutLevel3()
                    .build());
        }
    }

}
