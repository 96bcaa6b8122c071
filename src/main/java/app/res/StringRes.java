package app.res;

/**
 * The chat messages' strings.
 */
public final class StringRes {
    public static final int N1 = R.string.N1;
    public static final int appLogFileName = R.string.appLogFileName;
    public static final int action_button_label = R.string.action_button_label;
    public static final int default_file_extension = R.string.default_file_extension;
    public static final int sc_neo_article = R.string.sc_neo_article;
    public static final int sc_neo_chat_form_submitted = R.string.sc_neo_chat_form_submitted;
    public static final int sc_neo_typing_hint = R.string.sc_neo_typing_hint;
}
