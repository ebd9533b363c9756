/*
 * Matches raid events by direction: whether the raid's target channel is the broadcaster's own
 * channel or another one. The direction is the field raidOption rather than a stored value, so
 * toJson writes it under "kO", loadJson reads it back, and the combo box in buildView changes it
 * directly. runAction takes the target id from the per-run valueMap and compares it with
 * TwitchApi.getBroadcasterId().
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.twitch.event2.RaidEvent;
import app.twitch.ObservableStates;
import app.util.Colors;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class TwitchRaidEvent extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Ids 0 and 1 are the only values runAction tests; the labels are looked up once, when the
     * class loads.
     */
    public static ArrayList<ChoiceItem> raidOptions = new ArrayList<>();

    static {
        raidOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.RaidEvent.option_when_you_get_raid")));
        raidOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.RaidEvent.option_when_you_raid_someone")));
    }

    /**
     * Any other number, for example one loaded by loadJson, makes runAction return 2 for every
     * raid that has a target id.
     */
    int raidOption = 0; // 0 - when I get raid; 1 - when I raid other channel

    public TwitchRaidEvent() {
        setProperty("link_ref", "twitch-event-raid");
    }

    @Override
    public void execute(StringMap valueMap) {

    }

    @Override
    public int runAction(Config config, Page page, int scope, int runtype, StringMap valueMap, ClientConnection clientConnection) {
        if (config instanceof RaidEvent) {
            // The target id comes from valueMap under the RaidToUserId key, not from the event
            // object.
            String toChannelId = valueMap.get(ObservableStates.RaidToUserId.key);
            // A null or blank id returns 1 for either option, before raidOption is consulted.
            if (toChannelId == null || toChannelId.isBlank()) {
                return 1;
            }

            // Option 0 (raided) fires when the target channel is the broadcaster id from TwitchApi,
            // compared ignoring case.
            if (raidOption == 0 && toChannelId.equalsIgnoreCase(TwitchApi.getBroadcasterId())) {
                return 1;
            }

            // Option 1 (raiding) fires when the target channel is not the broadcaster id, compared
            // ignoring case.
            if (raidOption == 1 && !toChannelId.equalsIgnoreCase(TwitchApi.getBroadcasterId())) {
                // Example: target "123" with broadcaster "456" returns 1 here under option 1,
                // while option 0 falls through to 2.
                return 1;
            }
        }
        return 2;
    }

    @Override
    public String getType() {
        return "ON_TWITCH_NEW_RAID_EVENT";
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject d = new JSONObject();
        d.put("KEY_TYPE", "ON_TWITCH_NEW_RAID_EVENT");
        // Stored under "kO", the key loadJson reads; renaming either side would lose the option on
        // reload.
        d.put("kO", raidOption);
        return d;
    }

    @Override
    public void loadJson(String string) {
        JSONObject d = new JSONObject(string);
        // Without "kO" the field keeps its current value, 0 for a new instance; getInt throws if
        // the value is not numeric.
        if (d.has("kO")) {
            raidOption = d.getInt("kO");
        }
    }

    @Override
    public String getLegacyName() {
        return getName2();
    }

    @Override
    public String getTitle() {
        return "On Twitch Raid event";
    }

    @Override
    public String getName2() {
        return "On Twitch Raid Event";
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    // ui
    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        String cHex = Colors.fromFxColor(getColor());
        String acHex = Colors.fromFxColor(getAltColor());

        HBox eventContainerHbox = new HBox(0.0f);

        // configuration panel
        StackPane configpanel1 = new StackPane();
        configpanel1.setStyle("-fx-background-color: " + cHex + "; -fx-pref-height: 36px; -fx-min-height: 36px; -fx-max-height: 36px;" + "-fx-padding: 0 10 0 10;-fx-background-radius: 10 10 0 0;" + "-fx-text-fill: #ffffff;");

        // raid option combobox
        ComboBox comboBox = new ComboBox();
        comboBox.setStyle("-fx-background-color: " + acHex + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");

        // combo box cell
        comboBox.setCellFactory(new Callback<ListView<ChoiceItem>, ListCell<ChoiceItem>>() {
            @Override
            public ListCell<ChoiceItem> call(ListView<ChoiceItem> listView) {
                return new ListCell<ChoiceItem>() {
                    @Override
                    protected void updateItem(ChoiceItem item, boolean empty) {
                        updateCell(item, empty);
                    }

                    protected void updateCell(ChoiceItem item, boolean empty) {
                        // super.updateItem runs first so the cell's item and empty state are set
                        // before text and style change.
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(item.getLabel());
                            setStyle("-fx-background-color: " + acHex + ";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }
                };
            }
        });
        comboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ChoiceItem ci = ((ChoiceItem) comboBox.getValue());
                // Writes the field at once, so the next toJson or runAction uses the new option.
                raidOption = ci.getId();
            }
        });
        // The current option is looked up in raidOptions by id before the items are added, so the
        // box opens showing it.
        comboBox.setValue(ChoiceItem.findById(raidOption, raidOptions));
        comboBox.getItems().addAll(raidOptions);
        configpanel1.getChildren().add(comboBox);

        eventContainerHbox.getChildren().add(configpanel1);

        return eventContainerHbox;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }
}
