/*
 * Holds one deck page: its layout settings and a fixed 15 by 15 grid of ButtonConfig cells,
 * indexed as grid[column][row]. A page is read through loadFromFile and loadFromJson, which accept
 * either a flat legacy button array or the row-array format, and written back by save, saveToFile
 * and toJsonObject, which always write all 15 rows of 15 cells. toExportJson writes only the used
 * rows and columns. Editing helpers copy, paste and place buttons using an occupancy map of the
 * used area, and scanning helpers walk the grid for actions, states, flows, files and page
 * references, several of them saving the page when something changed. renamePage does its file
 * work on a background thread and reports back on the JavaFX thread.
 */
package app.core.model4;

import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.action.OpenUrlAction;
import app.action.filechange.OnFileChangesEvent;
import app.action.handlers.ChangeButtonVisualsAction;
import app.action.handlers.KeepIconAsFileAction;
import app.actions.ExecuteTemplateAction;
import app.actions.IfStatementAction;
import app.actions.LogicElseAction;
import app.actions.LogicIfEndAction;
import app.actions.state.calculus.SetButtonStateAction;
import app.actions.state.calculus.SetButtonStateAction2;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.controls.AppPaths;
import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.model2.UpdateTrackersEvent;
import app.core.model2.RemoveTrackersEvent;
import app.core.model2.NameHolder;
import app.core.model2.PageHasUpdaterEvent;
import app.core.model3.BusyTaskDoneEvent;
import app.core.model3.ProgressMessage;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.frames.Messages;
import app.main.MainStage;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.event.AutoUpdateEvent;
import app.obs.events.ObsUpdateVideoUpdatersEvent;
import app.obs.events.ObsVideoListenerAddEvent;
import app.pageexport.ui.StateEntry;
import app.plugin.PluginAction;
import app.state.StateDef;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.FileCollector;
import app.util.ImageCache;
import app.util.LocalizedJson;
import app.util.ResultListener;
import app.util.StateManager;
import app.util.ThreadUtils;
import app.watch.LinkRef;
import app.actions.files.watch.LinkRefsReset;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page must keep its 15 by 15 grid and 110-entry list allocated for as long as it is used,
 * because most methods index them without null checks; only dispose empties them.
 */
public class Page {
    private String title;
    private String id;
    private String path; // relative file path from the general pages folder.
    /**
     * rows and columns mark the used part of the grid. Scans such as findButtonPosition,
     * copySelectedButtons and the collect*Files methods stop at them, while toJsonObject,
     * collectBindingsFor, hasButtonId and applyToAllButtons cover all 225 cells; values above 15
     * make the bounded scans index past the grid.
     */
    private int rows = 2;
    private int columns = 4;
    /**
     * A new page starts with BACKGROUND_DARK, but loadFromJson falls back to BACKGROUND_DARKER
     * when the stored JSON has no BG key, so the two paths give different defaults.
     */
    private Color background = Colors.BACKGROUND_DARK;
    private boolean maximized = false;
    private boolean gameBarEnabled = false;
    private double buttonMargin = 1d;
    private int fontMode = 0;
    private String backgroundImage = "";
    private int pageOrder = 1;
    /**
     * Set only when loadFromJson takes the flat legacy branch; a page loaded from the row-array
     * format or built in code keeps false.
     */
    private boolean legacyLoaded = false;
    /**
     * getNavigationLabel and setNavigationByLabel map the values 1 to 4 to their labels; 0 and any
     * other number show the "none" label.
     */
    private int navigationType = 0;
    private String navigationTarget = "";
    /**
     * Round-tripped only by loadFromJson and toJsonObject under its key; toExportJson writes
     * neither this nor navigationType, navigationTarget or blockNavigation.
     */
    private int navigationEnabled = 0;
    private boolean blockNavigation = false;
    private int pageLevel = 0;
    /**
     * Starts at -1 and stays so unless the loaded JSON has a GUid key; usesNavigationType compares
     * its argument against this value before checking the buttons.
     */
    private int linkedPageId = -1;
    private String linkedPageData = "";

    /**
     * Fixed at 15 by 15 whatever rows and columns say; the first index is the column and the
     * second the row, so grid[2][0] is the third cell of the top row.
     */
    private ButtonConfig[][] grid = new ButtonConfig[15][15];

    /**
     * Filled with 110 placeholders by the constructor; only the legacy branch of loadFromJson
     * writes into it, and it never grows because loading uses set, not add.
     */
    private ArrayList<ButtonConfig> buttons; // used for loading only

    /**
     * Static and shared by every page, filled once when the class is loaded with the choices 0 and
     * 1 and their localized labels.
     */
    public static ArrayList<ChoiceItem> layoutOptions = new ArrayList<>();

    static {
        layoutOptions.add(new ChoiceItem(0, Messages.getMessage("PageLayout.grid")));
        layoutOptions.add(new ChoiceItem(1, Messages.getMessage("PageLayout.freeform")));
    }

    // ----------------------------------

