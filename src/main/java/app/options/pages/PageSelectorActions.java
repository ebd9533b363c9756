/*
 * Implements the page selector's callbacks for the editor panel: deleting and creating pages,
 * managing folders and changing the preview ratio. New pages go through a PageSelector dialog,
 * whose NewPageSelectorListener reads this object's panel.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.folderdialog.PageSelector;
import app.core.pages.PageSelectorCallbacks;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;

import javafx.scene.control.ContextMenu;

public class PageSelectorActions implements PageSelectorCallbacks {
    /**
     * Package-private so that NewPageSelectorListener can reach the panel through owner.panel.
     */
    final PageEditorPanel panel;

    public PageSelectorActions(PageEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onDeletePage() {
        // A selection ending in the main file name cannot be deleted; every other path is handed
        // to the panel's deletePage.
        if (!panel.pageSelector.getCurrentPath().endsWith(AppPaths.mainFileName)) {
            panel.deletePage(panel.pageSelector.getCurrentPath());
        } else {
            NotificationWindow.showError(MainStage.instance,
                    Messages.getMessage("MainFrame.Message_cannot_remove_default_page"));
        }
    }

    @Override
    public void onNewPage() {
        double x0 = MainStage.instance.getX();
        double y0 = MainStage.instance.getY();
        // This dialog is 300 by 450 and sits 242 right of the main stage's corner, further left
        // than the 330 offset used by the folder dialogs.
        PageSelector selector = new PageSelector(300, 450, new NewPageSelectorListener(this));
        selector.setX(x0 + 242);
        selector.setY(y0 + 138);
        selector.initOwner(MainStage.instance);
        selector.show();
    }

    @Override
    public void onManageFolders() {
        ContextMenu folderMenu =panel.buildContextMenu();
        // The menu is anchored to panel.window at 442 right of and 138 below the main stage's
        // corner.
        folderMenu.show(panel.window,MainStage.instance.getX()+442,MainStage.instance.getY() + 138);
    }

    @Override
    public void onAspectRatioChange(double ratio) {
        // The ratio is stored in preferences before the null check, so it is kept even when the
        // panel has no canvas to redraw.
        Pref.getInstance().setPreviewRatio(ratio);
        if(panel.canvas != null) {
            panel.canvas.setPage(ratio,panel.currentPage);
        }
    }
}
