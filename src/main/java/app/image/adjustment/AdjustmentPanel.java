/*
 * Lays out adjustment controls as a vertical stack of HBox rows whose count is fixed at
 * construction. Each add method wraps its control in a cell coloured with rowColor and appends it
 * to the row at currentIndex. It also forwards the control's changes to a ValueChangeListener.
 * nextRow only advances that index, so callers must build the panel in order: fill one row, call
 * nextRow, fill the next. The position argument chooses padding and rounded corners: 1 is the left
 * edge, 3 the right edge, 4 rounds the top, 5 rounds all corners, and any other value is a plain
 * middle cell.
 */
package app.image.adjustment;

import app.core.controls.ValueChangeListener;
import app.core.theme.ThemeManager;
import app.core.ui.NumericSpinner;
import app.core.ui.StyledField;
import app.frames.Messages;
import app.iconedit.IconEditor;
import app.util.Colors;
import app.util.ImageUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Builds adjustment panels as a fixed number of rows. Controls are appended to the current row,
 * and nextRow moves on to the next one. The position argument only picks padding and corner
 * rounding.
 */
public class AdjustmentPanel extends VBox {

    /**
     * Background of every cell in a row. It fills the StackPanes and labels, and it is passed to
     * spinners and styled fields as their second colour.
     */
    private String rowColor = "#454545";
    /**
     * Background of the inner controls and of the combo box list cells. It is package-private and
     * non-final, so classes in this package can change it before adding controls.
     */
    String fieldColor = "#313131";

    private HBox spareRow = new HBox();

    private ArrayList<HBox> rows = new ArrayList<>();

    /**
     * Index into rows of the row that add methods append to. Only nextRow changes it and nothing
     * bounds it, so moving past the last row makes the next add throw IndexOutOfBoundsException
     * from getCurrentRow.
     */
    private int currentIndex = 0;

    /**
     * Creates all nRows empty rows up front. Each row goes into the children, so rows show in
     * order, and into rows for indexing. With nRows of 0, every add method fails.
     */
    public AdjustmentPanel(int nRows) {
        for (int i = 0; i < nRows; i++) {
            HBox row = new HBox();
            getChildren().add(row);
            rows.add(row);
        }
    }

    public HBox getCurrentRow() {
        return rows.get(currentIndex);
    }

    /**
     * Returns CSS corner radii in top-left, top-right, bottom-right, bottom-left order. For
     * position 1 the result depends on the current row, so only left corners on the panel's outer
     * edge are rounded: a single-row panel rounds both left corners, the first of several rows
     * only top-left, the last only bottom-left, and a middle row none. Position 3 always rounds
     * both right corners, 4 both top corners, 5 all four, and any other value none.
     */
    private String getRadiusStyle(int position) {
        switch (position) {
            case 1:
                if (currentIndex == 0 && rows.size() == 1) {
                    return "-fx-background-radius: 10 0 0 10;";
                }
                if (currentIndex == 0) {
                    return "-fx-background-radius: 10 0 0 0;";
                }
                if (currentIndex == rows.size() - 1) {
                    return "-fx-background-radius: 0 0 0 10;";
                }
                return "-fx-background-radius: 0 0 0 0;";
            case 3:
                return "-fx-background-radius: 0 10 10 0;";
            case 4:
                return "-fx-background-radius: 10 10 0 0;";
            case 5:
                return "-fx-background-radius: 10 10 10 10;";
            default:
                return "-fx-background-radius: 0 0 0 0;";
        }
    }

    public Label addLabel(int position, String text, boolean left) {
        return createLabel(position, text, left);
    }

