/*
 * Changes the macOS output volume or controls iTunes by building an AppleScript from a numeric
 * code and passing it to AppleScriptRunner. The code lives in action. It is set from the editor
 * row's combo box or from saved JSON, and it is written back under KEY_APPLE_SPECIAL_CODE.
 * itemName and defaultItem turn the same code into display text and a combo selection.
 */
package app.apple;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.util.Colors;

import java.awt.Color;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class VolumeAction extends Action2
{

	/**
	 * Action code: 1–6 are volume commands and 7–10 are iTunes commands; it stays 0 until set.
	 */
	private int action;
	
	public VolumeAction() {
		
	}
	
	@Override
    public void execute(StringMap variables) 
	{
		// For any code outside 1–10 the script stays empty and is still handed to the runner.
		String as = "";
		
		switch (action)
	    {
	    case 1:  // volume up
	    	
	        as = "set volume output volume (output volume of (get volume settings) + 10) --100%";
	    	break;
	    case 2: // volume down
	    	
	        as = "set volume output volume (output volume of (get volume settings) - 10) --0%";
	    	break;
	    case 3: // mute volume
	    	
	        as = "set curVolume to get volume settings\nif output muted of curVolume is false then\n\tset volume with output muted\nelse\n\tset volume without output muted\nend if";
	    	break;
	    case 4: // volume 20%
	    	
	        as = "set volume without output muted output volume 20 --100%";
	    	break;
	    case 5: // volume 50%
	    	
	        as = "set volume without output muted output volume 50 --100%";
	    	break;
	    case 6: // volume 100%
	    	
	        as = "set volume without output muted output volume 100 --100%";
	    	break;
	    case 7: // itunes play track
	    	
	        as = "tell application \"iTunes\" to play";
	    	break;
	    case 8: // itunes pause track
	    	
	        as = "tell application \"iTunes\" to pause";
	    	break;
	    case 9: // itunes previous track
	    	
	        as = "tell application \"iTunes\" to previous track";
	    	break;
	    case 10: // itunes next track
	    	
	        as = " tell application \"iTunes\" to next track";
	    	break;
	    }
		
		// The result is false only when the osascript process could not be launched, so the
		// notification appears in that case alone.
		boolean result = AppleScriptRunner.run(as);

		if (!result) 
		{
			// there was a problem, the script did not execute and the process runner gave up.
			// Either AppleScript is not installed on this mac or something else happened.
			
			// Alert user to this problem:
			
			Dialogs.showNotification("No Apple Script found", "Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
		}
		
	}
	
    public void setAction(int action)
    {
    	this.action = action;
    }
    
    @Override
    public String toJsonString()
    {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "KEY_APPLE_SPECIAL");

        // Stored as a plain int so loadJson can read it back with getInt.
        obj.put("KEY_APPLE_SPECIAL_CODE", this.action);

        return obj;
    }

    @Override
    public void loadJson(String json)
    {
    	JSONObject obj = new JSONObject(json);
        // A missing key leaves the current code unchanged, for example 0 on a new instance.
        if (obj.has("KEY_APPLE_SPECIAL_CODE"))
        {
            this.action = obj.getInt("KEY_APPLE_SPECIAL_CODE");
        }
    }

    @Override
    public String getLegacyName()
    {
        // For example, code 2 gives "[Apple System] Volume down".
        return "[" + getTitle() + "] " + getName2();
    }
    
	private String itemName(int item) 
    {
    	switch (item)
        {
            case 1:
                return "Volume up";
            case 2:
                return "Volume down";
            case 3:
                return "Mute volume";
            case 4:
                return "Volume 20%";
            case 5:
                return "Volume 50%";
            case 6:
                return "Volume 100%";
            case 7:
                return "iTunes Play track";
            case 8:
                return "iTunes Pause track";
            case 9:
                return "iTunes previous track";
            case 10:
                return "iTunes next track";
            default:
                return "Unknown";
        }
    }
    
	@Override
	public String getTitle() 
	{
		return "Apple System";
	}

	@Override
	public String getName2() 
	{
		return itemName(action);
	}

	@Override
	public Color getColor() 
	{
		// Theme slot 4 supplies both colors, and buildRow uses both of them.
		return ThemeSchemes.getColor(4);
	}

	@Override
	public Color getAltColor() 
	{
		return ThemeSchemes.getAltColor(4);
	}

	@Override
	public boolean isEdit() 
	{
		return false;
	}

	/**
	 * Builds the editor row: a title label in the theme color followed by a combo box of codes. r
	 * sets the title's top-left corner radius and extra its bottom-left one. Both margins are
	 * applied to the title and the combo pane alike, and w is never read.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) 
	{
		final String colHex = Colors.fromFxColor(getColor());
		final String altColHex = Colors.fromFxColor(getAltColor());

		HBox row = new HBox(0.0);

		Label rowTitle = new Label(getTitle());
		rowTitle.setStyle(
				"-fx-background-color: " + colHex +";"+
		        "-fx-background-radius: "+r +" 0 0 " + extra + "; " +
		        "-fx-pref-height: 36px;" +
		        "-fx-padding: 0 0 0 20;"+
		        "-fx-text-fill: #ffffff;"
		);

		row.getChildren().add(rowTitle);

		ArrayList<ChoiceItem> items = new ArrayList<ChoiceItem>();
		
		// Only codes 1–3 are offered here, while execute and itemName handle 1–10.
		items.add(new ChoiceItem(1, "Volume up"));
        items.add(new ChoiceItem(2, "Volume down"));
        items.add(new ChoiceItem(3, "Mute volume"));
        
		StackPane itemsPane = new StackPane();
		itemsPane.setStyle("-fx-background-color: " + colHex + ";" +
		        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		ComboBox<ChoiceItem> combo = new ComboBox<ChoiceItem>();
		combo.setStyle("-fx-background-color: " + altColHex + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
		
		// handles all the styling and some internal logic:
		combo.setCellFactory(listView -> new ListCell<ChoiceItem>() {
		    @Override
		    protected void updateItem(ChoiceItem item, boolean empty) {
		        super.updateItem(item, empty);
		        if (empty || item == null) {
		            setText(null);
		            setStyle(null);
		        } else {
		            setText(item.toString());

		           setStyle("-fx-background-color: "+altColHex+";");
		        }
		    }
		});
		
		
		combo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (combo.getValue() != null) {
                   // Picking an item writes its id straight into action, so the next execute or
                   // toJson uses it.
                   setAction((combo.getValue()).getId());
                }
            }
        });
		
		// defaultItem returns a new ChoiceItem rather than one of the list entries; a stored code
		// outside 1–3 shows as Volume up without changing action.
		combo.setValue(defaultItem(action));
		
		combo.getItems().addAll(items);

		itemsPane.getChildren().add(combo);
		
		row.getChildren().add(itemsPane);
		
		HBox.setMargin(rowTitle, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(itemsPane, new Insets(marginTop, 0, marginBottom, 0));
		
		return row;
	}
	
	/**
	 * Maps codes 1–3 to their choice; any other code, including 0 and 4–10, falls back to item 1.
	 */
	private ChoiceItem defaultItem(int action) 
    {
    	switch (action)
        {
            case 1:
                return new ChoiceItem(1, "Volume up");
            case 2:
                return new ChoiceItem(2, "Volume down");
            case 3:
                return new ChoiceItem(3, "Mute volume");
        }
    	return new ChoiceItem(1, "Volume up");
		
    }
	
	@Override
	public String getType() 
	{
		return "KEY_APPLE_SPECIAL";
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) 
	{
		return buildRow(w, marginTop, marginBottom, r, extra);
	}

	
}
