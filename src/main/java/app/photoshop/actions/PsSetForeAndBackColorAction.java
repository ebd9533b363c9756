/*
 * Sets both the foreground and background colours in Photoshop in one request. The two packed RGB
 * ints in "kCF" and "kCB" come from two colour pickers in buildPanel. execute turns each int into
 * a java.awt.Color, converts it with Colors.toHexRgbaFx, scales its JavaFX 0..1 components to
 * integers, and sends the resulting setForegroundAndBackgroundColors script under code 10053.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PsSetForeAndBackColorAction extends Action2 {
	
	
	/**
	 * Static and shared; the block adds 0, 1, 4 and 5.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	
	public PsSetForeAndBackColorAction() {
		

		setProperty("kActionType", "PS_SET_CURRENT_FORE_AND_BACKGROUND_COLOR");
		setProperty("kName", "PhotoShop Set Fore and Background color");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_current_brush_colors"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-set-both-colors");
		// Both colours start as the int 1, which execute reads as a packed RGB value.
		setValue("kCF",1);
		setValue("kCB",1);
	}



	@Override
	public void execute(StringMap stateObj) {
		// Both values are cast to Integer, so each must be a non-null Integer, as the colour
		// pickers store.
		int colorCodeFore=(Integer) getValue2("kCF");
		int colorCodeBack=(Integer) getValue2("kCB");
		

		// java.awt.Color(int) reads only the low 24 bits as red, green and blue, and sets alpha to
		// fully opaque.
		Color selColorFore=new Color(colorCodeFore);
		Color selColorBack=new Color(colorCodeBack);
		javafx.scene.paint.Color clfxFore=Colors.toHexRgbaFx(selColorFore);
		javafx.scene.paint.Color clfxBack=Colors.toHexRgbaFx(selColorBack);
		
	
		// Each JavaFX component lies between 0 and 1 and is scaled and truncated to an int before
		// it goes into the script.
		ActionSender.getInstance().send(10053,
				PhotoshopScriptBuilder.setForegroundAndBackgroundColors(
						(int)(clfxFore.getRed()*254),
						(int)(clfxFore.getGreen()*254),
						(int)(clfxFore.getBlue()*254),
						(int)(clfxBack.getRed()*254),
						(int)(clfxBack.getGreen()*254),
						(int)(clfxBack.getBlue()*254)));
		
	}





	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		
				
		FormRow row1 = new FormRow(this);
		row1.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetCurrentColorsAction.prefix_foreground_and_background_colors"), true);
		// Column 2 edits the foreground colour and column 3 the background colour; each picker
		// writes its int straight back to its key.
		row1.addColorPicker(2, (Integer) getValue2("kCF"), (p) -> putValue("kCF", p));
		row1.addColorPicker(3, (Integer) getValue2("kCB"), (p) -> putValue("kCB", p));
		
		return row1;
	}
	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
