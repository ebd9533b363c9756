/*
 * Button handler that opens the authorization URL from TwitchApi.getAuthUrl in the browser, then
 * clears the window's access token field.
 */
package app.settings;

import app.twitch.TwitchApi;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowTwitchAuthHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowTwitchAuthHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      ThreadUtils.openUrl(TwitchApi.getAuthUrl());
      this.window.twitchAccessTokenField.clear();
   }
}
