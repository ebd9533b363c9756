/*
 * Borderless 260 by 350 window holding a page settings panel above an empty footer. It registers
 * itself on the shared event bus at construction and receives DismissableEvent posts. Those posts
 * switch whether losing focus closes the window, and OverlayFocusListener does the closing and
 * unregistering.
 */
package app.ui.overlay;

import app.core.model4.Page;
import app.core.pages.PageSettingsListener;
import app.core.pages.PageSettingsPanel;
import app.options.PageEditorPanel;
import app.ui.event.DismissableEvent;
import app.util.EventBusHolder;
import app.util.StageControls;

import com.google.common.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class OverlayStage extends Stage {

	private Page config = null;
	private PageSettingsListener parent = null;

	/**
	 * Starts true, so the first focus loss closes the overlay unless an event has cleared the
	 * flag. It is atomic because bus subscribers run on whichever thread posts, while the focus
	 * listener reads it on the FX thread.
	 */
	AtomicBoolean dismissable = new AtomicBoolean(true);

	public OverlayStage(Page config, PageSettingsListener parent, PageEditorPanel pageEditor) {
		this.config = config;
		this.parent = parent;

		this.initStyle(StageStyle.TRANSPARENT);
		// Paired with the unregister call in OverlayFocusListener; until that runs, the bus keeps
		// a reference to this stage.
		EventBusHolder.getBus().register(this);

		StackPane main = new StackPane();
		main.setStyle("-fx-background-color: #444444;");
		StageControls.applyBaseStyle(main, this);

		BorderPane content = new BorderPane();
		content.setTop(buildContent(pageEditor));
		content.setBottom(buildFooter());
		content.setStyle("-fx-background-color: #444444;");
		main.getChildren().add(content);

		Scene scene = new Scene(main, 260, 350);
		scene.setFill(Color.valueOf("#444444"));
		setScene(scene);
		
		focusedProperty().addListener(new OverlayFocusListener(this));
		
	}


	private VBox buildContent(PageEditorPanel pageEditor) {
		VBox content = new VBox();
		content.setStyle("-fx-background-color: #00000000;");


		PageSettingsPanel settingsPanel = new PageSettingsPanel(this.config, 260, this.parent, pageEditor, this);
		content.getChildren().add(settingsPanel);

		return content;
	}

	private HBox buildFooter() {
		HBox header = new HBox();
		StageControls.setNodeWidth(header, 260);

		return header;
	}

	@Subscribe
	public void onDismissableStateChange(DismissableEvent event) {
		System.err.println("Dismissable state changed: " + event.isDismissable());
		dismissable.set(event.isDismissable());
		// Deferred to the FX thread because the subscriber runs on the posting thread. Focusing
		// the window again means the next focus loss changes focus from true to false, which is
		// the change the listener needs in order to close it.
		if (event.isDismissable()) Platform.runLater(() -> {
			this.toFront();
			this.requestFocus();
		});
	}
}
