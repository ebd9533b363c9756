/*
 * Defines an event condition that matches state-change events for a chosen OBS source or scene
 * reaching a wanted visibility. runAction builds a key from a fixed prefix plus the source name
 * and compares it with the event's combined key, ignoring case. On a match, it asks StateManager
 * whether the state equals "visible" or "invisible", returning 1 when the condition holds and 2
 * otherwise. The settings round-trip through JSON. createEditor builds a row whose controls write
 * into sourceName and visible. openSourcePicker uses the sourcePicker that createEditor creates,
 * so the editor must exist first.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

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

public class ObsSourceVisibility extends Action2
{
    /**
     * Filled once, when the class loads, with 0, 1 and 3.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static
    {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    private String sourceName = "";
    /**
     * False means the condition waits for "invisible", which is also what loadJson uses when the
     * key is missing.
     */
    private boolean visible = false;

    ComboBox<String> visibilityCombo;
    private DropdownField sourcePicker;

    @Override
    public void onRefresh()
    {
    }

    public ObsSourceVisibility()
    {
        setProperty("link_ref", "obs-when-source-visibility");
    }

    @Override
    public void execute(StringMap metaData)
    {
    }

    /**
     * Any event that is not a StateChangeEvent is discarded at once. For sourceName "Mic" the key
     * is "STATE_ID_OBS_PREFIXMic", and an event key of "state_id_obs_prefixmic" also matches,
     * because the comparison ignores case.
     */
    @Override
    public int runAction(Config event, Page currentPage, int layoutIndex, int buttonIndex, StringMap metaData, ClientConnection replyTo)
    {
        // 1: condition met, 2: discarded
        if (event instanceof StateChangeEvent)
        {
            StateChangeEvent stateChangeEvent = (StateChangeEvent) event;

            String key = stateChangeEvent.getCombined();

            String myKey = "STATE_ID_OBS_PREFIX" + getSourceName();
            if (myKey.equalsIgnoreCase(key))
            {
                // The wanted value is a fixed English word, independent of the localized labels
                // shown in the editor.
                String myValue = isVisible() ? "visible" : "invisible";

                // A matching key alone is not enough; the result of StateManager.checkState for
                // this key, value and metaData decides.
                if (StateManager.getInstance().checkState(myKey, myValue, metaData))
                {
                    return 1;
                }
            }
        }

        return 2;
    }

    @Override
    public String getType()
    {
        // The type reported here is the general state-change type, which differs from the KEY_TYPE
        // written to JSON.
        return "ON_STATE_CHANGE";
    }

    @Override
    public String toJsonString()
    {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        // toJson writes the source name and visibility under the same keys that loadJson reads.
        json.put("KEY_TYPE", "ON_OBS_SOURCE_VISIBILITY");
        json.put("KEY_SOURCE_NAME", sourceName);
        json.put("KEY_VISIBILITY", visible);

        return json;
    }

    @Override
    public void loadJson(String rawJson)
    {
        JSONObject json = new JSONObject(rawJson);

        // A missing name becomes "error", and a missing visibility becomes false.
        sourceName = json.optString("KEY_SOURCE_NAME", "error");
        visible = json.optBoolean("KEY_VISIBILITY", false);
    }

    @Override
    public String getLegacyName()
    {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle()
    {
        return "When OBS source";
    }

    @Override
    public String getName2()
    {
        // For example, this gives "Mic is visible" or "Mic is invisible".
        return sourceName + " is " + (visible ? "visible" : "invisible");
    }

    @Override
    public Color getColor()
    {
        return ThemeSchemes.getMainColor(0);
    }

    @Override
    public Color getAltColor()
    {
        return ThemeSchemes.getAltColor(0);
    }

    @Override
    public boolean isEdit()
    {
        return true;
    }

    @Override
    public boolean isEvent()
    {
        return true;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * Lays out the title, the source dropdown, the word "becomes" and the visibility combo. Only
     * the outer top corners are rounded, on the first label and the last pane.
     */
    public HBox createEditor(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom)
    {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

        HBox outerLayout = new HBox(0);

        Label titleLabel = new Label(getTitle());
        titleLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        outerLayout.getChildren().add(titleLabel);

        StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        sourcePicker = new DropdownField(new DropdownListener()
        {
            @Override
            public void onClick(DropdownField target)
            {
                openSourcePicker();
            }
        });
        sourcePicker.setColors(altColor, color);
        sourcePicker.setDisplayText(sourceName);
        sourcePane.getChildren().add(sourcePicker);
        outerLayout.getChildren().add(sourcePane);

        Label becomesLabel = new Label("becomes");
        becomesLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        outerLayout.getChildren().add(becomesLabel);

        StackPane visibilityPane = new StackPane();
        visibilityPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
        visibilityCombo = new ComboBox<String>();
        visibilityCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        // Empty or reused cells clear their text and style, so recycled cells do not keep an old
        // background.
        visibilityCombo.setCellFactory(listView -> new ListCell<String>()
        {
            @Override
            protected void updateItem(String item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty || item == null)
                {
                    setText(null);
                    setStyle(null);
                }
                else
                {
                    setText(item);
                    setStyle("-fx-background-color: " + altColor + ";");
                }
            }
        });
        visibilityCombo.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent t)
            {
                // The choice is compared with the localized "visible" text, so any other
                // selection, here the hidden entry, sets visible to false.
                setVisible(visibilityCombo.getValue().equals(Messages.getMessage("General_visible")));
            }
        });

        // The combo is preselected from the current flag before the two localized options are
        // added.
        visibilityCombo.setValue(visible ? Messages.getMessage("General_visible") : Messages.getMessage("General_hidden"));
        visibilityCombo.getItems().add(Messages.getMessage("General_visible"));
        visibilityCombo.getItems().add(Messages.getMessage("General_hidden"));

        visibilityPane.getChildren().add(visibilityCombo);

        outerLayout.getChildren().add(visibilityPane);

        // Every piece gets the same top and bottom margin, so all four line up
        // vertically.
        HBox.setMargin(titleLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(becomesLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(sourcePane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(visibilityPane, new Insets(marginTop, 0, marginBottom, 0));

        return outerLayout;
    }

    /**
     * Lists every source name from ObsManager, followed by every scene name. The picked text is
     * stored as the source name and shown in the dropdown.
     */
    final void openSourcePicker()
    {
        String color = Colors.fromFxColor(ThemeSchemes.getMainColor(0));
        String altColor = Colors.fromFxColor(ThemeSchemes.getAltColor(0));

        ArrayList<String> items = new ArrayList<String>();
        items.addAll(ObsManager.getInstance().getSourceNames());
        items.addAll(ObsManager.getInstance().getSceneNames());

        SelectorStage selectorStage = new SelectorStage(400, 200, color, altColor, items, value ->
        {
            setSourceName(value);
            sourcePicker.setDisplayText(value);
        });

        // Places the window near the dropdown and makes the main stage its owner before showing
        // it.
        ThreadUtils.positionNear(selectorStage, 400, 400, sourcePicker);
        selectorStage.initOwner(MainStage.instance);
        selectorStage.show();
    }

    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom)
    {
        // The label view and the edit view are the same interactive row.
        return createEditor(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }
}
