/*
 * Hosts the help centre: HelpHostFragment sits in help_host, while the current help screen is
 * whatever fragment_container holds, as read by getHelpScreen. A search submitted from the menu
 * runs ArticleListFetcher on a background thread, and a "receivearticles" broadcast carrying
 * search_articles then pushes an ArticleListFragment with the hits onto the back stack. The
 * receiver is registered only between onResume and onPause, so hits that arrive while paused are
 * not shown. onPrepareOptionsMenu offers search only when the current screen has content.
 */
package com.zoho.livechat.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.broadcast.LocalBroadcaster;
import app.config.ChatConfig;
import app.help.ArticleListFragment;
import app.help.CategoryFragment;
import app.help.HelpHostFragment;
import app.res.R;
import app.support.ArticleListFetcher;
import app.support.ChatUtils;

/**
 * The SDK's start: the help centre. HelpHostFragment picks the first help screen and puts it into
 * fragment_container.
 */
public class SalesIQActivity extends AppCompatActivity {

    /**
     * Shows a search's hits ("search_articles") as an article list over the screen it was asked
     * from, in that screen's category.
     */
    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action also carries other article updates; only search_articles messages
            // open a list here.
            if ("search_articles".equals(intent.getStringExtra("message"))) {
                // Copies the current screen's arguments, so the new list keeps its category_id and
                // other settings.
                Bundle arguments = new Bundle(getHelpScreen().getArguments());
                arguments.putSerializable("searchList", intent.getSerializableExtra("searchList"));
                ArticleListFragment fragment = new ArticleListFragment();
                fragment.setArguments(arguments);
                // replace with a back-stack entry: back returns to the screen the search came
                // from, and the class-name tag lets the list be found again.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, ArticleListFragment.class.getName()).addToBackStack(ArticleListFragment.class.getName()).commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesiq);
        // Added only on first creation; after recreation the fragment manager restores
        // HelpHostFragment and the help screens.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.help_host, new HelpHostFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so no fragment transaction is committed from
        // a broadcast while the activity is paused.
        LocalBroadcaster.getInstance(this).registerReceiver(searchReceiver, new IntentFilter("receivearticles"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcaster.getInstance(this).unregisterReceiver(searchReceiver);
    }

    private Fragment getHelpScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * The search item: a submitted query searches the current screen's category (all articles when
     * it has none). The search stores its hits in place of that category's articles, so the
     * category's list is fetched again after it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        ((SearchView) menu.findItem(R.id.help_search).getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Read at submit time, so it is the category of the screen shown then; a null
                // category_id searches all articles.
                String categoryId = getHelpScreen().getArguments().getString("category_id");
                // Both fetches run in turn on one new thread, off the UI thread, so the category
                // refetch starts only after the search has stored its hits.
                new Thread(() -> {
                    new ArticleListFetcher(categoryId, 99, query).run();
                    // The cast picks the constructor taking a String query; a null query fetches
                    // the category's usual list again, restoring what the search replaced.
                    new ArticleListFetcher(categoryId, 99, (String) null).run();
                }).start();
                // Returning false lets the SearchView also do its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing alone does nothing; a search starts only on submit.
                return false;
            }
        });
        return true;
    }

    /**
     * The help screens invalidate the menu when their content changes: search is offered while
     * the current one has content.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment screen = getHelpScreen();
        // Any other screen, or none, hides search, since a null fragment fails both instanceof
        // checks.
        menu.findItem(R.id.help_search).setVisible(screen instanceof CategoryFragment ? ((CategoryFragment) screen).hasCategories() : screen instanceof ArticleListFragment && ((ArticleListFragment) screen).hasArticles());
        return true;
    }

    /**
     * Whether each help screen shows its own title (the "fragment_titles" setting).
     */
    public boolean isFragmentTitleEnabled() {
        // True when the setting was never stored.
        return ChatConfig.getPreferences().getBoolean("fragment_titles", true);
    }

    /**
     * The help centre's title: the articles title setting, or else "Help".
     */
    public void showDefaultTitle() {
        // Only a null setting falls back to the help_title string; an empty string is used as it
        // is.
        String title = ChatUtils.getArticlesTitle();
        getSupportActionBar().setTitle(title != null ? title : getString(R.string.help_title));
    }
}
