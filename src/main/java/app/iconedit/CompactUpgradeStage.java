/*
 * Shows an undecorated, draggable 300×400 popup in which the user picks a graphics upgrade from a
 * combo box and edits its controls. When the add-bar handler runs, the chosen upgrade's id and
 * saved state are written under "kUI" and "kUD" into a ChangePageGraphicsUpgradeAction. The stage
 * has two modes. By default it builds a new action and hands it to the parent stage. After
 * loadEffect it rewrites an existing action in place. The parent's concrete type decides which
 * call it receives, and Escape closes the stage without saving.
 */
package app.iconedit;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.MovableStage;
import app.frames.Messages;
import app.upgrade.ChangePageGraphicsUpgradeAction;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CompactUpgradeStage extends MovableStage {

    /**
     * The static block fills this with 0, 1 and 4 once, when the class is loaded.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    private final int WIDTH = 300;
    private final int HEIGHT = 400;

    /**
     * Null means no upgrade is chosen; the handler then stores -1 and an empty string instead of
     * an id and a saved state.
     */
    GraphicsUpgradeModel selectedUpgrade;
    /**
     * Only loadEffect sets this, and it stays true for the life of the stage, so every later save
     * overwrites editingEffect.
     */
    boolean editing = false;
    ChangePageGraphicsUpgradeAction editingEffect = null;

    private ComboBox<String> upgradeBox;
    private VBox detailsBox = new VBox();

    /**
     * Remains -1 unless the constructor gets a non-empty values array; the last element must then
     * be an Integer, or the unboxing cast throws.
     */
    int slotIndex = -1;

    static{

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(4);

    }

    public CompactUpgradeStage(Stage stage, Object[] values){

        initStyle(StageStyle.UNDECORATED);
        setInitialSize(WIDTH,HEIGHT);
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

                if(editing){

                    // Edit mode writes both keys into the existing action and calls clearNodes
                    // before the parent is told to undo or refresh.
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

                    ChangePageGraphicsUpgradeAction action = new ChangePageGraphicsUpgradeAction();
                    // A parent that is neither a ButtonEditorFrame nor a FlowEditorStage never
                    // receives the new action, but the stage still hides.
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
                hide();
            }
        }));

        BorderPane top = StageControls.createTitleBar(this, Messages.getMessage("AddChangeButtonVisualsAction.Title"));
        makeDraggable(top);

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

                    hide();

                }
                // Every key press is consumed, not only Escape.
                keyEvent.consume();

            }
        });

    }

    private ScrollPane createUpgradePane(){

        VBox pane = new VBox();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.getStyleClass().add("OnPressActionScrollPane");
        scrollPane.setContent(pane);
        scrollPane.setPrefWidth(WIDTH);

        detailsBox = new VBox();
        upgradeBox = new ComboBox<>();
        upgradeBox.getStyleClass().add("StandardComboBox");
        upgradeBox.setPrefWidth(180);
        upgradeBox.setMaxWidth(180);
        upgradeBox.setMinWidth(180);

        // The same argument, 2, is also passed to addControls, both in the listener and in
        // loadEffect.
        UpgradePanels.populateComboBox(upgradeBox, 2);
        upgradeBox.setValue("No Upgrade");

        // A name with no matching upgrade clears the details area and resets selectedUpgrade. A
        // matching one has its selection cleared before its controls are added to detailsBox.
        upgradeBox.getSelectionModel().selectedItemProperty().addListener((observableValue, oldUpgrade, newUpgrade) -> {

            GraphicsUpgradeModel upgrade = UpgradePanels.findUpgradeByName(newUpgrade);

            if(upgrade != null){

                selectedUpgrade = upgrade;
                selectedUpgrade.clearSelection();
                selectedUpgrade.addControls(detailsBox, 2, this);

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
     * Requires the constructor to have run, since upgradeBox is created in createUpgradePane;
     * editing mode is switched on even when the stored id matches no upgrade.
     */
    public void loadEffect(ChangePageGraphicsUpgradeAction e){

        this.editingEffect = e;
        editing = true;
        // A missing or non-Integer "kUI" becomes -1, which then goes to getUpgrade like any other
        // id.
        int upgradeid = e.getValue2("kUI") instanceof Integer ? (int)e.getValue2("kUI") : -1;
        GraphicsUpgradeModel upgrade = UpgradePanels.getUpgrade(upgradeid);
        if(upgrade != null){

            selectedUpgrade = upgrade;
            // setValue can fire the selection listener and its clearSelection, so the saved state
            // is loaded only after it and after addControls, then applied with applyValues.
            upgradeBox.setValue(upgrade.getName());
            selectedUpgrade.addControls(detailsBox, 2, this);
            selectedUpgrade.loadState((String)e.getValue2("kUD"));
            selectedUpgrade.applyValues();

        }

    }

}
