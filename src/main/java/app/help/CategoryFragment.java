/*
 * Shows the help categories, and on the top-level screen also the recently viewed articles, with a
 * footer and a chat button when nothing is available. onCreateView binds the views.
 * onActivityCreated may start a sync, reads the arguments, builds the category adapter, fetches
 * the missing categories of recent articles and sets up the recent list and the chat button.
 * refreshContent must run before updateFooter, because the footer reads the empty layout's
 * visibility that refreshContent has just set. Both run again from onResume and on a
 * "receivearticles" broadcast with the message "articles", whose receiver is live only between
 * onResume and onPause.
 */
package app.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringRes;

import app.config.ChatConfig;

import adapter.ArticleAdapter;
import adapter.CategoryAdapter;

import app.broadcast.LocalBroadcaster;

import app.form.Article;
import app.form.Category;
import app.form.SalesIQChat;

import app.listener.ArticleSelectListener;
import app.listener.CategoryClickListener;

import app.support.ArticleListFetcher;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.FetchStateUtils;
import app.support.LayoutDirectionUtils;
import app.support.SyncTask;

public class CategoryFragment extends BaseHelpFragment {


    /**
     * Created in onActivityCreated; refreshContent does nothing while this is null.
     */
    private CategoryAdapter categoryAdapter;
    /**
     * Created only when recent articles exist and the screen is the parent category.
     */
    private ArticleAdapter articleAdapter;

    private RecyclerView categoryList;
    private RecyclerView articleList;
    private String categoryId = null;
    private LinearLayout emptyLayout;
    private RelativeLayout chatLayout;
    private ImageView chatIcon;
    private ProgressBar loadingBar;
    private String title;
    private TextView chatPromptText;
    private TextView footerText;
    /**
     * True only when the "parent_category" argument is set, as HelpHostFragment does for the
     * top-level screen.
     */
    private boolean parentCategory = false;
    private NestedScrollView scrollView;

