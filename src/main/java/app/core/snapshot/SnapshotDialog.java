/*
 * Shows a small undecorated progress window while it assembles one tall image of an editor
 * window's contents, then hands that image to a SnapshotListener and closes itself. The
 * constructor builds the window and, after a short delay, runs one of three pipelines chosen by
 * the owner's type and the mode. Each pipeline captures pieces by posting a Task with
 * Platform.runLater and blocking on get(), so it must not run on the FX thread or get() would wait
 * on a task queued behind itself. It stacks the pieces in a CardBuilder and renders them with a
 * final combine task. It then reports the image, failure 998 for a null render, or 999 for any
 * exception.
 */
package app.core.snapshot;

import app.actions.ExecuteTemplateAction;
import app.core.context.ActionContext;
import app.core.actions.Action2;
import app.core.actions.ActionLayout;
import app.core.model4.ButtonConfig;
import app.core.utilities.CardBuilder;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Renders a small progress dialog while doing various things with the
 * snapshot stuff.
 */
public class SnapshotDialog extends Stage {
    /**
     * Fixed scene size used by layoutWindow. The progress bar (476 plus margins of 10 and 10, so
     * 496) and the label (480 plus 20, so 500) fit inside the 500 width.
     */
    private double width = 500;
    private double height = 130;
    /**
     * Created by createProgressPane during layoutWindow. It is otherwise touched only inside the
     * Platform.runLater lambda of advanceProgress, so label changes happen on the FX thread.
     */
    private Label statusLabel;
    private VBox progressBox;
    /**
     * The editor window being captured. Dispatch casts it to FlowEditorStage or ButtonEditorFrame,
     * so a mismatched type throws ClassCastException, which the constructor's catch reports as
     * code 999.
     */
    private Stage owner = null;
    /**
     * May be null; every notification below is guarded by a null check.
     */
    private SnapshotListener listener = null;
    private ProgressBar progressBar = null;
    /**
     * Number of completed steps. It is incremented on the pipeline thread and read later inside
     * the runLater lambda.
     */
    private int done = 0;
    /**
     * Text shown beside the step count on the next advanceProgress call; assigning it alone does
     * not change the label.
     */
    private String statusText = "";
    /**
     * Denominator of the progress ratio. runNodeSnapshot keeps this default of 11, which equals
     * its eleven advanceProgress calls. The other two pipelines overwrite it before their first
     * step.
     */
    private int totalSteps = 11;

    /**
     * Only SNAPSHOT_FOR_SLIDER changes behaviour, and only when the owner is not a
     * FlowEditorStage.
     */
    private SnapshotMode mode = SnapshotMode.SNAPSHOT_FOR_BUTTON;

    public SnapshotDialog(Stage owner, SnapshotListener listener, SnapshotMode mode) {
        super();
        this.owner = owner;
        this.mode = mode;
        this.listener = listener;

        // Must come before the delayed pipeline starts, because advanceProgress dereferences
        // progressBar and statusLabel, which layoutWindow creates.
        layoutWindow();

        // A FlowEditorStage owner always gets runButtonSnapshot, whatever the mode. Otherwise
        // SNAPSHOT_FOR_SLIDER selects runSliderSnapshot and every other mode runs runNodeSnapshot.
        ThreadUtils.runDelayed(500, () -> {
            try {
                if (owner instanceof FlowEditorStage) {
                    runButtonSnapshot();
                } else if (mode == SnapshotMode.SNAPSHOT_FOR_SLIDER) {
                    runSliderSnapshot();
                } else {
                    runNodeSnapshot();
                }
            } catch (Exception e) {
                // Any exception ends here, including an ExecutionException from a failed
                // Task.get() or a missing banner resource. The listener gets code 999, on the
                // pipeline thread rather than the FX thread, and the window is closed on the FX
                // thread.
                e.printStackTrace();
                if (listener != null) listener.onSnapshotFailed(this, 999);
                Platform.runLater(this::close);
            }
        });
    }

