/*
 * Builds the editor panel for a web-view tile. It has a tabbed options area (text, background,
 * misc, graphics upgrade) and a side pane with a live preview, the URL, the margins and the zoom.
 * Each control's listener writes its value straight into the bound target and then calls
 * refreshPreview, which rebinds the TileView at a scaled size. onReady runs the other way, copying
 * the target's current values back into every control, and several selector handlers call it again
 * after an edit. The chosen graphics upgrade lives in upgradeController and is written into the
 * target when a save message arrives on the event bus. createTopPane and createSidePane must run
 * before onReady, because onReady dereferences the controls they create.
 */
package app.core.ui.tile;

import app.core.actions.Action;
import app.core.ui.NumericSpinner;
import app.core.ui.ToggleSwitch;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.fonts.FontRegistry;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.MultiButtonBox;
import app.core.pages.PageManager;
import app.core.theme.ThemeManager;
import app.core.panels.PanelBuilder;
import app.core.view.panel.ToolPanel;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradeDialogs;
import app.upgrades.UpgradePanels;
import app.upgrades.util.IntHolder;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * Relies on the superclass fields target, stage, offsetX, offsetY, cellWidth and cellHeight. Only
 * the side-pane text listeners check target for null; the tab controls' handlers assume a target
 * is already bound when they fire.
 */
public class WebViewOptionsPane extends ToolPanel {

	/**
	 * Localized display name, looked up once when the class loads.
	 */
	public static final String webviewName = Messages.getMessage("controls.name_webview");   

    /**
     * Shared preferred width for the combo boxes and selectors built in the tab methods.
     */
    int comboWidth = 103;

	/**
	 * Becomes true only at the end of the constructor, after bus registration.
	 */
	private AtomicBoolean ready = new AtomicBoolean(false);
	private TextField urlField;
	private TextField marginTopField;
	private TextField marginRightField;
	private TextField marginBottomField;
	private TextField marginLeftField;
	/**
	 * Side-pane fields that onReady fills from the target; their listeners push user edits back.
	 */
	private TextField zoomField;
	
    private TabPane tabPane;
    private Tab textTab;
    private Tab miscTab;
    private Tab backgroundTab;
	private Tab graphicsTab;

	private VBox graphicsBox;
	private VBox upgradeBox;

	/**
	 * Column and row spinners for the tile's grid size; each change writes the target and redraws
	 * the preview.
	 */
	private NumericSpinner gridWidthSlider;
	private NumericSpinner gridHeightSlider;

    private NumericSpinner verticalOffsetSlider;
    private NumericSpinner horizontalOffsetSlider;

    private TextArea textArea;
    private ColorPicker beginColorPicker;
    private ColorPicker endColorPicker;
	private ColorPicker textColorPicker;
 	private ComboBox<String> textSizeCombo;
	private ComboBox<String> upgradeCombo;
    private ComboBox<String> fontCombo;
    private ToggleSwitch shadowSwitch;

	/**
	 * The selectors hold zero-based indexes, while the target stores offset values: text position
	 * and background direction are index plus 1, and text alignment is index plus 4.
	 */
	private MultiButtonBox locationSlider;
    private MultiButtonBox orientationSlider;
	private MultiButtonBox alignmentSlider;
    
    private ToggleSwitch backgroundVisibilitySwitch;
    private VBox backgroundBox;

	private ToggleSwitch roundedCornerSwitch;
 
    private TextField idField;
    private TileView previewPane;

	/**
	 * Upgrade model matching the target's guid, or null when no upgrade is set; onReady and the
	 * upgrade combo listener keep it in step, and the bus subscriber reads it when saving.
	 */
	private GraphicsUpgradeModel upgradeController;
	/**
	 * Pixel size at which every tab icon below is loaded.
	 */
	private static int iconSize = 16;
     
	/**
	 * Each tab has a lit and a dark icon; onTabSelected gives the selected tab its lit icon and
	 * the others their dark one.
	 */
	private ImageView graphicsIconOn = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu.png",iconSize,iconSize));
	private ImageView graphicsIconOff = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_gu_dark.png",iconSize,iconSize));
  	private ImageView settingsIconOn = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings.png",iconSize,iconSize));
    private ImageView settingsIconOff = new ImageView(ImageCache.getInstance().getSizedImage("ic_button_settings_dark.png",iconSize,iconSize));
    private ImageView backgroundIconOn = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg.png",iconSize,iconSize));
    private ImageView backgroundIconOff = new ImageView(ImageCache.getInstance().getSizedImage("ic_option_bg_dark.png",iconSize,iconSize));
    private ImageView textIconOn = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings.png",iconSize,iconSize));
    private ImageView textIconOff = new ImageView(ImageCache.getInstance().getSizedImage("ic_text_settings_dark.png",iconSize,iconSize));
    private ImageView iconSettingsOn = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings.png",iconSize,iconSize));
	private ImageView iconSettingsOff = new ImageView(ImageCache.getInstance().getSizedImage("ic_icon_settings_dark.png",iconSize,iconSize));

    /**
     * Registering on the shared bus lets onSaveGraphicsUpgradeSettingsMessage receive IntHolder
     * posts for as long as this pane stays registered.
     */
    public WebViewOptionsPane(Stage stage) {
    	super(stage);
		EventBusHolder.getBus().register(this);
        ready.set(true);
	}

	/**
	 * Controls are built in createTopPane and createSidePane and filled in onReady, so init and
	 * refresh have no work to do.
	 */
	@Override
	public void init() {
    }
    
    @Override
    public void refresh() {
    }

