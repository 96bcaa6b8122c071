package app.listener;

/**
 * Given to OptionsFragment by the message that opened it.
 */
public interface ClickCallback {
}
