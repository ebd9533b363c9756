/*
 * Applies edits from the page settings controls to panel.currentPage. Most handlers return first
 * when the panel is loading a page, so filling the controls does not write back. Otherwise they
 * change the page, save it, refresh the view and usually push the page to the device through
 * ConnectionManager, and several also call PageManager.autoSwitchEditing. Some changes raise an
 * upgrade prompt, and the background colour is applied only when that prompt returns RESULT_SHOW.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.actions2.StateUpdateThread;
import app.core.connection.ConnectionManager;
import app.core.controls.AppPaths;
import app.core.model4.ChoiceItem;
import app.core.pages.PageManager;
import app.core.pages.PageSettingsListener;
import app.core.ui.NumericSpinner;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeDialogs;
import app.upgrades.UpgradePanels;
import app.upgrades.util.IntHolder;
import app.border.upgrade.ProUpgrade;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import java.io.File;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.json.JSONObject;

public class PageSettingsChangeListener implements PageSettingsListener {
    final PageEditorPanel panel;

    public PageSettingsChangeListener(PageEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onGrowButtonsChanged(boolean value) {
        if (!panel.isLoadingPage()) {
            panel.currentPage.setMaximized(value);
            // Maximized and the game bar exclude each other: turning maximized on turns the game
            // bar off, while turning it off leaves the game bar as it was.
            if (value) {
                panel.currentPage.setGameBarEnabled(false);
            }
            panel.currentPage.save();
            ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
            panel.refreshView(false);
            PageManager.getInstance().autoSwitchEditing();
        }
    }

    @Override
    public void onGroupButtonsChanged(boolean value) {
        if (!panel.isLoadingPage()) {
            panel.currentPage.setGameBarEnabled(value);
            // Mirrors onGrowButtonsChanged: enabling the game bar clears maximized, and disabling
            // it leaves maximized alone.
            if (value) {
                panel.currentPage.setMaximized(false);
            }
            panel.currentPage.save();
            ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
            panel.refreshView(false);
            PageManager.getInstance().autoSwitchEditing();
        }
    }

    @Override
    public void onGridSizeChanged(int panelWidth, int panelHeight) {
        // Sizes the page selector dialog to the new panel height; the page is neither changed nor
        // saved, and this runs even while a page is loading.
        panel.pageSelector.setDialogHeight(panelHeight);
    }

    @Override
    public void onUpgradeChanged(String oldValue, String newValue, VBox contentBox,ScrollPane scrollPane) {
        if (!panel.isLoadingPage()) {
            // The upgrade is looked up by its display name; a name with no match takes the else
            // branch and unlinks the page.
            GraphicsUpgradeModel lastItem = UpgradePanels.findUpgradeByName(newValue);
            panel.setCurrentUpgrade(lastItem);
            if(lastItem != null) {
                lastItem.clearSelection();
                lastItem.addControls(contentBox, 2, MainStage.instance);
                panel.currentPage.setLinkedPageId(lastItem.getId());
                // The promo prompt is raised only when the scroll pane is visible; the upgrade is
                // linked either way.
                if(scrollPane.isVisible()) {
                    UpgradeDialogs.handleUpgrade(2, lastItem.getProUpgradePromo(),
                            false, false);
                }
            } else {
                // Unlinking clears the shown controls and stores an id of -1 with empty data on
                // the page.
                contentBox.getChildren().clear();
                panel.currentPage.setLinkedPageId(-1);
                panel.currentPage.setLinkedPageData("");
            }
            EventBusHolder.getBus().post(new IntHolder(2));
            panel.refreshView(false);
            if(!panel.isLoadingPage()) {
                panel.currentPage.save();
            }
            // The change also goes out as an "updatePageGU" payload on a new StateUpdateThread
            // aimed at the page path, carrying the title and the linked id and data, with btnX and
            // btnY set to -1.
            StateUpdateThread updateThread = new StateUpdateThread(null);
            updateThread.setTargetId(panel.currentPage.getPath());
            JSONObject obj = new JSONObject();
            obj.put("type","updatePageGU");
            obj.put("btnX",-1);
            obj.put("btnY",-1);
            obj.put("pageTitle",panel.currentPage.getTitle());
            obj.put("guid",panel.currentPage.getLinkedPageId());
            obj.put("gudata",panel.currentPage.getLinkedPageData());
            updateThread.addPayload(obj);
            updateThread.start();
        }
    }

    @Override
    public void onGridSpanChanged(int oldCols, int newCols, NumericSpinner spanner, NumericSpinner columnSpanner) {
        if (panel.isLoadingPage()) {
            return;
        }
        // The prompt appears for every combination except a spanner of 4 with 2 new columns; its
        // result is not checked, so the change still goes ahead.
        if ((int) spanner.getValue() != 4 || newCols != 2) {
            UpgradeDialogs.handleUpgrade(3,
                    ProUpgrade.createPromoPage(ProUpgrade.getProductIdB())
                            .withMessage(Messages.getMessage("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
        }

        // The grid may hold at most 110 cells
        int gridSize = newCols * (int) spanner.getValue();
        // For example, a spanner of 10 with newCols 12 gives 120 cells, so the column spinner goes
        // back to oldCols and nothing is saved. If the new size fits but the old one was over 110,
        // the change is also dropped.
        int oldGridSize = oldCols * (int) spanner.getValue();
        if (gridSize > 110) {
            columnSpanner.setValue(oldCols);
            return;
        } else if (oldGridSize > 110) {
            return;
        }
        panel.currentPage.setRows(newCols);
        panel.currentPage.save();
        panel.refreshView(false);
        ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
        PageManager.getInstance().autoSwitchEditing();
    }

    @Override
    public void onGridCountChanged(int oldItems, int newItems, NumericSpinner columnSpanner, NumericSpinner spanner) {
        if (panel.isLoadingPage()) {
            return;
        }
        // This is the same gate as onGridSpanChanged with the pair swapped: there is no prompt
        // only when the spanner is 2 and the new count is 4.
        if ((int) spanner.getValue() != 2 || newItems != 4) {
            UpgradeDialogs.handleUpgrade(3,
                    ProUpgrade.createPromoPage(ProUpgrade.getProductIdB())
                            .withMessage(Messages.getMessage("ProUpgrade.msg_change_grid_size_needs_pro")), false, false);
        }

        // The grid may hold at most 110 cells
        int gridSize = newItems * (int) spanner.getValue();
        // For example, a spanner of 11 with newItems 11 gives 121 cells, so columnSpanner goes
        // back to oldItems. Unlike onGridSpanChanged, a successful change here does not call
        // autoSwitchEditing.
        int oldGridSize = oldItems * (int) spanner.getValue();
        if (gridSize > 110) {
            columnSpanner.setValue(oldItems);
            return;
        } else if (oldGridSize > 110) {
            return;
        }
        panel.currentPage.setColumns(newItems);
        panel.currentPage.save();
        panel.refreshView(false);
        ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
    }

    @Override
    public void onSpaceChanged(int oldValue, int newValue, NumericSpinner targetSpinner) {
        if (panel.isLoadingPage()) {
            return;
        }
        // The spinner's integer value is divided by the spinner's own scale to get the margin
        // stored on the page.
        double value = newValue / targetSpinner.getScale();
        panel.currentPage.setButtonMargin(value);
        panel.currentPage.save();
        ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
        panel.refreshView(false);
        PageManager.getInstance().autoSwitchEditing();
    }

    @Override
    public void onMarginChanged(int old, int current) {
        if(panel.isLoadingPage()) {
            return;
        }
        panel.currentPage.setFontMode(current);
        panel.currentPage.save();
        ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
        panel.refreshView(false);
        PageManager.getInstance().autoSwitchEditing();
    }

    @Override
    public void onBackgroundRemoved() {
        // Only images stored inside the icons folder are deleted from disk
        String iconsPath = AppPaths.getIconsFolder();
        // With an icons folder path of 20 characters, for example, the image file is deleted only
        // if its path contains that folder and is at least 24 characters long; images stored
        // elsewhere are only unlinked.
        if(panel.currentPage.getBackgroundImagePath().contains(iconsPath) &&
                panel.currentPage.getBackgroundImagePath().length() > iconsPath.length() + 3){
            File f = new File(panel.currentPage.getBackgroundImagePath());
            if(f.exists()) {
                f.delete();
            }
        }
        // The background is cleared whether or not a file was deleted. Like
        // onBackgroundImageChosen, this handler runs even while a page is loading and sends the
        // page object with sendUpdate.
        panel.currentPage.setBackgroundImage("");
        panel.currentPage.save();
        ConnectionManager.getInstance().sendUpdate(panel.currentPage);
        panel.refreshView(false);
    }

    @Override
    public void onBackgroundImageChosen(File f) {
        // The chosen file's parent folder is stored as the last background path, and then the
        // panel is given the file's absolute path to apply.
        Pref.getInstance().setLastBgPath(f.getParent());
        panel.setBackgroundImage(f.getAbsolutePath());
        ConnectionManager.getInstance().sendUpdate(panel.currentPage);
        panel.refreshView(false);
    }

    @Override
    public void onBackgroundColorChanged(Color color) {
        if (!panel.isLoadingPage()) {
            // The colour is applied, saved and sent only when the upgrade dialog returns
            // RESULT_SHOW; any other result leaves the page unchanged.
            if(UpgradeDialogs.handleUpgrade(2,
                    ProUpgrade.createPromoPage(ProUpgrade.getProductIdG())
                            .withMessage(Messages.getMessage("ProUpgrade.msg_page_background_color_needs_pro")), false, false)
                    == UpgradeDialogs.RESULT_SHOW) {
                panel.currentPage.setBackground(Colors.fromFxColor(color));
                panel.currentPage.save();
                panel.refreshView(false);
                ConnectionManager.getInstance().sendPageToDevice(panel.currentPage.getPath());
            }
        }
    }

    @Override
    public void onNavigationModeChanged(String oldId, String newId, ComboBox<String> combo) {
        // setNavigationByLabel returns a boolean, and only a true result lets the save and the
        // following updates run.
        if (!panel.isLoadingPage() && panel.currentPage.setNavigationByLabel(newId)) {
            panel.currentPage.save();
            PageManager.getInstance().refreshPage(panel.currentPage.getPath());
            // After refreshPage the panel takes the manager's page for this path, and pageListener
            // and pageSelector, when present, are given the same object so that all three share
            // it.
            panel.currentPage = PageManager.getInstance().getPage(panel.currentPage.getPath());
            if(panel.pageListener!=null) {
                panel.pageListener.setPage(panel.currentPage);
            }
            if(panel.pageSelector != null) {
                panel.pageSelector.setPageModel(panel.currentPage);
            }
            // If addPage returns false, the combo box is set to the "none" navigation label from
            // Messages.
            if (!PageManager.getInstance().addPage(panel.currentPage)) {
                combo.setValue(Messages.getMessage("MainStage.page_navigation_none"));
            }
        }
    }

    @Override
    public void onToggleChanged(boolean newValue) {
        // This handler has no loading check; PageManager's ignored list and the page's block flag
        // are updated together and then saved.
        if(newValue) {
            PageManager.getInstance().addIgnoredPage(panel.currentPage.getPath());
        } else {
            PageManager.getInstance().removeIgnoredPage(panel.currentPage.getPath());
        }
        panel.currentPage.setBlockNavigation(newValue);
        panel.currentPage.save();
    }

    @Override
    public void onTextPasted(String value) {
        if (!panel.isLoadingPage()) {
            panel.currentPage.setNavigationTarget(value);
            // addPage is called with the updated target before the save, and its result is not
            // checked here.
            PageManager.getInstance().addPage(panel.currentPage);
            panel.currentPage.save();
        }
    }

    @Override
    public void onTargetChanged(String oldValue, String newValue) {
        // The target follows a change only if it still held the old value or was empty. For
        // example, with old "Kitchen" and new "Hall", a target of "Kitchen" becomes "Hall", but a
        // target of "Garage" is left alone. A blank old value, or one equal to the new value
        // ignoring case, does nothing.
        if (!oldValue.equalsIgnoreCase(newValue)
                && !ThreadUtils.isBlank(oldValue)
                && (oldValue.equalsIgnoreCase(panel.currentPage.getNavigationTarget()) ||
                panel.currentPage.getNavigationTarget().isEmpty())) {
            if (!panel.isLoadingPage()) {
                panel.currentPage.setNavigationTarget(newValue);
                PageManager.getInstance().addPage(panel.currentPage);
                panel.currentPage.save();
            }
        }
    }

    @Override
    public void onLayoutTypeChanged(ChoiceItem oldItem, ChoiceItem newItem) {
        // The level is written only when the chosen id differs from the old one; unlike most
        // handlers, nothing is refreshed or sent to the device.
        if (oldItem.getId() != newItem.getId() && !panel.isLoadingPage()) {
            panel.currentPage.setPageLevel(newItem.getId());
            panel.currentPage.save();
        }
    }
}
