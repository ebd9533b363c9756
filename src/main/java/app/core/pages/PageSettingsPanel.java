/*
 * Builds a fixed-width JavaFX side panel of icon tabs for editing one Page's settings: grid,
 * background, navigation (Windows and Linux only) and page graphic upgrades. The panel writes
 * nothing to the Page itself. User edits go to a PageSettingsListener, and refresh copies the
 * Page's current values back into the controls. Every listener callback checks the shared
 * suppressEvents flag, which is held during construction so that the initial values are not
 * reported back. Changing the tab or the upgrade resizes both the panel and tabPane and reports
 * the new height through onGridSizeChanged.
 */
package app.core.pages;

import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.panels.PanelBuilder;
import app.core.theme.ThemeManager;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.velnetia.processes.ProcessListWindow;
import app.border.upgrade.ProUpgrade;
import app.main.MainStage;
import app.options.PageEditorPanel;
import app.ui.event.DismissableEvent;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeDialogs;
import app.upgrades.UpgradePanels;
import app.util.Colors;
import app.util.DevEnv;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.OsUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

public class PageSettingsPanel extends VBox {

    private TabPane tabPane;
    private VBox gridBox;
    private VBox backgroundBox;
    private ScrollPane upgradeScroll;
    private VBox navigationBox;
    private VBox upgradeBox;
    private VBox upgradeListBox;
    private Tab gridTab;
    private Tab backgroundTab;
    private Tab upgradeTab;
    private Tab navigationTab;
    private ComboBox<String> upgradeCombo;
    private ColorPicker colorPicker;
    private NumericSpinner gridColumnsSpinner;
    private NumericSpinner gridRowsSpinner;
    private NumericSpinner marginSlider;
    private NumericSpinner spaceSlider;
    private ToggleSwitch growButtonsToggle;
    private ToggleSwitch groupButtonsToggle;
    /**
     * Package-private; the paste override inside buildNavigationPanel reads it to report the full
     * text after a paste.
     */
    TextField pageNameField;
    private ToggleSwitch autoNavigationToggle;
    private ComboBox<ChoiceItem> layoutTypeCombo;
    private ComboBox<String> navigationCombo;

    /**
     * Each tab has two icons. The "pro_" image marks the selected tab and the "_dark" image an
     * unselected one, and selectTab swaps between them. The grid tab starts with its selected icon
     * because it is the first tab.
     */
    private ImageView pro_gridIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_grid.png",16,16));
    private ImageView gridIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_grid_dark.png",16,16));

    private ImageView pro_backgroundIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg.png",16,16));
    private ImageView backgroundIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg_dark.png",16,16));

    private ImageView pro_navigationIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_nav.png",16,16));
    private ImageView navigationIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_nav_dark.png",16,16));
    private ImageView pro_upgradeIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu.png",16,16));
    private ImageView upgradeIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu_dark.png",16,16));

    /**
     * 0 grid, 1 background, 2 navigation, 3 upgrade. The upgrade combo listener resizes the panel
     * only while this is 3.
     */
    private int selectedTab = 0;
    PageSettingsListener listener = null;
    private Page page = null;
    private PageEditorPanel upgradeHolder;
    private Stage stage = null;
    private int panelWidth = 260;

    /**
     * Set only around construction. Every callback tests it, so values pushed into controls by the
     * constructor's refresh do not reach the listener.
     */
    AtomicBoolean suppressEvents = new AtomicBoolean(false);


    /**
     * Custom tab for page settings
     *
     */
    public PageSettingsPanel(Page page, int width, PageSettingsListener listener, PageEditorPanel upgradeHolder, Stage stage) {
        this.listener = listener;
        this.page = page;
        // Replaces the 260 default before any control is built, because every control width below
        // is derived from panelWidth.
        panelWidth = width;
        this.upgradeHolder = upgradeHolder;
        this.stage = stage;

        getStyleClass().add("panel");
        this.setStyle(ThemeManager.getInstance().getPaletteDescription());

        this.setPrefWidth(width);
        this.setMaxWidth(width);
        this.setMinWidth(width);

        // buildTabs must run before refresh, because refresh writes into controls that buildTabs
        // creates. Both run under suppression so that no initial value is reported as an edit.
        suppressEvents.set(true);

        buildTabs();
        refresh(upgradeHolder);

        suppressEvents.set(false);

    }

