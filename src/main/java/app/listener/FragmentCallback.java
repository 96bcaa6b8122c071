package app.listener;

/**
 * Given to ArticleFragment by the message that opened it.
 */
public interface FragmentCallback {
}
