/*
 * Builds the option list for a graphics upgrade and turns a chosen option into a JavaFX CSS style
 * string for a cell. The constructor fills the inherited options list with eight shapes, each
 * carrying colour, choice and integer fields under keys such as kC, kD and kS. buildStyle
 * dispatches on the option id to one private helper per shape. Each helper reads field values with
 * fallbacks and returns either a background colour alone, a background radius, or an SVG path in
 * -fx-shape. getProUpgradePromo supplies the promo data under the same id 501 that getId returns.
 */
package app.border.upgrade;

import app.frames.Messages;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.OptionField;
import app.upgrades.UpgradeInfo;
import app.upgrades.UpgradeOption;

import java.util.ArrayList;

import javafx.scene.layout.StackPane;

/**
 * Options are built per instance, while style building is static and takes the option and the cell
 * geometry as arguments, so it needs no instance.
 */
public class RetroLcGraphicsUpgrade extends GraphicsUpgradeModel {
	
	/**
	 * Clears the inherited list before adding, so only these eight options remain. Their ids must
	 * match the case labels in buildStyle. The list order is 1 to 6, then 8, then 7.
	 */
	public RetroLcGraphicsUpgrade(){
        options.clear();
        
        // Id 1 carries only a colour, so blockStyle paints the whole cell.
        UpgradeOption uo = new UpgradeOption( 1, "LC Block", 1);                
        uo.addField(new OptionField ("kC", "color", "Color"));
        options.add(uo);
        
        //upgrade option choice for rounded corner.
        ArrayList corners = new ArrayList();
        corners.add("Top Left");
        corners.add("Top Right");
        corners.add("Bottom Right");
        corners.add("Bottom Left");
		uo = new UpgradeOption(2, "LC One Round Corner", 1);
		uo.addField(new OptionField ("kO", "choice", "Orientation", corners, "Top Left"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		options.add(uo);
		
        //upgrade option choice for bullet start direction
        ArrayList directions = new ArrayList();
        // This same list object is passed to both bullet options below, and bulletStyle matches
        // these exact capitalised strings.
        directions.add("Up");
        directions.add("Right");
        directions.add("Down");
        directions.add("Left");

		uo = new UpgradeOption(3, "LC Open Bullet", 1);
		uo.addField(new OptionField ("kD", "choice", "Direction", directions, "Right"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		options.add(uo);
		
		uo = new UpgradeOption(4, "LC Closed Bullet", 1);
		uo.addField(new OptionField ("kD", "choice", "Direction", directions, "Right"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		options.add(uo);
		
        //upgrade option choice for dot size and shape
        ArrayList sizes = new ArrayList();
        // dotStyle lower-cases the chosen value, so these labels match its cases "small" to
        // "full".
        sizes.add("Small");
        sizes.add("Medium");
        sizes.add("Large");
        sizes.add("Full");
		uo = new UpgradeOption(5, "LC Dot", 1);
		uo.addField(new OptionField ("kD", "choice", "Size", sizes, "Medium"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		options.add(uo);
		
		ArrayList edges = new ArrayList();
		edges.add("Top");
		edges.add("Right");
		edges.add("Bottom");
		edges.add("Left");
		uo = new UpgradeOption(6, "LC Line", 1);
		uo.addField(new OptionField ("kD", "choice", "Side", edges, "Bottom"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		// kS is read by lineStyle as a percentage of the cell height or width.
		uo.addField(new OptionField ("kS", "int", "Size", 0, 99));
		options.add(uo);
		
		ArrayList doubleEdges = new ArrayList();
		doubleEdges.add("Horizontal");
		doubleEdges.add("Vertical");
		uo = new UpgradeOption(8, "LC Double Line", 1);
		uo.addField(new OptionField ("kD", "choice", "Sides", doubleEdges, "Horizontal"));
		uo.addField(new OptionField ("kC", "color", "Color"));
		// With the 0 to 49 range, the two bars drawn by doubleLineStyle together cover at most 98%
		// of the side.
		uo.addField(new OptionField ("kS", "int", "Size", 0, 49));
		options.add(uo);
		
		ArrayList corner1End = new ArrayList();
		corner1End.add("Top");
		corner1End.add("Down");
		ArrayList corner2End = new ArrayList();
		corner2End.add("Left");
		corner2End.add("Right");
		// kS1 and kS2 are divided by the columns and rows passed to buildStyle to place the inner
		// curve of the corner.
		uo = new UpgradeOption(7, "LC Connect Corner", 1);
		uo.addField(new OptionField ("kD1", "choice", "Side 1", corner1End, "Top"));
		uo.addField(new OptionField ("kS1", "int", "Columns side 1", 0, 10));
		uo.addField(new OptionField ("kD2", "choice", "Side 2", corner2End, "Left"));
		uo.addField(new OptionField ("kS2", "int", "Rows side 2", 0, 10));
		uo.addField(new OptionField ("kC", "color", "Color"));
		options.add(uo);
		
	}

    @Override
    public String getName() {return "RetroLC Graphics Upgrade";}
    @Override
    public int getId() {return 501;}
    /**
     * Each call returns a freshly built instance with its own option list.
     */
    @Override
    public GraphicsUpgradeModel getParent() {return new RetroLcGraphicsUpgrade();}
    
  //CHECKSTYLE:OFF
    
    
   
    public static String buildStyle(UpgradeOption uo, int w, int h, int columns, int rows, float borderWidth, StackPane sp) {
        // A null option or any id outside 1 to 8 returns this empty string, so the cell gets no
        // style at all.
        String style = "";
        
        if (uo == null)     {
            //no option selected, draw nothing.
            return style;
        }
        switch (uo.getId()) {
    	case 1:     //block
    		style = blockStyle(uo);
    		break;
    	case 2:     //round corner
    		style = roundCornerStyle(uo, w, h);
    		break;
    	case 3:     //open bullet
			style = bulletStyle(uo, true, w, h);
			break;
    	case 4:     //closed bullet
			style = bulletStyle(uo, false, w, h);
			break;
    	case 5:     //dot
			style = dotStyle(uo, w, h);
			break;
    	case 6:     //line
    		style = lineStyle(uo, w, h);
    		break;
    	case 7:     //connect corner
    		style = connectCornerStyle(uo, w, h, columns, rows, borderWidth);
    		break;
    	case 8:
    		style = doubleLineStyle(uo, w, h);
    		break;
    	}
        
        return style;

    }
    
    /**
     * Draws a quarter-ring band. The inner corner sits a fraction kS1/columns across and kS2/rows
     * down, shifted by half the border width. For example, with w=h=100, columns=rows=4, kS1=kS2=1
     * and borderWidth 2, the values are x1=(int)(25-1)=24, x2=(int)(100-24+2)=78, y1=24 and y2=78.
     */
    private static String connectCornerStyle(UpgradeOption uo, int w, int h, int columns, int rows, float borderWidth) {
        String color = uo.getStringValue("kC", "#ffffff");
        int col = uo.getIntValue("kS1", 1);
        int row = uo.getIntValue("kS2", 1);
        // The value is lower-cased here and then compared ignoring case. Any kD1 other than "top",
        // including "Down", takes the bottom-edge branch below.
        String direction1 = uo.getValueOrDefault("kD1").toLowerCase();
        String direction2 = uo.getValueOrDefault("kD2").toLowerCase();
        String style = "";
        float halfBorderWidth = borderWidth * 0.5f;
        int halfWidth = (int) (w * 0.5);
        int x1 = (int) ((w * ((float)col / (float)columns) - halfBorderWidth));
        int x2 = (int) (w - x1 + (2f * halfBorderWidth) );
        int y1 = (int) ((h * ((float)row / (float)rows) - halfBorderWidth));
        int y2 = (int) (h - y1 + (2f * halfBorderWidth) );
        style += "";
        if (direction1.equalsIgnoreCase("top")) {
        	if (direction2.equalsIgnoreCase("left")) {
                // The outer curve runs from the bottom-left, through a control point at the
                // bottom-right, up to the top-right corner. The inner curve returns from x2 on the
                // top edge to y2 on the left edge, leaving the band between them filled.
                style += "-fx-shape: \"M 0 " + h + " L " + halfWidth + " " + h + " Q " + w + " " + h + " " + w + " 0 L " + x2 + " 0 Q " + x2 + " " + y2 + " 0 " + y2 + " Z\";";
        	}
        	else {
            	style += "-fx-shape: \"M " + w + " " + h + " L " + halfWidth + " " + h + " Q 0 " + h + " 0 0 L " + x1 + " 0 Q " + x1 + " " + y2 + " " + w + " " + y2 + " Z\";";
        	}
        }
        else {
        	if (direction2.equalsIgnoreCase("left")) {
            	style += "-fx-shape: \"M 0 0 L " + halfWidth + " 0 Q " + w + " 0 " + w + " " + h + " L " + x2 + " " + h + " Q " + x2 + " " + y1 + " 0 " + y1 + " Z\";";
            }
            else {
            	style += "-fx-shape: \"M " + w + " 0 L " + halfWidth + " 0 Q 0 0 0 " + h + " L " + x1 + " " + h + " Q " + x1 + " " + y1 + " " + w + " " + y1 + " Z\";";
            }
        }
        
        style += "-fx-background-color: " + color + ";";

        return style;
    }
    
    /**
     * Draws one solid strip along the chosen edge. Its thickness is kS percent of the height, or
     * of the width for left and right. A direction matching none of the cases leaves only the
     * background colour with no shape.
     */
    private static String lineStyle(UpgradeOption uo, int w, int h) {
        String color = uo.getStringValue("kC", "#ffffff");
        String direction = uo.getValueOrDefault("kD");	//case sensitive string
        int size = uo.getIntValue("kS", 2);
        String style = "";
        
        style += "-fx-scale-shape: false;";	//do not want shape to scale with the button.
        style += "-fx-position-shape: false;";	//do not want shape to move with button geometry.
        
        style += "-fx-background-color: " + color + ";";

        int y1;
        int x1;
        
        switch (direction) {
        case "Top":
        	// For example, h=40 and size 10 give y1=(int)(10*0.4)=4, a strip from y=0 to 4. The
        	// Bottom case gives 40-4=36.
        	y1 = (int) (size * (h*0.01f));
            style += "-fx-shape: \"M 0 " + y1 + " L " + w + " " + y1 + " L " + w + " 0 L 0 0 Z\";";
        	break;
        case "Bottom":
        	y1 = h - (int) (size * (h*0.01f));
            style += "-fx-shape: \"M 0 " + h + " L " + w + " " + h + " L " + w + " " + y1 + " L 0 " + y1 + " Z\";";
        	break;
        case "Left":
        	x1 = (int) (size * (w*0.01f));
            style += "-fx-shape: \"M 0 0 L 0 " + h + " L " + x1 + " " + h + " L " + x1 + " 0 Z\";";
       	break;
        case "Right":
        	x1 = w - (int) (size * (w*0.01f));
            style += "-fx-shape: \"M " + x1 + " 0 L " + x1 + " " + h + " L " + w + " " + h + " L " + w + " 0 Z\";";
        	break;
        }
        
        return style;
    }
    
    /**
     * Draws two strips in one path, using two closed subpaths. "Vertical" puts them along the top
     * and bottom edges. "Horizontal" puts them along the left and right edges.
     */
    private static String doubleLineStyle(UpgradeOption uo, int w, int h) {
        String color = uo.getStringValue("kC", "#ffffff");
        String direction = uo.getValueOrDefault("kD");	//case sensitive string
        int size = uo.getIntValue("kS", 2);
        String style = "";
        
        style += "-fx-scale-shape:false;";	//do not want shape to scale with the button.
        style += "-fx-position-shape:false;";	//do not want shape to move with button geometry.
        
        style += "-fx-background-color: " + color + ";";

        int y1;
        int x1;
        
        switch (direction) {
        case "Vertical":
        	y1 = (int) (size * (h * 0.01f));
        	int y2 = h - y1;
            style += "-fx-shape: \"M 0 " + y1 + " L " + w + " " + y1 + " L " + w + " 0 L 0 0 Z M 0 " + h + " L " + w + " " + h + " L " + w + " " + y2 + " L 0 " + y2 + " Z\";";
        	break;
        case "Horizontal":
        	// For example, w=200 and size 10 give x1=20 and x2=180, so strips cover x 0 to 20 and
        	// 180 to 200.
        	x1 = (int) (size * (w * 0.01f));
        	int x2 = w - x1;
            style += "-fx-shape: \"M " + x2 + " 0 L " + x2 + " " + h + " L " + w + " " + h + " L " + w + " 0 Z M 0 0 L 0 " + h + " L " + x1 + " " + h + " L " + x1 + " 0 Z\";";
        	break;
        }
        
        return style;
    }


    /**
     * Draws a circle as two arcs between (x, half) and (w-x, half). The radii of 1 are smaller
     * than half the chord, so SVG scales them up and each arc becomes a semicircle of diameter
     * w-2x. For example, with w=100 and h=60, "full" gives min=60 and x=20, a 60-wide circle.
     * "medium" gives min=(int)39.0=39, x=(int)30.5=30, a 40-wide circle.
     */
    private static String dotStyle(UpgradeOption uo, int w, int h) {
    	int half = (int) (h * 0.5);
    	int lc = (int) (w * 0.5);
    	int min = Math.min(w,h);
    	int x = w - min;
    	int y = h - min;
    	String direction = uo.getValueOrDefault("kD").toLowerCase();
        String color = uo.getStringValue("kC", "#ffffff");

    	String style = "";
    	switch (direction) {
    	case "full":
    		if (x > 0) {
    			x = (int) (x * 0.5);
    		}
    		if (y > 0) {
    			y = (int) (y * 0.5);
    		}
    		// The Full case keeps min at the smaller side, so its circle touches the shorter
    		// edges.
    		style += "-fx-shape: \"M " + x + " " + half + " A 1 1 0 0 0 " + (w-x) + " " + half + " A 1 1 0 0 0 " + x + " " + half + "\";";
    		break;
    	case "large":    //90% of the smaller side
    		min = (int) Math.min(w*0.9, h*0.9);
    		x = w - min;
    		y = h - min;
    		if (x > 0) {
    			x = (int) (x * 0.5);
    		}
    		style += "-fx-shape: \"M " + x + " " + half + " A 1 1 0 0 0 " + (w-x) + " " + half + " A 1 1 0 0 0 " + x + " " + half + "\";";
    		break;
    	case "medium":
        	min = (int) Math.min(w*0.65, h*0.65);
        	x = w - min;
        	y = h - min;
    		if (x > 0) {
    			x = (int) (x * 0.5);
    		}
    		style += "-fx-shape: \"M " + x + " " + half + " A 1 1 0 0 0 " + (w-x) + " " + half + " A 1 1 0 0 0 " + x + " " + half + "\";";
			break;
		case "small":    		
	    	min = (int) Math.min(w*0.3, h*0.3);
	    	x = w - min;
	    	y = h - min;
	    	if (x > 0) {
	    		x = (int) (x * 0.5);
	    	}
	    	style += "-fx-shape: \"M " + x + " " + half + " A 1 1 0 0 0 " + (w-x) + " " + half + " A 1 1 0 0 0 " + x + " " + half + "\";";
    		break;
    		
    	}
    	
        style += "-fx-scale-shape:false;";	//do not want shape to scale with the button. Center in middle. (true = edges stretched)
        style += "-fx-background-color: " + color + ";";
    	return style;
    }
    /**
     * Draws a rounded bullet. Flat edges stay at the cell border, and the far end is two quadratic
     * curves meeting at the middle of the pointing edge, starting 40% of the size from that edge.
     * The open variant adds a separate bar at the back, 12% thick, with the body starting at 20%,
     * leaving an 8% gap. Direction must match exactly "Right", "Left", "Up" or "Down".
     */
    private static String bulletStyle(UpgradeOption uo, boolean open, int w, int h) {
    	String style = "";
        String direction = uo.getValueOrDefault("kD");
        String color = uo.getStringValue("kC", "#ffffff");
        double s1 = 0.4;
        double r = 0.12;
        int xs = (int) (w * s1);
        int halfYL = (int) (h * 0.5);
        int yL = (int) (h * s1);
        int halfXL = (int) (w * 0.5);
        switch (direction) {
        case "Right":
        	// For example, w=100 and h=50 give xs=40 and zxEx=60, so the closed path is M 0 0 L 60
        	// 0 Q 100 0 100 25 Q 100 50 60 50 L 0 50 Z.
        	int zxEx = w - xs;
        	if (open) {
        		int xx = (int) (w * r);
        		int xin = (int) (w * 0.2);
        		style += "-fx-shape: \"M " + xin + " 0 L " + zxEx + " 0 Q " + w + " 0 " + w + " " + halfYL + " Q " + w + " " + h + " " + zxEx + " " + h + " L " + xin + " " + h +" Z M " + xx + " 0 L " + xx + " " + h + " L 0 " + h + " L 0 0 Z\";";
        	}
        	else {
        		style += "-fx-shape: \"M 0 0 L " + zxEx + " 0 Q " + w + " 0 " + w + " " + halfYL + " Q " + w + " " + h + " " + zxEx + " " + h + " L 0 " + h + " Z\";";
        	}
        	break;
        case "Left":
        	int xIn = (int) (w - (w * 0.2));
        	int xEx = (int) (w-(w * r));
        	if (open) {
        		style += "-fx-shape: \"M " + xIn + " 0 L " + xs + " 0 Q 0 0 0 " + halfYL + " Q 0 " + h + " " + xs + " " + h + " L " + xIn + " " + h +" Z M " + xEx + " 0 L " + xEx + " " + h + " L " + w + " " + h + " L " + w + " 0 Z\";";
        	}
        	else {
        		style += "-fx-shape: \"M " + w + " 0 L " + xs + " 0 Q 0 0 0 " + halfYL + " Q 0 " + h + " " + xs + " " + h + " L " + w + " " + h + " Z\";";
        	}
        	break;
        case "Up":
    		int yIn = (int) (h - (h * 0.2));
    		int yEx = (int) (h-(h * r));
    		if (open) {
        		// A leading relative "m" acts as absolute. After Z the current point returns to
        		// (0, yIn), so the second "m 0 (yEx-yIn)" lands at (0, yEx). For example, h=50
        		// gives yIn=40, yEx=44 and a move of 4.
        		style += "-fx-shape: \"m 0 " + yIn + " L 0 " + yL + " Q 0 0 " + halfXL + " 0 Q " + w + " 0 " + w + " " + yL + " L " + w + " " + yIn + " Z m 0 " + (yEx-yIn) + " L " + w + " " + yEx + " L " + w + " " + h + " L 0 " + h + " Z\";";
    		}
    		else {
        		style += "-fx-shape: \"m 0 " + h + " L 0 " + yL + " Q 0 0 "+halfXL+" 0 Q " + w + " 0 " + w + " " + yL + " L " + w + " " + h + " Z\";";
    		}
    		break;
        case "Down":
        	int innrs = (int) (h * 0.2);
        	int exY = (int) (h * 0.12);
        	int zeYe = h - yL;
        	if (open) {
            	// As in Up, the second relative move goes from (0, innrs) to (0, exY). For
            	// example, h=50 gives 10 to 6.
            	style += "-fx-shape: \"M 0 " + innrs + " L 0 " + zeYe + " Q 0 " + h + " " + halfXL + " " + h + " Q " + w + " " + h + " " + w + " " + zeYe + " L " + w + " " + innrs + " Z m 0 " + (exY-innrs) + " L " + w + " " + exY + " L " + w + " 0 L 0 0 Z\";";
        	}
        	else {
        		style += "-fx-shape: \"M 0 0 L 0 " + zeYe + " Q 0 " + h + " " + halfXL + " " + h + " Q " + w + " " + h + " " + w + " " + zeYe + " L " + w + " 0 Z\";";
        	}
        	break;
        }
        
        style += "-fx-background-color: " + color + ";";
        return style;
    }
    /**
     * Rounds a single corner of the background with a radius of 66% of the smaller side. For
     * example, w=90 and h=60 give (int)39.6=39. An orientation matching no case leaves all four
     * radii 0, a plain block.
     */
    private static String roundCornerStyle(UpgradeOption uo, int w, int h) {
        String color = uo.getStringValue("kC", "#ffffff");
        String orientation = uo.getValueOrDefault("kO");
        
        int tl = 0;
        int tr = 0;
    	int br = 0;
    	int bl = 0;
    	int cornerRadius = (int) Math.min(h*0.66, w*0.66);

    	String style = "";
    	String bg = "-fx-background-color: " + color + ";";
    	
    	switch (orientation) {
        case "Top Left":
        	tl = cornerRadius;
			break;
		case "Top Right": 
			tr = cornerRadius;
			break;
		case "Bottom Left":
			bl = cornerRadius;
			break;
		case "Bottom Right":
			br = cornerRadius;
			break;
    	}
    	
    	// -fx-background-radius takes its four values in the order top-left, top-right,
    	// bottom-right, bottom-left, matching the variables here.
    	style = bg + "-fx-background-radius: " + tl + " " + tr + " " + br + " " + bl + " ;";
    	return style;
    	
    }
    
    private static String blockStyle(UpgradeOption uo) {
    	String style = "";
        // Every helper falls back to #ffffff when kC has no value.
        String color = uo.getStringValue("kC", "#ffffff");
        style += "-fx-background-color: " + color + ";";
        return style;

    }

  //CHECKSTYLE:ON
//------------------------------------------------------------------------------------------------------------------------------	
// 												Promo page for the upgrade
//------------------------------------------------------------------------------------------------------------------------------	

	@Override
	public UpgradeInfo getProUpgradePromo() {
		// Uses the same id 501 as getId. The title and text come from the message bundle under the
		// RetroLCGraphicsUpgrade keys.
		return new UpgradeInfo(
				501, -1,
				Messages.getMessage("RetroLCGraphicsUpgrade.buy_on_mobile_warning_title"),
				Messages.getMessage("RetroLCGraphicsUpgrade.buy_on_mobile_warning_text"),
				"/resources/promo_page_retro_scifi_gu.png",
				"https://www.vendor.example/faq.php?faqId=what-is-the-retrolc-graphics-upgrade");
	}


}
