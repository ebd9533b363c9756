/*
 * Turns one PromptField description into a JavaFX node for a settings page. build picks a private
 * builder by the entry's type, and each builder returns a VBox. Most builders put an optional bold
 * title (from the label) and a wrapped description (from the placeholder) above an input control.
 * Every input control writes user edits back into the same entry through setValue and then posts a
 * SettingsChangedEvent on the shared event bus. The entry therefore holds the current value, and
 * bus subscribers learn that something changed.
 */
package app.settings;

import app.core.model4.ChoiceItem;
import app.core.ui.PasswordRow;
import app.core.ui.StyledField;
import app.core.ui.ToggleSwitch;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.events2.SettingsChangedEvent;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.StageControls;
import app.core.dialogs.NotificationWindow;

import java.io.File;
import java.util.ArrayList;

import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Holds no state. Each call creates fresh controls bound to the given entry. Building twice for
 * one entry gives two nodes that both write into that entry.
 */
public class SettingsNodeFactory
{
    /**
     * Switches on the entry's enum type, so a null type throws NullPointerException here. Each of
     * the ten listed types maps to exactly one builder.
     */
    public static Node build(PromptField entry)
    {
        switch (entry.getType())
        {
            case TYPE_TEXTFIELD:
                return buildTextField(entry);
            case TYPE_DROPDOWNBOX:
                return buildDropdown(entry);
            case TYPE_SWITCH:
                return buildSwitch(entry);
            case TYPE_FOLDER:
                return buildFolder(entry);
            case TYPE_PASSWORD:
                return buildPassword(entry);
            case TYPE_BUTTON:
                return buildButton(entry);
            case TYPE_TEXT:
                return buildText(entry);
            case TYPE_BUTTON_TEXTFIELD:
                return buildButtonTextField(entry);
            case TYPE_TEXT_LIST_ITEM:
                return buildListItem(entry);
            case TYPE_MULTILINE_TEXT:
                return buildMultilineText(entry);
        }

        // Reached for any type without a case above. The caller then gets null rather than an
        // empty node, so it must check before adding the result to a layout.
        return null;
    }

    /**
     * Builds a multiline text area
     * @param entry the entry to build
     * @return node
     */
    private static Node buildMultilineText(PromptField entry)
    {
        VBox box = new VBox();
        // Records whether a title label was added. The description then sits 8px below the title,
        // or 24px from the previous section when there is no title. For example, label "Name" with
        // placeholder "Shown to others" gives margins of 24 then 8, while an empty label gives one
        // margin of 24.
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }



        // A String value is shown as is, and an Integer is turned into decimal text (42 becomes
        // "42"). Any other type, including null, leaves the area empty. From the first edit on,
        // the entry holds a String even if it started as an Integer.
        String value = "";
        if (entry.getValue() instanceof String)
            value = (String) entry.getValue();
        else if (entry.getValue() instanceof Integer)
            value = ""+(int)entry.getValue();

        TextArea textField = new TextArea(value);
        // Five visible rows set the preferred height. The width is fixed later at 300.
        textField.setPrefRowCount(5);
        textField.getStyleClass().add("RoundedTextAreaContentArea");
        textField.setStyle("" +
                "\t-fx-text-fill: #ffffff;" +
                "\t-fx-border-width: 1px;" +
                "\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;" +
                "\t-fx-background-color: #2a2a2a;");
        // A disabled area still has its change listener, so the entry is only updated when the
        // text is changed in code.
        textField.setDisable(!entry.isEnabled());

        // disable copy-paste via the context menu
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

