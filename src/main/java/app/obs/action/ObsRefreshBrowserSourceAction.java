/*
 * Refreshes a browser source in OBS. The chosen source name is stored in the value map under "kS",
 * starting empty. createLabelPane offers only sources of kind "browser", and its list editor
 * writes the selection back into "kS". execute reads that name and asks the matching source to
 * reload through ObsManager.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsRefreshBrowserSourceAction extends Action2 {
	public final static HashSet<Integer>IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public ObsRefreshBrowserSourceAction() {
		super();
		setProperty("kActionType", "OBS_REFRESH_BROWSER_SOURCE");
		setProperty("kName", Messages.getMessage("ObsAction.title_refresh_browser_source"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_refresh_browser_source"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("orderNr", 26);
		setProperty("link_ref", "obs-refresh-browser-source");
		
		setValue("kS", "");
	}
	
	@Override
	public void execute(StringMap entryData) {
		// The name is looked up again on every run, so the latest selection from the form is used.
		ObsManager.getInstance().findSourceOrScene((String) getValue2("kS")).refreshBrowser();
	}
	
	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// A new row is built on every call, so the list of browser sources is read again each time
		// the pane is created.
		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("ObsBrowserSourceRefreshAction.source_prefix"));
		owner.addListEditor(2, (String) getValue2("kS"), ObsManager.getInstance().getSourceNamesByKind("browser"), newValue -> {putValue("kS", newValue);});
		
		return owner;
	}


	
}
