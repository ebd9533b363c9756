/*
 * Shows every place that refers to one Flow, in an undecorated, draggable window centred on the
 * main stage. The constructor builds the title bar and a spinner, then schedules loadUsages after
 * a 100 ms delay. loadUsages gathers matches from PageManager, EventManager and FlowManager, in
 * that order, and passes the combined list to showResults through Platform.runLater; showResults
 * swaps the spinner for a five-column table. Every cell draws itself from its row's EventData.
 * Right-clicking a category 1 row opens a menu that posts LocatedItem events on the shared event
 * bus.
 */
package app.core.flow.ui;

import app.core.model4.EventData;
import app.core.model4.LocatedItem;
import app.event.EventManager;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.frames.MovableStage;
import app.main.MainStage;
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
 * Each window instance serves exactly one Flow, fixed at construction, and its content goes
 * through two states: loading pane first, then result table.
 */
public class UsageWindow extends MovableStage {

    /**
     * These two sizes set the scene, the loading pane's width and the table's fixed size, so they
     * must stay in step with the title bar and border that buildTable subtracts.
     */
    private double windowWidth = 1150;
    private double windowHeight = 700;

    private BorderPane root = null;
    private VBox resultBox = null;
    /**
     * The Flow whose references are searched; its name also forms the window title.
     */
    private Flow value = null;

    public UsageWindow(Flow value) {

        this.value = value;

        // Undecorated style removes the native frame, so the StageControls title bar plus
        // makeDraggable supply moving and closing instead.
        this.initStyle(StageStyle.UNDECORATED);

        StackPane baseStyled = new StackPane();
        StageControls.applyBaseStyle(baseStyled, this);
        baseStyled.getStylesheets().add("frames.css");
        baseStyled.getStyleClass().add("baseStage");

        root = new BorderPane();

        BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("Values.title_show_usage_prefix") + value.getName());
        makeDraggable(titleBar);
        root.setTop(titleBar);

        // The spinner sits in the centre slot until showResults replaces it; the title bar in the
        // top slot stays unchanged.
        root.setCenter(buildLoadingPane(Messages.getMessage("Values.label_searching_usages")));

        baseStyled.getChildren().add(root);

        Scene scene = new Scene(baseStyled, windowWidth, windowHeight);
        // The dark fill shows behind the styled StackPane, so no default white flashes before the
        // stylesheet paints.
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

