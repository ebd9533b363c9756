/*
 * A settings panel for one slider control: it builds a five-tab form whose listeners write each
 * edited value into the inherited target and then call updatePreview to redraw a TileView.
 * createTopPane builds the tabs and their controls. createSidePane builds the preview, two
 * snapshot buttons and an ActionTable for the slider's change actions. onReady copies the target's
 * current values into those controls, so both panes must exist before it runs. refresh writes the
 * table's actions back to the target. The constructor registers the panel on the shared event bus
 * and init unregisters it.
 */
package app.core.slider.editor;

import app.core.context.ActionContext;
import app.core.controls.AppPaths;
import app.core.actions.Action;
import app.core.actions.ActionTable;
import app.core.actions.Action2;
import app.core.fonts.FontRegistry;
import app.core.model4.ButtonConfig;
import app.core.model4.ChoiceItem;
import app.core.panels.PanelBuilder;
import app.core.ui.base.BaseComponent;
import app.core.view.panel.ToolPanel;
import app.core.theme.ThemeManager;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.plugin.PluginAction;
import app.plugin.PluginManager;
import app.upgrades.UpgradeDialogs;
import app.iconedit.IconEditor;
import app.border.upgrade.IconEditorGraphicsUpgrade;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.StageControls;

import com.google.common.eventbus.Subscribe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.coobird.thumbnailator.Thumbnails;

public class SliderEditor extends ToolPanel {

    /**
     * Resolved once, when the class is initialised, through the Messages lookup.
     */
    public static final String NAME_KEY = Messages.getMessage("controls.name_slider");

    /**
     * Base width used in sizing arguments below: the title text area gets contentWidth+40 (143),
     * the icon action selector gets contentWidth+50 (153), and the side pane column gets spacing
     * contentWidth/10, which is 10 by integer division.
     */
    private int contentWidth = 103;
    /**
     * Created in createSidePane; updatePreview resizes and rebinds it, so createSidePane must have
     * run before any control listener fires.
     */
    private TileView preview;
    private TabPane editTabPane;
    private TextArea textArea;
    private ComboBox<String> fontCombo;
    private ComboBox<ChoiceItem> barOrientationBox;
    private ComboBox<ChoiceItem> textLocationBox;
    private ComboBox<ChoiceItem> iconLocationBox;
    private ComboBox<ChoiceItem> backgroundOrientationBox;
    private ComboBox<ChoiceItem> visualizationBox;
    private ComboBox<ChoiceItem> textAlignmentBox;
    private NumericSpinner gridWidthSlider;
    private NumericSpinner gridHeightSlider;

    private NumericSpinner sideMarginSlider;
    private NumericSpinner endpointMarginSlider;
    private ComboBox<String> textSizeBox;
    private ColorPicker beginColorPicker;
    private ColorPicker endColorPicker;
    private ColorPicker textColorPicker;
    private ColorPicker valueAreaColorPicker;
    private ColorPicker containerAreaColorPicker;
    private ColorPicker circleColorPicker;
    private ColorPicker rectangleColorPicker;
    private Button changeImageButton;
    private ToggleSwitch roundedCornerCheck;
    private ToggleSwitch barRoundedCornerCheck;
    private ToggleSwitch inlayValueAreaCheck;
    private ToggleSwitch fullControlCheck;
    private ToggleSwitch backgroundVisibilityCheck;
    private ToggleSwitch shadowCheck;
    private NumericSpinner textVerticalOffsetSlider;
    private NumericSpinner textExtraLineHeightSlider;
    private VBox textBox;
    private VBox iconActionsBox;
    private VBox backgroundBox;
    private VBox circleBox;
    private VBox rectangleBox;
    private VBox imageBox;
    /**
     * Label showing "x" between the column and row spinners in the misc tab.
     */
    private Label sizeLabel;

    /**
     * Holds the slider's change actions. It is created in createSidePane, and onReady, refresh,
     * bindTarget, applyAction and the event subscriber all dereference it.
     */
    private ActionTable connectorEditor;
    /**
     * Edge length in pixels of every tab icon below; the icon fields read it when each instance is
     * constructed.
     */
    private static int ICON_SIZE = 16;
    private TabPane mainTabPane;
    private Tab miscTab;
    private Tab titleTab;
    private Tab backgroundTab;
    private Tab iconTab;
    private Tab valueBarTab;
    /**
     * Index of the tab whose selection state changed most recently. The handler runs on
     * deselection as well as selection, so it ends up holding whichever tab fired last. The
     * background, title and icon listeners compare against it and do nothing unless their own tab
     * is recorded.
     */
    private int selectedTab = 0;
    /**
     * Icons come in pairs: updateTabs gives the plain image to the selected tab and the _dark
     * image to all the others.
     */
    private ImageView barSettingsIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_bar_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView barSettingsIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_bar_settings_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView buttonSettingsIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView buttonSettingsIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView optionBgIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg.png", ICON_SIZE, ICON_SIZE));
    private ImageView optionBgIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView textSettingsIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView textSettingsIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings_dark.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconSettingsIcon = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings.png", ICON_SIZE, ICON_SIZE));
    private ImageView iconSettingsIconDark = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings_dark.png", ICON_SIZE, ICON_SIZE));

    /**
     * The owner stage is handed to ToolPanel; the controls are built later by createTopPane and
     * createSidePane.
     */
    public SliderEditor(Stage owner) {
        super(owner);
        // Registered on the shared event bus so onContinueAddActionMsg can receive
        // BaseComponent posts.
        EventBusHolder.getBus().register(this);
    }

    /**
     * Wraps the tab panel in a transparent box padded 16 px on the top, right and bottom and 0 on
     * the left, then returns it as the top pane.
     */
    @Override
    public Pane createTopPane() {
        VBox top = new VBox(0);
        top.setStyle("-fx-background-color: transparent;");
        top.setPadding(new Insets(16, 16, 16, 0));

        VBox vbox = new VBox(0);
        vbox.getStyleClass().add("panel");
        // Applies the theme's palette style string so the panel follows the current theme colours.
        vbox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        vbox.setPrefWidth(290);
        vbox.setFocusTraversable(false);

        buildTabs(vbox);

        top.getChildren().add(vbox);
        return top;
    }

