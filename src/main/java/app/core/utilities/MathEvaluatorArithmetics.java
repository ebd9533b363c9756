package app.core.utilities;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Functions that calculation formulas reach as "tp", e.g. "tp.round(3.14159, 2) * 2".
 */
public class MathEvaluatorArithmetics {

    public static double abs(double v) { return Math.abs(v); }
    public static double sqrt(double v) { return Math.sqrt(v); }
    public static double pow(double base, double exponent) { return Math.pow(base, exponent); }
    public static double floor(double v) { return Math.floor(v); }
    public static double ceil(double v) { return Math.ceil(v); }
    public static long round(double v) { return Math.round(v); }
    public static double min(double a, double b) { return Math.min(a, b); }
    public static double max(double a, double b) { return Math.max(a, b); }

    /**
     * Rounds to the given number of decimals, halves away from zero.
     */
    public static double round(double v, int decimals) {
        return new java.math.BigDecimal(Double.toString(v)).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A whole random number from min to max, both included.
     */
    public static long random(long min, long max) {
        return ThreadLocalRandom.current().nextLong(min, max + 1);
    }
}
