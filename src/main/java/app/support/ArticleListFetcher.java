/*
 * Loads the current visitor's articles, optionally filtered by category, search text and limit,
 * and replaces the locally stored articles for that category with the result. The two constructors
 * choose the mode: one carries a search query and answers only by broadcast, the other carries an
 * FAQListener that receives stored articles or a failure code. After a 200 reply, a search sends a
 * "search_articles" broadcast with its hits, while a plain fetch records the category in
 * SessionManager and sends an "articles" broadcast. Error bodies are read only to turn category
 * errors into failure 608.
 */
package app.support;

import android.content.Intent;

import app.broadcast.LocalBroadcaster;
import app.json.JsonUtils;
import app.net.ServerUrls;
import app.util.AppUtils;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.ChatDataProvider;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import app.form.Article;

import errors.ErrorUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class ArticleListFetcher extends Thread {

    /**
     * Null or empty means no category_id parameter is sent; the value is still passed as is to
     * deleteArticles and getArticles.
     */
    private String categoryId = null;
    /**
     * Zero leaves the limit parameter out of the query.
     */
    private int limit;
    /**
     * Set only by the first constructor; when non-empty it makes the run a search whose hits go
     * into the broadcast.
     */
    private String searchQuery = null;

    /**
     * Set only by the second constructor, so a search run never calls back.
     */
    private FAQListener listener = null;

    public ArticleListFetcher(String categoryId, int limit, String searchQuery) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.searchQuery = searchQuery;
    }

    public ArticleListFetcher(String categoryId, int limit, FAQListener listener) {
        this.categoryId = categoryId;
        this.limit = limit;
        this.listener = listener;
    }

    public void run() {
        if (ChatUtils.getVisitorId() != null) {
            ArrayList<Article> searchList = new ArrayList();
            try {
                String urlStr = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/articles", ChatUtils.getVisitorId());
                // The query always starts with app_id, so each optional parameter is joined with
                // "&". Only the search text is URL-encoded; the category id is appended raw.
                // Category "c1" with limit 10 and no search gives ".../articles?app_id=<app
                // id>&category_id=c1&limit=10".
                urlStr += "?app_id=" + ChatUtils.getAppId();
                if (searchQuery != null && searchQuery.length() > 0) {
                    urlStr += "&search_query=" + URLEncoder.encode(searchQuery, "UTF-8");
                }
                if (categoryId != null && categoryId.length() > 0) {
                    urlStr += "&category_id=" + categoryId;
                }
                if (limit != 0) {
                    urlStr += "&limit=" + limit;
                }

                URL location = new URL(urlStr);

                ChatUtils.logDebug("Get articles | url: " + urlStr);

                HttpURLConnection con = ChatUtils.prepareConnection((HttpURLConnection) location.openConnection());
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                con.setInstanceFollowRedirects(true);
                int status = con.getResponseCode();

                ChatUtils.logDebug("Get articles | status code: " + status);

                if (status == HttpURLConnection.HTTP_OK) { // 200
                    String response = AppUtils.readStream(con.getInputStream());
                    Hashtable<String, Object> responseJSON = (Hashtable<String, Object>) JsonUtils.parse(response);
                    String objectType = ChatUtils.getStringValue(responseJSON.get("object"));

                    ChatUtils.logDebug("Get articles | object type: " + objectType);

                    // Stored articles change only when the reply's object field is "list";
                    // otherwise nothing is deleted, inserted or reported to the listener, yet the
                    // broadcast further down is still sent.
                    if ("list".equalsIgnoreCase(objectType)) {
                        // Old articles for the category are deleted before the new ones are
                        // inserted, so earlier entries do not remain beside this reply's.
                        ChatUtils.deleteArticles(categoryId);

                        ChatUtils.logDebug("Deleting previous articles | category_id : " + categoryId);

                        ArrayList<Hashtable<String, Object>> data = (ArrayList<Hashtable<String, Object>>) responseJSON.get("data");

                        if (data != null) {
                            ChatUtils.logDebug("Get articles | total_count : " + data.size());

                            for (int i = 0; i < data.size(); i++) {
                                Hashtable<String, Object> json = data.get(i);
                                ChatDataProvider.INSTANCE.insertArticle(MobilistenInitProvider.getApplication().getContentResolver(), new Article(json));

                                // A search hit is built twice from the same JSON: once for the
                                // store and once for the broadcast list.
                                if (searchQuery != null && searchQuery.length() > 0) {
                                    searchList.add(new Article(json));
                                }
                            }
                        }

                        // The listener receives articles read back from the store, not the parsed
                        // reply. A non-null category that fails isValidCategoryId reports 608 even
                        // though the request itself succeeded.
                        if (listener != null) {
                            if (categoryId == null) {
                                ArrayList<Article> articles = ChatUtils.getArticles(null);
                                listener.onSuccess(articles);
                            } else if (ChatUtils.isValidCategoryId(categoryId)) {
                                ArrayList<Article> articles = ChatUtils.getArticles(categoryId);
                                listener.onSuccess(articles);
                            } else {
                                listener.onFailure(608, "invalid category id");
                            }
                        }
                    }

                    // This runs for every 200 reply, list or not; searchList stays empty when the
                    // object type was not "list".
                    if (searchQuery != null && searchQuery.length() > 0) {
                        Intent intent = new Intent("receivearticles");
                        intent.putExtra("message", "search_articles");
                        intent.putExtra("search_query", searchQuery);
                        intent.putExtra("searchList", searchList);
                        LocalBroadcaster.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
                    } else {
                        // Only a non-search fetch updates the session category, so a search leaves
                        // the previous category in place.
                        SessionManager.setCategory(categoryId);

                        Intent intent = new Intent("receivearticles");
                        intent.putExtra("message", "articles");
                        LocalBroadcaster.getInstance(MobilistenInitProvider.getApplication()).sendBroadcast(intent);
                    }
                } else {
                    // Error 17001 with message "Invalid Category Id" and error 1007 on param
                    // "category_id" both map to listener failure 608. Other errors give no
                    // callback. Exceptions are logged and reported to the listener.
                    String response = AppUtils.readStream(con.getErrorStream());
                    Hashtable<String, Object> responseJSON = (Hashtable<String, Object>) JsonUtils.parse(response);
                    // Each level is checked with containsKey, so a body without an error, code or
                    // message gives no callback.
                    if (responseJSON.containsKey("error")) {
                        Hashtable<String, Object> errorData = (Hashtable<String, Object>) responseJSON.get("error");
                        if (errorData.containsKey("code")) {
                            int code = ChatUtils.getIntegerValue(errorData.get("code"));
                            if (17001 == code) {
                                if (errorData.containsKey("message")) {
                                    String message = ChatUtils.getStringValue(errorData.get("message"));
                                    if ("Invalid Category Id".equalsIgnoreCase(message)) {
                                        if (listener != null) {
                                            listener.onFailure(608, "invalid category id");
                                        }
                                    }
                                }
                            } else if (1007 == code) {
                                String param = ChatUtils.getStringValue(errorData.get("param"));
                                if ("category_id".equalsIgnoreCase(param)) {
                                    if (listener != null) {
                                        listener.onFailure(608, "invalid category id");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
                // A fetch that could not finish, such as one without network, still answers the
                // listener.
                if (listener != null) {
                    // An IOException, which covers connection and read failures, maps to
                    // ErrorUtils.NETWORK; anything else, such as a ClassCastException from
                    // unexpected JSON, maps to ErrorUtils.UNKNOWN.
                    listener.onFailure(e instanceof IOException ? ErrorUtils.NETWORK : ErrorUtils.UNKNOWN, e.getMessage());
                }
            }
        }
    }
}
