/*
 * Shows an undecorated popup that lists the active primary device and the ready secondary devices
 * as cards with name, protocol, IP, platform, size and upgrade badges. The constructor builds all
 * content once through buildContent, which fills the shared content VBox via addHeader, addNote
 * and addDeviceCard; the cards are not refreshed afterwards. A height listener on that VBox
 * resizes the stage and moves it so that it ends at the anchor's y and grows upward. The popup
 * hides itself when it loses focus.
 */
package app.core.device.ui;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.connection.ConnectionTransport;
import app.frames.Messages;
import app.util.StageControls;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DeviceInfoPopup extends Stage {

	/**
	 * Left and right inset in pixels used by headers, notes and cards; headers get the 300 px
	 * width minus twice this, which is 270 px.
	 */
	private final int margin = 15;
	private int popupWidth = 300;
	private int popupHeight = 300;
	/**
	 * Filled by buildContent and watched by the height listener attached in the constructor.
	 */
	private VBox content = new VBox();
	private double anchorY = 0;

	public DeviceInfoPopup(Point2D anchor) {
		anchorY = anchor.getY();
		initStyle(StageStyle.UNDECORATED);

		StackPane mainPane = new StackPane();
		StageControls.applyBaseStyle(mainPane, this);

		BorderPane bp = new BorderPane();


		bp.setTop(buildContent());
		mainPane.getChildren().add(bp);

		// The scene starts only 10 px high; the real height is set by the content height listener
		// once layout measures the VBox.
		Scene sc = new Scene(mainPane, popupWidth, 10);
		sc.setFill(Color.valueOf("#1e1e1e"));
		setScene(sc);


		// keep the popup above the anchor point while the content grows
		content.heightProperty().addListener((observable, oldValue, newValue) -> {
			double h = (double) newValue;
			// Worked example: anchor y 600 and content height 180 give a stage height of 200 and a
			// y of 400, so the popup's bottom edge sits on the anchor.
			setY(anchor.getY() - (h + 20));
			setHeight(h + 20);
			// Both panes get the same fixed height as the stage so they fill it after each resize.
			StageControls.setPaneHeight(mainPane, (int) (h + 20));
			StageControls.setPaneHeight(bp, (int) (h + 20));
		});

		// close on focus lost
		this.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// An oldValue of true means the stage just lost focus, so it hides; gaining focus
				// does nothing.
				if (oldValue)
					hidePopup();
			}
		});

	}

	protected void hidePopup() {
		// Hiding is queued on the FX thread rather than done inside the focus listener that calls
		// this.
		Platform.runLater(() -> hide());
	}

	private VBox buildContent() {

		Label l;

		// primary device
		l = addHeader(content, Messages.getMessage("MultiConnection.label_primary_device"));

		// When there is no active connection, a grey note takes the place of the primary card.
		ClientConnection conn = ConnectionManager.getInstance().findActiveConnection();
		if (conn == null) {
			addNote(content, Messages.getMessage("MultiConnection.primary_device_connected"));
		} else {
			addDeviceCard(content, conn);
		}

		// device secondaries
		l = addHeader(content, Messages.getMessage("MultiConnection.label_secondary_devices"));
		l.setPadding(new Insets(5, 0, 0, 0));
		// The note shows only when the connection list is empty; if connections exist but none
		// pass the filter below, this section stays blank.
		if (ConnectionManager.getInstance().getConnections().size() > 0) {
			for (ClientConnection c : ConnectionManager.getInstance().getConnections()) {
				// Connections whose type is 1 are skipped here, as are those whose device is not
				// ready.
				if (c.getConnectionType() != 1 && c.isDeviceReady()) {
					addDeviceCard(content, c);
				}
			}
		} else {
			addNote(content, Messages.getMessage("MultiConnection.no_secondary_devices_connected"));
		}

		return content;
	}

	private void addNote(VBox parent, String text) {
		Label l;
		l = new Label(text);
		l.setStyle("-fx-text-fill: grey;");
		VBox.setMargin(l, new Insets(4, 0, 0, margin));
		parent.getChildren().add(l);

	}

	private void addDeviceCard(VBox parent, ClientConnection conn) {

		Label l1, l2, l3, l4;

		VBox box = new VBox();
		box.setStyle("-fx-background-radius: 10px;" + "-fx-background-color: #2f2f2f;");
		box.setPadding(new Insets(4, 4, 4, 4));
		VBox.setMargin(box, new Insets(8, margin, 0, margin));

		HBox deviceNameBox = new HBox();
		box.getChildren().add(deviceNameBox);

		// name of device
		if (conn.getDeviceId() == null || conn.getDeviceId().isBlank() || conn.getDeviceId().equalsIgnoreCase("??")) {
			l1 = new Label(conn.getDeviceName());
			l1.setStyle("-fx-text-fill: white;" + "-fx-font-size:14px;");
			deviceNameBox.getChildren().add(l1);
			HBox.setMargin(l1, new Insets(5, 0, 0, 10));
		} else {
			l1 = new Label(conn.getDeviceId());
			l1.setStyle("-fx-text-fill: white;" + "-fx-font-size:14px;");
			deviceNameBox.getChildren().add(l1);
			l1.setMaxWidth(Integer.MAX_VALUE);
			HBox.setMargin(l1, new Insets(5, 0, 0, 10));


			HBox r0 = new HBox();
			// The extra device-name row is left out when the name contains ipad or iphone, in any
			// letter case.
			if (!conn.getDeviceName().toLowerCase().contains("ipad") && !conn.getDeviceName().toLowerCase().contains("iphone")) {
				box.getChildren().add(r0);
				l1 = new Label(Messages.getMessage("MultiConnection.label_device_name"));
				l1.setStyle("-fx-text-fill: #777777;" + "-fx-font-size: 10px;");
				// The label column is 30% of the 300 px popup width, so 90 px, which lines the
				// values up across rows.
				StageControls.setControlWidth(l1, (int) (popupWidth * 0.3));
				HBox.setMargin(l1, new Insets(0, 0, 0, 10));
				r0.getChildren().add(l1);

				l2 = new Label(conn.getDeviceName());
				l2.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-font-size: 10px;");
				r0.getChildren().add(l2);
			}
		}

		// type
		HBox r1 = new HBox();
		box.getChildren().add(r1);
		l1 = new Label("Type");
		l1.setStyle("-fx-text-fill: #777777;" + "-fx-font-size: 10px;");
		StageControls.setControlWidth(l1, (int) (popupWidth * 0.3));
		HBox.setMargin(l1, new Insets(0, 0, 0, 10));
		r1.getChildren().add(l1);

		l2 = new Label(conn.getProtocol().toString());
		l2.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-font-size: 10px;");
		r1.getChildren().add(l2);

		// ip
		HBox r2 = new HBox();
		box.getChildren().add(r2);
		l1 = new Label(Messages.getMessage("MultiConnection.label_network_ip"));
		l1.setStyle("-fx-text-fill: #777777;" + "-fx-font-size: 10px;");
		StageControls.setControlWidth(l1, (int) (popupWidth * 0.3));
		HBox.setMargin(l1, new Insets(0, 0, 0, 10));
		r2.getChildren().add(l1);

		String ip = conn.getActualIp();
		if (conn.getProtocol() == ConnectionTransport.USB && ip.equalsIgnoreCase("127.0.0.1"))
			ip = "Local using ADB";
		l2 = new Label(ip);
		l2.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-font-size: 10px;");
		r2.getChildren().add(l2);

		// platform
		HBox r3 = new HBox();
		box.getChildren().add(r3);
		l1 = new Label(Messages.getMessage("General.platform"));
		l1.setStyle("-fx-text-fill: #777777;" + "-fx-font-size: 10px;");
		StageControls.setControlWidth(l1, (int) (popupWidth * 0.3));
		HBox.setMargin(l1, new Insets(0, 0, 0, 10));
		r3.getChildren().add(l1);

		l2 = new Label(conn.getDeviceType().toString());
		l2.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-font-size: 10px;");
		r3.getChildren().add(l2);


		// Size
		HBox r4 = new HBox();
		box.getChildren().add(r4);
		l3 = new Label(Messages.getMessage("General.button_field_size"));
		l3.setStyle("-fx-text-fill: #777777;" + "-fx-font-size: 10px;");
		StageControls.setControlWidth(l3, (int) (popupWidth * 0.3));
		HBox.setMargin(l3, new Insets(0, 0, 0, 10));
		r4.getChildren().add(l3);

		l4 = new Label(conn.getMaxWidth() + " x " + conn.getMaxHeight());
		l4.setStyle("-fx-text-fill: #aaaaaa;" + "-fx-font-size: 10px;");
		r4.getChildren().add(l4);

		// upgrade badges
		box.getChildren().add(buildBadges(conn));

		parent.getChildren().add(box);

	}

	/**
	 * Adds one badge per option key in a fixed order; createBadge decides each badge's colour from
	 * the connection's upgrade map.
	 */
	private HBox buildBadges(ClientConnection conn) {
		HBox ub = new HBox();
		VBox.setMargin(ub, new Insets(6, 0, 6, 10));
		ub.getChildren().add(createBadge(conn, 1, "Pro"));
		ub.getChildren().add(createBadge(conn, 701, "Multi"));
		ub.getChildren().add(createBadge(conn, 601, "Icon"));
		ub.getChildren().add(createBadge(conn, 101, "Edge"));
		ub.getChildren().add(createBadge(conn, 201, "RGB"));
		ub.getChildren().add(createBadge(conn, 501, "LC"));

		return ub;

	}

	private Node createBadge(ClientConnection conn, int option, String txt) {
		String style = "-fx-font-size: 9px; " + "-fx-text-fill: white; " + "-fx-pref-width:36px; " + "-fx-background-radius:6px;";
		// The fill is blue only when the upgrade map has an entry for the option and that entry is
		// accepted; a missing or unaccepted entry gets grey.
		if (conn.getUpgrades().get(option) != null && conn.getUpgrades().get(option).isAccepted()) {
			style += "-fx-background-color: #2e81dd77;";
		} else {
			style += "-fx-background-color: #67676777;";
		}
		Label bg = new Label(txt);
		bg.setStyle(style);
		bg.setPadding(new Insets(4, 0, 4, 0));
		// An empty ellipsis string means text clipped by the 36 px width is cut off without dots.
		bg.setEllipsisString("");
		bg.setAlignment(Pos.CENTER);
		HBox.setMargin(bg, new Insets(0, 4, 0, 0));
		return bg;
	}

	private Label addHeader(VBox parent, String name) {
		Label l1 = new Label(name);
		l1.setStyle("-fx-text-fill: #ffffff;");
		StageControls.setControlWidth(l1, popupWidth - margin - margin);
		VBox.setMargin(l1, new Insets(10, margin, 0, margin));
		parent.getChildren().add(l1);
		return l1;
	}

	/**
	 * Returns the popupHeight field, which this class leaves at 300, and not the live stage
	 * height.
	 */
	public double getPopupHeight() {
		return popupHeight;
	}

	public double getPopupWidth() {
		return popupWidth;
	}
}
