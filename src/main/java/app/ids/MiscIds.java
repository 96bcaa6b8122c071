package app.ids;

/**
 * Miscellaneous resource IDs.
 */
public final class MiscIds {
    
    /**
     * Callers inline this constant, so changing it requires recompiling every user.
     */
    public static final int resourceId = 2131755010;
}
