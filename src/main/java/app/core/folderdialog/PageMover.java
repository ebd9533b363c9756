package app.core.folderdialog;

import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.frames.Messages;
import app.main.MainStage;
import app.util.ThreadUtils;

import java.io.File;

import javafx.application.Platform;

/**
 * Moves one page into a folder picked in the move dialog, then reloads the pages and tells the
 * selector's listener the open page's path.
 */
class PageMover implements MoveListener {

    final PageSelector2 selector;
    private final PageRule rule;

    PageMover(PageSelector2 selector, PageRule rule) {
        this.selector = selector;
        this.rule = rule;
    }

    @Override
    public void onMove(String targetFolder) {
        String oldPagePath = rule.getTarget();

        boolean isChangingSelected = selector.selectedPath != null
                && selector.selectedPath.equalsIgnoreCase(oldPagePath);

        // Only used to skip moves into the page's own folder; the actual destination is read back
        // from page.getPath() after the move.
        String newTarget = targetFolder + File.separator + ThreadUtils.getFileName(oldPagePath) + ".tml";

        if (oldPagePath.equalsIgnoreCase(newTarget)) {

            // paths are the same, moving makes no sense
            Logger.getInstance().logError("Pages",
                    "Moving a page to same location does not make sense. Action aborted.");
            return;
        }

        Page page = PageManager.getInstance().getPage(oldPagePath);
        // getPage may return null for a stale rule; nothing is moved then.
        if (page == null) {
            Logger.getInstance().logError("Pages", "Page to move is no longer known. Action aborted.");
            return;
        }
        page.moveToFolder(targetFolder);

        String possibleNewTarget = page.getPath();

        // An unchanged path means the move did not happen, so nothing is reloaded and no message
        // is shown.
        if (oldPagePath.equalsIgnoreCase(possibleNewTarget) == false) {

            PageManager.getInstance().replacePageReferences(oldPagePath, possibleNewTarget);

            PageManager.getInstance().reload();

            // The listener gets the new path when the moved page was the open one and a new path
            // is known; otherwise a notice is shown, and the open page is shown again as the
            // reload made new page objects.
            if (possibleNewTarget == null || possibleNewTarget.isEmpty() || isChangingSelected == false) {
                NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("Pages.msg.folder_has_been_moved"));
                if (isChangingSelected == false && selector.selectedPath != null) {
                    Platform.runLater(() -> {
                        selector.listener.onPagePathSelected(selector.selectedPath);
                    });
                }
            } else {
                Platform.runLater(() -> {
                    selector.listener.onPagePathSelected(possibleNewTarget);
                });
            }
        }

    }

    @Override
    public void onCancel() {
        // nothing to do
    }
}
