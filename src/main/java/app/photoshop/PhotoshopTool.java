/*
 * Holds a fixed catalog of Photoshop tools, each a string ID paired with a display label, built
 * once in static initializers. The tools sit in ordered group maps, which are merged into allTools
 * together with two tools that belong to no group, and are then copied into sortedTools ordered by
 * label. Static lookups map an ID to its label, a label to its tool, and an ID to the next ID in
 * its group, wrapping from the last member back to the first. Static blocks run top to bottom, so
 * each group has to be filled before allTools merges it, and allTools has to be complete before
 * sortedTools is sorted.
 */
package app.photoshop;

import app.core.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Ordered by label through compareTo; because the raw Comparable is used, every object compared
 * has to be a PhotoshopTool.
 */
public class PhotoshopTool implements Comparable {

    /**
     * Each group map is keyed by tool ID; its LinkedHashMap insertion order is the order
     * nextInGroup cycles through, so reordering the put calls changes which tool comes next.
     */
    public static LinkedHashMap<String, PhotoshopTool> moveGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        moveGroup.put("moveTool", new PhotoshopTool("moveTool", "Move Tool"));
        moveGroup.put("artboardTool", new PhotoshopTool("artboardTool", "Artboard Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> marqueeGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        marqueeGroup.put("marqueeRectTool", new PhotoshopTool("marqueeRectTool", "Marquee Rectangle Tool"));
        marqueeGroup.put("marqueeEllipTool", new PhotoshopTool("marqueeEllipTool", "Marquee Ellipse Tool"));
        marqueeGroup.put("marqueeSingleRowTool", new PhotoshopTool("marqueeSingleRowTool", "Marquee Single Row Tool"));
        marqueeGroup.put("marqueeSingleColumnTool", new PhotoshopTool("marqueeSingleColumnTool", "Marquee Single Column Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> lassoGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        lassoGroup.put("lassoTool", new PhotoshopTool("lassoTool", "Lasso Tool"));
        lassoGroup.put("polySelTool", new PhotoshopTool("polySelTool", "Polygon Lasso Tool"));
        lassoGroup.put("magneticLassoTool", new PhotoshopTool("magneticLassoTool", "Magnetic Lasso Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> magicWandGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        magicWandGroup.put("magicWandTool", new PhotoshopTool("magicWandTool", "Magic Wand Tool"));
        magicWandGroup.put("magicLassoTool", new PhotoshopTool("magicLassoTool", "Magic Lasso Tool"));
        magicWandGroup.put("quickSelectTool", new PhotoshopTool("quickSelectTool", "Quick Selection Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> cropGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        cropGroup.put("cropTool", new PhotoshopTool("cropTool", "Crop Tool"));
        cropGroup.put("perspectiveCropTool", new PhotoshopTool("perspectiveCropTool", "Perspective Crop Tool"));
        cropGroup.put("sliceTool", new PhotoshopTool("sliceTool", "Slice Tool"));
        cropGroup.put("sliceSelectTool", new PhotoshopTool("sliceSelectTool", "Slice Select Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> eyedropperGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        eyedropperGroup.put("eyedropperTool", new PhotoshopTool("eyedropperTool", "Eye Dropper Tool"));
        eyedropperGroup.put("3DMaterialSelectTool", new PhotoshopTool("3DMaterialSelectTool", "3D Material Selection Tool"));
        eyedropperGroup.put("colorSamplerTool", new PhotoshopTool("colorSamplerTool", "Color Sampler Tool"));
        eyedropperGroup.put("rulerTool", new PhotoshopTool("rulerTool", "Ruler Tool"));
        eyedropperGroup.put("textAnnotTool", new PhotoshopTool("textAnnotTool", "Text Annotation Tool"));
        eyedropperGroup.put("countTool", new PhotoshopTool("countTool", "Count Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> healingGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        healingGroup.put("spotHealingBrushTool", new PhotoshopTool("spotHealingBrushTool", "Spot Healing Tool"));
        healingGroup.put("magicStampTool", new PhotoshopTool("magicStampTool", "Magic Stamp Tool"));
        healingGroup.put("patchSelection", new PhotoshopTool("patchSelection", "Patch Selection Tool"));
        healingGroup.put("recomposeSelection", new PhotoshopTool("recomposeSelection", "Recompose Selection Tool"));
        healingGroup.put("redEyeTool", new PhotoshopTool("redEyeTool", "Red Eye Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> brushGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        brushGroup.put("paintbrushTool", new PhotoshopTool("paintbrushTool", "Paintbrush Tool"));
        brushGroup.put("pencilTool", new PhotoshopTool("pencilTool", "Pencil Tool"));
        brushGroup.put("colorReplacementBrushTool", new PhotoshopTool("colorReplacementBrushTool", "Color Replacement Brush Tool"));
        brushGroup.put("wetBrushTool", new PhotoshopTool("wetBrushTool", "Wet Brush Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> cloneStampGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        cloneStampGroup.put("cloneStampTool", new PhotoshopTool("cloneStampTool", "Clone Stamp Tool"));
        cloneStampGroup.put("patternStampTool", new PhotoshopTool("patternStampTool", "Pattern Stamp Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> historyBrushGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        historyBrushGroup.put("historyBrushTool", new PhotoshopTool("historyBrushTool", "History Brush Tool"));
        historyBrushGroup.put("artBrushTool", new PhotoshopTool("artBrushTool", "Art History Brush Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> eraserGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        eraserGroup.put("eraserTool", new PhotoshopTool("eraserTool", "Eraser Tool"));
        eraserGroup.put("backgroundEraserTool", new PhotoshopTool("backgroundEraserTool", "Background Eraser Tool"));
        eraserGroup.put("magicEraserTool", new PhotoshopTool("magicEraserTool", "Magic Eraser Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> gradientGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        gradientGroup.put("gradientTool", new PhotoshopTool("gradientTool", "Gradient Tool"));
        gradientGroup.put("bucketTool", new PhotoshopTool("bucketTool", "Bucket Tool"));
        gradientGroup.put("3DMaterialDropTool", new PhotoshopTool("3DMaterialDropTool", "3D Material Drop Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool>  blurGroup = new LinkedHashMap<String, PhotoshopTool> ();
    static {
        blurGroup.put("blurTool", new PhotoshopTool("blurTool", "Blur Tool"));
        blurGroup.put("sharpenTool", new PhotoshopTool("sharpenTool", "Sharpen Tool"));
        blurGroup.put("smudgeTool", new PhotoshopTool("smudgeTool", "Smudge Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> dodgeGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        dodgeGroup.put("dodgeTool", new PhotoshopTool("dodgeTool", "Dodge Tool"));
        dodgeGroup.put("burnInTool", new PhotoshopTool("burnInTool", "Burn-in Tool"));
        dodgeGroup.put("saturationTool", new PhotoshopTool("saturationTool", "Saturation Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> penGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        penGroup.put("penTool", new PhotoshopTool("penTool", "Pen Tool"));
        penGroup.put("freeformPenTool", new PhotoshopTool("freeformPenTool", "Freeform Pen Tool"));
        penGroup.put("curvaturePenTool", new PhotoshopTool("curvaturePenTool", "Curvature Pen Tool"));

        // The knot tools belong to penGroup, so cycling from convertKnotTool wraps back to
        // penTool.
        penGroup.put("addKnotTool", new PhotoshopTool("addKnotTool", "Add Knot Tool"));
        penGroup.put("deleteKnotTool", new PhotoshopTool("deleteKnotTool", "Delete Knot Tool"));
        penGroup.put("convertKnotTool", new PhotoshopTool("convertKnotTool", "Convert Knot Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> typeGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        // Put order sets the cycle: horizontal text, vertical text, vertical mask, horizontal
        // mask.
        typeGroup.put("typeCreateOrEditTool", new PhotoshopTool("typeCreateOrEditTool", "Horizontal Text Tool"));
        typeGroup.put("typeVerticalCreateOrEditTool", new PhotoshopTool("typeVerticalCreateOrEditTool", "Vertical Text Tool"));
        typeGroup.put("typeVerticalCreateMaskTool", new PhotoshopTool("typeVerticalCreateMaskTool", "Mask Vertical Text Tool"));
        typeGroup.put("typeCreateMaskTool", new PhotoshopTool("typeCreateMaskTool", "Horizontal Text Mask Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> pathSelectGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        pathSelectGroup.put("pathComponentSelectTool", new PhotoshopTool("pathComponentSelectTool", "Path Selection Tool"));
        pathSelectGroup.put("directSelectTool", new PhotoshopTool("directSelectTool", "Direct Selection Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> shapeGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        shapeGroup.put("rectangleTool", new PhotoshopTool("rectangleTool", "Rectangle Tool"));
        shapeGroup.put("ellipseTool", new PhotoshopTool("ellipseTool", "Ellipse Tool"));
        shapeGroup.put("triangleTool", new PhotoshopTool("triangleTool", "Triangle Tool"));
        shapeGroup.put("polygonTool", new PhotoshopTool("polygonTool", "Polygon Tool"));
        shapeGroup.put("lineTool", new PhotoshopTool("lineTool", "Line Tool"));
        shapeGroup.put("customShapeTool", new PhotoshopTool("customShapeTool", "Custom Shape Tool"));
    }

    public static LinkedHashMap<String, PhotoshopTool> handGroup = new LinkedHashMap<String, PhotoshopTool>();
    static {
        handGroup.put("handTool", new PhotoshopTool("handTool", "Hand Tool"));
        handGroup.put("rotateTool", new PhotoshopTool("rotateTool", "Rotate Tool"));
    }

    /**
     * Merges the groups in declaration order, so iteration runs group by group. framedGroupTool
     * and zoomTool are added only here and belong to no group, so labelFor knows them but
     * nextInGroup cannot cycle them.
     */
    public static LinkedHashMap<String, PhotoshopTool> allTools = new LinkedHashMap<String, PhotoshopTool>();
    static {
        allTools.putAll(moveGroup);
        allTools.putAll(marqueeGroup);
        allTools.putAll(lassoGroup);
        allTools.putAll(magicWandGroup);
        allTools.putAll(cropGroup);
        // Placed between the crop and eyedropper groups, so it keeps that position in allTools
        // iteration.
        allTools.put("framedGroupTool", new PhotoshopTool("framedGroupTool", "Framed Group Tool"));
        allTools.putAll(eyedropperGroup);
        allTools.putAll(healingGroup);
        allTools.putAll(brushGroup);
        allTools.putAll(cloneStampGroup);
        allTools.putAll(historyBrushGroup);
        allTools.putAll(eraserGroup);
        allTools.putAll(gradientGroup);
        allTools.putAll(blurGroup);
        allTools.putAll(dodgeGroup);
        allTools.putAll(penGroup);
        allTools.putAll(typeGroup);
        allTools.putAll(pathSelectGroup);
        allTools.putAll(shapeGroup);
        allTools.putAll(handGroup);
        allTools.put("zoomTool", new PhotoshopTool("zoomTool", "Zoom Tool"));
    }

    /**
     * Filled once from allTools, so an entry added to allTools afterwards does not appear here and
     * is not found by findByLabel.
     */
    public static ArrayList<PhotoshopTool> sortedTools = new ArrayList<PhotoshopTool>();
    static {
        sortedTools.addAll(allTools.values());
        // Sorting goes through compareTo, which compares labels with case-sensitive String order;
        // "3D Material Drop Tool" therefore sorts before "Add Knot Tool" because '3' comes before
        // 'A'.
        Collections.sort(sortedTools);
    }

    // -------------------------------------------------------------------------
    // Instance

    private String toolId = "";
    /**
     * label is what toString returns and what sorting and findByLabel compare; toolId is the
     * string that every map entry above also uses as its key.
     */
    private String label = "";

    /**
     * Each static entry passes its own map key as toolId, which keeps getId and the map keys
     * consistent.
     */
    public PhotoshopTool(String toolId, String label) {
        this.toolId = toolId;
        this.label = label;
    }

    public int compareLabels(PhotoshopTool o) {
        // Case-sensitive comparison, so uppercase letters sort before lowercase ones.
        return getLabel().compareTo(o.getLabel());
    }

    public static String labelFor(String toolId) {
        // Exact-match lookup in allTools; an unknown ID, including null, is logged and yields
        // "Unknown Tool", so every catalog ID and every miss both give the caller a label string.
        String result = "";

        PhotoshopTool tool = PhotoshopTool.allTools.get(toolId);
        if (tool != null) {
            result = tool.getLabel();
        } else {
            Logger.getInstance().logError("Photoshop", "Tried to use an unknown Tool with id: " + toolId);
            result = "Unknown Tool";
        }

        return result;
    }

    public static PhotoshopTool findByLabel(String label) {
        PhotoshopTool result = null;

        // Linear scan of sortedTools with a case-insensitive label comparison; it returns the
        // first match, or null if none matches, and a null label matches nothing because
        // equalsIgnoreCase(null) is false.
        for(PhotoshopTool t : sortedTools) {
            if (t.getLabel().equalsIgnoreCase(label)) {
                result = t;
                break;
            }
        }

        return result;
    }

    public static String nextInGroup(String prevToolId) {
        // usePrev turns true once the previous ID has been seen; nextUp turns true once the key
        // after it has been taken.
        String nextToolId = "";
        boolean usePrev = false;
        boolean nextUp = false;

        // groupOf uses containsKey, so the group lookup is case-sensitive: "MoveTool" finds no
        // group even though the loop below compares ignoring case.
        LinkedHashMap<String, PhotoshopTool> group = groupOf(prevToolId);
        // Tools outside of any group cannot be cycled
        if (group == null) {
            // With an empty map the loop never runs and both flags stay false, so an ID such as
            // zoomTool is logged and answered with "".
            group = new LinkedHashMap<String, PhotoshopTool>();
        }

        // Remember the first item in the group to use as the next
        // if we're at the last item.
        String firstInGroup = "";

        // Find the entry in the list that matched the previous id
        // Then we want to use the next tool in the list.
        for (String key: group.keySet()) {
            // The first key is recorded on the first pass, so a wrap-around target is ready before
            // the loop can end.
            if (firstInGroup.isEmpty()) {
                firstInGroup = key;
            }
            // In marqueeGroup, marqueeEllipTool sets usePrev on its own pass, and the next pass
            // takes marqueeSingleRowTool and stops.
            if (usePrev) {
                nextToolId = key;
                nextUp = true;
                break;
            } else if(key.equalsIgnoreCase(prevToolId)) {
                usePrev = true; // "next" element on the next turn
            }
        }

        // The previous ID was the last key and no key followed it, so the result wraps:
        // marqueeSingleColumnTool gives marqueeRectTool.
        if (!nextUp && usePrev) {
            nextToolId = firstInGroup;
        }

        // Reached only when the ID matched no key of any group.
        if(!nextUp && !usePrev) {
            Logger.getInstance().logError("Photoshop", "Could not cycle through current Tool Group: " + prevToolId);
        }

        return nextToolId;
    }

    private static LinkedHashMap<String, PhotoshopTool> groupOf(String toolId) {
        LinkedHashMap<String, PhotoshopTool> result = null;

        // Groups are checked in a fixed order, and the first map containing the ID is returned;
        // that is the shared static map itself, not a copy. IDs in no group, such as
        // framedGroupTool, give null.
        if(moveGroup.containsKey(toolId)) {
            result = moveGroup;
        } else if(marqueeGroup.containsKey(toolId)) {
            result = marqueeGroup;
        } else if(lassoGroup.containsKey(toolId)) {
            result = lassoGroup;
        } else if(magicWandGroup.containsKey(toolId)) {
            result = magicWandGroup;
        } else if(cropGroup.containsKey(toolId)) {
            result = cropGroup;
        } else if(eyedropperGroup.containsKey(toolId)) {
            result = eyedropperGroup;
        } else if(healingGroup.containsKey(toolId)) {
            result = healingGroup;
        } else if(brushGroup.containsKey(toolId)) {
            result = brushGroup;
        } else if(cloneStampGroup.containsKey(toolId)) {
            result = cloneStampGroup;
        } else if(historyBrushGroup.containsKey(toolId)) {
            result = historyBrushGroup;
        } else if(eraserGroup.containsKey(toolId)) {
            result = eraserGroup;
        } else if(gradientGroup.containsKey(toolId)) {
            result = gradientGroup;
        } else if(blurGroup.containsKey(toolId)) {
            result = blurGroup;
        } else if(dodgeGroup.containsKey(toolId)) {
            result = dodgeGroup;
        } else if(penGroup.containsKey(toolId)) {
            result = penGroup;
        } else if(typeGroup.containsKey(toolId)) {
            result = typeGroup;
        } else if(pathSelectGroup.containsKey(toolId)) {
            result = pathSelectGroup;
        } else if(shapeGroup.containsKey(toolId)) {
            result = shapeGroup;
        } else if(handGroup.containsKey(toolId)) {
            result = handGroup;
        }

        return result;
    }

    @Override
    public String toString() {
        // Display text is the label, not the ID.
        return label;
    }

    // --- GETTERS ---

    public String getId() {
        return toolId;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so comparing with anything other than a PhotoshopTool throws
        // ClassCastException.
        return compareLabels((PhotoshopTool)o);
    }

}
