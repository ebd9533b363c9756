/*
 * Holds one button style (background colors, rounded corners, background visibility, text
 * alignment, position, color, offsets, font and size, plus an apply flag) and builds the settings
 * rows that edit it. fromJson and toJson move it to and from a JSONObject with matching keys. Each
 * add method appends a labelled row to a VBox and seeds the control from the current field. On a
 * change it writes the field, redraws the shared TileView preview through updatePreview and posts
 * a SettingsChangedEvent on the event bus. The preview exists only after addPreview, so that
 * method must run before any control can change.
 */
package app.settings;

import app.core.fonts.FontRegistry;
import app.core.model4.ChoiceItem;
import app.core.ui.NumericSpinner;
import app.core.ui.TileView;
import app.core.ui.ToggleSwitch;
import app.core.ui.ValueChangeListener2;
import app.frames.Messages;
import app.settings.events2.SettingsChangedEvent;
import app.util.Colors;
import app.util.DevEnv;
import app.util.EventBusHolder;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class ButtonTheme {

    private int rowWidth = 380;
    private int controlWidth = 150;
    /**
     * Derived from controlWidth: 150 * 0.75 = 112.5, which the int cast truncates to 112 pixels
     * per side.
     */
    private int previewSize = (int)(controlWidth * 0.75);

    private int backgroundColor1 = -1;
    private int backgroundColor2 = -1;
    private boolean backgroundRoundedCorners = false;
    private boolean backgroundVisible = true;
    /**
     * The default 5 matches the centre entry offered by addTextAlignmentCombo, whose ids are 4, 5
     * and 6.
     */
    private int textAlignment = 5;
    private int textColor = -1;
    private double textVerticalOffset = 1.0;
    private double textHorizontalOffset = 1.0;
    /**
     * The default 2 matches the middle entry offered by addTextPositionCombo, whose ids are 1, 2
     * and 3.
     */
    private int textPosition = 2;
    private String textFontFamily = "Default";
    // -1 means the text size is chosen automatically
    private int textSize = -1;
    /**
     * Stays null until addPreview runs; every change handler reaches it through updatePreview.
     */
    private TileView preview;

    /**
     * False for a theme made with the constructor, but fromJson turns it on when the key is
     * missing.
     */
    private boolean shouldApply = false;

    /**
     * A null argument yields a theme with the field defaults. For a missing key, the org.json opt
     * getters return their own fallbacks (0, false, NaN or an empty string) rather than the field
     * defaults. The one exception is shouldApply, which is given an explicit default of true.
     */
    public static ButtonTheme fromJson(JSONObject json){
        ButtonTheme buttonTheme = new ButtonTheme();
        if (json != null){
            buttonTheme.setBackgroundColor1(json.optInt("backgroundColor1"));
            buttonTheme.setBackgroundColor2(json.optInt("backgroundColor2"));
            buttonTheme.setBackgroundRoundedCorners(json.optBoolean("backgroundRoundedCorners"));
            buttonTheme.setBackgroundVisible(json.optBoolean("backgroundVisible"));
            buttonTheme.setTextAlignment(json.optInt("textAlignment"));
            buttonTheme.setTextPosition(json.optInt("textPosition"));
            buttonTheme.setTextColor(json.optInt("textColor"));
            buttonTheme.setTextVerticalOffset(json.optDouble("textVerticalOffset"));
            buttonTheme.setTextHorizontalOffset(json.optDouble("textHorizontalOffset"));
            buttonTheme.setTextFontFamily(json.optString("textFontFamily"));
            buttonTheme.setTextSize(json.optInt("textSize"));
            buttonTheme.setShouldApply(json.optBoolean("shouldApply", true));
        }
        return buttonTheme;
    }

    /**
     * Writes the same twelve keys that fromJson reads, so a theme survives a round trip through
     * this pair.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        json.put("backgroundColor1", this.backgroundColor1);
        json.put("backgroundColor2", this.backgroundColor2);
        json.put("backgroundRoundedCorners", this.backgroundRoundedCorners);
        json.put("backgroundVisible", this.backgroundVisible);
        json.put("textAlignment", this.textAlignment);
        json.put("textPosition", this.textPosition);
        json.put("textColor", this.textColor);
        json.put("textVerticalOffset", this.textVerticalOffset);
        json.put("textHorizontalOffset", this.textHorizontalOffset);
        json.put("textFontFamily", this.textFontFamily);
        json.put("textSize", this.textSize);
        json.put("shouldApply", shouldApply);
        System.err.println("Button Theme JSON: " + json.toString());
        return json;
    }

    public ButtonTheme(){

    }

    public void setTextAlignment(int alignment){
        this.textAlignment = alignment;
    }

    public int getTextAlignment(){
        return this.textAlignment;
    }

    public void setTextPosition(int position){
        this.textPosition = position;
    }

    public int getTextPosition(){
        return this.textPosition;
    }

    public void setBackgroundColor1(int color){
        this.backgroundColor1 = color;
    }

    public void setBackgroundColor2(int color){
        this.backgroundColor2 = color;
    }

    public int getBackgroundColor1() {
        return backgroundColor1;
    }

    public int getBackgroundColor2() {
        return backgroundColor2;
    }

    public void setBackgroundRoundedCorners(boolean rounded){
        this.backgroundRoundedCorners = rounded;
    }

    public boolean isBackgroundRoundedCorners() {
        return backgroundRoundedCorners;
    }

    public void setTextColor(int value){
        this.textColor = value;
    }

    public int getTextColor(){
        return this.textColor;
    }

    public double getTextVerticalOffset() {
        return textVerticalOffset;
    }

    public void setTextVerticalOffset(double textVerticalOffset) {
        this.textVerticalOffset = textVerticalOffset;
    }

    public double getTextHorizontalOffset() {
        return textHorizontalOffset;
    }

    public void setTextHorizontalOffset(double textHorizontalOffset) {
        this.textHorizontalOffset = textHorizontalOffset;
    }

    public boolean isBackgroundVisible() {
        return backgroundVisible;
    }

    public void setBackgroundVisible(boolean backgroundVisible) {
        this.backgroundVisible = backgroundVisible;
    }

    public String getTextFontFamily() {
        return textFontFamily;
    }

    public void setTextFontFamily(String textFontFamily) {
        this.textFontFamily = textFontFamily;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public boolean isShouldApply() {
        return shouldApply;
    }

    public void setShouldApply(boolean shouldApply) {
        this.shouldApply = shouldApply;
    }

    /**
     * The picker stores the colour as an RGB int through Colors.fromFxColor(...).getRGB(). A null
     * value leaves the field untouched. The initial value is set only after the handler is
     * attached.
     */
    public ColorPicker addBackgroundColor1Picker(VBox pane){
        ColorPicker cp = createColorRow(pane, Messages.getMessage("General.background"));
        cp.setOnAction(actionEvent -> {
            if (cp.getValue() == null) return;
            setBackgroundColor1(Colors.fromFxColor(cp.getValue()).getRGB());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        cp.setValue(Colors.fromRgbInt(getBackgroundColor1()));
        return cp;
    }

    public ColorPicker addBackgroundColor2Picker(VBox pane){
        // The empty label puts this row directly under the first background colour row with no
        // caption of its own.
        ColorPicker cp = createColorRow(pane, "");
        cp.setOnAction(actionEvent -> {
            if (cp.getValue() == null) return;
            setBackgroundColor2(Colors.fromFxColor(cp.getValue()).getRGB());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        cp.setValue(Colors.fromRgbInt(getBackgroundColor2()));
        return cp;
    }

    /**
     * This is the shared layout for every colour row: a label on the left, a dark styled
     * ColorPicker of controlWidth on the right, all inside a BorderPane of rowWidth that is
     * appended to the parent.
     */
    private ColorPicker createColorRow(Pane parentPane, String key){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(key);
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        ColorPicker cp = new ColorPicker();
        cp.setStyle("-fx-background-color: #2a2a2a;" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 1px;" +
                "-fx-border-color: #666666;" +
                "-fx-border-radius: 10;" +
                "-fx-pref-height: 26px;" +
                "-fx-font-size: 13px;" +
                "-fx-text-fill: #ffffff;");
        StageControls.setControlWidth(cp, controlWidth);
        HBox.setMargin(cp, new Insets(2, 0, 0, 0));

        bp.setRight(cp);
        parentPane.getChildren().add(bp);
        // The left margin is 30 when DevEnv reports it is enabled, otherwise 20. Every row builder
        // in this class repeats this rule.
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        return cp;
    }

    public ToggleSwitch addBackgroundVisibleToggle(VBox pane){
        ToggleSwitch cb = createToggleRow(pane, Messages.getMessage("Slider.label_background_visibility"));
        // This listener replaces the empty one that createToggleRow installs, so the field, the
        // preview and the event bus react only from here on.
        cb.setListener((ValueChangeListener2) newValue -> {
            setBackgroundVisible(newValue);
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        // The switch is set only after the listener is in place.
        cb.setOn(isBackgroundVisible());
        return cb;
    }

    public ToggleSwitch addRoundedCornersToggle(VBox pane){
        ToggleSwitch cb = createToggleRow(pane, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner"));
        cb.setListener((ValueChangeListener2) newValue -> {
            setBackgroundRoundedCorners(newValue);
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        cb.setOn(isBackgroundRoundedCorners());
        return cb;
    }

    /**
     * Builds a label-and-switch row whose ToggleSwitch starts with a listener that does nothing.
     * Callers are expected to install the real listener afterwards through setListener.
     */
    public ToggleSwitch createToggleRow(Pane parentPane, String key){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(key);
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        ToggleSwitch cb = new ToggleSwitch(newValue -> {

        });

        HBox.setMargin(cb, new Insets(2, 0, 0, 0));

        bp.setRight(cb);
        parentPane.getChildren().add(bp);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        return cb;
    }

    public ColorPicker addTextColorPicker(VBox pane){
        ColorPicker cp = createColorRow(pane, Messages.getMessage("PluginVisualsChangeAction.change_type_button_text_color"));
        cp.setOnAction(actionEvent -> {
            if (cp.getValue() == null) return;
            setTextColor(Colors.fromFxColor(cp.getValue()).getRGB());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        cp.setValue(Colors.fromRgbInt(getTextColor()));
        return cp;
    }

    /**
     * The ids stored in textAlignment are 4, 5 and 6, shown as left, centre and right. An id
     * outside these three has no matching entry in the list.
     */
    public void addTextAlignmentCombo(VBox pane){
        ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
        items.add(new ChoiceItem(4, Messages.getMessage("TextAlignment.left")));
        items.add(new ChoiceItem(5, Messages.getMessage("TextAlignment.center")));
        items.add(new ChoiceItem(6, Messages.getMessage("TextAlignment.right")));
        // newValue is the newly selected item. It is dereferenced without a null check.
        ComboBox<ChoiceItem> comboBox = createComboRow(pane, Messages.getMessage("Slider.label_text_alignment"), items, (observable, oldValue, newValue) -> {
            setTextAlignment(newValue.getId());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        // The stored id picks the initial entry from the same items list. When that entry becomes
        // the selection, the listener above can fire, which needs the preview to exist already.
        comboBox.setValue(ThreadUtils.findById(getTextAlignment(), items));
    }

    /**
     * The ids stored in textPosition are 1, 2 and 3, shown as top, middle and bottom.
     */
    public void addTextPositionCombo(VBox pane){
        ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
        items.add(new ChoiceItem(1, Messages.getMessage("TextAlignment.top")));
        items.add(new ChoiceItem(2, Messages.getMessage("TextAlignment.middle")));
        items.add(new ChoiceItem(3, Messages.getMessage("TextAlignment.bottom")));
        ComboBox<ChoiceItem> comboBox = createComboRow(pane, Messages.getMessage("Text.vertical_alignment"), items, (observable, oldValue, newValue) -> {
            setTextPosition(newValue.getId());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        comboBox.setValue(ThreadUtils.findById(getTextPosition(), items));
    }

    /**
     * This row builder is generic: it takes any list of ChoiceItem and an optional selection
     * listener. A null listener leaves the combo box with no selection listener attached.
     */
    public ComboBox<ChoiceItem> createComboRow(Pane parentPane, String key,
                                               ArrayList<ChoiceItem> comboItems,
                                               ChangeListener<ChoiceItem> listener){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(key);
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        ComboBox<ChoiceItem> comboBox = new ComboBox<ChoiceItem>();
        comboBox.getStyleClass().add("SettingsComboBox");

        // Each cell is built with a reference to this theme.
        comboBox.setCellFactory( p -> new ChoiceItemCell(this));
        StageControls.setControlWidth(comboBox, controlWidth);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        comboBox.getItems().addAll(comboItems);
        if (listener != null)
            comboBox.getSelectionModel().selectedItemProperty().addListener(listener);
        bp.setRight(comboBox);

        parentPane.getChildren().add(bp);
        return comboBox;
    }

    public void addTextVerticalOffsetSlider(VBox pane){
        // The spinner is built with bounds 0 to 50, a step of 1 and a scaling argument of 4. Its
        // value listener writes the offset and refreshes the preview; the same wiring is used for
        // the horizontal offset below.
        NumericSpinner slider = createSliderRow(pane, Messages.getMessage("Global.text_vertical_offset"), 0, 50,1, 4);
        slider.setValueListener((value, oldValue) -> {
            setTextVerticalOffset(value);
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        slider.setValue(getTextVerticalOffset());
    }

    public void addTextHorizontalOffsetSlider(VBox pane){
        NumericSpinner slider = createSliderRow(pane, Messages.getMessage("Global.text_horizontal_offset"), 0, 50,1, 4);
        slider.setValueListener((value, oldValue) -> {
            setTextHorizontalOffset(value);
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        slider.setValue(getTextHorizontalOffset());
    }

    /**
     * Shared layout for numeric rows: a label on the left and a NumericSpinner with fixed colours,
     * limited to controlWidth, on the right.
     */
    private NumericSpinner createSliderRow(Pane parentPane, String key, int minValue, int maxValue, int steps, int scaling){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(key);
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        NumericSpinner slider = new NumericSpinner(minValue, maxValue, steps, scaling);
        slider.setColors("#333333", "#666666");

        StageControls.setControlWidth(slider, controlWidth);
        HBox.setMargin(slider, new Insets(2, 0, 0, 0));

        bp.setRight(slider);
        parentPane.getChildren().add(bp);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        return slider;
    }

    /**
     * Creates the preview tile inside a controlWidth-square StackPane and fixes the tile at
     * previewSize on each side, 112 by default. It then draws the current settings once.
     */
    public void addPreview(VBox pane){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(Messages.getMessage("General.preview"));
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        StackPane sp = new StackPane();
        StageControls.setPaneHeight(sp, controlWidth);
        StageControls.setPaneWidth(sp, controlWidth);

        preview = new TileView();
        preview.setPrefSize(previewSize, previewSize);
        StageControls.setNodeHeight(preview, previewSize);
        StageControls.setNodeWidth(preview, previewSize);

        sp.getChildren().add(preview);
        bp.setRight(sp);
        pane.getChildren().add(bp);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));

        updatePreview();

    }

    /**
     * Hands this whole theme to the tile, which restyles itself at previewSize by previewSize.
     */
    private void updatePreview(){
        preview.applyStyle(this, previewSize, previewSize);
    }

    public void addFontCombo(VBox pane){
        // The font names come from FontRegistry.listFontNames and feed this combo box.
        ArrayList<String> items = FontRegistry.listFontNames();
        ComboBox<String> comboBox = createStringComboRow(pane, Messages.getMessage("Global.font"), items);
        // The handler reads comboBox.getValue() rather than newValue; after a selection change
        // both refer to the current choice.
        comboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            setTextFontFamily(comboBox.getValue());
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        comboBox.setValue(textFontFamily);
    }

    public void addTextSizeCombo(VBox pane){
        ArrayList<String> sizes = new ArrayList<>();
        sizes.add("Auto");
        // Together with "Auto" this gives 96 entries: the sizes 6 through 100 as strings.
        for (int i = 6; i < 101; i++){
            sizes.add("" + i);
        }
        ComboBox<String> comboBox = createStringComboRow(pane, Messages.getMessage("SettingsFrame.Label_text_size"), sizes);
        comboBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
            // For example, choosing "12" stores 12 and choosing "Auto" stores -1.
            setTextSize(newValue.contains("Auto") ? -1 : Integer.parseInt(newValue));
            updatePreview();
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });
        // This reverses the mapping above, so a stored 18 selects "18" and -1 selects "Auto".
        comboBox.setValue(getTextSize() == -1 ? "Auto" : "" + getTextSize());
    }

    /**
     * Like createComboRow but for plain strings. It installs TextItemCell cells and no listener,
     * and leaves the combo box at its natural width.
     */
    private ComboBox<String> createStringComboRow(VBox parentPane, String key, ArrayList<String> comboItems){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(key);
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        ComboBox<String> comboBox = new ComboBox<String>();
        comboBox.getStyleClass().add("SettingsComboBox");

        comboBox.setCellFactory( p -> new TextItemCell(this));
        comboBox.getItems().addAll(comboItems);

        bp.setRight(comboBox);

        parentPane.getChildren().add(bp);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        return comboBox;
    }

    /**
     * Builds its row inline rather than through createToggleRow.
     */
    public ToggleSwitch addShouldApplyToggle(VBox pane){
        BorderPane bp = new BorderPane();
        StageControls.setPaneWidth(bp, rowWidth);
        Label label = new Label(Messages.getMessage("PremadeControls.label_should_apply_for_this_theme"));
        label.getStyleClass().add("StandardLabel");
        bp.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 0));

        // Unlike the other controls, this switch only sets shouldApply: it does not redraw the
        // preview or post a SettingsChangedEvent.
        ToggleSwitch cb = new ToggleSwitch(newValue -> {
            setShouldApply(newValue);
        });
        HBox.setMargin(cb, new Insets(2, 0, 0, 0));

        bp.setRight(cb);
        pane.getChildren().add(bp);
        VBox.setMargin(bp,  new Insets(0,20,0, DevEnv.isEnabled() ? 30 : 20));
        return cb;
    }
}
