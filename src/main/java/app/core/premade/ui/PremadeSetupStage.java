/*
 * Runs a borderless wizard window for a premade control. The first step lists button themes as
 * clickable tiles, and each later step asks for one Replacement value of the PremadeControl.
 * refreshSteps rebuilds the visible steps from scratch, showing every step from the theme picker
 * up to currentStep, so picking a theme or choosing a value moves currentStep forward and redraws.
 * Chosen values are written straight into the Replacement objects through setExternalLink. The
 * create button hands the selected Theme to the SetupDoneListener and closes the window, while a
 * step that cannot be shown closes it with an alert instead.
 */
package app.core.premade.ui;

import app.core.dialogs.InfoAlert;
import app.core.model4.ChoiceItem;
import app.core.model4.Coordinate;
import app.obs2.ObsManager;
import app.core.premade.PremadeControl;
import app.core.premade.Replacement;
import app.core.theme.ThemeManager;
import app.core.ui.TileView;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.Theme;
import app.util.EventBusHolder;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class PremadeSetupStage extends Stage {
      /**
       * Mouse position inside the scene at the press on the title bar, kept so that dragging holds
       * that point under the cursor.
       */
      double dragStartX = 0;
      double dragStartY = 0;
      BorderPane root = new BorderPane();
	  private HBox buttonBar = null;
	  private VBox bottomContainer = null;
	  private Button cancelButton  = null;
	  private Button createButton = null;
	  /**
	   * Index of the last visible step, where -1 is the theme picker and 0 and up index the
	   * replacements. Starting below -1 is harmless because refreshSteps clamps it to -1 before
	   * the first draw.
	   */
	  private int currentStep = -9; 
	  private PremadeControl controls = null;
	  private VBox stepsBox = null;
	  SetupDoneListener listener;
	  /**
	   * Position in entries of the clicked theme tile, -1 until a tile is clicked; the create
	   * button does nothing while this is negative.
	   */
	  int selectedIndex=-1;
	  /**
	   * Built-in themes come first, then user themes from preferences; tile positions and
	   * selectedIndex both index this list.
	   */
	  ArrayList<Theme> entries = new ArrayList<Theme>();
	  private HBox optionsRow = null;
	  private ScrollPane scrollPane = null;
	  /**
	   * Horizontal scroll of the theme row. It is remembered because each refresh builds a new
	   * ScrollPane, and restoring it keeps the row from jumping back to the left after a click.
	   */
	  private double scrollH=0;

	  
	    public 	PremadeSetupStage(PremadeControl control, Coordinate c, SetupDoneListener listener) {
	    	this.controls = control;
	    	this.listener = listener;
		    this.initStyle(StageStyle.UNDECORATED);
		    StackPane rootStack = new StackPane();
		    StageControls.applyBaseStyle(rootStack, this);
			rootStack.getStylesheets().add("frames.css");
			rootStack.getStylesheets().add("onboarding.css");
			rootStack.getStyleClass().add("baseStage");
		    rootStack.setStyle(ThemeManager.getInstance().getPaletteDescription());
		    //now add the button bar
		    this.root.setBottom(this.createButtonBar());
		    // Closing from the title bar also unregisters this stage from the shared event bus
		    // before closing.
		    BorderPane toolbar = StageControls.createTitleBarWithHandler(this, Messages.getMessage("PremadeControls.title_create_premade_button_window"),
		    		e->{
									EventBusHolder.getBus().unregister(this);
									this.close();
								});
		    makeDraggable(toolbar);
		    this.root.setTop(toolbar);
		    BorderPane.setMargin(toolbar, new Insets(0,2,0,2));
		    // Entries must be loaded before refreshSteps runs below, since the first step builds
		    // one tile per entry.
		    this.loadEntries();
		    rootStack.getChildren().add(this.root);
			// this is the window size
			Scene scene = new Scene(rootStack, 600, 720);
			scene.setFill(Color.valueOf("#1e1e1e"));
		    this.setScene(scene);

			// focus on the same screen as the main window
			Point center = ThreadUtils.centeredPoint(MainStage.instance, 600, 720);
			setX(center.x);
			setY(center.y);
			
			// buildHeader creates stepsBox, which refreshSteps then fills, so these two calls must
			// stay in this order.
			this.root.setCenter(this.buildHeader());
			this.refreshSteps();
			
	    }
	 
	    /**
	     * Rebuilds entries from Theme.themes plus each object in the stored preference JSON array,
	     * parsed with Theme.fromJson. The preference string must be a JSON array; org.json throws
	     * on anything else, which would abort the constructor.
	     */
	    private void loadEntries() {
	    	this.entries.clear();
	    	entries.addAll(Theme.themes);
	    	ArrayList<Coordinate> list = new ArrayList<Coordinate>();
	    	String themes = Pref.getInstance().getPmcThemes();
	    	JSONArray array = new JSONArray(themes);
	    	for (int i=0; i<array.length();i++) {
	    		Theme theme = Theme.fromJson(array.getJSONObject(i));
	    		this.entries.add(theme);
	    	}
			
	    }

	    private VBox buildHeader()
	    {
	    	VBox vbox = new VBox(20);
	      Label titleLabel = new Label( this.controls.getName() );
		  titleLabel.setWrapText(true);
		  VBox.setMargin(titleLabel, new Insets(0,0,0,10));
		  titleLabel.getStyleClass().add("IntegrationOnboardingNotSetupLabel");
		  vbox.getChildren().add(titleLabel);

		  stepsBox = new VBox();
		  stepsBox.setPadding(new Insets(20, 40, 20, 20));
		  vbox.getChildren().add(stepsBox);
	      
		 
		  
	      return vbox;
	    }
	    
		/**
		 * Clamps currentStep to the range -1 to replacements-1, then redraws steps -1 through
		 * currentStep inclusive. Example: with three replacements, a choice on step 2 sets
		 * currentStep to 3, which is clamped to 2, so the same four steps stay on screen. With no
		 * replacements, only the theme picker remains.
		 */
		private void refreshSteps() {
			if (this.currentStep>this.controls.getReplacements().size()-1)
				this.currentStep=this.controls.getReplacements().size()-1;
			if (this.currentStep<-1)
				this.currentStep=-1;
			// Clearing discards every input node, so entered values survive only because they were
			// already stored in the Replacement objects.
			this.stepsBox.getChildren().clear();
			 for (int i=-1; i<this.currentStep+1; i++) {
				  this.addStep(i);
			  }
		}

		/**
		 * Negative steps go to the theme picker, and all others go to the replacement at that
		 * index.
		 */
		private void addStep(int step) {
			if (step<0)
				this.addFirstStep(step);
			else
				this.addControlStep(step);
		}
		
	    /**
	     * Builds the theme picker row, labelled as step 1 of replacements+1; it draws anything
	     * only for step -1.
	     */
	    private void addFirstStep(int step) {
			if (step==-1) {
				HBox line = new HBox();
				VBox.setMargin(line, new Insets(0,0,30,0));
				Label stepLabel = new Label(Messages.getMessage("General.step")+" 1"+" / "+(this.controls.getReplacements().size()+1));
				stepLabel.setStyle("-fx-font-size:13px;-fx-text-fill: #b4b4b4;");	
				StageControls.setControlWidth(stepLabel, 100);
				line.getChildren().add(stepLabel);
				
				VBox secondCol = new VBox();
				
				 Label descriptionLabel = new Label( Messages.getMessage("PremadeControls.desciption_select_button_theme") );
				 descriptionLabel.setStyle("-fx-font-size:13px;-fx-text-fill: #efefef;");
				 descriptionLabel.setWrapText(true);
				 descriptionLabel.setPadding(new Insets(0,0,10,0));
				 StageControls.setControlWidth(descriptionLabel, 440);
				 secondCol.getChildren().add(descriptionLabel);
				
				
				scrollPane = new ScrollPane();
				scrollPane.getStyleClass().add("SimpleTransparentPane");
				scrollPane.setStyle("-fx-background-color: #1e1e1e;");
				scrollPane.setStyle("-fx-background: #1e1e1e;");
				StageControls.setControlHeight(scrollPane, 160);
				secondCol.getChildren().add(scrollPane);
				scrollPane.setOnScrollFinished(e->{
					this.scrollH = scrollPane.getHvalue();
				});
				// Tracks every scroll change so that scrollH is current when the next refresh
				// rebuilds this pane and restores the position just below.
				scrollPane.hvalueProperty().addListener((observable, oldScrollH, newScrollH) -> {
					this.scrollH = (double) newScrollH;
				});
				scrollPane.setHvalue(this.scrollH);

				
				optionsRow = new HBox();
				optionsRow.getStyleClass().add("SimpleTransparentPane");
				optionsRow.setStyle("-fx-background-color: #1e1e1e;");
				optionsRow.setStyle("-fx-background: #1e1e1e;");
				scrollPane.setContent(optionsRow);
				
				
				int i = 0;
				for (Theme entry : this.entries) {
					final int index = i++;
					this.addEntryTile(optionsRow, entry, index);
				}
				HBox spacer = new HBox();
				secondCol.getChildren().add(spacer);
				
				
				line.getChildren().add(secondCol);
				stepsBox.getChildren().add(line);
			
					
			}
			
		}



		/**
		 * Stores the index and draws a border around the matching tile only. It counts only the
		 * VBox children of optionsRow, which are the tiles added in entries order, so the count
		 * lines up with the index.
		 */
		private void selectEntry(int index) {
			this.selectedIndex =index;
			int i = 0;
			Iterator<Node> it = this.optionsRow.getChildren().iterator();
			while (it.hasNext()) {
				Node node = it.next();
				if (node instanceof VBox) {
					if (i==this.selectedIndex)
						node.setStyle("\t-fx-border-color: #d4d4d4;"
								    + "\t-fx-border-width: 1px;"
								    + "\t-fx-border-radius: 6px;");
			
					else
						node.setStyle("\t-fx-border-color: transparent;"
							    + "\t-fx-border-width: 1px;"
							    + "\t-fx-border-radius: 6px;");
					i++;
				}
			}
	
		}

		/**
		 * Adds one clickable tile with a 100x100 preview styled from the theme's default button,
		 * plus the theme's name. A click selects the theme and sets currentStep to 0, so the
		 * redraw shows the first replacement step. Later steps are hidden again until re-advanced,
		 * though their stored values remain.
		 */
		private void addEntryTile(HBox line, Theme entry, int pos) {
			VBox tile = new VBox();
  		  	tile.setPadding(new Insets(10));
  		  	HBox.setMargin(tile, new Insets(0,10,0,10));
  	

  		  	tile.setOnMouseClicked(e->{
  		  		this.selectEntry(pos);
					this.currentStep = 0;
					this.refreshSteps();
  		  		});
  		  	
			// Tiles are recreated on every refresh, so the selected border is reapplied here from
			// selectedIndex.
			if (pos==this.selectedIndex)				
  		  	tile.setStyle("\t-fx-border-color: #d4d4d4;"
  		  			    + "\t-fx-border-width: 1px;"
  		  			    + "\t-fx-border-radius: 6px;");
  		  		  	  

  		  	TileView tileView = new TileView();
  		  	tileView.setPrefSize(100, 100);
  		  	StageControls.setNodeHeight(tileView, 100);
  		  	StageControls.setNodeWidth(tileView, 100);
			tile.getChildren().add(tileView);
			
			
			tileView.applyStyle(entry.getDefaultButton(), 100, 100);
			
			Label label = new Label(entry.getName());
			label.setStyle( "-fx-text-fill: white;");
			tile.getChildren().add(label);
			VBox.setMargin(label, new Insets(4,0,0,4));
			line.getChildren().add(tile);
		}



		/**
		 * Shows the replacement at this step with a step label, its description, an optional link
		 * and an input. Numbering is offset by the theme picker: with three replacements, step 0
		 * reads Step 2 / 4. The row is added only when addControlInput returns 0; codes 1 and 2
		 * show an alert and close the window instead.
		 */
		private void addControlStep(int step) {
			Replacement replacement = this.controls.getReplacements().get(step);
			int total = this.controls.getReplacements().size();
			 HBox line = new HBox();
			 VBox.setMargin(line, new Insets(0,0,30,0));
			Label stepLabel = new Label(Messages.getMessage("General.step")+" "+(step+2)+" / "+(total+1));
			stepLabel.setStyle("-fx-font-size:13px;-fx-text-fill: #b4b4b4;");	
			StageControls.setControlWidth(stepLabel, 100);
			line.getChildren().add(stepLabel);
			VBox secondCol = new VBox();
			line.getChildren().add(secondCol);
			 Label descriptionLabel = new Label( replacement.getDescription() );
			 descriptionLabel.setStyle("-fx-font-size:13px;-fx-text-fill: #efefef;");
			 descriptionLabel.setWrapText(true);
			 descriptionLabel.setPadding(new Insets(0,0,10,0));
			 StageControls.setControlWidth(descriptionLabel, 440);
			 secondCol.getChildren().add(descriptionLabel);
			 
			 // When the replacement carries data, that data is shown as a clickable link under the
			 // description, and the description's bottom padding moves to the link.
			 if (replacement.getData()!=null && !replacement.getData().isBlank()) {
				 Hyperlink link = new Hyperlink(replacement.getData());
				 link.setOnAction(new EventHandler<ActionEvent>() {
                     public void handle(ActionEvent e) {
                     	ThreadUtils.openLink(replacement.getData());
                     }
                 });
				 secondCol.getChildren().add(link);
				 link.setPadding(new Insets(0,0,10,0));
				 descriptionLabel.setPadding(new Insets(0,0,0,0));
				 
			 }
			 
			 
			 switch (this.addControlInput(secondCol, replacement, step)) {
				 case 1: 
					 // The alert and close are queued on the FX thread rather than run in the
					 // middle of building the step list.
					 Platform.runLater(()->{
							InfoAlert alert = new InfoAlert(Messages.getMessage("PremadeControls.error_msg.title_cannot_create_button"), Messages.getMessage("PremadeControls.error_msg.obs_not_connect_cannot_create_button"));
							alert.showCentered();
							this.close();
					 });
					 break;
				 case 2: 
					 Platform.runLater(()->{
							InfoAlert alert = new InfoAlert(Messages.getMessage("PremadeControls.error_msg.title_cannot_create_button"), Messages.getMessage("PremadeControls.error_msg.data_invalid"));
							alert.showCentered();
							this.close();
					 });
					break;
					
				 case 0:
					 stepsBox.getChildren().add(line);
					 break;
			 }
			 
		
		}


		/**
		 * Adds the input widget for the replacement's type. It returns 0 when the step can be
		 * shown, 1 when OBS studio mode is off for an OBS type, and 2 when the step's data cannot
		 * be used. Types with an empty branch get no input, so their row shows only its text.
		 */
		private int addControlInput(VBox box, Replacement replacement, int step) {
			switch (replacement.getType()) {
			case "SL_SCENES":
			case "XSPLIT_SCENES":
			case "":
				
				break;
			case "OBS_SCENE": {	
				if (!ObsManager.getInstance().isStudioMode())
					return 1;
				
				ComboBox<String> selector = this.createComboBox(replacement, step);
				selector.getItems().addAll(ObsManager.getInstance().getSceneNames());
				box.getChildren().add(selector);
				break;
			}
			case "OBS_SCENE_SOURCE": {	
				if (!ObsManager.getInstance().isStudioMode())
					return 1;
				if (step==0)
					return 2;
				// A scene source step reads the scene chosen in the previous step, which is why it
				// cannot be the first replacement and returns 2 at step 0.
				String parent = this.controls.getReplacements().get(step-1).getExternalLink();
			
				ComboBox<String> selector = this.createComboBox(replacement, step);
				selector.getItems().addAll(ObsManager.getInstance().getSceneItemNames(parent));
				box.getChildren().add(selector);
				break;
			}
				
			case "INT_STRING_LIST":{	
				String data = replacement.getValue();
				if ((data==null || data.isBlank()))
					return 2;
				
				ArrayList<ChoiceItem> options = new ArrayList<ChoiceItem>();
				int i=0;
				// Splits on the literal pipe character. For example, red||blue gives the items (0,
				// red) and (2, blue), with the blank slot using up id 1. String.split drops
				// trailing empty parts, so a trailing pipe adds nothing.
				String[] names = data.split("\\|");
				// the id is the position in the list, blank entries included
				for (int j=0;j<names.length;j++) {
					if (names[j]!=null && !names[j].isBlank()) {
						ChoiceItem ci = new ChoiceItem(i, names[j]);
						options.add(ci);
					}
					i++;
				}
				ComboBox<ChoiceItem> selector = this.createListComboBox(replacement, step, options);
	    		
	    		selector.getItems().addAll(options);
	    		box.getChildren().add(selector);
				break;
			}

			case "COLOR_HEX":
				
				break;
				
			case "TEXT":
				
				
				
				TextField selector = new TextField();
				selector.setText(replacement.getExternalLink());
				// Each keystroke saves the text. On the first edit of the newest step, only the
				// next step is appended instead of calling refreshSteps, because a rebuild would
				// replace this field while the user is typing. On the last replacement, no step is
				// added.
				selector.textProperty().addListener((observable, old, current) -> {
					replacement.setExternalLink(current);
					if (this.currentStep==step && step+1<this.controls.getReplacements().size()) {
						this.currentStep = step+1;
						this.addStep(step+1);
					}
				});
				box.getChildren().add(selector);
				break;
				
			default:
				break;
			}
			
			return 0;
			
		}
		
		/**
		 * Builds a fixed-width string selector preset to the stored value. The action handler is
		 * attached after setValue so that the preset does not advance the wizard. A real pick
		 * stores the value, moves currentStep past this step and redraws, while null values are
		 * ignored.
		 */
		private ComboBox<String> createComboBox(Replacement replacement, int step) {
    		ComboBox<String> selector = new ComboBox<>();
    		selector.getStyleClass().add("StandardComboBox");
    		// JIC enforce width
    		selector.setPrefWidth(440.0);
    		selector.setMaxWidth(440.0);
    		selector.setMinWidth(440.0);
    		selector.setValue(replacement.getExternalLink());
    		selector.setOnAction(e -> {
    			if (selector.getValue()==null) {
    				return;
    			}
    			replacement.setExternalLink(selector.getValue());
    			currentStep = step+1;
    			this.refreshSteps();
    		});
    		return selector;
    	}
    
		/**
		 * Works like createComboBox, but the items are ChoiceItems and the stored value is the
		 * chosen item's id as text. When externalLinkAsInt returns -1, the box is left without a
		 * preset.
		 */
		private ComboBox<ChoiceItem> createListComboBox(Replacement replacement, int step, ArrayList<ChoiceItem> options) {
			
    		ComboBox<ChoiceItem> selector = new ComboBox<>();
    		selector.getStyleClass().add("StandardComboBox");
    		// JIC enforce width
    		selector.setPrefWidth(440.0);
    		selector.setMaxWidth(440.0);
    		selector.setMinWidth(440.0);
    		
    		int id = replacement.externalLinkAsInt(-1);
    		if (id!=-1) {
        		selector.setValue(ChoiceItem.findById(id,options));    			
    		}
    		
    		selector.setOnAction(e -> {
    			if (selector.getValue()==null) {
    				return;
    			}
    			replacement.setExternalLink(""+selector.getValue().getId());
    			currentStep = step+1;
    			this.refreshSteps();
    		});
    		return selector;
		}
		
		
	
		
		
		/**
		 * A press stores the cursor's position within the scene, and a drag places the window so
		 * that this point stays under the cursor. Example: pressing at scene (50, 10) and dragging
		 * to screen (450, 310) moves the window to (400, 300).
		 */
		public void makeDraggable( BorderPane toolbar ) {
			toolbar.setOnMousePressed(new EventHandler<MouseEvent>() {
	            public void handle(MouseEvent mouseEvent) {
	                dragStartX = mouseEvent.getSceneX();
	                dragStartY = mouseEvent.getSceneY();
	            }
	        });
	        toolbar.setOnMouseDragged(new EventHandler<MouseEvent>() {
	            public void handle(MouseEvent mouseEvent) {
	                setX(mouseEvent.getScreenX() - dragStartX);
	                setY(mouseEvent.getScreenY() - dragStartY);
	            }
	        });
		}
		
		/**
		 * Builds the cancel and create buttons, which grow equally to fill the row.
		 */
		public VBox createButtonBar()
		{
			
			this.bottomContainer = new VBox();

			this.buttonBar = new HBox();
			this.buttonBar.setAlignment( Pos.BOTTOM_RIGHT );
			
			this.cancelButton = new Button(Messages.getMessage("General_cancel"));
			this.cancelButton.setPrefWidth( 2500 ); // set to large prefWidth so both buttons take up equal space.
			this.cancelButton.getStyleClass().add("secundaryButton");
			cancelButton.setOnAction(e->this.close());
			this.createButton = new Button(Messages.getMessage("PageSelector.create").replace(":", "").trim());
			this.createButton.setPrefWidth( 2500 );
			this.createButton.getStyleClass().add("primaryButton");
			createButton.setOnAction(new EventHandler<ActionEvent>() {
                // Create needs a selected theme; without one, the click is ignored and the window
                // stays open. The listener is optional, and once a theme is selected the window
                // closes either way.
                public void handle(ActionEvent e) {
                	if (selectedIndex<0)
                		return;
                	if (listener!=null)
                		listener.onButtonSetupDone(entries.get(selectedIndex));
                	close();
                }
            });
			
			
			this.buttonBar.getChildren().add(this.cancelButton);
			this.buttonBar.getChildren().add(this.createButton);
			HBox.setHgrow(this.cancelButton, Priority.ALWAYS);
			HBox.setHgrow(this.createButton, Priority.ALWAYS);
			HBox.setMargin(this.cancelButton, new Insets(0,5,10,10));
			HBox.setMargin(this.createButton, new Insets(0,10,10,5));
			this.bottomContainer.getChildren().add( this.buttonBar );
			
			return this.bottomContainer;
		}
		

}
