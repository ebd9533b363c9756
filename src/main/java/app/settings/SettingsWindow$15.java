package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Holds the two values of one choice; a click applies them and then refreshes the view.
 */
class SettingsWindow$15 implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final String firstValue;
   private final String secondValue;

   SettingsWindow$15(SettingsWindow window, String firstValue, String secondValue) {
      this.window = window;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
   }

   public void handle(ActionEvent event) {
      this.window.revokeDevice(this.firstValue, this.secondValue);
      this.window.showSecurity();
   }
}
