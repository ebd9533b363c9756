/*
 * Builds the Twitch settings page: an explanation text, fields for the access and chat tokens, and
 * a Custom Rewards section listing the account's rewards. Token fields write their values to Pref
 * only when the page is submitted. Reward changes (pause, enable, edit, remove) are sent to
 * TwitchApi immediately through Sink callbacks. Each successful change calls reloadRewards. That
 * method fetches the list again and rebuilds the reward rows on the JavaFX thread through
 * refreshRewards. So the rows shown come from the last fetch, not from local edits.
 */
package app.settings.pages;

import app.core.dialogs.Dialogs;
import app.core.events.Sink;
import app.core.log.Logger;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.twitch.CustomReward;
import app.twitch.TwitchApi;
import app.twitch.ui.RewardEditorStage;
import app.util.Colors;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Settings page: Twitch
 */
public class TwitchPage extends SettingsPage {
    /**
     * These prompt fields are created once in init and reused each time populate places them in a
     * holder.
     */
    private PromptField explainField = null;
    private PromptField accessTokenField = null;
    private PromptField chatTokenField = null;
    private PromptField newRewardButton = null;

    /**
     * Container for the reward rows, kept as a field so that refreshRewards can empty and refill
     * it in place.
     */
    private VBox rewardsBox = new VBox(15);

    public TwitchPage() {
        super(2, 10, Messages.getMessage("Settings.option.twitch"), "cat_twitch.png");
        setColor(Colors.fromRgbInt(ThemeSchemes.CategoryIcons.getCategoryColor(10)));

        // init must run before populate, because populate adds these fields and would otherwise
        // get nulls.
        init();
    }

    @Override
    public void populate(VBox holder) {
        addToggleRow(holder, null, true, null);

        addField(holder, explainField);
        addField(holder, accessTokenField);
        addField(holder, chatTokenField);

        // == Section: Custom Rewards ==
        addTitle(holder, Messages.getMessage("Twitch.settings.section_title_custom_rewards"));
        addField(holder, newRewardButton);
        // The rewards section goes last, below the "new" button, under the Custom Rewards title.
        addRewardsSection(holder);
    }

    private void addRewardsSection(VBox holder) {
        holder.getChildren().add(rewardsBox);
        VBox.setMargin(rewardsBox, new Insets(24, 0, 0, 30));

        // The first draw uses whatever TwitchApi.getCustomRewards already holds; no fetch is
        // started here.
        refreshRewards();
    }

    @Override
    public boolean isAvailable() {
        // Submits the access token first and stops at the first field that fails, so a bad access
        // token leaves the chat token unsubmitted.
        if(accessTokenField.submit() != true){
            return false;
        }
        if(chatTokenField.submit() != true){
            return false;
        }

        // True only when both token fields accepted their values.
        return true;
    }

    @Override
    public void save() {
        // Resets both token fields after a save; the values themselves were already stored by
        // their accept handlers during isAvailable.
        accessTokenField.reset();
        chatTokenField.reset();
    }

    @Override
    protected void init() {
        buildExplainField();
        buildAccessTokenField();
        buildChatTokenField();
        buildNewRewardButton();
    }

    private void buildNewRewardButton() {
        // Passing null to openRewardEditor opens the editor for a new reward instead of an
        // existing one.
        newRewardButton= (new PromptFieldBuilder())
            .setType(ControlType.TYPE_BUTTON)
            .setLabel(Messages.getMessage("General.new"))
            .setColor("#006DB7")
            .setAction((e) -> {
                // Open New Reward Dialog
                this.openRewardEditor(null);
            })
            .build();
    }

