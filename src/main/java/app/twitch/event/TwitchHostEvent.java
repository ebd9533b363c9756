/*
 * Defines a host event entry that has no user settings and matches by event type alone. runAction
 * returns 1 for any HostEvent and 2 otherwise, toJson writes only a type tag, and loadJson reads
 * nothing back. The view is a single rounded title label built in buildView, which createLabelPane
 * returns unchanged.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.twitch.event2.HostEvent;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchHostEvent extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public TwitchHostEvent() {
        setProperty("link_ref", "twitch-event-host");
    }

    @Override
    public void execute(StringMap valueMap) {

    }

    @Override
    public int runAction(Config event, Page page, int scope, int runtype, StringMap buttonState, ClientConnection clientconnection) {
        // No name or value check is made, so every HostEvent returns 1; other Config types and
        // null return 2.
        if (event instanceof HostEvent) {
            return 1;
        }
        return 2;
    }

    @Override
    public String getType() {
        return "ON_TWITCH_NEW_HOST_EVENT";
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // Only KEY_TYPE is written, holding the same string getType returns; no option values are
        // stored.
        JSONObject d = new JSONObject();
        d.put("KEY_TYPE", "ON_TWITCH_NEW_HOST_EVENT");
        return d;
    }

    @Override
    public void loadJson(String string) {
    }

    @Override
    public String getLegacyName() {
        // Delegates to getName2, so the legacy name and the display name are always the same text.
        return getName2();
    }

    @Override
    public String getTitle() {
        return "On Twitch Host event";
    }

    @Override
    public String getName2() {
        return "On Twitch Host Event";
    }

    @Override
    public Color getColor() {
        // Index 0 is also used by the raid entry, so both draw with the same theme colours.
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


        // event title
        Label eventTitle = new Label(Messages.getMessage("OnTwitchHostEvent.event_text"));
        // Only the top corners are rounded (10 10 0 0), and the 36px height matches the raid
        // entry's panel.
        eventTitle.setStyle("-fx-background-color: " + cHex + ";-fx-background-radius: 10 10 0 0; -fx-pref-height: 36px;" + "-fx-padding: 0 20 0 20;" + "-fx-text-fill: #ffffff;");
        eventContainerHbox.getChildren().add(eventTitle);
        // The margins go on the label inside the HBox, not on the HBox itself.
        HBox.setMargin(eventTitle, new Insets(marginTop, 0, marginBottom, 0));

        // return main hbox
        return eventContainerHbox;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }

}
