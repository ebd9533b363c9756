package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;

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

/**
 * Action that drives the OBS replay buffer. mode is 1 to start, 2 to stop, 3 to toggle and 4 to
 * save the buffer. It is saved as "kV".
 */
public class ObsReplayBufferAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0); IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5); IS_ALLOWED_IN.add(4);
	}

	private static final String title = Messages.getMessage("OBSActions.replay_buffer");
		
	ComboBox<String> modeBox;
	
	/**
	 * Defaults to 1, so an action loaded from JSON without "kV" starts the replay buffer.
	 */
	int mode = 1;
	
	public ObsReplayBufferAction() {
		setProperty("link_ref", "obs-replay-buffer");
	}
		
	@Override
	public void dispose() {
		if (modeBox != null) {
			modeBox.getItems().clear();
			modeBox.setCellFactory(null);
			modeBox = null;
		}
		
		super.dispose();
	}
	
	@Override
	public void execute(StringMap variables) {
		// Any value outside 1 to 4 does nothing.
		switch(mode) {
			case 1:
				ObsManager.getInstance().startReplayBuffer();
				break;
			case 2:
				ObsManager.getInstance().stopReplayBuffer();
				break;
			case 3:
				ObsManager.getInstance().toggleReplayBuffer();
				break;
			case 4:
				ObsManager.getInstance().saveReplayBuffer();
				break;
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		obj.put("KEY_TYPE", "OBS_START_REPLAY_BUFFER_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("kV", mode);
		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject obj = new JSONObject(json);
		if (obj.has("kV")) {
			mode = obj.getInt("kV");
		}
		if (obj.has("kIEn")) {
			setEnabled(obj.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "["+getTitle()+"] "+getName2();
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getName2() {
		return modeName(mode);
	}
	
	@Override
	public Color getColor() {
		return ThemeSchemes.colorAt(9);
	}
	
	@Override
	public Color getAltColor() {
		return ThemeSchemes.altColorAt(9);
	}

	@Override
	public boolean isEdit() {
		return false;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String bgColor = Colors.fromFxColor(getColor());
		String altBgColor = Colors.fromFxColor(getAltColor());
		
		// The row is built once and then reused. Later calls ignore the padding arguments.
		if (row != null) {
			return row;
		}
		
		row = new HBox(0);
				
		StackPane modePane = new StackPane();        
		modePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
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
		// Picking an entry writes mode straight away through parseMode.
		modeBox.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
		        setMode(parseMode(modeBox.getValue()));		        
		    }
		});			
		modeBox.getItems().add(Messages.getMessage("General_start"));
		modeBox.getItems().add(Messages.getMessage("General_stop"));
		modeBox.getItems().add(Messages.getMessage("General_toggle"));
		modeBox.getItems().add(Messages.getMessage("General_save"));

		// This runs after the items are added, so the value matches one of the entries. For an
		// unknown mode it is set to null.
		modeBox.setValue(modeName(mode));
		modePane.getChildren().add(modeBox);
		row.getChildren().add(modePane);
		
		Label postfixLabel = new Label(Messages.getMessage("ObsReplayBufferAction.postfix"));
		postfixLabel.setStyle("-fx-background-color: "+bgColor+";"+
				"-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(postfixLabel);
		
		HBox.setMargin(postfixLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(modePane, new Insets(marginTop, 0, marginBottom, 0));		
		
		return row;		
	}
	
	private String modeName(int mode) {
		switch(mode) {
			case 1: return Messages.getMessage("General_start");
			case 2: return Messages.getMessage("General_stop");
			case 3: return Messages.getMessage("General_toggle");
			case 4: return Messages.getMessage("General_save");
		}
		
		return null;
	}
	
	/**
	 * Matches localized labels without regard to case. Unknown text, including null, maps to 2
	 * (stop).
	 */
	public int parseMode(String mode) {
		if (Messages.getMessage("General_start").equalsIgnoreCase(mode)) {
			return 1;
		} else if (Messages.getMessage("General_stop").equalsIgnoreCase(mode)) {
			return 2;
		} else if (Messages.getMessage("General_toggle").equalsIgnoreCase(mode)) {
			return 3;
		} else if (Messages.getMessage("General_save").equalsIgnoreCase(mode)) {
			return 4;
		}
		
		return 2;
    }
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom, r, extra);		
	}
}
