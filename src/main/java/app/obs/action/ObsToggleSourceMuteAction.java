/*
 * Mutes, unmutes or toggles the mute of one OBS source or scene named by sourceName, with the
 * choice held in state. execute applies state once. onShow applies mute or unmute and onHide
 * applies the opposite, while toggle does nothing on show or hide. buildRow makes the main row
 * with a mode combo box and a dropdown that opens a popup list of sources. createExtraPane makes a
 * second row that offers only mute or unmute, plus a source combo box. Both rows write back
 * through setState and setSourceName, and toJson and loadJson store the name and state with the
 * enabled flag.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsToggleSourceMuteAction extends Action2 {

	/**
	 * Empty until the user picks a source or loadJson sets one; isShown hides the action while it
	 * is null or blank.
	 */
	private String sourceName = "";
	// 0 = toggle, 1 = mute, 2 = unmute
	private int state = 1;
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		// Five integer codes, added once at class load.
		IS_ALLOWED_IN.add(0); IS_ALLOWED_IN.add(2); IS_ALLOWED_IN.add(1); IS_ALLOWED_IN.add(5); IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * The boxes created here are replaced when the row or extra pane is built. After dispose,
	 * modeBox and sourceBox are null.
	 */
	ComboBox<String> modeBox = new ComboBox<String>();
	/**
	 * Holds ChoiceItem entries whose ids are the state values 1 and 2.
	 */
	ComboBox<ChoiceItem> stateBox = new ComboBox<ChoiceItem>();
	ComboBox<String> sourceBox = new ComboBox<String>();
	
	/**
	 * Set only by buildRow; showSourceChooser uses it to place the popup and to show the chosen
	 * name, so the row must be built before the chooser opens.
	 */
	private DropdownField sourceButton;
			
	public ObsToggleSourceMuteAction() {
		setProperty("link_ref", "obs-source-set-mute");
	}
	
	@Override
	public void dispose() {
		// Each box has its items emptied and its cell factory dropped before the field is cleared,
		// and then Action2 finishes the disposal.
		if (modeBox != null) {
			modeBox.getItems().clear();
			modeBox.setCellFactory(null);
			modeBox = null;
		}
		
		if (sourceBox != null) {
			sourceBox.getItems().clear();
			sourceBox.setCellFactory(null);
			sourceBox = null;
		}
		
		super.dispose();
	}
	
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void execute(StringMap variables) {
		// The source or scene is looked up by name on each run rather than held; a state outside 0
		// to 2 does nothing.
		switch(state) {
			case 0: ObsManager.getInstance().findSourceOrScene(sourceName).toggleMute(); break;
			case 1: ObsManager.getInstance().findSourceOrScene(sourceName).mute(); break;
			case 2: ObsManager.getInstance().findSourceOrScene(sourceName).unmute(); break;
		}
	}

	@Override
	public void onShow() {
		// While the action is shown the chosen state is applied, and onHide reverses it: with
		// state 1, showing mutes and hiding unmutes, while state 0 changes nothing in either.
		if (state == 1) {
			ObsManager.getInstance().findSourceOrScene(sourceName).mute();
		} else if (state == 2) {
			ObsManager.getInstance().findSourceOrScene(sourceName).unmute();
		}
	}
	
	@Override
	public void onHide() {
		if (state == 1) {
			ObsManager.getInstance().findSourceOrScene(sourceName).unmute();
		} else if (state == 2) {
			ObsManager.getInstance().findSourceOrScene(sourceName).mute();
		}
	}
	
	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("KEY_TYPE", "OBS_TOGGLE_SOURCE_MUTE_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("KEY_SOURCE", sourceName);
		obj.put("KEY_STATE", state);		
		return obj;
	}

	@Override
	public void loadJson(String json) {
		// A missing key leaves the current value. KEY_SOURCE_VALUE is read after KEY_SOURCE, so
		// when both are present it wins; e.g. KEY_SOURCE A with KEY_SOURCE_VALUE B loads B.
		JSONObject obj = new JSONObject(json);
		if (obj.has("KEY_SOURCE")) {
			sourceName = obj.getString("KEY_SOURCE");
		}
		if (obj.has("KEY_STATE")) {
			state = obj.getInt("KEY_STATE");
		}
		if (obj.has("KEY_SOURCE_VALUE")) {
			sourceName = obj.getString("KEY_SOURCE_VALUE");
		}
		if (obj.has("kIEn")) {
			// optBoolean falls back to true when kIEn cannot be read as a boolean.
			setEnabled(obj.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "["+getTitle()+"] "+getName2();
	}
	
	@Override
	public String getTitle() {
		return "OBS Source Volume";
	}

	@Override
	public String getName2() {
		// The label comes from state and name: state 2 with source Mic gives Unmute Mic, and any
		// state other than 1 or 2 gives the toggle text.
		if (state == 1) {
			return "Mute "+sourceName;
		} else if (state == 2) {
			return "Unmute "+sourceName;
		} else {
			return "Toggle Mute "+sourceName;
		}
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.colorAt(9);
	}
	
	@Override
	public Color getAltColor() {
		return ThemeSchemes.altColorAt(9);
	}

	public void setSourceName(String name) {
		this.sourceName = name;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	@Override
	public boolean isEdit() {
		return true;
	}
	
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String bgColor = Colors.fromFxColor(getColor());
		String altBgColor = Colors.fromFxColor(getAltColor());
		
		// The first built row is cached in the inherited row field, so margins passed to later
		// calls are ignored.
		if (row != null) {
			return row; 
		}
		
		row = new HBox(0);
		
		StackPane modePane = new StackPane();        
		modePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
		// This replaces the box made with the field, so the handler below and syncModeBox both
		// work on this instance.
		modeBox = new ComboBox<String>();
		modeBox.setStyle("-fx-background-color: "+altBgColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		modeBox.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + altBgColor + ";");
                }
            }
        });
		// Each selection is mapped back through parseState; the toggle label matches neither mute
		// nor unmute, so it becomes 0.
		modeBox.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
		        setState(parseState(modeBox.getValue()));		        
		    }
		});			
		// Runs before the items are added and only sets the value, which a ComboBox accepts even
		// when the value is not yet in its list; because the handler is already attached, the
		// label goes back through parseState to the same state.
		syncModeBox();
		
		modeBox.getItems().add(Messages.getMessage("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		modeBox.getItems().add(Messages.getMessage("General.mute"));
		modeBox.getItems().add(Messages.getMessage("General.unmute"));
		modePane.getChildren().add(modeBox);
		row.getChildren().add(modePane);
		
		Label sourcePrefixLabel = new Label(Messages.getMessage("ObsToggleMuteVolumeAction.source_prefix"));
		sourcePrefixLabel.setStyle("-fx-background-color: "+bgColor+";"+
				"-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(sourcePrefixLabel);

		// The source segment carries the right-hand rounded corners and closes the row that the
		// mode pane's left-hand corners open.
		StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;"); 
        
        // A click opens the source popup in its own window instead of a list inside the row.
        sourceButton = new DropdownField(new DropdownListener() {
			@Override
			public void onClick(DropdownField btn) {				
				showSourceChooser();
			}        	
        });
        sourceButton.setColors(altBgColor, bgColor);
        // Shows the stored name, which is empty for a new action.
        sourceButton.setDisplayText(sourceName);
        sourcePane.getChildren().add(sourceButton);
        row.getChildren().add(sourcePane);		
		
		HBox.setMargin(sourcePrefixLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(modePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(sourcePane, new Insets(marginTop, 0, marginBottom, 0));
		
		return row;	
	}
	
	@Override
	public Pane createExtraPane() {		
		String bgColor = Colors.fromFxColor(getColor());
		String altBgColor = Colors.fromFxColor(getAltColor());
		
		// Makes a new HBox on every call; this local row is not the cached row field, so the cache
		// in buildRow is left alone.
		HBox row = new HBox(0);

		Label prefixLabel = new Label(Messages.getMessage("ObsToggleMuteVolumeAction.hold_source_prefix_v2"));
		prefixLabel.setStyle("-fx-background-color: "+bgColor+";"+
				"-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(prefixLabel);
		
		StackPane statePane = new StackPane();
        statePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");		
		stateBox = new ComboBox<ChoiceItem>();
		stateBox.setStyle("-fx-background-color: "+altBgColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		stateBox.setCellFactory(lv -> new ListCell<ChoiceItem>() {
            @Override
            protected void updateItem(ChoiceItem item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.getLabel());
                    setStyle("-fx-background-color: " + altBgColor + ";");
                }
            }
        });
		stateBox.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
		        // getValue() is dereferenced with no null check, so this assumes an item is
		        // selected.
		        setState(stateBox.getValue().getId());		        
		    }
		});		
		// State 0 has no entry here, so a toggle action opens with nothing chosen. The value is
		// set before the list is filled, and a later pick replaces it with one of the list's own
		// items.
		if (state == 1) {
			stateBox.setValue(new ChoiceItem(1, Messages.getMessage("General.mute")));
		} else if (state == 2) {
			stateBox.setValue(new ChoiceItem(2, Messages.getMessage("General.unmute")));
		} 		
		stateBox.getItems().add(new ChoiceItem(1, Messages.getMessage("General.mute")));
		stateBox.getItems().add(new ChoiceItem(2, Messages.getMessage("General.unmute")));

		statePane.getChildren().add(stateBox);
		row.getChildren().add(statePane);
		
		StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");		
		sourceBox = new ComboBox<String>();
		sourceBox.setStyle("-fx-background-color: "+altBgColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		sourceBox.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + altBgColor + ";");
                }
            }
        });
		// Stores the picked name and then calls the inherited updateLink with link.
		sourceBox.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
		        setSourceName(sourceBox.getValue());
		        updateLink(link);
		    }
		});		
		// Because the handler is attached, setting the value fires it once during the build, so
		// updateLink runs here too. Only source names are offered, not scene names, although
		// execute looks up either.
		sourceBox.setValue(sourceName);
		sourceBox.getItems().addAll(ObsManager.getInstance().getSourceNames());		
		sourcePane.getChildren().add(sourceBox);
		row.getChildren().add(sourcePane);

		return row;
	}
	
	/**
	 * The labels match the entries added in buildRow; a state outside 0 to 2 leaves the value as
	 * it was.
	 */
	private void syncModeBox() {
		if (state == 1) {
			modeBox.setValue(Messages.getMessage("General.mute"));
		} else if (state == 2) {
			modeBox.setValue(Messages.getMessage("General.unmute"));
		} else if (state == 0) {
			modeBox.setValue(Messages.getMessage("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		} 
	}
	
	/**
	 * Matching ignores case; null or unmatched text, the toggle label included, gives 0.
	 */
	protected int parseState(String state) {
		if (state != null && state.equalsIgnoreCase(Messages.getMessage("General.mute"))) {
			return 1;
		} else if (state != null && state.equalsIgnoreCase(Messages.getMessage("General.unmute"))) {
			return 2;
		}
		
		return 0;
    }
	
	@Override
	public boolean isShown() {
		// A name that is empty after trim, such as three spaces, hides the action; only a
		// non-blank name defers to Action2.
		if (sourceName == null || sourceName.trim().isEmpty()) {
			return false;
		}
		
		return super.isShown();
	}
	
	protected void showSourceChooser() {		
		// With no scene names the popup is not created, and only the info dialog appears.
		if (ObsManager.getInstance().getSceneNames().size() < 1) {
			Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
		} else {
			String bgColor = Colors.fromFxColor(ThemeSchemes.colorAt(9));
			String altBgColor = Colors.fromFxColor(ThemeSchemes.altColorAt(9));
			
			// The 400 by 200 popup lists the source names from ObsManager and uses the same theme
			// colours as the row.
			SelectorStage popup = new SelectorStage(400, 200, bgColor, altBgColor, ObsManager.getInstance().getSourceNames(), (name) -> {
				// The choice updates the stored name and the dropdown text. It does not update
				// sourceBox in the extra pane.
				setSourceName(name);
				sourceButton.setDisplayText(name);
			});						
			// The popup is placed against sourceButton and owned by the main stage, so buildRow
			// must already have set that button.
			ThreadUtils.positionStage(popup, 400, 400, sourceButton);				
			popup.initOwner(MainStage.instance);
			popup.show();										
		}		
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane is the cached row from buildRow.
		return buildRow(w, marginTop, marginBottom, r, extra);
	}
}
