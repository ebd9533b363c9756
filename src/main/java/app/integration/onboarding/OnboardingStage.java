/*
 * An undecorated wizard window walks through the pages of an IntegrationCategory, placing one page
 * in the center and a two-button footer below it. stepIndex is the shared cursor: the footer
 * buttons move it, and so do the @Subscribe handlers. Those handlers react to connection events
 * from the event bus and switch to the FX thread before touching the UI. updateStep rebuilds the
 * page and footer for the current index and may skip ahead on its own. Each way of closing the
 * window unregisters it from the bus, which the constructor registers it on first.
 */
package app.integration.onboarding;

import app.core.ui.base.BaseComponent;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.hue.BridgeManager;
import app.hue.model.HueConnectedMsg;
import app.hue.model.StringList;
import app.lightroom.LightroomConnector;
import app.services.lightroom.events.LightroomConnectedMsg;
import app.obs.events.ConnectedEvent;
import app.obs.events.ObsAuthFailedEvent;
import app.obs.events.ObsAuthSuccessEvent;
import app.obs.events.ObsOnboardingStateDoneMsg;
import app.obs2.ObsManager;
import app.services.photoshop.events.PhotoshopConnectedMsg;
import app.twitch.event2.TwitchConnectedMsg;
import app.util.EventBusHolder;
import app.util.HttpRequests;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class OnboardingStage extends Stage {

	/**
	 * Pointer offset inside the window, taken on press. For example, a press at sceneX 40 followed
	 * by a drag to screenX 540 puts the window's X at 500, so the cursor keeps its grip point.
	 */
	double dragStartX = 0;
	double dragStartY = 0;

	BorderPane contentPane = new BorderPane();
	/**
	 * Created by buildFooter; updateStep clears and refills it, so it must exist before the first
	 * updateStep.
	 */
	private HBox buttonBar = null;
	private VBox footer = null;
	/**
	 * Stays null when the flow's guide URL is blank, which is why every use checks for null.
	 */
	private HBox guideBox = null;

	// Placeholder buttons, replaced once the first step is shown
	private Button leftPlaceholder = null;
	private Button rightPlaceholder = null;

	private Button cancelButton = null;
	private Button nextButton = null;
	private Button previousButton = null;
	private Button closeButton = null;
	/**
	 * Never visible but still managed, so on the last step it fills the left half and closeButton
	 * keeps the same width as elsewhere.
	 */
	private Button hiddenButton = null;

	/**
	 * The page node currently shown; the event handlers search it for status controls tagged with
	 * userData.
	 */
	private VBox currentStep = null;

	/**
	 * Zero-based index into flow.getPages().
	 */
	private int stepIndex = 0;

	private IntegrationCategory flow = null;

	public OnboardingStage(IntegrationCategory flow) {
		// Registration happens first; the title-bar, cancel, close and guide handlers all
		// unregister before close().
		EventBusHolder.getBus().register(this);

		this.flow = flow;

		initStyle(StageStyle.UNDECORATED); // Removes the title bar

		StackPane rootNode = new StackPane();

		StageControls.applyBaseStyle(rootNode, this);
		rootNode.getStylesheets().add("frames.css");
		rootNode.getStylesheets().add("onboarding.css");
		rootNode.getStyleClass().add("baseStage");

		// The footer must be built before updateStep runs at the end, because it creates buttonBar
		// and all the buttons.
		contentPane.setBottom(buildFooter());

		BorderPane titleBarPane = StageControls.createTitleBarWithHandler(this, "", (event) -> {
			EventBusHolder.getBus().unregister(this);
			close();
		});

		attachDragHandlers(titleBarPane);

		contentPane.setTop(titleBarPane);
		rootNode.getChildren().add(contentPane);

		Scene dialogScene = new Scene(rootNode, 600, 720);
		dialogScene.setFill(Color.valueOf("#1e1e1e"));

		setScene(dialogScene);
		// Centers the window on the main stage using the same 600x720 size as the scene.
		Point position = ThreadUtils.getCenteredPosition(MainStage.instance, 600, 720);
		setX(position.x);
		setY(position.y);

		// The first call swaps the "Error" placeholders for the real buttons of step 0.
		updateStep();
	}

	private void updateStep() {
		// Only clamps from above. With 3 pages, an index of 4 that was pushed by a late event
		// becomes 2, the last page.
		if (stepIndex > flow.getPages().size() - 1) {
			stepIndex = flow.getPages().size() - 1;
		}

		// build() is called again on every visit, so currentStep is the freshly returned node.
		currentStep = flow.getPages().get(stepIndex).build();
		contentPane.setCenter(currentStep);
		// Removes whichever buttons were shown before; on the first call these are the
		// placeholders.
		buttonBar.getChildren().clear();

		// Visible and managed are both switched, so a hidden guide box takes no layout space; it
		// returns only on step 0.
		if (guideBox != null) {
			guideBox.setVisible(false);
			guideBox.setManaged(false);
		}

		// With a single page, index 0 takes this first branch, so cancel and next appear; next
		// then does nothing because hasNextStep is false.
		if (stepIndex == 0) {
			buttonBar.getChildren().add(cancelButton);
			buttonBar.getChildren().add(nextButton);

			if (guideBox != null) {
				guideBox.setVisible(true);
				guideBox.setManaged(true);
			}
		} else if (stepIndex == flow.getPages().size() - 1) {
			buttonBar.getChildren().add(hiddenButton);
			buttonBar.getChildren().add(closeButton);
		} else {
			buttonBar.getChildren().add(previousButton);
			buttonBar.getChildren().add(nextButton);
		}

		HBox.setHgrow(cancelButton, Priority.ALWAYS);
		HBox.setHgrow(nextButton, Priority.ALWAYS);
		HBox.setHgrow(previousButton, Priority.ALWAYS);
		HBox.setHgrow(closeButton, Priority.ALWAYS);

		// Re-enabled on every step, because the branches below may disable it until an event
		// advances the flow.
		nextButton.setDisable(false);

		// With existing scenes, the recursive call renders step 2 instead. Otherwise OBS is reset
		// and next stays disabled until onObsOnboardingStateDoneMsg advances.
		if (flow.getIntegrationId() == 6 && stepIndex == 1) {
			if (ObsManager.getInstance().getScenes().size() > 0) {
				// Autostep. If there are scenes already, there is no need stop here
				stepIndex += 1;
				updateStep();
			} else {
				// No scenes found yet, reset OBS and wait
				ObsManager.getInstance().reset();
				nextButton.setDisable(true);
			}
		} else if (flow.getIntegrationId() == 15 && stepIndex == 1) {
			if (BridgeManager.bridges.size() > 0) {
				// Autostep. If there are bridges already detected, there is no
				// need stop here
				stepIndex += 1;
				updateStep();
			} else {
				// The HTTP lookup runs off the FX thread. Its result reaches the UI only through
				// the posted StringList, which onOnboardingStateHueBridgesListMsg puts into the
				// combo box.
				new Thread(() -> {
					String result = HttpRequests.httpGet("https://discovery.meethue.com", "", "", "", null);
					JSONArray bridges = new JSONArray(result);

					// An empty array posts nothing, and null entries are skipped, so the combo box
					// keeps its previous items.
					if (bridges.length() > 0) {
						ArrayList<String> foundBridgesList = new ArrayList<>();
						for (int i = 0; i < bridges.length(); i++) {
							if (bridges.getJSONObject(i) != null) {
								foundBridgesList.add(bridges.getJSONObject(i).getString("internalipaddress"));
							}
						}

						if (foundBridgesList.size() != 0) {
							EventBusHolder.getBus().post(new StringList(foundBridgesList));
						}
					} else {
						return;
					}
				}).start();
			}
		} else if (flow.getIntegrationId() == 11 && stepIndex == 2) {
			// Skips to step 3 when a stored Twitch user id is non-blank and differs from "0000".
			// Otherwise next stays disabled until onOnboardingStateTwitchConnectedMsg advances.
			if (!Pref.getInstance().getTwitchUserId().isBlank()
					&& !Pref.getInstance().getTwitchUserId().equalsIgnoreCase("0000")) {
				// Autostep. If the user has a twitch id set-up, go to next step
				stepIndex += 1;
				updateStep();
			} else {
				nextButton.setDisable(true);
			}
		} else if (flow.getIntegrationId() == 20 && stepIndex == 1) {
			// Restarts the connector when step 1 is shown; the advance comes from
			// onLightroomIsConnectedMsg.
			LightroomConnector.getInstance().restartThread();
		} else if (flow.getIntegrationId() == 20 && stepIndex == 2) {
			Pref.getInstance().setLrEnabled(true);
			Pref.getInstance().setLightroomEnabled(true);
		} else if (flow.getIntegrationId() == 19 && stepIndex == 1) {
			// Next stays disabled until onPhotoshopOnboardingStateConnectedMsg advances the flow.
			nextButton.setDisable(true);
		}
	}

	public void attachDragHandlers(BorderPane pane) {
		pane.setOnMousePressed((MouseEvent event) -> {
			dragStartX = event.getSceneX();
			dragStartY = event.getSceneY();
		});

		pane.setOnMouseDragged((MouseEvent event) -> {
			setX(event.getScreenX() - dragStartX);
			setY(event.getScreenY() - dragStartY);
		});
	}

	/**
	 * Creates every button once; updateStep only chooses which two sit in buttonBar. The guide
	 * box, when present, is added above buttonBar.
	 */
	public VBox buildFooter() {
		this.footer = new VBox();

		this.buttonBar = new HBox();
		this.buttonBar.setAlignment(Pos.BOTTOM_RIGHT);

		// Placeholder buttons, replaced once the first step is shown
		leftPlaceholder = new Button("Error");
		// A large preferred width plus Priority.ALWAYS makes the two buttons in the bar split its
		// width equally.
		leftPlaceholder.setPrefWidth(2500);
		leftPlaceholder.getStyleClass().add("secundaryButton");

		rightPlaceholder = new Button("Error");
		rightPlaceholder.setPrefWidth(2500);
		rightPlaceholder.getStyleClass().add("primaryButton");

		nextButton = new Button(Messages.getMessage("General_next"));
		nextButton.setPrefWidth(2500);
		nextButton.getStyleClass().add("primaryButton");
		nextButton.setOnAction((event) -> {
			// Does nothing on the last page, so the index never runs past the page list from here.
			if (hasNextStep()) {
				stepIndex += 1;
				updateStep();
			}
		});

		previousButton = new Button(Messages.getMessage("General_previous"));
		previousButton.setPrefWidth(2500);
		previousButton.getStyleClass().add("secundaryButton");
		previousButton.setOnAction((event) -> {
			// Unguarded, but previousButton is only shown on middle steps, where stepIndex is at
			// least 1.
			stepIndex -= 1;
			updateStep();
		});

		cancelButton = new Button(Messages.getMessage("General_cancel"));
		cancelButton.setPrefWidth(2500);
		cancelButton.getStyleClass().add("secundaryButton");
		cancelButton.setOnAction((event) -> {
			EventBusHolder.getBus().unregister(this);
			close();
		});

		closeButton = new Button(Messages.getMessage("General.close"));
		closeButton.setPrefWidth(2500);
		closeButton.getStyleClass().add("primaryButton");
		closeButton.setOnAction((event) -> {
			// Posts a BaseComponent event for other subscribers before this stage unregisters and
			// closes; the guide button does the same.
			EventBusHolder.getBus().post(new BaseComponent());
			EventBusHolder.getBus().unregister(this);
			close();
		});

		hiddenButton = new Button("");
		hiddenButton.setPrefWidth(2500);
		hiddenButton.setVisible(false);

		buttonBar.getChildren().add(leftPlaceholder);
		buttonBar.getChildren().add(rightPlaceholder);

		HBox.setHgrow(leftPlaceholder, Priority.ALWAYS);
		HBox.setHgrow(rightPlaceholder, Priority.ALWAYS);

		// Outer edges get 10 and the shared middle gap gets 5 per side, with 10 below, for every
		// left/right pair.
		HBox.setMargin(cancelButton, new Insets(0, 5, 10, 10));
		HBox.setMargin(closeButton, new Insets(0, 10, 10, 5));

		HBox.setMargin(leftPlaceholder, new Insets(0, 5, 10, 10));
		HBox.setMargin(rightPlaceholder, new Insets(0, 10, 10, 5));

		HBox.setMargin(previousButton, new Insets(0, 5, 10, 10));
		HBox.setMargin(nextButton, new Insets(0, 10, 10, 5));

		// Only show the guide box when the flow has a guide URL
		if (!flow.getGuideUrl().isBlank()) {
			guideBox = new HBox();
			guideBox.getStyleClass().add("IntegrationOnboardingGuideBox");

			Label guideLabel = new Label(Messages.getMessage("IntegrationOnboarder.guide_text"));
			guideLabel.setWrapText(true);
			guideLabel.getStyleClass().add("IntegrationOnboardingGuideLabel");
			guideBox.getChildren().add(guideLabel);

			StackPane guideBtnWrapper = new StackPane();
			guideBtnWrapper.setMinWidth(150);

			Button guideBtn = new Button(Messages.getMessage("General.guide"));
			guideBtn.getStyleClass().add("IntegrationOnboardingGuideButton");
			guideBtn.setMinWidth(130);
			guideBtn.setOnAction((event) -> {
				// Opens the guide and then closes the wizard exactly like closeButton.
				ThreadUtils.openUrl(flow.getGuideUrl());

				// Close the stage
				EventBusHolder.getBus().post(new BaseComponent());
				EventBusHolder.getBus().unregister(this);
				close();
			});

			guideBtnWrapper.getChildren().add(guideBtn);

			guideBox.getChildren().add(guideBtnWrapper);

			// Insert it into the footer
			this.footer.getChildren().add(guideBox);

			VBox.setMargin(guideBox, new Insets(0, 20, 30, 20));
		}

		this.footer.getChildren().add(buttonBar);

		return this.footer;
	}

	protected boolean hasNextStep() {
		// True on every page except the last index.
		if (stepIndex == flow.getPages().size() - 1)
			return false;

		return true;
	}

	@Subscribe
	public void onLightroomIsConnectedMsg(LightroomConnectedMsg msg) {
		if (flow.getIntegrationId() == 20) {
			// Bus events may arrive on another thread, so label and step changes are queued onto
			// the FX thread. The node tagged 20 is assumed to be a Label.
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 20);
				if (nd != null) {
					((Label) nd).setText("Connected!");
				}

				// The current step is not checked. An event arriving on any step advances once,
				// and updateStep caps the index at the last page.
				stepIndex += 1;
				updateStep();
			});
		}
	}

	@Subscribe
	public void onObsOnboardingStateAuthenticationFailedMsg(ObsAuthFailedEvent msg) {
		// Only updates the status label; the step stays put.
		if (flow.getIntegrationId() == 6) {
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 6);
				if (nd != null) {
					((Label) nd).setText(Messages.getMessage("IntegrationOnboarder.Obs.status_authentication_failed"));
				}
			});
		}
	}

	@Subscribe
	public void onObsOnboardingStateConnectedMsg(ConnectedEvent msg) {
		if (flow.getIntegrationId() == 6) {
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 6);
				if (nd != null) {
					((Label) nd).setText(Messages.getMessage("IntegrationOnboarder.status_connecting"));
				}
			});
		}
	}

	@Subscribe
	public void onObsOnboardingStateRetrievingDataMsg(ObsAuthSuccessEvent msg) {
		if (flow.getIntegrationId() == 6) {
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 6);
				if (nd != null) {
					((Label) nd)
							.setText(Messages.getMessage("IntegrationOnboarder.Obs.status_connected_retrieving_data"));
				}
			});
		}
	}

	@Subscribe
	public void onObsOnboardingStateDoneMsg(ObsOnboardingStateDoneMsg msg) {
		if (flow.getIntegrationId() == 6) {
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 6);
				if (nd != null) {
					((Label) nd).setText(Messages.getMessage("IntegrationOnboarder.Obs.status_done"));
				}

				// Releases the wait set up in updateStep, where next was disabled on step 1.
				stepIndex += 1;
				updateStep();
			});
		}
	}

	@Subscribe
	public void onPhotoshopOnboardingStateConnectedMsg(PhotoshopConnectedMsg msg) {
		if (flow.getIntegrationId() == 19) {
			Platform.runLater(() -> {
				stepIndex += 1;
				updateStep();
			});
		}
	}

	@Subscribe
	public void onOnboardingStateHueBridgesListMsg(StringList msg) {
		if (flow.getIntegrationId() == 15) {
			Platform.runLater(() -> {
				Node nd = findNodeByUserData(currentStep, 15);
				if (nd != null) {
					// The node tagged 15 is assumed to be a String ComboBox; its items are
					// replaced, not appended.
					@SuppressWarnings("unchecked")
					ComboBox<String> cboList = (ComboBox<String>) nd;
					cboList.getItems().clear();
					cboList.getItems().addAll(msg.getItems());
				}
			});
		}
	}

	@Subscribe
	public void onOnboardingStateHueConnected(HueConnectedMsg msg) {
		if (flow.getIntegrationId() == 15) {
			Platform.runLater(() -> {
				stepIndex += 1;
				updateStep();
			});
		}
	}

	@Subscribe
	public void onOnboardingStateTwitchConnectedMsg(TwitchConnectedMsg msg) {
		if (flow.getIntegrationId() == 11) {
			Platform.runLater(() -> {
				stepIndex += 1;
				updateStep();
			});
		}
	}

	/**
	 * Depth-first search in child order that returns the first node whose userData equals id, or
	 * null. Non-null userData must be an Integer, and a Pane whose own tag doesn't match is still
	 * searched.
	 */
	private Node findNodeByUserData(Pane parent, int id) {
		for (Node node : parent.getChildren()) {
			if (node.getUserData() != null && (int) node.getUserData() == id) {
				return node;
			} else if (node instanceof Pane nd) {
				Node out = findNodeByUserData(nd, id);
				if (out != null) {
					return out;
				}
			}
		}

		return null;
	}
}
