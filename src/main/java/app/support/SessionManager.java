/*
 * Holds session-wide state: the URI a camera capture is written to, and a way to mark a category's
 * articles as fetched, which forwards to FetchStateUtils.
 */
package app.support;

import android.net.Uri;

/**
 * What the SDK keeps for the running session: the categories whose articles were fetched, and
 * the file a camera capture is written to.
 */
public class SessionManager {
    public static Uri cameraUri;

    /**
     * Records that the articles of the category (null: all articles) were fetched.
     */
    public static void setCategory(String categoryId) {
        FetchStateUtils.setCategoryFetched(categoryId);
    }
}
