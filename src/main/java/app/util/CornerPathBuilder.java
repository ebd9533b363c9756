package app.util;

public class CornerPathBuilder {

    /**
     * @param corner 1 = corner at (0, 0),  2 = at (width, 0),  3 = at (width, height),  4 = at (0, height)
     * @param dot    the thickness of the corner shape
     * @param edge   the length of each arm of the corner
     * @param start  the distance from the corner point at which the rounding starts
     * @param width  the total width of the grid
     * @param height the total height of the grid
     * @return the SVG path instructions
     */
    public static String buildCornerPath(int corner, int dot, int edge, int start, int width, int height) {
        // An unknown corner value yields an empty path.
        String path = "";
        switch (corner) {
            case 1:
                // The outer arm runs along the edge, curves through the corner point, then returns
                // along the inner arm offset by dot and closes. With edge 10, start 3, dot 2 it
                // spans from 10 0 to 0 10 with thickness 2.
                path = " M " + edge + " 0 L " + start + " 0 Q 0 0 0 " + start + " L 0 " + edge + " L " + dot + " " + edge + " L " + dot + " " + start + " Q " + dot + " " + dot + " " + start + " " + dot + " L " + edge + " " + dot + " Z ";
                break;
            case 2:
                // Mirror of corner 1 across the vertical axis: every x becomes width minus x.
                path = " M " + (width - edge) + " 0 L " + (width - start) + " 0 Q " + width + " 0 " + width + " " + start + " L " + width + " " + edge + " L " + (width - dot) + " " + edge + " L " + (width - dot) + " " + start + " Q " + (width - dot) + " " + dot + " " + (width - start) + " " + dot + " L " + (width - edge) + " " + dot + " Z ";
                break;
            case 3:
                // Mirror of corner 1 across both axes: x becomes width minus x and y becomes
                // height minus y.
                path = " M " + (width - edge) + " " + height + " L " + (width - start) + " " + height + " Q " + width + " " + height + " " + width + " " + (height - start) + " L " + width + " " + (height - edge) + " L " + (width - dot) + " " + (height - edge) + " L " + (width - dot) + " " + (height - start) + " Q " + (width - dot) + " " + (height - dot) + " " + (width - start) + " " + (height - dot) + " L " + (width - edge) + " " + (height - dot) + " Z ";
                break;
            case 4:
                // Mirror of corner 1 across the horizontal axis: every y becomes height minus y.
                path = " M " + edge + " " + height + " L " + start + " " + height + " Q 0 " + height + " 0 " + (height - start) + " L 0 " + (height - edge) + " L " + dot + " " + (height - edge) + " L " + dot + " " + (height - start) + " Q " + dot + " " + (height - dot) + " " + start + " " + (height - dot) + " L " + edge + " " + (height - dot) + " Z ";
                break;
        }
        return path;
    }

}