    /**
     * Padding is in top, right, bottom, left order. A left-edge label (position 1) gets 20 px
     * before its text, plus 10 px after it when left is false. Position 3 gets 20 px after the
     * text when left is true. Positions 4 and 5 get 20 px on both sides whatever left says. Any
     * other position gets no padding when left is true and 10 px on each side otherwise. The label
     * is added straight to the row, without a StackPane cell.
     */
    private Label createLabel(int position, String text, boolean left) {
        String style = "";
        switch (position) {
            case 1:
                if (left) {
                    style += "-fx-padding: 0 0 0 20;";
                } else {
                    style += "-fx-padding: 0 10 0 20;";
                }
                break;
            case 3:
                if (left) {
                    style += "-fx-padding: 0 20 0 0;";
                } else {
                    style += "-fx-padding: 0 10 0 10;";
                }
                break;
            case 4:
            case 5:
                if (left) {
                    style += "-fx-padding: 0 20 0 20;";
                } else {
                    style += "-fx-padding: 0 20 0 20;";
                }
                break;
            default:
                if (left) {
                    style += "-fx-padding: 0 0 0 0;";
                } else {
                    style += "-fx-padding: 0 10 0 10;";
                }
                break;
        }

        Label label = new Label(text);

        // The 36 px height matches the StackPane cells built by the other add methods, so the
        // cells in a row line up.
        style += "-fx-background-color: " + rowColor + "; -fx-pref-height: 36px;-fx-text-fill: #ffffff;";
        label.setStyle(style + getRadiusStyle(position));
        getCurrentRow().getChildren().add(label);
        return label;
    }

