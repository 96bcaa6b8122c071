/*
 * Shows a list of articles in a RecyclerView. The list comes in through the constructor or
 * setArticles and is kept by reference, not copied. Each created row gets the selection listener,
 * and each bind gives the row the article at its position.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat2.ItemHolder;
import app.form.Article;
import app.listener.ArticleSelectListener;
import app.res.R;

/**
 * The recently viewed articles, one ItemHolder row each; the first row carries the header.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ItemHolder> {
    private ArrayList<Article> articles;
    private final ArticleSelectListener listener;

    public ArticleAdapter(ArrayList<Article> articles, ArticleSelectListener listener) {
        this.articles = articles;
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws every row. A null list is allowed and shows no rows.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_article, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Only position 0 gets true as the second argument; the third argument is always false in
        // this adapter.
        holder.bindItem(articles.get(position), position == 0, false);
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }
}
