/*
 * Lets the user review the contents of an exported page archive (a zip file) and then import the
 * chosen parts into the application. Building the window starts a background thread that reads the
 * archive once to find its format version. It then reads it again with loadV1File or loadV2File to
 * fill the item lists for pages, flow templates, global states and external files, and refreshTree
 * shows those lists in a tree where each item carries the user's choice. The import button runs
 * performImport on another thread, which re-reads the zip several times in a fixed order. It
 * remaps page and flow references, adds or renames states, and extracts images and external files.
 * It then rewrites each page and flow with the collected maps before handing it to the page and
 * flow managers.
 */
package app.pageexport.ui;

import app.core.connection.ConnectionManager;
import app.core.controls.AppPaths;
import app.core.dialogs.ConfirmAlert;
import app.core.dialogs.Dialogs;
import app.core.dialogs.ListAlert;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.LocatedItem;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.frames.Messages;
import app.frames.MovableStage;
import app.main.MainStage;
import app.util.AssetRemapper;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.StageControls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Undecorated, draggable window that owns every list and counter filled during scanning and read
 * again during import; one instance serves one archive.
 */
public class PageImportStage extends MovableStage {

    /**
     * Dim layer with a spinner and a "Processing..." label, laid over the content while the
     * archive is being scanned or imported; buildUi shows it before the first scan and the scan
     * thread hides it when done.
     */
    private StackPane overlay = null;

    /**
     * Hidden root of the tree; its direct children are the group nodes of type 99 that refreshTree
     * builds, and each group's children are the real import entries.
     */
    protected TreeItem<ImportItem> rootItem;
    /**
     * Created once by resetTree or createTreePane and kept; refreshTree only swaps its root, so
     * the cell factory and style stay in place.
     */
    protected TreeView<ImportItem> treeView;

    /**
     * Archive being imported; every scan and extraction step opens it anew with its own stream, so
     * it must stay readable from construction until performImport has finished.
     */
    private File importFile = null;
    /**
     * Passed to the tree view as the style lookup variables lightColor and darkColor in resetTree,
     * for use by the ImportTreeView stylesheet rules.
     */
    private String lightColor = "#1a1a1a";
    private String darkColor = "#000000";

    /**
     * Entries of type 0: value holds the parsed Page, extra holds the page JSON string that
     * remapPageReferences refreshes and convertPages rewrites and parses again.
     */
    private ArrayList<ImportItem> pages = new ArrayList<>();
    /**
     * Entries of type 2 whose value is a StateDef; renameDuplicateStates changes these StateDef
     * objects in place when it gives them a free id.
     */
    private ArrayList<ImportItem> globalStates = new ArrayList<>();
    /**
     * Entries of type 1: value holds the parsed Flow, extra holds the flow JSON that
     * mapFlowReferences may rewrite with a new id and updateFlows parses again.
     */
    private ArrayList<ImportItem> flowTemplates = new ArrayList<>();
    private ArrayList<ImportItem> deferredItems = new ArrayList<>();

    /**
     * Display-only entries for loose files, typed 10 image, 11 audio, 12 text, 13 script and 14
     * misc; the actual copying is done by extractExternalFiles, which re-scans the zip instead of
     * reading these lists.
     */
    private ArrayList<ImportItem> externalImages = new ArrayList<>();
    private ArrayList<ImportItem> externalAudio = new ArrayList<>();
    private ArrayList<ImportItem> externalTexts = new ArrayList<>();
    private ArrayList<ImportItem> externalScripts = new ArrayList<>();
    private ArrayList<ImportItem> miscFiles = new ArrayList<>();

    /**
     * Per-group counts kept next to the lists; refreshTree decides from these counters, not from
     * the list sizes, whether an external file group is shown, and a non-zero miscCount also
     * triggers the non-standard files notice.
     */
    private int imageCount = 0;
    private int audioCount = 0;
    private int textCount = 0;
    private int scriptCount = 0;
    private int miscCount = 0;

    /**
     * Read by the Import button, which calls performImport only while this is false.
     */
    private boolean importing = false;

    String sourceId = "unknown-id";

    /**
     * Pages built by convertPages in the current import run; cleared just before conversion and
     * then scanned for plugin and feature needs when the result popup is built.
     */
    private ArrayList<Page> importedPages = new ArrayList<>();

    /**
     * Choices offered for an item that clashes with something already present. The ids are what
     * getChoice returns: 0 adds it as a new renamed asset, 1 replaces the existing one, 2 skips
     * it. The import steps match on these numbers.
     */
    public static ArrayList<ChoiceItem> existingAssetOptions = new ArrayList<>();
    /**
     * Choices for an item with no clash; it keeps ids 0 and 2, so replacing (id 1) cannot be
     * picked for something that does not exist yet.
     */
    public static ArrayList<ChoiceItem> newAssetOptions;
    /**
     * Same ids as newAssetOptions (0 and 2) with the renaming label, for items that may be added
     * under a new name or skipped but not replaced.
     */
    public static ArrayList<ChoiceItem> renameOnlyOptions;
    /**
     * Value types looked up by id from StateDef.getType() in applyStateValues; only ids -1, 0, 1
     * and 3 are listed.
     */
    public static ArrayList<ChoiceItem> valueTypes;

    static {
        // Labels are resolved through Messages once, when the class loads, so every window shares
        // the same option lists and labels.
        existingAssetOptions.add(new ChoiceItem(0, Messages.getMessage("Import.options.add_as_new_renamed_asset")));
        existingAssetOptions.add(new ChoiceItem(1, Messages.getMessage("Import.options.replace_existing_asset")));
        existingAssetOptions.add(new ChoiceItem(2, Messages.getMessage("Import.options.do_not_import")));
        newAssetOptions = new ArrayList<>();
        newAssetOptions.add(new ChoiceItem(0, Messages.getMessage("Import.options.add_as_new_asset")));
        newAssetOptions.add(new ChoiceItem(2, Messages.getMessage("Import.options.do_not_import")));
        renameOnlyOptions = new ArrayList<>();
        renameOnlyOptions.add(new ChoiceItem(0, Messages.getMessage("Import.options.add_as_new_renamed_asset")));
        renameOnlyOptions.add(new ChoiceItem(2, Messages.getMessage("Import.options.do_not_import")));
        valueTypes = new ArrayList<>();
        valueTypes.add(new ChoiceItem(-1, Messages.getMessage("Global.freeform")));
        valueTypes.add(new ChoiceItem(0, Messages.getMessage("Global.text")));
        valueTypes.add(new ChoiceItem(1, Messages.getMessage("Global.number")));
        valueTypes.add(new ChoiceItem(3, Messages.getMessage("Global.time")));
    }


    /**
     * Takes the archive to import and an identifier from the caller, then builds the window, which
     * at once starts the background scan.
     */
    public PageImportStage(File anImportFile, String aSourceId) {
        super();
        sourceId = aSourceId;
        // Must be assigned before buildUi, because buildUi ends by starting the scan thread that
        // opens importFile.
        importFile = anImportFile;
        buildUi();
    }