    /**
     * Refreshes in the same order as onResume: the content first, then the footer.
     */
    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("articles")) {
                refreshContent(categoryId);
                updateFooter();
                try {
                    // The activity check skips the menu call once no activity is attached. Any
                    // exception thrown here is logged rather than passed on.
                    if(getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }
    };


    /**
     * Works on the whole category list. If categories exist, the scroll view shows them with the
     * recent articles. An empty list shows the empty layout once the categories are marked
     * fetched. Otherwise the spinner shows while the sync is pending.
     */
    private void refreshContent(String categoryId) {
        if (categoryAdapter == null) {
            return;
        }
        ArrayList<Category> categories = ChatUtils.getCategories();
        if (categories.size() > 0) {
            scrollView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
        } else if (FetchStateUtils.areCategoriesFetched()) {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            // The label says continue when an open chat exists, and start otherwise.
            if (ChatUtils.isChatEnabled() && !ChatUtils.isChatRestricted() && ChatUtils.isChatAvailable() && ChatUtils.canStartChat()) {
                chatLayout.setVisibility(View.VISIBLE);
                SalesIQChat chat = ChatUtils.getOpenChat();
                if (chat != null) {
                    chatPromptText.setText(StringRes.continue_chat);
                } else {
                    chatPromptText.setText(StringRes.start_chat);
                }
            } else {
                chatLayout.setVisibility(View.GONE);
            }
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
        // Runs in every branch, so the adapter always receives the list that was just read.
        categoryAdapter.setCategories(categories);
    }

    public boolean hasCategories() {
        return categoryAdapter != null && categoryAdapter.getItemCount() > 0;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The footer shows only in the empty state, when it is not hidden or is forced, and when
     * footer data is available. For example, with the empty layout visible, the footer hidden but
     * forced, and footer data available, the height becomes WRAP_CONTENT. In every other case the
     * footer is collapsed to height 0, and its visibility is left unchanged.
     */
    public void updateFooter() {
        ViewGroup.LayoutParams params = footerText.getLayoutParams();

        if (emptyLayout.getVisibility() == View.VISIBLE && (!ChatUtils.isFooterHidden() || ChatUtils.isFooterForced()) && FetchStateUtils.isFooterAvailable()) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Text is set only when an application context is reachable; otherwise the previous
            // text stays.
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                String message = ChatUtils.getFooterText(getActivity().getApplicationContext());
                footerText.setText(message);
            }
        } else {
            params.height = 0;
        }

        footerText.setLayoutParams(params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sync starts only when the categories are not yet marked fetched and the device is
        // connected. This check runs before the arguments are read.
        if (!FetchStateUtils.areCategoriesFetched() && ChatUtils.isConnected()) {
            SyncTask task = new SyncTask();
            task.start();
        }
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            parentCategory = arguments.getBoolean("parent_category");
            categoryId = arguments.getString("category_id");
        }
        // A category tap replaces this screen with an ArticleListFragment for that category and
        // adds it to the back stack, so Back returns here.
        categoryAdapter = new CategoryAdapter(null, new CategoryClickListener() {
            @Override
            public void onCategoryClick(Category category) {
                Bundle arguments = new Bundle();
                arguments.putString("title", category.getName());
                arguments.putString("category_id", category.getId());
                ArticleListFragment fragment = new ArticleListFragment();
                fragment.setArguments(arguments);
                getActivity().getSupportFragmentManager().beginTransaction().replace(IdRes.fragment_container, fragment, ArticleListFragment.class.getName()).addToBackStack(ArticleListFragment.class.getName()).commit();
            }
        });
        categoryList.setAdapter(categoryAdapter);
        categoryList.setHasFixedSize(true);
        // Turns off the list's own nested scrolling and leaves scrolling to the NestedScrollView
        // that refreshContent shows and hides.
        categoryList.setNestedScrollingEnabled(false);
        categoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshContent(categoryId);
        updateFooter();
        ArrayList<Article> recentArticles = ChatUtils.getRecentArticles();
        // The set drops duplicates. For example, three recent articles from two categories give
        // two ids, so each category is fetched at most once.
        Set recentCategoryIds = new HashSet();
        for(Article article : recentArticles){
            recentCategoryIds.add(article.getCategoryId());
        }
        // Load the articles of every category of a recent article that is not fetched yet
        Iterator i = recentCategoryIds.iterator();
        while(i.hasNext()) {
            // This local variable shadows the categoryId field inside the loop.
            String categoryId = (String) i.next();
            if (!FetchStateUtils.isCategoryFetched(categoryId)) {
                ArticleListFetcher fetcher = new ArticleListFetcher(categoryId, 99, (String) null);
                fetcher.start();
                // The category is marked fetched as soon as its fetch starts, not when it
                // finishes. As a result, ArticleListFragment does not start a second fetch for it.
                FetchStateUtils.setCategoryFetched(categoryId);
            }
        }
        // Recent articles show only on the parent screen and only if any exist. The list is filled
        // once here, and neither the broadcast nor onResume refreshes it.
        if(recentArticles.size() > 0 && parentCategory) {
            articleList.setVisibility(View.VISIBLE);
            articleAdapter = new ArticleAdapter(null, new ArticleSelectListener() {
                @Override
                public void onArticleSelected(Article article) {
                    // Updates the recent-article record for the chosen article before opening the
                    // article screen.
                    ChatUtils.updateRecentArticle(article.getId());
                    Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                    intent.putExtra("article_id", article.getId());
                    startActivity(intent);
                }
            });
            articleList.setAdapter(articleAdapter);
            articleList.setHasFixedSize(true);
            articleList.setNestedScrollingEnabled(false);
            articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
            articleAdapter.setArticles(recentArticles);
        } else {
            articleList.setVisibility(View.GONE);
        }
        // Handles chat the same way as the article list: it opens the chat screen with "chid" set
        // to the open chat's id or to "temp_chid", or it shows a chat-unavailable toast.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SalesIQChat chat = ChatUtils.getOpenChat();
                if (ChatUtils.canContinueChat(chat) || ChatConfig.isOfflineChatAllowed()) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    if (chat != null && chat.getChatId() != null) {
                        intent.putExtra("chid", chat.getChatId());
                    } else {
                        intent.putExtra("chid", "temp_chid");
                    }
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), StringRes.chat_unavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_categories, container, false);
        // Mirrors the root horizontally for right-to-left locales and sets the rotation to 0
        // otherwise.
        if (LayoutDirectionUtils.isRtl()) {
            view.setRotationY(180);
        } else {
            view.setRotationY(0);
        }

        scrollView = (NestedScrollView) view.findViewById(IdRes.scroll_view);
        categoryList = (RecyclerView) view.findViewById(IdRes.recycler_view);
        articleList = (RecyclerView) view.findViewById(IdRes.recent_articles);
        emptyLayout = (LinearLayout) view.findViewById(IdRes.empty_layout);
        footerText = (TextView) view.findViewById(IdRes.footer_text);
        footerText.setTypeface(ChatConfig.getRegularTypeface());
        chatLayout = (RelativeLayout) view.findViewById(IdRes.chat_button);
        chatLayout.setBackground(ColorUtils.createBackground(Color.TRANSPARENT, ColorUtils.getAttrColor(chatLayout.getContext(), ColorRes.chat_button_background), ChatConfig.dpToPx(4), 0, 0));
        chatIcon = (ImageView) view.findViewById(IdRes.chat_button_icon);
        chatIcon.setColorFilter(ColorUtils.getAttrColor(chatIcon.getContext(), ColorRes.chat_button_icon));
        chatPromptText = (TextView) view.findViewById(IdRes.chat_button_text);
        chatPromptText.setTypeface(ChatConfig.getMediumTypeface());
        loadingBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getAccentColor(getContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The local broadcaster is obtained from the activity, so the unregister call is skipped
        // when none is attached.
        if(getActivity() != null) {
            LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The default title is used when fragment titles are disabled or no title was given. The
        // action bar branch runs only when an action bar exists.
        if (getActivity() != null && (!((SalesIQActivity) getActivity()).isFragmentTitleEnabled() || title == null)) {
            ((SalesIQActivity) getActivity()).showDefaultTitle();
        } else if (getActivity() != null && ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        // Registration needs the activity, while refreshContent and updateFooter below run either
        // way.
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            LocalBroadcaster.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        }
        // The receiver is unregistered while paused, so the screen is refreshed here, after the
        // registration, to pick up changes missed in that time.
        refreshContent(categoryId);
        updateFooter();
    }

    @Override
    public boolean useToolbar() {
        return false;
    }
}
