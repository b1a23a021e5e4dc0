package lib.common.math;

public class MathUtils {
    /** Returns value limited to the range min..max. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int round(float value) {
        return Math.round(value);
    }
}