        // Runs on every text change, so typing posts one SettingsChangedEvent per keystroke. The
        // equals guard skips notifications where the old and new text match.
        textField.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!oldValue.equals(newValue))
            {
                entry.setValue(newValue);
                EventBusHolder.getBus().post(new SettingsChangedEvent());
            }
        });

        // Pins the area to 300px wide, the same width the text field and dropdown builders use.
        StageControls.setControlWidth(textField, 300);
        box.getChildren().add(textField);
        VBox.setMargin(textField, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Returns a list item node
     * @param entry the entry to build
     * @return node
     */
    private static Node buildListItem(PromptField entry)
    {
        VBox box = new VBox();

        // Splits the label at the first dot followed by whitespace to get the number. For "3. Open
        // the app", indexNumber is "3" and text is "Open the app" via substring(1 + 2). A label
        // without a dot and space gives the whole label as indexNumber, and the substring start
        // then lies past the end and throws.
        String indexNumber = entry.getLabel().split("\\.\\s")[0];
        String text = entry.getLabel().substring(indexNumber.length() + 2);

        HBox holder = new HBox(10);
        // Adds back the dot that the split removed. Right alignment with a 25px minimum width
        // lines up one- and two-digit numbers.
        Label number = new Label(indexNumber+".");
        number.setStyle("-fx-text-fill: #aaaaaa;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        number.setAlignment(Pos.CENTER_RIGHT);
        number.setMinWidth(25);
        holder.getChildren().add(number);
        Label listItem= new Label(text);
        listItem.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 16;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        listItem.setWrapText(true);
        listItem.setMaxWidth(650);
        holder.getChildren().add(listItem);
        box.getChildren().add(holder);
        // List items use a 12px top margin, smaller than the 24px used for headings, so
        // consecutive items stay close together.
        VBox.setMargin(holder, new Insets(12,0,0,30));

        return box;
    }

    /**
     * Builds a button with a textfield
     * @param entry the entry to build
     * @return node
     */
    private static Node buildButtonTextField(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        HBox holder = new HBox();
        // The button caption comes from getTitle, while getLabel supplies the heading above it.
        Button settingsButton = new Button(entry.getTitle());
        settingsButton.getStyleClass().add("SettingsButtonTextButton");
        // The entry's own handler runs on click. This builder only wires it to the button.
        settingsButton.setOnAction(entry.getAction());
        holder.getChildren().add(settingsButton);


        // Same String/Integer/other conversion as in the multiline builder.
        String value = "";
        if (entry.getValue() instanceof String)
            value = (String) entry.getValue();
        else if (entry.getValue() instanceof Integer)
            value = ""+(int)entry.getValue();

        TextField textField = new TextField(value);
        // The border radius is 0 on the left corners and 10 on the right, so the field's square
        // left edge meets the button placed before it in the same HBox.
        textField.setStyle("" +
                "\t-fx-text-fill: #ffffff;" +
                "\t-fx-border-width: 1px;" +
                "\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 0px 10px 10px 0px; -fx-font-family: 'Poppins'; -fx-font-size: 14px;" +
                "\t-fx-background-color: #2a2a2a;");

        // disable copy-paste via the context menu
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

        // Same write-back rule as the other text inputs: each differing text change updates the
        // entry and posts an event.
        textField.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!oldValue.equals(newValue))
            {
                entry.setValue(newValue);
                EventBusHolder.getBus().post(new SettingsChangedEvent());
            }
        });

        StageControls.setControlWidth(textField, 300);
        holder.getChildren().add(textField);
        box.getChildren().add(holder);
        // The margin goes on the HBox holder, so the button and field move together.
        VBox.setMargin(holder, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Builds a text
     * @param entry the entry to build
     * @return node
     */
    private static Node buildText(PromptField entry)
    {
        VBox box = new VBox();

        // The label, not the placeholder, is the body text here. It always gets a 24px top margin
        // because there is no title above it.
        Label description = new Label(entry.getLabel());
        description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
        description.setWrapText(true);
        description.setMaxWidth(650);
        box.getChildren().add(description);
        VBox.setMargin(description, new Insets(24,0,0,30));

        return box;
    }

    /**
     * Builds a colored button
     * @param entry the entry to build
     * @return node
     */
    private static Node buildButton(PromptField entry)
    {
        VBox box = new VBox();

        Button settingsButton = new Button(entry.getLabel());
        settingsButton.getStyleClass().add("SettingsButtonColored");
        // The inline style defines two looked-up color names for the SettingsButtonColored style
        // class. One is the entry's color, and the other is a lightened version of it from
        // Colors.lightenHex for the highlight.
        settingsButton.setStyle("settingsButtonColor: "+entry.getColor()+";"+"settingsButtonColorHighlight: "+ Colors.lightenHex(entry.getColor()) +";");
        settingsButton.setOnAction(entry.getAction());
        box.getChildren().add(settingsButton);
        // A plain button has no heading, so it takes the full 24px section spacing itself.
        VBox.setMargin(settingsButton, new Insets(24,0,0,30));

        return box;
    }

    /**
     * Builds a folder selection button and a textfield
     * @param entry the entry to build
     * @return node
     */
    private static Node buildFolder(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        // Cast straight to String: a value of another type throws ClassCastException, while null
        // passes through.
        String value = (String) entry.getValue();

        StyledField styledField = new StyledField("...", 32);

        // Opens a directory chooser with no owner window. When the user cancels, showDialog
        // returns null and nothing changes. When a folder is picked, the field shows its absolute
        // path, the entry stores the same path, and an event is posted.
        styledField.setAction(event ->
        {
            DirectoryChooser fc = new DirectoryChooser();
            fc.setTitle(Messages.getMessage("SettingsFrame.labels.select_folder"));
            File selectedFile = fc.showDialog(null);
            if (selectedFile != null)
            {
                styledField.setValue(selectedFile.getAbsolutePath());
                entry.setValue(selectedFile.getAbsolutePath());
                EventBusHolder.getBus().post(new SettingsChangedEvent());
            }
        });

        // The stored path is put in before the text listener below is attached, so loading it does
        // not post a SettingsChangedEvent.
        styledField.setTextSilently(value);
        styledField.enableHighlight();
        styledField.setColors("#2a2a2a", "#666666");

        styledField.getTextField().setPrefWidth(570);
        // Every edit here is saved and posts an event.
        styledField.getTextField().textProperty().addListener((observable, oldValue, newValue) ->
        {
            // Unlike the other text inputs, there is no old/new comparison, so every text property
            // change updates the entry.
            entry.setValue(newValue);
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        });

        // The composite is asked for 300px, while its inner text field alone prefers 570px and the
        // chooser button is pinned to 30px.
        styledField.setPrefWidth(300);
        StageControls.setControlWidth(styledField.getButton(), 30);
        box.getChildren().add(styledField);
        VBox.setMargin(styledField, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Builds a toggle switch
     * @param entry the entry to build
     * @return node
     */
    private static Node buildSwitch(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        // The callback receives the switch state and stores it in the entry as a Boolean. The
        // three strings are the colors passed to the switch.
        ToggleSwitch toggleSwitch = new ToggleSwitch(state ->
        {
            entry.setValue(state);
            EventBusHolder.getBus().post(new SettingsChangedEvent());
        }, "#666666", "#2a2a2a", "#68c151");
        // Unboxing the cast value throws NullPointerException if the entry holds null, and
        // ClassCastException if it holds a non-Boolean.
        toggleSwitch.setOn((Boolean) entry.getValue());
        box.getChildren().add(toggleSwitch);
        VBox.setMargin(toggleSwitch, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Builds a dropdown box
     * @param entry the entry to build
     * @return node
     */
    private static Node buildDropdown(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            description.setWrapText(true);
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        // Typed as Object because the items may be plain Strings or ChoiceItems. The branch below
        // chooses between the two modes.
        ComboBox<Object> comboBox = new ComboBox<>();

        // Only the first item is checked to decide the mode. In ChoiceItem mode the entry value is
        // an int id that findById maps back to the matching item. An empty item list always takes
        // the plain branch.
        if (entry.getItems().size() > 0 && entry.getItems().get(0) instanceof ChoiceItem)
        {
            ArrayList items = entry.getItems();
            // The cast to int unboxes an Integer, so a null or non-Integer value throws here.
            int value = (int) entry.getValue();
            comboBox.setValue(ChoiceItem.findById(value, items));
        }
        else
        {
            // Plain mode: the entry value itself is the selected item, usually one of the Strings
            // in getItems.
            comboBox.setValue(entry.getValue());
        }

        comboBox.getStyleClass().add("SettingsComboBox");
        comboBox.setStyle("-fx-font-size: 14px;-fx-font-family: 'Poppins';");
        // Cells are reused as the list scrolls, so empty cells must clear both text and style.
        // Otherwise an old item's text and background would show in a blank row.
        comboBox.setCellFactory((listView) -> new ListCell<Object>()
        {
            @Override
            protected void updateItem(Object item, boolean empty)
            {
                super.updateItem(item, empty);

                if (empty || item == null)
                {
                    setText(null);
                    setStyle(null);
                }
                else
                {
                    setText(item.toString());
                    setStyle("-fx-background-color: #333333; -fx-font-family: 'Poppins';");
                }
            }
        });
        StageControls.setControlWidth(comboBox, 300);

        // Items are added, and the listener attached, only after the initial value is set. Showing
        // the stored choice therefore posts no change event.
        comboBox.getItems().addAll(entry.getItems());
        comboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
        {
            // A null selection, such as when the selection is cleared, is ignored and leaves the
            // entry unchanged.
            if (newValue != null)
            {
                if (newValue instanceof String)
                {
                    // oldValue is null on the first selection when no value was preset; comparing
                    // from newValue handles that, and any change is saved.
                    if (!((String) newValue).equals(oldValue))
                    {
                        entry.setValue(newValue);
                        EventBusHolder.getBus().post(new SettingsChangedEvent());
                    }
                }
                else if (newValue instanceof ChoiceItem choiceItem)
                {
                    // Stores the id, not the ChoiceItem, matching how the value is read back at
                    // build time. There is no comparison here, so every selection of a ChoiceItem
                    // posts an event.
                    entry.setValue(choiceItem.getId());
                    EventBusHolder.getBus().post(new SettingsChangedEvent());
                }
            }
        });

        box.getChildren().add(comboBox);
        VBox.setMargin(comboBox, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Builds a textfield
     * @param entry the entry to build
     * @return node
     */
    private static Node buildTextField(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        String value = "";
        if (entry.getValue() instanceof String)
            value = (String) entry.getValue();
        else if (entry.getValue() instanceof Integer)
            value = ""+(int)entry.getValue();

        TextField textField = new TextField(value);
        textField.setStyle("" +
                "\t-fx-text-fill: #ffffff;" +
                "\t-fx-border-width: 1px;" +
                "\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;" +
                "\t-fx-background-color: #2a2a2a;");
        // The listener below stays attached even when the field is disabled.
        textField.setDisable(!entry.isEnabled());

        // disable copy-paste via the context menu
        textField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

        // Each differing text change is saved to the entry and posts one event per keystroke.
        textField.textProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!oldValue.equals(newValue))
            {
                entry.setValue(newValue);
                EventBusHolder.getBus().post(new SettingsChangedEvent());
            }
        });

        // Entries that are not active block pasting. The context menu is already suppressed above,
        // and this handler covers the keyboard shortcut.
        if (!entry.isActive())
        {
            textField.setOnKeyReleased(e ->
            {
                // The check runs on key release, after the paste has already been applied.
                // Clearing therefore removes the whole field, not only the pasted part. The
                // notification is owned by MainStage.instance.
                if (e.isShortcutDown() && e.getCode().toString().equals("V"))
                {
                    NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("Generic.msg.cannot_paste_in_control"));
                    textField.clear();
                }
            });
        }

        StageControls.setControlWidth(textField, 300);
        box.getChildren().add(textField);
        VBox.setMargin(textField, new Insets(6,0,0,30));

        return box;
    }

    /**
     * Builds a password field
     * @param entry entry to build
     * @return node
     */
    private static Node buildPassword(PromptField entry)
    {
        VBox box = new VBox();
        boolean appliedTopMargin = false;

        if (!entry.getLabel().isBlank())
        {
            Label title = new Label(entry.getLabel());
            title.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(title);
            VBox.setMargin(title, new Insets(24,0,0,30));
            appliedTopMargin = true;
        }

        if (!entry.getPlaceholder().isBlank())
        {
            Label description = new Label(entry.getPlaceholder());
            description.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
            box.getChildren().add(description);
            description.setWrapText(true);
            description.setMaxWidth(650);

            if (appliedTopMargin)
            {
                VBox.setMargin(description, new Insets(8,0,0,30));
            }
            else
            {
                VBox.setMargin(description, new Insets(24,0,0,30));
            }
        }

        // Cast straight to String, as in the folder builder.
        String value = (String) entry.getValue();

        // create the custom password field
        PasswordRow passwordRow = new PasswordRow(32, "#2a2a2a", "#666666", "#ffffff");
        // Password changes go through the same compare-then-save rule as the text fields.
        passwordRow.passwordProperty().addListener((observable, oldValue, newValue) ->
        {
            if (!oldValue.equals(newValue))
            {
                entry.setValue(newValue);
                EventBusHolder.getBus().post(new SettingsChangedEvent());
            }
        });

        // On key release with Shortcut+V, the plain field's text is replaced by the trimmed
        // clipboard text. For example, a clipboard holding "  secret\n" leaves "secret" in the
        // field. This also overwrites whatever else was typed. If the clipboard has no string, the
        // field is left as it is.
        passwordRow.getPlainField().setOnKeyReleased(e ->
        {
            if (e.isShortcutDown() && e.getCode().toString().equals("V"))
            {
                // get value from clipboard
                String toPaste = Clipboard.getSystemClipboard().getString();
                if (toPaste != null)
                {
                    passwordRow.getPlainField().setText(toPaste.trim());
                }
                // Consumed so the release does not travel on to other handlers.
                e.consume();
            }
        });

        // Set after the listener is attached, so loading the stored password goes through the same
        // comparison and may post a change event.
        passwordRow.setPassword(value);
        // Filtering on the whole row blocks the context menu for every child, including the plain
        // field.
        passwordRow.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

        // The row is sized with setNodeWidth rather than setControlWidth, to the same 300px as the
        // other inputs.
        StageControls.setNodeWidth(passwordRow, 300);
        box.getChildren().add(passwordRow);
        VBox.setMargin(passwordRow, new Insets(6,0,0,30));

        return box;
    }
}
