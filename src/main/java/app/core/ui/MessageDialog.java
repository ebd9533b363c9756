/*
 * Shows a borderless popup near a screen point with an optional title, body text and documentation
 * link taken from a DocWindow. The stage's min and max size are bound to the inner pane so the
 * window follows the laid-out content. The DocWindow passed in is retained on creation and on each
 * mouse entry, and leaving the pane resets its reference count and calls its close method.
 */
package app.core.ui;

import app.core.model4.DocWindow;
import app.util.StageControls;
import app.util.ThreadUtils;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MessageDialog extends Stage{

	private DocWindow content = new DocWindow();
	private Label titleLabel = new Label();
	private Label bodyLabel = new Label();
	private Hyperlink docLink = new Hyperlink();
	
	private static double defaultOffset = 50;

	public MessageDialog(DocWindow content, double screenX, double screenY) {
		this(content, screenX, screenY, defaultOffset);
	}
	
	public MessageDialog(DocWindow content, double screenX, double screenY, double offset) {

		initStyle(StageStyle.UNDECORATED);

		StackPane mainPane = new StackPane();
		StageControls.applyBaseStyle(mainPane, this);
	
		titleLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 14px;");
		titleLabel.setPadding(new Insets(8,10,0,10));
		titleLabel.setWrapText(true);
		titleLabel.setMinWidth(Double.NEGATIVE_INFINITY);
		
		bodyLabel.setStyle("-fx-text-fill: #ffffff; ");
		bodyLabel.setPadding(new Insets(8,10,8,10));
		bodyLabel.setWrapText(true);
		bodyLabel.setMinWidth(200);
		bodyLabel.setMaxWidth(500);
		bodyLabel.setPrefWidth(500);
		bodyLabel.setMinHeight(Double.NEGATIVE_INFINITY);
		
		docLink.setStyle("-fx-text-fill: #aaaaaa;");
		docLink.setPadding(new Insets(16,10,8,10));
		
		BorderPane innerPane = new BorderPane();
		innerPane.setMaxWidth(500);
		
		// Each section is attached only when its text is non-blank, yet the setter still runs, so
		// the stored value and label text are set even when null or blank.
		if(content.getTitle() != null && !content.getTitle().isBlank()) innerPane.setTop(titleLabel);
		setHeading(content.getTitle());
		
		if(content.getBody() != null && !content.getBody().isBlank()) innerPane.setCenter(bodyLabel);
		setBody(content.getBody());
		
		if(content.getDocUrl() != null && !content.getDocUrl().isBlank()) innerPane.setBottom(docLink);
		setLink(content.getDocUrl());
		
		mainPane.getChildren().add(innerPane);

		Scene dialogScene = new Scene(mainPane,300,Double.NEGATIVE_INFINITY);
		dialogScene.setFill(Color.valueOf("#1e1e1e"));
		setScene(dialogScene);
		
		// Binding both min and max to the inner pane pins the stage to exactly the pane's laid-out
		// width and height.
		minWidthProperty().bind(innerPane.widthProperty());
		maxWidthProperty().bind(innerPane.widthProperty());
		
		minHeightProperty().bind(innerPane.heightProperty());
		maxHeightProperty().bind(innerPane.heightProperty());
		
		content.retain();
		innerPane.setOnMouseEntered(e->{

			content.retain();
		});
		innerPane.setOnMouseExited(e->{

			content.resetRefCount();
			content.close();
		});
		
		// Placing the top-left corner 20 pixels up and left of the given point puts that point
		// inside the popup.
		setX(screenX - 20);
		setY(screenY - 20);
		
		// Deferred with runLater so sizing happens after the constructor returns and the scene
		// holds its content.
		Platform.runLater(()->{
			sizeToScene();
		});
	}

	public void setHeading(String sourceString) {
		content.setTitle(sourceString);
		titleLabel.setText(sourceString);
	}

	public void setBody(String sourceString) {
		content.setBody(sourceString);
		bodyLabel.setText(sourceString);
	}

	public void setLink(String urlString) {
		content.setDocUrl(urlString);
		// The link text is fixed; the URL is used only by the click handler, which passes it to
		// ThreadUtils.openUrl.
		docLink.setText("Link to documentation");
		docLink.setOnAction(e->{
			ThreadUtils.openUrl(urlString);
		});
	}
}
