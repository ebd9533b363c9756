/*
 * Models one selectable upgrade option as an id, a name, a slot and an ordered list of
 * OptionFields. buildPanel makes one JavaFX control for each field according to its type string
 * ("int" spinner, "color" picker, "selection" checkbox, "choice" combo box), stores that control
 * on the field, and writes user edits back into the field's string value while posting an
 * IntHolder with the slot. toJson and loadValues save and restore those values, and
 * applyToControls then copies restored values into the controls. Lookups by key ignore case, and
 * stored colors are reordered from ARGB to RGBA when read.
 */
package app.upgrades;

import app.frames.Messages;
import app.ui.event.DismissableEvent;
import app.upgrades.util.IntHolder;
import app.core.theme.ThemeManager;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.StageControls;

import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeOption {

	private int id;
	private String name;
	/**
	 * Compared by matchesSlot and posted inside IntHolder whenever a field changes.
	 */
	int slot;
	/**
	 * Controls are laid out and toJson writes entries in the same order that fields were added.
	 */
	private ArrayList<OptionField> fields = new ArrayList<OptionField>();
	
	public UpgradeOption(int id, String name, int slotNumber) {
		this.id = id;
		this.name = name;
		this.slot = slotNumber;		
	}
	
	public void addField(OptionField f) {
		fields.add(f);
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * Returns a new box on each call, and each setControl replaces the field's earlier control, so
	 * applyToControls only reaches the latest panel. A field of any other type gets a label but no
	 * control.
	 */
	public VBox buildPanel(Stage stage) {
		VBox box = new VBox(5);
		for(OptionField field : fields) {
			// A checkbox shows its own label text, so only the other types get a separate Label.
			if(!field.getType().equalsIgnoreCase("selection")) {
				Label label = new Label(field.getLabel());
				label.getStyleClass().add("StandardLabel");
				label.setWrapText(true);
				label.setPrefWidth(150);
				box.getChildren().add(label);
				VBox.setMargin(label, new Insets(5,0,0,20));
			}
			
			if(field.getType().equalsIgnoreCase("int")){
				// The spinner starts at the default, not the stored value; getDefaultInt gives 1
				// when the default does not parse. For example, min 0, max 10, step 2 and default
				// 4 starts at 4 and moves by 2.
				IntegerSpinnerValueFactory factory = new IntegerSpinnerValueFactory(field.getMin(), field.getMax(), field.getDefaultInt(), field.getStep());
				Spinner<Integer> spinner = new Spinner<Integer>();
				spinner.setPrefWidth(90);
				spinner.setPrefHeight(30);
				spinner.getStyleClass().add("StandardSpinner");
				spinner.setValueFactory(factory);
				spinner.valueProperty().addListener(new ChangeListener<Integer>() {

					@Override
					public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
						String oldVal = field.getValue();
						// Values are compared as strings, so a spinner moved to 5 while the field
						// already holds "5" stores nothing and posts nothing.
						if(oldVal == null || !oldVal.equalsIgnoreCase(newValue + "")) {
							field.setValue("" + newValue);
							EventBusHolder.getBus().post(new IntHolder(slot));
						}
					}
				});
				box.getChildren().add(spinner);
				VBox.setMargin(spinner, new Insets(0,0,0,20));
				field.setControl(spinner);
				
			}
			else if(field.getType().equalsIgnoreCase("color")){				
				ColorPicker picker = new ColorPicker();			
				// The stored value wins, then a non-blank default; otherwise the picker keeps its
				// own initial color.
				if(field.getValue() != null) {
					picker.setValue(Colors.toFxColor(Colors.parseArgb(field.getValue())));
				} else if (field.getDefaultValue() != null && !field.getDefaultValue().trim().isEmpty()){
					picker.setValue(Colors.toFxColor(Colors.parseArgb(field.getDefaultValue())));
				}
				
				picker.setOnAction(new EventHandler<ActionEvent>(){
					@Override
					public void handle(ActionEvent e) {
						String oldVal = field.getValue();
						// Stored as a hex ARGB string through Colors, which is the form that
						// getStringValue later reorders.
						String newVal = Colors.toHexArgb(Colors.fromFxColor(picker.getValue()));
						if(oldVal == null || !oldVal.equalsIgnoreCase(newVal)) {
							field.setValue(newVal);
							EventBusHolder.getBus().post(new IntHolder(slot));				
						}
						// Posted on every action, even when the color is unchanged, as the
						// counterpart of the false posted in the click handler.
						EventBusHolder.getBus().post(new DismissableEvent(true));
					}					
				});
				
				picker.setOnHidden((event) -> {
					EventBusHolder.getBus().post(new DismissableEvent(true));
				});
				
				// Press and release are consumed here so they do not travel on to parent nodes.
				picker.setOnMousePressed((event) -> {
					event.consume();
				});
				
				picker.setOnMouseReleased((event) -> {
					event.consume();
				});
				
				// A right-click opens a menu with "Copy" and a paste entry for each recent color;
				// the menu is rebuilt on every click.
				picker.setOnMouseClicked((event) -> {
					EventBusHolder.getBus().post(new DismissableEvent(false));
					if(event.getButton() == MouseButton.SECONDARY)
		            {
		                ContextMenu menuCopy = new ContextMenu();
		                menuCopy.getStyleClass().add("GenericContextMenu");
		                menuCopy.setStyle(ThemeManager.getInstance().getPaletteDescription());
		                MenuItem copyColor = new MenuItem();
		                copyColor.setText("Copy");
		                copyColor.setOnAction(copyEvent -> {
		                    // Copy only adds the current color to the shared recent list that
		                    // later menus read.
		                    Colors.addRecentColor(picker.getValue());
		                });
		                menuCopy.getItems().add(copyColor);
		                
		                if(Colors.getRecentColors().size() > 0) {
		                    menuCopy.getItems().add(new SeparatorMenuItem());
		                    
		                    for (Color rc : Colors.getRecentColors())
		                    {
		                        String hex = Colors.toHexRgbaFx(rc);
		                        MenuItem mi = new MenuItem();
		                        mi.setText(Messages.getMessage("General.paste") + " " + hex);
		                        HBox previewBox = new HBox();
		                        StageControls.setPaneSize(previewBox, 16.0, 16.0);
		                        previewBox.setStyle("-fx-background-color: " + hex);
		                        mi.setGraphic(previewBox);
		                        mi.setOnAction(e -> {
		                            // A paste stores the color and posts the same way the picker's
		                            // action handler does.
		                            picker.setValue(rc);
    								String oldVal = field.getValue();
    								String newVal = Colors.toHexArgb(Colors.fromFxColor(picker.getValue()));
    								if(oldVal == null || !oldVal.equalsIgnoreCase(newVal)) {
    									field.setValue(newVal);
    									EventBusHolder.getBus().post(new IntHolder(slot));
    								}
    								EventBusHolder.getBus().post(new DismissableEvent(true));
		                        });
		                        // Each entry is inserted at index 1, right after Copy, so with
		                        // recent colors A then B the menu reads Copy, B, A, separator.
		                        menuCopy.getItems().add(1, mi);
		                    }
		                }
		                
		                // The menu is placed at the screen pointer position taken from AWT
		                // MouseInfo.
		                menuCopy.show(stage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		                event.consume();
		            }				
				});
				box.getChildren().add(picker);
				picker.setPrefHeight(30);
				picker.setPrefWidth(120);
				VBox.setMargin(picker, new Insets(0,0,0,20));
				field.setControl(picker);
			} else if(field.getType().equalsIgnoreCase("selection")) {
				CheckBox checkbox = new CheckBox(field.getLabel());
				checkbox.setOnAction((event) -> {
					// Stores "true" or "false" and posts on every click, with no comparison to the
					// old value.
					field.setValue(checkbox.isSelected() ? "true" : "false");
					EventBusHolder.getBus().post(new IntHolder(slot));
				});
									
				box.getChildren().add(checkbox);
				VBox.setMargin(checkbox, new Insets(5,0,0,20));
				field.setControl(checkbox);
			} else if(field.getType().equalsIgnoreCase("choice")) {
				ComboBox<String> selector = new ComboBox<String>();
				selector.setOnAction(new EventHandler<ActionEvent>(){

					@Override
					public void handle(ActionEvent e) {
						String oldVal = field.getValue();
						String newVal = selector.getValue();
						if(oldVal == null || !oldVal.equalsIgnoreCase(newVal)) {
							field.setValue(newVal);
							EventBusHolder.getBus().post(new IntHolder(slot));
						}
					}					
				});
				
				ArrayList<String> items = field.getItems();
				if(items == null) {
					items = new ArrayList<String>();
				}
				// A null or empty item list gets one placeholder entry; a non-null empty list on
				// the field receives that entry directly.
				if(items.size() < 1) {
					items.add("Error: No items can be found for this option...");
				}
				selector.getItems().clear();
				selector.getItems().addAll(items);
				selector.setPrefWidth(120);
				selector.setPrefHeight(30);
				selector.getStyleClass().add("StandardComboBox");
				// Only the default is selected here; applyToControls sets any stored value later.
				if(field.getDefaultValue() != null)
					selector.setValue(field.getDefaultValue());
				
				VBox.setMargin(selector, new Insets(0,0,0,20));
				box.getChildren().add(selector);
				field.setControl(selector);
			}

		}				
		
		return box;
	}
	
	/**
	 * Produces {"array":[{key:value},...]}; org.json drops a key that is put with a null value, so
	 * a field that is still unset is written as {}.
	 */
	public JSONObject toJson() {
		JSONObject wrapper = new JSONObject();
		JSONArray c = new JSONArray();
		for(OptionField f : fields) {
			JSONObject o = new JSONObject();
			o.put(f.getKey(), f.getValue());
			c.put(o);
		}
		
		wrapper.put("array", c);
		return wrapper;
	}
	
	/**
	 * Does nothing without "array"; each key sets every field whose key matches it (ignoring
	 * case), and unknown keys are ignored.
	 */
	public void loadValues(JSONObject object) {
		if(object.has("array")) {
			JSONArray c = object.getJSONArray("array");
			for(int i=0; i<c.length(); i++) {
				JSONObject o = c.getJSONObject(i);
				Iterator<String> fieldNames = o.keys();
				while(fieldNames.hasNext()) {
					String key = fieldNames.next();
					String value = o.getString(key);
					for(OptionField field : fields) {
						if(field.getKey().equalsIgnoreCase(key)) {
							field.setValue(value);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Skips fields whose control is null or whose value is null; a spinner is set only when its
	 * current value differs from the stored integer.
	 */
	public void applyToControls() {
		for(OptionField field : fields) {
			if(field.getType().equalsIgnoreCase("int")) {
				Spinner<Integer> spinner = (Spinner<Integer>) field.getControl();				
				int fieldIntValue = 0;
				String value = field.getValue();
				
				if(value != null)
					fieldIntValue = Integer.parseInt(value);
				
				//If we can't determine a value, silently exit.
				if(spinner != null && 
						value != null && !value.trim().isEmpty() && 
						spinner.getValue() != null && 
						fieldIntValue != (int)spinner.getValue()) {
					
					spinner.getValueFactory().setValue(fieldIntValue);
				}								
				
			}		
			else if(field.getType().equalsIgnoreCase("color")) {
				if(field.getValue() != null) {
					ColorPicker picker = (ColorPicker)field.getControl();
					if(picker != null) {
						picker.setValue(Colors.toFxColor(Colors.parseArgb(field.getValue())));
					}
				}
			} else if (field.getType().equalsIgnoreCase("selection")) {
				if(field.getValue() != null) {
					CheckBox checkBox = (CheckBox)field.getControl();
					if(checkBox != null) {						
						checkBox.setSelected(field.getValue().equalsIgnoreCase("true") ? true : false);
					}
				}
			} else if (field.getType().equalsIgnoreCase("choice")) {
				if(field.getValue() != null) {
					ComboBox<String> selector = (ComboBox<String>)field.getControl();
					String oldValue = field.getValue();
					String newValue = null;
					if(selector != null) {
						if(selector.getValue() != null) {
							newValue = selector.getValue();
						}
						//If we can't determine a value, or they are already set silently exit. 
						if(newValue == null || (oldValue != null && !oldValue.equalsIgnoreCase(newValue))) {							
							if(field != null && field.getValue() != null) {
								selector.setValue(field.getValue());
							}												
						}											
					}
				}
			}
		}
	}

	public boolean matchesSlot(int slot) {
		if(this.slot == slot) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the first field with a matching key; Integer.parseInt throws NumberFormatException on a
	 * null or non-numeric value, so both cases return the caller's default.
	 */
	public int getIntValue(String field, int defaultValue) {
		for(OptionField of : fields) {
			if(of.getKey().equalsIgnoreCase(field)) {
				try {
					return Integer.parseInt(of.getValue());
				} catch (NumberFormatException nfe) {
					return defaultValue;
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Uses the first field with a matching key; a null value returns the caller's default
	 * unchanged.
	 */
	public String getStringValue(String field, String defaultValue) {
		for(OptionField of : fields) {
			if(of.getKey().equalsIgnoreCase(field)) {
				if(of.getValue() == null) {
					return defaultValue;
				}
				// The type is compared by content, ignoring case. A value like "#AARRGGBB" becomes
				// "#RRGGBBAA", e.g.
				// "#80FF0000" -> "#FF000080".
				if(of.getType().equalsIgnoreCase("color")) {
					String alphaSub = of.getValue().substring(1, 3);
					return "#" + of.getValue().substring(3) + alphaSub;
				}
				return of.getValue();
			}
		}
		return defaultValue;
	}	

	/**
	 * Falls back to the field's own default, returned as-is without the color reordering, and
	 * gives "" when no key matches.
	 */
	public String getValueOrDefault(String field) {
		for(OptionField of : fields) {
			if(of.getKey().equalsIgnoreCase(field)) {
				if(of.getValue() == null) {
					return of.getDefaultValue();
				}
				if(of.getType().equalsIgnoreCase("color")) {
					String alphaSub = of.getValue().substring(1, 3);
					return "#" + of.getValue().substring(3) + alphaSub;
				}
				return of.getValue();
			}
		}
		return "";
	}
	
	
	/**
	 * Fills only null values and only for the four known types, so values already set survive;
	 * selectByName calls this before building a panel.
	 */
	public void resetToDefaults() {
		for(OptionField of : fields) {
			if(of.getType().equalsIgnoreCase("int")) {
				if(of.getValue() == null) {
					of.setValue(of.getDefaultValue());
				}
			} else if(of.getType().equalsIgnoreCase("color")) {
				if(of.getValue() == null) {
					of.setValue(of.getDefaultValue());
				}
			} else if (of.getType().equalsIgnoreCase("selection")) {
				if(of.getValue() == null) {
					of.setValue(of.getDefaultValue());
				}
			} else if (of.getType().equalsIgnoreCase("choice")) {
				if(of.getValue() == null) {
					of.setValue(of.getDefaultValue());
				}
			}
		}
	}
}
