/*
 * Stores a followers-only setting as a whole number of minutes and sends it to Twitch through
 * TwitchApi.setFollowerMode each time the action runs, mapping the JSON reply to log entries or a
 * missing-scope notification. delayMinutes holds the setting: toJson saves it under "kV2",
 * loadJson restores it from "kV2" or converts a boolean "kV", and buildModeRow shows it in a combo
 * box whose selection writes the chosen option's id back. The option list is static and shared by
 * every instance, so each combo box offers the same nine entries.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;

import java.awt.Color;
import java.net.HttpURLConnection;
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

public class TwitchFollowersOnlyChat extends Action2 {

  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

  // -1=Off 0=Any, otherwise period in minutes
  int delayMinutes = 0;

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  /**
   * Read only while converting a boolean "kV" in loadJson; execute and toJson use delayMinutes
   * instead.
   */
  private boolean followersOnly = true;

  // UI Elements
  ComboBox<ChoiceItem> delaySelector;

  /**
   * Ids are minutes, matching delayMinutes: 1 day is 24*60 = 1440, 1 week 10080, 1 month 43200 and
   * 3 months 129600, while -1 and 0 stand for off and any follower. The labels are fixed when the
   * class loads.
   */
  private static ArrayList<ChoiceItem> delayOptions = new ArrayList<ChoiceItem>();
  static {
    delayOptions.add(new ChoiceItem(-1, Messages.getMessage("General_off")));
    delayOptions.add(new ChoiceItem(0, "Any"));
    delayOptions.add(new ChoiceItem(10, "10 " + Messages.getMessage("Time.minutes")));
    delayOptions.add(new ChoiceItem(30, "30 " + Messages.getMessage("Time.minutes")));
    delayOptions.add(new ChoiceItem(60, "1 hour"));
    delayOptions.add(new ChoiceItem(24 * 60 * 1, "1 day"));
    delayOptions.add(new ChoiceItem(24 * 60 * 7, "1 week"));
    delayOptions.add(new ChoiceItem(24 * 60 * 30, "1 month"));
    delayOptions.add(new ChoiceItem(24 * 60 * 90, "3 months"));
  }


  public TwitchFollowersOnlyChat() {
    setProperty(  "link_ref", "twitch-switch-followers-chat" );
  }


  @Override
  public void execute(final StringMap binding) {
    // Passes delayMinutes unchanged, including -1 for off; the reply handling below matches the
    // emote-only action.
    final String response = TwitchApi.setFollowerMode(delayMinutes);
    if (!response.isBlank()) {
      try {
        final JSONObject responseJson = new JSONObject( response );
        // A reply without "status" is treated as 200 and falls to the default branch without
        // logging.
        final int  status = responseJson.optInt("status", 200);
        final String message = responseJson.optString("message", "");
        switch (status) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Bad Request: " + message);
            break;
          // getString below throws if "message" is absent, so that case reaches the catch block
          // rather than the else branch.
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Check if we missing the "moderator:manage:chat_settings"
            // scope. If so, we should send the user a notification stating so.
            if (responseJson.getString("message").contains("moderator:manage:chat_settings")) {
              TwitchApi.sendScopeMissingNotification();
            } else {
              Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. " + message);
            }
            break;
          case HttpURLConnection.HTTP_FORBIDDEN:
            Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. You are not allowed: " + message);
            break;
          case HttpURLConnection.HTTP_NOT_FOUND:
            Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Chat (message) not found : " + message);
            break;
          case 429:
            Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Too Many requests! : " + message);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        Logger.getInstance().logError("Twitch", "Setting Followers Only state failed. Something went wrong: " + e.getMessage());
      }
    }
  }


  @Override
  public String toJsonString() {
    return toJson().toString();
  }


  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    json.put("KEY_TYPE", "KEY_TWITCH_CHAT_FOLLOWERS_ON");
    json.put("kIEn", this.isEnabled());
    // Only the minute value is saved and followersOnly is never written, so JSON from this method
    // always takes the "kV2" branch on reload.
    json.put("kV2", delayMinutes);

    return json;
  }


  @Override
  public void loadJson(final String jsonString) {
    final JSONObject json = new JSONObject( jsonString );

    // "kV2" wins when both keys exist; for example {"kV": false, "kV2": 30} loads 30 minutes.
    if ( json.has(  "kV2" ) ) {
      this.delayMinutes = json.getInt("kV2");
    } else if ( json.has(  "kV" ) ) {
      // Legacy boolean value: on means any follower, off disables the mode
      this.followersOnly  = json.getBoolean(  "kV");
      // Example: {"kV": true} loads delayMinutes 0, and {"kV": false} loads -1.
      if (followersOnly) {
        this.delayMinutes = 0;
      } else {
        this.delayMinutes = -1;
      }
    }

    if ( json.has( "kIEn" ) ) {
      // Applied only when present; a non-boolean "kIEn" falls back to enabled.
      setEnabled( json.optBoolean( "kIEn", true ) );
    }
  }


  @Override
  public String getLegacyName() {
    return "["+ getTitle() +"] " + getName2();
  }


  @Override
  public String getTitle() {
    return "Twitch Chat";
  }


  @Override
  public String getName2() {
    return "Followers Only";
  }


  @Override
  public Color getColor() {
    return ThemeSchemes.getColor( 10 );
  }

  @Override
  public Color getAltColor() {
    return ThemeSchemes.getAltColor( 10 );
  }



  @Override
  public boolean isEdit() {
    return false;
  }


  /**
   * Builds a row (actually an HBox) with a label "Followers Only Mode".
   * Next to this label you can
   * select the required follow period or turn the mode off.
   *
   * @param width The width. Not used.
   * @param marginTop Top margin
   * @param marginBottom Bottom margin
   * @param radiusTop Radius Top
   * @param radiusBottom Radius Bottom
   *
   * @return A Pane
   */
  public HBox buildModeRow(final int width, final int marginTop, final int marginBottom, final int radiusTop, final int radiusBottom) {

    final String col = Colors.fromFxColor(getColor() );
    final String altCol = Colors.fromFxColor(getAltColor() );

    final HBox hbox = new HBox( 0d );

    final Label label = new Label( Messages.getMessage( "TwitchFollowersOnlyModeOn.prefix" ) );
    // CSS radii run top-left, top-right, bottom-right, bottom-left: the label rounds only its left
    // corners with the given radii, and the stack pane rounds only its right ones at 10, so the
    // two read as one rounded row.
    label.setStyle( "-fx-background-color: " + col + ";"
    + "-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; "
    + "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
    + "-fx-text-fill: #ffffff;");
    hbox.getChildren().add( label );

    final StackPane stackPane = new StackPane();
    stackPane.setStyle( "-fx-background-color: " + col + ";"
    + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
    + "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

    delaySelector = new ComboBox<>();
    delaySelector.setStyle( "-fx-background-color: " + altCol + ";"
    + "-fx-background-radius: 10 10 10 10;"
    + "-fx-border-width: 0px;"
    + "-fx-text-fill: #ffffff;" );

    // Cells are recycled as the popup scrolls, so empty ones must drop both text and background or
    // they show a stale entry.
    delaySelector.setCellFactory(listView -> new ListCell<ChoiceItem>() {
      @Override
      protected void updateItem(final ChoiceItem item, final boolean empty) {
        super.updateItem( item, empty);
        if ( !empty && item != null ) {
          setText(item.toString());
          setStyle("-fx-background-color: " + altCol + ";");
        } else {
          setText(null);
          setStyle(null);
        }
      }
    });

    delaySelector.setOnAction(new EventHandler<ActionEvent>() {
      public void handle(final ActionEvent event) {
        // The null check skips events where the selection was cleared, keeping the last stored
        // minutes.
        if (delaySelector.getValue() != null) {
          delayMinutes = delaySelector.getValue().getId();
        }
      }
    });

    // Set initial value and add the choices
    delaySelector.setValue(ChoiceItem.findById(delayMinutes, delayOptions));
    // addAll puts the same static ChoiceItem objects into every instance's combo box.
    delaySelector.getItems().addAll(delayOptions);

    stackPane.getChildren().add( delaySelector );
    hbox.getChildren().add( stackPane );

    HBox.setMargin( label, new Insets( marginTop, 0, marginBottom, 0 ) );
    HBox.setMargin( stackPane, new Insets( marginTop, 0, marginBottom, 0 ) );

    return hbox;
  }


  // Setter Methods
  public void setDelayMinutes(int delayMinutes) {
    // No range check: any int is stored and later sent, even one with no matching entry in
    // delayOptions.
    this.delayMinutes = delayMinutes;
  }


  @Override
  public Pane createLabelPane( final int width, final int marginTop, final int marginBottom, final int radiusTop, final int radiusBottom ) {
    return buildModeRow( width, marginTop, marginBottom, radiusTop, radiusBottom );
  }

}
