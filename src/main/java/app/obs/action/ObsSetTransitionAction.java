package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that sets the OBS transition to the selected name.
 */
public class ObsSetTransitionAction extends Action2 {

    /**
     * Context codes in which this action may be used.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // Dropdown box and selected transition name
    ComboBox<String> transitionBox;
    /**
     * Starts empty. It is persisted under KEY_T_NAME by toJson and loadJson.
     */
    private String transitionName="";

    // UI label for transition action
    private static final String transitionLabel = Messages.getMessage("OBSActions.set_transition_to");

    /**
     * Only link_ref is set here; the type key is written by toJson instead of through the property
     * map.
     */
    public ObsSetTransitionAction(){
        super();
        this.setProperty("link_ref", "obs-set-current-transition");
    }

    @Override
    public void dispose(){
        // Items and the cell factory are cleared so the cells and the combo box drop their
        // references to this action.
        if(transitionBox !=null){
            transitionBox.getItems().clear();
            transitionBox.setCellFactory(null);
            transitionBox = null;
        }
        super.dispose();
    }

    /**
     * Nothing to refresh for this action.
     */
    @Override
    public void onRefresh(){

    }

    /**
     * Executes the transition selection.
     */
    @Override
    public void execute(StringMap varMap) {
        // Switch to the selected transition in OBS
        ObsManager.getInstance().setTransitionName(transitionName);
    }

    /**
     * Converts the current state of the ObsSetTransitionAction to a JSON string.
     *
     * @return JSON string representation of the action.
     */
    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    /**
     * Converts the current state of the ObsSetTransitionAction into a JSONObject.
     *
     * @return JSONObject representing the current action configuration.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonData = new JSONObject();
        // This uses its own keys instead of the property map; loadJson reads back exactly these
        // keys.
        jsonData.put("KEY_TYPE", "OBS_SET_TRANSITION_ACTION");
        jsonData.put("kIEn", this.isEnabled());
        jsonData.put("KEY_T_NAME", this.transitionName);
        return jsonData;
    }

    /**
     * Loads the ObsSetTransitionAction configuration from a given JSON string.
     *
     * @param json A JSON string representing the OBS transition configuration.
     */
    @Override
    public void loadJson(String json) {
        JSONObject jsonData = new JSONObject(json);
        // Missing keys leave the current values untouched. A non-boolean kIEn falls back to
        // enabled.
        if (jsonData.has("KEY_T_NAME")) {
            this.transitionName = jsonData.getString("KEY_T_NAME");
        }
        if (jsonData.has("kIEn")) {
            this.setEnabled(jsonData.optBoolean("kIEn", true));
        }
    }

    /**
     * Provides a legacy name for the current action.
     *
     * @return Legacy name in format "[transitionLabel] transitionName".
     */
    @Override
    public String getLegacyName(){
        // Produces, for example, "[<title>] Fade" when the transition name is "Fade".
        return "[" + getTitle() + "] " + getName2();
    }

    /**
     * Setter to change the selected transition name
     * @param transitionName The string instance of the transition name.
     */
    public void setTransitionName(String transitionName){
        this.transitionName = transitionName;
    }

    /**
     * Provides the human-readable title for the transition action.
     *
     * @return The translated title.
     */
    @Override
    public String getTitle(){
        return transitionLabel;
    }

    /**
     * Returns the transitionName.
     *
     * @return The transition name.
     */
    @Override
    public String getName2() {
        return this.transitionName;
    }

    /**
     * Returns the theme scheme color.
     *
     * @return The selected theme color.
     */
    @Override
    public Color getColor() {
        return ThemeColors.colorAt(9);
    }

    /**
     * Returns the alternative theme scheme color.
     *
     * @return The selected alternative color.
     */
    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(9);
    }

    /**
     * Indicates if the action is in edit mode.
     *
     * @return Always false.
     */
    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * Builds the UI layout and assembles controls into a composite container.
     *
     * @return HBox containing the transition action UI.
     */
    public HBox buildTransitionBox(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // Colours are computed on every call, even when the cached box is returned.
        String colorString = Colors.fromFxColor(this.getColor());
        String altColorString = Colors.fromFxColor(this.getAltColor());

        // The box is built once. Later calls return it and ignore the new arguments.
        if(this.row != null){
            return this.row;
        }

        this.row = new HBox(0);

        // Label area
        Label titleLabel = new Label(this.getTitle());
        // radiusTop and radiusBottom give the label's left corner radii. Its right corners stay
        // square to meet the dropdown pane's rounded right side.
        titleLabel.setStyle("-fx-background-color: " + colorString +
                ";-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom +
                "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");

        this.row.getChildren().add(titleLabel);

        // Dropdown area
        StackPane transitionPane = new StackPane();
        transitionPane.setStyle("-fx-background-color: " + colorString +
                ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

        // Initialize the dropdown (ComboBox)
        this.transitionBox = new ComboBox<>();
        this.transitionBox.setStyle("-fx-background-color: " + altColorString +
                ";-fx-background-radius: 10 10 10 10;-fx-border-width: " +
                "0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");

        // Set custom cell factory for rendering list items
        this.transitionBox.setCellFactory(listView -> new TransitionListCell(this, altColorString));
        // The handler is attached before setValue, so the value set below also reaches the
        // handler.
        this.transitionBox.setOnAction(new TransitionActionHandler(this));
        // The stored name is shown even if it is not among the loaded items.
        this.transitionBox.setValue(transitionName);

        this.transitionBox.getItems().addAll(ObsManager.getInstance().getTransitionNames());

        // Show a hint when no transitions are available
        if(this.transitionBox.getItems().size()<1 && ThreadUtils.isBlankString(transitionName)){
            this.transitionBox.setValue(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        }

        transitionPane.getChildren().add(this.transitionBox);
        this.row.getChildren().add(transitionPane);

        // Set margins
        HBox.setMargin(titleLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(transitionPane, new Insets(marginTop, 0, marginBottom, 0));

        return this.row;
    }

    /**
     * Delegate method for external components to generate the HBox UI.
     *
     * @return HBox containing the transition action UI.
     */
    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        return buildTransitionBox(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }
}