    /**
     *
     * Creates a tab with the given icon, tooltip and selection handler and adds it to the pane
     *
     */
    private Tab createTab(TabPane tabPane, ImageView icon,  String text, EventHandler<Event> handler) {
        Tab tab = new Tab();
        tab.setClosable(false);
        tab.setGraphic(icon);
        tab.setOnSelectionChanged(handler);
        Tooltip tooltip = new Tooltip(text);
        // A 1 ms delay makes the tooltip appear almost immediately, which helps identify tabs that
        // show only an icon.
        tooltip.setShowDelay(Duration.millis(1));
        tab.setTooltip(tooltip);
        tabPane.getTabs().add(tab);
        return tab;
    }

    /**
     *
     * Main method to build the panel
     *
     */
    private void buildTabs() {
        tabPane = new TabPane();
        if (OsUtils.isMac())
            tabPane.getStyleClass().add("OptionsTabPaneMac");
        else
            tabPane.getStyleClass().add("OptionsTabPane");

        tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // The handler records the index and then recolours and resizes through selectTab. The
        // other three tabs follow the same pattern with indexes 1 to 3.
        gridTab = createTab(tabPane, pro_gridIcon, Messages.getMessage("TouchObjectFrame.Label_grid_settings"), e -> {
            selectedTab = 0;
            selectTab(0);
        });
        gridTab.setContent(buildGridPanel());

        backgroundTab = createTab(tabPane, backgroundIcon, Messages.getMessage("TouchObjectFrame.Label_background_settings"), e -> {
            selectedTab = 1;
            selectTab(1);
        });
        backgroundTab.setContent(buildBackgroundTab());

        // The navigation tab exists only on Windows and Linux. On other systems navigationTab
        // stays null, and selectTab repeats this OS check before using it.
        if (OsUtils.isWindows() || OsUtils.isLinux()) {
            navigationTab = createTab(tabPane, navigationIcon, Messages.getMessage("TouchObjectFrame.Label_navigation_settings"), e -> {
                selectedTab = 2;
                selectTab(2);
            });
            navigationTab.setContent(buildNavigationPanel());
        }

        upgradeTab = createTab(tabPane, upgradeIcon, Messages.getMessage("TouchObjectFrame.Label_page_graphic_upgrades"), e -> {
            selectedTab = 3;
            selectTab(3);
        });
        upgradeTab.setContent(buildUpgradePanel());

        getChildren().add(tabPane);

        // The starting height of 350 matches the height selectTab gives the grid tab outside
        // verbose mode.
        StageControls.setControlHeight(tabPane,350);
        StageControls.setControlHeight(this, 350);
    }

    //selects the current tab
    protected void selectTab(int index) {
        // Guards against calls made before buildTabs has created the tabs. navigationTab is left
        // out because it may be absent, and it is covered by the OS check further down.
        if (gridTab == null || backgroundTab == null || upgradeTab == null)
            return;

        if (index == 0) {
            gridTab.setGraphic(pro_gridIcon);

            // In verbose mode the grid panel also holds the layout-type combo, so the tab is made
            // taller: 400 instead of 350.
            if (DevEnv.isVerbose()) {
                StageControls.setControlHeight(tabPane, 400);
                StageControls.setControlHeight(this, 400);
            } else {
                StageControls.setControlHeight(tabPane, 350);
                StageControls.setControlHeight(this, 350);
            }

            if (null != listener)
                listener.onGridSizeChanged(panelWidth,350);

        } else {
            gridTab.setGraphic(gridIcon);
        }

        if (index == 1) {
            backgroundTab.setGraphic(pro_backgroundIcon);
            StageControls.setControlHeight(tabPane,220);
            StageControls.setControlHeight(this, 220);

            if (null != listener)
                listener.onGridSizeChanged(panelWidth,220);

        } else {
            backgroundTab.setGraphic(backgroundIcon);
        }

        if (OsUtils.isWindows() || OsUtils.isLinux()) {

            if (index == 2) {
                navigationTab.setGraphic(pro_navigationIcon);
                StageControls.setControlHeight(tabPane, 420);
                StageControls.setControlHeight(this, 420);

                if (null != listener)
                    listener.onGridSizeChanged(panelWidth,420);
            } else {
                navigationTab.setGraphic(navigationIcon);
            }
        }

        // The upgrade tab is short (310) when the combo shows "No Upgrade" or an empty value,
        // which refresh sets when the page has no linked upgrade. Otherwise it is 520, to leave
        // room for the upgrade's controls.
        if (index == 3) {

            upgradeTab.setGraphic(pro_upgradeIcon);

            if (upgradeCombo.getValue().equalsIgnoreCase("No Upgrade") || upgradeCombo.getValue().isBlank()) {
                StageControls.setControlHeight(tabPane, 310);
                StageControls.setControlHeight(this, 310);

                if (null != listener)
                    listener.onGridSizeChanged(panelWidth,310);
            } else {
                StageControls.setControlHeight(tabPane, 520);
                StageControls.setControlHeight(this, 520);

                if (null != listener)
                    listener.onGridSizeChanged(panelWidth,520);
            }

        } else {
            upgradeTab.setGraphic(upgradeIcon);
        }

    }

