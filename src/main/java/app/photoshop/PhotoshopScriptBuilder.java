/*
 * Builds Photoshop script source as Java strings, with one static method per action and caller
 * values spliced into the text. Nothing here runs a script; whoever runs the string receives the
 * value of the script's last expression. Query, tool and brush scripts end in a reply made of a
 * tag word followed by fields, each preceded by character 13 (carriage return), for example
 * 'toolChanged', CR, tool ID, so a reply can be split on that character and told apart by its
 * first field. Scripts that only change state end in an assignment or a call, or in a plain word
 * such as 'SUCCESS' or 'subSuccess'.
 */
package app.photoshop;

/**
 * Constructs the Javascript (string) to be send to Photoshop - and reply with Photoshop's answer
 * Note: All the size parameters are expected as pixels for easier use
 */
public class PhotoshopScriptBuilder {

    public static String bringToFront() {
        return "app.bringToFront();";
    }

    public static String addLayer() {
        // Acts on whichever document is active when the script runs; docRef is cleared at the end,
        // as in the other docRef scripts, and the script yields no reply text.
        return  "var docRef = app.activeDocument;" +
                "docRef.artLayers.add();" +
                "docRef = null;";
    }

    public static String setLayerOpacity(int opacity) {
        // The opacity is written as a bare number, so 50 gives "docRef.activeLayer.opacity = 50;";
        // no range check happens here, so an out-of-range value is left to Photoshop.
        return  "var docRef = app.activeDocument;" +
                "docRef.activeLayer.opacity = " + opacity + ";" +
                "docRef = null;";
    }

    public static String layerInfoScript() {
        // Reads five properties of the active layer and answers 'layerInfo' followed by opacity,
        // fill opacity, visible, locked and name in that order; locked is true for a fully locked
        // layer or for the background layer, which matches how setLayerLocked treats the
        // background layer.
        return  "var opac = app.activeDocument.activeLayer.opacity;" +
                "var fill = app.activeDocument.activeLayer.fillOpacity;" +
                "var visible = app.activeDocument.activeLayer.visible;" +
                "var locked = app.activeDocument.activeLayer.allLocked || app.activeDocument.activeLayer.isBackgroundLayer;" +
                "var layername = app.activeDocument.activeLayer.name;" +
                "'layerInfo' + String.fromCharCode(13) + opac + String.fromCharCode(13) + fill + String.fromCharCode(13) + " +
                "visible + String.fromCharCode(13) + locked + String.fromCharCode(13) + layername;";
    }

    public static String buildInfoScript() {
        // Uses the same 'layerInfo' tag as layerInfoScript but carries a single field, app.build,
        // so the two replies differ only in how many fields follow the tag.
        return  "var build = app.build;" +
                "'layerInfo' + String.fromCharCode(13) + build;";
    }

    public static String setLayerFillOpacity(int fillOpacity) {
        // Same shape as setLayerOpacity, but it writes fillOpacity instead of opacity.
        return  "var docRef = app.activeDocument;" +
                "docRef.activeLayer.fillOpacity = " + fillOpacity + ";" +
                "docRef = null;";
    }

    public static String setBlendMode(String blendMode) {
        // blendMode is inserted as raw script text, not as a quoted string, so the caller must
        // pass a whole expression such as BlendMode.MULTIPLY.
        return  "var docRef = app.activeDocument;" +
                "docRef.activeLayer.blendMode = " + blendMode + ";" +
                "docRef = null;";
    }

    public static String setTextContents(String contents) {
        // Only a text layer is changed; for any other kind of active layer the script does nothing
        // and reports nothing.
        return  "var docRef = app.activeDocument;"
                + "if(docRef.activeLayer.kind == LayerKind.TEXT) {"
                + "docRef.activeLayer.textItem.contents = \"" + escapeScriptString(contents) + "\";"
                + "}"
                + "docRef = null;";
    }

