/*
 * Defines an action that points an OBS image source at an image file, with both chosen in a form
 * row. The source name is kept under the value key kS and the image path under kT. The form row
 * writes both, and setImagePath can overwrite kT. execute fills placeholders in the path before
 * handing it to the source found by name.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.StateManager;

import java.io.File;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetSourceImageAction extends Action2 {

    /**
     * Static set of four integer codes, filled once when the class loads and shared by every
     * instance.
     */
    public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }
	
    /**
     * Both kS and kT start as empty strings until they are chosen in the form row or kT is set
     * through setImagePath.
     */
    public ObsSetSourceImageAction() {
        //Default values.
        setProperty("kActionType", "OBS_SET_SOURCE_IMAGE");
        setProperty("kName", Messages.getMessage("ObsAction.title_set_source_image"));
        setProperty("kMN", Messages.getMessage("ObsAction.title_set_source_image"));
        setProperty("kCI", 6);
        setProperty("kColorIndex", 9);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("orderNr", 22);
        setProperty("link_ref", "obs-set-source-image");
        setValue("kS", "");
        setValue("kT", "");
    }

    @Override
    public void execute(final StringMap dynamicValues) {
        
        // Placeholders in the stored path are filled from dynamicValues on each run, so one action
        // can target a different file per call.
        String path = StateManager.resolvePlaceholders((String) getValue2("kT"), dynamicValues);
        
        ObsManager.getInstance().findSourceOrScene((String)getValue2("kS")).setImage(path);
        
    }

    public File getImageFile() {
        // The path is resolved without any value map, and the File is returned only if it exists;
        // otherwise the result is null.
        String filename = StateManager.resolvePlaceholders((String) getValue2("kT"), (StringMap) null);
        File file = new File(filename);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    	owner=new FormRow(this);
        owner.addLabel(1,Messages.getMessage("ObsSetSourceImageAction.source_prefix"));
        // Only sources of kind image are offered. Picking one stores its name in kS and asks the
        // manager for that input's settings.
        owner.addListEditor(2, (String)getValue2("kS"), ObsManager.getInstance().getSourceNamesByKind("image"),
        	(o)->{
        		putValue("kS", (String)o);
                ObsManager.getInstance().requestInputSettings((String) o);
        	});
        
        owner.addLabel(2, Messages.getMessage("ObsSetSourceImageAction.image_prefix"));
        // The selector writes the chosen path into kT unchanged, because placeholders are resolved
        // later in execute.
        owner.addSelector(3, (String) getValue2("kT"), null,
        		(o)->{
        	            putValue("kT", (String) o);
        		}
        		, 1);
        
        return owner;
    }
    
	public void setImagePath(String path) {
		putValue("kT", path);
	}
	
	


}
