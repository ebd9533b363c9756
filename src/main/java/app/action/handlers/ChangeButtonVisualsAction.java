/*
 * Holds a list of button-appearance changes, one row per option type, and turns them into three
 * things: update payloads for a button, a saved JSON form, and an editor panel. Every path reads
 * the same `changes` list through `hasChange`, `getValue` and `getAltValue`, and each of those
 * uses the first row whose type matches. `loadJson` and `loadFromState` rebuild the list from
 * saved data or from a theme. The editor adds and removes rows and redraws them. `sendUpdates`
 * packs each present option into one `StateUpdateThread` and starts it once. The editor methods
 * need `buildNode` to have created `container` and `listBox` before `rebuildPanel` can run.
 */
package app.action.handlers;

import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.plugin.PluginAction;
import app.core.actions.editor.events.RedrawEvent;
import app.core.actions2.StateUpdateThread;
import app.core.connection.ClientConnection;
import app.core.fonts.FontRegistry;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.image.adjustment.ImageAdjustment;
import app.settings.ButtonTheme;
import app.settings.Theme;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.ImageCache;
import app.util.ImageUtils;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.StateManager;
import app.util.TextUtils;
import app.util.ThreadUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeButtonVisualsAction extends Action2 
{

  // action lists this action may be used in
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
  
  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(2);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(4);
  }
  
  
  private ArrayList<ImageAdjustment> adjustments = new ArrayList<ImageAdjustment>();
  
  
  /**
   * Grid position of the target button; every payload built by sendUpdates carries its x and y.
   */
  private Coordinate position = Coordinate.UNSET;
  private String pageTitle = "";
  private String targetId = "";
  
	private HBox container;
	private VBox listBox;
	/**
	 * Both theme colours are fixed when the object is created, from getColor and getAltColor, and
	 * are reused for every row and for the add button's style.
	 */
	private String colorLight = Colors.fromFxColor(getColor());
	private String colorDark = Colors.fromFxColor(getAltColor());
  
  
  /**
   * Rows in display and serialization-load order; the editor menu offers only types without a row,
   * so each type normally appears once and lookups take the first match.
   */
  private ArrayList<TouchObjectRow> changes = new ArrayList<TouchObjectRow>();
  
  /**
   * Set only from "pmcType" in loadJson; loadFromState uses it to choose a theme section, and the
   * default 0 makes loadFromState do nothing.
   */
  private int sourceType = 0;
  
  
  /* Option types:
   * 1 text, 2 icon, 3 icon full size, 4 text size, 5 text color,
   * 6 vertical alignment, 7 horizontal alignment, 8 transparent background,
   * 9 rounded corners, 10 background direction, 11 background color,
   * 12 vertical text offset, 13 horizontal text offset, 15 font */
  private static ArrayList<ChoiceItem> optionLabels = new ArrayList<ChoiceItem>();
  
  static {
    
    // The list is static and shared by all instances; clearing first keeps its entries single if
    // the block runs again.
    optionLabels.clear();
    

    // The order of these entries is the order of items in the add-option menu, and every row type
    // must have an entry here because getName2 and rebuildPanel look its label up by id.
    optionLabels.add(new ChoiceItem(1, Messages.getMessage("Global.text")));
    optionLabels.add(new ChoiceItem(4, Messages.getMessage("SettingsFrame.Label_text_size")));
    optionLabels.add(new ChoiceItem(5, Messages.getMessage("Slider.label_text_color")));
    optionLabels.add(new ChoiceItem(6, Messages.getMessage("Text.vertical_alignment")));
    optionLabels.add(new ChoiceItem(7, Messages.getMessage("Text.horizontal_alignment")));
    optionLabels.add(new ChoiceItem(12, Messages.getMessage("Global.text_vertical_offset")));
    optionLabels.add(new ChoiceItem(13, Messages.getMessage("Global.text_horizontal_offset")));
    optionLabels.add(new ChoiceItem(15, Messages.getMessage("Global.font")));

    optionLabels.add(new ChoiceItem(2, Messages.getMessage("PluginVisualsChangeAction.change_type_button_icon")));
    optionLabels.add(new ChoiceItem(3, Messages.getMessage("ChangeButtonVisualsAction.set_icon_full_size")));

    optionLabels.add(new ChoiceItem(8, Messages.getMessage("Visuals.option.label_transparent_background")));
    optionLabels.add(new ChoiceItem(9, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner")));
    
    optionLabels.add(new ChoiceItem(10, Messages.getMessage("General.Orientation")));
    optionLabels.add(new ChoiceItem(11, Messages.getMessage("PluginVisualsChangeAction.change_type_button_background_solid_color")));

  }
  

  
  
  
  
  public ChangeButtonVisualsAction()
  {
    setProperty("link_ref", "visuals-button-change");
  }
  
  
  
  @Override
  public void dispose()
  {
    // Once container is null, a second call does nothing, so buildNode can always call dispose
    // before building.
    if (container != null) {
      clearImages(container);
      container.getChildren().clear();
      container = null;
    }
  }
  
  
  
  /**
   * Walks the node tree and detaches images from every ImageView so the old tree no longer holds
   * them; it only descends into Pane children, so an ImageView used as a control's graphic, such
   * as the delete button's icon, is not visited.
   */
  private void clearImages(Pane box) {
    
    for (Iterator i=box.getChildren().iterator(); i.hasNext();) {
      Node n = (Node) i.next();
      if (n instanceof ImageView) {
        ((ImageView)n).setImage(null);
      } else if (n instanceof Pane){
        clearImages((Pane)n);
      }
    }
  }
  
  
  
  @Override
  public boolean isEdit()
  {
    return false;
  }
  
  
  
  @Override
  public void execute(StringMap variables) {
    // Runs without init or deselect and with no connection, so placeholders in the title are
    // resolved only against the given variables.
    sendUpdates(false, false,variables,null);
  }
  
  public void executeWithContext(StringMap variables, ClientConnection cc) {
    sendUpdates(false, false,variables,cc);
  }
  
  
  
  
  /**
   * sendUpdates sends an update for every property that is set in the changes list.<br />
   * 
   * @param isInit - if set to true, the current button visuals are stored temporarily first.
   * 
   * @param deselect - if set to true, only a restore of the button visuals is sent.
   * 
   * @param variables - used when resolving the title text
   */
	public void sendUpdates(boolean isInit, boolean deselect, StringMap variables, ClientConnection cc)
	{
  	// All payloads are queued on this single thread and sent together when start is called at the
  	// end; the payload order is the order of the checks below, not the row order in changes.
  	StateUpdateThread t = new StateUpdateThread(null);
  	t.setTargetId(targetId);
  	JSONObject jo;
  	
  	// A deselect sends only the restore request and skips every change, even the ones that are
  	// set.
  	if (deselect) {
  	  jo = new JSONObject();
      jo.put("type", "restoreButtonVisuals");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
      t.start();
  	  
  	  return;
  	}
  	
  	
  	
  	// When present, the temporary store is queued before any update, so the button's current
  	// visuals are captured before they are changed.
  	if (isInit) {
      jo = new JSONObject();
      jo.put("type", "tempStoreButtonVisuals");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
  	}
  	
  	if (hasChange(1)) {
    	jo = new JSONObject();
      jo.put("type", "updateButtonTitle");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      // Placeholders in the title are resolved against the given variables each time the action
      // runs; the stored title keeps them unresolved.
      jo.put("btnTitle", StateManager.resolvePlaceholders((String) getValue(1), variables));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
  	}
    
    if (hasChange(11)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonBackground");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      // Colour, alignment, size and direction values must be Integer objects in their rows; they
      // are unboxed here, and the background end colour comes from the row's secondary value.
      jo.put("btnBgStart", (int)(Integer) getValue(11));
      jo.put("btnBgEnd", (int)(Integer) getAltValue(11));
      jo.put("btnTransparency", false);
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    if (hasChange(2)) {
      
      jo = new JSONObject();
      jo.put("type", "updateButtonIcon");

      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnIcon", (String)getValue(2));
      
      // Only a bare file name is sent as the alternate icon, for example a stored value of
      // "icons/a.png" becomes "a.png".
      String val = getIconName();
      
      if (val.contains("\\") || val.contains("/")) {
        try {
          val = new File(val).getName();
        } catch (Exception e) {
          
        }
      }
      
      jo.put("btnIconAlt", val);
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    

    if (hasChange(7)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonTextAlignement");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnTextAlignment", (int)(Integer) getValue(7));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    
    if (hasChange(6)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonTextPosition");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnTextPosition", (int)(Integer) getValue(6));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }


    if (hasChange(8)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonTransparency");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnTransparency", (boolean)(Boolean)getValue(8));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }



    if (hasChange(3)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonBgStretched");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnBgStretched", (boolean)(Boolean)getValue(3));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    if (hasChange(9)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonCorners");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnHasRoundedCorners", (boolean)(Boolean)getValue(9));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    if (hasChange(5)) {
      jo = new JSONObject();
      jo.put("type", "updateTextColor");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnTextColor", (int)(Integer) getValue(5));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    
    if (hasChange(4)) {
    	jo = new JSONObject();
    	jo.put("type", "updateTextSize");
    	jo.put("btnX", position.x);
    	jo.put("btnY", position.y);
    	jo.put("btnTextSize", (int)(Integer) getValue(4));
    	jo.put("pageTitle", pageTitle);
    	t.addPayload(jo);
    }
    
    
    
    if (hasChange(10)) {
      jo = new JSONObject();
      jo.put("type", "updateBgDirection");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnBgDirection", (int)(Integer) getValue(10));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    

    if (hasChange(15)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonFont");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnFont", (String) getValue(15));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    

    if (hasChange(12)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonTextOffset");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      // Offsets are stored as Double and truncated to int for the payload, so 4.9 is sent as 4.
      jo.put("btnTextOffset", (int)(double)(Double) getValue(12));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    if (hasChange(13)) {
      jo = new JSONObject();
      jo.put("type", "updateButtonHorizontalTextOffset");
      jo.put("btnX", position.x);
      jo.put("btnY", position.y);
      jo.put("btnTextHorizontalOffset", (int)(double)(Double) getValue(13));
      jo.put("pageTitle", pageTitle);
      t.addPayload(jo);
    }
    
    
    
    
    t.start();
	}
  
  
  
  /**
   * Prefers a non-blank secondary icon value; otherwise it derives a name from getIconFile, which
   * is the edited-icon file, and returns only its last path segment whether the file exists or
   * not.
   */
  private String getIconName() {
    String val = (String)getAltValue(2);
    
    if (val != null && !val.isBlank()) {
      return val;
    }
    
    File f = getIconFile();
    if (f.exists()) {
      return f.getAbsoluteFile().getName();
    }
    
    return f.getName();
  }
  
  
  
  
  @Override
  public String toJsonString()
  {
    return toJson().toString();
  }
  
  
  /**
   * Writes a boolean flag for every option and the value key only when a row exists; loadJson
   * reads the same keys, so renaming one breaks saved data.
   */
  public JSONObject buildJson(boolean isBackup)
  {
    JSONObject json = new JSONObject();
    json.put("KEY_TYPE", "CHANGE_BUTTON_VISUALS_ACTION");
    
    
    json.put("kIEn", isEnabled());

    
    
    if (hasChange(1)) {
      json.put("KEY_IS_CHANGE_TITLE", true);
      json.put("KEY_TITLE", (String) getValue(1));
    } else {
      json.put("KEY_IS_CHANGE_TITLE", false);
    }
    
   

    if (hasChange(4)) {
      json.put("kC", true);
      json.put("kTS", (int)(Integer)getValue(4));
    } else {
      json.put("kC", false);
    }
    
    
    
    
    if (hasChange(5)) {
      json.put("KEY_IS_CHANGE_TEXT_COLOR", true);
      json.put("KEY_TEXT_COLOR", (int)(Integer)getValue(5));
    } else {
      json.put("KEY_IS_CHANGE_TEXT_COLOR", false);
    }
    
    
    if (hasChange(7)) {
      json.put("KEY_IS_CHANGE_ALIGN_HOR", true);
      json.put("KEY_ALIGN_HOR", (int)(Integer)getValue(7));
    } else {
      json.put("KEY_IS_CHANGE_ALIGN_HOR", false);
    }

    
    if (hasChange(6)) {
      json.put("KEY_IS_CHANGE_ALIGN_VERT", true);
      json.put("KEY_ALIGN_VERT", (int)(Integer)getValue(6));
    } else {
      json.put("KEY_IS_CHANGE_ALIGN_VERT", false);
    }
    
    
    if (hasChange(15)) {
      json.put("kiTF", true);
      json.put("kTF", (String)getValue(15));
    } else {
      json.put("kiTF", false);
    }
    
    
    if (hasChange(11)) {
      json.put("KEY_IS_CHANGE_BG_COLOR", true);
      json.put("KEY_START_COLOR", (int)(Integer)getValue(11));
      json.put("KEY_END_COLOR", (int)(Integer)getAltValue(11));
    } else {
      json.put("KEY_IS_CHANGE_BG_COLOR", false);
    }

    
    
    
    if (hasChange(10)) {
      json.put("kiBD", true);
      json.put("kBD", (int)(Integer)getValue(10));
    } else {
      json.put("kiBD", false);
    }
    
    
    if (hasChange(2)) {
      json.put("KEY_IS_CHANGE_ICON", true);
      json.put("KEY_FILENAME", (String)getValue(2));
      json.put("KEY_ALT_FILENAME", (String)getAltValue(2));
      
      JSONArray adjustArr = new JSONArray();
      
      // Each adjustment is rebuilt from its own JSON before being written, so the array holds
      // freshly serialized objects.
      for (ImageAdjustment ia : getIconAdjustments()) {
        adjustArr.put(ImageAdjustment.fromJson(ia.toJson()).toJson());
      }
      
      json.put("kIAs", adjustArr);
      
      
      // A backup embeds the icon file's bytes as base64 so it can be recreated on another machine;
      // loadJson writes them back to a new file.
      if (isBackup) {
        String iconPath = ImageUtils.findIconFile((String)getValue(2));
        json.put("KEY_FILENAME_b64", FileUtil.encodeBase64(new File(iconPath)));
      }
      
      
    } else {
      json.put("KEY_IS_CHANGE_ICON", false);
    }
    
    

    if (hasChange(8)) {
      json.put("KEY_IS_CHANGE_IS_TRANSPARENT", true);
      json.put("KEY_IS_TRANSPARENT", (boolean)(Boolean)getValue(8));
    } else {
      json.put("KEY_IS_CHANGE_IS_TRANSPARENT", false);
    }
    
    
    if (hasChange(9)) {
      json.put("KEY_IS_CHANGE_IS_ROUNDED", true);
      json.put("KEY_IS_ROUNDED", (boolean)(Boolean)getValue(9));
    } else {
      json.put("KEY_IS_CHANGE_IS_ROUNDED", false);
    }
    

    if (hasChange(3)) {
      json.put("KEY_IS_CHANGE_IS_FULL_ICON", true);
      json.put("KEY_IS_FULL_ICON", (boolean)(Boolean)getValue(3));
    } else {
      json.put("KEY_IS_CHANGE_IS_FULL_ICON", false);
    }
    
    
    if (hasChange(12)) {
      json.put("kiTOV", true);
      json.put("kTOV", (double)(Double)getValue(12));
    } else {
      json.put("kiTOV", false);
    }
    
    
    if (hasChange(13)) {
      json.put("kiTOH", true);
      json.put("kTOH", (double)(Double)getValue(13));
    } else {
      json.put("kiTOH", false);
    }
    
    
    return json;
  }
  
  
  @Override
  public JSONObject toJson()
  {
    return buildJson(false);
  }
  
  
  
  /**
   * Returns the adjustment items of the first icon row (type 2), or a new empty list when no icon
   * row exists.
   */
  private ArrayList<ImageAdjustment> getIconAdjustments() {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == 2) {
        return tor.getItems();
      }
    }
    
    return new ArrayList<>();
  }
  
  
  /**
   * Gets the value set.
   * @param type - the change type
   */
  private Object getValue(int type) {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == type) {
        
        return tor.getValue();
      }
    }
    
    return null;
  }
  
  
  
  /**
   * Reads the second value of a row; only the icon (alternate name) and background colour (end
   * colour) rows use one here.
   */
  private Object getAltValue(int type) {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == type) {
        
        return tor.getSecondaryValue();
      }
    }
    
    return null;
  }
  
  
  
  /**
   * True if any row of the given type exists, whatever its value.
   */
  public boolean hasChange(int type) {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == type) {
        return true;
      }
    }
    
    return false;
  }
  
  
  @Override
  public void loadJson(String s)
  {
    JSONObject json = new JSONObject(s);
    
    // Loading replaces the whole list, and rows are added in the order below, which is the order
    // the editor later shows them.
    changes.clear();
    
    
    // The enabled state is changed only when the key is present, so older data leaves it as it is.
    if (json.has("kIEn"))
      setEnabled(json.optBoolean("kIEn", true));
    
    
    if (json.optBoolean("KEY_IS_CHANGE_TITLE", false)) {
      addTitle(json.optString("KEY_TITLE", ""));
    }
    
    if (json.optBoolean("kiTF", false)) {
      addFont(json.optString("kTF", "Default"));
    }
    
    if (json.optBoolean("kC", false)) {
      addTextSize(json.optInt("kTS", -1));
    }
    
    if (json.optBoolean("KEY_IS_CHANGE_TEXT_COLOR", false)) {
      addTextColor(json.optInt("KEY_TEXT_COLOR", -1));
    }
    
    if (json.optBoolean("KEY_IS_CHANGE_ALIGN_VERT", false)) {
      addVerticalAlign(json.optInt("KEY_ALIGN_VERT", 2));
    }
    
    if (json.optBoolean("kiTOV", false)) {
      // A missing offset value defaults to 4, unlike a new editor row, which starts at 0.
      addVerticalOffset(json.optDouble("kTOV", 4));
    }
    
    if (json.optBoolean("KEY_IS_CHANGE_ALIGN_HOR", false)) {
      addHorizontalAlign(json.optInt("KEY_ALIGN_HOR", 5));
    }
    
    if (json.optBoolean("kiTOH", false)) {
      addHorizontalOffset(json.optDouble("kTOH", 4));
    }
    
    // Adjustments are parsed before the icon so that addIcon below receives them; the field is
    // replaced only when "kIAs" is present, and an entry that fails to parse is logged and
    // skipped.
    if (json.has("kIAs")) {
      
      ArrayList<ImageAdjustment> values = new ArrayList<>();
      
      JSONArray jArr = json.getJSONArray("kIAs");
      
      for (int i=0; i<jArr.length(); i++) {
        try {
          JSONObject jo = jArr.getJSONObject(i);
          
          if (jo != null) {
            ImageAdjustment ia = ImageAdjustment.fromJson(jo);
            if (ia != null) {
              values.add(ia);
            }
          }
        } catch (Exception e) {
          Logger.getInstance().logError("", "Could not load the image adjustment layer. Unknown error");
        }
      }
      
      adjustments.clear();
      adjustments.addAll(values);
      
    }
    
    
    
    if (json.optBoolean("KEY_IS_CHANGE_ICON", false)) {
      
      if (json.has("KEY_FILENAME_b64")) { 
        String origFile = json.optString("KEY_FILENAME", "");
        // The extension depends only on whether the original name contains ".png", so "logo.gif"
        // is saved with ".jpg"; the newly saved path then becomes the icon value.
        String iconFile = ImageUtils.saveBase64Image(json.getString("KEY_FILENAME_b64"),  (origFile.contains(".png") ? ".png" : ".jpg"));
        addIcon(iconFile, json.optString("KEY_ALT_FILENAME", ""), adjustments);
      } else {
        addIcon(json.optString("KEY_FILENAME", ""), json.optString("KEY_ALT_FILENAME", ""), adjustments);
      }
    }

    
    if (json.optBoolean("KEY_IS_CHANGE_IS_FULL_ICON", false)) {
      addFullIcon(json.optBoolean("KEY_IS_FULL_ICON"));
    }
    
    if (json.optBoolean("KEY_IS_CHANGE_IS_TRANSPARENT", false)) {
      addTransparent(json.optBoolean("KEY_IS_TRANSPARENT", false));
    }
    

    if (json.optBoolean("KEY_IS_CHANGE_IS_ROUNDED", false)) {
      addRounded(json.optBoolean("KEY_IS_ROUNDED", false));
    }
    

    if (json.optBoolean("KEY_IS_CHANGE_BG_COLOR", false)) {
      addBgColor(json.optInt("KEY_START_COLOR", -1), json.optInt("KEY_END_COLOR", -1));
    }
    
    
    if (json.optBoolean("kiBD", false)) {
      addBgDirection(json.optInt("kBD", 1));
    }
    
    
    if (json.has("pmcType")) {
      sourceType = json.getInt("pmcType");
    }
    
  }
  
  
  /**
   * Background direction row with three choices; the selected id 1 to 3 is what sendUpdates and
   * buildJson write.
   */
  private void addBgDirection(int direction) {
    
    
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(1, Messages.getMessage("General.vertical")));
    items.add(new ChoiceItem(2, Messages.getMessage("General.horizontal")));
    items.add(new ChoiceItem(3, Messages.getMessage("General.diagonal")));
    
    TouchObjectRow tor = new TouchObjectRow(10, direction);
    tor.setMode(4); // selection list
    tor.setOptions(items);
    
    changes.add(tor);
  }
  
  
  /**
   * The two colours become the row's value and secondary value, read as start and end colour.
   */
  private void addBgColor(int c1, int c2) {
    
    TouchObjectRow tor = new TouchObjectRow(11, c1, c2);
    tor.setMode(6); // two color picker
    changes.add(tor);
  }
  
  
  private void addRounded(boolean bool) {
    
    TouchObjectRow tor = new TouchObjectRow(9, bool);
    tor.setMode(3); // checkbox
    changes.add(tor);
    
  }
  
  
  private void addTransparent(boolean bool) {
    
    TouchObjectRow tor = new TouchObjectRow(8, bool);
    tor.setMode(3); // checkbox
    changes.add(tor);
  }
  
  
  private void addFullIcon(boolean bool) {
    
    TouchObjectRow tor = new TouchObjectRow(3, bool);
    tor.setMode(3); // checkbox
    changes.add(tor);
    
  }
  
  
  /**
   * The icon row keeps the icon path as its value, the alternate name as its secondary value, and
   * the adjustment list as its items.
   */
  private void addIcon(String icon, String altIcon, ArrayList<ImageAdjustment> adjusts) {
    
    TouchObjectRow tor = new TouchObjectRow(2, icon, altIcon, adjusts);
    tor.setMode(2); // icon selection
    changes.add(tor);
  }
  
  
  /**
   * The horizontal choices use ids 4 to 6, so a default of 5 selects centre.
   */
  private void addHorizontalAlign(int align) {
    
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(4, Messages.getMessage("TextAlignment.left")));
    items.add(new ChoiceItem(5, Messages.getMessage("TextAlignment.center")));
    items.add(new ChoiceItem(6, Messages.getMessage("TextAlignment.right")));
    
    TouchObjectRow tor = new TouchObjectRow(7, align);
    tor.setMode(4); // selection list
    tor.setOptions(items);
    
    changes.add(tor);
  }
  
  
  /**
   * The vertical choices use ids 1 to 3, so a default of 2 selects middle.
   */
  private void addVerticalAlign(int align) {
    
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(1, Messages.getMessage("TextAlignment.top")));
    items.add(new ChoiceItem(2, Messages.getMessage("TextAlignment.middle")));
    items.add(new ChoiceItem(3, Messages.getMessage("TextAlignment.bottom")));
    
    TouchObjectRow tor = new TouchObjectRow(6, align);
    tor.setMode(4); // selection list
    tor.setOptions(items);
    
    changes.add(tor);
  }
  
  
  private void addTextColor(int color) {
    
    TouchObjectRow tor = new TouchObjectRow(5, color);
    tor.setMode(5); // color picker
    changes.add(tor);
  }
  
  
  private void addHorizontalOffset(double offset) {
    
    TouchObjectRow tor = new TouchObjectRow(13, offset);
    tor.setMode(7); // number within a range
    tor.setRange(0, 50, 1);
    
    changes.add(tor);
    
  }
  
  
  private void addVerticalOffset(double offset) {
    
    TouchObjectRow tor = new TouchObjectRow(12, offset);
    tor.setMode(7); // number within a range
    tor.setRange(0, 50, 1);
    
    changes.add(tor);
    
  }
  
  
  /**
   * No mode is set here, so the title row uses TouchObjectRow's default mode.
   */
  private void addTitle(String txt) {
    
    TouchObjectRow tor = new TouchObjectRow(1, txt);
    changes.add(tor);
  }
  
  
  /**
   * Offers the names returned by FontRegistry at the time the row is created.
   */
  private void addFont(String font) {
    
    TouchObjectRow tor = new TouchObjectRow(15, font);
    tor.setMode(4); // selection list
    tor.setStringOptions(FontRegistry.listFontNames());
    
    changes.add(tor);
  }
  
  
  /**
   * Offers "Auto" as -1 and then every size from 6 to 100, 96 choices in all.
   */
  private void addTextSize(int size) {
    
    ArrayList<ChoiceItem> items = new ArrayList<>();
    items.add(new ChoiceItem(-1, "Auto"));
    for (int i=6; i<101; i++)
      items.add(new ChoiceItem(i, i+""));
    
    TouchObjectRow tor = new TouchObjectRow(4, size);
    tor.setMode(4); // selection list
    tor.setOptions(items);
    
    changes.add(tor);
  }
  
  
  /**
   * Updates only the first row of the type and does nothing when no such row exists; callers add
   * the row first when needed.
   */
  private void setStringValue(int type, String value) {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == type) {
        tor.setValue(value);
        return;
      }
    }
    
  }
  
  
  private void setAltStringValue(int type, String value) {
    
    for (TouchObjectRow tor : changes) {
      if (tor.getType() == type) {
        tor.setSecondaryValue(value);
        return;
      }
    }
    
  }
  

  @Override
  public String getLegacyName()
  {
    return "["+getTitle() +"] "+getName2();
  }
  
  
  @Override
  public String getTitle()
  {
    return "Visuals";
  }
  
  
  @Override
  public String getName2()
  {
    
    // An empty list gives a fixed message instead of the change lines.
    if (changes == null || changes.size() < 1) {
      return "Change Button Visuals action is empty, no changes.";
    }
    
    String s = "Change visuals for the ";
    
    // Adds one indented line per row, in list order, as the option label followed by the value's
    // text.
    for (TouchObjectRow tor : changes) {
      s += "\n"+ThreadUtils.indent(52)+  ThreadUtils.findChoice(tor.getType(), optionLabels).getLabel() 
            + " -> " + TextUtils.indentLines(tor.getValue().toString(), 0, 60);
    }
    
    return s;
  }
  
  
	@Override
	public Color getColor()
	{
		return ThemeSchemes.getLightColor(17);
	}
	
	@Override
	public Color getAltColor()
	{
		return ThemeSchemes.getDarkColor(17);
	}
	
	
	public String getTitle2() {
	  
	  
	  // Returns an empty string, not null, when no title row exists.
	  if (hasChange(1)) {
	    return (String)getValue(1);
	  } else {
	    return "";
	  }
	}
	
	
	/**
	 * Updates the existing title row or creates one, so the title row exists after this call.
	 */
	public void setTitle(String v) {
	  
	  if (hasChange(1)) {
	    setStringValue(1, v);
	  } else {
	    addTitle(v);
	  }
	}
	

  public String getIconPath() {
    
    if (hasChange(2)) {
      return (String)getValue(2);
    } else {
      return "";
    }
  }
  
  
  /**
   * Creating an icon row here passes the adjustments field and leaves the alternate name empty.
   */
  public void setIconPath(String v) {
    
    if (hasChange(2)) {
      setStringValue(2, v);
    } else {
      addIcon(v, "", adjustments);
    }
  }
  
  
  public String getIconAltName() {
    
    if (hasChange(2)) {
      return (String)getAltValue(2);
    } else {
      return "";
    }
  }
  
  
  /**
   * When no icon row exists, the new row uses the value both as icon path and as alternate name.
   */
  public void setIconAltName(String v) {
    
    if (hasChange(2)) {
      setAltStringValue(2, v);
    } else {
      addIcon(v, v, adjustments);
    }
  }
  

  public void setPosition(Coordinate position)
  {
    this.position = position;
  }
  
  
  public void setPageTitle(String title, ClientConnection cc) {
    // The stored title is whatever ThreadUtils resolves from the given title and connection, and
    // every payload then carries it.
    this.pageTitle = ThreadUtils.resolvePageTitle(title, cc);
  }
  
  
  public void setTargetId(String id) {
    this.targetId = id;
  }
  
  
  

  @Override
  public String getType()
  {
    return "CHANGE_BUTTON_VISUALS_ACTION";
  }
  
  
  /**
   * Returns the field itself, so callers see and change the same list that recreateIconImage
   * checks.
   */
  public ArrayList<ImageAdjustment> getAdjustments() {
    return adjustments;
  }

  
  
  
  /**
   * Builds a menu holding only the option types that have no row yet; choosing one adds that row
   * with its default value and redraws the panel.
   */
  private ContextMenu createOptionMenu() {
    
    
    ContextMenu ctm = new ContextMenu();
    
    for (ChoiceItem ci : optionLabels) {
      
      boolean found = false;
      for (TouchObjectRow tor : changes) {
        if (tor.getType() == ci.getId()) {
          found = true;
          break;
        }
      }
      
      if (!found) {
        MenuItem item = new MenuItem();
        item.setText(ci.getLabel());
        // The defaults here match resetChange: empty title and font, text size and colours -1,
        // vertical align 2, horizontal align 5, offsets 0, direction 1, and false for the flags.
        item.setOnAction(e->{
          

          if (ci.getId() == 1) {
            
            addTitle("");
          } 
          

          if (ci.getId() == 4) {
            
            addTextSize(-1);
          } 
          

          if (ci.getId() == 6) {
            
            addVerticalAlign(2);
          }
          

          if (ci.getId() == 7) {
            
            addHorizontalAlign(5);
          }
          

          if (ci.getId() == 5) {
            
            addTextColor(-1);
          }
          
          if (ci.getId() == 13) {
            
            addHorizontalOffset(0);
          }
          
          if (ci.getId() == 12) {
            
            addVerticalOffset(0);
          }
          

          if (ci.getId() == 15) {
            
            addFont("");
          }
          
          
          if (ci.getId() == 11) {
            
            addBgColor(-1, -1);
          }
          
          if (ci.getId() == 10) {
            
            addBgDirection(1);
          }
          
          
          if (ci.getId() == 9) {
            
            addRounded(false);
          }
          
          
          if (ci.getId() == 8) {
            
            addTransparent(false);
          }
          
          
          if (ci.getId() == 3) {
            
            addFullIcon(false);
          }
          
          
          if (ci.getId() == 2) {
            
            addIcon("", "", new ArrayList<ImageAdjustment>());
          }
          
          
          rebuildPanel();
          
          
        });
        
        ctm.getItems().add(item);
      }
      
    }
    
    
    return ctm;
  }
  
  
  
  
  /**
   * Adds a change of the specified type with its default value.
   */
  protected void resetChange(int type) {
    

    // Each type adds a row without checking for an existing one, and an unknown type adds nothing
    // but still triggers the redraw.
    if (type == 1) {
      addTitle("");
    } 
    

    if (type == 12) {
      addVerticalOffset(0);
    } 
    

    if (type == 13) {
      addHorizontalOffset(0);
    } 
    
    if (type == 4) {
      addTextSize(-1);
    } 
    

    if (type == 10) {
      addBgDirection(1);
    }
    
    if (type == 6) {
      addVerticalAlign(2);
    }
    

    if (type == 7) {
      addHorizontalAlign(5);
    }
    

    if (type == 5) {
      addTextColor(-1);
    }
    
    

    if (type == 11) {
      addBgColor(-1, -1);
    }
    

    if (type == 15) {
      addFont("");
    }
    
    
    if (type == 9) {
      addRounded(false);
    }
    
    
    if (type == 8) {
      addTransparent(false);
    }
    
    
    if (type == 3) {
      addFullIcon(false);
    }
    
    
    if (type == 2) {
      addIcon("", "", new ArrayList<ImageAdjustment>());
    }

    
    // The panel rebuild and the redraw event are deferred to the JavaFX application thread, where
    // scene-graph changes belong.
    Platform.runLater(()->{
      rebuildPanel();
      EventBusHolder.getBus().post(new RedrawEvent());
    });
    
  }
  
  
  /**
   * Needs listBox and container from buildNode; it discards all existing rows and recreates the
   * header and one row per change.
   */
  private void rebuildPanel() {

    
    listBox.getChildren().clear();
    
    BorderPane header = new BorderPane();
    header.setStyle("-fx-border-width: 0px 0px 1px 0px;-fx-border-style: none none solid none;"
        + "-fx-border-color: transparent transparent #ffffff44 transparent;");
    
    
    

    Button addBtn = new Button("+");
    addBtn.getStyleClass().add("InlineActionButton");
    addBtn.setStyle("colorDark: "+colorDark+";-fx-font-size: 17px;");
    
    addBtn.setOnAction(e->{

      // The menu is shown at the current mouse position and only when the button belongs to a
      // stage.
      Stage parent = ThreadUtils.getStage(addBtn);

      if (parent != null) {
        ContextMenu cm = createOptionMenu();
        cm.show(parent, MouseUtils.getMouseX(), MouseUtils.getMouseY());
      }
    });
    
    BorderPane.setMargin(addBtn, new Insets(0, 0, 6, 0));
    StageControls.setControlSize(addBtn, 36, 36);
    header.setRight(addBtn);
    
    
    
    Label label = new Label(Messages.getMessage("ChangeButtonVisualsAction.changes_prefix"));
    label.setStyle("-fx-background-color: transparent;"
        + "\t-fx-pref-height: 36px; -fx-padding: 0 0 0 0; -fx-text-fill: #ffffff; -fx-min-width: 300px; -fx-font-weight: bold;-fx-font-size: 13px;");
    header.setLeft(label);
    
    
    
    listBox.getChildren().add(header);
    VBox.setMargin(header, new Insets(10, 0, 10, 0));
    
    
    

    // Rows get the editor frame only when the panel sits in a ButtonEditorFrame window; otherwise
    // they get null.
    ButtonEditorFrame bef = null;
    if (container.getScene() != null && container.getScene().getWindow() instanceof ButtonEditorFrame) {
      bef = (ButtonEditorFrame) container.getScene().getWindow();
    }
    
    // With no changes, a placeholder label follows the header and no rows are built.
    if (changes == null || changes.size() < 1) {
      Label l = new Label(Messages.getMessage("ChangeButtonVisualsAction.no_changes_set"));
      l.setPadding(new Insets(10, 20, 10, 20));
      l.setStyle("-fx-font-size: 13px; -fx-text-fill: white;");
      listBox.getChildren().add(l);
      return;
    }
    
    
    for (TouchObjectRow tor : changes) {
      HBox hbox = tor.createRow(ThreadUtils.findChoice(tor.getType(), optionLabels).getLabel(), colorLight, colorDark, bef);
      addRemoveControls(hbox, tor.getType());
      listBox.getChildren().add(hbox);
    }
    
  }
  
  
  
  /**
   * Appends a delete button that stays hidden until the mouse enters the row.
   */
  private void addRemoveControls(HBox box, int type) {
    
    HBox remPane = new HBox();
    remPane.setVisible(false);
    
    HBox sep = new HBox();
    StageControls.setPaneWidth(sep, 1);
    sep.setStyle("-fx-background-color: #ffffff44;");
    
    remPane.getChildren().add(sep);
    HBox.setMargin(sep, new Insets(4, 10, 4, 20));
    
    Button btn = new Button();
    btn.setStyle("-fx-background-color: transparent;-fx-background-radius: 0 0 10 0; ");
    btn.setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("bckup_delete.png", 16, 16)));
    
    // Removes every row of this type, not only the first, and rebuilds the panel after each
    // removal.
    btn.setOnAction(e-> {
      
      for (Iterator<TouchObjectRow> i = changes.iterator(); i.hasNext();) {
        TouchObjectRow tor = i.next();
        if (tor.getType() == type) {
          i.remove();
          rebuildPanel();
        }
      }
      
    });
    
    remPane.getChildren().add(btn);
    
    box.getChildren().add(remPane);
    
    box.setOnMouseEntered( e-> {
      remPane.setVisible(true);
    });
    
    
    box.setOnMouseExited( e-> {
      remPane.setVisible(false);
    });
    
  }
  
  
  
  
  /**
   * Load properties based on sourceType.
   */
  public void loadFromState(Theme theme) {
    
    ButtonTheme bTheme = null;
    
    // Only source types 1, 2 and 3 load from the theme, and type 3 does so only when the on-hold
    // style is marked to apply; any other value leaves the changes untouched.
    if (sourceType == 1) {
      bTheme = theme.getDefaultButton();
    } else if (sourceType == 2) {
      bTheme = theme.getDisabledButton();
    } else if (sourceType == 3) {
      
      bTheme = theme.getOnHoldButton();
      
      if (bTheme.isShouldApply()) {
        // only apply the action changes if this setting is override
      } else {
        return;
      }
      
    } else {
      return;
    }
    
    // The current title is read before clearing so it survives; every other row, including icon,
    // font and direction, is replaced or dropped.
    String origTitle = getTitle2();
    
    changes.clear();
    
    addTitle(origTitle);
    
    addTextSize(bTheme.getTextSize());
    addTextColor(bTheme.getTextColor());
    addVerticalAlign(bTheme.getTextPosition());
    addHorizontalAlign(bTheme.getTextAlignment());
    addVerticalOffset(bTheme.getTextVerticalOffset());
    addHorizontalOffset(bTheme.getTextHorizontalOffset());
    addBgColor(bTheme.getBackgroundColor1(), bTheme.getBackgroundColor2());
    addRounded(bTheme.isBackgroundRoundedCorners());
    // Transparency is the inverse of background visibility, so a visible background loads as
    // transparent false.
    addTransparent(!bTheme.isBackgroundVisible());
  }
  
  
 
  /**
   * Removes every row of the type without touching the editor panel.
   */
  public void removeChange(int type) {
    
    for (Iterator<TouchObjectRow> i = changes.iterator(); i.hasNext(); ) {
      if (i.next().getType() == type) {
        i.remove();
      }
    }
  }
  

  
  /**
   * Return the object that represents the icon image *after* edits have been applied.<br />
   * NOTE: operation that returns a file;
   * use file.exists() to check if the file is created or not.<br />
   * Will return the edited image as specified.
   * 
   */
  public File getIconFile() {
    
    
    // A non-blank alternate name is used as the file name in the icons folder; otherwise the name
    // is "ia_" plus the icon path, so "a.png" gives "ia_a.png".
    Object name = getAltValue(2);
    if (name != null && name instanceof String) {
      if (!((String)name).isBlank()) {
        return new File(AppPaths.getIconsFolder() + File.separator + (String)name);
      }
    }
    
    return new File(AppPaths.getIconsFolder()+File.separator+ "ia_" + getIconPath());
  }
  
  
  
  /**
   * Return the object that represents the icon image *before* edits have been applied.<br />
   * NOTE: operation that returns a file;
   * use file.exists() to check if the file is created or not.<br />
   * 
   */
  public File getOriginalIconFile() {
    // Built from the icon path alone, so with no icon row it points at the icons folder itself.
    return new File(AppPaths.getIconsFolder()+File.separator+ getIconPath());
  }
  
  
  
  /**
   * recreateIconImage will call applyIconEdits to recreate the possibly edited icon<br />
   * 
   * NOTE: will *NOT* automatically modify the connected button.<br />
   */
  public void recreateIconImage() {
    
    if (!hasChange(2)) {
      return;
    }
    
    
    boolean doResize = true;
    
    String filenameIn = AppPaths.getIconsFolder() + File.separator + getIconPath();
    
    String ext = ".png";
    
    // The extension is found by substring, and ".gif" is tested last, so a name containing both
    // ".jpg" and ".gif" is treated as a gif and not resized.
    if (filenameIn.toLowerCase().contains(".jpg")) {
      ext = ".jpg";
    }
    
    if (filenameIn.toLowerCase().contains(".gif")) {
      ext = ".gif";
      doResize = false;
    }
    
    // The new name is the current millisecond count plus the extension, for example "12345.png",
    // and the loop below takes a fresh count until no file has that name.
    String id = (new Date()).getTime()+ext;
    
    String filenameOut = AppPaths.getIconsFolder()+File.separator+id;
    
    
    while (new File(filenameOut).exists()) {
      // just to be sure that we do not overwrite existing files.
      id = (new Date()).getTime()+ext;
      filenameOut = AppPaths.getIconsFolder()+File.separator+id;
    }
    
    // recreate the original image as a 128x128 copy, gif files are copied as they are
    boolean result = true;

    try  { 
      if (doResize) {
        // Thumbnailator fits the image inside 128 by 128 while keeping its aspect ratio and writes
        // it with an alpha channel.
        Thumbnails.of(filenameIn).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(filenameOut);
      } else {
        com.google.common.io.Files.copy(new File(filenameIn), new File(filenameOut));
      }
    } catch (IOException eP) {  
      result = false;
    }

    if (!result) {
      Logger.getInstance().logError("Actions", "Touch Portal could not recreate images. Button may not function proper anymore.");
    } else {
      // Only the new file name is stored, because every reader adds the icons folder in front of
      // the icon path.
      setIconPath(id);
    }
    
    
    
    // When adjustments exist, they are applied to the current icon path, which is the new copy
    // when the copy succeeded, and the result is written to the edited-icon name.
    if (getAdjustments().size() > 0) {

      // The channel passed in ignores every callback, so the edit runs without reporting progress.
      ImageUtils.applyIconEdits(new PluginChannel() {
        @Override
        public void pluginPush(PluginAction action)
        {
          // do nothing
        }
        
        @Override
        public void pluginFinished()
        {
          // do nothing
        }
        
        @Override
        public void pluginClear()
        {
          // do nothing
        }
      }, AppPaths.getIconPath(getIconPath()), AppPaths.getIconsFolder()+File.separator+ ThreadUtils.getEditedIconName(getIconPath()), getAdjustments());
      
    }
  }
  
  
  
  @Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
	  // The size and margin arguments are not used; the panel comes from buildNode.
	  return buildNode(w, marginTop, marginBottom, r, extra);
	}  
  
	
	
	public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra)
  {
	  // Disposing first releases the images held by the previous panel before new nodes replace
	  // it.
	  dispose();
	  container = new HBox(0);
	  
    listBox = new VBox();
    
    listBox.setPadding(new Insets(0, 0, 10, 0));
    container.getChildren().add(listBox);
    
    // The containers must exist before this call, because rebuildPanel and its context menu work
    // on listBox and container.
    rebuildPanel();
    
    return container;
  }
  
  

  
}
