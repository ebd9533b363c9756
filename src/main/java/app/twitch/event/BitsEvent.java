/*
 * Defines an event that accepts an incoming config only when it is the event2 bits type and its
 * bit count lies inside the inclusive range minBits to maxBits. The range is saved to JSON under
 * short keys. When no upper bound is stored, loadJson rebuilds the range from one value plus a
 * comparison sign. buildPane makes the editor row, and its two text fields write straight into
 * minBits and maxBits as the user types, so toJson and runAction see each edit at once.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class BitsEvent extends Action2 {

    /**
     * Integer codes 0, 1 and 3, filled once when the class loads; nothing in this class reads the
     * set itself.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Inclusive lower bound checked by runAction; the editor clamps typed values so they are never
     * below 0.
     */
    private int minBits = 0;
    /**
     * Inclusive upper bound; -1 means none is stored yet, which loadJson replaces using separator.
     * While it stays -1, no bit count of 0 or more passes runAction's check.
     */
    private int maxBits = -1;
    /**
     * Comparison sign read only by loadJson when it derives the range; "=", ">" and "<" are
     * recognised case-insensitively, and any other value leaves maxBits at -1.
     */
    private String separator = "=";

    private TextField minField;
    private TextField maxField;

    public BitsEvent() {
        this.setProperty("link_ref", "twitch-event-bits");
    }

    @Override
    public String getType() {
        return "ON_TWITCH_BITS_EVENT";
    }

    @Override
    public void execute(StringMap variables) {

    }

    /**
     * Returns 2 when the config is not a bits event or its count is outside the inclusive range,
     * and 1 otherwise; with min 10 and max 50, counts 10 and 50 give 1 while 9 and 51 give 2.
     */
    @Override
    public int runAction(Config config, Page page, int col, int row, StringMap variables, ClientConnection connection) {
        if (!(config instanceof app.twitch.event2.BitsEvent)) return 2;
        int bits = ((app.twitch.event2.BitsEvent) config).getBits();

        int tempMin = getMinBits();
        int tempMax = getMaxBits();

        if (!(tempMin <= bits && tempMax >= bits)) return 2;
        return 1;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Writes all three values under fixed keys, so loading this output finds TwAE and skips the
     * derivation unless maxBits is still -1.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "ON_TWITCH_BITS_EVENT");
        json.put("TwA", this.minBits);
        json.put("TwAE", this.maxBits);
        json.put("TwC", this.separator);

        return json;
    }

    /**
     * Keys that are absent keep the current field values, so a partial object changes only the
     * values it names.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject json = new JSONObject(jsonString);

        if (json.has("TwA")) this.minBits = json.getInt("TwA");
        if (json.has("TwAE")) this.maxBits = json.getInt("TwAE");
        if (json.has("TwC")) this.separator = json.getString("TwC");

        // no upper bound stored: derive the range from the comparison sign
        if (this.maxBits == -1) {
            // Worked cases: TwA 100 with ">" gives 101 to 100000, with "<" gives 0 to 99, and with
            // "=" sets both bounds to 100.
            if (this.separator.equalsIgnoreCase("=")) {
                this.maxBits = this.minBits;
            } else if (this.separator.equalsIgnoreCase(">")) {
                this.minBits += 1;
                this.maxBits = 100000;
            } else if (this.separator.equalsIgnoreCase("<")) {
                // maxBits is set before minBits is cleared because it needs the original lower
                // value.
                this.maxBits = this.minBits - 1;
                this.minBits = 0;
            }
        }
    }

    @Override
    public String getLegacyName() {
        return getName2();
    }

    @Override
    public String getTitle() {
        return "On Twitch Bits spend event";
    }

    /**
     * Shows the raw bounds, so an upper bound that was never set appears as -1.
     */
    @Override
    public String getName2() {
        return "When Twitch bits received between " + minBits + " and " + maxBits;
    }

    @Override
    public Color getColor() {
        return ThemeColors.primaryColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.secondaryColor(0);
    }

    public int getMinBits() {
        return this.minBits;
    }

    public void setMinBits(int minBits) {
        this.minBits = minBits;
    }

    public int getMaxBits() {
        return this.maxBits;
    }

    public void setMaxBits(int maxBits) {
        this.maxBits = maxBits;
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildPane(w, marginTop, marginBottom, r, extra);
    }

    /**
     * Lays out, left to right, the prefix label, the min field, the "and" label and the max field
     * in one HBox; only marginTop and marginBottom affect the layout.
     */
    public HBox buildPane(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        HBox box = new HBox(0.0D);

        Label label = new Label(Messages.getMessage("OnNewTwitchBitsEvent.prefix_text"));
        label.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 10 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        box.getChildren().add(label);

        StackPane minPane = new StackPane();
        minPane.setStyle("-fx-background-color: " + color + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");

        this.minField = new TextField();
        // Consuming the request stops the field's default context menu from opening.
        minField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        minField.setStyle("-fx-background-color: " + altColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

        // Empty or non-numeric text is treated as 0 and negative input is clamped to 0, so "abc"
        // and "-5" both store minBits 0.
        minField.textProperty().addListener((obs, oldString, newString) -> {
            if (!oldString.equalsIgnoreCase(newString)) {
                int value = 0;
                try {
                    value = Integer.parseInt(newString);
                } catch (NumberFormatException ignored) {
                }
                setMinBits(Math.max(0, value));
                ThreadUtils.refreshField(this.minField);
                updateLink(link);
            }

        });

        // The listener is attached before this call and a new field starts empty, so setting the
        // text fires it once, which stores the clamped value and calls updateLink.
        this.minField.setText("" + Math.max(0, getMinBits()));
        ThreadUtils.refreshField(this.minField);

        minPane.getChildren().add(this.minField);

        box.getChildren().add(minPane);

        Label andLabel = new Label(Messages.getMessage("OnNewTwitchBitsEvent.and"));
        andLabel.setStyle("-fx-background-color: " + color + ";"
                + "-fx-background-radius: 0 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        box.getChildren().add(andLabel);

        StackPane maxPane = new StackPane();
        maxPane.setStyle("-fx-background-color: " + color + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-background-radius: 0 10 0 0;"
                + "-fx-padding: 0 20 0 10;"
                + "-fx-text-fill: #ffffff;");

        this.maxField = new TextField();
        this.maxField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        this.maxField.setStyle("-fx-background-color: " + altColor + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        this.maxField.textProperty().addListener((obs, oldString, newString) -> {
            if (!oldString.equalsIgnoreCase(newString)) {
                int value = 0;
                try {
                    value = Integer.parseInt(newString);
                } catch (NumberFormatException ignored) {
                }
                setMaxBits(Math.max(0, value));
                ThreadUtils.refreshField(this.maxField);
                updateLink(link);
            }

        });

        // This works as for the min field, with one more effect: a maxBits of -1 is shown as "0",
        // and the listener then stores 0 in place of -1.
        this.maxField.setText("" + Math.max(0, getMaxBits()));
        ThreadUtils.refreshField(this.maxField);
        maxPane.getChildren().add(this.maxField);
        box.getChildren().add(maxPane);

        HBox.setMargin(label, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(minPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(andLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(maxPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        return box;
    }

}
