/*
 * Scans the icons folder and the stored values for entries that nothing else refers to, then
 * offers to delete each group, all inside one undecorated dialog. The constructor builds a title
 * bar, a spinner pane and a footer, and then schedules analyse through ThreadUtils.runDelayed with
 * a delay of 100. analyse runs the image scan and then the value scan. Both scans push progress
 * text to statusLabel through Platform.runLater, and analyse then hands off to showResults on the
 * FX thread. The result lists in the fields are shared by the scans and the delete actions. The
 * cancelled flag, set by the footer button, stops either scan at its next item.
 */
package app.frames;

import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.flow.browser.FlowManager;
import app.event.EventManager;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CleanDataDialog extends Stage {

    /**
     * Spacing used by the footer and the info label. For example, the info label gets a width of
     * 600 - 20 - 20 = 560.
     */
    private final int margin = 20;
    private int dialogWidth = 600;
    private int dialogHeight = 300;
    /**
     * Scene position of the mouse press. enableDragging subtracts it from the screen position
     * while dragging, so the window keeps the same grab point under the cursor.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;
    private BorderPane contentPane;
    private Label statusLabel;
    private Label iconsCountLabel;
    private Label valuesCountLabel;
    private Button cancelButton;
    /**
     * File names relative to the icons folder, filled by scanOrphanedImages. The icon delete
     * action removes a name only after its file is deleted.
     */
    private ArrayList<String> orphanedImages = new ArrayList<>();
    /**
     * Filled in step with orphanedValueIds. The shown count comes from this list, while the delete
     * action works from the ids.
     */
    private ArrayList<StateDef> orphanedValues = new ArrayList<>();
    private ArrayList<String> orphanedValueIds = new ArrayList<>();
    private ArrayList<String> pendingNames = new ArrayList<>();
    /**
     * Atomic, so a scan loop running on another thread sees the write made by the Cancel button.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    public CleanDataDialog(Stage parent){
        // Style
        initStyle(StageStyle.UNDECORATED);

        // Layout
        StackPane layout = new StackPane();
        StageControls.applyBaseStyle(layout,this);

        // Add Header
        BorderPane titleBar = StageControls.createSimpleTitleBar(Messages.getMessage("CleanData.analysing_data"));
        enableDragging(titleBar);

        // Content Pane
        contentPane = new BorderPane();
        contentPane.setTop(titleBar);
        // The progress pane creates statusLabel, which updateProgress writes to. It is built here,
        // before analyse is scheduled.
        contentPane.setCenter(buildProgressPane(Messages.getMessage("CleanData.analysing_data")));
        // buildFooter creates cancelButton, which showResults later relabels. It must exist before
        // showResults runs.
        contentPane.setBottom(buildFooter());

        // Add it
        layout.getChildren().add(contentPane);

        // Create the scene
        Scene stageScene = new Scene(layout, dialogWidth, dialogHeight);
        stageScene.setFill(Color.valueOf("#1e1e1e"));
        setScene(stageScene);

        // Do the work
        ThreadUtils.runDelayed(100,() -> analyse());

        // Position relative to the parent
        ThreadUtils.centerStage(this,parent,dialogWidth,dialogHeight);
    }

    public void enableDragging(BorderPane titleBar){
        titleBar.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Remember where inside the window the press happened.
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });
        titleBar.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // For example, a grab at scene (50,10) with the mouse at screen (400,300) places
                // the window at (350,290).
                setX(event.getScreenX() - dragOffsetX);
                setY(event.getScreenY() - dragOffsetY);
            }
        });
    }
    private Node buildProgressPane(String message) {
        VBox layout = new VBox();

        // Spinning Indicator
        StackPane spinnerHolder = new StackPane();
        spinnerHolder.setPrefWidth(dialogWidth);
        ProgressIndicator progressBar = new ProgressIndicator();
        spinnerHolder.getChildren().add(progressBar);
        layout.getChildren().add(spinnerHolder);
        VBox.setMargin(spinnerHolder,new Insets(40,0,0,0));

        // Status Label
        statusLabel = new Label(message);
        statusLabel.setStyle("-fx-text-fill: #ffffff");
        statusLabel.setAlignment(Pos.CENTER_LEFT);
        // With the 40-pixel left margin below, this keeps the label inside the 600-wide dialog.
        statusLabel.setPrefWidth(dialogWidth - 40);
        layout.getChildren().add(statusLabel);
        VBox.setMargin(statusLabel, new Insets(10,0,0,40));

        return layout;
    }

    /**
     * Both scans finish before showResults reads the lists. After a cancel, a scan returns early
     * and showResults is still queued with the partial lists.
     */
    private void analyse() {
        // Collect Orphaned data:
        scanOrphanedImages();

        // Check states
        scanOrphanedValues();

        // Setup UI

        Platform.runLater(() -> {
            showResults();
        });
    }

    /**
     * Rebuilds the whole result view from the current lists, with one info label and two category
     * rows. Each row's delete button is disabled when its list is empty. Both delete actions call
     * this method again when they finish, so the view is redrawn rather than patched, and
     * cancelButton is relabelled as a close button.
     */
    private void showResults() {
        // Create Interface for user to begin removal
        VBox contentPane = new VBox();

        // Add instructions
        addInfoLabel(contentPane,Messages.getMessage("CleanData.how_to_use_explanation"));

        // Category 1: Unused images
        this.iconsCountLabel = addCategory(contentPane,
            Messages.getMessage("CleanData.category_orphaned_icons"),
            Messages.getMessageWithArgs("CleanData.label_orphaned_icons_count", ""+orphanedImages.size()),
            ()->{
                // Nothing is deleted unless the user confirms.
                if(Dialogs.confirm(Messages.getMessage("General_msg_question_title"))){
                // Remove Orphaned Images
                for(Iterator<String> it = orphanedImages.iterator(); it.hasNext();){
                    String icon = it.next();
                    // The stored name is resolved against the icons folder, the same folder the
                    // scan listed.
                    File targetIcon = new File(AppPaths.getIconsFolder() + File.separator + icon);
                    if(targetIcon.exists()){
                        if(!targetIcon.delete()){
                            Logger.getInstance().logError("System","Could not delete file " + icon);
                        }else{
                            it.remove();
                        }
                    }

                    // Update UI
                    Platform.runLater(() -> {
                        // The count label is refreshed after each file. showResults then rebuilds
                        // the view anyway, and the rebuilt button is disabled once the list is
                        // empty.
                        iconsCountLabel.setText(Messages.getMessageWithArgs("CleanData.label_orphaned_icons_count", ""+orphanedImages.size()));
                    });

                }

                // Refresh data and layout
                showResults();
            }
        },orphanedImages.size()>0);

        // Values
        this.valuesCountLabel = addCategory(contentPane,
                Messages.getMessage("CleanData.category_orphaned_values"),
                Messages.getMessageWithArgs("CleanData.label_orphaned_values_count", ""+orphanedValues.size()),
                ()->{
                    if(Dialogs.confirm(Messages.getMessage("General_msg_question_title"))){
                        // Each orphaned value is removed by its state id through ValueManager.
                        for(Iterator<String> it = orphanedValueIds.iterator(); it.hasNext();){
                            String stateId = it.next();
                            ValueManager.getInstance().removeValue(stateId);
                        }

                        // Reset
                        orphanedValueIds.clear();
                        orphanedValues.clear();

                        // Update UI
                        Platform.runLater(() -> {
                            valuesCountLabel.setText(Messages.getMessageWithArgs("CleanData.label_orphaned_values_count", ""+orphanedValues.size()));
                        });

                        // Refresh data and layout
                        showResults();

                    }
                },orphanedValues.size()>0);

        // Set the contents
        this.contentPane.setCenter(contentPane);

        // Update exit button text
        cancelButton.setText(Messages.getMessage("General.close"));
    }

    /**
     * Adds one row with a delete button and two text labels. It returns the description label so
     * the caller can rewrite the count text after deleting.
     */
    private Label addCategory(VBox contentPane, String categoryTitle, String categoryDescription, Runnable task, boolean enabled) {
        // Create row
        HBox divLink = new HBox();
        VBox.setMargin(divLink,new Insets(30,20,0,20));

        Button btnAction = new Button(Messages.getMessage("CleanData.button_delete_all"));
        btnAction.getStyleClass().add("SettingsButtonRed");
        HBox.setMargin(btnAction,new Insets(2,0,0,0));
        divLink.getChildren().add(btnAction);
        // The button text changes before the task runs. The task itself decides, through its
        // confirm dialog, whether anything is deleted.
        btnAction.setOnAction(event -> {
            btnAction.setText(Messages.getMessage("CleanData.button_state_deleting"));
            task.run();
        });

        if(!enabled){
            btnAction.setDisable(true);
        }

        // add text
        VBox textBox = new VBox();
        HBox.setMargin(textBox,new Insets(0,0,0,20));
        Label lblCategory = new Label(categoryTitle);
        lblCategory.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 16px;");
        textBox.getChildren().add(lblCategory);
        Label lblCategoryDescription = new Label(categoryDescription);
        lblCategoryDescription.setStyle("-fx-text-fill: #ffffff;");
        textBox.getChildren().add(lblCategoryDescription);
        divLink.getChildren().add(textBox);

        // Add to parent
        contentPane.getChildren().add(divLink);

        return lblCategoryDescription;
    }

    private HBox buildFooter() {
        // Width of the cancel button
        int cancelWidth = (int) (dialogWidth * 0.35);

        // Layout
        HBox layout = new HBox();
        StageControls.setPaneWidth(layout,dialogWidth);

        // Put cancel in bottom right
        Region spacerRight = new Region();
        layout.getChildren().add(spacerRight);
        // The growing spacer pushes the cancel button to the right edge.
        HBox.setHgrow(spacerRight, Priority.ALWAYS);

        // Cancel button
        cancelButton = new Button(Messages.getMessage("General_cancel"));
        cancelButton.setStyle("-fx-background-color: #333333;-fx-text-fill: #ffffff;");
        cancelButton.setOnAction(event -> {
            // The flag is set before closing so that a running scan stops at its next check.
            cancelled.set(true);
            close();
        });
        layout.getChildren().add(cancelButton);
        // Margins of 20 on the left and right and 10 at the bottom.
        HBox.setMargin(cancelButton,new Insets(0,margin,(margin/2),margin));
        StageControls.setControlWidth(cancelButton, cancelWidth);

        return layout;
    }

    private Label addInfoLabel(VBox layout,String message) {
        Label lblMessage = new Label(message);
        lblMessage.setStyle("-fx-text-fill: #ffffff;");
        lblMessage.setWrapText(true);
        StageControls.setControlWidth(lblMessage,dialogWidth - margin - margin);
        // The top margin is 20 - 5 = 15.
        VBox.setMargin(lblMessage, new Insets(margin - 5,margin,0,margin));
        layout.getChildren().add(lblMessage);
        return lblMessage;
    }

    /**
     * Walks only the top level of the icons folder and skips subfolders. It considers png, gif,
     * jpg and jpeg names, matched without regard to case. An image is kept as used if any of four
     * checks finds it; only when all four fail is it recorded as orphaned.
     */
    private void scanOrphanedImages() {
        Logger.getInstance().logInfo("Data Cleaning","*** ANALYZING Orphaned Images Results");

        File pagesFolder = new File(AppPaths.getPagesFolder());
        File iconsFolder = new File(AppPaths.getIconsFolder());

        // Now check images folder
        int total = iconsFolder.listFiles().length;
        int current = 0;
        for (File icon : iconsFolder.listFiles()){
            current++;
            if(!icon.isDirectory()){
                // The cancel flag is checked only for entries that are not folders.
                if(cancelled.get()){return;}
                String iconFile = icon.getName();
                if(iconFile.toLowerCase().endsWith(".png") ||
                        iconFile.toLowerCase().endsWith(".gif") ||
                        iconFile.toLowerCase().endsWith(".jpg") ||
                        iconFile.toLowerCase().endsWith(".jpeg")){

                    // Check file
                    updateProgress(current,total,iconFile);
                    // The checks stop at the first match, and the loop moves on to the next entry.
                    if(PageManager.getInstance().isImageInUse(iconFile, " ?-TP3#frTdiufh94*&^d1")) { continue; }
                    if(FlowManager.getInstance().containsFlowNamed(iconFile)){ continue; }
                    if(PageManager.getInstance().searchFilesFor(pagesFolder, iconFile)) { continue; }
                    if(FlowManager.getInstance().isSavedFlow(iconFile)) { continue; }

                    // if we get this far, it's orphaned
                    orphanedImages.add(iconFile);
                    Logger.getInstance().logInfo("Data Cleaning","Orphaned image: " + iconFile);

                }
            }
        }
    }

    /**
     * Checks each stored value against live pages, flows and events, and then checks its
     * placeholder form against page files, saved flows and persisted events. A value is orphaned
     * only when all six checks fail, and it is then added to both lists.
     */
    private void scanOrphanedValues() {
        Logger.getInstance().logInfo("Data Cleaning","*** ANALYZING Orphaned Values Results");

        File pagesFolder = new File(AppPaths.getPagesFolder());

        // Get the values
        int total = ValueManager.getInstance().getValueCount();
        int current = 0;
        for(StateDef stateDef : ValueManager.getInstance().getAllValues()){
            current++;
            // Checked before each value, so a cancel takes effect after at most one more item.
            if(cancelled.get()){return;}
            updateProgress(current,total,stateDef.getPrettyName());
            if(PageManager.getInstance().pageMatches(stateDef)) { continue; }
            if(FlowManager.getInstance().hasEntries(stateDef)) { continue; }
            if(EventManager.getInstance().hasEntries(stateDef)) { continue; }
            // The stored-text checks use the placeholder form, while the live checks above are
            // given the StateDef itself.
            if(PageManager.getInstance().searchFilesFor(pagesFolder, stateDef.toPlaceholder())){continue; }
            if(FlowManager.getInstance().isSavedFlow(stateDef.toPlaceholder())) { continue; }
            if(EventManager.getInstance().isPersisted(stateDef.toPlaceholder())) { continue; }

            // If we get to here, this value is orphaned
            orphanedValues.add(stateDef);
            orphanedValueIds.add(stateDef.getStateId());
            Logger.getInstance().logInfo("Data Cleaning","Orphaned Value: " + stateDef.getPrettyName());
        }

    }

    /**
     * The arguments are captured when this method is called, so each queued update shows that
     * moment's numbers even if the loop has moved on. The template's $1, $2 and $3 receive
     * current, total and message.
     */
    private void updateProgress(int current, int total, String message) {
        Platform.runLater(() -> {
            String updateMessage = Messages.getMessageWithArgs("CleanData.processing_update_message",""+current,""+total,message);
            statusLabel.setText(updateMessage);
        });
    }
}
