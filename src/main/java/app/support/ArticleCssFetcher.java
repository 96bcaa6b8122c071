/*
 * Downloads a stylesheet from the given URL on its own thread and, when the server answers 200
 * with non-blank text, stores the trimmed text under the "article_css" preference key. Failures
 * are only logged and leave any earlier stored value in place. The connection is released in the
 * finally block whether or not the request succeeded.
 */
package app.support;

import android.content.SharedPreferences;

import app.config.ChatConfig;
import app.util.AppUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class ArticleCssFetcher extends Thread {

    private final String url;

    public ArticleCssFetcher(String url) {
        this.url = url;
    }

    public void run() {
        HttpURLConnection con = null;
        try {
            URL location = new URL(url);
            con = ChatUtils.prepareConnection((HttpURLConnection) location.openConnection());
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) { // 200
                String css = AppUtils.readStream(con.getInputStream());
                // A blank body is not saved, so a reply of only whitespace keeps the previous
                // stylesheet.
                if (css.trim().length() > 0) {
                    SharedPreferences pref = ChatConfig.getPreferences();
                    // With no preferences available the fetched text is dropped without an error.
                    if (pref != null) {
                        SharedPreferences.Editor ed = pref.edit();
                        ed.putString("article_css", css.trim());
                        ed.apply();
                    }
                }
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
