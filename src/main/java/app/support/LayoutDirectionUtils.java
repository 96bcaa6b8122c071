/*
 * Collects small UI helpers that work from any thread with the application context: whether the
 * default locale is right-to-left, a short toast, and a file's MIME type. The toast is posted to
 * the main looper, so background work can call it. The MIME lookup asks the content resolver first
 * and falls back to the extension in the URI's text.
 */
package app.support;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import java.util.Locale;

/**
 * The layout direction of the user's language, toasts from any thread, and file types.
 */
public class LayoutDirectionUtils {

    public static boolean isRtl() {
        // This follows the default locale's language, not a view's layout direction.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Shows a short toast on the main thread; nothing for empty text.
     */
    public static void showToast(final String message) {
        final Context context = ChatUtils.getContext();
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // A Toast must be shown on a looper thread, so posting to the main looper lets any thread
        // call this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static class FileType {
        /**
         * The MIME type the content resolver reports, or else the one of the file extension.
         */
        public static String getMimeType(Uri uri) {
            if (uri == null) {
                return null;
            }
            Context context = ChatUtils.getContext();
            // When there is no context, the resolver is skipped and the extension decides.
            String type = context == null ? null : context.getContentResolver().getType(uri);
            if (type == null) {
                // getFileExtensionFromUrl gives "" when there is no extension, and the lookup then
                // returns null.
                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                // Lower-casing the extension lets "PHOTO.JPG" resolve through "jpg".
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            }
            return type;
        }
    }
}
