/*
 * Shows a 2 px, always-on-top, transparent window that hops right whenever the pointer touches it
 * and changes its tint every ten seconds.
 */
package app.apple;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BouncingWindow extends Stage {

	/**
	 * Daemon timer, so it does not keep the JVM running on its own.
	 */
	private Timer timer = new Timer(true);
	
	StackPane pane = null;
	
	private int startX = 100;
	
	private int size = 2;
	
	public BouncingWindow() {
		
		setAlwaysOnTop(true);
		initStyle(StageStyle.TRANSPARENT);

		pane = new StackPane();
		pane.setStyle("-fx-background-color: #ff000001;");
		
		// Each mouse entry or move shifts the window right by size + 1, which is 3 px with size 2;
		// once x passes 300 it jumps back to 100.
		pane.setOnMouseEntered((evt) -> {
			
			if (getX() > 300) {
				
				setX(100);
			}
			else {
				
				setX(getX() + size + 1);
			}
		});
		
		pane.setOnMouseMoved((evt) -> {

			if (getX() > 300) {

				setX(100);
			}
			else {

				setX(getX() + size + 1);
			}
		});
		
		Scene scene = new Scene(pane, size, size);
		scene.setFill(Color.TRANSPARENT);
		
		setScene(scene);

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer thread, so the style change is posted to the
				// JavaFX thread; for example, col 3 gives "#3f000001".
				Platform.runLater(() -> {
					
					Random r = new Random();
	
					int col = r.nextInt(10);

					pane.setStyle("-fx-background-color: #" + col + "f000001;");
				});
			}
		}
		, 10 * 1000, 10 * 1000);
		
	}
}