    /**
     * Builds the five tabs in index order: bar 0, title 1, background 2, icon 3, misc 4. Each
     * tab's content builder runs right after the tab is added, so buildBarTab runs before the
     * background tab's switch exists. Adding the first tab to an empty TabPane selects it and
     * fires its handler early; updateTabs ignores that call until all five tab fields are set.
     */
    private void buildTabs(VBox vbox) {
        mainTabPane = new TabPane();
        mainTabPane.getStyleClass().add("ButtonOptionsTabPane");
        mainTabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());

        valueBarTab = new Tab();
        valueBarTab.setClosable(false);
        valueBarTab.setGraphic(barSettingsIcon);
        // Each handler records its fixed index and then recomputes icons and pane height for that
        // index.
        valueBarTab.setOnSelectionChanged(e -> {
            selectedTab = 0;
            updateTabs(selectedTab);
        });
        Tooltip valueBarTabTooltip = new Tooltip(Messages.getMessage("SliderEditor.Tooltip.value_bar_settings"));
        // A 1 ms show delay makes the tooltip appear almost as soon as the pointer rests on the
        // icon-only tab.
        valueBarTabTooltip.setShowDelay(Duration.millis(1));
        valueBarTabTooltip.setStyle("-fx-font-size: 12px;");
        valueBarTab.setTooltip(valueBarTabTooltip);

        mainTabPane.getTabs().add(valueBarTab);
        valueBarTab.setContent(buildBarTab());

        titleTab = new Tab();
        titleTab.setClosable(false);
        titleTab.setGraphic(textSettingsIconDark);
        titleTab.setOnSelectionChanged(e -> {
            selectedTab = 1;
            updateTabs(selectedTab);
        });
        Tooltip titleTabTooltip = new Tooltip(Messages.getMessage("SliderEditor.Tooltip.value_title_settings"));
        titleTabTooltip.setShowDelay(Duration.millis(1));
        titleTabTooltip.setStyle("-fx-font-size: 12px;");
        titleTab.setTooltip(titleTabTooltip);

        mainTabPane.getTabs().add(titleTab);
        titleTab.setContent(buildTitleTab());

        backgroundTab = new Tab();
        backgroundTab.setClosable(false);
        backgroundTab.setGraphic(optionBgIconDark);
        backgroundTab.setOnSelectionChanged(e -> {
            selectedTab = 2;
            updateTabs(selectedTab);
        });
        Tooltip backgroundTabTooltip = new Tooltip(Messages.getMessage("SliderEditor.Tooltip.slider_background_settings"));
        backgroundTabTooltip.setShowDelay(Duration.millis(1));
        backgroundTabTooltip.setStyle("-fx-font-size: 12px;");
        backgroundTab.setTooltip(backgroundTabTooltip);

        mainTabPane.getTabs().add(backgroundTab);
        backgroundTab.setContent(buildBackgroundTab());

        iconTab = new Tab();
        iconTab.setClosable(false);
        iconTab.setGraphic(iconSettingsIconDark);
        iconTab.setOnSelectionChanged(e -> {
            selectedTab = 3;
            updateTabs(selectedTab);
        });
        Tooltip iconTabTooltip = new Tooltip(Messages.getMessage("SliderEditor.Tooltip.slider_icon_settings"));
        iconTabTooltip.setShowDelay(Duration.millis(1));
        iconTabTooltip.setStyle("-fx-font-size: 12px;");
        iconTab.setTooltip(iconTabTooltip);

        mainTabPane.getTabs().add(iconTab);
        iconTab.setContent(buildIconTab());

        miscTab = new Tab();
        miscTab.setClosable(false);
        miscTab.setGraphic(buttonSettingsIconDark);
        miscTab.setOnSelectionChanged(e -> {
            selectedTab = 4;
            updateTabs(selectedTab);
        });
        Tooltip miscTabTooltip = new Tooltip(Messages.getMessage("SliderEditor.Tooltip.slider_misc_settings"));
        miscTabTooltip.setShowDelay(Duration.millis(1));
        miscTabTooltip.setStyle("-fx-font-size: 12px;");
        miscTab.setTooltip(miscTabTooltip);

        mainTabPane.getTabs().add(miscTab);
        miscTab.setContent(buildMiscTab());

        vbox.getChildren().add(mainTabPane);

