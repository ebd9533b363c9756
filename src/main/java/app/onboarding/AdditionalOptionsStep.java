/*
 * Builds the onboarding page that offers extra automation options: three localized labels stacked
 * above one check box tied to the shared OnboardingSettings. Each click writes the box's state
 * into the settings, and the box's initial tick is read back from those settings, so rebuilding
 * this step shows the earlier choice.
 */
package app.onboarding;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class AdditionalOptionsStep extends VBox {

	/**
	 * The click handler reads the selection from this field after the box has toggled.
	 */
	CheckBox backButtonCheckBox = null;
	
	public AdditionalOptionsStep(OnboardingSettings settings) {
		Label lblInfoMainTitle = new Label(Messages.getMessage("OnboardingStepAdditionalOptions.automate_more"));
		lblInfoMainTitle.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblInfoMainTitle);
		VBox.setMargin(lblInfoMainTitle, new Insets(20,20,20,20));

		Label lblInfoBody = new Label(Messages.getMessage("OnboardingStepAdditionalOptions.main_body"));
		lblInfoBody.setWrapText(true);
		lblInfoBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblInfoBody);
		VBox.setMargin(lblInfoBody, new Insets(10,20,10,20));

		Label lblLookFor = new Label(Messages.getMessage("OnboardingStepAdditionalOptions.your_options"));
		lblLookFor.setWrapText(true);
		lblLookFor.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblLookFor);
		VBox.setMargin(lblLookFor, new Insets(10,20,10,20));

		
		backButtonCheckBox = new CheckBox(Messages.getMessage("OnboardingStepAdditionalOptions.checkbox_create_button_back_to_main"));
		backButtonCheckBox.setWrapText(true);
		backButtonCheckBox.getStyleClass().add("StandardOnboardingText");
		backButtonCheckBox.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				settings.setCreateBackButtons(backButtonCheckBox.isSelected());
			}
		});
		getChildren().add(backButtonCheckBox);
		// The box is ticked after the handler is attached; setSelected does not fire an action
		// event, so this does not write back to the settings.
		if (settings.isCreateBackButtons()) {
			backButtonCheckBox.setSelected(true);
		}
		// The left inset of 40, against 20 for the labels, indents the check box under the text.
		VBox.setMargin(backButtonCheckBox, new Insets(10,20,10,40));

		
	}
}
