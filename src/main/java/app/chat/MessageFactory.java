/*
 * Relays download events to registered listeners. ImageDownloader reports progress and file info
 * through the static setters, and each call is forwarded synchronously, on the caller's thread, to
 * every registered ImageListener. The listener list is static and process-wide, so every add must
 * be paired with a remove. getImageInfo builds the info for a saved file, with its size also
 * formatted for display.
 */
package app.chat;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.model.ChatMessage;
import app.support.AttachmentHelper;

/**
 * Passes on what a file download reports (ImageDownloader, on its own thread): its progress and, once
 * the file is there, the file's info. Keyed by imageType (the file's address) and imageId (the
 * message id). Listeners (the chat adapter) are called on the download's thread.
 */
public class MessageFactory {

    public interface ImageListener {
        /** progress 0-100; null when the download has ended, however it ended */
        void onImageProgress(String imageType, String imageId, Integer progress);

        /** an empty info when the download starts, the file's info once it is saved, null if it failed */
        void onImageInfo(String imageType, String imageId, ChatMessage.MessageInfo info);
    }

    /**
     * Each dispatch iterates over a snapshot of this copy-on-write list. A listener added or
     * removed on another thread during a loop therefore neither throws nor changes that loop.
     * Adding the same listener twice makes it called twice, and remove drops one occurrence.
     */
    private static final CopyOnWriteArrayList<ImageListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(ImageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ImageListener listener) {
        listeners.remove(listener);
    }

    public static void setImageProgress(String imageType, String imageId, Integer progress) {
        for (ImageListener listener : listeners) {
            listener.onImageProgress(imageType, imageId, progress);
        }
    }

    public static void setImageInfo(String imageType, String imageId, ChatMessage.MessageInfo info) {
        for (ImageListener listener : listeners) {
            listener.onImageInfo(imageType, imageId, info);
        }
    }

    /**
     * The info of a saved attachment (filePath as handed to ImageDownloader), or null if there is no
     * such file.
     */
    public static ChatMessage.MessageInfo getImageInfo(String filePath) {
        File file = AttachmentHelper.INSTANCE.getAttachmentFile(filePath);
        // A missing file gives null instead of an info, so callers can tell that no file was
        // saved.
        if (!file.exists()) {
            return null;
        }
        long size = file.length();
        return new ChatMessage.MessageInfo(file.getAbsolutePath(), size, size, formatSize(size));
    }

    /**
     * Binary units with one decimal, using Locale.US so the decimal point is always a dot. For
     * example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
