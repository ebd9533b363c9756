/*
 * Builds the labelled rows of a settings panel. Each static method creates a label plus one
 * control, styles it from the current ThemeManager palette, wires the caller's listener or
 * handler, appends the row to the given VBox and returns the control so the caller can read or
 * update it later. Rows appear in the VBox in call order, so the order of calls sets the panel
 * layout. Rows pair the label and control either in a BorderPane (label left, control right) or in
 * an HBox with a fixed-width label; createSubtitle adds a lone label.
 */
package app.core.panels;

import app.core.model4.ChoiceItem;
import app.core.model4.ButtonSelectListener;
import app.core.model4.MultiButtonBox;
import app.core.theme.ThemeManager;
import app.core.ui.ValueChangeListener2;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.ui.ValueChangeListener;
import app.frames.Messages;
import app.main.MainStage;
import app.ui.event.DismissableEvent;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.StageControls;

import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class PanelBuilder {

    /**
     * Lays out a label and a multi-line text area side by side. The label gets what is left of
     * totalWidth after the text area and a 10px gap, so totalWidth 220 with textFieldWidth 120
     * leaves a 90px label. The text area is capped at textFieldWidth - 10, shows nbRows rows, and
     * changeListener fires on every text change.
     */
    public static TextArea createTextArea(VBox vbox, String labelString, int totalWidth, int textFieldWidth, int nbRows, ChangeListener<String> changeListener) {
        Label label;
        TextArea textArea;
        HBox hb = new HBox();

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(label, totalWidth - textFieldWidth - 10);
        hb.getChildren().add(label);
        HBox.setMargin(label, new Insets(11, 0, 0, 10));

        textArea = new TextArea();
        textArea.getStyleClass().add("PanelTextarea");
        textArea.setStyle(ThemeManager.getInstance().getPaletteDescription());
        textArea.setMaxWidth(textFieldWidth - 10);
        textArea.textProperty().addListener(changeListener);
        textArea.setPrefRowCount(nbRows);
        // Consuming the request keeps the text area's built-in context menu from appearing.
        textArea.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> e.consume());
        vbox.getChildren().add(textArea);
        hb.getChildren().add(textArea);
        vbox.getChildren().add(hb);

        return textArea;
    }

    /**
     * Builds a label-and-dropdown row of plain strings. valueList fills the list and defaultValue
     * is shown first. When setWidth is true the dropdown is pinned to 104px; otherwise it keeps
     * its natural width.
     */
    public static ComboBox<String> createComboBox(VBox vbox, String labelString, ArrayList<String> valueList, String defaultValue, int totalWidth, boolean setWidth, ChangeListener<String> changeListener) {
        Label label;
        ComboBox<String> comboBox;

        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, totalWidth);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));

        comboBox = new ComboBox<>();
        comboBox.getStyleClass().add("panelDropDown");
        comboBox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        // Each popup cell is painted with the palette background so the open list matches the
        // theme.
        comboBox.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";");
                } else {
                    // Cells are reused, so an empty cell must drop the text and style left over
                    // from the item it showed before.
                    setText(null);
                    setStyle(null);
                }
            }
        });
        comboBox.getItems().addAll(valueList);
        comboBox.setValue(defaultValue);
        // The listener is added after the items are filled and the default is selected, so it
        // fires only on later selections.
        comboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);

        if (setWidth) {
            StageControls.setControlWidth(comboBox, 104);
        }

        borderPane.setRight(comboBox);
        vbox.getChildren().add(borderPane);

        return comboBox;
    }

    /**
     * Same row as createComboBox but for ChoiceItem objects: the list shows each item's toString()
     * and changeListener receives the ChoiceItem itself. Note the parameter order differs from
     * createComboBox, with totalWidth and setWidth placed before the label.
     */
    public static ComboBox<ChoiceItem> createObjectComboBox(VBox vbox, int totalWidth, boolean setWidth, String labelString, ArrayList<ChoiceItem> valueList, ChoiceItem defaultValue, ChangeListener<ChoiceItem> changeListener) {
        Label label;
        ComboBox<ChoiceItem> comboBox;
        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, totalWidth);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));

        comboBox = new ComboBox<>();
        comboBox.getStyleClass().add("panelDropDown");
        comboBox.setStyle(ThemeManager.getInstance().getPaletteDescription());
        comboBox.setCellFactory(listView -> new ListCell<ChoiceItem>() {
            @Override
            protected void updateItem(ChoiceItem item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });
        comboBox.getItems().addAll(valueList);
        comboBox.setValue(defaultValue);
        comboBox.getSelectionModel().selectedItemProperty().addListener(changeListener);

        if (setWidth) {
            StageControls.setControlWidth(comboBox, 104);
        }

        borderPane.setRight(comboBox);
        vbox.getChildren().add(borderPane);

        return comboBox;
    }

    /**
     * Builds a label with a MultiButtonBox of the given values arranged in nbColumns columns, each
     * button buttonWidth wide. It differs from createMultiSelector only in the 0 passed as the
     * box's first argument.
     */
    public static MultiButtonBox createSingleSelector(VBox vbox, int buttonWidth, String labelString, int totalWidth, int nbColumns, ArrayList<String> values, int defaultValue, ButtonSelectListener changeListener) {
        MultiButtonBox buttonBox;
        Label label;
        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, totalWidth);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));

        buttonBox = new MultiButtonBox(0, buttonWidth, values, nbColumns, changeListener);
        borderPane.setRight(buttonBox);
        vbox.getChildren().add(borderPane);
        return buttonBox;
    }

    /**
     * Identical to createSingleSelector except that MultiButtonBox receives 1 as its first
     * argument.
     */
    public static MultiButtonBox createMultiSelector(VBox vbox, int buttonWidth, String labelString, int totalWidth, int nbColumns, ArrayList<String> values, int defaultValue, ButtonSelectListener changeListener) { 
        MultiButtonBox buttonBox;
        Label label;
        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, totalWidth);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));

        buttonBox = new MultiButtonBox(1, buttonWidth, values, nbColumns, changeListener);
        borderPane.setRight(buttonBox);
        vbox.getChildren().add(borderPane);
        return buttonBox;
    }

    /**
     * Adds a section heading. Setting the preferred, minimum and maximum width to the same value
     * fixes the label at exactly width pixels, so it neither stretches nor shrinks with the VBox.
     */
    public static void createSubtitle(VBox vbox, String labelString, final int width) {
        Label label = new Label(labelString);
        label.setPrefWidth(width);
        label.setMaxWidth(width);
        label.setMinWidth(width);
        label.getStyleClass().add("panelSubTitle");
        label.setStyle(ThemeManager.getInstance().getPaletteDescription());
        vbox.getChildren().add(label);
    }

    /**
     * Builds a label and a 104px color picker with a right-click menu. The menu offers Copy, which
     * stores the current color among the recent colors, and one Paste entry per recent color.
     * stage owns that menu; null falls back to the main stage.
     */
    public static ColorPicker createColorPicker(VBox vbox, int totalWidth, String labelString, EventHandler<ActionEvent> eventHandler, Stage stage) {
        HBox hb = new HBox();

        Label label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        // The label takes totalWidth minus the 104px picker and its 10px left and 4px right
        // margins, e.g. 220 - 118 = 102px.
        StageControls.setControlWidth(label, totalWidth - 104 - 10 - 4);
        hb.getChildren().add(label);
        HBox.setMargin(label, new Insets(6, 4, 0, 10));

        ColorPicker colorPicker = new ColorPicker();
        colorPicker.setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor() + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;" + "-fx-pref-height: 26px;" + "-fx-pref-width: 104px;");
        colorPicker.setOnAction(eventHandler);
        // Press and release are consumed on the picker, so they travel no further up the scene
        // graph.
        colorPicker.setOnMousePressed(e -> e.consume());
        colorPicker.setOnMouseReleased(e -> e.consume());
        colorPicker.setOnMouseClicked(e -> {
            // Every click, of any button, first posts a DismissableEvent with false; only a
            // secondary click goes on to build the menu.
            EventBusHolder.getBus().post(new DismissableEvent(false));
            if (e.getButton() == MouseButton.SECONDARY) {
                // A fresh menu is built on each right-click, so its recent-color entries reflect
                // the list as it is at the time of the click.
                ContextMenu contextMenu = new ContextMenu();
                contextMenu.getStyleClass().add("GenericContextMenu");
                contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());
                MenuItem copy = new MenuItem();
                copy.setText("Copy");
                copy.setOnAction(ev -> {
                    EventBusHolder.getBus().post(new DismissableEvent(true));
                    Colors.addRecentColor(colorPicker.getValue());
                });
                contextMenu.getItems().add(copy);

                if (Colors.getRecentColors().size() > 0) {
                    MenuItem recentColorsMenu;
                    // With Copy at index 0, this separator sits at index 1.
                    contextMenu.getItems().add(new SeparatorMenuItem());
                    for (Color color : Colors.getRecentColors()) {
                        String hexColor = Colors.toHexRgbaFx(color);
                        recentColorsMenu = new MenuItem();
                        recentColorsMenu.setText(Messages.getMessage("General.paste") + " " + hexColor);

                        HBox rectangle = new HBox();
                        StageControls.setPaneSize(rectangle, 16.0, 16.0);
                        rectangle.setStyle("-fx-background-color: " + hexColor);
                        recentColorsMenu.setGraphic(rectangle);

                        recentColorsMenu.setOnAction(event -> {
                            EventBusHolder.getBus().post(new DismissableEvent(true));
                            colorPicker.setValue(color);
                            // After the value is set in code, the caller's handler is invoked
                            // directly with a null event, so that handler must not rely on its
                            // argument.
                            eventHandler.handle(null);
                        });
                        // Inserting each entry at index 2, right below the separator, reverses the
                        // list order: recent colors A, B, C appear in the menu as C, B, A.
                        contextMenu.getItems().add(2, recentColorsMenu);
                    }
                }

                // The AWT pointer location is in screen coordinates, which is what
                // ContextMenu.show(window, x, y) expects.
                if (stage == null) {
                    contextMenu.show(MainStage.instance, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                } else {
                    contextMenu.show(stage, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                }
                // Consuming the right-click keeps it from reaching parent nodes.
                e.consume();
            }
        });
        VBox.setMargin(colorPicker, new Insets(0, 0, 0, 0));
        hb.getChildren().add(colorPicker);
        vbox.getChildren().add(hb);
        return colorPicker;
    }

    /**
     * Builds a label with a NumericSpinner starting at value, bounded by min and max and moving by
     * step; the label takes totalWidth - 95px. A precision of 1 uses the constructor without a
     * precision argument, while any other value is passed through.
     */
    public static NumericSpinner createIntField(VBox vbox, String labelString, int totalWidth, int value, int min, int max, int step, int precision, ValueChangeListener changeListener) {
        HBox hb = new HBox();
        Label label;
        NumericSpinner spinner = null;
        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(label, totalWidth - 95);
        hb.getChildren().add(label);
        HBox.setMargin(label, new Insets(6, 4, 0, 10));
        if (precision == 1) {
            spinner = new NumericSpinner(value, min, max, step);
        } else {
            spinner = new NumericSpinner(value, min, max, step, precision);
        }
        spinner.setValueListener(changeListener);
        spinner.setColors(ThemeManager.getInstance().getPalette().getBackgroundColor(), ThemeManager.getInstance().getPalette().getBorderColor());
        hb.getChildren().add(spinner);
        vbox.getChildren().add(hb);
        return spinner;
    }

    /**
     * Builds a 26px-high row with a label and a ToggleSwitch that reports changes through
     * callback. The label gets width - 60px, leaving the rest of the row for the switch.
     */
    public static ToggleSwitch createCustomRow(VBox vbox, int width, String labelString, ValueChangeListener2 callback) {
        HBox hb = new HBox();

        StageControls.setPaneHeight(hb, 26);

        Label label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(label, width - 60);
        hb.getChildren().add(label);
        HBox.setMargin(label, new Insets(4, 10, 0, 10));

        ToggleSwitch enableEffect = new ToggleSwitch(callback);
        HBox.setMargin(enableEffect, new Insets(2, 0, 0, 0));
        hb.getChildren().add(enableEffect);
        vbox.getChildren().add(hb);

        return enableEffect;
    }

    /**
     * Builds a label with a "..." button that runs eventHandler when clicked. Unlike the other
     * rows, its width is fixed at 220px rather than taken from a parameter.
     */
    public static Button createButton(VBox vbox, String labelString, EventHandler<ActionEvent> eventHandler) {
        Label label;
        Button button;
        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, 220);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));
        button = new Button("...");
        button.getStyleClass().add("StandardButtonDarker");
        button.setOnAction(eventHandler);
        borderPane.setRight(button);
        vbox.getChildren().add(borderPane);
        return button;
    }

    /**
     * Builds a label with a read-only 104px text field showing value. width sets the whole row,
     * and there is no listener, so the caller changes the text through the returned field.
     */
    public static TextField createTextField(VBox vbox, String labelString, String value, int width) {
        Label label;
        TextField textField;
        BorderPane borderPane = new BorderPane();
        StageControls.setPaneWidth(borderPane, width);

        label = new Label(labelString);
        label.getStyleClass().add("StandardLabel");
        borderPane.setLeft(label);
        BorderPane.setMargin(label, new Insets(4, 10, 0, 10));

        textField = new TextField(value);
        textField.getStyleClass().add("panelTextField");
        textField.setStyle(ThemeManager.getInstance().getPaletteDescription());
        textField.setEditable(false);

        borderPane.setRight(textField);
        BorderPane.setMargin(textField, new Insets(2, 0, 0, 0));
        StageControls.setControlWidth(textField, 104);
        vbox.getChildren().add(borderPane);
        return textField;
    }
}
