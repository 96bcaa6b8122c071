/*
 * Gathers the static helpers that the chat and help centre screens share. Settings come through
 * ChatConfig: booleans with fixed defaults, and strings through getSetting, which falls back to
 * its default until the preferences exist. Help data and chats are read from
 * ChatDataProvider.INSTANCE. The open-chat checks treat statuses 6 and 7 as closed. Nearly every
 * other helper relies on the application context that getContext returns, whether it starts
 * screens, checks connectivity or reads resources. The rest turns loosely typed JSON values,
 * counts and sizes into ints and display text, and builds attachment paths together with
 * AttachmentHelper.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.config.ChatConfig;
import app.core.ChatSession;
import app.form.Article;
import app.form.Category;
import app.res.R;
import app.form.SalesIQChat;
import app.json.JsonUtils;

import com.zoho.livechat.android.listeners.OpenArticleListener;
import com.zoho.livechat.android.provider.ChatDataProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's shared helpers: its settings as the screens ask them, the stored help data, the
 * visitor, requests, logging and value conversions.
 */
public class ChatUtils {

    private static String getSetting(String key, String defaultValue) {
        SharedPreferences preferences = ChatConfig.getPreferences();
        // When ChatConfig has no preferences yet, the caller's default comes back, so a null
        // default means "not set".
        return preferences == null ? defaultValue : preferences.getString(key, defaultValue);
    }

    public static Context getContext() {
        // Every helper here that needs a Context gets it from this application instance.
        return MobilistenInitProvider.getApplication();
    }

    // --- help centre settings and data ---

    public static boolean shouldShowCategories() {
        return ChatConfig.getBoolean("show_categories", true);
    }

    public static String getArticlesTitle() {
        return getSetting("articles_title", null);
    }

    public static ArrayList<Article> getArticles(String categoryId) {
        return ChatDataProvider.INSTANCE.getArticles(categoryId);
    }

    public static void deleteArticles(String categoryId) {
        ChatDataProvider.INSTANCE.deleteArticles(categoryId);
    }

    public static ArrayList<Category> getCategories() {
        return ChatDataProvider.INSTANCE.getCategories();
    }

    public static boolean isValidCategoryId(String categoryId) {
        return ChatDataProvider.INSTANCE.hasCategory(categoryId);
    }

    public static ArrayList<Article> getRecentArticles() {
        return ChatDataProvider.INSTANCE.getRecentArticles();
    }

    public static void updateRecentArticle(String articleId) {
        ChatDataProvider.INSTANCE.updateRecentArticle(articleId);
    }

    public static boolean isFooterHidden() {
        return ChatConfig.getBoolean("hide_footer", false);
    }

    public static boolean isFooterForced() {
        return ChatConfig.getBoolean("force_footer", false);
    }

    public static String getFooterText(Context context) {
        // The default is empty text, not null, so a footer that was never synced shows as blank.
        return getSetting("footer_text", "");
    }

    /**
     * Opens the article screen for an article id; the listener hears whether it could.
     */
    public static void openArticle(Activity activity, String articleId, String title, String departmentId, String sourceId, OpenArticleListener listener) {
        if (activity == null) {
            // The listener must not be null, because both paths call it.
            listener.onFailure(500, "no activity");
            return;
        }
        Intent intent = new Intent(activity, ArticlesActivity.class);
        // Only the article id reaches the article screen as an extra.
        intent.putExtra("article_id", articleId);
        activity.startActivity(intent);
        // Success is reported as soon as the screen has been started, not when the article has
        // loaded.
        listener.onSuccess();
    }

    // --- chat settings ---

    public static boolean isChatEnabled() {
        return ChatConfig.getBoolean("chat_enabled", true);
    }

    public static boolean isChatRestricted() {
        return ChatConfig.getBoolean("chat_restricted", false);
    }

    /**
     * Whether operators are online to take a chat.
     */
    public static boolean isChatAvailable() {
        return ChatConfig.getBoolean("chat_available", true);
    }

