/*
 * Provides a 400×400 undecorated popup for picking a graphics upgrade and configuring it, which
 * produces or updates a ChangeGraphicsUpgradeAction. The combo-box listener keeps selectedUpgrade
 * and the details area in step. The add-bar handler copies the upgrade id into "kUI" and its saved
 * state into "kUD". It then either sends a new action to the parent (handleAction with slotIndex,
 * or addAction) or, after loadEffect, rewrites the loaded action and triggers undo or refresh on
 * the parent. The title bar moves the window through its own mouse handlers.
 */
package app.iconedit;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.upgrade.ChangeGraphicsUpgradeAction;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradePanels;
import app.util.StageControls;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class UpgradeStage extends Stage {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * The anonymous handlers hide and reposition the window through this reference to the stage.
     */
    UpgradeStage self = this;
    /**
     * Pointer position within the scene when the title bar was pressed; dragging keeps that point
     * under the cursor.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    private final int WIDTH = 400;
    private final int HEIGHT = 400;

    GraphicsUpgradeModel selectedUpgrade;
    boolean editing = false;
    ChangeGraphicsUpgradeAction editingEffect = null;

    private ComboBox<String> upgradeBox;
    private VBox detailsBox = new VBox();

    /**
     * Used only when a new action goes to a ButtonEditorFrame; it is -1 unless values is
     * non-empty, and its last element must be an Integer.
     */
    int slotIndex = -1;

    static{

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(4);

    }

    public UpgradeStage(Stage stage, Object[] values){

        initStyle(StageStyle.UNDECORATED);
        StackPane stackPane = new StackPane();
        StageControls.applyBaseStyle(stackPane, this);
        stackPane.getStylesheets().add("frames.css");
        stackPane.getStyleClass().add("baseStage");

        if(values != null && values.length > 0) {
            slotIndex = (int) values[values.length - 1];
        }
        BorderPane borderPane = new BorderPane();
        borderPane.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                // In edit mode the action already held by the parent is mutated rather than
                // replaced, and clearNodes is called before undo or refresh.
                if(editing){

                    if(selectedUpgrade == null){

                        editingEffect.putValue("kUI", -1);
                        editingEffect.putValue("kUD","");

                    }else{

                        editingEffect.putValue("kUI", selectedUpgrade.getId());
                        editingEffect.putValue("kUD", selectedUpgrade.saveState());

                    }
                    editingEffect.clearNodes();
                    if(stage instanceof ButtonEditorFrame){

                        ((ButtonEditorFrame)stage).undo();

                    }else if (stage instanceof FlowEditorStage) {

                        ((FlowEditorStage)stage).refresh();

                    }

                }else{

                    // With no upgrade chosen, the action stores -1 and an empty string as its
                    // payload.
                    ChangeGraphicsUpgradeAction action = new ChangeGraphicsUpgradeAction();
                    if(selectedUpgrade == null){

                        action.putValue("kUI", -1);
                        action.putValue("kUD","");

                    }else{

                        action.putValue("kUI", selectedUpgrade.getId());
                        action.putValue("kUD", selectedUpgrade.saveState());

                    }
                    if(stage instanceof ButtonEditorFrame){

                        ((ButtonEditorFrame)stage).handleAction(action,slotIndex);

                    }else if (stage instanceof FlowEditorStage) {

                        ((FlowEditorStage)stage).addAction(action);

                    }

                }

                // Runs on both paths, after the parent has been updated.
                self.hide();
            }
        }));
        BorderPane top = StageControls.createTitleBar(this, Messages.getMessage("AddChangeButtonVisualsAction.Title"));
        enableDragging(top);
        borderPane.setTop(top);
        borderPane.setLeft(createUpgradePane());
        stackPane.getChildren().add(borderPane);

        Scene stageScene = new Scene(stackPane,WIDTH,HEIGHT);
        stageScene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(stageScene);
        stageScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent keyEvent) {

                if(keyEvent.getCode() == KeyCode.ESCAPE){

                    self.hide();

                }
                // Consumes every key press, whether or not it was Escape.
                keyEvent.consume();

            }
        });

    }

    /**
     * Pressing records the offset and dragging moves the window to the screen position minus that
     * offset. For example, a press at scene (50, 10) followed by a drag to screen (500, 300)
     * places the window at (450, 290).
     */
    public void enableDragging(BorderPane top){

        top.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                dragOffsetX = mouseEvent.getSceneX();
                dragOffsetY = mouseEvent.getSceneY();
            }
        });
        top.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                self.setX(mouseEvent.getScreenX() - dragOffsetX);
                self.setY(mouseEvent.getScreenY() - dragOffsetY);
            }
        });

    }

    private ScrollPane createUpgradePane(){

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("OnPressActionScrollPane");
        VBox pane = new VBox();
        scrollPane.setContent(pane);
        scrollPane.setPrefWidth(WIDTH);

        detailsBox = new VBox();
        upgradeBox = new ComboBox<>();
        upgradeBox.getStyleClass().add("StandardComboBox");
        upgradeBox.setPrefWidth(180);
        upgradeBox.setMaxWidth(180);
        upgradeBox.setMinWidth(180);

        // Passes 1 here and in both addControls calls, where CompactUpgradeStage passes 2.
        UpgradePanels.populateComboBox(upgradeBox, 1);
        upgradeBox.setValue("No Upgrade");

        // Switching to a known upgrade clears its selection and adds its controls. An unknown
        // name, such as one with no match in UpgradePanels, empties detailsBox and nulls
        // selectedUpgrade.
        upgradeBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldUpgrade, newUpgrade) -> {

            GraphicsUpgradeModel upgrade = UpgradePanels.findUpgradeByName(newUpgrade);

            if(upgrade != null){

                selectedUpgrade = upgrade;
                selectedUpgrade.clearSelection();
                selectedUpgrade.addControls(detailsBox, 1, self);

            }else{

                detailsBox.getChildren().clear();
                selectedUpgrade = null;

            }

        });

        pane.getChildren().add(upgradeBox);
        pane.getChildren().add(detailsBox);

        VBox.setMargin(upgradeBox, new Insets(20,0,0,40));
        VBox.setMargin(detailsBox, new Insets(10,0,30,40));

        return scrollPane;

    }

    /**
     * Call only after construction, because upgradeBox is built there. Editing becomes true even
     * if the stored id resolves to no upgrade.
     */
    public void loadEffect(ChangeGraphicsUpgradeAction e){

        this.editingEffect = e;
        editing = true;
        // The value is treated as -1 unless "kUI" holds an Integer.
        int upgradeid = e.getValue2("kUI") instanceof Integer ? (int)e.getValue2("kUI") : -1;
        GraphicsUpgradeModel upgrade = UpgradePanels.getUpgrade(upgradeid);
        if(upgrade != null){

            selectedUpgrade = upgrade;
            // The saved state is loaded after setValue, which can run the listener's
            // clearSelection, and after addControls, so it lands on the controls just added.
            upgradeBox.setValue(upgrade.getName());
            selectedUpgrade.addControls(detailsBox, 1, self);
            selectedUpgrade.loadState((String)e.getValue2("kUD"));
            selectedUpgrade.applyValues();

        }

    }

}
