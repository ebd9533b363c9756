/*
 * Matches incoming chat messages against a configured text and comparison mode, then filters them
 * by the sender's badges, returning 1 to let the chain continue or 2 to stop. The settings live in
 * plain fields: compareType and chatText drive the text test, and eight booleans drive the badge
 * test, with allBadges bypassing the other seven. buildSettingsBox creates controls whose handlers
 * write straight into those fields, so runAction sees edits at once. toJson and loadJson carry the
 * same fields through JSON. Modes are stored as numeric codes, and the combo box converts between
 * codes and translated labels with compareLabel and compareTypeOf.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.twitch.ChatMessage;
import app.twitch.event2.ChatMessageEvent;
import app.util.Colors;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.json.JSONObject;

public class TwitchChatMessageEvent extends Action2 {
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Group types this event is allowed in
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Compare Labels
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private static final String containsLabel;
    private static final String startsWithLabel;
    private static final String endsWithLabel;
    private static final String equalsLabel;
    private static final String doesNotContainLabel;
    private static final String isNotEqualLabel;

    static {
        // Resolved once when the class loads. These texts are both what the combo box shows and
        // what compareTypeOf matches on, so display and lookup always use the same strings.
        containsLabel = Messages.getMessage("OnNewTwitchChatMessageEvent.compare_contains");
        startsWithLabel = Messages.getMessage("OnNewTwitchChatMessageEvent.compare_starts_with");
        endsWithLabel = Messages.getMessage("OnNewTwitchChatMessageEvent.compare_ends_with");
        equalsLabel = Messages.getMessage("OnNewTwitchChatMessageEvent.compare_equals");
        doesNotContainLabel = Messages.getMessage("Compare.does_not_contain");
        isNotEqualLabel = Messages.getMessage("Compare.is_not_equal");
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Settings
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Compare types: 1 contains, 2 starts with, 3 ends with, 4 equals, 5 does not contain, 6 is not equal
    private int compareType = 1;
    /**
     * Compared case-insensitively. An empty text with mode 1 (contains) or 2 (starts with) matches
     * every message, since every string contains and starts with the empty string.
     */
    private String chatText = "";
    
    /**
     * When true, runAction skips the badge flags entirely. When false, at least one of the seven
     * flags below must be set and present on the message for the chain to continue.
     */
    boolean allBadges = true;
    boolean modBadge = false;
    boolean subBadge = false;
    boolean staffBadge = false;
    boolean adminBadge = false;
    boolean turboBadge = false;
    boolean broadcasterBadge = false;
    boolean vipBadge = false;
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> App objects
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    ComboBox<String> compareBox;
    private TextField textField;
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public String getLegacyName() { return getName2(); }
    /**
     * The same string is written under KEY_TYPE by toJson.
     */
    @Override public String getType() { return "ON_TWITCH_CHAT_MESSAGE_EVENT"; }

    @Override
    public String getTitle() {
        return "On Twitch Chat Message event";
    }

    @Override
    public String getName2() {
        // Builds a readable summary from the current settings. For example, code 2 with text "!hi"
        // gives the when-message text, the starts-with label and "!hi", joined by single spaces.
        return Messages.getMessage("Twitch.when_twitch_message") + " " + compareLabel(compareType) + " " + getChatText();
    }

    @Override
    public Color getColor() {
        return ThemeColors.colorAt(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(0);
    }

    public String getChatText() {
        return chatText;
    }

    public void setChatText(String newText) {
        this.chatText = newText;
    }

    public int getCompareType() {
        return compareType;
    }

    public void setCompareType(int compareType) {
        this.compareType = compareType;
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }
    
    public boolean getAllBadges() {
        return allBadges;
    }
    
    public boolean getModBadge() {
        return modBadge;
    }
    
    public boolean getSubBadge() {
        return subBadge;
    }

    public boolean getStaffBadge() {
        return staffBadge;
    }
    
    public boolean getAdminBadge() {
        return adminBadge;
    }
    
    public boolean getTurboBadge() {
        return turboBadge;
    }
    
    public boolean getBroadcasterBadge() {
        return broadcasterBadge;
    }
    
    public boolean getVipBadge() {
        return vipBadge;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Compare labels methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    private String compareLabel(int compareVal) {
        // Code 3 has no case of its own and falls to default, as does any unknown code such as 0
        // or 7. Every int therefore gets a label, and unknown ones read as ends with.
        switch (compareVal) {
            case 1:
                return containsLabel;
            case 2:
                return startsWithLabel;
            case 4:
                return equalsLabel;
            case 5:
                return doesNotContainLabel;
            case 6:
                return isNotEqualLabel;
            default:
                return endsWithLabel;
        }
    }

    /**
     * Inverse of compareLabel, matched case-insensitively. Text matching none of the five listed
     * labels, including the ends-with label itself, yields 3.
     */
    private int compareTypeOf(String compareText) {
        if (compareText.equalsIgnoreCase(containsLabel))
            return 1;
        else if (compareText.equalsIgnoreCase(doesNotContainLabel))
            return 5;
        else if (compareText.equalsIgnoreCase(startsWithLabel))
            return 2;
        else if (compareText.equalsIgnoreCase(isNotEqualLabel))
            return 6;
        else if (compareText.equalsIgnoreCase(equalsLabel))
            return 4;

        return 3;
    }
    
    @Override
    public void execute(StringMap s) {
        
    }

    // Returns 1 to run forward, 2 to stop
    @Override
    public int runAction(Config config, Page objs, int w, int o, StringMap globals, ClientConnection properties) {
        
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------
        // --> COMPARE MESSAGE
        // -------------------------------------------------------------------------------------------------------------------------------------------------------------
        boolean matches = false; {
            
            // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
            // --> On New Twitch Message.
            // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
            if (config instanceof ChatMessageEvent) {
                // The inner getMessage returns the text carried by the chat message object.
                String rawMessage = ((ChatMessageEvent)config).getMessage().getMessage();
                String compareMessage = getChatText();
                int compareType = getCompareType();
                
                // Each mode lowercases both sides. Modes 1, 2 and 5 do not trim, so for starts
                // with, a message " hello" does not match the text "hello".
                if (compareType == 1) {
                    if (rawMessage.toLowerCase().contains(compareMessage.toLowerCase())) {
                        matches = true;
                    }
                }
                else if (compareType == 5) {
                    if (!rawMessage.toLowerCase().contains(compareMessage.toLowerCase())) {
                        matches = true;
                    }
                }
                else if (compareType == 2) {
                    if (rawMessage.toLowerCase().startsWith(compareMessage.toLowerCase())) {
                        matches = true;
                    }
                }
                else if (compareType == 3) {
                    // Ends with trims both sides first, so the message "Nice play " matches the
                    // text "play".
                    if (rawMessage.toLowerCase().trim().endsWith(compareMessage.toLowerCase().trim())) {
                        matches = true;
                    }
                }
                else if (compareType == 4) {
                    // "*" is a wildcard only in this mode and makes every message match. The
                    // trimmed equality below can then only confirm the result.
                    if (compareMessage.equalsIgnoreCase("*")) {
                        matches = true;
                    }
                    if (rawMessage.trim().equalsIgnoreCase(compareMessage.trim())) {
                        matches = true;
                    }
                }
                else if (compareType == 6) {
                    // Is not equal has no wildcard. With text "*" it matches every message except
                    // one that is exactly "*" after trimming.
                    if (!rawMessage.trim().equalsIgnoreCase(compareMessage.trim())) {
                        matches = true;
                    }
                }
            }
            
            // matches can only be true when config was a ChatMessageEvent, so the cast below
            // cannot fail.
            if (matches) {
                
                // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                // --> Message is compared. Now to check badges.
                // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                ChatMessage chatMessage = ((ChatMessageEvent)config).getMessage();
                
                if (getAllBadges()) {
                    return 1;
                }
                else {
                    
                    // The else-if chain stops at the first badge that is both present and enabled.
                    // Any single match is enough, so the order of the checks does not change the
                    // result; for example, a moderator's message with modBadge set continues even
                    // if every other flag is false.
                    boolean willRun = false;
                    
                    if (chatMessage.isTurbo() && getTurboBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isAdmin() && getAdminBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isBroadcaster() && getBroadcasterBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isModerator() && getModBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isStaff() && getStaffBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isSubscriber() && getSubBadge()) {
                        willRun = true;
                    }

                    else if (chatMessage.isVip() && getVipBadge()) {
                        willRun = true;
                    }
                    
                    // If no enabled badge is present, including when all seven flags are false,
                    // control falls through to return 2.
                    if (willRun) {
                        return 1;
                    }
                }
            }
        }
        
        return 2;
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Constructor and JSON
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public TwitchChatMessageEvent() {
        super();
        
        setProperty("link_ref", "twitch-event-new-chat-message");
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        // KEY_TYPE records the type string. The remaining keys pair one-to-one with the keys read
        // in loadJson.
        jsonObj.put("KEY_TYPE", getType());
        jsonObj.put("TwChat", chatText);
        jsonObj.put("TwComp", compareType);
        jsonObj.put("kiALL", allBadges);
        jsonObj.put("kiM", modBadge);
        jsonObj.put("kiSU", subBadge);
        jsonObj.put("kiST", staffBadge);
        jsonObj.put("kiAD", adminBadge);
        jsonObj.put("kiB", broadcasterBadge);
        jsonObj.put("kiT", turboBadge);
        jsonObj.put("kiV", vipBadge);
        
        return jsonObj;
    }

    @Override
    public void loadJson(String loadJsonStr) {
        // Each key is applied only if present, so a missing key keeps the field's current value;
        // on a fresh instance that is the declared default, e.g. no kiALL leaves allBadges true. A
        // present key holding the wrong type makes the org.json getter throw JSONException.
        JSONObject jsonObject = new JSONObject(loadJsonStr);
        
        if (jsonObject.has("TwChat"))
            chatText = jsonObject.getString("TwChat");
        if (jsonObject.has("TwComp"))
            compareType = jsonObject.getInt("TwComp");
        if (jsonObject.has("kiALL"))
            allBadges = jsonObject.getBoolean("kiALL");
        if (jsonObject.has("kiM"))
            modBadge = jsonObject.getBoolean("kiM");
        if (jsonObject.has("kiSU"))
            subBadge = jsonObject.getBoolean("kiSU");
        if (jsonObject.has("kiST"))
            staffBadge = jsonObject.getBoolean("kiST");
        if (jsonObject.has("kiAD"))
            adminBadge = jsonObject.getBoolean("kiAD");
        if (jsonObject.has("kiB"))
            broadcasterBadge = jsonObject.getBoolean("kiB");
        if (jsonObject.has("kiT"))
            turboBadge = jsonObject.getBoolean("kiT");
        if (jsonObject.has("kiV"))
            vipBadge = jsonObject.getBoolean("kiV");
    }
    
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // --> Create settings box layout
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    public HBox buildSettingsBox(int w, int marginTop, int marginBottom, int r, int extra) {
        
        // Both colors are turned into hex strings so they can be spliced into the inline CSS
        // below.
        final String COLOR_HEX1 = Colors.fromFxColor(getColor());
        final String COLOR_HEX_ALT1 = Colors.fromFxColor(getAltColor());
        
        // Children are added left to right: prefix label, the two badge columns, text label,
        // comparison combo box, then text field.
        HBox formBox = new HBox();
        formBox.setSpacing(0.0d);
        
        // ---> Prefix box
        Label prefixLabel = new Label(Messages.getMessage("OnNewTwitchChatMessageEvent.prefix"));
        prefixLabel.setStyle("-fx-background-color: " + COLOR_HEX1 + ";-fx-background-radius: 10 0 0 0;-fx-padding: 11 0 0 20;-fx-text-fill: #ffffff;");
        formBox.getChildren().add(prefixLabel);
        
        // ---> Badges box
        HBox topHBox = new HBox();
        topHBox.setStyle("-fx-background-color: " + COLOR_HEX1 + ";-fx-padding: 7 5 4 20;-fx-text-fill: #ffffff;");
        
        VBox vBox = new VBox();
        vBox.setPadding(new Insets(6.0, 0.0, 5.0, 0.0));
        
        // Flags are updated on each toggle, by mouse or keyboard.
        CheckBox allBadgesCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_all"), COLOR_HEX1, COLOR_HEX_ALT1);
        // Each box starts from its stored flag, and its handler copies the new state into the
        // field on every toggle, so no separate save step exists.
        allBadgesCheckBox.setSelected(allBadges);
        allBadgesCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                allBadges = allBadgesCheckBox.isSelected();
            }
        });
        
        CheckBox subCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_sub"), COLOR_HEX1, COLOR_HEX_ALT1);
        subCheckBox.setSelected(subBadge);
        subCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                subBadge = subCheckBox.isSelected();
            }
        });
        
        CheckBox hasAdminCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_admin"), COLOR_HEX1, COLOR_HEX_ALT1);
        hasAdminCheckBox.setSelected(adminBadge);
        hasAdminCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                adminBadge = hasAdminCheckBox.isSelected();
            }
        });
        
        CheckBox turboOnlyCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_turbo"), COLOR_HEX1, COLOR_HEX_ALT1);
        turboOnlyCheckBox.setSelected(turboBadge);
        turboOnlyCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                turboBadge = turboOnlyCheckBox.isSelected();
            }
        });
        
        // The first column holds all, sub, admin and turbo. The second column, built below, holds
        // mod, staff, broadcaster and vip.
        vBox.getChildren().addAll(allBadgesCheckBox, subCheckBox, hasAdminCheckBox, turboOnlyCheckBox);
        
        VBox.setMargin(allBadgesCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(subCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(hasAdminCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(turboOnlyCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        
        VBox vBox2 = new VBox();
        vBox2.setPadding(new Insets(6.0, 0.0, 5.0, 0.0));
        
        CheckBox hasModCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_mod"), COLOR_HEX1, COLOR_HEX_ALT1);
        hasModCheckBox.setSelected(modBadge);
        hasModCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                modBadge = hasModCheckBox.isSelected();
            }
        });
        
        CheckBox hasStaffCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_staff"), COLOR_HEX1, COLOR_HEX_ALT1);
        hasStaffCheckBox.setSelected(staffBadge);
        hasStaffCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                staffBadge = hasStaffCheckBox.isSelected();
            }
        });
        
        CheckBox broadcasterCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_broadcaster"), COLOR_HEX1, COLOR_HEX_ALT1);
        broadcasterCheckBox.setSelected(broadcasterBadge);
        broadcasterCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                broadcasterBadge = broadcasterCheckBox.isSelected();
            }
        });
        
        CheckBox vipCheckBox = Action2.createCheckBox(Messages.getMessage("Twitch.chat_message_badge_vip"), COLOR_HEX1, COLOR_HEX_ALT1);
        vipCheckBox.setSelected(vipBadge);
        vipCheckBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent mouseEvt) {
                vipBadge = vipCheckBox.isSelected();
            }
        });
        
        vBox2.getChildren().addAll(hasModCheckBox, hasStaffCheckBox, broadcasterCheckBox, vipCheckBox);
        
        VBox.setMargin(hasModCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(hasStaffCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(broadcasterCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        VBox.setMargin(vipCheckBox, new Insets(2.0, 2.0, 2.0, 2.0));
        
        topHBox.getChildren().addAll(vBox, vBox2);
        formBox.getChildren().add(topHBox);
        
        // ---> Text label
        Label textLabel = new Label(Messages.getMessage("OnNewTwitchChatMessageEvent.event_text"));
        textLabel.setStyle("-fx-background-color: " + COLOR_HEX1 + ";-fx-padding: 11 0 0 0;-fx-text-fill: #ffffff;");
        formBox.getChildren().add(textLabel);
        
        // ---> Combo box
        StackPane comboStackPane = new StackPane();
        comboStackPane.setStyle("-fx-background-color: red;-fx-max-height: 36px;-fx-padding: 7 10 0 10;-fx-text-fill: #ffffff;");
        StageControls.setPaneHeight(comboStackPane, 36);
        
        // The action handler is attached before the setValue further down, so that first setValue
        // already runs it.
        compareBox = new ComboBox<String>();
        compareBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // A null value is replaced with the label of the current code, so compareTypeOf
                // never receives null.
                if (compareBox.getValue() == null) {
                    compareBox.setValue(compareLabel(compareType));
                }
                
                // Converts the shown label back to its code, then refreshes the link so it
                // reflects the new mode.
                compareType = compareTypeOf(compareBox.getValue());
                updateLink(link);
            }
        });
        
        // Items are listed in code order 1, 5, 2, 3, 4, 6 rather than numerically. compareTypeOf
        // maps by text, so reordering them changes no stored code.
        compareBox.getItems().add(containsLabel);
        compareBox.getItems().add(doesNotContainLabel);
        compareBox.getItems().add(startsWithLabel);
        compareBox.getItems().add(endsWithLabel);
        compareBox.getItems().add(equalsLabel);
        compareBox.getItems().add(isNotEqualLabel);
        
        compareBox.setStyle("-fx-background-color: " + COLOR_HEX_ALT1 + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        compareBox.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override public ListCell<String> call(ListView<String> p) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused, so empty or null cells clear both text and style;
                        // otherwise they would keep the previous item's look.
                        if (!empty && item != null) {
                            setText(item);
                            setStyle("-fx-background-color: " + COLOR_HEX_ALT1 + ";");
                        } else {
                            setText(null);
                            setStyle(null);
                        }
                    }
                }; // return an instance of anonymous ListCell
            }
        });
        
        // Setting the value fires the action handler, so compareType is rewritten from its own
        // label. A stored unknown code such as 9 shows the ends-with label and becomes 3 here.
        compareBox.setValue(compareLabel(compareType));
        
        comboStackPane.getChildren().add(compareBox);
        formBox.getChildren().add(comboStackPane);
        
        StackPane pane = new StackPane();
        pane.setStyle("-fx-background-color: blue;\t-fx-max-height: 36px;-fx-background-radius: 0 10 0 0;-fx-padding: 7 20 0 20;-fx-text-fill: #ffffff;");
        StageControls.setPaneHeight(pane, 36);
        
        textField = new TextField();
        // Consuming the request suppresses the text field's default context menu.
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, (event) -> event.consume());
        
        textField.setStyle("-fx-background-color: " + COLOR_HEX_ALT1 + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        textField.textProperty().addListener((ov, oldValue, newValue) -> {
            // Because the setText below starts from an empty field, a non-empty saved text still
            // triggers one store and link update.
            if (!oldValue.equals(newValue)) {
                setChatText(newValue);
                // Focus is requested again after each change, keeping the caret in this field
                // while typing.
                ThreadUtils.requestFocus(textField);
                updateLink(link);
            }
        });
        textField.setText(getChatText());
        
        // Deferred with runLater, so the focus request runs after the current handling, once this
        // box has been returned to the caller.
        Platform.runLater(() -> ThreadUtils.requestFocus(textField));
        
        pane.getChildren().add(textField);
        formBox.getChildren().add(pane);
        
        // Only the combo box and text field panes take the caller's top and bottom margins. The
        // labels and badge columns keep none.
        HBox.setMargin(pane, new Insets(marginTop, 0.0d, marginBottom, 0.0d));
        HBox.setMargin(comboStackPane, new Insets(marginTop, 0.0d, marginBottom, 0.0d));
        
        return formBox;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Delegates with the same arguments, so both entry points build an identical settings box.
        return buildSettingsBox(w, marginTop, marginBottom, r, extra);
    }

}
