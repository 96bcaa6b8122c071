/*
 * Lists help articles in a RecyclerView and opens the article screen on a tap, or offers a chat
 * button when the result is empty. onCreateView binds the views. onActivityCreated then reads the
 * arguments, may start a background fetch, attaches the adapter and calls refreshArticles, which
 * decides what is visible. A local broadcast on "receivearticles" with the message "articles" runs
 * refreshArticles again. Its receiver is registered in onResume and removed in onPause, so such
 * updates are handled only while the screen is resumed.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.activities.SalesIQActivity;

import java.util.ArrayList;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringRes;

import app.config.ChatConfig;

import adapter.ArticleListAdapter;

import app.broadcast.LocalBroadcaster;

import app.form.Article;
import app.form.SalesIQChat;

import app.listener.ArticleClickListener;

import app.support.ArticleListFetcher;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.FetchStateUtils;
import app.support.LayoutDirectionUtils;

/**
 * Shows the articles of one category, or a search's hits. categoryId comes from the arguments and
 * is null when this screen is opened from HelpHostFragment. It uses the same three states (list,
 * empty, spinner) as CategoryFragment.
 */
public class ArticleListFragment extends BaseHelpFragment {

    /**
     * Holds the "title" argument. When it is null, onResume shows the activity's default title
     * instead.
     */
    private String title = null;

    private RecyclerView articleList;
    private ArticleListAdapter articleAdapter;
    private String categoryId;
    /**
     * When this is non-null, no fetch is started and an empty result counts as final.
     */
    private ArrayList<Article> searchList;
    private LinearLayout emptyLayout;
    private RelativeLayout chatLayout;
    private ImageView icon;
    private ProgressBar loadingBar;
    private TextView chatPromptText;


    /**
     * Broadcasts on the same action that carry any other message are ignored.
     */
    private BroadcastReceiver articlesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("articles")) {
                refreshArticles();
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    Log.e("Mobilisten", e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Does nothing until onActivityCreated has created the adapter. For example, when there are no
     * stored articles and the category is not yet marked fetched, the third branch keeps the
     * spinner showing until a later call finds articles or finds the category marked fetched.
     */
    private void refreshArticles() {
        if (articleAdapter == null) {
            return;
        }
        // A search's hits (argument "searchList") take the place of the stored articles.
        ArrayList<Article> articles = searchList != null ? searchList : ChatUtils.getArticles(categoryId);
        if (articles != null && articles.size() > 0) {
            articleList.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            articleAdapter.setArticles(articles);
        } else if (searchList != null || FetchStateUtils.isCategoryFetched(categoryId)) {
            articleList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            // The chat button appears only when all four chat checks pass. Its label offers to
            // continue when an open chat exists, and to start a chat otherwise.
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
            articleList.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
        }
        // Also runs in the empty and spinner cases, so the adapter receives the empty or null
        // result too.
        articleAdapter.setArticles(articles);
    }

    /**
     * Returns false until the adapter exists and holds at least one row.
     */
    public boolean hasArticles() {
        return articleAdapter != null && articleAdapter.getItemCount() > 0;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            categoryId = arguments.getString("category_id");
            title = arguments.getString("title");
            // This is an unchecked cast of the serialized list. If the "searchList" key is
            // missing, searchList stays null and the screen shows a normal category list.
            searchList = (ArrayList<Article>) arguments.getSerializable("searchList");
        }
        // A fetch starts only for a list that is not a search's, if the category is not marked
        // fetched and the device is connected.
        // CategoryFragment may already have marked it when it started a fetch for a recent
        // article. Unlike CategoryFragment, this method does not mark the category fetched itself.
        if (searchList == null && !FetchStateUtils.isCategoryFetched(categoryId) && ChatUtils.isConnected()) {
            ArticleListFetcher fetcher = new ArticleListFetcher(categoryId, 99, "");
            fetcher.start();
        }
        // The adapter starts with a null list and is filled by refreshArticles. A tap opens the
        // article screen with the article's id under "article_id".
        articleAdapter = new ArticleListAdapter(null, new ArticleClickListener() {
            @Override
            public void onArticleClick(Article article) {
                Intent intent = new Intent(getActivity(), ArticlesActivity.class);
                intent.putExtra("article_id", article.getId());
                startActivity(intent);
            }
        });
        // articleList was bound in onCreateView, which runs before onActivityCreated.
        articleList.setAdapter(articleAdapter);
        articleList.setHasFixedSize(true);
        articleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshArticles();
        // Opens the chat screen when the open chat can continue or offline chat is allowed. The
        // "chid" extra carries the chat's id, or "temp_chid" when there is no chat or it has no
        // id. Otherwise a short toast reports that chat is unavailable.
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
        View view = inflater.inflate(LayoutIds.fragment_articles, container, false);
        // Rotating the root 180 degrees about the Y axis mirrors the layout horizontally for
        // right-to-left locales. In the other case, the rotation is set explicitly to 0.
        if (LayoutDirectionUtils.isRtl()) {
            view.setRotationY(180);
        } else {
            view.setRotationY(0);
        }
        articleList = (RecyclerView) view.findViewById(IdRes.recycler_view);
        emptyLayout = (LinearLayout) view.findViewById(IdRes.empty_layout);
        chatLayout = (RelativeLayout) view.findViewById(IdRes.chat_button);
        chatLayout.setBackground(ColorUtils.createBackground(Color.TRANSPARENT, ColorUtils.getAttrColor(chatLayout.getContext(), ColorRes.chat_button_background), ChatConfig.dpToPx(4), 0, 0));
        icon = (ImageView) view.findViewById(IdRes.chat_button_icon);
        icon.setColorFilter(ColorUtils.getAttrColor(icon.getContext(), ColorRes.chat_button_icon));
        chatPromptText = (TextView) view.findViewById(IdRes.chat_button_text);
        chatPromptText.setTypeface(ChatConfig.getMediumTypeface());
        loadingBar = (ProgressBar) view.findViewById(IdRes.progress_bar);
        // Tints the spinner with the accent colour. SRC_ATOP keeps the drawable's shape and
        // replaces its colour.
        loadingBar.getIndeterminateDrawable().setColorFilter(ColorUtils.getAccentColor(getContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no articles broadcast is handled while the
        // screen is paused.
        LocalBroadcaster.getInstance(getActivity()).unregisterReceiver(articlesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcaster.getInstance(getActivity()).registerReceiver(articlesReceiver, new IntentFilter("receivearticles"));
        // The receiver is unregistered while paused, so the list is reloaded here, after the
        // registration, to pick up changes missed in that time.
        refreshArticles();
        // The default title is used when fragment titles are disabled or no title argument was
        // given.
        if (!((SalesIQActivity) getActivity()).isFragmentTitleEnabled() || title == null) {
            ((SalesIQActivity) getActivity()).showDefaultTitle();
        } else {
            ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
        // Asks the activity to rebuild its options menu after the refresh and the title change.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Every help fragment shown here reports false.
     */
    @Override
    public boolean useToolbar() {
        return false;
    }
}
