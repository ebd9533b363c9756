/*
 * Builds the JavaFX view for one integration page. build picks a layout from the type given at
 * construction, and every layout starts with a shared header row holding the integration logo and
 * a wrapped label. Type 1 shows a "not set up yet" header and intro text, and type 2 shows a "done
 * with setup" header and outro text. Any other value shows headerText followed by the supplied
 * content pane. Texts come from Messages, with the integration name passed in as an argument.
 */
package app.integration.onboarding;

import app.frames.Messages;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class IntegrationPage {

	/**
	 * Defaults to 1, but both constructors overwrite it, so build always reads the value the
	 * caller passed.
	 */
	private int type = 1;
	private String integrationName = "";
	private String subtitle = "";
	private String logoName = "";
	private String headerText = "";
	private Pane content = null;
	
	public IntegrationPage ( int type , String integrationName , String logoName , String subtitle ) {
		this.type = type;
		this.integrationName = integrationName;
		this.subtitle = subtitle;
		this.logoName = logoName;
	}
	
	public IntegrationPage ( int type , String integrationName , String logoName, String headerText , Pane content) {
		this.type = type;
		this.integrationName = integrationName;
		this.headerText = headerText;
		this.content = content;
		this.logoName = logoName;
	}
	
	public VBox build () {
		
		// Any type other than 1 or 2 falls through to the content view, which uses the headerText
		// and content given to the five-argument constructor.
		switch ( this.type ) {
			case 1: return buildNotSetupView();
			case 2: return buildDoneView();
			default:  return buildContentView();
		}
	}
	
	private VBox buildContentView () {
		
		VBox box = new VBox();
		
		box.getChildren().add ( this.buildHeader( this.headerText ) );
		box.getChildren().add( this.content );
	
		return box;
	}
	
	private HBox buildHeader( String text ) {
		
		HBox box = new HBox();
		
		StackPane pane = new StackPane();
		// The logo is looked up by name through the shared ImageCache; for example, logoName "foo"
		// gives "integration/foo_logo_128.png".
		String imagePath = "integration/"+this.logoName+"_logo_128.png";
		ImageView view = new ImageView( ImageCache.getInstance().getImage( imagePath ) );
		pane.getChildren().add( view );
		box.getChildren().add( pane );
		// Fixed widths of 198 for the logo column and 384 for the text column make the header row
		// 582 wide.
		StageControls.setPaneWidth(pane , 198);
		
		pane = new StackPane();
        
        Label label = new Label( text );
        label.setWrapText(true);
        label.getStyleClass().add("IntegrationOnboardingNotSetupLabel");
        pane.getChildren().add( label );
        box.getChildren().add( pane );
        StageControls.setPaneWidth( pane , 384 );
        
        return box;
	}
	
	private VBox buildNotSetupView () {
        
		VBox box = new VBox();
		
		// The name is trimmed before the message is appended after a single space, so padding in
		// integrationName does not widen the gap. The intro text below receives the untrimmed
		// name.
		box.getChildren().add ( this.buildHeader( this.integrationName.trim()+" "+Messages.getMessage("IntegrationOnboarder.label_is_not_setup_yet_in_tp") ) );
        
        Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.intro_text" , this.integrationName));
        label.setWrapText(true);
        VBox.setMargin( label , new Insets( 20 , 0 , 0 , 0 ) );
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        box.getChildren().add( label );
        
        return box;
	}

	private VBox buildDoneView () {
        
		VBox box = new VBox();
		
		box.getChildren().add ( this.buildHeader(Messages.getMessageWithArgs("IntegrationOnboarder.label_done_with_setup", this.integrationName.trim())) );
        
		Label label = new Label(Messages.getMessageWithArgs("IntegrationOnboarder.outtro_text" , this.integrationName));
        label.setWrapText(true);
        VBox.setMargin( label , new Insets( 20 , 0 , 0 , 0 ) );
        label.getStyleClass().add("IntegrationOnboardingDefaultLabel");
        box.getChildren().add( label );
        
        return box;
	}
}
