package app.res;

/**
 * The chat messages' drawables.
 */
public final class DrawableRes {
    public static final int P = R.drawable.P;
    public static final int ic_download = R.drawable.ic_download;
    public static final int ic_download_progress = R.drawable.ic_download_progress;
    public static final int ic_file = R.drawable.ic_file;
    public static final int ic_file_open = R.drawable.ic_file_open;
    public static final int ic_neo_ic_star = R.drawable.ic_neo_ic_star;
    public static final int ic_retry = R.drawable.ic_retry;
    public static final int infoTypeOneIcon = R.drawable.infoTypeOneIcon;
    public static final int infoTypeThreeIcon = R.drawable.infoTypeThreeIcon;
    public static final int infoTypeTwoIcon = R.drawable.infoTypeTwoIcon;
}
