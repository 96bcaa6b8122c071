/*
 * Shows help categories as tappable rows. The list is taken by reference from the constructor or
 * setCategories. Every created holder shares the one click listener, and each bind passes the
 * category at that position.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.chat2.SectionViewHolder;
import app.form.Category;
import app.listener.CategoryClickListener;
import app.res.R;

/**
 * The help categories, one SectionViewHolder row each.
 */
public class CategoryAdapter extends RecyclerView.Adapter<SectionViewHolder> {
    private ArrayList<Category> categories;
    private final CategoryClickListener listener;

    public CategoryAdapter(ArrayList<Category> categories, CategoryClickListener listener) {
        this.categories = categories;
        this.listener = listener;
    }

    /**
     * Replaces the list and redraws every row, because no finer change is reported. Null leaves
     * the list showing no rows, through the check in getItemCount.
     */
    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        holder.bindSection(categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }
}