    /**
     * Lays out title bar, content and button bar inside a StackPane, adds the overlay as its last
     * child so it draws above everything else, and only then starts the scan.
     */
    private void buildUi() {
        this.initStyle(StageStyle.UNDECORATED);
        StackPane backPane = new StackPane();
        StageControls.applyBaseStyle(backPane, this);
        backPane.getStylesheets().add("frames.css");
        backPane.getStyleClass().add("baseStage");
        backPane.setStyle("-fx-background-color: #2a2a2a;");
        BorderPane mainPane = new BorderPane();
        // The button bar is created here, but the Import button does nothing useful until the scan
        // thread has filled the item lists.
        Node bottomRow = createButtonBar();
        mainPane.setBottom(bottomRow);
        // The title bar is made the drag handle, so moving the undecorated window works only by
        // dragging that strip.
        BorderPane topRow = StageControls.createTitleBar(this, Messages.getMessage("General.import"));
        this.makeDraggable(topRow);
        mainPane.setTop(topRow);

        // The main content
        Node middleRow = createContent();
        // createContent also creates treeView and rootItem, which refreshTree needs when the scan
        // finishes.
        mainPane.setCenter(middleRow);
        backPane.getChildren().add(mainPane);
        Scene scene = new Scene(backPane, 1000, 600);
        scene.setFill(Color.valueOf("#2a2a2a"));
        this.setScene(scene);
        // Escape closes the window the same way the Cancel button does; nothing is imported.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                hide();
            }
        });
        // Init the overlay
        overlay = new StackPane();
        // The overlay is sized to backPane through bindings, so it keeps covering the window if it
        // is resized.
        overlay.setStyle("-fx-background-color: #00000099;");
        overlay.prefWidthProperty().bind(backPane.widthProperty());
        overlay.prefHeightProperty().bind(backPane.heightProperty());
        backPane.getChildren().add(overlay);
        // A 36-pixel top margin keeps the overlay off the top strip of the window, so that strip
        // stays uncovered while work runs.
        StackPane.setMargin(overlay, new Insets(36, 0, 0, 0));
        ProgressIndicator indie = new ProgressIndicator();
        overlay.getChildren().add(indie);
        Label tempMessage = new Label("Processing...");
        // Padded 80 pixels down so the text sits below the spinner, which the StackPane centers in
        // the same spot.
        tempMessage.setPadding(new Insets(80, 0, 0, 0));
        tempMessage.setStyle("-fx-text-fill: white;");
        overlay.getChildren().add(tempMessage);
        // Visible before the scan starts; the scan thread hides it again through Platform.runLater
        // once the lists are filled.
        overlay.setVisible(true);
        startImport();
    }

    /**
     * Runs the scan off the FX thread. A first pass looks only for version.json. The version stays
     * 1 if there is no such entry or reading fails, becomes 2 when the JSON lacks a "version" key,
     * and otherwise takes the stored number. Then the matching loader fills the lists. For
     * example, {"version":2} or {} lead to loadV2File, while no version.json or {"version":3} fall
     * to loadV1File.
     */
    private void startImport() {
        new Thread(() -> {
            int version = 1;
            byte[] buffer = new byte[1024];
            try {
                FileInputStream fs = new FileInputStream(importFile);
                ZipInputStream zip = new ZipInputStream(fs);
                ZipEntry ze = zip.getNextEntry();
                while (ze != null) {
                    String filename = ze.getName();
                    // On macOS backslashes in entry names become the platform separator, so the
                    // checks that test for "/" still match; on other systems the name is kept as
                    // stored, which is why most checks test both separators.
                    if (DesktopUtils.isMac()) filename = filename.replace("\\", File.separator);
                    // Matched with contains, so an entry named version.json in any folder counts;
                    // if several exist, the last one read sets the version.
                    if (filename.contains("version.json")) {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop reads exactly one entry's bytes into memory.
                        while ((len = zip.read(buffer)) > 0) {
                            byteOut.write(buffer, 0, len);
                        }
                        String versionData = byteOut.toString("UTF-8");
                        if (versionData != null) {
                            JSONObject dataJson = new JSONObject(versionData);
                            // optInt falls back to 2 when the key is missing or not a number, so a
                            // version.json without a usable version selects the v2 loader.
                            version = dataJson.optInt("version", 2); // Defaults to version 2 (file format)
                        }
                    }
                    zip.closeEntry();
                    ze = zip.getNextEntry();
                    // Waits 10 ms after each entry; an archive with 300 entries therefore adds
                    // about 3 seconds to every pass, and each import step repeats this wait.
                    Thread.sleep(10);
                }
                zip.closeEntry();
                zip.close();
                fs.close();
            } catch (IOException ioe) {
                // Failures are only logged; version keeps whatever was read before the error, and
                // a loader still runs below.
                Logger.getInstance().logError("Pages", "Failed to import the page (1): " + ioe.getMessage());
            } catch (InterruptedException ie) {
                Logger.getInstance().logError("Pages", "Failed to import the page (3): " + ie.getMessage());
            } catch (Exception e) {
                Logger.getInstance().logError("Pages", "Failed to import the page (2): " + e.getMessage());
            }
            // The loader runs on this same background thread, after the version pass has closed
            // its stream.
            switch (version) {
                case 2: {
                    Logger.getInstance().logInfo("Pages", "Importing v2 Pages file.");
                    loadV2File();
                    break;
                }
                default: {
                    Logger.getInstance().logInfo("Pages", "Importing v1 Page file.");
                    loadV1File();
                    break;
                }
            }
            // Tree and dialog work is moved back to the FX thread, after both passes have finished
            // filling the lists.
            Platform.runLater(() -> {
                overlay.setVisible(false);
                refreshTree();
                // Shown only when misc files were found, to tell the user the archive carries
                // files of non-standard kinds.
                if (miscCount > 0) Dialogs.showInfo(Messages.getMessage("Import.message_import_includes_non_tp_files"));
            });
        }).start();
    }

    /**
     * Rebuilds the tree from the current lists. Each group is an ImportItem of type 99 whose value
     * is its item count, holding one child per entry. The Pages group is always added, even when
     * empty. Flow template and state groups appear only when their list has entries. External file
     * groups appear only when their counter is above zero.
     */
    private void refreshTree() {
        rootItem.getChildren().clear();
        // Pages
        ImportItem pagesImport = new ImportItem();
        pagesImport.setType(99); // Group
        pagesImport.setName(Messages.getMessage("MainStage.title_pages"));
        // For group nodes the value is the number of children, unlike real entries, where the
        // value is a Page, Flow or StateDef.
        pagesImport.setValue(pages.size());
        TreeItem<ImportItem> pagesFolder = new TreeItem(pagesImport);
        for (ImportItem pageItem : pages) {
            TreeItem<ImportItem> fit = new TreeItem(pageItem);
            pagesFolder.getChildren().add(fit);
        }
        // Each group starts expanded so the user sees every item and its choice without clicking.
        pagesFolder.setExpanded(true);
        rootItem.getChildren().add(pagesFolder);
        // Flows / Flow Templates
        if (flowTemplates.size() > 0) {
            ImportItem flowsImport = new ImportItem();
            flowsImport.setType(99); // Group
            flowsImport.setName(Messages.getMessage("MainStage.title_flow_templates"));
            flowsImport.setValue(flowTemplates.size());
            TreeItem<ImportItem> flowFolder = new TreeItem(flowsImport);
            for (ImportItem flowItem : flowTemplates) {
                TreeItem<ImportItem> fit = new TreeItem(flowItem);
                flowFolder.getChildren().add(fit);
            }
            flowFolder.setExpanded(true);
            rootItem.getChildren().add(flowFolder);
        }
        // Global States
        if (globalStates.size() > 0) {
            ImportItem statesImport = new ImportItem();
            statesImport.setType(99); // Group
            statesImport.setName(Messages.getMessage("MainStage.title_global_states"));
            statesImport.setValue(globalStates.size());
            TreeItem<ImportItem> stateFolder = new TreeItem(statesImport);
            for (ImportItem state : globalStates) {
                TreeItem<ImportItem> stateItem = new TreeItem(state);
                stateFolder.getChildren().add(stateItem);
            }
            stateFolder.setExpanded(true);
            rootItem.getChildren().add(stateFolder);
        }
        // External Images
        if (imageCount > 0) {
            ImportItem imagesImport = new ImportItem();
            imagesImport.setType(99); // Group
            imagesImport.setName(Messages.getMessage("Import.external_images"));
            imagesImport.setValue(imageCount);
            TreeItem<ImportItem> imagesFolder = new TreeItem(imagesImport);
            for (ImportItem imgItem : externalImages) {
                TreeItem<ImportItem> iit = new TreeItem(imgItem);
                imagesFolder.getChildren().add(iit);
            }
            imagesFolder.setExpanded(true);
            rootItem.getChildren().add(imagesFolder);
        }
        // External Audio
        if (audioCount > 0) {
            ImportItem audioImport = new ImportItem();
            audioImport.setType(99); // Group
            audioImport.setName(Messages.getMessage("Import.external_audio"));
            audioImport.setValue(audioCount);
            TreeItem<ImportItem> audioFolder = new TreeItem(audioImport);
            for (ImportItem audItem : externalAudio) {
                TreeItem<ImportItem> iut = new TreeItem(audItem);
                audioFolder.getChildren().add(iut);
            }
            audioFolder.setExpanded(true);
            rootItem.getChildren().add(audioFolder);
        }
        // External Texts
        if (textCount > 0) {
            ImportItem textImport = new ImportItem();
            textImport.setType(99); // Group
            textImport.setName(Messages.getMessage("Import.external_text_files"));
            textImport.setValue(textCount);
            TreeItem<ImportItem> textFolder = new TreeItem(textImport);
            for (ImportItem textItem : externalTexts) {
                TreeItem<ImportItem> tut = new TreeItem(textItem);
                textFolder.getChildren().add(tut);
            }
            textFolder.setExpanded(true);
            rootItem.getChildren().add(textFolder);
        }
        // External Scripts
        if (scriptCount > 0) {
            ImportItem scriptImport = new ImportItem();
            scriptImport.setType(99); // Group
            scriptImport.setName(Messages.getMessage("Import.external_scripts_files"));
            scriptImport.setValue(scriptCount);
            TreeItem<ImportItem> scriptFolder = new TreeItem(scriptImport);
            for (ImportItem scriptItem : externalScripts) {
                TreeItem<ImportItem> sut = new TreeItem(scriptItem);
                scriptFolder.getChildren().add(sut);
            }
            scriptFolder.setExpanded(true);
            rootItem.getChildren().add(scriptFolder);
        }
        // Misc Files
        if (miscCount > 0) {
            ImportItem miscImport = new ImportItem();
            miscImport.setType(99); // Group
            miscImport.setName("Misc. files");
            miscImport.setValue(miscCount);
            TreeItem<ImportItem> miscFolder = new TreeItem(miscImport);
            for (ImportItem miscItem : miscFiles) {
                TreeItem<ImportItem> miut = new TreeItem(miscItem);
                miscFolder.getChildren().add(miut);
            }
            miscFolder.setExpanded(true);
            rootItem.getChildren().add(miscFolder);
        }
        // treeView is normally set by createTreePane during buildUi; setRoot re-attaches rootItem
        // because resetTree may have replaced it after the view was built.
        if (treeView != null) {
            treeView.setRoot(rootItem);
            rootItem.setExpanded(true);
        }
    }


    /**
     * Reads a version 2 archive. A data.json entry holds three arrays: "pages" and "flows" contain
     * JSON strings, and "values" contains JSON objects. Other entries are sorted into external
     * file groups by folder name and extension. Any item that clashes with existing data is marked
     * disabled, which the import steps later treat as "needs a unique name or id" when choice 0 is
     * kept.
     */
    private void loadV2File() {
        byte[] buffer = new byte[1024];
        // Counters start at zero for this pass; entries are added to the lists as each matching
        // zip entry is met.
        audioCount = 0;
        imageCount = 0;
        scriptCount = 0;
        textCount = 0;
        miscCount = 0;
        try {
            FileInputStream fs = new FileInputStream(importFile);
            ZipInputStream zip = new ZipInputStream(fs);
            ZipEntry ze = zip.getNextEntry();
            while (ze != null) {
                String filename = ze.getName();
                if (DesktopUtils.isMac()) filename = filename.replace("\\", File.separator);
                // Pages, flows and values
                if (filename.contains("data.json")) {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        byteOut.write(buffer, 0, len);
                    }
                    String contentData = byteOut.toString("UTF-8");
                    if (contentData != null) {
                        JSONObject dataJson = new JSONObject(contentData);
                        // Pages
                        if (dataJson.has("pages")) {
                            JSONArray pagesJson = dataJson.getJSONArray("pages");
                            if (pagesJson != null) {
                                for (int p = 0; p < pagesJson.length(); p++) {
                                    // Each page is stored as a JSON string inside the array, so
                                    // getString is used and the string is parsed again by
                                    // Page.loadFromJson.
                                    String pageJson = pagesJson.getString(p);
                                    if (pageJson != null && !pageJson.isBlank()) {
                                        Page thePage = new Page();
                                        thePage.loadFromJson(pageJson, true);
                                        ImportItem tpItem = new ImportItem();
                                        tpItem.setType(0);
                                        // The raw string is kept because convertPages performs
                                        // text replacements on it before building the final page.
                                        tpItem.setExtra(pageJson);
                                        tpItem.setValue(thePage);
                                        tpItem.setName(thePage.getTitle());
                                        // A clash for pages means an existing page has the same
                                        // title; the item is disabled so choice 0 later leads to a
                                        // new unique page file.
                                        if (PageManager.getInstance().hasPageTitled(thePage.getTitle())) tpItem.setEnabled(false);
                                        pages.add(tpItem);
                                    }
                                }
                            }
                        }
                        // Flows
                        if (dataJson.has("flows")) {
                            JSONArray flowsJson = dataJson.getJSONArray("flows");
                            if (flowsJson != null) {
                                for (int f = 0; f < flowsJson.length(); f++) {
                                    String flowJson = flowsJson.getString(f);
                                    if (flowJson != null && !flowJson.isBlank()) {
                                        Flow theFlow = Flow.fromJson(new JSONObject(flowJson));
                                        ImportItem tpItem = new ImportItem();
                                        tpItem.setType(1);
                                        tpItem.setExtra(flowJson);
                                        tpItem.setValue(theFlow);
                                        tpItem.setName(theFlow.getName());
                                        // A clash for flows means a flow with the same id already
                                        // exists; mapFlowReferences later gives such flows a new
                                        // id.
                                        if (FlowManager.getInstance().findFlowById(theFlow.getId()) != null) tpItem.setEnabled(false);
                                        flowTemplates.add(tpItem);
                                    }
                                }
                            }
                        }
                        // Values/States
                        if (dataJson.has("values")) {
                            JSONArray statesJson = dataJson.getJSONArray("values");
                            if (statesJson != null) {
                                for (int s = 0; s < statesJson.length(); s++) {
                                    // State entries are objects, turned back into text for
                                    // StateDef.fromJson; no extra is stored, because the import
                                    // steps use the StateDef itself.
                                    JSONObject stateJson = statesJson.getJSONObject(s);
                                    if (stateJson != null) {
                                        StateDef state = StateDef.fromJson(stateJson.toString());
                                        ImportItem tpItem = new ImportItem();
                                        tpItem.setType(2);
                                        tpItem.setValue(state);
                                        tpItem.setName(state.getPrettyName());
                                        // A clash for values means the state id is already known
                                        // to ValueManager; renameDuplicateStates later creates a
                                        // "-copy" variant for these.
                                        if (ValueManager.getInstance().containsValue(state.getStateId())) tpItem.setEnabled(false);
                                        globalStates.add(tpItem);
                                    }
                                }
                            }
                        }
                    }
                }
                // External Images
                else if ((filename.contains("externalImages\\") || filename.contains("externalImages/")) &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                        // Extensions are tested with contains on the lower-cased name, so
                        // "externalImages/Logo.PNG" is counted, while "externalImages/logo.bmp"
                        // matches no group and is skipped.
                        imageCount += 1;
                        ImportItem efile = new ImportItem();
                        efile.setName(filename);
                        // Strips the folder part of the name for display, leaving the file name
                        // the user sees in the tree.
                        efile.stripFolderPrefixes();
                        efile.setType(10);
                        externalImages.add(efile);
                    }
                // External Audio
                else if ((filename.contains("externalAudio\\") || filename.contains("externalAudio/")) &&
                        (filename.toLowerCase().contains(".mp3") || filename.toLowerCase().contains(".wav"))) {
                        // Audio is recognised only for .mp3 and .wav inside an externalAudio
                        // folder; other audio formats there are not listed.
                        audioCount += 1;
                        ImportItem efile = new ImportItem();
                        efile.setName(filename);
                        efile.stripFolderPrefixes();
                        efile.setType(11);
                        externalAudio.add(efile);
                    }
                // External Text
                else if ((filename.contains("externalTexts\\") || filename.contains("externalTexts/")) &&
                        (filename.toLowerCase().contains(".txt") || filename.toLowerCase().contains(".rtf"))) {
                        // Text files are recognised only for .txt and .rtf inside an externalTexts
                        // folder.
                        textCount += 1;
                        ImportItem efile = new ImportItem();
                        efile.setName(filename);
                        efile.stripFolderPrefixes();
                        efile.setType(12);
                        externalTexts.add(efile);
                    }
                else if ((filename.contains("externalMisc\\") || filename.contains("externalMisc/"))) {
                    // Anything inside an externalMisc folder is listed whatever its extension,
                    // which also raises miscCount and so the notice shown after scanning.
                    miscCount += 1;
                    ImportItem efile = new ImportItem();
                    efile.setName(filename);
                    efile.stripFolderPrefixes();
                    efile.setType(14);
                    miscFiles.add(efile);
                }
                // External Scripts
                else if ((filename.contains("externalScripts\\") || filename.contains("externalScripts/")) &&
                        (filename.toLowerCase().contains(".bat") || filename.toLowerCase().contains(".ps1"))) {
                        // Script files are recognised only for .bat and .ps1 inside an
                        // externalScripts folder.
                        scriptCount += 1;
                        ImportItem efile = new ImportItem();
                        efile.setName(filename);
                        efile.stripFolderPrefixes();
                        efile.setType(13);
                        externalScripts.add(efile);
                    }
                // Entries that match no branch are skipped unread; closeEntry moves past their
                // data before the next entry is fetched.
                zip.closeEntry();
                ze = zip.getNextEntry();
                Thread.sleep(10);
            }
            zip.closeEntry();
            zip.close();
            fs.close();
        } catch (IOException ioe) {
            Logger.getInstance().logError("Pages", "Failed to import the page (1): " + ioe.getMessage());
        } catch (InterruptedException ie) {
            // Do nothing
        } catch (Exception e) {
            Logger.getInstance().logError("Pages", "Failed to import the page (2): " + e.getMessage());
        }
    }


    @SuppressWarnings("Duplicates")
    private void loadV1File() {
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fs = new FileInputStream(importFile);
            ZipInputStream zip = new ZipInputStream(fs);
            ZipEntry ze = zip.getNextEntry();
            while (ze != null) {
                String filename = ze.getName();
                if (DesktopUtils.isMac()) filename = filename.replace("\\", File.separator);
                if (filename.contains("states.json")) {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        byteOut.write(buffer, 0, len);
                    }
                    String jsonData = byteOut.toString("UTF-8");
                    if (jsonData != null) {
                        JSONObject dataJson = new JSONObject(jsonData);
                        // getJSONArray throws when the "states" key is missing; the outer catch
                        // logs it and ends the whole scan, so later entries are not read.
                        JSONArray globalStateData = dataJson.getJSONArray("states");
                        if (globalStateData != null) {
                            for (int g = 0; g < globalStateData.length(); g++) {
                                // optString gives an empty string for an element that is not a
                                // string, and the isBlank test below then skips it.
                                String stateJsonStr = globalStateData.optString(g);
                                if (stateJsonStr != null && !stateJsonStr.isBlank()) {
                                    StateDef gsData = StateDef.fromJson(stateJsonStr);
                                    ImportItem tpItem = new ImportItem();
                                    tpItem.setType(2);
                                    tpItem.setValue(gsData);
                                    tpItem.setName(gsData.getPrettyName());
                                    if (ValueManager.getInstance().containsValue(gsData.getStateId())) tpItem.setEnabled(false);
                                    globalStates.add(tpItem);
                                }
                            }
                        }
                    }
                } else if (filename.contains("flows.json")) {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        byteOut.write(buffer, 0, len);
                    }
                    String jsonData = byteOut.toString("UTF-8");
                    if (jsonData != null) {
                        JSONObject dataJson = new JSONObject(jsonData);
                        // As with states, a missing "flows" key throws and stops the scan through
                        // the outer catch.
                        JSONArray flowData = dataJson.getJSONArray("flows");
                        if (flowData != null) {
                            for (int fl = 0; fl < flowData.length(); fl++) {
                                String flowJsonStr = flowData.getString(fl);
                                if (flowJsonStr != null && !flowJsonStr.isBlank()) {
                                    Flow flData = Flow.fromJson(new JSONObject(flowJsonStr));
                                    ImportItem tpItem = new ImportItem();
                                    tpItem.setType(1);
                                    tpItem.setExtra(flowJsonStr);
                                    tpItem.setValue(flData);
                                    tpItem.setName(flData.getName());
                                    if (FlowManager.getInstance().findFlowById(flData.getId()) != null) tpItem.setEnabled(false);
                                    flowTemplates.add(tpItem);
                                }
                            }
                        }
                    }
                }
                // Files in misc\ are listed by their kind
                else if (filename.contains("misc\\") &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                    // The misc branches are tested in order image, audio, text and then catch-all,
                    // so "misc\song.WAV" is listed as audio and "misc\notes.pdf" as a misc file;
                    // only the backslash form of the folder is matched here.
                    Logger.getInstance().logInfo("Pages", "Import Page Processing - Image - " + filename);
                    imageCount += 1;
                    ImportItem efile = new ImportItem();
                    efile.setName(filename);
                    efile.stripFolderPrefixes();
                    efile.setType(10);
                    externalImages.add(efile);
                } else if (filename.contains("misc\\") &&
                        (filename.toLowerCase().contains(".mp3") || filename.toLowerCase().contains(".wav"))) {
                    Logger.getInstance().logInfo("Pages", "Import Page Processing - Audio - " + filename);
                    audioCount += 1;
                    ImportItem efile = new ImportItem();
                    efile.setName(filename);
                    efile.stripFolderPrefixes();
                    efile.setType(11);
                    externalAudio.add(efile);
                } else if (filename.contains("misc\\") &&
                        (filename.toLowerCase().contains(".txt") || filename.toLowerCase().contains(".rtf"))) {
                    Logger.getInstance().logInfo("Pages", "Import Page Processing - Text - " + filename);
                    textCount += 1;
                    ImportItem efile = new ImportItem();
                    efile.setName(filename);
                    efile.stripFolderPrefixes();
                    efile.setType(12);
                    externalTexts.add(efile);
                } else if (filename.contains("misc\\")) {
                    Logger.getInstance().logInfo("Pages", "Import Page Processing - Misc - " + filename);
                    miscCount += 1;
                    ImportItem efile = new ImportItem();
                    efile.setName(filename);
                    efile.stripFolderPrefixes();
                    efile.setType(14);
                    miscFiles.add(efile);
                }
                // Build the Page
                else if (filename.toLowerCase().contains(".tml")) {
                    Logger.getInstance().logInfo("Pages", "Import Page Processing - Page - " + filename);
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    int len;
                    while ((len = zip.read(buffer)) > 0) {
                        byteOut.write(buffer, 0, len);
                    }
                    String pageJson = byteOut.toString("UTF-8");
                    // The full page JSON is logged before and after parsing, so large pages
                    // produce large log lines.
                    Logger.getInstance().logInfo("Pages", "RAW PAGE FOUND 001: " + pageJson);
                    if (pageJson != null && !pageJson.isBlank()) {
                        Page thePage = new Page();
                        thePage.loadFromJson(pageJson, true);
                        ImportItem tpItem = new ImportItem();
                        tpItem.setType(0);
                        tpItem.setExtra(pageJson);
                        tpItem.setValue(thePage);
                        tpItem.setName(thePage.getTitle());
                        Logger.getInstance().logInfo("Pages", "RAW PAGE FOUND 002: " + thePage.toJsonString());
                        // Same title clash rule as in the version 2 loader; the item is disabled
                        // so choice 0 later gives it a unique file.
                        if (PageManager.getInstance().hasPageTitled(thePage.getTitle())) tpItem.setEnabled(false);
                        pages.add(tpItem);
                    }
                }
                zip.closeEntry();
                ze = zip.getNextEntry();
                Thread.sleep(10);
            }
            zip.closeEntry();
            zip.close();
            fs.close();
        } catch (IOException ioe) {
            Logger.getInstance().logError("Pages", "Failed to import the page (1): " + ioe.getMessage());
        } catch (InterruptedException ie) {
            Logger.getInstance().logError("Pages", "Failed to import the page (3): " + ie.getMessage());
        } catch (Exception e) {
            Logger.getInstance().logError("Pages", "Failed to import the page (2): " + e.getMessage());
        }
    }


    /**
     * Stacks the explanation text above the tree pane; the tree is created here, before the scan
     * thread can call refreshTree.
     */
    private Node createContent() {
        VBox mainBox = new VBox();
        Label infoLabel = new Label(Messages.getMessage("Import.Pages.explain_message"));
        infoLabel.setWrapText(true);
        infoLabel.setStyle("-fx-text-fill: #ffffff; ");
        // Fixed 50-pixel height for the wrapped explanation, with 20-pixel margins on all sides.
        StageControls.setControlHeight(infoLabel, 50);
        mainBox.getChildren().add(infoLabel);
        VBox.setMargin(infoLabel, new Insets(20, 20, 20, 20));
        VBox.setVgrow(infoLabel, Priority.ALWAYS);
        // Setup the file box
        Node treeBlock = createTreePane();
        mainBox.getChildren().add(treeBlock);
        return mainBox;
    }


    /**
     * Wraps the tree view in a box that may grow; the cell factory hands this stage to each
     * ImportItemCell, which renders every row of the tree.
     */
    private Node createTreePane() {
        VBox box = new VBox();
        VBox.setVgrow(box, Priority.SOMETIMES);
        resetTree();
        // resetTree has already created treeView, so this line only acts if it did not.
        if (treeView == null) treeView = new TreeView<>(rootItem);
        treeView.setShowRoot(false);
        // A very large preferred height makes the tree ask for all vertical room; the parent
        // layout limits it to what is left.
        treeView.setPrefHeight(5000);
        treeView.setCellFactory(p -> new ImportItemCell(this));
        box.getChildren().add(treeView);
        return box;
    }


    /**
     * Replaces the root with a new empty TreeItem and sets up the view's style class and color
     * variables. An existing view keeps showing its old root until refreshTree calls setRoot.
     */
    private void resetTree() {
        if (rootItem != null) rootItem.getChildren().clear();
        rootItem = new TreeItem<>();
        if (treeView == null) {
            treeView = new TreeView<>(rootItem);
        }
        treeView.getStyleClass().add("ImportTreeView");
        // Builds a style string such as "lightColor: #1a1a1a; darkColor: #000000;", which defines
        // lookup colors the ImportTreeView stylesheet can refer to.
        String colorStyle = "lightColor: " + lightColor + "; " +
                "darkColor: " + darkColor + ";";
        treeView.setStyle(colorStyle);
    }


    /**
     * Builds the Cancel and Import buttons. Cancel only hides the window. Import starts
     * performImport unless the importing flag is set.
     */
    private Node createButtonBar() {
        // Make the Action Bar
        HBox buttons = new HBox();
        buttons.setAlignment(Pos.BOTTOM_RIGHT);
        Button cancelButton = new Button(Messages.getMessage("General_cancel"));
        // A large preferred width plus HGrow ALWAYS on both buttons makes them share the bar's
        // width equally.
        cancelButton.setPrefWidth(2500);
        cancelButton.setOnAction(event -> {
            hide();
        });
        cancelButton.getStyleClass().add("secundaryButton");
        Button actionButton = new Button(Messages.getMessage("General.import"));
        actionButton.setPrefWidth(2500);
        actionButton.getStyleClass().add("primaryButton");
        actionButton.setOnAction(event -> {
            if (!importing) performImport();
        });
        buttons.getChildren().add(cancelButton);
        buttons.getChildren().add(actionButton);
        HBox.setHgrow(cancelButton, Priority.ALWAYS);
        HBox.setHgrow(actionButton, Priority.ALWAYS);
        // Outer margins of 8 and inner margins of 4 on each button give an 8-pixel gap between
        // them, matching the outer edges.
        HBox.setMargin(cancelButton, new Insets(0, 4, 8, 8));
        HBox.setMargin(actionButton, new Insets(0, 8, 8, 4));
        actionButton.setStyle("-fx-");
        return buttons;
    }


    /**
     * Runs the import on a background thread in a fixed order. Page and flow references are
     * remapped first, because those steps rewrite each item's extra JSON and return old-to-new
     * maps. States are then added, updated or renamed, and images and external files are written
     * out, each step returning a map. convertPages and updateFlows finally apply all maps to every
     * page and flow. A popup on the FX thread then reports missing upgrades or plugins.
     */
    private void performImport() {
        Platform.runLater(() -> {
            // The overlay is shown through runLater because this method may run before the FX
            // thread has finished the click handling.
            overlay.setVisible(true);
        });
        new Thread(() -> {
            // 0. Find/remap all page references.
            HashMap<String, String> pageMap = remapPageReferences();
            // 0. Find/remap all flow references.
            HashMap<Integer, Integer> flowRemap = mapFlowReferences();
            // 1. Apply/Create global state references. (4 Steps)
            //a. Do all the global states that need to be imported that wont change.
            restoreStates();
            //b. Do global state values update.
            applyStateValues();
            // c. Deal with simple image imports and fill in reference data for them.
            HashMap<String, String> iconMap = importImageFiles();
            // d. Do state renames for states that need it.
            ArrayList<StateEntry> stateRenames = renameDuplicateStates();
            // 2. Extract all external files and use a file map for later.
            HashMap<String, String> fileMap = extractExternalFiles();
            // 3. Convert the pages (Replace instances of any "renamed" states) and store in manager. (With full remap.)
            importedPages.clear();
            // Holds the first converted page, or null when the archive has no pages; it is the
            // page offered for navigation at the end.
            Page firstPage = convertPages(fileMap, stateRenames, pageMap, flowRemap, iconMap);
            // 4. Convert the flows (Replace instances of any "renamed" states) and store in manager. (With full remap.)
            updateFlows(fileMap, stateRenames, pageMap, flowRemap, iconMap);
            // 5. Scan for plugins and show missing popup.
            Platform.runLater(() -> {
                // These flags collect, across all imported pages, which paid features or graphics
                // upgrades the pages use.
                boolean needsPro = false;
                boolean needsEdgeGfx = false;
                boolean needsRGBGfx = false;
                boolean needsRetroGfx = false;
                // Any state rename marks the import as needing the Pro upgrade.
                if (stateRenames.size() > 0) {
                    needsPro = true;
                }
                ArrayList<String> pluginNames = new ArrayList<>();
                for (Page importedPage : importedPages) {
                    // Plugin names are gathered once each, in the order first seen, across all
                    // imported pages.
                    for (String plName : importedPage.collectImportedPlugins(true, stateRenames)) {
                        if (!pluginNames.contains(plName)) pluginNames.add(plName);
                    }
                    if (importedPage.isExtendedLayout()) {
                        needsPro = true;
                    }
                    // Each navigation type number is later checked with the matching feature
                    // number on ConnectionManager, for example 201 with checkFeature(201).
                    if (importedPage.usesNavigationType(201)) {
                        needsRGBGfx = true;
                    }
                    if (importedPage.usesNavigationType(101)) {
                        needsEdgeGfx = true;
                    }
                    if (importedPage.usesNavigationType(501)) {
                        needsRetroGfx = true;
                    }
                }
                // The import window closes before the result popup, which is placed using the main
                // stage's bounds.
                hide();
                ListAlert rowPopup = new ListAlert("Success", Messages.getMessage("MainFrame.Message_import_success"),
                        MainStage.instance.getX(), MainStage.instance.getY(), MainStage.instance.getWidth(), MainStage.instance.getHeight());
                // The Pro row is added only when the connection manager does not report ready.
                if (needsPro && !ConnectionManager.getInstance().getReady()) rowPopup.addRow("ic_notif_normal.png", "This Page requires the Pro Upgrade.");
                if (pluginNames.size() > 0) {
                    // Builds one multi-line row, for example "...:\n\n - PluginA\n - PluginB\n",
                    // listing every required plugin.
                    String nameString = Messages.getMessage("Page.Import.page_requires_one_or_more_plugins") + ":\n\n";
                    for (String plName : pluginNames) {
                        nameString += (" - " + plName + "\n");
                    }
                    rowPopup.addRow("ic_notif_normal.png", nameString);
                }
                if (needsEdgeGfx && !ConnectionManager.getInstance().checkFeature(101)) {
                    rowPopup.addRow("ic_notif_normal.png", "A Page makes use of the Edges Graphics Upgrade. Visuals may appear differently without it.");
                }
                if (needsRGBGfx && !ConnectionManager.getInstance().checkFeature(201)) {
                    rowPopup.addRow("ic_notif_normal.png", "A Page makes use of the RGB Graphics Upgrade. Visuals may appear differently without it.");
                }
                if (needsRetroGfx && !ConnectionManager.getInstance().checkFeature(501)) {
                    rowPopup.addRow("ic_notif_normal.png", "A Page makes use of the Retro LC Graphics Upgrade. Visuals may appear differently without it.");
                }
                rowPopup.showRows(true);
                // Asks the user only when at least one page was converted; if confirmed, an event
                // with code 1001 and the page's path is posted on the shared event bus.
                if (firstPage != null && new ConfirmAlert(Messages.getMessage("Page.Import.question_do_you_want_to_go_to_the_page")).ask()) {
                    EventBusHolder.getBus().post(new LocatedItem(1001, firstPage.getPath()));
                }
            });
            // 6. Schedule Frame refresh for all pages.
            scheduleRefresh();
        }).start();
    }


    public void scheduleRefresh() {
        new Thread(new Runnable() {
            public void run() {
                // Do Nothing
            }
        }).start();
    }


    /**
     * Copies image entries under img or icons folders into the icons folder. Each copy gets a new
     * name made of "import_", a timestamp to the second, the entry's position in the zip and an
     * extension. The map goes from the entry name without its folder to the new file name. For
     * example, a third entry "img/BG_sky.jpg" becomes "BG_import_<time>_3.jpg" with key
     * "BG_sky.jpg".
     */
    private HashMap<String, String> importImageFiles() {
        HashMap<String, String> iconMap = new HashMap<>();
        int fileCounter = 0;
        // The timestamp ties names to this run; fileCounter counts every entry, not just images,
        // so names within one run never repeat.
        String zDate = "import_" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss")) + "_";
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fs = new FileInputStream(importFile);
            ZipInputStream zip = new ZipInputStream(fs);
            ZipEntry ze = zip.getNextEntry();
            while (ze != null) {
                fileCounter += 1;
                String filename = ze.getName();
                System.err.println("Importing: " + filename);
                if (DesktopUtils.isMac()) filename = filename.replace("\\", File.separator);
                if ((filename.contains("img\\") || filename.contains("img/")) &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                    // Extension checks run in the order png, jpg, gif, and each later match
                    // overwrites the earlier one; a name containing both .jpg and .gif is saved as
                    // .gif.
                    String fileType = ".png";
                    if (filename.toLowerCase().contains(".jpg")) fileType = ".jpg";
                    if (filename.toLowerCase().contains(".gif")) fileType = ".gif";
                    String animPrefix = "";
                    // Names containing "BG_" anywhere keep a leading "BG_" on the new file name,
                    // so the new name still starts with that marker.
                    if (filename.contains("BG_")) animPrefix = "BG_";
                    String iconPath = AppPaths.getIconsFolder() + File.separator + animPrefix + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(iconPath));
                    // The key is built from the raw entry name with only the img folder prefix
                    // removed; convertPages and updateFlows replace every occurrence of this key
                    // in the JSON text.
                    iconMap.put(ze.getName().replace("img/", "").replace("img\\", ""), animPrefix + zDate + fileCounter + fileType);
                } else if ((filename.contains("icons\\") || filename.contains("icons/")) &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                    String fileType = ".png";
                    if (filename.toLowerCase().contains(".jpg")) fileType = ".jpg";
                    if (filename.toLowerCase().contains(".gif")) fileType = ".gif";
                    String iconPath = AppPaths.getIconsFolder() + File.separator + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(iconPath));
                    // Icons follow the same naming without the BG_ rule, and are keyed with the
                    // icons folder prefix removed.
                    iconMap.put(ze.getName().replace("icons/", "").replace("icons\\", ""), zDate + fileCounter + fileType);
                }
                zip.closeEntry();
                ze = zip.getNextEntry();
                Thread.sleep(10);
            }
            zip.closeEntry();
            zip.close();
            fs.close();
        } catch (IOException ioe) {
            Logger.getInstance().logError("Pages", "Failed to import the page (1): " + ioe.getMessage());
        } catch (InterruptedException ie) {
            // Do Nothing
        } catch (Exception e) {
            Logger.getInstance().logError("Pages", "Failed to import the page (2): " + e.getMessage());
        }
        return iconMap;
    }


    /**
     * Gives a new id to each flow kept as a new asset (choice 0) that clashed with an existing id.
     * Flow.makeUnique returns that id, the item's extra JSON is rewritten to carry it, and old to
     * new is recorded. Flows without a clash, flows set to replace and skipped flows keep their
     * ids and are absent from the map.
     */
    @SuppressWarnings("Duplicates")
    private HashMap<Integer, Integer> mapFlowReferences() {
        HashMap<Integer, Integer> flowIds = new HashMap<>();
        for (ImportItem importItem : flowTemplates) {
            Flow flowData = (Flow) importItem.getValue();
            int oldId = flowData.getId();
            if (importItem.getChoice() == 0) {
                if (!importItem.isEnabled()) {
                    int newId = flowData.makeUnique();
                    // The extra JSON must be refreshed because updateFlows builds the flow again
                    // from extra, not from the Flow object.
                    importItem.setExtra(flowData.toJson().toString());
                    flowIds.put(oldId, newId);
                }
            } else if (importItem.getChoice() == 1) {
                // Nothing to do
            }
        }
        return flowIds;
    }


    @SuppressWarnings("Duplicates")
    private HashMap<String, String> remapPageReferences() {
        HashMap<String, String> pageNames = new HashMap<>();
        for (ImportItem importItem : pages) {
            Page pageData = (Page) importItem.getValue();
            String pageName = pageData.getTitle();
            String oldPath = pageData.getPath();
            if (importItem.getChoice() == 0) {
                if (importItem.isEnabled()) {
                    String fullName = File.separator + pageName + ".tml";
                    pageData.setPath(fullName);
                    // Refreshes the stored JSON so convertPages, which parses extra, sees the new
                    // path.
                    importItem.setExtra(pageData.toJsonString());
                    pageNames.put(oldPath, fullName);
                } else { // Make Unique
                    // nextPageFile receives the page itself, and the JSON is taken from pageData
                    // right after, so the page object carries the new file name into extra.
                    String pageSubpath = PageManager.getInstance().nextPageFile(pageData);
                    importItem.setExtra(pageData.toJsonString());
                    pageNames.put(oldPath, pageSubpath);
                }
            } else if (importItem.getChoice() == 1) {
                String fullName = File.separator + pageName + ".tml";
                pageData.setPath(fullName);
                importItem.setExtra(pageData.toJsonString());
                pageNames.put(oldPath, fullName);
            }
        }
        return pageNames;
    }


    /**
     * For every state set to replace (choice 1), hands id, pretty name, default value and the
     * matching type choice from valueTypes to ValueManager.findOrAddValue.
     */
    private void applyStateValues() {
        for (ImportItem importItem : globalStates) {
            if (importItem.getChoice() == 1) {
                StateDef stateDef = (StateDef) importItem.getValue();
                ValueManager.getInstance().findOrAddValue(stateDef.getStateId(), stateDef.getPrettyName(),
                        stateDef.getDefaultValue(), ChoiceItem.findById(stateDef.getType(), valueTypes));
            }
        }
    }


    /**
     * Adds each state kept as new (choice 0) that did not clash with an existing id; clashing ones
     * are left for renameDuplicateStates.
     */
    private void restoreStates() {
        for (ImportItem importItem : globalStates) {
            if (importItem.getChoice() == 0) {
                if (importItem.isEnabled()) {
                    StateDef stateData = (StateDef) importItem.getValue();
                    ValueManager.getInstance().addValue(stateData);
                }
            }
        }
    }


    /**
     * Gives each clashing state kept as new a free id by appending "-copy" and a counter, and
     * renames it the same way. If "score" and "score-copy1" exist, the loop stops at "score-copy2"
     * and the pretty name "Score" becomes "Score-copy2". The StateDef is changed in place, added
     * to ValueManager, and described in a StateEntry for the conversions.
     */
    private ArrayList<StateEntry> renameDuplicateStates() {
        ArrayList<StateEntry> replacements = new ArrayList<>();
        for (ImportItem importItem : globalStates) {
            if (importItem.getChoice() == 0) {
                if (!importItem.isEnabled()) {
                    StateDef stateData = (StateDef) importItem.getValue();
                    String oldPlaceholder = stateData.toPlaceholder();
                    String oldPrettyName = stateData.getPrettyName();
                    String oldStateId = stateData.getStateId();
                    int counter = 0;
                    String uniqueId = stateData.getStateId();
                    boolean haveIt = ValueManager.getInstance().containsValue(uniqueId);
                    // Starts from the original id; if that id is no longer present, counter stays
                    // 0, the id is kept and the name gains "-copy0".
                    while (haveIt) {
                        counter += 1;
                        uniqueId = stateData.getStateId() + "-copy" + counter;
                        haveIt = ValueManager.getInstance().containsValue(uniqueId);
                    }
                    String newName = stateData.getPrettyName() + "-copy" + counter;
                    stateData.setPrettyName(newName);
                    stateData.setStateId(uniqueId);
                    ValueManager.getInstance().addValue(stateData);
                    // We need a record to correctly update the flows
                    StateEntry entry = new StateEntry();
                    // The new placeholder is taken after setPrettyName and setStateId, so it
                    // reflects the renamed state.
                    entry.addPlaceholder(oldPlaceholder, stateData.toPlaceholder());
                    entry.addStateId(oldStateId, uniqueId);
                    entry.addPrettyName(oldPrettyName, newName);
                    replacements.add(entry);
                }
            }
        }
        return replacements;
    }


    @SuppressWarnings("SpellCheckingInspection")
    private HashMap<String, String> extractExternalFiles() {
        HashMap<String, String> fileMapData = new HashMap<>();
        int fileCounter = 0;
        // Computed again here rather than shared with importImageFiles, so the two steps may carry
        // different timestamps.
        String zDate = "import_" + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss")) + "_";
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fs = new FileInputStream(importFile);
            ZipInputStream zip = new ZipInputStream(fs);
            ZipEntry ze = zip.getNextEntry();
            while (ze != null) {
                fileCounter += 1;
                String filename = ze.getName();
                if (DesktopUtils.isMac()) filename = filename.replace("\\", File.separator);
                if ((filename.contains("externalImages\\") || filename.contains("externalImages/")) &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                    String fileType = ".png";
                    if (filename.toLowerCase().contains(".jpg")) fileType = ".jpg";
                    if (filename.toLowerCase().contains(".gif")) fileType = ".gif";
                    String imagePath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(imagePath));
                    // The key is the raw entry name as stored in the zip, not the
                    // separator-adjusted one; AssetRemapper.remapFilePaths receives this map.
                    fileMapData.put(ze.getName(), imagePath);
                } else if ((filename.contains("externalAudio\\") || filename.contains("externalAudio/")) &&
                        (filename.toLowerCase().contains(".mp3") || filename.toLowerCase().contains(".wav"))) {
                    // Audio defaults to .mp3 and becomes .wav only when the name contains .wav;
                    // text and scripts likewise default to .txt and .bat.
                    String fileType = ".mp3";
                    if (filename.toLowerCase().contains(".wav")) fileType = ".wav";
                    String audioPath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(audioPath));
                    fileMapData.put(ze.getName(), audioPath);
                } else if ((filename.contains("externalTexts\\") || filename.contains("externalTexts/")) &&
                        (filename.toLowerCase().contains(".txt") || filename.toLowerCase().contains(".rtf"))) {
                    String filetype = ".txt";
                    if (filename.toLowerCase().contains(".rtf")) filetype = ".rtf";
                    String textPath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + filetype;
                    writeEntryToFile(zip, buffer, new File(textPath));
                    fileMapData.put(ze.getName(), textPath);
                } else if ((filename.contains("externalScripts\\") || filename.contains("externalScripts/")) &&
                        (filename.toLowerCase().contains(".bat") || filename.toLowerCase().contains(".ps1"))) {
                    String filetype = ".bat";
                    if (filename.toLowerCase().contains(".ps1")) filetype = ".ps1";
                    String scriptPath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + filetype;
                    writeEntryToFile(zip, buffer, new File(scriptPath));
                    fileMapData.put(ze.getName(), scriptPath);
                } else if ((filename.contains("misc\\") || filename.contains("misc/")) &&
                        (filename.toLowerCase().contains(".png") || filename.toLowerCase().contains(".jpg") || filename.toLowerCase().contains(".gif"))) {
                    String fileType = ".png";
                    if (filename.toLowerCase().contains(".jpg")) fileType = ".jpg";
                    if (filename.toLowerCase().contains(".gif")) fileType = ".gif";
                    String imagePath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(imagePath));
                    fileMapData.put(ze.getName(), imagePath);
                } else if ((filename.contains("misc\\") || filename.contains("misc/")) &&
                        (filename.toLowerCase().contains(".mp3") || filename.toLowerCase().contains(".wav"))) {
                    String fileType = ".mp3";
                    if (filename.toLowerCase().contains(".wav")) fileType = ".wav";
                    String audioPath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + fileType;
                    writeEntryToFile(zip, buffer, new File(audioPath));
                    fileMapData.put(ze.getName(), audioPath);
                } else if ((filename.contains("misc\\") || filename.contains("misc/")) &&
                        (filename.toLowerCase().contains(".txt") || filename.toLowerCase().contains(".rtf"))) {
                    String filetype = ".txt";
                    if (filename.toLowerCase().contains(".rtf")) filetype = ".rtf";
                    String textPath = AppPaths.getMiscFolder() + File.separator + zDate + fileCounter + filetype;
                    writeEntryToFile(zip, buffer, new File(textPath));
                    fileMapData.put(ze.getName(), textPath);
                } else if (filename.contains("misc\\") || filename.contains("misc/")) {
                    // The catch-all case keeps only the file's base name, writes it directly into
                    // the misc folder, replacing any file already there with that name, and is
                    // keyed by that base name rather than the full entry name.
                    String justName = (new File(ze.getName())).getName();
                    String miscPath = AppPaths.getMiscFolder() + File.separator + justName;
                    writeEntryToFile(zip, buffer, new File(miscPath));
                    fileMapData.put(justName, miscPath);
                }
                zip.closeEntry();
                ze = zip.getNextEntry();
                Thread.sleep(10);
            }
            zip.closeEntry();
            zip.close();
            fs.close();
        } catch (IOException ioe) {
            Logger.getInstance().logError("Pages", "Failed to import the page (1): " + ioe.getMessage());
        } catch (InterruptedException ie) {
            // Do Nothing
        } catch (Exception e) {
            Logger.getInstance().logError("Pages", "Failed to import the page (2): " + e.getMessage());
        }
        return fileMapData;
    }


    /**
     * Copies the rest of the zip's current entry into the given file using the caller's buffer. IO
     * errors are printed and not rethrown, so the caller goes on to the next entry and still
     * records its mapping.
     */
    private void writeEntryToFile(ZipInputStream zip, byte[] buffer, File filePath) {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            int len;
            while ((len = zip.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds and places every page from the item's extra JSON. State placeholders and image names
     * are swapped as plain text before parsing, then file paths, state links, flow ids and page
     * paths are remapped on the parsed page. Every item is converted and recorded in importedPages
     * whatever its choice. Only choices 0 and 1 are handed to PageManager. The first converted
     * page is returned.
     */
    private Page convertPages(HashMap<String, String> fileMapData, // From extractExternalFiles()
                              ArrayList<StateEntry> stateRepl,   // From renameDuplicateStates()
                              HashMap<String, String> pageNames,  // From remapPageReferences()
                              HashMap<Integer, Integer> flowIds,  // From mapFlowReferences()
                              HashMap<String, String> iconMap) {  // From importImageFiles()
        Page importedPage = null;
        for (ImportItem importItem : pages) {
            String rawJson = (String) importItem.getExtra();
            Logger.getInstance().logInfo("Pages", "RAW 001: " + rawJson);
            // Fill in all the global state replacements
            for (StateEntry re : stateRepl) {
                String ph1 = re.getOld();
                String ph2 = re.getNew();
                // String.replace changes every occurrence, so each renamed state's old placeholder
                // anywhere in the page text becomes the new one.
                rawJson = rawJson.replace(ph1, ph2);
            }
            for (Map.Entry<String, String> entry : iconMap.entrySet()) {
                String oldName = entry.getKey();
                String newName = entry.getValue();
                // Image keys are the archive names, and each is swapped for the new icon file name
                // written by importImageFiles.
                rawJson = rawJson.replace(oldName, newName);
                Logger.getInstance().logInfo("Pages", "Swapping old Image names: " + oldName + " -> " + newName);
            }
            // Create the Page
            Page internalPage = new Page();
            // The page is parsed only after all text replacements, so the rewritten names are part
            // of the parsed object.
            internalPage.loadFromJson(rawJson, true);
            if (importedPage == null) importedPage = internalPage;
            // Convert the Assets within the Page
            AssetRemapper.remapFilePaths(internalPage, fileMapData);
            AssetRemapper.relinkStates(internalPage, stateRepl);
            AssetRemapper.remapIds(internalPage, flowIds);
            AssetRemapper.remapNames(internalPage, pageNames);
            Logger.getInstance().logInfo("Pages", "Converted to Page (after changing references): " + internalPage.toJsonString());
            // Keep a record of all the newly imported/replaced pages (for plugin scanning at the end.)
            importedPages.add(internalPage);
            // Let's now put it in place.
            switch (importItem.getChoice()) {
                case 0: {
                    if (importItem.isEnabled()) {
                        // Choice 0 places the page as new; for a clashing page the path set by
                        // remapPageReferences already points to a free file.
                        PageManager.getInstance().placePage(internalPage, "");
                    } else { // Make Unique: remapPageReferences already gave the page its free name
                        PageManager.getInstance().placePage(internalPage, "");
                    }
                    break;
                }
                case 1: {
                    // Choice 1 uses attachPage, applying the page at the path remapPageReferences
                    // gave it, which is derived from its title.
                    PageManager.getInstance().attachPage(internalPage, "");
                    break;
                }
            }
        }
        return importedPage;
    }


    /**
     * Applies the same text replacements and remaps as convertPages to every flow template, then
     * inserts each flow not marked to skip. The flow list is saved once at the end, after all
     * inserts. A flow whose JSON yields null from Flow.fromJson is passed over.
     */
    private void updateFlows(HashMap<String, String> fileMapData, // From extractExternalFiles()
                             ArrayList<StateEntry> stateRepl,   // From renameDuplicateStates()
                             HashMap<String, String> pageNames,  // From remapPageReferences()
                             HashMap<Integer, Integer> flowIds,  // From mapFlowReferences()
                             HashMap<String, String> iconMap) {  // From importImageFiles()
        for (ImportItem importItem : flowTemplates) {
            String rawJson = (String) importItem.getExtra();
            // Fill in all the global state replacements
            for (StateEntry re : stateRepl) {
                String ph1 = re.getOld();
                String ph2 = re.getNew();
                rawJson = rawJson.replace(ph1, ph2);
            }
            // A third set for images too (for completeness)
            for (Map.Entry<String, String> entry : iconMap.entrySet()) {
                String oldName = entry.getKey();
                String newName = entry.getValue();
                rawJson = rawJson.replace(oldName, newName);
            }
            // Create the Flow
            Flow internalFlow = Flow.fromJson(new JSONObject(rawJson));
            if (internalFlow != null) {
                // File paths are remapped on the flow itself, while states, ids and page names are
                // remapped on its flow items.
                AssetRemapper.remapFilePaths(internalFlow, fileMapData);
                AssetRemapper.relinkStates(internalFlow.getFlowItems(), stateRepl);
                AssetRemapper.remapIds(internalFlow.getFlowItems(), flowIds);
                AssetRemapper.remapNames(internalFlow.getFlowItems(), pageNames);
                switch (importItem.getChoice()) {
                    case 0: {
                        importItem.isEnabled();
                        break;
                    }
                }
                // Choices 0 and 1 both insert the flow; for choice 0 with a clash, the new id came
                // from mapFlowReferences.
                if (importItem.getChoice() != 2) FlowManager.getInstance().insertFlow(internalFlow, "");
            }
        }
        // One save covers every flow inserted in this run.
        FlowManager.getInstance().save();
    }


}
