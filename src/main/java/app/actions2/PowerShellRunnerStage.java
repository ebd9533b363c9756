/*
 * Builds a borderless dialog window for choosing a PowerShell script and entering command-line
 * arguments. The constructor lays out a BorderPane with a title bar on top, labels on the left,
 * two text fields in the center, a choose button on the right and a cancel/add bar at the bottom.
 * It then wires Escape to hide the window and mouse dragging to move it. The choose button saves
 * the folder of the last picked script in the preferences and opens the next chooser there if that
 * folder exists.
 */
package app.actions2;

import app.core.actions.Action2;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.StageControls;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@Deprecated
public class PowerShellRunnerStage extends Stage {
    /**
     * Aliases of this stage, used inside the anonymous handlers below, where this would refer to
     * the handler itself.
     */
    PowerShellRunnerStage self = this;
    private Stage owner;
    /**
     * Scene coordinates of the last mouse press, shared between the press and drag handlers.
     */
    double dragOffsetX = 0.0;
    double dragOffsetY = 0.0;
    Stage window = this;
    /**
     * Filled by the choose button; created in createInputPanel, which the constructor calls before
     * any button can fire.
     */
    TextField scriptPathField;
    private TextField argumentsField;
    private boolean callbackSet = false;
    private Action2 callback = null;
    public PowerShellRunnerStage(Stage owner, Object[] args) {
        this.owner = owner;

        // An undecorated stage has no system title bar, which is why setupDragging moves the
        // window instead.
        initStyle(StageStyle.UNDECORATED);


        // Build Scene
        StackPane root = new StackPane();
        StageControls.applyBaseStyle(root, this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");

        BorderPane border = new BorderPane();

        border.setBottom(StageControls.createCancelAddBar( this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        }
));
        // Top: title bar with help button
        BorderPane titlePlusButton = StageControls.createTitleBarWithButton(this, Messages.getMessage("RunPowerScript.Title"),"/resources/help_run_powershell.txt");

        border.setTop(titlePlusButton);

        border.setLeft(createLeftPanel());
        border.setCenter(createInputPanel());
        border.setRight(createRightPanel());
        root.getChildren().add(border);






        // Scene + styling
        Scene scene = new Scene(root, 600, 200);
        scene.setFill(Color.valueOf("#1e1e1e")); // dark background

        setScene(scene);
        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Every key press that reaches the scene is consumed, whether or not it was
                // Escape.
                if (event.getCode() == KeyCode.ESCAPE) {
                    self.hide();
                }
                event.consume();
            }
        });





        // Dragging is attached to the BorderPane, so a press anywhere on it can move the window.
        setupDragging(border);

    }

    public void setupDragging(BorderPane border){
        border.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });

        border.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Subtracting the press offset keeps the grabbed point under the cursor: a press
                // at scene x 40 dragged to screen x 540 puts the window at x 500.
                window.setX(event.getScreenX() - dragOffsetX);
                window.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    private VBox createLeftPanel() {
        VBox labels = new VBox(20);

        Label scriptPathLabel = new Label(Messages.getMessage("RunPowerScript.Label_script_path"));

        scriptPathLabel.getStyleClass().add("StandardLabel");


        Label argumentLabel = new Label(Messages.getMessage("RunPowerScript.Label_optional_command_line"));

        argumentLabel.getStyleClass().add("StandardLabel");

        labels.getChildren().add(scriptPathLabel);
        labels.getChildren().add(argumentLabel);

        VBox.setMargin(scriptPathLabel, new Insets(32+0,10,0,25));
        VBox.setMargin(argumentLabel, new Insets(0,10,0,25));

        return labels;
    }

    private VBox createInputPanel(){
        VBox inputPanel = new VBox(10);

        scriptPathField = new TextField();
        scriptPathField.getStyleClass().add("StandardTextfield");

        argumentsField = new TextField();

        argumentsField.getStyleClass().add("StandardTextfield");

        inputPanel.getChildren().add(scriptPathField);
        inputPanel.getChildren().add(argumentsField);

        VBox.setMargin(scriptPathField, new Insets(30,10,0,0));
        VBox.setMargin(argumentsField, new Insets(0,10,0,0));

        return inputPanel;
    }

    private VBox createRightPanel() {
        // Read once when the panel is built; a folder saved by a later choice reaches only the
        // next stage instance, because the chooser uses this captured value.
        String scriptPath = Pref.getInstance().getLastScriptPath();

        VBox rightPanel = new VBox(10);

        Button chooseBtn = new Button(Messages.getMessage("RunPowerScript.Button_choose"));

        chooseBtn.getStyleClass().add("StandardInframeButton");


        chooseBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                FileChooser fc = new FileChooser();
                fc.setTitle(Messages.getMessage("RunPowerScript.open_file_powershell_script_title"));

                FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter(Messages.getMessage("RunPowerScript.open_file_powershell_script_extension"), "*.ps1");
                fc.getExtensionFilters().addAll(filter);

                File dirToOpen = new File(scriptPath);

                // The initial directory is set only when the saved folder exists; otherwise the
                // chooser's default location applies.
                if(dirToOpen.exists()){
                    fc.setInitialDirectory(dirToOpen);
                }

                File selectedFile = fc.showOpenDialog(window);


                if (selectedFile != null) {
                    scriptPathField.setText(selectedFile.getAbsolutePath());

                    // Stores the parent folder rather than the file, so the next chooser opens in
                    // the script's directory.
                    Pref.getInstance().setLastScriptPath(selectedFile.getParent());
                }


            }
        });

        rightPanel.getChildren().add(chooseBtn);


        VBox.setMargin(chooseBtn, new Insets(30,10,0,0));
        return rightPanel;
    }

    public void setCallback(Action2 action) {

        this.callback = action;
        // Records that a callback was supplied; both fields are assigned only here.
        callbackSet = true;
    }




}
