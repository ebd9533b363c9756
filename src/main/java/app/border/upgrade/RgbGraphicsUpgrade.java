/*
 * Builds and animates RGB-style borders, backgrounds and corner shapes on JavaFX panes, and
 * declares the option sets a user can pick for them. The constructor fills the inherited options
 * list with UpgradeOption entries. Their ids are the switch keys of applyStyle (ids 1 to 10, given
 * an UpgradeOption and a StackPane) and of buildStyle (ids 21 to 26, given JSON option data and a
 * Pane). Each renderer scales thickness and roundness by one percent of the pane's smaller side
 * and writes a CSS style. Animated variants also build an indefinitely cycling Timeline that swaps
 * Border or Background objects or restyles the pane from a listener, and pass it to playAnimation
 * or the TimelineManager singleton after calling play. The colour arrays are static palettes
 * shared by several of these methods.
 */
package app.border.upgrade;

import app.core.animation.TimelineManager;
import app.frames.Messages;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.OptionField;
import app.upgrades.UpgradeInfo;
import app.upgrades.UpgradeOption;
import app.util.ColorHolder;
import app.util.Colors;
import app.util.CornerPathBuilder;

import java.util.ArrayList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upgrade for the RGB graphics options.
 */
public class RgbGraphicsUpgrade extends GraphicsUpgradeModel {

	/**
	 * Six fully opaque hues that the rainbow border, background and corner animations step through
	 * in order, wrapping from the last back to the first. Those methods divide kS by this length,
	 * so each neighbouring pair gets one sixth of the cycle.
	 */
	public static Color [] rainbowColors = {
			new Color(0, 1.0, 0, 1 ),
			new Color(0, 1.0, 1.0, 1 ),
			new Color(0, 0, 1.0, 1 ),
			new Color(1.0, 0, 1.0, 1 ),
			new Color(1.0 ,0 ,0 ,1 ),
			new Color(1.0, 1.0 ,0 , 1 )	};

	/**
	 * Eight-entry palette for the Default gradient type. gradientBorderColor reads indexes 0 to 7,
	 * so any palette passed to it needs at least eight colours.
	 */
	public static Color [] defaultGradient = {
			new Color(0.0,  1.0 ,0.0, 1 ),
			new Color(0.0, 1.0 ,0.5, 1 ),
			new Color(0.0, 1.0 ,1.0, 1 ),
			new Color(0.0, 0.0 ,1.0, 1 ),
			new Color(1.0, 0.0 ,1.0, 1 ),
			new Color(1.0, 0.0 ,0.0, 1 ),
			new Color(1.0,  0.5 ,0.0, 1 ),
			new Color(1.0,  1.0 ,0.0, 1 )	};
	
	/**
	 * The first and last entries are the same colour, so in gradientBorderColor the top-left
	 * corner (index 0) and the middle stop of the left side (index 7) match.
	 */
	public static Color [] goldenGradient = {
			new Color(0.9,  0.9 ,0.1, 1 ),
			new Color(0.5, 0.5 ,0.1, 1 ),
			new Color(0.1, 0.1 ,0.1, 1 ),
			new Color(0.1, 0.3 ,0.5, 1 ),
			new Color(0.5, 0.3 ,0.7, 1 ),
			new Color(0.9, 0.1 ,0.5, 1 ),
			new Color(0.9, 0.5 ,0.3, 1 ),	
			new Color(0.9, 0.9 ,0.1, 1 )	};
	
	/**
	 * Same hues as defaultGradient, each passed through desaturate twice rather than once.
	 */
	public static Color [] pastelGradient = {
			new Color(0.0,  1.0 ,0.0,   1 ).desaturate().desaturate(),
			new Color(0.0, 1.0  ,0.5,   1 ).desaturate().desaturate(),
			new Color(0.0, 1.0  ,1.0,   1 ).desaturate().desaturate(),
			new Color(0.0, 0.0  ,1.0,   1 ).desaturate().desaturate(),
			new Color(1.0, 0.0  ,1.0,   1 ).desaturate().desaturate(),
			new Color(1.0, 0.0  ,0.0,   1 ).desaturate().desaturate(),
			new Color(1.0,  0.5 ,0.0,   1 ).desaturate().desaturate(),
			new Color(1.0,  1.0 ,0.0,   1 ).desaturate().desaturate()	};
	
