/*
 * Keeps each audio message's last playback position in milliseconds and the single listener that
 * shows it, both keyed by message key. MediaPlayerManager writes positions and calls listeners; a
 * view holder reads the position to draw its state and registers itself as the listener. The maps
 * are plain HashMaps with no locking.
 */
package app.support;

import java.util.HashMap;

/**
 * Where each audio message (by its key) stands in playback, in milliseconds, and who shows it.
 */
public class MediaProgressTracker {

    public interface ProgressListener {
        void onProgress(int progress, boolean isPlaying);
    }

    private static final HashMap<String, Integer> progress = new HashMap<>();
    private static final HashMap<String, ProgressListener> listeners = new HashMap<>();

    public static int getProgress(String key) {
        Integer value = progress.get(key);
        // An unknown key counts as position 0, the start.
        return value == null ? 0 : value;
    }

    public static void setProgress(String key, int value) {
        progress.put(key, value);
    }

    public static ProgressListener getListener(String key) {
        return listeners.get(key);
    }

    /** a holder that draws the key now replaces the one that drew it before */
    public static void setListener(String key, ProgressListener listener) {
        // Only one listener per key is kept, so the holder that registered last receives the
        // updates.
        listeners.put(key, listener);
    }
}
