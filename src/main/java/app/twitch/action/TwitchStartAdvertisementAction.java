/*
 * Starts a Twitch commercial whose length in seconds comes from a plain int field, not from the
 * keyed values other actions use. toJson writes that length and the enabled flag under fixed keys,
 * and loadJson reads them back. buildView assembles a three-part row: a prefix label, a combo box
 * of lengths and a postfix label. The combo writes its choice through setAdTime. execute passes
 * the current length to TwitchApi.startCommercial.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;

import java.awt.Color;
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

public class TwitchStartAdvertisementAction extends Action2 {

    /**
     * Integer codes held in a HashSet, so the order in which they are added has no effect.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * A new combo is made on every buildView call and stored here. It is not cached the way owner
     * is in the other actions.
     */
    ComboBox<String> comboBox;
    /**
     * Seconds. The default of 30 matches the first entry in the combo list.
     */
    private int adTime = 30;

    public TwitchStartAdvertisementAction() {
        // Only the link reference is set here. Title, name, colour and edit flag come from the
        // overrides below.
        setProperty("link_ref", "twitch-start-advertisement");
    }



    @Override
    public void execute(StringMap scopedMap) {
        // Uses whatever adTime holds at run time, as set by the combo or by loadJson.
        TwitchApi.startCommercial(adTime);
    }



    public int getAdTime() {
        return adTime;
    }

    public void setAdTime(int adTime) {
        this.adTime = adTime;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        // A fixed type key marks this action in saved data. toJsonString serialises the same
        // object.
        result.put("KEY_TYPE", "KEY_TWITCH_START_ADVERTISEMENT");
        result.put("kIEn", isEnabled());
        result.put("KEY_AD_TIME", adTime);
        return result;
    }

    @Override
    public void loadJson(String jsonString) {
        JSONObject jsonObject = new JSONObject(jsonString);
        // Missing keys leave current values in place, e.g. JSON without KEY_AD_TIME keeps the
        // default of 30. getInt throws if the value is not numeric.
        if (jsonObject.has("KEY_AD_TIME")) {
            adTime = jsonObject.getInt("KEY_AD_TIME");
        }
        // The enabled flag changes only when the key is present. If the value cannot be read as a
        // boolean, optBoolean falls back to true.
        if (jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String getLegacyName() {
        // For example, with a 60-second ad this yields "[Twitch Advertisement] Show advertisement
        // for 60 seconds".
        return "[" + getTitle() + "] " +  this.getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch Advertisement";
    }

    @Override
    public String getName2() {
        return "Show advertisement for " + adTime + " seconds";
    }

    @Override
    public Color getColor() {
        // Theme index 10, the same colour index the other Twitch actions set as kColorIndex.
        return ThemeSchemes.getColor(10);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.getAltColor(10);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        String bg_color = Colors.fromFxColor(getColor());
        String selected_color = Colors.fromFxColor(getAltColor());
        HBox view = new HBox();
        view.setSpacing(0);

        Label prefix = new Label(Messages.getMessage("TwitchStartAdertisementAction.prefix"));
        // CSS radii run top-left, top-right, bottom-right, bottom-left. Only the prefix's left
        // corners are rounded, by r on top and extra at the bottom.
        prefix.setStyle("-fx-background-color: "+ bg_color + ";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + "; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;" +
                "");
        view.getChildren().add(prefix);

        StackPane streamView = new StackPane();
        streamView.setStyle("-fx-background-color: "+ bg_color + ";\t" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;" +
                "");

        comboBox = new ComboBox<>();
        comboBox.setStyle("-fx-background-color: " + selected_color + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;");

        // Non-empty cells get the accent background. Empty cells have text and style cleared,
        // because the list reuses cell objects.
        comboBox.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + selected_color + ";");
                }
            }
        });
        comboBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // All six items are digit strings, so the chosen text parses to a length in
                // seconds.
                setAdTime(Integer.parseInt(comboBox.getValue()));
            }
        });

        // The value is set before the items are added, so a loaded length outside the list, e.g.
        // 45, still appears. The action handler is already attached, so this value change fires it
        // and stores the same number again.
        comboBox.setValue("" + getAdTime());

        comboBox.getItems().addAll("30", "60", "90", "120", "150", "180");


        streamView.getChildren().add(comboBox);
        view.getChildren().add(streamView);

        Label postfix = new Label(Messages.getMessage("TwitchStartAdertisementAction.postfix"));
        // The right corners are rounded by 10, closing the shape the prefix opened on the left.
        postfix.setStyle("-fx-background-color: "+ bg_color + ";" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 0;" +
                "-fx-text-fill: #ffffff;" +
                "");
        view.getChildren().add(postfix);


        // The margins are applied alike to all three parts so they line up.
        HBox.setMargin(prefix, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(streamView, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(postfix, new Insets(marginTop, 0, marginBottom, 0));

        return view;
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Builds a fresh view on every call, with no caching.
        return buildView(w, marginTop, marginBottom, r, extra);
    }



}
