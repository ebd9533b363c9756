package app.visibility;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.state.AppStates;
import app.resource.tree.ResourceNode;
import app.resource.tree.SceneItem;
import app.resource.tree.StreamlabsController;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.obs.event.StateChangeAction;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class SourceVisibilityFrame extends Stage {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    SourceVisibilityFrame self = this;

    double mouseOffsetX = 0;
    double mouseOffsetY = 0;

    ComboBox<ResourceNode> sceneBox;
    ComboBox<String> sourceBox;
    ComboBox<String> visibilityBox;

    private ArrayList<Object> pendingItems = new ArrayList<Object>();
    private ArrayList<Object> sourceItems = new ArrayList<Object>();
    SceneItem selectedEntry;

    boolean editing = false;
    Action2 editedItem = null;
    /**
     * When set, the window hides itself as soon as it is shown.
     */
    AtomicBoolean shownFlag = new AtomicBoolean(false);
    /**
     * Stays -1 when no items were selected.
     */
    int insertIndex = -1;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public SourceVisibilityFrame(final Stage frame, final Object[] selectedItems ){
        initStyle(StageStyle.UNDECORATED);

        StackPane content = new StackPane();
        StageControls.applyBaseStyle(content, this);

        content.getStylesheets().add("frames.css");
        content.getStyleClass().add("baseStage");

        // the last selected item carries the insert position
        if(selectedItems.length > 0) {
            // The last element must be an Integer: another type throws ClassCastException and null
            // throws NullPointerException.
            insertIndex = (int) selectedItems[selectedItems.length - 1];
        }

        BorderPane main = new BorderPane();
        main.setBottom(StageControls.createSaveCancelBar(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                // All three boxes need a value before an action is built; returning keeps the
                // window open so the choice can be completed.
                if(sceneBox.getValue() == null || sourceBox.getValue() == null || visibilityBox.getValue() == null) {
                    Dialogs.showInfo(Messages.getMessage(
                            "AddSlobsSourceToggleFrame.Message_not_selected_slobs_source_action_not_added"));
                    return;
                }

                // The source name must have resolved to a scene item, since its id forms the state
                // id.
                if(selectedEntry == null) {
                    Dialogs.showInfo(Messages.getMessage(
                        "AddSlobsSourceToggleFrame.Message_error_could_not_retrieve_scene_"));
                    return;
                }

                final SourceVisibilityFrame self = SourceVisibilityFrame.this;
                if(editing){
                    // In edit mode editedItem must be a StateChangeAction or this cast throws.
                    StateChangeAction action = ((StateChangeAction) editedItem);
                    action.setStateId(AppStates.slobsSourceVisibility.id + selectedEntry.getId());
                    action.setStateName(visibilityBox.getValue());
                    action.setNotEqual(false);
                    // For example "Cam from Scene 1": the source name and the scene name.
                    action.setDescription( selectedEntry.getName() + " from " + sceneBox.getValue().getName());
                    // The edited action is changed in place, so it is refreshed to show the new
                    // values.
                    action.refresh();

                    if(frame instanceof ButtonEditorFrame){
                        // do ui update
                        ((ButtonEditorFrame)frame).undo();
                    }else if(frame instanceof FlowEditorStage){
                        ((FlowEditorStage) frame).refresh();
                    }


                }else{
                    StateChangeAction action = new StateChangeAction();
                    action.setStateName(visibilityBox.getValue());
                    action.setNotEqual(false);
                    action.setStateId(AppStates.slobsSourceVisibility.id + selectedEntry.getId());
                    action.setDescription( selectedEntry.getName() + " from " + sceneBox.getValue().getName());

                    // A button editor inserts at insertIndex and a flow editor appends; any other
                    // owner frame gets no action.
                    if (frame instanceof ButtonEditorFrame){
                        ((ButtonEditorFrame) frame).handleAction(action, insertIndex);
                    }else if(frame instanceof FlowEditorStage){
                        ((FlowEditorStage) frame).addAction(action);
                    }
                }

                // Reached only after a successful save; both branches close the same window.
                self.hide();
            }
        }, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                final SourceVisibilityFrame self = SourceVisibilityFrame.this;

                self.hide();
            }
        }));
        BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("AddSlobsSourceVisibilityEvent.Title"));
        // The stage is undecorated, so dragging the title bar is the only way to move it.
        addDragHandlers(titleBar);
        main.setTop(titleBar);

        main.setLeft(this.buildLeftPane());
        main.setCenter(buildCenterPane());
        main.setRight(this.buildRightPane());
        content.getChildren().add(main);

        Scene scene = new Scene(content, 520, 260);
        scene.setFill(Color.valueOf("#1e1e1e"));

        setScene(scene);
        final Stage stage = this;
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {
                // Escape closes without saving, the same as Cancel.
                if(keyEvent.getCode() == KeyCode.ESCAPE)
                    stage.hide();

                keyEvent.consume();
            }
        });

        // Must run after buildLeftPane has created visibilityBox, or this throws
        // NullPointerException.
        populateVisibilityOptions();

        addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent windowEvent) {
                if(shownFlag.get( ) ) self.hide();
            }
        });

    }

    public void addDragHandlers(BorderPane main){
        final SourceVisibilityFrame self = this;
        main.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The grab point is kept relative to the scene so the window does not jump to the
                // cursor.
                mouseOffsetX = mouseEvent.getSceneX( );
                mouseOffsetY = mouseEvent.getSceneY( );
            }
        });
        main.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // With a press at scene (40, 10) and the pointer at screen (500, 300), the window
                // moves to (460, 290).
                self.setX(mouseEvent.getScreenX( ) - mouseOffsetX);
                self.setY(mouseEvent.getScreenY( ) - mouseOffsetY);
            }
        });
    }

    private BorderPane buildLeftPane() {
        BorderPane content = new BorderPane();

        VBox offsets = new VBox(30);
        Label sceneLabel = new Label(Messages.getMessage("General_select_scene"));
        sceneLabel.getStyleClass().add("StandardLabel");
        offsets.getChildren().add(sceneLabel);
        Label sourceLabel = new Label(Messages.getMessage("General_select_source"));
        sourceLabel.getStyleClass().add("StandardLabel");

        offsets.getChildren().add(sourceLabel);
        Label actionLabel = new Label(Messages.getMessage("General_visibility"));
        actionLabel.getStyleClass().add("StandardLabel");
        offsets.getChildren().add(actionLabel);

        // offsets end
        VBox fields = new VBox(20);

        sceneBox = new ComboBox<>();
        sceneBox.getStyleClass().add("StandardComboBox");
        sceneBox.getStyleClass().add("default300pxCombobox");
        sceneBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // A new scene invalidates the source list, so it is rebuilt.
                updateSources();
            }
        });
        // The scene list is read once, when the frame is built.
        sceneBox.getItems().addAll(StreamlabsController.getInstance( ).getScenes( ));
        fields.getChildren().add(sceneBox);

        // source

        sourceBox = new ComboBox<>();
        sourceBox.getStyleClass().add("StandardComboBox");
        sourceBox.getStyleClass().add("default300pxCombobox");
        sourceBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Resolves the chosen name against the scene chosen at that moment; this needs
                // sceneBox to hold a value.
                selectedEntry = sceneBox.getValue().findChild(sourceBox.getValue( ));
            }
        });


        fields.getChildren().add(sourceBox);


        // visibility
        visibilityBox = new ComboBox<>();
        visibilityBox.getStyleClass().add("StandardComboBox");
        visibilityBox.getStyleClass().add("default300pxCombobox");
        visibilityBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
            }
        });


        fields.getChildren().add(visibilityBox);

        content.setLeft(offsets);
        content.setRight(fields);

        BorderPane.setMargin(offsets, new Insets(23, 10, 10, 10));
        BorderPane.setMargin(fields, new Insets(20, 10, 10, 10));
        return content;
    }

    private VBox buildCenterPane() {
        return new VBox(10);
    }


    private VBox buildRightPane() {
        return new VBox(10);
    }

    final void updateSources(){
        sourceBox.getItems().clear();
        sourceItems.clear();

        if(sceneBox.getValue( ) != null) {
            for (SceneItem item : sceneBox.getValue( ).getNodes( )) {
                sourceBox.getItems( ).add(item.getName( ));
            }
        }

        // An empty string is not null, so it still passes the null check in the save handler.
        sourceBox.setValue("");
    }

    private void populateVisibilityOptions(){
        visibilityBox.getItems().clear();

        // The choices come from the visibility state's own options, so the saved state name is
        // always one of them.
        visibilityBox.getItems().addAll(AppStates.slobsSourceVisibility.options);
    }
}