	/**
	 * Each option id must match a case in applyStyle or buildStyle. An id without a case is still
	 * listed here but styles nothing when chosen.
	 */
	public RgbGraphicsUpgrade() {

		// Clearing first keeps the list at exactly these fifteen variants, whatever the superclass
		// constructor put there.
		options.clear();

		// Choices for the kP pulse field of options 1 and 21. The strings must equal the case
		// labels in applySingleColorBorder and pulsingPageBorder; any other value leaves the four
		// pulse colours unscaled.
		ArrayList<String> animations = new ArrayList<String>();
		animations.add("Gentle");
		animations.add("Normal");
		animations.add("Heavy");

		// Ids 1 to 10 are created with 1 as the last argument and are rendered by applyStyle; the
		// page variants further down use 2 and are rendered by buildStyle. Keys such as kC, kT, kR
		// and kS are the ones the renderers pass to getIntValue and getStringValue.
		UpgradeOption option = new UpgradeOption(1, "Pulsating Single Color RGB Border", 1);
		option.addField(new OptionField("kC", "color", "Border Color", "#ff0099ff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));
		option.addField(new OptionField("kP", "choice", "Pulse:", animations, "Gentle"));
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 1200));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
	
		option = new UpgradeOption(2, "Pulsating Double Color RGB Border", 1);
		option.addField(new OptionField("kC", "color", "Border Color One", "#ff0099ff"));
		option.addField(new OptionField("kC2", "color", "Border Color Two", "#ffffffff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 1200));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		// Choices for kP on the gradient variants. applyGradientBorder and
		// applyRainbowBackgroundImage switch only on Pastel and Golden, so Default and any other
		// value keep the default palette or image.
		ArrayList<String> gradientTypes = new ArrayList<String>();
		gradientTypes.add("Default");
		gradientTypes.add("Pastel");
		gradientTypes.add("Golden");
		
		
		option = new UpgradeOption(3, "Rainbow RGB Border", 1);
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new UpgradeOption(4, "Rainbow RGB Background", 1);
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		// Id 8 shares applyGradientBorder with id 5 but is called with animated false. It draws
		// the palette once and has no kS field.
		option = new UpgradeOption(8, "Gradient Rainbow RGB Border", 1);
		option.addField(new OptionField("kP", "choice", "Type:", gradientTypes, "Default"));		
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new UpgradeOption(5, "Animated Gradient Rainbow RGB Border", 1);
		option.addField(new OptionField("kP", "choice", "Type:", gradientTypes, "Default"));		
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new UpgradeOption(9, "Gradient Rainbow RGB Background", 1);
		option.addField(new OptionField("kP", "choice", "Type:", gradientTypes, "Default"));	
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new UpgradeOption(10, "Animated Gradient Rainbow RGB Background", 1);
		option.addField(new OptionField("kP", "choice", "Type:", gradientTypes, "Default"));		
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		option = new UpgradeOption(6, "Animated Highlight RGB Border", 1);
		option.addField(new OptionField("kC", "color", "Main Color", "#ff0099ff"));
		option.addField(new OptionField("kC2", "color", "Highlight Color", "#ffffffff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));		
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 1200));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
		options.add(option);
		
		// Rainbow corners default to roundness 5 and margin 0. A roundness that scales down to 0
		// pixels selects the straight-edged path in applyRainbowCorners.
		option = new UpgradeOption(7, "Rainbow RGB Corners", 1);
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 5));		
		option.addField(new OptionField("kL", "int", "Border Length", 1, 40, 1, 10));
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));
		option.addField(new OptionField("kM", "int", "Outer Margin", 0, 20,1,0));
		options.add(option);
		
		// ------------------ Page border options ------------------------
		
		option = new UpgradeOption(21, "Pulsating Single Color RGB Page Border", 2);
		// These page border fields are read back by key from the JSON data array in readIntOption
		// and readStringOption. Each key here must match the key those helpers search for.
		option.addField(new OptionField("kC", "color", "Border Color", "#ff0099ff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 1200));
		option.addField(new OptionField("kP", "choice", "Pulse:", animations, "Gentle"));
		options.add(option);
		
		option = new UpgradeOption(22, "Pulsating Double Color RGB Page Border", 2);
		option.addField(new OptionField("kC", "color", "Border Color One", "#ff0099ff"));
		option.addField(new OptionField("kC2", "color", "Border Color Two", "#ffffffff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 1200));

		options.add(option);
		
		option = new UpgradeOption(23, "Rainbow RGB Page Border", 2);
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));

		options.add(option);
		
		// Id 25 is rendered by staticRainbowPageBorder, which builds a fixed four-sided gradient
		// from kR and kT.
		option = new UpgradeOption(25, "Animated Rainbow RGB Page Border", 2);
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));

		options.add(option);
		
		option = new UpgradeOption(26, "Animated Highlight RGB Page Border", 2);
		option.addField(new OptionField("kC", "color", "Main Color", "#ff0099ff"));
		option.addField(new OptionField("kC2", "color", "Highlight Color", "#ffffffff"));
		option.addField(new OptionField("kT", "int", "Border Thickness", 1, 20, 1, 2));
		option.addField(new OptionField("kR", "int", "Border Roundness", 0, 40, 1, 10));	
		option.addField(new OptionField("kS", "int", "Speed:", 100, 20000, 100, 3000));

		options.add(option);
	}

	@Override
	public String getName() {
		return "RGB Graphics Upgrade";
	}

	/**
	 * Same number as the first argument of the promo UpgradeInfo below.
	 */
	@Override
	public int getId() {
		return 201;
	}

	/**
	 * Builds a new instance on each call, so each caller gets its own freshly built options list.
	 */
	@Override
	public GraphicsUpgradeModel getParent() {
		return new RgbGraphicsUpgrade();
	}

	/**
	 * Title and text are localized through Messages; the remaining arguments are a bundled image
	 * path and a help page address.
	 */
	@Override
	public UpgradeInfo getProUpgradePromo() {
		return new UpgradeInfo(
				201,
				-1,
				Messages.getMessage("RgbGraphicsUpgrade.buy_on_mobile_warning_title"),
				Messages.getMessage("RgbGraphicsUpgrade.buy_on_mobile_warning_text"),
				"/resources/promo_page_rgb_gu.png",
				"https://www.app-vendor.example/faq.php?faqId=what-is-the-rgb-graphics-upgrade"
				);
	}

	/**
	 * Dispatches on the option id to the matching renderer. The background colours, direction and
	 * bgHidden flag are passed through to the renderers that can draw a pane background, while id
	 * 4 receives only size and roundness. An id with no case leaves the pane untouched.
	 */
	public static void applyStyle(UpgradeOption option, StackPane pane, int width, int height,
			Pane parentPane, boolean bgHidden, String beginColor, String endColor, int direction)
	{
		// Without an option the pane's current style is left as it is.
		if(option == null)
			return;
		switch (option.getId())
		{
			case 1:
				applySingleColorBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;
			case 2:
				applyDoubleColorBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;
			case 3:
				applyRainbowBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;
				
			case 4:
				applyRainbowBackground(option, pane, width, height);
				break;
				
			// Ids 5 and 8 share one renderer; the last flag turns on the rotating-palette timeline
			// for 5 only.
			case 5:
				applyGradientBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction,true);
				break;
				
			case 6:
				applyAnimatedHighlightBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;
				
			case 7:
				applyRainbowCorners(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;

			case 8:
				applyGradientBorder(option, pane, width, height, bgHidden, beginColor, endColor, direction,false);
				break;

			// Both 9 and 10 go to the image renderer, which sets a stretched static image and
			// starts no timeline.
			case 9:
				applyRainbowBackgroundImage(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;

			case 10:
				applyRainbowBackgroundImage(option, pane, width, height, bgHidden, beginColor, endColor, direction);
				break;
				
		}


	}

	/**
	 * Renders a page border variant from JSON: optionId selects the helper and data.array holds
	 * the field values. The returned string is CSS for the caller to apply. Only id 25 returns a
	 * non-empty one, because the other helpers style targetPane directly and start their own
	 * timelines. An absent optionId reads as 0 through optInt and, like any unknown id, yields the
	 * empty string.
	 */
	public static String buildStyle(JSONObject optionJson, 
			Control node, int width, int height, Pane targetPane, String prefixStyle) {

		switch (optionJson.optInt("optionId")) {

			case 21:
				return pulsingPageBorder(optionJson, targetPane, width, height);
			case 22:
				return doubleColorPageBorder(optionJson, targetPane, width, height);
			case 23:
				return rainbowPageBorder(optionJson, targetPane, width, height);
			case 25:
				return staticRainbowPageBorder(optionJson, targetPane, width, height, prefixStyle);
			case 26:
				return highlightPageBorder(optionJson, targetPane, width, height,prefixStyle);
		}

		return "";

	}

	/**
	 * Cycles the page border through rainbowColors. With width 400, height 200 and kS 2000: scale
	 * is 2.0, radius 20 and thickness ceil(4.0) = 4. Each colour pair gets 2000 / 6 = 333 ms,
	 * split into 5 steps at 0, 66, 132, 198 and 264 ms; the next pair starts at 333 ms.
	 */
	private static String rainbowPageBorder(JSONObject optionJson, Pane targetPane, int width, int height) {
		
		// One percent of the smaller side, so kR and kT act like percentages of the pane. A
		// 150x300 pane gives 1.5.
		float scale = Math.min(width, height) * 0.01f;
		
		int radius = (int) (readIntOption(optionJson, "kR", 10) * scale);		
		// Math.ceil keeps any positive thickness at least one pixel when scale is below 1. The
		// radius uses a plain cast and can drop to 0.
		int strength = (int) Math.ceil(readIntOption(optionJson, "kT", 2) * scale);	
		int duration = readIntOption(optionJson, "kS", 2000);		
	
		String parentStyle = "-fx-border-radius: " + radius +  ";";
		// The CSS sets only radius and width. The border colour comes from the Border objects the
		// timeline writes to borderProperty.
		targetPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Timeline timeline = new Timeline();
		int steps = 5;
		
		// Integer division drops the remainder of kS, so the six segments can total slightly less
		// than kS.
		int transitionTime = duration / rainbowColors.length;
		
		// Each call covers one neighbouring colour pair, and the offset multiples place the pairs
		// back to back.
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  0         , transitionTime, steps,  new ColorHolder(rainbowColors[0]) ,new ColorHolder(rainbowColors[1]), radius, strength);
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  transitionTime, transitionTime, steps,  new ColorHolder(rainbowColors[1]) ,new ColorHolder(rainbowColors[2]), radius, strength);
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  transitionTime*2, transitionTime, steps, new ColorHolder(rainbowColors[2]) ,new ColorHolder(rainbowColors[3]), radius, strength);
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  transitionTime*3, transitionTime, steps, new ColorHolder(rainbowColors[3]) ,new ColorHolder(rainbowColors[4]), radius, strength);
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  transitionTime*4, transitionTime, steps,  new ColorHolder(rainbowColors[4]) ,new ColorHolder(rainbowColors[5]), radius, strength);
		// The last segment blends from the final colour toward the first, so when the loop wraps
		// it continues into the first colour.
		addBorderKeyFrames(timeline, targetPane.borderProperty(),  transitionTime*5, transitionTime, steps,  new ColorHolder(rainbowColors[5]) ,new ColorHolder(rainbowColors[0]), radius, strength);

		// A cycle lasts until the last key frame, about 5 * 333 + 264 = 1929 ms for kS 2000, and
		// then restarts at the first colour.
		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		// The running timeline is handed to the TimelineManager singleton; this method keeps no
		// reference to it.
		TimelineManager.getInstance().add(-1, -1, timeline);
		
		return "";
	}

	/**
	 * Returns a fixed CSS border made of four linear gradients, one per side in JavaFX's top,
	 * right, bottom, left order. At each shared corner, a side's end colour equals its neighbour's
	 * start colour. The pane itself is not restyled here; the caller applies the returned string.
	 */
	private static String staticRainbowPageBorder(JSONObject optionJson, Pane targetPane, int width, int height, String bgStyle) {
		
		float scale = Math.min(width, height) * 0.01f;
		
		int radius = (int) (readIntOption(optionJson, "kR", 10) * scale);
		
		int strength = (int) Math.ceil(readIntOption(optionJson, "kT", 2) * scale);
		
		String rad = "-fx-background-radius: " + radius + ";";
		
		
		
		// bgStyle serves only as a flag. A string shorter than two characters is taken as no
		// background, so no background radius is emitted.
		if (bgStyle.length() < 2) {
			rad = "";
		}

		
		String output =	"-fx-border-color: linear-gradient(from 0% 0% to 100% 0%, #ff7700, #ffff00, #00ff00) "
					+ "linear-gradient(from 0% 0% to 0% 100%, #00ff00, #00ff77, #00ffff) "
					+ "linear-gradient(from 0% 0% to 100% 0%, #ff00ff, #0000ff, #00ffff) "
					+ "linear-gradient(from 0% 0% to 0% 100%, #ff7700, #ff0000, #ff00ff);"
									+ rad + "-fx-border-radius: " + radius
					+ ";-fx-border-width: " + strength + "px " + strength + "px " + strength + "px " + strength
					+ "px;-fx-border-style: solid solid solid solid;";
		
		return output;
	}

	/**
	 * Moves a bright radial-gradient spot around the page border. An integer property is animated
	 * from 0 to kS over kS milliseconds. Its listener maps each value to a point on the pane's
	 * perimeter and rewrites the whole style with the gradient centred there.
	 */
	private static String highlightPageBorder(JSONObject optionJson, Pane targetPane, int width, int height,String bgStyle) {
		
		float scale = Math.min(width, height) * 0.01f;
		int strength = (int) Math.ceil(readIntOption(optionJson, "kT", 2) * scale);
		
		// The stored value is treated as #AARRGGBB and turned into the #RRGGBBAA form JavaFX CSS
		// accepts by moving the two digits after # to the end, so #ff0099ff becomes #0099ffff. The
		// value needs at least three characters for the substring calls.
		String inputColorOne = readStringOption(optionJson, "kC", "#0099ff");
		String alpha = inputColorOne.substring(1,3);
		String colorOne = "#" + inputColorOne.substring(3) + alpha;
		
		String inputColorTwo = readStringOption(optionJson, "kC2", "#0099ff");
		alpha = inputColorTwo.substring(1,3);
		String colorTwo = "#" + inputColorTwo.substring(3) + alpha;
		
		int radius1 = (int) (readIntOption(optionJson, "kR", 10) * scale);
		
		int duration = readIntOption(optionJson, "kS", 2000);
		
		// Perimeter pixels per animated unit. With width 400, height 200 and kS 1200 this is 1200
		// / 1200 = 1.0, so the property value is the distance travelled clockwise from the
		// top-left corner.
		float constant = (float)(width + height + width + height)/duration;
	    
		// JavaFX interpolates Integer key values numerically, so the listener receives whole
		// numbers between 0 and kS as the timeline runs.
		ObjectProperty<Integer> topxProperty = new SimpleObjectProperty<>();
		
	    KeyValue keyValueStart = new KeyValue(topxProperty, 0);
	    
	    KeyValue keyValue = new KeyValue(topxProperty, duration);
	    
	    Duration start = Duration.ZERO;
	    Duration endDuration = Duration.millis(duration);
	    
	    KeyFrame keyFrameStart = new KeyFrame(start,keyValueStart);
	    KeyFrame keyFrameEnd = new KeyFrame(endDuration,keyValue);
	    
	    Timeline timeline = new Timeline(keyFrameStart,keyFrameEnd);
		
		// Initial style with the spot at the top-left corner, shown until the first listener call.
		// The min and max sizes pin the pane to width by height, so the percentages the listener
		// computes match the pixels it measured. bgStyle is appended last.
		targetPane.setStyle("-fx-border-color: radial-gradient(center 0% 0%, radius 20%, "
												+ colorTwo +" 50%, "
												+ colorOne +" 100%);"
							+ "-fx-border-radius: " + radius1 + ";"
							+ "-fx-border-width: " + strength + "px;"
							+ "-fx-max-width: " + width + ";-fx-max-height: " + height + ";-fx-min-width: " + width + ";-fx-min-height: " + height + ";"
							+ "-fx-border-style: solid;" + bgStyle);
		
		float widthPercent = width * 0.01f;
		float heightPercent = height *0.01f;
		
		// Moves the highlight around the border, clockwise from the top left corner
		topxProperty.addListener((observable, oldValue, newValue) -> {
												
	        // Distance along the perimeter, clockwise. Up to width is the top edge, then the right
	        // edge down to width + height, then the bottom edge back to the left, then the left
	        // edge back up.
	        Integer x = (int)(newValue * constant);
	        // Top edge by default: xPos is the distance itself and yPos stays 0 unless a branch
	        // below changes them.
	        int xPos = x;
	        int yPos = 0;
	        
	        
	        // Left edge, counting back up from height. For 400x200, x = 1100 gives yPos = 200 -
	        // (1100 - 1000) = 100.
	        if(x > (width + height + width)) {
	        	xPos = 0;
	        	yPos = height-(x - (width + height + width));
	        }
	        else if(x > (width + height))
	        {
	        	// Bottom edge, right to left. x = 700 gives xPos = 400 - 100 = 300 and yPos 200,
	        	// so the centre becomes 75% 100%.
	        	xPos = width - (x - (width + height));
	        	yPos = height;
	        }
	        else if(x > (width))
	        {
	        	// Right edge. x = 500 gives yPos = 100, which is 50% of the height.
	        	xPos = width;
	        	yPos = x - width;
	        }
	        
	        // Converts pixels to percent of the pane for the radial-gradient center. widthPercent and
	        // heightPercent are one percent of width and height. For the 200x100 example: 200/2 =
	        // 100% and 100/1 = 100%.
	        Integer x1 = (int)(xPos/widthPercent);
	        Integer y1 = (int)(yPos/heightPercent);
	        
			// The full style is rebuilt on every value change, so any other style set on
			// targetPane is overwritten while the timeline runs.
			targetPane.setStyle("-fx-border-color: radial-gradient(center " + x1 + "% " + y1 + "%, radius 20%, "
					+ colorTwo +" 10%, "
					+ colorOne +" 100%);"
								+ "-fx-border-radius: " + radius1 + ";"
								+ "-fx-border-width: " + strength + "px;"
								+ "-fx-max-width: " + width + ";-fx-max-height: " + height + ";-fx-min-width: " + width + ";-fx-min-height: " + height + ";"
								+ "-fx-border-style: solid;" + bgStyle);
		});
		// At the end of each cycle the property returns to 0, which puts the spot back at the
		// top-left corner.
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
		
		TimelineManager.getInstance().add(-1, -1, timeline);
		
		
		return "";
	}

	/**
	 * Fades the page border from colour one to colour two and back with twenty discrete Border
	 * swaps. With kS 1200, stepTime is 1200 / 10 / 2 = 60 ms. Frames at 0 to 540 ms blend 0 to 0.9
	 * toward colour two, frames at 600 to 1140 ms blend 1.0 back down to 0.1, and the cycle
	 * restarts at 1140 ms with colour one.
	 */
	private static String doubleColorPageBorder(JSONObject optionJson, Pane targetPane, int width, int height) {
		
		float scale = Math.min(width, height) * 0.01f;
		int strength = (int) Math.ceil(readIntOption(optionJson, "kT", 2) * scale);
		
		String inputColorOne = readStringOption(optionJson, "kC", "#0099ff");
		String alpha = inputColorOne.substring(1,3);
		String colorOne = "#" + inputColorOne.substring(3) + alpha;
		
		String inputColorTwo = readStringOption(optionJson, "kC2", "#ffffff");
		alpha = inputColorTwo.substring(1,3);
		String colorTwo = "#" + inputColorTwo.substring(3) + alpha;
		
		int speed = readIntOption(optionJson, "kS", 2000);
			
		int radius = (int) (readIntOption(optionJson, "kR", 10) * scale);
		
		ColorHolder col1 = new ColorHolder(colorOne);
		ColorHolder col2 = new ColorHolder(colorTwo);
				
		String parentStyle = "-fx-border-color: " + (col1.toHex()) + ";";
		// This CSS colour shows until the timeline's first frame sets borderProperty.
		targetPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Timeline timeline = new Timeline();
		
		int steps = 10;
		// Integer division twice; a kS below 20 gives 0 and places every frame at time 0.
		int stepTime = speed/steps/2;
		
		for(int i = 0; i < steps; i++)
		{
			// A new holder per step, because blendTowards is called for its effect on the holder.
			// Reusing one holder would stack each blend on top of the previous one.
			ColorHolder ch = new ColorHolder(colorOne);
			ch.blendTowards(col2, (1.0 / steps) * i);
			
			Border b = new Border(new BorderStroke(ch.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
			
			// Border is not Interpolatable, so despite LINEAR the property switches to each Border
			// at its key frame instead of fading. The smoothness comes only from the number of
			// steps.
			KeyFrame frame = new KeyFrame(Duration.millis(i * stepTime), new KeyValue(targetPane.borderProperty(), b, Interpolator.LINEAR));
			timeline.getKeyFrames().add(frame);
		}
		
		for(int i = 0; i < steps; i++)
		{
			ColorHolder ch = new ColorHolder(colorOne);
			// Counts down from a full blend to 0.1. The 0.0 end is supplied when the cycle
			// restarts at the first frame.
			ch.blendTowards(col2, 1.0 - ((1.0 / steps) * i));
			
			Border b = new Border(new BorderStroke(ch.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
			
			KeyFrame frame = new KeyFrame(Duration.millis(i * stepTime + (steps * stepTime)), new KeyValue(targetPane.borderProperty(), b, Interpolator.LINEAR));
			timeline.getKeyFrames().add(frame);
		}
		
		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		TimelineManager.getInstance().add(-1, -1, timeline);
		
		return "";
	}

	/**
	 * Scans data.array for the first object that has key and parses its string value with
	 * Integer.parseInt. A value that does not parse as an int yields defaultValue, and so does a
	 * key that no entry contains. For example, "3" gives 3 and "3.5" gives the default. An absent
	 * data object or array makes org.json throw JSONException.
	 */
	private static int readIntOption(JSONObject optionJson, String key, int defaultValue) {

		JSONArray options = optionJson.getJSONObject("data").getJSONArray("array");

		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.getJSONObject(i);
			if (option.has(key)) {
				int value = defaultValue;
				try {
					value = Integer.parseInt(option.getString(key));
				} catch (NumberFormatException e) {
				}
				return value;
			}
		}
		return defaultValue;

	}
	
	/**
	 * Same search as readIntOption. It returns the raw string of the first entry that holds key,
	 * or defaultValue if no entry does.
	 */
	private static String readStringOption(JSONObject optionJson, String key, String defaultValue) {

		JSONArray options = optionJson.getJSONObject("data").getJSONArray("array");

		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.getJSONObject(i);
			if (option.has(key)) {
				String value = defaultValue;
				try {
					value = option.getString(key);
				} catch (NumberFormatException e) {
				}
				return value;
			}
		}
		return defaultValue;

	}

	/**
	 * Pulses the page border through four levels of one colour and back. col1 is the chosen
	 * colour, and col2 to col4 are copies scaled by factors that grow with the pulse type. With kS
	 * 1200, stepTime is 200 ms, and frames at 0, 200, ..., 1200 ms show b1, b2, b3, b4, b3, b2,
	 * b1. The last frame equals the first, so the loop closes without a jump.
	 */
	private static String pulsingPageBorder(JSONObject optionJson, Pane targetPane, int width, int height) {
		
		float scale = Math.min(width, height) * 0.01f;
		
		int strength = (int) Math.ceil(readIntOption(optionJson, "kT", 2) * scale);
		int radius = (int) (readIntOption(optionJson, "kR", 10) * scale);
		
		String inputColor = readStringOption(optionJson, "kC", "#0099ff");		
		String alpha = inputColor.substring(1,3);
		String colorString = "#" + inputColor.substring(3) + alpha;		
		
		// kP must equal Gentle, Normal or Heavy exactly. Any other value skips every scale call
		// and leaves all four borders the same colour.
		String animationType = readStringOption(optionJson, "kP", "Gentle");
		
		// Four separate holders, so scaling one copy leaves the others unchanged.
		ColorHolder col1 = new ColorHolder(colorString);
		ColorHolder col2 = new ColorHolder(colorString);
		ColorHolder col3 = new ColorHolder(colorString);
		ColorHolder col4 = new ColorHolder(colorString);
		
		int speed = readIntOption(optionJson, "kS", 2000);
		
		switch(animationType) 
		{
			case "Gentle":
				col2.scale(1.1f);
				col3.scale(1.2f);
				col4.scale(1.3f);
				break;
			case "Normal":
				col2.scale(1.15f);
				col3.scale(1.3f);
				col4.scale(1.45f);
				break;
			case "Heavy":
				col2.scale(1.2f);
				col3.scale(1.4f);
				col4.scale(1.6f);
				break;
		}
		
		String parentStyle = "-fx-border-color: " + (col1.toHex()) + ";";
		targetPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Timeline timeline = new Timeline();
		
		// Every Border uses the same radius and width, so only the paint differs between frames.
		Border b1 = new Border(new BorderStroke(col1.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b2 = new Border(new BorderStroke(col2.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b3 = new Border(new BorderStroke(col3.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b4 = new Border(new BorderStroke(col4.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		
		// Integer division: kS 1000 gives 166 ms steps and a cycle of 996 ms.
		int stepTime = speed/6;

		
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(targetPane.borderProperty(), b1, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime), new KeyValue(targetPane.borderProperty(), b2, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 2), new KeyValue(targetPane.borderProperty(), b3, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 3), new KeyValue(targetPane.borderProperty(), b4, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 4), new KeyValue(targetPane.borderProperty(), b3, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 5), new KeyValue(targetPane.borderProperty(), b2, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 6), new KeyValue(targetPane.borderProperty(), b1, Interpolator.LINEAR)));
		
		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		TimelineManager.getInstance().add(-1, -1, timeline);
		
		return "";
	}
	
	
	/**
	 * Paints only the four corners of the pane in rainbow colours. The region's -fx-shape is set
	 * to an SVG path of four corner pieces, and a timeline swaps the Background fill through
	 * rainbowColors. The fill shows only inside that shape.
	 */
	private static void applyRainbowCorners(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int duration = component.getIntValue("kS", 2000);	
		int radius = (int)(component.getIntValue("kR", 5) * scale);
		int strength = (int)(component.getIntValue("kT", 2) * scale);
		int length = (int)(component.getIntValue("kL", 10) * scale);
		String shape ="";		
		// Thickness uses a cast rather than ceil here, so it can reach 0. For example, on an
		// 80-pixel side scale is 0.8 and kT 1 casts to 0; this keeps the corner pieces at least 1
		// pixel thick.
		int strengthUnits = Math.max(1, strength);
		
		
		
		String ct = component.getStringValue("kC", "#0099ff");
		
		// With zero radius each corner is a closed L of six points. Top-left with length 10 and
		// thickness 2 is M 10 0 L 0 0 L 0 10 L 2 10 L 2 2 L 10 2 Z: the outer edges run 10 along
		// each side and the inner edges sit 2 inside. The other three corners mirror it against
		// width and height.
		if(radius == 0)
		{
			shape = "-fx-shape: \"";
			shape += " M " + length + " 0 L " + 0 + " 0 L " + 0 + " " + length + " L " + strengthUnits + " " + length + " L "  + strengthUnits + " " + strengthUnits + " L " + length + " " + strengthUnits + " Z";
			shape += " M " + (width-length) + " 0 L " + width + " 0 L " + width + " " + length + " L "  + (width-strengthUnits) + " " + length + " L " +
					(width-strengthUnits) + " " + strengthUnits + " L " + (width-length) + " " + strengthUnits + " Z ";
			shape += " M 0 " + (height-length) + " L 0 " + height + " L " + length + " " + height + " L "  + length + " " + (height - strengthUnits) + " L " +
					strengthUnits + " " + (height - strengthUnits) + " L " + strengthUnits + " " + (height-length) + " Z ";
			shape += " M " + (width-length) + " " + height + " L " + width + " " + height + " L " + width + " " + (height-length) + " L "  + (width-strengthUnits) + " " + (height-length) + " L "  + 
					 (width-strengthUnits) + " " + (height-strengthUnits) + " L "  + (width-length) + " " + (height-strengthUnits) + " z" ;
			
			shape += "\";";			
		}
		else
		{
			// Rounded corners come from CornerPathBuilder, called once per corner with index 1 to
			// 4 and that corner's pixel position, going clockwise from the top left.
			shape = "-fx-shape: \"";
			shape += CornerPathBuilder.buildCornerPath(1, strengthUnits, length, radius,0,0);
			shape += CornerPathBuilder.buildCornerPath(2, strengthUnits, length, radius,width,0);
			shape += CornerPathBuilder.buildCornerPath(3, strengthUnits, length, radius,width,height);
			shape += CornerPathBuilder.buildCornerPath(4, strengthUnits, length, radius,0,height);
			shape += "\";";

		}
		
				
		// The kC colour set in CSS shows until the first key frame sets backgroundProperty.
		String parentStyle = shape + "-fx-background-color: " + ct + ";";
		
		thisPane.setStyle(parentStyle + "-fx-stroke: " + ct + ";" + "-fx-stroke-width: 2;");
				
		Timeline timeline = new Timeline();
		int steps = 5;
		
		int transitionTime = duration / rainbowColors.length;
	
		// Each frame holds a fill with the scaled corner radius. The shape, not the fill, decides
		// where colour appears.
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  0         , transitionTime, steps,  new ColorHolder(rainbowColors[0]) ,new ColorHolder(rainbowColors[1]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime, transitionTime, steps,  new ColorHolder(rainbowColors[1]) ,new ColorHolder(rainbowColors[2]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*2, transitionTime, steps, new ColorHolder(rainbowColors[2]) ,new ColorHolder(rainbowColors[3]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*3, transitionTime, steps, new ColorHolder(rainbowColors[3]) ,new ColorHolder(rainbowColors[4]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*4, transitionTime, steps,  new ColorHolder(rainbowColors[4]) ,new ColorHolder(rainbowColors[5]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*5, transitionTime, steps,  new ColorHolder(rainbowColors[5]) ,new ColorHolder(rainbowColors[0]), radius);

		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		// Unlike the page variants, the pane renderers hand the running timeline to playAnimation
		// together with the pane.
		playAnimation(thisPane, timeline);
		
		
	}
	
	/**
	 * Sets a stretched bundled rainbow image as the pane background, with the file chosen by kP;
	 * unknown types keep the default image. Width and height only feed the radius scale, and no
	 * timeline is started.
	 */
	private static void applyRainbowBackgroundImage(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		
		String type = component.getStringValue("kP", "Default");
		
		String parentStyle = "-fx-background-image: url('resources/bg_raindbow_normal.png');";
		
		switch(type)
		{
			case "Pastel":
				parentStyle = "-fx-background-image: url('resources/bg_rainbow_pastel.png');";
				break;
			case "Golden":
				parentStyle = "-fx-background-image: url('resources/bg_rainbow_golden.png');";
				break;		
		}
		// The same scaled radius rounds both the background and the border, so their corners line
		// up.
		parentStyle = parentStyle + "-fx-background-radius: " + radius +  ";";
		parentStyle = parentStyle + "-fx-border-radius: " + radius +  ";";
		thisPane.setStyle(parentStyle + "-fx-background-size: stretch;");
		
	}
	
	/**
	 * Draws a border whose four sides are linear gradients taken from an eight-colour palette,
	 * over an optional gradient background. When animated is true, a timeline rotates the palette
	 * by one entry per step and rewrites the style at each key frame.
	 */
	private static void applyGradientBorder(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction,boolean animated) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		int strength = (int) Math.ceil(component.getIntValue("kT", 2) * scale);
		
		String type = component.getStringValue("kP", "Default");
		
		String parentStyle = "";
		
		// bgHidden skips the background and leaves parentStyle empty. Otherwise direction 2 runs
		// beginColor to endColor left to right, 3 runs diagonally from the top left, and any other
		// value runs top to bottom.
		if(!bgHidden)
		{
			if(direction == 2)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else if(direction == 3)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else {
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			
			parentStyle = parentStyle + "-fx-background-radius: " + radius +  ";";
		}
		
		Color [] rainbow = defaultGradient;
		
		
		switch(type) {
			case "Pastel":
				rainbow = pastelGradient;
				break;
				
			case "Golden":
				rainbow = goldenGradient;
				break;
		}
		
		String borderShape = "-fx-border-radius: " + radius
					+ ";-fx-border-width: " + strength + "px " + strength + "px " + strength + "px " + strength
					+ "px;-fx-border-style: solid solid solid solid;";
		// For the non-animated variant this static style is the final result.
		thisPane.setStyle(parentStyle + gradientBorderColor(rainbow) + borderShape);
		
		// The animated variant rotates the palette one place per step, one full turn per kS.
		if(animated)
		{
			int duration = component.getIntValue("kS", 2000);
			// With kS 3000 and eight colours each rotation lasts 375 ms, with frames from 0 to
			// 2625 ms.
			int stepTime = duration / rainbow.length;
			Timeline timeline = new Timeline();
			for(int k = 0; k < rainbow.length; k++)
			{
				Color [] shifted = new Color[rainbow.length];
				for(int i = 0; i < rainbow.length; i++)
					shifted[i] = rainbow[(i + k) % rainbow.length];
				String style = parentStyle + gradientBorderColor(shifted) + borderShape;
				// style is a new effectively final string for each k, captured by the lambda. The
				// handler applies it when its key frame is reached.
				timeline.getKeyFrames().add(new KeyFrame(Duration.millis(k * stepTime), e -> thisPane.setStyle(style)));
			}
			// An empty frame at 8 * 375 = 3000 ms makes the last rotation last a full step.
			// Without it the cycle would end at 2625 ms.
			timeline.getKeyFrames().add(new KeyFrame(Duration.millis(rainbow.length * stepTime)));
			timeline.setCycleCount(Timeline.INDEFINITE);
			timeline.play();
			
			playAnimation(thisPane, timeline);
		}
			
	}

	// One gradient each for the top, right, bottom and left side
	private static String gradientBorderColor(Color [] r) {
		// Neighbouring sides share their corner colour, so the border is continuous. Top ends at
		// r[2], where the right side starts. The right side ends at r[4], where the bottom (drawn
		// left to right from r[6]) ends. Bottom starts at r[6], where the left side ends, and the
		// left side starts at r[0], where top starts.
		return "-fx-border-color: "
				+ "linear-gradient(from 0% 0% to 100% 0%, "
				+ Colors.toHexRgbaFx(r[0]) + ", " + Colors.toHexRgbaFx(r[1]) + ", " + Colors.toHexRgbaFx(r[2]) + ") "
				+ "linear-gradient(from 0% 0% to 0% 100%, "
				+ Colors.toHexRgbaFx(r[2]) + ", " + Colors.toHexRgbaFx(r[3]) + ", " + Colors.toHexRgbaFx(r[4]) + ") "
				+ "linear-gradient(from 0% 0% to 100% 0%, "
				+ Colors.toHexRgbaFx(r[6]) + ", " + Colors.toHexRgbaFx(r[5]) + ", " + Colors.toHexRgbaFx(r[4]) + ") "
				+ "linear-gradient(from 0% 0% to 0% 100%, "
				+ Colors.toHexRgbaFx(r[0]) + ", " + Colors.toHexRgbaFx(r[7]) + ", " + Colors.toHexRgbaFx(r[6]) + ");";
	}


	/**
	 * Fills the whole pane with the rainbowColors cycle by swapping Background objects, six colour
	 * pairs of five steps each. Only kR and kS are read.
	 */
	private static void applyRainbowBackground(UpgradeOption component, StackPane thisPane, int width, int height) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		int duration = component.getIntValue("kS", 2000);
		
		// CSS sets only the border radius; the background corners come from the CornerRadii of
		// each fill.
		String parentStyle = "-fx-border-radius: " + radius +  ";";
		thisPane.setStyle(parentStyle);
		
		Timeline timeline = new Timeline();
		int steps = 5;
		
		int transitionTime = duration / rainbowColors.length;
		
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  0         , transitionTime, steps,  new ColorHolder(rainbowColors[0]) ,new ColorHolder(rainbowColors[1]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime, transitionTime, steps,  new ColorHolder(rainbowColors[1]) ,new ColorHolder(rainbowColors[2]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*2, transitionTime, steps, new ColorHolder(rainbowColors[2]) ,new ColorHolder(rainbowColors[3]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*3, transitionTime, steps, new ColorHolder(rainbowColors[3]) ,new ColorHolder(rainbowColors[4]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*4, transitionTime, steps,  new ColorHolder(rainbowColors[4]) ,new ColorHolder(rainbowColors[5]), radius);
		addBackgroundKeyFrames(timeline, thisPane.backgroundProperty(),  transitionTime*5, transitionTime, steps,  new ColorHolder(rainbowColors[5]) ,new ColorHolder(rainbowColors[0]), radius);

		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		playAnimation(thisPane, timeline);
			
	}

	/**
	 * Same rainbowColors cycle as rainbowPageBorder, applied to a StackPane with an optional
	 * gradient background behind the border.
	 */
	private static void applyRainbowBorder(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		int strength = (int) Math.ceil(component.getIntValue("kT", 2) * scale);
		
		String type = component.getStringValue("kP", "Default");
		
		// Half the thickness is added to the background radius only. Thickness 4 and radius 20
		// give a background radius of 22 under a border radius of 20.
		int radiusMod = (int) (strength * 0.5f);
		
		int duration = component.getIntValue("kS", 2000);
		
		
		String parentStyle = "";
		
		// Same background choice by bgHidden and direction as in applyGradientBorder.
		if(!bgHidden)
		{
			if(direction == 2)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else if(direction == 3)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else {
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			
			parentStyle = parentStyle + "-fx-background-radius: " + (radius + radiusMod) +  ";";
		}
		
		
		parentStyle = parentStyle + "-fx-border-radius: " + radius +  ";";
		thisPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Color [] rainbow = rainbowColors;
		
		
				
		Timeline timeline = new Timeline();
		int steps = 5;
	
		int transitionTime = duration / rainbow.length;
		
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  0         , transitionTime, steps,  new ColorHolder(rainbow[0]) ,new ColorHolder(rainbow[1]), radius, strength);
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  transitionTime, transitionTime, steps,  new ColorHolder(rainbow[1]) ,new ColorHolder(rainbow[2]), radius, strength);
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  transitionTime*2, transitionTime, steps, new ColorHolder(rainbow[2]) ,new ColorHolder(rainbow[3]), radius, strength);
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  transitionTime*3, transitionTime, steps, new ColorHolder(rainbow[3]) ,new ColorHolder(rainbow[4]), radius, strength);
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  transitionTime*4, transitionTime, steps,  new ColorHolder(rainbow[4]) ,new ColorHolder(rainbow[5]), radius, strength);
		addBorderKeyFrames(timeline, thisPane.borderProperty(),  transitionTime*5, transitionTime, steps,  new ColorHolder(rainbow[5]) ,new ColorHolder(rainbow[0]), radius, strength);

		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		playAnimation(thisPane, timeline);
		
	}

	/**
	 * Adds steps key frames for one colour pair, starting at offset and spaced duration / steps
	 * apart. Each frame holds a Border blended from one toward two by i / steps. With duration 500
	 * and steps 5, frames fall at offset + 0, 100, 200, 300 and 400 with blends 0, 0.2, 0.4, 0.6
	 * and 0.8. The full second colour is left to the next call's first frame.
	 */
	private static void addBorderKeyFrames(Timeline timeline, ObjectProperty<Border> target, int offset,int duration,
			int steps, ColorHolder one, ColorHolder two, int roundness, int size) {
		// Integer division happens before widening to long, so remainders are dropped: 333 / 5 =
		// 66.
		long stepTime  = duration / steps;
		for(int i = 0; i < steps; i++)
		{
			// Rebuilt from hex on each step, so every blend starts from one and one itself is left
			// unchanged.
			ColorHolder ch = new ColorHolder(one.toHex());
			ch.blendTowards(two, (1.0 / steps) * i);
			
			Border b = new Border(new BorderStroke(ch.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(roundness),new BorderWidths(size)));
			
			KeyFrame frame = new KeyFrame(Duration.millis(offset + stepTime * i), new KeyValue(target, b, Interpolator.LINEAR));
			timeline.getKeyFrames().add(frame);
		}		
		
	}
	
	
/**
 * Background counterpart of addBorderKeyFrames, with the same timing and blend fractions. Each
 * frame holds a single BackgroundFill with the given corner radius and null insets, which
 * BackgroundFill treats as empty insets.
 */
private static void addBackgroundKeyFrames(Timeline timeline, ObjectProperty<Background> target, int offset,int duration,
		int steps, ColorHolder one, ColorHolder two, int roundness) {
	long stepTime  = duration / steps;
	for(int i = 0; i < steps; i++)
	{
		ColorHolder ch = new ColorHolder(one.toHex());
		ch.blendTowards(two, (1.0 / steps) * i);
		
		Background b = new Background(new BackgroundFill(ch.getPaint(), new CornerRadii(roundness), null));
		
		KeyFrame frame = new KeyFrame(Duration.millis(offset + stepTime * i), new KeyValue(target, b, Interpolator.LINEAR));
		timeline.getKeyFrames().add(frame);
	}		
	
}

	/**
	 * StackPane version of highlightPageBorder. The same perimeter walk moves a radial-gradient
	 * spot around the border, on top of the optional gradient background. kC and kC2 are used as
	 * given, without the alpha reordering of the page variants, and kS defaults to 3000 here.
	 */
	private static void applyAnimatedHighlightBorder(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius1 = (int) (component.getIntValue("kR", 10) * scale);
		int strength = (int) Math.ceil(component.getIntValue("kT", 2) * scale);
		
		String colNodeOne = component.getStringValue("kC", "#0099ff");
		String colNodeTwo = component.getStringValue("kC2", "#ffffff");
		int duration = component.getIntValue("kS", 3000);
		
		
		// A 300x150 pane with kS 900 gives a constant of 1.0, so the value 450 reaches the
		// bottom-right corner (xPos 300, yPos 150).
		float constant = (float)(width + height + width + height)/duration;
	    
		ObjectProperty<Integer> topxProperty = new SimpleObjectProperty<>();		
		
	    KeyValue keyValueStart = new KeyValue(topxProperty, 0);
	    
	    KeyValue keyValue = new KeyValue(topxProperty, duration);
	    
	    Duration start = Duration.ZERO;
	    Duration endDuration = Duration.millis(duration);
	    
	    KeyFrame keyFrameStart = new KeyFrame(start,keyValueStart);
	    KeyFrame keyFrameEnd = new KeyFrame(endDuration,keyValue);
	    
	    Timeline timeline = new Timeline(keyFrameStart,keyFrameEnd);
	    
	    String parentStyle = "";
		
		if(!bgHidden)
		{
			if(direction == 2)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else if(direction == 3)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else {
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			
			parentStyle = parentStyle + "-fx-background-radius: " + radius1 +  ";";
		}
		
		// Kept separately so the listener can append the background part again each time it
		// rebuilds the style.
		String backgroundStyle = parentStyle;
	    
		String parentStyle2 = backgroundStyle 
				+ "-fx-border-color: radial-gradient(center 0% 0%, radius 20%, "
								+ colNodeTwo +" 50%, "
								+ colNodeOne +" 100%);"
					+ "-fx-border-radius: " + radius1 + ";"
					+ "-fx-border-width: " + strength + "px;"
					+ "-fx-border-style: solid;";
		
		thisPane.setStyle(parentStyle2);
			
		float widthPercent = width * 0.01f;
		float heightPercent = height *0.01f;
		
		// Moves the highlight around the border, clockwise from the top left corner
		topxProperty.addListener((observable, oldValue, newValue) -> {
												
	        Integer x = (int)(newValue * constant);
	        int xPos = x;
	        int yPos = 0;
	        
	        
	        if(x > (width + height + width)) {
	        	xPos = 0;
	        	yPos = height-(x - (width + height + width));
	        }
	        else if(x > (width + height))
	        {
	        	xPos = width - (x - (width + height));
	        	yPos = height;
	        }
	        else if(x > (width))
	        {
	        	xPos = width;
	        	yPos = x - width;
	        }
	        
	        // Converts pixels to percent of the pane: on 300x150, xPos 300 and yPos 150 give 100%
	        // 100%.
	        Integer x1 = (int)(xPos/widthPercent);
	        Integer y1 = (int)(yPos/heightPercent);
	        
			// The full style is rebuilt on each change, with the background part placed after the
			// border properties.
			thisPane.setStyle("-fx-border-color: radial-gradient(center " + x1 + "% " + y1 + "%, radius 20%, "
					+ colNodeTwo +" 10%, "
					+ colNodeOne +" 100%);"
								+ "-fx-border-radius: " + radius1 + ";"
								+ "-fx-border-width: " + strength + "px;"
								+ "-fx-border-style: solid;" + backgroundStyle);
		});
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
		
		playAnimation(thisPane, timeline);
		
	}

	/**
	 * StackPane version of doubleColorPageBorder with the optional gradient background. Twenty
	 * discrete Border swaps fade from kC to kC2 and back, kS / 10 / 2 ms apart. The colours go to
	 * ColorHolder as given, without alpha reordering.
	 */
	private static void applyDoubleColorBorder(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		int strength = (int) Math.ceil(component.getIntValue("kT", 2) * scale);
		
		// Same half-thickness enlargement of the background radius as in applyRainbowBorder.
		int radiusMod = (int) (strength * 0.5f);
		
		String inputColorOne = component.getStringValue("kC", "#0099ff");
		String inputColorTwo = component.getStringValue("kC2", "#ffffff");
		
		int speed = component.getIntValue("kS", 2000);
	
		
		
		ColorHolder col1 = new ColorHolder(inputColorOne);
		ColorHolder col2 = new ColorHolder(inputColorTwo);
		
		String parentStyle = "";
		
		if(!bgHidden)
		{
			if(direction == 2)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else if(direction == 3)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else {
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			
			parentStyle = parentStyle + "-fx-background-radius: " + (radius + radiusMod) +  ";";
		}
	
	
		
		parentStyle = parentStyle + "-fx-border-radius: " + radius +  ";";		
		
		// Colour one is written as CSS and is the starting colour before the first key frame.
		parentStyle = parentStyle + "-fx-border-color: " + (col1.toHex()) + ";";
		
		thisPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Timeline timeline = new Timeline();
		
		int steps = 10;
		int stepTime = speed/steps/2;
		
		for(int i = 0; i < steps; i++)
		{
			ColorHolder ch = new ColorHolder(inputColorOne);
			ch.blendTowards(col2, (1.0 / steps) * i);
			
			Border b = new Border(new BorderStroke(ch.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
			
			KeyFrame frame = new KeyFrame(Duration.millis(i * stepTime), new KeyValue(thisPane.borderProperty(), b, Interpolator.LINEAR));
			timeline.getKeyFrames().add(frame);
		}
		
		for(int i = 0; i < steps; i++)
		{
			ColorHolder ch = new ColorHolder(inputColorOne);
			ch.blendTowards(col2, 1.0 - ((1.0 / steps) * i));
			
			Border b = new Border(new BorderStroke(ch.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
			
			KeyFrame frame = new KeyFrame(Duration.millis(i * stepTime + (steps * stepTime)), new KeyValue(thisPane.borderProperty(), b, Interpolator.LINEAR));
			timeline.getKeyFrames().add(frame);
		}
		
		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		playAnimation(thisPane, timeline);
		
	}

	/**
	 * StackPane version of pulsingPageBorder. Four scaled copies of kC are shown in the order 1,
	 * 2, 3, 4, 3, 2, 1 over kS, on top of the optional gradient background. kC is used without
	 * alpha reordering.
	 */
	private static void applySingleColorBorder(UpgradeOption component, StackPane thisPane, int width, int height,
			boolean bgHidden, String beginColor, String endColor, int direction) {
		
		float scale = Math.min(width, height) * 0.01f;
		int radius = (int) (component.getIntValue("kR", 10) * scale);
		int strength = (int) Math.ceil(component.getIntValue("kT", 2) * scale);		
		int radiusMod = (int) (strength * 0.5f);
		
		String inputColor = component.getStringValue("kC", "#0099ff");
		String animationType = component.getStringValue("kP", "Gentle");
		
		int speed = component.getIntValue("kS", 2000);
		
		
		ColorHolder col1 = new ColorHolder(inputColor);
		ColorHolder col2 = new ColorHolder(inputColor);
		ColorHolder col3 = new ColorHolder(inputColor);
		ColorHolder col4 = new ColorHolder(inputColor);
		
		
		
		// An unmatched kP value leaves col2 to col4 equal to col1, so the border keeps one colour.
		switch(animationType) 
		{
		case "Gentle":
			col2.scale(1.1f);
			col3.scale(1.2f);
			col4.scale(1.3f);
			break;
		case "Normal":
			col2.scale(1.15f);
			col3.scale(1.3f);
			col4.scale(1.45f);
			break;
		case "Heavy":
			col2.scale(1.2f);
			col3.scale(1.4f);
			col4.scale(1.6f);
			break;
		}
		
		String parentStyle = "";
		
		if(!bgHidden)
		{
			if(direction == 2)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else if(direction == 3)
			{
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
			else {
				parentStyle = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, " 
						+ beginColor + ", " + endColor + ");";
			}
		
			parentStyle = parentStyle + "-fx-background-radius: " + (radius + radiusMod) +  ";";
		}
		
		
		parentStyle = parentStyle + "-fx-border-radius: " + radius +  ";";
		
		
		parentStyle = parentStyle + "-fx-border-color: " + col1.toHex() + ";";	
		
		
		
		thisPane.setStyle(parentStyle + "-fx-border-width: " + strength + ";");
		
		Timeline timeline = new Timeline();
		
		Border b1 = new Border(new BorderStroke(col1.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b2 = new Border(new BorderStroke(col2.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b3 = new Border(new BorderStroke(col3.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		Border b4 = new Border(new BorderStroke(col4.getPaint(),  BorderStrokeStyle.SOLID, new CornerRadii(radius),new BorderWidths(strength)));
		
		// kS 1200 gives frames every 200 ms, ending at 1200 ms with b1, which matches the first
		// frame.
		int stepTime = speed/6;

		
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(thisPane.borderProperty(), b1, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime), new KeyValue(thisPane.borderProperty(), b2, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 2), new KeyValue(thisPane.borderProperty(), b3, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 3), new KeyValue(thisPane.borderProperty(), b4, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 4), new KeyValue(thisPane.borderProperty(), b3, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 5), new KeyValue(thisPane.borderProperty(), b2, Interpolator.LINEAR)));
		timeline.getKeyFrames().add(new KeyFrame(Duration.millis(stepTime * 6), new KeyValue(thisPane.borderProperty(), b1, Interpolator.LINEAR)));
		
		timeline.setCycleCount(Timeline.INDEFINITE);	    
		timeline.play();
		
		playAnimation(thisPane, timeline);
		
	}

}
