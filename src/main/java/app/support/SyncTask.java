/*
 * Fetches the visitor's help categories and the footer text from the server on its own thread. It
 * stores the categories, saves the footer, sets the FetchStateUtils flags and then broadcasts
 * locally so that screens can reload. A class-wide flag lets only one sync run; a thread started
 * while another runs returns at once. Failures are logged, and on failure the stored data and
 * flags stay as they were.
 */
package app.support;

import android.content.Intent;
import android.content.SharedPreferences;

import app.broadcast.LocalBroadcaster;
import app.config.ChatConfig;
import app.form.Category;
import app.json.JsonUtils;
import app.net.ServerUrls;
import app.util.AppUtils;

import com.zoho.livechat.android.provider.ChatDataProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Syncs the help categories and the footer text: it stores them, marks the categories fetched and
 * broadcasts "receivearticles" with message "articles". One sync runs at a time.
 */
public class SyncTask extends Thread {
    private static boolean running = false;

    @Override
    public void run() {
        // The check and the set happen under one lock, so two threads started together cannot both
        // pass.
        synchronized (SyncTask.class) {
            if (running) {
                return;
            }
            running = true;
        }
        try {
            sync();
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            // The flag is cleared in finally, so a later thread can sync even after an exception.
            synchronized (SyncTask.class) {
                running = false;
            }
        }
    }

    private void sync() throws Exception {
        String visitorId = ChatUtils.getVisitorId();
        // Without preferences there is no visitor id, and the sync ends quietly.
        if (visitorId == null) {
            return;
        }
        // The request goes to <base>/visitor/v2/<visitorId>/categories?app_id=<app id>.
        String urlStr = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/categories", visitorId) + "?app_id=" + ChatUtils.getAppId();
        ChatUtils.logDebug("Get categories | url: " + urlStr);
        HttpURLConnection con = ChatUtils.prepareConnection((HttpURLConnection) new URL(urlStr).openConnection());
        // Both connecting and reading give up after 30 seconds with an exception, which run logs.
        con.setConnectTimeout(30000);
        con.setReadTimeout(30000);
        int status = con.getResponseCode();
        ChatUtils.logDebug("Get categories | status code: " + status);
        // Any status other than 200 leaves the stored data and flags unchanged.
        if (status != HttpURLConnection.HTTP_OK) {
            return;
        }
        // The body must parse to a JSON object; anything else throws ClassCastException, which run
        // logs.
        Hashtable<String, Object> responseJSON = (Hashtable<String, Object>) JsonUtils.parse(AppUtils.readStream(con.getInputStream()));
        ArrayList<Category> categories = new ArrayList<>();
        ArrayList<Object> data = (ArrayList<Object>) responseJSON.get("data");
        if (data != null) {
            for (Object item : data) {
                categories.add(new Category((Hashtable<String, Object>) item));
            }
        }
        // A response without data still replaces the stored categories, with an empty list.
        ChatDataProvider.INSTANCE.replaceCategories(categories);

        String footerText = ChatUtils.getStringValue(responseJSON.get("footer_text"));
        SharedPreferences preferences = ChatConfig.getPreferences();
        // A missing footer_text keeps the text saved earlier, yet the footer is then marked
        // unavailable.
        if (footerText != null && preferences != null) {
            preferences.edit().putString("footer_text", footerText).apply();
        }
        FetchStateUtils.setFooterAvailable(footerText != null && footerText.length() > 0);
        // The fetched flag is set only after the categories have been stored.
        FetchStateUtils.setCategoriesFetched(true);

        // The broadcast comes last, so receivers read categories and flags that are already
        // stored.
        Intent intent = new Intent("receivearticles");
        intent.putExtra("message", "articles");
        LocalBroadcaster.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
    }
}
