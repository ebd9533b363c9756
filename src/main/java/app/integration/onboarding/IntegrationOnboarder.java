/*
 * Builds and opens the modal setup wizard for one integration. show fills an IntegrationCategory
 * through the setup method matching the id, then hands it to an OnboardingStage owned by the main
 * window. Each setup method adds an intro page with the guide address, one or more custom pages
 * whose boxes hold numbered rows from stepRow, and a closing page. Text fields write their trimmed
 * value to Pref on every change, and most restart a static Timer so a follow-up task runs only
 * once typing pauses. The bridge page instead polls the chosen bridge on its own thread until
 * pairing succeeds or the tries run out.
 */
package app.integration.onboarding;

import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.model.HueConnectedMsg;
import app.main.MainStage;
import app.util.EventBusHolder;
import app.util.HttpRequests;
import app.util.StageControls;

import java.util.Timer;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationOnboarder {

    /**
     * One timer per debounced field, shared by every stage opened through show. Each keystroke
     * cancels the current timer, which drops its pending task, and replaces it, so only the last
     * edit within the delay triggers a reconnect or status refresh.
     */
    private static Timer obsTimer, photoshopTimer, twitchChatTimer;

    /**
     * The type is the integration's id; an unknown value still opens a stage, just with an empty
     * category.
     */
    public static void show(int type){
        IntegrationCategory category = new IntegrationCategory();
        category.setIntegrationId(type);
        // Ids handled are 6, 11, 15, 19 and 20. The pages for 15, 20, 19 and 6 also put the same
        // id on a control as user data.
        switch (type){
            case 6: setupObs(category); break;
            case 11: setupTwitch(category); break;
            case 15: setupHue(category); break;
            case 19: setupPhotoshop(category); break;
            case 20: setupLightroom(category); break;
            default: break;
        }

        // The stage is built only after the category is complete. initOwner and initModality must
        // run before show, because JavaFX rejects them once the window is showing.
        OnboardingStage stage = new OnboardingStage(category);
        stage.initOwner(MainStage.instance);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }

    /**
     * Builds two custom pages: the first collects the account access token, the second the chat
     * token. Only the chat token field schedules ReconnectTwitchTask, 2000 ms after its last
     * change.
     */
    private static void setupTwitch(IntegrationCategory category) {
        String title = Messages.getMessage("ActionCat.twitch");
        String doc = "https://www.app-vendor.example/blog/post/tutorials/start-using-twitch.php";
        category.setDescription(title);
        category.setGuideUrl(doc);

        // Added ahead of the custom pages built below, with the guide address.
        category.addIntegration(new IntegrationPage(1, title, "twitch", doc));

        VBox vboxConnect = new VBox();
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.explain_setup_step", title));
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        label.setWrapText(true);
        vboxConnect.getChildren().add(label);

        // Step numbers are passed by hand, so the chat page continues at 2 instead of restarting
        // at 1.
        vboxConnect.getChildren().add(stepRow(1, Messages.getMessage("IntegrationOnboarder.Twitch.step_one_authenticate_twitch")));

        Hyperlink linkAuth = new Hyperlink(Messages.getMessage("IntegrationOnboarder.Twitch.link_label_authenticate_account"));
        linkAuth.setOnAction(new AuthenticateAccountHandler());
        linkAuth.setPadding(new Insets(10, 0,0,70));
        vboxConnect.getChildren().add(linkAuth);

        TextField fieldAuth = new TextField();
        fieldAuth.getStyleClass().add("StandardTextfield");
        // Saved trimmed on every change, so pasting " abc " stores "abc". No task is scheduled
        // from this field.
        fieldAuth.textProperty().addListener((observableValue, oldVal, newVal) -> {
            Pref.getInstance().setTwitchAccessToken(newVal.trim());
        });
        StageControls.setControlWidth(fieldAuth,150);
        VBox.setMargin(fieldAuth, new Insets(10,30,0,70));
        vboxConnect.getChildren().add(fieldAuth);

        category.addIntegration(new IntegrationPage(99, title, "twitch", Messages.getMessage("IntegrationOnboarder.Twitch.connect_account"), vboxConnect));

        VBox vboxChat = new VBox();
        vboxChat.getChildren().add(label);

        vboxChat.getChildren().add(stepRow(2, Messages.getMessage("IntegrationOnboarder.Twitch.step_two_authenticate_chat")));
        Hyperlink linkChat = new Hyperlink(Messages.getMessage("IntegrationOnboarder.Twitch.link_label_authenticate_chat"));
        linkChat.setOnAction(new AuthenticateChatHandler());
        linkChat.setPadding(new Insets(10, 0,0,70));
        vboxChat.getChildren().add(linkChat);

        TextField field = new TextField();
        field.getStyleClass().add("StandardTextfield");
        field.textProperty().addListener((observableValue, oldVal, newVal) -> {
            Pref.getInstance().setTwitchChatToken(newVal.trim());
            // Restart the delay so the reconnect only runs once typing has stopped
            if(twitchChatTimer != null) {
                try {
                    twitchChatTimer.cancel();
                }catch (Exception ignore){
                }
            }
            // A fresh Timer is needed each time, because a cancelled Timer refuses to schedule
            // further tasks.
            twitchChatTimer = new Timer();
            twitchChatTimer.schedule(new ReconnectTwitchTask(), 2000);
        });
        StageControls.setControlWidth(field,150);
        VBox.setMargin(field, new Insets(10,30,0,70));
        vboxChat.getChildren().add(field);

        category.addIntegration(new IntegrationPage(99, title, "twitch", Messages.getMessage("IntegrationOnboarder.Twitch.connect_chat"), vboxChat));

        category.addIntegration(new IntegrationPage(2, title, "twitch", doc));
    }

    /**
     * Builds one custom page with a combo box of bridge addresses and a second step row. That row
     * stays hidden until an address is picked.
     */
    private static void setupHue(IntegrationCategory category) {

        String title = Messages.getMessage("ActionCat.philips_hue");
        String doc = "https://www.app-vendor.example/blog/post/tutorials/start-using-philips-hue.php";
        category.setDescription(title);
        category.setGuideUrl(doc);

        category.addIntegration(new IntegrationPage(1, title, "hue", doc));

        VBox vbox = new VBox();
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.explain_setup_step", title));
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        label.setWrapText(true);
        vbox.getChildren().add(label);

        vbox.getChildren().add(stepRow(1, Messages.getMessage("IntegrationOnboarder.Photoshop.step_one_select_bridge")));

        HBox pressButtonRow = stepRow(2, Messages.getMessage("IntegrationOnboarder.Hue.step_two_press_the_big_button"));
        // Styled from the theme palette. ColorListCell paints each popup entry with the palette's
        // background color.
        ComboBox<String> cb = new ComboBox<>();
        cb.getStyleClass().add("panelDropDown");
        cb.setStyle(ThemeManager.getInstance().getPaletteDescription());
        cb.setCellFactory(c -> new ColorListCell());

        // The integration id is kept as user data for code that looks it up on the control.
        cb.setUserData(15);
        // Each selection change starts its own polling thread. A thread started for an earlier
        // choice keeps running until it pairs or runs out of tries.
        cb.getSelectionModel().selectedItemProperty().addListener((v, oldValue, newValue) -> {
            String ip = newValue;
            pressButtonRow.setVisible(true);
            // Ask the bridge for a user every 2 seconds until its button is pressed, giving up after 90 tries
            new Thread(() -> {
                // A fresh Bridge holds only the address until the pairing reply supplies its user.
                Bridge bridge = new Bridge();
                bridge.setIp(ip);
                boolean found = false;
                int tries = 0;
                while (!found) {
                    tries ++;
                    JSONObject payload = new JSONObject();
                    payload.put("devicetype", "Touch_Portal");
                    JSONObject o = null;
                    try {
                        // Every failure is swallowed and leaves o null, which counts as not yet
                        // paired. This covers a failed POST, a reply that is not a JSON array, and
                        // an empty array.
                        String response = HttpRequests.httpPostSimple(BridgeManager.apiUrl(bridge), payload.toString());
                        JSONArray array = new JSONArray(response);
                        o = array.getJSONObject(0);
                    } catch (Exception ignore) {
                    }
                    // A reply whose first element has a "success" object carries the new user
                    // name. The bridge is then added, saved and reloaded in that order, and
                    // HueConnectedMsg is posted last.
                    if(o != null && o.has("success")){
                        JSONObject success = o.getJSONObject("success");
                        String hash = success.getString("username");
                        bridge.setUser(hash);
                        found = true;
                        BridgeManager.addBridge(bridge);
                        BridgeManager.saveBridges();
                        BridgeManager.reloadBridges();
                        EventBusHolder.getBus().post(new HueConnectedMsg());
                    }else{
                        try {
                            // The wait runs only after a failed attempt; a success leaves the loop
                            // through found.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Worked numbers: tries is 1 on the first attempt, and this check passes only
                    // at 91. That allows at most 91 posts with a 2 second sleep after each
                    // failure, roughly three minutes.
                    if(tries > 90){
                        break;
                    }
                }
            }).start();
        });
        StageControls.setControlWidth(cb,200);
        vbox.getChildren().add(cb);
        VBox.setMargin(cb, new Insets(10,30,0,70));

        // Hidden until a selection is made. It is added after the combo box so step 2 sits below
        // it, even though the row was built first.
        pressButtonRow.setVisible(false);
        vbox.getChildren().add(pressButtonRow);

        category.addIntegration(new IntegrationPage(99, title, "hue", Messages.getMessage("IntegrationOnboarder.label_title_setup_connection"), vbox));

        category.addIntegration(new IntegrationPage(2, title, "hue", doc));

    }

    /**
     * Builds one custom page with three step rows, a download link handled by
     * DownloadPluginHandler, and a waiting indicator. The indicator is visible from the start,
     * since this page has no field for the user to fill in.
     */
    private static void setupLightroom(IntegrationCategory category) {

        String title = Messages.getMessage("ActionCat.lightroom");
        String doc = "https://www.app-vendor.example/blog/post/tutorials/connect-lightroom.php";
        category.setDescription(title);
        category.setGuideUrl(doc);

        category.addIntegration(new IntegrationPage(1, title, "lightroom", doc));

        VBox vbox = new VBox();
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.explain_setup_step", title));
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        label.setWrapText(true);
        vbox.getChildren().add(label);

        vbox.getChildren().add(stepRow(1, Messages.getMessage("IntegrationOnboarder.Lightroom.step_one_download_lr_plugin")));

        Hyperlink linkDownload = new Hyperlink(Messages.getMessage("General.download"));
        linkDownload.setOnAction(new DownloadPluginHandler());
        linkDownload.setPadding(new Insets(10, 0,0,70));
        vbox.getChildren().add(linkDownload);

        vbox.getChildren().add(stepRow(2, Messages.getMessage("IntegrationOnboarder.Lightroom.step_two_start_lightroom_and_install")));

        vbox.getChildren().add(stepRow(3, Messages.getMessage("IntegrationOnboarder.Lightroom.step_three_wait_for_connection")));


        VBox vboxWaiting = new VBox();

        StackPane pane = new StackPane();
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefWidth(32);
        pi.setPrefHeight(32);
        pane.getChildren().add(pi);
        vboxWaiting.getChildren().add(pane);

        pane = new StackPane();
        Label labelWaiting = new Label(Messages.getMessage("IntegrationOnboarder.status_connecting"));
        labelWaiting.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        // Integration id, kept for code that finds this status label by user data.
        labelWaiting.setUserData(20);
        pane.getChildren().add(labelWaiting);
        vboxWaiting.getChildren().add(pane);

        vboxWaiting.setVisible(true);
        vbox.getChildren().add(vboxWaiting);
        VBox.setMargin(vboxWaiting, new Insets(30,0,0,0));

        category.addIntegration(new IntegrationPage(99, title, "lightroom", Messages.getMessage("IntegrationOnboarder.label_title_setup_connection"), vbox));

        category.addIntegration(new IntegrationPage(2, title, "lightroom", doc));

    }

    /**
     * Builds one custom page with four step rows, a password field and a waiting box that starts
     * hidden. 1000 ms after the last edit, the field's timer runs ShowStatusTask, which reveals
     * the box and refreshes the status.
     */
    private static void setupPhotoshop(IntegrationCategory category) {

        String title = Messages.getMessage("ActionCat.photoshop");
        String doc = "https://www.app-vendor.example/blog/post/tutorials/connect-photoshop.php";
        category.setDescription(title);
        category.setGuideUrl(doc);

        category.addIntegration(new IntegrationPage(1, title, "photoshop", doc));

        VBox vbox = new VBox();
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.explain_setup_step", title));
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        label.setWrapText(true);
        vbox.getChildren().add(label);

        vbox.getChildren().add(stepRow(1, Messages.getMessage("IntegrationOnboarder.Photoshop.step_one_enable_remote_connections")));

        vbox.getChildren().add(stepRow(2, Messages.getMessage("IntegrationOnboarder.Photoshop.step_two_fill_in_password")));

        vbox.getChildren().add(stepRow(3, Messages.getMessage("IntegrationOnboarder.Photoshop.step_three_press_ok_and_restart")));

        vbox.getChildren().add(stepRow(4, Messages.getMessage("IntegrationOnboarder.Photoshop.step_three_match_password")));


        // Created before the field so its listener can capture the box for ShowStatusTask; its
        // children are added further down.
        VBox vboxWaiting = new VBox();
        TextField field = new TextField();
        field.getStyleClass().add("StandardTextfield");
        field.textProperty().addListener((observableValue, oldVal, newVal) -> {
        	Pref.getInstance().setPhotoshopPassword(newVal.trim());
            if(photoshopTimer != null) {
                try {
                	photoshopTimer.cancel();
                }catch (Exception ignore){
                }
            }
            photoshopTimer = new Timer();
            photoshopTimer.schedule(new ShowStatusTask(vboxWaiting), 1000);
        });
        StageControls.setControlWidth(field,150);
        VBox.setMargin(field, new Insets(10,30,0,70));

        // The listener is attached before the saved password is filled in, so prefilling also
        // saves it again and schedules ShowStatusTask. The waiting box then appears about a second
        // after the page is built. A null or blank saved value leaves the field empty and the box
        // hidden.
        String savedPassword = Pref.getInstance().getPhotoshopPassword();
        if(savedPassword != null && !savedPassword.isBlank()){
            field.setText(savedPassword);
        }
        vbox.getChildren().add(field);

        StackPane pane = new StackPane();
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefWidth(32);
        pi.setPrefHeight(32);
        pane.getChildren().add(pi);
        vboxWaiting.getChildren().add(pane);

        pane = new StackPane();
        Label labelWaiting = new Label(Messages.getMessage("IntegrationOnboarder.status_connecting"));
        labelWaiting.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        // Integration id as user data, matching the id passed to show.
        labelWaiting.setUserData(19);
        pane.getChildren().add(labelWaiting);
        vboxWaiting.getChildren().add(pane);

        vboxWaiting.setVisible(false);
        vbox.getChildren().add(vboxWaiting);
        VBox.setMargin(vboxWaiting, new Insets(30,0,0,0));

        category.addIntegration(new IntegrationPage(99, title, "photoshop", Messages.getMessage("IntegrationOnboarder.label_title_setup_connection"), vbox));

        category.addIntegration(new IntegrationPage(2, title, "photoshop", doc));

    }

    /**
     * Builds one custom page with three step rows and a password field. Each edit restarts
     * obsTimer, so ReconnectObsTask resets ObsManager 2000 ms after typing stops. The waiting box
     * keeps JavaFX's default visibility, so it shows from the start.
     */
    private static void setupObs(IntegrationCategory category) {
        String title = Messages.getMessage("ActionCat.obs");
        String doc = "https://www.app-vendor.example/blog/post/tutorials/obs-get-started.php";
        category.setDescription(title);
        category.setGuideUrl(doc);

        category.addIntegration(new IntegrationPage(1, title, "obs", doc));

        VBox vbox = new VBox();
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.explain_setup_step", title));
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        label.setWrapText(true);
        vbox.getChildren().add(label);

        vbox.getChildren().add(stepRow(1, Messages.getMessage("IntegrationOnboarder.Obs.step_one_download_palakis_plugin")));

        vbox.getChildren().add(stepRow(2, Messages.getMessage("IntegrationOnboarder.Obs.step_two_start_obs")));

        vbox.getChildren().add(stepRow(3, Messages.getMessage("IntegrationOnboarder.Obs.step_three_fill_in_the_same_password")));


        TextField field = new TextField();
        field.getStyleClass().add("StandardTextfield");
        field.textProperty().addListener((observableValue, oldVal, newVal) -> {
            Pref.getInstance().setObsWebsocketPassword(newVal.trim());
            if(obsTimer != null) {
                try {
                    obsTimer.cancel();
                }catch (Exception ignore){
                }
            }
            obsTimer = new Timer();
            obsTimer.schedule(new ReconnectObsTask(), 2000);
        });
        StageControls.setControlWidth(field,150);
        VBox.setMargin(field, new Insets(10,30,0,70));

        // The preference must not be null here, since isBlank is called on it directly. The
        // listener is already attached, so a saved password is stored again and triggers a
        // reconnect 2 seconds after the page is built.
        if(!Pref.getInstance().getObsWebsocketPassword().isBlank()){
            field.setText(Pref.getInstance().getObsWebsocketPassword());
        }
        vbox.getChildren().add(field);
        
        VBox vboxWaiting = new VBox();
        
        StackPane pane = new StackPane();
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefWidth(32);
        pi.setPrefHeight(32);
        pane.getChildren().add(pi);
        vboxWaiting.getChildren().add(pane);
        
        pane = new StackPane();
        Label labelWaiting = new Label(Messages.getMessage("IntegrationOnboarder.Obs.status_waiting_for_palakis_plugin_response"));
        labelWaiting.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        // Integration id as user data, matching the id passed to show.
        labelWaiting.setUserData(6);
        pane.getChildren().add(labelWaiting);
        vboxWaiting.getChildren().add(pane);
        
        vbox.getChildren().add(vboxWaiting);
        VBox.setMargin(vboxWaiting, new Insets(30,0,0,0));
        
        category.addIntegration(new IntegrationPage(99, title, "obs", Messages.getMessage("IntegrationOnboarder.label_title_setup_connection"), vbox));

        category.addIntegration(new IntegrationPage(2, title, "obs", doc));

    }

    /**
     * Builds one numbered instruction row: a 40-wide counter label, for example "2." when i is 2,
     * followed by wrapping text. The VBox margin is stored on the row before it has a parent, and
     * it takes effect once a caller adds the row to a VBox.
     */
    private static HBox stepRow(int i, String name){
        HBox row = new HBox();
        VBox.setMargin(row, new Insets(20,30,0,30));
        Label counter = new Label(i + ".");
        counter.getStyleClass().add("IntegrationOnboardingCustomStepCounter");
        StageControls.setControlWidth(counter, 40);
        row.getChildren().add(counter);
        Label text = new Label(name);
        text.getStyleClass().add("IntegrationOnboardingCustomStepLine");
        text.setWrapText(true);
        row.getChildren().add(text);
        return row;
    }

}
