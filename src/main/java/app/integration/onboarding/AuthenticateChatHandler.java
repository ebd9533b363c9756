/*
 * Click handler for the chat token link: handle forwards to openChatAuthPage, which ignores the
 * event and passes a fixed token-page address to ThreadUtils.openUrl.
 */
package app.integration.onboarding;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class AuthenticateChatHandler implements EventHandler<ActionEvent> {
    public void openChatAuthPage(ActionEvent ignored) {
        ThreadUtils.openUrl("https://twitchapps.com/tmi/");
    }

    @Override
    public void handle(ActionEvent arg0) {
        openChatAuthPage(arg0);
    }
}
