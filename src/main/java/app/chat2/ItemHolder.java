/*
 * Binds one article row in a list: an optional section heading, the article's formatted count, and
 * a tap that passes the article to an ArticleSelectListener.
 */
package app.chat2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ChatConfig;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;

import app.form.Article;

import app.listener.ArticleSelectListener;

import app.support.ChatUtils;
import app.support.ColorUtils;

import app.shape.ShapeUtils;

public class ItemHolder extends RecyclerView.ViewHolder {

    private LinearLayout rowLayout;

    private TextView titleView;
    private TextView countView;

    private ArticleSelectListener listener;

    public ItemHolder(View itemView, ArticleSelectListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = itemView.findViewById(IdRes.txt_article_section);
        titleView.setTypeface(ChatConfig.getMediumTypeface());
        countView = itemView.findViewById(IdRes.txt_article_count);
        countView.setTypeface(ChatConfig.getRegularTypeface());
        rowLayout = itemView.findViewById(IdRes.l_article_row);
        ShapeUtils.applyBackground(rowLayout, ColorUtils.getAttrColor(rowLayout.getContext(), ColorRes.sc_neo_bg));
    }

    public void bindItem(final Article article, boolean isLatestTitle, boolean isRecommededTitle) {
        // Only rows flagged as the first of a group show a heading. If both flags are true the
        // "latest" heading wins, because isLatestTitle is checked first. Other rows hide the
        // heading, so a recycled row loses a stale one.
        if(isLatestTitle || isRecommededTitle) {
            titleView.setVisibility(View.VISIBLE);
            if(isLatestTitle) {
                titleView.setText(StringRes.sc_neo_latest_articles);
            } else {
                titleView.setText(StringRes.sc_neo_recommended_articles);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        countView.setText(ChatUtils.formatCount(article.getCount()));
        // The listener is fixed for each holder, so a holder built with a null listener never gets
        // a row tap handler.
        if(listener != null) {
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onArticleSelected(article);
                }
            });
        }
    }

}
