/*
 * Reads the SDK's boolean settings from a private SharedPreferences file, converts dp to pixels
 * and hands out the system sans-serif typefaces. Every setting goes through getPreferences, so
 * before the Application is known each read quietly falls back to its default value.
 */
package app.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

/**
 * The SDK's settings (a SharedPreferences file), its fonts and its unit conversion.
 */
public class ChatConfig {
    /**
     * Name of the private preferences file; ServerUrls reads its "server_url" setting from this
     * same file through getPreferences.
     */
    public static final String PREFERENCES = "siq_settings";

    /**
     * Null until the SDK has its Application (MobilistenInitProvider).
     */
    public static SharedPreferences getPreferences() {
        Application application = MobilistenInitProvider.getApplication();
        return application == null ? null : application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static boolean isOfflineChatAllowed() {
        return getBoolean("offline_chat_allowed", false);
    }

    public static boolean canSyncMessages() {
        return getBoolean("sync_messages", true);
    }

    public static int dpToPx(float dp) {
        // Scales by the system display density and rounds to the nearest pixel: 16dp at density
        // 2.75 gives 44px, and 1.1dp at density 1.5 gives 1.65, rounded to 2.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getBoldTypeface() {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static String getLogTag() {
        return "Mobilisten";
    }
}
