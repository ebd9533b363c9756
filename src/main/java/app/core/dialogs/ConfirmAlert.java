/*
 * Yes/No confirmation alert that places itself before showing and reports the choice as a boolean.
 * The constructor first centres a 400 by 200 box on the screen under the mouse pointer. ask() then
 * moves it against the main stage when ThreadUtils.computePosition returns a point, blocks in
 * showAndWait, and maps the result.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.main.MainStage;
import app.util.ImageCache;
import app.util.ThreadUtils;

import java.awt.MouseInfo;
import java.awt.Point;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ConfirmAlert extends Alert {

	public ConfirmAlert(String message) {
		super(AlertType.CONFIRMATION, message, new ButtonType[] { ButtonType.YES, ButtonType.NO } );
		getDialogPane().getStylesheets().add("dialogs.css");
		initStyle(StageStyle.UNDECORATED);
		
		setWidth(400);
		
		setHeaderText(Messages.getMessage("General_msg_question_title"));
		setContentText(message);
		
		getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
		
		centerOnScreen();
	}

	/**
	 * Must run on the JavaFX thread, since showAndWait blocks there. It returns true only for YES,
	 * so NO or closing the dialog any other way yields false.
	 */
	public boolean ask() {
		positionOnScreen(null);
		showAndWait();
		if (getResult() == ButtonType.YES) return true;
		else return false;
	}

	private void centerOnScreen() {
		double x = MouseInfo.getPointerInfo().getLocation().x;
		double y = MouseInfo.getPointerInfo().getLocation().y;

		try {
			// The 100 by 100 rectangle at the pointer picks its screen; if no screen matches,
			// get(0) throws and the catch leaves the default position.
			Screen screen = Screen.getScreensForRectangle(x, y, 100, 100).get(0);

			double W, H;
			W = 400; // width scaled hardcoded
			H = 200; // height scaled hardcoded

			double centerX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5;
			double centerY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5;

			// Example: a screen at minX 1920 with width 1920 gives centerX 2880, so cx = 2880 -
			// 200 = 2680.
			double cx = centerX - W * 0.5;
			double cy = centerY - H * 0.5;

			setX(cx);
			setY(cy);
		} catch (Exception e)
		{
			System.out.println("Error TPAlert screen aware: " + e.getMessage());
		}
	}
	
	private void positionOnScreen(Stage owner) {
		if (owner == null)
		{
			owner = MainStage.instance;
		}
		
		// With no main stage the dialog keeps the screen-centred position set in the constructor.
		Point posp = ThreadUtils.computePosition(owner, 400, Math.max(getHeight(), 200));
	    if (posp != null) {
	        setX(posp.x);
	        setY(posp.y);
	    }
	}
}
