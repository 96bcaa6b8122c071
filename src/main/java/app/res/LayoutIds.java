/*
 * Maps the help centre's layout ids to fields that hold the same ints as the generated R ids.
 */
package app.res;

/**
 * The help centre's layouts.
 */
public final class LayoutIds {
    public static final int fragment_articles = R.layout.fragment_articles;
    public static final int fragment_categories = R.layout.fragment_categories;
    public static final int fragment_help = R.layout.fragment_help;
}
