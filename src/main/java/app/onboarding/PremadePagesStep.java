/*
 * Builds the onboarding page where one ready-made page preset is chosen from a combo box. A fixed
 * static preset list fills the box. Choosing a preset replaces the settings' selected pages with
 * that preset's id, which OnboardingSettings.createStarterPages later turns into page files. The
 * box opens on the empty preset, so a user who makes no choice still has id 0 recorded.
 */
package app.onboarding;

import app.frames.Messages;
import app.util.StageControls;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class PremadePagesStep extends VBox {

	/**
	 * Shared by all instances and filled once by the static block; the ids match the page types
	 * switched on in OnboardingSettings.createStarterPage, where 0 gives a blank page.
	 */
	private static ArrayList<PagePreset> presets = new ArrayList<PagePreset>();  
	
	static {
		presets.add(new PagePreset(0, "None", "For a fresh and clean start.", "page_icon_empty.png"));
		presets.add(new PagePreset(1, "OBS", "A page to get you started with using OBS", "page_icon_obs_128.png"));
		presets.add(new PagePreset(2, "Streamlabs Desktop", "A page to get you started with Streamlabs Desktop", "page_icon_slobs_128.png"));
		presets.add(new PagePreset(3, "Photoshop", "A small example page for use with Photoshop", "page_icon_photoshop_128.png"));		
		// Display order follows this list rather than the ids, so id 5 appears before id 4.
		presets.add(new PagePreset(5, "XSplit", "Control XSplit with this page.", "page_icon_xsplit_128.png"));
		presets.add(new PagePreset(4, "Windows Tools", "A collection of Windows Tools.", "page_icon_windowstools_128.png"));		
	}
	
	private Label headerLabel = null;

	public PremadePagesStep(OnboardingSettings settings) {
		Label lblInfoMainTitle = new Label(Messages.getMessage("OnboardingStepPremadePages.control_your_applications"));
		lblInfoMainTitle.getStyleClass().add("WelcomeTitle");
		getChildren().add(lblInfoMainTitle);
		VBox.setMargin(lblInfoMainTitle, new Insets(20,20,10,20));

		Label lblInfoBody = new Label(Messages.getMessage("OnboardingStepPremadePages.main_body"));
		lblInfoBody.setWrapText(true);
		lblInfoBody.getStyleClass().add("StandardOnboardingText");
		getChildren().add(lblInfoBody);
		VBox.setMargin(lblInfoBody, new Insets(0,20,10,20));

		Label selectPagesLabel = new Label(Messages.getMessage("OnboardingStepPremadePages.select_pages"));
		selectPagesLabel.setWrapText(true);
		selectPagesLabel.getStyleClass().add("StandardOnboardingText");
		getChildren().add(selectPagesLabel);
		VBox.setMargin(selectPagesLabel, new Insets(10,20,10,20));		

		ComboBox<PagePreset> presetSelectComboBox = new ComboBox<PagePreset>();
		presetSelectComboBox.setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
		getChildren().add(presetSelectComboBox);
		StageControls.setControlWidth(presetSelectComboBox, 520);

		presetSelectComboBox.getSelectionModel().selectedItemProperty().addListener( (obs,oldValue,newValue) -> 
		{										
			if (newValue != null) {				
				// Clearing first keeps the selection to a single id, although the settings can
				// hold several.
				settings.clearSelectedPages();
				settings.addSelectedPage( newValue.getId() );				
			}
		});
		presetSelectComboBox.setCellFactory(param ->  { return new PagePresetCell(); });
		presetSelectComboBox.setButtonCell(new PagePresetCell());
		presetSelectComboBox.getItems().addAll(presets);

		VBox.setMargin(presetSelectComboBox, new Insets(10,20,10,20));
		// Setting the value after the listener is attached fires the listener, so id 0 is recorded
		// at once.
		presetSelectComboBox.setValue(presets.get(0)); // Set default to empty
		
		// The box is moved one pixel and restored on a later pulse through Platform.runLater, the
		// same as in SelectLanguageStep.
		presetSelectComboBox.setTranslateX(1);
		Platform.runLater( () ->  { presetSelectComboBox.setTranslateX(0); });
	}
}
