/*
 * Builds a settings page for Hue bridges with an explanation, a button that opens a modal
 * PhilipsHueConnectingStage over the main stage, and a list of the bridges held in
 * BridgeManager.bridges. The list lives in one VBox field that refreshBridges empties and
 * rebuilds. populate attaches it and triggers a refresh. Each row's disconnect button removes its
 * bridge by IP and calls refreshBridges again, so the list follows the change at once. No field is
 * ever submitted, and hasSaveButton reports false.
 */
package app.settings.pages;

import app.core.theme.CategoryIcons;
import app.frames.Messages;
import app.hue.BridgeManager;
import app.hue.PhilipsHueConnectingStage;
import app.hue.Bridge;
import app.main.MainStage;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * SettingsFrame page for Philips Hue lighting control. Opens the bridge connection dialog,
 * displays connected bridges, and allows disconnecting them.
 */
public class PhilipsHueSettings extends SettingsPage {

	private PromptField explainField = null;
	private PromptField connectButton = null;
	/**
	 * Created once and reused. Because a JavaFX node has a single parent, adding it to a new page
	 * VBox detaches it from any earlier one.
	 */
	private VBox bridgeList = new VBox();

	public PhilipsHueSettings() {
		super(2, 10, Messages.getMessage("Settings.option.philips_hue"), "cat_hue.png");
		setColor(Colors.parseHex(CategoryIcons.getHexColor(12)));
		init();
	}

	@Override
	public void populate(final VBox vbox) {
		addToggleRow(vbox, null, true, null);
		addField(vbox, explainField);
		addField(vbox, connectButton);
		addBridgeList(vbox);
	}

	@Override
	public boolean hasSaveButton() {
		return false;
	}

	private void addBridgeList(final VBox vbox) {
		vbox.getChildren().add(bridgeList);
		bridgeList.setPadding(new Insets(40, 20, 30, 30));
		// Refreshing here makes the list reflect bridges added since the page was last shown, for
		// example through the connect dialog.
		refreshBridges();
	}

	@Override
	protected void init() {
		createExplainField();
		createConnectButton();
	}

	private void createExplainField() {
		explainField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.philips_hue_explain"))
				.build();
	}

	private void createConnectButton() {
		connectButton = new PromptFieldBuilder()
				.setType(ControlType.TYPE_BUTTON)
				.setLabel(Messages.getMessage("SettingsFrame.Label_philips_hue_connect"))
				.setColor("#8080ff")
				.setAction(e -> {
					// A new dialog is built on each click. Owning it by the main stage and making
					// it application-modal blocks the other application windows until it closes.
					var hueCon = new PhilipsHueConnectingStage();
					hueCon.initOwner(MainStage.instance);
					hueCon.initModality(Modality.APPLICATION_MODAL);
					// The position comes from ThreadUtils.getCenteredPosition for the main stage
					// and is applied before show, so the dialog opens there.
					Point location = ThreadUtils.getCenteredPosition(MainStage.instance, 428, 150);
					hueCon.setX(location.getX());
					hueCon.setY(location.getY());
					hueCon.show();
				})
				.build();
	}

	final void refreshBridges() {
		// Clearing first means each call rebuilds every row from BridgeManager.bridges, so
		// repeated calls never duplicate rows.
		bridgeList.getChildren().clear();
		if (BridgeManager.bridges.size() > 0) {
			for (Bridge bridge : BridgeManager.bridges) {
				var row = new HBox(30);
				// The icon image is loaded from the classpath again for every row.
				var icon = new ImageView(new Image(getClass().getResourceAsStream("/resources/cat_hue.png")));
				HBox.setMargin(icon, new Insets(2, 0, 0, 0));
				row.getChildren().add(icon);
				var bridgeLabel = new Label(Messages.getMessage("SettingsFrame.lbl_hue_bridge"));
				bridgeLabel.setStyle(
						"\t-fx-text-fill: #ffffff;" +
						"\t-fx-padding: 0 0 0 0;" +
						"-fx-font-family: 'Poppins';"+
						"-fx-font-size: 14px;");
				row.getChildren().add(bridgeLabel);
				HBox.setMargin(bridgeLabel, new Insets(4, 0, 0, 0));
				var ipLabel = new Label(bridge.getIp());
				ipLabel.setStyle(
						"\t-fx-text-fill: #ffffff;" +
						"\t-fx-padding: 0 0 0 0;" +
						"-fx-font-family: 'Poppins';"+
						"-fx-font-size: 14px;");
				row.getChildren().add(ipLabel);
				HBox.setMargin(ipLabel, new Insets(4, 0, 0, 0));
				var disconnectButton = new Button(Messages.getMessage("SettingsFrame.disconnect_philips_hue"));
				disconnectButton.getStyleClass().add("SettingsButton");
				disconnectButton.setStyle(
						"\t-fx-text-fill: #ffffff;" +
						"\t-fx-padding: 4 20 4 20;" +
						"-fx-font-family: 'Poppins';"+
						"-fx-font-size: 14px;");
				disconnectButton.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent arg0) {
						// Removal is by IP, then the whole list is rebuilt. When the last bridge
						// goes, the 'no bridges' label replaces the rows.
						BridgeManager.removeBridge(bridge.getIp());
						refreshBridges();
					}
				});
				row.getChildren().add(disconnectButton);
				bridgeList.getChildren().add(row);
				VBox.setMargin(row, new Insets(5, 20, 0, 20));
			}
		} else {
			Label none = new Label(Messages.getMessage("SettingsFrame.lbl_no_bridges_found"));
			none.getStyleClass().add("SettingsExplanation");
			none.setWrapText(true);
			bridgeList.getChildren().add(none);
			VBox.setMargin(none, new Insets(20, 20, 20, 20));
		}
	}
}
