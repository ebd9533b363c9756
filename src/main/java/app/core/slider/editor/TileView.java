/*
 * Builds a slider preview tile from a ButtonConfig by sizing and styling a fixed stack of child
 * nodes: a gradient background, a track (fillPane) with a shorter second segment (shadowPane), a
 * knob drawn as a shape (badgePane) or an image (iconView), optional title text, an optional side
 * image and a border label. bind computes its layout in a fixed order: the text height and offset
 * come first, the side image then adds to iconTopPadding/iconBottomPadding, those reservations
 * shorten the track, and the knob is placed last from the track, text and overhang values. Each
 * child is positioned with StackPane alignment and margin constraints. refresh and isAvailable
 * work on state inherited from DropPane.
 */
package app.core.slider.editor;

import app.core.animation.TimelineManager;
import app.core.fonts.FontInfo;
import app.core.fonts.FontRegistry;
import app.core.model4.ButtonConfig;
import app.core.ui.DropPane;
import app.util.Colors;
import app.util.StageControls;
import app.util.Throttle;

import java.io.File;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

public class TileView extends DropPane{
    /**
     * Full-size pane that carries the gradient or transparent background style built in bind.
     */
    private StackPane background;
    private javafx.scene.text.Text text;
    /**
     * Full-size label on top of the text whose border shows the highlight and rollover state;
     * getSize and getOffset read its preferred size.
     */
    Label borderLabel;
    /**
     * Track pane: bind sets its length to progressH along the slider axis and its thickness to
     * progressW across it.
     */
    private Pane fillPane;
    /**
     * Second track segment in the slider value colour, 30% of the track length and inset by
     * textOffsetX on each side.
     */
    private Pane shadowPane;
    /**
     * Knob shape used by control types 1 (circle) and 2 (bar); hidden for the other types.
     */
    private Pane badgePane;
    /**
     * Knob image used only by control type 3, loaded later on the FX thread.
     */
    ImageView iconView;
    /**
     * Side image loaded from the config's icon path; it is added last, so it paints over every
     * other child.
     */
    private ImageView imageView;
    
    /**
     * Rebuilt from scratch on every bind, so no style from an earlier bind carries over.
     */
    private String backgroundStyle = "";
    
    /**
     * Copied from cellConfig.isSelected() on each bind; this is separate from bind's selected
     * argument, which only decides whether rollover handlers are installed.
     */
    boolean highlighted = false;
    