        // Any key press is consumed here, not only Escape. Escape just hides the stage, leaving it
        // to be shown again or collected.
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    UsageWindow.this.hide();
                }
                keyEvent.consume();
            }
        });

        // Center on the Main Window
        Point location = ThreadUtils.getCenteredPosition(MainStage.instance, windowWidth, windowHeight);
        // getCenteredPosition receives the same width and height as the scene, so the window's
        // centre lands on the centre of MainStage.instance.
        this.setX(location.x);
        this.setY(location.y);

        // The constructor returns before the search starts, so the window can appear with its
        // spinner first. The 100 ms delay gives the stage time to be shown before the search
        // begins.
        ThreadUtils.runAfterDelay(100, () -> loadUsages());
    }

    private VBox buildTable(ArrayList<EventData> dataList) {

        // The table is fixed to the window size minus the border and title bar: for the 1150 by
        // 700 scene that is 1144 wide and 658 high. Changing windowWidth or windowHeight resizes it
        // with them.
        TableView<EventData> tableView = createTableView();
        // Setting pref, min and max to the same value pins the table, so the VBox wrapper cannot
        // stretch or shrink it when the window's layout changes.
        tableView.setPrefWidth(windowWidth - 6);
        tableView.setMaxWidth(windowWidth - 6);
        tableView.setMinWidth(windowWidth - 6);
        tableView.setPrefHeight(windowHeight - 42);
        tableView.setMaxHeight(windowHeight - 42);
        tableView.setMinHeight(windowHeight - 42);

        // Rows keep the order of the list: page matches first, then event entries, then flow
        // entries. An empty list shows the placeholder label set in createTableView.
        tableView.getItems().addAll(dataList);

        VBox wrapper = new VBox();
        wrapper.getChildren().add(tableView);
        return wrapper;
    }

    /**
     * Builds the interim centre content: a progress indicator 40 px below the title bar, and under
     * it a white centred label spanning the full window width.
     */
    private VBox buildLoadingPane(String message) {

        VBox result = new VBox();

        StackPane stackPane = new StackPane();
        stackPane.setPrefWidth(windowWidth);
        ProgressIndicator pi = new ProgressIndicator();
        stackPane.getChildren().add(pi);

        result.getChildren().add(stackPane);
        VBox.setMargin(stackPane, new Insets(40, 0, 0, 0));

        Label label = new Label(message);
        label.setStyle("-fx-text-fill: #ffffff");
        label.setAlignment(Pos.CENTER);
        label.setPrefWidth(windowWidth);
        result.getChildren().add(label);
        VBox.setMargin(label, new Insets(10, 0, 0, 0));

        return result;
    }

    /**
     * The three sources are queried one after another on whatever thread runAfterDelay uses. Only
     * the final list is handed to the JavaFX thread.
     */
    private void loadUsages() {
        ArrayList<EventData> usages = PageManager.getInstance().findPagesMatching(this.value);

        ArrayList<EventData> stateUsages = EventManager.getInstance().getEntries(this.value);
        // stateUsages is appended to the list returned by findPagesMatching, so that list gains
        // entries and ends up holding the results of all three searches.
        usages.addAll(stateUsages);

        // Flow matches are gathered through FlowManager.getEntries, and its result is appended as
        // the third group of usages.
        ArrayList<EventData> flowUsages = FlowManager.getInstance().getEntries(this.value);
        usages.addAll(flowUsages);

        // The scene graph may only be changed on the JavaFX application thread, so the table is
        // built there through runLater, whichever thread ran the search.
        Platform.runLater( () -> showResults(usages) );
    }

    /**
     * Replacing the centre node drops the loading pane; calling this again would build a new table
     * from the given list.
     */
    private void showResults(ArrayList<EventData> usages) {
        root.setCenter(buildTable(usages));
    }


    /**
     * Builds five columns (Usage, Origin, Location, Entity, Description), each with its own cell
     * factory. No cell value factory is set, so each cell ignores its item argument and reads the
     * whole EventData from its TableRow.
     */
    private TableView<EventData> createTableView() {
        TableView<EventData> table = new TableView<>();

        TableColumn<EventData, String> col1 = new TableColumn<>("Usage");
        col1.setCellFactory(col -> {
            return new TableCell<EventData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused as rows scroll, so text and graphic are cleared before
                    // every update; otherwise an empty or recycled cell would keep the previous
                    // row's content.
                    setText(null);
                    setGraphic(null);

                    // A cell can be updated before it is attached to a row, and a row can exist
                    // without an item, so both checks guard the cast and the getters below.
                    if (empty == false && getTableRow() != null) {
                        EventData wrapper = (EventData) getTableRow().getItem();

                        if (wrapper != null) {
                            HBox resultBox = new HBox();

                            // The Usage column shows getReferenceTypeName in grey (#909090),
                            // visually quieter than the white columns.
                            String result = wrapper.getReferenceTypeName();

                            HBox categoryBox = new HBox();
                            StageControls.setNodeHeight(categoryBox, 32);

                            Label label = new Label(result);
                            StageControls.setControlHeight(label, 32);
                            label.setStyle("-fx-padding: 0 20 0 0;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-text-fill: #909090;");
                            label.setWrapText(true);
                            categoryBox.getChildren().add(label);
                            label.setAlignment(Pos.CENTER_LEFT);

                            resultBox.getChildren().add(categoryBox);

                            resultBox.setPadding(new Insets(7, 0, 0 , 0));
                            setGraphic(resultBox);
                        }
                    }
                }
            };
        });
        // The minimum widths add up to 1050 px (100 + 300 + 100 + 150 + 400), which fits inside
        // the 1144 px table, so all columns start visible without horizontal scrolling.
        col1.setMinWidth(100.0);
        table.getColumns().add(col1);


        // The Origin cell combines two labels in one row: a rounded badge holding getText,
        // coloured by category, followed by the bold white title from getTitle.
        TableColumn<EventData, String> col2 = new TableColumn<>("Origin");
        col2.setCellFactory(col -> {
            return new TableCell<EventData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(null);
                    setGraphic(null);

                    if (empty == false && getTableRow() != null) {
                        EventData wrapper = (EventData) getTableRow().getItem();

                        if (wrapper != null) {
                            HBox categoryBox = new HBox();

                            Label categoryLabel = new Label(wrapper.getText());

                            String style = "-fx-text-fill: #ffffff;" +
                                    "-fx-background-radius: 7;" +
                                    "-fx-font-size: 12px;" +
                                    "-fx-alignment: center;" +
                                    "-fx-padding: 5 10 5 10;";

                            // Categories 1, 2 and 3 get blue, red and green backgrounds
                            // respectively. Any other value matches no case and keeps only the
                            // base style, so the badge is white text with no background colour.
                            switch (wrapper.getCategory()) {
                                case 1 :
                                    style += "-fx-background-color: #2278d5;";
                                    break;
                                case 2 :
                                    style += "-fx-background-color: #ab312e;";
                                    break;
                                case 3 :
                                    style += "-fx-background-color: #7cab2e;";
                                    break;
                            }

                            categoryLabel.setStyle(style);

                            categoryBox.getChildren().add(categoryLabel);
                            // The 10 px right margin separates the badge from the title; the 4 px
                            // top margin moves the badge down toward the centre of the 32 px title
                            // line.
                            HBox.setMargin(categoryLabel, new Insets(4, 10, 0, 0));
                            String result = wrapper.getTitle();

                            HBox titleBox = new HBox();
                            StageControls.setNodeHeight(titleBox, 32);

                            Label label = new Label(result);
                            StageControls.setControlHeight(label, 32);
                            label.setStyle("-fx-padding: 0 20 0 0;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-text-fill: #ffffff;");
                            label.setWrapText(true);
                            titleBox.getChildren().add(label);
                            label.setAlignment(Pos.CENTER_LEFT);

                            // The title box is added to the same HBox as the badge rather than to
                            // a separate container, so both share the 7 px top padding set below.
                            categoryBox.getChildren().add(titleBox);

                            categoryBox.setPadding(new Insets(7, 0, 0 , 0));
                            setGraphic(categoryBox);
                        }
                    }
                }
            };
        });
        col2.setMinWidth(300.0);
        table.getColumns().add(col2);


        TableColumn<EventData, String> col3 = new TableColumn<>("Location");
        col3.setCellFactory(col -> {
            return new TableCell<EventData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(null);
                    setGraphic(null);

                    if (empty == false && getTableRow() != null) {
                        EventData wrapper = (EventData) getTableRow().getItem();

                        if (wrapper != null) {
                            HBox resultBox = new HBox();

                            // Location falls back to "-" when getPosition is null, so rows without
                            // a position still show a visible value instead of an empty cell.
                            String result = "-";
                            if (wrapper.getPosition() != null) {
                                result = wrapper.getPosition().toString();
                            }
                            HBox categoryBox = new HBox();
                            StageControls.setNodeHeight(categoryBox, 32);

                            Label label = new Label(result);
                            StageControls.setControlHeight(label, 32);
                            label.setStyle("-fx-padding: 0 20 0 0;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-text-fill: #c0c0c0;");
                            label.setWrapText(true);
                            categoryBox.getChildren().add(label);
                            label.setAlignment(Pos.CENTER_LEFT);

                            resultBox.getChildren().add(categoryBox);

                            resultBox.setPadding(new Insets(7, 0, 0 , 0));
                            setGraphic(resultBox);
                        }
                    }
                }
            };
        });
        col3.setMinWidth(100.0);
        table.getColumns().add(col3);


        TableColumn<EventData, String> col4 = new TableColumn<>("Entity");
        col4.setCellFactory(col -> {
            return new TableCell<EventData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(null);
                    setGraphic(null);

                    if (empty == false && getTableRow() != null) {
                        EventData wrapper = (EventData) getTableRow().getItem();

                        if (wrapper != null) {
                            HBox resultBox = new HBox();

                            // Entity shows getActionTypeName; like the other label columns it
                            // wraps text within a fixed 32 px height.
                            String result = wrapper.getActionTypeName();

                            HBox categoryBox = new HBox();
                            StageControls.setNodeHeight(categoryBox, 32);

                            Label label = new Label(result);
                            StageControls.setControlHeight(label, 32);
                            label.setStyle("-fx-padding: 0 20 0 0;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-text-fill: #ffffff;");
                            label.setWrapText(true);
                            categoryBox.getChildren().add(label);
                            label.setAlignment(Pos.CENTER_LEFT);

                            resultBox.getChildren().add(categoryBox);

                            resultBox.setPadding(new Insets(7, 0, 0 , 0));
                            setGraphic(resultBox);
                        }
                    }
                }
            };
        });
        col4.setMinWidth(150.0);
        table.getColumns().add(col4);

        TableColumn<EventData, String> col5 = new TableColumn<>("Description");
        col5.setCellFactory(col -> {
            return new TableCell<EventData, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);

                    setText(null);
                    setGraphic(null);

                    if (empty == false && getTableRow() != null) {
                        EventData wrapper = (EventData) getTableRow().getItem();

                        if (wrapper != null) {
                            HBox resultBox = new HBox();

                            // Description is the widest column at a 400 px minimum, and
                            // getDescription is also the value posted in both context menu
                            // actions.
                            String result = wrapper.getDescription();

                            HBox categoryBox = new HBox();
                            StageControls.setNodeHeight(categoryBox, 32);

                            Label label = new Label(result);
                            StageControls.setControlHeight(label, 32);
                            label.setStyle("-fx-padding: 0 20 0 0;" +
                                    "-fx-font-size: 14px;" +
                                    "-fx-font-weight: bold;" +
                                    "-fx-text-fill: #ffffff;");
                            label.setWrapText(true);
                            categoryBox.getChildren().add(label);
                            label.setAlignment(Pos.CENTER_LEFT);

                            resultBox.getChildren().add(categoryBox);

                            resultBox.setPadding(new Insets(7, 0, 0 , 0));
                            setGraphic(resultBox);
                        }
                    }
                }
            };
        });
        col5.setMinWidth(400.0);
        table.getColumns().add(col5);

        // The placeholder appears only when the finished list is empty; during the search the
        // table does not exist yet, so the spinner shows instead.
        table.setPlaceholder(new Label("No References to the Value are found..."));

        table.getStyleClass().add("GenericTableView");
        // Table and context menu both take their inline style from the theme palette, so they
        // follow the current theme at the time they are built.
        table.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // A plain TableRow is created per visible row, and the click handler looks up the item on
        // every click, so recycled rows always act on their current item.
        table.setRowFactory(tv -> {
            TableRow<EventData> row = new TableRow<>();

            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.SECONDARY) {
                    ContextMenu contextMenu = createContextMenu(row);
                    // Empty rows have no item and therefore no menu
                    if (contextMenu != null) {
                        // The menu opens at the pointer's screen position, read through AWT
                        // MouseInfo instead of the JavaFX mouse event's coordinates.
                        contextMenu.show(row, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                    }
                }
            });
            return row;
        });

        return table;
    }

    /**
     * Returns null when the row has no item. For any category other than 1 it returns a themed
     * menu with no items.
     */
    private ContextMenu createContextMenu(TableRow<EventData> row) {
        EventData wrapper = row.getItem();

        if (wrapper == null) {
            return null;
        }

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getStyleClass().add("GenericContextMenu");
        contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

        // Only category 1 rows get actions. Both actions post a LocatedItem built from the row's
        // description, and the button action also carries the row's position.
        if (wrapper.getCategory() == 1) {
            MenuItem openPage = new MenuItem();
            openPage.setText(Messages.getMessage("Values.label_open_page"));
            openPage.setOnAction(e -> {
                // The window does not open anything itself; it posts a LocatedItem with code 1001
                // on the shared event bus and leaves the handling to whichever subscriber receives
                // it.
                EventBusHolder.getBus().post(new LocatedItem(1001, wrapper.getDescription()));
            });
            contextMenu.getItems().add(openPage);

            MenuItem openButton = new MenuItem();
            openButton.setText(Messages.getMessage("Values.label_open_button"));
            openButton.setOnAction(e -> {
                // Same as the page action but with code 1002, and the position is added so a
                // subscriber receiving it can go to a specific spot; a null position is passed on
                // unchanged.
                EventBusHolder.getBus().post(new LocatedItem(1002, wrapper.getDescription(), wrapper.getPosition()));
            });
            contextMenu.getItems().add(openButton);
        }

        return contextMenu;
    }

}
