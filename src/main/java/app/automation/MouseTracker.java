/*
 * Shows a small always-on-top window with the current screen pointer position as whole-number x,
 * y, read through a JavaFX Robot every 100 ms by an endlessly repeating Timeline. The constructor
 * only builds the scene; nothing updates or appears until start() plays the timeline and shows the
 * stage. The Timeline fires on the JavaFX thread, which is where the Robot is read.
 */
package app.automation;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MouseTracker extends Stage {

    private Label statusLabel;
    private Timeline timeline;
    private Robot robot;

    public MouseTracker() {
        statusLabel = new Label("Mouse Location: ");
        statusLabel.setStyle("-fx-font-size: 30px;");
        statusLabel.setPadding(new Insets(20));

        VBox root = new VBox(statusLabel);
        Scene scene = new Scene(root, 300, 100);

        this.setTitle("Mouse Location Tracker");
        this.setScene(scene);
        this.setAlwaysOnTop(true);

        // Initialize the Robot
        robot = new Robot();

        // Initialize the Timeline to update the location
        timeline = new Timeline(
                new KeyFrame(Duration.millis(100), event -> updateLocation())
        );
        timeline.setCycleCount(Timeline.INDEFINITE);
    }

    private void updateLocation() {
        double mouseX = robot.getMouseX();
        double mouseY = robot.getMouseY();
        statusLabel.setText((int) mouseX + ", " + (int) mouseY);
    }

    public void start() {
        timeline.play();
        this.show();
    }
}