        // Applies the initial state for the bar tab once all five tabs and their controls exist;
        // index 0 needs no combo or switch values.
        updateTabs(0);
    }

    /**
     * Highlights the tab at the given index, darkens the other four, and sets the tab pane height.
     * Bar (0) gets 530 and misc (4) gets 155. Background (2) gets 280 with the visibility switch
     * on and 155 with it off. Title (1) gets 480 unless the text location is hidden, and icon (3)
     * gets 270 unless the icon location is hidden; a hidden location gives 155. Any other index
     * only darkens all icons. Indexes 1 and 3 read their combo's current item, so that combo must
     * hold a selection.
     */
    protected void updateTabs(int tab){
        // Returns early while buildTabs is still adding tabs, because the branches below
        // dereference every tab and the controls inside them.
        if(miscTab == null || valueBarTab == null || titleTab == null || iconTab == null || backgroundTab == null)
            return;

        if(tab==4) {
            miscTab.setGraphic(buttonSettingsIcon);
            StageControls.setControlHeight(mainTabPane, 155);
        }else
            miscTab.setGraphic(buttonSettingsIconDark);

        if(tab==2) {
            backgroundTab.setGraphic(optionBgIcon);
            // 280 leaves room for the colour, orientation and rounded-corner rows; 155 fits the
            // switch alone.
            if(backgroundVisibilityCheck.isOn()){
                StageControls.setControlHeight(mainTabPane, 280);
            }else{
                StageControls.setControlHeight(mainTabPane, 155);
            }


        }else {
            backgroundTab.setGraphic(optionBgIconDark);
        }

        if(tab==0) {
            valueBarTab.setGraphic(barSettingsIcon);
            StageControls.setControlHeight(mainTabPane, 530);
        }else {
            valueBarTab.setGraphic(barSettingsIconDark);
        }

        if(tab==1){
            titleTab.setGraphic(textSettingsIcon);

            // Id 0 is the "hidden" entry of the text location list, which hides textBox, so the
            // short height suffices.
            if(textLocationBox.getValue().getId() != 0) {
                StageControls.setControlHeight(mainTabPane, 480);
            }else {
                StageControls.setControlHeight(mainTabPane, 155);
            }
        }else {
            titleTab.setGraphic(textSettingsIconDark);
        }

        if(tab==3) {
            iconTab.setGraphic(iconSettingsIcon);

            // Id 0 is the "hidden" icon location, which hides iconActionsBox.
            if(iconLocationBox.getValue().getId() != 0) {
                StageControls.setControlHeight(mainTabPane, 270);
            }else {
                StageControls.setControlHeight(mainTabPane, 155);
            }
        }else {
            iconTab.setGraphic(iconSettingsIconDark);
        }
    }

    /**
     * Builds the background tab: a visibility switch followed by backgroundBox, which holds the
     * start and end colours, the gradient orientation and the rounded-corner switch. Turning the
     * switch off hides the whole box.
     */
    private VBox buildBackgroundTab(){
        VBox vb = new VBox(10);
        vb.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        vb.setPrefWidth(268);
        vb.setPadding(new Insets(10, 0, 30, 0));
        vb.setFocusTraversable(false);

        PanelBuilder.createSubtitle(vb, Messages.getMessage("General.background_settings"), 270);

        // The listener exits unless selectedTab is 2, so a change that arrives while another tab
        // index is recorded does not touch the target or the pane height.
        backgroundVisibilityCheck = PanelBuilder.createCustomRow(vb,280, Messages.getMessage("Slider.label_background_visibility"), selected -> {
            if (selectedTab != 2) return;
            // A visible background means a non-transparent one, so the stored flag is the inverse
            // of the switch.
            target.setTransparentBackground(!selected);
            backgroundBox.setVisible(selected);
            // Unmanaging the hidden box removes it from layout as well as from view, so the tab
            // collapses instead of leaving an empty gap.
            backgroundBox.setManaged(selected);
            if(selected){
                // Uses the same two heights that updateTabs uses for tab 2, so switching tabs and
                // toggling the switch agree.
                StageControls.setControlHeight(mainTabPane, 280);
            }else{
                StageControls.setControlHeight(mainTabPane, 155);
            }
            updatePreview();
        });

        backgroundBox = new VBox(10);
        beginColorPicker = PanelBuilder.createColorPicker(backgroundBox, 280, Messages.getMessage("General.begin"), e -> {
            // Colors.fromFxColor converts the picker's JavaFX colour into the form the target
            // stores; onReady converts back with Colors.parseArgb.
            target.setBackgroundStart(Colors.fromFxColor(beginColorPicker.getValue()));
            updatePreview();
        }, stage);
        endColorPicker = PanelBuilder.createColorPicker(backgroundBox, 280, Messages.getMessage("General.end"), e -> {
            target.setBackgroundEnd(Colors.fromFxColor(endColorPicker.getValue()));
            updatePreview();
        }, stage);

        final ArrayList<ChoiceItem> directionItems = new ArrayList<>();
        directionItems.add(new ChoiceItem(1, Messages.getMessage("General.vertical")));
        directionItems.add(new ChoiceItem(2, Messages.getMessage("General.horizontal")));
        directionItems.add(new ChoiceItem(3, Messages.getMessage("General.diagonal")));
        // Background orientation uses ids 1 to 3 (vertical, horizontal, diagonal), unlike the bar
        // orientation, which starts at 0. The listener skips events whose old and new item are the
        // same object.
        backgroundOrientationBox = PanelBuilder.createObjectComboBox(backgroundBox,280, true, Messages.getMessage("General.Orientation"), directionItems, directionItems.get(0), (observable, oldValue, newValue) -> {
            if (oldValue == newValue) return;

            int direction = backgroundOrientationBox.getValue().getId();
            target.setBackgroundDirection(direction);
            updatePreview();
        });

        // This switch has no selectedTab check, so any change reaches the target straight away.
        roundedCornerCheck = PanelBuilder.createCustomRow(backgroundBox, 280, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner"), selected -> {
            target.setRoundedBackground(selected);
            updatePreview();
        });

        vb.getChildren().add(backgroundBox);
        return vb;
    }

    /**
     * Builds the bar tab. The upper part holds orientation, margins, area colours and three
     * switches. The lower part holds the control visualization combo and three sub-boxes (circle
     * colour, rectangle colour and image button), of which the combo leaves at most one visible.
     */
    private VBox buildBarTab(){
        VBox vb = new VBox(10);
        vb.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        vb.setPrefWidth(268);
        vb.setPadding(new Insets(10, 0, 30, 0));
        vb.setFocusTraversable(false);

        PanelBuilder.createSubtitle(vb, Messages.getMessage("General.bar_settings"), 210);

        final ArrayList<ChoiceItem> directionItems = new ArrayList<>();
        // Bar direction ids are 0 for vertical and 1 for horizontal; the chosen id is stored with
        // setSliderDirection.
        directionItems.add(new ChoiceItem(0, Messages.getMessage("General.vertical")));
        directionItems.add(new ChoiceItem(1, Messages.getMessage("General.horizontal")));

        barOrientationBox = PanelBuilder.createObjectComboBox(vb,280, true, Messages.getMessage("General.Orientation"), directionItems, directionItems.get(0), (observable, oldValue, newValue) -> {
            if (oldValue == newValue) return;

            int direction = barOrientationBox.getValue().getId();
            target.setSliderDirection(direction);
            updatePreview();
        });

        // The side margin is cast to int and stored with setSliderMarks.
        sideMarginSlider = PanelBuilder.createIntField(vb, Messages.getMessage("Slider.label_side_margin"), 280, 0, 49, 1, 25, 1, (newv, oldv) -> {
            target.setSliderMarks((int)newv);
            updatePreview();
        });

        // The listener stores newv unchanged with setSliderTextMarks, but onReady divides the
        // stored value by endpointMarginSlider.getScale() before loading it back. Changing the
        // scale therefore changes how stored values are shown.
        endpointMarginSlider = PanelBuilder.createIntField(vb, Messages.getMessage("Slider.label_endpoint_margin"), 280, 0, 400, 1, 20, 10, (newv, oldv) -> {
            target.setSliderTextMarks((int)newv);
            updatePreview();
        });

        // The container area colour is stored with setSliderCurrentColor and the value area colour
        // with setSliderValueColor.
        containerAreaColorPicker = PanelBuilder.createColorPicker(vb, 280, Messages.getMessage("Slider.small_label_container_area"), e -> {
            target.setSliderCurrentColor(Colors.fromFxColor(containerAreaColorPicker.getValue()));
            updatePreview();
        }, stage);

        valueAreaColorPicker = PanelBuilder.createColorPicker(vb, 280, Messages.getMessage("Slider.small_label_value_area"), e -> {
            target.setSliderValueColor(Colors.fromFxColor(valueAreaColorPicker.getValue()));
            updatePreview();
        }, stage);

        barRoundedCornerCheck = PanelBuilder.createCustomRow(vb,280, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner"), selected -> {
            target.setSliderHasRoundedCorners(selected);
            updatePreview();
        });

        // Stores the inlay switch with setSliderInvertedVA.
        inlayValueAreaCheck = PanelBuilder.createCustomRow(vb,280, Messages.getMessage("TouchObjectFrame.Switch_label_inlay_value_area"), selected -> {
            target.setSliderInvertedVA(selected);
            updatePreview();
        });

        // Stores the full-area switch with setSliderFullAreaTapSlide.
        fullControlCheck = PanelBuilder.createCustomRow(vb,280, Messages.getMessage("TouchObjectFrame.Switch_label_use_full_control_to_slide"), selected -> {
            target.setSliderFullAreaTapSlide(selected);
            updatePreview();
        });

        PanelBuilder.createSubtitle(vb, Messages.getMessage("General.control_settings"), 210);

        final ArrayList<ChoiceItem> controlVisualizationItems = new ArrayList<>();
        controlVisualizationItems.add(new ChoiceItem(0, Messages.getMessage("General.none")));
        controlVisualizationItems.add(new ChoiceItem(1, Messages.getMessage("General.circle")));
        controlVisualizationItems.add(new ChoiceItem(2, Messages.getMessage("General.rectangle")));
        controlVisualizationItems.add(new ChoiceItem(3, Messages.getMessage("General.image")));

        // Visualization ids are 0 none, 1 circle, 2 rectangle and 3 image. The listener stores the
        // id and then shows and manages only the matching sub-box; id 0 hides all three. For
        // example, choosing "rectangle" stores 2 and leaves only rectangleBox visible.
        visualizationBox = PanelBuilder.createObjectComboBox(vb, 280, true, Messages.getMessage("Slider.visualization"), controlVisualizationItems, controlVisualizationItems.get(0), (observable, oldValue, newValue) -> {
            if (oldValue == newValue) return;

            int visualization = visualizationBox.getValue().getId();
            target.setSliderControlType(visualization);

            // circleBox, rectangleBox and imageBox are assigned further down in this method, so
            // this listener relies on running only after they exist.
            circleBox.setVisible(visualization == 1);
            rectangleBox.setVisible(visualization == 2);
            imageBox.setVisible(visualization == 3);

            circleBox.setManaged(visualization == 1);
            rectangleBox.setManaged(visualization == 2);
            imageBox.setManaged(visualization == 3);

            updatePreview();
        });

        // Until onReady or the combo changes them, all three sub-boxes keep the JavaFX default of
        // visible and are managed.
        circleBox = new VBox(10);
        circleBox.setManaged(true);
        vb.getChildren().add(circleBox);
        // The circle and rectangle pickers both write setSliderControlColor, so they share one
        // stored colour, and onReady loads both from it.
        circleColorPicker = PanelBuilder.createColorPicker(circleBox,280, Messages.getMessage("General.color"),e->{
            target.setSliderControlColor(Colors.fromFxColor(circleColorPicker.getValue()));
            updatePreview();
        },stage);

        rectangleBox = new VBox(10);
        rectangleBox.setManaged(true);

        vb.getChildren().add(rectangleBox);
        rectangleColorPicker = PanelBuilder.createColorPicker(rectangleBox,280, Messages.getMessage("General.color"),e->{
            target.setSliderControlColor(Colors.fromFxColor(rectangleColorPicker.getValue()));
            updatePreview();
        },stage);

        imageBox = new VBox(10);
        imageBox.setManaged(true);
        vb.getChildren().add(imageBox);

        // Lets the user pick a PNG. A copy fitted into 128x128 with an alpha channel is written to
        // the icons folder under a new name, the previous alternate icon is deleted if it sits in
        // that folder, and the new name is stored on the target.
        changeImageButton = PanelBuilder.createButton(imageBox, Messages.getMessage("Button.Change_Image"),e->{
            // The last icon directory from preferences is used as the start folder only when it
            // still exists.
            String path = Pref.getInstance().getLastPathIcon();
            File directory = new File(path);

            FileChooser fc = new FileChooser();
            fc.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
            //accept PNG only
            fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter[] {
                    new FileChooser.ExtensionFilter("PNGs", "*.png")});

            if(directory.exists())
                fc.setInitialDirectory(directory);
            // Returns null when the dialog is cancelled, and then nothing changes.
            final File selFile = fc.showOpenDialog(stage);


            if (selFile != null) {
                // Remembers the chosen file's folder for the next dialog.
                Pref.getInstance().setLastPathIcon(selFile.getParent());
                String iconsFolder = AppPaths.getIconsFolder();

                String finalPath = selFile.getAbsolutePath();
                // The new file name is the current time in milliseconds plus ".png".
                String altIconPath = new Date().getTime()+".png";
                String outputPath = AppPaths.getIconsFolder() + File.separator + altIconPath;

                try {
                    // Thumbnailator's size keeps the aspect ratio, so the longer side becomes 128
                    // px.
                    Thumbnails.of(finalPath)
                            .size(128, 128)
                            .imageType(BufferedImage.TYPE_INT_ARGB)
                            .toFile(outputPath);
                } catch (IOException e1) {
                    // A failed copy keeps the current alternate icon.
                    return;
                }

                // delete the previous alternate icon stored in the icons folder
                if (
                        target.getAltIconPath().contains(iconsFolder) &&
                                target.getAltIconPath().length()>iconsFolder.length()+3) {
                    // The old file is deleted only when its path contains the icons folder path
                    // and is more than three characters longer. For example, with a folder path of
                    // 8 characters, an old path must have at least 12 characters.
                    File file = new File(target.getAltIconPath());
                    if (file.exists())
                        file.delete();
                }

                // Only the bare file name is stored, not outputPath.
                target.setAltIconFile(altIconPath);
                updatePreview();

            }
        });

        return vb;
    }

    /**
     * Builds the title tab: a location combo followed by textBox, which holds the text, font,
     * colour, alignment, size, line spacing, offset and shadow controls. Choosing the hidden
     * location hides textBox.
     */
    private VBox buildTitleTab(){
        VBox vb = new VBox(10);
        vb.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        vb.setPrefWidth(268);
        vb.setPadding(new Insets(10, 0, 30, 0));
        vb.setFocusTraversable(false);

        PanelBuilder.createSubtitle(vb, Messages.getMessage("TouchObjectFrame.Label_slider_title"), 210);

        final ArrayList<ChoiceItem> textLocationItems = new ArrayList<>();
        // Location ids are 0 hidden, 1 top, 2 bottom and 3 center; any non-zero id shows the text
        // controls.
        textLocationItems.add(new ChoiceItem(0, Messages.getMessage("General_hidden")));
        textLocationItems.add(new ChoiceItem(1, Messages.getMessage("TextAlignment.top")));
        textLocationItems.add(new ChoiceItem(2, Messages.getMessage("TextAlignment.bottom")));
        textLocationItems.add(new ChoiceItem(3, Messages.getMessage("TextAlignment.center")));

        // This combo skips events unless selectedTab is 1. Unlike the other combos it has no
        // old-equals-new check, so a repeated event stores the location again and resets the
        // height.
        textLocationBox = PanelBuilder.createObjectComboBox(vb,280, true, Messages.getMessage("Global.location"), textLocationItems, textLocationItems.get(0), (observable, oldValue, newValue) -> {
            if(selectedTab != 1)
                return;

            int location = textLocationBox.getValue().getId();
            target.setTextVerticalAlignment(location);
            textBox.setVisible(location!=0);
            textBox.setManaged(location!=0);

            if(location!=0) {
                // Heights match the tab 1 branch of updateTabs.
                StageControls.setControlHeight(mainTabPane, 480);
            }else {
                StageControls.setControlHeight(mainTabPane, 155);
            
        }
            updatePreview();
        });

        textBox = new VBox(10);

        // Every edit of the text stores the full new text as the title and redraws the preview.
        textArea = PanelBuilder.createTextArea(textBox,    Messages.getMessage("Global.text"), 280,contentWidth+40, 3,(observable, oldValue, newValue) -> {
            target.setTitle(newValue);
            updatePreview();
        });


        // Offers the font names from FontRegistry and starts at "Default". The listener reads the
        // combo's value rather than newValue.
        fontCombo = PanelBuilder.createComboBox(textBox, Messages.getMessage("Global.font"),  FontRegistry.listFontNames(), "Default", 280,true, (observable, oldValue, newValue) -> {
            String fontFamily = fontCombo.getValue();
            target.setFontFamily(fontFamily);

            updatePreview();
        });

        textColorPicker = PanelBuilder.createColorPicker(textBox, 280, Messages.getMessage("Slider.label_text_color"), e -> {
            target.setTextColor(Colors.fromFxColor(textColorPicker.getValue()));
            updatePreview();
        }, stage);


        // text alignment

        final ArrayList<ChoiceItem> alignmentItems = new ArrayList<>();
        // Alignment ids are 4 left, 5 center and 6 right, so they do not overlap the location ids
        // 0 to 3 above.
        alignmentItems.add(new ChoiceItem(4, Messages.getMessage("TextAlignment.left")));
        alignmentItems.add(new ChoiceItem(5, Messages.getMessage("TextAlignment.center")));
        alignmentItems.add(new ChoiceItem(6, Messages.getMessage("TextAlignment.right")));

        textAlignmentBox = PanelBuilder.createObjectComboBox(textBox,
                280,
                true,
                Messages.getMessage("Slider.label_text_alignment"),
                alignmentItems,
                alignmentItems.get(0),
                (observable, oldValue, newValue) -> {
                    if (oldValue == newValue) return;

                    int alignment = textAlignmentBox.getValue().getId();
                    target.setTextAlignment(alignment);

                    updatePreview();
                });

        // Builds the size choices: "Auto" followed by 6 through 100, 96 entries in all.
        ArrayList<String> sizes = new ArrayList<>();

        sizes.add("Auto");
        for(int i = 6; i < 101; i++)
            sizes.add(""+i);

        // "Auto" is stored as -1 and any other entry is parsed as an integer; for example "14"
        // stores 14. onReady maps -1 back to "Auto".
        textSizeBox = PanelBuilder.createComboBox(textBox, Messages.getMessage("SettingsFrame.Label_text_size"), sizes, "Auto", 280,false, (observable, oldValue, newValue) -> {
            String s = newValue;

            int ds;
            // Any value containing "Auto" counts as automatic. Any other value must be numeric, or
            // Integer.parseInt throws.
            if (s.contains("Auto"))
                ds = -1;
            else
                ds = Integer.parseInt(newValue);

            target.setTextSize(ds);

            updatePreview();
        });

        // The extra line height is stored with setTextLineSpacing and the vertical offset with
        // setTextOffset, each cast to int.
        textExtraLineHeightSlider = PanelBuilder.createIntField(textBox, Messages.getMessage("Global.text_extra_line_height"), 280, 0, 20, 1, 0, 1, (newv, oldv) -> {
            target.setTextLineSpacing((int)newv);
            updatePreview();
        });
        textVerticalOffsetSlider = PanelBuilder.createIntField(textBox, Messages.getMessage("Global.text_vertical_offset"), 280, 0, 50, 1, 0, 1, (newv, oldv) -> {
            target.setTextOffset((int)newv);
            updatePreview();
        });


        // Stores the shadow switch with setTextShadow.
        shadowCheck = PanelBuilder.createCustomRow(textBox,280, Messages.getMessage("Slider.shadow_switch"), selected -> {
            target.setTextShadow(selected);
            updatePreview();
        });

        vb.getChildren().add(textBox);
        return vb;
    }

    /**
     * Builds the icon tab: a location combo and iconActionsBox, which offers four icon actions.
     * Choosing the hidden location hides the actions.
     */
    private VBox buildIconTab(){
        VBox vb = new VBox(10);
        vb.setStyle("-fx-background-color:  transparent;-fx-focus-color: transparent;-fx-faint-focus-color: transparent;-fx-border-width: 0px;");
        vb.setPrefWidth(268);
        vb.setPadding(new Insets(10, 0, 30, 0));
        vb.setFocusTraversable(false);

        final ArrayList<ChoiceItem> iconLocationItems = new ArrayList<>();
        // Ids are 0 hidden, 1 begin, 3 center and 2 end. The list is in display order, so center
        // carries id 3 even though it is shown third.
        iconLocationItems.add(new ChoiceItem(0, Messages.getMessage("General_hidden")));
        iconLocationItems.add(new ChoiceItem(1, Messages.getMessage("General.begin")));
        iconLocationItems.add(new ChoiceItem(3, Messages.getMessage("TextAlignment.center")));
        iconLocationItems.add(new ChoiceItem(2, Messages.getMessage("General.end")));

        PanelBuilder.createSubtitle(vb, Messages.getMessage("TouchObjectFrame.Label_slider_icon"), 210);

        // Skips events unless selectedTab is 3. It then stores the position, shows or hides the
        // actions and sets the height used by updateTabs for tab 3.
        iconLocationBox = PanelBuilder.createObjectComboBox(vb, 280, true, Messages.getMessage("Global.location"), iconLocationItems, iconLocationItems.get(0), (observable, oldValue, newValue) -> {
            if(selectedTab != 3)
                return;

            int location = iconLocationBox.getValue().getId();
            target.setSliderIconPosition(location);
            iconActionsBox.setVisible(location!=0);
            iconActionsBox.setManaged(location!=0);

            if(location!=0) {
                StageControls.setControlHeight(mainTabPane, 270);
            }else {
                StageControls.setControlHeight(mainTabPane, 155);
            }
            updatePreview();
        });

        iconActionsBox = new VBox(10);

        ArrayList<String> actions = new ArrayList<>();
        actions.add(Messages.getMessage("TouchObjectFrame.MenuItem_from_file"));
        actions.add(Messages.getMessage("TouchObjectFrame.MenuItem_from_icon_pack"));
        actions.add(Messages.getMessage("TouchObjectFrame.MenuItem_edit_icon")+"...");
        actions.add(Messages.getMessage("Button.Remove"));

        // The index i follows the order of the actions list: 0 from file, 1 from icon pack, 2 edit
        // icon, 3 remove.
        PanelBuilder.createMultiSelector(iconActionsBox, 10, Messages.getMessage("General.actions"), 280,contentWidth+50, actions, 1, (i, button) -> {
            switch (i) {
                case 0: {
                    // The preview is redrawn only when chooseImage reports a change.
                    boolean wasChanged = chooseImage();

                    if (wasChanged)
                        updatePreview();

                    break;
                }
                case 1: {
                    showSourceDialog();
                    break;
                }
                case 2: {


                    // The editor opens only for icon file names containing ".png" or ".jpg"
                    // anywhere in the name; other icons do nothing.
                    if (target.getIconFile().contains(".png") || target.getIconFile().contains(".jpg") ) {
                        // The upgrade dialog gates editing: unless it returns RESULT_SHOW, the
                        // case ends without opening the editor.
                        var action = UpgradeDialogs.handleUpgrade(
                                2,
                                IconEditorGraphicsUpgrade.getPromoPage(),
                                true, true);
                        if(action != UpgradeDialogs.RESULT_SHOW)
                            break;

                        // The editor is given the icon path, the stage and the target, and is
                        // shown modeless, owned by the stage.
                        IconEditor editor = new IconEditor(target.getIconPath(), stage, target, null);
                        editor.initOwner(stage);
                        editor.show();

                    }
                    break;
                }
                case 3: {
                    // Removing clears both the stored icon file and the cached imagePath to empty
                    // strings before redrawing.
                    target.setIconFile("");
                    imagePath = "";
                    updatePreview();
                    break;
                }

            }
        });

        vb.getChildren().add(iconActionsBox);
        return vb;

    }

    /**
     * Builds the side pane: a 250x250 area centring a 150x150 TileView with two snapshot buttons
     * at the top right, and below it a tab holding the ActionTable for change actions. This must
     * run before onReady or any listener that redraws.
     */
    @Override
    public Pane createSidePane() {
        BorderPane pan = new BorderPane();

        StackPane topPanel = new StackPane();
        StageControls.setPaneHeight(topPanel, 250);
        StageControls.setPaneWidth(topPanel, 250);

        preview = new TileView();
        preview.setPrefSize(150, 150);
        StageControls.setPaneHeight(preview, 150);
        StageControls.setPaneWidth(preview, 150);

        topPanel.getChildren().add(preview);

        HBox topBar = new HBox();
        StageControls.setPaneWidth(topBar, 64);
        StageControls.setPaneHeight(topBar, 32);

        Button btn1;
        Button btn2;

        btn1 = new Button("");
        btn1.getStyleClass().add("btnSnapshotToClipboard");
        btn1.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_clipboard")));
        // Both snapshot handlers are given this editor, which exposes getPreview for them.
        btn1.setOnAction(new ShowSnapshotHandler(this));

        topBar.getChildren().add(btn1);

        btn2 = new Button("");
        btn2.getStyleClass().add("btnSnapshotToFile");
        btn2.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_file")));
        btn2.setOnAction(new SaveSnapshotHandler(this));
        topBar.getChildren().add(btn2);

        StackPane.setAlignment(topBar, Pos.TOP_RIGHT);

        topPanel.getChildren().add(topBar);

        pan.setTop(topPanel);
        BorderPane.setAlignment(topPanel, Pos.CENTER);

        // Spacing is contentWidth/10, which is 10 because of integer division.
        VBox center = new VBox(contentWidth/10);

        editTabPane = new TabPane();

        Tab tab1 = new Tab(Messages.getMessage("Sliders.tab_label"));
        tab1.setClosable(false);

        editTabPane.getTabs().add(tab1);

        editTabPane.setPrefHeight(8000);
        editTabPane.getStyleClass().add("ButtonEditTabPane");

        editTabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // The table is built with the FOR_RANGE_CONNECTORS context.
        connectorEditor = new ActionTable(ActionContext.FOR_RANGE_CONNECTORS);

        tab1.setContent(connectorEditor);

        center.getChildren().add(editTabPane);

        VBox.setMargin(editTabPane, new Insets(26, 20, 20, 20));

        pan.setCenter(center);

        return pan;
    }

    /**
     * Returns the inherited imageSize unchanged.
     */
    @Override
    public int getDefaultSize() {
        return imageSize;
    }

    /**
     * Loads every control from the target and returns immediately when there is none. It
     * dereferences fields from createTopPane and createSidePane, so both must have run. Several
     * pickers are set only when the target's colour string is non-null, and otherwise keep their
     * previous value. Sub-box visibility is set directly here rather than through the combo
     * listeners.
     */
    @Override
    public void onReady() {
        if(target == null) return;

        // Caches the icon path in the inherited imagePath; the remove action clears it.
        imagePath = target.getIconPath();

        gridWidthSlider.setValue(target.getColumns());
        gridHeightSlider.setValue(target.getRows());
        barOrientationBox.setValue(target.sliderDirectionLabel());
        // The switch is on when the background is not transparent, the inverse of the stored flag,
        // as in the switch listener.
        backgroundVisibilityCheck.setOn(!target.isTransparentBackground());
        backgroundBox.setVisible(!target.isTransparentBackground());
        backgroundBox.setManaged(!target.isTransparentBackground());
        if(beginColorPicker != null)
            beginColorPicker.setValue(Colors.parseArgb(target.getBackgroundStart()));
        if(endColorPicker != null && target.getBackgroundEnd()!=null)
            endColorPicker.setValue(Colors.parseArgb(target.getBackgroundEnd()));
        roundedCornerCheck.setOn(target.isRoundedBackground());
        if(containerAreaColorPicker != null && target.getSliderCurrentColor() != null)
            containerAreaColorPicker.setValue(Colors.parseArgb(target.getSliderCurrentColor()));
        if(valueAreaColorPicker != null && target.getSliderValueColor() != null)
            valueAreaColorPicker.setValue(Colors.parseArgb(target.getSliderValueColor()));
        sideMarginSlider.setValue(target.getSliderMarks());
        // The stored endpoint margin is divided by the field's scale; if getScale() returned 10, a
        // stored 40 would load as 4.0.
        double capMi = target.getSliderTextMarks() / endpointMarginSlider.getScale();
        endpointMarginSlider.setValue((capMi));
        backgroundOrientationBox.setValue(target.backgroundDirectionLabel());
        barRoundedCornerCheck.setOn(target.isSliderHasRoundedCorners());
        shadowCheck.setOn(target.isTextShadow());
        inlayValueAreaCheck.setOn(target.isSliderInvertedVA());
        fullControlCheck.setOn(target.isSliderFullAreaTapSlide());
        if(circleColorPicker != null && target.getSliderControlColor() != null)
            circleColorPicker.setValue(Colors.parseArgb(target.getSliderControlColor()));
        if(rectangleColorPicker != null && target.getSliderControlColor() != null)
            rectangleColorPicker.setValue(Colors.parseArgb(target.getSliderControlColor()));
        // Applies the same visibility rule as the visualization listener: 1 circle, 2 rectangle, 3
        // image, anything else hides all three.
        int icoT = target.getSliderControlType();
        circleBox.setVisible(icoT == 1);
        rectangleBox.setVisible(icoT == 2);
        imageBox.setVisible(icoT == 3);
        circleBox.setManaged(icoT == 1);
        rectangleBox.setManaged(icoT == 2);
        imageBox.setManaged(icoT == 3);
        visualizationBox.setValue(target.sliderControlTypeLabel());
        textAlignmentBox.setValue(target.textAlignmentLabel());
        textLocationBox.setValue(target.textVerticalAlignmentLabel());
        // The text controls are shown unless the target's text position is 0.
        int localizare = target.getSliderTextPosition();
        textBox.setVisible(localizare !=0);
        textBox.setManaged(localizare !=0);
        textArea.setText(target.getTitle());
        fontCombo.setValue(target.getFontFamily());
        // -1 is the automatic size, as written by the textSizeBox listener.
        int fontSize = target.getTextSize();
        if(fontSize == -1)
            textSizeBox.setValue("Auto");
        else
            textSizeBox.setValue(""+fontSize);
        textVerticalOffsetSlider.setValue(target.getTextOffset());
        textExtraLineHeightSlider.setValue(target.getTextLineSpacing());
        if(textColorPicker != null && target.getTextColor()!=null) {
            Color color = Colors.parseArgb(target.getTextColor());
            textColorPicker.setValue(color);
        }
        iconLocationBox.setValue(target.sliderIconPositionLabel());
        // The icon actions are hidden when the icon position is 0, matching the location combo.
        int iconPos = target.getSliderIconPosition();
        iconActionsBox.setVisible(iconPos!=0);
        iconActionsBox.setManaged(iconPos!=0);

        // Reloads the action table after the other controls are filled.
        connectorEditor.reloadItems();
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onResize() {

    }

    /**
     * Returns false unconditionally.
     */
    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public void save() {

    }

    /**
     * Unregisters from the event bus, so onContinueAddActionMsg stops receiving posts after this
     * call.
     */
    @Override
    public void init() {
        EventBusHolder.getBus().unregister(this);
    }

    /**
     * For each action in the target's current list that is a PluginAction, sets its connector
     * settings to the short id PluginManager returns for its plugin id and hint. It then replaces
     * the target's change actions with the table's list. The loop runs over the list held before
     * that replacement.
     */
    @Override
    public void refresh() {
        for ( Action2 action : target.getChangeActions()) {
            if(action instanceof PluginAction pluginAction){

                String pluginId = pluginAction.getPluginId();
                pluginAction.setConnectorSettings(PluginManager.getInstance().getOrCreateShortId(pluginId,pluginAction.getHint()));
            }
        }

        target.setChangeActions(connectorEditor.getActions());
    }

    /**
     * Guava's EventBus calls this for each posted BaseComponent event. The message is ignored and
     * any pending action in the table is flushed.
     */
    @Subscribe
    public void onContinueAddActionMsg(BaseComponent message) {
        connectorEditor.flushPendingAction();
    }

    /**
     * Adds the given action to the table as a new entry.
     */
    @Override
    public void applyAction(Action action) {
        connectorEditor.addDescriptor(action);
    }

    /**
     * Returns a fixed count of 6.
     */
    @Override
    public int getRowCount() {
        return 6;
    }

    /**
     * Builds the misc tab: a row of column and row spinners separated by the "x" label. Each
     * spinner writes its value into the target and redraws the preview.
     */
    private VBox buildMiscTab(){
        VBox vb = new VBox(10);
        vb.setStyle("-fx-background-color: transparent;-fx-focus-color: transparent;");
        vb.setPrefWidth(280);
        vb.setPadding(new Insets(10, 0, 30, 0));

        PanelBuilder.createSubtitle(vb, Messages.getMessage("TouchObjectFrame.Label_size_on_grid"), 210);

        HBox buttonGroup = new HBox();
        buttonGroup.setSpacing(10);

        // empty spacer on the left of the group
        Label l1 = new Label("");
        // A zero-width empty label placed first in the row.
        StageControls.setControlWidth(l1, 0);

        sizeLabel = new Label("x");
        sizeLabel.getStyleClass().add("whiteLabel");
        sizeLabel.setAlignment(Pos.CENTER);
        sizeLabel.setPrefWidth(80);
        HBox.setMargin(sizeLabel, new Insets(4, 0, 0, 0));

        // The target may be unset while the tabs are built, so the spinners start at 1 in that
        // case; onReady later sets the real counts.
        int cols = 1;
        if(target != null) {
            cols = target.getColumns();
        }
        final int maxGridColumns = 15;
        // The column spinner is built with 1, maxGridColumns (15), 1 and the starting column
        // count; its listener stores the new value with setColumns.
        gridWidthSlider = new NumericSpinner(1,maxGridColumns,1, cols);
        gridWidthSlider.setValueListener((newv, oldv) -> {
            target.setColumns((int)newv);
            updatePreview();
        });
        gridWidthSlider.setColors(ThemeManager.getInstance().getPalette().getForegroundColor(),
                ThemeManager.getInstance().getPalette().getBackgroundColor());

        int rows = 1;
        if(target != null) {
            rows = target.getRows();
        }
        final int maxGridRows = 15;
        // The row spinner mirrors the column spinner, using maxGridRows (15) and setRows.
        gridHeightSlider = new NumericSpinner(1,maxGridRows,1,rows);
        gridHeightSlider.setValueListener((newv, oldv) -> {
            target.setRows((int)newv);
            updatePreview();
        });
        gridHeightSlider.setColors(ThemeManager.getInstance().getPalette().getForegroundColor(),
                ThemeManager.getInstance().getPalette().getBackgroundColor());

        buttonGroup.getChildren().addAll(l1, gridWidthSlider, sizeLabel, gridHeightSlider);
        vb.getChildren().add(buttonGroup);

        return vb;
    }

    /**
     * Sizes the preview for the current grid. (int) truncates the per-cell size before multiplying
     * by columns and rows, and scale is the larger ratio to a 450x150 box, so the larger dimension
     * lands on that box's edge. With a cell size of 100 and 3x1 cells: width 300, height 100,
     * ratios 0.667 and 0.667, giving 450x150. With 1x2 cells: 100x200, scale 1.333, giving 75x150.
     * A scale below 1 enlarges the preview.
     */
    public void updatePreview(){
        final double MAX_WORKSPACE_HEIGHT = 150.0;
        final double MAX_WORKSPACE_WIDTH = 450.0;

        double dWidth = offsetX / cellWidth;
        double dHeight = offsetY / cellHeight;
        double width = (int) dWidth * target.getColumns();
        double height = (int) dHeight * target.getRows();
        double scale = Math.max(width / MAX_WORKSPACE_WIDTH, height / MAX_WORKSPACE_HEIGHT);
        height = height / scale;
        width = width / scale;

        StageControls.setPaneSize(preview, width, height);

        // Binds the target with the scaled size, the scale and the truncated cell width.
        preview.bind(target, (int) width, (int) height, -1,-1,false,scale, (int)dWidth, 0.0f);
    }

    /**
     * Loads the bound config's change actions into the table; createSidePane must have created
     * connectorEditor first.
     */
    @Override
    protected void bindTarget(ButtonConfig h) {
        connectorEditor.setActions(h.getChangeActions());
    }

    /**
     * Returned for the snapshot handlers created in createSidePane.
     */
    public Node getPreview(){
        return preview;
    }


    public ActionTable getConnectorEditor() {
        return connectorEditor;
    }
    @Override
    public void reset() {

    }

    @Override
    public void updateImage() {

    }
}
