/*
 * Holds a number in internal units and keeps a text field, placed between minus and plus buttons,
 * in line with it. Buttons and the scroll wheel change the internal value directly and then
 * rewrite the text through updateDisplay. Typed text goes the other way, through a text listener
 * that parses it, bounds it and stores it. Both paths end in that listener, the only place the
 * ValueChangeListener is called. The displaying flag is the state they share, so rewriting the
 * text does not overwrite the stored value.
 */
package app.core.ui;

import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;

/**
 * Spinner of a bounded number shown in a text field between "-" and "+" buttons; value is stored
 * and read in internal units, the shown number multiplied by scale, as the listener gets it.
 */
public class NumericSpinner extends HBox {
	
	private TextField inputField = new TextField();

	private Button decrementButton = new Button("-");
    private Button incrementButton = new Button("+");
    private String bgColor = "#aa4466";
    private String borderColor = "#aa6688";
    
	/**
	 * Stored in internal units, the shown number times scale, and returned unchanged by getValue.
	 * Example: with scale 10, setValue(2.5) stores 25.
	 */
	private double value = 0;
	private double step = 1;
	private double maxValue = 100;
	private double minValue = 0;
    /**
     * 0 shows the value truncated to an integer and 1 shows it as a double; only the constructor
     * that takes a scale selects 1.
     */
    private int integerMode = 0;
    
    private ValueChangeListener valueListener;
    
    private int fieldWidth = 40;
    private int scale = 1;
    /**
     * True only while updateDisplay writes the text, so the text listener does not store that text
     * back into value. Without it, in integer mode a value of 2.5 shown as 2 would be reset to 2.
     */
    private boolean displaying = false;
    
    public NumericSpinner() {
    	configure(0,100,1,0);
	}
    
    /**
     * Integer display with scale 1, so display units and internal units are the same.
     */
    public NumericSpinner(int min, int max, int step, int value) {
    	integerMode = 0;
    	configure(min, max, step, value);
	}
    
    /**
     * value is given in display units and multiplied by scale in setValue, while min, max and step
     * are stored exactly as given.
     */
    public NumericSpinner(int min, int max, int step, int value, int scale) {
    	integerMode = 1;
    	this.scale = scale;
    	configure(min, max, step, value);
	}
	
