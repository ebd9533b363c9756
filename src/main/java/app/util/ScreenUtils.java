package app.util;

import java.awt.Point;

import javafx.stage.Window;

/**
 * Window placement; the code lives in ThreadUtils.
 */
public class ScreenUtils {

    public static Point centerPoint(Window owner, double w, double h) {
        return ThreadUtils.computePosition(owner, w, h);
    }
}
