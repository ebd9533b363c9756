/*
 * Shows an undecorated, draggable window where the user builds an ordered list of keys by clicking
 * buttons for a chosen keyboard layout, then confirms to create or update hold-key actions in the
 * owner window. The confirm handler reads selectedKeys and either rewrites the action given to
 * loadAction or creates a HoldKeyPressAction plus a HoldKeyPressEndAction sharing its key id. The
 * layout combo stores its choice in preferences and calls refreshButtons; each key button appends
 * to selectedKeys and calls refreshSelectedKeys. For editing, loadAction must be called after
 * construction and before confirming; otherwise confirming creates new actions.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;
import app.action.input.HoldKeyPressAction;
import app.action.input.HoldKeyPressEndAction;
import app.core.actions.Action2;
import app.core.dialogs.NotificationWindow;
import app.core.model4.KeyboardLayout;
import app.core.utilities.Pref;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.KeyCodes;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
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
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class AddKeyPressActionFrame extends Stage {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static{
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * frame and window alias the stage so the anonymous handlers can reach it, where plain this
     * would mean the handler object.
     */
    AddKeyPressActionFrame frame = this;
    private Stage ownerStage;

    HBox selectedKeysBox;
    Label noKeysLabel;
    ComboBox<KeyboardLayout> layoutCombo;
    private FlowPane keyButtonsPane;
    /**
     * Scene coordinates of the last mouse press, set by the press handler and read by the drag
     * handler in enableDragging.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    Stage window = this;
    /**
     * Id of the layout whose keys are shown; starts at 0 and is replaced by the stored preference
     * in buildContent.
     */
    int layoutId = 0;

    /**
     * Kept in click order and may hold the same key more than once, because every key button
     * appends.
     */
    ArrayList<KeyEntry> selectedKeys;
    boolean editing = false;
    Action2 editedAction = null;
    /**
     * Stays -1 unless the last argument is an Integer. With args {"x", 3}, the press action is
     * inserted at 3 and the end action at 4; with -1 the end action gets 0.
     */
    int insertIndex = -1;

    public AddKeyPressActionFrame(final Stage owner, Object[] args){
        super();
        ownerStage = owner;
        selectedKeys = new ArrayList<>();

        initStyle(StageStyle.UNDECORATED);
        final StackPane scene = new StackPane();
        StageControls.applyBaseStyle(scene, this);
        scene.getStylesheets().add("frames.css");
        scene.getStyleClass().add("baseStage");

        // Find the action index, if provided...
        if(args != null && args.length > 0) {
            // Only the last element is examined; other arguments are not used here.
            if (args[args.length - 1] instanceof Integer) {
                insertIndex = (Integer) args[args.length - 1];
            }
        }

        BorderPane all = new BorderPane();
        all.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // This branch casts the loaded action to HoldKeyPressAction, so loadAction must
                // have been given that type.
                if(editing){

                    // Update existing action...
                    ((HoldKeyPressAction) editedAction).setKeys(new ArrayList<>());
                    // Keys are reset to an empty list and then re-added in order, so the action
                    // ends up with exactly selectedKeys.
                    for(KeyEntry key: selectedKeys){
                        ((HoldKeyPressAction) editedAction).addKey(key);
                    }
                    ((HoldKeyPressAction) editedAction).clearNodes();
                    // If the owner is neither editor type, the action is still updated, but no
                    // window is told about the change.
                    if(owner instanceof ButtonEditorFrame){
                        ((ButtonEditorFrame) owner).setActionList(((HoldKeyPressAction) editedAction).getKeyId(), selectedKeys);
                        ((ButtonEditorFrame) owner).undo();
                    }else if(owner instanceof FlowEditorStage){
                        ((FlowEditorStage) owner).onFlowListChanged(((HoldKeyPressAction) editedAction).getKeyId(), selectedKeys);
                        ((FlowEditorStage) owner).refresh();
                    }

                }else {

                    // Creating a new one
                    HoldKeyPressAction action = new HoldKeyPressAction();
                    // Nothing checks for an empty selection; confirming with no keys adds actions
                    // that hold no keys.
                    for (KeyEntry key : selectedKeys) {
                        action.addKey(key);
                    }
                    if (owner instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) owner).handleAction(action, insertIndex);
                    } else if (owner instanceof FlowEditorStage) {
                        ((FlowEditorStage) owner).addAction(action);
                    }
                    // The end action gets the same keys and the press action's key id, read after
                    // the press action was handed to the owner, so the two can be paired.
                    HoldKeyPressEndAction endAction = new HoldKeyPressEndAction();
                    for (KeyEntry key : selectedKeys) {
                        endAction.addKey(key);
                    }
                    endAction.setKeyId(action.getKeyId());
                    if (owner instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) owner).handleAction(endAction, insertIndex + 1);
                    } else if (owner instanceof FlowEditorStage) {
                        ((FlowEditorStage) owner).addAction(endAction);
                    }
                }
                // Reached by both branches, so confirming closes the dialog either way.
                frame.hide();
            }
        }));

        all.setTop(StageControls.createTitleBar(this, Messages.getMessage("AddHoldKeyPressActionStage.Title")));
        BorderPane content = buildContent();
        all.setLeft(content);
        scene.getChildren().add(all);

        // Fixed 800 by 800 scene; the fixed widths in buildContent are sized to fit it.
        Scene s = new Scene(scene, 800,800);
        s.setFill(Color.valueOf("#1e1e1e"));
        s.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent t) {
                // Escape closes without adding anything. Any other key shows a notice instead of
                // being recorded, so keys can only be chosen with the on-screen buttons.
                if(t.getCode() == KeyCode.ESCAPE) {
                    frame.hide();
                }else{
                    NotificationWindow.showInfo(frame, Messages.getMessage("AddKeyPressActionFrame.you_need_to_use_the_button"));
                }
            }
        });

        setScene(s);
        enableDragging(all);

    }

    /**
     * Enable moving this entity around the screen by dragging it.
     * @param pane The bordepane that is the whole stages root.
     */
    public void enableDragging(final BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<MouseEvent>() {

            /**
             * Respond to a mouse press.
             * @param event The press event.
             */
            @Override
            public void handle(MouseEvent event) {
                // Scene coordinates are the press point's offset from the window's top-left
                // corner.
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });
        pane.setOnMouseDragged(new EventHandler<MouseEvent>() {

            /**
             * Respond to a mouse drag.
             * @param event The drag event.
             */
            @Override
            public void handle(MouseEvent event) {
                double x = event.getScreenX();
                double y = event.getScreenY();
                // Screen position minus the stored offset keeps the grabbed point under the
                // cursor: a press at scene (100, 20) dragged to screen (600, 300) puts the window
                // at (500, 280).
                window.setX(x - dragOffsetX);
                window.setY(y - dragOffsetY);
            }
        });

    }

    /**
     * Build the main content for the form.
     * @return A BorderPane.
     */
    private BorderPane buildContent(){
        BorderPane pane = new BorderPane();

        Label l = new Label(Messages.getMessage("AddHoldKeyPressActionStage.msg_full_explanation"));
        l.getStyleClass().add("KeyPressInfoText");
        l.setPrefWidth(800);
        l.setMaxWidth(800);
        l.setMinWidth(800);
        l.setWrapText(true);
        pane.setTop(l);

        VBox mainContainer = new VBox(20);
        mainContainer.setPrefWidth(800);
        mainContainer.setMaxWidth(800);
        mainContainer.setMinWidth(800);


        // Selected thingies.
        StackPane cont = new StackPane();
        // Fixed height, so the strip keeps its size as keys are added or cleared.
        cont.setPrefHeight(70);
        cont.setMaxHeight(70);
        cont.setMinHeight(70);
        cont.setPrefWidth(800);
        cont.setMaxWidth(800);
        cont.setMinWidth(800);
        
        selectedKeysBox = new HBox(20);
        selectedKeysBox.setAlignment(Pos.CENTER);
        cont.getChildren().add(selectedKeysBox);

        mainContainer.getChildren().add(cont);
        noKeysLabel = new Label(Messages.getMessage("KeyPress.msg_no_keys_selected"));
        // refreshSelectedKeys clears this placeholder and never adds it back, so only the Clear
        // button restores it; loading an action with no keys leaves the strip blank.
        selectedKeysBox.getChildren().add(noKeysLabel);


        HBox box1 = new HBox();
        final Button clear = new Button("Clear");
        clear.getStyleClass().add("StandardInframeButton");
        clear.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Empties the list and the strip, then puts back the placeholder.
                selectedKeys.clear();
                selectedKeysBox.getChildren().clear();
                selectedKeysBox.getChildren().add(noKeysLabel);
            }
        });
        box1.getChildren().add(clear);
        HBox.setMargin(clear, new Insets(10, 10, 10, 20));
        mainContainer.getChildren().add(box1);

        BorderPane box = new BorderPane();

