/*
 * Drives the help screens under Robolectric against a local backend server that is started before
 * each test and stopped after it. The screens covered are the home screen, the category and
 * article lists, the article page, search, and the empty state with its chat button. Tests steer
 * the screens through boolean preferences, and by swapping the server for one whose data has no
 * categories. Views fill in from background fetches, so every check on fetched content goes
 * through HelpTestSupport.await, which runs the main looper until the condition holds. The
 * activity field is set by whichever helper built the current screen, and screen() reads the
 * fragment shown in fragment_container.
 */
package app.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zoho.livechat.android.listeners.FAQListener;
import com.zoho.livechat.android.provider.ChatDataProvider;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.broadcast.LocalBroadcaster;
import app.config.ChatConfig;
import app.form.Article;
import app.form.SalesIQChat;
import app.res.R;
import app.support.ArticleInfoFetcher;
import app.support.ArticleListFetcher;
import app.support.ChatUtils;
import app.support.FetchStateUtils;
import app.support.SyncTask;
import backend.BackendServer;
import errors.ErrorUtils;

@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {
    /**
     * emptyBackend replaces this field, so tearDown stops whichever server is current.
     */
    private BackendServer server;
    /**
     * Set by list or directly by a test; screen, search, back and shownRows all read it, so an
     * activity must be built first.
     */
    private SalesIQActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HelpTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * commit writes synchronously, so the next activity built reads the new value.
     */
    private void setting(String key, boolean value) {
        ChatConfig.getPreferences().edit().putBoolean(key, value).commit();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Builds a fresh SalesIQActivity on every call, replacing activity. It then waits until the
     * list with the given id holds at least one row from the fetch.
     */
    private RecyclerView list(int id) throws InterruptedException {
        activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
        RecyclerView list = activity.findViewById(id);
        HelpTestSupport.await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsCategoriesOrElseAllArticles() throws Exception {
        list(R.id.recycler_view);
        assertTrue(screen() instanceof CategoryFragment);
        assertTrue(screen().getArguments().getBoolean("parent_category"));
        assertEquals("Help", activity.getSupportActionBar().getTitle().toString());

        // With show_categories off, the same home screen becomes a list of all articles, which
        // carries no category_id.
        setting("show_categories", false);
        list(R.id.recycler_view);
        assertTrue(screen() instanceof ArticleListFragment);
        assertNull(screen().getArguments().getString("category_id"));
        assertEquals("Help", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void categoriesSyncWithRecentArticlesAndOpenOnTap() throws Exception {
        // Stores article a6 in category c3 with 2210 views and marks it recent, so the home screen
        // gets a recently viewed section where 2210 views read as 2.2K.
        Hashtable<String, Object> json = new Hashtable<>();
        json.put("id", "a6");
        json.put("category_id", "c3");
        json.put("views", 2210);
        ChatDataProvider.INSTANCE.insertArticle(RuntimeEnvironment.getApplication().getContentResolver(), new Article(json));
        ChatUtils.updateRecentArticle("a6");

        RecyclerView categories = list(R.id.recycler_view);
        assertEquals(4, categories.getAdapter().getItemCount());
        assertEquals("Billing & plans", text(categories.getChildAt(1), R.id.section_title));
        assertEquals("2 articles", text(categories.getChildAt(1), R.id.section_count));
        View recent = ((RecyclerView) activity.findViewById(R.id.recent_articles)).getChildAt(0);
        assertEquals("Recently viewed", text(recent, R.id.txt_article_section));
        assertEquals("2.2K", text(recent, R.id.txt_article_count));

        // Tapping the first category pushes an article list for c1 onto the back stack. Its three
        // articles come from a fetch, so the adapter may still be null when the wait starts.
        categories.getChildAt(0).performClick();
        HelpTestSupport.await(() -> screen() instanceof ArticleListFragment);
        assertEquals("c1", screen().getArguments().getString("category_id"));
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        RecyclerView articles = activity.findViewById(R.id.recycler_view);
        HelpTestSupport.await(() -> articles.getAdapter() != null && articles.getAdapter().getItemCount() == 3);
        assertEquals("Create your account", text(articles.getChildAt(0), R.id.entry_title));
    }

    /**
     * Stops the running server and writes its data, with an empty categories array, to a temp
     * file. It then starts a new server on that file and points server_url at the new server.
     */
    private void emptyBackend() throws Exception {
        server.stop();
        server.getData().add("categories", new JsonArray());
        Path data = Files.createTempFile("backend", ".json");
        Files.write(data, server.getData().toString().getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(0, data);
        ChatConfig.getPreferences().edit().putString("server_url", server.getUrl()).commit();
    }

    @Test
    public void noCategoriesShowEmptyLayoutWithChatButtonAndFooter() throws Exception {
        emptyBackend();
        activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_layout);
        // The empty layout appears once the fetch returns no categories, and by then the progress
        // bar must be gone.
        HelpTestSupport.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals("Start chat", text(empty, R.id.chat_button_text));
        assertEquals("Help centre of the Trulinco demo", text(empty, R.id.footer_text));
        // A zero height would hide the footer even with its text set.
        assertTrue(activity.findViewById(R.id.footer_text).getLayoutParams().height != 0);
    }

    @Test
    public void chatButtonOpensChatOrSaysUnavailable() throws Exception {
        emptyBackend();
        // A saved chat turns the button text into Continue chat and makes a tap open ChatActivity
        // with that chat's id.
        ChatDataProvider.INSTANCE.saveChat(new SalesIQChat("ch1", "co1", "v1", "s1", 2));
        activity = Robolectric.buildActivity(SalesIQActivity.class).setup().get();
        View button = activity.findViewById(R.id.chat_button);
        HelpTestSupport.await(() -> activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals("Continue chat", text(button, R.id.chat_button_text));
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ch1", started.getStringExtra("chid"));

        // Saving the same chat with 7 instead of 2 as its last argument makes the next tap pass
        // temp_chid as chid instead of ch1.
        ChatDataProvider.INSTANCE.saveChat(new SalesIQChat("ch1", "co1", "v1", "s1", 7));
        button.performClick();
        assertEquals("temp_chid", shadowOf(activity).getNextStartedActivity().getStringExtra("chid"));

        // With chat_available off, a tap starts no activity and shows a toast instead.
        setting("chat_available", false);
        button.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Chat is not available right now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleListFetchesAndOpensArticle() throws Exception {
        setting("show_categories", false);
        RecyclerView articles = list(R.id.recycler_view);
        assertEquals(7, articles.getAdapter().getItemCount());
        // Row 1 is article a2, showing its title, view count and a badge of 2; tapping it opens
        // ArticlesActivity with a2 as article_id.
        View row = articles.getChildAt(1);
        assertEquals("Invite your team", text(row, R.id.entry_title));
        assertEquals("312 views", text(row, R.id.entry_subtitle));
        assertEquals("2", text(row, R.id.entry_badge));
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticlesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a2", started.getStringExtra("article_id"));
    }

    @Test
    public void articleScreenFetchesAndShowsArticle() throws Exception {
        // The page loads a5 from its article_id extra and waits for the title. It then expects the
        // WebView to have loaded HTML holding the article body, with a5 first among the recent
        // articles.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class).putExtra("article_id", "a5");
        ArticlesActivity article = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get();
        TextView title = article.findViewById(R.id.article_title);
        HelpTestSupport.await(() -> title.getText().length() > 0);
        assertEquals("Download invoices", title.getText().toString());
        String html = shadowOf((android.webkit.WebView) article.findViewById(R.id.article_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("listed on the Billing page"));
        assertEquals("a5", ChatUtils.getRecentArticles().get(0).getId());
    }

    @Test
    public void firstArticleOpenShowsCssThatComesLate() throws Exception {
        // Runs the article fetch synchronously on this thread, against the normal server, before
        // server_url moves to the /late path.
        new ArticleInfoFetcher("a5").run();
        String css = server.getData().get("article_css").getAsString().trim();
        CountDownLatch opened = new CountDownLatch(1);
        // Requests under /late/ block until the latch opens. The latch opens only after the page
        // is built, so the stylesheet answer arrives after the page has first shown.
        server.addContext("/late/", exchange -> {
            try {
                opened.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            BackendServer.send(exchange, 200, "text/css", css);
        });
        // Requests built on server_url now begin with /late, so they reach the blocking handler.
        ChatConfig.getPreferences().edit().putString("server_url", server.getUrl() + "/late").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticlesActivity.class).putExtra("article_id", "a5");
        WebView page = Robolectric.buildActivity(ArticlesActivity.class, intent).setup().get().findViewById(R.id.article_content);
        opened.countDown();
        // Passes only once the page has been reloaded with the stylesheet, wrapped in a style tag,
        // ahead of the body.
        HelpTestSupport.await(() -> shadowOf(page).getLastLoadDataWithBaseURL().data.startsWith("<style>" + css + "</style>"));
    }

    @Test
    public void searchBroadcastsHitsAndListenerHearsInvalidCategory() throws Exception {
        // Collects every receivearticles broadcast sent through the local broadcaster.
        List<Intent> heard = new ArrayList<>();
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("receivearticles"));
        // Built with a string as its last argument, this fetcher broadcasts search_articles with
        // exactly two hits, a3 then a7.
        new ArticleListFetcher(null, 0, "NOTIFICATIONS").start();
        HelpTestSupport.await(() -> heard.size() == 1);
        assertEquals("search_articles", heard.get(0).getStringExtra("message"));
        ArrayList<Article> hits = (ArrayList<Article>) heard.get(0).getSerializableExtra("searchList");
        assertEquals("a3", hits.get(0).getId());
        assertEquals("a7", hits.get(1).getId());
        assertEquals(2, hits.size());

        // A one-element array lets the anonymous listener record the failure code, because an
        // inner class cannot assign a captured local.
        int[] failure = new int[1];
        FAQListener listener = new FAQListener() {
            @Override
            public void onSuccess(ArrayList<Article> articles) {
            }

            @Override
            public void onFailure(int code, String message) {
                failure[0] = code;
            }
        };
        // Category c9 makes the listener's onFailure receive code 608.
        new ArticleListFetcher("c9", 99, listener).start();
        HelpTestSupport.await(() -> failure[0] == 608);
        // without the backend the listener hears of the failure too
        server.stop();
        new ArticleListFetcher(null, 99, listener).start();
        HelpTestSupport.await(() -> failure[0] == ErrorUtils.NETWORK);
    }

    @Test
    public void screensHearAFetchThatEndsWhileTheyResume() throws Exception {
        // Runs once for the category home and once for the all-articles list, each with its
        // matching fetch: SyncTask or an ArticleListFetcher.
        for (boolean categories : new boolean[]{true, false}) {
            setting("show_categories", categories);
            // Sets the fetch-state flags before the activity is created, so the screen starts from
            // this state.
            FetchStateUtils.setCategoriesFetched(true);
            FetchStateUtils.setCategoryFetched(null);
            // Only create and start run here, so the observer can be attached before onResume.
            ActivityController<SalesIQActivity> controller = Robolectric.buildActivity(SalesIQActivity.class).create().start();
            RecyclerView list = controller.get().findViewById(R.id.recycler_view);
            Thread fetch = categories ? new SyncTask() : new ArticleListFetcher(null, 99, "");
            // the fetch ends right after the screen's refresh in onResume
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // The observer removes itself first, so the data change caused by the fetch
                    // does not run the fetch again.
                    list.getAdapter().unregisterAdapterDataObserver(this);
                    // run executes the fetch on this thread, inside the screen's change
                    // notification.
                    fetch.run();
                }
            });
            controller.postCreate(null).resume().visible();
            // The list must fill, which shows the screen did not miss a fetch that ended during
            // its resume.
            HelpTestSupport.await(() -> list.getAdapter().getItemCount() > 0);
        }
    }

    /**
     * Expands the toolbar's search item, which must be visible, and submits the query. It then
     * waits for a new fragment, with its view created, to replace the current one.
     */
    private void search(String query) throws InterruptedException {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.help_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        // Captured before submitting, so the wait can tell when the result screen has replaced it.
        Fragment searched = screen();
        ((SearchView) item.getActionView()).setQuery(query, true);
        HelpTestSupport.await(() -> screen() != searched && screen().getView() != null);
    }

    @Test
    public void menuSearchListsHitsOfCategoryOrEmptyState() throws Exception {
        // Opens the third category, waits for its articles, then searches within it. One hit, a7,
        // is expected, and a search with no hits shows the empty layout.
        list(R.id.recycler_view).getChildAt(2).performClick();
        HelpTestSupport.await(() -> screen() instanceof ArticleListFragment && ((ArticleListFragment) screen()).hasArticles());
        search("notifications");
        RecyclerView hits = activity.findViewById(R.id.recycler_view);
        HelpTestSupport.await(() -> hits.getChildCount() == 1);
        hits.getChildAt(0).performClick();
        assertEquals("a7", shadowOf(activity).getNextStartedActivity().getStringExtra("article_id"));

        search("no such words");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_layout).getVisibility());
    }

    /**
     * Looks up the list inside the shown fragment's own view, so rows from another fragment are
     * not counted.
     */
    private int shownRows() {
        return ((RecyclerView) screen().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /**
     * Presses back through the dispatcher, then waits until a fragment of the given class is shown
     * and resumed.
     */
    private void back(Class<?> to) throws InterruptedException {
        activity.getOnBackPressedDispatcher().onBackPressed();
        HelpTestSupport.await(() -> to.isInstance(screen()) && screen().isResumed());
    }

    @Test
    public void listsASearchLeavesBehindKeepAllTheirArticles() throws Exception {
        // Opens the first category with its three articles, searches and goes back; the category
        // list must still show three rows. Searching from home and going back must not shorten
        // that category's list either.
        list(R.id.recycler_view).getChildAt(0).performClick();
        HelpTestSupport.await(() -> screen() instanceof ArticleListFragment && shownRows() == 3);
        search("team");
        back(ArticleListFragment.class);
        HelpTestSupport.await(() -> shownRows() == 3);
        back(CategoryFragment.class);
        search("invoices");
        back(CategoryFragment.class);
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        HelpTestSupport.await(() -> screen() instanceof ArticleListFragment && shownRows() == 3);
    }

    @Test
    public void articlesBroadcastRefreshesResumedScreen() throws Exception {
        setting("show_categories", false);
        RecyclerView articles = list(R.id.recycler_view);
        // Deleting category c3's articles locally and broadcasting articles makes the resumed list
        // reload, down to five rows.
        ChatUtils.deleteArticles("c3");
        LocalBroadcaster.getInstance(activity).sendBroadcast(new Intent("receivearticles").putExtra("message", "articles"));
        HelpTestSupport.await(() -> articles.getAdapter().getItemCount() == 5);
    }
}
