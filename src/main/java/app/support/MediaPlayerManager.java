/*
 * Plays audio messages one at a time with a single static MediaPlayer, keyed by a message key.
 * play starts, resumes or pauses that key, and release drops the player whenever a different key
 * starts or a failure occurs. While audio plays, the tick Runnable reports the position every 200
 * ms to MediaProgressTracker and to the key's listener, and that Runnable is removed on pause,
 * completion and release. All state is static and unsynchronized, so calls belong on the main
 * thread.
 */
package app.support;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one audio message at a time (by its key). Call from the main thread. While it plays, its
 * position goes to MediaProgressTracker and the key's listener every 200 ms.
 */
public class MediaPlayerManager {

    private static final int TICK_MS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String currentKey;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                report(player.getCurrentPosition(), true);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public static String getCurrentPlayingId() {
        return currentKey;
    }

    public static boolean isPlaying(String key) {
        return key != null && key.equals(currentKey) && player != null && player.isPlaying();
    }

    /**
     * position -1 pauses the key if it plays; otherwise the key plays from position (ms), after
     * stopping any other key.
     */
    public static void play(String key, Uri uri, int position) {
        // A value of -1 means pause; for a key that is not playing, it does nothing.
        if (position == -1) {
            if (isPlaying(key)) {
                player.pause();
                handler.removeCallbacks(tick);
                // A final report with playing false lets the view show the paused state at the
                // stopped position.
                report(player.getCurrentPosition(), false);
            }
            return;
        }
        try {
            // A new player is built only for a different key, or when there is none; the same key
            // reuses its prepared player and only seeks.
            if (!key.equals(currentKey) || player == null) {
                release();
                player = new MediaPlayer();
                // getPath takes only the URI's path, so the audio must be a local file.
                player.setDataSource(uri.getPath());
                // prepare blocks until the data source is ready.
                player.prepare();
                player.setOnCompletionListener(mp -> {
                    handler.removeCallbacks(tick);
                    // On completion, 0 is reported as the position, so the message shows from its
                    // start.
                    report(0, false);
                });
                currentKey = key;
            }
            player.seekTo(position);
            player.start();
            // Removing any pending tick first keeps just one tick chain running.
            handler.removeCallbacks(tick);
            handler.post(tick);
        } catch (Exception e) {
            // A failed setup or start clears the player and the key, so the next play call starts
            // fresh.
            release();
            ChatUtils.logException(e);
        }
    }

    private static void report(int position, boolean playing) {
        // Reports go under currentKey, so they must run before release sets it to null.
        MediaProgressTracker.setProgress(currentKey, position);
        MediaProgressTracker.ProgressListener listener = MediaProgressTracker.getListener(currentKey);
        if (listener != null) {
            listener.onProgress(position, playing);
        }
    }

    private static void release() {
        handler.removeCallbacks(tick);
        if (player != null) {
            if (player.isPlaying()) {
                // The old key's position is reported before the player is dropped, so its view
                // stops showing playback.
                report(player.getCurrentPosition(), false);
            }
            player.release();
            player = null;
        }
        currentKey = null;
    }
}
