/*
 * Menu action whose handle method forwards to onAction, which asks the editor panel to duplicate
 * its page; the event itself is never inspected.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class DuplicatePageHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;

    public DuplicatePageHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void onAction(ActionEvent event) {
        panel.duplicatePage();
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