    private void buildChatTokenField() {
        // The button part opens a browser page for requesting a chat token; the text part holds
        // the token and stores it in Pref once accepted.
        chatTokenField = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_BUTTON_TEXTFIELD)
            .setLabel(Messages.getMessage("SettingsFrame.Twitch_chat_token"))
            .setTitle(Messages.getMessage("Generic.request"))
            .setValue(Pref.getInstance().getTwitchChatToken())
            .setAction((e) -> {
                ThreadUtils.openUrl("https://twitchapps.com/tmi/");
            })
            .setOnAccept((v) -> {
                    Pref.getInstance().setTwitchChatToken((String)v);
                }
            )
            .build();
    }

    private void buildAccessTokenField() {
        // The button opens TwitchApi's authorization URL so the user can obtain an access token.
        accessTokenField = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_BUTTON_TEXTFIELD)
            .setLabel(Messages.getMessage("SettingsFrame.Twitch_access_token"))
            .setTitle(Messages.getMessage("Generic.request"))
            .setValue(Pref.getInstance().getTwitchAccessToken())
            .setAction((e) -> {
                ThreadUtils.openUrl(TwitchApi.getAuthUrl());
            })
            .setOnAccept((v) -> {
                    // The token is stored before fetchAndStoreUserInfo is called, so the user-info
                    // request can use the new token.
                    Pref.getInstance().setTwitchAccessToken((String)v);
                    // Get user info
                    TwitchApi.fetchAndStoreUserInfo();
                }
            )
            .build();
    }

    private void buildExplainField() {
        explainField = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_TEXT)
            .setLabel(Messages.getMessage("SettingsFrame.twitch_explain"))
            .build();
    }

    /**
     * Rebuilds every reward row from TwitchApi's current list; clearing first keeps rows from
     * being duplicated on repeated refreshes.
     */
    final void refreshRewards() {
        rewardsBox.getChildren().clear();

        ArrayList<CustomReward> rewards = TwitchApi.getCustomRewards();
        // A null list and an empty list are both treated as "no rewards", and a single wrapped
        // label is shown instead of rows.
        if (rewards == null || rewards.size() < 1) {
            Label noReward = new Label(Messages.getMessage("Twitch.settings.customrewards.no_rewards_label"));
            noReward.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            noReward.setWrapText(true);
            noReward.setMaxWidth(650);
            VBox.setMargin(noReward, new Insets(12, 0, 0, 30));
            rewardsBox.getChildren().add(noReward);
            // Returning here skips the row loop, which could not run on a null list.
            return;
        }

        // Each row holds a fixed icon, the title (350 wide), the cost with a " CP" suffix (100
        // wide), the status (100 wide) and an options button. For example, a cost of 500 shows as
        // "500 CP".
        for (CustomReward rw : rewards) {
            HBox rewardBox = new HBox(10);

            ImageView imgv = new ImageView(ImageCache.getInstance().getImage("cat_backup.png"));
            rewardBox.getChildren().add(imgv);

            Label lbl = new Label(rw.getTitle());
            lbl.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            StageControls.setControlWidth(lbl, 350);
            HBox.setMargin(lbl, new Insets(4, 0, 0, 0));
            rewardBox.getChildren().add(lbl);

            Label cost = new Label(rw.getCost() + " CP");
            cost.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            StageControls.setControlWidth(cost, 100);
            HBox.setMargin(cost, new Insets(4, 0, 0, 0));
            rewardBox.getChildren().add(cost);

            // The status text and its colour both come from the reward, so the colour is put
            // straight into the inline style.
            Label status = new Label(rw.getStatusLabel());
            status.setStyle(
                "-fx-text-fill: "
                    + rw.getStatusColor()
                    + ";-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;"
            );
            StageControls.setControlWidth(status, 100);
            HBox.setMargin(status, new Insets(4, 0, 0, 0));
            rewardBox.getChildren().add(status);

            Button opt = new Button("...");
            opt.getStyleClass().add("SettingsTwitchCustomRewardOptionsButton");
            // A new context menu is built on each click, so its items reflect the reward's paused
            // and enabled flags at that moment.
            opt.setOnAction((e) -> {
                // Open options menu
                ContextMenu mnu = new ContextMenu();
                mnu.getStyleClass().add("GenericContextMenuNonFixedWidth");
                mnu.setStyle(ThemeManager.getInstance().getPaletteDescription());


                // Only one of pause or resume is offered, depending on the current paused flag.
                // The flag is changed on the local object and then sent with updateReward.
                if (rw.getPaused()) {
                    MenuItem resume = new MenuItem();
                    resume.setText(Messages.getMessage("General.resume"));
                    resume.setOnAction((eR) -> {
                        rw.setPaused(false);
                        this.updateReward(rw);
                    });
                    mnu.getItems().addAll(resume);
                } else {
                    MenuItem pause = new MenuItem();
                    pause.setText(Messages.getMessage("General.pause"));
                    pause.setOnAction((eP) -> {
                        rw.setPaused(true);
                        this.updateReward(rw);
                    });
                    mnu.getItems().addAll(pause);
                }

                // Enable and disable work like pause and resume, keyed on the enabled flag.
                if (rw.getEnabled()) {
                    MenuItem disable = new MenuItem();
                    disable.setText(Messages.getMessage("General_disable"));
                    disable.setOnAction((eD) -> {
                        rw.setEnabled(false);
                        this.updateReward(rw);
                    });
                    mnu.getItems().addAll(disable);
                } else {
                    MenuItem enable = new MenuItem();
                    enable.setText(Messages.getMessage("General_enable"));
                    enable.setOnAction((eE) -> {
                        rw.setEnabled(true);
                        this.updateReward(rw);
                    });
                    mnu.getItems().addAll(enable);
                }

                mnu.getItems().add(new SeparatorMenuItem());

                MenuItem edit = new MenuItem();
                edit.setText(Messages.getMessage("Generic.edit"));
                edit.setOnAction((eOpen) -> {
                    // Opens the editor on this reward object itself, so the editor receives the
                    // same instance shown in the row.
                    this.openRewardEditor(rw);
                });
                mnu.getItems().addAll(edit);


                mnu.getItems().add(new SeparatorMenuItem());

                MenuItem rem = new MenuItem();
                rem.setText(Messages.getMessage("General.remove"));
                rem.setOnAction((e1) -> {
                    // Deletion is sent straight away with no confirmation; a success reloads the
                    // list from the API and a failure only shows a notification.
                    TwitchApi.deleteCustomReward(rw, new Sink() {
                        @Override
                        public void accept(Object v) {
                            TwitchPage.this.reloadRewards();
                        }

                        @Override
                        public void report(int err, String msg, Object obj) {
                            Dialogs.showErrorNotification("Removing Custom Reward failed", "Error (" + err + ") " + msg);
                        }
                    });
                });
                mnu.getItems().addAll(rem);

                // The menu opens at the current mouse position, owned by the main stage.
                mnu.show(MainStage.instance, MouseUtils.getMouseX(), MouseUtils.getMouseY());
            });
            rewardBox.getChildren().add(opt);

            rewardsBox.getChildren().add(rewardBox);
        }
    }

    /**
     * Fetches the rewards from Twitch and redraws them only if the fetch succeeds; on failure the
     * old rows stay and an error notification is shown.
     */
    final void reloadRewards() {
        TwitchApi.fetchCustomRewards(new Sink() {
            @Override
            public void accept(Object v) {
                // Platform.runLater moves the rebuild onto the JavaFX application thread,
                // whichever thread delivers the fetch result.
                Platform.runLater(() -> TwitchPage.this.refreshRewards());
            }

            @Override
            public void report(int err, String msg, Object obj) {
                Dialogs.showErrorNotification(
                    "Syncing Twitch Custom Rewards failed", "Error (" + err + ") " + msg
                );
            }
        });
    }

    /**
     * Sends the already changed reward object to the API. A success triggers a full reload. A
     * failure shows a notification and logs the code, the message and the returned object.
     */
    private void updateReward(CustomReward rw) {
        TwitchApi.updateCustomReward(rw, new Sink() {
            @Override
            public void accept(Object v) {
                TwitchPage.this.reloadRewards();
            }

            @Override
            public void report(int err, String msg, Object obj) {
                Dialogs.showErrorNotification(
                    "Could not update the Custom Reward.", msg + " (Code: " + err + ")"
                );
                Logger.getInstance().logError("Twitch", "Could not update the Custom Reward. "
                    + "Code: " + err + ", message: " + msg);
                Logger.getInstance().logError("Twitch", "Object: " + obj.toString());
            }
        });
    }

    private void openRewardEditor(CustomReward rw) {
        // The callback keeps a reference to this page so that the editor's result can reload this
        // page's reward list.
        RewardEditorCallback callback = new RewardEditorCallback(this);
        RewardEditorStage re = new RewardEditorStage(rw, callback);
        re.show();
    }
}