    //create the grid settings panel
    private VBox buildGridPanel() {
        gridBox = new VBox(10);
        gridBox.setPadding(new Insets(10.0,0,20.0,0));

        Label title = new Label(Messages.getMessage("TouchObjectFrame.Label_grid_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(ThemeManager.getInstance().getPaletteDescription());
        gridBox.getChildren().add(title);

        // The layout combo is created only in verbose mode, so layoutTypeCombo can be null, and
        // refresh checks for that.
        if (DevEnv.isVerbose()) {
            layoutTypeCombo = PanelBuilder.createObjectComboBox(gridBox, panelWidth-25, true, Messages.getMessage("PageSettings.page_layout_type_title"), Page.layoutOptions, ChoiceItem.findById(0, Page.layoutOptions), (observable, oldValue, newValue) -> {
                if (null != listener && !suppressEvents.get())
                    listener.onLayoutTypeChanged(oldValue, newValue);
            });
        }

        HBox gridHbox = new HBox();
        gridHbox.setSpacing(10);
        // An empty label of width 0 that takes the first slot in the row.
        Label gridLabel = new Label("");
        StageControls.setControlWidth(gridLabel,0);

        Label xLabel = new Label("x");
        xLabel.getStyleClass().add("whiteLabel");
        xLabel.setAlignment(Pos.CENTER);
        xLabel.setPrefWidth(51);
        HBox.setMargin(xLabel, new Insets(4,0,0,0));

        gridColumnsSpinner = new NumericSpinner(1, 15, 1, 4);
        // The callback's parameters are named newVal and oldVal, and they are passed on in the
        // order oldVal, newVal.
        gridColumnsSpinner.setValueListener((newVal, oldVal) -> {
            if (null != listener && !suppressEvents.get())
                listener.onGridCountChanged((int) oldVal, (int) newVal, gridColumnsSpinner, gridRowsSpinner);
        });
        gridColumnsSpinner.setColors(ThemeManager.getInstance().getPalette().getBackgroundColor(), ThemeManager.getInstance().getPalette().getBorderColor());

        gridRowsSpinner = new NumericSpinner(1, 15, 1, 2);
        // Row changes are reported through onGridSpanChanged and also pass both spinners.
        gridRowsSpinner.setValueListener((newVal, oldVal) -> {
            if (null != listener && !suppressEvents.get())
                listener.onGridSpanChanged((int) oldVal, (int) newVal, gridColumnsSpinner, gridRowsSpinner);
        });
        gridRowsSpinner.setColors(ThemeManager.getInstance().getPalette().getBackgroundColor(), ThemeManager.getInstance().getPalette().getBorderColor());

        gridHbox.getChildren().addAll(gridLabel, gridColumnsSpinner, xLabel, gridRowsSpinner);
        VBox.setMargin(gridHbox, new Insets(10,0,30,0));
        gridBox.getChildren().add(gridHbox);

        // refresh sets this toggle from page.isMaximized() and the group toggle below from
        // page.isGameBarEnabled().
        growButtonsToggle = PanelBuilder.createCustomRow(gridBox, panelWidth-25, Messages.getMessage("MainStage.page_settings_grow_buttons"), (isSelected) -> {
            if (null != listener && !suppressEvents.get())
                listener.onGrowButtonsChanged(isSelected);
        });
        groupButtonsToggle = PanelBuilder.createCustomRow(gridBox, panelWidth-25, Messages.getMessage("MainStage.page_settings_group_buttons"), (isSelected) -> {
            if (null != listener && !suppressEvents.get())
                listener.onGroupButtonsChanged(isSelected);
        });

        marginSlider = PanelBuilder.createIntField(gridBox, Messages.getMessage("MainStage.Label_field_margin"),panelWidth-25,0, 20, 1, 0,1, ((newVal, oldVal) -> {
            if (null != listener && !suppressEvents.get())
                listener.onMarginChanged((int) oldVal, (int) newVal);
        }));
        marginSlider.setColors(ThemeManager.getInstance().getPalette().getBackgroundColor(), ThemeManager.getInstance().getPalette().getBorderColor());

        spaceSlider = PanelBuilder.createIntField(gridBox, Messages.getMessage("MainStage.Label_button_space"),panelWidth-25, 0, 120, 1, 1,4, (newVal, oldVal) -> {
            if (null != listener && !suppressEvents.get())
                listener.onSpaceChanged((int) oldVal, (int) newVal, spaceSlider);
        });
        spaceSlider.setColors(ThemeManager.getInstance().getPalette().getBackgroundColor(), ThemeManager.getInstance().getPalette().getBorderColor());

        return gridBox;
    }

    /**
     * Wraps the content in the backgroundBox field. The method below declares a local VBox with
     * the same name, so the field always holds this outer wrapper.
     */
    private VBox buildBackgroundTab() {

        backgroundBox = new VBox();

        VBox content = buildBackgroundContent();
        backgroundBox.getChildren().add(content);

        return backgroundBox;
    }

    private VBox buildBackgroundContent() {
        VBox backgroundBox = new VBox(10);
        backgroundBox.setPadding(new Insets(10.0,0,20.0,0));

        Label title = new Label(Messages.getMessage("TouchObjectFrame.Label_background_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(ThemeManager.getInstance().getPaletteDescription());
        backgroundBox.getChildren().add(title);

        // A DismissableEvent is posted on the event bus before each colour change is forwarded,
        // and again whenever the picker closes, so subscribers receive it even when no colour was
        // chosen.
        colorPicker = PanelBuilder.createColorPicker(backgroundBox, panelWidth-30, Messages.getMessage("General.color"), e -> {
            if (null != listener && !suppressEvents.get()) {
                EventBusHolder.getBus().post(new DismissableEvent(true));
                listener.onBackgroundColorChanged(colorPicker.getValue());
            }
        }, stage);
        colorPicker.setOnHidden(e -> {
            EventBusHolder.getBus().post(new DismissableEvent(true));
        });

        ArrayList<String> labels = new ArrayList<>();
        labels.add(Messages.getMessage("Button.Change_background"));
        labels.add(Messages.getMessage("Button.Remove_Background"));

        // Index 0 is the change-background button and index 1 is remove-background, following the
        // order in which labels were added.
        PanelBuilder.createMultiSelector(backgroundBox, 10, Messages.getMessage("General.actions"), 240, 165, labels, 1, (index, button) -> {

            switch (index) {
                case 0 -> {

                    boolean canShowBackgroundImages = false;

                    // Choosing an image is allowed only when handleUpgrade returns RESULT_SHOW.
                    // Any other result leaves the case without opening the chooser.
                    if (UpgradeDialogs.handleUpgrade(2, ProUpgrade.createPromoPage(ProUpgrade.getProductIdF()).withMessage(Messages.getMessage("ProUpgrade.msg_page_wallpaper_needs_pro")), false, false) == UpgradeDialogs.RESULT_SHOW)
                        canShowBackgroundImages = true;

                    if (canShowBackgroundImages) {
                        String path = Pref.getInstance().getLastBgPath();

                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
                        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getMessage("General_open_file_jpg_png"), "*.jpg", "*.png"));
                        // The last-used path becomes the chooser's starting directory only if it
                        // still exists on disk.
                        File f = new File(path);
                        if (f.exists())
                            fileChooser.setInitialDirectory(f);
                        // showOpenDialog returns null when the dialog is cancelled, in which case
                        // nothing is reported.
                        File selectedFile = fileChooser.showOpenDialog(MainStage.instance);
                        if (null != selectedFile) {
                            if (null != listener && !suppressEvents.get())
                                listener.onBackgroundImageChosen(selectedFile);
                        }
                    }

                }
                case 1 -> {
                    if (null != listener && !suppressEvents.get())
                        listener.onBackgroundRemoved();
                }
            }

        });


        return backgroundBox;
    }

    private VBox buildNavigationPanel() {
        navigationBox = new VBox();

        if (!OsUtils.isWindows() && !OsUtils.isLinux()) {
            Label label = new Label(Messages.getMessage("MainStage.mac_os_no_navigation_options"));
            label.getStyleClass().add("whiteLabel");
            label.setWrapText(true);
            label.setStyle("-fx-padding: 10 10 10 10;");
            navigationBox.getChildren().add(label);
            return navigationBox;
        }

        Label title = new Label(Messages.getMessage("TouchObjectFrame.Label_navigation_settings"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(ThemeManager.getInstance().getPaletteDescription());
        navigationBox.getChildren().add(title);
        VBox.setMargin(title, new Insets(10.0,0,0,0));

        Label processExplainLabel = new Label(Messages.getMessage("MainStage.Label_explanation_page_navigation_when_process_is_active"));
        processExplainLabel.getStyleClass().add("whiteLabel");
        processExplainLabel.setWrapText(true);
        processExplainLabel.setStyle("-fx-padding: 10 10 10 10;");
        navigationBox.getChildren().add(processExplainLabel);

        navigationCombo = new ComboBox<String>();
        navigationCombo.getStyleClass().add("panelDropDown");
        navigationCombo.setStyle(ThemeManager.getInstance().getPaletteDescription());
        navigationCombo.setPrefWidth(panelWidth-35);
        navigationCombo.setMaxWidth(panelWidth-35);
        navigationCombo.setMinWidth(panelWidth-35);
        // Items are none, default-to-go-to, by file name and, on Windows only, by window title.
        // The combo holds these localised strings, and refresh selects one by matching
        // page.getNavigationLabel().
        navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_none"));

        navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_default_to_go_to"));
        navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_by_filename"));
        if (OsUtils.isWindows())
            navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_by_window_title"));

        // The initial value is set before the selection listener is attached, so it is never
        // reported as a change.
        if (null != page)
            navigationCombo.setValue(page.getNavigationLabel());

        navigationCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (null != listener && !suppressEvents.get())
                listener.onNavigationModeChanged(oldValue, newValue, navigationCombo);
        });
        navigationBox.getChildren().add(navigationCombo);

        VBox.setMargin(navigationCombo, new Insets(0,0,0,10));

        // After a paste the listener receives the field's whole text through onTextPasted. The
        // text listener added below also fires for the same edit and reports onTargetChanged.
        pageNameField = new TextField() {
            @Override
            public void paste() {
                super.paste();
                if (null != listener && !suppressEvents.get())
                    listener.onTextPasted(pageNameField.getText());
            }
        };
        pageNameField.getStyleClass().add("StandardTextfield");
        pageNameField.setMaxWidth(panelWidth-35);
        navigationBox.getChildren().add(pageNameField);
        VBox.setMargin(pageNameField, new Insets(10,0,0,10));

        // As with the combo, the text is set before its listener is attached.
        if (null != page)
            pageNameField.setText(page.getNavigationTarget());

        pageNameField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (null != listener && !suppressEvents.get())
                listener.onTargetChanged(oldValue, newValue);
        });

        HBox hbox = new HBox();
        Label autoLabel = new Label(Messages.getMessage("MainStage.page_navigation_block_auto_navigation_when_on_this_page"));
        autoLabel.getStyleClass().add("StandardLabel");
        autoLabel.setWrapText(true);
        // 60 pixels are taken off the usual panelWidth-25 to leave room for the toggle beside the
        // label; with a width of 260 the label gets 175.
        StageControls.setControlWidth(autoLabel, panelWidth-25-60);

        hbox.getChildren().add(autoLabel);
        HBox.setMargin(autoLabel, new Insets(4,10,0,10));

        // Reports autoNavigationToggle.isOn() rather than the value passed to the callback.
        autoNavigationToggle = new ToggleSwitch((value) -> {
            if (null != listener &&!suppressEvents.get())
                listener.onToggleChanged(autoNavigationToggle.isOn());
        });
        HBox.setMargin(autoNavigationToggle, new Insets(8,0,0,0));
        hbox.getChildren().add(autoNavigationToggle);

        navigationBox.getChildren().add(hbox);
        VBox.setMargin(hbox, new Insets(24,0,0,0));

        Button processListButton = new Button(Messages.getMessage("AutoNavigation.show_processes_button_label"));
        processListButton.getStyleClass().add("panelButton");
        processListButton.setStyle(ThemeManager.getInstance().getPaletteDescription());
        processListButton.setOnAction(actionEvent -> {

            // The static open flag stops a second process window from opening while one is
            // showing. A new window is centred for a 700x400 size relative to the main stage's
            // bounds.
            if (!ProcessListWindow.open.get()) {
                ProcessListWindow processListWindow = new ProcessListWindow();
                processListWindow.initOwner(MainStage.instance);

                Point p = ThreadUtils.computePosition(700.0, 400.0,MainStage.instance.getX(), MainStage.instance.getY(), MainStage.instance.getWidth(), MainStage.instance.getHeight());
                processListWindow.setX(p.x);
                processListWindow.setY(p.y);
                processListWindow.show();
            }

        });
        processListButton.setPadding(new Insets(8,20,8,20));
        VBox.setMargin(processListButton, new Insets(24,0,20,10));
        navigationBox.getChildren().add(processListButton);

        return navigationBox;
    }

