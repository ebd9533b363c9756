/*
 * Builds an undecorated, deprecated dialog for entering a sound file path and a playback volume
 * percentage. The constructor lays out the form and takes the last entry of values as the action
 * index. It wires handlers, defined in separate classes, that read and write its package-visible
 * fields. RecordPressHandler and DragWindowHandler move the window by its title bar,
 * FileChooserHandler fills audioPathField and EscapeKeyHandler hides the dialog. ConfirmHandler
 * validates both fields and hands a new PlayAudioAction to the owning editor stage.
 */
package app.playaudio.ui;

import app.core.actions.Action2;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.OsUtils;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

@Deprecated
public class AddPlayAudioActionFrame extends Stage {

	// self reference used by the event handlers
	AddPlayAudioActionFrame frame = this;

	// mouse position inside the scene when dragging starts
	double dragX = 0.0;
	/**
	 * RecordPressHandler sets this on press, and DragWindowHandler subtracts it from the screen
	 * position while dragging.
	 */
	double dragY = 0.0;

	/**
	 * The stage passed in; ConfirmHandler receives it separately to decide where a new action
	 * goes.
	 */
	private Stage owner;

	//audio vol/path	
	TextField audioPathField;
	/**
	 * Starts at "100"; ConfirmHandler accepts only whole numbers from 1 to 100.
	 */
	TextField volumeField;

	/**
	 * False by default; ConfirmHandler reads it to choose between refreshing the editor and adding
	 * a new action.
	 */
	boolean editMode = false;

	private Action2 pendingAction = null;

	/**
	 * Passed to ButtonEditorFrame.handleAction; stays -1 when values is empty.
	 */
	int actionIndex = -1;


	public AddPlayAudioActionFrame(Stage stage, Object[] values) {
		this.owner = stage;
		initStyle(StageStyle.UNDECORATED);

		StackPane stackPanel = new StackPane();
		StageControls.applyBaseStyle(stackPanel,this);
		stackPanel.getStylesheets().add("frames.css");
		stackPanel.getStyleClass().add("baseStage");

		if (values.length > 0) {

			// The last element is used whatever the array length, for example {"x", 3} gives 3. An
			// element that is not an Integer makes the cast throw.
			actionIndex = (int) values[values.length - 1];
		}

		BorderPane mainPane = new BorderPane();

		// ConfirmHandler gets the owning stage so it can tell a ButtonEditorFrame from a
		// FlowEditorStage.
		HBox bottombar = StageControls.createCancelAddBar(this, new ConfirmHandler(this, stage));

		mainPane.setBottom(bottombar);
		BorderPane topbar = StageControls.createTitleBar(this,
				Messages.getMessage("AddPlayAudioActionFrame.Title"));
		// The stage has no native decorations, so only the title bar can move the window.
		installDragHandlers(topbar);
		mainPane.setTop(topbar);

		mainPane.setLeft(buildLeftPane());
		mainPane.setCenter(buildCenterPane());
		mainPane.setRight(buildRightPane());

		stackPanel.getChildren().add(mainPane);

		Scene scene = new Scene(stackPanel, 530, 340);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		// Escape hides the dialog through this scene-level handler.
		scene.setOnKeyPressed(new EscapeKeyHandler(this));

	}

	public void installDragHandlers(BorderPane topbar) {
		topbar.setOnMousePressed(new RecordPressHandler(this));
		topbar.setOnMouseDragged(new DragWindowHandler(this));

	}

	  /**
	   * Builds the whole form: explanation on top, labels on the left, path field and volume row
	   * in the centre, and the choose button on the right. It also assigns audioPathField and
	   * volumeField, which ConfirmHandler and FileChooserHandler read.
	   */
	  private BorderPane buildLeftPane() {
	        BorderPane p = new BorderPane();

	        // TOP: info text
	        Label infoLabel = new Label(Messages.getMessage("AddPlayAudioActionFrame.playback_explain_message"));
	        infoLabel.getStyleClass().add("StandardLabel");
	        infoLabel.setWrapText(true);
	        StageControls.setControlWidth(infoLabel, 475);
	        BorderPane.setMargin(infoLabel, new Insets(20, 20, 0, 20));
	        p.setTop(infoLabel);

	        // LEFT: labels
	        VBox left = new VBox(20);
	        Label audioLabel = new Label(Messages.getMessage("AddPlayAudioActionFrame.Label_audio_file"));
	        audioLabel.getStyleClass().add("StandardLabel");
	        Label volumeLabel = new Label(Messages.getMessage("AddPlayAudioActionFrame.label_audio_volume"));
	        volumeLabel.getStyleClass().add("StandardLabel");

	        left.getChildren().add(audioLabel);
	        left.getChildren().add(volumeLabel);
	        p.setLeft(left);

	        // CENTER: fields (path field + volume row)
	        VBox center = new VBox(10);

	        audioPathField = new TextField();
	        audioPathField.getStyleClass().add("StandardTextfield");
	        audioPathField.setPrefWidth(300);
	        audioPathField.setMaxWidth(300);
	        center.getChildren().add(audioPathField);

	        HBox volumeRow = new HBox(2);

	        volumeField = new TextField();
	        volumeField.getStyleClass().add("StandardTextfield");
	        volumeField.setPrefWidth(70);
	        volumeField.setMaxWidth(70);
	        volumeField.setText("100");

	        volumeRow.getChildren().add(volumeField);

	        Label percentLabel = new Label("%");
	        percentLabel.getStyleClass().add("StandardLabel");
	        volumeRow.getChildren().add(percentLabel);

	        center.getChildren().add(volumeRow);

	        p.setCenter(center);

	        // RIGHT: choose button
	        String lastPathApp = Pref.getInstance().getLastPathAudio();
	        // Picks a start folder for the chooser when no audio folder has been saved yet.
	        if (lastPathApp.isEmpty()) {
	            if (OsUtils.isWindows()) {
	                lastPathApp = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
	            } else {
	                lastPathApp = "\\applications";
	            }
	        }

	        // Captured once when the dialog is built. A folder chosen later in this dialog is
	        // saved to Pref for the next dialog but does not move this dialog's chooser.
	        final String _audioFilePath = lastPathApp;

	        Button choose = new Button(Messages.getMessage("AddPlayAudioActionFrame.Button_choose"));
	        choose.getStyleClass().add("StandardInframeButton");

	        choose.setOnAction(new FileChooserHandler(this, _audioFilePath));

	        p.setRight(choose);

	        // Margins
	        BorderPane.setMargin(center, new Insets(30, 10, 10, 10));
	        BorderPane.setMargin(left, new Insets(33, 10, 10, 20));
	        BorderPane.setMargin(choose, new Insets(27, 10, 10, 10));

	        return p;
	    }


	  /**
	   * Returns an empty box with spacing 10; every control sits in the left pane.
	   */
	  private VBox buildCenterPane() {
	        return new VBox(10);
	    }

	    private VBox buildRightPane() {
	        return new VBox(10);
	    }
}
