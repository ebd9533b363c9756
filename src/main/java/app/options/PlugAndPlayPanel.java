/*
 * Builds a fixed-width side panel whose tab pane lists premade controls from PremadeControls as
 * trees, one for buttons and one for sliders. Each non-folder item with a template can be dragged,
 * carrying "pmc-" followed by its id as plain text. For the buttons tree, which top-level groups
 * are collapsed is read from a preference string and written back to it, and a trailing blank item
 * plus a gradient overlay finish the bottom of the list. refreshContent reloads the premade data
 * and rebuilds both tab contents on the JavaFX thread; onShow calls it, and onHide empties the
 * panel.
 */
package app.options;

import app.core.log.Logger;
import app.core.connection.ConnectionManager;
import app.core.premade.ControlCategory;
import app.core.premade.PremadeControl;
import app.core.premade.PremadeControls;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.UpgradePanel;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Side panel listing premade controls that can be dragged onto the grid.
 *
 */
public class PlugAndPlayPanel extends UpgradePanel {

    /**
     * Creates the panel.
     */
    public PlugAndPlayPanel() {
        VBox section = new VBox();
        // The inner section tracks the panel's height so the tab pane can stretch vertically.
        section.prefHeightProperty().bind(heightProperty());
        section.getStyleClass().add("panel");
        section.setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Preferred, maximum and minimum width are all 270, so layout never widens or narrows the
        // panel.
        setPrefWidth(270);
        setMaxWidth(270);
        setMinWidth(270);
        this.getStyleClass().add("generalTabBackground");
        setStyle(ThemeManager.getInstance().getPaletteDescription());
        buildTabs(section);
        this.getChildren().add(section);
        VBox.setVgrow(section, Priority.SOMETIMES);
        // The padding is 16 on the top, right and bottom, and none on the left.
        setPadding(new Insets(16, 16, 16, 0));
        // The upgrade panel is shown only when the connection manager is not ready and no upgrade
        // panel exists yet, so a second one is not added.
        if (!ConnectionManager.getInstance().getReady() && upgradePanel == null) {
            showUpgradePanel(true);
        }
    }

    /**
     * Builds the tab pane with the buttons and sliders tabs.
     *
     * @param section The container.
     */
    private void buildTabs(VBox section) {
        tabPane = new TabPane();
        tabPane.getStyleClass().add("PlugAndPlayControlsTabPane");
        tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
        buttonsTab = new Tab(Messages.getMessage("PlugAndPlay.lbl_category_buttons"));
        buttonsTab.setClosable(false);
        // JavaFX fires this on both selection and deselection; the handler records index 0 for
        // buttons, or 1 for sliders below, and calls selectTab.
        buttonsTab.setOnSelectionChanged((e) -> {
            selectedTab = 0;
            selectTab(0);
        });
        tabPane.getTabs().add(buttonsTab);
        buttonsTab.setContent(createButtonsPane());
        slidersTab = new Tab(Messages.getMessage("PlugAndPlay.lbl_category_sliders"));
        slidersTab.setClosable(false);
        slidersTab.setOnSelectionChanged((e) -> {
            selectedTab = 1;
            selectTab(1);
        });
        slidersTab.setContent(createSlidersPane());
        section.getChildren().add(tabPane);
    }