	/**
	 * Puts the tab pane inside a themed 290px panel, wrapped in a transparent box padded 16px on
	 * top, right and bottom.
	 */
	@Override
    public Pane createTopPane() {
        VBox topVBox = new VBox(0);
        topVBox.setStyle("-fx-background-color: transparent;");
        topVBox.setPadding(new Insets(16,16,16,0));
        VBox optionsPane = new VBox(0);
		optionsPane.getStyleClass().add("panel");
		optionsPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
        optionsPane.setPrefWidth(290);
		optionsPane.setFocusTraversable(false);
		buildTabs(optionsPane);
		topVBox.getChildren().add(optionsPane);

        return topVBox;
    }

    
    /**
     * Adds the four tabs in a fixed order, so the indexes 0 to 3 passed to onTabSelected match
     * their positions; the text tab starts lit and the pane starts at height 480.
     */
    private void buildTabs(VBox optionsPane) {
		

        tabPane = new TabPane();
        // Apply CSS class for main container styling
        tabPane.getStyleClass().add("WebviewOptionsTabPane");
        
        tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
        
        // Tab 1 - Text settings
		textTab = new Tab();
		textTab.setClosable(false);
        textTab.setGraphic(textIconOn); // main tab active at beginning
        textTab.setOnSelectionChanged(e -> onTabSelected(0)); // 0 = Main
        Tooltip textTooltip = new Tooltip(Messages.getMessage("WebView.config.Label_title"));
        textTooltip.setShowDelay(Duration.millis(1.0));            
       	textTab.setTooltip(textTooltip);
       	tabPane.getTabs().add(textTab);
		textTab.setContent(createTextTab());

        // Tab 2 - Background settings
		backgroundTab = new Tab();
		backgroundTab.setClosable(false);
        backgroundTab.setGraphic(backgroundIconOff); // main tab active at beginning
        backgroundTab.setOnSelectionChanged(e -> onTabSelected(1)); // 1 = Background
        Tooltip backgroundTooltip = new Tooltip(Messages.getMessage("TouchObjectFrame.Label_background_settings"));
        backgroundTooltip.setShowDelay(Duration.millis(1.0));            
       	backgroundTab.setTooltip(backgroundTooltip);
       	tabPane.getTabs().add(backgroundTab);
		backgroundTab.setContent(createBackgroundTab());  
    
        miscTab = new Tab();
		miscTab.setClosable(false);
        miscTab.setGraphic(settingsIconOff);
        miscTab.setOnSelectionChanged(e -> onTabSelected(2)); // 2 = Misc
        Tooltip miscTooltip = new Tooltip("Webview Misc settings");
        miscTooltip.setShowDelay(Duration.millis(1.0));            
		miscTab.setTooltip(miscTooltip);
        tabPane.getTabs().add(miscTab);
		miscTab.setContent(createMiscTab());		// fill misc tab
        
        // Tab 4 - Graphics upgrades
        	graphicsTab = new Tab();
			graphicsTab.setClosable(false);
			graphicsTab.setGraphic(graphicsIconOff);
        	graphicsTab.setOnSelectionChanged(e -> onTabSelected(3)); // 3 = Graphics
            Tooltip graphicsTooltip = new Tooltip(Messages.getMessage("WebView.config.label_graphics_upgrade"));
            graphicsTooltip.setShowDelay(Duration.millis(1.0));            
       		graphicsTab.setTooltip(graphicsTooltip);
       		tabPane.getTabs().add(graphicsTab);
			graphicsTab.setContent(createGraphicsTab());

		optionsPane.getChildren().add(tabPane); 
		
 		// Starting height equals the one onTabSelected gives the text tab.
 		StageControls.setControlHeight(tabPane,480);        
    }
    
        								// resize tab container depending on active tab for large graphic upgrade texts
	protected void onTabSelected(int tab) {

		if((miscTab==null || graphicsTab==null || textTab==null ||backgroundTab==null)) {
			return;
		}
		
		if(tab==0) {
			textTab.setGraphic(textIconOn); 
                    StageControls.setControlHeight(tabPane,480);   
				} else {
			textTab.setGraphic(textIconOff); 
					}

		if(tab==1) {
			backgroundTab.setGraphic(backgroundIconOn);
			// With the background switch on, the color controls are shown and the pane needs 330;
			// with it off only the switch remains, so 160 is enough.
			if(backgroundVisibilitySwitch.isOn()) {
    			StageControls.setControlHeight(tabPane,330);
			} else {
    			StageControls.setControlHeight(tabPane,160);
				}
		} else {
			backgroundTab.setGraphic(backgroundIconOff); 
		}

		if(tab==2) {
			miscTab.setGraphic(settingsIconOn); 
    		StageControls.setControlHeight(tabPane,320);
		} else {
			miscTab.setGraphic(settingsIconOff); 
		}

		if(tab==3){
			graphicsTab.setGraphic(graphicsIconOn); 
			// An upgrade counts as chosen when the combo value is neither "No Upgrade" (ignoring
			// case) nor blank. The value is never null here because the combo is given "No
			// Upgrade" when it is built.
			if((upgradeCombo.getValue().equalsIgnoreCase("No Upgrade") ||
            			upgradeCombo.getValue().isBlank()	
            ) == false) {
        		// The height follows the window when an upgrade is chosen. A 900px stage gives 900
        		// - 124 = 776, a 700px stage falls back to 550, and with no upgrade the height is
        		// 400.
        		if(stage.getHeight()>724) {
    					StageControls.setControlHeight(tabPane,(int)(stage.getHeight()-124));
            			} else {
    					StageControls.setControlHeight(tabPane,550);
							}
            		} else {
						StageControls.setControlHeight(tabPane,400);						
						}
		} else {
			graphicsTab.setGraphic(graphicsIconOff); 
		}
	}

