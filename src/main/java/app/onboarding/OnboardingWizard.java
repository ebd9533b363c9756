/*
 * Runs the first-start setup as an undecorated 600 by 720 window that walks through up to five
 * steps. Each step is shown as a fresh pane in the centre of a BorderPane, with a two-button bar
 * below it. showStep reads the step counter and swaps in the step pane and its matching button
 * pair; the next and previous handlers change the counter and call showStep again. All step panes
 * share one OnboardingSettings object, which is either applied or used to create starter pages
 * when the wizard ends. finishSetup then stores preferences, opens the main window and releases
 * the app.
 */
package app.onboarding;

import app.core.MainJavaFXApp;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.firewall.FirewallCheck;
import app.frames.Messages;
import app.main.MainStage;
import app.util.OsUtils;
import app.util.FontLoader;
import app.util.LocaleUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class OnboardingWizard extends Stage {
	
	/**
	 * Set by the constructor to the newest wizard; the drag and button handlers move or close the
	 * window through it.
	 */
	public static OnboardingWizard instance = null;
		
	private MainJavaFXApp app = null;
	
	/**
	 * Scene coordinates of the last mouse press on the title bar, that is, the pointer's offset
	 * from the window's top-left corner.
	 */
	double dragOffsetX = 0.0;
	double dragOffsetY = 0.0;
	
	BorderPane layout = new BorderPane();
	HBox buttonBar = new HBox();
	
	private Button errorSecondaryButton = null;
	private Button errorPrimaryButton = null;
	private Button skipButton = null;
	private Button nextButton = null;
	private Button previousButton = null;
	private Button startButton = null;
	 
	/**
	 * Current wizard step, from 1 to 5; on Mac and Linux the button handlers jump over step 4.
	 */
	int step = 1;
	
	/**
	 * Shared with every step pane, so choices survive moving back and forth even though the panes
	 * are rebuilt each time.
	 */
	OnboardingSettings wizardState = new OnboardingSettings();
	
	public OnboardingWizard ( MainJavaFXApp app ) {
				
		this.app = app;
		instance = this;
		
		// Sets the message locale from the system language code, for example "de", before any text
		// below is looked up.
		Messages.defaultLocale = LocaleUtils.localeForCode(Locale.getDefault().getLanguage());
		
		initStyle(StageStyle.UNDECORATED);

		FontLoader.loadFonts(this);
		
		StackPane pane = new StackPane();
		StageControls.applyBaseStyle(pane, this);
		
		pane.getStylesheets().add("frames.css");
		pane.getStylesheets().add("onboarding.css");
		pane.getStyleClass().add("baseStage");
		
		pane.setStyle(ThemeManager.getInstance().getPaletteDescription());
		
		// createButtonBar must run before showStep, because showStep at the end of the constructor
		// adds the buttons that createButtonBar creates.
		layout.setBottom( createButtonBar() );

		// Closing from the title bar ends the JavaFX platform and the whole JVM, rather than just
		// hiding this stage.
		BorderPane titleBar = StageControls.createTitleBarWithHandler(this , Messages.getMessage("OnboardingWizard.Title"), new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(final ActionEvent e) {
		    	javafx.application.Platform.exit();
				System.exit(0);
		    }
		});
		
		installDragHandlers( titleBar );
		
		layout.setTop( titleBar );
		
		pane.getChildren().add( layout );
		
		Scene scene = new Scene ( pane , 600 , 720 );
		scene.setFill(Color.valueOf("#1e1e1e"));
		
		this.setScene(scene);
		
		showStep ();
	}
	
	final void showStep () {
		
		System.out.println( "Processing Onboarding step: " + this.step );
		
		// The same button instances are reused across steps, so the bar is emptied before this
		// step's pair is added; re-adding a button that is already in the bar would throw.
		buttonBar.getChildren().clear();
		
		if ( this.step == 1) {
			
			buttonBar.getChildren().add( skipButton );
			buttonBar.getChildren().add( nextButton );			
			
			layout.setCenter ( new SelectLanguageStep( wizardState , this ) );
		}else if ( this.step == 2) {
			
			buttonBar.getChildren().add( previousButton );
			buttonBar.getChildren().add( nextButton );
			
			layout.setCenter ( new PremadePagesStep ( wizardState ) );
		}else if ( this.step == 3) {
			
			buttonBar.getChildren().add( previousButton );
			buttonBar.getChildren().add( nextButton );
			
			layout.setCenter ( new AdditionalOptionsStep( wizardState ) );
		}else if ( this.step == 4) {
			
			buttonBar.getChildren().add( previousButton );
			buttonBar.getChildren().add( nextButton );
			
			layout.setCenter ( new FirewallStep( wizardState ) );

			// Copied into a final local so the delayed lambda still holds the app after
			// finishSetup clears the field.
			final MainJavaFXApp app = this.app;
			// Each time step 4 is shown, a call to app.startServers is scheduled about 1000 ms
			// later through ThreadUtils.
			ThreadUtils.runAfterDelay( 1000 , () -> {
				Logger.getInstance().logInfo( "Initializing TP" , "Starting Communication services..." );
				app.startServers();
			});
			
		}else if ( this.step == 5) {
			
			buttonBar.getChildren().add( previousButton );
			buttonBar.getChildren().add( startButton );
			
			layout.setCenter ( new OutroStep( wizardState ) );
		}
		
		
		// Do some basic layout stuff
		//
		HBox.setHgrow( skipButton ,  Priority.ALWAYS);
		// All four buttons may grow, so whichever pair is shown shares the bar's width.
		HBox.setHgrow( nextButton ,  Priority.ALWAYS);
		HBox.setHgrow( previousButton ,  Priority.ALWAYS);
		HBox.setHgrow( startButton ,  Priority.ALWAYS);
		
		this.wizardState.logState();
	}
	
	public void installDragHandlers( BorderPane pane ) {
		
		pane.setOnMousePressed( new EventHandler <MouseEvent>() {
		    @Override
		    public void handle(MouseEvent event) {
		    	
		    	// Scene coordinates equal the pointer's offset inside the window; keeping that
		    	// offset stops the window from jumping to the pointer when a drag starts.
		    	OnboardingWizard.this.dragOffsetX = event.getSceneX(); 
		    	OnboardingWizard.this.dragOffsetY  = event.getSceneY();
		    }
		});

		pane.setOnMouseDragged( new EventHandler<MouseEvent >() {
		        @Override
		        public void handle(MouseEvent event) {
		        	// The new window origin is the screen point minus that offset: a press at
		        	// scene (50, 10) dragged to screen (400, 300) places the window at (350, 290).
		        	instance.setX ( event.getScreenX() - OnboardingWizard.this.dragOffsetX  ); 
		        	instance.setY ( event.getScreenY() - OnboardingWizard.this.dragOffsetY  ); 
		        }
		});
	}
	
	public HBox createButtonBar() {
		
		buttonBar.setAlignment( Pos.BOTTOM_RIGHT );
		
		// The error buttons sit in the bar only until the first showStep clears it.
		this.errorSecondaryButton = new Button("Error");
		// Every bar button has this oversized preferred width and Hgrow ALWAYS, so the two visible
		// buttons split the bar's width between them.
		this.errorSecondaryButton.setPrefWidth(2500);
		this.errorSecondaryButton.getStyleClass().add( "secundaryButton"  );
		HBox.setMargin( this.errorSecondaryButton , new Insets( 10 , 5 , 10 , 10 ));
		
		this.errorPrimaryButton = new Button("Error");
		this.errorPrimaryButton.setPrefWidth(2500);
		this.errorPrimaryButton.getStyleClass().add( "primaryButton"  );
		HBox.setMargin( this.errorPrimaryButton , new Insets( 10 , 10 , 10 , 5 ));
		
		this.nextButton = new Button( Messages.getMessage("General_next") );
		this.nextButton.setPrefWidth(2500);
		this.nextButton.getStyleClass().add( "primaryButton"  );
		
		this.nextButton.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(final ActionEvent e) {
		    	
		    	// When settings are present, the only failing case is step 1 without a language,
		    	// which is why the refusal shows the language message.
		    	if (canProceed()) {
		    		step++;
		    		
		    		// Mac and Linux skip the firewall step, so moving forward from step 3 lands on
		    		// step 5.
		    		if ( ( OsUtils.isMac() || OsUtils.isLinux()) && step == 4 ) {
		    			step = 5;
		    		}
		    		
		    		showStep();
		    	}else{
		    		Dialogs.showInfo( Messages.getMessage("OnboardingWizard.not_selected_language_message"));
		    	}
			}
		});
		HBox.setMargin( this.nextButton , new Insets( 10 , 10 , 10 , 5 ));
		
		this.previousButton = new Button( Messages.getMessage("General_previous") );
		this.previousButton.setPrefWidth(2500);
		this.previousButton.getStyleClass().add( "secundaryButton"  );
		
		this.previousButton.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle( final ActionEvent  e) {
		    	// Previous is shown only from step 2 onwards, so step cannot fall below 1.
		    	step--;
		    	
		    	// This mirrors the forward skip: going back from step 5 on Mac or Linux lands on
		    	// step 3.
		    	if ( ( OsUtils.isMac() || OsUtils.isLinux()) && step == 4 ) {
	    			step = 3;
	    		}
		    	
		    	showStep();
		    }
		});
		HBox.setMargin( this.previousButton , new Insets( 10 , 5 , 10 , 10 ));
		
		this.skipButton = new Button( Messages.getMessage("General_skip") );
		this.skipButton.setPrefWidth(2500);
		this.skipButton.getStyleClass().add( "secundaryButton"  );
		
		this.skipButton.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle( final ActionEvent  e) {		    	
		    	// Skip bypasses the remaining steps; instead of applying the settings, it only
		    	// creates starter pages and reloads the page manager before finishing.
		    	wizardState.createStarterPages();
		    	PageManager.getInstance().reload();
		    	
		    	finishSetup();
		    	
		    	instance.close();
		    }
		});
		HBox.setMargin( this.skipButton , new Insets( 10 , 5 , 10 , 10 ));
		
		
		this.startButton = new Button( Messages.getMessage("General_start") );
		this.startButton.setPrefWidth(2500);
		this.startButton.getStyleClass().add( "primaryButton"  );
		
		this.startButton.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle( final ActionEvent  e) {
		    	
		    	// Start applies everything collected across the steps before the main window
		    	// opens.
		    	wizardState.apply();
		    	
		    	finishSetup();
		    	
		    	// finishSetup has already shown the main stage, so closing the wizard afterwards
		    	// leaves that window open.
		    	instance.close();
		    }
		});
		HBox.setMargin( this.startButton , new Insets( 10 , 10 , 10 , 5 ));
	
		
		this.buttonBar.getChildren().add( this.errorSecondaryButton );
		this.buttonBar.getChildren().add( this.errorPrimaryButton );
		
		HBox.setHgrow( this.errorSecondaryButton ,  Priority.ALWAYS);
		HBox.setHgrow( this.errorPrimaryButton ,  Priority.ALWAYS);
		
		return buttonBar;
	}
	
	/**
	 * Detect valid data for stage transition 
	 */
	protected boolean canProceed () {
		
		if ( this.wizardState == null ) return false;
		
		// Step 1 requires a non-empty language; every other step may proceed as long as settings
		// exist.
		if (step == 1 && (this.wizardState.getLanguage() == null || this.wizardState.getLanguage().isEmpty() ) ) {
			return false;
		}
		
		return true;
	}
	
	final void finishSetup () {
	
		// Mark app params
		Pref.getInstance().setFirstTimeStart(false);
		
		Logger.getInstance().logInfo( "Initializing TP" , "Checking firewall sanity..." );
		
		// The firewall check runs only on Windows, matching the firewall step that Mac and Linux
		// skip.
		if ( OsUtils.isWindows() ) {
			new FirewallCheck().start();
		}
		
		// Enable control flags 0, 1 and 6 for every action category
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.General"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.General"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.General"), true);
		
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.Audio"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.Audio"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.Audio"), true);
		
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.Streaming"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.Streaming"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.Streaming"), true);
		
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.Content_creation"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.Content_creation"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.Content_creation"), true);
		
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.Home_automation"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.Home_automation"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.Home_automation"), true);
		
		Pref.getInstance().setControlFlag( 0, Messages.getMessage("ActionManager.main_cat.Misc"), true);
		Pref.getInstance().setControlFlag( 1, Messages.getMessage("ActionManager.main_cat.Misc"), true);
		Pref.getInstance().setControlFlag( 6, Messages.getMessage("ActionManager.main_cat.Misc"), true);
		
		
		MainStage mainStage = new MainStage ( true );
		
		// initModality must be called before show. On Mac, the second call below overrides the
		// modal setting, and the window is also made undecorated.
		mainStage.initModality( Modality.APPLICATION_MODAL );
		
		if (OsUtils.isMac()) {
			mainStage.initModality( Modality.NONE );
    		mainStage.initStyle ( StageStyle.UNDECORATED );
        }
        
		
		mainStage.show();

		mainStage.refreshCurrentTab(false);
		
		// Drops the reference to the app once setup is done. The step 4 callback keeps its own copy,
		// taken when step 4 is shown, so step 4 must not be reached after this point.
		this.app = null;
	}
	
	public void retranslate () {
		
		// The title text is fixed when the bar is built, so a language change rebuilds the whole
		// title bar and reinstalls its drag and close handlers.
		BorderPane titleBar = StageControls.createTitleBarWithHandler(this , Messages.getMessage("OnboardingWizard.Title"), new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(final ActionEvent e) {
		    	javafx.application.Platform.exit();
				System.exit(0);
		    }
		});
		
		installDragHandlers( titleBar );
		
		this.layout.setTop( titleBar );
		
		// Button labels are updated in place; the step pane shown in the centre is not rebuilt
		// here.
		this.nextButton.setText( Messages.getMessage("General_next") );
		this.previousButton.setText( Messages.getMessage("General_previous") );
		this.skipButton.setText( Messages.getMessage("General_skip") );
		this.startButton.setText( Messages.getMessage("General_start") );
	}
}