    public Page() {
        // Every slot of both the list and the grid gets an empty ButtonConfig so that loading only
        // has to overwrite cells with content, and callers can call methods on any cell without
        // checking for null.
        buttons = new ArrayList<>();
        for (int x = 0; x < 110; x++) {
            buttons.add(new ButtonConfig());
        }

        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                grid[x][y] = new ButtonConfig();
            }
        }
    }

    /**
     * Releases resources of all 110 list entries and all 225 grid cells, then drops both
     * references. After this getButtonAt returns null, but methods that index grid directly would
     * throw NullPointerException, so the page must not be used again.
     */
    public void dispose() {
        if (buttons != null) {
            // The fixed bound of 110 relies on the constructor filling exactly that many entries
            // and on loading replacing entries rather than adding them.
            for (int x = 0; x < 110; x++) {
                buttons.get(x).releaseResources();
            }
        }

        if (grid != null) {
            for (int x = 0; x < grid.length; x++) {
                for (int y = 0; y < grid[x].length; y++) {
                    grid[x][y].releaseResources();
                }
            }
        }

        buttons = null;
        grid = null;
    }

    // ----------------------------------

    public int loadFromJson(String jsonString, boolean doNotCallOldButtonIdCode) {
        // Fields are assigned one by one as they are read, so a JSONException part-way leaves the
        // earlier fields already changed while the method returns 301. On success the result is 1,
        // which renamePage checks before saving.
        try {
            LocalizedJson localizedObject = new LocalizedJson(jsonString);

            title = localizedObject.getString("KEY_TITLE");
            // A page without a stored id gets one made from the current time in milliseconds, so
            // loading the same id-less file twice gives two different ids.
            id = localizedObject.optString("KEY_ID", Long.toString(System.currentTimeMillis()));
            rows = localizedObject.getIntOrDefault("KEY_ROWS", 2);
            columns = localizedObject.getIntOrDefault("KEY_COLUMNS", 4);
            pageOrder = localizedObject.getIntOrDefault("PO", 1);
            // The stored value is a packed RGB integer, as written by toJsonObject through getRGB.
            background = new Color(localizedObject.getIntOrDefault("BG", Colors.BACKGROUND_DARKER.getRGB()));
            maximized = localizedObject.getBooleanOrDefault("MAX", false);
            gameBarEnabled = localizedObject.getBooleanOrDefault("kGB", false);
            blockNavigation = localizedObject.getBooleanOrDefault("kBN", false);
            navigationType = localizedObject.getIntOrDefault("kATY", 0);
            navigationTarget = localizedObject.getStringOrDefault("kATO", "");
            navigationEnabled = localizedObject.getIntOrDefault("kENA", 0);
            backgroundImage = localizedObject.getStringOrDefault("BGI", "");
            buttonMargin = localizedObject.getDoubleOrDefault("BTN_MARGIN", 1d);
            fontMode = localizedObject.getIntOrDefault("kFM", 0);
            pageLevel = localizedObject.getIntOrDefault("kPL", 0);

            // Both linked values are only replaced when their key is present, so a page without
            // them keeps -1 and the empty string.
            if (localizedObject.has("GUid")) {
                setLinkedPageId(localizedObject.getInt("GUid"));
            }
            if (localizedObject.has("GUdata")) {
                setLinkedPageData(localizedObject.getString("GUdata"));
            }

            // The text is parsed a second time as a plain JSONObject to reach the button arrays,
            // which are read with org.json directly rather than through LocalizedJson.
            JSONObject rootObject = new JSONObject(jsonString);

            // The format is chosen by the absence of the BUTTONS key; such a file must then hold
            // KEY_TOUCH_OBJECTS, otherwise getJSONArray throws JSONException and the load returns
            // 301.
            if (!rootObject.has("BUTTONS")) { // legacy handling
                JSONArray buttonArray = rootObject.getJSONArray("KEY_TOUCH_OBJECTS");

                for (int x = 0; x < buttonArray.length(); x++) {
                    ButtonConfig config = null;

                    try {
                        // Legacy entries can be JSON strings or nested objects. Casting an object
                        // to String throws ClassCastException, and the catch then parses the
                        // object's own text; an entry equal to "{}" or an empty object is skipped
                        // and leaves the placeholder in place.
                        if (!((String) buttonArray.get(x)).equals("{}")) {
                            config = ButtonConfig.fromJsonString((String) buttonArray.get(x));
                            buttons.set(x, config);
                        }
                    }
                    catch (ClassCastException ex) { // Must be a json object then
                        if (buttonArray.getJSONObject(x).length() != 0) {
                            config = ButtonConfig.fromJsonString(buttonArray.get(x).toString());
                            buttons.set(x, config);
                        }
                    }

                    // The flat index is turned into a position with the column count just read:
                    // posX is x modulo columns and posY is x divided by columns. With 4 columns,
                    // entry 9 lands at posX 1, posY 2; a columns value of 0 would throw
                    // ArithmeticException, which the JSONException handler does not catch.
                    int posX = x - (x / columns * columns);
                    int posY = x / columns;

                    if (config == null) {
                        continue;
                    }

                    // Positions outside the 15 by 15 grid are left out of the grid, though the
                    // parsed config has already been put in the buttons list.
                    if (posX < 15 && posY < 15) grid[posX][posY] = config;
                }

                legacyLoaded = true;
            }
            else { // grid format
                // The outer JSON array holds 15 row arrays.
                JSONArray rowArrays = rootObject.getJSONArray("BUTTONS");
                if (rowArrays == null) {
                    return 1;
                }

                // Exactly 15 rows of 15 cells are read, and JSON row r, entry c goes to
                // grid[c][r], so the file is row-major while the grid is column-major. A row with
                // fewer than 15 entries makes the org.json getters throw JSONException, returning
                // 301 with the cells read so far kept.
                for (int r = 0; r < 15; r++) {
                    for (int c = 0; c < 15; c++) {
                        JSONObject buttonObject = rowArrays.getJSONArray(r).getJSONObject(c);

                        // An empty object marks an unused cell, written that way by toJsonObject
                        // to keep positions; the placeholder from the constructor stays there.
                        if (buttonObject == null || buttonObject.toString().equals("{}")) {
                            continue;
                        }

                        // The flag is handed on unchanged to ButtonConfig.fromJson; loadFromFile
                        // always passes false.
                        ButtonConfig config = ButtonConfig.fromJson(buttonObject, doNotCallOldButtonIdCode);

                        grid[c][r] = config;
                    }
                }
            }
        }
        catch (JSONException ex) {
            // Every JSON error in either format ends here with 301; other exception types are not
            // caught and reach the caller.
            return 301;
        }

        return 1;
    }

    /**
     * Returns 303 when the file does not exist, 302 when reading it throws IOException, and
     * otherwise the status from loadFromJson.
     */
    public int loadFromFile(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            return 303;
        }

        Path path = Paths.get(filePath);

        try {
            byte[] contentBytes = Files.readAllBytes(path);
            // The bytes are decoded as UTF-8, matching the encoding saveToFile writes with.
            String json = new String(contentBytes, StandardCharsets.UTF_8);

            int status = loadFromJson(json, false);

            // The file name wins over the stored title: a file named Stream.tml whose JSON title
            // is Old loads with the title Stream. This also runs after a failed parse, and replace
            // removes every occurrence of ".tml" in the name.
            if (!file.getName().equals(title + ".tml")) {
                title = file.getName().replace(".tml", "");
            }

            return status;
        }
        catch (IOException ex) {
            return 302;
        }
    }

    /**
     * Writes toJsonString as UTF-8 and reports only whether an IOException occurred; save and
     * moveToFolder turn false into an error notification.
     */
    private boolean saveToFile(String filePath) {
        File file = new File(filePath);

        try {
            FileUtils.writeStringToFile(file, toJsonString(), "UTF-8");
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Always the full 15 by 15 form produced by toJsonObject, never the trimmed export form.
     */
    public String toJsonString() {
        return toJsonObject().toString();
    }

    /**
     * Always writes version 2 and every layout key, including linkedPageId when it is still -1, so
     * loadFromJson can read the result back in the row-array format. The page path is not written,
     * so a loaded page gets its path from setPath or setupPage.
     */
    public JSONObject toJsonObject() {
        JSONObject rootObject = new JSONObject();

        rootObject.put("VERSION", 2);
        rootObject.put("KEY_TITLE", title);
        rootObject.put("KEY_ID", id);
        rootObject.put("KEY_ROWS", rows);
        rootObject.put("KEY_COLUMNS", columns);
        rootObject.put("BG", background.getRGB());
        rootObject.put("MAX", maximized);
        rootObject.put("kGB", gameBarEnabled);
        rootObject.put("BTN_MARGIN", buttonMargin);
        rootObject.put("kFM", fontMode);
        rootObject.put("BGI", backgroundImage);
        rootObject.put("PO", pageOrder);

        rootObject.put("kATY", navigationType);
        rootObject.put("kATO", navigationTarget);
        rootObject.put("kENA", navigationEnabled);

        rootObject.put("kBN", blockNavigation);
        rootObject.put("GUid", linkedPageId);
        rootObject.put("GUdata", linkedPageData);

        rootObject.put("kPL", pageLevel);

        JSONArray objectArray = new JSONArray();

        // The outer loop walks rows and the inner loop columns, reading grid[x][y], which mirrors
        // the grid[c][r] assignment in loadFromJson so positions survive a save and reload.
        for (int y = 0; y < 15; y++) {
            JSONArray columnArray = new JSONArray();

            for (int x = 0; x < 15; x++) {
                ButtonConfig config = grid[x][y];

                // A null or empty cell is written as an empty object rather than left out, because
                // the reader locates each button by its index within the row array.
                if (config == null || config.isEmptyButton()) {
                    columnArray.put(new JSONObject()); // in order to keep with the button positions!!
                    continue;
                }

                JSONObject buttonObject = config.buildJson(false, false);
                columnArray.put(buttonObject);
            }

            objectArray.put(columnArray);
        }

        rootObject.put("BUTTONS", objectArray);

        return rootObject;
    }

    /**
     * Differs from toJsonObject in four ways: it adds pagePath, omits the navigation and
     * block-navigation keys, serializes each button with toJsonObject instead of buildJson, and
     * writes only rows by columns cells. A 2 by 4 page gives two row arrays of four entries each.
     */
    public JSONObject toExportJson() {
        JSONObject rootObject = new JSONObject();

        rootObject.put("VERSION", 2);
        rootObject.put("KEY_TITLE", title);
        rootObject.put("pagePath", getPath());
        rootObject.put("KEY_ID", id);
        rootObject.put("KEY_ROWS", rows);
        rootObject.put("KEY_COLUMNS", columns);
        rootObject.put("BG", background.getRGB());
        rootObject.put("MAX", maximized);
        rootObject.put("kGB", gameBarEnabled);
        rootObject.put("BTN_MARGIN", buttonMargin);
        rootObject.put("kFM", fontMode);
        rootObject.put("BGI", backgroundImage);
        rootObject.put("PO", pageOrder);
        rootObject.put("GUid", linkedPageId);
        rootObject.put("GUdata", linkedPageData);

        rootObject.put("kPL", pageLevel);

        JSONArray objectArray = new JSONArray();

        // rows and columns above 15 would index past the grid here, since this loop is bounded by
        // them and not by the grid size.
        for (int y = 0; y < rows; y++) {
            JSONArray columnArray = new JSONArray();

            for (int x = 0; x < columns; x++) {
                ButtonConfig config = grid[x][y];

                if (config == null || config.isEmptyButton()) {
                    columnArray.put(new JSONObject()); // in order to keep with the button positions!!
                    continue;
                }

                JSONObject object = config.toJsonObject();

                columnArray.put(object);
            }

            objectArray.put(columnArray);
        }

        rootObject.put("BUTTONS", objectArray);

        return rootObject;
    }

    // ----------------------------------

    public ButtonConfig getButton(int x, int y) {
        // x is the column and y the row, both 0 to 14; there is no bounds check and no null
        // handling after dispose.
        return grid[x][y];
    }

    /**
     * The cell must be non-null when selected is true, because the flag is set on whatever
     * setButton just stored.
     */
    public void setButton(int x, int y, ButtonConfig config, boolean selected) {
        setButton(x, y, config);
        if (selected) {
            grid[x][y].setSelected(true);
        }
    }

    /**
     * Stores the given reference as is, including null; loops such as findButtonPosition and
     * disableAllButtons call methods on cells without checking, so callers should store a
     * ButtonConfig.
     */
    public void setButton(int x, int y, ButtonConfig config) {
        grid[x][y] = config;
    }

    /**
     * The only accessor that tolerates a disposed page, returning null once dispose has run.
     */
    public ButtonConfig getButtonAt(Coordinate coordinate) {
        if (grid == null) {
            return null;
        }

        return grid[coordinate.x][coordinate.y];
    }

    // ----------------------------------

    public void save() {
        // path must already be set through setupPage, setPath or moveToFolder, because it is
        // appended to the pages folder to form the target file.
        String selectedPage = path;

        System.out.println("Saving page " + AppPaths.getPagesFolder() + selectedPage);

        String fileLocation = AppPaths.getPagesFolder() + selectedPage;
        File file = new File(fileLocation);

        // A page saved to a file that does not exist yet gets a fresh time-based id, so saving to
        // a new location changes the id. If creating the file fails the method returns without any
        // message and without writing.
        if (!file.exists()) {
            file.getParentFile().mkdirs();

            try {
                file.createNewFile();
                id = Long.toString(System.currentTimeMillis());
            }
            catch (IOException ex) {
                return;
            }
        }

        // Only a failed write is reported to the user; a successful save gives no feedback.
        boolean saved = saveToFile(fileLocation);

        if (!saved) {
            NotificationWindow.showError(MainStage.instance, Messages.getMessage("Msg.Could_not_save_page"));
        }
    }

    /**
     * A null name is logged and nothing is set or saved. Otherwise the path is stored relative to
     * the pages folder, optional starter buttons are added, and the page is saved, which gives a
     * new file a time-based id.
     */
    public void setupPage(String name, File file, boolean createMainPageElements) {
        if (name == null) {
            Logger.getInstance().logError("Pages", "Cannot create a page without a name.");
            return;
        }

        title = name;
        path = file.getAbsolutePath().replace(AppPaths.getPagesFolder(), "");

        // The main page is recognised by its name in any letter case; its sample buttons are only
        // added when createMainPageElements is false. Other pages get the go-to-main button only
        // when the preference for automatic back buttons is on.
        if (name.equalsIgnoreCase("(main)")) {
            if (!createMainPageElements) {
                setupMainPage();
            }
        }
        else if (Pref.getInstance().getAutoCreateBackButtons()) {
            setupGotoMain();
        }

        save();
    }

    /**
     * Rewrites the cells at column 0 row 0, column 0 row 1 and column 2 row 1 into a message
     * layout, clears their press actions and maximizes the page; nothing is saved here.
     */
    public void applyVersionWarning() {
        maximized = true;

        grid[0][0].setBackgroundStart(Colors.PINK_ROSE);
        grid[0][0].setBackgroundEnd(Colors.TEAL_SOFT);
        grid[0][0].setRoundedBackground(true);
        grid[0][0].setTransparentBackground(true);
        grid[0][0].setColumns(4);
        grid[0][0].setTextAlignment(2);
        grid[0][0].setTextPosition(5);
        grid[0][0].setTextSize(16);
        grid[0][0].setRoundedBackground(false);
        grid[0][0].setTitle("\n**Incompatible App verion of\nDeck Studio.**");
        grid[0][0].clearPressActions();

        grid[0][1].setBackgroundStart(Colors.GRAY_MEDIUM);
        grid[0][1].setBackgroundEnd(Colors.GRAY_MEDIUM);
        grid[0][1].setRoundedBackground(true);
        grid[0][1].setColumns(2);
        grid[0][1].setTextAlignment(2);
        grid[0][1].setTextPosition(5);
        grid[0][1].setTextSize(12);
        grid[0][1].setRoundedBackground(false);
        grid[0][1].setTitle("\nDetected Version:\n3.1 or lower");
        grid[0][1].clearPressActions();
        grid[0][1].setTransparentBackground(true);

        grid[2][1].setBackgroundStart(Colors.GREEN_LIME);
        grid[2][1].setBackgroundEnd(Colors.GREEN_LIME);
        grid[2][1].setRoundedBackground(true);
        grid[2][1].setColumns(2);
        grid[2][1].setTextAlignment(2);
        grid[2][1].setTextPosition(5);
        grid[2][1].setTextSize(12);
        grid[2][1].setRoundedBackground(false);
        grid[2][1].setTitle("\nRequired Version:\n4.0+");
        grid[2][1].clearPressActions();
        grid[2][1].setTransparentBackground(true);
    }

    /**
     * Replaces any press actions of the top-left cell with a single action that goes to the page
     * named by AppPaths.mainFileName.
     */
    private void setupGotoMain() {
        GoToPageAction action = new GoToPageAction();
        action.setPageName(AppPaths.mainFileName);

        grid[0][0].setBackgroundStart(Colors.BLUE_SKY);
        grid[0][0].setBackgroundEnd(Colors.BLUE_SKY);
        grid[0][0].setRoundedBackground(true);
        grid[0][0].setTransparentBackground(false);
        grid[0][0].setTitle("Goto Main");
        grid[0][0].clearPressActions();
        grid[0][0].addPressAction(action);
    }

    /**
     * Turns the main page into a sample layout: three link buttons across the top row at columns
     * 0, 1 and 2, and a toggle button at column 0 row 1.
     */
    private void setupMainPage() {
        maximized = true;
        buttonMargin = 1d;
        fontMode = 1;

        OpenUrlAction action = new OpenUrlAction();
        action.setUrl("https://www.deckstudio.example");

        grid[0][0].setBackgroundEnd(Colors.PINK_WINE);
        grid[0][0].setBackgroundStart(Colors.PINK_ROSE);
        grid[0][0].setRoundedBackground(false);
        grid[0][0].setTransparentBackground(false);
        grid[0][0].setTitle("Go to the\nDeck Studio\nWebsite");
        grid[0][0].clearPressActions();
        grid[0][0].addPressAction(action);

        action = new OpenUrlAction();
        action.setUrl("https://www.deckstudio.example/faq.php");

        grid[1][0].setBackgroundEnd(Colors.TEAL_DEEP);
        grid[1][0].setBackgroundStart(Colors.TEAL_DEEP);
        grid[1][0].setRoundedBackground(false);
        grid[1][0].setTransparentBackground(false);
        grid[1][0].setTitle("Press to \nopen our\nFAQ");
        grid[1][0].clearPressActions();
        grid[1][0].addPressAction(action);

        action = new OpenUrlAction();
        action.setUrl("https://community.deckstudio.example");

        grid[2][0].setBackgroundEnd(Colors.YELLOW_MUSTARD);
        grid[2][0].setBackgroundStart(Colors.YELLOW_GOLD);
        grid[2][0].setRoundedBackground(false);
        grid[2][0].setTransparentBackground(false);
        grid[2][0].setTitle("Press to\nget help");
        grid[2][0].clearPressActions();
        grid[2][0].addPressAction(action);

        // The toggle is built as an if, else and end sequence: when the button's own state is true
        // it sets the state false and shows Off, otherwise it sets it true and shows On.
        IfStatementAction ifAction = new IfStatementAction();
        ifAction.setStateName("self");
        ifAction.setTrueFalse(true);
        ifAction.setComparison("=");

        SetButtonStateAction setButtonAction = new SetButtonStateAction();
        setButtonAction.setButtonState(false);

        ChangeButtonVisualsAction visualAction = new ChangeButtonVisualsAction();
        visualAction.setTitle("Off");

        LogicElseAction elseAction = new LogicElseAction();

        SetButtonStateAction setButtonOnAction = new SetButtonStateAction();
        setButtonOnAction.setButtonState(true);

        ChangeButtonVisualsAction visualOnAction = new ChangeButtonVisualsAction();
        visualOnAction.setTitle("On");

        LogicIfEndAction endAction = new LogicIfEndAction();

        grid[0][1].setBackgroundEnd(Colors.BLUE_NAVY);
        grid[0][1].setBackgroundStart(Colors.BLUE_ROYAL);
        grid[0][1].setRoundedBackground(false);
        grid[0][1].setTransparentBackground(false);
        grid[0][1].setTitle("Example Toggle Button, Press to see");
        grid[0][1].clearPressActions();

        // The actions must be added in this exact order, because the else and end actions divide
        // the list into the two branches of the if.
        grid[0][1].addPressAction(ifAction);
        grid[0][1].addPressAction(setButtonAction);
        grid[0][1].addPressAction(visualAction);
        grid[0][1].addPressAction(elseAction);
        grid[0][1].addPressAction(setButtonOnAction);
        grid[0][1].addPressAction(visualOnAction);
        grid[0][1].addPressAction(endAction);
    }

    // ----------------------------------

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
    }

    public boolean isMaximized() {
        return maximized;
    }

    public boolean isGameBarEnabled() {
        return gameBarEnabled;
    }

    public void setGameBarEnabled(boolean gameBarEnabled) {
        this.gameBarEnabled = gameBarEnabled;
    }

    public boolean isBlockNavigation() {
        return blockNavigation;
    }

    public void setBlockNavigation(boolean blockNavigation) {
        this.blockNavigation = blockNavigation;
    }

    public void setButtonMargin(double buttonMargin) {
        this.buttonMargin = buttonMargin;
    }

    public double getButtonMargin() {
        return buttonMargin;
    }

    public void setFontMode(int fontMode) {
        this.fontMode = fontMode;
    }

    public int getFontMode() {
        return fontMode;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * The image name is joined to the icons folder with a separator; with an empty name the result
     * is the icons folder path itself.
     */
    public String getBackgroundImagePath() {
        return AppPaths.getIconsFolder() + File.separator + backgroundImage;
    }

    public int getNavigationType() {
        return navigationType;
    }

    public void setNavigationType(int navigationType) {
        this.navigationType = navigationType;
    }

    public String getNavigationTarget() {
        return navigationTarget;
    }

    public void setNavigationTarget(String navigationTarget) {
        this.navigationTarget = navigationTarget;
    }

    public void setPageLevel(int level) {
        pageLevel = level;
    }

    public int getPageLevel() {
        return pageLevel;
    }

    /**
     * The value is stored as given, including null; isExtendedLayout calls isBlank on it and so
     * needs a non-null value.
     */
    public void setBackgroundImage(String backgroundImage) {
        this.backgroundImage = backgroundImage;

        if (this.backgroundImage == null || this.backgroundImage.isEmpty()) {
            // no further handling for a cleared image
        }
    }

    public int getPageOrder() {
        return pageOrder;
    }

    /**
     * Scans the used area column by column and returns the first cell whose id matches ignoring
     * case, or null when none does. For example, with ids "a" at (0,1) and "A" at (1,0), looking
     * up "a" returns (0,1). Every scanned cell must have a non-null id.
     */
    public Coordinate findButtonPosition(String buttonId) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (grid[x][y].getButtonId().equalsIgnoreCase(buttonId)) {
                    return new Coordinate(x, y);
                }
            }
        }

        return null;
    }

    /**
     * Clears the selected flag of every cell in the used area; cells beyond rows and columns keep
     * theirs.
     */
    public void disableAllButtons() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                grid[x][y].setSelected(false);
            }
        }
    }

    /**
     * Sets the selected flag of every cell in the used area, which is what copySelectedButtons
     * then picks up.
     */
    public void enableAllButtons() {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                grid[x][y].setSelected(true);
            }
        }
    }

    /**
     * Each selected cell is serialized with toJsonString(true) and paired with its origin; the
     * list is in row-major order, which is also the order pasteButtons places the copies in.
     */
    public ArrayList<NamedPoint> copySelectedButtons() {
        ArrayList<NamedPoint> buttonsToCopy = new ArrayList<>();

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                ButtonConfig config = grid[x][y];

                if (config.isSelected()) {
                    NamedPoint p = new NamedPoint(config.toJsonString(true), new Coordinate(x, y));
                    buttonsToCopy.add(p);
                }
            }
        }

        return buttonsToCopy;
    }

    /**
     * The original coordinates are ignored: each copy goes to the first free area large enough for
     * its span, scanning rows from the top. On a 4 by 2 page with only (0,0) taken, a 2-column
     * copy lands at (1,0) and a second one at (0,1). The first copy that does not fit shows an
     * error and stops pasting, leaving the ones already placed.
     */
    public void pasteButtons(ArrayList<NamedPoint> copiedButtons) {
        boolean[][] availableSpots = buildOccupancyMap();

        for (NamedPoint point : copiedButtons) {
            ButtonConfig config = ButtonConfig.fromJsonString(point.getName());
            // Blank cells of the selection are skipped, so they take no free cell from the buttons.
            if (config != null && (!config.isBlank() || config.getType() == 2)) {
                // Each pasted copy gets a new id, as a single pasted button does, so it does not
                // share an id with the button it was copied from.
                config.resetId();
                // The point carries the button's span, x being its column count and y its row
                // count.
                Point size = new Point(config.getColumns(), config.getRows());

                Coordinate freeSpot = findFreeSlot(availableSpots, size.x, size.y);
                if (freeSpot != null) {
                    setButton(freeSpot.x, freeSpot.y, config);
                    // Thumbnails and icons are rebuilt before the connection manager is told about
                    // the new position, and the copy is deselected afterwards so it does not stay
                    // marked.
                    getButton(freeSpot.x, freeSpot.y).createThumbnails();
                    getButton(freeSpot.x, freeSpot.y).recreateIcons();
                    ConnectionManager.getInstance().sendPositionUpdate(this, freeSpot.x, freeSpot.y);
                    getButton(freeSpot.x, freeSpot.y).setSelected(false);

                    // The whole span is marked as taken so later copies in the same paste cannot
                    // overlap it; findFreeSlot has already checked that the span fits inside the
                    // used area.
                    for (int rowOffset = 0; rowOffset < size.y; rowOffset++) {
                        for (int colOffset = 0; colOffset < size.x; colOffset++) {
                            availableSpots[freeSpot.x + colOffset][freeSpot.y + rowOffset] = false;
                        }
                    }
                }
                else {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("Msg.not_enough_room_for_pasting_buttons"));
                    break;
                }
            }
        }
    }

    /**
     * Returns the first top-left cell, in row-major order, where a width by height block lies
     * inside rows and columns and over free cells only; null means no such place. A width or
     * height of 0 skips the inner loops, so (0,0) is returned even if taken.
     */
    private Coordinate findFreeSlot(boolean[][] availableSpots, int width, int height) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                boolean valid = true;

                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        // The bounds test comes first so the short-circuit keeps an out-of-range
                        // cell from being read from the map.
                        if (!(i + x < columns && j + y < rows) || !availableSpots[i + x][j + y])
                            valid = false;
                    }
                }

                if (valid)
                    return new Coordinate(x, y);
            }
        }

        return null;
    }

    /**
     * true means free. The map covers only the used area, and each occupying cell marks its full
     * span, cut off at the edges: on a 4-column page a 2-column button at column 3 marks only
     * column 3.
     */
    private boolean[][] buildOccupancyMap() {
        boolean[][] availableSpots = new boolean[columns][rows];

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                availableSpots[x][y] = true;
            }
        }

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ButtonConfig config = grid[x][y];
                // Because && binds tighter than ||, a cell occupies space when it is non-null and
                // not blank, or non-null and of type 2, so a blank type-2 cell still takes room;
                // pasteButtons applies the same rule to the copies it skips.
                if (config != null && !config.isBlank() || config != null && config.getType() == 2) {
                    int colSpan = config.getColumns();
                    int rowSpan = config.getRows();

                    for (int colX = 0; colX < colSpan && x + colX < columns; colX++) {
                        for (int rowY = 0; rowY < rowSpan && y + rowY < this.rows; rowY++) {
                            availableSpots[x + colX][y + rowY] = false;
                        }
                    }
                }
            }
        }

        return availableSpots;
    }

    /**
     * Types 1 to 4 each have their own localized label; 0 and every other value fall back to the
     * "none" label.
     */
    public String getNavigationLabel() {
        if (getNavigationType() == 1) {
            return Messages.getMessage("MainStage.page_navigation_by_filename");
        }
        else if (getNavigationType() == 2) {
            return Messages.getMessage("MainStage.page_navigation_by_window_title");
        }
        else if (getNavigationType() == 3) {
            return Messages.getMessage("MainStage.page_navigation_default_to_go_to");
        }
        else if (getNavigationType() == 4) {
            return Messages.getMessage("MainStage.page_navigation_block_auto_navigation_when_on_this_page");
        }

        return Messages.getMessage("MainStage.page_navigation_none");
    }

    /**
     * The label is matched ignoring case against the localized labels, and any unmatched label
     * means type 0. Returns false when the page already has that type and true when it was
     * changed; it neither saves nor touches blockNavigation.
     */
    public boolean setNavigationByLabel(String label) {
        if (label.equalsIgnoreCase(Messages.getMessage("MainStage.page_navigation_by_filename"))) {
            if (getNavigationType() == 1) {
                return false;
            }
            setNavigationType(1);
        }
        else if (label.equalsIgnoreCase(Messages.getMessage("MainStage.page_navigation_by_window_title"))) {
            if (getNavigationType() == 2) {
                return false;
            }
            setNavigationType(2);
        }
        else if (label.equalsIgnoreCase(Messages.getMessage("MainStage.page_navigation_default_to_go_to"))) {
            if (getNavigationType() == 3) {
                return false;
            }
            setNavigationType(3);
        }
        else if (label.equalsIgnoreCase(Messages.getMessage("MainStage.page_navigation_block_auto_navigation_when_on_this_page"))) {
            if (getNavigationType() == 4) {
                return false;
            }
            setNavigationType(4);
        }
        else {
            if (getNavigationType() == 0) {
                return false;
            }
            setNavigationType(0);
        }

        return true;
    }

    public int getLinkedPageId() {
        return linkedPageId;
    }

    public void setLinkedPageId(int linkedPageId) {
        this.linkedPageId = linkedPageId;
    }

    public String getLinkedPageData() {
        return linkedPageData;
    }

    public void setLinkedPageData(String linkedPageData) {
        this.linkedPageData = linkedPageData;
    }

    /**
     * Covers all 225 cells; the swapped grid[y][x] indexing still reaches each cell once because
     * the grid is square.
     */
    public void refreshAllButtons() {
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                ButtonConfig config = grid[y][x];

                config.createThumbnails();
                config.recreateIcons();
            }
        }
    }

    /**
     * Posts the page path wrapped in a NameHolder on the shared event bus.
     */
    public void broadcastPageLoaded() {
        EventBusHolder.getBus().post(new NameHolder(getPath()));
    }

    /**
     * Each event action of each used cell posts a matching event: enabled updaters register,
     * disabled ones remove their trackers, source-output actions add a video listener, and file
     * actions post a LinkRef. OnFileChangesEvent paths are resolved through placeholders with a
     * null map, while KeepIconAsFileAction paths are sent as stored and the icon is sent at once.
     */
    public void broadcastButtonEvents() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ArrayList<Action2> eventActions = getButton(x, y).getEventActions();
                for (Action2 a : eventActions) {
                    if (a instanceof AutoUpdateEvent) {
                        AutoUpdateEvent updater = (AutoUpdateEvent) a;
                        if (updater.isEnabled()) {
                            EventBusHolder.getBus().post(new PageHasUpdaterEvent(x, y, updater.getValue(), getPath(), true));
                        }
                        else {
                            EventBusHolder.getBus().post(new RemoveTrackersEvent(x, y, getPath()));
                        }
                    }
                    else if (a instanceof ObsSourceOutputToIcon) {
                        ObsSourceOutputToIcon vOut = (ObsSourceOutputToIcon) a;
                        EventBusHolder.getBus().post(new ObsVideoListenerAddEvent(x, y, vOut.getSourceName(), vOut.getIntervalMillis(), vOut.getQuality(), getPath()));
                    }
                    else if (a instanceof OnFileChangesEvent) {
                        OnFileChangesEvent fileChanges = (OnFileChangesEvent) a;
                        EventBusHolder.getBus().post(new LinkRef(getPath(), StateManager.resolvePlaceholders(fileChanges.getFilePath(), (StringMap) null)));
                    }
                    else if (a instanceof KeepIconAsFileAction) {
                        KeepIconAsFileAction fileChanges = (KeepIconAsFileAction) a;
                        EventBusHolder.getBus().post(new LinkRef(getPath(), fileChanges.getFilePath()));
                        fileChanges.sendButtonIcon(this, x, y, null);
                    }
                }
            }
        }

        // Empty marker as last one
        EventBusHolder.getBus().post(new UpdateTrackersEvent());
        EventBusHolder.getBus().post(new ObsUpdateVideoUpdatersEvent());
        EventBusHolder.getBus().post(new LinkRefsReset());

        // A page on the ignore list only produces a log entry; the events above are posted for it
        // all the same.
        if (PageManager.getInstance().isIgnored(getPath())) {
            Logger.getInstance().logInfo("Page Navigation", "No auto switching possible, this page '" + title + "' is blocked from auto switching.");
        }
    }

    /**
     * Clears page references that match pageName and saves only if something changed.
     * GoToPageAction compares the name extracted from its stored path, while
     * GoToPageOnDeviceAction compares its stored name directly.
     */
    public boolean clearPageReferences(String pageName) {
        // All 225 cells are scanned, not just the used area, and only press actions are checked;
        // the comparison is exact and case-sensitive, and a cleared reference becomes the empty
        // string.
        boolean changesMade = false;

        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                ArrayList<Action2> actions = grid[y][x].getPressActions();

                for (Action2 a : actions) {
                    if (a instanceof GoToPageAction) {
                        // Only the name part of the stored value is compared, so a stored
                        // "Games/Stream.tml" matches when nameFromPath yields the same text as
                        // pageName.
                        if (ThreadUtils.nameFromPath(((GoToPageAction) a).getPageName()).equals(pageName)) {
                            ((GoToPageAction) a).setPageName("");
                            changesMade = true;
                        }
                    }
                    else if (a instanceof GoToPageOnDeviceAction) {
                        if (((GoToPageOnDeviceAction) a).getPageName().equals(pageName)) {
                            ((GoToPageOnDeviceAction) a).setPageName("");
                            changesMade = true;
                        }
                    }
                }
            }
        }

        if (changesMade) {
            save();
        }

        return changesMade;
    }

    /**
     * Same matching rules as clearPageReferences, but the matching references are rewritten to
     * newFilePath instead of cleared.
     */
    public boolean replacePageReferences(String oldFilePath, String newFilePath) {
        // Matching works as in clearPageReferences, but a match is given the whole newFilePath, so
        // a GoToPageAction matched by name ends up holding the full new path.
        boolean changesMade = false;

        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                ArrayList<Action2> actions = grid[y][x].getPressActions();

                for (Action2 a : actions) {
                    if (a instanceof GoToPageAction) {
                        if (ThreadUtils.nameFromPath(((GoToPageAction) a).getPageName()).equals(oldFilePath)) {
                            ((GoToPageAction) a).setPageName(newFilePath);
                            changesMade = true;
                        }
                    }
                    else if (a instanceof GoToPageOnDeviceAction) {
                        if (((GoToPageOnDeviceAction) a).getPageName().equals(oldFilePath)) {
                            ((GoToPageOnDeviceAction) a).setPageName(newFilePath);
                            changesMade = true;
                        }
                    }
                }
            }
        }

        if (changesMade) {
            save();
        }

        return changesMade;
    }

    /**
     * The page keeps its base name and moves under folderName: with a base name of Stream and
     * folder B, the new relative path is B, a separator, and Stream.tml. The target file is
     * created if missing, which gives the page a new time-based id.
     */
    public void moveToFolder(String folderName) {
        String selectedPage = ThreadUtils.baseNameOf(path);
        String fileLocation = AppPaths.getPagesFolder() + path;
        File currentLocation = new File(fileLocation);

        String newLocation = AppPaths.getPagesFolder() + folderName + File.separator + selectedPage + ".tml";

        System.out.println("Moving page destination: " + newLocation);

        File file = new File(newLocation);

        if (!file.exists()) {
            file.getParentFile().mkdirs();

            try {
                file.createNewFile();
                id = Long.toString(System.currentTimeMillis());
            }
            catch (IOException ex) {
                return;
            }
        }

        // path is updated before the write, so even when saving fails the page already points at
        // the new location while the old file is kept.
        setPath(folderName + File.separator + selectedPage + ".tml");
        boolean saved = saveToFile(newLocation);

        if (!saved) {
            NotificationWindow.showError(MainStage.instance, Messages.getMessage("Msg.Could_not_save_page"));
            return;
        }

        // The old file is deleted only when it differs from the new one after normalizing, so
        // moving a page into its current folder does not delete the file just written.
        if (!file.toPath().toAbsolutePath().normalize().equals(currentLocation.toPath().toAbsolutePath().normalize())) {
            System.out.println("Removing page: " + fileLocation);
            currentLocation.delete();
        }
    }

    /**
     * True as soon as any cell in the used area reports a change action with the given hint,
     * through hasChangeActionHint.
     */
    public boolean containsAction(String actionName) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ButtonConfig config = getButton(x, y);
                if (config.hasChangeActionHint(actionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects every change action in the used area whose hint matches ignoring case; matches from
     * different buttons are all kept.
     */
    public ArrayList<Action2> findActionsByName(String debugPluginName) {
        ArrayList<Action2> foundActions = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ButtonConfig config = getButton(x, y);

                for (Action2 changeAction : config.getChangeActions()) {
                    if (changeAction.getHint().equalsIgnoreCase(debugPluginName)) {
                        foundActions.add(changeAction);
                    }
                }
            }
        }

        return foundActions;
    }

    /**
     * A layout counts as extended when it is wider than 4 columns, taller than 2 rows, or has a
     * non-blank background image; a 3 by 2 page with an image is extended, a 4 by 2 page without
     * one is not.
     */
    public boolean isExtendedLayout() {
        if (columns > 4 || rows > 2) {
            return true;
        }

        return !backgroundImage.isBlank();
    }

    /**
     * The argument is compared as a number against linkedPageId first, then against getGuid of
     * each cell in the used area; the first match returns true.
     */
    public boolean usesNavigationType(int navigationType) {
        if (linkedPageId == navigationType) {
            return true;
        }

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                if (getButton(x, y).getGuid() == navigationType) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Press actions and then event actions of each used cell are checked. Plugin names are added
     * every time they occur, so a plugin used by two buttons appears twice, while names from
     * variable imports are added only when not already in the list.
     */
    public ArrayList<String> collectImportedPlugins(boolean extractImports, ArrayList<StateEntry> createdStates) {
        ArrayList<String> names = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ButtonConfig config = getButton(x, y);

                for (Action2 action : config.getPressActions()) {
                    if (action instanceof PluginAction) {
                        names.add(toPluginDisplayName(((PluginAction) action).getPluginId()));
                    }

                    // With extractImports set, each action's JSON text is searched for value
                    // placeholders, and states already listed in createdStates are not reported as
                    // imports.
                    if (extractImports) {
                        ArrayList<String> imports = collectVariableImports(action.toJsonString(), createdStates);
                        if (imports.size() > 0) {
                            for (String s : imports) {
                                if (!names.contains(s)) {
                                    names.add(s);
                                }
                            }
                        }
                    }
                }

                for (Action2 action : config.getEventActions()) {
                    if (action instanceof PluginAction) {
                        names.add(toPluginDisplayName(((PluginAction) action).getPluginId()));
                    }

                    if (extractImports) {
                        ArrayList<String> imports = collectVariableImports(action.toJsonString(), createdStates);
                        if (imports.size() > 0) {
                            for (String s : imports) {
                                if (!names.contains(s)) {
                                    names.add(s);
                                }
                            }
                        }
                    }
                }
            }
        }

        return names;
    }

    /**
     * Reduces a plugin id to a readable name by heuristics. For a dotted id the segment after a
     * recognised tag is taken, so "com.example.plugin.Weather" gives Weather, while a segment such
     * as WeatherPlugin is taken itself and becomes "Weather Plugin". An id without dots or
     * underscores goes straight to the final mapping.
     */
    private String toPluginDisplayName(String nameFromAction) {
        String name = nameFromAction;

        if (name.contains(".")) {
            String parts[] = name.split("\\.");
            boolean nextTagFound = false;

            // TPPlugin naming:
            if (name.contains("TPPlugins.") || name.contains("TPPlugin.")) {
                // For these two naming schemes the segment right after the first tag containing
                // the scheme name wins; when that tag is the last segment the whole id is kept.
                for (String tag : parts) {
                    if (nextTagFound) {
                        name = tag;
                        break;
                    }

                    if (tag.toLowerCase().contains("tpplugin")) {
                        nextTagFound = true;
                    }
                }
            }
            else if (name.contains("somedev.") || name.contains("Somedev.")) { // CUSTOM Naming
                for (String tag : parts) {
                    if (nextTagFound) {
                        name = tag;
                        break;
                    }

                    if (tag.toLowerCase().contains("somedev")) {
                        nextTagFound = true;
                    }
                }
            }
            else {
                // A segment containing plugin or plug-in but not the lowercase "plugins" is either
                // the name itself, or, when it is exactly plugin, a marker that the next segment
                // is the name.
                for (String tag : parts) {
                    if (nextTagFound) {
                        name = tag;
                        break;
                    }

                    if (tag.toLowerCase().contains("plugin") || tag.toLowerCase().contains("plug-in")) {
                        if (!tag.contains("plugins")) {
                            if (tag.toLowerCase().equalsIgnoreCase("plugin")) {
                                nextTagFound = true;
                            }
                            else {
                                name = tag;
                                break;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                }
            }
        }
        else if (name.contains("_")) {
            // Without dots but with underscores, the last part containing plugin or plug-in wins
            // because the loop never breaks: "my_plugin_tool_plugin" gives "plugin".
            final String parts[] = name.split("_");

            for (String tag : parts) {
                if (tag.toLowerCase().contains("plugin") || tag.toLowerCase().contains("plug-in")) {
                    name = tag;
                }
            }
        }

        // A few known substrings map to fixed display names, checked on the reduced name before
        // camel-case splitting.
        if (name.contains("tpohm_")) {
            return "TP Open Hardware Monitor";
        }
        else if (name.contains("tpwe_")) {
            return "TP Windows Essentials";
        }
        else if (name.contains("YTMD") || name.toLowerCase().contains("ytmd") || name.trim().equalsIgnoreCase("youtube musicv2")) {
            return "YouTube Music Desktop (YTMD)";
        }
        else if (name.contains("itunes_")) {
            return "TP iTunes";
        }

        // Other names are split at camel-case boundaries, one round of double spaces is collapsed,
        // and two spellings are normalized to YouTube.
        return splitCamelCase(name).replace("  ", " ").replace("You Tube", "YouTube").replace("Youtube", "YouTube");
    }

    /**
     * Each "${value:" marker is taken together with the text up to the next "}" as an import id;
     * ids that match a created state by id or name, ignoring case, are skipped, and the rest pass
     * through toPluginDisplayName and are added once. For {"v":"${value:com.x.plugin.Temp}"} the
     * id is com.x.plugin.Temp and the entry is Temp.
     */
    private ArrayList<String> collectVariableImports(String actionJson, ArrayList<StateEntry> createdStatesByPlugins) {
        ArrayList<String> list = new ArrayList<>();

        int idx = actionJson.indexOf("${value:");
        int closing = actionJson.indexOf("}");

        while (idx > -1) {
            // The scan ends when the closing brace found lies before the marker; for the first
            // marker the brace is searched from the start of the text, so a "}" anywhere before it
            // ends the scan with an empty list.
            if (closing < idx) {
                return list;
            }

            String importId = actionJson.substring(idx, closing);
            importId = importId.replace("${value:", "");

            // Every id found, known or not, is printed to standard error before filtering.
            System.err.println("Import ID: " + importId);

            boolean searchForPlugin = true;

            // Ignore states that are already known.
            if (createdStatesByPlugins != null) {
                for (StateEntry entry : createdStatesByPlugins) {
                    if (entry.getId().equalsIgnoreCase(importId) || entry.getName().equalsIgnoreCase(importId)) {
                        searchForPlugin = false;
                    }
                }
            }

            if (searchForPlugin) {
                importId = toPluginDisplayName(importId);
                if (!list.contains(importId)) {
                    list.add(importId);
                }
            }

            // The next marker is searched after the current one and its closing brace after that
            // new position; once no marker is left the loop condition ends the scan.
            idx = actionJson.indexOf("${value:", idx + 1);
            closing = actionJson.indexOf("}", idx + 1);
        }

        return list;
    }

    /**
     * Inserts a space before an uppercase letter whose previous character is not uppercase, so
     * runs of capitals stay together: "myHTTPServer" becomes "my HTTPServer". Null and empty input
     * are returned unchanged.
     */
    public String splitCamelCase(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }

        StringBuilder result = new StringBuilder();
        result.append(s.charAt(0));

        for (int i = 1; i < s.length(); i++) {
            char currentChar = s.charAt(i);

            if (Character.isUpperCase(currentChar)) {
                // The second clause also requires a non-uppercase previous character, so it only
                // holds where the first clause already does; the space depends on the previous
                // character alone.
                if (!Character.isUpperCase(s.charAt(i - 1)) || (i < s.length() - 1 && Character.isUpperCase(s.charAt(i + 1)) && !Character.isUpperCase(s.charAt(i - 1)))) {
                    result.append(" ");
                }
            }

            result.append(currentChar);
        }

        return result.toString();
    }

    /**
     * Despite the parameter name this compares button ids, ignoring case, across the used area
     * only.
     */
    public boolean containsButtonText(String buttonIdName) {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                ButtonConfig config = getButton(x, y);
                if (config.getButtonId().equalsIgnoreCase(buttonIdName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * All 225 cells are scanned; each non-null cell contributes matches from its press and event
     * actions, tagged with this page's path and the cell's column and row.
     */
    public ArrayList<EventData> collectBindingsFor(StateDef state) {
        ArrayList<EventData> events = new ArrayList<>();

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);

                if (button != null) {
                    events.addAll(ThreadUtils.collectMatchingEntries(state, button.getPressActions(), 1, path, x, y));
                    events.addAll(ThreadUtils.collectMatchingEntries(state, button.getEventActions(), 1, path, x, y));
                }
            }
        }

        return events;
    }

    /**
     * Returns true at the first non-null cell among all 225 whose usesState accepts the
     * definition.
     */
    public boolean hasBinding(StateDef def) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);

                if (button != null && button.usesState(def)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors collectBindingsFor with a flow instead of a state, using the same constant argument,
     * page path and cell position for each match.
     */
    public Collection<? extends EventData> collectDependencies(Flow flow) {
        ArrayList<EventData> events = new ArrayList<>();

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);

                if (button != null) {
                    events.addAll(ThreadUtils.collectMatchingEntries(flow, button.getPressActions(), 1, path, x, y));
                    events.addAll(ThreadUtils.collectMatchingEntries(flow, button.getEventActions(), 1, path, x, y));
                }
            }
        }

        return events;
    }

    /**
     * An empty or null target cell is filled at once; an occupied one is only replaced after the
     * user confirms. Returns false, with the grid untouched, when the user declines.
     */
    public boolean placeButton(JSONObject presetJson, Coordinate coords) {
        ButtonConfig config = getButtonAt(coords);
        if (config == null || config.isEmptyButton()) {
            ButtonConfig button = ButtonConfig.fromJson(presetJson);
            grid[coords.x][coords.y] = button;
            // Updates are sent once with a null connection and then once for each open connection,
            // each time with a fresh empty ButtonConfig as the previous state so the whole button
            // is sent.
            grid[coords.x][coords.y].sendUpdates(coords.x, coords.y, new ButtonConfig(), this, null);

            for (ClientConnection connection : ConnectionManager.getInstance().getConnections()) {
                grid[coords.x][coords.y].sendUpdates(coords.x, coords.y, new ButtonConfig(), this, connection);
            }

            // Event registrations are posted again so updaters, listeners and file links of the
            // new button take effect without reloading the page.
            broadcastButtonEvents();
            return true;
        }

        // Confirmation popup.
        if (new ConfirmAlert(Messages.getMessage("PremadeControls.msg_overwrite_existing_button")).ask()) {
            ButtonConfig button = ButtonConfig.fromJson(presetJson);

            // Add to grid.
            grid[coords.x][coords.y] = button;
            grid[coords.x][coords.y].sendUpdates(coords.x, coords.y, new ButtonConfig(), this, null);

            for (ClientConnection connection : ConnectionManager.getInstance().getConnections()) {
                grid[coords.x][coords.y].sendUpdates(coords.x, coords.y, new ButtonConfig(), this, connection);
            }

            broadcastButtonEvents();
            return true;
        }

        return false;
    }

    /**
     * Runs the actions of every non-null cell among all 225, handing each one the page and its own
     * column and row.
     */
    public void applyToAllButtons(Config config, StringMap map, ClientConnection connection) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);
                if (button != null) {
                    button.runActions(config, this, x, y, map, connection);
                }
            }
        }
    }

    /**
     * States are gathered from the press and event actions of each used cell into one list through
     * FileCollector.collectStates with false.
     */
    public ArrayList<StateDef> collectResources() {
        ArrayList<StateDef> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);
                FileCollector.collectStates(list, config.getPressActions(), false);
                FileCollector.collectStates(list, config.getEventActions(), false);
            }
        }

        return list;
    }

    /**
     * Starts from the flows called directly by ExecuteTemplateAction in the used area, then
     * repeatedly adds flows called from the items of flows already listed. If A calls B and B
     * calls A, both are listed once and the loop ends because contains keeps duplicates out.
     */
    public ArrayList<Flow> collectTransitiveDependencies() {
        ArrayList<Flow> flows = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);

                addAllMissing(flows, extractFlows(config.getPressActions()));
                addAllMissing(flows, extractFlows(config.getEventActions()));
            }
        }

        // previousCount and currentCount are compared so the loop stops after a pass that adds
        // nothing. With two direct flows and no nested calls: 0 against 2 runs a pass, then 2
        // against 0 runs another, then 2 against 2 stops; with no flows at all no pass runs.
        int previousCount = flows.size();

        // Expand until the list no longer grows.
        for (int currentCount = 0; currentCount != previousCount; currentCount = flows.size()) {
            previousCount = currentCount;
            ArrayList<Flow> currentIterationFlows = new ArrayList<>();

            for (Flow flow : flows) {
                ArrayList<Action2> actions = flow.getFlowItems();
                addAllMissing(currentIterationFlows, extractFlows(actions));
            }

            addAllMissing(flows, currentIterationFlows);
        }

        return flows;
    }

    /**
     * Adds only flows not already present, using the list's equals-based contains, so the result
     * keeps first-found order without duplicates.
     */
    private void addAllMissing(ArrayList<Flow> flows, ArrayList<Flow> transitiveFlows) {
        for (Flow f : transitiveFlows) {
            if (!flows.contains(f)) {
                flows.add(f);
            }
        }
    }

    /**
     * Flow ids that FlowManager cannot resolve are skipped, as is a flow already found in the same
     * action list.
     */
    private ArrayList<Flow> extractFlows(ArrayList<Action2> actions) {
        ArrayList<Flow> flows = new ArrayList<>();

        for (Action2 action : actions) {
            if (action instanceof ExecuteTemplateAction) {
                final Flow flow = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) action).getFlowId());

                if (flow != null && !flows.contains(flow)) {
                    flows.add(flow);
                }
            }
        }

        return flows;
    }

    /**
     * Image files from the press and event actions of each used cell are gathered into one list by
     * FileCollector.collectImageFiles.
     */
    public ArrayList<File> collectImageFiles() {
        ArrayList<File> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);
                FileCollector.collectImageFiles(list, config.getPressActions());
                FileCollector.collectImageFiles(list, config.getEventActions());
            }
        }

        return list;
    }

    /**
     * Fills the list through FileCollector.collectAudioFiles for the press and event actions of
     * each used cell.
     */
    public ArrayList<File> collectIconFiles() {
        ArrayList<File> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);
                FileCollector.collectAudioFiles(list, config.getPressActions());
                FileCollector.collectAudioFiles(list, config.getEventActions());
            }
        }

        return list;
    }

    /**
     * Fills the list through FileCollector.collectTextFiles for the press and event actions of
     * each used cell.
     */
    public ArrayList<File> collectFontFiles() {
        ArrayList<File> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);
                FileCollector.collectTextFiles(list, config.getPressActions());
                FileCollector.collectTextFiles(list, config.getEventActions());
            }
        }

        return list;
    }

    /**
     * Fills the list through FileCollector.collectScriptFiles for the press and event actions of
     * each used cell.
     */
    public ArrayList<File> collectSoundFiles() {
        ArrayList<File> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);
                FileCollector.collectScriptFiles(list, config.getPressActions());
                FileCollector.collectScriptFiles(list, config.getEventActions());
            }
        }

        return list;
    }

    /**
     * Asset files of each used cell are added once each, compared by absolute path ignoring case.
     */
    public ArrayList<File> collectAllFiles() {
        ArrayList<File> list = new ArrayList<>();

        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                final ButtonConfig config = getButton(x, y);

                for (File f : config.getAssetFiles()) {
                    if (!containsFile(f, list)) {
                        list.add(f);
                    }
                }
            }
        }

        // File that is set as background image, if those are used:
        final File backgroundImageFile = new File(getBackgroundImagePath());
        // The background image is added whenever its path exists, without the duplicate check used
        // for button assets; with an empty image name that path is the icons folder itself.
        if (backgroundImageFile.exists()) {
            list.add(backgroundImageFile);
        }

        return list;
    }

    /**
     * Paths that differ only in letter case count as the same file.
     */
    private boolean containsFile(File f, ArrayList<File> list) {
        for (File existing : list) {
            if (existing.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike findButtonPosition, the match here is exact and case-sensitive, null-safe through
     * Objects.equals, and covers all 225 cells.
     */
    public boolean hasButtonId(String id) {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);

                if (button != null && Objects.equals(button.getButtonId(), id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only SetButtonStateAction2 press actions are rewritten, matching the old id ignoring case;
     * the page is saved once at the end and only when something changed.
     */
    public void renameButtonIdReferences(String oldId, String newId) {
        boolean changesMade = false;

        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);

                for (Action2 action : button.getPressActions()) {
                    if (action instanceof SetButtonStateAction2) {
                        SetButtonStateAction2 stateAction = (SetButtonStateAction2) action;
                        if (stateAction.getButtonId().equalsIgnoreCase(oldId)) {
                            changesMade = true;
                            stateAction.setButtonId(newId);
                        }
                    }
                }
            }
        }

        if (changesMade) {
            save();
        }
    }

    /**
     * Asks every one of the 225 cells to delete its asset files, passing the page title.
     */
    public void deletePage() {
        for (int x = 0; x < 15; x++) {
            for (int y = 0; y < 15; y++) {
                ButtonConfig button = getButton(x, y);
                button.deleteAssetFiles(getTitle());
            }
        }

        File backgroundImage = new File(AppPaths.getIconsFolder() + File.separator + getBackgroundImage());
        // The isFile check keeps an empty image name, which would point at the icons folder, from
        // deleting a directory.
        if (backgroundImage.isFile()) {
            backgroundImage.delete();
        }
    }

    /**
     * originalPath must contain a separator, because the old name is taken from the last segment;
     * "Games/Stream.tml" gives Stream, and "(main).tml" is shown as MainPage. The rename itself
     * runs only after the user confirms and enters a new name.
     */
    public void renamePage(String originalPath, ResultListener listener) {
        String oldPageName = originalPath.substring(originalPath.lastIndexOf(File.separator)).replace(File.separator, "").replace("(main).tml", "MainPage").replace(".tml", "");

        if (Dialogs.confirm(Messages.getMessage("MainFrame.Message_sure_to_rename_this_page"))) {
            TextInputDialog dialog = new TextInputDialog(oldPageName);
            dialog.setContentText(Messages.getMessage("MainFrame.Message_state_new_name_of_page"));
            dialog.initStyle(StageStyle.UNDECORATED);
            dialog.setHeaderText(Messages.getMessage("MainFrame.Message_Input_specify_name_for_page"));
            dialog.getDialogPane().getStylesheets().add("dialogs.css");
            dialog.getDialogPane().setPrefWidth(500);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMaxWidth(500);

            // Typed characters that file names cannot contain on common file systems are consumed
            // before they reach the editor.
            dialog.getEditor().addEventFilter(KeyEvent.KEY_TYPED, event -> {
                if ("<>:\"/\\|?*".contains(String.valueOf(event.getCharacter().charAt(0)))) {
                    event.consume();
                }
            });

            // The dialog window is placed at a point computed for a 500 by 200 box relative to the
            // main stage.
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
            Point definedPosition = ThreadUtils.centerPointFor(MainStage.instance, 500d, 200d);
            dialogStage.setX(definedPosition.x);
            dialogStage.setY(definedPosition.y);

            dialog.showAndWait().ifPresent(newPageName -> {
                // A blank name and any name containing "(main)" are rejected with an error; in
                // both cases nothing on disk changes.
                if (newPageName.trim().isEmpty()) {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_could_not_rename_page_name_is_empty"));
                    return;
                }

                if (newPageName.contains("(main)")) {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_rename_page_name_cannot_contain_main"));
                    return;
                }

                // From here on, every exit of the worker posts BusyTaskDoneEvent on the JavaFX
                // thread to close the progress state.
                EventBusHolder.getBus().post(new ProgressMessage("Renaming Page and references..."));

                // File and reference work runs off the JavaFX thread; dialogs and the listener are
                // reached through Platform.runLater.
                new Thread(() -> {
                    // Only the file name part of the relative path is renamed; the folder part
                    // stays as it is.
                    int lastSeparator = originalPath.lastIndexOf(File.separator);
                    // The old name is replaced once and literally, with regex characters quoted on
                    // both sides: "Games/Stream.tml" renamed from Stream to Live gives
                    // "Games/Live.tml".
                    String newFilePath = originalPath.substring(0, lastSeparator + 1) + originalPath.substring(lastSeparator + 1).replaceFirst(Pattern.quote(oldPageName), Matcher.quoteReplacement(newPageName));
                    File nFile = new File(AppPaths.getPagesFolder() + newFilePath);
                    File oldFile = new File(AppPaths.getPagesFolder() + originalPath);

                    // A change of letter case only, such as stream to Stream, is allowed even when
                    // the target reports as existing, since on a case-insensitive file system that
                    // is the old file itself; the exact same name, or any other existing name, is
                    // rejected.
                    boolean completeMatch = newPageName.equals(oldPageName);
                    boolean onlyCase = newPageName.equalsIgnoreCase(oldPageName);

                    if ((completeMatch || !onlyCase) && nFile.exists()) {
                        Platform.runLater(() -> {
                            EventBusHolder.getBus().post(new BusyTaskDoneEvent());
                            NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_could_not_rename_page_name_already_exists"));
                        });
                        return;
                    }

                    // renameTo reports failure only by returning false, which is shown as an error
                    // without touching references.
                    if (!oldFile.renameTo(nFile)) {
                        Platform.runLater(() -> {
                            EventBusHolder.getBus().post(new BusyTaskDoneEvent());
                            NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_renaming_file_failed"));
                        });
                        return;
                    }

                    // The renamed file is loaded into a fresh Page so its title and relative path
                    // can be set and saved; when loading does not return 1 this step is skipped,
                    // but references are still rewritten.
                    Page page = new Page();
                    int result = page.loadFromFile(nFile.getPath());
                    if (result == 1) {
                        page.setTitle(newPageName);
                        page.setPath(newFilePath);
                        page.save();
                    }

                    // References in the other pages are rewritten, connected clients are sent the
                    // old and new paths, and all pages are reloaded before the listener learns the
                    // new path.
                    PageManager.getInstance().replacePageReferences(originalPath, newFilePath);
                    ConnectionManager.getInstance().sendToAll(originalPath, newFilePath);
                    PageManager.getInstance().reload();

                    Platform.runLater(() -> {
                        listener.onResult(newFilePath);
                        EventBusHolder.getBus().post(new BusyTaskDoneEvent());
                    });
                }).start();
            });
        }
    }
}
