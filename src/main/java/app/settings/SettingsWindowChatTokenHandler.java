/*
 * Button handler that opens the external chat-token page in the browser through
 * ThreadUtils.openUrl and then empties the window's chat token field.
 */
package app.settings;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowChatTokenHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowChatTokenHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      ThreadUtils.openUrl("https://twitchapps.com/tmi/");
      this.window.twitchChatTokenField.clear();
   }
}
