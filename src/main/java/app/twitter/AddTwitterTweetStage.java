/*
 * An undecorated JavaFX window that collects tweet text and an optional image path, then either
 * updates an existing TwitterTweetAction or builds a new one and passes it to the owner window.
 * The constructor builds every control and wires the confirm handler of the cancel/add bar. That
 * handler branches on the editing flag, which only loadTweet sets, so loadTweet must be called
 * after construction to switch the window into edit mode. The owner is told about the result
 * through ButtonEditorFrame or FlowEditorStage calls. The window is moved by dragging its title
 * bar, and Escape hides it.
 */
package app.twitter;

import app.core.actions.Action2;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.util.StageControls;

import java.io.File;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddTwitterTweetStage extends Stage {

    /**
     * Four integer codes (0, 1, 4, 5) held in a HashSet, so their order is not kept and duplicates
     * would collapse.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Lets the anonymous handlers below reach the stage, since `this` inside them is the handler
     * object.
     */
    AddTwitterTweetStage self = this;
    /**
     * Pointer position inside the scene, recorded on mouse press; the drag handler subtracts it
     * from the screen position so the window keeps the same grab point under the cursor.
     */
    double dragOffsetX = 0;
    double dragOffsetY = 0;

    private Stage owner;
    TextArea tweetArea;
    TextField filePathField;

    /**
     * Stays false until loadTweet runs; it decides whether the confirm handler edits the loaded
     * action or creates a new one.
     */
    boolean editing = false;

    /**
     * Set only by loadTweet, and cast to TwitterTweetAction wherever it is used, so it must hold
     * that type.
     */
    Action2 tweet = null;
    /**
     * Slot passed to ButtonEditorFrame.handleAction; it stays -1 when args is empty.
     */
    int index = -1;

    public AddTwitterTweetStage(Stage owner, Object[] args) {
        this.owner = owner;
        this.initStyle(StageStyle.UNDECORATED);

        StackPane root = new StackPane();
        StageControls.applyBaseStyle(root, this);
        root.getStylesheets().add("frames.css");
        root.getStyleClass().add("baseStage");

        if (args.length > 0) {
            // Only the last element of args is read, and the cast unboxes it, so that element must
            // be an Integer or a ClassCastException is thrown.
            index = (int)args[args.length - 1];
        }

        BorderPane layout = new BorderPane();

        HBox bottomBar = StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                String text = tweetArea.getText();
                String filePath = filePathField.getText();

                // Edit path: the loaded action is changed in place and its nodes are cleared, so
                // its display row is rebuilt from the new text and path.
                if (editing) {

                    ((TwitterTweetAction) tweet).setTweetText(text);
                    ((TwitterTweetAction) tweet).setFilePath(filePath);
                    ((TwitterTweetAction) tweet).clearNodes();

                    // An owner of neither type gets no notification, but the action has still been
                    // changed.
                    if (owner instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) owner).undo();
                    } else if (owner instanceof FlowEditorStage) {
                        ((FlowEditorStage) owner).refresh();
                    }
                } else {

                    TwitterTweetAction newTweet = new TwitterTweetAction();
                    newTweet.setTweetText(text);
                    newTweet.setFilePath(filePath);

                    // New-action path: only a ButtonEditorFrame receives the index; a
                    // FlowEditorStage appends the action.
                    if (owner instanceof ButtonEditorFrame) {
                        ((ButtonEditorFrame) owner).handleAction(newTweet, index);

                    } else if (owner instanceof FlowEditorStage) {
                        ((FlowEditorStage) owner).addAction(newTweet);
                    }
                }

                // Both branches end here, so the window hides after every confirm, even when the
                // owner could not be notified.
                self.hide();
            }
        });
        layout.setBottom(bottomBar);

        BorderPane titleRow = StageControls.createTitleBar(this, Messages.getMessage("AddTwitterTweetStage.Title"));
        setupDragging(titleRow);
        layout.setTop(titleRow);

        // Only the left pane has controls; the center and right panes are empty VBoxes.
        layout.setLeft(buildEditorPane());
        layout.setCenter(createCenterPane());
        layout.setRight(createRightPane());

        root.getChildren().add(layout);

        Scene scene = new Scene(root, 630, 480);
        scene.setFill(Color.valueOf("#1e1e1e"));
        this.setScene(scene);

        scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {

                if (event.getCode() == KeyCode.ESCAPE) {
                    self.hide();
                }

                // Only Escape acts, but every key event is consumed after the check.
                event.consume();
            }
        });


    }

    public void setupDragging(BorderPane pane) {
        pane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // Because the stage is undecorated, scene coordinates are the offset from the
                // window's top-left corner. Example: a press at (100, 10) followed by a drag to
                // screen (600, 300) puts the window at (500, 290).
                dragOffsetX = event.getSceneX();
                dragOffsetY = event.getSceneY();
            }
        });

        pane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                self.setX(event.getScreenX() - dragOffsetX);
                self.setY(event.getScreenY() - dragOffsetY);
            }
        });
    }


    private VBox buildEditorPane() {

        VBox container = new VBox(10);

        HBox tweetArea_hBox = new HBox();

        Label label = new Label(Messages.getMessage("AddTwitterTweetStage.Label_text_to_tweet"));
        label.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(label, 200);
        label.setWrapText(true);

        tweetArea_hBox.getChildren().add(label);

        // Assigned to the field so the confirm handler and loadTweet can read and write the text.
        tweetArea = new TextArea();
        tweetArea.getStyleClass().add("StandardTextfield");
        tweetArea.setMaxWidth(300);
        tweetArea.setPrefWidth(300);


        tweetArea.setPrefRowCount(15);

        tweetArea_hBox.getChildren().add(tweetArea);

        Button variableButton = new Button("+");
        variableButton.getStyleClass().add("StandardButtonDarker");

        variableButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        tweetArea_hBox.getChildren().add(variableButton);

        VBox.setMargin(tweetArea_hBox, new Insets(20, 20, 20, 20));

        container.getChildren().add(tweetArea_hBox);


        HBox imageChooser_hBox = new HBox();

        Label fileLabel = new Label(Messages.getMessage("AddTwitterTweetStage.Label_file_to_tweet"));
        fileLabel.getStyleClass().add("StandardLabel");
        StageControls.setControlWidth(fileLabel, 200);
        fileLabel.setWrapText(true);

        HBox.setMargin(fileLabel, new Insets(3, 0, 0, 0));

        imageChooser_hBox.getChildren().add(fileLabel);

        filePathField = new TextField();
        filePathField.getStyleClass().add("StandardTextfield");
        filePathField.setPrefWidth(200);
        filePathField.setMaxWidth(200);
        // Disabled, so the user can change the path only through the chooser and remove buttons;
        // loadTweet still fills it.
        filePathField.setDisable(true);

        imageChooser_hBox.getChildren().add(filePathField);

        Button fileButton = new Button(Messages.getMessage("AddOpenFolderAction.Button_choose"));
        fileButton.getStyleClass().add("StandardInframeButton");

        fileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                final FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(app.frames.Messages.getMessage("AddTwitterTweetStage.open_twitter_file_image"));
                // Only .jpg, .png and .gif files are offered.
                fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(Messages.getMessage("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));

                // showOpenDialog returns null when the dialog is cancelled, and the current path
                // is then kept.
                File file = fileChooser.showOpenDialog(self);

                if (file != null) {
                    filePathField.setText(file.getAbsolutePath());
                }
            }
        });

        imageChooser_hBox.getChildren().add(fileButton);

        HBox.setMargin(fileButton, new Insets(0, 10, 0, 10));

        Button removeButton = new Button(app.frames.Messages.getMessage("AddTwitterTweetStage.Button_remove_image"));
        removeButton.getStyleClass().add("StandardInframeButton");

        removeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Clears the path to an empty string rather than null; TwitterTweetAction.buildRow
                // treats an empty path as no image.
                filePathField.setText("");
            }
        });

        imageChooser_hBox.getChildren().add(removeButton);

        VBox.setMargin(imageChooser_hBox, new Insets(20, 20, 20, 20));


        container.getChildren().add(imageChooser_hBox);


        return container;
    }


    private VBox createCenterPane() {

        return new VBox(10);
    }

    private VBox createRightPane() {

        return new VBox(10);
    }

    /**
     * Switches the window into edit mode and copies the action's text and path into the fields.
     * The fields must already exist, which the constructor ensures.
     */
    public void loadTweet(Action2 tweet) {

        this.tweet = tweet;
        this.editing = true;

        tweetArea.setText(((TwitterTweetAction) tweet).getTweetText());
        filePathField.setText(((TwitterTweetAction) tweet).getFilePath());
    }
}
