/*
 * Builds and shows a context menu of three actions for the event list in a GlobalEventView: add an
 * event, add a folder, and import events, each acting on the view's current path. Every action
 * first passes through UpgradeDialogs.handleUpgrade and goes on only when it returns RESULT_SHOW.
 * The menu is kept in view.openMenu so that the next button press hides it before a new one is
 * built. Each action ends by updating the view, through onShow, refreshTable or a tab refresh on
 * the main stage.
 */
package app.event;

import app.border.upgrade.ProUpgrade;
import app.core.actions.Action;
import app.core.actions.Action2;
import app.core.dialogs.NotificationWindow;
import app.core.context.ActionContext;
import app.core.log.Logger;
import app.core.theme.ThemeManager;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.ResultListener;
import app.main.MainStage;
import app.upgrades.UpgradeDialogs;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class AddMenuHandler implements EventHandler<ActionEvent> {
    final GlobalEventView view; private final Button button;
    AddMenuHandler(GlobalEventView view, Button button) {
        this.view = view; this.button = button;
    }
    public void handle(ActionEvent e) {
        // Only one menu stays open: a menu left from an earlier press is hidden and forgotten
        // before the new one is built.
        if(view.openMenu!=null) {
            view.openMenu.hide();
            view.openMenu = null;
        }

        ContextMenu menu = new ContextMenu();
        menu.getStyleClass().add("GenericContextMenu");
        menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
        MenuItem item = new MenuItem();
        item.setText(Messages.getMessage("GlobalEvent.btn_add_event"));
        item.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // The editor opens only when the upgrade check returns RESULT_SHOW; any other
                // result leaves the action without effect. The same check, with the same promo
                // page, guards the two other items.
                if(UpgradeDialogs.handleUpgrade(2,
                        ProUpgrade.createPromoPage(ProUpgrade.getProductIdD()).setMessage(Messages.getMessage("ProUpgrade.msg_global_events_needs_pro")),
                        true, false) == UpgradeDialogs.RESULT_SHOW) {
                    // The editor gets null as its first argument and the global-event-run context;
                    // its listener receives the edited flow on result.
                    FlowEditorStage editor = new FlowEditorStage(null, ActionContext.FOR_GLOBAL_EVENT_RUNS,
                            new ResultListener() {
                                public void onResult(int id, String eventName, Action2 eventAction, ArrayList<Action2> actions,
                                                     ArrayList<Action2> cooldownActions, Action cbeData, long cooldown, int extraId) {
                                    // A fresh GlobalEvent is filled from every value the editor
                                    // returns and always starts enabled.
                                    GlobalEvent newEvent = new GlobalEvent();
                                    newEvent.setActions(actions);
                                    newEvent.setCooldownActions(cooldownActions);
                                    newEvent.setEventAction(eventAction);
                                    newEvent.setEnabled(true);
                                    newEvent.setId(id);
                                    newEvent.setName(eventName);
                                    // Without editor data the event's cbe text is left unset;
                                    // otherwise it holds the data's toString form.
                                    if (cbeData != null) newEvent.setCbeText(cbeData.toString());
                                    newEvent.setCooldown(cooldown);
                                    newEvent.setExtraId(extraId);
                                    // The new event is filed under the folder the view currently
                                    // shows.
                                    EventManager.getInstance().addEvent(newEvent, view.currentPath);

                                    // Rebuild the main tab when the root folder reaches five events in state 4
                                    if (EventManager.getInstance().getRootFolder().countEvents() == 5 && view.state== 4) {
                                        // runLater queues the tab rebuild on the JavaFX
                                        // application thread, to run after this callback returns.
                                        Platform.runLater(() -> {
                                            MainStage.instance.refreshTab();
                                        });
                                    } else view.onShow();
                                }
                                // Cancelling the editor adds nothing.
                                public void onCancel() { }
                            });
                    // Owned by the main stage and application-modal, the editor blocks input to
                    // the application's other windows until it is closed.
                    editor.initOwner(MainStage.instance);
                    editor.initModality(Modality.APPLICATION_MODAL);
                    editor.show();
                }
            }
        });
        menu.getItems().add(item);

        item = new MenuItem();
        item.setText(Messages.getMessage("Generic.label_add_folder"));
        item.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                if(UpgradeDialogs.handleUpgrade(2,
                        ProUpgrade.createPromoPage(ProUpgrade.getProductIdD()).setMessage(Messages.getMessage("ProUpgrade.msg_global_events_needs_pro")),
                        true, false) == UpgradeDialogs.RESULT_SHOW) {
                    // The folder-name dialog starts empty and is held at exactly 500 pixels wide
                    // by equal pref, min and max widths.
                    TextInputDialog textInputDialog = new TextInputDialog("");
                    textInputDialog.initStyle(StageStyle.UNDECORATED);
                    textInputDialog.setContentText(Messages.getMessage("Generic_create_folder_content"));
                    textInputDialog.setHeaderText(Messages.getMessage("Generic_create_folder_title"));
                    textInputDialog.getDialogPane().getStylesheets().add("dialogs.css");
                    textInputDialog.getDialogPane().setPrefWidth(500);
                    textInputDialog.getDialogPane().setMinWidth(500);
                    textInputDialog.getDialogPane().setMaxWidth(500);
                    // The dialog's window is reached through its pane's scene, so its icon and
                    // position can be set before it shows.
                    Stage dialogStage = (Stage) textInputDialog.getDialogPane().getScene().getWindow();
                    dialogStage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
                    // The position is the point that centers a 500 by 200 box over the main stage.
                    Point iP = ThreadUtils.getCenteredPoint(MainStage.instance, 500, 200);
                    dialogStage.setX(iP.x);
                    dialogStage.setY(iP.y);
                    // showAndWait blocks until the dialog closes; cancelling yields an empty
                    // Optional, so no folder is made.
                    Optional<String> result = textInputDialog.showAndWait();
                    result.ifPresent(new Consumer<String>() {
                        public void accept(String newFolderName) {
                            // The name is sanitized first, so the duplicate check and the stored
                            // folder use the same string.
                            String finalName = ThreadUtils.sanitizeName(newFolderName);
                            // If the current path already has a subfolder of that name, an error
                            // notification is shown and nothing is changed.
                            if(EventManager.getInstance().hasSubfolder(view.currentPath, finalName)) {
                                NotificationWindow.showError(MainStage.instance, Messages.getMessage("general.msg_folder_already_exists"));                                        
                            } else {
                                // The folder is added, the events are saved and the table is
                                // redrawn, in that order.
                                EventManager.getInstance().addFolder(view.currentPath, finalName);
                                EventManager.getInstance().saveEvents();
                                view.refreshTable();
                            }
                        }
                    });
                }
            }
        });
        menu.getItems().add(item);

        item = new MenuItem();
        item.setText(Messages.getMessage("Generic.label_import_event"));
        item.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                if(UpgradeDialogs.handleUpgrade(2,
                        ProUpgrade.createPromoPage(ProUpgrade.getProductIdD()).setMessage(Messages.getMessage("ProUpgrade.msg_global_events_needs_pro")),
                        true, false) == UpgradeDialogs.RESULT_SHOW) {
                    FileChooser chooser = new FileChooser();                                
                    // Only files with the .tpe extension are offered.
                    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Control Deck Event files (*.tpe)", "*.tpe"));
                    File eventFile = chooser.showOpenDialog(MainStage.instance);
                    // A null file means the chooser was closed without a choice; that case is only
                    // logged.
                    if(eventFile!=null) {
                        EventManager.getInstance().importEvents(eventFile, view.currentPath);
                        view.refreshTable();
                    } else Logger.getInstance().logError("Events", "Import of global Event canceled by user because no file was selected.");
                }
            }
        });
        menu.getItems().add(item);
        // The menu is anchored to the button but placed at the current mouse position, then stored
        // so the next press can close it.
        menu.show(button, MouseUtils.getMouseX(), MouseUtils.getMouseY());
        view.openMenu = menu;
    }
}