    public static boolean canStartChat() {
        return ChatConfig.getBoolean("can_start_chat", true);
    }

    /**
     * The chat with this chat id (or conversation id), if the SDK has it.
     */
    public static SalesIQChat getChat(String chatId) {
        return ChatDataProvider.INSTANCE.getChat(chatId);
    }

    /**
     * The chat a JSON body names by its "chid".
     */
    public static SalesIQChat findChat(String body) {
        Object json = JsonUtils.parse(body);
        // A body that does not parse to a JSON object gives null. A numeric chid such as 12 is
        // looked up as the string "12".
        return json instanceof Map ? getChat(getStringValue(((Map<?, ?>) json).get("chid"))) : null;
    }

    private static boolean isOpen(SalesIQChat chat) {
        // Both statuses count as closed. Every other status, including ones not named here, counts
        // as open.
        return chat.getStatus() != 6 && chat.getStatus() != 7;
    }

    /**
     * The latest chat that is neither resolved (6) nor ended (7), or null.
     */
    public static SalesIQChat getOpenChat() {
        SalesIQChat open = null;
        // Each open match overwrites the last one, so the result is the last open chat in the
        // provider's order.
        for (SalesIQChat chat : ChatDataProvider.INSTANCE.getChats()) {
            if (isOpen(chat)) {
                open = chat;
            }
        }
        return open;
    }

    /**
     * An open chat can go on; without one, a new chat can start while operators are available.
     */
    public static boolean canContinueChat(SalesIQChat chat) {
        // With no chat, the answer depends on operator availability; with a chat, on whether that
        // chat is open. A resolved chat gives false even while operators are online.
        return chat == null ? isChatAvailable() : isOpen(chat);
    }

    // --- visitor and requests ---

    /**
     * The visitor id of this installation, made once and kept in the settings.
     */
    public static String getVisitorId() {
        SharedPreferences preferences = ChatConfig.getPreferences();
        // Before the preferences exist there is no visitor, and SyncTask skips its request in that
        // case.
        if (preferences == null) {
            return null;
        }
        String visitorId = preferences.getString("visitor_id", null);
        if (visitorId == null) {
            // A random UUID without its hyphens gives 32 hexadecimal characters. It is stored once
            // and reused on every later call.
            visitorId = java.util.UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("visitor_id", visitorId).apply();
        }
        return visitorId;
    }

    public static String getAppId() {
        return getSetting("app_id", null);
    }

    /**
     * The department a new chat starts in: the "department_id" setting, or else the string resource department_id.
     */
    public static String getDepartmentId() {
        // The resource is read on every call, even when the setting exists, because Java evaluates
        // the default argument first.
        return getSetting("department_id", getContext().getString(R.string.department_id));
    }

    /**
     * Adds the SDK's request headers.
     */
    public static HttpURLConnection prepareConnection(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-App-Id", String.valueOf(getAppId()));
        // The server receives the device language as a BCP 47 tag, for example "en-US".
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        return connection;
    }

