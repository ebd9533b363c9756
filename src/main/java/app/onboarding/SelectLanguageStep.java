/*
 * Builds the first onboarding page, where the interface language is picked from a combo box of
 * LanguageOption entries. Picking a language stores its name in the settings, switches
 * Messages.defaultLocale, rewrites this step's labels and asks the wizard to retranslate. On
 * construction, the system language is matched against the option codes, so the box opens on the
 * detected language, or on English when nothing matches.
 */
package app.onboarding;

import app.frames.Messages;
import app.util.LocaleUtils;
import app.util.StageControls;

import java.util.ArrayList;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class SelectLanguageStep extends VBox {

	/**
	 * Filled by loadLanguages before any control is built, because both the combo items and
	 * findLanguage read it.
	 */
	private ArrayList<LanguageOption> languages = new ArrayList<LanguageOption>(); 
	/**
	 * Kept as fields so refreshTexts can reset their texts after a language change.
	 */
	private Label welcomeLabel;
	private Label welcomeBodyLabel;
	private Label selectLanguageLabel;
	
	public SelectLanguageStep(OnboardingSettings settings, OnboardingWizard wizard) {
		loadLanguages();

		welcomeLabel = new Label(Messages.getMessage("OnboardingStepSelectLanguage.welcome"));
		welcomeLabel.getStyleClass().add("WelcomeTitle");
		getChildren().add(welcomeLabel);
		VBox.setMargin(welcomeLabel, new Insets(20,20,20,20));

		welcomeBodyLabel = new Label(Messages.getMessage("OnboardingStepSelectLanguage.welcome_body"));
		welcomeBodyLabel.setWrapText(true);
		welcomeBodyLabel.getStyleClass().add("StandardOnboardingText");
		getChildren().add(welcomeBodyLabel);
		VBox.setMargin(welcomeBodyLabel, new Insets(10,20,10,20));

		selectLanguageLabel = new Label(Messages.getMessage("OnboardingStepSelectLanguage.select_language"));
		selectLanguageLabel.setWrapText(true);
		selectLanguageLabel.getStyleClass().add("StandardOnboardingText");
		getChildren().add(selectLanguageLabel);
		VBox.setMargin(selectLanguageLabel, new Insets(10,20,10,20));
	

		ComboBox<LanguageOption> languageSelectComboBox = new ComboBox<LanguageOption>();
		languageSelectComboBox.setStyle("-fx-background-color: #313131;-fx-text-fill: white;");
		getChildren().add(languageSelectComboBox);
		StageControls.setControlWidth(languageSelectComboBox, 520);

		languageSelectComboBox.getSelectionModel().selectedItemProperty().addListener( (obs,oldValue,newValue) -> 
		{										
			if (newValue != null) {
				// The name, not the code, is stored; OnboardingSettings.apply converts the same
				// name with localeForName.
				settings.setLanguage(newValue.getName());
				Messages.defaultLocale = LocaleUtils.localeForName(settings.getLanguage());
				// The locale is switched before the texts are refreshed, so getMessage returns the
				// new language.
				refreshTexts();
				wizard.retranslate();
			}
		});
		languageSelectComboBox.setCellFactory(param ->  { return new LanguageCell(); });
		languageSelectComboBox.setButtonCell(new LanguageCell());
		languageSelectComboBox.setPromptText(Messages.getMessage("OnboardingStepSelectLanguage.label_select_language"));
		languageSelectComboBox.getItems().addAll(languages);

		VBox.setMargin(languageSelectComboBox, new Insets(10,20,10,20));
		// Only the language part of the system locale is passed on; for example, a system locale
		// of de-AT passes "de".
		Locale initLocale = LocaleUtils.localeForCode(Locale.getDefault().getLanguage());
		Messages.defaultLocale = LocaleUtils.localeForCode(Locale.getDefault().getLanguage());

		LanguageOption detectedLanguageOption = findLanguage(initLocale);
		// setValue below also fires the listener, which switches the locale and calls
		// wizard.retranslate while this step is still being built.
		settings.setLanguage(detectedLanguageOption.getName());
		languageSelectComboBox.setValue(detectedLanguageOption);
		
		// Shift by one pixel now and back again on the next pulse.
		languageSelectComboBox.setTranslateX(1);
		Platform.runLater( () ->  { languageSelectComboBox.setTranslateX(0); });
	}
	
	private void refreshTexts() {
		welcomeLabel.setText(Messages.getMessage("OnboardingStepSelectLanguage.welcome"));
		welcomeBodyLabel.setText(Messages.getMessage("OnboardingStepSelectLanguage.welcome_body"));
		selectLanguageLabel.setText(Messages.getMessage("OnboardingStepSelectLanguage.select_language"));
		
	}
	/**
	 * Returns the first option whose code equals the locale's language, ignoring case, e.g. "nl"
	 * finds Nederlands; with no match, a new English option is returned.
	 */
	private LanguageOption findLanguage(Locale validLocale) {
		for(LanguageOption l : languages) {
			if (l.getCode().equalsIgnoreCase(validLocale.getLanguage())) {
				return l;
			}
		}
		return new LanguageOption("EN", "English", "en-EN", 100d, -1d); // Default
	}

	/**
	 * Clears the list first, so a repeat call does not duplicate entries. The last entry has human
	 * -1 and AI 100, which LanguageOption shows as "0.0%" human and "100.0%" AI.
	 */
	private void loadLanguages() {
		languages.clear();
		languages.add(new LanguageOption("NL", "Nederlands", "nl-NL", Messages.getTranslationProgress(LocaleUtils.DUTCH), -1d));
		languages.add(new LanguageOption("EN", "English", "en-EN", 100d, -1d));
		languages.add(new LanguageOption("DE", "Deutsch", "de-DE", Messages.getTranslationProgress(LocaleUtils.GERMAN), -1d));
		languages.add(new LanguageOption("FR", "Francais", "fr-FR", Messages.getTranslationProgress(LocaleUtils.FRENCH), -1d));
		languages.add(new LanguageOption("ES", "Espanol", "es-ES", Messages.getTranslationProgress(LocaleUtils.SPANISH), -1d));
		languages.add(new LanguageOption("PT", "Português", "pt-PT", Messages.getTranslationProgress(LocaleUtils.PORTUGUESE), -1d));
		languages.add(new LanguageOption("TR", "Türkçe", "tr-TR", Messages.getTranslationProgress(LocaleUtils.TURKISH), -1d));
		languages.add(new LanguageOption("IT", "Italiano", "it-IT", -1d, 100d));

	}

}
