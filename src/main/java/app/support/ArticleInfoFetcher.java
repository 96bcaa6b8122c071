/*
 * Fetches one article by id from the visitor articles endpoint on a background thread, stores it
 * through the chat data provider and then sends a local "receivearticles" broadcast carrying that
 * article id. Nothing happens unless a visitor id exists and the article id is non-null. A non-200
 * status ends the run silently. Any exception, including a cast failure on JSON of an unexpected
 * shape, is only logged.
 */
package app.support;

import android.content.Intent;

import app.broadcast.LocalBroadcaster;
import app.json.JsonUtils;
import app.net.ServerUrls;
import app.util.AppUtils;
import com.zoho.livechat.android.provider.ChatDataProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import app.form.Article;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

public class ArticleInfoFetcher extends Thread {

    private final String articleId;

    public ArticleInfoFetcher(String articleId) {
        this.articleId = articleId;
    }

    public void run() {
        if (ChatUtils.getVisitorId() != null) {
            if (articleId != null) {
                try {
                    // The visitor id fills the first slot and the article id the second, so
                    // visitor "v1" and article "a9" give the base URL followed by
                    // "/visitor/v2/v1/articles/a9".
                    String urlStr = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/articles/%2$s", ChatUtils.getVisitorId(), articleId);
                    URL location = new URL(urlStr);

                    ChatUtils.logDebug("Get article info | url: " + urlStr);

                    HttpURLConnection con = ChatUtils.prepareConnection((HttpURLConnection) location.openConnection());
                    con.setConnectTimeout(30000);
                    con.setReadTimeout(30000);
                    con.setInstanceFollowRedirects(true);
                    int status = con.getResponseCode();

                    ChatUtils.logDebug("Get article info | status code: " + status);

                    if (status == HttpURLConnection.HTTP_OK) { // 200
                        String response = AppUtils.readStream(con.getInputStream());

                        ChatUtils.logDebug("Get article info | response: " + response);

                        // The reply must be a JSON object with a "data" object; anything else
                        // throws here and is caught below.
                        Hashtable<String, Object> responseJSON = (Hashtable<String, Object>) JsonUtils.parse(response);
                        Hashtable<String, Object> data = (Hashtable<String, Object>) responseJSON.get("data");

                        // Insertion happens before the broadcast, so the stored article already
                        // exists by the time the intent is sent.
                        ChatDataProvider.INSTANCE.insertArticle(MobilistenInitProvider.getApplication().getContentResolver(), new Article(data));

                        Intent intent = new Intent("receivearticles");
                        intent.putExtra("message", "articles");
                        intent.putExtra("article_id", articleId);
                        LocalBroadcaster.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
            }
        }
    }
}
