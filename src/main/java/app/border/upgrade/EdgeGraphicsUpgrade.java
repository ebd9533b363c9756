/*
 * Defines the edge graphics upgrade: nine border options with their editable fields, and static
 * helpers that turn a chosen option's saved values into JavaFX CSS strings. Button-level options
 * (ids 1, 2, 3, 4, 7 and 8) go through buildStyle, which reads an UpgradeOption's getters and
 * sends each id to one shape-specific helper. Page-level options (ids 5, 6 and 9) go through
 * createOptionCss, which reads a JSON object whose data.array holds the saved field values. Most
 * size fields are percentages of the smaller of the button's or page's width and height, so
 * borders scale with the layout. Each helper builds its result by plain string concatenation.
 */
package app.border.upgrade;

import app.core.fonts.FontInfo;
import app.core.fonts.FontRegistry;
import app.core.model4.ButtonConfig;
import app.core.model4.Page;
import app.frames.Messages;
import app.options.PageLayout;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.OptionField;
import app.upgrades.UpgradeInfo;
import app.upgrades.UpgradeOption;
import app.util.ThreadUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EdgeGraphicsUpgrade extends GraphicsUpgradeModel {

    public EdgeGraphicsUpgrade(){
        // Clears the inherited list first so the upgrade exposes exactly the nine options added
        // below, in id order.
        options.clear();
        UpgradeOption o;

        // The third constructor argument is 1 for the options buildStyle renders per button and 2
        // for ids 5, 6 and 9, the ones createOptionCss renders at page level.
        o = new UpgradeOption(1, "Square Border", 1);
        o.addField(new OptionField("kT", "int", "Border Thickness", 1, 20));
        o.addField(new OptionField("kC", "color", "Border Color"));
        o.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
        options.add(o);

        // Adds kR to option 1's fields; ids 1 and 2 share roundedBorderStyle, which looks kR up
        // with a default of 0.
        o = new UpgradeOption(2, "Rounded Border", 1);
        o.addField(new OptionField("kT", "int", "Border Thickness", 1, 20));
        o.addField(new OptionField("kC", "color", "Border Color"));
        o.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
        o.addField(new OptionField("kR", "int", "Border Roundness", 1, 40));
        options.add(o);

        o = new UpgradeOption(3, "Max Rounded Border", 1);
        o.addField(new OptionField("kT", "int", "Border Thickness", 1, 20));
        o.addField(new OptionField("kC", "color", "Border Color"));
        o.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
        options.add(o);

        o = new UpgradeOption(4, "Label Line Background", 1);
        o.addField(new OptionField("kC", "color", "Label Color"));
        options.add(o);

        // These choice strings must match the case labels in gridColorCss exactly, and the
        // "Columns" prefix decides whether the count is capped by columns or rows.
        o = new UpgradeOption(5, "Color Rows or Colums", 2);
        ArrayList<String> e = new ArrayList<String>();
        e.add("Rows Bottom");
        e.add("Rows Top");
        e.add("Rows Top & Bottom");
        e.add("Columns Left");
        e.add("Columns Right");
        e.add("Columns Left & Right");
        // The field default is "Rows Bottom", but gridColorCss falls back to "Columns Right" when
        // the saved JSON has no kRC entry.
        o.addField(new OptionField("kRC", "choice", "Color Row or Columm:", e, "Rows Bottom"));
        // kCC is a count of rows or columns, not a percentage like the other int fields.
        o.addField(new OptionField("kCC", "int", "Row or Column count", 0, 20));
        o.addField(new OptionField("kBC", "color", "Color"));
        options.add(o);

        o = new UpgradeOption(6, "Page Border", 2);
        o.addField(new OptionField("kBS", "int", "Border size", 0, 20));
        o.addField(new OptionField("kBC", "color", "Color"));
        options.add(o);

        o = new UpgradeOption(7, "Circle Border", 1);
        o.addField(new OptionField("kT", "int", "Border Thickness", 1, 20));
        o.addField(new OptionField("kC", "color", "Border Color"));
        o.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
        options.add(o);

        // e2 is shared by options 8 and 9; its strings must match the side cases in
        // singleSideBorderStyle and singleSidePageCss, or only the border color gets emitted.
        ArrayList<String> e2 = new ArrayList<String>();
        e2.add("Left");
        e2.add("Right");
        e2.add("Top");
        e2.add("Bottom");
        o = new UpgradeOption(8, "Single Sided Border", 1);
        o.addField(new OptionField("kT", "int", "Border Thickness", 1, 50));
        o.addField(new OptionField("kC", "color", "Border Color"));
        o.addField(new OptionField("kO", "choice", "Side:", e2,  "Bottom"));
        o.addField(new OptionField("kM", "int", "Outer Margin", 0, 20));
        options.add(o);

        // Option 9 uses the kO, kBS and kBC keys that singleSidePageCss reads from the saved JSON.
        o = new UpgradeOption(9, "Single Side Border", 2);
        o.addField(new OptionField("kO", "choice", "Side", e2,  "Top"));
        o.addField(new OptionField("kBS", "int", "Size", 0, 50));
        o.addField(new OptionField("kBC", "color", "Color"));
        options.add(o);
    }

    @Override
    public String getName() {
        return "Edges Graphics Upgrade";
    }

    @Override
    public int getId() {
        return 101;
    }

    /**
     * Returns a new instance on every call rather than this one.
     */
    @Override
    public GraphicsUpgradeModel getParent() {
        return new EdgeGraphicsUpgrade();
    }

    /**
     * Returns CSS for a button-level option. A null option, or any id other than 1, 2, 3, 4, 7 and
     * 8, yields an empty string; this includes the page-level ids 5, 6 and 9. background1 and
     * background2 are gradient end colors used only when isImageBackground is false. button is
     * read only by the label line style, and arc only by the circle style.
     */
    public static String buildStyle(UpgradeOption option, ButtonConfig button, int buttonWidth, int buttonHeight, String background1, String background2, int gradientDirection, boolean isImageBackground, double arc){
        String result = "";
        if (option == null){
            return result;
        }

        switch (option.getId()){
            case 1:
            // Ids 1 and 2 share one helper; of the two, only option 2 declares kR.
            case 2:
                result = roundedBorderStyle(option, background1, background2, gradientDirection, isImageBackground, buttonWidth, buttonHeight);
                break;
            case 3:
                result = maxRoundedBorderStyle(option, background1, background2, gradientDirection, isImageBackground, buttonWidth, buttonHeight);
                break;
            case 4:
                result = labelLineStyle(option, button, background1, background2, gradientDirection, isImageBackground, buttonWidth, buttonHeight);
                break;
            case 7:
                result = circleBorderStyle(option, background1, background2, gradientDirection, isImageBackground, arc, buttonWidth, buttonHeight);
                break;
            case 8:
                result = singleSideBorderStyle(option, background1, background2, gradientDirection, isImageBackground, buttonWidth, buttonHeight);
                break;
        }

        return result;
    }

    /**
     * Paints a band behind the title: the button gets a top or bottom border whose thickness is
     * the measured title width, chosen by the button's text position, with gradient background
     * handling shared with the other helpers.
     */
    private static String labelLineStyle(UpgradeOption option, ButtonConfig button, String background1, String background2, int gradientDirection, boolean isImageBackground, int buttonWidth, int buttonHeight){
        String result = "";

        // An image background gets no background color at all; otherwise direction 2 runs the
        // gradient left to right, 3 corner to corner, and any other value top to bottom.
        if (!isImageBackground){
            if (gradientDirection == 2){
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+background1+", "+background2+");";	//right
            } else if (gradientDirection == 3) {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+background1+", "+background2+");"; //diagonal
            } else {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+background1+", "+background2+");";	//down
            }
        }

        option.getIntValue("kT", 1);
        // The text horizontal offset is taken as a percentage of the button width: width 200 with
        // offset 10 gives 20.0.
        double labelOffset = 0.01f * buttonWidth * button.getTextHorizontalOffset();
        // Integer division comes first. Width 200 over 3 columns is 66, times 0.12 is 7.92, and
        // the branch below multiplies by 3 to get 23.76; a single column gives 200 × 0.12 = 24.
        double buttonColumnWidth = (buttonWidth / button.getColumns()) * 0.12d;
        // A span of -1 means no span: the column share is multiplied back by the column count.
        // Otherwise span is taken in twelfths, so span 6 halves it.
        // A button config carries no span, so it is always unset here.
        int span = -1;
        if (span == -1){
            if (button.getColumns() > 1){
                buttonColumnWidth = buttonColumnWidth * button.getColumns();
            }
        } else {
            buttonColumnWidth = buttonColumnWidth * (span / 12f);
        }

        int labelWidth;
        FontInfo fontInfo = FontRegistry.findFont(button.getFontFamily());
        // A registered font is measured with its family and the width left after labelOffset, then
        // rounded up. Otherwise a fallback family is used, 16 is subtracted from the width, and
        // the result is truncated.
        if (fontInfo != null){
            labelWidth = (int)Math.ceil(ThreadUtils.measureText(button.getTitle(), buttonWidth - labelOffset, fontInfo.getFamily(), buttonColumnWidth));
        } else {
            labelWidth = (int)ThreadUtils.measureText(button.getTitle(), buttonWidth - 16, FontRegistry.fontFamilyFor(button.getFontFamily()), buttonColumnWidth);
        }
        // Adds 20 percent and truncates: a measured 50 becomes 60, and 41 becomes 49.
        labelWidth = (int)(labelWidth * 1.2);

        String lineColor = option.getStringValue("kC", "#ffffff");
        // the line is drawn as a border as thick as the label
        switch (button.getTextPosition()){
            // Position 1 draws a top band and 3 a bottom band; any other position adds no border
            // style or width, so only the color below is appended.
            case 1:{
                result = result+"-fx-border-style: solid none none none;";
                result = result+"-fx-border-width: "+labelWidth+" 0 0 0;";
                break;
            }
            case 3:{
                result = result+"-fx-border-style: none none solid none;";
                result = result+"-fx-border-width: 0 0 "+labelWidth+" 0;";
                break;
            }
        }

        result = result + "-fx-border-color: "+lineColor+";";

        return result;
    }

    /**
     * Draws a border on one chosen side of the button, sized from kT relative to the button's
     * smaller dimension.
     */
    private static String singleSideBorderStyle(UpgradeOption option, String background1, String background2, int gradientDirection, boolean isImageBackground, int buttonWidth, int buttonHeight){
        String result = "";

        if (!isImageBackground){
            if (gradientDirection == 2){
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+background1+", "+background2+");";	//right
            } else if (gradientDirection == 3) {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+background1+", "+background2+");"; //diagonal
            } else {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+background1+", "+background2+");";	//down
            }
        }

        int lineThickness = option.getIntValue("kT", 1);
        // For an 80×120 button with kT 5 this is 0.01 × 80 × 5 = 4. No minimum of 1 is applied
        // here, so kT 1 on a 60 px side truncates 0.6 to 0.
        lineThickness = (int)(0.01f * Math.min(buttonHeight, buttonWidth) * lineThickness);

        int outerMargin = option.getIntValue("kM", 0);
        outerMargin = (int)(0.01f * Math.min(buttonHeight, buttonWidth) * outerMargin);

        String lineColor = option.getStringValue("kC", "#ffffff");
        String side = option.getStringValue("kO", "Bottom");
        // An unrecognized side adds no style or width; the border color is still appended after
        // the switch.
        switch (side){
            case "Top":
                result = result+"-fx-border-style: solid none none none;";
                result = result+"-fx-border-width: "+lineThickness+" 0 0 0;";
                break;
            case "Bottom":
                result = result+"-fx-border-style: none none solid none;";
                result = result+"-fx-border-width: 0 0 "+lineThickness+" 0;";
                break;
            case "Left":
                result = result+"-fx-border-style: none none none solid;";
                result = result+"-fx-border-width: 0 0 0 "+lineThickness+";";
                break;
            case "Right":
                result = result+"-fx-border-style: none solid none none;";
                result = result+"-fx-border-width: 0 "+lineThickness+" 0 0;";
                break;
        }
        result = result + "-fx-border-color: "+lineColor+";";

        return result;
    }

    /**
     * Turns the button into a circle: arc, less the scaled outer margin, becomes both radii, and
     * the width is pinned to twice that value.
     */
    private static String circleBorderStyle(UpgradeOption option, String background1, String background2, int gradientDirection, boolean isImageBackground, double arc, int buttonWidth, int buttonHeight){
        String result = "";

        if (!isImageBackground){
            if (gradientDirection == 2){
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+background1+", "+background2+");";	//right
            } else if (gradientDirection == 3) {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+background1+", "+background2+");"; //diagonal
            } else {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+background1+", "+background2+");";	//down
            }
        }

        int lineThickness = option.getIntValue("kT", 1);
        lineThickness = (int)(0.01f * Math.min(buttonHeight, buttonWidth) * lineThickness);

        int outerMargin = option.getIntValue("kM", 0);
        outerMargin = (int)(0.01f * Math.min(buttonHeight, buttonWidth) * outerMargin);
        // For example, arc 50 on a button whose smaller side is 100 with kM 10 gives a margin of
        // 10 and an arc of 40. Because arc is a double, the CSS values print as 80.0 and 40.0.
        arc = arc - outerMargin;

        String lineColor = option.getStringValue("kC", "#ffffff");
        // Setting pref, min and max together fixes the width to the diameter; height is left to
        // other styles.
        result = result + "-fx-pref-width: "+(arc * 2)+";";
        result = result + "-fx-min-width: "+(arc * 2)+";";
        result = result + "-fx-max-width: "+(arc * 2)+";";
        result = result + "-fx-border-radius: "+arc+";";
        result = result + "-fx-background-radius: "+arc+";";
        result = result + "-fx-border-color: "+lineColor+";";
        result = result + "-fx-border-width: "+lineThickness+";";

        return result;
    }

    /**
     * Like roundedBorderStyle, but border and background both get a fixed radius of 500 instead of
     * one derived from kR.
     */
    private static String maxRoundedBorderStyle(UpgradeOption option, String background1, String background2, int gradientDirection, boolean isImageBackground, int buttonWidth, int buttonHeight){
        String result = "";

        if (!isImageBackground){
            if (gradientDirection == 2){
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+background1+", "+background2+");";	//right
            } else if (gradientDirection == 3) {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+background1+", "+background2+");"; //diagonal
            } else {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+background1+", "+background2+");";	//down
            }
        }

        int lineThickness = option.getIntValue("kT", 1);
        String lineColor = option.getStringValue("kC", "#ffffff");
        lineThickness = (int)(0.01f * Math.min(buttonWidth, buttonHeight) * lineThickness);

        result = result + "-fx-border-radius: 500;";
        result = result + "-fx-background-radius: 500;";
        result = result + "-fx-border-color: "+lineColor+";";
        // Math.max keeps the border visible after truncation: kT 1 on a 60 px side gives 0.6,
        // truncated to 0, raised to 1.
        result = result + "-fx-border-width: "+Math.max(lineThickness, 1)+";";

        return result;
    }

    /**
     * Serves options 1 and 2; thickness and roundness both scale with the smaller of button width
     * and height.
     */
    private static String roundedBorderStyle(UpgradeOption option, String background1, String background2, int gradientDirection, boolean isImageBackground, int buttonWidth, int buttonHeight){
        String result = "";

        if (!isImageBackground){
            if (gradientDirection == 2){
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, "+background1+", "+background2+");";	//right
            } else if (gradientDirection == 3) {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 100% 100%, "+background1+", "+background2+");"; //diagonal
            } else {
                result = "-fx-background-color: linear-gradient(from 0% 0% to 0% 100%, "+background1+", "+background2+");";	//down
            }
        }

        int lineThickness = option.getIntValue("kT", 1);
        String lineColor = option.getStringValue("kC", "#ffffff");
        int roundness = option.getIntValue("kR", 0);
        // On a 100×150 button, kR 20 gives radius 20 and kT 3 gives width 3.
        roundness = (int)(0.01f * Math.min(buttonWidth, buttonHeight) * roundness);
        lineThickness = (int)(0.01f * Math.min(buttonWidth, buttonHeight) * lineThickness);

        result = result + "-fx-border-radius: "+roundness+";";
        // The background radius is the border radius plus 2, so radius 20 gives 22.
        result = result + "-fx-background-radius: "+(roundness + 2)+";";
        result = result + "-fx-border-color: "+lineColor+";";
        result = result + "-fx-border-width: "+Math.max(lineThickness, 1)+";";

        return result;
    }

    /**
     * Renders a page-level option from its saved JSON. optionId is read with optInt, so a missing
     * or non-numeric id becomes 0 and, like any id other than 5, 6 and 9, returns an empty string.
     */
    public static String createOptionCss(JSONObject jo, Page page, PageLayout pageLayout){
        switch (jo.optInt("optionId")){
            case 5:
                return gridColorCss(jo, page, pageLayout);
            case 6:
                return pageBorderCss(jo, pageLayout.getInnerWidth(), pageLayout.getInnerHeight());
            case 9:
                return singleSidePageCss(jo, pageLayout.getInnerWidth(), pageLayout.getInnerHeight());
        }
        return "";
    }

    /**
     * Reads kBS, kBC and kO from every entry of data.array; when several entries carry the same
     * key, the last one wins. kBS 5 on a 600×400 inner page scales by 0.01 × 400 = 4, giving 20.
     */
    private static String singleSidePageCss(JSONObject jo, float innerWidht, float innerHeight){
        String result = "";
        int width = 1;
        String color = "#ffffff";
        String side = "Top";
        float scaleFactor = 0.01f * Math.min(innerWidht, innerHeight);

        // getJSONObject and getJSONArray throw a JSONException if data or array is missing, so
        // callers must pass the full saved structure.
        JSONArray array = jo.getJSONObject("data").getJSONArray("array");
        for (int i = 0; i < array.length(); i++) {
            JSONObject parameters = array.getJSONObject(i);
            if (parameters.has("kBS")){
                width = (int)(parameters.getInt("kBS")*scaleFactor);
            }
            if (parameters.has("kBC")){
                // Drops the first three characters of the stored value, prefixes "#" and appends
                // "FF".
                color = "#"+parameters.getString("kBC").substring(3)+"FF";
            }
            if (parameters.has("kO")){
                side = parameters.getString("kO");
            }
        }

        // An unrecognized side adds nothing here, leaving only the border color.
        switch (side){
            case "Top":
                result = result+"-fx-border-style: solid none none none;";
                result = result+"-fx-border-width: "+width+" 0 0 0;";
                break;
            case "Bottom":
                result = result+"-fx-border-style: none none solid none;";
                result = result+"-fx-border-width: 0 0 "+width+" 0;";
                break;
            case "Left":
                result = result+"-fx-border-style: none none none solid;";
                result = result+"-fx-border-width: 0 0 0 "+width+";";
                break;
            case "Right":
                result = result+"-fx-border-style: none solid none none;";
                result = result+"-fx-border-width: 0 "+width+" 0 0;";
                break;
        }
        result = result + "-fx-border-color: "+color+";";

        return result;

    }

    /**
     * Draws an even border of one width and color on all four page sides; without kBS the width
     * stays 1, and kBS 0 gives 0.
     */
    private static String pageBorderCss(JSONObject jo, float innerWidth, float innerHeight) {
        String options = "";
        int width = 1;
        String color = "#ffffff";
        float scaleFactor = 0.01f * Math.min(innerWidth, innerHeight);

        JSONArray array = jo.getJSONObject("data").getJSONArray("array");
        for (int i = 0; i < array.length(); i++) {
            JSONObject parameters = array.getJSONObject(i);
            if (parameters.has("kBS")){
                width = (int)(parameters.getInt("kBS")*scaleFactor);
            }
            if (parameters.has("kBC")){
                // Same color conversion as singleSidePageCss.
                color = "#"+parameters.getString("kBC").substring(3)+"FF";
            }
        }

        options = options + "-fx-border-color: "+color+";";
        options = options + "-fx-border-width: "+width+";";

        return options;
    }

    /**
     * Colors whole rows or columns at a page edge by making that edge's border as thick as the
     * chosen number of button cells, plus the gaps between them and the outer margin.
     */
    private static String gridColorCss(JSONObject gridBorderOptions, Page page, PageLayout pageLayout) {

        String options = "";
        String color = "#ffffff";
        int isThickness = 1;
        String direction = "Columns Right";

        JSONArray array = gridBorderOptions.getJSONObject("data").getJSONArray("array");
        for (int i = 0; i < array.length(); i++) {
           JSONObject freeOptions = array.getJSONObject(i);
           if (freeOptions.has("kRC")){
               direction = freeOptions.getString("kRC");
           }
           if (freeOptions.has("kCC")){
               isThickness = freeOptions.getInt("kCC");
           }
           if (freeOptions.has("kBC")){
               color = "#"+freeOptions.getString("kBC").substring(3)+"FF";
           }
        }

        // The band count is capped at the row count, or at the column count for column directions.
        isThickness = Math.min(isThickness, direction.startsWith("Columns") ? page.getColumns() : page.getRows());
        // Both gaps are multiplied by the layout scale and truncated to whole pixels.
        int buttonMargin = (int)(page.getButtonMargin() * pageLayout.getScale());
        float scale = pageLayout.getScale();
        int margin = (int) (page.getFontMode() * scale);

        // Cell size is the inner extent minus both outer margins and all gaps, divided by the
        // count. For example, 400 high, margin 10, gap 5 and 4 rows gives (400 − 20 − 15) / 4 =
        // 91.
        int buttonHeight = (int) ((pageLayout.getInnerHeight() - margin * 2  - (page.getRows() - 1) * buttonMargin)/ page.getRows());
        int buttonWidth = (int) ((pageLayout.getInnerWidth() - margin * 2  - (page.getColumns() - 1) * buttonMargin)/ page.getColumns());
        // Continuing that example, 2 rows gives 91 × 2 + 10 + 5 = 197 before the zoom level is
        // added. A count of 0 gives the margin minus one gap.
        int horizontalBorderThickness = (int)(buttonHeight * isThickness + margin + (buttonMargin * (isThickness - 1))) + pageLayout.getZoomLevel();
        int verticalBorderThickness = (int)(buttonWidth * isThickness + margin + (buttonMargin * (isThickness - 1))) + pageLayout.getPanOffset();

        options = options + "-fx-border-color: "+color+";";
        // An unrecognized direction sets no width or style; only the color appended above remains.
        switch (direction){
            case "Rows Bottom":
                options = options + "-fx-border-width: 0 0 "+horizontalBorderThickness+" 0;";
                options = options + "-fx-border-style: none none solid none;";
                break;
            case "Rows Top":
                options = options + "-fx-border-width: "+horizontalBorderThickness+" 0 0 0;";
                options = options + "-fx-border-style: solid none none none;";
                break;
            case "Rows Top & Bottom":
                options = options + "-fx-border-width: "+horizontalBorderThickness+" 0 "+horizontalBorderThickness+" 0;";
                options = options + "-fx-border-style: solid none solid none;";
                break;
            case "Columns Right":
                options = options + "-fx-border-width: 0 "+verticalBorderThickness+" 0 0;";
                options = options + "-fx-border-style: none solid none none;";
                break;
            case "Columns Left":
                options = options + "-fx-border-width: 0 0 0 "+verticalBorderThickness+";";
                options = options + "-fx-border-style: none none none solid;";
                break;
            case "Columns Left & Right":
                options = options + "-fx-border-width: 0 "+verticalBorderThickness+" 0 "+verticalBorderThickness+";";
                options = options + "-fx-border-style: none solid none solid;";
                break;


        }

        return options;
    }

    /**
     * Builds the promo for id 101, the same value getId returns, with category -1, texts looked up
     * by message key, and a bundled image path.
     */
    @Override
    public UpgradeInfo getProUpgradePromo() {
        return new UpgradeInfo(101, -1, Messages.getMessage("EdgeGraphicsUpgrade.buy_on_mobile_warning_title"), Messages.getMessage("EdgeGraphicsUpgrade.buy_on_mobile_warning_text"),
                "/resources/promo_page_edge_gu.png",
                "https://www.vendor.example/faq.php?faqId=what-is-the-edge-graphics-upgrade");
    }
}
