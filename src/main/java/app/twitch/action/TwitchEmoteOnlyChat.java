/*
 * Sends one stored on/off choice for emote-only mode to Twitch through TwitchApi.setEmoteMode each
 * time the action runs, then turns the JSON reply into log entries or a missing-scope
 * notification. The choice lives in the emoteOnly field, which three paths share: toJson saves it,
 * loadJson restores it, and the selection handler of the combo box from buildModeRow writes it.
 * createLabelPane hands the editor that row, and buildModeRow sets the box from the current field
 * value.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;

import java.awt.Color;
import java.net.HttpURLConnection;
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

/**
 * Action that switches the Twitch chat Emote Only mode to the state held in emoteOnly each time it
 * runs. The choice is kept under "kV" and the action's own enabled flag under "kIEn".
 */
public class TwitchEmoteOnlyChat extends Action2 {

  /**
   * Shared by every instance and filled once when the class loads; the same four numbers are used
   * by the other Twitch chat actions.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  /**
   * Defaults to true, so a new action, or one loaded from JSON without "kV", turns emote-only mode
   * on when it runs.
   */
  private boolean emoteOnly = true;

  // UI Elements
  ComboBox<String> onOffSelector;


  public TwitchEmoteOnlyChat() {
    setProperty(  "link_ref", "twitch-switch-emote-chat" );
  }


  @Override
  public void execute(final StringMap binding) {
    // A blank reply leaves nothing to inspect, so the method returns without logging.
    final String response = TwitchApi.setEmoteMode(emoteOnly);
    if (!response.isBlank()) {
      try {
        final JSONObject responseJson = new JSONObject( response );
        // A reply without "status" counts as 200 and falls to the default branch, so success logs
        // nothing; only 400, 401, 403, 404 and 429 produce output.
        final int  status = responseJson.optInt("status", 200);
        final String message = responseJson.optString("message", "");
        switch (status) {
          case HttpURLConnection.HTTP_BAD_REQUEST:
            Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. Bad Request: " + message);
            break;
          // getString below throws when "message" is missing, unlike optString above; that
          // JSONException lands in the catch block and is logged as "Something went wrong" instead
          // of taking the else branch.
          case HttpURLConnection.HTTP_UNAUTHORIZED:
            // Check if we missing the "moderator:manage:chat_settings"
            // scope. If so, we should send the user a notification stating so.
            if (responseJson.getString("message").contains("moderator:manage:chat_settings")) {
              TwitchApi.sendScopeMissingNotification();
            } else {
              Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. " + message);
            }
            break;
          case HttpURLConnection.HTTP_FORBIDDEN:
            Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. You are not allowed: " + message);
            break;
          case HttpURLConnection.HTTP_NOT_FOUND:
            Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. Chat (message) not found : " + message);
            break;
          case 429:
            Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. Too Many requests! : " + message);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        // Also reached for an unparsable reply, because the JSONObject constructor throws
        // JSONException for text that is not a JSON object.
        Logger.getInstance().logError("Twitch", "Setting Emotes Only state failed. Something went wrong: " + e.getMessage());
      }
    }
  }


  @Override
  public String toJsonString() {
    return toJson().toString();
  }


  @Override
  public JSONObject toJson() {
    // Only three keys are written; loadJson reads back "kV" and "kIEn", while "KEY_TYPE" is a
    // fixed marker for this action.
    JSONObject json = new JSONObject();

    json.put("KEY_TYPE", "KEY_TWITCH_CHAT_EMOTE_ON");
    json.put("kIEn", this.isEnabled());
    json.put("kV", emoteOnly);

    return json;
  }


  @Override
  public void loadJson(final String jsonString) {
    final JSONObject json = new JSONObject( jsonString );

    // Each key is applied only when present, so a partial object keeps the current values; a "kV"
    // that is not a boolean makes getBoolean throw to the caller.
    if ( json.has(  "kV" ) ) {
      this.emoteOnly  = json.getBoolean(  "kV" );
    }

    if ( json.has( "kIEn" ) ) {
      // optBoolean falls back to true when "kIEn" holds something that is not a boolean.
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
    return "Turn Emote Only mode on";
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

  
  // Setter Methods
  public void setEmoteOnly(boolean emoteOnly) {
    this.emoteOnly = emoteOnly;
  }

  /**
   * Builds a row (actually an HBox) with a label "Emote-Only Mode".
   * Next to this label you can
   * select whether mode state should be turned on or off.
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

    final Label label = new Label( Messages.getMessage( "TwitchEmoteOnlyChat.prefix" ) );
    // CSS radii run top-left, top-right, bottom-right, bottom-left, so with radiusTop 10 and
    // radiusBottom 10 the label rounds only its left corners, while the stack pane rounds only its
    // right ones, giving one rounded row.
    label.setStyle( "-fx-background-color: " + col + ";"
    + "-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; "
    + "-fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;"
    + "-fx-text-fill: #ffffff;");

    hbox.getChildren().add( label );

    final StackPane stackPane = new StackPane();
    stackPane.setStyle( "-fx-background-color: " + col + ";"
    + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;"
    + "-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

    onOffSelector = new ComboBox<>();
    onOffSelector.setStyle( "-fx-background-color: " + altCol + ";"
    + "-fx-background-radius: 10 10 10 10;"
    + "-fx-border-width: 0px;"
    + "-fx-text-fill: #ffffff;" );

    // Popup cells are reused, so an empty cell must clear both text and style or it keeps an
    // earlier entry's look.
    onOffSelector.setCellFactory(listView -> new ListCell<String>() {
      @Override
      protected void updateItem(final String item, final boolean empty) {
        super.updateItem( item, empty );
        if ( !empty && item != null ) {
          setText(item);
          setStyle("-fx-background-color: " + altCol + ";");
        } else {
          setText(null);
          setStyle(null);
        }
      }
    });

    onOffSelector.setOnAction(new EventHandler<ActionEvent>() {
      public void handle(final ActionEvent event) {
        // The box only holds "On" and "Off"; anything other than "On" turns emote-only off.
        setEmoteOnly( onOffSelector.getValue().equals( "On" ) );
      }
    });

    // Set initial value and add the choices
    onOffSelector.setValue( ( emoteOnly ? "On" : "Off" ) );
    onOffSelector.getItems().add( "On" );
    onOffSelector.getItems().add( "Off" );

    stackPane.getChildren().add( onOffSelector );
    hbox.getChildren().add( stackPane );

    // Both children get the same top and bottom insets so the label and the selector stay level.
    HBox.setMargin( label, new Insets( marginTop, 0, marginBottom, 0 ) );
    HBox.setMargin( stackPane, new Insets( marginTop, 0, marginBottom, 0 ) );

    return hbox;
  }


  @Override
  public Pane createLabelPane( final int width, final int marginTop, final int marginBottom, final int radiusTop, final int radiusBottom ) {
    return buildModeRow( width, marginTop, marginBottom, radiusTop, radiusBottom );
  }

}
