/*
 * Builds the closing onboarding page from three localized, wrapping labels stacked vertically: the
 * title is styled as WelcomeTitle and the other two as StandardOnboardingText. Texts are fetched
 * from Messages once, when the step is constructed, so they follow whichever locale is current at
 * that moment.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class OutroStep extends VBox{
	public OutroStep(OnboardingSettings settings) {
		Label lblInfoMainTitle = new Label(Messages.getMessage("OnboardingStepOutro.title"));
		lblInfoMainTitle.getStyleClass().add("WelcomeTitle");
		lblInfoMainTitle.setWrapText(true);
		getChildren().add(lblInfoMainTitle);
		VBox.setMargin(lblInfoMainTitle, new Insets(20,20,20,20));

		Label lblInfoBody = new Label(Messages.getMessage("OnboardingStepOutro.main_body"));
		lblInfoBody.setWrapText(true);
		lblInfoBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblInfoBody);
		VBox.setMargin(lblInfoBody, new Insets(10,20,10,20));

		Label lblFinalWords = new Label(Messages.getMessage("OnboardingStepOutro.final_words"));
		lblFinalWords.setWrapText(true);
		lblFinalWords.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblFinalWords);
		VBox.setMargin(lblFinalWords, new Insets(10,20,10,20));		
	}
}