    /**
     * Creates the content for the sliders tab.
     *
     * @return The content.
     */
    private VBox createSlidersPane() {
        VBox pane = new VBox(10);
        pane.setPadding(new Insets(10, 0, 6, 0));

        //Explain text
        Label explain = new Label(Messages.getMessage("PlugAndPlay.lbl_explain_sliders"));
        // The minimum height of 56px reserves room for the wrapped explanation text.
        explain.setStyle("-fx-text-fill: white; -fx-font-size:12px; -fx-min-height: 56px;");
        explain.setWrapText(true);
        explain.setPadding(new Insets(0, 10, 0, 10));
        pane.getChildren().add(explain);
        VBox.setVgrow(explain, Priority.ALWAYS);
        VBox.setMargin(explain, new Insets(0, 0, 0, 0));

        //Hidden root item
        TreeItem<PremadeControl> featuredItems = new TreeItem<>(new PremadeControl());
        featuredItems.setExpanded(true);

        //Add the premade sliders
        featuredItems.getChildren().addAll(PremadeControls.getInstance().getTreeItems(ControlCategory.SLIDERS, ""));
        // With no sliders, a single placeholder control named with the "no premade controls"
        // message is shown; PremadeTreeCell recognizes it by that name and draws it as a wrapped
        // label.
        if (featuredItems.getChildren().size() < 1) {
            PremadeControl c = new PremadeControl();
            c.setName(Messages.getMessage("PlugAndPlay.lbl_no_premade_controls_available"));
            featuredItems.getChildren().add(new TreeItem(c));
        }

        TreeView<PremadeControl> list = new TreeView<PremadeControl>(featuredItems);
        list.getStyleClass().add("ActionCategoryList");
        list.setStyle(ThemeManager.getInstance().getPaletteDescription());
        list.setShowRoot(false);
        VBox.setVgrow(list, Priority.NEVER);
        pane.getChildren().add(list);
        //Create draggable items

        list.setCellFactory((TreeView<PremadeControl> param) -> {
            final TreeCell<PremadeControl> treeCell = new PremadeTreeCell(PlugAndPlayPanel.this);
            treeCell.setOnDragDetected((event) -> {
                // A drag starts only for a filled, non-folder cell whose control has a template;
                // the dragboard gets a snapshot of the cell and the text "pmc-" plus the id, e.g.
                // "pmc-12" for id 12. Non-folder cells consume the event even without a template,
                // while folder and empty cells let it pass.
                if (!treeCell.isEmpty() && !treeCell.getItem().isFolder()) {
                    if (treeCell.getItem().getTemplate() != null) {
                        Integer currentIndexInTree = treeCell.getIndex();
                        Logger.getInstance().logWarnWithSource("DragIssue", "(1) Index: " + currentIndexInTree);
                        Dragboard db = treeCell.startDragAndDrop(TransferMode.MOVE);
                        db.setDragView(treeCell.snapshot(null, null));
                        ClipboardContent cc = new ClipboardContent();
                        String itemText = "pmc-" + treeCell.getItem().getId();
                        cc.put(DataFormat.PLAIN_TEXT, itemText);
                        db.setContent(cc);
                    }
                    event.consume();
                }
            });
            return treeCell;
        });

        // Moving over the list resets the panel's cursor to the default one.
        list.setOnMouseMoved(event -> {
            this.setCursor(Cursor.DEFAULT);
        });
        return pane;
    }

    /**
     * Creates the content for the buttons tab.
     *
     * @return The content.
     */
    private VBox createButtonsPane() {
        VBox pane = new VBox(10);
        pane.setPadding(new Insets(10, 0, 6, 0));
        //Explain text
        Label explain = new Label(Messages.getMessage("PlugAndPlay.lbl_explain_buttons"));
        explain.setStyle("-fx-text-fill: white; -fx-font-size:12px; -fx-min-height: 56px;");
        explain.setWrapText(true);
        explain.setPadding(new Insets(0, 10, 0, 10));
        pane.getChildren().add(explain);
        VBox.setVgrow(explain, Priority.ALWAYS);
        VBox.setMargin(explain, new Insets(0, 0, 0, 0));

        StackPane stackPane = new StackPane();
        //Hidden root item
        TreeItem<PremadeControl> featuredItems = new TreeItem<>(new PremadeControl());
        featuredItems.setExpanded(true);
        //Add the premade buttons and an empty spacer item at the end
        ArrayList<TreeItem<PremadeControl>> treeItems = PremadeControls.getInstance().getTreeItems(ControlCategory.BUTTONS, "");
        // A TreeItem with no value is appended as the last row; PremadeTreeCellWithSpacer draws
        // such a row as a blank 40px spacer.
        treeItems.add(new TreeItem());
        featuredItems.getChildren().addAll(treeItems);
        if (featuredItems.getChildren().size() < 1) {
            PremadeControl c = new PremadeControl();
            c.setName(Messages.getMessage("PlugAndPlay.lbl_no_premade_controls_available"));
            featuredItems.getChildren().add(new TreeItem(c));
        } else {
            //set expanded status of items
            String itemsString = Pref.getInstance().getPremadeControlsExpandedState();
            for (TreeItem<PremadeControl> item : featuredItems.getChildren()) {
                // The null value check skips the spacer row.
                if (item != null) {
                    if (item.getValue() != null && itemsString.contains(item.getValue().getName() + ",")) {
                        item.setExpanded(false);
                    }
                }
            }
        }
        TreeView<PremadeControl> list = new TreeView<PremadeControl>(featuredItems);
        list.getStyleClass().add("ActionCategoryList");
        list.setStyle(ThemeManager.getInstance().getPaletteDescription());
        list.setShowRoot(false);
        // The very large preferred height lets the list take whatever height the stack pane
        // offers.
        list.setPrefHeight(5000);
        VBox.setVgrow(list, Priority.SOMETIMES);
        stackPane.getChildren().add(list);

        //Create draggable items
        list.setCellFactory((TreeView<PremadeControl> param) -> {
            final TreeCell<PremadeControl> treeCell = new PremadeTreeCellWithSpacer(PlugAndPlayPanel.this);
            treeCell.setOnDragDetected((event) -> {
                if (!treeCell.isEmpty() && treeCell.getItem() != null && !treeCell.getItem().isFolder()) {
                    if (treeCell.getItem().getTemplate() != null) {
                        Integer currentIndexInTree = treeCell.getIndex();
                        Logger.getInstance().logWarnWithSource("DragIssue", "(1) Index: " + currentIndexInTree);
                        Dragboard db = treeCell.startDragAndDrop(TransferMode.MOVE);
                        db.setDragView(treeCell.snapshot(null, null));
                        ClipboardContent cc = new ClipboardContent();
                        String itemText = "pmc-" + treeCell.getItem().getId();
                        cc.put(DataFormat.PLAIN_TEXT, itemText);
                        db.setContent(cc);
                    }
                    event.consume();
                }
            });
            return treeCell;
        });

        list.setOnMouseMoved(event -> {
            this.setCursor(Cursor.DEFAULT);
        });

        // Expanding or collapsing any item changes the visible row count, which rewrites the whole
        // preference from the current top-level states.
        list.expandedItemCountProperty().addListener((observable, oldValue, newValue) -> {
            saveCollapsedItems(featuredItems);
        });

        // The overlay is 238 by 70 at the bottom left and fades from #313131 at the bottom to
        // transparent at the top; being mouse transparent, it lets clicks and scrolling reach the
        // list beneath.
        int gradientHeight = 70;
        HBox overlay = new HBox();
        StageControls.setPaneSize(overlay, 238, gradientHeight);
        StackPane.setAlignment(overlay, Pos.BOTTOM_LEFT);
        overlay.setStyle("-fx-background-color: linear-gradient(from 0px " + gradientHeight + "px to 0px 0px, #313131, transparent);");
        overlay.setMouseTransparent(true);
        stackPane.getChildren().add(overlay);
        pane.getChildren().add(stackPane);
        return pane;
    }

