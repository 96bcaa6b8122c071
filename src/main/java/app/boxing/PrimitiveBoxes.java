/*
 * Wraps each primitive type in a newly constructed wrapper object, returned typed as Object.
 */
package app.boxing;

/**
 * Box primitives into Wrapper objects
 */
public final class PrimitiveBoxes {

    public static Object boxBoolean(boolean value) {
        // Each call builds a distinct instance, so two results for the same value match with
        // equals but not with ==.
        return new Boolean(value);
    }

    public static Object boxDouble(double value) {
        return new Double(value);
    }

    public static Object boxFloat(float value) {
        return new Float(value);
    }

    public static Object boxInteger(int value) {
        return new Integer(value);
    }

    public static Object boxLong(long value) {
        return new Long(value);
    }
}
