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

/**
 * Trigger block that passes cheer events whose bit count lies in the inclusive range from minBits
 * to maxBits.
 */
public class BitsEvent extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    private int minBits = 0;
    /**
     * A maxBits of -1 marks an old-style setting with no stored upper bound. loadJson replaces it
     * using the separator.
     */
    private int maxBits = -1;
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
    public void execute(StringMap paramMap) {

    }

    /**
     * Returns 1 on a match and 2 otherwise. While maxBits is still -1, no bit count satisfies the
     * check, so nothing matches.
     */
    @Override
    public int runAction(Config paramConfig, Page paramPage, int paramInt1, int paramInt2, StringMap paramMap, ClientConnection paramClientConnection) {
        if (!(paramConfig instanceof app.twitch.event2.BitsEvent)) return 2;
        int bits = ((app.twitch.event2.BitsEvent) paramConfig).getBits();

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
     * TwC is written for compatibility, but the range itself is fully described by TwA and TwAE.
     */
    @Override
    public JSONObject toJson() {
        JSONObject effect = new JSONObject();
        effect.put("KEY_TYPE", "ON_TWITCH_BITS_EVENT");
        effect.put("TwA", this.minBits);
        effect.put("TwAE", this.maxBits);
        effect.put("TwC", this.separator);

        return effect;
    }

    @Override
    public void loadJson(String paramString) {
        JSONObject json = new JSONObject(paramString);

        if (json.has("TwA")) this.minBits = json.getInt("TwA");
        if (json.has("TwAE")) this.maxBits = json.getInt("TwAE");
        if (json.has("TwC")) this.separator = json.getString("TwC");

        // no upper bound stored: derive the range from the comparison sign
        if (this.maxBits == -1) {
            if (this.separator.equalsIgnoreCase("=")) {
                this.maxBits = this.minBits;
            } else if (this.separator.equalsIgnoreCase(">")) {
                this.minBits += 1;
                this.maxBits = 100000;
            } else if (this.separator.equalsIgnoreCase("<")) {
                // maxBits must be set before minBits is reset to 0, because it is derived from the
                // old minBits.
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

    @Override
    public String getName2() {
        // The name shows the current bounds. A -1 upper bound appears as is.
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

    public void setMaxBits(int MaxBits) {
        this.maxBits = MaxBits;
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
    public Pane createLabelPane(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        return buildPane(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5);
    }

    public HBox buildPane(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5) {
        String str1 = Colors.fromFxColor(getColor());
        String str2 = Colors.fromFxColor(getAltColor());
        HBox localHBox = new HBox(0.0D);

        Label label = new Label(Messages.getMessage("OnNewTwitchBitsEvent.prefix_text"));
        label.setStyle("-fx-background-color: " + str1 + ";"
                + "-fx-background-radius: 10 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        localHBox.getChildren().add(label);

        StackPane flowPane1 = new StackPane();
        flowPane1.setStyle("-fx-background-color: " + str1 + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-text-fill: #ffffff;");

        this.minField = new TextField();
        minField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        minField.setStyle("-fx-background-color: " + str2 + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;");

        // Text that does not parse, including an empty field, is stored as 0, and negative values
        // are clamped to 0. The field text itself is left unchanged, so it can show a value
        // different from the stored one.
        minField.textProperty().addListener((obs, oldString, newString) -> {
            if (!oldString.equalsIgnoreCase(newString)) {
                int tempInt = 0;
                try {
                    tempInt = Integer.parseInt(newString);
                } catch (NumberFormatException ignored) {
                }
                setMinBits(Math.max(0, tempInt));
                ThreadUtils.refreshField(this.minField);
                updateLink(link);
            }

        });

        // A -1 is displayed as 0. Because setText fires the listener, opening the pane can store 0
        // in place of -1.
        this.minField.setText("" + Math.max(0, getMinBits()));
        ThreadUtils.refreshField(this.minField);

        flowPane1.getChildren().add(this.minField);

        localHBox.getChildren().add(flowPane1);

        Label flowPane2 = new Label(Messages.getMessage("OnNewTwitchBitsEvent.and"));
        flowPane2.setStyle("-fx-background-color: " + str1 + ";"
                + "-fx-background-radius: 0 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        localHBox.getChildren().add(flowPane2);

        StackPane flowPane3 = new StackPane();
        flowPane3.setStyle("-fx-background-color: " + str1 + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-background-radius: 0 10 0 0;"
                + "-fx-padding: 0 20 0 10;"
                + "-fx-text-fill: #ffffff;");

        this.maxField = new TextField();
        this.maxField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);
        this.maxField.setStyle("-fx-background-color: " + str2 + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        // Same parsing as the minimum field. No check keeps maxBits at or above minBits, so a
        // reversed range matches no events.
        this.maxField.textProperty().addListener((obs, oldString, newString) -> {
            if (!oldString.equalsIgnoreCase(newString)) {
                int tempInt = 0;
                try {
                    tempInt = Integer.parseInt(newString);
                } catch (NumberFormatException localException) {
                }
                setMaxBits(Math.max(0, tempInt));
                ThreadUtils.refreshField(this.maxField);
                updateLink(link);
            }

        });

        this.maxField.setText("" + Math.max(0, getMaxBits()));
        ThreadUtils.refreshField(this.maxField);
        flowPane3.getChildren().add(this.maxField);
        localHBox.getChildren().add(flowPane3);

        HBox.setMargin(label, new Insets(paramInt2, 0.0D, paramInt3, 0.0D));
        HBox.setMargin(flowPane1, new Insets(paramInt2, 0.0D, paramInt3, 0.0D));
        HBox.setMargin(flowPane2, new Insets(paramInt2, 0.0D, paramInt3, 0.0D));
        HBox.setMargin(flowPane3, new Insets(paramInt2, 0.0D, paramInt3, 0.0D));
        return localHBox;
    }

}