    /**
     * The title sits outside the scroll pane. The explanation, the upgrade combo and
     * upgradeListBox (which holds the selected upgrade's controls) are stacked inside upgradeBox
     * within the scroll.
     */
    private VBox buildUpgradePanel() {
        VBox upVBox = new VBox();
        upVBox.setPadding(new Insets(0,0,20,0));

        upgradeBox = new VBox();
        upgradeScroll = new ScrollPane();
        upgradeScroll.getStyleClass().add("OptionsGuScrollPane");
        upgradeScroll.setStyle(ThemeManager.getInstance().getPaletteDescription());
        upgradeScroll.setContent(upgradeBox);
        upgradeScroll.setPadding(new Insets(0,0,30,0));
        VBox.setVgrow(upgradeScroll,Priority.SOMETIMES);
        // Binding managed to visible means that hiding the scroll pane also removes it from the
        // VBox layout instead of leaving an empty gap.
        upgradeScroll.managedProperty().bind(upgradeScroll.visibleProperty());

        Label title = new Label(Messages.getMessage("TouchObjectFrame.Label_page_graphic_upgrades"));
        title.getStyleClass().add("panelSubTitle");
        title.setStyle(ThemeManager.getInstance().getPaletteDescription());
        VBox.setMargin(title, new Insets(10,0,0,0));

        Label labelExplain = new Label(Messages.getMessage("SettingsFrame.Label_page_graphics_upgrade_explain"));
        labelExplain.getStyleClass().add("StandardLabel");
        labelExplain.setWrapText(true);
        labelExplain.setPrefWidth(panelWidth-60);
        upgradeBox.getChildren().add(labelExplain);
        VBox.setMargin(labelExplain,new Insets(10,0,10,10));

        upgradeCombo = new ComboBox<String>();
        upgradeCombo.getStyleClass().add("StandardComboBox");
        upgradeCombo.setPrefWidth(panelWidth-60);
        upgradeCombo.setMaxWidth(panelWidth-60);
        upgradeCombo.setMinWidth(panelWidth-60);

        UpgradePanels.populateComboBox(upgradeCombo, 2);
        // This literal is what selectTab and the listener below compare against,
        // case-insensitively, to choose the short layout.
        upgradeCombo.setValue("No Upgrade");
        upgradeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // Ignored during construction, when refresh sets the combo from the page.
            if (suppressEvents.get())
                return;

            // Resizes only while the upgrade tab is the current one; otherwise the new height is
            // applied when the tab is next selected through selectTab.
            if (selectedTab == 3) {
                if (newValue != null && (newValue.isBlank() || newValue.equalsIgnoreCase("No Upgrade"))) {
                    StageControls.setControlHeight(tabPane, 310);
                    StageControls.setControlHeight(this, 310);

                    if (null != listener)
                        listener.onGridSizeChanged(panelWidth,310);
                } else {
                    StageControls.setControlHeight(tabPane, 500);
                    StageControls.setControlHeight(this, 500);
                    if (null != listener)
                        listener.onGridSizeChanged(panelWidth,500);
                }
            }

            // The listener receives upgradeListBox and upgradeScroll so it can rebuild the
            // upgrade's controls. refresh then copies the page's values back into every control.
            if (null != listener)
                listener.onUpgradeChanged(oldValue, newValue, upgradeListBox, upgradeScroll);

            refresh(upgradeHolder);
        });
        upgradeBox.getChildren().add(upgradeCombo);
        VBox.setMargin(upgradeCombo,new Insets(0,0,10,10));

        // A linked page id of -1 means the page has no upgrade; otherwise the upgrade is given the
        // page's saved data.
        if (page != null) {
            int upgradeId = page.getLinkedPageId();
            if (upgradeId != -1) {
                GraphicsUpgradeModel ug = UpgradePanels.getUpgrade(upgradeId);
                ug.loadState(page.getLinkedPageData());
            }
        }

        // Created after the combo listener is registered. The lambda reads the field each time it
        // runs, so it always sees this box.
        upgradeListBox = new VBox(5);
        upgradeBox.getChildren().add(upgradeListBox);

        upVBox.getChildren().add(title);
        upVBox.getChildren().add(upgradeScroll);

        return upVBox;
    }

    /**
     *
     * Refresh page panel content
     *
     *
     */
    public void refresh(PageEditorPanel upgradeHolder) {
        // Does nothing without a page. Otherwise it copies each page value into its control.
        if (page != null) {
            // The page stores its background as an ARGB value, which is converted into a JavaFX
            // Color for the picker.
            Color c = Colors.parseArgb(page.getBackground());
            colorPicker.setValue(c);
            growButtonsToggle.setOn(page.isMaximized());
            groupButtonsToggle.setOn(page.isGameBarEnabled());

            marginSlider.setValue(page.getFontMode());
            spaceSlider.setValue(page.getButtonMargin());
            gridColumnsSpinner.setValue(page.getColumns());
            gridRowsSpinner.setValue(page.getRows());
            if (layoutTypeCombo!= null)
                layoutTypeCombo.setValue(ChoiceItem.findById(page.getPageLevel(), Page.layoutOptions));
            // The navigation controls exist only on Windows and Linux, matching the check in
            // buildTabs.
            if (OsUtils.isWindows() || OsUtils.isLinux()) {
                navigationCombo.setValue(page.getNavigationLabel());

                pageNameField.setText(page.getNavigationTarget());

                autoNavigationToggle.setOn(page.isBlockNavigation());
            }

            // A linked upgrade is loaded with the page's data, passed to the holder when there is
            // one, selected in the combo by name, given its controls inside upgradeListBox, and
            // then has its values applied. Without a link the combo is set to an empty string,
            // which selectTab treats like "No Upgrade".
            int upgradeId = page.getLinkedPageId();
            if (upgradeId != -1) {
                GraphicsUpgradeModel ug = UpgradePanels.getUpgrade(upgradeId);
                ug.loadState(page.getLinkedPageData());

                if (null != upgradeHolder)
                    upgradeHolder.setCurrentUpgrade(ug);

                upgradeCombo.setValue(ug.getName());
                ug.addControls(upgradeListBox, 2, MainStage.instance);
                ug.applyValues();
            } else
                upgradeCombo.setValue("");
        }
    }
}
