/*
 * Builds, runs and saves an OBS studio-mode command with three modes: 1 turns studio mode on, 2
 * turns it off and 3 toggles it. The chosen mode lives in the mode field. The combo box built by
 * buildRow writes to that field through parseMode, and modeName maps the number back to a label
 * for display. execute reads the field later on the JavaFX thread. toJson and loadJson save and
 * restore the mode under kV, together with the enabled flag.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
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

public class ObsStudioModeAction extends Action2 {

	/**
	 * Filled once in the static block below with four integer codes; the set is public, so other
	 * code reads it straight from the class.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0); IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5); IS_ALLOWED_IN.add(4);
	}

	private static final String title = Messages.getMessage("OBSActions.studio_mode");
		
	/**
	 * Created only by buildRow and released by dispose, so it is null before the first build and
	 * after disposal.
	 */
	ComboBox<String> modeBox;
	
	/**
	 * Defaults to 1, so a new action turns studio mode on until the user or loadJson picks another
	 * mode.
	 */
	int mode = 1;
	
	public ObsStudioModeAction() {
		setProperty("link_ref", "obs-set-studio-mode");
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
		// The switch runs later on the JavaFX application thread, so it uses the value mode has at
		// that time, not at the call; a mode outside 1 to 3, such as 0 from stored JSON, does
		// nothing.
		Platform.runLater(new Runnable() {
			public void run() {
				switch(mode) {
					case 1:
						ObsManager.getInstance().setStudioMode(true);
						break;
					case 2:
						ObsManager.getInstance().setStudioMode(false);
						break;
					case 3:
						ObsManager.getInstance().toggleStudioMode();
						break;
				}
			}
		});	
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}
	
	@Override
	public JSONObject toJson() {
		// Writes a type tag, the enabled flag under kIEn and the numeric mode under kV; loadJson
		// reads the same two value keys back.
		JSONObject obj = new JSONObject();
		obj.put("KEY_TYPE", "OBS_ENABLE_STUDIO_MODE_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("kV", mode);
		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject obj = new JSONObject(json);
		// A missing key leaves the current value, so an object without kV keeps mode at its
		// default of 1.
		if (obj.has("kV")) {
			mode = obj.getInt("kV");
		}
		if (obj.has("kIEn")) {
			// optBoolean falls back to true when kIEn holds something that cannot be read as a
			// boolean.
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
		return Messages.getMessage("General_enable");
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
		
		// The first built row is cached in the inherited row field and returned as is, so margins
		// passed to later calls have no effect; the colour strings above are still computed on
		// every call.
		if (row != null) {
			return row;
		}
		
		row = new HBox(0);
				
		StackPane modePane = new StackPane();        
		modePane.setStyle("-fx-background-color: "+bgColor+";"+
				"	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
		modeBox = new ComboBox<String>();
		modeBox.setStyle("-fx-background-color: "+altBgColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		// An empty cell has its text and style cleared, so a recycled cell never keeps an old
		// label or background.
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
		// Each selection is turned back into a number by parseMode, so the order of the three
		// labels below does not decide the stored mode.
		modeBox.setOnAction(new EventHandler<ActionEvent>() {
		    public void handle(ActionEvent e) {
		        setMode(parseMode(modeBox.getValue()));		        
		    }
		});			
		modeBox.getItems().add(Messages.getMessage("General_enable"));
		modeBox.getItems().add(Messages.getMessage("General_disable"));
		modeBox.getItems().add(Messages.getMessage("General_toggle"));

		// This runs after the handler is attached, so setting the value also fires it; parseMode
		// maps the label straight back, e.g. mode 3 gives the toggle label and then 3 again.
		modeBox.setValue(modeName(mode));
		modePane.getChildren().add(modeBox);
		row.getChildren().add(modePane);
		
		Label postfixLabel = new Label(Messages.getMessage("ObsStudioModeAction.postfix"));
		postfixLabel.setStyle("-fx-background-color: "+bgColor+";"+
				"-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(postfixLabel);
		
		HBox.setMargin(postfixLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(modePane, new Insets(marginTop, 0, marginBottom, 0));		
		
		return row;		
	}
	
	/**
	 * The inverse of parseMode for 1 to 3; any other number gives null, which leaves the combo box
	 * with no choice shown.
	 */
	private String modeName(int mode) {
		switch(mode) {
			case 1: return Messages.getMessage("General_enable");
			case 2: return Messages.getMessage("General_disable");
			case 3: return Messages.getMessage("General_toggle");
		}
		
		return null;
	}
	
	/**
	 * Compares without regard to case against the same three messages; null or any unmatched text
	 * falls back to 2, the turn-off mode.
	 */
	public int parseMode(String mode) {
		if (Messages.getMessage("General_enable").equalsIgnoreCase(mode)) {
			return 1;
		} else if (Messages.getMessage("General_disable").equalsIgnoreCase(mode)) {
			return 2;
		} else if (Messages.getMessage("General_toggle").equalsIgnoreCase(mode)) {
			return 3;
		}
		
		return 2;
    }
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane is the cached row from buildRow.
		return buildRow(w, marginTop, marginBottom, r, extra);		
	}
}
