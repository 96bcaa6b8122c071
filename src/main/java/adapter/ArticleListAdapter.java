/*
 * Shows articles as tappable entries. The list comes from the constructor or setArticles, each
 * created holder gets the click listener, and each bind hands the holder the article at its
 * position. The adapter keeps the caller's list itself, so later edits to it appear only after
 * setArticles or another notify call.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat2.EntryViewHolder;
import app.form.Article;
import app.listener.ArticleClickListener;
import app.res.R;

/**
 * The articles of a category (or all), one EntryViewHolder row each.
 */
public class ArticleListAdapter extends RecyclerView.Adapter<EntryViewHolder> {
    private ArrayList<Article> articles;
    private final ArticleClickListener listener;

    public ArticleListAdapter(ArrayList<Article> articles, ArticleClickListener listener) {
        this.articles = articles;
        this.listener = listener;
    }

    /**
     * Swaps the list and redraws all rows, because no finer change is reported. Null is accepted
     * and counts as empty.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        holder.bindEntry(articles.get(position));
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }
}
