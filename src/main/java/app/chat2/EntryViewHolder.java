/*
 * Binds an article entry in a list. Each entry has an icon chosen by theme, a decoded title, a
 * count line, an optional numeric badge, and a click that hands the article to an
 * ArticleClickListener. The constructor styles the views and tints the badge icon once. bindEntry
 * runs for each position, sets the content, and replaces the click handler so it refers to the
 * article being shown.
 */
package app.chat2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ChatConfig;
import app.form.Article;
import app.listener.ArticleClickListener;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringRes;
import app.shape.ShapeUtils;
import app.support.ChatUtils;
import app.support.ColorUtils;

/**
 * Clickable article category item
 */
public class EntryViewHolder extends RecyclerView.ViewHolder {
    /**
     * May be null, in which case a click is ignored.
     */
    private ArticleClickListener listener;

    private RelativeLayout container;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView badgeIcon;
    private TextView badgeView;
    private View badgeContainer;

    public EntryViewHolder(View itemView, ArticleClickListener listener) {
        super(itemView);
        this.listener = listener;

        container = (RelativeLayout) itemView.findViewById(IdRes.entry_container);
        ShapeUtils.applyBackground(container, ColorUtils.getAttrColor(container.getContext(), ColorRes.entry_background));

        iconView = itemView.findViewById(IdRes.entry_icon);

        titleView = itemView.findViewById(IdRes.entry_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());

        subtitleView = itemView.findViewById(IdRes.entry_subtitle);
        subtitleView.setTypeface(ChatConfig.getRegularTypeface());

        badgeView = itemView.findViewById(IdRes.entry_badge);
        badgeView.setTypeface(ChatConfig.getRegularTypeface());
        badgeContainer = itemView.findViewById(IdRes.entry_badge_container);
        badgeIcon = itemView.findViewById(IdRes.entry_badge_icon);
        // Tinted once here, since the badge icon's image is the same for every article and only
        // its visibility changes per bind.
        badgeIcon.setImageDrawable(ChatUtils.getTintedDrawable(badgeIcon.getContext(), DrawableRes.ic_badge, ColorUtils.getAttrColor(container.getContext(), ColorRes.entry_badge_icon)));
    }

    public void bindEntry(final Article article) {
        String theme = ColorUtils.getThemeName(iconView.getContext());
        // Only a theme name equal to DARK, in any letter case, picks the dark icon. Every other
        // name, null included, gets the light one.
        if ("DARK".equalsIgnoreCase(theme)) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.ic_entry_dark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.ic_entry_light));
        }

        titleView.setText(ChatUtils.decodeText(article.getName()));

        String subFormat;
        // The plural string is used only for counts above 1, so counts of 1, 0 and negatives all
        // use the singular format. For example, a count of 3 gives the entry_count_many text with
        // 3 filled in.
        if (article.getCount() > 1) {
            subFormat = String.format(subtitleView.getContext().getString(StringRes.entry_count_many), article.getCount());
        } else {
            subFormat = String.format(subtitleView.getContext().getString(StringRes.entry_count_one), article.getCount());
        }
        subtitleView.setText(subFormat);

        // The container, text and icon are shown or hidden together, so a recycled row never keeps
        // a badge from its previous article.
        if (article.getBadgeCount() > 0) {
            badgeContainer.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.VISIBLE);
            badgeIcon.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(article.getBadgeCount()));
        } else {
            badgeContainer.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);
            badgeIcon.setVisibility(View.GONE);
        }

        // A new listener is set on every bind and captures this article, so a reused row reports
        // the article it now shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onArticleClick(article);
                }
            }
        });
    }
}
