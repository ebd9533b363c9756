/*
 * A fixed-width side panel that edits the options of the page shown in the page editor. Its four
 * tabs cover grid size and layout, background colour and image, process-based auto navigation
 * (built only on Windows and macOS), and a graphics upgrade choice. Most control listeners write
 * into the shared page field, save it, refresh the editor and push the page to the device through
 * ConnectionManager. setListener and setPage must run before any control fires, because the
 * listeners read editor and page. loadSettings copies page values back into the controls.
 * selectTab swaps tab icons and resizes the tab pane for the chosen tab.
 */
package app.options;

import app.velnetia.processes.ProcessListWindow;
import app.border.upgrade.ProUpgrade;
import app.core.connection.ConnectionManager;
import app.core.controls.AppPaths;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.panels.PanelBuilder;
import app.core.theme.ThemeManager;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.main.UpgradePanel;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeDialogs;
import app.upgrades.UpgradePanels;
import app.upgrades.util.IntHolder;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.OsUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.io.Files;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import net.coobird.thumbnailator.Thumbnails;

public class OptionsPanel extends UpgradePanel {
    /**
     * Width and height in pixels of every tab icon requested from ImageCache below.
     */
    private static int iconSize = 16;
    private VBox backgroundBox;
    private ScrollPane upgradeScroll;
    private VBox navigationBox;
    private VBox upgradeBox;
    private VBox gridBox;
    private VBox upgradePreviewBox;
    private ColorPicker colorPicker;
    private NumericSpinner gridColumnsSlider;
    private NumericSpinner gridRowsSlider;
    private NumericSpinner marginSlider;
    private NumericSpinner buttonSpaceSlider;
    private ToggleSwitch growButtonsToggle;
    private ToggleSwitch groupButtonsToggle;
    private ToggleSwitch blockAutoNavigationToggle;
    private ComboBox<String> navigationCombo;
    TextField navigationNameField;
    private ComboBox<String> upgradeCombo;
    private TabPane tabPane;
    PageEditorPanel editor;
    Page page;
    /**
     * Each tab has two icons: the plain one is shown while the tab is selected and the dark one
     * while it is not, as selectTab switches them.
     */
    private ImageView gridIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_grid.png", iconSize, iconSize));
    private ImageView gridIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_grid_dark.png", iconSize, iconSize));
    private ImageView backgroundIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg.png", iconSize, iconSize));
    private ImageView backgroundIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg_dark.png", iconSize, iconSize));
    private ImageView navigationIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_nav.png", iconSize, iconSize));
    private ImageView navigationIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_nav_dark.png", iconSize, iconSize));
    private ImageView upgradeIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu.png", iconSize, iconSize));
    private ImageView upgradeIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu_dark.png", iconSize, iconSize));
    private Tab gridTab;
    private Tab backgroundTab;
    private Tab navigationTab;
    private Tab upgradeTab;
    /**
     * Index of the last tab whose selection handler ran: 0 grid, 1 background, 2 navigation, 3
     * upgrade. The numbers stay fixed even when the navigation tab is not built. The upgrade combo
     * listener reads it.
     */
    private int selectedTab = 0;

    public OptionsPanel() {
        VBox box = new VBox();
        box.getStyleClass().add("panel");
        box.setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Preferred, minimum and maximum width are all 270, so the panel never resizes
        // horizontally.
        setPrefWidth(270);
        setMaxWidth(270);
        setMinWidth(270);
        getStyleClass().add("generalTabBackground");
        setStyle(ThemeManager.getInstance().getPaletteDescription());
        buildTabs(box);
        getChildren().add(box);
        setPadding(new Insets(16, 16, 16, 0));

        // When the connection is not ready and the inherited upgradePanel has not been created
        // yet, the upgrade panel is shown on top of the options.
        if(!ConnectionManager.getInstance().getReady() && upgradePanel == null)
            showUpgradePanel(true);
    }

    /**
     * Builds the tabs in a fixed order (grid, background, optional navigation, upgrade). Each
     * tab's selection handler records its index and calls selectTab. JavaFX fires
     * onSelectionChanged whenever the tab's selected state changes in either direction.
     */
    private void buildTabs(VBox box) {
        tabPane = new TabPane();
        // Linux gets the OptionsTabPaneMac style class; every other system gets OptionsTabPane.
        if(OsUtils.isLinux())
            tabPane.getStyleClass().add("OptionsTabPaneMac");
        else
            tabPane.getStyleClass().add("OptionsTabPane");
        tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());

