/*
 * Records, for this process, which help data has been fetched, so screens can choose between
 * showing stored data and starting a fetch. SyncTask sets the categories and footer flags, and
 * SessionManager.setCategory marks each category's articles. All of this state is reached through
 * synchronized static methods, and reset clears it for a new session. The class also holds the
 * running file-send jobs and asks the foreground activity for runtime permissions.
 */
package app.support;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.Job;

import app.core.ChatSession;

/**
 * What the help data has been fetched for in this process: the categories, each category's
 * articles (null stands for all articles) and the footer settings.
 */
public class FetchStateUtils {
    /**
     * A HashSet accepts null, so the null key can mark that all articles have been fetched.
     */
    private static final Set<String> fetchedCategories = new HashSet<>();
    private static boolean categoriesFetched = false;
    private static boolean footerAvailable = false;

    /**
     * The chat's running sends of files, by "chatId_clientMessageId".
     */
    public static final Map<String, Job> sendMessageJobs = new ConcurrentHashMap<>();

    /**
     * Forgets all of it (a new SDK session).
     */
    public static synchronized void reset() {
        fetchedCategories.clear();
        categoriesFetched = false;
        footerAvailable = false;
        // Clearing only drops the map's references to the jobs.
        sendMessageJobs.clear();
    }

    public static synchronized boolean areCategoriesFetched() {
        return categoriesFetched;
    }

    public static synchronized void setCategoriesFetched(boolean fetched) {
        categoriesFetched = fetched;
    }

    public static synchronized boolean isCategoryFetched(String categoryId) {
        return fetchedCategories.contains(categoryId);
    }

    public static synchronized void setCategoryFetched(String categoryId) {
        fetchedCategories.add(categoryId);
    }

    public static synchronized boolean isFooterAvailable() {
        return footerAvailable;
    }

    public static synchronized void setFooterAvailable(boolean available) {
        footerAvailable = available;
    }

    /**
     * The SDK's state for sending: whether it is online.
     */
    public static Object getState() {
        // Returns a boxed Boolean: true when ChatUtils.isConnected finds an active connection.
        return ChatUtils.isConnected();
    }

    /**
     * Asks the activity in front for the permission: request code 302 for the camera, 301 for storage.
     */
    public static void requestPermission(String permission) {
        Activity activity = ChatSession.getInstance() == null ? null : ChatSession.getInstance().getCurrentActivity();
        if (activity != null) {
            // The code comes back to that activity's onRequestPermissionsResult. When no activity
            // is in front, nothing is asked.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, Manifest.permission.CAMERA.equals(permission) ? 302 : 301);
        }
    }
}
