/*
 * Adds an integer to a stored value when the action runs, and gives the action an editable row in
 * the action list. execute resolves placeholders in incrementValue, parses both numbers and writes
 * the sum. The sum goes to the state system, or to the passed variables map for ids containing
 * "$local{". The fields stateId, stateName and incrementValue are the shared state: buildRow and
 * openPicker write them from user edits, toJson and loadJson persist them under short keys, and
 * isShown checks them. buildRow must run before openPicker, because the picker is placed next to
 * the selector that buildRow creates.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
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
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class IncrementCustomStateAction extends Action2 {

	/**
	 * Public, static and mutable, so a change made through it applies to every instance; being a
	 * set, the order of the adds below has no effect.
	 */
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * All three default to empty rather than null, so calls such as stateId.contains in execute
	 * and the concatenation in getLegacyName work before loadJson or the picker has set them.
	 */
	private String stateId = "";
	private String incrementValue = "";
	private String stateName = "";

	/**
	 * Only one of these two editors is created per row, chosen in buildRow by the
	 * show-codes-as-tags preference; the other stays null.
	 */
	private TemplateEditor proValueInput;
	private PickerField basicValueInput;

	private ComboBox<String> stateComboBox = new ComboBox<String>();
	/**
	 * Created in buildRow; openPicker reads it for placement and display text, so the picker must
	 * not be opened before the row exists.
	 */
	private DropdownField stateSelector = null;

	public IncrementCustomStateAction() {
		this.setProperty("link_ref", "increment_value");
    }

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public void dispose() {
		// The null check lets dispose run more than once: after the first call the field is null
		// and only super.dispose runs.
		if(stateComboBox != null) {
			stateComboBox.getItems().clear();
	        stateComboBox.setCellFactory(null);
	        stateComboBox = null;
		}

        super.dispose();
    }

	@Override
	public void execute(StringMap variables) {

		// Nothing is changed unless the connection manager reports authorization; otherwise only
		// an error is logged.
		if(ConnectionManager.getInstance().isAuthorized()) {

			// Stays 0 if the resolved text is not an integer, so a bad increment still rewrites
			// the value with its own parsed number: current "7" with increment "x" stores "7".
			int toIncrementWith = 0;
			try {
				// Placeholders are resolved before parsing, so an increment given as a variable
				// reference becomes its current text first; parseInt accepts a sign, so "-2"
				// decrements. Only NumberFormatException is caught here.
				String resolvedText = StateManager.resolvePlaceholders(incrementValue, variables);
				toIncrementWith = Integer.parseInt(resolvedText);
			}catch (NumberFormatException e) {
				Logger.getInstance().logError("Logic", "Values cannot be incremented by anything other than a integer number.");
			}

			// A null holder means the id is not a global state, and only then is the
			// local-variable branch tried.
			StateHolder state = StateSystem.getInstance().getState(stateId);
			if(state != null) {
				// The holder's value is cast to String; a null value makes parseInt throw
				// NumberFormatException, so counting starts from 0.
				String currentValue = (String) state.getValue();
				int currentNumber = 0;
				try {
					currentNumber = Integer.parseInt(currentValue);
				}catch(NumberFormatException e) {
					Logger.getInstance().logError("Logic", "Values cannot be incremented if the current value is not an integer number. (" + currentValue + ")");
				}
				// Example: state "7" with increment "3" stores "10". Int addition wraps on
				// overflow, so 2147483647 plus 1 is stored as -2147483648.
				StateSystem.getInstance().setState(stateId, "" + (currentNumber + toIncrementWith));
			}else {
				if(stateId.contains("$local{")) {
					// A fresh map gives get and store a map to work on when no variables were
					// passed.
					if(variables == null) {
						variables = new StringMap();
					}
					// If get returns null for a missing key, parseInt throws NumberFormatException
					// and counting starts from 0, so an unset local with increment 5 stores "5".
					String currentValue = variables.get(stateId);
					int currentNumber = 0;
					try {
						currentNumber = Integer.parseInt(currentValue);
					}catch(NumberFormatException e) {
						Logger.getInstance().logError("Logic", "Values cannot be incremented if the current value is not an integer number. (" + currentValue + ")");
					}
					// The sum is stored under the same full id string that was used for the
					// lookup.
					variables.store(stateId, ""+(currentNumber + toIncrementWith));
				}else {
					Logger.getInstance().logError("Logic", "Could not increment Value as the id did not exist.");
				}
			}
		}else {
			Logger.getInstance().logError("Logic", "Values cannot be used when using the free base version of Touch Portal. To be able to use the custom states, get the Pro upgrade. If Pro Upgrade activated, press the refresh button on your mobile device to sync information.");
		}

    }

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
    	// KEY_TYPE tags the JSON with this action's type; the other keys hold the enabled flag,
    	// state id, display name and increment text.
    	json.put("KEY_TYPE", "INCREMENT_CUSTOM_STATE_ACTION");
    	json.put("kIEn", isEnabled());
    	json.put("kSI", stateId);
    	json.put("kPN", stateName);
    	json.put("kSV", incrementValue);
    	return json;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Each key is read only if present, so partial JSON leaves the matching field at its empty
		// default.
		if(json.has("kSI"))
			stateId = json.getString("kSI");
		if(json.has("kSV"))
			incrementValue = json.getString("kSV");
		if(json.has("kPN"))
			stateName = json.getString("kPN");

		if(json.has("kIEn"))
			this.setEnabled(json.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		// Example: name "Counter" with increment "2" gives "Increment Value 'Counter' with 2".
		return "Increment Value '"+stateName+"' with "+incrementValue;
	}

	@Override
	public String getTitle() {
		return "Increment Custom State";
	}

	@Override
	public String getName2() {
		return "state error";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.getPrimaryColor(1);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.getSecondaryColor(1);
	}

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public String getIncrementValue() {
		return incrementValue;
	}

	public void setIncrementValue(String incrementValue) {
		this.incrementValue = incrementValue;
	}

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra){

        String sColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

		// The row is built once and cached in the row field. Later calls return that row as it is,
		// so the colors computed above are not applied to it.
		if(row != null) {
			return row;
		}

        row = new HBox(0.0);

        Label id = new Label(Messages.getMessage("LogicIncrementCustomState.id_prefix"));
		// r and extra set the top-left and bottom-left corner radii of the first segment; the
		// value segment closes the row with its own fixed right-hand radii.
		id.setStyle("-fx-background-color: " + sColor + ";-fx-background-radius: "+r+" 0 0 "+extra+"; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(id);

        StackPane cStates = new StackPane();
        cStates.setStyle("-fx-background-color: " + sColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

        this.stateSelector = new DropdownField(e -> {
        	this.openPicker();
        });
        this.stateSelector.setColors(altColor, sColor);
        // The selector shows the stored name rather than a fresh lookup; refreshStateName is what
        // updates that name from the value manager.
        this.stateSelector.setDisplayText(getStateName());
        // fitWidth is queued with runLater, so it runs on a later pass of the FX thread after the
        // selector has been added to the row.
        Platform.runLater(() -> {
        	this.stateSelector.fitWidth();
        });
        cStates.getChildren().add(this.stateSelector);
        row.getChildren().add(cStates);

        Label value = new Label(Messages.getMessage("LogicIncrementCustomState.value_prefix"));
        value.setStyle("-fx-background-color: " + sColor +";-fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
        row.getChildren().add(value);

        StackPane sValue = new StackPane();
        sValue.setStyle("-fx-background-color: " + sColor + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 10 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

        // The preference picks the editor. TemplateEditor reports changes through its
        // ValueListener, and PickerField through a listener on its text property; both end in
        // setIncrementValue.
        if(Pref.getInstance().getShowCodesAsTags()) {
        	this.proValueInput = new TemplateEditor(new ValueListener() {

				@Override
				public void onValueChanged(String newValue) {
					setIncrementValue(newValue);
				}
			});
        	this.proValueInput.setColors(altColor, sColor);
        	this.proValueInput.setValue(getIncrementValue());
        	sValue.getChildren().add(this.proValueInput);
        }else {
        	this.basicValueInput = new PickerField();
        	this.basicValueInput.setColors(altColor, sColor);
        	this.basicValueInput.setText(getIncrementValue());
        	this.basicValueInput.getTextField().textProperty().addListener((e, oldValue, newValue) -> {
				// Every edit is stored and resized, including one that only changes letter case.
				if (!oldValue.equals(newValue)) {
					setIncrementValue(newValue);
					this.basicValueInput.resizeField();
				}
			});
        	// The initial resize is queued on the FX thread, so it runs after the field has been
        	// added to sValue.
        	Platform.runLater(() -> {
            	this.basicValueInput.resizeField();
            });
        	sValue.getChildren().add(this.basicValueInput);
        }

        row.getChildren().add(sValue);

		// Every segment gets the same top and bottom margins, so the four parts line up as one
		// bar.
		HBox.setMargin(id, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(cStates, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(value, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(sValue, new Insets(marginTop, 0, marginBottom, 0));

        return row;
	}

    @Override
    public boolean isShown() {
    	try {
    		// The increment must already be a literal integer: "5" or "-2" pass, while empty text,
    		// or text that still needs placeholder resolution, returns false here.
    		Integer.parseInt(this.incrementValue);
    	}catch (NumberFormatException e) {
			return false;
		}
        // A null or whitespace-only id also hides the action.
        if(this.stateId == null || this.stateId.trim().isEmpty()) return false;
        if(this.incrementValue == null || this.incrementValue.trim().isEmpty()) return false;
        // Even a fully filled action stays hidden until the connection manager reports ready.
        if(!ConnectionManager.getInstance().getReady()) return false;
        return super.isShown();
    }

	private void openPicker() {
		String sColor = Colors.fromFxColor(ThemeSchemes.getPrimaryColor(1));
		String altColor = Colors.fromFxColor(ThemeSchemes.getSecondaryColor(1));

		// When a value is chosen, the callback copies its id and display name into the fields,
		// shows the name on the selector, and then calls updateLink with the inherited link.
		ValuePicker picker = new ValuePicker(400, 400, sColor, altColor, true, e -> {
			StateDef v = e.getStateDef();
			String newName = v.getPrettyName();
			setStateId(v.getStateId());
			setStateName(newName);
			stateSelector.setDisplayText(newName);
			updateLink(link);
		});
		// The 400 by 400 picker is placed near the selector and owned by the main stage before it
		// is shown.
		ThreadUtils.positionNear(picker, 400, 400, this.stateSelector);
		picker.initOwner(MainStage.instance);
		picker.show();

	}

    public void refreshStateName() {
    	// An id with no matching value keeps the last stored name.
    	StateDef value = ValueManager.getInstance().getValueById(getStateId());
    	if(value != null) {
    		setStateName(value.getPrettyName());
    	}
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    	// The label pane is the row from buildRow, cached after its first build.
    	return buildRow(w, marginTop, marginBottom, r, extra);
    }

}
