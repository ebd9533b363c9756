/*
 * Builds the JavaFX dialogs that advertise the pro upgrade, and decides whether a gated feature
 * may go ahead. showGoProDialog shows a fixed header over a scrolling list of feature panels; two
 * buttons replace that list with purchase steps for a platform. handleUpgrade first checks the
 * per-instance preference and then, depending on the mode, may call showUpgradeWarning. It records
 * every feature and tier pair it handles in the static shownUpgrades list, which wasShown and
 * isShown read. Both dialogs block in showAndWait, so callers must be on the JavaFX application
 * thread.
 */
package app.upgrades;

import app.main.MainStage;
import app.border.upgrade.ProUpgrade;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Pair;

public class UpgradeDialogs {

	/**
	 * Result codes that handleUpgrade hands back; callers compare its return value against these.
	 */
	public static int RESULT_SHOW = 1;
	public static int RESULT_SKIP = 2;

	/**
	 * Feature id and tier pairs that handleUpgrade has already handled, shared by every caller for
	 * the life of the class. markShown keeps the entries unique, and wasShown scans the list
	 * linearly.
	 */
	public static ArrayList<Pair<Integer, Integer>> shownUpgrades = new ArrayList<>();

	/**
	 * Shows the GoPro Dialog.
	 * @param super_dialog the calling stage, may be null
	 */
	public static void showGoProDialog(Stage super_dialog) {

		// Undecorated, so there is no title bar and no automatic placement; the position is set by
		// hand just below.
		Dialog dialog = new Dialog<>();
		dialog.initStyle(StageStyle.UNDECORATED);

		if (super_dialog == null) {
			MainStage mainStage = MainStage.instance;
		}

		//We want to center this window on the main stage cause it doesn't get it automatically
		Point location = ThreadUtils.getCenteredPoint(MainStage.instance, 450, 500);
		// The size given to getCenteredPoint, 450 by 500, matches the 450 width used for the
		// header and the scroller.
		dialog.setX(location.x);
		dialog.setY(location.y);

		VBox headerPane = new VBox();
		headerPane.getStyleClass().add("header");
		StageControls.setPaneWidth(headerPane, 450);

		BorderPane iconPane = new BorderPane();
		Image proIcon = UpgradePanels.createIcon(1, 64, 64);
		ImageView proIconView = new ImageView(proIcon);
		proIconView.getStyleClass().add("headerIcon");
		// Insets run top, right, bottom, left, so the icon gets a 30px gap on its right.
		BorderPane.setMargin(proIconView, new Insets(10,30,10,0));
		Label  proTitle = new Label(Messages.getMessage("Upgrades.GoPro_title"));
		proTitle.getStyleClass().add("headerTitle");
		BorderPane.setMargin(proTitle, new Insets(10,20,0,20));
		Label proTitle2 = new Label(Messages.getMessage("Upgrades.GoPro_description"));
		proTitle2.getStyleClass().add("headerSubTitle");
		StageControls.setControlWidth(proTitle2, 410);
		BorderPane.setMargin(proTitle2, new Insets(10,20,20,20));

		// Title on the left, icon on the right, and the description spanning the bottom.
		iconPane.setLeft(proTitle);
		iconPane.setRight(proIconView);
		iconPane.setBottom(proTitle2);

		headerPane.getChildren().add(iconPane);

		// Both purchase-step handlers below capture this row so they can collapse it.
		Pane baseVsPro = UpgradePanels.createBaseVsProRow();
		VBox.setMargin(baseVsPro, new Insets(0,0,10,0));
		headerPane.getChildren().add( baseVsPro );

		//List of features
		VBox proPane = new VBox();

		ScrollPane scroller = new ScrollPane();
		scroller.getStyleClass().add("ActionListPane");
		// Fit-to-width together with the NEVER horizontal policy makes the content follow the
		// viewport width, so only vertical scrolling happens.
		scroller.setFitToWidth(true);
		StageControls.setControlHeight(scroller, 410);
		StageControls.setControlWidth(scroller, 450);
		scroller.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

		VBox scrollerBox = new VBox();
		scroller.setContent(scrollerBox);

		// The full feature list in a fixed order; buildActionPane reorders these same panels for a
		// given tier.
		scrollerBox.getChildren().add(UpgradePanels.createBackgroundPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createGridSizePanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createMultiplePagesPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createRemoteControlPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createPluginsPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createGifsPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createCustomStatesPanel(true));
		scrollerBox.getChildren().add(UpgradePanels.createDescriptionPanel());

		proPane.getChildren().add(scroller);

		// Removing the default button types leaves the OK type added later as the only button.
		dialog.getDialogPane().getButtonTypes().clear();

		// Holds the two platform buttons below the scroller; its top padding grows from 20 to 57
		// once either button is pressed.
		HBox helpPane = new HBox();
		helpPane.setPadding(new Insets(20, 20, 10, 20));
		proPane.getChildren().add(helpPane);

		Button androidButton = new Button(Messages.getMessage("Upgrades.how_to_get_pro_android_title"));
		StageControls.setControlWidth(androidButton, 200);
		// Swaps the feature list for Android purchase steps. It clears scrollerBox, shrinks
		// baseVsPro to a height of 1 and hides it, then adds a title, a description, an image and
		// a price note. setVisible alone would still reserve the row's layout space. Because the
		// clear runs first, pressing either button again rebuilds the content from scratch instead
		// of stacking it.
		androidButton.setOnAction(event -> {
			scrollerBox.getChildren().clear();
			StageControls.setPaneHeight(baseVsPro, 1);
			baseVsPro.setVisible(false);

			Label androidTitle = new Label(Messages.getMessage("Upgrades.how_to_get_pro_android_title"));
			androidTitle.getStyleClass().add("headerTitle");
			androidTitle.setStyle("-fx-font-size: 24px;");
			VBox.setMargin(androidTitle, new Insets(0,20,10,20));
			scrollerBox.getChildren().add(androidTitle);
			Label androidExplain = new Label(Messages.getMessage("Upgrades.how_to_get_pro_android_description"));
			androidExplain.setWrapText(true);
			androidExplain.getStyleClass().add("headerSubTitle");
			StageControls.setControlWidth(androidExplain, 410);
			VBox.setMargin(androidExplain, new Insets(0,20,20,20));
			scrollerBox.getChildren().add(androidExplain);

			ImageView androidStepsView = new ImageView(ImageCache.getInstance().getImage("android_buy_three_steps.png"));
			VBox.setMargin(androidStepsView, new Insets(5,0,0,10));
			scrollerBox.getChildren().add(androidStepsView);

			Label androidDisc = new Label(Messages.getMessage("Upgrades.prices_may_variate_explaination"));
			androidDisc.setWrapText(true);
			androidDisc.setStyle("-fx-fill-color: #ffffff; -fx-font-size: 9px;");
			StageControls.setControlWidth(androidDisc, 410);
			VBox.setMargin(androidDisc, new Insets(10,20,20,20));
			scrollerBox.getChildren().add(androidDisc);

			helpPane.setPadding(new Insets(57, 20, 10, 20));
		});
		HBox.setMargin(androidButton, new Insets(0,10,0,0));
		helpPane.getChildren().add( androidButton );

		Button iOsButton = new Button(Messages.getMessage("Upgrades.how_to_get_pro_ios_title"));
		StageControls.setControlWidth(iOsButton, 200);
		// Same sequence as the Android handler, with the iOS text and image; the user can switch
		// between the two, since each handler starts by clearing the box.
		iOsButton.setOnAction(event -> {
			scrollerBox.getChildren().clear();
			StageControls.setPaneHeight(baseVsPro, 1);
			baseVsPro.setVisible(false);

			Label iOStitle = new Label(Messages.getMessage("Upgrades.how_to_get_pro_ios_title"));
			iOStitle.getStyleClass().add("headerTitle");
			iOStitle.setStyle("-fx-font-size: 24px;");
			VBox.setMargin(iOStitle, new Insets(0,20,10,20));
			scrollerBox.getChildren().add(iOStitle);
			Label iOSexplain = new Label(Messages.getMessage("Upgrades.how_to_get_pro_ios_description"));
			iOSexplain.setWrapText(true);
			iOSexplain.getStyleClass().add("headerSubTitle");
			StageControls.setControlWidth(iOSexplain, 410);
			VBox.setMargin(iOSexplain, new Insets(0,20,20,20));
			scrollerBox.getChildren().add(iOSexplain);

			ImageView androidStepsImage = new ImageView(ImageCache.getInstance().getImage("ios_buy_three_steps.png"));
			VBox.setMargin(androidStepsImage, new Insets(5,0,0,10));
			scrollerBox.getChildren().add(androidStepsImage);

			Label iOSdisc = new Label(Messages.getMessage("Upgrades.prices_may_variate_explaination"));
			iOSdisc.setWrapText(true);
			iOSdisc.setStyle("-fx-fill-color: #ffffff; -fx-font-size: 9px;");
			StageControls.setControlWidth(iOSdisc, 410);
			VBox.setMargin(iOSdisc, new Insets(10,20,20,20));
			scrollerBox.getChildren().add(iOSdisc);

			helpPane.setPadding(new Insets(57, 20, 10, 20));
		});
		helpPane.getChildren().add( iOsButton );

		// The only button, so choosing it closes the dialog; the value that showAndWait returns is
		// ignored.
		ButtonType okButtonType = new ButtonType(Messages.getMessage("General_OK"));
		dialog.getDialogPane().getButtonTypes().add(okButtonType);
		dialog.getDialogPane().setContent(proPane);
		dialog.getDialogPane().setHeader(headerPane);
		dialog.getDialogPane().getStylesheets().add("upgrades.css");

		// The dialog's window already exists at this point, so its title and icon can be set
		// before it is shown.
		Stage stage = ((Stage)dialog.getDialogPane().getScene().getWindow());
		stage.setTitle(Messages.getMessage("Upgrades.pro_version_short"));
		stage.getIcons().add( ImageCache.getInstance().getImage("androidicon.png") );
		dialog.showAndWait();

	}

