/*
 * Saves a screenshot of an OBS source or scene to a file. The constructor seeds four stored
 * values: the source name under kS, the file path under kF, the image format under kT and the
 * quality under kQ. The form row built by buildRow edits these values in place through putValue.
 * At run time execute reads them, resolves placeholders in the path against the event data and
 * passes everything to ObsManager.
 */
package app.obs.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ObsTakeSourceScreenshotToFileAction extends Action2 {

	/**
	 * Four integer codes, added once at class load.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0); IS_ALLOWED_IN.add(1); IS_ALLOWED_IN.add(5); IS_ALLOWED_IN.add(4);
	}
	
	public ObsTakeSourceScreenshotToFileAction() {
		setProperty("kActionType", "ON_SOURCE_OUTPUT_TO_FILE");
		setProperty("kName", "OBS source screenshot to File");
		setProperty("kCI", Integer.valueOf(6));
		setProperty("kColorIndex", Integer.valueOf(9));

		setProperty("kIsEvent", Boolean.valueOf(false));
		setProperty("kIsEdit", Boolean.valueOf(false));
		setProperty("kIsOnHoldReady", Boolean.valueOf(false));
		setProperty("link_ref", "obs-take-screenshot-to-file");
		
		// The defaults are no source, no file, PNG and quality 100; the quality is stored as an
		// Integer, which getNameText, execute and buildRow all cast back.
		setValue("kS", "");
		setValue("kF", ""); 
		setValue("kT", "PNG");
		setValue("kQ", Integer.valueOf(100));
	}
	
	@Override
	public String getNameText(int level) {		
		String name = (String)getValue2("kS");		
		String format = (String)getValue2("kT");	
		String filePath = (String)getValue2("kF");		
		// Placeholders are resolved here with no event data, because this text only describes the
		// action; execute resolves them again with the real event values.
		filePath = StateManager.resolvePlaceholders(filePath, null);
		int quality = (Integer)getValue2("kQ");
		
		return "Screenshot of '"+name+"' in format "+format+" and quality of "+quality+"% to "+StateManager.resolvePlaceholders(filePath, null);
	}
		
	@Override
	public void execute(StringMap eventData) {				
		String sourceName = (String)getValue2("kS");		
		// Only the path goes through placeholder resolution; the source name, format and quality
		// are passed as stored.
		String filePath = StateManager.resolvePlaceholders((String)getValue2("kF"), eventData);
		String imageFormat = (String)getValue2("kT");
		int imageQuality = (Integer)getValue2("kQ");		
		ObsManager.getInstance().takeSourceScreenshot(sourceName, filePath, imageFormat, imageQuality);
	}
	
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {				
		// The form row is built once and cached in the inherited owner field, and later calls
		// return it with the margins of the first build.
		if (owner != null) {
			return owner;
		}
				
		// The choices are the scene names, then the source names, then three localized labels for
		// the current, preview and previous scene, all read from ObsManager when the row is first
		// built.
		ArrayList<String> sources = new ArrayList<>();
		sources.addAll(ObsManager.getInstance().getSceneNames());
		sources.addAll(ObsManager.getInstance().getSourceNames());
		sources.add(Messages.getMessage("OnSourceOutputToIconEvent.current_scene"));
		sources.add(Messages.getMessage("OnSourceOutputToIconEvent.current_preview_scene"));
		sources.add(Messages.getMessage("OnSourceOutputToIconEvent.previous_scene"));
		
		ArrayList<String> formats = new ArrayList<>();
		formats.add("PNG");
		formats.add("BMP");
		
		ArrayList<String> fileTypes = new ArrayList<>();
		fileTypes.add("*.png"); fileTypes.add("*.bmp");
		
		ArrayList<String> qualityLevels = new ArrayList<>();
		// Produces the ten strings 10, 20 and so on up to 100: i runs from 1 to 10 and each i*10
		// is turned into text.
		for(int i = 1; i < 11; i++) {
			qualityLevels.add(i*10+"");
		}
				
		owner = new FormRow(this);
		owner.addLabelWithFlag(1, Messages.getMessage("ObsTakeSourceScreenshotToFileAction.prefix_source"), true);
		owner.addListEditor(2, (String)getValue2("kS"), sources, (val) -> putValue("kS", (String)val));
		owner.addLabelWithFlag(2, Messages.getMessage("ObsTakeSourceScreenshotToFileAction.prefix_format"), true);
		owner.addComboBox(2, String.class, (String)getValue2("kT"), formats, (val) -> putValue("kT", (String)val));
		owner.addLabelWithFlag(2, Messages.getMessage("ObsTakeSourceScreenshotToFileAction.prefix_quality"), true);
		owner.addComboBox(2, String.class, (Integer)getValue2("kQ")+"", qualityLevels, (val) -> {
			// Text that is not a number falls back to 100, so this callback always stores an
			// Integer; e.g. 70 stores 70 and an empty string stores 100.
			int quality = 100;
			try {
				quality = Integer.parseInt((String)val);
			} catch(NumberFormatException exc) {}
			putValue("kQ", quality);
		});
		owner.addLabelWithFlag(2, Messages.getMessage("ObsTakeSourceScreenshotToFileAction.prefix_file"), true);
		// The two file patterns go to the path selector, and the path it returns replaces kF.
		owner.addSelector(3, (String)getValue2("kF"), fileTypes, (val) -> putValue("kF", (String)val), 0);
	
		return owner;
	}	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom, r, extra);
	}

}
