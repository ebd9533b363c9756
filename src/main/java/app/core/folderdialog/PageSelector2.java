/*
 * Shows an undecorated pop-up window with a filterable tree of pages and folders. Left-clicking a
 * page passes its target path to the PageSelectedListener and closes the window, while
 * left-clicking a folder opens or closes it. The constructor builds the search bar first and then
 * the tree pane. The tree pane fills the tree through refreshTree and then pre-selects the entry
 * whose target equals selectedPath. Each change to the filter text rebuilds the root item.
 * Right-clicking opens a menu: pages can be renamed, moved through PageMover or removed, and
 * folders can be removed. After a page change the listener is sent a path again. The window closes
 * as soon as it loses focus.
 */
package app.core.folderdialog;

import app.core.controls.AppPaths;
import app.core.dialogs.ConfirmWindow;
import app.core.dialogs.NotificationWindow;
import app.core.events.PagesUpdatedEvent;
import app.core.model3.ProgressMessage;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.pages.PageRule;
import app.core.pages.PageTree;
import app.core.pages.PageViewMode;
import app.core.connection.ConnectionManager;
import app.core.ui.ContextMenuBuilder;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.util.EventBusHolder;
import app.util.MouseUtils;
import app.util.StageControls;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class PageSelector2 extends Stage {

    /**
     * Hidden root whose children are the top-level rows. refreshTree replaces it with a new item
     * on every rebuild, so the handlers read this field at the moment they run and do not keep an
     * old reference.
     */
    protected TreeItem<PageRule> root;
    /**
     * Created by the first refreshTree call and reused for every later rebuild, which only swaps
     * its root.
     */
    protected TreeView<PageRule> tree;
    /**
     * Height of the search bar. The tree pane gets the window height minus this, e.g. 300 - 36 =
     * 264 pixels.
     */
    private final int barHeight = 36;
    private int width = 300;
    private int height = 300;
    /**
     * Package-visible so PageMover can report a moved page's new path. When it is null, a left
     * click on a page only closes the window.
     */
    PageSelectedListener listener;
    private String bodyColor = "#444444";
    private String borderColor = "#2a2a2a";
    /**
     * Set from the view mode in the constructor. Specials mode adds a "(Previous Page)" entry.
     * Wildcard mode adds a "*" entry and drops the default-page entry. Any other mode leaves both
     * flags false.
     */
    private boolean showPreviousPage = false;
    private boolean allowWildcard = false;
    /**
     * Target path of the page currently shown. It is used to pre-select its row and to choose
     * which path the listener gets after a rename, move or remove. Those checks ignore case, but
     * findItem compares case-sensitively.
     */
    String selectedPath = "";

    public PageSelector2(
            int width, int height,
            String bodyColor, String borderColor,
            PageViewMode viewMode,
            PageSelectedListener listener,
            String selectedPath) {

        this.width = width;
        this.height = height;
        this.listener = listener;
        this.bodyColor = bodyColor;
        this.borderColor = borderColor;
        this.showPreviousPage = (viewMode == PageViewMode.VIEW_FOR_PAGES_AND_SPECIALS);
        this.allowWildcard = (viewMode == PageViewMode.VIEW_FOR_PAGES_AND_WILDCARD);
        this.selectedPath = selectedPath;

        // With no title bar, the window closes through focus loss or a choice made in the tree.
        initStyle(StageStyle.UNDECORATED);

        StackPane base = new StackPane();

        StageControls.applyBaseStyle(base, this);

        BorderPane p = new BorderPane();
        p.setTop(createSearchBar(width));
        p.setCenter(buildTreePane());

        base.getChildren().add(p);

        Scene scene = new Scene(base, width, height);
        scene.setFill(Color.valueOf("#2a2a2a"));
        this.setScene(scene);

        // close when it is deactivated (focus lost)
        this.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                    Boolean oldValue, Boolean newValue) {
                // Acts only when focus goes from true to false, so the window gaining focus after
                // show does not close it.
                if (oldValue == true) {
                    close();
                }
            }
        });
    }

    /**
     * Order matters here: refreshTree must fill root before findItem can search it for
     * selectedPath. Parents are expanded before the row is looked up so that the row is visible.
     */
    private Node buildTreePane() {
        VBox container = new VBox();
        StageControls.setPaneSize(container, width, height - barHeight);

        // The empty filter lists every page. This call also creates tree and root, which the lines
        // below configure.
        refreshTree("");

        if (tree == null) {
            tree = new TreeView<PageRule>(root);
        }
        tree.setShowRoot(false);
        tree.setPrefHeight(50 * 100);
        // Each row is drawn by PageTreeCell, which picks a folder or page icon from the rule.
        tree.setCellFactory(p -> new PageTreeCell(this));
        tree.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent t) {

                // Only clicks with a count of 1 act. A double click acts once, on its first click,
                // and its second click, with count 2, is ignored.
                if (t.getClickCount() == 1) {
                    Node node = t.getPickResult().getIntersectedNode();

                    // Goes on only when the click hit row text or a TreeCell with non-blank text.
                    // Example: clicking a row's icon hits an ImageView, which is neither Text nor
                    // TreeCell, so that click does nothing; clicking below the last row is skipped
                    // the same way.
                    if (node instanceof Text == false
                            && (node instanceof TreeCell == false || ((TreeCell) node).getText() == null || ((TreeCell) node).getText().trim().isEmpty())) {
                        // if selected node is an empty node, do nothing
                    } else {
                        // Uses the row the press of this same click selected.
                        TreeItem<PageRule> selectedItem = tree.getSelectionModel().getSelectedItem();

                        if (selectedItem != null) {
                            if (t.getButton() == MouseButton.SECONDARY) {
                                // isActive marks a folder here. Folders get the folder menu and
                                // all other rows get the page menu.
                                if (selectedItem.getValue().isActive()) {
                                    showFolderMenu(selectedItem.getValue());
                                } else {
                                    showPageMenu(selectedItem.getValue());
                                }
                            } else {
                                // A non-folder row hands its target to the listener, and the
                                // window closes whether or not a listener is set.
                                if (selectedItem.getValue().isActive() == false) {
                                    if (listener != null) {
                                        listener.onPagePathSelected(selectedItem.getValue().getTarget());
                                    }
                                    close();
                                } else {
                                    // it is a folder
                                    selectedItem.setExpanded(!selectedItem.isExpanded());
                                }
                            }
                            // Cleared after each handled click so no row stays highlighted and the
                            // next click reads only the row it hits.
                            tree.getSelectionModel().clearSelection();
                        }
                    }
                }
            }
        });
        container.getChildren().add(tree);

        // findItem compares exactly, so a path that differs only in case is not found, and then
        // nothing is selected or scrolled.
        if (selectedPath != null && selectedPath.isBlank() == false) {
            TreeItem<PageRule> foundItem = findItem(root, selectedPath);
            if (foundItem != null) {
                expandParents(foundItem);
                tree.getSelectionModel().select(foundItem);
                // getRow counts only visible rows, which is why expandParents runs first. For an
                // item under a collapsed parent the row would be -1.
                int row = tree.getRow(foundItem);
                tree.scrollTo(row);
            }
        }

        return container;
    }

    /**
     * Depth-first search for the first item whose rule target equals name exactly. The hidden root
     * has a null value and is passed over, and null is returned when no item matches.
     */
    private TreeItem<PageRule> findItem(TreeItem<PageRule> parent, String name) {
        if (parent.getValue() != null && parent.getValue().getTarget().equals(name)) {
            return parent;
        }

        for (TreeItem<PageRule> child : parent.getChildren()) {
            TreeItem<PageRule> result = findItem(child, name);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Walks up to and including the hidden root, expanding each ancestor so the item becomes a
     * visible row.
     */
    private void expandParents(TreeItem<?> item) {
        TreeItem<?> parent = item.getParent();
        while (parent != null) {
            parent.setExpanded(true);
            parent = parent.getParent();
        }
    }

    /**
     * Rename and remove refuse the default page; move has no such check. The default page is
     * recognised by its target ending with AppPaths.mainFileName.
     */
    protected void showPageMenu(PageRule rule) {
        new ContextMenuBuilder()
                .addItem(Messages.getMessage("MainFrame.MenuItem_rename_page"), e -> {

                    // Suffix check: any target ending with the main file name is refused,
                    // including one inside a subfolder.
                    if (rule.getTarget().endsWith(AppPaths.mainFileName) == false) {

                        String oldPagePath = rule.getTarget();

                        // Worked out before the rename, because afterwards the old path no longer
                        // names the page.
                        boolean isChangingSelected = selectedPath != null && selectedPath.equalsIgnoreCase(oldPagePath);

                        Page testPage = PageManager.getInstance().getPage(oldPagePath);

                        if (testPage != null) {

                            // The callback receives the page's new path.
                            testPage.renamePage(oldPagePath, (newPath) -> {
                                if (selectedPath != null) {
                                    // The rename callback may run off the FX thread, so the
                                    // listener is called through runLater. The reload made new
                                    // page objects, so the open page is shown again.
                                    Platform.runLater(() -> {
                                        // Example: renaming the open page a/x.tml to a/y.tml sends
                                        // a/y.tml, while renaming any other page sends
                                        // selectedPath unchanged.
                                        listener.onPagePathSelected(isChangingSelected ? newPath : selectedPath);
                                    });
                                }
                            });
                        } else {
                            NotificationWindow.showError(MainStage.instance, Messages.getMessage("Pages.msg.page_cannot_be_renamed_because_it_does_not_exist"));
                        }
                    } else {
                        NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_cannot_rename_default_page"));
                    }
                })
                .addItem(Messages.getMessage("MainFrame.MenuItem_move_page"), e -> {
                    // Closed first: closed when the dialog takes the focus, it would hand the
                    // focus to the main window, which closes the dialog.
                    close();
                    // PageMover gets this selector so it can read selectedPath and reach listener
                    // once the move is done.
                    MoveFolderDialog moveDialog = new MoveFolderDialog(300, 400, new PageMover(this, rule));
                    // Placed 100 pixels left of and 50 pixels above the mouse, so the pointer
                    // falls inside the new dialog.
                    moveDialog.setX(MouseUtils.getMouseX() - 100);
                    moveDialog.setY(MouseUtils.getMouseY() - 50);
                    // Owned by the main window, since this selector has already been closed.
                    moveDialog.initOwner(MainStage.instance);
                    moveDialog.show();
                })
                .addSeparator()
                .addItem(Messages.getMessage("General.remove"), e -> {
                    ConfirmWindow win = new ConfirmWindow(MainStage.instance,
                            Messages.getMessage("Pages.msg.remove_page_title"),
                            Messages.getMessageWithArgs("Pages.msg.remove_page_body", rule.getName()),
                            () -> {

                                // the default page can not be removed
                                if (rule.getTarget().endsWith(AppPaths.mainFileName) == false) {

                                    // The target is appended directly to the pages folder, so
                                    // targets are paths relative to it. The file check chooses
                                    // between a full delete and a plain reload.
                                    File file = new File(AppPaths.getPagesFolder() + rule.getTarget());
                                    if (file.exists()) {

                                        // The progress message is posted on the calling thread.
                                        // The delete steps run on a new thread.
                                        EventBusHolder.getBus().post(new ProgressMessage("Deleting Page..."));
                                        // Order: the page object deletes itself, the manager drops
                                        // it, all connections get an empty value for its target,
                                        // the file is removed, and then the reload runs without
                                        // the page.
                                        new Thread(() -> {
                                            Page page = PageManager.getInstance().getPage(rule.getTarget());
                                            if (page != null) {
                                                page.deletePage();
                                            }

                                            PageManager.getInstance().removePage(rule.getTarget());

                                            ConnectionManager.getInstance().sendToAll(rule.getTarget(), "");

                                            // finally delete the page file
                                            file.delete();

                                            PageManager.getInstance().reload();

                                            // A null or blank default-page preference falls back
                                            // to AppPaths.mainFileName.
                                            String tempDefaultPage = Pref.getInstance().getDefaultPage();
                                            if (tempDefaultPage == null || tempDefaultPage.trim().isEmpty()) {
                                                tempDefaultPage = AppPaths.mainFileName;
                                            }
                                            final String newPage = tempDefaultPage;

                                            // The listener calls, device state and update event go
                                            // back to the FX thread. No listener call is made when
                                            // listener or selectedPath is null.
                                            Platform.runLater(() -> {
                                                if (listener != null && selectedPath != null && selectedPath.equalsIgnoreCase(rule.getTarget())) {
                                                    // the removed page is the selected one, show the default page
                                                    listener.onPagePathSelected(newPage);
                                                } else if (listener != null && selectedPath != null) {
                                                    // the reload made new page objects, show the selected page again
                                                    listener.onPagePathSelected(selectedPath);
                                                }
                                                ConnectionManager.getInstance().sendStateToDevice(rule.getTarget());
                                                // Posted last, after the listener has been told
                                                // which page to show.
                                                EventBusHolder.getBus().post(new PagesUpdatedEvent());
                                            });

                                        }).start();
                                    } else {
                                        // reload page manager as the page file does not exist
                                        PageManager.getInstance().reload();
                                    }

                                } else {
                                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_cannot_remove_default_page"));
                                }
                            }, null);

                    win.show();
                })
                .show(this);
    }

    /**
     * Folder rows only offer removal. When removeFolder returns false the not-empty error is
     * shown. The tree is not rebuilt here.
     */
    protected void showFolderMenu(PageRule rule) {
        new ContextMenuBuilder()
                .addItem(Messages.getMessage("General.remove"), e -> {
                    ConfirmWindow win = new ConfirmWindow(MainStage.instance,
                            Messages.getMessage("Pages.msg.remove_folder_title"),
                            Messages.getMessageWithArgs("Pages.msg.remove_folder_body", rule.getName()),
                            () -> {
                                if (PageManager.getInstance().removeFolder(rule.getTarget())) {
                                    NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("msg.folder_is_removed"));
                                } else {
                                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("msg.folder_isnot_removed_is_not_empty"));
                                }
                            }, null);

                    win.show();
                })
                .show(this);
    }

    /**
     * Builds the top bar. It holds a filter field, whose every text change rebuilds the tree, plus
     * expand-all and collapse-all buttons.
     */
    private Node createSearchBar(int width) {
        int buttonSize = 24;
        HBox box = new HBox();
        StageControls.setPaneHeight(box, barHeight);
        box.setStyle("-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;-fx-background-insets: 0, 1, 2;"
                + "-fx-background-color: " + bodyColor + ";"
                + "-fx-border-color: " + borderColor + ";"
                + "-fx-border-width: 0px 0px 1px 0px;"
                + "-fx-border-style: hidden hidden solid hidden;");

        TextField filter = new TextField();

        // Leaves room for both buttons and the margins: with width 300, 300 - 24 - 24 - 40 = 212
        // pixels.
        StageControls.setControlSize(filter, (width - buttonSize - buttonSize) - 40, 26);
        // The prompt shows the page count taken when the bar is built.
        filter.setPromptText(Messages.getMessageWithArgs("PageSelector.search_placeholder_label", PageManager.getInstance().getPageCount() + ""));
        filter.setStyle("-fx-text-fill: #ffffff;"
                + "-fx-background-color: " + borderColor + ";"
                + "-fx-background-image:url('resources/bckup_view.png'); "
                + " -fx-background-repeat: no-repeat; "
                + " -fx-background-position: 5 5;"
                + "-fx-background-radius: 10;"
                + "-fx-padding: 0 10 0 30;"
                + "-fx-prompt-text-fill: derive(-fx-control-inner-background, -30%);");

        filter.textProperty().addListener((obs, o, n) -> {
            // The text is lowercased here, and refreshTree compares lowercase entry text against
            // it. refreshTree does not reselect the selectedPath item after filtering.
            refreshTree(n.toLowerCase());
        });

        HBox.setMargin(filter, new Insets(5, 20, 0, 20));
        box.getChildren().add(filter);

        Button btnExpand = new Button();
        btnExpand.setStyle("-fx-pref-height: 30px; "
                + "-fx-border: none;"
                + "-fx-border-width: 0;"
                + "-fx-pref-width: " + buttonSize + "px;"
                + "-fx-pref-height: 34px;"
                + "-fx-background-radius: 0;"
                + "-fx-background-color: " + bodyColor + ";"
                + "-fx-background-size: 16px 16px;"
                + "-fx-background-repeat: no-repeat;"
                + "-fx-background-position: center;"
                + "-fx-background-image: url('resources/icon_expand.png');");

        Tooltip expandTooltip = new Tooltip(Messages.getMessage("Tooltip.expand_categories"));
        expandTooltip.setShowDelay(Duration.millis(1));
        expandTooltip.setStyle("-fx-font-size: 12px;");
        btnExpand.setTooltip(expandTooltip);

        btnExpand.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Reads root when clicked, so it acts on the current tree after any filter change.
                setExpandedRecursive(root, true);
            }
        });

        box.getChildren().add(btnExpand);
        HBox.setMargin(btnExpand, new Insets(0, 5, 0, 0));

        Button btnCollapse = new Button();
        btnCollapse.setStyle("-fx-pref-height: 30px; "
                + "-fx-border: none;"
                + "-fx-border-width: 0;"
                + "-fx-pref-width: " + buttonSize + "px;"
                + "-fx-pref-height: 34px;"
                + "-fx-background-radius: 0;"
                + "-fx-background-color: " + bodyColor + ";"
                + "-fx-background-size: 16px 16px;"
                + "-fx-background-repeat: no-repeat;"
                + "-fx-background-position: center;"
                + "-fx-background-image: url('resources/icon_collapse.png');");

        Tooltip collapseTooltip = new Tooltip(Messages.getMessage("Tooltip.collapse_categories"));
        collapseTooltip.setShowDelay(Duration.millis(1));
        collapseTooltip.setStyle("-fx-font-size: 12px;");
        btnCollapse.setTooltip(collapseTooltip);

        btnCollapse.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setExpandedRecursive(root, false);
            }
        });

        HBox.setMargin(btnCollapse, new Insets(0, 10, 0, 0));

        box.getChildren().add(btnCollapse);

        return box;
    }

    /**
     * Sets every descendant, children before parents, but leaves the item passed in unchanged.
     */
    private void setExpandedRecursive(TreeItem<?> item, boolean expanded) {
        for (TreeItem<?> child : item.getChildren()) {
            setExpandedRecursive(child, expanded);
            child.setExpanded(expanded);
        }
    }

    /**
     * Builds a new root from an optional default-page entry, then the optional previous-page and
     * wildcard entries, then the page store's items for the filter, which callers pass in
     * lowercase.
     */
    private void refreshTree(String filter) {

        if (root != null) {
            root.getChildren().clear();
        }
        root = new TreeItem<>();

        if (tree == null) {
            tree = new TreeView<>(root);
        }

        tree.getStyleClass().add("ColorizedTreeView");
        // Sets the lightColor and darkColor values for the ColorizedTreeView style class from the
        // window colors.
        tree.setStyle("lightColor: " + bodyColor + "; darkColor: " + borderColor + ";");

        if (tree != null) {
            // The default-page entry is left out in wildcard mode and when the stored default page
            // contains "(main)". It ignores the filter, so it shows for any search text.
            if (Pref.getInstance().getDefaultPage().contains("(main)")
                    || allowWildcard) {
                // no entry for the default page
            } else {
                PageRule entry = new PageRule();
                entry.setName(Messages.getMessage("General.label_page_set_as_default"));
                entry.setTarget(Pref.getInstance().getDefaultPage());
                root.getChildren().add(new TreeItem<>(entry));
            }

            if (showPreviousPage) {
                PageRule entry = new PageRule();
                entry.setName("(Previous Page)");
                entry.setTarget("(Previous Page)");
                // Example: the filter "prev" keeps the entry because "(previous page)" contains
                // it; the filter "xyz" drops it.
                if ("(Previous Page)".toLowerCase().contains(filter) || filter.isEmpty()) {
                    root.getChildren().add(new TreeItem<>(entry));
                }
            }

            if (allowWildcard) {
                PageRule entry = new PageRule();
                entry.setName(Messages.getMessage("General.label_any_page"));
                // Clicking this entry sends the target "*" to the listener. Like the default-page
                // entry, it ignores the filter.
                entry.setTarget("*");
                root.getChildren().add(new TreeItem<>(entry));
            }

            PageTree pt = PageManager.getInstance().getPageStore();
            // Page store items follow the special entries, so those entries always sit at the top.
            root.getChildren().addAll(pt.listTreeItems(filter));

            tree.setRoot(root);
        }
    }
}
