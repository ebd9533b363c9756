/*
 * Builds an undecorated 800 by 800 window where a key combination is put together by clicking key
 * buttons, given a press duration in milliseconds and tied to a keyboard layout. Small handler
 * classes keep a reference to this frame and work on its package-visible fields. Key buttons
 * append to selectedActions and call refreshSelectedKeys, and Clear empties that list. The layout
 * combo updates layoutCode and rebuilds the key buttons, and the save bar reads durationField and
 * selectedActions. Dragging on the wrapper moves the window through the dragStart offsets.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;
import app.core.actions.Action2;
import app.core.model4.KeyboardLayout;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.apple.KeyCodes;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class KeyPressActionFrame extends Stage {
    /**
     * Filled once when the class loads and shared by every instance. Being public and static, it
     * can be read without creating a frame.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Alias of this, which the handlers use as owner.self to hide the frame.
     */
    KeyPressActionFrame self = this;

    /**
     * Row showing the chosen keys. While nothing is chosen it holds placeholderLabel; otherwise it
     * holds key buttons separated by plus labels.
     */
    HBox buttonBox;
    Label placeholderLabel;
    TextField durationField;
    ComboBox<KeyboardLayout> layoutCombo;
    private FlowPane buttonPane;

    /**
     * Offset of the last mouse press within the scene. DragStartHandler writes it and
     * DragMoveHandler subtracts it from the screen position.
     */
    double dragStartX = 0;
    double dragStartY = 0;
    Stage window = this;
    /**
     * Only seeds the text of durationField; SaveHandler parses the field's text, not this value.
     */
    private int duration = 100;
    /**
     * rebuildQuickButtons fills key buttons only when this is 0.
     */
    int layoutCode = 0;

    /**
     * Chosen keys in click order; that order is kept in the saved action.
     */
    ArrayList<KeyEntry> selectedActions = new ArrayList<>();

    /**
     * When true, SaveHandler rewrites actionTarget in place instead of creating a new action.
     */
    boolean editingExisting = false;
    Action2 actionTarget = null;
    /**
     * Passed to the button editor for a new action; it stays -1 unless the options array ends with
     * an Integer.
     */
    int actionIndex = -1;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Order matters: buildContent creates the fields that the handlers read, before the key
     * handler and drag handlers are attached.
     */
    public KeyPressActionFrame(Stage parent, Object[] options) {
        super();

        // Make the stage borderless and undecorated
        initStyle(StageStyle.UNDECORATED);

        // Root layout
        StackPane root = new StackPane();
        StageControls.applyBaseStyle(root, this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");
        // Only the last element is checked. Options {"x", 3} give actionIndex 3, while {3, "x"}
        // leave it at -1. An empty array is guarded by the length check.
        if (options.length > 0 && (options[options.length - 1] instanceof Integer)) {
            actionIndex = (int) options[options.length - 1];
        }

        BorderPane wrapper = new BorderPane();
        // SaveHandler gets the parent stage so it can hand the finished action back to whichever
        // editor opened this frame.
        wrapper.setBottom(StageControls.createCancelAddBar(this, new SaveHandler(this,parent)));
        wrapper.setTop(StageControls.createTitleBar(this, Messages.getMessage("AddKeyPressActionFrame.Title")));

        wrapper.setLeft(buildContent());

        root.getChildren().add(wrapper);


        Scene scene = new Scene(root, 800, 800);
        scene.setFill(Color.valueOf("#1e1e1e"));
        // Key presses anywhere in the scene go to EscapeKeyHandler.
        scene.setOnKeyPressed(new EscapeKeyHandler(this));
        setScene(scene);
        installDragHandlers(wrapper);
    }

    public void installDragHandlers(BorderPane wrapper) {
        // The press and drag handlers share dragStartX and dragStartY through this frame, so both
        // are set on the same node.
        wrapper.setOnMousePressed(new DragStartHandler(this));


        wrapper.setOnMouseDragged(new DragMoveHandler(this));
    }




    /**
     * Puts the explanation text on top, the selected-keys row, Clear button and duration/layout
     * row in the middle, and the scrollable key buttons at the bottom. It also assigns buttonBox,
     * placeholderLabel, durationField, layoutCombo and buttonPane, which later methods and the
     * handlers read.
     */
    private BorderPane buildContent() {
        BorderPane content = new BorderPane();

        VBox labelBox = new VBox();

        Label infoLabel = new Label(Messages.getMessage("KeyPressV2.msg_full_explanation"));
        infoLabel.getStyleClass().add("KeyPressInfoText");
        // Setting pref, min and max to 800 pins the width, so wrapText breaks lines at the scene
        // width.
        infoLabel.setPrefWidth(800);
        infoLabel.setMaxWidth(800);
        infoLabel.setMinWidth(800);
        infoLabel.setWrapText(true);
        labelBox.getChildren().add(infoLabel);
        content.setTop(labelBox);

        VBox centerSection = new VBox((double)20);
        centerSection.setPrefWidth(800);
        centerSection.setMaxWidth(800);
        centerSection.setMinWidth(800);

        StackPane keyLabelPanel = new StackPane();
        keyLabelPanel.setPrefHeight(70.0);
        keyLabelPanel.setMaxHeight(70);
        keyLabelPanel.setMinHeight(70);
        keyLabelPanel.setPrefWidth(800);
        keyLabelPanel.setMaxWidth(800);
        keyLabelPanel.setMinWidth(800);
        buttonBox = new HBox((double)20);
        buttonBox.setAlignment(Pos.CENTER);
        keyLabelPanel.getChildren().add(buttonBox);

        centerSection.getChildren().add(keyLabelPanel);

        placeholderLabel = new Label(Messages.getMessage("KeyPress.msg_no_keys_selected"));
        // Shown until the first key is added; refreshSelectedKeys then clears it away.
        buttonBox.getChildren().add(placeholderLabel);

        HBox clearBtnRow = new HBox();
        Button clearBtn = new Button("Clear");
        clearBtn.getStyleClass().add("StandardInframeButton");
        clearBtn.setOnAction(new ClearHandler(this));
        clearBtnRow.getChildren().add(clearBtn);
        HBox.setMargin(clearBtn, new Insets(10.0, 10.0, 10.0, 20.0));
        centerSection.getChildren().add(clearBtnRow);

        BorderPane durationAndLanguagePanel = new BorderPane();

        HBox wrapperBox = new HBox((double)10);
        Label durationLabel = new Label(Messages.getMessage("KeyPress.duration"));
        durationLabel.getStyleClass().add("StandardLabel");

        wrapperBox.getChildren().add(durationLabel);
        durationField = new TextField();
        durationField.getStyleClass().add("StandardTextfield");
        durationField.setPrefWidth(50);
        durationField.setMaxWidth(50);
        durationField.setText(""+duration);
        wrapperBox.getChildren().add(durationField);

        Label msLabel = new Label("ms");
        msLabel.getStyleClass().add("StandardLabel");
        wrapperBox.getChildren().add(msLabel);

        HBox.setMargin(durationLabel, new Insets(13.0, 0.0, 0.0, 0.0));
        HBox.setMargin(durationField, new Insets(9.0, 0.0, 0.0, 0.0));
        HBox.setMargin(msLabel, new Insets(13.0, 0.0, 0.0, 0.0));
        durationAndLanguagePanel.setLeft(wrapperBox);
        BorderPane.setMargin(wrapperBox, new Insets(0.0, 0.0, 0.0, 20.0));

        Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>> factory = new CellFactory(this);

        layoutCombo = new ComboBox<>();
        // The button cell comes from the same factory, so the closed combo shows the flag and
        // label just like the list items.
        layoutCombo.setButtonCell(factory.call(null));
        layoutCombo.setCellFactory(factory);

        layoutCombo.setOnAction(new LayoutSelectHandler(this));
        loadLayouts();
        // Stored layout code from preferences. If no loaded item has that code, the combo keeps no
        // value.
        layoutCode = Pref.getInstance().getKeyboardLocale();
        selectCurrentLayout();
        BorderPane.setMargin(layoutCombo, new Insets(0.0, 20.0, 0.0, 20.0));

        layoutCombo.setStyle("-fx-border-width: 1px;\t" +
                "-fx-border-color: #666666;\t" +
                "-fx-background-color: #2a2a2a;\t" +
                "-fx-text-fill: #ffffff;" +
                "-fx-pref-height: 42px;");
        durationAndLanguagePanel.setRight(layoutCombo);

        centerSection.getChildren().add(durationAndLanguagePanel);

        content.setCenter(centerSection);

        buttonPane = new FlowPane(Orientation.HORIZONTAL, (double)10, (double)10);

        buttonPane.getStyleClass().add("KeyPressButtonContainer");
        buttonPane.setMaxWidth(1000);
        buttonPane.setPrefWidth(1000);

        // Needs buttonPane created just above, and uses the layoutCode read from preferences.
        rebuildQuickButtons();


        ScrollPane buttonPaneScollPane = new ScrollPane();
        buttonPaneScollPane.setContent(buttonPane);
        // Fitting to width lets the flow pane wrap buttons at the viewport width, while extra rows
        // scroll vertically.
        buttonPaneScollPane.setFitToWidth(true);
        buttonPaneScollPane.setFitToHeight(false);
        buttonPaneScollPane.setMaxWidth(800);
        buttonPaneScollPane.setPrefWidth(800);
        buttonPaneScollPane.setMaxHeight(440);
        buttonPaneScollPane.setPrefHeight(440);
        content.setBottom(buttonPaneScollPane);

        return content;
    }

    /**
     * Replaces the items with a single layout of code 0, which is the one code that
     * rebuildQuickButtons fills keys for.
     */
    private void loadLayouts(){
        layoutCombo.getItems().clear();

        layoutCombo.getItems().add(new KeyboardLayout(0, Messages.getMessage("keyboard.international"), "US.png"));
    }

    /**
     * Picks the item whose code equals layoutCode. With duplicate codes the last match wins, and
     * no match leaves the value unchanged.
     */
    private void selectCurrentLayout() {
        for(KeyboardLayout l: layoutCombo.getItems()){
            if(l.getCode() == layoutCode){
                layoutCombo.setValue(l);
            }
        }
    }





    /**
     * Clears the pane and recreates one button per key, each with its own AddActionHandler bound
     * to that entry. Any layoutCode other than 0 leaves the pane empty.
     */
    @SuppressWarnings("unchecked")
    final void rebuildQuickButtons() {
        buttonPane.getChildren().clear();
        ArrayList<KeyEntry> keys = new ArrayList<>();
        if(layoutCode == 0) {
            keys.addAll(KeyCodes.allKeys);
        }

        for(KeyEntry entry: keys){
            Button keyButton = new Button(entry.getName());
            keyButton.getStyleClass().add("StandardInframeButton");
            keyButton.setOnAction(new AddActionHandler(this, entry));
            buttonPane.getChildren().add(keyButton);
        }
    }


    /**
     * Redraws the row from selectedActions with a plus label between neighbours: keys A, B, C give
     * A + B + C. An empty list leaves the row blank, because the placeholder is not restored here.
     */
    protected void refreshSelectedKeys() {
        buttonBox.getChildren().clear();
        boolean first = true;
        for (KeyEntry stroke : selectedActions) {
            if(!first){
                Label plusLabel = new Label("+");
                plusLabel.getStyleClass().add("KeyPressPlus");
                buttonBox.getChildren().add(plusLabel);
            }else{
                first = false;
            }
            Button keyButton = new Button(stroke.getName());
            // These buttons get no action handler and only display the selection.
            keyButton.getStyleClass().add("KeyPressSelectedButton");
            buttonBox.getChildren().add(keyButton);
        }
    }
}
