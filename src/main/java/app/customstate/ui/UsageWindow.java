/*
 * Shows, in an undecorated movable window, every place where one StateDef is referenced. The
 * constructor builds the title bar and a spinner placeholder, then after a 100 ms delay loadUsages
 * collects EventData from the page, event and flow managers into one list. It hands that list to
 * the JavaFX thread, where showResults replaces the spinner with a five-column table. Each table
 * cell draws itself from its row's EventData. Right-clicking a filled row opens a context menu
 * whose items post LocatedItem messages on the shared event bus. The fields target and content
 * carry state from the constructor to that later loading step.
 */
package app.customstate.ui;

import app.core.model4.EventData;
import app.core.model4.LocatedItem;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.frames.MovableStage;
import app.main.MainStage;
import app.state.StateDef;
import app.event.EventManager;
import app.flow.browser.FlowManager;
import app.util.EventBusHolder;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

/**
 * A stage without a native frame that lists the usages of the StateDef passed to its constructor;
 * it closes on Escape through hide().
 */
public class UsageWindow extends MovableStage {
    /**
     * Width and height drive the scene size, the centring on the main stage and the table size, so
     * changing them resizes all three together.
     */
    private double windowWidth = 1150;
    private double windowHeight = 700;
    /**
     * Top holds the title bar for the window's whole life; the center holds first the loading box
     * and then, once the search ends, the results box.
     */
    private BorderPane content = null;
    private VBox resultsBox = null;
    /**
     * The state whose references are searched; set once in the constructor and read by loadUsages.
     */
    private StateDef target = null;