    /**
     * Saves the collapsed or expanded items.
     *
     * @param featuredItems The feature item root.
     */
    private void saveCollapsedItems(TreeItem<PremadeControl> featuredItems) {
        // Writes the same comma-terminated format that createButtonsPane reads, leaving out
        // expanded items and the value-less spacer; with only Lights collapsed the result is
        // "Lights,".
        StringBuilder n = new StringBuilder();
        for (TreeItem<PremadeControl> item : featuredItems.getChildren()) {
            if (item != null) {
                if (item.getValue() != null && !item.isExpanded()) {
                    n.append(item.getValue().getName()).append(",");
                }
            }
        }
        Pref.getInstance().setPremadeControlsExpandedState(n.toString());
    }

    /**
     * Renders the current state of the panel.
     */
    @Override
    public void onShow() {
        // Showing the panel always reloads the premade data and rebuilds both trees.
        refreshContent();
    }

    /**
     * Stores the editor panel that hosts this one.
     */
    public void setHost(PageEditorPanel editor) {
        host = editor;
    }

    protected void selectTab(int i) {
        if (buttonsTab != null && slidersTab != null) {
            //nothing to do atm
        }
    }

    @Override
    public void onHide() {
        // Removes every child, including the section built in the constructor, before the
        // superclass hide logic runs.
        this.getChildren().clear();
        super.onHide();
    }

    public void refreshContent() {
        // The premade data reloads on the calling thread first; the panes are rebuilt later on the
        // JavaFX application thread, each replacing its tab's content with a fresh tree built from
        // the reloaded data.
        PremadeControls.getInstance().refresh();
        Platform.runLater(() -> {
            buttonsTab.setContent(createButtonsPane());
            slidersTab.setContent(createSlidersPane());
        });
    }

    /**
     * The default padding.
     */
    private static int defaultPadding = 16;

    /**
     * The tabs for buttons and sliders.
     */
    private TabPane tabPane;

    /**
     * Owning panel.
     */
    private PageEditorPanel host;

    /**
     * The buttons tab.
     */
    private Tab buttonsTab;

    /**
     * The sliders tab.
     */
    private Tab slidersTab;

    /**
     * The currently selected tab.
     */
    private int selectedTab = 0;

}
