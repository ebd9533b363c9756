/*
 * Edits or creates a plugin action through a form built from the action's variable list. The
 * constructor takes the action from params[0] and builds the form, recording each generated
 * control in fieldWidgets with its variable id and type. If loadValues is called afterwards, it
 * switches to edit mode and copies the stored values into those controls. On confirm, values are
 * read back from the bindings and passed to the launching stage, depending on whether it is a
 * ButtonEditorFrame or a FlowEditorStage, and the dialog then hides.
 */
package app.options.dialog;

import app.core.actions.Action2;
import app.core.ui.StyledField;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.plugin.ChoiceVariable;
import app.plugin.FieldBinding;
import app.plugin.PluginAction;
import app.plugin.PluginVariable;
import app.plugin.ValueEntry;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class OptionsDialog extends Stage {

    // Properties
    OptionsDialog self = this;
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    private Stage launcher;
    /**
     * Set only by loadValues. It decides whether confirm writes into source or adds entry as a new
     * action.
     */
    boolean editing = false;
    Action2 source = null;
    PluginAction entry = null;
    /**
     * Starting height, which buildForm raises by 32 for each form row.
     */
    private int baseHeight = 220;

    // Controls
    ArrayList<FieldBinding> fieldWidgets = new ArrayList<>();

    // State
    int index = -1;

    public OptionsDialog(Stage launcher,Object[] params){
        this.launcher = launcher;

        // Set configuration
        if(params.length>0){
            // The cast throws ClassCastException if params[0] is not a PluginAction.
            this.entry = (PluginAction)params[0];
        }

        // Base Style
        initStyle(StageStyle.UNDECORATED);
        StackPane parentPane = new StackPane();
        StageControls.applyBaseStyle(parentPane, self);
        parentPane.getStylesheets().add("frames.css");
        parentPane.getStyleClass().add("baseStage");

        // Set up data (the last parameter is the index, when one is given)
        if(params.length>0 && params[params.length-1] instanceof Integer){
            index = (int) params[params.length-1];
        }

        // Layout
        BorderPane layout = new BorderPane();

        // Footer
        HBox addBar = StageControls.createCancelAddBar(self, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Edit path: values are written onto source, clearNodes is called, and the
                // launcher is refreshed.
                if(editing){
                    for(FieldBinding wid:fieldWidgets){
                        ((PluginAction)source).addValueFrom(wid);
                    }

                    ((PluginAction)source).clearNodes();

                    // A ButtonEditorFrame gets undo() and a FlowEditorStage gets refresh(). Any
                    // other launcher gets no callback.
                    if(launcher instanceof ButtonEditorFrame){
                        ((ButtonEditorFrame) launcher).undo();
                    }else{
                        if(launcher instanceof FlowEditorStage){
                            ((FlowEditorStage)launcher).refresh();
                        }
                    }
                }else{
                    // Form
                    for(FieldBinding wid:fieldWidgets){
                        // Add path: values are written onto entry, which is then handed with index
                        // to a ButtonEditorFrame, or to FlowEditorStage.addAction.
                        entry.addValueFrom(wid);
                    }

                    // Callback
                    if(launcher instanceof ButtonEditorFrame){
                        ((ButtonEditorFrame) launcher).handleAction(entry,index);
                    }else {
                        if(launcher instanceof FlowEditorStage){
                            ((FlowEditorStage)launcher).addAction(entry);
                        }
                    }
                }

                // Finish
                self.hide();
            }
        });
        layout.setBottom(addBar);

        // Header
        BorderPane titleBar = StageControls.createTitleBar(self, entry.getName());
        // Header title is entry.getName().
        enableDragging(titleBar);
        layout.setTop(titleBar);

        // Left Side
        layout.setLeft(buildForm());

        // Center
        layout.setCenter(buildCenterPane());

        // Right
        layout.setRight(buildRightPane());

        // General
        parentPane.getChildren().add(layout);

        // Create the scene
        Scene stageScene = new Scene(parentPane, 605, baseHeight);
        stageScene.setFill(Color.valueOf("#1e1e1e"));
        setScene(stageScene);

        stageScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if(event.getCode() == KeyCode.ESCAPE) {
                    // Escape hides the dialog without saving.
                    self.hide();
                }
                // Every key press reaching the scene handler is consumed, not only Escape.
                event.consume();
            }
        });
    }

    public void enableDragging(BorderPane titleBar){
        titleBar.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });
        titleBar.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                self.setX(event.getScreenX() - dragOffsetX);
                self.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }

    private BorderPane buildForm() {
        // Form
        BorderPane fieldPane = new BorderPane();

        // With a null entry the pane stays empty and no bindings exist.
        if (entry != null) {
            // Clear control list
            fieldWidgets.clear();

            // Add Description
            if(entry.getDescription() != null){
                Label lblDescription = new Label(entry.getDescription());
                lblDescription.getStyleClass().add("StandardLabel");
                lblDescription.setWrapText(true);
                // Keeps the wrapped description within the 605-wide scene.
                lblDescription.setMaxWidth(585);
                fieldPane.setTop(lblDescription);
                BorderPane.setMargin(lblDescription, new Insets(10,10,10,10));

            }

            // Contents of form
            VBox layout = new VBox(0);

            // Add Fields
            for(PluginVariable data:entry.getData()){
                // Setup
                HBox row = new HBox(10);

                // Label
                Label lblLabel = new Label(data.getLabel());
                lblLabel.getStyleClass().add("StandardLabel");
                StageControls.setControlWidth(lblLabel, 200);
                row.getChildren().add(lblLabel);
                HBox.setMargin(lblLabel, new Insets(14,10,10,10));

                // Control
                switch (data.getType()){
                    case "text":{
                        TextField txtInput = new TextField();
                        txtInput.getStyleClass().add("StandardTextfield");
                        StageControls.setControlWidth(txtInput, 280);
                        row.getChildren().add(txtInput);
                        HBox.setMargin(txtInput, new Insets(10,10,10,10));

                        // Store control
                        this.fieldWidgets.add(FieldBinding.create(data.getId(),data.getType(),txtInput));
                        break;
                    }
                    case "switch":{
                        ComboBox cboInput = new ComboBox();
                        cboInput.getStyleClass().add("StandardComboBox");
                        StageControls.setControlWidth(cboInput, 100);
                        row.getChildren().add(cboInput);
                        HBox.setMargin(cboInput, new Insets(10,10,10,10));

                        // Populate it
                        cboInput.getItems().clear();
                        // A switch offers the fixed strings On and Off, and loadValues sets one of
                        // them as the value.
                        cboInput.getItems().add("On");
                        cboInput.getItems().add("Off");

                        // Store control
                        this.fieldWidgets.add(FieldBinding.create(data.getId(),data.getType(),cboInput));
                        break;
                    }
                    case "choice":{
                        ComboBox cboInput = new ComboBox();
                        cboInput.getStyleClass().add("StandardComboBox");
                        StageControls.setControlWidth(cboInput, 280);
                        row.getChildren().add(cboInput);
                        HBox.setMargin(cboInput, new Insets(10,10,10,10));

                        // Populate it
                        cboInput.getItems().clear();
                        // The variable must be a ChoiceVariable for this cast to succeed.
                        cboInput.getItems().addAll(((ChoiceVariable)data).getValueChoices());

                        // Store control
                        this.fieldWidgets.add(FieldBinding.create(data.getId(),data.getType(),cboInput));
                        break;
                    }
                    case "number":{
                        TextField txtNumber = new TextField();
                        txtNumber.getStyleClass().add("StandardTextfield");
                        StageControls.setControlWidth(txtNumber, 100);
                        row.getChildren().add(txtNumber);
                        HBox.setMargin(txtNumber, new Insets(10,10,10,10));

                        // Store control
                        this.fieldWidgets.add(FieldBinding.create(data.getId(),data.getType(),txtNumber));
                        break;
                    }
                }

                // Add it
                layout.getChildren().add(row);

                // Increase size
                int rowCount = layout.getChildren().size();
                // For example, with three rows the height is 220 + 3 × 32 = 316.
                self.setHeight(baseHeight + (rowCount * 32));
            }

            fieldPane.setLeft(layout);
        }
        return fieldPane;
    }

    private VBox buildCenterPane() {
        return new VBox(10);
    }

    private VBox buildRightPane() {
        return new VBox(10);
    }

    /**
     * For each binding, every stored value with the same id (ignoring case) is applied. The
     * control is cast according to the stored value's type, so the value type and the control kind
     * must agree.
     */
    public void loadValues(Action2 plugin){
        // This is an edit
        source = plugin;
        editing = true;

        // The form is already built, so just set the values

        ArrayList<ValueEntry> values = ((PluginAction)plugin).getValues();
        for(FieldBinding binding:fieldWidgets){
            // Every value is checked against every binding, so a later value with a duplicate id
            // overwrites an earlier one.
            for(ValueEntry entry:values){
                if(entry.getId().equalsIgnoreCase(binding.getId())) {
                    switch (entry.getType()) {
                        case "text":
                        case "number": {
                            ((TextField) binding.getControl()).setText((String) entry.getValue());
                            break;
                        }
                        case "switch":{
                            ((ComboBox) binding.getControl()).setValue((String)entry.getValue());
                            break;
                        }
                        case "choice":{
                            ((ComboBox) binding.getControl()).setValue((String)entry.getValue());
                            break;
                        }
                        case "color":{
                            ((ColorPicker) binding.getControl()).setValue((Color)entry.getValue());
                            break;
                        }
                        case "folder":
                        case "file":{

                            ((StyledField)binding.getControl()).getTextField().setText((String)entry.getValue());
                            break;
                        }
                    }
                }
            }
        }

    }
}
