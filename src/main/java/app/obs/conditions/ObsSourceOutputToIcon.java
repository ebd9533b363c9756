/*
 * Defines an event-type action that holds a chosen OBS source or scene name, a timing label and a
 * numeric quality id, and saves them to JSON under short keys. loadJson reads back what toJson
 * writes. When the numeric quality key is absent, it falls back to an older string quality key.
 * createEditor builds one row of labels and dropdowns whose handlers write each choice straight
 * back into the fields. openSourcePicker depends on the sourcePicker that createEditor creates, so
 * the editor must be built before the picker can open. getIntervalMillis turns the stored timing
 * label into a period in milliseconds.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.obs2.SourceOutputIcon;
import app.util.Colors;
import app.util.ThreadUtils;
import app.core.theme.ThemeSchemes;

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

public class ObsSourceOutputToIcon extends Action2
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
     * The default is one of the eight dropdown labels, and getIntervalMillis maps it to 1000 ms.
     */
    private String timing = "1 Frames per second";
    /**
     * A numeric quality id, matched against the ids in SourceOutputIcon.qualityOptions when the
     * editor picks its preselected entry.
     */
    private int quality = 2;

    ComboBox<String> timingBox;
    ComboBox<ChoiceItem> qualityBox;
    /**
     * Stays null until createEditor runs; openSourcePicker and its callback use it to show the
     * chosen name.
     */
    private DropdownField sourcePicker;

    public ObsSourceOutputToIcon()
    {
        setProperty("link_ref", "obs-scene-to-button");
    }

    @Override
    public void execute(StringMap metaData)
    {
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

        // The type tag and the short keys kS, kT and kQ2 are the names that loadJson reads back.
        json.put("KEY_TYPE", "ON_SOURCE_OUTPUT_TO_ICON");
        json.put("kS", sourceName);
        json.put("kT", timing);
        json.put("kQ2", quality);

        return json;
    }

    @Override
    public void loadJson(String rawJson)
    {
        JSONObject json = new JSONObject(rawJson);

        // A missing kS gives the text "error" as the source name. A missing kT gives an empty
        // timing, which getIntervalMillis treats as 1000 ms.
        sourceName = json.optString("kS", "error");
        timing = json.optString("kT", "");

        // -1 marks that kQ2 is absent, so the quality comes from the older kQ name instead.
        quality = json.optInt("kQ2", -1);
        if (quality == -1)
        {
            // fall back to the older quality name
            String qualityName = json.optString("kQ", "medium");
            // With neither key present, the name "medium" is converted, so older data always ends
            // up with some quality id.
            quality = SourceOutputIcon.qualityFromName(qualityName);
        }
    }

    @Override
    public String getLegacyName()
    {
        // For a source named "Cam" this gives "[OBS source to Icon] Cam is ".
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle()
    {
        return "OBS source to Icon";
    }

    @Override
    public String getName2()
    {
        return sourceName + " is ";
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
        return false;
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

    public void setTiming(String timing)
    {
        this.timing = timing;
    }

    public int getQuality()
    {
        return quality;
    }

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    /**
     * Lays out, from left to right, the source label, the source dropdown, the timing label and
     * combo, and the quality label and combo. Every piece gets the same top and bottom margin.
     */
    public HBox createEditor(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom)
    {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

        HBox outerLayout = new HBox(0);

        Label sourceLabel = new Label(Messages.getMessage("OnSourceOutputToIconEvent.prefix_source"));
        // Only the first label rounds its left corners and only the quality pane rounds its right
        // corners, so the whole row draws as one rounded strip.
        sourceLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        outerLayout.getChildren().add(sourceLabel);

        StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        // A click opens a separate selector window instead of an inline list; the result returns
        // through the callback in openSourcePicker.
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

        Label lblTiming = new Label(Messages.getMessage("OnSourceOutputToIconEvent.prefix_timing"));
        lblTiming.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        outerLayout.getChildren().add(lblTiming);

        StackPane timingPane = new StackPane();
        timingPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        timingBox = new ComboBox<String>();
        timingBox.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        // Empty or reused cells clear both text and style, so a recycled cell does not keep the
        // previous item's background.
        timingBox.setCellFactory(listView -> new ListCell<String>()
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

        timingBox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent t)
            {
                // Stores the selected label as it is; getIntervalMillis later interprets it.
                setTiming(timingBox.getValue());
            }
        });

        // The value is set before the items are added. A timing loaded from JSON that matches none
        // of the eight labels still shows here as text.
        timingBox.setValue(timing);
        // These labels must match the strings tested in getIntervalMillis, ignoring case, or the
        // period falls back to 1000 ms.
        timingBox.getItems().add("Max Speed");
        timingBox.getItems().add("12 Frames per second");
        timingBox.getItems().add("5 Frames per second");
        timingBox.getItems().add("1 Frames per second");
        timingBox.getItems().add("1 Frame per 2 seconds");
        timingBox.getItems().add("1 Frame per 5 seconds");
        timingBox.getItems().add("1 Frame per 10 seconds");
        timingBox.getItems().add("1 Frame per 1 minute");

        timingPane.getChildren().add(timingBox);

        outerLayout.getChildren().add(timingPane);

        Label lblQuality = new Label(Messages.getMessage("OnSourceOutputToIconEvent.prefix_quality"));
        lblQuality.setStyle("-fx-background-color: " + color + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        outerLayout.getChildren().add(lblQuality);

        StackPane qualityPane = new StackPane();
        qualityPane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        qualityBox = new ComboBox<ChoiceItem>();
        qualityBox.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        qualityBox.setCellFactory(listView -> new ListCell<ChoiceItem>()
        {
            @Override
            protected void updateItem(ChoiceItem item, boolean empty)
            {
                super.updateItem(item, empty);
                if (empty || item == null)
                {
                    setText(null);
                    setStyle(null);
                }
                else
                {
                    setText(item.getLabel());
                    setStyle("-fx-background-color: " + altColor + ";");
                }
            }
        });

        qualityBox.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent t)
            {
                ChoiceItem item = qualityBox.getValue();
                // Only the id of the chosen ChoiceItem is kept; its label is used only for display
                // in the cells.
                setQuality(item.getId());
            }
        });

        // Preselects the option whose id equals the current quality. For example, the default 2
        // selects the option with id 2.
        qualityBox.setValue(ThreadUtils.findById(quality, SourceOutputIcon.qualityOptions));
        qualityBox.getItems().addAll(SourceOutputIcon.qualityOptions);

        qualityPane.getChildren().add(qualityBox);

        outerLayout.getChildren().add(qualityPane);

        HBox.setMargin(sourceLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(lblTiming, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(lblQuality, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(sourcePane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(qualityPane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(timingPane, new Insets(marginTop, 0, marginBottom, 0));

        return outerLayout;
    }

    /**
     * Compares the timing label, ignoring case, against each known option and returns its period.
     * For example, "12 Frames per second" gives 1000 / 12 ≈ 83.3, which is stored as 83, and "Max
     * Speed" is capped at 50 ms.
     */
    public long getIntervalMillis()
    {
        if (timing.equalsIgnoreCase("Max Speed"))
        {
            return 50;
        }
        if (timing.equalsIgnoreCase("12 Frames per second"))
        {
            return 83;
        }
        if (timing.equalsIgnoreCase("5 Frames per second"))
        {
            return 200;
        }
        if (timing.equalsIgnoreCase("1 Frames per second"))
        {
            return 1000;
        }
        if (timing.equalsIgnoreCase("1 Frame per 2 seconds"))
        {
            return 2000;
        }
        if (timing.equalsIgnoreCase("1 Frame per 5 seconds"))
        {
            return 5000;
        }
        if (timing.equalsIgnoreCase("1 Frame per 10 seconds"))
        {
            return 10000;
        }
        if (timing.equalsIgnoreCase("1 Frame per 1 minute"))
        {
            return 60000;
        }

        // Any unrecognised or empty label, including one from old data, runs at one frame per
        // second.
        return 1000;
    }

    /**
     * Opens a selector listing three localized special entries, followed by every scene name from
     * ObsManager. The picked text, localized or not, becomes sourceName.
     */
    final void openSourcePicker()
    {
        String color = Colors.fromFxColor(ThemeSchemes.getMainColor(0));
        String altColor = Colors.fromFxColor(ThemeSchemes.getAltColor(0));

        ArrayList<String> items = new ArrayList<String>();

        items.add(Messages.getMessage("OnSourceOutputToIconEvent.current_scene"));
        items.add(Messages.getMessage("OnSourceOutputToIconEvent.current_preview_scene"));
        items.add(Messages.getMessage("OnSourceOutputToIconEvent.previous_scene"));

        items.addAll(ObsManager.getInstance().getSceneNames());

        // The callback updates both the stored name and the dropdown's shown text, so the two stay
        // in step.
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
