/*
 * Answers the support button of a type 3 asset card, using the entry's support link.
 */
package app.assets;

import app.core.dialogs.Dialogs;
import app.frames.Messages;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SupportButtonHandler implements EventHandler<ActionEvent> {
    final AssetItemView view;
    private final AssetData data;

    SupportButtonHandler(AssetItemView view, AssetData data) {
        this.view = view;
        this.data = data;
    }

    public void onAction(ActionEvent event) {
        // There are three cases. A trimmed link starting with # is shown as the argument of an
        // info message, for example "#help". Any other non-blank link is opened untrimmed in the
        // browser. A null or blank link shows a generic info message.
        if (data.getSupportLink() != null && !data.getSupportLink().isBlank()) {
            if (data.getSupportLink().trim().startsWith("#")) {
                // Invoke internal support
                Dialogs.showInfo(Messages.getMessageWithArgs("Marketplace.msg_support_on_our_discord_server", data.getSupportLink().trim()));
            } else {
                // Open URL in browser
                ThreadUtils.openUrl(data.getSupportLink());
            }
        } else {
            Dialogs.showInfo(Messages.getMessage("Marketplace.msg_unknown_support_on_our_discord_server"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