	/**
	 * Lays out a 250x250 stack that holds a 150x150 TileView preview, with two snapshot buttons at
	 * its top right. Below it is a rounded info box with the URL, the four margins and the zoom
	 * factor.
	 */
	@Override
    public Pane createSidePane() {
		BorderPane sidePane = new BorderPane();

		StackPane previewStackPane = new StackPane(); 
		StageControls.setPaneHeight(previewStackPane,250);
		StageControls.setPaneWidth(previewStackPane,250);

		previewPane = new TileView();
		previewPane.setPrefSize(150, 150);
		StageControls.setPaneHeight(previewPane,150);
		StageControls.setPaneWidth(previewPane,150);
		previewStackPane.getChildren().add(previewPane);

		HBox hboxSnapShotButtons = new HBox();
		StageControls.setPaneWidth(hboxSnapShotButtons,64);
		StageControls.setPaneHeight(hboxSnapShotButtons,32);		
	
		Button snapshotToClipboardButton = new Button("");
		snapshotToClipboardButton.getStyleClass().add("btnSnapshotToClipboard");

		snapshotToClipboardButton.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_clipboard")));
	    snapshotToClipboardButton.setOnAction(new EventHandler<ActionEvent>() {
	      public void handle(ActionEvent e) {
	    	ClipboardContent content = new ClipboardContent();
	    	// snapshot(null, null) renders the preview node with default parameters into a new
	    	// image, which goes onto the system clipboard as image content.
	    	content.putImage(previewPane.snapshot(null, null));
	    	Clipboard.getSystemClipboard().setContent(content);
	      }
	    });

		Button snapshotToFileButton = new Button("");
		snapshotToFileButton.getStyleClass().add("btnSnapshotToFile");

		snapshotToFileButton.setTooltip(new Tooltip(Messages.getMessage("Snapshot.to_file")));
		snapshotToFileButton.setOnAction(new EventHandler<ActionEvent>() {
	      public void handle(ActionEvent e) {
	        Logger.getInstance().logInfo("Snapshot", "Pressed Save Snapshot Button.");
	        // Each press builds a new save handler and passes it this pane.
	        new WebViewOptionsPaneSaveSnapshotHandler(WebViewOptionsPane.this).handle(e);
	      }
	    });

		hboxSnapShotButtons.getChildren().addAll(snapshotToClipboardButton, snapshotToFileButton);
		previewStackPane.setAlignment(hboxSnapShotButtons, Pos.TOP_RIGHT);

		previewStackPane.getChildren().add(hboxSnapShotButtons);

		sidePane.setTop(previewStackPane);
		BorderPane.setAlignment(previewStackPane, Pos.CENTER);

		VBox infoVBox = new VBox(10);
		infoVBox.setStyle("-fx-background-radius: 20px; -fx-background-color: #313131;");
	    BorderPane.setMargin(infoVBox, new Insets(0,20,16,20));
		sidePane.setCenter(infoVBox);

		Label urlLabel = new Label(Messages.getMessage("WebView.config.label_url"));
	    urlLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
	    infoVBox.getChildren().add(urlLabel);
		VBox.setMargin(urlLabel,new Insets(20,0,0,30));

		urlField = new TextField("");

		urlField.setStyle("\t-fx-text-fill: #ffffff;"+
						  	"\t-fx-border-width: 1px;"+
							"\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"+
							"\t-fx-background-color: #2a2a2a;");

		// Consuming the request stops the text field's built-in context menu from opening.
		urlField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
		
		// The text listeners write to the target only when the text really changes, and only once
		// a target is bound. Filling the fields in onReady therefore does not fire
		// target setters or refresh before a target exists.
		urlField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equals(newVal)==false && target!=null) {
				target.setWebUrl(newVal);
				refreshPreview();					
				}
			});
	
		StageControls.setControlWidth(urlField,500);
		
		infoVBox.getChildren().add(urlField);
		VBox.setMargin(urlField,new Insets(6,0,0,30));

		Label marginLabel = new Label(Messages.getMessage("WebView.config.label_margin"));
	    marginLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
	    infoVBox.getChildren().add(marginLabel);
		VBox.setMargin(marginLabel,new Insets(20,0,0,30));

		HBox hbox = new HBox(20);
		VBox.setMargin(hbox,new Insets(6,0,0,30));
		
		// the four margin text fields in one row
		marginTopField=createLabeledField(hbox,Messages.getMessage("TextAlignment.top"),"0");
		// Text that will not parse, such as "" or ".", leaves value at 0.0, so clearing a margin
		// field sets that margin to 0. The other three margin listeners behave the same way.
		marginTopField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equalsIgnoreCase(newVal)==false && target!=null) {
				double value = 0.0;
				try {
					value = Double.parseDouble(newVal);
				} catch (Exception e) {
					// keep the default on invalid input
				}
				target.setWebMarginTop(value);
				refreshPreview();					
			}
		});

		marginRightField=createLabeledField(hbox,Messages.getMessage("TextAlignment.right"),"0");
		marginRightField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equalsIgnoreCase(newVal)==false && target!=null) {
				double value = 0.0;
				try {
			        value = Double.parseDouble(newVal);
			    } catch (Exception e) {
			        // keep the default on invalid input
			    }
				target.setWebMarginRight(value);
				refreshPreview();					
			}
		});

		marginBottomField=createLabeledField(hbox,Messages.getMessage("TextAlignment.bottom"),"0");
		marginBottomField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equalsIgnoreCase(newVal)==false && target!=null) {
				double value = 0.0;
				try {
			        value = Double.parseDouble(newVal);
			    } catch (Exception e) {
			        // keep the default on invalid input
			    }
				target.setWebMarginBottom(value);
				refreshPreview();					
			}
		});

		marginLeftField=createLabeledField(hbox,Messages.getMessage("TextAlignment.left"),"0");
		marginLeftField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equalsIgnoreCase(newVal)==false && target!=null) {
				double value = 0.0;
				try {
			        value = Double.parseDouble(newVal);
			    } catch (Exception e) {
			        // keep the default on invalid input
			    }
				target.setWebMarginLeft(value);
				refreshPreview();					
			}
		});

		infoVBox.getChildren().add(hbox);

		Label zoomLabel = new Label(Messages.getMessage("WebView.config.label_zoom_factor"));
	    zoomLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-weight: bold;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
	    infoVBox.getChildren().add(zoomLabel);
		VBox.setMargin(zoomLabel,new Insets(20,0,0,30));

		zoomField = new TextField("");
		zoomField.setStyle("\t-fx-text-fill: #ffffff;"+
						  	"\t-fx-border-width: 1px;"+
							"\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"+
							"\t-fx-background-color: #2a2a2a;");

		zoomField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });
		
		zoomField.textProperty().addListener((observable, oldVal, newVal) -> {
			if(oldVal.equalsIgnoreCase(newVal)==false && target!=null) {
				// The fallback here is 1.0, not 0, so an empty or unparsable zoom writes a zoom
				// factor of 1.0. zoomField has no key filter, so any text can be typed into it and
				// anything non-numeric ends up as 1.0.
				double value = 1.0;
				try {
			        value = Double.parseDouble(newVal);
			    } catch (Exception e) {
			        // keep the default on invalid input
			    }
				target.setWebZoomFactor(value);
				refreshPreview();					
			}
		});
		
		StageControls.setControlWidth(zoomField,100);
		infoVBox.getChildren().add(zoomField);
		VBox.setMargin(zoomField,new Insets(6,0,0,30));
				
		return sidePane;
    } 
    
	/**
	 * Stacks a small label over a 100px text field, appends the pair to box and returns the field
	 * so the caller can attach its own listener. The field starts empty.
	 */
	private TextField createLabeledField(Pane box,String labelText, String defaultValue) {
		VBox vBox = new VBox(2);
		Label label = new Label(labelText);
	    label.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 12px;");
	    vBox.getChildren().add(label);

		TextField field = new TextField("");

		field.setStyle("\t-fx-text-fill: #ffffff;"+
						  	"\t-fx-border-width: 1px;"+
							"\t-fx-border-color: #666666; -fx-background-radius: 10; -fx-border-radius: 10; -fx-font-family: 'Poppins'; -fx-font-size: 14px;"+
							"\t-fx-background-color: #2a2a2a;");

		field.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

		// Each typed character must be a digit or a dot, and a second dot is refused. "12.5" can
		// be typed, a further "." after it is dropped, and "-" is always dropped, so negative
		// values cannot be typed.
		field.addEventFilter(KeyEvent.KEY_TYPED, event -> {
            String input = event.getCharacter();
            if (!input.matches("[0-9.]") || ((input.equals(".") && field.getText().contains(".")))) {
                event.consume();
            }
        });

		StageControls.setControlWidth(field,100);
	    vBox.getChildren().add(field);
	    box.getChildren().add(vBox);
	    return field;
	}
	
	/**
	 * Returns without doing anything while no target is bound. Each setText or setValue below may
	 * fire that control's listener, which writes the same value back to the target and redraws the
	 * preview.
	 */
	@Override
    public void onReady() {
	   	if(target==null) {
			return;
		}

		urlField.setText(target.getWebUrl());

		// String concatenation uses Double's text form, so a margin of 0 shows as "0.0".
		marginTopField.setText(""+target.getWebMarginTop());                                   
		marginRightField.setText(""+target.getWebMarginRight());
		marginBottomField.setText(""+target.getWebMarginBottom());
		marginLeftField.setText(""+target.getWebMarginLeft());
		
		zoomField.setText(""+target.getWebZoomFactor());
		
		textArea.setText(target.getTitle());
        fontCombo.setValue(target.getFontFamily());
     	// The end color is only copied when the target has one; otherwise the picker keeps
     	// whatever value it already held.
     	if(beginColorPicker!=null) {
			beginColorPicker.setValue(Colors.parseArgb(target.getBackgroundStart()));
		}

		if(endColorPicker!=null) {
			if(target.getBackgroundEnd()!=null) {
				endColorPicker.setValue(Colors.parseArgb(target.getBackgroundEnd()));
			}
		}

		if(textColorPicker!=null) {
			textColorPicker.setValue(Colors.parseArgb(target.getTextColor()));
		}
     	
  		// The switch is on when the background is not transparent; managed follows visible so that
  		// a hidden box takes no layout space.
  		backgroundVisibilitySwitch.setOn(!target.isTransparentBackground());
  		backgroundBox.setVisible(!target.isTransparentBackground());
  		backgroundBox.setManaged(!target.isTransparentBackground());

		idField.setText(target.getButtonId());
    	shadowSwitch.setOn(target.isTextShadow());
     	roundedCornerSwitch.setOn(target.isRoundedBackground());

		// Converts stored values to selector indexes. Text position 2 gives index 1 (middle),
		// alignment 5 gives index 1 (center), and background direction 3 gives index 2 (diagonal).
		locationSlider.setSelected(target.getTextPosition()-1);
		alignmentSlider.setSelected(target.getTextAlignment()-4);
 		orientationSlider.setSelected(target.getBackgroundDirection()-1);

 		verticalOffsetSlider.setValue(target.getTextOffset());
        horizontalOffsetSlider.setValue(target.getTextHorizontalOffset());

 		gridWidthSlider.setValue(target.getColumns());
		gridHeightSlider.setValue(target.getRows());

        // A stored size of -1 stands for the "Auto" entry.
        int textSize=target.getTextSize();
        if(textSize==-1) {
          	textSizeCombo.setValue("Auto"); 
        } else {
    		textSizeCombo.setValue(""+textSize);
		}

		// The current controller is reused when its id already matches the target's guid. Setting
		// the combo value fires its listener, but that listener sees the same id as the target's
		// guid and does nothing. The box is then cleared, the controls are added, and the stored
		// GU data is loaded and applied, in that order.
		if(target!=null) {
			int id = target.getGuid();
			if (id != -1) {
				if(upgradeController == null || upgradeController.getId() != id) {
					upgradeController = UpgradePanels.getUpgrade(id);
					upgradeCombo.setValue(upgradeController.getName());
				}
				upgradeBox.getChildren().clear();
				upgradeController.addControls(upgradeBox, 1, stage);
				upgradeController.loadState(target.getGuData());
				upgradeController.applyValues();
			} else {
				upgradeController = null;
				upgradeBox.getChildren().clear();
				upgradeCombo.setValue("No Upgrade");
			}
		}	

    	if(tabPane.getSelectionModel().getSelectedIndex()==4) {
    				// set tabPane Height depending on stage height      
    			if(stage.getHeight()>724) {
					StageControls.setControlHeight(tabPane,(int)(stage.getHeight()-124));
					} else {
    				StageControls.setControlHeight(tabPane,550);
					}
				}
		
		// With developer tools turned on in preferences, logs the target's icon file.
		if (Pref.getInstance().isDevToolsEnabled()) {
			Logger.getInstance().logInfo("Edit Button", "Icon Image: "+target.getIconFile());
		}
	}

	@Override
	public void onShow() {
		// Nothing
	}

	@Override
	public void onHide() {
		// Nothing
	}

	@Override
	public void onResize() {
		// Nothing
	}

	/**
	 * Every control writes to the target as soon as it changes, so nothing is ever pending:
	 * isChanged reports false and save does nothing.
	 */
	@Override
	public boolean isChanged() {
		return false;
	}
    
	@Override
	public void save() {
		// nothing
	}

	/**
	 * Fixed row count reported to the panel framework.
	 */
	@Override
	public int getRowCount() {
		return 7;
	}

	@Override
	public void applyAction(Action action) {
	}

	@Override
	protected void bindTarget(ButtonConfig btn) {
	}

	@Override
	protected void updateImage() {
	}
    
	@Override
	public void reset() {
	}

	public Node getNode() {
		return null;
	}
	
    /**
     * Builds the text tab: the title text, font, color, alignment, location, vertical and
     * horizontal offsets, size and shadow. Each handler writes to the target and then redraws the
     * preview.
     */
    private VBox createTextTab() {
	// Text settings
	VBox vbox = new VBox(10);
	
	vbox.setStyle("-fx-background-color:  transparent;"+
					"-fx-focus-color: transparent;"+
					"-fx-faint-focus-color: transparent;"+
					"-fx-border-width: 0px;");

	vbox.setPrefWidth(268);
	vbox.setPadding(new Insets(10,0,30,0));
    vbox.setFocusTraversable(false);
    
    String subTitle=Messages.getMessage("WebView.config.Label_title");
    PanelBuilder.createSubtitle(vbox, subTitle, 210);

	// This listener has no null check on target; onReady's setText call on this area only runs
	// after onReady has confirmed a target exists.
	textArea = PanelBuilder.createTextArea(vbox, Messages.getMessage("Global.text"), 0, 280,3,(obs, oldVal, newVal) -> {
		target.setTitle(newVal); 
		refreshPreview();
	});

    fontCombo = PanelBuilder.createComboBox(vbox, Messages.getMessage("Global.font"), FontRegistry.listFontNames(), "Default", 280, true, (obs, oldVal, newVal) -> {
		target.setFontFamily(fontCombo.getValue()); 
		refreshPreview();
	});
	fontCombo.setPrefWidth(comboWidth);

	textColorPicker = PanelBuilder.createColorPicker(vbox,280, Messages.getMessage("Slider.label_text_color"), (e) -> {
			target.setTextColor(Colors.fromFxColor(textColorPicker.getValue()));
			refreshPreview();
		},stage);
		
	ArrayList<String> images=new ArrayList<>();
	images.add("text_left.png");
	images.add("text_center.png");
	images.add("text_right.png");
	// The index is stored plus 4, so "right" (index 2) becomes alignment 6. onReady then reloads
	// every control from the target before the preview is redrawn.
	alignmentSlider= PanelBuilder.createSingleSelector(vbox,0,Messages.getMessage("Slider.label_text_alignment"), 280,comboWidth, images,1,(selectedIndex,selected)->{
		target.setTextAlignment(selectedIndex+4);
		onReady();
		refreshPreview();
	});

images=new ArrayList<>();
images.add("text_top.png");
images.add("text_middle.png");
images.add("text_bottom.png");

	// Maps selector indexes 0, 1 and 2 to text positions 1, 2 and 3 through setLocation.
	locationSlider=PanelBuilder.createSingleSelector(vbox,0,Messages.getMessage("Global.location"), 280,comboWidth,images, 1,(selectedIndex,selected)->{
		switch (selectedIndex) {
		case 0:
			setLocation(1);
			break;
		case 1:
			setLocation(2);
			break;            
		case 2:
			setLocation(3);
			break;
		}
	});	

    verticalOffsetSlider = PanelBuilder.createIntField(vbox, Messages.getMessage("Global.text_vertical_offset"), 280, 0, 50, 1 , 0,1,(val, none) -> {
		target.setTextOffset((int)val);
		refreshPreview();
		});

    horizontalOffsetSlider = PanelBuilder.createIntField(vbox, Messages.getMessage("Global.text_horizontal_offset"), 280, 0, 50, 1, 0,1,(val, none) -> {
		target.setTextHorizontalOffset((int)val);
		refreshPreview();
	});

	// The list holds "Auto" and then 6 to 100 inclusive, 96 entries in all.
	ArrayList<String> sizes=new ArrayList<String>();
	sizes.add("Auto");
	for(int i=6; i<101; i++) {
		sizes.add(""+i);
	}

    textSizeCombo = PanelBuilder.createComboBox(vbox, Messages.getMessage("SettingsFrame.Label_text_size"), sizes, "Auto", 280, true, (obs, oldVal, newVal) -> {
		String text = newVal;
		int textSize;
		// "Auto" is stored as -1, and any other entry is parsed, so "12" becomes 12.
		if(text.contains("Auto")) {
			textSize=-1;
		} else {
			textSize = Integer.parseInt(text);
		}
		target.setTextSize(textSize); 
		refreshPreview();
	});
	textSizeCombo.setPrefWidth(comboWidth);

	shadowSwitch = PanelBuilder.createCustomRow(vbox, 280, Messages.getMessage("Slider.shadow_switch"),(on) -> {
		target.setTextShadow(on);
		refreshPreview();
	});

	return vbox;
    }

	/**
	 * Works out the preview size from the tile's grid footprint. The per-cell size is
	 * offsetX/cellWidth (and offsetY/cellHeight), truncated to an int before it is multiplied by
	 * the column or row count. The scale is the larger of imageWidth/450 and imageHeight/150. For
	 * example, a cell multiple of 100 with 2 columns and 1 row gives an image of 200x100, scales
	 * of 0.444 and 0.667, a factor of 0.667, and a preview of 300x150.
	 */
	public void refreshPreview() {
    
		double maxWidth = 150;
		double maxHeight = 450;
		
		double multiWidth=offsetX/cellWidth;
		double multiHeight=offsetY/cellHeight;

		double imageWidth=(int)multiWidth*target.getColumns();
		double imageHeight=(int)multiHeight*target.getRows();

        double scaleX = imageWidth / maxHeight;
        double scaleY = imageHeight / maxWidth;

        double scaleFactor = Math.max(scaleX, scaleY);

        double h = imageHeight / scaleFactor;
        double w = imageWidth / scaleFactor;

		StageControls.setPaneWidth(previewPane,(int)w);
		// Rebinds the TileView to the target at the computed size and scale, passing the truncated
		// per-cell width.
		previewPane.bind(target,(int)w,(int)h,-1,-1,false,scaleFactor,(int)multiWidth,0);			

	}


	/**
	 * Stores the position, re-syncs all controls through onReady, then redraws the preview.
	 */
	protected void setLocation(int location) {
		target.setTextPosition(location);
		onReady();
		refreshPreview();
	}

    /**
     * Builds the background tab: a visibility switch, then a box with begin and end pickers, swap
     * and sync buttons, orientation and rounded corners. The whole box is hidden while the switch
     * is off.
     */
    private VBox createBackgroundTab() {
        // Background Settings
        VBox vbox = new VBox(10);
        vbox.setStyle(
          "-fx-background-color:  transparent;"+
		  "-fx-focus-color: transparent;" +
          "-fx-faint-focus-color: transparent;" +
          "-fx-border-width: 0px;"
        );

        vbox.setPrefWidth(268);
        vbox.setPadding(new Insets(10,0,30,0));
        vbox.setFocusTraversable(false);
        
        String subTitle=Messages.getMessage("General.background_settings");

        PanelBuilder.createSubtitle(vbox, subTitle, 210);

	// The switch value is inverted into transparentBackground, and the heights it sets match those
	// onTabSelected uses for tab 1.
	backgroundVisibilitySwitch = PanelBuilder.createCustomRow(vbox, 280, Messages.getMessage("Slider.label_background_visibility"),(on) -> {
			target.setTransparentBackground(!on);
			backgroundBox.setVisible(on);
  			backgroundBox.setManaged(on);
			refreshPreview();
			if(on) {
    			StageControls.setControlHeight(tabPane,330);
			} else {
    			StageControls.setControlHeight(tabPane,160);
				}
		});

	backgroundBox = new VBox(10);
    beginColorPicker = PanelBuilder.createColorPicker(backgroundBox,280, Messages.getMessage("General.begin"), (e) -> {
			target.setBackgroundStart(Colors.fromFxColor(beginColorPicker.getValue()));
			refreshPreview();
		},stage);		

	endColorPicker = PanelBuilder.createColorPicker(backgroundBox,280, Messages.getMessage("General.end"), (e) -> {
			target.setBackgroundEnd(Colors.fromFxColor(endColorPicker.getValue()));
			refreshPreview();
		},stage);		

	ArrayList<String> images =new ArrayList<>();
	images.add(Messages.getMessage("Button.Swap_colors"));					
	images.add(Messages.getMessage("Button.Sync_colors"));
		
		// Both actions read the colors from the target rather than from the pickers. Swap with
		// start red and end blue leaves start blue and end red, with the pickers updated to match.
		// Sync copies the start color onto the end color.
		PanelBuilder.createMultiSelector(backgroundBox,0," ",280,comboWidth, images,1,(selectedIndex, value) -> {
			switch (selectedIndex) {
			case 0:
				Color colorStart=Colors.parseArgb(target.getBackgroundStart());
				Color colorEnd=Colors.parseArgb(target.getBackgroundEnd());
				beginColorPicker.setValue(colorEnd);
				endColorPicker.setValue(colorStart);
				target.setBackgroundEnd(Colors.fromFxColor(colorStart));
				target.setBackgroundStart(Colors.fromFxColor(colorEnd));
				refreshPreview();
				break;
			case 1:
				Color color=Colors.parseArgb(target.getBackgroundStart());
				endColorPicker.setValue(color);
				target.setBackgroundEnd(Colors.fromFxColor(color));
				refreshPreview();
				break;            
			}
		});

        images = new ArrayList<>();
        images.add("bg_gradient_vertical.png");
        images.add("bg_gradient_horizontal.png");
        images.add("bg_gradient_diagonal.png");
        // Stores direction as index plus 1: vertical is 1, horizontal 2 and diagonal 3.
        orientationSlider = PanelBuilder.createSingleSelector(backgroundBox,0,Messages.getMessage("General.Orientation"), 280,comboWidth,images, 1,(selectedIndex,selected)->{
	    target.setBackgroundDirection(selectedIndex+1);
	    onReady();
	    refreshPreview();
        });
        
       		roundedCornerSwitch = PanelBuilder.createCustomRow(backgroundBox, 280, Messages.getMessage("TouchObjectFrame.Checkbox_label_rounded_corner"),(on) -> {
				target.setRoundedBackground(on);
				refreshPreview();
			});

		vbox.getChildren().add(backgroundBox);

        return  vbox;
    }

    /**
     * Builds the misc tab: grid width-by-height spinners and the Id field, whose click menu offers
     * copy and rename.
     */
    private VBox createMiscTab() {

        VBox vbox;

		HBox hBox;
        vbox = new VBox(10);

        vbox.setStyle(
          "-fx-background-color:  transparent;"+
		  "-fx-focus-color: transparent;" +
          "-fx-faint-focus-color: transparent;" +
          "-fx-border-width: 0px;"
        );

        vbox.setPrefWidth(268);
        vbox.setPadding(new Insets(10,0,30,0));
        vbox.setFocusTraversable(false);

		PanelBuilder.createSubtitle(vbox, Messages.getMessage("TouchObjectFrame.Label_size_on_grid"),270);

		hBox = new HBox();
		hBox.setSpacing(10);
		
		// An empty zero-width label leads the row, and an 80px "x" label sits between the two
		// spinners.
		Label width = new Label("");
		StageControls.setControlWidth(width,0);
		Label x = new Label("x");
		x.getStyleClass().add("whiteLabel");
		x.setAlignment(Pos.CENTER);
		x.setPrefWidth(80);
		HBox.setMargin(x, new Insets(4,0,0,0));

		// The starting values come from the target if one is bound when the tab is built,
		// otherwise 1; onReady replaces them later.
		int value=1;
	    if(target != null) {
		value=target.getColumns();
		}
		gridWidthSlider=new NumericSpinner(1,15,1,value);
		gridWidthSlider.setValueListener((val,none)->{
			target.setColumns((int)val);
			refreshPreview();
		});
		gridWidthSlider.setColors(ThemeManager.getInstance().getPalette().getHighlightColor(),ThemeManager.getInstance().getPalette().getForegroundColor());

	    value=1;
	    if(target != null) {
		value=target.getRows();
		}
		gridHeightSlider=new NumericSpinner(1,15,1,value);
		gridHeightSlider.setValueListener((val,none)->{
			target.setRows((int)val);
			refreshPreview();
		});
		gridHeightSlider.setColors(ThemeManager.getInstance().getPalette().getHighlightColor(),ThemeManager.getInstance().getPalette().getForegroundColor());
		hBox.getChildren().addAll(width,gridWidthSlider, x,gridHeightSlider);
		vbox.getChildren().add(hBox);

		PanelBuilder.createSubtitle(vbox, Messages.getMessage("WebView.config.label_logic"),270);        	

		// ID block
		idField=PanelBuilder.createTextField(vbox, "Id","", 280);
		idField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
            event.consume();
        });

		// Any click on the Id field opens a fresh menu with Copy and Edit at the pointer, and the
		// click is consumed.
		idField.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
		   	   ContextMenu contextMenu = new ContextMenu();

		   	   MenuItem copyItem = new MenuItem();
		   	   copyItem.setText(Messages.getMessage("General_copy"));
		   	   copyItem.setOnAction(event -> {
		   		   // Uses the AWT system clipboard, with the StringSelection acting as both the
		   		   // contents and the owner.
		   		   StringSelection selection = new StringSelection(target.getButtonId());
			   		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);                      
		   	   });
		   	   contextMenu.getItems().add(copyItem);

		   	   MenuItem editItem = new MenuItem();
		   	   editItem.setText("Edit");
		   	   editItem.setOnAction(event -> {	
		   		   // A confirmation comes first; only then does the rename dialog open, prefilled
		   		   // with the current id.
		   		   if (Dialogs.confirm(Messages.getMessage("ButtonEditor.do_you_want_to_change_the_id"))==true) {
		   		   String oldId=target.getButtonId();                                 
		   		   TextInputDialog dialog =new TextInputDialog(target.getButtonId());
			   		dialog.setContentText(Messages.getMessage("ButtonEditor.message_change_id"));
			   		dialog.initStyle(StageStyle.UNDECORATED);
			   		dialog.setHeaderText(Messages.getMessage("ButtonEditor.title_change_id"));

			   		dialog.getDialogPane().getStylesheets().add("dialogs.css");
			   		dialog.getDialogPane().setPrefWidth(500);
			   		dialog.getDialogPane().setMinWidth(500);
			   		dialog.getDialogPane().setMaxWidth(500);

			   		// This local stage is the dialog's window, not the panel's field of the same
			   		// name; it gets the app icon and is placed centered on the main stage for a
			   		// 500x200 box.
			   		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
			       	stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

		            Point centeredPoint = ThreadUtils.centeredPoint(MainStage.instance, 500.0, 200.0);
        	    	stage.setX(centeredPoint.x);
		            stage.setY(centeredPoint.y);

            		// A name that is empty or only whitespace is refused, and so is one
            		// PageManager already knows. Otherwise the id is set, references can
            		// optionally be renamed from the old id to the new one, and onReady refreshes
            		// the field.
            		dialog.showAndWait().ifPresent(name -> {
					   	if (name.trim().isEmpty()) {
						   NotificationWindow.showInfo(MainStage.instance,Messages.getMessage("ButtonEditor.message_not_change_because_empty"));
					   	} else{
                   	    	if(PageManager.getInstance().hasButtonId(name)==false) {
								target.setButtonId(name);
								if (Dialogs.confirm(Messages.getMessage("ButtonEditor.do_you_want_to_update_all_references"))==true) {	
									PageManager.getInstance().renameButtonId(oldId,name);
                   				}  
								onReady();
							} else{
								NotificationWindow.showInfo(MainStage.instance,Messages.getMessage("ButtonEditor.message_not_change_because_already_in_use"));
							}                                            
						}
						});
		   		}
		   	 });                                
		   	 contextMenu.getItems().add(editItem);

		   	 // The menu belongs to the panel's stage and opens at the pointer position given by
		   	 // MouseUtils.
		   	 contextMenu.show(stage, MouseUtils.getMouseX(), MouseUtils.getMouseY());
            	mouseEvent.consume();
                }
            });
        	Tooltip tooltip = new Tooltip(Messages.getMessage("General.tooltip.click_for_options"));
	        tooltip.setShowDelay(Duration.millis(1.0));            
    	    tooltip.setStyle("-fx-font-size: 12px;");
	        idField.setTooltip(tooltip);

	        return vbox;        	
        }
    
	/**
	 * Builds the graphics tab; binding managed to visible means the box leaves the layout whenever
	 * it is hidden.
	 */
	private Node createGraphicsTab() 
	{
		graphicsBox = new VBox(10);
		graphicsBox.managedProperty().bind(graphicsBox.visibleProperty());
		VBox.setVgrow(graphicsBox,Priority.ALWAYS);   
		graphicsBox.setStyle("-fx-background-color: transparent;");
		graphicsBox.setPrefWidth(226);
		graphicsBox.setPadding(new Insets(0,0,16,0));

		buildGraphicsUpgradeSection(graphicsBox);
		
		return graphicsBox;
	}

	/**
	 * Adds a yellow notice, then a scroll pane with an always-visible vertical bar that holds the
	 * subtitle, the explanation, the upgrade combo and upgradeBox.
	 */
	private void buildGraphicsUpgradeSection(VBox graphicsBox) {

		Label infoLabel = new Label(Messages.getMessage("TouchObjectFrame.graphic_upgrades_no_full_representation"));
		infoLabel.setStyle("-fx-text-fill: #000000;-fx-pref-width:270;-fx-background-color: #ffea00;-fx-padding: 15;-fx-background-radius: 10;");
		infoLabel.setMinHeight(120);
		infoLabel.setWrapText(true);
		VBox.setMargin(infoLabel,new Insets(10,10,0,10));
		VBox.setVgrow(infoLabel,Priority.ALWAYS); 
		graphicsBox.getChildren().add(infoLabel);

		ScrollPane scrollPane = new ScrollPane();
		VBox.setVgrow(scrollPane,Priority.SOMETIMES);
		scrollPane.getStyleClass().add("PanelScrollBar");
		scrollPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
		scrollPane.setBorder(null);
		scrollPane.setVbarPolicy(ScrollBarPolicy.ALWAYS);
		graphicsBox.getChildren().add(scrollPane);
		VBox.setMargin(scrollPane,new Insets(0,0,16,0));

		VBox vbox = new VBox(10);
		VBox.setVgrow(vbox,Priority.ALWAYS);
		vbox.setStyle("-fx-background-color: " + ThemeManager.getInstance().getPalette().getBackgroundColor()+";");
		vbox.setPrefWidth(266);
		vbox.setPadding(new Insets(0, 0, 30, 0));
		scrollPane.setContent(vbox);

		String subTitle = Messages.getMessage("TouchObjectFrame.Label_graphic_upgrades");
		PanelBuilder.createSubtitle(vbox, subTitle, 210);

		Label localUpgradeInfo = new Label(Messages.getMessage("SettingsFrame.Label_graphics_upgrade_explain"));
		localUpgradeInfo.getStyleClass().add("StandardLabel");
		localUpgradeInfo.setWrapText(true);
		vbox.getChildren().add(localUpgradeInfo);
		VBox.setMargin(localUpgradeInfo,new Insets(0,10,10,10));

		// The box is created only when missing, so onReady and the combo listener always work on
		// the same container.
		if (upgradeBox == null) {
			upgradeBox = new VBox(5);
		}

	    upgradeCombo = new ComboBox<String>();
		upgradeCombo.getStyleClass().add("StandardComboBox");
		upgradeCombo.setPrefWidth(180);
		upgradeCombo.setMaxWidth(180);
                upgradeCombo.setMinWidth(180);
		// Fills the combo with the type-1 upgrades and starts it at "No Upgrade".
		UpgradePanels.populateComboBox(upgradeCombo, 1);
		upgradeCombo.setValue("No Upgrade");
		// A found upgrade whose id differs from the target's guid becomes the controller: its
		// selection is cleared, its controls are added and the guid is stored. The promo dialog
		// only runs while the graphics box is visible, and the pane is then resized as in
		// onTabSelected. A found upgrade with the same id changes nothing. A name with no upgrade
		// clears the box, resets the guid to -1 and the data to "", drops the controller and sets
		// the height to 400.
		upgradeCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			GraphicsUpgradeModel newUpgrade = UpgradePanels.findUpgradeByName(newVal);
			if (newUpgrade != null) {
				if(newUpgrade.getId() != target.getGuid()) {
					upgradeController = newUpgrade;
					upgradeController.clearSelection();
					upgradeController.addControls(upgradeBox, 1, stage);
					target.setGuid(newUpgrade.getId());
					if(graphicsBox.isVisible()) {
						UpgradeDialogs.handleUpgrade(2,newUpgrade.getProUpgradePromo()
																			   ,false
																			   ,false);       
						}
					if(stage.getHeight()>724) {
						StageControls.setControlHeight(tabPane,(int)(stage.getHeight()-124));
					} else {
						StageControls.setControlHeight(tabPane,550);
						}
					
						 
					}
			} else {
				upgradeBox.getChildren().clear();
				target.setGuid(-1);
				target.setGuData("");
				upgradeController = null;
				StageControls.setControlHeight(tabPane,400);
						}
		});	
		vbox.getChildren().add(upgradeCombo);
		VBox.setMargin(upgradeCombo,new Insets(0,0,0,10));
		vbox.getChildren().add(upgradeBox);
	}

    /**
     * Any IntHolder post to the bus triggers this; the payload is not read. When both a target and
     * an upgrade controller exist, the controller's saved state is stored as the target's GU data
     * and the preview is redrawn. Otherwise nothing happens.
     */
    @Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(IntHolder settingsIntHolder) {
		if (target != null && upgradeController != null) {
			target.setGuData(upgradeController.saveState());
			refreshPreview();
		}
	}

}
