package app.hue;

import app.main.MainStage;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.frames.Messages;
import app.util.StageControls;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Undecorated window that searches for a Hue bridge and then pairs with it on background threads,
 * showing progress in one status label.
 */
public class PhilipsHueConnectingStage extends Stage {
	/**
	 * Self reference so the handler classes can reach the stage through their owner field.
	 */
	PhilipsHueConnectingStage stage = this;
	/**
	 * Scene position of the last title bar press; the drag handler subtracts it from the cursor's
	 * screen position.
	 */
	double dragOffsetX = 0;
	double dragOffsetY = 0;
	Label statusLabel;
	Thread searchThread;
	Thread connectThread;
	/**
	 * Set from the hueBridgeOverride setting or from the user's choice; it must be set before
	 * startBridgeConnection runs.
	 */
	String bridgeIp;
	
	/**
	 * The search starts from the constructor, so status updates can be queued before the stage is
	 * shown.
	 */
	public PhilipsHueConnectingStage() {
		// Must be called before the stage is shown; with no native title bar, the custom one
		// provides closing and dragging.
		initStyle(StageStyle.UNDECORATED);
		// Setup stage style...
		StackPane root = new StackPane();
		StageControls.applyBaseStyle(root, this);
		root.getStylesheets().add("frames.css");
		root.getStyleClass().add("baseStage");
		
		// add the root borderpane to set all the content in..
		BorderPane borderPane = new BorderPane();
		
		// Setup a title bar itself, its close button cancels the search and connection
		BorderPane titleBar = StageControls.createTitleBarWithHandler(MainStage.instance, Messages.getMessage("PhilipsHueConnectingStage.title"), new PhilipsHueConnectingStage$1(this));
		setupDragging(titleBar);
		
		borderPane.setTop(titleBar);
		borderPane.setLeft(createLeftPanel());
		borderPane.setCenter(createCenterPanel());
		borderPane.setRight(createRightPanel());

		root.getChildren().add(borderPane);
		// The 428 x 150 size matches the area used to center the bridge choice dialog.
		Scene scene = new Scene(root, 428, 150);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		// perform the search..
		startBridgeSearch();
		
	}
	
	public void setupDragging(BorderPane titleBar) {
		titleBar.setOnMousePressed(new PhilipsHueConnectingStage$2(this));
		
		titleBar.setOnMouseDragged(new PhilipsHueConnectingStage$3(this));
	}
	
	private VBox createLeftPanel() {
		// Create the left pane..
		VBox leftPane = new VBox(20);
		return leftPane;
	}

	private VBox createCenterPanel() {
		// Create the center pane..
		VBox centerPane = new VBox(10);
		
		// Status label...
		statusLabel = new Label("Loading...");
		statusLabel.getStyleClass().add("SettingCategoryTitle");
		statusLabel.setWrapText(true);
		VBox.setMargin(statusLabel, new Insets(20,10,10,10));
		
		centerPane.getChildren().add(statusLabel);

		
		return centerPane;
	}

	private VBox createRightPanel() {
		VBox rightPane = new VBox(10);
		return rightPane;
	}

	/**
	 * Callable from the worker threads; the label itself is changed only on the FX thread.
	 */
	public void setStatus(String text) {
		Platform.runLater(new PhilipsHueConnectingStage$4(this, text));
	}
	
	/**
	 * A daemon thread, so a search still running does not keep the JVM alive on exit.
	 */
	private void startBridgeSearch() {
		Task<Void> task = new PhilipsHueConnectingStage$5(this);

		searchThread  = new Thread(task);
		searchThread.setDaemon(true);
        searchThread.start();
	}
	
	/**
	 * Only writes hueBridgeOverride instructions to the log; the status label is not changed here.
	 */
	final void reportNoBridgesFound() {
		// no bridges detected/found, log how a bridge ip can be forced
		Logger.getInstance().logInfo("Philips Hue", "No Philips Hue Bridges found. ");
		Logger.getInstance().logInfo("Philips Hue", " ");
		Logger.getInstance().logInfo("Philips Hue", "** If you want to force connect a Philips Hue Bridge by its ip address you can do the following:");
		Logger.getInstance().logInfo("Philips Hue", "** ");
		Logger.getInstance().logInfo("Philips Hue", "** 1.) Fully Close Control Deck desktop. (using the icon in the system tray)");
		Logger.getInstance().logInfo("Philips Hue", "** 2.) Open the config.properties file in the data directory of Control Deck (" + AppPaths.getDataFolder() + ") ");
		Logger.getInstance().logInfo("Philips Hue", "** 3.) Add the following line: 'hueBridgeOverride=<ip>' without the qoutes and use the ip of the Bridge without the brackets.");
		Logger.getInstance().logInfo("Philips Hue", "**     Example: hueBridgeOverride=192.168.1.100");
		Logger.getInstance().logInfo("Philips Hue", "** 4.) Save the file and restart Control Deck.");
		Logger.getInstance().logInfo("Philips Hue", "** 5.) During the Hue connection process it will force try to connect on the ip given. ");
		Logger.getInstance().logInfo("Philips Hue", "** ");
	}
	
    /**
     * Called from the search task, either on its worker thread or from the FX thread after the
     * dialog closes.
     */
    protected void startBridgeConnection() {
		Task<Void> task = new PhilipsHueConnectingStage$6(this);
		connectThread = new Thread(task);
		connectThread.setDaemon(true);
        connectThread.start();
    }

	/**
	 * Hides through the FX thread, so the worker threads can call it.
	 */
	final void closeStage() {
		Platform.runLater(new PhilipsHueConnectingStage$7(this));
		
	}
}
