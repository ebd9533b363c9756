/*
 * Builds the action catalogue that a JavaFX tree displays. A singleton keeps a list of top-level
 * CategoryNode objects and fills each one with built-in Action entries. It then adds every class
 * in ActionFactory.actionClassesByType whose own category index matches that node. getInstance
 * creates the manager and runs initialize, which rebuilds the list through buildCategories,
 * addCategory and addSubCategories; each leaf builder calls registerActions for its own index, and
 * most top-level groups also receive entries from PluginManager. populateTree then disables the
 * repository items named in the visibility preferences, lets every node build its tree items, and
 * lifts the favorites item to the top.
 */
package app.core.actions;

import app.action.filechange.OnFileChangesEvent;
import app.action.writetofile.AppendToFileAction;
import app.action.writetofile.DeleteFileAction;
import app.action.writetofile.FileContentToStateAction;
import app.action.writetofile.IfFileAction;
import app.action.writetofile.WriteToFileAction;
import app.frames.httpput.AddHttpGetStage;
import app.frames.httpput.AddHttpPatchActionStage;
import app.http.requests.frames.AddHttpDeleteActionStage;
import app.frames.httpput.HttpPostActionStage;
import app.frames.httpput.HttpPutActionStage;
import app.keypress.frame.AddKeyPressActionFrame;
import app.keypress.frame.AddKeyPressActionFrame2;
import app.keypress.frame.KeyPressActionFrame;
import app.keypress.frame.KeyPressActionFrame2;
import app.keypress.frame.MouseClickActionStage;
import app.action.input.WriteTextAction;
import app.obs.event.AutoUpdateEvent;
import app.obs.event.OnButtonStateChangeEvent;
import app.obs.event.OnStateChangeEvent;
import app.obs.event.StateChangeAction;
import app.actions.ExecuteTemplateAction;
import app.actions.LogicElseAction;
import app.actions.LogicEmptyAction;
import app.actions.LogicRepeatAmountAction;
import app.actions.LogicStopButtonAction;
import app.actions.TimerAction;
import app.media.actions.IncVolumeWindowsAudioSourceAction;
import app.media.actions.PlayAudioAction;
import app.media.actions.StopAudioAction;
import app.media.actions.WindowsMediaNextTrackAction;
import app.media.actions.WindowsMediaPlayPauseAction;
import app.media.actions.WindowsMediaPreviousTrackAction;
import app.media.actions.WindowsMediaStopAction;
import app.media.actions.WindowsMediaVolumeDownAction;
import app.media.actions.WindowsMediaVolumeMuteAction;
import app.media.actions.WindowsMediaVolumeUpAction;
import app.action.GoToPageAction;
import app.action.OpenUrlAction;
import app.actions2.OpenFileAction;
import app.actions2.StartApplicationAction;
import app.actions.state.calculus.IncrementCustomStateAction;
import app.actions.state.calculus.RandomizeCustomStateAction;
import app.actions.state.calculus.SetButtonStateAction;
import app.actions.state.calculus.SetButtonStateAction2;
import app.actions.state.calculus.SetCustomStateAction;
import app.actions.state.calculus.ToggleButtonStateAction;
import app.actions3.LockWindowsAction;
import app.actions3.ShutdownWindowsAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.CommentAction;
import app.action.handlers.PluginVisualsChangeAction;
import app.apple.AppleSpeechAction;
import app.apple.VolumeAction;
import app.core.log.Logger;
import app.core.model4.ObservableItem;
import app.core.state.AppStates;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.hue.action.HueChangeBrightnessAction;
import app.hue.action.HueColorTempAction;
import app.hue.action.HueAlertAction;
import app.hue.action.HueColorTempAction2;
import app.hue.action.HueColorAction;
import app.hue.action.HueSetSceneAction;
import app.hue.action.HueEffectAction;
import app.hue.action.HueLightOnOffAction;
import app.obs.action.ObsDecreaseVolumeAction;
import app.obs.action.ObsIncreaseVolumeAction;
import app.obs.action.ObsPreviewSceneAction;
import app.obs.action.ObsRecordingStateAction;
import app.obs.action.ObsReplayBufferAction;
import app.obs.action.ObsSetProfileAction;
import app.obs.action.ObsSetSceneAction;
import app.obs.action.ObsSetSceneCollectionAction;
import app.obs.action.ObsSetTransitionAction;
import app.obs.action.ObsSetVolumeSourceAction;
import app.obs.action.ObsSourceFilterAction;
import app.obs.action.ObsSourceVisibilityAction;
import app.obs.action.ObsStartStreamingAction;
import app.obs.action.ObsStudioModeAction;
import app.obs.action.ObsTakeSourceScreenshotToFileAction;
import app.obs.action.ObsToggleSourceMuteAction;
import app.obs.action.ObsTransitionToLiveAction;
import app.obs.action.SceneFilterVisibilityAction;
import app.obs.conditions.ObsSceneFilterEvent;
import app.obs.conditions.ObsSourceFilterEvent;
import app.obs.conditions.ObsSourceMuteEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.conditions.ObsSourceVisibility;
import app.zenrevel.ZenreVelEventStage;
import app.visibility.SourceVisibilityFrame;
import app.resource.tree.action.ReplayBufferAction;
import app.resource.tree.action.SceneCollectionAction;
import app.resource.tree.action.SceneSelectionAction;
import app.resource.tree.action.SourceMuteAction;
import app.resource.tree.action.SourceVisibilityAction;
import app.resource.tree.action.StartRecordingAction;
import app.resource.tree.action.StartStreamingAction;
import app.resource.tree.action.StudioModeAction;
import app.resource.tree.action.StudioModeTransitionAction;
import app.scene.model.trigger.SceneCollectionTrigger;
import app.scene.model.trigger.SceneTrigger;
import app.twitch.action.TwitchChatMessage;
import app.twitch.action.TwitchChatSubscribersOnAction;
import app.twitch.action.TwitchClearChatAction;
import app.twitch.action.TwitchCreateClipAction;
import app.twitch.action.TwitchEmoteOnlyChat;
import app.twitch.action.TwitchFollowersOnlyChat;
import app.twitch.action.TwitchSetGameNameAction;
import app.twitch.action.TwitchSetStreamTitleAction;
import app.twitch.action.TwitchSlowChatAction;
import app.twitch.action.TwitchStartAdvertisementAction;
import app.twitch.event.BitsEvent;
import app.twitch.event.ChannelPointRedeemEvent;
import app.twitch.event.NewSubEvent;
import app.twitch.event.TwitchChatMessageEvent;
import app.twitch.event.TwitchHostEvent;
import app.twitch.event.TwitchRaidEvent;
import app.twitch.ui.SetMarkerStage;
import app.xsplit.action.RecordingAction;
import app.xsplit.action.SetSceneAction;
import app.xsplit.action.StreamingAction;
import app.xsplit.event.SceneChangeEvent;
import app.plugin.PluginManager;
import app.util.DesktopUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class ActionManager {

    /**
     * Top-level nodes in the order they were added. Favorites is always first after a rebuild:
     * buildCategories relies on this when it expands index 0, and populateTree relies on it when
     * it picks up the favorites tree item before any other node is built. The list object itself
     * is kept across rebuilds and is only cleared and refilled.
     */
    private ArrayList<CategoryNode> categories = new ArrayList<>();
    /**
     * True only while a rebuild runs. initialize uses compareAndSet on it, so a second caller that
     * arrives mid-build returns at once instead of clearing the list under the first caller; that
     * second caller does not wait for the build to finish.
     */
    private AtomicBoolean			initializing = new AtomicBoolean(false);
    /**
     * Set true at the start of populateTree. In this class it returns to false only when building
     * the tree throws. isTreeBuilding hands out this object itself.
     */
    private AtomicBoolean			treeBuilding = new AtomicBoolean(false);
    /**
     * Created once by getInstance and shared by every caller, together with its category list.
     */
    private static ActionManager	instance;

    /**
     * Private, so getInstance is the only way to obtain the manager and its categories.
     */
    private ActionManager() {}

    /**
     * Returns the shared manager and creates it on first use. The synchronized block stops two
     * threads that both saw null from creating two managers. Once the field is set, later calls
     * return it without touching the categories.
     */
    public static ActionManager getInstance() {
        if(instance == null) {
            synchronized (ActionManager.class) {
                if(instance == null) {
                    instance = new ActionManager();
                }
            }
            // The field is non-null here once the block above has run. initialize is called after
            // leaving the class lock, in each call that found the field null, so the build does
            // not hold that lock; the initializing flag keeps overlapping builds apart.
            if(instance != null) {
                instance.initialize();
            }
        }

        return instance;
    }

    /**
     * Rebuilds the whole category list. Because it is public, a later call throws away every node
     * and builds fresh ones, repeating every registerActions scan and every plugin lookup.
     */
    public void initialize() {

        // Only the caller that flips the flag from false to true builds. Any caller that arrives
        // at the same time skips the body and may return while the list is still half built.
        if(this.initializing.compareAndSet(false, true)) {

            // The build includes a reflective scan over all factory classes for each leaf node and
            // one plugin lookup per qualifying top-level group.
            this.buildCategories();

            // Reset after building so that a later call can rebuild. If buildCategories throws,
            // this line is skipped and the flag stays true, and later calls then do nothing.
            this.initializing.set(false);
        }

    }

    /**
     * Fills the list in a fixed order: favorites (888), the main groups 1 to 7, groups 20 to 25
     * with an empty icon name, and Misc (99). Each addCategory call also attaches that group's
     * children, so the whole catalogue is finished when this method returns.
     */
    private void buildCategories() {

        // The same list object is reused, so anyone holding it through getCategories sees it empty
        // until the refill ends.
        this.categories.clear();

        // This must stay the first addCategory call, because the next line reaches the node by
        // position 0, not by its 888 index. No case in addSubCategories matches 888, and 888 is
        // also excluded from the plugin lookup, so favorites starts with no children of its own.
        this.addCategory(888, Messages.getMessage("ActionCat.favorites"), "cat_favorites.png");

        // The expanded flag is how populateTree recognises the favorites node and moves its tree
        // item to the top.
        this.categories.get(0).setExpanded(true);

        this.addCategory(1, Messages.getMessage("ActionManager.main_cat.General"), 		"cat_general_main.png");
        this.addCategory(2, Messages.getMessage("ActionManager.main_cat.Audio"), 		"cat_audio_music_media.png");
        this.addCategory(3, Messages.getMessage("ActionManager.main_cat.Streaming"), 	"cat_streaming.png");
        this.addCategory(4, Messages.getMessage("ActionManager.main_cat.Content_creation"), "cat_content_creation.png");
        this.addCategory(5, Messages.getMessage("ActionManager.main_cat.Games"), 		"cat_games.png");
        this.addCategory(6, Messages.getMessage("ActionManager.main_cat.Home_automation"), 		"cat_home_automation.png");
        this.addCategory(7, Messages.getMessage("ActionManager.main_cat.Socials"), 		"cat_socials.png");

        // These groups have no case in addSubCategories, and neither do 5, 7 and 99. Their content
        // comes only from PluginManager.buildPageDetails.
        this.addCategory(20, Messages.getMessage("ActionManager.main_cat.Conferencing"), 		"");
        this.addCategory(21, Messages.getMessage("ActionManager.main_cat.Office_tools"), 		"");
        this.addCategory(22, Messages.getMessage("ActionManager.main_cat.System"), 			"");
        this.addCategory(23, Messages.getMessage("ActionManager.main_cat.Tools"), 			"");
        this.addCategory(24, Messages.getMessage("ActionManager.main_cat.Transport_protocols"), "");
        this.addCategory(25, Messages.getMessage("ActionManager.main_cat.Input"), 			"");

        // Misc is added last. Its sort index of 99 is above every other group except favorites at
        // 888.
        this.addCategory(99, Messages.getMessage("ActionManager.main_cat.Misc"), 	"cat_tools.png");

    }

    /**
     * Creates one top-level node whose sort index is the given category index. The node is
     * appended to the list before its children are built, so the list order follows the call order
     * in buildCategories.
     */
    private void addCategory(int categoryIndex, String catName, String iconName) {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(categoryIndex);
        category.setName(catName);
        // Priority follows a pattern through this class: every top-level node uses -1 and each
        // child takes the index of the node that holds it. For example, General (1) children use
        // 1, the media node under Audio (2) uses 2, and the keyboard node under Input (3) uses 3.
        category.setPriority(-1);
        category.setIconName(iconName);

        this.categories.add(category);

        this.addSubCategories(category, categoryIndex);

    }

    /**
     * Chooses built-in child nodes by top-level index and then asks the plugin manager for more.
     * Only 1, 2, 3, 4 and 6 have built-in children. Any other index is filled by plugins alone,
     * and 888 gets nothing at all.
     */
    private void addSubCategories(CategoryNode category, int categoryIndex) {

        switch(categoryIndex) {
            case 1:{

                // Children are added in this order, but their sort indexes run 1, 2, 3, 5, 12, 17,
                // 16, 14, 13. Any reordering by sort index happens outside this class.
                category.addChild(this.buildRunCategory());
                category.addChild(this.buildNavigationCategory());
                category.addChild(this.buildInputCategory());
                category.addChild(this.buildUtilityCategory());
                category.addChild(this.buildLogicCategory());
                category.addChild(this.buildStatesCategory());
                category.addChild(this.buildFileCategory()); // file
                category.addChild(this.buildHttpCategory()); // http
                category.addChild(this.buildVisualsCategory()); // visuals

                break;
            }
            case 2:{

                // Audio has a single built-in child. Everything else in it comes from plugins.
                category.addChild(this.buildMediaCategory());

                break;
            }
            case 3:{

                category.addChild(this.buildObsCategory());
                category.addChild(this.buildTwitchCategory());
                // The platform checks run at build time. The SLOBS node exists only on macOS or
                // Windows and the XSplit node only on Windows, so on Linux the Streaming group
                // holds OBS, Twitch and MelnoLor plus any plugin entries.
                if(DesktopUtils.isMac() || DesktopUtils.isWindows()) {
                    category.addChild(this.buildSlobsCategory());
                }
                if(DesktopUtils.isWindows()) {
                    category.addChild(this.buildXSplitCategory());
                }
                category.addChild(this.buildMelnoLorCategory());

                break;
            }
            case 4:{
                category.addChild(this.buildPhotoshopCategory()); // photoshop
                category.addChild(this.buildLightroomCategory()); // lightroom
                break;
            }
            case 6:{

                category.addChild(this.buildHueCategory());

                break;
            }
        }

        // General gets no plugin entries and favorites is skipped too. Every other top-level index
        // gets plugin details appended after its built-in children, including groups that have
        // built-in children.
        if(categoryIndex != 1 && categoryIndex != 888) {
            PluginManager.getInstance().buildPageDetails(categoryIndex, category);
        }

    }

    /**
     * Input group with two leaf nodes. A leaf index is the parent index times 1000 plus a
     * position: Input is 3, so keyboard is 3001 and mouse is 3002. That number serves as the
     * node's sort index, the index given to each built-in Action and the catIndex passed to
     * registerActions, so a factory class must report kCI 3001 to land under keyboard. The parent
     * node holds no actions itself.
     */
    private CategoryNode buildInputCategory() {

        // MAIN CATEGORY
        CategoryNode category = new CategoryNode();
        category.setSortIndex(3);
        category.setName(Messages.getMessage("ActionCat.input"));
        category.setIconName("cat_input_v2.png");
        category.setPriority(1);

        // KEYBOARD SUB CATEGORY
        CategoryNode keyboardCat = new CategoryNode();
        keyboardCat.setSortIndex(3001);
        keyboardCat.setName(Messages.getMessage("General.keyboard"));
        keyboardCat.setIconName("cat_input.png");
        keyboardCat.setPriority(3);

        // KEYBOARD - BUILD
        keyboardCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_type_text"), 3001, WriteTextAction.class));
        keyboardCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_key_press"), 3001, AddKeyPressActionFrame2.class));
        // The plain key-press entry above is offered on every platform. The v2 label is used on
        // both Windows and macOS but maps to a different class on each, and the hold-key entry
        // exists only on Windows. Linux gets just the two entries above this check.
        if(DesktopUtils.isWindows()) {
            keyboardCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_key_press_v2"), 3001, KeyPressActionFrame2.class));
            keyboardCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hold_key_press"), 3001, AddKeyPressActionFrame.class));
        } else if(DesktopUtils.isMac()) {
            keyboardCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_key_press_v2"), 3001, KeyPressActionFrame.class));
        }

        // KEYBOARD - REGISTER
        this.registerActions(keyboardCat, 3001);

        // MOUSE SUB CATEGORY
        CategoryNode mouseCat = new CategoryNode();
        mouseCat.setSortIndex(3002);
        mouseCat.setName(Messages.getMessage("General.mouse"));
        mouseCat.setIconName("action_cat_mouse_icon.png");
        mouseCat.setPriority(3);

        // MOUSE - BUILD
        mouseCat.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_mouse_click"), 3002, MouseClickActionStage.class));

        // MOUSE - REGISTER
        this.registerActions(mouseCat, 3002);

        category.addChild(keyboardCat);
        category.addChild(mouseCat);

        return category;
    }

    /**
     * Navigation node (index 2). Top-level Audio also uses 2, but top-level groups never call
     * registerActions, so a factory class with kCI 2 appears here. The built-in entries carry no
     * order number and no sort runs, so factory entries are added after them in the iteration
     * order of ActionFactory.actionClassesByType.
     */
    private CategoryNode buildNavigationCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(2);
        category.setName(Messages.getMessage("ActionCat.nav"));
        category.setIconName("cat_nav.png");
        category.setPriority(1);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_go_to_page"), 2, GoToPageAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_open_url"), 2, OpenUrlAction.class));

        this.registerActions(category, 2);

        return category;
    }

    /**
     * Run node (index 1). Both start entries reuse StartApplicationAction and differ only in the
     * single argument stored with setArgs; the platform checked below decides both the argument
     * values and the second label. Orders 2, 3 and 4 are set explicitly, and sortActions runs
     * after registerActions, so factory entries that carry an orderNr are merged among them.
     */
    private CategoryNode buildRunCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(1);
        category.setName(Messages.getMessage("ActionCat.run"));
        category.setIconName("cat_run.png");
        category.setPriority(1);

        // Windows passes 1 and 3 and uses the start_link label for the second entry. Linux passes
        // 21 and 23, and any other platform passes 11 and 12; both of these branches use the
        // start_sh label for the second entry.
        if(DesktopUtils.isWindows()) {

            // setOrder and setArgs are applied before the entry is added. The variable is then
            // reassigned to a new Action for the second entry, so the first entry keeps its own
            // order and arguments.
            Action action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
            action.setOrder(2);
            action.setArgs(new Object[]{1});
            category.addAction(action);

            action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_link"), 1, StartApplicationAction.class);
            action.setOrder(3);
            action.setArgs(new Object[]{3});
            category.addAction(action);

        } else if(DesktopUtils.isLinux()) {

            Action action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
            action.setOrder(2);
            action.setArgs(new Object[]{21});
            category.addAction(action);

            action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class);
            action.setOrder(3);
            action.setArgs(new Object[]{23});
            category.addAction(action);

        } else {

            // macOS etc
            Action action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_application"), 1, StartApplicationAction.class);
            action.setOrder(2);
            action.setArgs(new Object[]{11});
            category.addAction(action);

            action = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_start_sh"), 1, StartApplicationAction.class);
            action.setOrder(3);
            action.setArgs(new Object[]{12});
            category.addAction(action);

        }

        // Open file is the same on every platform, with order 4 after the two start entries.
        Action fileAction = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_open_file"), 1, OpenFileAction.class);
        fileAction.setOrder(4);

        category.addAction(fileAction);

        this.registerActions(category, 1);
        // Runs after registerActions, so the sort also covers factory entries.
        category.sortActions();

        return category;
    }

    /**
     * HTTP node (index 14) with one entry per request method. None of them carries an order number
     * and no sort runs, so they stay in the order added here, followed by factory entries.
     */
    private CategoryNode buildHttpCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(14);
        category.setName(Messages.getMessage("ActionCat.http"));
        category.setIconName("cat_http.png");
        category.setPriority(1);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_http_get"), 			14, AddHttpGetStage.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_http_post"), 			14, HttpPostActionStage.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_http_put"), 			14, HttpPutActionStage.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_http_patch"), 		14, AddHttpPatchActionStage.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_http_delete"), 		14, AddHttpDeleteActionStage.class));

        this.registerActions(category, 14);

        return category;
    }

    /**
     * File node (index 16). The write, append, delete and file-to-state entries pass 2 to 5 to the
     * int overload of the Action constructor. The file-change watcher is added through
     * addExtraAction with the boolean set, which is the same route registerActions uses for
     * classes whose kIsEvent is true.
     */
    private CategoryNode buildFileCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(16);
        category.setName(Messages.getMessage("ActionCat.file"));
        category.setIconName("cat_file.png");
        category.setPriority(1);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_write_to_file"), 	16, WriteToFileAction.class, 2));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_append_to_file"), 	16, AppendToFileAction.class, 3));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_delete_file"), 	16, DeleteFileAction.class, 4));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_file_to_state"), 	16, FileContentToStateAction.class, 5));

        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_on_file_change"), 	16, OnFileChangesEvent.class, true));

        this.registerActions(category, 16);
        category.sortActions();

        return category;
    }

    /**
     * Visuals node (index 13), holding three built-in entries and any factory class that reports
     * kCI 13.
     */
    private CategoryNode buildVisualsCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(13);
        category.setName(Messages.getMessage("ActionCat.visuals"));
        category.setIconName("cat_visuals.png");
        category.setPriority(1);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_Change_button_visuals"), 	13, ChangeButtonVisualsAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_Change_button_visuals_by_plugin_state"), 	13, PluginVisualsChangeAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_Comment_item"), 	13, CommentAction.class));

        this.registerActions(category, 13);

        return category;
    }

    /**
     * Number-manipulation leaf of the States group. 17000 + 4 gives 17004, following the
     * parent-index-times-1000 scheme with States at 17. Its priority of 17 is the parent's index.
     */
    private CategoryNode buildStateNumbersCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(17000 + 4);
        category.setName(Messages.getMessage("ActionCat.states_number_manipulation"));
        category.setIconName("cat_states_numbers.png");
        category.setPriority(17);

        // Increment and randomize carry no order number, and this node is not sorted after the
        // factory scan.
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_increment_custom_state"), 	17000 + 4, IncrementCustomStateAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_randomize_custom_state"), 	17000 + 4, RandomizeCustomStateAction.class));

        this.registerActions(category, 17000 + 4);

        return category;
    }

    /**
     * Text-manipulation leaf (17003). It has no built-in entries, so it stays empty unless some
     * factory class reports kCI 17003.
     */
    private CategoryNode buildStateTextCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(17000 + 3);
        category.setName(Messages.getMessage("ActionCat.states_text_manipulation"));
        category.setIconName("cat_states_strings.png");
        category.setPriority(17);

        this.registerActions(category, 17000 + 3);

        return category;
    }

    /**
     * Generic-value leaf (17002), holding the set-state entry and two state-change events.
     */
    private CategoryNode buildStateGenericCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(17000 + 2);
        category.setName(Messages.getMessage("ActionCat.states_generic_value_actions"));
        category.setIconName("cat_states.png");
        category.setPriority(17);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_set_custom_state"), 	17000 + 2, SetCustomStateAction.class));
        // The set-custom-state entry is added both as a normal action and as a hidden action.
        // registerActions treats factory classes whose kISC is true the same way, adding them to
        // the hidden list as well as to the normal or extra list.
        category.addHiddenAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_set_custom_state"), 	17000 + 2, SetCustomStateAction.class));

        // The two state events share StateChangeAction and the event flag. Only the string
        // argument, "-1" here and "-2" below, tells the two entries apart.
        Action customStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_on_custom_state"), 	17000 + 2, StateChangeAction.class, true);
        customStateEvent.setArgs(new Object[]{"-1"});
        category.addExtraAction(customStateEvent);

        Action pluginStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_on_plugin_state"), 	17000 + 2, StateChangeAction.class, true);
        pluginStateEvent.setArgs(new Object[]{"-2"});
        category.addExtraAction(pluginStateEvent);

        this.registerActions(category, 17000 + 2);

        return category;
    }

    /**
     * Button-states leaf (17001), holding three setter entries and one change event.
     * registerActions is not called for this node, so it contains only the entries added here.
     */
    private CategoryNode buildButtonStatesCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(17000 + 1);
        category.setName(Messages.getMessage("ActionCat.states_button_states"));
        category.setIconName("cat_states_button.png");
        category.setPriority(17);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_set_button_state"), 		17000 + 1, SetButtonStateAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_toggle_button_state"), 	17000 + 1, ToggleButtonStateAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_set_other_button_state"), 17000 + 1, SetButtonStateAction2.class));

        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_on_button_state_change"), 17000 + 1, OnButtonStateChangeEvent.class, true));

        return category;
    }

    /**
     * States group (17). It is a container with four leaves added in the order button, generic,
     * text, number, whose sort indexes run from 17001 to 17004. The group itself has no actions
     * and calls neither registerActions nor sortActions.
     */
    private CategoryNode buildStatesCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(17);
        category.setName(Messages.getMessage("ActionCat.states"));
        category.setIconName("cat_states.png");
        category.setPriority(1);

        category.addChild(this.buildButtonStatesCategory());
        category.addChild(this.buildStateGenericCategory());
        category.addChild(this.buildStateTextCategory());
        category.addChild(this.buildStateNumbersCategory());

        return category;
    }

    /**
     * Logic node (index 12). The built-in orders are 1 and 4 to 9, added out of order and put in
     * place by sortActions. For example, a factory class with orderNr 3 gets a number between the
     * timer's 1 and the if/else entry's 4.
     */
    private CategoryNode buildLogicCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(12);
        category.setName(Messages.getMessage("ActionCat.logic"));
        category.setIconName("cat_logic.png");
        category.setPriority(1);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_timer"), 12, TimerAction.class, 1));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_logic_if_and_else"), 12, LogicEmptyAction.class, 4));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_logic_file_if"), 12, IfFileAction.class, 6));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_logic_else"), 12, LogicElseAction.class, 5));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_stop_executing_actions"), 12, LogicStopButtonAction.class, 9));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_execute_flow"), 12, ExecuteTemplateAction.class, 8));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_repeat_actions_by_amount"), 12, LogicRepeatAmountAction.class, 7));

        // The auto text updater is listed as an event entry through addExtraAction, not as a
        // normal action.
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_auto_text_updater"), 12, AutoUpdateEvent.class, true));

        this.registerActions(category, 12);
        category.sortActions();

        return category;
    }

    /**
     * Utility group (5), a container for leaves 5001 to 5003 with no entries of its own. Top-level
     * Games also uses 5, but only leaf indexes reach registerActions.
     */
    private CategoryNode buildUtilityCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(5);
        category.setName(Messages.getMessage("ActionCat.utility"));
        category.setIconName("cat_utility.png");
        category.setPriority(1);

        category.addChild(this.buildGeneralUtilityCategory());
        category.addChild(this.buildClipboardCategory());
        category.addChild(this.buildSystemCategory());

        return category;
    }

    /**
     * System leaf (5003). Lock and shutdown are added only on Windows; on other platforms the node
     * holds factory entries alone.
     */
    private CategoryNode buildSystemCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(5000 + 3);
        category.setName(Messages.getMessage("ActionCat.utility_system_and_applications"));
        category.setIconName("cat_utility_system.png");
        category.setPriority(5);

        if(DesktopUtils.isWindows()) {
            category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_windows_lock"), 	5000 + 3, LockWindowsAction.class));
            category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_windows_shutdown"), 	5000 + 3, ShutdownWindowsAction.class));
        }

        this.registerActions(category, 5000+3);

        return category;
    }

    /**
     * Clipboard leaf (5002), filled only by registerActions.
     */
    private CategoryNode buildClipboardCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(5000 + 2);
        category.setName(Messages.getMessage("ActionCat.utility_clipboard"));
        category.setIconName("cat_clipboard.png");
        category.setPriority(5);

        this.registerActions(category, 5000+2);

        return category;
    }

    /**
     * General-utility leaf (5001), filled only by registerActions.
     */
    private CategoryNode buildGeneralUtilityCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(5000 + 1);
        category.setName(Messages.getMessage("ActionCat.utility_tp"));
        category.setIconName("cat_general_main.png");
        category.setPriority(5);

        this.registerActions(category, 5000+1);

        return category;
    }

    /**
     * Hue node (index 15), placed under top-level group 6 with priority 6. Its entries carry 1, 2
     * and 4 to 9, leaving 3 unused, and sortActions runs after the factory scan.
     */
    private CategoryNode buildHueCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(15);
        category.setName(Messages.getMessage("ActionCat.philips_hue"));
        category.setIconName("cat_hue.png");
        category.setPriority(6);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_turn_light_on_off"), 			15, HueLightOnOffAction.class, 1));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_set_light_color"), 			15, HueColorAction.class, 2));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_change_brightness"), 		15, HueChangeBrightnessAction.class, 4));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_color_temp"), 			15, HueColorTempAction2.class, 5));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_change_color_temp"), 		15, HueColorTempAction.class, 6));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_scene"), 				15, HueSetSceneAction.class, 7));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_special_effects"), 	15, HueEffectAction.class, 8));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_alert"), 				15, HueAlertAction.class, 9));


        this.registerActions(category, 15);
        category.sortActions();

        return category;
    }

    /**
     * Twitch node (index 11). Five entries carry 1, 6, 11, 8 and 7; the other six use the
     * three-argument constructor and set no order here. After sortActions, the position of those
     * unordered entries depends on how sortActions treats an unset order.
     */
    private CategoryNode buildTwitchCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(11);
        category.setName(Messages.getMessage("ActionCat.twitch"));
        category.setIconName("cat_twitch.png");
        category.setPriority(3);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_chat_message"), 11, TwitchChatMessage.class, 1));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_clear_message"), 11, TwitchClearChatAction.class, 6));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_set_marker"), 11, SetMarkerStage.class, 11));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_start_ad"), 11, TwitchStartAdvertisementAction.class, 8));

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_create_clip"), 11, TwitchCreateClipAction.class, 7));

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_set_game_name"), 11, TwitchSetGameNameAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_set_channel_status"), 11, TwitchSetStreamTitleAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_change_emote_only_chat"), 11, TwitchEmoteOnlyChat.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_change_followers_only_chat"), 11, TwitchFollowersOnlyChat.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_change_subscriber_only_chat"), 11, TwitchChatSubscribersOnAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_change_slow_chat"), 11, TwitchSlowChatAction.class));

        // The six Twitch triggers go in through addExtraAction as events, apart from the normal
        // actions.
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_new_subscription"), 11, NewSubEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_channel_point_redeem"), 11, ChannelPointRedeemEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_chat_message"), 11, TwitchChatMessageEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_bits"), 11, BitsEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_host"), 11, TwitchHostEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_raid"), 11, TwitchRaidEvent.class, true));

        this.registerActions(category, 11);
        category.sortActions();

        return category;
    }

    /**
     * Lightroom node (index 20). Top-level Conferencing is also 20, but registerActions runs only
     * for leaf indexes, so a class reporting kCI 20 lands here.
     */
    private CategoryNode buildLightroomCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(20);
        category.setName(Messages.getMessage("ActionCat.lightroom"));
        category.setIconName("cat_lightroom.png");
        category.setPriority(4);

        // Lightroom, Photoshop and MelnoLor have no built-in actions. They show only what
        // registerActions finds for their index.
        this.registerActions(category, 20);

        return category;
    }

    private CategoryNode buildPhotoshopCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(19);
        category.setName(Messages.getMessage("ActionCat.photoshop"));
        category.setIconName("cat_photoshop.png");
        category.setPriority(4);

        this.registerActions(category, 19);

        return category;
    }

    private CategoryNode buildMelnoLorCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(18);
        category.setName(Messages.getMessage("ActionCat.melnolor"));
        category.setIconName("cat_melnolor.png");
        category.setPriority(3);

        this.registerActions(category, 18);

        return category;
    }

    /**
     * SLOBS node (index 7), built only on macOS or Windows. Top-level Socials also uses 7, and as
     * with the other shared numbers, factory classes with kCI 7 land here. This node is not sorted
     * after the factory scan.
     */
    private CategoryNode buildSlobsCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(7);
        category.setName(Messages.getMessage("ActionCat.slobs"));
        category.setIconName("cat_slobs.png");
        category.setPriority(3);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_scene_selection"), 				7, SceneSelectionAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_set_scene_collection"), 			7, SceneCollectionAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_source_toggle"), 				7, SourceVisibilityAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_streaming_start"), 				7, StartStreamingAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_recording_start"), 				7, StartRecordingAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_replay_buffer_start"), 			7, ReplayBufferAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_enable_studio_mode"), 			7, StudioModeAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_execute_studio_mode_transition"), 7, StudioModeTransitionAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_audio_muting"), 					7, SourceMuteAction.class));

        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_on_scene_change"), 			7, SceneTrigger.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_on_scene_collection_change"), 7, SceneCollectionTrigger.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_on_scene_item_visibility"), 	7, SourceVisibilityFrame.class, true));

        // The recording and streaming events both reuse StateChangeAction and are told apart only
        // by the AppStates id stored as their argument.
        Action recordingStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_on_recording_state_change"), 7, StateChangeAction.class, true);
        recordingStateEvent.setArgs(new Object[]{AppStates.slobsRecordingState.id});
        category.addExtraAction(recordingStateEvent);

        Action streamingStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_slobs_on_streaming_state_change"), 7, StateChangeAction.class, true);
        streamingStateEvent.setArgs(new Object[]{AppStates.slobsStreamingState.id});
        category.addExtraAction(streamingStateEvent);

        this.registerActions(category, 7);

        return category;
    }

    /**
     * XSplit node (index 8), built only on Windows.
     */
    private CategoryNode buildXSplitCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(8);
        category.setName(Messages.getMessage("ActionCat.xsplit"));
        category.setIconName("cat_xsplit.png");
        category.setPriority(3);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_scene_selection"), 	8, SetSceneAction.class));
        // Written fully qualified because the SourceVisibilityAction imported at the top comes
        // from app.resource.tree.action and is used by the SLOBS node.
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_source_selection"), 	8, app.xsplit.action.SourceVisibilityAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_recording_actions"), 	8, RecordingAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_streaming_actions"), 	8, StreamingAction.class));

        // The recording-state event reuses StateChangeAction keyed by an AppStates id, while scene
        // change has its own event class.
        Action recordingStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_on_recording_state"), 	8, StateChangeAction.class, true);
        recordingStateEvent.setArgs(new Object[]{AppStates.xsplitRecordingState.id});
        category.addExtraAction(recordingStateEvent);
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_on_scene_change"), 	8, SceneChangeEvent.class, true));

        this.registerActions(category, 8);

        return category;
    }

    /**
     * OBS node (index 6), the largest leaf. Start streaming and start recording carry -10 and -9,
     * lower than every other number given here, while replay buffer and screenshot carry none.
     * Events come in three forms: OnStateChangeEvent with a fixed id string, StateChangeAction
     * with an AppStates id, and several dedicated event classes.
     */
    private CategoryNode buildObsCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(6);
        category.setName(Messages.getMessage("ActionCat.obs"));
        category.setIconName("cat_obs.png");
        category.setPriority(3);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_profile_selection"), 			6, ObsSetProfileAction.class, 1));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_scene_collection_selection"), 	6, ObsSetSceneCollectionAction.class, 2));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_scene_selection"), 				6, ObsSetSceneAction.class, 3));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_source_selection"), 			6, ObsSourceVisibilityAction.class, 20));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_set_source_filter"), 			6, ObsSourceFilterAction.class, 21));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_set_scene_filter"), 			6, SceneFilterVisibilityAction.class, 5));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_start_streaming"), 			6, ObsStartStreamingAction.class, -10));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_start_recording"), 			6, ObsRecordingStateAction.class, -9));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_toggle_mute_volume"), 			6, ObsToggleSourceMuteAction.class, 29));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_set_volume"), 					6, ObsSetVolumeSourceAction.class, 27));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_increase_volume"), 				6, ObsIncreaseVolumeAction.class, 30));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_decrease_volume"), 				6, ObsDecreaseVolumeAction.class, 31));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_enable_studio_mode"), 			6, ObsStudioModeAction.class, 50));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_set_preview_scene"), 			6, ObsPreviewSceneAction.class, 4));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_transition_to_program"), 		6, ObsTransitionToLiveAction.class, 52));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_set_current_transition"), 		6, ObsSetTransitionAction.class, 51));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_start_replay_buffer"), 		6, ObsReplayBufferAction.class));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_take_screenshot"), 			6, ObsTakeSourceScreenshotToFileAction.class));

        // These four OnStateChangeEvent entries differ only in the string argument. Nothing in
        // this class checks that the string is a known state id.
        Action recordingStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_recording_state"), 			6, OnStateChangeEvent.class, true);
        recordingStateEvent.setArgs(new Object[]{"STATE_ID_ON_OBS_RECORDING_STATE"});
        category.addExtraAction(recordingStateEvent);
        Action streamingStateEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_streaming_state"), 			6, OnStateChangeEvent.class, true);
        streamingStateEvent.setArgs(new Object[]{"STATE_ID_ON_OBS_STREAMING_STATE"});
        category.addExtraAction(streamingStateEvent);
        Action sceneChangeEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_scene_change"), 				6, OnStateChangeEvent.class, true);
        sceneChangeEvent.setArgs(new Object[]{"STATE_ID_ON_OBS_SCENE_CHANGED"});
        category.addExtraAction(sceneChangeEvent);
        Action previousSceneChangeEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_previous_scene_change"), 		6, OnStateChangeEvent.class, true);
        previousSceneChangeEvent.setArgs(new Object[]{"STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"});
        category.addExtraAction(previousSceneChangeEvent);
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_scene_item_visibility_change"),6, ObsSourceVisibility.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_scenefilter_visibility_change"),6, ObsSceneFilterEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_source_muted"), 				6, ObsSourceMuteEvent.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_cpu_change_change_text"), 	6, ZenreVelEventStage.class, true));
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_source_filter_visibility"),  	6, ObsSourceFilterEvent.class, true));
        // The replay-buffer and virtual-camera events use StateChangeAction with AppStates ids,
        // not the string ids used above.
        Action replayStatusEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_replay_status"), 			    6, StateChangeAction.class, true);
        replayStatusEvent.setArgs(new Object[]{AppStates.obsReplayBufferState.id});
        category.addExtraAction(replayStatusEvent);
        Action virtualCamEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_virtual_cam_state"), 			6, StateChangeAction.class, true);
        virtualCamEvent.setArgs(new Object[]{AppStates.obsVirtualCamState.id});
        category.addExtraAction(virtualCamEvent);
        category.addExtraAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_obs_on_source_to_icon"), 		        6, ObsSourceOutputToIcon.class, true));

        this.registerActions(category, 6);
        category.sortActions();

        return category;
    }

    /**
     * Media node (index 4) under top-level Audio. Play audio and stop audio are offered
     * everywhere. macOS adds speech and Apple functions, Windows adds the media-key set and an
     * audio-source event, and Linux keeps only the first two plus factory entries. The numbers 5
     * to 11 are reused across the macOS and Windows branches, since only one branch runs.
     */
    private CategoryNode buildMediaCategory() {

        CategoryNode category = new CategoryNode();
        category.setSortIndex(4);
        category.setName(Messages.getMessage("ActionCat.media"));
        category.setIconName("cat_media.png");
        category.setPriority(2);

        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_play_audio"), 				4, PlayAudioAction.class, 2));
        category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_stop_audio"), 				4, StopAudioAction.class, 3));
        if(DesktopUtils.isMac()) {
            category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_text_to_speech"), 			4, AppleSpeechAction.class, 4));
            category.addAction(new Action(Messages.getMessage("TouchObjectFrame.MenuItem_apple_functions"), 			4, VolumeAction.class, 5));
        } else if(DesktopUtils.isWindows()) {
            // Unlike its Windows siblings, this entry carries no order number.
            category.addAction(new Action(Messages.getMessage("Action.media_inc_volume_windows_audio_source"), 			4, IncVolumeWindowsAudioSourceAction.class));
            category.addAction(new Action(Messages.getMessage("Action.media_play_pause"), 							4, WindowsMediaPlayPauseAction.class, 5));
            category.addAction(new Action(Messages.getMessage("Action.media_stop"), 								4, WindowsMediaStopAction.class, 6));
            category.addAction(new Action(Messages.getMessage("Action.media_next"), 								4, WindowsMediaNextTrackAction.class, 7));
            category.addAction(new Action(Messages.getMessage("Action.media_previous"), 							4, WindowsMediaPreviousTrackAction.class, 8));
            category.addAction(new Action(Messages.getMessage("Action.media_volume_up"), 							4, WindowsMediaVolumeUpAction.class, 9));
            category.addAction(new Action(Messages.getMessage("Action.media_volume_down"), 							4, WindowsMediaVolumeDownAction.class, 10));
            category.addAction(new Action(Messages.getMessage("Action.media_volume_mute"), 							4, WindowsMediaVolumeMuteAction.class, 11));
            // StateChangeAction is used again here, this time with a text prefix as its argument
            // instead of an AppStates id.
            Action audioSourceEvent = new Action(Messages.getMessage("TouchObjectFrame.MenuItem_on_windows_source_audio"), 4, StateChangeAction.class, true);
            audioSourceEvent.setArgs(new Object[]{"(Windows Audio Source OUT) - "});
            category.addExtraAction(audioSourceEvent);
        }
        this.registerActions(category, 4);
        category.sortActions();

        return category;
    }

    /**
     * Adds to node n every class in ActionFactory.actionClassesByType that declares itself for
     * catIndex. Each class is instantiated through its public no-argument constructor just to read
     * its properties. This happens on every call, so one full build constructs each registered
     * class once per builder that calls this method.
     */
    private void registerActions(CategoryNode n, int catIndex) {

        for(Map.Entry entry : ActionFactory.actionClassesByType.entrySet()) {

            // Raw Map.Entry and Class types are used, so the value is cast without generic checks.
            // A value that is not a Class fails here and is caught below.
            Class cl = (Class) entry.getValue();

            try {

                // Passing null as the Object[] means no arguments. A class without a public
                // no-argument constructor, or an instance that is not an Action2, throws here and
                // is skipped by the outer catch.
                Action2 baseAction = (Action2) cl.getConstructor().newInstance((Object[])null);
                String internalName = (String) baseAction.getProperty("kName");
                String menuName = (String) baseAction.getProperty("kMN");
                Integer cIndex = (Integer) baseAction.getProperty("kCI");

                // Classes without a menu name or a category index are never listed. cIndex is an
                // Integer and catIndex is an int, so != unboxes and compares the numbers, not the
                // references.
                if(menuName == null || cIndex == null || cIndex != catIndex) {
                    continue;
                }

                // Read only after the filter, so only matching classes need this property. If
                // getProperty returns null here, unboxing throws NullPointerException, the outer
                // catch prints it, and the class gets no entry.
                boolean isEvent = (boolean) baseAction.getProperty("kIsEvent");
                // special properties

                Object object;
                // Each optional property below falls back to false or null when getProperty
                // returns null for it.
                boolean isSubCategory = false;
                object = baseAction.getProperty("kISC");
                if(object != null) {
                    isSubCategory = (boolean) object;
                }

                boolean isOnHoldReady = false;
                object = baseAction.getProperty("kIsOnHoldReady");
                if(object != null) {
                    isOnHoldReady = (boolean) object;
                }

                Class eventStageClass = null;
                object = baseAction.getProperty("kESC");
                if(object != null) {
                    eventStageClass = (Class) object;
                }

                Action menuAction;
                // When kESC names another class, the menu entry uses that class instead of the
                // factory class, while keeping the same name, index and event flag.
                if(eventStageClass != null) {
                    menuAction = new Action(menuName, cIndex, eventStageClass, isEvent);
                } else {
                    menuAction = new Action(menuName, cIndex, cl, isEvent);
                }

                // If the orderNr cast fails, the failure is logged and the entry is still added,
                // just without an order.
                if(baseAction.hasProperty("orderNr")) {
                    try {
                        int orderNr = (int) baseAction.getProperty("orderNr");
                        menuAction.setOrder(orderNr);
                    } catch(Exception e) {
                        Logger.getInstance().logError("Actions", "Failed to get order number for " + menuName);
                    }
                }

                // A sub-category class is added to the hidden list in addition to the normal or
                // extra list below, not instead of it. For example, a class with kISC true and
                // kIsEvent false ends up in both the hidden and the normal actions.
                if(isSubCategory == true) {
                    n.addHiddenAction(menuAction);
                }

                // Events go through addExtraAction, the same call the builders use for their
                // built-in triggers; every other entry joins the normal actions.
                if(isEvent == true) {
                    n.addExtraAction(menuAction);
                } else {
                    n.addAction(menuAction);
                }

            } catch(Exception e) {
                // A failure for one class is printed and the loop continues with the next, so one
                // broken class does not leave the whole node empty.
                e.printStackTrace();
            }

        }

    }

    /**
     * Fills parentTreeItem with the catalogue for one view. It loads the repository items for
     * catIndex, disables the items named in the matching visibility preference, and then lets each
     * top-level node build its tree items in list order. It relies on the list built by
     * initialize; if that list is empty, nothing is added.
     */
    public void populateTree(TreeItem<Action> parentTreeItem, String menuQuery, int catIndex, TreeView<Action> listview) {

        this.treeBuilding.set(true);

        Logger.getInstance().logTiming("Creating Tree");

        // These items are passed to every node's buildTree, and the enabled flags set below change
        // these same objects.
        ArrayList<ObservableItem> actions = ActionRepository.getItemsForCategory(catIndex);

        String disabledCategories = "";
        // When catIndex is 6 the sliders visibility preference is used; any other value uses the
        // general one.
        switch(catIndex) {
            case 6:{
                disabledCategories = Pref.getInstance().getCategoryVisibilitiesSliders();
                break;
            }
            default:{
                disabledCategories = Pref.getInstance().getCategoryVisibilities();
                break;
            }
        }
        // The preference is a comma-separated list of names matched against item names, ignoring
        // case. With "Twitch,OBS", any item named twitch or obs is disabled. split keeps
        // surrounding spaces, so " OBS" would not match, and trailing empty parts are dropped.
        // This method never sets an item back to enabled.
        if(!disabledCategories.isEmpty()) {
            String[] temp = disabledCategories.split(",");

            for(String n : temp) {

                for(ObservableItem item : actions) {

                    if(n.equalsIgnoreCase(item.getName())) {
                        item.setEnabled(false);
                    }

                }
            }
        }

        try {

            TreeItem<Action> subcat = null;
            // Favorites comes first in the list, so subcat is still null for its own buildTree
            // call and then holds the favorites tree item for the call of every later node.
            // setExpanded(true) is called only on favorites in this class.
            for(CategoryNode node : this.categories) {

                // menuQuery, catIndex, the listview and the repository items go to every node
                // unchanged, and the final argument is false for each of them.
                TreeItem<Action> temp = node.buildTree(listview, parentTreeItem, menuQuery, catIndex, actions, subcat, false);

                // the expanded (favorites) category's tree item is put on top afterwards
                if(node.isExpanded()) {
                    subcat = temp;
                }

            }

            // An empty favorites item is left out. A non-empty one is inserted as the first child
            // and expanded.
            if(subcat != null && subcat.getChildren().size() > 0) {
                parentTreeItem.getChildren().add(0, subcat);
                subcat.setExpanded(true);
            }

        } catch(Exception e) {
            // The flag is cleared only on failure; the success path leaves it true.
            this.treeBuilding.set(false);
            Logger.getInstance().logWarnWithSource("TEST", "Error: " + e.getMessage());
            // The message is followed by the method names from the stack trace, numbered from the
            // innermost frame.
            StackTraceElement[] els = e.getStackTrace();
            Logger.getInstance().logWarnWithSource("TEST", "Method history:");
            for(int i = 0; i < els.length - 1; i++) {
                Logger.getInstance().logWarnWithSource("TEST", "[" + i + "] " + els[i].getMethodName());
            }
        }

    }

    /**
     * Returns the flag object itself rather than its current value, so the caller sees later
     * changes and can also set it.
     */
    public AtomicBoolean isTreeBuilding() {
        return this.treeBuilding;
    }

    /**
     * Package-private access to the live list, not a copy. A rebuild clears and refills this same
     * object.
     */
    ArrayList<CategoryNode> getCategories() {
        return this.categories;
    }

}
