/*
 * Opens the page export dialog for the path selected in the page selector. The dialog is placed
 * 330 right of and 138 below the main stage's corner, is owned by that stage, and is shown without
 * blocking, so the handler returns at once.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.main.MainStage;
import app.pageexport.ui.PageExportDialog;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class OpenPageDialogHandler implements EventHandler<ActionEvent> {
    final PageEditorPanel panel;

    public OpenPageDialogHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void openPageDialog(ActionEvent event) {
        double x = MainStage.instance.getX();
        double y = MainStage.instance.getY();
        PageExportDialog dialog = new PageExportDialog(panel.pageSelector.getCurrentPath());
        dialog.setX(x+330); dialog.setY(y+138);
        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    @Override
    public void handle(ActionEvent event) {
        openPageDialog(event);
    }
}
