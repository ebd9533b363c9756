/*
 * Menu action whose handle method forwards to onAction, which asks the editor panel to import a
 * page file; the event itself is never inspected.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class ImportPageHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;

    public ImportPageHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void onAction(ActionEvent event) {
        panel.importPageFile();
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
