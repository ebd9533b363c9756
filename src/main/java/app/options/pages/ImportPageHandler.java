package app.options.pages;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Forwards the action to the panel's page file import; the event itself is not used.
 */
class ImportPageHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;

    ImportPageHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void onAction(ActionEvent status) {
        panel.importPageFile();
    }

    @Override
    public void handle(Event status) {
        onAction((ActionEvent)status);
    }
}
