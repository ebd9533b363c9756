package app.hue;

import app.core.dialogs.ChoiceAlert;
import app.core.dialogs.NotificationWindow;
import app.main.MainStage;
import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.frames.Messages;
import app.settings.events2.RefreshEvent;
import app.util.EventBusHolder;
import app.util.HttpRequests;
import app.util.Settings;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;
import org.json.JSONObject;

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
		BorderPane titleBar = StageControls.createTitleBarWithHandler(MainStage.instance, Messages.getMessage("PhilipsHueConnectingStage.title"), new CancelHandler(this));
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
		titleBar.setOnMousePressed(new DragStartHandler(this));
		
		titleBar.setOnMouseDragged(new DragHandler(this));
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
		Platform.runLater(new StatusUpdater(this, text));
	}
	
	/**
	 * A daemon thread, so a search still running does not keep the JVM alive on exit.
	 */
	private void startBridgeSearch() {
		Task<Void> task = new BridgeSearchTask(this);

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
		Task<Void> task = new BridgePairingTask(this);
		connectThread = new Thread(task);
		connectThread.setDaemon(true);
        connectThread.start();
    }

	/**
	 * Hides through the FX thread, so the worker threads can call it.
	 */
	final void closeStage() {
		Platform.runLater(new StageCloser(this));
		
	}

	static class CancelHandler implements EventHandler<ActionEvent> {
		final PhilipsHueConnectingStage owner;

		@Override
		public void handle(ActionEvent event) {
			onCancelClicked(event);
		}

		/**
		 * Stops whichever worker threads were started; connectThread stays null until a bridge ip is
		 * chosen or forced.
		 */
		public void onCancelClicked(ActionEvent event) {
			// close and cancel - stop any threads..
			if(owner.searchThread != null) {
				owner.searchThread.stop();
			}
			if(owner.connectThread != null) {
				owner.connectThread.stop();
			}
			owner.stage.hide();
		}
		CancelHandler(PhilipsHueConnectingStage stage) {
			owner = stage;
		}
	}

	static class DragStartHandler implements EventHandler<MouseEvent> {
		final PhilipsHueConnectingStage owner;

		/**
		 * Records where inside the window the title bar was grabbed, for use while dragging.
		 */
		public void onMousePressed(MouseEvent event) {
			owner.dragOffsetX = event.getSceneX();
			owner.dragOffsetY = event.getSceneY();
		}

		@Override
		public void handle(MouseEvent event) {
			onMousePressed(event);
		}

		DragStartHandler(PhilipsHueConnectingStage stage) {
			owner = stage;
		}
	}

	static class DragHandler implements EventHandler<MouseEvent> {
		final PhilipsHueConnectingStage owner;

		/**
		 * Screen position minus the grab offset keeps the same grab point; a grab at 50 with the
		 * cursor at 650 puts the window at 600.
		 */
		public void onMouseDragged(MouseEvent event) {
			owner.stage.setX(event.getScreenX() - owner.dragOffsetX);
			owner.stage.setY(event.getScreenY() - owner.dragOffsetY);
		}

		@Override
		public void handle(MouseEvent event) {
			onMouseDragged(event);
		}

		DragHandler(PhilipsHueConnectingStage stage) {
			owner = stage;
		}
	}

	static class StatusUpdater implements Runnable {
		final PhilipsHueConnectingStage owner;
		private final String text;

		/**
		 * Runs on the FX thread, queued by setStatus; the last queued text wins.
		 */
		@Override
		public void run() {
			if (owner.statusLabel != null) {

				owner.statusLabel.setText(text);
			}
		}

		StatusUpdater(PhilipsHueConnectingStage stage, String s) {
			owner = stage;
			text = s;
		}
	}

	/**
	 * Search task: a hueBridgeOverride ip takes priority; otherwise the discovery results are offered
	 * to the user to pick from.
	 */
	static class BridgeSearchTask extends Task<Void> {
		final PhilipsHueConnectingStage owner;

		protected Void searchForBridges() {

			owner.setStatus(Messages.getMessage("PhilipsHue.searching_for_bridges"));
			Logger.getInstance().logInfo("Philips Hue", "Searching for philip hue bridges...");
			// Discovery is queried and logged even when an override is set; the result is only parsed
			// in the else branch.
			String s = HttpRequests.httpGet("https://discovery.meethue.com", "", "", "", null);
			Logger.getInstance().logInfo("Philips Hue", "Search results: " + s);

			String bridgeOverrideIp = Settings.getInstance().getString("hueBridgeOverride", "");
			// A blank value counts as unset, so whitespace alone falls through to discovery.
			if(!bridgeOverrideIp.isBlank()) {
				// a bridge ip was set to override so use that one..
				owner.bridgeIp = bridgeOverrideIp;
				Logger.getInstance().logInfo("Philips Hue", "Forcing connection to bridge on ip " + bridgeOverrideIp);

				// Forcing and starting a connection attempt with the bridge ip set.
				owner.startBridgeConnection();
			} else {
				// No bridge ip to override set, check with the public Discover Service...
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {}

				// Now process the Disovery Service responses
				owner.setStatus(Messages.getMessage("PhilipsHue.parse_bridges_information"));
				JSONArray jresponses;
				// The response must be a JSON array, or the constructor throws a JSONException, which
				// ends the task.
				jresponses = new JSONArray(s);

				// Check if any results where returned, this is an array.
				if (jresponses.length() > 0) {
					ArrayList<String> bridgeIpList = new ArrayList<String>();

					// Process each results
					for (int i = 0; i < jresponses.length(); i++) {
						// parse the json response
						JSONObject jresponse = jresponses.getJSONObject(i);
						if(jresponse != null) {
							// retrieve the information needed to save it in a list...
							String bridgeIp1 = jresponse.getString("internalipaddress");

							// add to a list for json content
							bridgeIpList.add(bridgeIp1);
						} 
					}

					// Check if any bridges were found that where valid to add to the choice list
					if(bridgeIpList.size() == 0) {
						// no bridges detected/found, notify
						owner.reportNoBridgesFound();
						// Placeholder so the choice dialog never opens with an empty list.
						bridgeIpList.add("No Philips Hue Bridges found...");
					}

					// Present the user with a choice to pick from, the bridge in question to connect to.
					Platform.runLater(() -> {
						// Create the choice dialog
						ChoiceAlert dialog = new ChoiceAlert("Select a Hue Bridge:", "Ip of Hue Bridge:", bridgeIpList);

						// Position the dialog within the window / application
						Point p = ThreadUtils.getCenteredPosition(MainStage.instance, 428, 150);
						// Centered on a 428 x 150 area, the size of this stage's scene.
						dialog.setY(p.getY());
						dialog.setX(p.getX());

						// open the dialog
						Optional<String> result = dialog.showAndWait();

						// process the result of the dialog value
						if (result.isPresent()) {
							// This runs on the FX thread; startBridgeConnection only starts a thread,
							// so the dialog callback returns at once.
							owner.bridgeIp = result.get();

							// forcing and starting a connection attempt with the bridge chosen by the user/operator
							owner.startBridgeConnection();
						} else {
							// operator canceled process.
							Logger.getInstance().logInfo("Philips Hue", "Not selected a Bridge. Connection process canceled.");
							// Cancelling the dialog closes the stage without any connect attempt.
							owner.closeStage();
						}
					});
				} else {
					// no bridges detected/found, notify
					owner.reportNoBridgesFound();

					// Alert the user about the case of zero bridges detected
					owner.setStatus(Messages.getMessage("PhilipsHue.msg_no_bridges_found"));

					// Keep the message visible for a moment before closing
					ThreadUtils.sleep(2000);
					// Closes after the no-bridges message has been shown for 2 seconds.
					owner.closeStage();
				}
			}

			// This can return before the user has picked a bridge; the choice is handled later on the
			// FX thread.
			return null;
		}

		@Override
		protected Void call() {
			return searchForBridges();
		}

		BridgeSearchTask(PhilipsHueConnectingStage stage) {
			owner = stage;
		}
	}

	/**
	 * Pairing task: posts a devicetype to the bridge API until it answers with a username, which it
	 * does after its link button is pressed.
	 */
	static class BridgePairingTask extends Task<Void> {
		final PhilipsHueConnectingStage owner;

		protected Void connectToBridge() {
			// Only try to connect when a bridge ip is set, then register a user on the bridge
			if(!owner.bridgeIp.isEmpty()) {
				Bridge bridge = new Bridge();
				bridge.setIp(owner.bridgeIp);

				owner.setStatus("Connecting to Bridge: " + owner.bridgeIp);
				ThreadUtils.sleep(2000);
				owner.setStatus(Messages.getMessage("PhilipsHue.press_the_hue_bridge_button") + " - Bridge ip address(" + owner.bridgeIp + ")");

				boolean finished = false;
				// Polls every 2 seconds with no attempt limit; only a success entry or stopping the
				// thread ends the loop.
				while (!finished) {
					JSONObject jmes = new JSONObject();
					jmes.put("devicetype", "Control_Deck");
					JSONObject jObject = null;
					try {
						String result = HttpRequests.httpPostSimple(BridgeManager.apiUrl(bridge), jmes.toString());

						// decode the result
						JSONArray jArray = new JSONArray(result);

						// only retrieve the first json payload in the array
						jObject = jArray.getJSONObject(0);
					} catch (Exception ignore) {
					}

					// check for the success field; an unreadable answer is retried
					if (jObject != null && jObject.has("success")) {
						// Any first element without "success" is treated as not yet paired and
						// retried.
						finished = true;

						// retrieve username from response
						String username = jObject.getJSONObject("success").getString("username");

						// Save the bridge to our internal state
						bridge.setUser(username);
						// The bridge is added and saved before the reload.
						BridgeManager.addBridge(bridge);
						BridgeManager.saveBridges();
						BridgeManager.reloadBridges();

						Logger.getInstance().logInfo("Philips Hue", "Succesfully connected bridge " + bridge.getUser() + " at ip " + owner.bridgeIp);
					} else {
						// not registered yet (link button not pressed), wait and try again
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// connected
				owner.setStatus(Messages.getMessage("PhilipsHue.connected_to_bridge"));

				// Keep the message visible for a moment before closing
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				owner.closeStage();
			} else {
				Logger.getInstance().logError("Philips Hue", "No valid ip address found, could not connect.");
				NotificationWindow.showError(MainStage.instance, Messages.getMessage("PhilipsHue.could_not_connect"));
				owner.closeStage();
			}
			return null;
		}

		@Override
		protected Void call() {
			return connectToBridge();
		}

		BridgePairingTask(PhilipsHueConnectingStage stage) {
			owner = stage;
		}

	}

	static class StageCloser implements Runnable {
		final PhilipsHueConnectingStage owner;

		// run on the FX thread by closeStage()
		@Override
		public void run() {
			// Every closeStage call posts RefreshEvent(false) before hiding; the title bar close hides
			// without posting it.
			if (owner.statusLabel != null) {
				// close the stage..
				EventBusHolder.getBus().post(new RefreshEvent(false));
				owner.stage.hide();
			}
		}

		StageCloser(PhilipsHueConnectingStage stage) {
			owner = stage;
		}
	}
}