    public static boolean isConnected() {
        Context context = getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void openUrl(String url) {
        Context context = getContext();
        // Starting from the activity in front keeps the browser in its task. Starting an activity
        // from the application context needs FLAG_ACTIVITY_NEW_TASK.
        Activity activity = ChatSession.getInstance() == null ? null : ChatSession.getInstance().getCurrentActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static boolean isContextAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // An activity that is finishing or destroyed counts as gone; any other non-null
            // context counts as alive.
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    // --- logging ---

    public static void logDebug(String message) {
        Log.d(ChatConfig.getLogTag(), message);
    }

    public static void logException(Throwable throwable) {
        // String.valueOf turns a null exception message into the text "null".
        Log.e(ChatConfig.getLogTag(), String.valueOf(throwable.getMessage()), throwable);
    }

    // --- values ---

    /**
     * A state or setting that is on: true, or a number other than 0.
     */
    public static boolean isEnabled(Object value) {
        // Only a Boolean TRUE or a Number counts. The string "1" gives false, and 0.5 truncates to
        // 0, which also gives false.
        return Boolean.TRUE.equals(value) || (value instanceof Number && ((Number) value).intValue() != 0);
    }

    public static String getStringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * A JSON number or a numeric string as an int; anything else is 0.
     */
    public static int getIntegerValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // Parsing as a double lets "12.7" give 12. Values beyond the int range clamp to
                // Integer.MAX_VALUE or MIN_VALUE, and "abc" gives 0.
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * A whole number (a Number or a numeric string) written without decimals.
     */
    public static String toIntegerString(Object value) {
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        // Unlike getIntegerValue, a non-numeric value or null throws NumberFormatException here;
        // "12.9" gives "12".
        return String.valueOf((long) Double.parseDouble(String.valueOf(value).trim()));
    }

    /**
     * Text with HTML entities (and tags) turned into plain text.
     */
    public static String decodeText(String text) {
        if (text == null) {
            return null;
        }
        // Tags are dropped and entities decoded, so "a &amp; <b>b</b>" gives "a & b".
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * A count in short form: 999, 1.2K, 3.4M.
     */
    public static String formatCount(int count) {
        // For example, 999 gives "999", 1250 gives "1.2K", 2000 gives "2K" and 999999 gives
        // "999.9K". Negative counts are always below 1000, so they come back as plain digits.
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 1000000) {
            return trimZero(count / 1000f) + "K";
        }
        return trimZero(count / 1000000f) + "M";
    }

    private static String trimZero(float value) {
        // The value is floored to one decimal, not rounded, so 1.99 gives "1.9". Locale.US keeps
        // the dot, so the ".0" check works in every locale.
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * A size in bytes (given as text) in a short readable form, e.g. "1.2 MB".
     */
    public static String getFormattedSize(Context context, String size) {
        // The size arrives as text; a non-numeric string throws NumberFormatException.
        return Formatter.formatShortFileSize(context, (long) Double.parseDouble(size.trim()));
    }

    /**
     * An id as a file-name-safe string.
     */
    public static String encodeId(String id) {
        // URL_SAFE uses - and _ in place of + and /, and padding and line breaks are dropped, so
        // the result can serve as a directory name: "ab" encodes to "YWI".
        return Base64.encodeToString(id.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The directory that holds one message's attachments.
     */
    public static String getAttachmentDirectory(String messageId) {
        // This gives filesDir/attachments/<encoded id>, inside the directory that
        // AttachmentHelper.getAttachmentFile resolves against.
        return new File(AttachmentHelper.INSTANCE.getFilePath(), encodeId(messageId)).getPath();
    }

    /**
     * A copy of a drawable resource tinted with the colour.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so tinting it leaves other drawables loaded
        // from the same resource untouched.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    // --- info messages in a chat ---

    /**
     * The title of an info message of type 1 (chat transferred), 2 (operator joined) or 3 (chat
     * ended).
     */
    public static String getInfoTitle(Context context, int type) {
        int[] titles = {R.string.chat_info_transferred, R.string.chat_info_joined, R.string.chat_info_ended};
        // Types are 1-based: type 2 reads titles[1], which is the joined title. A type outside 1
        // to 3 throws ArrayIndexOutOfBoundsException.
        return context.getString(titles[type - 1]);
    }

    /** an info message with a value: the visitor's question is waiting for an operator */
    public static String getInfoTextWithValue(SalesIQChat chat, Context context) {
        return context.getString(R.string.chat_info_waiting);
    }

    /** an info message without a value: the chat waits for a question, which its action asks for */
    public static String getInfoTextWithoutValue(SalesIQChat chat, Context context) {
        return context.getString(R.string.chat_info_ask);
    }

    /** the action of an info message: the chat screen for the chat */
    public static void openInfoAction(Context context, SalesIQChat chat) {
        Intent intent = new Intent(context, ChatActivity.class);
        // When there is no chat, the fixed id "temp_chid" is passed in its place.
        intent.putExtra("chid", chat != null ? chat.getChatId() : "temp_chid");
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
