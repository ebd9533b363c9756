/*
 * Information alert whose content is a custom wrapped white label in place of the stock content
 * text. It is built with no buttons. showCentered places it relative to the main stage, or the
 * onboarding wizard when there is none, before blocking in showAndWait.
 */
package app.core.dialogs;

import app.main.MainStage;
import app.onboarding.OnboardingWizard;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;

import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class InfoAlert extends Alert {

	public InfoAlert(String title, String message) {
		super(AlertType.INFORMATION, message, new ButtonType[] { });
		getDialogPane().getStylesheets().add("dialogs.css");
		initStyle(StageStyle.UNDECORATED);
		
		setWidth(400);
		
		setHeaderText(title);
		
		// The label is fixed at 360 pixels inside 20-pixel side padding, which fills the 400-pixel
		// width set above.
		HBox hbox = new HBox();
		Label label = new Label(message);
		StageControls.setControlWidth(label, 360);
		label.setWrapText(true);
		label.setStyle("-fx-text-fill: #ffffff;-fx-font-size: 13px;-fx-line-spacing: 2px;");
		hbox.getChildren().add(label);
		hbox.setPadding(new Insets(10, 20, 0, 20));
		
		getDialogPane().setContent(hbox);
		getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		
		Stage stage = (Stage) getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
	}
	
	public void showCentered() {
		positionOnScreen(null);
		showAndWait();
	}
	
	private void positionOnScreen(Stage owner) {
		if (owner == null)
		{
			owner = MainStage.instance;
		}
		
		if (owner == null)
		{
			owner = OnboardingWizard.instance;
		}
		
		// Before the alert is shown its height may be NaN, and then 200 is used; otherwise the
		// height is at least 200, so 150 gives 200 and 320 gives 320.
		double height = 200;
	    if (!Double.isNaN(getHeight())) height = Math.max(getHeight(), 200); 
	    
	    // With neither stage open the dialog keeps its default position.
	    Point posp = ThreadUtils.computePosition(owner, 400, height);
	    if (posp == null) return;
	    setX(posp.x);
	    setY(posp.y);
	}
}
