package app.util;

/**
 * Number helpers; the code lives in ThreadUtils.
 */
public class MathUtils {

    public static double clamp(double min, double value, double max) {
        return ThreadUtils.clamp(min, value, max);
    }
}