    public <T> ComboBox<T> addComboBox(int position, Class<?> classType, T initialValue, ArrayList<T> values, ValueChangeListener listener) {
        StackPane pane = new StackPane();
        String paneStyle = "-fx-background-color: " + rowColor + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        pane.setStyle(paneStyle + getRadiusStyle(position));

        ComboBox<T> comboBox = new ComboBox<>();
        String colors = "-fx-background-color: " + fieldColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;";
        comboBox.setStyle(colors);

        // The custom cells paint the popup list with fieldColor. They clear both text and style
        // for empty slots, because JavaFX reuses list cells as the list scrolls.
        comboBox.setCellFactory(c -> new ListCell<T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item.toString());
                    setStyle("-fx-background-color: " + fieldColor + ";");
                }
            }
        });
        comboBox.setOnAction(event -> {
            listener.onValueChanged(comboBox.getValue());
        });
        // The action handler is installed before this call, and ComboBox fires its action whenever
        // its value changes, so setting initialValue here also reports it to the listener once.
        comboBox.setValue(initialValue);
        comboBox.getItems().addAll(values);
        pane.getChildren().add(comboBox);
        getCurrentRow().getChildren().add(pane);
        return comboBox;
    }

    /**
     * initialValue is read as packed RGB by java.awt.Color(int), so its alpha byte is ignored and
     * the picker starts opaque. The listener receives the chosen colour as an ARGB int from
     * getRGB.
     */
    public ColorPicker addColorPicker(int position, int initialValue, ValueChangeListener listener) {
        StackPane pane = new StackPane();
        String paneStyle = "-fx-background-color: " + rowColor + ";	-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        pane.setStyle(paneStyle + getRadiusStyle(position));

        ColorPicker colorPicker = new ColorPicker();
        colorPicker.setValue(Colors.toFxColor(new Color(initialValue)));

        colorPicker.setOnAction(event -> {
            listener.onValueChanged(Colors.fromFxColor(colorPicker.getValue()).getRGB());
        });

        // A right click builds a fresh context menu and shows it at the mouse's screen position,
        // anchored to the icon editor window. The click is then consumed.
        colorPicker.setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.SECONDARY) {
                ContextMenu contextMenu = new ContextMenu();
                contextMenu.getStyleClass().add("GenericContextMenu");
                contextMenu.setStyle(ThemeManager.getInstance().getPaletteDescription());

                MenuItem copyButton = new MenuItem();
                copyButton.setText("Copy");
                copyButton.setOnAction(callback -> {
                    // Add color into recent colors.
                    Colors.addRecentColor(colorPicker.getValue());
                });
                contextMenu.getItems().add(copyButton);

                // Add a paste entry for each recent color.
                if (Colors.getRecentColors().size() > 0) {
                    contextMenu.getItems().add(new SeparatorMenuItem());
                    for (javafx.scene.paint.Color color : Colors.getRecentColors()) {
                        String rawColor = Colors.toHexRgbaFx(color);

                        MenuItem pasteColorButton = new MenuItem();
                        pasteColorButton.setText(Messages.getMessage("General.paste") + " " + rawColor);
                        HBox hbox = new HBox();
                        StageControls.setPaneSize(hbox, 16, 16);
                        hbox.setStyle("-fx-background-color: " + rawColor);
                        pasteColorButton.setGraphic(hbox);
                        pasteColorButton.setOnAction(callback -> {
                            colorPicker.setValue(color);
                            listener.onValueChanged(Colors.fromFxColor(color).getRGB());
                        });
                        // Each paste entry is inserted at index 1, just after Copy. The entries
                        // therefore end up in the reverse order of getRecentColors, and the
                        // separator ends up at the bottom of the menu.
                        contextMenu.getItems().add(1, pasteColorButton);
                    }
                }
                contextMenu.show(IconEditor.instance, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                e.consume();
            }
        });

        String colors = "-fx-background-color: " + fieldColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;";
        colorPicker.setStyle(colors);
        pane.getChildren().add(colorPicker);
        getCurrentRow().getChildren().add(pane);
        return colorPicker;
    }

    /**
     * Adds a NumericSpinner with a 50 px field, limited to min..max in steps of step, inside a
     * row-coloured cell.
     */
    public NumericSpinner addSlider(int position, int initialValue, int min, int max, int step, ValueChangeListener listener) {
        StackPane pane = new StackPane();
        String paneStyle = "-fx-background-color: " + rowColor + ";	-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        pane.setStyle(paneStyle + getRadiusStyle(position));

        NumericSpinner spinner = new NumericSpinner();
        spinner.setMin(min);
        spinner.setMax(max);
        spinner.setStep(step);
        spinner.setFieldWidth(50);
        spinner.setValueListener((double newVal, double oldVal) -> {
            // NumericSpinner passes the new value first; the listener gets it truncated to int.
            listener.onValueChanged((int) newVal);
        });

        spinner.setColors(fieldColor, rowColor);
        spinner.setValue(initialValue);

        pane.getChildren().add(spinner);

        getCurrentRow().getChildren().add(pane);
        return spinner;
    }

    /**
     * Does no bounds check, so call it at most nRows minus 1 times before adding more controls.
     */
    public void nextRow() {
        currentIndex++;
    }

    /**
     * Shows path in a StyledField whose inner text field is disabled, so the path can only change
     * through the image source menu opened by the "+" action. A picked value goes to the listener
     * (skipped when the listener is null) and is then written into the field.
     */
    public StyledField addButton(int position, String path, ValueChangeListener listener) {
        StackPane pane = new StackPane();

        String paneStyle = "-fx-background-color: " + rowColor + ";	-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-text-fill: #ffffff;";
        pane.setStyle(paneStyle + getRadiusStyle(position));

        StyledField textField = new StyledField(null, "+");
        textField.setAction((action) -> {
            ImageUtils.showImageSourceMenu((String value) -> {
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                textField.getTextField().setText(value);
            }, IconEditor.instance);
        });
        textField.getTextField().setDisable(true);
        textField.setValue(path);
        textField.setColors(fieldColor, rowColor);
        pane.getChildren().add(textField);
        getCurrentRow().getChildren().add(pane);
        return textField;
    }

    public TextField addTextField(int position, String initialValue, ValueChangeListener listener) {
        StackPane pane = new StackPane();
        String paneStyle = "-fx-background-color: " + rowColor + "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";
        pane.setStyle(paneStyle + getRadiusStyle(position));

        TextField textField = new TextField();
        // Consuming the request suppresses the text field's default context menu.
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, callback -> {
            callback.consume();
        });
        String colors = "-fx-background-color: " + fieldColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;";
        textField.setStyle(colors);
        textField.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            // Any change to the text, letter case included, is reported. The same check runs when
            // the initial text is set, and a null initial value would fail on oldValue.
            if (!oldValue.equals(newValue)) {
                listener.onValueChanged(textField.getText());
                // When the text changes while the field is unfocused (a programmatic change), the
                // caret is moved to the end. Typing in a focused field leaves the caret where it
                // is.
                if (!textField.isFocused()) {
                    ThreadUtils.moveCaretToEnd(textField);
                }
            }
        });
        // The listener is already attached and a new TextField starts with empty text, so a
        // non-empty initialValue is reported to the listener once here.
        textField.setText(initialValue);
        ThreadUtils.moveCaretToEnd(textField);
        pane.getChildren().add(textField);
        getCurrentRow().getChildren().add(pane);
        return textField;
    }
}
