/*
 * Builds an undecorated dialog for composing a key press action: an ordered key combination plus a
 * hold duration in milliseconds. Picking a layout in the combo box sets layoutId through
 * LayoutChangeHandler, and refreshKeyButtons then lists that layout's keys from KeyCodes, one
 * AddKeyHandler per button. Those handlers append to selectedKeys, the list the frame and its
 * handlers share, and refreshSelected redraws it as keys joined by plus signs. loadAction fills
 * the same state from an existing action and needs the controls, so it can run only after the
 * constructor.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;
import app.action.input.LowLevelKeyPressAction;
import app.core.actions.Action2;
import app.core.model4.KeyboardLayout;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.KeyCodes;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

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

public class KeyPressActionFrame2 extends Stage{

    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
         IS_ALLOWED_IN = new HashSet<>();
         IS_ALLOWED_IN.add(0);
         IS_ALLOWED_IN.add(2);
         IS_ALLOWED_IN.add(1);
         IS_ALLOWED_IN.add(5);
         IS_ALLOWED_IN.add(4);
    }
    
    KeyPressActionFrame2 self = this;
    private Stage      parentStage;
    HBox               selectedBox;
    Label              noKeysLabel;
    TextField          durationField;
    ComboBox<KeyboardLayout> layoutCombo;
    private FlowPane   buttonContainer;
    /**
     * These offsets and the other non-private fields are package-visible, so same-package classes
     * given this frame can read or change them; AddKeyHandler and LayoutChangeHandler work this
     * way.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    Stage frameWindow = this;
    /**
     * Default hold time in milliseconds, copied into durationField when the layout is built;
     * loadAction replaces it with the edited action's value.
     */
    private int duration = 100;
    /**
     * Chooses which keys refreshKeyButtons offers. It starts at 0, is replaced by the stored
     * keyboard preference in buildLayout and changes again when the user picks another layout.
     */
    int layoutId = 0;
    /**
     * Order is kept: keys are shown in the order they were added. loadAction swaps in a new list,
     * so holders of the old list no longer see changes.
     */
    ArrayList<KeyEntry> selectedKeys;
    /**
     * editMode and editedAction are set together, only by loadAction.
     */
    boolean editMode = false;
    Action2 editedAction = null;
    /**
     * Stays -1 unless the caller's last argument is an Integer.
     */
    int insertIndex = -1;
    
    
    public KeyPressActionFrame2(Stage parentStage, Object[] args){        
        this.parentStage = parentStage;
        selectedKeys = new ArrayList<>();
        initStyle(StageStyle.UNDECORATED);
        StackPane pane = new StackPane();
        StageControls.applyBaseStyle(pane,this);
        pane.getStylesheets().add("frames.css");
        pane.getStyleClass().add("baseStage");

        // Only the last argument is checked. With {"x", 3}, insertIndex becomes 3; with {3, "x"},
        // a null array or an empty array, it stays -1.
        if (args!=null){
            if (args.length>0){
                if (args[args.length-1] instanceof Integer){
                    insertIndex = (int) args[args.length-1];
                }
            }
        }
        
        BorderPane border = new BorderPane();
        // The save handler receives both this frame and the parent stage.
        border.setBottom(StageControls.createCancelAddBar(this, new SaveHandler2(this, parentStage)));
        border.setTop(StageControls.createTitleBar(this, Messages.getMessage("AddKeyPressActionFrame.Title")));
        border.setLeft(buildLayout());
        pane.getChildren().add(border);
        Scene scene = new Scene(pane, 800, 800);
        scene.setFill(Color.valueOf("#1e1e1e"));
        scene.setOnKeyPressed(new EscapeKeyHandler2(this));
        setScene(scene);
        // An undecorated stage has no system title bar, so dragging is enabled through mouse
        // handlers on the outer border.
        makeDraggable(border);
    }

    public void makeDraggable(BorderPane border){
        border.setOnMousePressed(new MousePressHandler2(this));
        border.setOnMouseDragged(new MouseDragHandler2(this));
    }
    
    /**
     * Builds three stacked areas: the explanation text on top; the selected-key row, Clear button,
     * duration field and layout combo in the middle; and the scrollable key buttons at the bottom.
     */
    private BorderPane buildLayout(){
        BorderPane border = new BorderPane();
        VBox topContainer = new VBox();        
        Label text = new Label(Messages.getMessage("KeyPressV2.msg_full_explanation"));
        text.getStyleClass().add("KeyPressInfoText");
        text.setPrefWidth(800);
        text.setMaxWidth(800);
        text.setMinWidth(800);
        text.setWrapText(true);        
        topContainer.getChildren().add(text);
        border.setTop(topContainer);        

        VBox middleContainer = new VBox(20);
        middleContainer.setPrefWidth(800);
        middleContainer.setMaxWidth(800);
        middleContainer.setMinWidth(800);
        StackPane stackPane = new StackPane();
        stackPane.setPrefHeight(70);
        stackPane.setMaxHeight(70);
        stackPane.setMinHeight(70);
        stackPane.setPrefWidth(800);
        stackPane.setMaxWidth(800);
        stackPane.setMinWidth(800);
        selectedBox  = new HBox(20);
        selectedBox.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(selectedBox);
        middleContainer.getChildren().add(stackPane);        
        // The row starts with this placeholder; refreshSelected clears the row and adds only key
        // buttons and separators.
        noKeysLabel = new Label(Messages.getMessage("KeyPress.msg_no_keys_selected"));
        selectedBox.getChildren().add(noKeysLabel);
        
        HBox bottomContainer = new HBox();
        Button clearButton = new Button("Clear");
        clearButton.getStyleClass().add("StandardInframeButton");
        clearButton.setOnAction(new ClearHandler2(this));
        bottomContainer.getChildren().add(clearButton);
        HBox.setMargin(clearButton, new Insets(10, 10, 10, 20));
        middleContainer.getChildren().add(bottomContainer);
        HBox durationBox = new HBox(10);
        Label durationLabel = new Label(Messages.getMessage("KeyPress.duration"));
        durationLabel.getStyleClass().add("StandardLabel");
        durationBox.getChildren().add(durationLabel);
        durationField = new TextField();
        durationField.getStyleClass().add("StandardTextfield");
        durationField.setPrefWidth(50);
        durationField.setMaxWidth(50);
        durationField.setText("" + duration);
        durationBox.getChildren().add(durationField);
        Label ms = new Label("ms");
        ms.getStyleClass().add("StandardLabel");
        durationBox.getChildren().add(ms);
        HBox.setMargin(durationLabel, new Insets(13, 0,0,0));
        HBox.setMargin(durationField, new Insets(9, 0,0,0));
        HBox.setMargin(ms, new Insets(13, 0,0,0));
        

        BorderPane secLayout = new BorderPane();
        secLayout.setLeft(durationBox);
        BorderPane.setMargin(durationBox, new Insets(0,0,0,20));
                
        
        Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>> keyboardLayoutFactory = new FlagCellFactory(this);
        layoutCombo = new ComboBox<>();
        // The same factory draws both the closed combo's button cell and the drop-down cells; the
        // null argument is ignored by FlagCellFactory.
        layoutCombo.setButtonCell(keyboardLayoutFactory.call(null));
        layoutCombo.setCellFactory(keyboardLayoutFactory);
        layoutCombo.setOnAction(new LayoutChangeHandler(this));
        populateLayouts();
        // Reads the stored layout preference so the dialog opens on the last layout used.
        layoutId = Pref.getInstance().getKeyboardLocale();
        selectCurrentLayout();
        BorderPane.setMargin(layoutCombo, new Insets(0,20,0,20));
        layoutCombo.setStyle("-fx-border-width: 1px;" +
                             "\t-fx-border-color: #666666;"
                                + "\t-fx-background-color: #2a2a2a;" +
                             "\t-fx-text-fill: #ffffff;" +
                             "-fx-pref-height: 42px;");        
        secLayout.setRight(layoutCombo);
        middleContainer.getChildren().add(secLayout);
        
        
        border.setCenter(middleContainer);

        
        buttonContainer = new FlowPane(Orientation.HORIZONTAL, 10, 10);
        buttonContainer.getStyleClass().add("KeyPressButtonContainer");
        buttonContainer.setMaxWidth(1000);
        buttonContainer.setPrefWidth(1000);
        // Fills the container with the keys of whatever layoutId holds at this point.
        refreshKeyButtons();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(buttonContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(false);
        scrollPane.setMaxWidth(800);
        scrollPane.setPrefWidth(800);
        scrollPane.setMaxHeight(440);
        scrollPane.setPrefHeight(440);
        border.setBottom(scrollPane);
        return border;
    }

    /**
     * Clears first, so calling it again does not duplicate entries. The numeric id, not the list
     * position, identifies a layout: German is third in the list but has id 2.
     */
    private void populateLayouts(){
        layoutCombo.getItems().clear();
        layoutCombo.getItems().add(new KeyboardLayout(0, Messages.getMessage("keyboard.international"), "US.png"));
        layoutCombo.getItems().add(new KeyboardLayout(3, Messages.getMessage("keyboard.spanish"), "ES.png"));
        layoutCombo.getItems().add(new KeyboardLayout(2, Messages.getMessage("keyboard.german"), "DE.png"));
        layoutCombo.getItems().add(new KeyboardLayout(1, Messages.getMessage("keyboard.french"), "FR.png"));
        layoutCombo.getItems().add(new KeyboardLayout(7, Messages.getMessage("keyboard.dutch"), "NL.png"));
        layoutCombo.getItems().add(new KeyboardLayout(12, Messages.getMessage("keyboard.portugese"), "PT.png"));        
        layoutCombo.getItems().add(new KeyboardLayout(4, Messages.getMessage("keyboard.danish"), "DK.png"));
        layoutCombo.getItems().add(new KeyboardLayout(5, Messages.getMessage("keyboard.finnish"), "FI.png"));
        layoutCombo.getItems().add(new KeyboardLayout(6, Messages.getMessage("keyboard.swedish"), "SE.png"));
        layoutCombo.getItems().add(new KeyboardLayout(11, Messages.getMessage("keyboard.norwegian"), "NO.png"));
        layoutCombo.getItems().add(new KeyboardLayout(8, Messages.getMessage("keyboard.belgium"), "BE.png"));
        layoutCombo.getItems().add(new KeyboardLayout(9, Messages.getMessage("keyboard.canadian_french"), "CA.png"));
        layoutCombo.getItems().add(new KeyboardLayout(10, Messages.getMessage("keyboard.italian"), "IT.png"));
        layoutCombo.getItems().add(new KeyboardLayout(13, Messages.getMessage("keyboard.united_kingdom"), "EN.png"));
    }
    
    /**
     * Scans every item without stopping, so if two items shared an id the last would win. If no id
     * matches, say the preference is 14, the combo keeps its previous value.
     */
    private void selectCurrentLayout(){       
        Iterator<KeyboardLayout> layoutIterator = layoutCombo.getItems().iterator();
        while (layoutIterator.hasNext()){
            KeyboardLayout layout = layoutIterator.next();
            if (layout.getId() == layoutId){               
                layoutCombo.setValue(layout);
            }
        }
    }
    
    
    /**
     * Final, so a subclass cannot override it while buildLayout calls it during construction. The
     * container is cleared first, so switching layouts replaces the buttons rather than adding to
     * them.
     */
    final void refreshKeyButtons(){
        buttonContainer.getChildren().clear();
        for (KeyEntry entry : KeyCodes.keysForLayout(layoutId)){
            Button button = new Button(entry.getName());
            button.getStyleClass().add("StandardInframeButton");
            // Each button gets its own handler bound to its entry, so a click adds exactly that
            // key.
            button.setOnAction(new AddKeyHandler(this, entry));
            buttonContainer.getChildren().add(button);
        }
    }

    /**
     * Rebuilds the row from scratch and puts a "+" label before every key but the first. For
     * [Ctrl, Alt, Del] the row shows Ctrl + Alt + Del. The key buttons here have no action.
     */
    protected void refreshSelected() {
        selectedBox.getChildren().clear();
        boolean first = true;
        for (KeyEntry entry : selectedKeys) {            
            if (!first){
                Label plusLabel = new Label("+");
                plusLabel.getStyleClass().add("KeyPressPlus");
                selectedBox.getChildren().add(plusLabel);
            }else{
                first = false;
            }
            
            Button button = new Button(entry.getName());
            button.getStyleClass().add("KeyPressSelectedButton");
            selectedBox.getChildren().add(button);            
        }
    }
    
    // Loads an existing key press action for editing
    public void loadAction(Action2 keyPressAction) {
        // The casts below assume a LowLevelKeyPressAction; any other Action2 throws
        // ClassCastException.
        editedAction = keyPressAction;
        editMode = true;
        // The frame works on a copy of the action's list, so adding or clearing keys reaches the
        // action only when save runs.
        selectedKeys = new ArrayList<>(((LowLevelKeyPressAction) keyPressAction).getKeyStrokes());
        duration = ((LowLevelKeyPressAction) keyPressAction).getDuration();
        // durationField already exists only because buildLayout ran in the constructor.
        durationField.setText("" + duration);
        // Redraws the row so the loaded keys replace the placeholder.
        refreshSelected();
    }    
    
}
