/*
 * Opens one article by id. onCreate registers a receiver for "receivearticles", starts a CSS fetch
 * and tries showArticle from the stored articles; if the article is not stored, ArticleInfoFetcher
 * runs and the receiver draws it when a broadcast names this id. showArticle can run once at
 * start, again after the CSS arrives and again after the broadcast, each time reloading the
 * WebView with the CSS read from preferences.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.broadcast.LocalBroadcaster;
import app.config.ChatConfig;
import app.form.Article;
import app.net.ServerUrls;
import app.res.R;
import app.support.ArticleCssFetcher;
import app.support.ArticleInfoFetcher;
import app.support.ChatUtils;

import com.zoho.livechat.android.provider.ChatDataProvider;

/**
 * Shows one article (extra "article_id"): its title, and its HTML content styled with the article
 * CSS, drawn again once the CSS is fetched. An article not stored yet is fetched, and shown when
 * its broadcast arrives.
 */
public class ArticlesActivity extends AppCompatActivity {
    /**
     * Read from the intent in onCreate before the fetchers start; the receiver compares broadcasts
     * against it.
     */
    private String articleId;
    private TextView titleView;
    private WebView contentView;

    private final BroadcastReceiver articleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other articles are ignored; only this id redraws.
            if (articleId.equals(intent.getStringExtra("article_id"))) {
                showArticle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        titleView = findViewById(R.id.article_title);
        contentView = findViewById(R.id.article_content);
        articleId = getIntent().getStringExtra("article_id");
        // Registered before ArticleInfoFetcher starts, so its broadcast cannot arrive unheard;
        // removed in onDestroy.
        LocalBroadcaster.getInstance(this).registerReceiver(articleReceiver, new IntentFilter("receivearticles"));
        new ArticleCssFetcher(ServerUrls.getBaseUrl() + "/visitor/v2/article.css") {
            @Override
            public void run() {
                // super.run does the fetch and stores the CSS on the fetcher's thread; showArticle
                // touches views, so it is posted to the UI thread.
                super.run();
                // draws the page again with the CSS just stored (the first open had none)
                runOnUiThread(ArticlesActivity.this::showArticle);
            }
        }.start();
        // Fetches only when no stored copy exists; a stored article is shown at once and not
        // fetched again here.
        if (!showArticle()) {
            new ArticleInfoFetcher(articleId).start();
        }
    }

    private boolean showArticle() {
        Article article = ChatDataProvider.INSTANCE.getArticle(articleId);
        if (article == null) {
            return false;
        }
        // Every successful draw, including the redraw after the CSS arrives, records a view and
        // refreshes its time.
        ChatUtils.updateRecentArticle(articleId);
        titleView.setText(ChatUtils.decodeText(article.getName()));
        SharedPreferences preferences = ChatConfig.getPreferences();
        // Missing preferences or CSS give an empty style block, so the content still shows,
        // unstyled.
        String css = preferences == null ? "" : preferences.getString("article_css", "");
        String content = article.getContent() == null ? "" : article.getContent();
        // The server base URL lets relative links and images in the article HTML resolve.
        contentView.loadDataWithBaseURL(ServerUrls.getBaseUrl(), "<style>" + css + "</style>" + content, "text/html", "UTF-8", null);
        return true;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(articleReceiver);
        super.onDestroy();
    }
}