    public TileView() {
        super();
        
        background = new StackPane();
        borderLabel = new Label();
        fillPane = new Pane();
        shadowPane = new Pane();
        badgePane = new Pane();
        iconView = new ImageView();
        imageView = new ImageView();
        text = new javafx.scene.text.Text();
        // Children paint in insertion order, so the background is lowest, the border label draws
        // over the text, and imageView is drawn over everything.
        getChildren().add(background);
        getChildren().add(fillPane);
        getChildren().add(shadowPane);
        getChildren().add(badgePane);
        getChildren().add(iconView);
        getChildren().add(text);
        getChildren().add(borderLabel);
        getChildren().add(imageView);//HIGHEST
    }
    @Override
    public double getSize(){
    	// Reads the border label's preferred width, so the value depends on how the last bind
    	// sized that label.
    	return borderLabel.getPrefWidth();
    }
    @Override
    public double getOffset(){
    	// Reads the border label's preferred height, the height-side counterpart of getSize.
    	return borderLabel.getPrefHeight();
    }
    @Override
    public void bind(ButtonConfig cellConfig, int w, int h, int row, int column, boolean selected, double gesturePriority, int order, float fontKoef) {
    	
    	// Corner radius is 8% of the shorter side, at least 1px: w=120, h=80 gives 80 * 0.08 =
    	// 6.4, so 6px; a 10px tile gives 0, raised to 1.
    	int size = w > h ? h : w;
    	int radius = (int) (size * 0.08f);
    	if (radius < 1) {
    		radius = 1;
    	}
		
		String startColor = Colors.lightenHex(cellConfig.getBackgroundStart());
		String endColor = Colors.lightenHex(cellConfig.getBackgroundEnd());
    	StageControls.setControlSize(background, w, h);
    	StageControls.setControlSize(borderLabel, w, h);
    	highlighted = cellConfig.isSelected();
    	// set background style
		String htmlColor = "transparent";
    	String borderStyle = "";
    	if (highlighted) {
    		htmlColor = "white";
    		// A light start colour gets the grey #A6ACAF border instead of white so the 3px
    		// highlight border still contrasts.
    		if (Colors.isLight(cellConfig.getBackgroundStart())) {
				htmlColor = "#A6ACAF";
    		}
    		borderStyle = "-fx-border-color: "+htmlColor+";"+"-fx-border-width: 3px;";
    	}
    	// Rollover colour follows the same light/white rule but is chosen whether or not the tile
    	// is highlighted.
    	String rolloverColor = "#FFFFFF";
		if (Colors.isLight(cellConfig.getBackgroundStart())) {
			rolloverColor = "#A6ACAF";
		}
    	String rolloverBorderStyle = "-fx-border-color: "+rolloverColor+";"+"-fx-border-width: 3px;";
    	
    	// Only a rounded background gets rounded corners. Direction 2 is horizontal, 3
    	// is diagonal, and anything else is vertical.
    	if (cellConfig.isRoundedBackground()) {
	    	if(cellConfig.getBackgroundDirection()==2)
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+startColor+", "+endColor+");"+"-fx-background-radius: "+radius+"px;";
	    	else if(cellConfig.getBackgroundDirection()==3)
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+startColor+", "+endColor+");"+"-fx-background-radius: "+radius+"px;";
	    	else
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+startColor+", "+endColor+");"+"-fx-background-radius: "+radius+"px;";
    	}else {
	    	// Same three gradient directions as above, but without a background radius, so the
	    	// corners stay square.
	    	if(cellConfig.getBackgroundDirection()==2)
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+startColor+", "+endColor+");";
	    	else if(cellConfig.getBackgroundDirection()==3)
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+startColor+", "+endColor+");";
	    	else
	    		backgroundStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+startColor+", "+endColor+");";
    	}
    	// Transparent mode replaces any gradient built above; its border uses htmlColor, which
    	// stays "transparent" unless the tile is highlighted.
    	if (cellConfig.isTransparentBackground()) {
    		backgroundStyle = "-fx-background-color: transparent;"+"-fx-border-width: 3px;"+"-fx-border-color: "+htmlColor+";";
    	}
    	background.setStyle(backgroundStyle);
    	borderLabel.setStyle(borderStyle);

    	// borderStyle is reassigned above, so the anonymous handler needs this unchanging copy to
    	// restore the border on mouse exit.
    	String savedBorderStyle = borderStyle;
    	// Handlers are only installed when selected is true; handlers set by an earlier bind are
    	// not removed here.
    	if (selected) {
	    	setOnMouseEntered(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					borderLabel.setStyle(rolloverBorderStyle);
				}
			});
			setOnMouseExited(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					borderLabel.setStyle(savedBorderStyle);
				}
			});
    	}
		int iconTopPadding = 0;
		int iconBottomPadding = 0;
		double textSize = 0;
		// Text spacing and offset are given in units of 1% of the tile height: h=200 makes each
		// unit 2px, so an offset of 5 becomes 10px.
		double marginPercentage = h * 0.01;
		double textPadding = 0;
		if (cellConfig.getSliderTextPosition() != 0) {
			text.setVisible(true);
			String title = cellConfig.getTitle();
			String style = "";
			double textLinePadding = cellConfig.getTextLineSpacing() * marginPercentage;
			textPadding = cellConfig.getTextOffset() * marginPercentage;
			if(title != null && !title.trim().isEmpty()) {
				text.setFill(Colors.parseArgb(cellConfig.getTextColor()));
				// Base font size is 12% of one column's share of the width: w=300, 3 columns gives
				// 12; size -1 multiplies by the column count (36), while size 18 scales by 18/12
				// (18).
				double fontSize = w / cellConfig.getColumns() * 0.12;
				if ( cellConfig.getTextSize() == -1){
					if(cellConfig.getColumns() > 1) {
						fontSize*=(double)cellConfig.getColumns();
					}
				} else {
					fontSize*=(double)(cellConfig.getTextSize()/12f);
				}
				style = style+"-fx-font-size:"+(int)fontSize+";";
				// If the named font is not registered, no family is set and textSize stays 0, so
				// the text reserves no layout space.
				if(!cellConfig.getFontFamily().equalsIgnoreCase("default")) {
					FontInfo info = FontRegistry.findFont(cellConfig.getFontFamily());
					if (info != null) {
						style = style+"-fx-font-family: '"+info.getFamily()+"';";
						
						textSize = Math.ceil(Throttle.measureTextHeight(title, w-8, info.getFamily(), fontSize));
						double lineSpace = info.measureLineSpacing(fontSize);
						// The font's own line spacing is cancelled and replaced by the configured
						// padding; textSize is then corrected the same way for each line gap: 3
						// lines, lineSpace 4 and padding 2 gives textSize - 8 + 4.
						text.setLineSpacing( - lineSpace + textLinePadding );//>0 is larger spacing than default, <0 is less spacing than default
						// String.split drops trailing empty strings, so a trailing newline does
						// not count as an extra line.
						int lines = title.split("\n").length;
						textSize = textSize - (lines - 1) * lineSpace + (lines - 1) * textLinePadding;// subtract all padding from default path calculation
					}
				}else {
					style = style+"-fx-font-family: 'Roboto', Arial, sans-serif;";
					// The default font path measures with Roboto and leaves the line spacing
					// unchanged.
					textSize = Math.ceil(Throttle.measureTextHeight(title, w-8, "Roboto", fontSize));
				}
				StageControls.setNodeWidth(text, w);
				text.setWrappingWidth(w-8);
			}
			// Visual bounds make the text node's height follow the drawn glyphs rather than the
			// full font line height.
			text.setBoundsType(TextBoundsType.VISUAL);
		    text.setText(title);
		    text.setTextAlignment(TextAlignment.CENTER);
			StackPane.setAlignment(text, alignmentFor(cellConfig.getTextAlignment(), cellConfig.getSliderTextPosition()));
			text.setStyle(style);
			// In vertical mode, text at position 1 (top) reserves its height plus an offset above
			// and below in iconTopPadding, so the track starts beneath it: textSize 20 and padding
			// 4 reserve 28px.
			if (cellConfig.getSliderTextPosition() == 1 ){
				if (cellConfig.getSliderDirection()==0) {
					iconTopPadding+=textSize+textPadding+textPadding;
					StackPane.setMargin(text, new Insets(textPadding,0,textPadding,0));
				}else {
					StackPane.setMargin(text, new Insets(textPadding,0,textPadding,0));
				}
			} else if (cellConfig.getSliderTextPosition() == 2) {
				if (cellConfig.getSliderDirection()==0) {
					iconBottomPadding+=textSize+textPadding+textPadding;
					StackPane.setMargin(text, new Insets(textPadding,0,textPadding,0));
				}else {
					StackPane.setMargin(text, new Insets(textPadding,0,textPadding,0));
				}
			}
		}else {
			text.setVisible(false);
		}
		double iconScale = 0.0;
		// Position 0 or an empty path only clears the image; margins and alignment from an earlier
		// bind remain on imageView.
		if( cellConfig.getSliderIconPosition() == 0 || cellConfig.getIconPath().isEmpty() ) {
			imageView.setImage(null);
		}else {
		    int size2 = 100;
		    int padding;
		    if (cellConfig.getSliderDirection()==0) {
		    	// The image takes 70% of the width with 15% padding on each side, together the
		    	// full width: w=100 gives a 70px image and 15px padding.
		    	size2 = (int) ( w * 0.7);
		    	padding = (int)(w * 0.15);
			    StageControls.setNodeWidth(imageView, size2);
			    StageControls.setNodeHeight(imageView, size2);
			    StackPane.setMargin(imageView, new Insets(padding,0,padding,0));
			    if (cellConfig.getSliderIconPosition() == 1) {
			    	StackPane.setMargin(imageView, new Insets(padding,0,padding,0));
				    StackPane.setAlignment(imageView, Pos.BOTTOM_CENTER);
			    	// When the text is also at the bottom, the image's bottom margin includes the
			    	// text reservation so the image sits above the text.
			    	if (cellConfig.getSliderTextPosition() == 2) {
			    		StackPane.setMargin(imageView, new Insets(0,0,padding+iconBottomPadding,0));
			    	}
				    iconBottomPadding+=size2+padding;
			    } else if (cellConfig.getSliderIconPosition() == 3) {//center
				    StackPane.setAlignment(imageView, Pos.CENTER);
				    // With both image and text centred, they are pushed apart: textSize 20,
				    // padding 4 and image 70 give a sum of 94, moving the image up 12 and the text
				    // down 37.
				    if (cellConfig.getSliderTextPosition() == 3) {
				    	double sumHeight = textSize + textPadding + size2;
				    	double margin = (sumHeight - size2) * 0.5;
				    	double textMargin = (sumHeight - textSize) * 0.5;
				    	imageView.setTranslateY(-margin);
				    	text.setTranslateY(textMargin);
				    }
			    } else {//top
			    	StackPane.setMargin(imageView, new Insets(padding,0,padding,0));
			    	StackPane.setAlignment(imageView, Pos.TOP_CENTER);
			    	if (cellConfig.getSliderTextPosition() == 1) {
			    		StackPane.setMargin(imageView, new Insets(iconTopPadding+padding,0,0,0));
			    	}
				    iconTopPadding+=size2+padding;
			    }
			    
		    } else {
		    	// Horizontal mode sizes the image from the height; position 1 places it on the
		    	// left, and iconBottomPadding/iconTopPadding then hold the left and right
		    	// reservations.
		    	size2 = (int) ( h * 0.7);
		    	padding = (int)(h * 0.15);
			    StageControls.setNodeWidth(imageView, size2);
			    StageControls.setNodeHeight(imageView, size2);
			    StackPane.setMargin(imageView, new Insets(0,padding,0,padding));
			    if (cellConfig.getSliderIconPosition() == 1) {
				    StackPane.setAlignment(imageView, Pos.CENTER_LEFT);
			    	if (cellConfig.getSliderTextPosition() == 2) {
			    		StackPane.setMargin(imageView, new Insets(0,0,0,padding+iconBottomPadding));
			    	}
				    iconBottomPadding+=size2+padding;
			    } else if (cellConfig.getSliderIconPosition() == 3) {
				    StackPane.setAlignment(imageView, Pos.TOP_CENTER);
			    } else {//right
			    	StackPane.setAlignment(imageView, Pos.CENTER_RIGHT);
			    	if (cellConfig.getSliderTextPosition() == 1) {
			    		StackPane.setMargin(imageView, new Insets(0,iconTopPadding+padding,0,0));
			    	}
				    iconTopPadding+=size2+padding;
			    }
		    }

		    File file = new File(cellConfig.getIconPathResolved());
		    // Loads the image fitted into a size2 square with its aspect ratio kept, smooth
		    // scaling and background loading.
		    Image img1 = new Image(file.toURI().toString(), size2, size2, true, true, true);
		    imageView.setImage(img1);
		}
		
	    String progressColor = Colors.lightenHex(cellConfig.getSliderCurrentColor());
	    String afterProgressColor = Colors.lightenHex(cellConfig.getSliderValueColor());
	    String badgeColor = Colors.lightenHex(cellConfig.getSliderControlColor());
	    
	    // Slider marks act as a percentage margin on each side of the track's thickness: 20 on a
	    // 100px cross dimension leaves (100 - 40)% = 60px.
	    int percentage = cellConfig.getSliderMarks();
	    
        // With the inverted flag, the second segment is inset 2px on every side of the track;
        // otherwise it is flush.
        int textOffsetX = 2;
        if (!cellConfig.isSliderInvertedVA()) {
        	textOffsetX = 0;
        }
        int topOffset = 0;
		
        double progressW;
        double sliderMargin;
        double progressH;

		if (cellConfig.getSliderDirection()==0) {//vertical
			progressW = w * ((100 - percentage * 2) * 0.01f);
			// sliderMargin is in tenths of a percent of the length: h=300 and 50 marks give 15px,
			// and icon reservations of 100px leave a 170px track.
			sliderMargin = h * (cellConfig.getSliderTextMarks() * 0.001);
			progressH = h - sliderMargin * 2.0 - (iconBottomPadding + iconTopPadding);
			StackPane.setAlignment(fillPane, Pos.TOP_CENTER);
			StackPane.setMargin(fillPane, new Insets(iconTopPadding+sliderMargin,0,iconBottomPadding+sliderMargin,0));
			StackPane.setAlignment(shadowPane, Pos.BOTTOM_CENTER);
			StackPane.setMargin(shadowPane, new Insets(iconTopPadding+textOffsetX+sliderMargin,0,iconBottomPadding+sliderMargin+textOffsetX,0));
			StageControls.setControlSize(fillPane, progressW, progressH);
			StageControls.setControlSize(shadowPane, progressW - textOffsetX - textOffsetX, progressH*0.3);
		} else {//horizontal
			// In horizontal mode the roles swap: progressW is the thickness across h and progressH
			// is the length across w, which is why the sizes are passed swapped below.
			progressW = h * ((100 - percentage * 2) * 0.01f);
			sliderMargin = w * (cellConfig.getSliderTextMarks() * 0.001);
			progressH = w - sliderMargin * 2.0 - (iconBottomPadding + iconTopPadding);
			// Adding the padding here also affects the knob margins computed later from textSize.
			textSize += textPadding; // extra text offset
			// Centres the text-plus-track block vertically: h=100, thickness 40 and textSize 24
			// give (100 - 64) / 2 = 18.
			int centerOffset = (int) ((h - (int) (progressW + textSize)) * 0.5);//half control size
			if(cellConfig.getSliderTextPosition() == 1) {
				// With text above, the track starts below the text and the text starts at the
				// centring offset.
				topOffset = (int) (centerOffset + textSize);

				StackPane.setAlignment(fillPane, Pos.TOP_LEFT);
				StackPane.setMargin(fillPane, new Insets(topOffset,iconTopPadding+sliderMargin,0,iconBottomPadding+sliderMargin));
				StackPane.setAlignment(shadowPane, Pos.TOP_LEFT);
				StackPane.setMargin(shadowPane, new Insets(topOffset+textOffsetX,iconTopPadding+textOffsetX+sliderMargin,0,iconBottomPadding+sliderMargin+textOffsetX));
				StackPane.setMargin(text, new Insets(textOffsetX+centerOffset,sliderMargin,0,sliderMargin));
			} else if(cellConfig.getSliderTextPosition() == 2) {
				topOffset = centerOffset;
				StackPane.setAlignment(fillPane, Pos.TOP_LEFT);
				StackPane.setMargin(fillPane, new Insets(topOffset,iconTopPadding+sliderMargin,0,iconBottomPadding+sliderMargin));
				StackPane.setAlignment(shadowPane, Pos.TOP_LEFT);
				StackPane.setMargin(shadowPane, new Insets(topOffset+textOffsetX,iconTopPadding+textOffsetX+sliderMargin,0,iconBottomPadding+sliderMargin+textOffsetX));
				StackPane.setMargin(text, new Insets(textOffsetX+centerOffset,sliderMargin,textOffsetX+centerOffset,sliderMargin));
			} else {
				// Without text above or below, the track is simply centred vertically.
				StackPane.setAlignment(fillPane, Pos.CENTER_LEFT);
				StackPane.setMargin(fillPane, new Insets(0,iconTopPadding+sliderMargin,0,iconBottomPadding+sliderMargin));
				StackPane.setAlignment(shadowPane, Pos.CENTER_LEFT);
				StackPane.setMargin(shadowPane, new Insets(0,iconTopPadding+sliderMargin,0,iconBottomPadding+sliderMargin+textOffsetX));
			}
			StageControls.setControlSize(fillPane, progressH, progressW);
			StageControls.setControlSize(shadowPane, progressH*0.3, progressW - textOffsetX - textOffsetX);	
		}
		
	    String fillColorStyle = "-fx-background-color: "+progressColor+";";
	    if ( cellConfig.isSliderHasRoundedCorners() ) {
	    	// Marks under 40 leave a track thicker than 20% of the cross dimension, which gets a
	    	// fixed 15% radius; thinner tracks get half their thickness, making a pill: w=100 and
	    	// marks 45 give a 10px track and radius 5.
	    	if (percentage < 40) {
		    	int cornerRadius = (int) ( ( cellConfig.getSliderDirection() == 0 ?  w : h) * 0.15);
		    	fillColorStyle = fillColorStyle+"-fx-background-radius: "+cornerRadius+";";
	    	}else {
	    		fillColorStyle = fillColorStyle+"-fx-background-radius: "+(int)(progressW * 0.5f)+";";
	    	}
	    }
	    fillPane.setStyle(fillColorStyle);
		if (cellConfig.isSliderHasShadow()) {
			fillPane.setEffect(new InnerShadow(BlurType.GAUSSIAN, Color.BLACK, 8.0, 0, 0, 0));
		} else {
			// Clearing the effect matters because the same node is reused across binds.
			fillPane.setEffect(null);
		}
			
	    String shadowColorStyle = "-fx-background-color: "+afterProgressColor+";";
	    if ( cellConfig.isSliderHasRoundedCorners() ) {
	    	if (percentage < 40) {
		    	int cornerRadius = (int) ( ( cellConfig.getSliderDirection() == 0 ?  w : h) * 0.15);
		    	shadowColorStyle = shadowColorStyle+"-fx-background-radius: "+cornerRadius+";";
	    	}else {
	    		shadowColorStyle = shadowColorStyle+"-fx-background-radius: "+(int)(progressW * 0.5f)+";";
	    	}
	    }
		shadowPane.setStyle(shadowColorStyle);
		
		// Visibility is reset before the switch so each control type starts from the same state.
		badgePane.setVisible(true);
		iconView.setVisible(false);
		double badgeOffset = 0;
		switch (cellConfig.getSliderControlType()) {
		case 0:// no drawn control
			badgePane.setVisible(false);
			break;
		case 1: {//circle
			// The circle is 1.5 times the track thickness and badgeOffset is half the overhang:
			// 40px thickness gives a 60px circle, radius 30 and offset 10.
			double badge = progressW * 1.5;
			double badgeRadius = badge * 0.5;
			badgeOffset = (badge - progressW) * 0.5;//half badge
			StageControls.setControlSize(badgePane, badge, badge);
			badgePane.setStyle("-fx-background-color: "+badgeColor+";-fx-background-radius: "+badgeRadius+";");
			break;
		}
		case 2: {//bar
			// The bar is limited to the tile's cross dimension and is 10% of the track length
			// thick; in vertical mode badgeOffset stays 0.
			double badge = progressW * 1.5;//bar size slightly bigger
			double badgeH = progressH * 0.1;
			if ( cellConfig.getSliderDirection()==0) {//vertical
				badge = Math.min(badge, w);
				StageControls.setControlSize(badgePane, badge, badgeH);
			} else {//horizontal
				badgeOffset = ( badge - progressW ) * 0.5;//half badge
				badge = Math.min(badge, h);
				StageControls.setControlSize(badgePane, badgeH, badge);
			}
			badgePane.setStyle("-fx-background-color: "+badgeColor+";");
			break;
		}
		case 3: {//icon
			badgePane.setVisible(false);
			iconView.setVisible(true);
			// Final so the deferred loader can capture it; the knob image is loaded on the FX
			// thread after bind returns.
			final double iconSize = progressW * 1.5;
			badgeOffset = (iconSize - progressW) * 0.5;//half badge
			if (!Throttle.isNullOrEmpty(cellConfig.getAltIconPath())) {
				// scale the icon to the badge size keeping its aspect ratio
    			Platform.runLater(new Runnable() { public void run() {
			        File file = new File(cellConfig.getAltIconPath());
			        Image img2 = new Image(file.toURI().toString());
			    	double x = img2.getWidth();
			    	double y = img2.getHeight();
	    			// Horizontal mode scales y by the image's width-to-height ratio; vertical
	    			// scales x by height-to-width; the load then requests width roundEven(y) and
	    			// height roundEven(x) with the ratio preserved.
	    			if ( cellConfig.getSliderDirection()!=0) {//horizontal
		    			x = iconSize;
		    			y = iconSize * img2.getWidth() / img2.getHeight();
	    			}else {
		    			x = iconSize * img2.getHeight() / img2.getWidth();
		    			y = iconSize;
	    			}
	    			Image imgR = new Image(file.toURI().toString(), roundEven(y), roundEven(x), true, true, true);
			        iconView.setImage(imgR);
			        img2 = null;
			        imgR = null;
    			}});
			}
			break;
		}
		default:
			break;
		}
		
		// Knob placement repeats the track layout cases; the iconView margins differ from
		// badgePane's by a few pixels or by textOffsetX.
		if ( cellConfig.getSliderDirection()==0) {//vertical
			if (cellConfig.getSliderTextPosition() == 1) {
    			StackPane.setAlignment(badgePane, Pos.CENTER);
    			StackPane.setAlignment(iconView, Pos.CENTER);
    			StackPane.setMargin(badgePane, new Insets(progressH*0.4 + textSize-2,0,0,0));
    			StackPane.setMargin(iconView, new Insets(progressH*0.4 + textSize-2,0,0,0));
			} else if (cellConfig.getSliderTextPosition() == 2) {
				// Half of the height left after the text and the track, used to lift the knob
				// above the bottom text block.
				double textPadding2 = (h - textSize - progressH) * 0.5;
    			StackPane.setAlignment(badgePane, Pos.BOTTOM_CENTER);
    			StackPane.setAlignment(iconView, Pos.BOTTOM_CENTER);
    			StackPane.setMargin(badgePane, new Insets(0,0,progressH * 0.3 + textSize + textPadding2-badgeOffset,0));
    			StackPane.setMargin(iconView, new Insets(0,0,progressH * 0.3 + textSize + textPadding2-badgeOffset+2,0));
			} else {
    			StackPane.setAlignment(badgePane, Pos.CENTER);
    			StackPane.setAlignment(iconView, Pos.CENTER);
    			StackPane.setMargin(badgePane, new Insets(progressH*0.4-2,0,0,0));
    			StackPane.setMargin(iconView, new Insets(progressH*0.4-2,0,0,0));
			}
		} else if (cellConfig.getSliderTextPosition() == 1) {// horizontal
			StackPane.setAlignment(badgePane, Pos.TOP_LEFT);
			StackPane.setAlignment(iconView, Pos.TOP_LEFT);
			StackPane.setMargin(badgePane, new Insets(topOffset-badgeOffset,0,0,iconBottomPadding+sliderMargin+progressH*0.3-badgeOffset-badgeOffset));
			StackPane.setMargin(iconView, new Insets(topOffset-badgeOffset,0,0,iconBottomPadding+sliderMargin+textOffsetX+progressH*0.3-badgeOffset-badgeOffset));
		} else if (cellConfig.getSliderTextPosition() == 2) {
			StackPane.setAlignment(badgePane, Pos.TOP_LEFT);
			StackPane.setAlignment(iconView, Pos.TOP_LEFT);
			StackPane.setMargin(badgePane, new Insets(topOffset-badgeOffset,0,0,iconBottomPadding+sliderMargin+progressH*0.3-badgeOffset-badgeOffset));
			StackPane.setMargin(iconView, new Insets(topOffset-badgeOffset,0,0,iconBottomPadding+sliderMargin+textOffsetX+progressH*0.3-badgeOffset-badgeOffset));
		} else {
			StackPane.setAlignment(badgePane, Pos.CENTER_LEFT);
			StackPane.setAlignment(iconView, Pos.CENTER_LEFT);
			StackPane.setMargin(badgePane, new Insets(0,0,0,iconBottomPadding+sliderMargin+progressH*0.3-badgeOffset-badgeOffset));
			StackPane.setMargin(iconView, new Insets(0,0,0,iconBottomPadding+sliderMargin+progressH*0.3-badgeOffset-badgeOffset));
		}
		
	}
	/**
	 * Rounds to the nearest even value by halving, rounding half up and doubling: 7.0 gives 8, 5.2
	 * gives 6, and 3.0 gives 4.
	 */
	public static long roundEven(double number) {
	    number /= 2;
	    return Math.round(number) * 2;
	}
	/**
	 * hAlignment 4 means left, 5 centre and anything else right; vAlignment 1 means top, 3 centre
	 * and anything else bottom, so text position 2 maps to the bottom row.
	 */
	private Pos alignmentFor(int hAlignment, int vAlignment) {
		if (vAlignment==1) {//top
			if (hAlignment==4) {
				return Pos.TOP_LEFT;
			}
			if (hAlignment==5) {
				return Pos.TOP_CENTER;
			}
			return Pos.TOP_RIGHT;
		} else if (vAlignment==3) {//center
			if (hAlignment==4) {
				return Pos.CENTER_LEFT;
			}
			if (hAlignment==5) {
				return Pos.CENTER;
			}
			return Pos.CENTER_RIGHT;
		} else {//bottom
			if (hAlignment==4) {
				return Pos.BOTTOM_LEFT;
			}
			if (hAlignment==5) {
				return Pos.BOTTOM_CENTER;
			}
			return Pos.BOTTOM_RIGHT;
		}
	}

	@Override
	public boolean isAvailable() {
		// Returns the active flag inherited from DropPane.
		return this.active;
	}

	@Override
	public void refresh() {
		// Only the title string is cleared; styles, images and sizes stay as the last bind left
		// them.
		text.setText("");
		// Stops the timelines matched by the row and column fields inherited from DropPane, not
		// bind's arguments of the same names.
		TimelineManager.getInstance().stopMatching(row, column);
	}
}
