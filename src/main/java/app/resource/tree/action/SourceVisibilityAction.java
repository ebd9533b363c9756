/*
 * Stores a scene and one of its items by name and id, plus a visibility mode, and on execute asks
 * the Streamlabs controller singleton to show, hide or flip that item. The fields round-trip
 * through JSON under fixed keys. buildRow makes the editor row; the mode, scene and source combos
 * are package-private so their handlers can read them, and the handlers write choices back through
 * the setters. Picking a scene calls refreshSourceItems, which rebuilds the source list from that
 * scene's items.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.resource.tree.StreamlabsController;
import app.resource.tree.ResourceNode;
import app.resource.tree.SceneItem;
import app.util.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that shows, hides or toggles one scene item through StreamlabsController, and builds its own editor
 * row of three combo boxes.
 */
public class SourceVisibilityAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN;
	
	
		static {
					IS_ALLOWED_IN = new HashSet<Integer>();
					IS_ALLOWED_IN.add(0);
					IS_ALLOWED_IN.add(1);
					IS_ALLOWED_IN.add(5);
					IS_ALLOWED_IN.add(4);
				}
	
	/**
	 * Scene and source are kept by both name and id; the names start empty, which keeps isShown
	 * false until both are set.
	 */
	private String sceneName ="";
	private String sceneId ="id";
	private String sourceName = "";
	private String sourceItemId = "id";
	
	/**
	 * Created only by buildRow; refreshSourceItems reads it, so a row must have been built first.
	 */
	ComboBox<String> sourceCombo;
	
	ComboBox<ResourceNode> sceneCombo = new ComboBox<ResourceNode>();
	ComboBox<String> actionCombo;
			
	private ArrayList<SceneItem> sourceItems = new ArrayList<SceneItem>();
	// 1 = show, 2 = hide, 3 = toggle
	private int visibilityMode = 3;
	
	public SourceVisibilityAction() {
		
		setProperty("link_ref", "sldesktop-set-source-visibility");
	
	}
	

	
	

	@Override
	public void execute(StringMap menu) {
		
		// Starts visible, so show (1) and any unknown mode send true and only hide (2) sends
		// false, unless toggle overrides it below.
		boolean vis = true;
		if (visibilityMode == 2) {
			vis = false;
		} 
		
		// The controller looks the item up by id and name; when nothing is found, the method does
		// nothing.
		SceneItem item = StreamlabsController.getInstance().getSceneItem(sourceItemId, sourceName);
		if (item != null) {
			// toggle mode inverts the item's current visibility
			if (visibilityMode == 3) {
				vis = !item.isVisible();
				
			} 
			// Prefers the item's resource id and falls back to its plain id when that is null.
			if (item.getResourceId() != null) {
				StreamlabsController.getInstance().setSourceVisibility(item.getResourceId(), vis);
			} else {
				StreamlabsController.getInstance().setSourceVisibility(item.getId(), vis);
			}
		}
		
		
		
		
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "SLOBS_SOURCE_SELECTION_ACTION");
		json.put("kIEn", isEnabled());
		json.put("KEY_SCENE_VALUE", sceneName);
		json.put("KEY_SCENE_ID", sceneId);
		json.put("KEY_SOURCE_VALUE", sourceName);
		json.put("KEY_ITEM_ID_VALUE", sourceItemId);
		json.put("AT", visibilityMode);
		
		return json;
	}

	@Override
	public void loadJson(String jsonValues) {
		
		JSONObject json = new JSONObject(jsonValues);
		// Only keys that are present are read, so JSON lacking a key keeps the current value for
		// that field.
		if (json.has("KEY_SCENE_VALUE")) {
			sceneName = json.getString("KEY_SCENE_VALUE"); 
		}
		
		if (json.has("KEY_SOURCE_VALUE")) {
			sourceName = json.getString("KEY_SOURCE_VALUE"); 
		}
		if (json.has("KEY_ITEM_ID_VALUE")) {
			sourceItemId = json.getString("KEY_ITEM_ID_VALUE"); 
		}
		if (json.has("KEY_SCENE_ID")) {
			sceneId = json.getString("KEY_SCENE_ID"); 
		}
		
		
		if (json.has("AT")) {
			visibilityMode = json.getInt("AT"); 
		}
		
		if (json.has("kIEn")) {
			setEnabled(json.optBoolean("kIEn", true));
		}
		
	}

	@Override
	public String getLegacyName() {
		// Example: scene Main and source Camera give "[Streamlabs Desktop Source Toggle] Scene:
		// Main - Source: Camera".
		return "["+getTitle()+"] "+ getName2();
	}
	
	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
	
	
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	
	@Override
	public String getTitle() {
		return "Streamlabs Desktop Source Toggle";
	}

	@Override
	public String getName2() {
		
		
		
		return "Scene: "+ sceneName + " - Source: "+ sourceName;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(19);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(19);
	}


	public void setSourceItemId(String sourceItemId) {
		this.sourceItemId = sourceItemId;
	}
	
	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}
	
	/**
	 * Stored unchecked: execute treats 2 as hide, 3 as toggle and anything else as show, and
	 * buildRow shows an empty mode combo for values outside 1 to 3.
	 */
	public void setVisibilityMode(int visMode){
		this.visibilityMode = visMode;
	}
	
	
	@Override
	public boolean isEdit() {
		return false;
	}
	
	/**
	 * Builds the title, mode, scene and source controls left to right; only marginTop and
	 * marginBottom are used, as vertical margins.
	 */
	public HBox buildRow(int w, int marginTop,int marginBottom, int r,int extra) {
		
		// The theme colors become CSS strings for the inline -fx styles; the outer panes' radii
		// round the title's left end and the source pane's right end so the row reads as one bar.
		String mainColor = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		HBox hbox = new HBox(0);
		
		
		
		Label lblTitle = new Label("Streamlabs Desktop");
        lblTitle.setStyle("-fx-background-color: "+mainColor+";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        hbox.getChildren().add(lblTitle);
        
		
        StackPane pnCombo = new StackPane();		
        pnCombo.setStyle("-fx-background-color: "+mainColor+";"+
                        "\t-fx-pref-height: 36px;"+
                        "-fx-padding: 0 10 0 10;"+
                        "-fx-background-radius: 0 0 0 0;"+ 
                         "-fx-text-fill: #ffffff;");
        // Each build creates new combos and replaces the fields, so the handlers and
        // refreshSourceItems act on the latest row.
        actionCombo = new ComboBox<String>();
        actionCombo.setStyle("-fx-background-color: "+altColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        actionCombo.setCellFactory(lv -> new ActionModeCell(this,altColor));
		
       
        actionCombo.setOnAction(new ActionModeHandler(this));
        // These three labels must match what modeLabel returns and parseMode accepts, or the shown
        // mode and the parsed mode fall out of step.
        actionCombo.getItems().add(Messages.getMessage("General.show"));
        actionCombo.getItems().add(Messages.getMessage("General.hide"));
        actionCombo.getItems().add(Messages.getMessage("General_toggle"));
        
        // A mode outside 1 to 3 gives a null label, which leaves the combo empty.
        actionCombo.setValue(modeLabel(visibilityMode));
		pnCombo.getChildren().add(actionCombo);
        hbox.getChildren().add(pnCombo);
        
        Label lblScene = new Label(Messages.getMessage("ObsSourceVisibilityAction.scene_prefix"));
        lblScene.setStyle("-fx-background-color: "+mainColor+";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        hbox.getChildren().add(lblScene);
        
        StackPane pnSceneCombo = new StackPane();		
        pnSceneCombo.setStyle("-fx-background-color: "+mainColor+";"+
                         "\t-fx-pref-height: 36px;"+
                         "-fx-padding: 0 10 0 10;"+
                         "-fx-background-radius: 0 0 0 0;"+ 
                          "-fx-text-fill: #ffffff;");
         sceneCombo = new ComboBox<ResourceNode>();
         sceneCombo.setStyle("-fx-background-color: "+altColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
         sceneCombo.setCellFactory(lv -> new SceneCell(this,altColor));
         sceneCombo.setOnAction(new SceneSelectHandler(this));
         // The stored scene is looked up by name; if the controller no longer has it, a
         // placeholder node carrying the stored id and name is shown so the saved choice stays
         // visible.
         ResourceNode sceneNode = StreamlabsController.getInstance().getSceneByName(sceneName);
         if (sceneNode != null) {
        	 sceneCombo.setValue(sceneNode);
         } else {
        	 ResourceNode newNode = new ResourceNode();
        	
        	 newNode.setId(sceneId);
        	 newNode.setName(sceneName);
        	 sceneCombo.setValue(newNode);
        	
         }
         pnSceneCombo.getChildren().add(sceneCombo);
         // Live scenes are added after the value is set; the value need not be among the items.
         sceneCombo.getItems().addAll(StreamlabsController.getInstance().getScenes());
         hbox.getChildren().add(pnSceneCombo);
        
         Label lblSource = new Label(Messages.getMessage("ObsSourceToggleAction.label_source"));
         
         lblSource.setStyle("-fx-background-color: "+mainColor+";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
         hbox.getChildren().add(lblSource);
         StackPane pnSourceCombo = new StackPane();		
         pnSourceCombo.setStyle("-fx-background-color: "+mainColor+";"+
                         "\t-fx-pref-height: 36px;"+
                         "-fx-padding: 0 10 0 10;"+
                         "-fx-background-radius: 0 10 10 0;"+ 
                          "-fx-text-fill: #ffffff;");
         sourceCombo = new ComboBox<String>();
         sourceCombo.setStyle("-fx-background-color: "+altColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
         sourceCombo.setCellFactory(lv -> new SourceCell(this,altColor));
         sourceCombo.setOnAction(new SourceSelectHandler(this));
        
         // The stored source name shows before refreshSourceItems fills the list and reselects it
         // from the chosen scene.
         sourceCombo.setValue(sourceName);
         pnSourceCombo.getChildren().add(sourceCombo);
        
         refreshSourceItems();
         hbox.getChildren().add(pnSourceCombo);
		
		
		 HBox.setMargin(pnCombo, new Insets(marginTop, 0, marginBottom,0));
		 HBox.setMargin(lblTitle, new Insets(marginTop, 0, marginBottom,0));
		 HBox.setMargin(lblScene, new Insets(marginTop, 0, marginBottom,0));
		 HBox.setMargin(lblSource, new Insets(marginTop, 0, marginBottom,0));
		 HBox.setMargin(pnSceneCombo, new Insets(marginTop, 0, marginBottom,0));
		 HBox.setMargin(pnSourceCombo, new Insets(marginTop, 0, marginBottom,0));
		 
		 return hbox;
		
	}
	
	

	@Override
	public boolean isShown() {
		// A blank or whitespace-only name for either the scene or the source returns false; only
		// when both are set does the base class decide. sceneName is assumed non-null here.
		if (sceneName.trim().isEmpty()) {
			return false;
		}
		
		if (sourceName == null || sourceName.trim().isEmpty()) {
			return false;
		}
		return super.isShown();
	}

	/**
	 * Inverse of parseMode for modes 1 to 3; any other mode gives null.
	 */
	private String modeLabel(int mode){
		switch(mode) {
		case 1: return Messages.getMessage("General.show");
		case 2 : return Messages.getMessage("General.hide");
		case 3 : return Messages.getMessage("General_toggle");
		}
		return null;
	}



	/**
	 * Compares, ignoring case, against the localized labels in show, hide, toggle order; an
	 * unmatched or null label falls back to 1, show.
	 */
	public int parseMode(String label){
		if (Messages.getMessage("General.show").equalsIgnoreCase(label) ) {
			return  1;
		} 
		
		 if(Messages.getMessage("General.hide").equalsIgnoreCase(label) ) {
			return 2;
		} 
		 if(Messages.getMessage("General_toggle").equalsIgnoreCase(label) ) {
			return 3;
		} 
		return 1;
		
	}

	// Lists the selected scene's non-folder items and reselects the stored source
	 final void refreshSourceItems() {
		// Both lists are emptied first so entries from a previously chosen scene do not remain.
		sourceCombo.getItems().clear();
		sourceItems.clear();
		String prevName = sourceName;
		String prevId =  sourceItemId;
		
		// The stored name is set as the value first, so it still shows when no item in the scene
		// matches.
		sourceCombo.setValue(prevName);
		
		if (sceneCombo.getValue()!= null) {
				for(SceneItem item:sceneCombo.getValue().getNodes()) { 
					// Folders are skipped; each item's scene node type is assumed non-null.
					if (!item.getSceneNodeType().equalsIgnoreCase("folder")){
						if (item.getDisplay()!=null) {
							// Display values horizontal and vertical, in any case, add a suffix to
							// the label: an item Camera with display Vertical is listed as "Camera
							// (Vertical)", while other or null displays list the bare name.
							switch(item.getDisplay().toLowerCase()) {
							   case "horizontal": sourceCombo .getItems().add(item.getName()+" (Horizontal)");  break;
							   case "vertical": sourceCombo .getItems().add(item.getName()+" (Vertical)"); break;
							   default: sourceCombo .getItems().add(item.getName());
						   }
							
						} else {
							sourceCombo .getItems().add(item.getName());
						}
						// An item matches when both its name and its id equal the stored ones,
						// ignoring case; the value then becomes that item's label, suffix
						// included, replacing the plain name set above.
						if (prevName.equalsIgnoreCase(item.getName())  && prevId.equalsIgnoreCase(item.getId())) {
							sourceCombo.setValue(sourceName);
							if (item.getDisplay()!=null) {
								switch(item.getDisplay().toLowerCase()) {
								   case "horizontal": sourceCombo .setValue(item.getName()+" (Horizontal)");  break;
								   case "vertical": sourceCombo .setValue(item.getName()+" (Vertical)"); break;
								   default: sourceCombo .setValue(item.getName());
							   }
								
							} else {
								sourceCombo .setValue(item.getName());
							}
						}
					}
				}	
				
				
		}		
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		
		return buildRow(w, marginTop, marginBottom,r,extra);
		
	}
}
