package app.options.pages;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Asks the panel to duplicate its current page; the event itself is not used.
 */
class DuplicatePageHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;

    DuplicatePageHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void onAction(ActionEvent status) {
        panel.duplicatePage();
    }

    @Override
    public void handle(Event status) {
        onAction((ActionEvent)status);
    }
}