	/**
	 * The bounds are set before setValue, and setValue runs before the text listener is attached,
	 * so the first text written fires no callback. Styles and the field width are not applied
	 * here; they take effect only once setColors is called.
	 */
	private void configure(double min, double max, double step, double value) {
		this.setPrefHeight(26);
    	this.setMaxHeight(26);
    	this.setMinHeight(26);
    	
    	this.setMin(min);
    	this.setMax(max);
    	this.setValue(value);
    	this.setStep(step);
    	
    	incrementButton.setOnAction(e -> {
    		this.increment();
        });
    	
    	decrementButton.setOnAction(e -> {
    		this.decrement();
        });
    	
    	inputField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
    	    event.consume(); 
    	});
    	
    	inputField.textProperty().addListener((observable, oldValue, newValue) -> {
    		// The comparison ignores case, so rewriting the same text notifies nobody; pressing
    		// plus at the maximum therefore fires no callback.
    		if (!oldValue.equalsIgnoreCase(newValue)){
	    		// Unparseable text falls back to the current value.
	    		double newVal = this.value/(double)scale;
	    		try {
	    			newVal = Double.parseDouble(newValue);
	    		} catch (Exception e) {}
	    		if (newVal < this.getMin() || newVal > this.getMax()) {
	    			// Retry with the old text removed from the new one
	    			String test = newValue.replace(oldValue, "");
	    			try {
	    				double newTest = Double.parseDouble(test);
	    				if (newTest >= this.getMin() || newTest <= this.getMax()) {
	    					newVal = newTest;
	    				}
	    			} catch (Exception e) {}
	    		}
	    		// The text field is not rewritten here; the typed number is clamped, stored in
	    		// this.value and reported to the listener.
	    		newVal = ThreadUtils.clamp(this.getMin(), newVal, this.getMax());
	    		newValue = "" + newVal;
	    		if (!displaying) {
	    			this.value = newVal*(double)scale;
	    		}
	    		
	    		// Old text that does not parse, such as the empty text of a new field, is reported
	    		// as -1 times scale.
	    		double oldVal = -1;
	    		try {
	    			oldVal = Double.parseDouble(oldValue);
	    		} catch (Exception e) {}
	    		
	    		if (valueListener != null) {
	    			// Both numbers are multiplied by scale, so the listener receives internal
	    			// units.
	    			valueListener.onValueChanged(newVal*(double)scale, oldVal*(double)scale);
	    		}
    		}
        });
    	
    	// A positive wheel delta steps up and a negative one steps down; a zero delta is left
    	// unconsumed, so the event can still bubble to the parent.
    	inputField.setOnScroll(e -> {
            if (e.getDeltaY() > 0) {
                this.increment();
                e.consume();
            } else if (e.getDeltaY() < 0) {
                this.decrement();
                e.consume();
            }
        });
    	
    	inputField.setAlignment(Pos.CENTER);
        getChildren().addAll(decrementButton, inputField, incrementButton);
	}
    
    /**
     * Adds step to the internal value and caps it at maxValue; the display rewrite then reaches
     * the text listener, which notifies the listener.
     */
    private void increment() {
           this.value += step;
           if (this.value > this.maxValue) this.value = this.maxValue;
           updateDisplay(this.value);
    }
    
    private void decrement() {
		this.value -= step;
		if (this.value < this.minValue) this.value = this.minValue;
		updateDisplay(this.value);
    }

    public double getValue() {
    	return value;
    }
    
    /**
     * Divides by scale to get the shown number. Example: internal 25 with scale 10 shows 2.5 in
     * mode 1; in mode 0 an internal 7.9 shows 7, because the int cast truncates.
     */
    private void updateDisplay(double internalValue) {
    	double displayValue = internalValue;
    	displayValue = displayValue/(double)scale;
    	displaying = true;
    	if (integerMode == 0) {
			inputField.setText("" + ((int)displayValue));
		} else {
			inputField.setText(displayValue + "");
		}
    	displaying = false;
    }
    
    public void setColors(String bg, String bd) {
        this.bgColor = bg;
        this.borderColor = bd;
        applyStyles();
    }
    
    private void applyStyles() {
    	String fieldStyle =
            "-fx-background-color: " + bgColor + ";" +
            "-fx-background-radius: 0 0 0 0;" +
            "-fx-border-width: 0px;" +
            "-fx-text-fill: #ffffff;" +
            "-fx-font-size: 13px;";
        inputField.setStyle(fieldStyle);
        // The width is applied only here, so setFieldWidth must be called before setColors to take
        // effect.
        inputField.setPrefWidth(fieldWidth);
        
        String buttonStyle =
        	"\t-fx-pref-height: 26px;" +
        	"\t-fx-min-height: 26px;" +
        	"\t-fx-max-height: 26px;" +
        	"\t-fx-pref-width: 20px;" +
        	"-fx-font-size: 16;" +
        	"-fx-padding: 0 0 0 0;" +
        	"-fx-text-fill: #ffffff;";
        
        String buttonBorder = "-fx-border-width: 0px 1px 0px 0px;" +
    			"-fx-border-color: white " + borderColor + " white white;" +
    			"-fx-border-style: hidden solid hidden hidden;" +
    			"-fx-background-radius: 10 0 0 10;";
        
        String rightButtonBorder = "-fx-border-width: 0px 0px 0px 1px;" +
    			"-fx-border-color: white white white " + borderColor + ";" +
    			"-fx-border-style: hidden hidden hidden solid;" +
    			"-fx-background-radius: 0 10 10 0;";
        
        String dButtonDefault = buttonStyle + buttonBorder + "-fx-background-color: " + bgColor + ";";
        String dButtonHover = buttonStyle + buttonBorder + "-fx-background-color: " + borderColor + ";";
        // Setze Standardstil
        decrementButton.setStyle(dButtonDefault);

        // Mouse Hover behavior (inline)
        decrementButton.setOnMouseEntered(e -> decrementButton.setStyle(dButtonHover));
        // setOnMouseEntered and setOnMouseExited replace the earlier handlers, so repeated
        // setColors calls do not stack listeners; each swaps in a fully rebuilt style string.
        decrementButton.setOnMouseExited(e -> decrementButton.setStyle(dButtonDefault));
        
        String iButtonDefault = buttonStyle + rightButtonBorder + "-fx-background-color: " + bgColor + ";";
        String iButtonHover = buttonStyle + rightButtonBorder + "-fx-background-color: " + borderColor + ";";
        // Setze Standardstil
        incrementButton.setStyle(iButtonDefault);

        // Mouse Hover behavior (inline)
        incrementButton.setOnMouseEntered(e -> incrementButton.setStyle(iButtonHover));
        incrementButton.setOnMouseExited(e -> incrementButton.setStyle(iButtonDefault));
        StageControls.setControlHeight(inputField, 26+1);
        StageControls.setControlHeight(decrementButton,26);
        StageControls.setControlHeight(incrementButton,26);
    }
    
    /**
     * Takes a number in display units; with scale 1 both branches store the same value. The text
     * is rewritten afterwards, which notifies the listener whenever the text changes.
     */
    public void setValue(double value) {
    	if (this.scale > 1) {
    		this.value = value*scale;
    	} else {
    		this.value = value;
    	}
    	
    	updateDisplay(this.value);
    }
    
    public void setStep(double step) {
    	this.step = step;
    }
    
	public double getMax() {
		return maxValue;
	}
	public void setMax(double max) {
		this.maxValue = max;
	}
	public double getMin() {
		return minValue;
	}
	public void setMin(double min) {
		this.minValue = min;
	}
	
	public void setValueListener(ValueChangeListener valueListener) {
		this.valueListener = valueListener;
	}
	
	public void setFieldWidth(int fieldWidth) {
		this.fieldWidth = fieldWidth;
	}
	
	public double getScale() {
		return scale;
	}
}
