package app.actions2;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.InstalledGame;
import app.core.model4.StringMap;
import app.firewall.InstalledAppScanner;
import app.frames.Messages;
import app.util.StateManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class WindowsAppsAction extends Action2{
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	/**
	 * The ids map to the labels 0 Windows, 1 Steam, 3 Epic, 4 GOG and 2 other. The same ids drive
	 * refreshItems and execute, while the list order sets the order shown in the first combo box.
	 */
	private static ArrayList<ChoiceItem> appSources = new ArrayList<>();
	static {
		appSources.add(new ChoiceItem(0, Messages.getMessage("RunWindowsAppsAction.WindowsApps")));
		appSources.add(new ChoiceItem(1, Messages.getMessage("RunWindowsAppsAction.SteamApps")));
		appSources.add(new ChoiceItem(3, Messages.getMessage("RunWindowsAppsAction.EpicApps")));
		appSources.add(new ChoiceItem(4, Messages.getMessage("RunWindowsAppsAction.GogApps")));
		appSources.add(new ChoiceItem(2, Messages.getMessage("RunWindowsAppsAction.OtherApps")));
	}

	/**
	 * Set only by buildPane, and refreshItems dereferences it, so refreshItems must not run before
	 * buildPane.
	 */
	private ComboBox<InstalledGame> appComboBox=null;
	
	public WindowsAppsAction() {
		setProperty("kActionType", "RUN_WINDOWS_APPS_ACTION");
		setProperty("kName", Messages.getMessage("RunWindowsAppsAction.menuitem_label"));
		setProperty("kMN", Messages.getMessage("RunWindowsAppsAction.menuitem_label"));
		setProperty("kCI", 1);
		setProperty("kColorIndex", 5);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "run_windows_apps");
		setProperty("orderNr", 1);
		setValue("kO", 0);
		setValue("kA", "");
	}

	@Override
	public void execute(StringMap request) {
		int kO = (Integer)getValue2("kO");
		String kA = (String)getValue2("kA");
		// An empty kA (the constructor default) is read as an empty JSON object, so no app is
		// selected and the launch is refused below with a log line.
		JSONObject data = (kA == null || kA.isBlank()) ? new JSONObject() : new JSONObject(kA);

		String appId;
		// Each branch of the GOG route returns, so a failed start never falls through to the
		// generic launch below.
		if (kO == 4) {
			appId = data.optString("GogAppId");
			if (appId == null || appId.isBlank()) {
				Logger.getInstance().logError("Actions", "Cannot launch GOG App, no app is selected to be launched.");
				return;
			}
			try {
				new ProcessBuilder("C:\\Program Files (x86)\\GOG Galaxy\\GalaxyClient.exe", "/command=runGame", "/gameId="+appId).start();
				return;
			} catch(Exception ioe) {
				Logger.getInstance().logError("Actions", "Cannot launch GOG App with id " + appId);
			}
			return;
		}
		if (kO == 3) {
			appId = "com.epicgames.launcher://apps/";
			appId += data.optString("NamespaceId");
			appId += "%3A";
			appId += data.optString("ItemId");
			appId += "%3A";
			appId += data.optString("ArtifactId");
			appId += "?action=launch&silent=true";
			Desktop desktop = java.awt.Desktop.getDesktop();
			try {
				desktop.browse(new URI(StateManager.resolvePlaceholders(appId, request)));
			} catch (IOException | URISyntaxException ioe) {
				Logger.getInstance().logError("Actions", "Cannot launch App with id " + appId);
			}
			return;
		}
		if (kO == 1) {
			String steamId = data.optString("AppID");
			if (steamId.isBlank()) {
				Logger.getInstance().logError("Actions", "Cannot launch Steam Game (2) with data: " + data.toString());
				return;
			}
			if (steamId.contains("acf=")) {
				String gamePath = "steam://rungameid/" + steamId.replace("acf=", "");
				try {
					new ProcessBuilder("explorer.exe", gamePath).start();
				} catch (Exception ioe) {
					Logger.getInstance().logError("Actions", "Cannot launch Steam Game (1) with id " + gamePath);
				}
				return;
			}
		}
		// Sources 0 and 2, untagged Steam ids and any unlisted kO end up here. An AppID of X opens
		// shell:appsFolder\X.
		appId = data.optString("AppID");
		if (appId == null || appId.isBlank()) {
			Logger.getInstance().logError("Actions", "Cannot launch App, no app is selected to be launched.");
			return;
		}
		try {
			new ProcessBuilder("explorer.exe", "shell:appsFolder\\"+appId).start();
		} catch(Exception ioe) {
			Logger.getInstance().logError("Actions", "Cannot launch App with id " + appId);
		}
	}

	@Override
	public String getDefaultName() {
		// With kO 1 and Name Foo the result is "Launching App - <Steam label> - Foo". Epic shows
		// InstallLocation instead of a name, and an unknown kO omits the source label.
		String label = "Launching App - " ;		
		int kO = (Integer)getValue2("kO");
		String kA = (String)getValue2("kA");
		// As in execute, an empty kA is read as an empty JSON object.
		JSONObject data = (kA == null || kA.isBlank()) ? new JSONObject() : new JSONObject(kA);
		
		ChoiceItem ci = ChoiceItem.findById(kO,appSources);
		if(ci!=null)label += ci.getLabel() + " - ";
		if(kO==4) {
			label += data.optString("GogAppName");//Gog
		}else if(kO==3) {
			label+=data.optString("InstallLocation");//Epic
		}else {
			label+=data.optString("Name");//other
		}
		return label;
	}

	public HBox buildPane(int w, int marginTop, int marginBottom, int r,int extra) {
		FormRow row0 = new FormRow(this);	
		
		row0.addLabel(1, Messages.getMessage("RunWindowsAppsAction.prefix_options"));
		// Choosing a source stores its id, reloads the app list for it and resets the app
		// selection to InstalledGame.EMPTY.
		row0.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((Integer)getValue2("kO"), appSources), appSources,o->{
			putValue("kO", ((ChoiceItem)o).getId());
			refreshItems();
			appComboBox.setValue(InstalledGame.EMPTY);
		});

		// The list starts empty and is filled by refreshItems just below. A null selection is
		// ignored, so kA keeps its previous JSON.
		appComboBox = row0.addComboBox(3, InstalledGame.class, InstalledGame.parse((String)getValue2("kA")), new ArrayList<InstalledGame>(),o->{
			if(o!=null)putValue("kA", ((InstalledGame)o).toJson());
		});
		refreshItems();
		return row0;
	}

	private void refreshItems() {
		// The list is cleared before refilling, so entries from the previous source never remain.
		// A kO outside 0 to 4 leaves it empty.
		appComboBox.getItems().clear();
		
		switch((Integer)getValue2("kO")) {
		case 0:
			appComboBox.getItems().addAll(InstalledAppScanner.getWindowsApps());
		break;
		case 1:
			appComboBox.getItems().addAll(InstalledAppScanner.getSteamGames());
		break;
		case 2:
			appComboBox.getItems().addAll(InstalledAppScanner.getOtherApps());			
		break;
		case 3:
			appComboBox.getItems().addAll(InstalledAppScanner.getEpicGames());
		break;
		case 4:
			appComboBox.getItems().addAll(InstalledAppScanner.getGogGames());
		break;
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The arguments are passed through unchanged, but buildPane does not use them.
		return buildPane(w, marginTop, marginBottom, r, extra);
	}
}
