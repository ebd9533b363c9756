/*
 * Holds every setting of one button at a page column and row: title, image names, colours, text
 * layout, slider and web view options, and its press, event, change and hold actions. It also
 * converts the button to and from JSON. fromJson and buildJson form the stored round trip with
 * short keys, while toJsonObject builds a smaller object without actions. sendUpdates compares the
 * button with an older ButtonConfig and queues only the changed groups on a StateUpdateThread for
 * one connected client. Images are files named relative to the icons folder; exported JSON carries
 * them as base64, and on import they are written back and action references are renamed to match.
 * Cleanup methods ask PageManager before deleting a shared image, and runActions groups event
 * actions with the non-event actions that follow them into ActionFlowRunner flows.
 */
package app.core.model4;

import app.actions3.CopyImageToClipboardAction;
import app.obs.event.AutoUpdateEvent;
import app.action.filechange.OnFileChangesEvent;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.KeepIconAsFileAction;
import app.action.handlers.PluginVisualsChangeAction;
import app.core.actions2.StateUpdateThread;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.config.Config;
import app.core.controls.transfer.FileTransferType;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.image.adjustment.ImageAdjustment;
import app.state.StateDef;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.plugin.PluginAction;
import app.plugin.ValueEntry;
import app.util.Action;
import app.util.Colors;
import app.util.FileCollector;
import app.util.FileUtil;
import app.util.ImageUtils;
import app.util.ThreadUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonConfig {

    /**
     * Defaults that resetToDefaults restores. The constructor assigns the same colours through
     * Colors and Color directly, so changing one of these constants does not change what a newly
     * constructed button gets.
     */
    public static final Color defaultBackground = Colors.BACKGROUND_SLATE;
    public static final Color defaultTextColor = Color.WHITE;
    /**
     * Kind of button. Value 1 is the only kind isEmptyButton can report as empty. Value 2 switches
     * sendUpdates and toJsonObject to the slider settings, and 6 adds the web view fields. Any
     * other value takes the generic update path.
     */
    private int type = 1;
    private String id;
    /**
     * Image names are plain file names resolved against the icons folder. iconFile is the main
     * icon and altIconFile an optional companion image; a rendered copy named "ia_" plus iconFile
     * may sit beside the main icon.
     */
    private String iconFile;
    private String altIconFile;
    private ArrayList<String> tagList = new ArrayList<>();
    /**
     * The constructor creates these lists and only releaseResources sets them to null. The add,
     * serialisation and reset methods assume they are non-null.
     */
    private ArrayList<Action2> pressActions;
    private ArrayList<Action2> eventActions;
    private ArrayList<Action2> changeActions;
    /**
     * Optional single actions where null means none; buildJson writes the keys HA and HCV only
     * when they are set.
     */
    private Action2 holdAction;
    private Action2 holdValueAction;
    private String title;
    private Color backgroundStart;
    private Color textColor;
    private Color backgroundEnd;
    private boolean transparentBackground;
    private boolean iconStretched;
    private boolean roundedBackground;
    private boolean textShadow;
    private int textPosition;
    private int textAlignment;
    /**
     * The constructor and resetToDefaults both set textSize to -1.
     */
    private int textSize;
    private int textOffset;
    private int textHorizontalOffset;
    private int textLineSpacing;
    private int backgroundDirection;
    private boolean inBar;
    private String inState;
    private int inChannel;
    private int columns;
    private int rows;
    private int guid = -1;
    private String guData = "";
    private String fontFamily = "Default";
    /**
     * UI selection flag. Neither buildJson nor toJsonObject writes it, so it does not survive
     * serialisation.
     */
    private boolean selected;

    /**
     * Set when a PluginVisualsChangeAction is found among the press or event actions, by fromJson
     * and also as a side effect of buildJson. toJsonObject sends it to clients as NAL. Nothing in
     * this class sets it back to false.
     */
    private boolean needsAttention = false;

    private int textVerticalAlignment = 0;
    private int sliderIconPosition = 0;
    private int sliderValuePosition = 0;
    private int sliderDirection = 0;
    private Color sliderValueColor;
    private Color sliderCurrentColor;
    private int sliderMarks = 25;
    private int sliderTextMarks = 0;
    private boolean sliderHasRoundedCorners = false;
    private boolean sliderHasShadow = false;
    private boolean sliderInvertedVA = true;
    private boolean sliderFullAreaTapSlide = false;
    private Color sliderControlColor;
    private int sliderControlType = 0;
    /**
     * Holds the name that getAltIconFile returns and that is written under kSCI. setAltIconFile
     * clears it when the file is not in the icons folder.
     */
    private String sliderControlIcon;
    /**
     * Background for image adjustments, where null means unset. buildJson then writes a fixed
     * fallback colour under kIAPBKC, so a button loaded again from that JSON gets a non-null
     * value.
     */
    private Color iapBackgroundColor = null;

    /**
     * Image adjustments that saveImageEdits applies to the icon in list order. The setters copy
     * entries into this list and never adopt the caller's list.
     */
    private ArrayList<ImageAdjustment> inlineActions = new ArrayList<>();


    /**
     * Web view settings. buildJson always writes them and toJsonObject writes them only for type
     * 6; a zoom factor of 1 is the default.
     */
    private String webUrl = "";
    private double webMarginTop = 0;
    private double webMarginRight = 0;
    private double webMarginBottom = 0;
    private double webMarginLeft = 0;
    private double webZoomFactor = 1;

    /**
     * Becomes true once resetToDefaults runs or setNotFirstRun(true) is called. Only toJsonObject
     * writes it, as kNFR, and fromJson never reads it back.
     */
    private boolean notFirstRun = false;

    /**
     * Tears the button down. Each action list is cleared, with onRefresh called on every entry,
     * and then the action fields and the tag list are set to null. After this, addPressAction,
     * buildJson, copy or resetToDefaults would throw NullPointerException, so the instance must
     * not be used again.
     */
    public void releaseResources() {
        clearChangeActions();
        clearPressActions();
        clearEventActions();
        this.pressActions = null;
        this.eventActions = null;
        this.changeActions = null;
        this.holdAction = null;
        this.holdValueAction = null;
        this.tagList = null;
    }

    /**
     * Every new instance gets a fresh random id from AppPaths. fromJson overwrites it when the
     * JSON carries id, and copy keeps it when asked for a new id.
     */
    public ButtonConfig() {
        id = AppPaths.randomId();
        pressActions = new ArrayList<>();
        eventActions = new ArrayList<>();
        changeActions = new ArrayList<>();
        holdAction = null;
        holdValueAction = null;
        title = "";
        iconFile = "";
        altIconFile = "";
        sliderControlIcon = "";
        backgroundStart = Colors.BACKGROUND_SLATE;
        backgroundEnd = Colors.BACKGROUND_SLATE;
        backgroundDirection = 1;
        textColor = Color.WHITE;
        transparentBackground = true;
        iconStretched = false;
        roundedBackground = true;
        textPosition = 2;
        inBar = false;
        inState = "";
        inChannel = 0;
        columns = 1;
        rows = 1;
        textAlignment = 5;
        textSize = -1;
        textOffset = 4;
        textHorizontalOffset = 4;
        textLineSpacing = 5;
        textShadow = true;
        selected = false;
        guid = -1; //default has no guid
        guData = "";
        fontFamily = "Default";
        this.textVerticalAlignment = 0;
        sliderIconPosition = 0;
        sliderValuePosition = 0;
        sliderDirection = 0;
        sliderValueColor = Colors.BLUE_SKY;
        sliderCurrentColor = Colors.BACKGROUND_DARK;
        sliderMarks = 25;
        sliderTextMarks = 0;
        sliderHasRoundedCorners = false;
        sliderHasShadow = false;
        sliderInvertedVA = true;
        sliderFullAreaTapSlide = false;
        sliderControlColor = Colors.LAVENDER;
        sliderControlType = 0;

        this.iapBackgroundColor = null;
        inlineActions = new ArrayList<>();
        tagList = new ArrayList<>();

        webMarginTop = 0;
        webMarginRight = 0;
        webMarginBottom = 0;
        webMarginLeft = 0;
        webZoomFactor = 1;
    }

    /**
     * Loads with the import flag off, so a named icon whose file is missing from the icons folder
     * is dropped.
     */
    public static ButtonConfig fromJson(JSONObject json) {
        return ButtonConfig.fromJson(json, false);
    }

    /**
     * Builds a button from stored or exported JSON. Legacy KEY_ keys are read first and the short
     * keys after them, so the short key wins when both exist: with KEY_TEXT_COLOR and TC present,
     * TC sets the text colour. A title under T or KEY_TITLE and an action array under A or
     * KEY_ACTIONS are required; without them org.json throws JSONException, which fromJsonString
     * turns into null. newImport keeps icon names whose file is not on disk.
     */
    public static ButtonConfig fromJson(JSONObject json, boolean newImport) {
        ButtonConfig b = new ButtonConfig();

        if (json.has("T")) {
            b.setTitle(json.getString("T"));
        } else {
            b.setTitle(json.getString("KEY_TITLE"));
        }

        // Base64 data is looked up under KEY_BASE64_IMAGE, then under B64I if that is blank, and
        // I_b64 replaces either one when present. A new file is written only when both the name
        // and the data are non-blank. Otherwise the name is taken as it is, subject to the
        // existence check in setIconFile.
        if (json.has("I")) {
            String imageName = json.getString("I");
            String base64Image = "";
            if (json.has("KEY_BASE64_IMAGE")) {
                base64Image = json.getString("KEY_BASE64_IMAGE");
            }
            if (base64Image.isBlank()) {
                if (json.has("B64I")) {
                    base64Image = json.getString("B64I");
                }
            }
            if (json.has("I_b64")) {
                base64Image = json.getString("I_b64");
            }
            if (!imageName.isBlank() && !base64Image.isBlank()) {
                b.storeBase64Icon(imageName, base64Image);
            } else {
                b.setIconFile(imageName, newImport);

            }
        } else {
            if (json.has("KEY_IMAGE_NAME")) {
                b.setIconFile(json.getString("KEY_IMAGE_NAME"));
            } else {
                b.setIconFile("");
            }
        }

        // When no alternate name is stored, a rendered "ia_" file beside the main icon is adopted.
        // With an empty icon name the check looks for a file named just "ia_".
        if (json.has("Ialt")) {
            b.setAltIconFileName(json.getString("Ialt"));
        }
        if (b.getAltIconFileName().isBlank()) {
            if (new File(AppPaths.getIconsFolder() + File.separator + "ia_" + b.getIconFile()).exists()) {
                b.setAltIconFileName("ia_" + b.getIconFile());
            }
        }

        // Colours are stored as ARGB ints, and the true flag keeps the alpha byte. For example,
        // 0x80FF0000 becomes red at alpha 128, and getRGB returns the same int on save.
        if (json.has("KEY_BACKGROUND_COLOR")) {
            b.setBackgroundStart(new Color(json.getInt("KEY_BACKGROUND_COLOR"), true));
        }
        if (json.has("KEY_TEXT_COLOR")) {
            b.setTextColor(new Color(json.getInt("KEY_TEXT_COLOR"), true));
        }
        if (json.has("KEY_BACKGROUND_IS_TRANSPARENT")) {
            b.setTransparentBackground(json.getBoolean("KEY_BACKGROUND_IS_TRANSPARENT"));
        }
        if (json.has("BD")) {
            b.setBackgroundDirection(json.getInt("BD"));
        }
        if (json.has("KEY_IS_ICON_STRETCHED")) {
            b.setIconStretched(json.getBoolean("KEY_IS_ICON_STRETCHED"));
        }
        if (json.has("KEY_TEXT_POSITION")) {
            b.setTextPosition(json.getInt("KEY_TEXT_POSITION"));
        }
        // This key and "BiR" both set the rounded-background flag.
        if (json.has("KEY_BACKGROUND_IS_ROUNDED")) {
            b.setRoundedBackground(json.getBoolean("KEY_BACKGROUND_IS_ROUNDED"));
        }
        if (json.has("TA")) {
            b.setTextAlignment(json.getInt("TA"));
        }
        if (json.has("ITS")) {
            b.setTextShadow(json.getBoolean("ITS"));
        }
        if (json.has("FF")) {
            b.setFontFamily(json.getString("FF"));
        }

        if (json.has("BG")) {
            b.setBackgroundStart(new Color(json.getInt("BG"), true));
        }
        if (json.has("TC")) {
            b.setTextColor(new Color(json.getInt("TC"), true));
        }
        if (json.has("BiT")) {
            b.setTransparentBackground(json.getBoolean("BiT"));
        }
        if (json.has("IiS")) {
            b.setIconStretched(json.getBoolean("IiS"));
        }
        if (json.has("TP")) {
            b.setTextPosition(json.getInt("TP"));
        }
        if (json.has("BiR")) {
            b.setRoundedBackground(json.getBoolean("BiR"));
        }



        // Without BE, the gradient end copies the start colour's source. BG wins over
        // KEY_BACKGROUND_COLOR because it is applied last, and with neither key the constructor's
        // default end stays.
        if (json.has("BE")) {
            b.setBackgroundEnd(new Color(json.getInt("BE"), true));
        } else {
            if (json.has("KEY_BACKGROUND_COLOR")) {
                b.setBackgroundEnd(new Color(json.getInt("KEY_BACKGROUND_COLOR"), true));
            }
            if (json.has("BG")) {
                b.setBackgroundEnd(new Color(json.getInt("BG"), true));
            }
        }

        if (json.has("id")) {
            b.setButtonId(json.getString("id"));
        }
        if (json.has("kCT")) {
            b.setType(json.getInt("kCT"));
        }
        if (json.has("inB")) {
            b.setInBar(json.getBoolean("inB"));
        }
        if (json.has("inS")) {
            b.setInState(json.getString("inS"));
        }
        if (json.has("inC")) {
            b.setInChannel(json.getInt("inC"));
        }
        if (json.has("COLS")) {
            b.setColumns(json.getInt("COLS"));
        }
        if (json.has("ROWS")) {
            b.setRows(json.getInt("ROWS"));
        }
        if (json.has("TS")) {
            b.setTextSize(json.getInt("TS"));
        }
        if (json.has("TO")) {
            b.setTextOffset(json.getInt("TO"));
        }
        if (json.has("THO")) {
            b.setTextHorizontalOffset(json.getInt("THO"));
        }
        if (json.has("TELS")) {
            b.setTextLineSpacing(json.getInt("TELS"));
        }
        if (json.has("GUid")) {
            b.setGuid(json.getInt("GUid"));
        }
        if (json.has("GUdata")) {
            b.setGuData(json.getString("GUdata"));
        }

        // Each element may be a JSON string or an embedded object. Casting an object to String
        // throws ClassCastException, and the catch then passes the object's text to ActionFactory
        // instead. If that fails too, the error goes to standard output and the element is
        // skipped, because the finally block adds only a non-null action.
        JSONArray pressActions;
        if (json.has("A")) {
            pressActions = json.getJSONArray("A");
        } else {
            pressActions = json.getJSONArray("KEY_ACTIONS");
        }

        for (int a = 0; a < pressActions.length(); a++) {
            Action2 action = null;
            try {
                action = ActionFactory.createAction((String) pressActions.get(a));
            } catch (Exception ex) {
                try {
                    action = ActionFactory.createAction(pressActions.getJSONObject(a).toString());
                } catch (Exception ex2) {
                    System.out.println("ERROR LOADING ACTIONS: " + ex2.getLocalizedMessage());
                }
            } finally {
                // A plugin visuals action flags the button so that toJsonObject reports NAL as
                // true.
                if (action != null) {
                    b.addPressAction(action);
                    if (action instanceof PluginVisualsChangeAction) {
                        b.setNeedsAttention(true);
                    }
                }
            }

        }

        // Event actions load in the same way under E, but the key is optional here. Change actions
        // under C follow and never set the attention flag.
        if (json.has("E")) {
            JSONArray eventActions = json.getJSONArray("E");
            for (int a = 0; a < eventActions.length(); a++) {
                Action2 action = null;
                try {
                    action = ActionFactory.createAction((String) eventActions.get(a));
                } catch (Exception ex) {
                    try {
                        action = ActionFactory.createAction(eventActions.getJSONObject(a).toString());
                    } catch (Exception ex2) {
                        System.out.println("ERROR LOADING EVENTS: " + ex2.getLocalizedMessage());
                    }
                } finally {
                    if (action != null) {
                        b.addEventAction(action);
                        if (action instanceof PluginVisualsChangeAction) {
                            b.setNeedsAttention(true);
                        }
                    }
                }
            }
        }

        if (json.has("C")) {
            JSONArray eventActions = json.getJSONArray("C");
            for (int a = 0; a < eventActions.length(); a++) {
                Action2 action = null;
                try {
                    action = ActionFactory.createAction((String) eventActions.get(a));
                } catch (Exception ex) {
                    try {
                        action = ActionFactory.createAction(eventActions.getJSONObject(a).toString());
                    } catch (Exception ex2) {
                        System.out.println("ERROR LOADING EVENTS: " + ex2.getLocalizedMessage());
                    }
                } finally {
                    if (action != null) {
                        b.addChangeAction(action);
                    }
                }
            }
        }


        // Hold actions are stored as objects. If one cannot be created, the error is logged, the
        // field stays null and the rest of the button still loads.
        if (json.has("HA")) {
            String holdAction = json.getJSONObject("HA").toString();
            try {
                b.setHoldAction(ActionFactory.createAction(holdAction));
            } catch (Exception ex) {
                Logger.getInstance().logError("Actions", "Could not load the hold");
            }
        }

        if (json.has("HCV")) {
            String holdAction = json.getJSONObject("HCV").toString();
            try {
                b.setHoldValueAction(ActionFactory.createAction(holdAction));
            } catch (Exception ex) {
                Logger.getInstance().logError("Actions", "Could not load the hold");
            }
        }

        // This runs after all actions are loaded because it rewrites references inside them. Each
        // entry pairs an old image name with base64 data, and blank data skips the entry. The
        // image is saved under a new name, and press, event and hold-value references to the old
        // name, compared ignoring case, are switched to the new one.
        if (json.has("EXP")) {
            JSONArray exportedImages = json.getJSONArray("EXP");
            for (int i = 0; i < exportedImages.length(); i++) {
                JSONObject exportedImage = exportedImages.getJSONObject(i);
                String imageName = exportedImage.getString("imageName");
                String imageExtension = ImageUtils.getImageExtension(imageName);
                String base64Image = exportedImage.getString("base64");
                if (!base64Image.isBlank()) {
                    String newImageName;
                    // A name containing a backslash is treated as a full path rather than an icon
                    // name. Its data goes to the misc folder under the current time in
                    // milliseconds plus the old extension. Only gif, png, jpg and jpeg are
                    // written, and a write failure is only printed.
                    if (imageName.contains("\\")) {
                        newImageName = AppPaths.getMiscFolder() + File.separator + new Date().getTime() + imageExtension;
                        File imageFile = new File(newImageName);
                        try {
                            byte[] decodedBytes = Base64.getDecoder().decode(base64Image.getBytes());
                            ByteArrayInputStream decodedStream = new ByteArrayInputStream(decodedBytes);
                            
                            // GIF bytes are streamed as decoded. The PNG branch decodes the string
                            // a second time, which yields the same bytes.
                            if (imageExtension.equalsIgnoreCase(".gif")) {
                                IOUtils.copy(decodedStream, new FileOutputStream(imageFile));
                                System.out.println("Import button - Stored " + imageName + " as new " + newImageName);
                            } else if (imageExtension.equalsIgnoreCase(".png")) {
                                byte[] imageBytes = Base64.getDecoder().decode(base64Image.getBytes());
                                FileUtils.writeByteArrayToFile(imageFile, imageBytes);
                                System.out.println("Import button - Stored " + imageName + " as new " + newImageName);
                            } else if (imageExtension.equalsIgnoreCase(".jpg") || imageExtension.equalsIgnoreCase(".jpeg")) {
                                FileUtils.writeByteArrayToFile(imageFile, decodedBytes);
                                System.out.println("Import button - Stored " + imageName + " as new " + newImageName);
                            }
                            

                        } catch (IOException exim) {
                            System.err.println("Could not write image...");
                        }
                    } else {
                        // Plain icon names go to ImageUtils.saveBase64Image, and the name it
                        // returns becomes the new reference.
                        newImageName = ImageUtils.saveBase64Image(base64Image, imageExtension);
                    }

                    updateImageReferences(b.pressActions, imageName, newImageName);
                    updateImageReferences(b.eventActions, imageName, newImageName);
                    // Only a hold value action that is a ChangeButtonVisualsAction has references
                    // to rewrite; other types are left as they are.
                    if (b.getHoldValueAction() instanceof ChangeButtonVisualsAction) {
                        ChangeButtonVisualsAction hv = (ChangeButtonVisualsAction) b.getHoldValueAction();
                        if (hv.hasChange(2)) {
                            if (hv.getIconPath().equalsIgnoreCase(imageName)) {
                                hv.setIconPath(newImageName);
                            }
                        }
                    }
                }
            }
        }

        if (json.has("kSD")) {
            b.setSliderDirection(json.getInt("kSD"));
        }
        if (json.has("kSCAC")) {
            b.setSliderCurrentColor(new Color(json.getInt("kSCAC"), true));
        }
        if (json.has("kSVAC")) {
            b.setSliderValueColor(new Color(json.getInt("kSVAC"), true));
        }
        if (json.has("kSCC")) {
            b.setSliderControlColor(new Color(json.getInt("kSCC"), true));
        }

        if (json.has("kSCM")) {
            b.setSliderMarks(json.getInt("kSCM"));
        }

        if (json.has("kSCTM")) {
            b.setSliderTextMarks(json.getInt("kSCTM"));
        }

        if (json.has("kSTP")) {
            b.setTextVerticalAlignment(json.getInt("kSTP"));
        }
        if (json.has("kSIP")) {
            b.setSliderIconPosition(json.getInt("kSIP"));
        }
        if (json.has("kSVP")) {
            b.setSliderValuePosition(json.getInt("kSVP"));
        }
        if (json.has("kSCHRC")) {
            b.setSliderHasRoundedCorners(json.getBoolean("kSCHRC"));
        }
        if (json.has("kSCHS")) {
            b.setSliderHasShadow(json.getBoolean("kSCHS"));
        }
        if (json.has("kSCIIVA")) {
            b.setSliderInvertedVA(json.getBoolean("kSCIIVA"));
        }
        if (json.has("kSCIUFATS")) {
            b.setSliderFullAreaTapSlide(json.getBoolean("kSCIUFATS"));
        }

        if (json.has("kSCTY")) {
            b.setSliderControlType(json.getInt("kSCTY"));
        }

        if (json.has("kSCI")) {
            b.setAltIconFile(json.getString("kSCI"));
        }

        // The colour is built without the alpha flag, so it comes back opaque. A value that is not
        // an int is ignored and leaves the colour null.
        if (json.has("kIAPBKC")) {
            try {
                int color = json.getInt("kIAPBKC");
                b.setIapBackgroundColor(new Color(color));
            } catch (Exception ex) {

            }
        }

        // Entries that ImageAdjustment.fromJson turns into null are skipped, and the surviving
        // list is copied into the button.
        if (json.has("kIAs")) {
            ArrayList<ImageAdjustment> locActions = new ArrayList<>();

            JSONArray actions = json.getJSONArray("kIAs");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionObj = actions.getJSONObject(i);
                if (actionObj != null) {
                    ImageAdjustment action = ImageAdjustment.fromJson(actionObj);
                    if (action != null) {
                        locActions.add(action);
                    }
                }
            }
            b.setInlineActions(locActions);
        }

        // These use the opt getters, so missing keys give an empty URL, margins of 0 and a zoom of
        // 1 instead of throwing.
        b.setWebUrl(json.optString("kWvU"));
        b.setWebMarginTop(json.optDouble("kMT", 0));
        b.setWebMarginRight(json.optDouble("kMR", 0));
        b.setWebMarginBottom(json.optDouble("kMB", 0));
        b.setWebMarginLeft(json.optDouble("kML", 0));
        b.setWebZoomFactor(json.optDouble("kWvZ", 1));

        return b;
    }

    private void setIapBackgroundColor(Color iapBackgroundColor) {
        this.iapBackgroundColor = iapBackgroundColor;
    }

    private void setNeedsAttention(boolean needsAttention) {
        this.needsAttention = needsAttention;
    }

    /**
     * Rewrites image references in one action list, comparing names ignoring case. A visual-change
     * action counts only when hasChange(2) holds, and both its icon path and its alternate name
     * are checked. A clipboard action is checked only when its path is non-empty, and other action
     * types are left untouched.
     */
    private static void updateImageReferences(ArrayList<Action2> actions, String oldImage, String newImage) {
        for (Action2 a : actions) {
            if (a instanceof ChangeButtonVisualsAction) {
                ChangeButtonVisualsAction b = (ChangeButtonVisualsAction) a;
                if (b.hasChange(2)) {
                    if (b.getIconPath().equalsIgnoreCase(oldImage)) {
                        b.setIconPath(newImage);
                    }
                    if (b.getIconAltName().equalsIgnoreCase(oldImage)) {
                        b.setIconAltName(newImage);
                    }
                }
            }
            if (a instanceof CopyImageToClipboardAction) {
                CopyImageToClipboardAction ca = (CopyImageToClipboardAction) a;
                if (ca.getFilePath() != null && !ca.getFilePath().isEmpty()) {
                    if (ca.getFilePath().equalsIgnoreCase(oldImage)) {
                        ca.setFilePath(newImage);
                    }
                }
            }
        }
    }

    public Action2 getHoldValueAction() {
        return holdValueAction;
    }

    public void setHoldValueAction(Action2 holdValueAction) {
        this.holdValueAction = holdValueAction;
    }

    /**
     * Parses the text as an import (newImport true). Any parse or load failure returns null
     * instead of throwing, so callers must check the result.
     */
    public static ButtonConfig fromJsonString(String cfg) {
        ButtonConfig b;
        try {
            b = ButtonConfig.fromJson(new JSONObject(cfg), true);
        } catch (Exception ex) {
            return null;
        }
        return b;
    }

    /**
     * Always embeds the main icon as base64; includeFullPath also adds exported action images
     * under EXP.
     */
    public String toJsonString(boolean includeFullPath) {
        return buildJson(true, includeFullPath).toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconFile() {
        return iconFile;
    }

    /**
     * Gives the path whether or not the file exists. An empty name gives the folder path followed
     * by a separator.
     */
    public String getIconPath() {
        return AppPaths.getIconsFolder() + File.separator + iconFile;
    }

    /**
     * Prefers the rendered copy when it exists. For icon star.png it returns the icons folder path
     * of ia_star.png if that file is present, otherwise the path of star.png.
     */
    public String getIconPathResolved() {
        if (new File(AppPaths.getIconsFolder() + File.separator + "ia_" + iconFile).exists()) {
            return AppPaths.getIconsFolder() + File.separator + "ia_" + iconFile;
        } else {
            return AppPaths.getIconsFolder() + File.separator + iconFile;
        }
    }

    /**
     * Returns sliderControlIcon, not altIconFile; getAltIconFileName returns the latter.
     */
    public String getAltIconFile() {
        return sliderControlIcon;
    }

    public String getAltIconPath() {
        return AppPaths.getIconsFolder() + File.separator + sliderControlIcon;
    }

    /**
     * A null or empty name is stored as it is. A name whose file is not in the icons folder is
     * replaced by an empty string.
     */
    public void setAltIconFile(String fileName) {
        this.sliderControlIcon = fileName;
        if (this.sliderControlIcon == null || this.sliderControlIcon.isEmpty()) {
            return;
        }
        File f = new File(getAltIconPath());
        if (!f.exists()) {
            this.sliderControlIcon = "";
        }
    }

    public int getBackgroundDirection() {
        return backgroundDirection;
    }

    public void setBackgroundDirection(int backgroundDirection) {
        this.backgroundDirection = backgroundDirection;
    }

    public void setIconFile(String iconFile) {
        setIconFile(iconFile, false);
    }

    /**
     * Follows the same rule for the main icon, except that newImport keeps the name even when the
     * file is missing.
     */
    public void setIconFile(String iconFile, boolean newImport) {
        this.iconFile = iconFile;
        if (this.iconFile == null || this.iconFile.isEmpty()) {
            return;
        }
        File f = new File(getIconPath());
        if (!f.exists() && !newImport) {
            this.iconFile = "";
        }
    }

    /**
     * Writes the decoded data under a new name from ImageUtils and adopts that name even if no
     * file appears. A failure is only printed, together with the full base64 string.
     */
    private void storeBase64Icon(String imageName, String base64Image) {
        String extension = ImageUtils.getImageExtension(imageName);
        iconFile = ImageUtils.saveBase64Image(base64Image, extension);
        File f = new File(getIconPath());
        if (!f.exists()) {
            System.err.println("Tried to create image from base64 string, but failed: ( " + imageName + " )" + base64Image);
        }
    }

    /**
     * Appends without checking for duplicates, and throws if releaseResources has set the list to
     * null.
     */
    public void addPressAction(Action2 action) {
        pressActions.add(action);
    }

    public ArrayList<Action2> getPressActions() {
        return pressActions;
    }

    public void setPressActions(ArrayList<Action2> pressActions) {
        this.pressActions = pressActions;
    }

    public void addChangeAction(Action2 action) {
        changeActions.add(action);
    }

    public ArrayList<Action2> getChangeActions() {
        return changeActions;
    }

    public void setChangeActions(ArrayList<Action2> changeActions) {
        this.changeActions = changeActions;
    }

    public void addEventAction(Action2 action) {
        eventActions.add(action);
    }

    public ArrayList<Action2> getEventActions() {
        return eventActions;
    }

    public void setEventActions(ArrayList<Action2> eventActions) {
        this.eventActions = eventActions;
    }

    public Action2 getHoldAction() {
        return holdAction;
    }

    public void setHoldAction(Action2 action) {
        this.holdAction = action;
    }

    /**
     * Calls onRefresh on every action before emptying the list. A null list, as left by
     * releaseResources, is skipped.
     */
    public void clearPressActions() {
        if (pressActions != null) {
            for (Action2 ac : pressActions) {
                ac.onRefresh();
            }
            pressActions.clear();
        }
    }

    public void clearEventActions() {
        if (eventActions != null) {
            for (Action2 ac : eventActions) {
                ac.onRefresh();
            }
            eventActions.clear();
        }
    }

    public void clearChangeActions() {
        if (changeActions != null) {
            for (Action2 ac : changeActions) {
                ac.onRefresh();
            }
            changeActions.clear();
        }
    }

    public Color getBackgroundStart() {
        return backgroundStart;
    }

    public void setBackgroundStart(Color backgroundStart) {
        this.backgroundStart = backgroundStart;
    }

    public Color getBackgroundEnd() {
        return backgroundEnd;
    }

    public void setBackgroundEnd(Color backgroundEnd) {
        this.backgroundEnd = backgroundEnd;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public void setIconStretched(boolean iconStretched) {
        this.iconStretched = iconStretched;
    }

    public boolean isIconStretched() {
        return iconStretched;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    public int getTextPosition() {
        return textPosition;
    }

    public String getButtonId() {
        return id;
    }

    public void setButtonId(String id) {
        this.id = id;
    }

    public boolean isInBar() {
        return inBar;
    }

    public void setInBar(boolean inBar) {
        this.inBar = inBar;
    }

    public void setInState(String inState) {
        this.inState = inState;
    }

    public void setInChannel(int inChannel) {
        this.inChannel = inChannel;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getGuid() {
        return guid;
    }

    public void setGuid(int guid) {
        this.guid = guid;
    }

    public String getGuData() {
        return guData;
    }

    public void setGuData(String guData) {
        this.guData = guData;
    }

    /**
     * Duplicates the button. keepNewId true keeps the constructor's fresh random id, so the copy
     * is a separate button; false copies this button's id. Actions and image adjustments are
     * copied in depth by serialising each one to JSON and recreating it, so changing the copy's
     * actions leaves the original's alone.
     */
    public ButtonConfig copy(boolean keepNewId) {
        ButtonConfig b = new ButtonConfig();
        if (!keepNewId) {
            b.setButtonId(this.id);
        }
        b.setType(this.type);
        b.setBackgroundStart(this.backgroundStart);
        b.setTransparentBackground(this.transparentBackground);
        b.setBackgroundDirection(this.backgroundDirection);
        // These setters check the icons folder again, so the copy drops a main or slider control
        // icon name whose file no longer exists. The alternate name is copied without a check.
        b.setIconFile(this.iconFile);
        b.setAltIconFileName(this.altIconFile);
        b.setAltIconFile(this.sliderControlIcon);
        b.setIconStretched(this.iconStretched);
        b.setTextColor(this.textColor);
        b.setTitle(this.title);

        ArrayList<Action2> tmpActions = new ArrayList<>();
        for (Action2 ac : this.pressActions) {
            tmpActions.add(ActionFactory.createAction(ac.toJsonString()));
        }
        b.setPressActions(tmpActions);

        tmpActions = new ArrayList<>();
        for (Action2 ac : this.eventActions) {
            tmpActions.add(ActionFactory.createAction(ac.toJsonString()));
        }
        b.setEventActions(tmpActions);

        tmpActions = new ArrayList<>();
        for (Action2 ac : this.changeActions) {
            tmpActions.add(ActionFactory.createAction(ac.toJsonString()));
        }
        b.setChangeActions(tmpActions);

        if (this.holdAction != null) {
            b.setHoldAction(ActionFactory.createAction(this.holdAction.toJsonString()));
        }
        if (this.holdValueAction != null) {
            b.setHoldValueAction(ActionFactory.createAction(this.holdValueAction.toJsonString()));
        }

        b.setTextPosition(this.textPosition);
        b.setRoundedBackground(this.roundedBackground);
        b.setBackgroundEnd(this.backgroundEnd);
        b.setInBar(this.inBar);
        b.setInChannel(this.inChannel);
        b.setInState(this.inState);
        b.setColumns(this.columns);
        b.setRows(this.rows);
        b.setTextAlignment(this.textAlignment);
        b.setTextSize(this.textSize);
        b.setTextOffset(this.textOffset);
        b.setTextHorizontalOffset(this.textHorizontalOffset);
        b.setTextLineSpacing(this.textLineSpacing);
        b.setTextShadow(this.textShadow);
        b.setGuid(this.guid);
        b.setGuData(this.guData);
        b.setFontFamily(this.fontFamily);

        b.setTextVerticalAlignment(textVerticalAlignment);
        b.setSliderIconPosition(sliderIconPosition);
        b.setSliderValuePosition(sliderValuePosition);
        b.setSliderDirection(sliderDirection);
        b.setSliderValueColor(sliderValueColor);
        b.setSliderCurrentColor(sliderCurrentColor);
        b.setSliderMarks(sliderMarks);
        b.setSliderTextMarks(sliderTextMarks);
        b.setSliderHasRoundedCorners(sliderHasRoundedCorners);
        b.setSliderHasShadow(sliderHasShadow);
        b.setSliderControlColor(sliderControlColor);
        b.setSliderControlType(sliderControlType);
        b.setSliderInvertedVA(sliderInvertedVA);
        b.setSliderFullAreaTapSlide(sliderFullAreaTapSlide);
        b.setIapBackgroundColor(iapBackgroundColor);

        ArrayList<ImageAdjustment> locActions = new ArrayList<>();
        for (ImageAdjustment action : inlineActions) {
            locActions.add(ImageAdjustment.fromJson(action.toJson()));
        }
        b.setInlineActions(locActions);

        // setTagList copies the strings into the copy's own list, so the two buttons do not share
        // one list.
        b.setTagList(tagList);

        b.setWebUrl(this.webUrl);
        b.setWebMarginTop(this.webMarginTop);
        b.setWebMarginRight(this.webMarginRight);
        b.setWebMarginBottom(this.webMarginBottom);
        b.setWebMarginLeft(this.webMarginLeft);
        b.setWebZoomFactor(this.webZoomFactor);


        return b;
    }

    /**
     * Replaces the contents of the existing list, so the field never points at the caller's list.
     */
    private void setTagList(ArrayList<String> tagList) {
        this.tagList.clear();
        this.tagList.addAll(tagList);
    }

    private void setInlineActions(ArrayList<ImageAdjustment> inlineActions) {
        this.inlineActions.clear();
        this.inlineActions.addAll(inlineActions);
    }

    public boolean isRoundedBackground() {
        return roundedBackground;
    }

    public void setRoundedBackground(boolean roundedBackground) {
        this.roundedBackground = roundedBackground;
    }

    /**
     * Returns the button to its constructor defaults in place. Asset files are deleted first,
     * while the image names are still set; clearing the names first would leave deleteAssetFiles
     * nothing to find. The action lists are emptied without onRefresh, unlike the clear methods,
     * and type goes back to 1.
     */
    public void resetToDefaults(int col, int row, Page page) {
        deleteAssetFiles(null);
        pressActions.clear();
        eventActions.clear();
        changeActions.clear();
        this.holdAction = null;
        this.holdValueAction = null;
        this.title = "";
        this.backgroundStart = defaultBackground;
        this.backgroundEnd = defaultBackground;
        this.backgroundDirection = 1;
        this.textColor = defaultTextColor;
        this.iconFile = "";
        this.altIconFile = "";
        this.sliderControlIcon = "";
        this.transparentBackground = true;
        this.iconStretched = false;
        this.roundedBackground = true;
        this.textPosition = 2;
        this.textAlignment = 5;
        this.inBar = false;
        this.inChannel = 0;
        this.inState = "";
        this.columns = 1;
        this.rows = 1;
        this.textSize = -1;
        this.textOffset = 4;
        this.textHorizontalOffset = 4;
        this.textLineSpacing = 5;
        this.textShadow = true;
        this.guid = -1;
        this.guData = "";
        fontFamily = "Default";
        this.type = 1;
        this.textVerticalAlignment = 0;
        sliderIconPosition = 0;
        sliderValuePosition = 0;
        sliderDirection = 0;
        sliderValueColor = Colors.BLUE_SKY;
        sliderCurrentColor = Colors.BACKGROUND_DARK;
        sliderMarks = 25;
        sliderTextMarks = 0;
        sliderHasRoundedCorners = false;
        sliderHasShadow = false;
        sliderInvertedVA = true;
        sliderFullAreaTapSlide = false;
        sliderControlColor = Colors.LAVENDER;
        sliderControlType = 0;

        inlineActions.clear();
        this.iapBackgroundColor = null;

        // Marks the button as reset, which toJsonObject reports as kNFR.
        this.notFirstRun = true;
        tagList.clear();

        webUrl = "";
        webMarginTop = 0;
        webMarginLeft = 0;
        webMarginBottom = 0;
        webMarginRight = 0;
        webZoomFactor = 1;

    }

    /**
     * Deletes this button's image files that no other button uses. exceptName, with null treated
     * as empty, goes to PageManager.isImageInUse along with each name. A main, alternate or slider
     * control name is cleared only if its file existed and was deleted. A name that resolves
     * outside the icons folder gives null and is left alone. Icons of visual-change actions are
     * deleted too, but the actions keep their paths.
     */
    public void deleteAssetFiles(String exceptName) {
        if (exceptName == null) {
            exceptName = "";
        }
        // An empty main name is skipped, and a name still in use elsewhere keeps both its file and
        // its field.
        if (!iconFile.trim().isEmpty()) {
            if (!PageManager.getInstance().isImageInUse(iconFile, exceptName)) {
                File img = iconsFolderFile(iconFile);
                if (img != null && img.exists()) {
                    img.delete();
                    iconFile = "";
                }
            }
        }
        if (!altIconFile.trim().isEmpty()) {
            if (!PageManager.getInstance().isImageInUse(altIconFile, exceptName)) {
                File altImg = iconsFolderFile(altIconFile);
                if (altImg != null && altImg.exists()) {
                    altImg.delete();
                    altIconFile = "";
                }
            }
        }
        if (!sliderControlIcon.trim().isEmpty()) {
            if (!PageManager.getInstance().isImageInUse(sliderControlIcon, exceptName)) {
                File sldImg = iconsFolderFile(sliderControlIcon);
                if (sldImg != null && sldImg.exists()) {
                    sldImg.delete();
                    sliderControlIcon = "";
                }
            }
        }
        // Only visual-change actions with hasChange(2) set carry an icon to remove.
        for (Action2 a : pressActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                ChangeButtonVisualsAction b = (ChangeButtonVisualsAction) a;
                if (b.hasChange(2)) {
                    if (b.getIconPath() != null && !b.getIconPath().trim().isEmpty()) {
                        if (!PageManager.getInstance().isImageInUse(b.getIconPath(), exceptName)) {
                            File altImg = iconsFolderFile(b.getIconPath());
                            if (altImg != null && altImg.exists()) {
                                altImg.delete();
                            }
                        }
                    }
                }
            }
        }
        // Event actions are handled the same way as press actions.
        for (Action2 a : eventActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                ChangeButtonVisualsAction b = (ChangeButtonVisualsAction) a;
                if (b.hasChange(2)) {
                    if (b.getIconPath() != null && !b.getIconPath().trim().isEmpty()) {
                        if (!PageManager.getInstance().isImageInUse(b.getIconPath(), exceptName)) {
                            File altImg = iconsFolderFile(b.getIconPath());
                            if (altImg != null && altImg.exists()) {
                                altImg.delete();
                            }
                        }
                    }
                }
            }
        }
        // A hold value action of any other type has no image to delete, so b stays null for it.
        ChangeButtonVisualsAction b = holdValueAction instanceof ChangeButtonVisualsAction ? (ChangeButtonVisualsAction) holdValueAction : null;
        if (b != null) {
            if (b.hasChange(2)) {
                if (b.getIconPath() != null && !b.getIconPath().trim().isEmpty()) {
                    if (!PageManager.getInstance().isImageInUse(b.getIconPath(), exceptName)) {
                        File altImg = iconsFolderFile(b.getIconPath());
                        if (altImg != null && altImg.exists()) {
                            altImg.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a name inside the icons folder, or returns null. Both paths are normalised, so a
     * name such as ../x.png that leaves the folder is refused. An empty name that resolves to the
     * folder itself is refused too, and a malformed path throws InvalidPathException and also
     * gives null. Callers check for null before touching the file.
     */
    private static File iconsFolderFile(String name) {
        String folder = AppPaths.getIconsFolder() + File.separator;
        try {
            Path base = Paths.get(folder).toAbsolutePath().normalize();
            Path target = Paths.get(folder + name).toAbsolutePath().normalize();
            if (target.startsWith(base) && !target.equals(base)) {
                return new File(folder + name);
            }
        } catch (InvalidPathException ex) {
        }
        return null;
    }

    /**
     * Checks, ignoring case, the three image names and the icon and alternate names of
     * visual-change actions in the press, event and hold-value actions. Unlike deleteAssetFiles,
     * it does not require hasChange(2). name must not be null.
     */
    public boolean hasImageNamed(String name) {
        if (name.equalsIgnoreCase(iconFile)) {
            return true;
        }
        if (name.equalsIgnoreCase(altIconFile)) {
            return true;
        }
        if (name.equalsIgnoreCase(sliderControlIcon)) {
            return true;
        }

        for (Action2 a : pressActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                if (((ChangeButtonVisualsAction) a).getIconPath().equalsIgnoreCase(name)) {
                    return true;
                }
                if (((ChangeButtonVisualsAction) a).getIconAltName().equalsIgnoreCase(name)) {
                    return true;
                }

            }
        }
        for (Action2 a : eventActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                if (((ChangeButtonVisualsAction) a).getIconPath().equalsIgnoreCase(name)) {
                    return true;
                }
                if (((ChangeButtonVisualsAction) a).getIconAltName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        if (holdValueAction instanceof ChangeButtonVisualsAction) {
            if (((ChangeButtonVisualsAction) holdValueAction).getIconPath().equalsIgnoreCase(name)) {
                return true;
            }
            if (((ChangeButtonVisualsAction) holdValueAction).getIconAltName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a type 1 button can be empty. It needs no title or icon, both gradient colours equal to
     * the default slate, no press or event actions, no guid and a 1x1 span. Colours are compared
     * by getRGB, so alpha counts. Change and hold actions are not looked at.
     */
    public boolean isEmptyButton() {
        if (getType() == 1) {
            if ((title == null || title.isEmpty())
                    && (iconFile == null || iconFile.isEmpty())
                    && (backgroundStart.getRGB() == Colors.BACKGROUND_SLATE.getRGB())
                    && (backgroundEnd.getRGB() == Colors.BACKGROUND_SLATE.getRGB())
                    && (pressActions.size() < 1)
                    && (eventActions.size() < 1)
                    && (guid == -1)
                    && (columns == 1)
                    && (rows == 1)) {

                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Each field is stored in the Theme slot of the same name. applyStyle must read back the same
     * slots, or settings are swapped after a round trip.
     */
    public Theme getStyle() {
        Theme theme = new Theme();
        theme.setTextColor(textColor);
        theme.setTextPosition(textPosition);
        theme.setBackgroundStart(backgroundStart);
        theme.setBackgroundEnd(backgroundEnd);

        theme.setTransparentBackground(transparentBackground);

        theme.setRoundedBackground(roundedBackground);

        theme.setBackgroundDirection(backgroundDirection);
        theme.setIconStretched(iconStretched);
        theme.setColumns(columns);
        theme.setRows(rows);

        theme.setTextAlignment(textAlignment);
        theme.setTextSize(textSize);
        theme.setTextOffset(textOffset);
        theme.setSliderValueColor(sliderValueColor);
        theme.setTextHorizontalOffset(textHorizontalOffset);
        theme.setTextLineSpacing(textLineSpacing);
        theme.setTextShadow(textShadow);
        theme.setGuid(guid);
        theme.setGuData(guData);
        theme.setFontFamily(fontFamily);

        theme.setTextVerticalAlignment(textVerticalAlignment);

        theme.setSliderIconPosition(sliderIconPosition);
        theme.setSliderValuePosition(sliderValuePosition);
        theme.setSliderDirection(sliderDirection);

        theme.setSliderCurrentColor(sliderCurrentColor);
        theme.setSliderMarks(sliderMarks);
        theme.setSliderTextMarks(sliderTextMarks);

        theme.setSliderHasRoundedCorners(sliderHasRoundedCorners);
        theme.setSliderHasShadow(sliderHasShadow);
        theme.setSliderInvertedVA(sliderInvertedVA);

        theme.setSliderControlColor(sliderControlColor);
        theme.setSliderControlType(sliderControlType);

        return theme;
    }

    /**
     * Overwrites the fields with every slot of the Theme. The theme's colours must not be null,
     * because sendUpdates and buildJson call getRGB on them.
     */
    public void applyStyle(Theme theme) {

        this.textColor = theme.getTextColor();
        this.textPosition = theme.getTextPosition();
        this.backgroundStart = theme.getBackgroundStart();
        this.backgroundEnd = theme.getBackgroundEnd();
        this.transparentBackground = theme.isTransparentBackground();
        this.backgroundDirection = theme.getBackgroundDirection();
        this.roundedBackground = theme.isRoundedBackground();
        this.iconStretched = theme.isIconStretched();
        this.columns = theme.getColumns();
        this.rows = theme.getRows();

        this.textAlignment = theme.getTextAlignment();
        this.textSize = theme.getTextSize();
        this.textOffset = theme.getTextOffset();
        this.textHorizontalOffset = theme.getTextHorizontalOffset();
        this.textLineSpacing = theme.getTextLineSpacing();
        this.textShadow = theme.isTextShadow();
        this.guid = theme.getGuid();
        this.guData = theme.getGuData();
        this.fontFamily = theme.getFontFamily();

        this.sliderCurrentColor = theme.getSliderCurrentColor();
        this.sliderMarks = theme.getSliderMarks();

        this.sliderDirection = theme.getSliderDirection();
        this.sliderValueColor = theme.getSliderValueColor();
        this.sliderValuePosition = theme.getSliderValuePosition();
        this.textVerticalAlignment = theme.getTextVerticalAlignment();
        this.sliderIconPosition = theme.getSliderIconPosition();

        this.sliderTextMarks = theme.getSliderTextMarks();

        this.sliderHasRoundedCorners = theme.isSliderHasRoundedCorners();
        this.sliderHasShadow = theme.isSliderHasShadow();
        this.sliderInvertedVA = theme.isSliderInvertedVA();

        this.sliderControlColor = theme.getSliderControlColor();
        this.sliderControlType = theme.getSliderControlType();
    }

    /**
     * Replaces each image name with the one createThumbnail returns, pausing 10 ms after each
     * call.
     */
    public void createThumbnails() {
        iconFile = ImageUtils.createThumbnail(iconFile);
        ThreadUtils.sleep(10);
        altIconFile = ImageUtils.createThumbnail(altIconFile);
        ThreadUtils.sleep(10);
        sliderControlIcon = ImageUtils.createThumbnail(sliderControlIcon);
        ThreadUtils.sleep(10);

    }

    /**
     * Asks each visual-change action among the press and event actions to rebuild its icon,
     * pausing 10 ms after each one. The hold-value action is handled last, without a pause.
     */
    public void recreateIcons() {
        for (Action2 a : pressActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                ((ChangeButtonVisualsAction) a).recreateIconImage();
                ThreadUtils.sleep(10);
            }
        }
        for (Action2 a : eventActions) {
            if (a instanceof ChangeButtonVisualsAction) {
                ((ChangeButtonVisualsAction) a).recreateIconImage();
                ThreadUtils.sleep(10);

            }
        }
        if (holdValueAction != null) {
            if (holdValueAction instanceof ChangeButtonVisualsAction) {
                ((ChangeButtonVisualsAction) holdValueAction).recreateIconImage();
            }
        }
    }

    /**
     * Sends a connected client only what changed. cfg is the previous configuration; each group of
     * fields that differs from cfg becomes one JSON payload carrying col, row and the page title,
     * and a null cfg sends every group. Payloads go into a new StateUpdateThread aimed at the page
     * path, which is started once at the end even when no payload was added.
     */
    public void sendUpdates(int col, int row, ButtonConfig cfg, Page page, ClientConnection connection) {
        // Nothing is sent without a connection or when the client shows a different page; the
        // paths are compared ignoring case.
        if (connection == null) {
            return;
        }
        if (!connection.getCurrentPage().equalsIgnoreCase(page.getPath())) {
            // Page not open -> no need to send any updates...
            return;
        }

        StateUpdateThread thread = new StateUpdateThread(null);

        JSONObject update;

        // Type 2 sends grouped slider payloads. Every other type takes the else branch with one
        // payload per property, plus a web view payload for type 6.
        if (type == 2) {
            // For example, cfg at 1x1 and this button at 2x1 differ in columns, so an
            // updateButtonSpans payload with btnCols 2 and btnRows 1 is queued.
            if (cfg == null || cfg.getColumns() != getColumns() || cfg.getRows() != getRows()) {
                update = new JSONObject();
                update.put("type", "updateButtonSpans");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnCols", getColumns());
                update.put("btnRows", getRows());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            // The slider background payload also carries the corner flag.
            if (cfg == null
                    || cfg.isTransparentBackground() != isTransparentBackground()
                    || cfg.getBackgroundStart().getRGB() != getBackgroundStart().getRGB()
                    || cfg.getBackgroundEnd().getRGB() != getBackgroundEnd().getRGB()
                    || cfg.getBackgroundDirection() != getBackgroundDirection()
                    || cfg.isRoundedBackground() != isRoundedBackground()
                    ) {
                update = new JSONObject();
                update.put("type", "updateSliderBackground");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("sIsTrans", isTransparentBackground());
                update.put("sCS", getBackgroundStart().getRGB());
                update.put("sCE", getBackgroundEnd().getRGB());
                update.put("sCD", getBackgroundDirection());
                update.put("sHasC", isRoundedBackground());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getSliderDirection() != getSliderDirection()
                    || cfg.getSliderMarks() != getSliderMarks()
                    || cfg.getSliderTextMarks() != getSliderTextMarks()
                    || cfg.getSliderCurrentColor().getRGB() != getSliderCurrentColor().getRGB()
                    || cfg.getSliderValueColor().getRGB() != getSliderValueColor().getRGB()
                    || cfg.isSliderInvertedVA() != isSliderInvertedVA()
                    || cfg.isSliderFullAreaTapSlide() != isSliderFullAreaTapSlide()
                    || cfg.isSliderHasRoundedCorners() != isSliderHasRoundedCorners()
            ) {
                update = new JSONObject();
                update.put("type", "updateSliderBar");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("kSD", getSliderDirection());
                update.put("kSCM", getSliderMarks());
                update.put("kSCTM", getSliderTextMarks());
                update.put("kSCAC", getSliderCurrentColor().getRGB());
                update.put("kSVAC", getSliderValueColor().getRGB());
                update.put("kSCIIVA", isSliderInvertedVA());
                update.put("kSCIUFATS", isSliderFullAreaTapSlide());
                update.put("kSCHRC", isSliderHasRoundedCorners());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            // getAltIconFile returns sliderControlIcon, so this group compares and sends the
            // slider control icon as kSCI.
            if (cfg == null
                    || cfg.getSliderControlType() != getSliderControlType()
                    || cfg.getSliderControlColor().getRGB() != getSliderControlColor().getRGB()
                    || cfg.getAltIconFile() != getAltIconFile()
            ) {
                update = new JSONObject();
                update.put("type", "updateSliderControl");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("kSCTY", getSliderControlType());
                update.put("kSCC", getSliderControlColor().getRGB());
                update.put("kSCI", getAltIconFile());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            // getSliderTextPosition returns textVerticalAlignment, which is sent as kSTP together
            // with the usual text keys.
            if (cfg == null
                    || cfg.getSliderTextPosition() != getSliderTextPosition()
                    || !cfg.getTitle().equalsIgnoreCase(getTitle())
                    || !cfg.getFontFamily().equalsIgnoreCase(getFontFamily())
                    || cfg.getTextAlignment() != getTextAlignment()
                    || cfg.getTextSize() != getTextSize()
                    || cfg.getTextOffset() != getTextOffset()
                    || cfg.getTextHorizontalOffset() != getTextHorizontalOffset()
                    || cfg.getTextLineSpacing() != getTextLineSpacing()
                    || cfg.isTextShadow() != isTextShadow()
                    || cfg.getTextColor().getRGB() != getTextColor().getRGB()) {
                update = new JSONObject();
                update.put("type", "updateSliderText");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("pageTitle", page.getTitle());
                update.put("ITS", isTextShadow());
                update.put("TS", getTextSize());
                update.put("TC", getTextColor().getRGB());
                update.put("FF", getFontFamily());
                update.put("T", getTitle());
                update.put("kSTP", getSliderTextPosition());
                update.put("TA", getTextAlignment());
                update.put("TO", getTextOffset());
                update.put("THO", getTextHorizontalOffset());
                update.put("TELS", getTextLineSpacing());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getSliderIconPosition() != getSliderIconPosition()
                    || cfg.getIconFile() != getIconFile()
            ) {
                update = new JSONObject();
                update.put("type", "updateSliderIcon");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("pageTitle", page.getTitle());
                update.put("kSIP", getSliderIconPosition());

                // A blank icon name is sent as a single space.
                if (getIconFile() != null && !getIconFile().trim().isEmpty()) {
                    update.put("I", getIconFile());
                } else {
                    update.put("I", " ");
                }
                thread.addPayload(update);
            }

        } else {
            // Only type 6 sends web view settings. The margins and zoom go under wv-prefixed keys
            // rather than the stored kM and kWvZ names.
            if (type == 6 && (cfg == null
                    || cfg.getWebUrl() != getWebUrl()
                    || cfg.getWebZoomFactor() != getWebZoomFactor()
                    || cfg.getWebMarginTop() != getWebMarginTop()
                    || cfg.getWebMarginLeft() != getWebMarginLeft()
                    || cfg.getWebMarginRight() != getWebMarginRight()
                    || cfg.getWebMarginBottom() != getWebMarginBottom()
            )) {
                update = new JSONObject();
                update.put("type", "updateWebview");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("wvUrl", getWebUrl());
                update.put("wvZoomFactor", getWebZoomFactor());

                update.put("wvMarginTop", getWebMarginTop());
                update.put("wvMarginLeft", getWebMarginLeft());
                update.put("wvMarginRight", getWebMarginRight());
                update.put("wvMarginBottom", getWebMarginBottom());

                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }
            if (cfg == null
                    || !cfg.getTitle().equalsIgnoreCase(getTitle())) {
                update = new JSONObject();
                update.put("type", "updateButtonTitle");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTitle", getTitle());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || !cfg.getFontFamily().equalsIgnoreCase(getFontFamily())) {
                update = new JSONObject();
                update.put("type", "updateButtonFont");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnFont", getFontFamily());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            // This payload also carries the transparency flag, but a change in transparency alone
            // triggers only updateButtonTransparency.
            if (cfg == null
                    || cfg.getBackgroundStart().getRGB() != getBackgroundStart().getRGB()
                    || cfg.getBackgroundEnd().getRGB() != getBackgroundEnd().getRGB()
                    || cfg.getBackgroundDirection() != getBackgroundDirection()
            ) {
                update = new JSONObject();
                update.put("type", "updateButtonBackground");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnBgStart", getBackgroundStart().getRGB());
                update.put("btnBgEnd", getBackgroundEnd().getRGB());
                update.put("btnTransparency", isTransparentBackground());
                update.put("btnBgDir", getBackgroundDirection());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            // A null alternate name counts as empty on both sides, so the comparison cannot throw
            // on it.
            String cfgAltIconFile = cfg != null && cfg.getAltIconFileName() != null ? cfg.getAltIconFileName() : "";
            String altIconFile = getAltIconFileName() != null ? getAltIconFileName() : "";
            if (cfg == null
                    || !cfg.getIconFile().equalsIgnoreCase(getIconFile())
                    || !cfgAltIconFile.equalsIgnoreCase(altIconFile)) {
                update = new JSONObject();
                update.put("type", "updateButtonIcon");
                update.put("btnX", col);
                update.put("btnY", row);

                if (getIconFile() != null && !getIconFile().trim().isEmpty()) {
                    update.put("btnIcon", getIconFile());
                } else {
                    update.put("btnIcon", " ");
                }
                // btnIconAlt is the stored alternate name, else the name of an existing "ia_"
                // rendering, else an empty string.
                update.put("btnIconAlt", this.getIconImageName());

                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getTextPosition() != getTextPosition()) {
                update = new JSONObject();
                update.put("type", "updateButtonTextPosition");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextPosition", getTextPosition());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.isTransparentBackground() != isTransparentBackground()) {
                update = new JSONObject();
                update.put("type", "updateButtonTransparency");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTransparency", isTransparentBackground());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.isIconStretched() != isIconStretched()) {
                update = new JSONObject();
                update.put("type", "updateButtonBgStretched");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnBgStretched", isIconStretched());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.isRoundedBackground() != isRoundedBackground()) {
                update = new JSONObject();
                update.put("type", "updateButtonCorners");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnHasRoundedCorners", isRoundedBackground());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getTextColor().getRGB() != getTextColor().getRGB()) {
                update = new JSONObject();
                update.put("type", "updateTextColor");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextColor", getTextColor().getRGB());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getColumns() != getColumns()
                    || cfg.getRows() != getRows()) {
                update = new JSONObject();
                update.put("type", "updateButtonSpans");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnCols", getColumns());
                update.put("btnRows", getRows());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }
            if (cfg == null
                    || cfg.getTextAlignment() != getTextAlignment()) {
                update = new JSONObject();
                update.put("type", "updateButtonTextAlignment");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextAlignment", getTextAlignment());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getTextSize() != getTextSize()) {
                update = new JSONObject();
                update.put("type", "updateButtonTextSize");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextSize", getTextSize());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getTextOffset() != getTextOffset()) {
                update = new JSONObject();
                update.put("type", "updateButtonTextOffset");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextOffset", getTextOffset());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getTextHorizontalOffset() != getTextHorizontalOffset()) {
                update = new JSONObject();
                update.put("type", "updateButtonHorizontalTextOffset");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("btnTextHorizontalOffset", getTextHorizontalOffset());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.isTextShadow() != isTextShadow()) {
                update = new JSONObject();
                update.put("type", "updateTextShadow");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("useTextShadow", isTextShadow());
                update.put("pageTitle", page.getTitle());
                thread.addPayload(update);
            }

            if (cfg == null
                    || cfg.getGuid() != getGuid()
                    || !cfg.getGuData().equalsIgnoreCase(getGuData())) {
                update = new JSONObject();
                update.put("type", "updateGU");
                update.put("btnX", col);
                update.put("btnY", row);
                update.put("pageTitle", page.getTitle());
                update.put("guid", getGuid());
                update.put("gudata", getGuData());
                thread.addPayload(update);
            }
        }

        thread.setTargetId(page.getPath());
        thread.start();
    }

    /**
     * Returns altIconFile when it is set. Otherwise it returns "ia_" plus the icon name when that
     * file exists in the icons folder, else an empty string. Only the file name is returned, never
     * the folder.
     */
    private String getIconImageName() {
        if (altIconFile != null && !altIconFile.isBlank()) {
            return altIconFile;
        } else {

            File l = new File(AppPaths.getIconsFolder() + File.separator + "ia_" + iconFile);
            if (l.exists()) {
                return l.getAbsoluteFile().getName();
            }
        }
        return "";
    }

    /**
     * Full serialisation, read back by fromJson with the same short keys. addBase64 embeds the
     * main icon's file data under I_b64 when the name resolves inside the icons folder.
     * includeFullPath writes visual-change actions with buildJson(true) and adds the EXP image
     * list.
     */
    public JSONObject buildJson(boolean addBase64, boolean includeFullPath) {
        JSONObject b = new JSONObject();
        b.put("id", id);
        b.put("kCT", type);
        b.put("T", title);
        b.put("I", iconFile);
        // ImageUtils.findIconFile supplies the file to encode. A null or blank result leaves I_b64
        // out, and fromJson then keeps only the name.
        if (addBase64 && iconFile != null && !iconFile.isBlank() && iconsFolderFile(iconFile) != null) {
            String fileName = ImageUtils.findIconFile(iconFile);
            if (fileName != null && !fileName.isBlank()) {
                b.put("I_b64", FileUtil.encodeBase64(new File(fileName)));
            }
        }
        b.put("Ialt", altIconFile);
        b.put("BG", backgroundStart.getRGB());
        b.put("TC", textColor.getRGB());

        JSONArray tmpActions = new JSONArray();
        // A plugin visuals action sets needsAttention during serialisation, so calling buildJson
        // can change what toJsonObject reports later.
        for (Action2 ac : pressActions) {
            if (ac instanceof PluginVisualsChangeAction) {
                this.needsAttention = true;
            }
            if (includeFullPath && ac instanceof ChangeButtonVisualsAction) {
                tmpActions.put(((ChangeButtonVisualsAction) ac).buildJson(true));
            } else {
                tmpActions.put(ac.toJson());
            }
        }
        b.put("A", tmpActions);

        tmpActions = new JSONArray();
        for (Action2 ac : eventActions) {
            if (ac instanceof PluginVisualsChangeAction) {
                this.needsAttention = true;
            }
            if (includeFullPath && ac instanceof ChangeButtonVisualsAction) {
                tmpActions.put(((ChangeButtonVisualsAction) ac).buildJson(true));
            } else {
                tmpActions.put(ac.toJson());
            }
        }
        b.put("E", tmpActions);

        tmpActions = new JSONArray();
        for (Action2 ac : changeActions) {
            tmpActions.put(ac.toJson());
        }
        b.put("C", tmpActions);

        if (this.holdAction != null) {
            b.put("HA", this.holdAction.toJson());
        }
        if (this.holdValueAction != null) {
            b.put("HCV", this.holdValueAction.toJson());
        }

        b.put("BiT", this.transparentBackground);
        b.put("IiS", this.iconStretched);

        b.put("TP", this.textPosition);
        b.put("TA", this.textAlignment);
        b.put("TS", this.textSize);
        b.put("TO", this.textOffset);
        b.put("THO", this.textHorizontalOffset);
        b.put("TELS", this.textLineSpacing);

        b.put("BiR", this.roundedBackground);

        b.put("BE", backgroundEnd.getRGB());
        b.put("BD", this.backgroundDirection);
        b.put("ITS", this.textShadow);

        b.put("GUid", this.guid);
        b.put("GUdata", this.guData);

        b.put("inB", inBar);
        b.put("inS", inState);
        b.put("inC", inChannel);

        b.put("COLS", this.columns);
        b.put("ROWS", this.rows);

        b.put("FF", this.fontFamily);

        // EXP gathers the images of the press, event and hold-value actions, and fromJson saves
        // them under new names and rewrites the references. addActionExport skips a null
        // hold-value action.
        if (includeFullPath) {
            JSONArray expImages = new JSONArray();
            for (Action2 a : pressActions) {
                addActionExport(a, expImages);
            }
            for (Action2 a : eventActions) {
                addActionExport(a, expImages);
            }
            addActionExport(this.holdValueAction, expImages);
            b.put("EXP", expImages);
        }

        b.put("kSD", sliderDirection);
        b.put("kSCM", this.sliderMarks);
        b.put("kSCTM", this.sliderTextMarks);
        b.put("kSTP", this.textVerticalAlignment);
        b.put("kSIP", sliderIconPosition);
        b.put("kSVP", sliderValuePosition);
        b.put("kSVAC", sliderValueColor.getRGB());
        b.put("kSCAC", sliderCurrentColor.getRGB());
        b.put("kSCC", sliderControlColor.getRGB());
        b.put("kSCHRC", this.sliderHasRoundedCorners);
        b.put("kSCHS", this.sliderHasShadow);
        b.put("kSCIIVA", this.sliderInvertedVA);
        b.put("kSCIUFATS", this.sliderFullAreaTapSlide);
        b.put("kSCTY", this.sliderControlType);
        b.put("kSCI", this.sliderControlIcon);

        // A null background is written as a fixed colour parsed from hex, so the key is always
        // present.
        if (iapBackgroundColor == null) {
            b.put("kIAPBKC", Colors.parseHex("#1e1e1e").getRGB());
        } else {
            b.put("kIAPBKC", iapBackgroundColor.getRGB());
        }

        JSONArray locActions = new JSONArray();
        for (ImageAdjustment action : inlineActions) {
            locActions.put(action.toJson());
        }
        b.put("kIAs", locActions);

        b.put("kWvU", this.webUrl);
        b.put("kMT", this.webMarginTop);
        b.put("kMR", this.webMarginRight);
        b.put("kMB", this.webMarginBottom);
        b.put("kML", this.webMarginLeft);
        b.put("kWvZ", this.webZoomFactor);


        return b;
    }

    /**
     * Adds one EXP entry. A visual-change action with hasChange(2) always yields an entry, with
     * empty base64 when its icon is missing or outside the icons folder; fromJson skips such blank
     * entries. A clipboard action adds an entry only when its path, used as given rather than
     * resolved in the icons folder, names an existing file.
     */
    private void addActionExport(Action2 action, JSONArray expImages) {
        if (action == null) {
            return;
        }
        if (action instanceof ChangeButtonVisualsAction) {
            ChangeButtonVisualsAction b = (ChangeButtonVisualsAction) action;
            if (b.hasChange(2)) {
                JSONObject expImage = new JSONObject();
                expImage.put("imageName", b.getIconPath());
                File l = iconsFolderFile(b.getIconPath());
                String imgBase64 = "";
                if (l != null && l.exists()) {
                    imgBase64 = FileUtil.encodeBase64(l);
                }
                expImage.put("base64", imgBase64);
                expImages.put(expImage);
            }
        } else if (action instanceof CopyImageToClipboardAction) {
            CopyImageToClipboardAction ctb = (CopyImageToClipboardAction) action;
            if (ctb.getFilePath() != null && !ctb.getFilePath().isEmpty()) {
                File l = new File(ctb.getFilePath());
                if (l.exists()) {
                    JSONObject expImage = new JSONObject();
                    expImage.put("imageName", "" + ctb.getFilePath());
                    String imgBase64 = "";
                    imgBase64 = FileUtil.encodeBase64(l);
                    expImage.put("base64", imgBase64);
                    expImages.put(expImage);
                }
            }
        }
    }

    /**
     * Builds a smaller description. Appearance keys share their names with buildJson, but there
     * are no action lists, base64 data or EXP. It adds kNFR and NAL, slider keys and connector
     * data only for type 2, and web view keys only for type 6.
     */
    public JSONObject toJsonObject() {
        JSONObject b = new JSONObject();
        b.put("kNFR", this.notFirstRun);
        b.put("id", id);
        b.put("kCT", type);
        b.put("T", title);
        b.put("I", iconFile);
        b.put("Ialt", altIconFile);
        b.put("BG", backgroundStart.getRGB());
        b.put("TC", textColor.getRGB());

        b.put("BiT", this.transparentBackground);
        b.put("IiS", this.iconStretched);

        b.put("TP", this.textPosition);
        b.put("TA", this.textAlignment);
        b.put("TS", this.textSize);
        b.put("TO", this.textOffset);
        b.put("THO", this.textHorizontalOffset);
        b.put("TELS", this.textLineSpacing);

        b.put("BiR", this.roundedBackground);

        b.put("BE", backgroundEnd.getRGB());
        b.put("BD", this.backgroundDirection);
        b.put("ITS", this.textShadow);

        b.put("inB", inBar);
        b.put("inS", inState);
        b.put("inC", inChannel);

        b.put("COLS", this.columns);
        b.put("ROWS", this.rows);

        b.put("GUid", this.guid);
        b.put("GUdata", this.guData);
        b.put("FF", this.fontFamily);

        b.put("NAL", this.needsAttention);

        if (this.type == 2) {
            b.put("kSD", sliderDirection);
            b.put("kSCM", this.sliderMarks);
            b.put("kSCTM", this.sliderTextMarks);
            b.put("kSTP", this.textVerticalAlignment);
            b.put("kSIP", sliderIconPosition);
            b.put("kSVP", sliderValuePosition);
            b.put("kSVAC", sliderValueColor.getRGB());
            b.put("kSCAC", sliderCurrentColor.getRGB());
            b.put("kSCC", sliderControlColor.getRGB());
            b.put("kSCHRC", this.sliderHasRoundedCorners);
            b.put("kSCHS", this.sliderHasShadow);
            b.put("kSCIIVA", this.sliderInvertedVA);
            b.put("kSCIUFATS", this.sliderFullAreaTapSlide);
            b.put("kSCTY", this.sliderControlType);
            b.put("kSCI", this.sliderControlIcon);

            JSONArray tmpArray = new JSONArray();
            JSONArray v2Array = new JSONArray();

            JSONObject v2Data;
            // Each change action with a non-empty hint adds the hint to connectorIds and a
            // matching object to connectorIdsV2. Actions with a null or empty hint are skipped,
            // and an empty array is left out of the result.
            for (Action2 a : changeActions) {
                String connectorId = a.getHint();
                if (connectorId != null && !connectorId.isEmpty()) {
                    tmpArray.put(connectorId);
                }

                if (connectorId != null && !connectorId.isEmpty()) {
                    v2Data = new JSONObject();
                    v2Data.put("connectorId", connectorId);
                    // For a plugin action, values typed lowerbound or upperbound, ignoring case,
                    // replace the range ends. For example, a range of 0 to 100 with an upperbound
                    // value of "50" gives rangeEnd 50. A value that is not a numeric String is
                    // ignored, and the action's own range stays.
                    if (a instanceof PluginAction) {
                        Double tmpStart = a.getRangeStart();
                        Double tmpEnd = a.getRangeEnd();
                        for (ValueEntry v : ((PluginAction) a).getValues()) {
                            if (v.getType().equalsIgnoreCase("lowerbound")) {
                                try {
                                    tmpStart = Double.parseDouble((String) v.getValue());
                                } catch (Exception ex) {
                                }
                            }
                            if (v.getType().equalsIgnoreCase("upperbound")) {
                                try {
                                    tmpEnd = Double.parseDouble((String) v.getValue());
                                } catch (Exception ex) {
                                }
                            }
                        }
                        v2Data.put("rangeStart", tmpStart);
                        v2Data.put("rangeEnd", tmpEnd);
                        v2Data.put("rangeScale", a.getRangeScale());
                    } else {
                        v2Data.put("rangeStart", a.getRangeStart());
                        v2Data.put("rangeEnd", a.getRangeEnd());
                        v2Data.put("rangeScale", a.getRangeScale());
                    }

                    // When isOmsEnabled is true, the object also gets the action's category and
                    // its default JSON.
                    if (a.isOmsEnabled()) {
                        v2Data.put("mobileSideType", a.getCategory());
                        v2Data.put("mobileSideData", a.createDefaultJson());
                    }
                    v2Array.put(v2Data);
                }
            }
            if (tmpArray.length() > 0) {
                b.put("connectorIds", tmpArray);
            }
            if (v2Array.length() > 0) {
                b.put("connectorIdsV2", v2Array);
            }
        }
        
        if (this.type == 6) {
            b.put("kWvU", this.webUrl);
            b.put("kMT", this.webMarginTop);
            b.put("kMR", this.webMarginRight);
            b.put("kMB", this.webMarginBottom);
            b.put("kML", this.webMarginLeft);
            b.put("kWvZ", this.webZoomFactor);
        }
        

        return b;
    }

    public void setTextAlignment(int textAlignment) {
        this.textAlignment = textAlignment;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isTextShadow() {
        return textShadow;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    /**
     * Gives the button a fresh random id in the same way the constructor does.
     */
    public void resetId() {
        id = AppPaths.randomId();
    }

    /**
     * Uses looser rules than isEmptyButton. Any title, any icon, a guid other than -1 or an opaque
     * background makes the button non-blank, whatever its type, actions or colours.
     */
    public boolean isBlank() {
        if ((this.title != null && !this.title.isEmpty())
                || (iconFile != null && !iconFile.isEmpty())
                || guid != -1
                || !this.transparentBackground) {
            return false;
        }
        return true;
    }

    public void toggleSelected() {
        this.selected = !selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSliderIconPosition(int sliderIconPosition) {
        this.sliderIconPosition = sliderIconPosition;
    }

    public int getSliderIconPosition() {
        return sliderIconPosition;
    }
    
    
    /**
     * Maps the stored int to a localized ChoiceItem. A value outside 0 to 3 shows as hidden with
     * value 0, and the field itself is not changed. The other label methods follow the same
     * pattern with their own fallbacks.
     */
    public ChoiceItem sliderIconPositionLabel() {
        switch (this.sliderIconPosition) {
            case 0:
                return new ChoiceItem(0, Messages.getMessage("General_hidden"));

            case 1:
                return new ChoiceItem(1, Messages.getMessage("General.begin"));

            case 2:
                return new ChoiceItem(2, Messages.getMessage("General.end"));

            case 3:
                return new ChoiceItem(3, Messages.getMessage("TextAlignment.center"));
        }
        return new ChoiceItem(0, Messages.getMessage("General_hidden"));
    }


    /**
     * Returns textVerticalAlignment; sendUpdates compares this value and sends it as kSTP.
     */
    public int getSliderTextPosition() {
        return textVerticalAlignment;
    }

    public void setTextVerticalAlignment(int i) {
        this.textVerticalAlignment = i;
    }

    public ChoiceItem textVerticalAlignmentLabel() {
        switch (this.textVerticalAlignment) {
            case 0:
                return new ChoiceItem(0, Messages.getMessage("General_hidden"));
            case 1:
                return new ChoiceItem(1, Messages.getMessage("TextAlignment.top"));
            case 2:
                return new ChoiceItem(2, Messages.getMessage("TextAlignment.bottom"));
            case 3:
                return new ChoiceItem(3, Messages.getMessage("TextAlignment.center"));
        }
        return new ChoiceItem(0, Messages.getMessage("General_hidden"));
    }

    public void setSliderValuePosition(int i) {
        this.sliderValuePosition = i;
    }

    public int getSliderDirection() {
        return sliderDirection;
    }

    public void setSliderDirection(int sliderDirection) {
        this.sliderDirection = sliderDirection;
    }

    public ChoiceItem sliderDirectionLabel() {
        switch (this.sliderDirection) {
            case 0:
                return new ChoiceItem(0, Messages.getMessage("General.vertical"));
            case 1:
                return new ChoiceItem(1, Messages.getMessage("General.horizontal"));
        }
        return new ChoiceItem(0, Messages.getMessage("General.vertical"));
    }

    public void setSliderValueColor(Color c) {
        this.sliderValueColor = c;
    }

    public Color getSliderValueColor() {
        return sliderValueColor;
    }

    public void setSliderCurrentColor(Color c) {
        this.sliderCurrentColor = c;
    }

    public Color getSliderCurrentColor() {
        return sliderCurrentColor;
    }

    public void setSliderMarks(int sliderMarks) {
        this.sliderMarks = sliderMarks;
    }

    public int getSliderMarks() {
        return sliderMarks;
    }

    public void setSliderTextMarks(int sliderTextMarks) {
        this.sliderTextMarks = sliderTextMarks;
    }

    public int getSliderTextMarks() {
        return sliderTextMarks;
    }

    public void setSliderHasRoundedCorners(boolean sliderHasRoundedCorners) {
        this.sliderHasRoundedCorners = sliderHasRoundedCorners;
    }

    public boolean isSliderHasRoundedCorners() {
        return sliderHasRoundedCorners;
    }

    /**
     * Direction codes start at 1, so 0 or any other unknown value reads as vertical (1).
     */
    public ChoiceItem backgroundDirectionLabel() {
        switch (this.backgroundDirection) {
            case 1:
                return new ChoiceItem(1, Messages.getMessage("General.vertical"));
            case 2:
                return new ChoiceItem(2, Messages.getMessage("General.horizontal"));
            case 3:
                return new ChoiceItem(3, Messages.getMessage("General.diagonal"));
        }
        return new ChoiceItem(1, Messages.getMessage("General.vertical"));
    }

    public void setSliderHasShadow(boolean sliderHasShadow) {
        this.sliderHasShadow = sliderHasShadow;
    }

    public boolean isSliderHasShadow() {
        return sliderHasShadow;
    }

    public void setSliderInvertedVA(boolean sliderInvertedVA) {
        this.sliderInvertedVA = sliderInvertedVA;
    }

    public boolean isSliderInvertedVA() {
        return sliderInvertedVA;
    }

    public void setSliderFullAreaTapSlide(boolean sliderFullAreaTapSlide) {
        this.sliderFullAreaTapSlide = sliderFullAreaTapSlide;
    }

    public boolean isSliderFullAreaTapSlide() {
        return sliderFullAreaTapSlide;
    }

    public void setSliderControlColor(Color sliderControlColor) {
        this.sliderControlColor = sliderControlColor;
    }

    public Color getSliderControlColor() {
        return sliderControlColor;
    }

    public void setSliderControlType(int sliderControlType) {
        this.sliderControlType = sliderControlType;
    }

    public int getSliderControlType() {
        return sliderControlType;
    }

    public ChoiceItem sliderControlTypeLabel() {
        switch (this.sliderControlType) {
            case 0:
                return new ChoiceItem(0, Messages.getMessage("General.none"));
            case 1:
                return new ChoiceItem(1, Messages.getMessage("General.circle"));
            case 2:
                return new ChoiceItem(2, Messages.getMessage("General.rectangle"));
            case 3:
                return new ChoiceItem(3, Messages.getMessage("General.image"));
        }
        return new ChoiceItem(0, Messages.getMessage("General.none"));
    }

    /**
     * Alignment codes are 4, 5 and 6, and anything else reads as centre (5).
     */
    public ChoiceItem textAlignmentLabel() {
        switch (this.textAlignment) {
            case 4:
                return new ChoiceItem(4, Messages.getMessage("TextAlignment.left"));
            case 5:
                return new ChoiceItem(5, Messages.getMessage("TextAlignment.center"));
            case 6:
                return new ChoiceItem(6, Messages.getMessage("TextAlignment.right"));
        }
        return new ChoiceItem(5, Messages.getMessage("TextAlignment.center"));
    }

    public int getTextOffset() {
        return textOffset;
    }

    public void setTextOffset(int x) {
        this.textOffset = x;
    }

    public int getTextHorizontalOffset() {
        return textHorizontalOffset;
    }

    public void setTextHorizontalOffset(int y) {
        this.textHorizontalOffset = y;
    }

    public void setTextLineSpacing(int z) {
        this.textLineSpacing = z;
    }

    /**
     * Widens the int to a double; the != comparisons in sendUpdates still compare exact whole
     * numbers.
     */
    public double getTextLineSpacing() {
        return textLineSpacing;
    }

    /**
     * True as soon as any event action is an instance of one of the four listed types; press and
     * change actions are not checked.
     */
    public boolean hasPictureAction() {
        for (Action2 a : this.eventActions) {
            if (a instanceof AutoUpdateEvent || a instanceof ObsSourceOutputToIcon || a instanceof KeepIconAsFileAction || a instanceof OnFileChangesEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares each change action's hint with aHint, ignoring case.
     */
    public boolean hasChangeActionHint(String aHint) {
        for (Action2 a : changeActions) {
            if (a.getHint().equalsIgnoreCase(aHint)) {
                return true;
            }
        }
        return false;
    }

    public void setNotFirstRun(boolean b) {
        this.notFirstRun = b;
    }

    /**
     * Disposes the press and event actions but keeps them in their lists. Change and hold actions
     * are not touched.
     */
    public void refreshActions() {
        for (Action2 action : pressActions) {
            action.dispose();
        }
        for (Action2 action : eventActions) {
            action.dispose();
        }
    }

    public boolean usesState(StateDef state) {
        if (ThreadUtils.containsState(pressActions, state)) {
            return true;
        }
        if (ThreadUtils.containsState(eventActions, state)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the FX colour after converting it with Colors.fromFxColor, and replaces the contents
     * of the adjustment list with the given entries.
     */
    public void applyImageAdjustments(javafx.scene.paint.Color defaultBackground, ArrayList<ImageAdjustment> inlineActions) {
        this.iapBackgroundColor = Colors.fromFxColor(defaultBackground);
        this.inlineActions.clear();
        this.inlineActions.addAll(inlineActions);
    }

    public ArrayList<ImageAdjustment> getInlineActions() {
        return inlineActions;
    }

    public void addInlineAction(ImageAdjustment action) {
        this.inlineActions.add(action);
    }

    /**
     * Empties the adjustment list and deletes the rendered files: the "ia_" copy of the main icon
     * and the alternate image. The names stay set, and the main icon file is kept.
     */
    public void deleteImageFiles() {
        inlineActions.clear();

        File ia = iconsFolderFile("ia_" + this.iconFile);
        if (ia != null && ia.exists()) {
            ia.delete();
        }
        File ai = iconsFolderFile(this.altIconFile);
        if (ai != null && ai.exists()) {
            ai.delete();
        }
    }

    /**
     * Returns the rendered image: altIconFile when it is set, else "ia_" plus the icon name. Gives
     * null when the name resolves outside the icons folder.
     */
    public File getIconFileObject() {
        return resolveImageFile();
    }

    /**
     * Applies inlineActions to the original icon and saves the result as a PNG to
     * getIconFileObject. The source icon is left as it is, and the result lands in the "ia_" or
     * alternate file. The adjustments run on the calling thread, but the snapshot and write run
     * later on the JavaFX thread, so the method returns before the file is written.
     */
    public void saveImageEdits(Action callbackAction) {
        // Loading from a URL without background loading finishes in this call, so a failed load
        // shows up here as zero size.
        Image inputImage = new Image(new File(this.getIconPath()).toURI().toString());
        int w = (int) inputImage.getWidth();
        int h = (int) inputImage.getHeight();
        // An icon that cannot be loaded has no size; nothing is edited and the callback is not run.
        if (w < 1 || h < 1) {
            return;
        }
        WritableImage outputImage = new WritableImage(w, h);

        // Each adjustment receives both the working copy and the unchanged input image.
        WritableImage workingImage = ImageUtils.toWritableImage(inputImage);

        for (ImageAdjustment action : inlineActions) {
            action.apply(workingImage, inputImage);
        }
        // Node.snapshot must run on the JavaFX application thread, hence runLater. The transparent
        // fill keeps the icon's transparent areas transparent in the PNG.
        Platform.runLater(()->{
        ImageView imv = new ImageView();
            imv.setImage(workingImage);
            SnapshotParameters p = new SnapshotParameters();
            p.setFill(javafx.scene.paint.Color.web("transparent"));
            WritableImage finalImage = imv.snapshot(p, null);
            try {
                BufferedImage rendered = SwingFXUtils.fromFXImage(finalImage, null);
                ImageIO.write(rendered, "png", this.getIconFileObject());
            } catch (IOException ex) {
                Logger.getInstance().logError("Icon Editor", "Could not save the edits on the image. Please restart Keypanel Studio fully and try again.");
            }
            // The callback runs after the write attempt, whether or not the write succeeded.
            if (callbackAction != null) {
                callbackAction.execute();
            }
        });
        
    }

    /**
     * Sends the "ia_" rendering of the main icon to one client for position x, y. Nothing is sent
     * when that file is absent.
     */
    public void sendImage(int x, int y, String client) {
        String fileName = "ia_" + this.iconFile;
        File outputFile = iconsFolderFile(fileName);
        if (outputFile != null && outputFile.exists()) {
            ConnectionManager.getInstance().sendFile(FileTransferType.BUTTON_IMAGE, fileName, outputFile, x, y, client);
        }
    }

    /**
     * Takes defaults from app.settings.Theme, which is not the Theme used by getStyle. The colours
     * are built without alpha and come out opaque.
     */
    public void loadFromTheme(app.settings.Theme theme) {
        this.setBackgroundStart(new Color(theme.getDefaultButton().getBackgroundColor1()));
        this.setBackgroundEnd(new Color(theme.getDefaultButton().getBackgroundColor2()));
        // The theme says whether the background is visible, and the field stores the opposite.
        this.setTransparentBackground(!theme.getDefaultButton().isBackgroundVisible());
        this.setRoundedBackground(theme.getDefaultButton().isBackgroundRoundedCorners());
        this.setTextAlignment(theme.getDefaultButton().getTextAlignment());
        this.setTextPosition(theme.getDefaultButton().getTextPosition());
        this.setFontFamily(theme.getDefaultButton().getTextFontFamily());
        // The offsets are truncated, so 4.9 becomes 4.
        this.setTextOffset((int)theme.getDefaultButton().getTextVerticalOffset());
        this.setTextHorizontalOffset((int)theme.getDefaultButton().getTextHorizontalOffset());
        this.setTextColor(new Color(theme.getDefaultButton().getTextColor()));
        this.setTextSize(theme.getDefaultButton().getTextSize());
    }

    /**
     * Walks the event actions in order and runs each event action. When one returns 1, the
     * non-event actions after it are collected until the next event action or the end of the list,
     * and that batch starts as one ActionFlowRunner. For example, with [E1, A1, A2, E2, A3], E1
     * returning 1 and E2 not: A1 and A2 start as one flow when E2 is reached, and A3 never runs.
     * Press actions are not run here.
     */
    public void runActions(Config config, Page page, int col, int row, StringMap variables, ClientConnection connection) {
        boolean lastActionWasEvent = false;
        ArrayList<Action2> datastream = new ArrayList<>();
        boolean hasDataStream = false;
        // Actions that follow a triggered event are collected and run together as one flow
        for (int i = 0; i < this.getEventActions().size(); i++) {
            Action2 a = this.getEventActions().get(i);
            // Reaching any event action closes the pending batch before that event runs, so one
            // flow never spans two events.
            if (a.isEvent()) {
                lastActionWasEvent = false;
                if (hasDataStream) {
                    Logger.getInstance().logInfo("Action Flow", "Button Event Executed at (" + col + "," + row + ") on Page: " + page.getTitle());
                    new ActionFlowRunner(datastream, page.getId(), new Coordinate(col, row), this.isInBar(), page.getTitle(), variables, connection, page.getPath()).start();
                    hasDataStream = false;
                    datastream = new ArrayList<>();
                }
                if (a.runAction(config, page, col, row, variables, connection) == 1) {
                    lastActionWasEvent = true;
                    Logger.getInstance().logInfo("Action Flow", "Button Event Triggered at (" + col + "," + row + ") on Page: " + page.getTitle() + " on event: " + a.getTitle());
                }
            }
            // Non-event actions are collected only while the most recent event action triggered.
            if (lastActionWasEvent == true && a.isEvent() == false) {
                hasDataStream = true;
                datastream.add(a);
            }

        }
        // Starts the batch still open at the end of the list.
        if (hasDataStream) {
            Logger.getInstance().logInfo("Action Flow", "Button Event Executed at (" + col + "," + row + ") on Page: " + page.getTitle());
            new ActionFlowRunner(datastream, page.getId(), new Coordinate(col, row), this.isInBar(), page.getTitle(), variables, connection, page.getPath()).start();
            hasDataStream = false;
            datastream = new ArrayList<>();
        }
    }

    /**
     * Collects existing files: the main icon, then the rendered copy (the alternate name or the
     * "ia_" file), then the icon files FileCollector finds in the press and event actions. Names
     * that resolve outside the icons folder, and directories, are skipped.
     */
    public ArrayList<File> getAssetFiles() {
        ArrayList<File> assetFiles = new ArrayList<>();

        File l = resolveImageFileById();
        if (l != null && !l.isDirectory()) {
            if (l.exists()) {
                assetFiles.add(l);
            }
        }
        l = resolveImageFile();
        if (l != null && !l.isDirectory()) {
            if (l.exists()) {
                assetFiles.add(l);
            }
        }
        FileCollector.collectIconFiles(assetFiles, this.getPressActions());
        FileCollector.collectIconFiles(assetFiles, this.getEventActions());

        return assetFiles;
    }

    private File resolveImageFile() {
        if (this.altIconFile != null && !this.altIconFile.isBlank()) {
            return iconsFolderFile(this.altIconFile);
        } else {
            return iconsFolderFile("ia_" + this.iconFile);
        }
    }

    private File resolveImageFileById() {
        return iconsFolderFile(this.iconFile);
    }

    /**
     * Stores the name without checking the icons folder, unlike setAltIconFile.
     */
    public void setAltIconFileName(String l) {
        altIconFile = l;
    }

    public String getAltIconFileName() {
        return altIconFile;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public double getWebMarginTop() {
        return webMarginTop;
    }

    public void setWebMarginTop(double webMarginTop) {
        this.webMarginTop = webMarginTop;
    }

    public double getWebMarginRight() {
        return webMarginRight;
    }

    public void setWebMarginRight(double webMarginRight) {
        this.webMarginRight = webMarginRight;
    }

    public double getWebMarginBottom() {
        return webMarginBottom;
    }

    public void setWebMarginBottom(double webMarginBottom) {
        this.webMarginBottom = webMarginBottom;
    }

    public double getWebMarginLeft() {
        return webMarginLeft;
    }

    public void setWebMarginLeft(double webMarginLeft) {
        this.webMarginLeft = webMarginLeft;
    }

    public void setWebZoomFactor(double webZoomFactor) {
        this.webZoomFactor = webZoomFactor;
    }

    public double getWebZoomFactor() {
        return webZoomFactor;
    }

}
