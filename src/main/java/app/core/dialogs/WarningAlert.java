/*
 * Warning alert with two caller-chosen buttons, each tied to a Runnable. It centres a 400 by 200
 * box on the screen under the mouse pointer, at construction and again just before showing. After
 * the dialog closes, ask() starts the matching action on a new thread.
 */
package app.core.dialogs;

import java.awt.MouseInfo;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import app.util.ImageCache;

public class WarningAlert extends Alert {
	
	/**
	 * ask() compares the dialog result against these two button types by identity.
	 */
	private ButtonType btnConfirm = null;
	private Runnable confirmAction = null;

	private ButtonType btnCancel = null;
	private Runnable cancelAction = null;
	
	public WarningAlert(String title, String message, ButtonType btnConfirm, Runnable confirmAction, ButtonType btnCancel, Runnable cancelAction) {
		super(AlertType.WARNING, message, new ButtonType[] { btnConfirm, btnCancel } );
		this.btnConfirm = btnConfirm;
		this.btnCancel = btnCancel;
		this.confirmAction = confirmAction;
		this.cancelAction = cancelAction;
		getDialogPane().getStylesheets().add("dialogs.css");
		initStyle(StageStyle.UNDECORATED);
		
		setWidth(400);
		
		setHeaderText(title);
		setContentText(message);
		
		getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
		
		centerOnScreen();
	}
	
	public boolean ask() {
		centerOnScreen();
		showAndWait();
		// Actions run off the JavaFX thread, so UI work inside them needs Platform.runLater.
		// Confirm returns false and cancel returns true, and any other close also returns false. A
		// null action starts a thread that does nothing.
		if (getResult() == btnConfirm) {new Thread(confirmAction).start(); return false; }
		else if (getResult() == btnCancel) { new Thread(cancelAction).start(); return true; }
		else return false;
	}
	
	private void centerOnScreen() {
		double x = MouseInfo.getPointerInfo().getLocation().x;
		double y = MouseInfo.getPointerInfo().getLocation().y;

		try {
			// If no screen meets the pointer rectangle, get(0) throws and the catch keeps the
			// current position.
			Screen screen = Screen.getScreensForRectangle(x, y, 100, 100).get(0);

			double W, H;
			W = 400; // width scaled hardcoded
			H = 200; // height scaled hardcoded

			double centerX = screen.getBounds().getMinX() + screen.getBounds().getWidth() * 0.5;
			double centerY = screen.getBounds().getMinY() + screen.getBounds().getHeight() * 0.5;

			double cx = centerX - W * 0.5;
			double cy = centerY - H * 0.5;

			setX(cx);
			setY(cy);
		} catch (Exception e)
		{
			System.out.println("Error TPAlert screen aware: " + e.getMessage());
		}
	}
}