	/**
	 * Compares unboxed key and value against the raw Pair entries; an empty list gives false.
	 */
	private static boolean wasShown(int feat_id, int tier) {
		for(Pair pair : shownUpgrades) {
			if ((int)pair.getKey() == feat_id && (int)pair.getValue() == tier) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the pair only if it is absent, so repeated calls leave one entry; for example,
	 * markShown(3, 2) twice stores (3, 2) once.
	 */
	private static void markShown(int feat_id, int tier) {
		boolean found = false;
		for (Pair pair : shownUpgrades) {
			if ((int) pair.getKey() == feat_id && (int) pair.getValue() == tier) {
				found = true;
				break;
			}
		}

		if (!found) {
			shownUpgrades.add(new Pair(feat_id, tier));
		}
	}

	/**
	 * Handles upgrade warnings and returns feature locked or not.
	 *
	 * @param mode - Defines how the warning shows up at the selected mode.
	 * @param upgradeInfo
	 * @param get_result - If set to false RESULT_SHOW is always returned.
	 * @param never_remember - If TRUE ignores 'remember this features state' setting.
	 * @return RESULT_SHOW or RESULT_SKIP based on the users upgrade settings, or the warning dialog's result.
	 */
	public static int handleUpgrade(int mode, UpgradeInfo upgradeInfo, boolean get_result, boolean never_remember) {
		// The default result is locked; it changes only on the instance-remembered path or in the
		// mode branches that assign it.
		int result = RESULT_SKIP; //Locked
		boolean override = false;

		// never_remember skips the Pref lookup, so even a registered feature goes through the mode
		// logic.
		if (!never_remember) {

			//If on this instance it was remembered
			if (Pref.getInstance().isInstanceRegistered(upgradeInfo.featureId)) {
				//We can show this feature, no reason to bother the user.
				result = RESULT_SHOW;
				// override bypasses the switch completely, but the pair is still marked as shown
				// below.
				override = true;
			}
		}

		//If it wasn't instance remembered
		if (!override) {
			switch (mode) {
				case 1: {
					System.out.println("MODE_ONLY_ONCE needs to be implemented still");
					break;
				}
				case 2: {
					// Warn every time while the feature is locked.
					result = upgradeInfo.isLocked() ? showUpgradeWarning(upgradeInfo) : RESULT_SHOW;
					break;
				}
				case 3: {
					// Warn only once per feature and tier.
					if (!wasShown(upgradeInfo.featureId, upgradeInfo.tier)) {
						result = upgradeInfo.isLocked() ? showUpgradeWarning(upgradeInfo) : RESULT_SHOW;
					} else {
						result = RESULT_SHOW;
					}
					break;
				}
				default:
					break;
			}//switch.
		} //if (!override ).

		// Runs on every path, including override and unhandled modes, so isShown turns true after
		// the first call whatever the mode.
		markShown(upgradeInfo.featureId, upgradeInfo.tier); //Assume the user seen this warning if it actually shows or is'nt locked..

		// With get_result false the dialog may still have been shown above, but the caller always
		// receives RESULT_SHOW.
		return (get_result == true ? result : RESULT_SHOW);
	}

	/**
	 * Returns whether the upgrade warning for this feature and tier was already handled.
	 * @param  feat_id - feature id.
	 * @param  tier - tier id.
	 *
	 */
	public static boolean isShown( int feat_id, int tier) {
		// Read-only access to the shared shownUpgrades list for callers outside this class.
		return wasShown(feat_id, tier);
	}


	/**
	 * Actually display the upgrade warning dialog
	 * @param upgradeInfo
	 *
	 * @return - 0 once the dialog is closed.
	 **/
	private static int showUpgradeWarning(UpgradeInfo upgradeInfo) {
		// Owned by the main stage, so JavaFX positions it relative to that stage; it keeps the
		// default decorated style.
		Dialog dialog = new Dialog<>();
		dialog.initOwner(MainStage.instance);

		VBox headerPane = new VBox();
		headerPane.getStyleClass().add("header");
		// The 530 width matches the image scroll pane used for every feature other than 1.
		StageControls.setPaneWidth(headerPane, 530);

		BorderPane iconPane = new BorderPane();

		Label proTitle = new Label(upgradeInfo.title);
		proTitle.getStyleClass().add("headerTitle");
		BorderPane.setMargin(proTitle, new Insets(10, 20, 0, 20));
		Label message = null;
		// A non-empty subtitle is stacked over the message with a blank line and gets a taller
		// 120px height; otherwise the message alone gets 48px. subtitle starts empty unless
		// setSubtitle was called.
		if (!upgradeInfo.subtitle.isEmpty()) {
			message = new Label(upgradeInfo.subtitle + "\n\n" + upgradeInfo.message);
			message.setPrefHeight(120.0);
		}
		else {
			message = new Label(upgradeInfo.message);
			message.setPrefHeight(48.0);
		}
		message.getStyleClass().add("headerSubTitle");
		StageControls.setControlWidth(message, 480);
		message.setWrapText(true);
		BorderPane.setMargin(message, new Insets(10, 20, 20, 20));


		iconPane.setLeft(proTitle);
		iconPane.setBottom(message);
		headerPane.getChildren().add(iconPane);

		if (upgradeInfo.featureId == 1) { // Feature 1 shows the feature list instead of an image.

			//Draw the feature badges on the top pane
			Pane baseVsPro = UpgradePanels.createBaseVsProRow();
			// Extra right and left insets offset the badge row inside the wider 530px header.
			VBox.setMargin(baseVsPro, new Insets(0, 60, 10, 40));
			headerPane.getChildren().add(baseVsPro);

			// Gives feature 1 the reordered panel list with a bottom fade, in place of a single
			// image.
			StackPane mainPane = buildActionPane(upgradeInfo);
			dialog.getDialogPane().setContent(mainPane);

		} else {

			ScrollPane scrollPane = new ScrollPane();
			scrollPane.setFitToWidth(true);
			StageControls.setControlHeight(scrollPane, 430);
			StageControls.setControlWidth(scrollPane, 530);

			scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

			VBox scrollPaneBox = new VBox();
			scrollPane.setContent(scrollPaneBox);
			scrollPane.setStyle("-fx-padding: 0;");

			// Add the image
			Image image = new Image(upgradeInfo.imageUrl);

			ImageView imageView = new ImageView(image);

			scrollPaneBox.getChildren().add(imageView);

			dialog.getDialogPane().setContent(scrollPane);
		}

		// After clearing the defaults, the buttons are exactly More Info followed by OK.
		dialog.getDialogPane().getButtonTypes().clear();

		// A fixed English label, unlike OK, which comes from Messages.
		ButtonType moreInfoButtonType = new ButtonType("More Info");
		dialog.getDialogPane().getButtonTypes().add(moreInfoButtonType);

		ButtonType okButtonType = new ButtonType(Messages.getMessage("General_OK"));
		dialog.getDialogPane().getButtonTypes().add(okButtonType);

		dialog.getDialogPane().setHeader(headerPane);
		dialog.getDialogPane().getStylesheets().add("upgrades.css");

		Stage stage = ((Stage)dialog.getDialogPane().getScene().getWindow());
		stage.setTitle("Upgrade Warning");
		stage.getIcons().add( ImageCache.getInstance().getImage("androidicon.png") );

		// Hide the window when its close button is used.
		Window window = dialog.getDialogPane().getScene().getWindow();
		// JavaFX only lets the window control close a Dialog that has a cancel-type button. Hiding
		// the window directly lets it close anyway, leaving no chosen button.
		window.setOnCloseRequest(event -> {
			window.hide();
		});

		// A raw Optional: get() throws NoSuchElementException when it is empty, which the catch
		// below absorbs.
		Optional result = dialog.showAndWait();

		try {
			// Comparing by reference works because the dialog returns the same ButtonType instance
			// that was added above.
			if (result.get() == moreInfoButtonType) {
				ThreadUtils.openUrl(upgradeInfo.moreInfoUrl);
			}
		} catch (NoSuchElementException err) {
			// No button was chosen.
		}
		// Returned whichever button was chosen, so the choice only affects whether the link opens.
		return 0;
	}

	/**
	 * Builds a 450 by 300 stack of two layers: a scrolling panel list with the panel for the
	 * requested tier moved to the front, and a mouse-transparent gradient strip over its bottom
	 * edge.
	 */
	private static StackPane buildActionPane(UpgradeInfo upgradeInfo) {
		StackPane mainPane = new StackPane();
		StageControls.setPaneHeight(mainPane, 300);
		StageControls.setPaneWidth(mainPane, 450);

		ScrollPane scrollPane = new ScrollPane();
		scrollPane.getStyleClass().add("ActionListPane");
		scrollPane.setFitToWidth(true);
		StageControls.setControlHeight(scrollPane, 300);
		StageControls.setControlWidth(scrollPane, 450);

		scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

		VBox scrollPaneBox = new VBox();
		// The 50px bottom padding lets the last panel scroll clear of the 40px gradient.
		scrollPaneBox.setPadding(new Insets(0, 0, 50, 0));
		scrollPane.setContent(scrollPaneBox);

		//Put the panel of the requested feature first.
		if (upgradeInfo.tier == ProUpgrade.getProductIdB()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createGridSizePanel(true));
		}
		if (upgradeInfo.tier == ProUpgrade.getProductIdA()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createMultiplePagesPanel(true));
		}
		if (upgradeInfo.tier == ProUpgrade.getProductIdG() || upgradeInfo.tier == ProUpgrade.getProductIdF()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createBackgroundPanel(true));
		}
		if (upgradeInfo.tier == ProUpgrade.getProductIdC()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createCustomStatesPanel(true));
		}

		//Now add the rest of the panels
		if (upgradeInfo.tier != ProUpgrade.getProductIdB()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createGridSizePanel(true));
		}
		if (upgradeInfo.tier != ProUpgrade.getProductIdA()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createMultiplePagesPanel(true));
		}
		if (upgradeInfo.tier != ProUpgrade.getProductIdG() && upgradeInfo.tier != ProUpgrade.getProductIdF()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createBackgroundPanel(true));
		}

		scrollPaneBox.getChildren().add(UpgradePanels.createRemoteControlPanel(true));
		scrollPaneBox.getChildren().add(UpgradePanels.createPluginsPanel(true));
		scrollPaneBox.getChildren().add(UpgradePanels.createGifsPanel(true));
		if (upgradeInfo.tier != ProUpgrade.getProductIdC()) {
			scrollPaneBox.getChildren().add(UpgradePanels.createCustomStatesPanel(true));
		}
		scrollPaneBox.getChildren().add(UpgradePanels.createDescriptionPanel());

		mainPane.getChildren().add(scrollPane);


		// The overlay is the same size as the scroll pane and sits above it in the stack. Both the
		// overlay and its strip are mouse-transparent, so clicks and scrolling reach the list
		// underneath.
		BorderPane blendPane = new BorderPane();
		StageControls.setPaneHeight(blendPane, 300);
		StageControls.setPaneWidth(blendPane, 450);
		HBox gradientShadowPane = new HBox();
		// The gradient runs from y=40 down to y=0, so it is solid #282828 at the bottom of the
		// 40px strip and transparent at its top.
		gradientShadowPane.setStyle("-fx-background-color: linear-gradient(from 0px 40px to 0px 0px, #282828, transparent);");
		gradientShadowPane.setMouseTransparent(true);
		blendPane.setMouseTransparent(true);
		StageControls.setPaneHeight(gradientShadowPane, 40);
		StageControls.setPaneWidth(gradientShadowPane, 450);
		blendPane.setBottom(gradientShadowPane);
		mainPane.getChildren().add(blendPane);

		return mainPane;
	}

}
