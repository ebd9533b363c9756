package app.upgrades;

import java.util.ArrayList;

import javafx.scene.control.Control;

/**
 * Describes one editable setting: its type decides which control is built, and value stays null
 * until loaded, defaulted or edited.
 */
public class OptionField {
	private String value;				//The value set by the user in the UI.
	private String defaultValue; 		//The default value of this Control.
	private String key;					//The key used to lookup this value.
	private String label;				//The user-facing label for this option. 
	private String type;				//The type of the field ("color", "int", "selection", "choice").
	private ArrayList<String> items;	//If this is a multiple-choice field, this will contain the choices.
	/**
	 * For "int" fields the spinner range is min..max; the -1 values apply only to constructors
	 * that never set them.
	 */
	private int min = -1;				//If this is an Int field, this marks the lowest possible value. 
	private int max = -1;				//If this is an Int field, this marks the highest possible value. 
	private int step = 1;				//If this is an Int field, this marks the value to increase/decrease the counter by.
	private Control control;			//The actual control in use, generally set after initialization.
	
	public OptionField(String key, String type, String label, int min, int max) {
		this(key, type, label, min, max, 1);
	}
	
	public OptionField(String key, String type, String label, int min, int max, int step) {
		this(key, type, label, min, max, step, 1);
	}
	
	/**
	 * The default is kept as text, e.g. 5 becomes "5"; the shorter int constructors use step 1 and
	 * default 1.
	 */
	public OptionField(String key, String type, String label, int min, int max, int step, int defaultValue) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.min = min;
		this.max = max;
		this.step = step;
		this.defaultValue = defaultValue + "";
	}
	
	/**
	 * Leaves defaultValue null, so resetToDefaults keeps value null for such fields.
	 */
	public OptionField(String key, String type, String label) {
		this.key = key;
		this.type = type;
		this.label = label;
	}
	
	public OptionField(String key, String type, String label, ArrayList<String> items, String selectedValue) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.items = items;
		this.defaultValue = selectedValue;
	}
	
	public OptionField(String key, String type, String label, String selectedByDefault) {
		this.key = key;
		this.type = type;
		this.label = label;
		this.defaultValue = selectedByDefault;
	}
	
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getType() {
		return type;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public ArrayList<String> getItems() {
		return items;
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public Control getControl() {
		return this.control;
	}

	public void setControl(Control control) {
		this.control = control;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public int getStep() {
		return step;
	}
	
	/**
	 * Falls back to 1 when the default is null or not a number, matching the int constructors'
	 * default.
	 */
	public int getDefaultInt() {
		int value = 1;
		try {
			value = Integer.parseInt(getDefaultValue());
		} catch (Exception e) {
			//Fail silently.
		}
		return value;
	}
	
	
}