        gridTab = new Tab();
        gridTab.setClosable(false);
        // The grid tab starts with its plain icon because the first tab added to a TabPane is
        // selected by default; the other tabs start dark.
        gridTab.setGraphic(gridIcon);
        gridTab.setOnSelectionChanged(event -> {
            selectedTab = 0;
            selectTab(0);
        });
        Tooltip tooltip = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_grid_settings"));
        // A one-millisecond delay makes the icon-only tabs show their tooltip almost at once.
        tooltip.setShowDelay(Duration.millis(1));
        gridTab.setTooltip(tooltip);
        tabPane.getTabs().add(gridTab);
        gridTab.setContent(createGridTab());

        backgroundTab = new Tab();
        backgroundTab.setClosable(false);
        backgroundTab.setGraphic(backgroundIconDark);
        backgroundTab.setOnSelectionChanged(event -> {
            selectedTab = 1;
            selectTab(1);
        });
        tooltip = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_background_settings"));
        tooltip.setShowDelay(Duration.millis(1));
        backgroundTab.setTooltip(tooltip);
        tabPane.getTabs().add(backgroundTab);
        backgroundTab.setContent(createBackgroundTab());

        // Without this tab, navigationTab and its controls stay null on other systems. That is why
        // loadSettings and selectTab repeat the same Windows-or-macOS test before touching them.
        if(OsUtils.isWindows() || OsUtils.isMac()) {
            navigationTab = new Tab();
            navigationTab.setClosable(false);
            navigationTab.setGraphic(navigationIconDark);
            navigationTab.setOnSelectionChanged(event -> {
                selectedTab = 2;
                selectTab(2);
            });
            tooltip = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_navigation_settings"));
            tooltip.setShowDelay(Duration.millis(1));
            navigationTab.setTooltip(tooltip);
            tabPane.getTabs().add(navigationTab);
            navigationTab.setContent(createNavigationTab());
        }

        upgradeTab = new Tab();
        upgradeTab.setClosable(false);
        upgradeTab.setGraphic(upgradeIconDark);
        upgradeTab.setOnSelectionChanged(event -> {
            selectedTab = 3;
            selectTab(3);
        });
        tooltip = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_page_graphic_upgrades"));
        tooltip.setShowDelay(Duration.millis(1));
        upgradeTab.setTooltip(tooltip);
        tabPane.getTabs().add(upgradeTab);
        upgradeTab.setContent(createUpgradeTab());

