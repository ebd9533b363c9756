/*
 * Defines an event that accepts an incoming SubEvent only when both its sub type and its tier are
 * switched on among this instance's ten flags. Each flag is saved to JSON and restored from it
 * under its own short key. buildPane gives one checkbox per flag, and each checkbox's handler
 * writes straight into its field, so the JSON and the match check follow every toggle. runAction
 * checks the event through isSubTypeAllowed and isTierAllowed, which map numeric codes to flags
 * and reject any code they do not know.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.twitch.event2.SubEvent;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class NewSubEvent extends Action2 {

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
     * One flag per sub-type code handled in isSubTypeAllowed.
     */
    boolean normalSub = true;
    boolean resub = true;
    boolean giftSub = true;
    boolean anonGiftSub = true;
    /**
     * The two regift flags start off, so a fresh instance rejects sub types 5 and 6 until they are
     * enabled.
     */
    boolean regiftSub = false;
    boolean anonRegiftSub = false;
    /**
     * One flag per tier code handled in isTierAllowed; all four start enabled.
     */
    boolean primeTier = true;
    boolean tierOne = true;
    boolean tierTwo = true;
    boolean tierThree = true;

    public NewSubEvent() {
        this.setProperty("link_ref", "twitch-on-new-subscriber");
    }

    @Override
    public void execute(StringMap variables) {

    }

    /**
     * Returns 2 when the config is not a SubEvent, its type is off or its tier is off, and returns
     * 1 only when both checks pass; a type 3 sub at tier 2000 gives 1 only if giftSub and tierTwo
     * are both true.
     */
    @Override
    public int runAction(Config config, Page page, int col, int row, StringMap variables, ClientConnection connection) {
        if (!(config instanceof SubEvent)) return 2;
        SubEvent subEvent = (SubEvent) config;
        if (!isSubTypeAllowed(subEvent.getSubType())) return 2;
        if (!isTierAllowed(subEvent.getTier())) return 2;
        return 1;
    }

    @Override
    public String getType() {
        return "ON_TWITCH_NEW_SUB_EVENT";
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Writes all ten flags every time, so loading this output always finds kTP and never uses the
     * prime fallback.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "ON_TWITCH_NEW_SUB_EVENT");
        json.put("kSTN", this.normalSub);
        json.put("kSTR", this.resub);
        json.put("kSTG", this.giftSub);
        json.put("kSTAG", this.anonGiftSub);
        json.put("kSTARG", this.anonRegiftSub);
        json.put("kSTRG", this.regiftSub);
        json.put("kTP", this.primeTier);
        json.put("kT1", this.tierOne);
        json.put("kT2", this.tierTwo);
        json.put("kT3", this.tierThree);
        return json;
    }

    /**
     * Missing keys keep the current values, which for a fresh instance are the field defaults.
     */
    @Override
    public void loadJson(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        if (json.has("kSTN")) this.normalSub = json.getBoolean("kSTN");
        if (json.has("kSTR")) this.resub = json.getBoolean("kSTR");
        if (json.has("kSTG")) this.giftSub = json.getBoolean("kSTG");
        if (json.has("kSTAG")) this.anonGiftSub = json.getBoolean("kSTAG");
        // kSTARG goes to anonRegiftSub and kSTRG goes to regiftSub; the key order here differs
        // from the field order.
        if (json.has("kSTARG")) this.anonRegiftSub = json.getBoolean("kSTARG");
        if (json.has("kSTRG")) this.regiftSub = json.getBoolean("kSTRG");

        // The tier keys are read before the prime fallback below, because the fallback depends on
        // the loaded tierOne.
        if (json.has("kT1")) this.tierOne = json.getBoolean("kT1");
        if (json.has("kT2")) this.tierTwo = json.getBoolean("kT2");
        if (json.has("kT3")) this.tierThree = json.getBoolean("kT3");
        if (json.has("kTP")) {
            this.primeTier = json.getBoolean("kTP");
        } else { // no prime setting stored: follow tier one
            // Example: {"kT1": false} with no kTP leaves primeTier false, while an empty object
            // leaves tierOne true and so primeTier true.
            if (this.tierOne) {
                this.primeTier = true;
            } else {
                this.primeTier = false;
            }
        }
    }

    @Override
    public String getLegacyName() {
        return getName2();
    }

    @Override
    public String getTitle() {
        return "On Twitch New Sub event";
    }

    @Override
    public String getName2() {
        return "On New Twitch Subcriber Event";
    }

    @Override
    public Color getColor() {
        return ThemeColors.primaryColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.secondaryColor(0);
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
     * Only marginTop and marginBottom are used here; they become the top and bottom margins of
     * every section.
     */
    public HBox buildPane(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        // Holds, left to right, the event label, the sub-type column, the tier label and the tier
        // column; the first and the last carry the rounded top corners.
        HBox box = new HBox(0.0D);

        Label label = new Label(Messages.getMessage("OnNewSubscriberEvent.event_text"));
        label.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 10 0 0 0;" + "-fx-padding: 11 0 0 20;" + "-fx-text-fill: #ffffff;");
        box.getChildren().add(label);

        HBox subTypePane = new HBox();
        subTypePane.setStyle("-fx-background-color: " + color + ";" + "-fx-padding: 7 5 4 20;" + "-fx-text-fill: #ffffff;");

        final CheckBox normalSubCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_normal"), color, altColor);
        normalSubCheckBox.setSelected(normalSub);
        // The flag is updated on each toggle, by mouse or keyboard.
        normalSubCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                normalSub = normalSubCheckBox.isSelected();
            }
        });

        final CheckBox resubCheckbox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_resub"), color, altColor);
        resubCheckbox.setSelected(resub);
        resubCheckbox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                resub = resubCheckbox.isSelected();
            }
        });

        final CheckBox giftSubCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_gift_sub"), color, altColor);
        giftSubCheckBox.setSelected(giftSub);
        giftSubCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                giftSub = giftSubCheckBox.isSelected();
            }
        });

        final CheckBox anonGiftSubCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_anon_gift_sub"), color, altColor);
        anonGiftSubCheckBox.setSelected(anonGiftSub);
        anonGiftSubCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                anonGiftSub = anonGiftSubCheckBox.isSelected();
            }
        });
        final CheckBox anonRegiftSubCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_anon_regift_sub"), color, altColor);
        anonRegiftSubCheckBox.setSelected(anonRegiftSub);
        anonRegiftSubCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                anonRegiftSub = anonRegiftSubCheckBox.isSelected();
            }
        });

        final CheckBox regiftSubCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_type_regift_sub"), color, altColor);
        regiftSubCheckBox.setSelected(regiftSub);
        regiftSubCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                regiftSub = regiftSubCheckBox.isSelected();
            }
        });

        VBox subTypeVertBox = new VBox();

        subTypeVertBox.setPadding(new Insets(6, 0, 5, 0));
        subTypeVertBox.setStyle("-fx-background-color: " + color + ";" + "-fx-text-fill: #ffffff;");
        // The regift box is placed before the anonymous gift box, so reading down the column the
        // type codes run 1, 2, 3, 5, 4, 6.
        subTypeVertBox.getChildren().addAll(normalSubCheckBox, resubCheckbox, giftSubCheckBox, regiftSubCheckBox, anonGiftSubCheckBox, anonRegiftSubCheckBox);

        VBox.setMargin(normalSubCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(resubCheckbox, new Insets(2, 2, 2, 2));
        VBox.setMargin(giftSubCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(regiftSubCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(anonGiftSubCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(anonRegiftSubCheckBox, new Insets(2, 2, 2, 2));

        box.getChildren().add(subTypeVertBox);

        Label tierLabel = new Label(Messages.getMessage("OnNewSubscriberEvent.prefix_tier_selection"));
        tierLabel.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 0 0 0;" + "-fx-padding: 11 0 0 20;" + "-fx-text-fill: #ffffff;");
        box.getChildren().add(tierLabel);


        // The tier column ends the row, so it carries the top-right rounding.
        VBox tierPane = new VBox();
        tierPane.setPadding(new Insets(6, 0, 5, 0));
        tierPane.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 0 0;" + "-fx-text-fill: #ffffff;");

        final CheckBox tierOneCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_tier_one"), color, altColor);
        tierOneCheckBox.setSelected(tierOne);
        tierOneCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                tierOne = tierOneCheckBox.isSelected();
            }
        });
        final CheckBox tierTwoCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_tier_two"), color, altColor);
        tierTwoCheckBox.setSelected(tierTwo);
        tierTwoCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                tierTwo = tierTwoCheckBox.isSelected();
            }
        });
        final CheckBox tierThreeCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_tier_three"), color, altColor);
        tierThreeCheckBox.setSelected(tierThree);
        tierThreeCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                tierThree = tierThreeCheckBox.isSelected();
            }
        });

        // The prime box is created and listed after the three numbered tiers, even though prime
        // maps to the lowest tier code, 1.
        final CheckBox primeTierCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.sub_tier_prime"), color, altColor);
        primeTierCheckBox.setSelected(primeTier);
        primeTierCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
                primeTier = primeTierCheckBox.isSelected();
            }
        });

        tierPane.getChildren().addAll(tierOneCheckBox, tierTwoCheckBox, tierThreeCheckBox, primeTierCheckBox);
        VBox.setMargin(tierOneCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(tierTwoCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(tierThreeCheckBox, new Insets(2, 2, 2, 2));
        VBox.setMargin(primeTierCheckBox, new Insets(2, 2, 2, 2));
        box.getChildren().add(tierPane);

        HBox.setMargin(label, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(tierLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(subTypeVertBox, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(tierPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));

        return box;
    }

    // 1 regular, 2 resub, 3 gifted, 4 anonymous gifted, 5 regifted, 6 anonymous regifted
    public boolean isSubTypeAllowed(int type) {
        // Any code outside 1 to 6, such as 0 or a negative, reaches default and returns false, so
        // runAction rejects it whatever the flags say.
        switch (type) {
            case 1:
                return this.normalSub;
            case 2:
                return this.resub;
            case 3:
                return this.giftSub;
            case 4:
                return this.anonGiftSub;
            case 5:
                return this.regiftSub;
            case 6:
                return this.anonRegiftSub;
            default:
                return false;
        }
    }

    // 1 prime, 1000 tier one, 2000 tier two, 3000 tier three
    public boolean isTierAllowed(int tier) {
        // Only these four exact codes can match; a value such as 1500 or 0 reaches default and is
        // rejected.
        switch (tier) {
            case 1:
                return this.primeTier;
            case 1000:
                return this.tierOne;
            case 2000:
                return this.tierTwo;
            case 3000:
                return this.tierThree;
            default:
                return false;
        }
    }

}
