/*
 * Gives the message views and the help centre one place to get drawable ids, each a direct alias
 * of an R.drawable entry in app.res.
 */
package app.res;

/**
 * The chat messages' drawables.
 */
public final class DrawableRes {
    public static final int slider_thumb = R.drawable.slider_thumb;
    public static final int ic_download = R.drawable.ic_download;
    public static final int ic_download_progress = R.drawable.ic_download_progress;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_file_open = R.drawable.ic_file_open;
    public static final int ic_neo_ic_star = R.drawable.ic_neo_ic_star;
    public static final int ic_retry = R.drawable.ic_retry;
    /**
     * Three info icons, one each for Info types 1, 2 and 3, declared here out of numeric order.
     */
    public static final int infoTypeOneIcon = R.drawable.infoTypeOneIcon;
    public static final int infoTypeThreeIcon = R.drawable.infoTypeThreeIcon;
    public static final int infoTypeTwoIcon = R.drawable.infoTypeTwoIcon;
    // help centre
    public static final int ic_badge = R.drawable.ic_badge;
    /**
     * Dark and light variants are separate drawables; the caller picks the one for the current
     * shade.
     */
    public static final int ic_entry_dark = R.drawable.ic_entry_dark;
    public static final int ic_entry_light = R.drawable.ic_entry_light;
    public static final int ic_section_arrow_dark = R.drawable.ic_section_arrow_dark;
    public static final int ic_section_arrow_light = R.drawable.ic_section_arrow_light;
    public static final int ic_section_dark = R.drawable.ic_section_dark;
    public static final int ic_section_light = R.drawable.ic_section_light;
}