        box.getChildren().add(tabPane);
    }

    private VBox createBackgroundTab() {
        backgroundBox = new VBox();
        backgroundBox.getChildren().add(createBackgroundControls());
        return backgroundBox;
    }

    private VBox createNavigationTab() {
        navigationBox = new VBox();

        // Builds either a single explanatory label for unsupported systems or the full navigation
        // controls.
        if(!OsUtils.isWindows() && !OsUtils.isMac()) {
            Label label = new Label(Messages.getMessage("MainStage.mac_os_no_navigation_options"));
            label.getStyleClass().add("whiteLabel");
            label.setWrapText(true);
            label.setStyle("-fx-padding: 10 10 10 10;");
            navigationBox.getChildren().add(label);
        } else {
            Label optionLabel = new Label(Messages.getMessage("TouchObjectFrame.Label_navigation_settings"));
            optionLabel.getStyleClass().add("panelSubTitle");
            optionLabel.setStyle(ThemeManager.getInstance().getPaletteDescription());
            navigationBox.getChildren().add(optionLabel);
            VBox.setMargin(optionLabel, new Insets(10, 0, 0, 0));

            Label label = new Label(Messages.getMessage("MainStage.Label_explanation_page_navigation_when_process_is_active"));
            label.getStyleClass().add("whiteLabel");
            label.setWrapText(true);
            label.setStyle("-fx-padding: 10 10 10 10;");
            navigationBox.getChildren().add(label);

            navigationCombo = new ComboBox<>();
            navigationCombo.getStyleClass().add("panelDropDown");
            navigationCombo.setStyle(ThemeManager.getInstance().getPaletteDescription());
            navigationCombo.setPrefWidth(235);
            navigationCombo.setMaxWidth(235);
            navigationCombo.setMinWidth(235);
            navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_none"));
            navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_default_to_go_to"));
            navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_by_filename"));
            // Matching by window title is offered only on Windows, so the combo has four entries
            // there and three on macOS.
            if(OsUtils.isWindows())
                navigationCombo.getItems().add(Messages.getMessage("MainStage.page_navigation_by_window_title"));
            // page is still null when this runs from the constructor, so the initial values
            // normally come from loadSettings.
            if(page != null)
                navigationCombo.setValue(page.getNavigationLabel());
            // Changes are written only when the page reports that the new label changed its
            // navigation. The page object is then reloaded from PageManager by path, so later
            // listeners use the manager's copy. If addPage refuses the page, the combo is set back
            // to the "none" entry, which runs this listener again with that label.
            navigationCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if(!editor.isLoadingPage()) {
                    if(page.setNavigationByLabel(newValue)) {
                        page.save();
                        PageManager.getInstance().refreshPage(page.getPath());
                        page = PageManager.getInstance().getPage(page.getPath());
                        if (!PageManager.getInstance().addPage(page))
                            navigationCombo.setValue(Messages.getMessage("MainStage.page_navigation_none"));
                    }
                }
            });
            navigationBox.getChildren().add(navigationCombo);
            VBox.setMargin(navigationCombo, new Insets(0, 0, 0, 10));

            navigationNameField = new OptionsNameField(this);
            navigationNameField.getStyleClass().add("StandardTextfield");
            navigationNameField.setMaxWidth(235);
            navigationBox.getChildren().add(navigationNameField);
            VBox.setMargin(navigationNameField, new Insets(10, 0, 0, 10));
            if(page !=null)
                navigationNameField.setText(page.getNavigationTarget());
            navigationNameField.textProperty().addListener((observable, oldValue, newValue) -> {
                // The target is written only when the text really changed, ignoring case, and the
                // old text is not blank. It must also match the
                // stored target, or the stored target must be empty. That way edits that do not
                // start from the page's stored value are not saved.
                if (!oldValue.equalsIgnoreCase(newValue) && !ThreadUtils.isBlank(oldValue)) {
                    if (oldValue.equalsIgnoreCase(page.getNavigationTarget()) || page.getNavigationTarget().isEmpty()) {
                        if(!editor.isLoadingPage()) {
                            page.setNavigationTarget(newValue);
                            PageManager.getInstance().addPage(page);
                            page.save();
                        }
                    }
                }
            });

            HBox navBox = new HBox();
            Label navLabel = new Label(Messages.getMessage("MainStage.page_navigation_block_auto_navigation_when_on_this_page"));
            navLabel.getStyleClass().add("StandardLabel");
            navLabel.setWrapText(true);
            StageControls.setNodeWidth(navLabel, 185);
            navBox.getChildren().add(navLabel);
            HBox.setMargin(navLabel, new Insets(4, 10, 0, 10));
            // Keeps PageManager's ignored-page list and the page's own block flag in step: a
            // switched-on toggle adds the page path, and a switched-off toggle removes it. Both
            // cases save the page.
            blockAutoNavigationToggle = new ToggleSwitch((value) -> {
                boolean blockNavigation = blockAutoNavigationToggle.isOn();
                if(blockNavigation)
                    PageManager.getInstance().addIgnoredPage(page.getPath());
                else
                    PageManager.getInstance().removeIgnoredPage(page.getPath());
                page.setBlockNavigation(blockNavigation);
                page.save();
            });
            HBox.setMargin(blockAutoNavigationToggle, new Insets(8, 0, 0, 0));
            navBox.getChildren().add(blockAutoNavigationToggle);
            navigationBox.getChildren().add(navBox);
            VBox.setMargin(navBox, new Insets(24, 0, 0, 0));

            Button button = new Button(Messages.getMessage("AutoNavigation.show_processes_button_label"));
            button.getStyleClass().add("panelButton");
            button.setStyle(ThemeManager.getInstance().getPaletteDescription());
            button.setOnAction(event -> {
                // ProcessListWindow.open prevents a second process window. The new window is 700
                // by 400, owned by the main stage, and placed by calculatePopupPosition relative
                // to the main stage's position and size.
                if(!ProcessListWindow.open.get()) {
                    ProcessListWindow window = new ProcessListWindow();
                    window.initOwner(MainStage.instance);
                    Point point = ThreadUtils.calculatePopupPosition(700, 400, MainStage.instance.getX(), MainStage.instance.getY(), MainStage.instance.getWidth(), MainStage.instance.getHeight());
                    window.setX(point.x);
                    window.setY(point.y);
                    window.show();
                }
            });
            button.setPadding(new Insets(8, 20, 8, 20));
            VBox.setMargin(button, new Insets(24, 0, 20, 10));
            navigationBox.getChildren().add(button);


        }
        return navigationBox;
    }

    private VBox createUpgradeTab() {
        // The title label sits outside the scroll pane, and the explanation, combo and upgrade
        // controls scroll inside it.
        VBox mainBox = new VBox();
        mainBox.setPadding(new Insets(0,0, 20, 0));
        upgradeBox = new VBox();
        upgradeScroll = new ScrollPane();
        upgradeScroll.getStyleClass().add("OptionsGuScrollPane");
        upgradeScroll.setStyle(ThemeManager.getInstance().getPaletteDescription());
        upgradeScroll.setContent(upgradeBox);
        upgradeScroll.setPadding(new Insets(0, 0, 30, 0));
        VBox.setVgrow(upgradeScroll, Priority.SOMETIMES);
        // Binding managed to visible makes a hidden scroll pane take no layout space. The combo
        // listener uses isVisible to decide whether to show a purchase prompt.
        upgradeScroll.managedProperty().bind(upgradeScroll.visibleProperty());

        Label optionLabel = new Label(Messages.getMessage("TouchObjectFrame.Label_page_graphic_upgrades"));
        optionLabel.getStyleClass().add("panelSubTitle");
        optionLabel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        VBox.setMargin(optionLabel, new Insets(10,0, 0, 0));

        Label label = new Label(Messages.getMessage("SettingsFrame.Label_page_graphics_upgrade_explain"));
        label.getStyleClass().add("StandardLabel");
        label.setWrapText(true);
        label.setPrefWidth(210);
        upgradeBox.getChildren().add(label);
        VBox.setMargin(label, new Insets(10, 0, 10, 10));

        upgradeCombo = new ComboBox<>();
        upgradeCombo.getStyleClass().add("StandardComboBox");
        upgradeCombo.setPrefWidth(210);
        upgradeCombo.setMaxWidth(210);
        upgradeCombo.setMinWidth(210);
        // The argument 2 is the same value this class passes to handleUpgrade, addControls and
        // IntHolder for page upgrades.
        UpgradePanels.populateComboBox(upgradeCombo, 2);
        upgradeCombo.setValue("No Upgrade");
        // First resizes the tab pane when the upgrade tab is showing: 310 for "No Upgrade" or
        // blank, 500 otherwise, the same rule as selectTab. Outside page loading, it looks up the
        // upgrade by name and makes it the editor's current upgrade. A found upgrade gets its
        // controls added to the preview box and its id linked to the page. A null result clears
        // the preview and unlinks the page with id -1 and empty data. Afterwards it posts an
        // IntHolder(2) event, calls onShow and saves the page.
        upgradeCombo.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            String newVal = newValue;
            if(selectedTab == 3) {
                if (upgradeCombo.getValue().equalsIgnoreCase("No Upgrade") || upgradeCombo.getValue().isBlank())
                    StageControls.setControlHeight(tabPane, 310);
                else
                    StageControls.setControlHeight(tabPane, 500);
            }

            if(!editor.isLoadingPage()) {
                GraphicsUpgradeModel upgrade = UpgradePanels.findUpgradeByName(newVal);
                editor.setCurrentUpgrade(upgrade);
                if (upgrade != null) {
                    upgrade.clearSelection();
                    upgrade.addControls(upgradePreviewBox, 2, MainStage.instance);
                    page.setLinkedPageId(upgrade.getId());
                    if (upgradeScroll.isVisible())//dont worry about prompting to buy a pro upgrade if the user isn't currently looking at the GU tab
                        UpgradeDialogs.handleUpgrade(2, upgrade.getProUpgradePromo(), false, false);
                } else {
                    upgradePreviewBox.getChildren().clear();
                    page.setLinkedPageId(-1);
                    page.setLinkedPageData("");
                }
                EventBusHolder.getBus().post(new IntHolder(2));
                this.onShow();
                if (!editor.isLoadingPage())
                    page.save();
            }
        });
        upgradeBox.getChildren().add(upgradeCombo);
        VBox.setMargin(upgradeCombo, new Insets(0, 0, 10, 10));

        // Restores the saved state of a linked upgrade when a page is already set; -1 marks a page
        // with no linked upgrade.
        if(page != null) {
            int id = page.getLinkedPageId();
            if (id != -1) {
                UpgradePanels.getUpgrade(id).loadState(page.getLinkedPageData());
            }
        }

        // Created after the combo listener is registered but before any selection can fire it. It
        // is placed below the combo so upgrade controls appear beneath the choice.
        upgradePreviewBox = new VBox(5);
        upgradeBox.getChildren().add(upgradePreviewBox);

        mainBox.getChildren().add(optionLabel);
        mainBox.getChildren().add(upgradeScroll);
        return mainBox;
    }

    private VBox createGridTab() {
        gridBox = new VBox(10);
        gridBox.setPadding(new Insets(10, 0, 20, 0));

        Label optionLabel = new Label(Messages.getMessage("TouchObjectFrame.Label_grid_settings"));
        optionLabel.getStyleClass().add("panelSubTitle");
        optionLabel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        gridBox.getChildren().add(optionLabel);

        HBox gridSettings = new HBox();
        gridSettings.setSpacing(10);
        Label label1 = new Label("");
        StageControls.setNodeWidth(label1, 0);
        Label label2 = new Label("x");
        label2.getStyleClass().add("whiteLabel");
        label2.setAlignment(Pos.CENTER);
        label2.setPrefWidth(51);
        HBox.setMargin(label2, new Insets(4,0,0,0));
        // The 4 and 2 passed to the column and row spinners match the 4-by-2 grid that
        // onGridSizeChanged and onGridSizeChangedAlt accept without an upgrade prompt.
        gridColumnsSlider = new NumericSpinner(1, 15, 1, 4);
        // The spinner reports (newValue, oldValue) but the handlers take (old, new), so the order
        // is swapped here.
        gridColumnsSlider.setValueListener((newValue, oldValue)-> {
            if(editor.isLoadingPage())
                return;
            onGridSizeChanged((int)oldValue, (int)newValue);
        });
        gridColumnsSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());
        gridRowsSlider = new NumericSpinner(1, 15, 1, 2);
        gridRowsSlider.setValueListener((newValue, oldValue)-> {
            if(editor.isLoadingPage())
                return;
            onGridSizeChangedAlt((int)oldValue, (int)newValue);
        });
        gridRowsSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());
        gridSettings.getChildren().addAll(label1, gridColumnsSlider, label2, gridRowsSlider);
        VBox.setMargin(gridSettings, new Insets(10, 0, 30, 0));
        gridBox.getChildren().add(gridSettings);

        // Growing buttons and grouping buttons exclude each other on the page: turning one on
        // turns the other's page flag off. Each change is saved, sent to the device, redrawn and
        // followed by autoSwitchEditing.
        growButtonsToggle = PanelBuilder.createCustomRow(gridBox, 245, Messages.getMessage("MainStage.page_settings_grow_buttons"), (value) -> {
            if(!editor.isLoadingPage()) {
                page.setMaximized(growButtonsToggle.isOn());
                if(growButtonsToggle.isOn())
                    page.setGameBarEnabled(false);
                page.save();
                ConnectionManager.getInstance().sendPageToDevice(page.getPath());
                refreshPage(false);
                PageManager.getInstance().autoSwitchEditing();
            }
        });

        groupButtonsToggle = PanelBuilder.createCustomRow(gridBox, 245, Messages.getMessage("MainStage.page_settings_group_buttons"), (value) -> {
            if(!editor.isLoadingPage()) {
                page.setGameBarEnabled(groupButtonsToggle.isOn());
                if(groupButtonsToggle.isOn())
                    page.setMaximized(false);
                page.save();
                ConnectionManager.getInstance().sendPageToDevice(page.getPath());
                refreshPage(false);
                PageManager.getInstance().autoSwitchEditing();
            }
        });
        // The margin field's integer value is stored on the page with setFontMode. loadSettings
        // reads it back with getFontMode.
        marginSlider = PanelBuilder.createIntField(gridBox, Messages.getMessage("MainStage.Label_field_margin"), 245, 0, 20, 1, 0, 1, (newValue, oldValue)-> {
            if(editor.isLoadingPage())
                return;
            page.setFontMode((int)(newValue));
            page.save();
            ConnectionManager.getInstance().sendPageToDevice(page.getPath());
            refreshPage(false);
            PageManager.getInstance().autoSwitchEditing();
        });
        marginSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());

        buttonSpaceSlider = PanelBuilder.createIntField(gridBox, Messages.getMessage("MainStage.Label_button_space"), 245, 0, 120, 1, 1, 4, (newValue, oldValue)-> {
            if(editor.isLoadingPage())
                return;
            // The spinner value is divided by the spinner's scale before it is stored. For
            // example, if getScale() returns 4, a spinner value of 40 stores a button margin of
            // 10.0.
            double value = newValue / buttonSpaceSlider.getScale();
            page.setButtonMargin(value);
            page.save();
            ConnectionManager.getInstance().sendPageToDevice(page.getPath());
            refreshPage(false);
            PageManager.getInstance().autoSwitchEditing();
        });
        buttonSpaceSlider.setColors(ThemeManager.getInstance().getPalette().getPrimaryColor(), ThemeManager.getInstance().getPalette().getSecondaryColor());

        return gridBox;
    }

    /**
     * Every call in this class passes false.
     */
    void refreshPage(boolean onlySelected) {
        editor.refreshView(onlySelected);
    }

    /**
     * page must be set before this runs, because it is read before the null check further down.
     * The navigation controls are filled only where the navigation tab was built. With no linked
     * upgrade, the combo is set to "", which selectTab and the combo listener treat like "No
     * Upgrade".
     */
    public void loadSettings(boolean isNewPage) {
        Color c = Colors.parseArgb(page.getBackground());
        colorPicker.setValue(c);
        growButtonsToggle.setOn(page.isMaximized());
        groupButtonsToggle.setOn(page.isGameBarEnabled());
        marginSlider.setValue((double)page.getFontMode());
        buttonSpaceSlider.setValue(page.getButtonMargin());
        gridColumnsSlider.setValue(page.getColumns());
        gridRowsSlider.setValue(page.getRows());
        if(OsUtils.isWindows() || OsUtils.isMac()) {
            navigationCombo.setValue(page.getNavigationLabel());
            navigationNameField.setText(page.getNavigationTarget());
            blockAutoNavigationToggle.setOn(page.isBlockNavigation());
        }
        if(page != null) {
            int id = page.getLinkedPageId();
            if (id != -1) {
                // The upgrade's state is loaded from the page data before its controls are added
                // and its values applied, so the controls show the saved settings.
                GraphicsUpgradeModel upgrade = UpgradePanels.getUpgrade(id);
                upgrade.loadState(page.getLinkedPageData());
                editor.setCurrentUpgrade(upgrade);
                upgradeCombo.setValue(upgrade.getName());
                upgrade.addControls(upgradePreviewBox, 2, MainStage.instance);
                upgrade.applyValues();
            } else
                upgradeCombo.setValue("");
        }
    }

    private VBox createBackgroundControls() {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10, 0, 20, 0));

        Label backgroundLabel = new Label(Messages.getMessage("TouchObjectFrame.Label_background_settings"));
        backgroundLabel.getStyleClass().add("panelSubTitle");
        backgroundLabel.setStyle(ThemeManager.getInstance().getPaletteDescription());
        box.getChildren().add(backgroundLabel);

        // The colour is applied only when handleUpgrade returns RESULT_SHOW. Colors.fromFxColor
        // converts it to the stored form, and loadSettings reads that form back with
        // Colors.parseArgb.
        colorPicker = PanelBuilder.createColorPicker(box, 240, Messages.getMessage("General.color"), (event)-> {
            if(!editor.isLoadingPage()) {
                if (UpgradeDialogs.handleUpgrade(2,
                        (ProUpgrade.createPromoPage(ProUpgrade.getProductIdG()).setMessage(Messages.getMessage("ProUpgrade.msg_page_background_color_needs_pro"))),
                        false, false) == UpgradeDialogs.RESULT_SHOW) {
                    page.setBackground(Colors.fromFxColor(colorPicker.getValue()));
                    page.save();
                    refreshPage(false);
                    ConnectionManager.getInstance().sendPageToDevice(page.getPath());
                }
            }
        }, null);
        ArrayList<String> labels = new ArrayList<>();
        labels.add(Messages.getMessage("Button.Change_background"));
        labels.add(Messages.getMessage("Button.Remove_Background"));
        // Index 0 picks and applies a new background image behind a purchase check; index 1
        // removes the current one.
        PanelBuilder.createMultiSelector(box, 10, Messages.getMessage("General.actions"), 240, 165, labels, 1,
        (index, value) -> {
            switch (index){
                case 0:

                    if (UpgradeDialogs.handleUpgrade(2,
                            (ProUpgrade.createPromoPage(ProUpgrade.getProductIdF()).setMessage(Messages.getMessage("ProUpgrade.msg_page_wallpaper_needs_pro"))),
                            false, false) == UpgradeDialogs.RESULT_SHOW){
                        // The last background folder from preferences becomes the chooser's start
                        // folder when it still exists. The chosen file's folder is then saved for
                        // next time.
                        String path = Pref.getInstance().getLastBgPath();
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
                        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getMessage("General_open_file_jpg_png")
                                , new String[]{"*.jpg", "*.png"}));
                        File file = new File(path);
                        if (file.exists())
                            chooser.setInitialDirectory(file);
                        File loadFile = chooser.showOpenDialog(MainStage.instance);
                        if (loadFile != null) {
                            Pref.getInstance().setLastBgPath(loadFile.getParent());
                            // setBackgroundImage copies the file into the icons folder and saves
                            // the page; the page is then sent to the device and redrawn.
                            setBackgroundImage(loadFile.getAbsolutePath());
                            ConnectionManager.getInstance().sendUpdate(page);
                            refreshPage(false);
                        }
                    }

                    break;
                case 1:
                    String imgFolder = AppPaths.getIconsFolder();
                    // The old image file is deleted only when its path lies under the icons folder
                    // and is more than three characters longer than the folder path. For example,
                    // with a folder path of 8 characters, the image path must exceed 11
                    // characters. The page's background is cleared either way.
                    if(page.getBackgroundImagePath().contains(imgFolder) ) {
                        if (page.getBackgroundImagePath().length() > imgFolder.length() + 3) {
                            File f = new File(page.getBackgroundImagePath());
                            if (f.exists())
                                f.delete();
                        }
                    }
                    page.setBackgroundImage("");
                    page.save();
                    ConnectionManager.getInstance().sendUpdate(page);
                    refreshPage(false);
                    break;
            }
        });
        return box;
    }

    /**
     * Only stores the reference; loadSettings must be called to show the new page's values in the
     * controls.
     */
    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * value is the old column count and value1 the new one. A purchase prompt appears unless the
     * result is the 4-by-2 grid, but its result does not stop the change.
     */
    protected  void onGridSizeChanged(int value, int value1) {
        if(!((int)gridRowsSlider.getValue() == 2 && value1 == 4)) {
            UpgradeDialogs.handleUpgrade(3,
                    (ProUpgrade.createPromoPage(ProUpgrade.getProductIdB()).setMessage(Messages.getMessage("ProUpgrade.msg_change_grid_size_needs_pro"))),
                    false, false);
        }

        // the grid may hold at most 110 cells
        int gridSize = value1 * (int)gridRowsSlider.getValue();
        int gridSizeOld = value * (int)gridRowsSlider.getValue();
        // With 10 rows, going from 11 to 12 columns gives 120 cells, so the spinner is set back to
        // 11. Going from 10 to 11 gives 110, which is stored. A change made from a grid already
        // above 110 cells is neither reverted nor saved.
        if(gridSize > 110)
            gridColumnsSlider.setValue(value);
        else if(gridSizeOld <= 110) {
            page.setColumns(value1);
            page.save();
            refreshPage(false);
            ConnectionManager.getInstance().sendPageToDevice(page.getPath());
        }
    }

    /**
     * The row counterpart of onGridSizeChanged, with the same 4-by-2 prompt rule and 110-cell
     * limit. It also calls autoSwitchEditing after saving.
     */
    protected  void onGridSizeChangedAlt(int value, int value1) {
        if(!((int)gridColumnsSlider.getValue() == 4 && value1 == 2)) {
            UpgradeDialogs.handleUpgrade(3,
                    (ProUpgrade.createPromoPage(ProUpgrade.getProductIdB()).setMessage(Messages.getMessage("ProUpgrade.msg_change_grid_size_needs_pro"))),
                    false, false);
        }
        int gridSize = value1 * (int)gridColumnsSlider.getValue();
        int gridSizeOld = value * (int)gridColumnsSlider.getValue();
        // Setting the spinner back to the old value runs the row listener again with the values
        // swapped.
        if(gridSize > 110)
            gridRowsSlider.setValue(value);
        else if(gridSizeOld <= 110) {
            page.setRows(value1);
            page.save();
            refreshPage(false);
            ConnectionManager.getInstance().sendPageToDevice(page.getPath());
            PageManager.getInstance().autoSwitchEditing();
        }
    }

    /**
     * A file already inside the icons folder is left as is. Any other file is copied there as BG_
     * followed by the current epoch milliseconds and the extension, and the page stores only that
     * file name.
     */
    protected void setBackgroundImage(String path) {
        String folder = AppPaths.getIconsFolder();

        String loc = path;
        String filename = "";
        if(!loc.contains(AppPaths.getIconsFolder())) {
            String ext = ".png";
            // The extension is .jpg when the lower-cased path contains ".jpg" and .png otherwise;
            // for example, "Photo.JPG" becomes "BG_<millis>.jpg".
            if (loc.toLowerCase().contains(".jpg"))
                ext = ".jpg";
            filename = "BG_" + new Date().getTime() + ext;
            loc = AppPaths.getIconsFolder() + File.separator + filename;
            try {
                File f = new File(path);
                Image im = new Image(f.toURI().toString());
                // An image taller or wider than 2000 pixels is scaled by Thumbnailator to fit
                // within 2000 by 2000, keeping its aspect ratio. A smaller one is copied unchanged
                // with Guava's Files.copy.
                if (im.getHeight() > 2000 || im.getWidth() > 2000)
                    Thumbnails.of(path).size(2000, 2000).toFile(loc);
                else
                    Files.copy(new File(path), new File(loc));
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy leaves the page and its previous background untouched.
                return;
            }
            // The previous image is deleted under the same icons-folder and length rule as the
            // remove action. The deletion happens only after the new copy succeeded.
            if(page.getBackgroundImagePath().contains(folder) ) {
                if (page.getBackgroundImagePath().length() > folder.length() + 3) {
                    File f = new File(page.getBackgroundImagePath());
                    if (f.exists())
                        f.delete();
                }
            }
            page.setBackgroundImage(filename);
            page.save();
        }
    }

    /**
     * Every control listener calls editor.isLoadingPage, so the editor must be set before the user
     * can touch any control.
     */
    public void setListener(PageEditorPanel editor) {
        this.editor = editor;
    }

    protected void selectTab(int index) {
        // Tab selection handlers can run while buildTabs is still adding tabs, before all tab
        // fields exist.
        if(gridTab == null || backgroundTab == null || upgradeTab == null)
            return;//this can get called before it is even initialised.

        // Tab pane heights per tab: grid 350, background 220, navigation 400, and upgrade 310 or
        // 500 depending on whether an upgrade is chosen.
        if(index == 0) {
            gridTab.setGraphic(gridIcon);
            StageControls.setControlHeight(tabPane, 350);
        } else
            gridTab.setGraphic(gridIconDark);

        if(index == 1) {
            backgroundTab.setGraphic(backgroundIcon);
            StageControls.setControlHeight(tabPane, 220);
        } else
            backgroundTab.setGraphic(backgroundIconDark);

        if(OsUtils.isWindows() || OsUtils.isMac()) {
            if (index == 2) {
                navigationTab.setGraphic(navigationIcon);
                StageControls.setControlHeight(tabPane, 400);
            } else
                navigationTab.setGraphic(navigationIconDark);
        }
        if(index == 3) {
            upgradeTab.setGraphic(upgradeIcon);
            if(upgradeCombo.getValue().equalsIgnoreCase("No Upgrade") || upgradeCombo.getValue().isBlank())
                StageControls.setControlHeight(tabPane, 310);
            else
                StageControls.setControlHeight(tabPane, 500);
        } else {
            upgradeTab.setGraphic(upgradeIconDark);
        }
    }

    @Override
    public void onHide() {
        // Removes the tab box built by the constructor from this panel before the superclass hide
        // handling runs.
        this.getChildren().clear();
        super.onHide();
    }
}
