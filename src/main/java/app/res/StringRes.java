/*
 * Copies string resource ids from R into constants. Each field holds exactly the same int as its R
 * counterpart, so either one can be passed to getString. The fields after the help centre marker
 * serve those screens. Each _one and _many pair, such as entry_count_one and entry_count_many,
 * names two separate resources; the caller picks one of them.
 */
package app.res;

/**
 * The chat messages' strings.
 */
public final class StringRes {
    public static final int submit = R.string.submit;
    public static final int appLogFileName = R.string.appLogFileName;
    public static final int action_button_label = R.string.action_button_label;
    public static final int default_file_extension = R.string.default_file_extension;
    public static final int sc_neo_article = R.string.sc_neo_article;
    public static final int sc_neo_chat_form_submitted = R.string.sc_neo_chat_form_submitted;
    public static final int sc_neo_typing_hint = R.string.sc_neo_typing_hint;
    // help centre
    public static final int chat_unavailable = R.string.chat_unavailable;
    public static final int continue_chat = R.string.continue_chat;
    public static final int entry_count_many = R.string.entry_count_many;
    public static final int entry_count_one = R.string.entry_count_one;
    public static final int sc_neo_latest_articles = R.string.sc_neo_latest_articles;
    public static final int sc_neo_recommended_articles = R.string.sc_neo_recommended_articles;
    public static final int section_count_many = R.string.section_count_many;
    public static final int section_count_one = R.string.section_count_one;
    public static final int start_chat = R.string.start_chat;
}
