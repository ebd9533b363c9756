/*
 * Renames the page selected in the page selector, refusing both the main page and any path
 * PageManager does not know, each with an error notification. Page.renamePage does the rename and
 * hands the new path to a callback, which shows the renamed page in the editor.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.main.MainStage;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class RenameHandler implements EventHandler<ActionEvent>{
    final PageEditorPanel panel;

    public RenameHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void rename(ActionEvent event) {
        if(!panel.pageSelector.getCurrentPath().endsWith(AppPaths.mainFileName)) {
            Page page = PageManager.getInstance()
                    .getPage(panel.pageSelector.getCurrentPath());
            if(page != null) {
                // The callback wraps showPage in Platform.runLater so the panel is updated on the
                // JavaFX application thread, whichever thread the rename finishes on.
                page.renamePage(panel.pageSelector.getCurrentPath(), newPath ->
                    Platform.runLater(()-> panel.showPage(newPath)));
            } else {
                NotificationWindow.showError(MainStage.instance,
                        Messages.getMessage("Pages.msg.page_cannot_be_renamed_because_it_does_not_exist"));
            }
        } else {
            NotificationWindow.showError(MainStage.instance,
                    Messages.getMessage("MainFrame.Message_cannot_rename_default_page"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        rename(event);
    }
}
