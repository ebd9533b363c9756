/*
 * Click handler for the account link: handle forwards its event to openAuthPage, which ignores it
 * and passes TwitchApi.getAuthUrl() to ThreadUtils.openUrl.
 */
package app.integration.onboarding;

import app.twitch.TwitchApi;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class AuthenticateAccountHandler implements EventHandler<ActionEvent> {
    public void openAuthPage(ActionEvent ignored) {
        ThreadUtils.openUrl(TwitchApi.getAuthUrl());
    }

    @Override
    public void handle(ActionEvent arg0) {
        openAuthPage(arg0);
    }
}
