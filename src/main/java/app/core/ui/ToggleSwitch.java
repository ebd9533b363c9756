/*
 * Draws an on/off switch as a rounded HBox track holding a round button knob. A click on the knob
 * or on the track flips the state, restyles the track and reports the new state to the
 * ValueChangeListener2 if one is set. The on state uses onColor and shifts the knob right with a
 * left margin; setOn changes state and look without notifying the listener.
 */
package app.core.ui;

import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

public class ToggleSwitch extends HBox {

	private ValueChangeListener2 listener;
	private String offColor;
	private String borderColor;
	private String onColor;
	private Button knob;
	/**
	 * Starts false, so every switch begins off.
	 */
	private boolean on;
	
	/**
	 * Default track size of 40 by 20, used by the two constructors that take no size.
	 */
	private int trackWidth = 40;
	private int trackHeight = 20;
	
	public ToggleSwitch(ValueChangeListener2 listener) {
		this.listener = listener;
		offColor = "#333333";
		borderColor = "#505050";
		onColor = "#708090";
		build();
	}
	
	public ToggleSwitch(ValueChangeListener2 listener, String borderColor, String offColor, String onColor) {
		this.listener = listener;
		this.offColor = offColor;
		this.borderColor = borderColor;
		this.onColor = onColor;
		build();
	}
	
	public ToggleSwitch(ValueChangeListener2 listener, String borderColor, String offColor, String onColor, int trackWidth, int trackHeight) {
		this.listener = listener;
		this.offColor = offColor;
		this.borderColor = borderColor;
		this.onColor = onColor;
		this.trackWidth = trackWidth;
		this.trackHeight = trackHeight;
		build();
	}
		
	public void setListener(ValueChangeListener2 listener) {
		this.listener = listener;
	}

	/**
	 * Runs last in each constructor, because it sizes the track and applies the style from the
	 * colors and sizes already stored.
	 */
	private void build() {
		
		StageControls.setPaneSize(this, trackWidth, trackHeight);

		knob = new Button();
		knob.setOnAction(e->{
			toggle();
			// The knob consumes its own mouse click (below), so the HBox's click handler does
			// not toggle again and the listener fires once per click.
			if(listener != null) listener.onValueChanged(on);
		});
		// The knob is 3 pixels smaller than the track height and its radius is half its size,
		// making it round; a 20 pixel track gives a 17 pixel knob with radius 8.
		StageControls.setControlSize(knob,trackHeight-3,trackHeight-3);
		knob.setStyle("-fx-background-color: white;-fx-background-radius: "+(int)(0.5f*(trackHeight-3)));
		getChildren().add(knob);
		// Consuming the knob's click keeps the track's click handler from toggling a second time.
		knob.setOnMouseClicked(e->e.consume());
		
		setOnMouseClicked(e->{
			toggle();
			if(listener != null) listener.onValueChanged(on);
		});
		
		applyStyle();
		
	}
	
	private void toggle() {
		on = !on;
		applyStyle();
	}
	
	public void setOn(boolean on) {
		this.on = on;
		applyStyle();
	}
	
	private void applyStyle() {
		
		String onOffColor = onColor;
		if(!on) onOffColor = offColor;
		
		// Half the track height as the corner radius makes semicircular ends; a height of 20 gives
		// 10.
		int curve = (int)(0.5f * trackHeight);
		String roundString = curve + " "+curve+" "+curve+" "+curve;
		setStyle("-fx-background-color: " + onOffColor+";"
				+ "-fx-border-width: 1px 1px 1px 1px;"
				+ "-fx-border-color: "+borderColor+" "+borderColor+" "+borderColor+" "+borderColor+";"
				+ "-fx-border-style: solid solid solid solid;"
				+ "-fx-border-radius: "+roundString+";"
				+ "-fx-background-radius: "+roundString+";"
				+ "-fx-text-fill: #ffffff;");
		if(on) {
			// The left margin pushes the knob to the right end; with the defaults it is 40 minus
			// 20, or 20 pixels.
			setMargin(knob, new Insets(0,0,0,trackWidth - trackHeight));
		}else {
			setMargin(knob, new Insets(0,0,0,0));
		}
				
	}

	public boolean isOn() {
		return on;
	}
	
	public void setKnobTooltip(Tooltip tip) {
		knob.setTooltip(tip);
	}

}
