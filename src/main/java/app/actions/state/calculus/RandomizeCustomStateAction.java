/*
 * Writes a random integer from an inclusive range into a stored value, and gives the action an
 * editable row. Each bound has two forms. startText and endText may contain placeholders and win
 * when not blank; startValue and endValue are the numbers, which execute and getName2 overwrite
 * with the parsed text. execute draws a number from the range and stores it in the state system,
 * or in the passed variables map for ids containing "$local{". buildRow binds editors to the text
 * fields, openPicker sets stateId, and toJson and loadJson persist both the numbers and the texts.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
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
import java.util.Random;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class RandomizeCustomStateAction extends Action2{

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private String stateId = "";
	/**
	 * The defaults give the range 0 to 5. Parsed text replaces them during execute and getName2,
	 * and the replaced numbers are what toJson saves.
	 */
	private int startValue = 0;
	private int endValue = 5;
	/**
	 * Package-private text bounds; null or blank text means the numeric field is used instead.
	 */
	String startText = "";
	String endText = "";

	/**
	 * The start bound gets one of two editor kinds, chosen by preference; the end bound always
	 * uses a TemplateEditor.
	 */
	private TemplateEditor proStartInput;
	private PickerField basicStartInput;

	private TemplateEditor proEndInput;

	private ComboBox<String> stateComboBox = new ComboBox<String>();
	private DropdownField stateSelector = null;

	public RandomizeCustomStateAction() {
		this.setProperty("link_ref", "randomize_value");
	}

	@Override
	public void dispose() {
		// The null check lets dispose run more than once; later calls only reach super.dispose.
		if(stateComboBox != null) {
			stateComboBox.getItems().clear();
	        stateComboBox.setCellFactory(null);
	        stateComboBox = null;
		}

        super.dispose();
    }

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public void execute(StringMap variables) {

		// Blank text leaves startValue as loaded. A failed parse is logged and also keeps the
		// previous number, so a run falls back to the last good value. Catching Exception also
		// covers failures inside placeholder resolution.
		if(this.startText != null && !this.startText.isBlank()) {
			try {
				String resolvedText = StateManager.resolvePlaceholders(startText, variables);
				startValue = Integer.parseInt(resolvedText);
			}catch (Exception e) {
				Logger.getInstance().logError("Action Flow", "Could not convert the start value into a number. "+e.getMessage());
			}
		}
		if(this.endText != null && !this.endText.isBlank()) {
			try {
				String resolvedText = StateManager.resolvePlaceholders(endText, variables);
				endValue = Integer.parseInt(resolvedText);
			}catch (Exception e) {
				Logger.getInstance().logError("Action Flow", "Could not convert the end value into a number. "+e.getMessage());
			}
		}

		// Example: start 1 and end 6 give range 5; nextInt(6) returns 0 to 5, and adding 1 yields
		// 1 to 6, both ends included.
		int range = this.endValue - this.startValue;
		// A new Random is made on each run; nextInt needs a positive bound, which the check below
		// guarantees.
		Random rand = new Random();

		// range+1 < 1 holds when end is below start. It also catches int overflow. Start
		// -2147483648 with end 2147483647 wraps range to -1, so range+1 is 0. Start 0 with end
		// 2147483647 makes range+1 wrap negative. Both are logged as incorrect.
		if(range+1 < 1) {
			Logger.getInstance().logError("Action Flow", "Could not randomize to value as the range is incorrect: "+startValue+" .. "+endValue);
		}else {
			int num = rand.nextInt(range+1);
			int nval = num + this.startValue;

			// Ids containing "$local{" go to the variables map, and a null map is replaced so
			// store has a map to write into. Every other id is passed to setState with no lookup
			// first.
			if(stateId.contains("$local{")) {
				if(variables == null) {
					variables = new StringMap();
				}
				variables.store(stateId, "" + nval);
			}else {
				StateSystem.getInstance().setState(stateId, "" + nval);
			}

			// The logged number is the offset drawn from nextInt, before startValue is added.
			Logger.getInstance().logInfo("Action Flow", "Random number generated: "+ num);
		}

    }

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
    	// KEY_TYPE tags the type; both the numeric bounds (kS, kE) and the text bounds (kSS, kES)
    	// are saved.
    	json.put("KEY_TYPE", "RANDOM_CUSTOM_STATE_ACTION");
    	json.put("kIEn", isEnabled());
    	json.put("kSI", stateId);
    	json.put("kE", endValue);
    	json.put("kS", startValue);
    	json.put("kSS", startText);
    	json.put("kES", endText);
    	return json;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		if(json.has("kSI"))
			stateId = json.getString("kSI");
		// getInt reads the numeric bounds; a missing key keeps the default of 0 or 5.
		if(json.has("kS")) {
			startValue = json.getInt("kS");
		}
		if(json.has("kE")) {
			endValue = json.getInt("kE");
		}
		if(json.has("kSS"))
			startText = json.getString("kSS");
		if(json.has("kES"))
			endText = json.getString("kES");

		if(json.has("kIEn"))
			this.setEnabled(json.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		return "["+getTitle()+"] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Randomize Custom State";
	}

	@Override
	public String getName2() {
		// Building the display name also resolves the texts, with a null variables map, and writes
		// the results into startValue and endValue. Showing the name therefore changes the numbers
		// that toJson saves.
		if(this.startText != null && !this.startText.isBlank()) {
			try {
				String resolvedText = StateManager.resolvePlaceholders(startText, (StringMap) null);
				startValue = Integer.parseInt(resolvedText);
			}catch (Exception e) {
				Logger.getInstance().logError("Action Flow", "Could not convert the start value into a number. "+e.getMessage());
			}
		}
		if(this.endText != null && !this.endText.isBlank()) {
			try {
				String resolvedText = StateManager.resolvePlaceholders(endText, (StringMap) null);
				endValue = Integer.parseInt(resolvedText);
			}catch (Exception e) {
				Logger.getInstance().logError("Action Flow", "Could not convert the end value into a number. "+e.getMessage());
			}
		}
		// Example: texts "2" and "9" give "Randomized Custom State from 2 to 9".
		return "Randomized Custom State from "+startValue+" to "+endValue;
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

	public void refresh() {
	}

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra){
        String sColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

		if(row != null) {
			return row;
		}
        row = new HBox(0.0);

        Label id = new Label(Messages.getMessage("LogicRandomizeCustomState.id_prefix"));
        id.setStyle("-fx-background-color: " + sColor + ";-fx-background-radius: "+r+" 0 0 "+extra+"; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(id);

        StackPane cStates = new StackPane();
        cStates.setStyle("-fx-background-color: " + sColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

        this.stateSelector = new DropdownField(e -> {
        	this.openPicker();
        });
        this.stateSelector.setColors(altColor, sColor);
        // The selector text is looked up by id from the value manager each time the row is built,
        // since this class keeps no name field.
        this.stateSelector.setDisplayText(ValueManager.getInstance().getValueText(stateId));
        Platform.runLater(() -> {
        	this.stateSelector.fitWidth();
        });
        cStates.getChildren().add(this.stateSelector);
        row.getChildren().add(cStates);



        Label startV = new Label(Messages.getMessage("LogicRandomizeCustomState.start_value_prefix"));
        startV.setStyle("-fx-background-color: " + sColor +";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        row.getChildren().add(startV);

        StackPane sValue = new StackPane();
        sValue.setStyle("-fx-background-color: " + sColor + ";-fx-pref-height: 36px;-fx-background-radius: 0 0 0 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        // Only the start bound follows the show-codes-as-tags preference; both editor kinds write
        // straight to startText, leaving startValue until the next parse.
        if(Pref.getInstance().getShowCodesAsTags()) {
        	this.proStartInput = new TemplateEditor(new ValueListener() {

				@Override
				public void onValueChanged(String newValue) {
					startText = newValue;
				}
			});
        	this.proStartInput.setColors(altColor, sColor);
        	this.proStartInput.setValue(getStartValueText());
        	sValue.getChildren().add(this.proStartInput);
        }else {
        	this.basicStartInput = new PickerField();
        	this.basicStartInput.setColors(altColor, sColor);
        	this.basicStartInput.setText(getStartValueText());
        	this.basicStartInput.getTextField().textProperty().addListener((e, oldValue, newValue) -> {
				// Every change is stored, including one that only alters letter case.
				if (!oldValue.equals(newValue)) {
					startText = newValue;
					this.basicStartInput.resizeField();
				}
			});
        	Platform.runLater(() -> {
            	this.basicStartInput.resizeField();
            });
        	sValue.getChildren().add(this.basicStartInput);
        }
        row.getChildren().add(sValue);

        Label endV = new Label(Messages.getMessage("LogicRandomizeCustomState.end_value_prefix"));
        endV.setStyle("-fx-background-color: " + sColor +";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        row.getChildren().add(endV);

        StackPane eValue = new StackPane();
        eValue.setStyle("-fx-background-color: " + sColor + ";-fx-pref-height: 36px;-fx-background-radius: 0 10 10 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        // The end bound always uses a TemplateEditor, whatever the preference, and writes straight
        // to endText.
        this.proEndInput = new TemplateEditor(new ValueListener() {

			@Override
			public void onValueChanged(String newValue) {
				endText = newValue;
			}
		});
        this.proEndInput.setColors(altColor, sColor);
        // getEndValueText shows the text bound if one is set and the number otherwise, for example
        // "5" for a new action.
        this.proEndInput.setValue(""+getEndValueText());
        eValue.getChildren().add(this.proEndInput);

        row.getChildren().add(eValue);

		// All six segments share the same top and bottom margins, so the row lines up as one bar.
		HBox.setMargin(id, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(cStates, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(startV, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(endV, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(sValue, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(eValue, new Insets(marginTop, 0, marginBottom, 0));
        return row;
	}

	private String getEndValueText() {
		// Non-blank text wins; otherwise the number becomes the text, so endValue 5 gives "5".
		if(this.endText != null && !this.endText.isBlank()) {
			return endText;
		}
		return ""+ this.endValue;
	}

	private String getStartValueText() {
		if(this.startText != null && !this.startText.isBlank()) {
			return startText;
		}
		return ""+ this.startValue;
	}

	private void openPicker() {
		String sColor = Colors.fromFxColor(ThemeSchemes.getPrimaryColor(1));
		String altColor = Colors.fromFxColor(ThemeSchemes.getSecondaryColor(1));

		// Only the chosen id is stored; the display name goes to the selector and is not kept in a
		// field.
		ValuePicker picker = new ValuePicker(400, 400, sColor, altColor, true, e -> {
			StateDef v = e.getStateDef();
			String newName = v.getPrettyName();
			setStateId(v.getStateId());
			stateSelector.setDisplayText(newName);
			updateLink(link);
		});
		ThreadUtils.positionNear(picker, 400, 400, this.stateSelector);
		picker.initOwner(MainStage.instance);
		picker.show();

	}

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    	// Delegates to buildRow, which returns its cached row after the first call.
    	return buildRow(w, marginTop, marginBottom, r, extra);
    }

}
