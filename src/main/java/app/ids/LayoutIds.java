/*
 * Holds three int constants, ascending but not consecutive, with no methods.
 */
package app.ids;

/**
 * Layout resource IDs.
 */
public final class LayoutIds {
    
    public static final int layoutFirst = 2131427330;
    public static final int layoutSecond = 2131427362;
    public static final int layoutThird = 2131427374;
}
