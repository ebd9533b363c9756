/*
 * Shows a localized title and body text followed by one picture, forming a single onboarding page.
 * The picture is chosen from Messages.defaultLocale at construction: language code "tr" gets its
 * own image, and every other language gets the common one.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class FirewallStep extends VBox {

	public FirewallStep(OnboardingSettings settings) {
		String lblHeader = Messages.getMessage("OnboardingStepFirewall.title");
		String lblInfoBody = Messages.getMessage("OnboardingStepFirewall.body");

		Label lblWelcome = new Label(lblHeader);
		lblWelcome.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblWelcome);
		VBox.setMargin(lblWelcome, new Insets(20,20,20,20));

		Label lblInfoBodyLabel = new Label(lblInfoBody);
		lblInfoBodyLabel.setWrapText(true);
		lblInfoBodyLabel.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblInfoBodyLabel);
		VBox.setMargin(lblInfoBodyLabel, new Insets(10,20,10,20));
		
		ImageView imageView = null;
		// The locale is read only once, when the step is built.
		if (Messages.defaultLocale.getLanguage().equalsIgnoreCase("tr")) {
			// Passing true to Image loads the picture in the background, so the view can stay
			// empty for a moment.
			imageView = new ImageView(new Image("/resources/turkish_firewall.png", true));
		} else {
			imageView = new ImageView(new Image("/resources/firewall_v3_popup.png", true));
		}		
		getChildren().add(imageView);
		VBox.setMargin(imageView, new Insets(10,20,10,20));
	}
}