// Create a new cell.
        Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>> cellFactory = new Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>>() {
            @Override
            public ListCell<KeyboardLayout> call(ListView<KeyboardLayout> p) {
                return new ListCell<KeyboardLayout>() {
                    @Override
                    protected void updateItem(KeyboardLayout item, boolean empty) {
                        super.updateItem(item, empty);

                        // Empty cells lose the graphic and the text.
                        setStyle("-fx-background-color: #3e3e3e;");
                        if (item != null && empty == false) {
                            // The flag image comes from "flags/" plus the layout's image name,
                            // scaled to 32 by 32.
                            setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("flags/"+ item.getImageName(), 32,32)));
                            setText(item.getLabel());
                        }else{
                            setGraphic(null);
                            setText(null);
                        }
                    }
                };
            }
        };

        layoutCombo = new ComboBox<KeyboardLayout>();
        // The factory ignores its ListView argument, so passing null still gives a working cell
        // for the closed combo's face.
        layoutCombo.setButtonCell(cellFactory.call(null));
        layoutCombo.setCellFactory(cellFactory);
        layoutCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // On a real choice, the id is both kept for refreshButtons and saved as a
                // preference, so the next dialog opens on the same layout.
                if(layoutCombo.getValue() != null){
                    KeyboardLayout l = layoutCombo.getValue();
                    layoutId = l.getId();
                    Pref.getInstance().setKeyboardLocale(l.getId());
                    refreshButtons();
                }
            }
        });
        // Items must exist before selectCurrentLayout searches them; if the stored id matches none
        // of them, the combo is left with no value.
        populateLayouts();
        layoutId = Pref.getInstance().getKeyboardLocale();
        selectCurrentLayout();
        BorderPane.setMargin(layoutCombo, new Insets(0, 20, 0, 20));
        layoutCombo.setStyle(
                "-fx-border-width: 1px;"+
                        "\t-fx-border-color: #666666;"+
                        "\t-fx-background-color: #2a2a2a;"+
                        "\t-fx-text-fill: #ffffff;"+
                        "-fx-pref-height: 42px;"
        );
        box.setRight(layoutCombo);


        mainContainer.getChildren().add(box);
        pane.setCenter(mainContainer);

        keyButtonsPane = new FlowPane(Orientation.HORIZONTAL, 10, 10);
        keyButtonsPane.getStyleClass().add("KeyPressButtonContainer");
        keyButtonsPane.setMaxWidth(1000);
        keyButtonsPane.setPrefWidth(1000);
        // Called once keyButtonsPane exists, filling it with the keys for the current layoutId.
        refreshButtons();

        ScrollPane sp = new ScrollPane();
        sp.setContent(keyButtonsPane);
        sp.setFitToWidth(true);
        sp.setFitToHeight(false);
        sp.setMaxWidth(800);
        sp.setPrefWidth(800);
        sp.setMaxHeight(440);
        sp.setPrefHeight(440);
        pane.setBottom(sp);

        return pane;
    }


    /**
     * Fill the list of keyboard layouts.
     */
    private void populateLayouts(){

        layoutCombo.getItems().clear();
        // List order differs from id order; the id, not the position, is what gets stored and
        // passed to KeyCodes.keysForLayout.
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
     * Auto-select the current layout ID.
     */
    private void selectCurrentLayout(){

        for(KeyboardLayout l:layoutCombo.getItems()){
            // No break, but the ids added in populateLayouts are distinct, so at most one item
            // matches.
            if(l.getId() == layoutId){
                layoutCombo.setValue(l);
            }
        }
    }

    /**
     * Rebuild the key buttons for the current layout.
     */
    final void refreshButtons(){

        // Clearing first means a layout switch replaces the buttons instead of adding to them;
        // selectedKeys is untouched, so keys from different layouts can be combined.
        keyButtonsPane.getChildren().clear();

        ArrayList<KeyEntry> keys = KeyCodes.keysForLayout(layoutId);

        for(final KeyEntry key: keys){

            final Button button = new Button(key.getName());
            button.getStyleClass().add("StandardInframeButton");
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Appends even if the key is already in the list, so the same key can appear
                    // twice.
                    selectedKeys.add(key);
                    refreshSelectedKeys();
                }
            });
            keyButtonsPane.getChildren().add(button);
        }
    }

    /**
     * Rebuild the display of the selected keys.
     */
    protected void refreshSelectedKeys(){
        selectedKeysBox.getChildren().clear();

        // A "+" is placed before every key except the first: keys A, B and C give A + B + C, five
        // nodes in all.
        boolean first = true;
        for(KeyEntry k: selectedKeys){
            if(first == false){

                Label plus = new Label("+");
                plus.getStyleClass().add("KeyPressPlus");
                selectedKeysBox.getChildren().add(plus);

            }else{
                first = false;
            }

            // These buttons have no handler; they only show the selection and cannot remove a key.
            Button b = new Button(k.getName());
            b.getStyleClass().add("KeyPressSelectedButton");
            selectedKeysBox.getChildren().add(b);
        }

    }

    /**
     * Load an action, so this dialog can be used to edit existing actions.
     * @param action The action to load.
     */
    public void loadAction(Action2 action){
        // Setting editing switches the confirm handler from creating new actions to updating this
        // one.
        editedAction = action;
        editing = true;
        // The list is a copy of the action's own list, so button presses only reach the action when
        // the changes are confirmed.
        selectedKeys = new ArrayList<>(((HoldKeyPressAction)action).getKeys());
        refreshSelectedKeys();
    }
}
