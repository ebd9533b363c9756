/*
 * Sets one value, chosen by id, to a text that may contain placeholders, and offers two views for
 * editing that choice. The id, display name and text are plain fields saved under kSI, kPN and
 * kSV. execute resolves the text against the local map and writes it either to that map, for
 * $local{ ids, or to the global StateSystem, while onScale writes a whole number instead.
 * buildView and createConnectorPane fill the same row; the value picker they open sets id and
 * name, and the text field or template editor sets the text.
 */
package app.actions.state.calculus;

import app.core.connection.ConnectionManager;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SetCustomStateAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        IS_ALLOWED_IN.add(6);
    }

    // PRIVATE
    private String stateId = "";
    private String stateValue = "";
    /**
     * Display copy of the value's pretty name, shown in the picker field and in getName2.
     */
    private String stateName = "";
    
    private PickerField valueField;
    private ComboBox<String> stateValueBox = new ComboBox<>();
    
    /**
     * Assigned by whichever view is built; openValuePicker anchors to it and updates its text, so
     * a view must exist before the picker opens.
     */
    private DropdownField statePicker = null;

    public SetCustomStateAction() {
        this.setProperty("link_ref", "set_value_to");
    }

    @Override
    public void dispose() {
        // valueField is set only in the PickerField branch of buildView, so with the template
        // editor there is no listener to remove.
        if (this.valueField != null) {
            this.valueField.getTextField().textProperty().removeListener(this.valueListener);
            this.valueField = null;
        }
        if (this.stateValueBox != null) {
            this.stateValueBox.getItems().clear();
            this.stateValueBox.setCellFactory(null);
            this.stateValueBox = null;
        }
        super.dispose();
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isIsc() {
        return true;
    }

    /**
     * Writes the scale position truncated toward zero, so 42.9 becomes "42" and -3.7 becomes "-3";
     * this path checks isConnected, where execute checks isAuthorized.
     */
    @Override
    public void onScale(double val) {
        if (ConnectionManager.getInstance().isConnected()) {
            StateSystem.getInstance().setState(this.stateId, "" + (int)(val));
        } else {
            Logger.getInstance().logError("State System",
                "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
        }

    }

    @Override
	public String getHint()
	{
		
		// For id "vol" this gives "VALUE_CONNECTOR_VOL".
		return "VALUE_CONNECTOR_"+stateId.toUpperCase();
		
	}
	
    @Override
    public void execute(StringMap local) {
        if (ConnectionManager.getInstance().isAuthorized()) {
            
            // Placeholders are resolved per run into a local copy, so the field keeps its template
            // form for the next run.
            String stateValue = StateManager.resolvePlaceholders(this.stateValue, local);
			// Ids containing $local{ name a value in the map passed in and are logged; every other
			// id goes to the global StateSystem.
			if(this.stateId.contains("$local{")){
				if(local == null)local=new StringMap();
		
				local.store(this.stateId, stateValue);
				Logger.getInstance().logInfo("State System", "Changed Local Value (" + this.stateId + ") -> " + stateValue);
			}else{
				StateSystem.getInstance().setState(this.stateId, stateValue);
			}
        } else {
            Logger.getInstance().logError("State System",
                "Values cannot be used when using the free base version of Touch Portal. To be able to use the Values, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device.");
        }
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        json.put("KEY_TYPE", "SET_CUSTOM_STATE_ACTION");
        json.put("kIEn", this.isEnabled());

        // The name is saved as a cached copy that refreshStateName can later update from
        // ValueManager.
        json.put("kSI", this.stateId);
        json.put("kPN", this.stateName);
        json.put("kSV", this.stateValue);

        return json;
    }

    @Override
    public void loadJson(String inJsonString) {
        JSONObject json = new JSONObject(inJsonString);

        // Each key is read only if present, so a missing key keeps the current value, empty on a
        // new action; getString throws if a present key holds no string.
        if (json.has("kSI")) {
            this.stateId = json.getString("kSI");
        }
        if (json.has("kSV")) {
            this.stateValue = json.getString("kSV");
        }
        if (json.has("kPN")) {
            this.stateName = json.getString("kPN");
        }

        if (json.has("kIEn")) {
            this.setEnabled(json.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + this.getTitle() + "] " + this.getName2();
    }

    @Override
    public String getTitle() {
        return "Set Custom State";
    }

    @Override
    public String getName2() {
        // With name "Volume", id "vol" and text "50" this gives "Volume (vol) -> 50".
        return this.stateName + " (" + this.stateId + ") -> " + this.stateValue;
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(1);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(1);
    }

    public String getStateId() {
        return this.stateId;
    }

    public void setStateId(String id) {
        this.stateId = id;
    }

    public String getStateValue() {
        return this.stateValue;
    }

    public void setStateValue(String stateValue) {
        this.stateValue = stateValue;
    }

    
    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
       return buildView(w, marginTop, marginBottom, r, extra);
    }
	
	public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        
        String bgRGB = Colors.fromFxColor(this.getColor());
        String altRGB = Colors.fromFxColor(this.getAltColor());
        
        // buildView and createConnectorPane share this row, so whichever runs first decides what
        // both return afterwards.
        if(row != null) return row;
       
        row = new HBox();
        row.setSpacing(0);

        Label t = new Label(Messages.getMessage("LogicSetCustomStateAction.id_prefix"));
        // r and extra set the top-left and bottom-left corner radii of the leading label.
        t.setStyle("-fx-background-color: " + bgRGB + ";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + "; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(t);
        
        ///////////////////////////////////////////////////////////
        // STATE ID
        StackPane s = new StackPane();
        s.setStyle(
            "-fx-background-color: " + bgRGB + ";" +
            "	-fx-pref-height: 36px;" +
            "-fx-padding: 0 10 0 10;" +
            "-fx-text-fill: #ffffff;");

        this.statePicker = new DropdownField((field) -> {
            openValuePicker();
        });
        statePicker.setColors(altRGB, bgRGB);
        statePicker.setDisplayText(this.getStateName());
		// Width is fitted on the next pulse, after the field has been laid out with its text.
		Platform.runLater(() -> { statePicker.fitWidth(); });
        s.getChildren().add(statePicker);

        row.getChildren().add(s);
        ///////////////////////////////////////////////////////////
        
        Label t2 = new Label(Messages.getMessage("LogicSetCustomStateAction.value_prefix"));
        t2.setStyle(
                "-fx-background-color: " + bgRGB + ";"
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 20 0 0;"
                + "-fx-text-fill: #ffffff;");
        
        ///////////////////////////////////////////////////////////
        StackPane s2 = new StackPane();
        s2.setStyle(
            "-fx-background-color: " + bgRGB + ";" +
            "-fx-pref-height: 36px;" +
            "-fx-background-radius: 0 10 10 0;" +
            "-fx-padding: 0 10 0 10;" +
            "-fx-text-fill: #ffffff;");
        // The preference picks the editor: the template editor saves each change without resizing
        // or calling updateLink, while the PickerField path goes through valueListener, which does
        // both.
        if (Pref.getInstance().getShowCodesAsTags()) {
            TemplateEditor te = new TemplateEditor(
                    (text) -> {
                        this.setStateValue(text);
                    });
            te.setColors(altRGB, bgRGB);
            te.setValue(this.getStateValue());
            s2.getChildren().add(te);
        } else {

            this.valueField = new PickerField();
            this.valueField.setColors(altRGB, bgRGB);
            this.valueField.getTextField().textProperty().addListener(this.valueListener);
            
            // Setting the text after the listener is attached runs it once for a non-empty value,
            // storing the same text, resizing and calling updateLink.
            this.valueField.setText(this.getStateValue());
            Platform.runLater(() -> { this.valueField.resizeField(); });
            s2.getChildren().add(this.valueField);
        }
        ///////////////////////////////////////////////////////////

        row.getChildren().add(t2);
        row.getChildren().add(s2);

        HBox.setMargin(t, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(s, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(t2, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(s2, new Insets(marginTop, 0, marginBottom, 0));
        
        return row;
    }

    @Override
    public Pane createConnectorPane() {
        String bgRGB = Colors.fromFxColor(this.getColor());
        String altRGB = Colors.fromFxColor(this.getAltColor());

        // Returns any row that exists, even one built by buildView.
        if (row != null) {
            return row;
        }

        row = new HBox();
        row.setSpacing(0);

        ///////////////////////////////////////////////////////////
        Label t = new Label(Messages.getMessage("LogicSetCustomStateAction.id_connector_prefix"));
        t.setStyle("-fx-background-color: " + bgRGB + ";"
                + "-fx-background-radius: 10 0 0 10; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(t);
        ///////////////////////////////////////////////////////////

        ///////////////////////////////////////////////////////////
        StackPane s = new StackPane();
        s.setStyle("-fx-background-color: " + bgRGB + ";"
                + "-fx-background-radius: 0 10 10 0;"
                + "	-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");
        
        this.statePicker = new DropdownField((field) -> {
            openValuePicker();
        });
        statePicker.setColors(altRGB, bgRGB);
        statePicker.setDisplayText(this.getStateName());
        // Here the width is fitted at once rather than on the next pulse as in buildView.
        statePicker.fitWidth();
        s.getChildren().add(statePicker);

       
        row.getChildren().add(s);
        ///////////////////////////////////////////////////////////

        HBox.setMargin(t, new Insets(2, 0, 2, 0));
        HBox.setMargin(s, new Insets(2, 0, 2, 0));

        return row;
    }

    private void openValuePicker() {
		// The picker always uses theme colour index 1, the same index getColor uses.
		String bgRGB = Colors.fromFxColor(ThemeColors.getColor(1));
		String altRGB = Colors.fromFxColor(ThemeColors.getAltColor(1));
	
        ValuePicker picker = new ValuePicker(400, 400, bgRGB, altRGB, true, (selection) -> {
            String stateName = selection.getStateDef().getPrettyName();
            
            // Only id and name change; the stored text is kept, and updateLink is then called with
            // the current link.
            this.setStateId(selection.getStateDef().getStateId());
            this.setStateName(stateName);
            this.statePicker.setDisplayText(stateName);
            
            this.updateLink(this.link);
        });
        
        ThreadUtils.placeNear(picker, 400, 400, this.statePicker);
        picker.initOwner(MainStage.instance);
        picker.show();
    }

	
	/**
	 * Held in a field so dispose can remove the same listener instance that buildView added.
	 */
	private ChangeListener<String> valueListener = (observable, oldValue, newValue) -> {
        // Changes that leave the text exactly the same are ignored and not saved.
        if (!oldValue.equals(newValue)) {
            this.setStateValue(newValue);
            this.valueField.resizeField();
            this.updateLink(this.link);
        }
    };
	
    @Override
    public boolean isShown() {
        // Hidden while no id is set or the connection manager is not ready; otherwise the base
        // class decides.
        if (this.stateId == null || this.stateId.trim().isEmpty())
            return false;
        if (!ConnectionManager.getInstance().getReady()) {
            return false;
        }
		return super.isShown();
    }

    public void refreshStateName() {
        // Updates only the cached name; the id is kept, and nothing changes when ValueManager has
        // no value with that id.
        StateDef state = ValueManager.getInstance().getValueById(this.getStateId());

        if (state != null) {
            this.setStateName(state.getPrettyName());
        }
    }
}