    /**
     * Builds the full window with its loading view, positions it and schedules the search; the
     * results arrive later through loadUsages and showResults.
     */
    public UsageWindow(StateDef state) {
        this.target = state;
        // With no native decoration, the title bar from StageControls is the only visible frame
        // and drag handle.
        this.initStyle(StageStyle.UNDECORATED);
        // Root pane
        StackPane pane = new StackPane();
        StageControls.applyBaseStyle(pane, this);
        pane.getStylesheets().add("frames.css");
        pane.getStyleClass().add("baseStage");
        // Create Content, which first shows the busy label and progress indicator
        this.content = new BorderPane();
        // Create Title Bar and add to the Window via the content
        BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("Values.title_show_usage_prefix") + state.getPrettyName());
        makeDraggable(titleBar);
        this.content.setTop(titleBar);
        // The loading box stays visible until showResults replaces this center node.
        this.content.setCenter(createLoadingBox(Messages.getMessage("Values.label_searching_usages")));
        pane.getChildren().add(this.content);
        // Create the scene
        Scene scene = new Scene(pane, windowWidth, windowHeight);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);
        // The handler consumes every key press, whatever the key; only Escape does anything, which
        // is to hide the window.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    UsageWindow.this.hide();
                }
                // Consume Escape and all other keys
                keyEvent.consume();
            }
        });
        // Set the location
        Point location = ThreadUtils.getCenteredLocation(MainStage.instance, windowWidth, windowHeight);
        // The position centres a window of windowWidth by windowHeight on MainStage, using the
        // point that ThreadUtils computes.
        setX(location.x);
        setY(location.y);
        // Start searching usages in a bit
        ThreadUtils.runDelayed(100, () -> {
            // loadUsages posts its UI update back with Platform.runLater, so it does not rely on
            // the thread this delayed call runs on.
            loadUsages();
        });
    }

    /**
     * Fixes the table to the window size minus the title bar and border: with 1150 by 700 it is
     * 1144 wide and 658 high. Min, max and pref are equal, so the table neither grows nor shrinks.
     */
    private VBox createResultsBox(ArrayList<EventData> results) {
        TableView<EventData> titleTable = createTable();
        titleTable.setPrefWidth(windowWidth - 6);
        titleTable.setMaxWidth(windowWidth - 6);
        titleTable.setMinWidth(windowWidth - 6);
        titleTable.setPrefHeight(windowHeight - 42);
        titleTable.setMaxHeight(windowHeight - 42);
        titleTable.setMinHeight(windowHeight - 42);
        // Rows keep list order: first page hits, then event entries, then flow entries, as
        // loadUsages appended them.
        titleTable.getItems().addAll(results);
        // Wrap the table into a box
        VBox contentBox = new VBox();
        contentBox.getChildren().add(titleTable);
        return contentBox;
    }

    /**
     * Builds the waiting view: a spinner 40 px below the title bar, then the message centred
     * across the full window width 10 px below it.
     */
    private VBox createLoadingBox(String msg) {
        VBox contentBox = new VBox();
        StackPane pane = new StackPane();
        pane.setPrefWidth(windowWidth);
        ProgressIndicator progress = new ProgressIndicator();
        pane.getChildren().add(progress);
        // Add with margin
        contentBox.getChildren().add(pane);
        VBox.setMargin(pane, new Insets(40, 0, 0, 0));
        // Create and add the waiting label
        Label waitLabel = new Label(msg);
        waitLabel.setStyle("-fx-text-fill: #ffffff");
        waitLabel.setAlignment(Pos.CENTER);
        waitLabel.setPrefWidth(windowWidth);
        contentBox.getChildren().add(waitLabel);
        VBox.setMargin(waitLabel, new Insets(10, 0, 0, 0));
        return contentBox;
    }

    /**
     * Merges three sources into the list returned by findPagesFor by appending to it, so that list
     * holds all results when it reaches showResults.
     */
    private void loadUsages() {
        // Search the usages and continue on UI thread
        ArrayList<EventData> events = PageManager.getInstance().findPagesFor(target);
        events.addAll(EventManager.getInstance().getEntries(target));
        events.addAll(FlowManager.getInstance().getEntries(target));
        // The scene graph may only be changed on the JavaFX application thread, so the swap to the
        // results view is queued there.
        Platform.runLater(() -> {
            showResults(events);
        });
    }

    /**
     * Replacing the center drops the loading box; an empty result list still gives a table, which
     * then shows its placeholder.
     */
    private void showResults(ArrayList<EventData> results) {
        // Show the results
        this.content.setCenter(createResultsBox(results));
    }

    /**
     * Builds the five-column table. No column has a cell value factory, so the name argument of
     * updateItem is not used; every cell reads its data from its row's EventData instead.
     */
    private TableView<EventData> createTable() {
        // Create the table
        TableView<EventData> table = new TableView<EventData>();
        // Usage name
        TableColumn<EventData, String> title = new TableColumn<EventData, String>("Usage");
        // Each factory makes one cell type that draws a 32 px high label from the row's data, with
        // a 7 px top padding on its outer HBox.
        title.setCellFactory(p -> new TableCell<EventData, String>() {
            @Override protected void updateItem(final String name, boolean empty) {
                renderItem(name, empty);
            }
            protected void renderItem(final String name, boolean empty) {
                // Cells are recycled while scrolling, so super.updateItem runs first and text and
                // graphic are cleared before anything new is drawn; otherwise an empty row could
                // show another row's old content.
                super.updateItem(name, empty);
                setText(null);
                setGraphic(null);
                // A cell can be updated before it is attached to a row, or while the row has no
                // item yet; both cases leave it blank.
                if (!empty && getTableRow() != null) {
                    EventData entry = getTableRow().getItem();
                    if (entry != null) {
                        // Create controls - text content and the layout to margin
                        HBox mainBox = new HBox();
                        // The Usage column shows the entry's reference type name, in grey.
                        String ptype = entry.getReferenceTypeName();
                        HBox contentBox = new HBox();
                        StageControls.setPaneHeight(contentBox, 32);
                        Label textLabel = new Label(ptype);
                        StageControls.setControlHeight(textLabel, 32);
                        textLabel.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #909090;");
                        textLabel.setWrapText(true);
                        contentBox.getChildren().add(textLabel);
                        textLabel.setAlignment(Pos.CENTER_LEFT);
                        mainBox.getChildren().add(contentBox);
                        // Paddings
                        mainBox.setPadding(new Insets(7, 0, 0, 0));
                        // Add as cell content
                        setGraphic(mainBox);
                    }
                }
            }
        });
        // The minimum widths are 100, 300, 100, 150 and 400, which sum to 1050 and fit within the
        // 1144 px table.
        title.setMinWidth(100);
        table.getColumns().add(title);
        // Category
        TableColumn<EventData, String> origin = new TableColumn<EventData, String>("Origin");
        // The Origin cell shows a rounded category badge followed by the entry's title.
        origin.setCellFactory(p -> new TableCell<EventData, String>() {
            @Override protected void updateItem(final String name, boolean empty) {
                renderItem(name, empty);
            }
            protected void renderItem(final String name, boolean empty) {
                super.updateItem(name, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null) {
                    EventData entry = getTableRow().getItem();
                    if (entry != null) {
                        // Create controls - text content and the layout to margin
                        HBox mainBox = new HBox();
                        // Add category label
                        Label category = new Label(entry.getCategoryName());
                        // Colorify the label according to the category
                        String style = "-fx-text-fill: #ffffff;"
                                + "-fx-background-radius: 7;"
                                + "-fx-font-size: 12px;"
                                + "-fx-alignment: center;"
                                + "-fx-padding: 5 10 5 10;";
                        // Categories 1, 2 and 3 each get their own background colour; any other
                        // value gets none, so the badge shows white text on the cell background.
                        switch (entry.getCategory()) {
                            case 1:
                                style += "-fx-background-color: #2278d5;";
                                break;
                            case 2:
                                style += "-fx-background-color: #ab312e;";
                                break;
                            case 3:
                                style += "-fx-background-color: #7cab2e;";
                                break;
                        }
                        category.setStyle(style);
                        mainBox.getChildren().add(category);
                        // A 4 px top margin lines the badge up with the 32 px title label, and the
                        // 10 px right margin keeps it apart from the title.
                        HBox.setMargin(category, new Insets(4, 10, 0, 0));
                        // Add title label
                        String ptype = entry.getTitle();
                        HBox contentBox = new HBox();
                        StageControls.setPaneHeight(contentBox, 32);
                        Label textLabel = new Label(ptype);
                        StageControls.setControlHeight(textLabel, 32);
                        textLabel.setStyle("-fx-padding: 0 20 0 0;"
                                + "-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
                        textLabel.setWrapText(true);
                        contentBox.getChildren().add(textLabel);
                        textLabel.setAlignment(Pos.CENTER_LEFT);
                        mainBox.getChildren().add(contentBox);                        // Paddings
                        mainBox.setPadding(new Insets(7, 0, 0, 0));
                        // Add as cell content
                        setGraphic(mainBox);
                    }
                }
            }
        });
        origin.setMinWidth(300);
        table.getColumns().add(origin);
        // Location
        TableColumn<EventData, String> position = new TableColumn<EventData, String>("Location");
        position.setCellFactory(p -> new TableCell<EventData, String>() {
            @Override protected void updateItem(final String name, boolean empty) {
                renderItem(name, empty);
            }
            protected void renderItem(final String name, boolean empty) {
                super.updateItem(name, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null) {
                    EventData entry = getTableRow().getItem();
                    if (entry != null) {
                        // Create controls - text content and the layout to margin
                        HBox mainBox = new HBox();
                        // Entries without a position show "-"; otherwise the text comes from the
                        // position's toString.
                        String ptype = "-";
                        if (entry.getPosition() != null) {
                            ptype = entry.getPosition().toString();
                        }
                        HBox contentBox = new HBox();
                        StageControls.setPaneHeight(contentBox, 32);
                        Label textLabel = new Label(ptype);
                        StageControls.setControlHeight(textLabel, 32);
                        textLabel.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #c0c0c0;");
                        textLabel.setWrapText(true);
                        contentBox.getChildren().add(textLabel);
                        textLabel.setAlignment(Pos.CENTER_LEFT);
                        mainBox.getChildren().add(contentBox);
                        // Paddings
                        mainBox.setPadding(new Insets(7, 0, 0, 0));
                        // Add as cell content
                        setGraphic(mainBox);
                    }
                }
            }
        });
        position.setMinWidth(100);
        table.getColumns().add(position);
        // Entity
        TableColumn<EventData, String> type = new TableColumn<EventData, String>("Entity");
        type.setCellFactory(p -> new TableCell<EventData, String>() {
            @Override protected void updateItem(final String name, boolean empty) {
                renderItem(name, empty);
            }
            protected void renderItem(final String name, boolean empty) {
                super.updateItem(name, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null) {
                    EventData entry = getTableRow().getItem();
                    if (entry != null) {
                        // Create controls - text content and the layout to margin
                        HBox mainBox = new HBox();
                        // The Entity column shows the entry's action type name.
                        String ptype = entry.getActionTypeName();
                        HBox contentBox = new HBox();
                        StageControls.setPaneHeight(contentBox, 32);
                        Label textLabel = new Label(ptype);
                        StageControls.setControlHeight(textLabel, 32);
                        textLabel.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
                        textLabel.setWrapText(true);
                        contentBox.getChildren().add(textLabel);
                        textLabel.setAlignment(Pos.CENTER_LEFT);
                        mainBox.getChildren().add(contentBox);
                        // Paddings
                        mainBox.setPadding(new Insets(7, 0, 0, 0));
                        // Add as cell content
                        setGraphic(mainBox);
                    }
                }
            }
        });
        type.setMinWidth(150);
        table.getColumns().add(type);
        // Description
        TableColumn<EventData, String> description = new TableColumn<EventData, String>("Description");
        description.setCellFactory(p -> new TableCell<EventData, String>() {
            @Override protected void updateItem(final String name, boolean empty) {
                renderItem(name, empty);
            }
            protected void renderItem(final String name, boolean empty) {
                super.updateItem(name, empty);
                setText(null);
                setGraphic(null);
                if (!empty && getTableRow() != null) {
                    EventData entry = getTableRow().getItem();
                    if (entry != null) {
                        // Create controls - text content and the layout to margin
                        HBox mainBox = new HBox();
                        // The Description column shows the entry's text, wrapped inside the fixed
                        // 32 px label height.
                        String ptype = entry.getText();
                        HBox contentBox = new HBox();
                        StageControls.setPaneHeight(contentBox, 32);
                        Label textLabel = new Label(ptype);
                        StageControls.setControlHeight(textLabel, 32);
                        textLabel.setStyle("-fx-padding: 0 20 0 0;-fx-font-size: 14px;-fx-font-weight: bold;-fx-text-fill: #ffffff;");
                        textLabel.setWrapText(true);
                        contentBox.getChildren().add(textLabel);
                        textLabel.setAlignment(Pos.CENTER_LEFT);
                        mainBox.getChildren().add(contentBox);                        // Paddings
                        mainBox.setPadding(new Insets(7, 0, 0, 0));
                        // Add as cell content
                        setGraphic(mainBox);
                    }
                }
            }
        });
        description.setMinWidth(400);
        table.getColumns().add(description);
        // This placeholder is what the table shows when all three sources return nothing.
        table.setPlaceholder(new Label("No References to the Value are found..."));
        table.getStyleClass().add("GenericTableView");
        // The theme palette is applied as an inline style string; the context menu uses the same
        // call so both match the current theme.
        String colors = ThemeManager.getInstance().getPalette().describe();
        table.setStyle(colors);
        // Context menu
        table.setRowFactory(tv -> {
            TableRow<EventData> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.SECONDARY) {
                    ContextMenu menu = createContextMenu(row);
                    // Empty rows have no menu
                    if (menu != null) {
                        // The menu opens at the pointer's screen position, taken from AWT
                        // MouseInfo rather than from the JavaFX event.
                        menu.show(row, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                    }
                }
            });
            return row ;
        });
        return table;
    }

    /**
     * Returns null only when the row has no item. For any other row it returns a themed menu,
     * which stays empty unless the category is 1, and an empty menu is still shown.
     */
    private ContextMenu createContextMenu(TableRow<EventData> row) {
        EventData uil = row.getItem();
        if (uil == null) {
            return null;
        }
        ContextMenu ctx = new ContextMenu();
        ctx.getStyleClass().add("GenericContextMenu");
        String colors = ThemeManager.getInstance().getPalette().describe();
        ctx.setStyle(colors);
        // Open - only for category 1
        if (uil.getCategory() == 1) {
            MenuItem menuOpen = new MenuItem();
            menuOpen.setText(Messages.getMessage("Values.label_open_page"));
            menuOpen.setOnAction(e -> {
                // Posts a LocatedItem with code 1001 and the entry's description; whatever listens
                // on the bus decides what opening means.
                EventBusHolder.getBus().post(new LocatedItem(1001, uil.getDescription()));
            });
            ctx.getItems().add(menuOpen);
            // Open Button
            MenuItem menuOpenBtn = new MenuItem();
            menuOpenBtn.setText(Messages.getMessage("Values.label_open_button"));
            menuOpenBtn.setOnAction(e -> {
                // Same as the item above, but with code 1002 and the entry's position as well, so
                // the receiver can go to a specific location.
                EventBusHolder.getBus().post(new LocatedItem(1002, uil.getDescription(), uil.getPosition()));
            });
            ctx.getItems().add(menuOpenBtn);
        }
        return ctx;
    }
}
