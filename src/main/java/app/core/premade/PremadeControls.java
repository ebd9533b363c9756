/*
 * Holds the app-wide premade-control trees as a lazily created singleton and loads them from JSON
 * files into PremadeControl nodes. refresh builds a standalone empty button and the buttons tree
 * through loadFile and the recursive parseControl, and getTreeItems turns a chosen category into
 * filtered JavaFX tree items. Version numbers read from the files are compared with the required
 * versions set through setRequiredVersions, and an update notification is posted when a loaded
 * version is lower. Missing icons are fetched on background threads, which post a
 * ControlIconReceivedEvent on the shared event bus when a download succeeds.
 */
package app.core.premade;

import app.core.controls.AppPaths;
import app.core.controls.premade.events.ControlIconReceivedEvent;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.notification.Notification;
import app.core.notification.NotificationBuilder;
import app.core.notification.NotificationManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class PremadeControls {
    public static int TYPE_EMPTY_BUTTON = 1;
    public static int TYPE_BUTTONS = 2;
    public static int TYPE_SLIDERS = 3;
    /**
     * Guards refresh so that only one load runs at a time. A refresh call made while another is in
     * progress returns without doing anything.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private static PremadeControls instance = null;
    private ArrayList<PremadeControl> nodes = new ArrayList<>();
    /**
     * Stays -1 before any load. It becomes 0 when the buttons file could not be loaded, and
     * otherwise holds the file's version, which is 1 when the file has none.
     */
    private int buttonsVersion = -1;
    private int slidersVersion = 0;

    // Version requirements for the premade controls
    private int requiredButtonsVersion = -1;
    /**
     * For both required versions, -1 means the requirement is unknown and suppresses every update
     * check.
     */
    private int requiredSlidersVersion = -1;

    private PremadeControl emptyButton;
    private PremadeControl buttonsRoot;
    private PremadeControl slidersRoot;

    private PremadeControls() {
        // Registers the singleton on the shared event bus once, when it is created.
        EventBusHolder.getBus().register(this);
    }

    public static PremadeControls getInstance() {
        // The instance is created under the class lock and then refreshed outside it. Parsing in
        // refresh constructs PremadeControl objects, whose constructor calls getInstance. Because
        // instance is already set by then, that nested call returns at once without refreshing
        // again.
        if (instance == null) {
            synchronized (PremadeControls.class) {
                if (instance == null) {
                    instance = new PremadeControls();
                }
            }
            if (instance != null) instance.refresh();
        }
        return instance;
    }

    public void refresh() {
        if (loading.compareAndSet(false, true)) {
            emptyButton = createEmptyButton();
            // emptyButton is built first and kept apart from the buttons tree, for the
            // EMPTY_BUTTON category.
            buttonsRoot = loadPremadeButtons();
            if (buttonsRoot != null && buttonsRoot.getChildCount() > 0)
                buttonsRoot.getChild(0).insertChild(createEmptyButton(), 0);
            // Reset only after loading, so refresh calls made in between see loading as true and
            // skip.
            loading.set(false);
        }
    }

    private PremadeControl createEmptyButton() {
        PremadeControl defaultButton = new PremadeControl();
        defaultButton.setFolder(false);
        defaultButton.setName(Messages.getMessage("PremadeControls.label_empty_styled_button"));
        ButtonConfig btnCfg = new ButtonConfig();
        btnCfg.setTitle("Title");
        defaultButton.setTemplate(btnCfg.buildJson(false, false));
        return defaultButton;
    }

    public PremadeControl loadFile(String fileName) {
        // Returns null, with an error logged, when the file is absent, cannot be read, or its JSON
        // parse or parseControl throws. Each of these cases logs its own message.
        File buttonsList = AppPaths.getPmcFile(fileName);
        if (buttonsList != null && buttonsList.exists()) {
            try {
                String jsonTxt = FileUtil.readFileText(buttonsList.getAbsolutePath(), Charset.forName("UTF-8"));
                try {
                    JSONObject jsonObjects = new JSONObject(jsonTxt);
                    if (jsonObjects == null) return null;
                    int version = jsonObjects.optInt("version", 1);
                    // Any name containing premade_buttons.json updates the buttons version, and
                    // every other file updates the sliders version.
                    if (fileName.contains("premade_buttons.json")) buttonsVersion = version;
                    else slidersVersion = version;

                    // This check runs before the tree is parsed, so a notification can be shown
                    // even when parsing then fails.
                    if (isUpdateAvailable()) showAvailableNotification(requiredButtonsVersion);
                    return parseControl(jsonObjects); // recursive method
                } catch (Exception ex) {
                    Logger.getInstance().logError("Premade Controls", "Premade controls JSON file seems corrupted: " + fileName);
                    return null;
                }
            } catch (IOException e) {
                Logger.getInstance().logError("Premade Controls", "Could not parse the premade controls");
                return null;
            }
        } else {
            Logger.getInstance().logError("Premade Controls", "Could not load file: " + fileName);
            return null;
        }
    }

    public PremadeControl loadPremadeButtons() {
        PremadeControl root = loadFile("premade_buttons.json");
        if (root == null) {
            // Can't load the file (maybe it's not yet downloaded)
            buttonsVersion = 0;

            // With buttonsVersion set to 0, any known required buttons version above 0 counts as
            // outdated, so a missing file can prompt an update.
            if (isUpdateAvailable()) showAvailableNotification(requiredButtonsVersion);
        }
        return root;
    }

    private static String localizedString(JSONObject obj, String name) {
        // Falls back to the plain key, or "" when that is absent. The language preference is
        // reduced to its language code, e.g. "de-DE" gives the key "name_de", which wins when
        // present.
        String str = obj.optString(name, "");
        String specificLocale = name + "_" + Locale.forLanguageTag(Pref.getInstance().getLanguage()).getLanguage().toLowerCase();
        if (obj.has(specificLocale)) str = obj.getString(specificLocale);
        return str;
    }

    /**
     * Builds a node from one JSON object. An object with both "list" and "name" becomes a folder
     * (folder = true); any other object becomes a leaf. A leaf object without "name" yields an
     * empty control with a null name. Never returns null.
     */
    public static PremadeControl parseControl(JSONObject obj) {
        PremadeControl control = new PremadeControl();
        if (obj.has("list") && obj.has("name")) {
            // this is a folder
            control.setFolder(true);
            String objName = localizedString(obj, "name");
            control.setName(objName);
            String iconFile = obj.optString("icon", "");
            control.setIconFile(iconFile);

            // Icons not yet in the cache folder are downloaded on a new thread, so parsing does
            // not wait. The node keeps the file name, and createIcon uses the stock image until
            // the file exists. The event is posted only when the download succeeds.
            if (!iconFile.isBlank()) {
                File icon = new File(AppPaths.getPnpCacheFolder() + File.separator + iconFile);
                if (!icon.exists()) {
                    new Thread(() -> {
                        new File(AppPaths.getPnpCacheFolder()).mkdirs();
                        if (ImageUtils.downloadImage("https://assets.premade.example/images/pmc/" + iconFile, icon)) {
                            EventBusHolder.getBus().post(new ControlIconReceivedEvent());
                        }
                    }).start();
                }
            }

            JSONArray list = obj.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                // Null entries are skipped. A non-object entry makes getJSONObject throw, which
                // aborts the whole parse and makes loadFile report the file as corrupted.
                if (list.isNull(i) || list.getJSONObject(i) == null) continue;
                JSONObject subObj = list.getJSONObject(i);
                // Any child with a list key recurses, even without a name. Such a child takes the
                // leaf branch of parseControl and so carries no replacements or icon.
                if (subObj.has("list")) {
                    PremadeControl subControl = parseControl(subObj);
                    if (subControl != null) {
                        control.addChild(subControl);
                    }
                } else {
                    // this is an element
                    PremadeControl element = new PremadeControl();
                    // Children without a list are built inline. Unlike the top-level leaf branch,
                    // this path also reads replacements and an icon.
                    element.setFolder(false);
                    String name = localizedString(subObj, "name");
                    element.setName(name);

                    if (subObj.has("messages")) {
                        JSONObject messages = subObj.getJSONObject("messages");
                        if (messages.has("done")) element.setDoneMessage(localizedString(messages,"done"));
                    }

                    JSONObject template = subObj.optJSONObject("template");
                    if (template != null) {
                        element.setTemplate(template);
                    }
                    if (subObj.has("replacements")) {
                        JSONArray replaceArr = subObj.getJSONArray("replacements");
                        for (int j = 0; j < replaceArr.length(); j++) {
                            // Each replacement has its own try, so one malformed entry is logged
                            // and skipped while the rest are kept.
                            try {
                                JSONObject replaceObj = replaceArr.getJSONObject(j);
                                // A missing code becomes the literal "$error$", and type falls
                                // back to "". Title and description use their localized value or
                                // "".
                                String code = replaceObj.optString("code", "$error$");
                                String type = replaceObj.optString("type", "");
                                String title = localizedString(replaceObj, "title");
                                String desc = localizedString(replaceObj, "description");
                                Replacement replacement = new Replacement(code, type, title, desc);
                                // value, data and external_link are copied only when present.
                                // Otherwise they keep Replacement's "" defaults.
                                if (replaceObj.has("value")) replacement.setValue(replaceObj.optString("value"));
                                if (replaceObj.has("data"))
                                    replacement.setData(replaceObj.optString("data"));
                                if (replaceObj.has("external_link"))
                                    replacement.setExternalLink(replaceObj.optString("external_link"));
                                element.addReplacement(replacement);
                            } catch (Exception ex) {
                                Logger.getInstance().logError("Premade Controls", "Could not parse the replacement parts of premade button. " + ex.getMessage());
                            }
                        }
                    }
                    String elementIconFile = subObj.optString("icon", "");
                    element.setIconFile(elementIconFile);
                    if (!elementIconFile.isBlank()) {
                        File icon = new File(AppPaths.getPnpCacheFolder() + File.separator + elementIconFile);
                        if (!icon.exists()) {
                            // let's download this image
                            new Thread(() -> {
                                new File(AppPaths.getPnpCacheFolder()).mkdirs();
                                if (ImageUtils.downloadImage("https://assets.premade.example/images/pmc/" + elementIconFile, icon)) {
                                    EventBusHolder.getBus().post(new ControlIconReceivedEvent());
                                }
                            }).start();
                        }
                    }
                    control.addChild(element);
                }
            }
        } else {
            // this is a single element
            if (obj.has("name")) {
                // A top-level leaf reads only its name, done message and template. Without a name,
                // the control stays an empty leaf with a null name.
                String name = localizedString(obj, "name");
                control.setFolder(false);
                control.setName(name);
                if (obj.has("messages")) {
                    JSONObject messages = obj.getJSONObject("messages");
                    if (messages.has("done")) control.setDoneMessage(localizedString(messages,"done"));
                }
                JSONObject template = obj.optJSONObject("template");
                if (template != null) {
                    control.setTemplate(template);
                }
            }
        }
        return control;
    }

    public static void showAvailableNotification(int version) {
        if (version == 0) return; // we don't notify when we don't know the version
        Date today = new Date();
        // Date.getDay gives the weekday from 0 to 6, so the id combines weekday and version. For
        // example, Tuesday and version 5 give "PREMADE_CONTROLS_AVAILABLE_25", and repeated checks
        // on the same day reuse that id.
        String todayDate = today.getDay() + "" + version;
        Notification notification = new Notification();
        notification.setId("PREMADE_CONTROLS_AVAILABLE_" + todayDate);
        notification.setTitle(Messages.getMessage("PremadeControls.title_available") + " (v" + version + ")");
        notification.setMessage(Messages.getMessage("PremadeControls.body_available"));
        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);
        notification.setLevel(0);
        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setSource("TP");
        NotificationBuilder action = new NotificationBuilder()
                .withId("1").withName(Messages.getMessage("General.update"))
                .withType(70);
        notification.addAction(action.build());
        NotificationManager.getInstance().addNotification(notification);
    }

    public void setRequiredVersions(int buttonsVersion, int slidersVersion) {
        // Stores the requirements and checks at once, so a notification can follow even when the
        // files were loaded earlier.
        this.requiredButtonsVersion = buttonsVersion;
        this.requiredSlidersVersion = slidersVersion;

        // notify if the loaded versions are older than the required ones
        if (isUpdateAvailable()) showAvailableNotification(requiredButtonsVersion);
    }

    private boolean isUpdateAvailable() {
        if (requiredButtonsVersion == -1 || requiredSlidersVersion == -1) return false; // version is unknown
        // Example: a required buttons version of 4 with loaded buttons version 3 returns true.
        // Equal or higher loaded versions for both trees return false.
        if (buttonsVersion < requiredButtonsVersion) return true;
        if (slidersVersion < requiredSlidersVersion) return true;

        return false;
    }

    public int getButtonsVersion() {
        return buttonsVersion;
    }

    public int getSlidersVersion() {
        return slidersVersion;
    }

    public ArrayList<TreeItem<PremadeControl>> getTreeItems(ControlCategory category, String filter) {
        ArrayList<TreeItem<PremadeControl>> retList = new ArrayList<>();
        // Each category lists the filtered children of its root, and a null root gives an empty
        // list.
        switch (category) {
            case EMPTY_BUTTON:
                retList.addAll(emptyButton.buildTreeItems(filter, false));
                break;
            case BUTTONS:
                if (buttonsRoot != null)
                    retList.addAll(buttonsRoot.buildTreeItems(filter, false));
                break;
            case SLIDERS:
                if (slidersRoot != null)
                    retList.addAll(slidersRoot.buildTreeItems(filter, false));
                break;
        }
        return retList;
    }

    public boolean hasControlId(int id) {
        // Only the buttons tree is searched, and with no tree loaded every id is reported free.
        if (buttonsRoot == null) return false;
        if (buttonsRoot.hasId(id)) return true;

        return false;
    }

    public PremadeControl findControlById(int id) {
        // Searches the buttons tree only.
        return buttonsRoot.findById(id);
    }
}
