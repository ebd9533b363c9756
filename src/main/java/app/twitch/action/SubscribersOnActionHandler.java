/*
 * Forwards the combo box's action event to the owning subscribers-only action, setting its flag
 * true only when the selected text equals "On".
 */
package app.twitch.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SubscribersOnActionHandler implements EventHandler<ActionEvent> {
    @Override
    public void handle(ActionEvent actionEvent) {
        action.setSubscribersOn(action.comboBox.getValue().equals("On"));
    }

    final TwitchChatSubscribersOnAction action;
    SubscribersOnActionHandler(TwitchChatSubscribersOnAction action) {
        this.action = action;
    }
}
