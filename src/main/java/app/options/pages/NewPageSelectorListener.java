/*
 * Serves as the listener for the PageSelector dialog that PageSelectorActions.onNewPage opens, and
 * reaches the editor through owner.panel. Both add paths build locations under the pages folder
 * from the dialog's relative path, then reload or refresh PageManager before telling the panel
 * which page to show.
 */
package app.options.pages;

import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.folderdialog.SelectorListener;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;

import java.io.File;

/**
 * Handles the new page dialog: onAdd creates a page file, onAddFolder creates a folder.
 */
class NewPageSelectorListener implements SelectorListener {
    final PageSelectorActions owner;

    NewPageSelectorListener(PageSelectorActions owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onAdd(String name, String path) {
        // The pages folder and path are joined directly, with a separator added only before the
        // name; for example, name "Lights" and path "/rooms" give the pages folder followed by
        // "/rooms/Lights.tml".
        File file = new File(AppPaths.getPagesFolder()+path +
                File.separator +name + ".tml");
        if(!file.exists()) {
            Page page = PageManager.getInstance().createPage(name, file);
            PageManager.getInstance().refreshPage(page.getPath());
            owner.panel.showPage(page.getPath());
            // The promo appears after the page has already been created and shown, and only once
            // the selector reports more than two pages; the new page is kept either way.
            if(owner.panel.pageSelector.getPageCount() > 2) {
                UpgradeDialogs.handleUpgrade(3,
                        ProUpgrade.createPromoPage(ProUpgrade.getProductIdA())
                                .withMessage(Messages.getMessage("ProUpgrade.msg_multiple_pages_needs_pro")), false, false);
            }
        } else {
            // An existing file of that name is never overwritten; the user gets an error
            // notification instead.
            NotificationWindow.showError(MainStage.instance,Messages.getMessage("MainFrame.Message_page_name_already_in_use"));
        }
    }

    @Override
    public void onAddFolder(String name, String path) {
        new File(AppPaths.getPagesFolder() + path + File.separator + name).mkdirs();
        PageManager.getInstance().reload();
        // The reload makes new page objects; the editor takes the shown page's new one
        owner.panel.showPage(owner.panel.pageSelector.getCurrentPath());
    }
}
