/*
 * Builds one horizontal row of a themed settings form, such as a label, a colored swatch, a combo
 * box, check boxes, text fields, a spinner, a color picker or file and list pickers. Each add
 * method wraps its widget in a pane with the row's base color as background, appends it to the row
 * in call order, and forwards the widget's edits to the caller's ValueChangeListener. Colors and
 * the dark flag come from an Action2 in the constructor. Row position and extendsRight decide the
 * margins and which corners are rounded, so rows stacked together look like one block. Several
 * inputs switch between tag editors and plain fields according to Pref.getShowCodesAsTags().
 */
package app.core.controls;

import app.core.ui.TagBar;
import app.core.ui.TagTextEditor;
import app.core.ui.NumericSpinner;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.core.ui.TagBarListener;
import app.core.ui.TextListener;
import app.core.ui.InlineTextArea;
import app.core.ui.InputRow;
import app.core.ui.StyledField;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeColors;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.util.ThreadUtils;
import app.util.Colors;
import app.util.StageControls;

import java.awt.Color;
import java.awt.MouseInfo;
import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class FormRow extends HBox {

  /**
   * Single-row form: position stays 0 and both margins stay 2. loadColors must run first because
   * darkMode is read right after. In darkMode the bottom padding is dropped.
   */
  public FormRow(Action2 a) {
    loadColors(a);
    if(darkMode == true) {
      this.setStyle("-fx-padding: 1 0 0 0");
    }
    else {
      this.setStyle("-fx-padding: 1 0 1 0");
    }
  }

  /**
   * Row inside a stacked block. position 0 is a lone row, 1 is the top, 2 is the bottom and 3 is a
   * middle row. Any other value leaves the style unset and both margins at 2. Example: position 2
   * with extendsRight false gives marginTop 0 and marginBottom 2, so only the last row keeps a gap
   * below it. This constructor does not use darkMode to set padding.
   */
  public FormRow(Action2 a, int position, boolean extendsRight) {
    loadColors(a);
    this.extendsRight = extendsRight;
    this.position = position;

    switch(position) {
      case 0:
        this.setStyle("-fx-padding: 1 0 1 0");
        break;
      case 1:
        this.setStyle("-fx-padding: 1 0 0 0");
        marginTop = 2;
        marginBottom = 0;
        break;
      case 2:
        this.setStyle("-fx-padding: 0 0 0 0");
        if(this.extendsRight == true) {
          marginBottom = 0;
        }
        else {
          marginBottom = 2;
        }
        marginTop = 0;
        break;
      case 3:
        this.setStyle("-fx-padding: 0 0 0 0");
        marginTop = 0;
        marginBottom = 0;
        break;
    }
  }

  /**
   * Both colors are looked up with the same kColorIndex, and the property must hold an Integer,
   * since the cast to int unboxes it. The results are CSS color strings that are put straight into
   * the style strings below.
   */
  private void loadColors(Action2 a) {
    darkMode = a.isEvent();
    baseColor = Colors.fromRgbInt(ThemeColors.baseColor((int)a.getProperty("kColorIndex")));
    accentColor = Colors.fromRgbInt(ThemeColors.accentColor((int)a.getProperty("kColorIndex")));
  }

  /**
   * Only direct children are checked. Each ComboBox found loses its items and its custom cell
   * factory before all children are removed, so the row can be filled again.
   */
  public void clear2() {
     for (Node c : this.getChildren()) {
       if(c instanceof ComboBox) {
         ((ComboBox)c).getItems().clear();
         ((ComboBox)c).setCellFactory(null);
       }
     }

    this.getChildren().clear();
  }

  /* create an accented label and return it... */
  public Label addAccentLabel(int type, String text) {
    // Same as addLabel but uses the accent color as the background.
    return buildLabel(type, text, accentColor, false);
  }

  /** build a label with the base color, type determines
   *  shape.
   */
  public Label addLabel(int type, String text) {
    return buildLabel(type, text, baseColor, false);
  }

  /**
   * darkValue chooses the second padding set in buildLabel. Most of those paddings are tighter or
   * zero, which lets the label sit flush against its neighbours.
   */
  public Label addLabelWithFlag(int type, String text, boolean darkValue) {
    return buildLabel(type, text, baseColor, darkValue);
  }

  /**
   * Puts the padding chosen by type and darkValue together with the background, height, text color
   * and font size, then adds the corner radius from getRadiusFromType. Example: type 1 with
   * darkValue false gives "-fx-padding: 0 10 0 20;", then the fill, then the corner radius that
   * the row position gives a begin cell. Type 2 is not listed and falls to the default branch.
   */
  private Label buildLabel(int type, String text, String variant, boolean darkValue) {
    Label label = null;
    String options = "";

    /*
    0 = normal label
    1 = start row
    3 = end row
    4 = stand alone
    5 = description row
    */
    switch(type) {
      case 1: //begin
        if(darkValue == true) {
          options = options + "-fx-padding: 0 0 0 0;";
        }
        else {
          options = options + "-fx-padding: 0 10 0 20;";
        }
        break;
      case 3: //end
        if(darkValue == true) {
          options = options + "-fx-padding: 0 20 0 0;";
        }
        else {
          options = options + "-fx-padding: 0 10 0 10;";
        }
        break;
      case 4: //stand alone
      case 5: //description
        // Both branches give the same padding, so darkValue has no effect on types 4 and 5.
        if(darkValue == true) {
          options = options + "-fx-padding: 0 20 0 20;";
        }
        else {
          options = options + "-fx-padding: 0 20 0 20;";
        }
        break;
      case 0:
      default:
        if(darkValue == true) {
          options = options + "-fx-padding: 0 0 0 0;";
        }
        else {
          options = options + "-fx-padding: 0 10 0 10;";
        }
    }

    label = new Label(text);
    options += "-fx-background-color: " + variant +
    "; -fx-pref-height: 36px;" +
    "-fx-text-fill: #ffffff; -fx-font-size: 13px;";
    options += getRadiusFromType(type);

    label.setStyle(options);

    this.getChildren().add(label);
    // The label takes the row's vertical margins, so it lines up with the other cells in the row.
    HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));

    return label;
  }

  /** build a empty colored row */
  public void addSwatch(int type, int width) {
    // An empty colored block used to fill space. Its background and corner shape follow the same
    // rules as a label of the same type.
    HBox hBox = new HBox();
    hBox.setUserData(255);

    String options = "";
    options = options + "-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;" +
    "-fx-text-fill: #ffffff;";
    options += getRadiusFromType(type);

    hBox.setStyle(options);
    // The width is fixed through StageControls rather than by content, since the box has no
    // children.
    StageControls.setPaneWidth(hBox, width);

    this.getChildren().add(hBox);

    HBox.setMargin(hBox, new Insets(marginTop, 0, marginBottom, 0));
  }

  /**
   * Returns a -fx-background-radius rule. Its four values follow the CSS order top-left,
   * top-right, bottom-right, bottom-left. Types 1 and 3 depend on the row position, types 4 and 5
   * are always rounded, and all other types are square.
   */
  private String getRadiusFromType(int type) {
    switch(type) {
      case 1: //begin
        // In a stacked row, only the outer corners of the block are rounded. Example: position 2
        // with extendsRight false gives "0 0 0 10", which rounds only the bottom-left corner.
        if(position != 0) {
           int rt = 0;
           if(position == 1) {
             rt = 10;
           }

           int rb = 0;
           if(position == 2 && extendsRight == false) {
             rb = 10;
           }

          return "-fx-background-radius: " + rt + " 0 0 " + rb + ";";
        }

        // A lone begin cell in darkMode keeps its bottom corner square.
        if(darkMode == true) {
          return "-fx-background-radius: 10 0 0 0;";
        }

        return "-fx-background-radius: 10 0 0 10;";
      case 3: //end
        if(position != 0) {
           int rt = 0;
           if(position == 1) {
             rt = 10;
           }

           int rb = 0;
           // Unlike the begin case, the bottom-right corner is rounded at position 2 whether or
           // not extendsRight is set.
           if(position == 2) {
             rb = 10;
           }

          return "-fx-background-radius: 0 " + rt + " " + rb + " 0;";
        }

        if(darkMode == true) {
          return "-fx-background-radius: 0 10 0 0;";
        }

        return "-fx-background-radius: 0 10 10 0;";
      case 4: //standalone
        // Outside darkMode only the top corners are rounded, so the cell can join a row below it.
        if(darkMode == true) {
          return "-fx-background-radius: 10 10 10 10;";
        }

        return "-fx-background-radius: 10 10 0 0;";
      case 5: //bottom description
        return "-fx-background-radius: 10 10 10 10;";
      case 0:
      default:
        return "-fx-background-radius: 0 0 0 0;";
    }
  }

  /** fields and other widgets */
  public <T> ComboBox<T> addComboBox(int position, Class<?> clazz, T value, ArrayList<T> items, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    ComboBox<T> comboBox = new ComboBox<T>();

    comboBox.setStyle("-fx-background-color: " + accentColor +
    ";-fx-background-radius: 10 10 10 10;" +
    "-fx-border-width: 0px;" +
    "-fx-text-fill: #ffffff;" +
    "-fx-pref-height: 25px; -fx-font-size: 13px;");

    // Cells in the drop-down list show a ChoiceItem by its label and any other item by toString.
    // Empty or null cells get an empty text, so reused cells do not keep stale labels.
    comboBox.setCellFactory(
        new Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> listView) {
                return new ListCell<T>() {
                    @Override
                    public void updateItem(T item, boolean empty) {
                        super.updateItem(item, empty);
                        String name = null;
                        if ((item == null) || empty) {
                            name = "";
                        }
                        else if(item instanceof ChoiceItem) {
                          name = ((ChoiceItem)item).getLabel();
                        }
                        else {
                            name = item.toString();
                        }
                        setText(name);
                    }
                };
            }
        });
    // Controls the text on the combo's button. fromString maps text back to an item by a
    // case-insensitive match on its label or toString and returns the first match, or null when
    // nothing matches.
    StringConverter<T> converter = new StringConverter<T>() {
        @Override
        public String toString(T item) {
          if(item instanceof ChoiceItem) {
            return ((ChoiceItem)item).getLabel();
          } else {
            return item.toString();
          }
        }

        @Override
        public T fromString(final String label) {
            for (T c : comboBox.getItems()) {
              if(c instanceof ChoiceItem) {
                if(((ChoiceItem)c).getLabel().equalsIgnoreCase(label)) {
                  return c;
                }
              } else {
                if(c.toString().equalsIgnoreCase(label)) {
                  return c;
                }
              }
            }

            return null;
        }
    };

    // onAction runs whenever the value property changes, including changes made in code. So
    // setValue below also reaches the listener when value is not null.
    comboBox.setOnAction((event) -> {
      listener.onValueChanged(comboBox.getValue());
    });

    comboBox.setConverter(converter);

    // The value is set before the items are added, so it is shown even if it is not one of the
    // items.
    comboBox.setValue(value);

    comboBox.getItems().addAll(items);

    pane.getChildren().add(comboBox);

    StackPane.setAlignment(comboBox, Pos.TOP_CENTER);
    // The top margin of 6 moves the 25px combo down inside the 36px pane.
    StackPane.setMargin(comboBox, new Insets(6, 0, marginBottom, 0));

    this.getChildren().add(pane);

    return comboBox;
  }


  /** Add a stacked combobox */
  public <T> ComboBox<T> addStackedComboBox(int position, Class<?> clazz, T value, ArrayList<T> items, ValueChangeListener listener) {
    VBox vBox = new VBox();

    vBox.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    ComboBox<T> comboBox = new ComboBox<T>();

    comboBox.setStyle("-fx-background-color: " + accentColor +
    ";-fx-background-radius: 10 10 10 10;" +
    "-fx-border-width: 0px;" +
    "-fx-text-fill: #ffffff; -fx-font-size: 13px;");

    comboBox.setCellFactory(
        new Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> listView) {
                return new ListCell<T>() {
                    @Override
                    public void updateItem(T item, boolean empty) {
                        super.updateItem(item, empty);
                        String name = null;
                        if ((item == null) || empty) {
                            name = "";
                        }
                        else if(item instanceof ChoiceItem) {
                          name = ((ChoiceItem)item).getLabel();
                        }
                        else {
                            name = item.toString();
                        }
                        setText(name);
                    }
                };
            }
        });

    comboBox.setOnAction((event) -> {
      listener.onValueChanged(comboBox.getValue());
    });

    comboBox.setValue(value);

    comboBox.getItems().addAll(items);

    vBox.getChildren().add(comboBox);

    this.getChildren().add(vBox);

    // The top margin is set on the VBox inside the row, not on the combo inside the pane.
    HBox.setMargin(vBox, new Insets(6, 0, marginBottom, 0));

    return comboBox;
  }

  /**
   * Joins the ids of the checked boxes, in child order, into a comma-separated string. Example:
   * boxes 3 and 7 checked gives ",3,7", and dropping the first comma gives "3,7". With none
   * checked the result is "".
   */
  private String selectedIds(VBox vBox) {
    String ids = "";
    for (Node cb : vBox.getChildren()) {
        if(cb instanceof CheckBox) {
            if (((CheckBox) cb).isSelected()) {
                ids += "," + ((CheckBox) cb).getId();
            }
        }
    }

    ids = ids.replaceFirst(",","");

    return ids;
  }

  /**
   * value must not be null, because split is called on it. The selection goes back to the listener
   * in the same comma-separated id format, built by selectedIds. The corner radius is fixed here
   * and does not use the position parameter.
   */
  public void addCheckBoxes(int position, ArrayList<ChoiceItem>items, String value, ValueChangeListener listener) {
    ArrayList<Integer>chosen = new ArrayList<>();

    // parse the comma-separated ids of the selected items
    String[] outs = value.split(",");
    // Blank parts, duplicates and parts that are not integers are skipped. Example: "3,7,x,3"
    // gives [3, 7]. Integer.parseInt does not trim, so " 7" is skipped as well.
    for(String out : outs) {
      if(out == null || out.isBlank()) {
        continue;
      }

      try {
        int id = Integer.parseInt(out);
        if(chosen.contains(id) == false) {
          chosen.add(id);
        }
      } catch(Exception e) {
        continue;
      }
    }

    final VBox vBox = new VBox();
    vBox.setPadding(new Insets(6, 0, 5, 0));
    vBox.setStyle("-fx-background-color: " + baseColor + ";" +
    "-fx-background-radius: 0 10 0 0;" +
    "-fx-text-fill: #ffffff;");

    for(ChoiceItem label : items) {
      CheckBox cb = Action2.createCheckBox(label.getLabel(), baseColor, accentColor);

      // A box starts checked when its item id was in value.
      cb.setSelected(chosen.contains(label.getId()));

      // Each toggle, by mouse or keyboard, reports the state after the toggle.
      cb.setOnAction((event) -> {
         //check selected...
         String ids = selectedIds(vBox);

        // The listener may be null here; if it is, toggles are ignored.
        if(listener != null) {
          listener.onValueChanged(ids);
        }
      });

      // The id is stored on the box as text, and selectedIds reads it back from there.
      cb.setId("" + label.getId());

      vBox.getChildren().add(cb);

      VBox.setMargin(cb, new Insets(2, 2, 2, 2));
    }

    this.getChildren().add(vBox);
  }

  /** lists needs a selector */
  public DropdownField addListEditor(int position, String value, ArrayList<String> items, ValueChangeListener listener) {
    // The field only shows text. A click opens a SelectorStage over items, and the choice there
    // updates both the listener and the shown text.
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    DropdownField listEdit = new DropdownField(new DropdownListener() {
      @Override
      public void onClick(DropdownField source) {
        String dialogTitle = Messages.getMessage("General.edit_item");
        String addNewString = Messages.getMessage("General.add_new");
        openListDialog(source, items, listener, dialogTitle, addNewString);
      }
    });

    listEdit.setColors(accentColor, baseColor);
    listEdit.setDisplayText(value);

    pane.getChildren().add(listEdit);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return listEdit;
  }

  /**
   * The callback first notifies the listener and then updates the field, so the listener sees each
   * choice once. The stage is placed relative to the field and owned by the main stage, so it
   * stays above it.
   */
  protected void openListDialog(DropdownField field, ArrayList<String> items, ValueChangeListener listener, String title, String value) {
    SelectorStage selectorStage = new SelectorStage(400, 200, title, value, items, item -> {
      //notify listener...
      listener.onValueChanged(item);
      //also need to keep up with value...
      field.setDisplayText(item);
    });
    ThreadUtils.positionStage(selectorStage, 400, 400, field);
    selectorStage.initOwner(MainStage.instance);
    selectorStage.show();
  }

  /** text inputs needs a listener */
  public HBox addTextInput(int position, String value, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    if(Pref.getInstance().getShowCodesAsTags()) {
      // show codes as tags with a template editor instead of a PickerField
        TemplateEditor tTextArea = new TemplateEditor((String val) -> {
          listener.onValueChanged(val);
        });
        tTextArea.setColors(accentColor, baseColor);

        tTextArea.setValue(value);
        pane.getChildren().add(tTextArea);

        this.getChildren().add(pane);

        StackPane.setAlignment(tTextArea, Pos.TOP_CENTER);
        StackPane.setMargin(tTextArea, new Insets(5, 0, marginBottom, 0));

        return tTextArea;
    } else {
      PickerField text = new PickerField();

      text.setColors(accentColor, baseColor);

      text.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
            // Every change notifies and resizes, including one only in letter case. A null old
            // value with new text counts as a change.
            if(oldValue != null && oldValue.equals(newValue) == false) {
              listener.onValueChanged(text.getTextField().getText());

              text.resizeField();
            }
            else if(oldValue == null && newValue != null) {
              listener.onValueChanged(text.getTextField().getText());
              text.resizeField();
            }
          });

      // The text listener is attached before this call, so setting the starting value is also
      // reported to the listener when it differs from the field's current text.
      text.setText(value);

      // The field is resized again after layout, when the text width can be measured.
      Platform.runLater(() -> {
        text.resizeField();
      });

      pane.getChildren().add(text);

      this.getChildren().add(pane);

      StackPane.setAlignment(text, Pos.TOP_CENTER);
      StackPane.setMargin(text, new Insets(5, 0, marginBottom, 0));

      return text;
    }
  }

  /** text inputs needs a listener */
  public InputRow addMultilineInput(int position, String value, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    InputRow text = new InputRow();

    text.setColors(accentColor, baseColor);

    text.getInput().textProperty().addListener((observable, oldValue, newValue) -> {
          // oldValue must not be null here.
          if(oldValue.equals(newValue) == false) {
            listener.onValueChanged(text.getInput().getText());

            /* resize the row to the new text */
            text.updateWidth();
          }
        });

      // This runs after the listener is attached, so a starting value that differs from the
      // current input text is reported too.
      text.setInputText(value);

      Platform.runLater(() -> {
        text.updateWidth();
      });

    pane.getChildren().add(text);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return text;
  }

  /**
   * Range and step are set before the starting value. Spinner changes are passed to the listener
   * as an int.
   */
  public NumericSpinner addSlider(int position, int value, int min, int max, int step, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor + ";" +
    "\t-fx-pref-height: 36px;" +
    "-fx-padding: 0 5 0 10;" +
    "-fx-text-fill: #ffffff;" + getRadiusFromType(position));

    NumericSpinner ns = new NumericSpinner();
    ns.setMin(min);
    ns.setMax(max);
    ns.setStep(step);
    ns.setFieldWidth(50);

    ns.setValueListener((newValue, oldValue) -> {
      listener.onValueChanged((int)newValue);
    });

    ns.setColors(accentColor, baseColor);

    ns.setValue(value);

    pane.getChildren().add(ns);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return ns;
  }

  /**
   * value is an RGB int. java.awt.Color(int) treats it as fully opaque, and getRGB reports ARGB.
   * Example: 0xFF0000 shows as red and comes back as 0xFFFF0000, which is -65536.
   */
  public ColorPicker addColorPicker(int position, int value, ValueChangeListener listener) {
    StackPane pane1 = new StackPane();

    pane1.setStyle("-fx-background-color: " + baseColor + ";" +
    "\t-fx-pref-height: 36px;" +
    "-fx-padding: 0 5 0 10;" +
    "-fx-text-fill: #ffffff;" + getRadiusFromType(position));

    ColorPicker colorPicker = new ColorPicker();

    colorPicker.setValue(Colors.toFxColor(new Color(value)));

    // A raw EventHandler runs on each picker action and converts the chosen FX color back through
    // AWT to an int.
    colorPicker.setOnAction(new EventHandler() {
      public void handle(Event t) {
        Color cp  = Colors.fromFxColor(colorPicker.getValue());
        listener.onValueChanged(cp.getRGB());
      }
    });

    colorPicker.setStyle("-fx-background-color: " + accentColor +
    ";-fx-background-radius: 10 10 10 10;" +
    "-fx-border-width: 0;" +
    "-fx-pref-height: 26px;");

    // must disable these
    colorPicker.setOnMousePressed(e -> e.consume());
    colorPicker.setOnMouseReleased(e -> e.consume());

    // Only a secondary click builds a menu, and it builds a new one each time. "Copy" saves the
    // current color to the shared recent colors. Each recent color becomes a paste item with a
    // 16x16 preview that sets the picker and notifies the listener.
    colorPicker.setOnMouseClicked(new EventHandler<MouseEvent>() {
      public void handle (MouseEvent t) {
        if (t.getButton()==MouseButton.SECONDARY) {
          final ContextMenu menu = new ContextMenu();
          menu.getStyleClass().add("GenericContextMenu");
          menu.setStyle(ThemeManager.getInstance().getPaletteDescription());

          MenuItem copyToClipboard = new MenuItem();
          copyToClipboard.setText("Copy");
          copyToClipboard.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent event) {
              Colors.addRecentColor(colorPicker.getValue());
            }
          });

          menu.getItems().add(copyToClipboard);

          if(Colors.getRecentColors().size() > 0) {
            menu.getItems().add(new SeparatorMenuItem());

            //add other recents...
            for (javafx.scene.paint.Color col : Colors.getRecentColors()) {
              String colorOfWord = Colors.toHexRgbaFx(col);

              MenuItem mi = new MenuItem();
              mi.setText(Messages.getMessage("General.paste") + " " + colorOfWord);
              HBox redBox = new HBox();
              StageControls.setPaneSize(redBox, 16, 16);
              redBox.setStyle("-fx-background-color: " + colorOfWord);
              mi.setGraphic(redBox);
              mi.setOnAction(new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                  colorPicker.setValue(col);
                  listener.onValueChanged(Colors.fromFxColor(col).getRGB());
                }
              });
              // Each item goes in at index 1, right after Copy, so the paste items come out in
              // reverse order of the recent list, with the separator last. Example: recents [a, b]
              // give Copy, paste b, paste a, separator.
              menu.getItems().add(1, mi);
            }
          }

          // The menu is placed at the pointer's screen position, read through AWT MouseInfo.
          menu.show(MainStage.instance, MouseInfo.getPointerInfo().getLocation().x,
              MouseInfo.getPointerInfo().getLocation().y);

          // Consuming the click stops it from reaching handlers further along the event path.
          t.consume();
        }
      }
    });

    pane1.getChildren().add(colorPicker);

    this.getChildren().add(pane1);

    HBox.setMargin(pane1, new Insets(marginTop, 0, marginBottom, 0));

    return colorPicker;

  }

  /**
   * The caller's DropdownListener is passed through unchanged, so what a click does depends
   * entirely on the caller.
   */
  public DropdownField addChipField(int position, String value, DropdownListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor + ";" +
    "\t-fx-pref-height: 36px;" +
    "-fx-font-size: 13px;" +
    "-fx-padding: 0 5 0 10;" +
    "-fx-text-fill: #ffffff;" + getRadiusFromType(position));

    DropdownField chip = new DropdownField(listener);

    chip.setColors(accentColor, baseColor);
    chip.setDisplayText(value);

    Platform.runLater(() -> {
      // resize once the display text is laid out
      chip.fitWidth();
    });

    pane.getChildren().add(chip);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return chip;

  }

  /** text inputs needs a listener */
  public TextField addTextField(int position, String value, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    TextField text = new TextField();
    // An event filter runs before the field's own handlers, so consuming the request stops the
    // built-in context menu from opening.
    text.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, new EventHandler<ContextMenuEvent>() {
      @Override
      public void handle(ContextMenuEvent event) {
        event.consume();
      }
    });

    text.setStyle("-fx-background-color: " + accentColor +
    ";-fx-background-radius: 10 10 10 10;" +
    "-fx-border-width: 0px;" +
    "-fx-text-fill: #ffffff;");

    text.textProperty().addListener((observable, oldValue, newValue) -> {
      // oldValue must not be null; the default empty text of a TextField satisfies this.
      if(oldValue.equals(newValue) == false) {
        listener.onValueChanged(text.getText());

        ThreadUtils.fitTextField(text);
      }
     });

    // Runs after the listener is attached, so a starting value that differs from the empty text is
    // reported to the listener.
    text.setText(value);

    Platform.runLater(() -> {
      ThreadUtils.fitTextField(text);
    });

    pane.getChildren().add(text);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return text;
  }

  /**
   * A field with a browse action. After FormRowFileChooseHandler runs, the field's current text is
   * reported whether or not it changed, and the field is refitted to the new text.
   */
  public StyledField addButton(int position, String value, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    StyledField probe = new StyledField("...");

    probe.setColors(accentColor, baseColor);

    probe.setValue(value);

    // The width is fitted now and again after layout, since text size may not be known yet.
    probe.fitWidth();

    probe.setAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent action) {
        new FormRowFileChooseHandler(FormRow.this, listener, probe).handle(action);
        listener.onValueChanged(probe.getTextField().getText());
        probe.fitWidth();
      }
    });

    Platform.runLater(() -> {
      probe.fitWidth();
    });

    pane.getChildren().add(probe);

    this.getChildren().add(pane);

    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

    return probe;
  }

  /**
   * Lets the user pick one of items, either through a tag bar or a text field with a browse
   * button.
   */
  public HBox addSelector(int position, String value, ArrayList<String> items, ValueChangeListener listener, int type) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    // In the tag bar, typing reports through onTextChanged. Choosing an entry from the selector
    // both reports the entry and sets the bar's text.
    if(Pref.getInstance().getShowCodesAsTags()) {
      TagBar tbar = new TagBar(new TagBarListener() {
          @Override
          public void onTextChanged(String text) {
            listener.onValueChanged(text);
          }

          @Override
          public void onTagSelected(TagBar source) {
            TagBar bar = source;
            //open the item selector here
            SelectorStage selectorStage =
                new SelectorStage(400, 200, "...", bar.getText(), items, item -> {
                  listener.onValueChanged(item);
                  bar.setText(item);
                });

            ThreadUtils.positionStage(selectorStage, 400, 400, bar);
            selectorStage.initOwner(MainStage.instance);
            selectorStage.show();
          }
        }, "...");
        tbar.setColors(accentColor, baseColor);

        tbar.setText(value);
        pane.getChildren().add(tbar);

        StackPane.setAlignment(tbar, Pos.TOP_CENTER);
        StackPane.setMargin(tbar, new Insets(5, 0, marginBottom, 0));

        this.getChildren().add(pane);

        return tbar;
      }
      else {
        OptionsField probe = new OptionsField("...");

        probe.setBrowseAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent action) {
            // Here the callback only sets the text. The text listener added below then does the
            // reporting, so the listener is not notified twice.
            SelectorStage selectorStage =
                new SelectorStage(400, 200, "...", probe.getTextField().getText(), items, item -> {
                  // the text listener reports the change
                  probe.setText(item);
                });
            selectorStage.initOwner(MainStage.instance);
            selectorStage.show();

          }
        });

        probe.setColors(accentColor, baseColor);

        probe.setText(value);

        Platform.runLater(() -> {
          probe.resizeField();
        });

         // This is attached after setText(value), so the starting value is not reported. Only
         // later changes reach the listener.
         probe.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
           if(oldValue.equals(newValue) == false) {
             listener.onValueChanged(newValue);
             probe.resizeField();
           }
         });

        pane.getChildren().add(probe);

        this.getChildren().add(pane);

        StackPane.setAlignment(probe, Pos.TOP_CENTER);
        StackPane.setMargin(probe, new Insets(5, 0, marginBottom, 0));

        return probe;
      }
  }


  /**
   * Picks a directory, through either a tag bar or a text field with a browse button. In both
   * branches the chooser opens at the value given when the row was built, not at the text
   * currently shown.
   */
  public HBox addPicker(int position, String value, ValueChangeListener listener) {
    StackPane pane = new StackPane();

    pane.setStyle("-fx-background-color: " + baseColor +
    "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
    getRadiusFromType(position));

    if(Pref.getInstance().getShowCodesAsTags()) {
      TagBar tbar = new TagBar(new TagBarListener() {
          @Override
          public void onTextChanged(String text) {
            listener.onValueChanged(text);
          }

          @Override
          public void onTagSelected(TagBar source) {
            TagBar bar = source;
            final DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("...");
            if(value != null && value.length() > 0) {
              fileChooser.setInitialDirectory(
                  new File(value)
                  );
            }

            File fold = fileChooser.showDialog(MainStage.instance);
            // A cancelled dialog returns null, and nothing changes.
            if(fold != null) {
              listener.onValueChanged(fold.getPath());
              bar.setText(fold.getPath());
            }
          }
        }, "...");
        tbar.setColors(accentColor, baseColor);

        tbar.setText(value);
        pane.getChildren().add(tbar);

        this.getChildren().add(pane);

        HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

        return tbar;
      }
      else {
        OptionsField probe = new OptionsField("...");

        probe.setBrowseAction(new EventHandler<ActionEvent>() {
          @Override
          public void handle(ActionEvent action) {
            final DirectoryChooser fileChooser = new DirectoryChooser();
            fileChooser.setTitle("...");
            if(value != null && value.length() > 0) {
              fileChooser.setInitialDirectory(
                  new File(value)
                  );
            }

            File fold = fileChooser.showDialog(MainStage.instance);
            // Setting the text fires the text listener, which reports the path and resizes the
            // field.
            if(fold != null) {
              // the text listener reports the change
              probe.setText(fold.getPath());
            }
          }
        });

        probe.setColors(accentColor, baseColor);

        probe.setText(value);

        Platform.runLater(() -> {
          probe.resizeField();
        });

         // This is attached after the starting value is set, so only changes the user makes reach
         // the listener.
         probe.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
           if(oldValue.equals(newValue) == false) {
             listener.onValueChanged(newValue);
             probe.resizeField();
           }
         });

        pane.getChildren().add(probe);

        this.getChildren().add(pane);

        HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));

        return probe;
      }
  }

  /**
   * A multi-line text area that can grow. The pane is added to the row before its content is
   * built, and the margins are set first. In the plain branch each change also sends the new text
   * height to heightListener, so the caller can resize the container around it.
   */
  public HBox addExpandableField(int position, String value, ValueChangeListener listener, HeightListener heightListener, boolean monospace) {
    StackPane pane = new StackPane();
    int v = 6;
    HBox.setMargin(pane, new Insets(marginTop, 0, marginBottom, 0));
    this.getChildren().add(pane);
    pane.setStyle("-fx-background-color: " + baseColor +
      "; -fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;" +
      getRadiusFromType(position));


    if(Pref.getInstance().getShowCodesAsTags()) {
      TagTextEditor tTextArea = new TagTextEditor(new TextListener() {
        @Override
        public void onValue(String value) {
          // The tag editor reports through its text callback; heightListener is not called in
          // this branch.
          listener.onValueChanged(value);
        }
      });

      // The monospace flag is applied before colors and text are set.
      if(monospace) {
        tTextArea.setMonospace();
      }

      tTextArea.setColors(accentColor, baseColor);

      tTextArea.setText(value);
      pane.getChildren().add(tTextArea);

      StackPane.setMargin(tTextArea, new Insets(6, 0, 6, 0));

      return tTextArea;
    }
    else {
      InlineTextArea textArea = new InlineTextArea();
      if(monospace == true) {
        textArea.useMonospace();
      }

      textArea.setColors(accentColor, baseColor);

      textArea.getTextArea().textProperty().addListener((observable, oldValue, newValue) -> {
        // Each change, including one only in letter case, resizes the area and reports the new
        // text height to heightListener.
        if(oldValue.equals(newValue) == false) {
          //update height here if there are changes in the textpane size
          listener.onValueChanged(newValue);

          // The area is resized before its height is read, so heightListener gets the height after
          // the change.
          textArea.updateSize();
          heightListener.onHeightChanged(textArea.getTextHeight());
        }
      });

      // This runs after the listener is attached, so loading content that differs from the area's
      // current text also reports the text and its height.
      textArea.setContent(value);

      pane.getChildren().add(textArea);

      StackPane.setMargin(textArea, new Insets(6, 0, 6, 0));

      return textArea;
    }
  }

  /**
   * Builds the pattern "label, start input, label, end input". Edits are written straight into
   * probe under kRangeStart and kRangeEnd, and null results are ignored. Both values must be
   * Strings or null, because of the casts. The two inputs are returned so the caller can change
   * them later.
   */
  public HBox[] addRangeRow(Action2 probe) {

    // Type 2 with darkValue true uses the default branch, giving zero padding and square corners,
    // so the label sits flush against the inputs next to it.
    addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);

    HBox hStart = addTextInput(2, (String)probe.getValue2("kRangeStart"), new ValueChangeListener() {
      @Override
      public void onValueChanged(Object result) {
        if(result != null) {
          String start = (String) result;
          probe.putValue("kRangeStart", start);
        }
      }
    });

    addLabelWithFlag(2, Messages.getMessage("General.range_to"), true);

    // Type 3 gives the end input the end-cell corner rounding, which closes the row on its right
    // side.
    HBox hEnd = addTextInput(3, (String) probe.getValue2("kRangeEnd"), new ValueChangeListener() {
      @Override
      public void onValueChanged(Object result) {
        if(result != null) {
          String end = (String) result;
          probe.putValue("kRangeEnd", end);
        }
      }
    });

    return (new HBox[]{hStart, hEnd});
  }

  /**
   * CSS color strings set by loadColors. The base color fills the cell backgrounds and the accent
   * color fills the widgets inside them.
   */
  String baseColor;
  String accentColor;

  /**
   * Set from Action2.isEvent(). It picks the corner rounding for lone cells and the row padding in
   * the first constructor.
   */
  private boolean darkMode = false;

  /**
   * 0 is a lone row, and 1 to 3 place the row inside a stacked block. The value decides which
   * outer corners getRadiusFromType rounds.
   */
  private int position = 0;

  /**
   * Vertical margins applied to each added cell. The constructor with a position changes them from
   * their default of 2.
   */
  private int marginTop = 2;
  private int marginBottom = 2;

  /**
   * At position 2 this keeps the begin cell's bottom-left corner square and removes the bottom
   * margin.
   */
  private boolean extendsRight = false;
}
