package app.twitch.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Copies the combo box choice into the action; any text other than "On" stores false.
 */
class SubscribersOnActionHandler implements EventHandler<ActionEvent> {
    @Override
    public void handle(ActionEvent actionEvent) {
        // Assumes a value is selected; a null value would throw here.
        pself.setSubscribersOn(pself.comboBox.getValue().equals("On"));
    }

    final TwitchChatSubscribersOnAction pself;
    SubscribersOnActionHandler(TwitchChatSubscribersOnAction pself) {
        this.pself = pself;
    }
}