    // Escapes the text so it stays inside the double-quoted script literal
    private static String escapeScriptString(String value) {
        // A null input returns null, and the string concatenation in setTextContents then writes
        // the four letters null into the literal.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first: say "hi" becomes say \"hi\", whereas escaping quotes
        // first would let this step turn each new \" into \\", which closes the literal early. CR
        // and LF become \r and \n because a raw line break may not appear inside a script string
        // literal.
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    public static String setForegroundColor(int red, int green, int blue) {
        // Channel values are written as bare numbers without clamping, so (255, 0, 0) yields the
        // three assignments red = 255, green = 0, blue = 0.
        return  "app.foregroundColor.rgb.red = " + red + ";" +
                "app.foregroundColor.rgb.green = " + green + ";" +
                "app.foregroundColor.rgb.blue = " + blue + ";";
    }

    public static String setBackgroundColor(int red, int green, int blue) {
        // Same as setForegroundColor, but it writes app.backgroundColor.
        return  "app.backgroundColor.rgb.red = " + red + ";" +
                "app.backgroundColor.rgb.green = " + green + ";" +
                "app.backgroundColor.rgb.blue = " + blue + ";";
    }

    public static String setForegroundAndBackgroundColors(int fgR, int fgG, int fgB, int bgR, int bgG, int bgB) {
        // The parameters come foreground first, but the script sets the background before the
        // foreground, and both changes go into one script so a single run applies them.
        String script = "" +
                "app.backgroundColor.rgb.red = " + bgR + ";" +
                "app.backgroundColor.rgb.green = " + bgG + ";" +
                "app.backgroundColor.rgb.blue = " + bgB + ";";
        return script +
                "app.foregroundColor.rgb.red = " + fgR + ";" +
                "app.foregroundColor.rgb.green = " + fgG + ";" +
                "app.foregroundColor.rgb.blue = " + fgB + ";";
    }

    public static String trimTransparent(int top, int left, int bottom, int right) {
        // A side is trimmed only when its flag is exactly 1; any other int, including 0 or 2,
        // writes false. So (1, 0, 1, 0) yields app.activeDocument.trim(TrimType.TRANSPARENT,
        // true,false,true,false); with arguments in top, left, bottom, right order.
        String script = "" +
                "app.activeDocument.trim(TrimType.TRANSPARENT, " + ((top == 1) ? "true" : "false");
        script += ",";
        script +=  ((left == 1) ? "true" : "false");
        script += ",";
        script += ((bottom == 1) ? "true" : "false");
        script += ",";
        script += ((right == 1) ? "true" : "false");
        script += ");";
        return script;
    }

    /**
     * Locks (true) or unlocks (false) the active layer; a background layer is switched via its background flag instead
     */
    public static String setLayerLocked(boolean locked) {
        // The locked value is baked in as the literal true or false, but the choice of branch is
        // made in Photoshop when the script runs, based on whichever layer is active then.
        return  "var docRef = app.activeDocument;" +
                "if(docRef.activeLayer.isBackgroundLayer) {" +
                "docRef.activeLayer.isBackgroundLayer = " + ((locked) ? "true" : "false") + ";" +
                "} else {" +
                "docRef.activeLayer.allLocked = " + ((locked) ? "true" : "false") + ";" +
                "}" +
                "docRef = null;";
    }

    public static String subscribeNetworkEvent(String event) {
        // The event name goes inside single quotes as a string ID; with no try/catch here,
        // 'subSuccess' becomes the reply only if executeAction does not throw.
        return "" +
                "var idNS = stringIDToTypeID( 'networkEventSubscribe' );" +
                "var desc1 = new ActionDescriptor();" +
                "desc1.putClass( stringIDToTypeID( 'eventIDAttr' ), stringIDToTypeID( '" + event + "' ) );" +
                "executeAction( idNS, desc1, DialogModes.NO );" +
                "'subSuccess'";
    }

    public static String currentToolInfo() {
        String script = "";
        // References the Tool property of the target application, reads it as an enumeration type
        // ID, converts that to its string ID and answers 'toolChanged', CR, that ID.
        script += "var ref = new ActionReference();" +
                "ref.putProperty( charIDToTypeID( 'Prpr' ), charIDToTypeID( 'Tool' ) );" +
                "ref.putEnumerated( charIDToTypeID( 'capp' ),  charIDToTypeID( 'Ordn' ), charIDToTypeID( 'Trgt' ) );" +
                "var desc = executeActionGet( ref );" +
                "var theTool = desc.getEnumerationType( charIDToTypeID( 'Tool' ) );" +
                "'toolChanged' + String.fromCharCode(13) + typeIDToStringID( theTool );";
        return script;
    }

    public static String selectTool(String id) {
        String script = "";
        // The try/catch turns a failed selection into the reply 'toolSet', CR, 'ERROR' instead of
        // an exception; the last expression of whichever block ran becomes the reply.
        script += "try {";
        script += " var actionId = charIDToTypeID( 'slct' );";
        script += " var actionInfo = new ActionDescriptor();";
        script += " var id94 = charIDToTypeID( 'null' );";
        script += " var selectedToolRef = new ActionReference();";
        // The tool ID is placed inside single quotes and resolved with stringIDToTypeID, so it
        // must be a string ID rather than a four-character code.
        script += " selectedToolRef.putClass( stringIDToTypeID( '" + id + "' ) );";
        script += " actionInfo.putReference( id94, selectedToolRef );";
        script += " executeAction( actionId, actionInfo, DialogModes.NO );";
        script += " 'toolSet' + String.fromCharCode(13) + 'SUCCESS'; ";
        script += "}";
        script += "catch(e) {";
        script += " 'toolSet' + String.fromCharCode(13) + 'ERROR';";
        script += "}";
        return script;
    }

    public static String setBrushSize(double newSize, boolean noSpecialEvent) {
        String script = "";
        script += "try {";
        script += " var desc1 = new ActionDescriptor();";
        script += " var ref1 = new ActionReference();";
        script += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        script += " desc1.putReference(charIDToTypeID('null'), ref1);";
        script += " var desc2 = new ActionDescriptor();";
        // newSize is cast to int before it is written, so 12.9 becomes 12 both in masterDiameter,
        // which is given in pixels through '#Pxl', and in the reply.
        script += " desc2.putUnitDouble(stringIDToTypeID(\"masterDiameter\"), charIDToTypeID('#Pxl'), " + (int) newSize + ");";
        script += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
        script += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
        // On success the reply echoes the truncated size and the noSpecialEvent flag unchanged,
        // for example brushSizeSet, SUCCESS, 12, false with a CR before each field after the tag.
        script += " 'brushSizeSet' + String.fromCharCode(13) + 'SUCCESS'" +
                " + String.fromCharCode(13) + '" + (int) newSize + "' + String.fromCharCode(13) + '" + noSpecialEvent + "' ; ";
        script += "}";
        script += "catch(e) {";
        script += " 'brushSizeSet' + String.fromCharCode(13) + 'ERROR';";
        script += "}";
        return script;
    }

    public static String setBrushHardness(int newHardness, boolean noEvent) {
        String script = "";
        script += "try {";
        script += " var brsh = {};";
        script += " var ref = new ActionReference();";
        script += " ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        // Reads the current brush diameter first so that the descriptor sent with the new hardness
        // carries the brush's present size.
        script += " var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
        script += " brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
        script += " var desc1 = new ActionDescriptor();";
        script += " var ref1 = new ActionReference();";
        script += " ref1.putEnumerated(charIDToTypeID('Brsh'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        script += " desc1.putReference(charIDToTypeID('null'), ref1);";
        script += " var desc2 = new ActionDescriptor();";
        script += " desc2.putDouble(stringIDToTypeID('diameter'),  brsh.diameter);";
        // newHardness is written as given, without scaling; the reply below echoes it together
        // with the noEvent flag.
        script += " desc2.putDouble(stringIDToTypeID('hardness'),  " + newHardness + ");";
        script += " desc1.putObject(charIDToTypeID('T   '), charIDToTypeID('Brsh'), desc2);";
        script += " executeAction(charIDToTypeID('setd'), desc1, DialogModes.NO);";
        script += " 'brushHardnessSet' + String.fromCharCode(13) + 'SUCCESS'" +
                " + String.fromCharCode(13) + '" + newHardness + "'" +
                "+ String.fromCharCode(13) + '" + noEvent + "' ; ";
        script += "}";
        script += "catch(e) {";
        script += " 'brushHardnessSet' + String.fromCharCode(13) + 'ERROR';";
        script += "}";
        return script;
    }

    public static String brushInfo() {
        String script = "";
        script += "var brsh = {};";
        script += "var ref = new ActionReference();";
        script += "ref.putEnumerated(charIDToTypeID('capp'), charIDToTypeID('Ordn'), charIDToTypeID('Trgt'));";
        // Uses the same lookup path as setBrushHardness; the reply lists diameter, hardness,
        // angle, roundness and spacing in that order after 'brushInfo', and any parser of it
        // depends on that order.
        script += "var currentBrush = executeActionGet(ref).getObjectValue(stringIDToTypeID('currentToolOptions')).getObjectValue(charIDToTypeID('Brsh'));";
        script += "brsh.diameter = currentBrush.getDouble(charIDToTypeID('Dmtr'));";
        script += "brsh.hardness = currentBrush.getDouble(charIDToTypeID('Hrdn'));";
        script += "brsh.angle = currentBrush.getDouble(charIDToTypeID('Angl'));";
        script += "brsh.roundness = currentBrush.getDouble(charIDToTypeID('Rndn'));";
        script += "brsh.spacing = currentBrush.getDouble(charIDToTypeID('Spcn'));";
        script += " 'brushInfo' + String.fromCharCode(13) + brsh.diameter +" +
                " String.fromCharCode(13) + brsh.hardness + String.fromCharCode(13) +" +
                " brsh.angle + String.fromCharCode(13) + brsh.roundness +" +
                " String.fromCharCode(13) + brsh.spacing ; ";
        return script;
    }

    public static String deselectLayers() {
        // References the target layer selection and runs selectNoLayers, so afterwards no layer is
        // selected; the script gives no reply text.
        return "" +
                "var desc01 = new ActionDescriptor();" +
                "var ref01 = new ActionReference();" +
                "ref01.putEnumerated( charIDToTypeID('Lyr '), charIDToTypeID('Ordn'), charIDToTypeID('Trgt') );" +
                "desc01.putReference( charIDToTypeID('null'), ref01 );" +
                "executeAction( stringIDToTypeID('selectNoLayers'), desc01, DialogModes.NO );";
    }

    public static String removeActiveLayer() {
        return "app.activeDocument.activeLayer.remove();";
    }

    public static String showActiveLayer() {
        return "app.activeDocument.activeLayer.visible = true;";
    }

    public static String hideActiveLayer() {
        return "app.activeDocument.activeLayer.visible = false;";
    }

    public static String toggleActiveLayerVisibility() {
        String script = "";
        // Reads the visibility and writes its inverse in one script, so toggling needs no separate
        // query of the current state.
        script += "var old = app.activeDocument.activeLayer.visible;";
        script += "app.activeDocument.activeLayer.visible = !old;";

        return script;
    }

    public static String resizeImage(int width, int height) {
        String script = "";
        script += "var doc = app.activeDocument;";
        // Width and height are passed in pixels through UnitValue, with resolution set to null and
        // bicubic resampling; 800 by 600 yields
        // doc.resizeImage(UnitValue(800,"px"),UnitValue(600,"px"),null,ResampleMethod.BICUBIC);
        // and 'SUCCESS' is the reply only if the resize did not throw.
        script += "doc.resizeImage(UnitValue(" + width + ",\"px\"),UnitValue(" + height + ",\"px\"),null,ResampleMethod.BICUBIC);";
        script += "'SUCCESS';";
        return script;
    }

    public static String resizeCanvas(int width, int height, String anchor) {
        String script = "";
        script += "var doc = app.activeDocument;";
        // anchor is appended as a member name of AnchorPosition, so it must match one exactly;
        // "MIDDLECENTER" gives AnchorPosition.MIDDLECENTER.
        script += "doc.resizeCanvas(UnitValue(" + width + ",\"px\"),UnitValue(" + height + ",\"px\"), AnchorPosition." + anchor + ");";
        script += "'SUCCESS';";

        return script;
    }

}
