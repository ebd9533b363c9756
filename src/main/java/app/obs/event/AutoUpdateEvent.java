/*
 * Stores one text value as an event action, saves it and the enabled flag to JSON and loads them
 * back, and builds a row with a prefix label and an inline text area for editing that text.
 * buildRow creates the row once and caches it. Edits in the text area reach a listener that writes
 * them into the text field, resizes the prefix label to the text height and refreshes the link.
 * dispose detaches that listener and drops the cached nodes, so the next buildRow call builds a
 * new row.
 */
package app.obs.event;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.ui.InlineTextArea;
import app.frames.Messages;
import app.util.Colors;
import app.util.StageControls;
import app.core.theme.ThemeSchemes;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AutoUpdateEvent extends Action2 {
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
	}
	
	private HBox container;
	private InlineTextArea updater;
	/**
	 * Empty until loadJson or setValue sets it; getName2, getValue and toJson all read this field.
	 */
	private String text = "";
	private Label prefixLabel;
	private StackPane valuePane;
	
	public AutoUpdateEvent() {
		setProperty("link_ref", "dynamic_text_updater");
	}

	@Override
	public void execute(StringMap obs) {
		
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		// Writes the type tag, the enabled flag under kIEn and the text under kTxt; loadJson reads
		// the same two short keys back.
		JSONObject jo = new JSONObject();
		jo.put("KEY_TYPE", "AUTO_UPDATE_EVENT");
		
		jo.put("kIEn", this.isEnabled());
		jo.put("kTxt", text);
		
		
		return jo;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject jo = new JSONObject(jsonString);
		// Each key is read only when present, so an object without it keeps the current value;
		// e.g. {"kIEn":false} turns the flag off and leaves the text as it was.
		if (jo.has("kTxt")) {
			text = jo.getString("kTxt");
		}
		if (jo.has("kIEn")) {
			// optBoolean falls back to true when the stored value can't be read as a boolean.
			this.setEnabled(jo.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		// With text "score" this gives "[Auto Updater] score".
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Auto Updater";
	}

	@Override
	public String getName2() {
		return text;
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.activeScheme.getColor(0);
	}
	
	@Override
	public Color getAltColor() {
		return ThemeSchemes.activeScheme.getAltColor(0);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}
	
	public String getValue() {
		return text;
	}
	
	public void setValue(String s) {
		text = s;
	}

	/**
	 * Any change, including one that differs only in letter case, updates text and resizes the
	 * label.
	 */
	private ChangeListener<String> textListener = (obs, oldVal, newVal) -> { 
		if (!oldVal.equals(newVal)) {
			setValue(newVal);
			alignLabel();
			updateLink(link);
		}
	};
	
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
    	
	    String actionColor = Colors.fromFxColor(getColor());
	    String actionAltColor = Colors.fromFxColor(getAltColor());
	    
		// The row is built only on the first call after construction or dispose; later calls
		// return the same container and ignore the new margins and radii.
		if (container == null) {
			container = new HBox(0);
			
			if (prefixLabel == null) {
				prefixLabel = new Label(Messages.getMessage("AutoUpdaterEvent.prefix"));
				// The left corners take r at the top and extra at the bottom, so the caller
				// decides how rounded the row's left end is.
				prefixLabel.setStyle("-fx-background-color: "+actionColor+";" 
	     				+ "-fx-background-radius: "+r+" 0 0 "+extra+";" 
	     				+ " -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
				container.getChildren().add(prefixLabel);
			}
						
			if (valuePane == null) {
				valuePane = new StackPane();
				valuePane.setStyle("-fx-background-color: "+actionColor+";" 
	     				+ "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
				
				updater = new InlineTextArea(false);
				updater.setColors(actionAltColor, actionColor);
				
			
				
				// The listener is attached before setContent, so if setting the content changes
				// the area's text, the listener stores it, sizes the label and updates the link
				// just as it does for a user edit.
				updater.getTextArea().textProperty().addListener(textListener);
				
				updater.setContent(getValue());
				
				// Queued with Platform.runLater to run on the FX application thread after buildRow
				// returns, so hiding the scroll bars and sizing the label happen once the current
				// work is finished.
				Platform.runLater(() -> {
					updater.hideScrollBars();
					alignLabel();
				});
				
				valuePane.getChildren().add(updater);
				
				StackPane.setMargin(updater, new Insets(6, 0, 6, 0));
				
				container.getChildren().add(valuePane);
			}
			
		
			
			HBox.setMargin(prefixLabel, new Insets(marginTop, 0, marginBottom, 0));
			HBox.setMargin(valuePane, new Insets(marginTop, 0, marginBottom, 0));
			
			return container;
			
		} else {
			return container;
		}
		
    }
	
    private void alignLabel() {
    	// The text area is resized before its text height is read.
    	updater.updateSize();
    	
    	int height = updater.getTextHeight();
    	
    	// The label is 13 px taller than the text; e.g. a text height of 20 gives a label height
    	// of 33.
    	StageControls.setNodeHeight(prefixLabel, height + 13);
    }

	@Override
	public String getType() {
		return "AUTO_UPDATE_EVENT";
	}

	@Override
	public void dispose() {
		if (updater != null) {
			// The listener is removed before updater is cleared; otherwise a later text change
			// would call alignLabel, which dereferences updater after it is null.
			updater.getTextArea().textProperty().removeListener(textListener);
		}
		valuePane = null;
		prefixLabel = null;
		updater = null;
		
		if (container != null) {
			// Children are cleared so the old nodes are detached from this container before it is
			// dropped.
			container.getChildren().clear();
			container = null;
		}
		
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Delegates to buildRow, so repeated calls return the same cached row.
		return buildRow(w, marginTop, marginBottom, r, extra);
	}
}
