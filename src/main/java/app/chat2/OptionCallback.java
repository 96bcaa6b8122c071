/*
 * Wraps a Runnable as a ClickCallback, keeping it in owner.
 */
package app.chat2;

public final class OptionCallback implements app.listener.ClickCallback {
    public final Runnable owner;

    public OptionCallback(Runnable runnable) {
        this.owner = runnable;
    }

}