    /**
     * Counts one finished step and posts a UI refresh. The lambda reads done and statusText when
     * it runs, so quickly queued calls may each show the newest values. Example: with done = 3 and
     * totalSteps = 8 the bar is set to 0.375, and the label reads "(3/8) " followed by the status
     * text.
     */
    private void advanceProgress() {
        done++;
        Platform.runLater(() -> {
            progressBar.setProgress((double) done / (double) totalSteps);
            statusLabel.setText("(" + done + "/" + totalSteps + ") " + statusText);
        });
    }

    /**
     * Pipeline for a FlowEditorStage owner. Editors not of type FOR_FLOWS also get Event, Cooldown
     * time and Queue Lane rows, an Event setup image and an On Cooldown section. Their cooldown
     * list also contributes flows.
     */
    private void runButtonSnapshot() throws Exception {
        FlowEditorStage button = (FlowEditorStage) owner;

        ActionContext editorType = button.getEditorType();
        // Non-flow editors count to 8, matching the eight advanceProgress calls in this method.
        if (editorType == ActionContext.FOR_FLOWS) {
            totalSteps = 11;
        } else {
            totalSteps = 8;
        }

        statusText = "Gathering information...";
        advanceProgress();
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        // Banner images come from classpath resources. A missing resource makes the Image
        // constructor throw, which the constructor's catch reports as 999.
        Image headerImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image closeImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
        advanceProgress();

        statusText = "Creating partials - preview...";
        sp = new SnapshotParameters();
        sp.setFill(Color.web("#4b4b4b"));

        statusText = "Creating partials - On Trigger...";
        // Posts the capture to the FX thread and blocks in get() until it is done. An exception
        // inside capture surfaces here as ExecutionException.
        Task<WritableImage> onTriggerTask = new TriggerSnapshotTask(this, button);
        Platform.runLater(onTriggerTask);
        WritableImage onTrigger = onTriggerTask.get();
        advanceProgress();

        Task<WritableImage> onCooldownTask = null;
        WritableImage onCooldown = null;
        // onCooldown stays null for FOR_FLOWS editors, and it is read only under the same
        // condition further down.
        if (editorType != ActionContext.FOR_FLOWS) {
            onCooldownTask = new CooldownSnapshotTask(this, button);
            Platform.runLater(onCooldownTask);
            onCooldown = onCooldownTask.get();
        }
        advanceProgress();

        // Pieces are handed to the card in this sequence: header banner, key-value rows, closing
        // banner, then the titled sections and flows.
        CardBuilder card = new CardBuilder()
                .addImage(headerImg);

        card.addKeyValue("Name:", button.getName());

        if (editorType != ActionContext.FOR_FLOWS) {

            card.addKeyValue("Event:", button.getEventName());
            card.addKeyValue("Cooldown time:", button.getCooldownText());
            card.addKeyValue("Queue Lane:", button.getQueueLane());

        }

        card.addImageResizing(closeImg, false);


        if (editorType != ActionContext.FOR_FLOWS) {
            Task<WritableImage> task = new EventSetupSnapshotTask(this, button);
            Platform.runLater(task);
            WritableImage event = task.get();

            card.addTitle("Event setup");
            card.addWritableImage(event);
            card.addSpacer(35);
        }


        // The trigger image is always captured, but its section is added only when the main list
        // has items; On Cooldown follows the same rule.
        if (button.getMainList().getItems().size() > 0) {
            card.addTitle("On Trigger");
            card.addWritableImageAt(onTrigger, 10, 0);
        }

        if (editorType != ActionContext.FOR_FLOWS) {
            if (button.getCooldownList().getItems().size() > 0) {
                card.addTitle("On Cooldown");
                card.addWritableImageAt(onCooldown, 10, 0);
            }
        }

        // Collects each flow referenced by an ExecuteTemplateAction. addReferencedFlows appends
        // sub-flows into the same list, so it can hold repeats. Ids with no matching flow, where
        // findFlowById returns null, are skipped.
        ArrayList<Flow> flows = new ArrayList();
        Flow flow = null;
        for (Action2 act : button.getMainList().getItems()) {
            if (act instanceof ExecuteTemplateAction) {
                flow = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) act).getFlowId());
                if (flow != null) {
                    flows.add(flow);
                    flow.addReferencedFlows(flows);// add sub-flows
                }
            }
        }
        advanceProgress();

        // Cooldown actions contribute flows only for non-flow editors, in line with the On
        // Cooldown section above.
        if (editorType != ActionContext.FOR_FLOWS) {
            for (Action2 act : button.getCooldownList().getItems()) {
                if (act instanceof ExecuteTemplateAction) {
                    flow = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) act).getFlowId());
                    if (flow != null) {
                        flows.add(flow);
                        flow.addReferencedFlows(flows);// add sub-flows
                    }
                }
            }
        }

        statusText = "Creating Snapshot - Adding Flows...";
        advanceProgress();

        if (flows.size() > 0) {
            card.addTitle("Flows");
        }

        Flow current;
        // Ids already rendered; later copies of a flow are skipped, so the list A, B, A yields
        // sections for A and B only. The loop re-reads flows.size() on each pass and so covers
        // every entry appended during collection.
        ArrayList<Integer> added = new ArrayList();
        for (int i = 0; i < flows.size(); i++) {
            current = flows.get(i);
            if (added.contains(current.getId())) {
                continue;
            }
            added.add(current.getId());
            card.addHeader(current.getName());
            // Block layout is computed once per flow with -1 and shared by every action snapshot
            // of that flow.
            ArrayList items = ActionLayout.layoutBlocks(current.getFlowItems(), -1);

            for (int x = 0; x < current.getFlowItems().size(); x++) {
                // One blocking FX task per action, in flow order; each image goes onto the card
                // with offset 60, 0.
                final Task<WritableImage> task = new FlowActionSnapshotTask(this, current, x, button, items);
                Platform.runLater(task);
                WritableImage img = task.get();

                card.addWritableImageAt(img, 60, 0);
            }
        }

        statusText = "Creating Snapshot - combining everything...";
        advanceProgress();

        // The final render also runs on the FX thread. A null image is reported as failure 998
        // rather than thrown.
        Task<WritableImage> combineTask = new CombineFlowsTask(this, card);
        Platform.runLater(combineTask);
        WritableImage combinedImage = combineTask.get();

        if (combinedImage == null) {
            statusText = "Creating Snapshot - Failed!";
            if (listener != null)
                listener.onSnapshotFailed(this, 998);

        } else {
            statusText = "Creating Snapshot - Done!";
            if (listener != null) listener.onSnapshotDone(this, combinedImage);
        }

        advanceProgress();
        // Keeps the final status visible before the window closes; the listener has already been
        // notified by this point.
        ThreadUtils.sleep(1500);

        Platform.runLater(this::close);
    }

    /**
     * Pipeline for a ButtonEditorFrame owner. It covers the preview, On Pressed (primary list), On
     * Event (secondary list) and an optional On Hold block, then flows referenced from the primary
     * and secondary lists. It relies on the default totalSteps of 11.
     */
    private void runNodeSnapshot() throws Exception {
        ButtonEditorFrame button = (ButtonEditorFrame) owner;
        ButtonConfig actualButton = button.getButton();
        statusText = "Gathering information...";
        advanceProgress();
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image headerImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image closeImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
        advanceProgress();

        statusText = "Creating partials - preview...";
        sp = new SnapshotParameters();
        sp.setFill(Color.web("#4b4b4b"));


        Task<Image> previewTask = new PreviewSnapshotTask(this, button);
        Platform.runLater(previewTask);
        Image previewImage = previewTask.get();
        advanceProgress();

        statusText = "Creating partials - On Pressed...";
        Task<WritableImage> pressedTask = new PressedSnapshotTask(this, button);
        Platform.runLater(pressedTask);
        WritableImage pressImg = pressedTask.get();
        advanceProgress();

        statusText = "Creating partials - On Event...";
        Task<WritableImage> eventTask = new EventSnapshotTask(this, button);
        Platform.runLater(eventTask);
        WritableImage event = eventTask.get();
        advanceProgress();

        CardBuilder card = new CardBuilder()
                .addImage(headerImg);
        // Node.snapshot produces a WritableImage, so this cast of the Image-typed preview holds.
        card.addWritableImageAt((WritableImage) previewImage, 367, 78);

        card.addImageResizing(closeImg, false);

        // Pressed and event images are always captured, but each is added only when its list is
        // non-empty.
        if (button.getPrimaryList().getItems().size() > 0) {
            card.addTitle("On Pressed");
            card.addWritableImageAt(pressImg, 20, 20);
        }

        if (button.getSecondaryList().getItems().size() > 0) {
            card.addTitle("On Event");
            card.addWritableImageAt(event, 20, 20);
        }

        statusText = "Creating partials - On Hold...";
        advanceProgress();
        //create actions for On hold
        if ((actualButton.getHoldAction() != null) || (actualButton.getHoldValueAction() != null)) {
            // The On Hold title appears when either hold part exists. Each existing part gets its
            // own header, snapshot at offset 60, 0 and a 10 spacer, with one more 10 spacer after
            // both.
            card.addTitle("On Hold");


            if (actualButton.getHoldAction() != null) {
                card.addHeader("Action");

                // HoldActionTask may first build the hold action's label pane if it has none.
                Task<WritableImage> task = new HoldActionTask(this, actualButton, button);
                Platform.runLater(task);
                WritableImage holdAction = task.get();
                card.addWritableImageAt(holdAction, 60, 0);

                card.addSpacer(10);
            }

            if (actualButton.getHoldValueAction() != null) {

                Task<WritableImage> task = new HoldVisualsTask(this, button, actualButton);
                Platform.runLater(task);
                WritableImage holdVisuals = task.get();

                card.addHeader("Visuals Change");
                card.addWritableImageAt(holdVisuals, 60, 0);

                card.addSpacer(10);
            }

            card.addSpacer(10);

        }

        advanceProgress();
        // Flow collection and rendering mirror runButtonSnapshot: referenced flows plus their
        // sub-flows, deduplicated by id when rendered.
        ArrayList<Flow> flows = new ArrayList();
        Flow flow = null;
        for (Action2 act : button.getPrimaryList().getItems()) {
            if (act instanceof ExecuteTemplateAction) {
                flow = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) act).getFlowId());
                if (flow != null) {
                    flows.add(flow);
                    flow.addReferencedFlows(flows); // add sub-flows
                }
            }
        }
        advanceProgress();

        for (Action2 act : button.getSecondaryList().getItems()) {
            if (act instanceof ExecuteTemplateAction) {
                flow = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) act).getFlowId());
                if (flow != null) {
                    flows.add(flow);
                    flow.addReferencedFlows(flows);// add sub-flows
                }
            }
        }

        statusText = "Creating Snapshot - Adding Flows...";
        advanceProgress();

        if (flows.size() > 0) {
            card.addTitle("Flows");
        }

        Flow current;
        ArrayList<Integer> added = new ArrayList();
        for (int i = 0; i < flows.size(); i++) {
            current = flows.get(i);
            if (added.contains(current.getId())) continue;
            added.add(current.getId());
            card.addHeader(current.getName());
            ArrayList items = ActionLayout.layoutBlocks(current.getFlowItems(), -1);

            for (int x = 0; x < current.getFlowItems().size(); x++) {

                // FlowSnapshotTask draws through the primary list, whichever list referenced the
                // flow.
                Task<WritableImage> task = new FlowSnapshotTask(this, current, x, button, items);
                Platform.runLater(task);
                WritableImage img = task.get();

                card.addWritableImageAt(img, 60, 0);


            }
        }

        statusText = "Creating Snapshot - combining everything...";
        advanceProgress();

        Task<WritableImage> combineTask = new CombineAllTask(this, card);
        Platform.runLater(combineTask);
        WritableImage combinedImage = combineTask.get();


        if (combinedImage == null) {
            statusText = "Creating Snapshot - Failed!";
            if (listener != null)
                listener.onSnapshotFailed(this, 998);

        } else {
            statusText = "Creating Snapshot - Done!";
            if (listener != null) listener.onSnapshotDone(this, combinedImage);
        }

        advanceProgress();
        ThreadUtils.sleep(1500);
        Platform.runLater(this::close);
    }

    /**
     * Slider pipeline: preview and a Connectors section built from the third list only, with no
     * flows. Its six steps match its six advanceProgress calls.
     */
    private void runSliderSnapshot() throws Exception {
        totalSteps = 6;
        ButtonEditorFrame button = (ButtonEditorFrame) owner;
        ButtonConfig actualButton = button.getButton();
        statusText = "Gathering information...";
        advanceProgress();
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#313131"));

        Image headerImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_generic.png"));
        Image closeImg = new Image(this.getClass().getResourceAsStream("/resources/snapshot_banner_close_generic_.png"));
        advanceProgress();

        statusText = "Creating partials - preview...";
        sp = new SnapshotParameters();
        sp.setFill(Color.web("#4b4b4b"));


        Task<Image> previewTask = new SliderPreviewTask(this, button);
        Platform.runLater(previewTask);
        Image previewImage = previewTask.get();
        advanceProgress();

        statusText = "Creating partials - Connectors...";

        Task<WritableImage> connectorsTask = new ConnectorsSnapshotTask(this, button);
        Platform.runLater(connectorsTask);
        WritableImage connectors = connectorsTask.get();
        advanceProgress();

        CardBuilder card = new CardBuilder()
                .addImage(headerImg);
        card.addWritableImageAt((WritableImage) previewImage, 367, 78);

        card.addImageResizing(closeImg, false);

        if (button.getThirdList().getItems().size() > 0) {
            card.addTitle("Connectors");
            card.addWritableImageAt(connectors, 20, 20);
        }

        statusText = "Creating partials - On Hold...";
        advanceProgress();

        // Same combine-and-report ending as the other pipelines: a null render gives 998,
        // otherwise the listener receives the image.
        Task<WritableImage> combineTask = new SliderCombineTask(this, card);
        Platform.runLater(combineTask);
        WritableImage combinedImage = combineTask.get();


        if (combinedImage == null) {
            statusText = "Creating Snapshot - Failed!";
            if (listener != null)
                listener.onSnapshotFailed(this, 998);

        } else {
            statusText = "Creating Snapshot - Done!";
            if (listener != null) listener.onSnapshotDone(this, combinedImage);
        }

        advanceProgress();
        ThreadUtils.sleep(1500);
        Platform.runLater(this::close);
    }


    /**
     * Builds the undecorated scene, with a title label from Messages on top and the progress pane
     * in the centre. setImplicitExit(false) applies to the whole JavaFX application, so closing
     * the last window no longer shuts the FX runtime down.
     */
    private void layoutWindow() {
        Platform.setImplicitExit(false);
        this.initStyle(StageStyle.UNDECORATED);

        StackPane rootStack = new StackPane();
        BorderPane block = new BorderPane();

        block.setStyle("-fx-background-color: #2a2a2a;-fx-text-fill: #ffffff; ");

        Label title = new Label(Messages.getMessage("Snapshot.file_snapshot_title"));

        title.setStyle("-fx-text-fill: #ffffff;");
        title.setPadding(new Insets(5, 0, 5, 10));

        block.setTop(title);
        block.setCenter(createProgressPane());


        rootStack.getChildren().add(block);
        Scene scene = new Scene(rootStack, width, height);

        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

    }

    /**
     * Creates progressBar and statusLabel and stores them in fields for advanceProgress. Their
     * widths are pinned through pref, min and max, and the initial label text is replaced at the
     * first advance.
     */
    private Node createProgressPane() {
        progressBox = new VBox();

        progressBar = new ProgressBar();
        progressBar.setPrefWidth(476);
        progressBar.setMinWidth(476);
        progressBar.setMaxWidth(476);
        progressBar.setPrefHeight(20);

        progressBox.getChildren().add(progressBar);
        VBox.setMargin(progressBar, new Insets(10, 10, 10, 10));

        statusLabel = new Label("Creating Snapshot...");
        statusLabel.setPrefWidth(480);
        statusLabel.setMinWidth(480);
        statusLabel.setMaxWidth(480);
        statusLabel.setStyle("-fx-text-fill: white");
        VBox.setMargin(statusLabel, new Insets(10, 10, 10, 10));
        progressBox.getChildren().add(statusLabel);

        return progressBox;
    }
}
