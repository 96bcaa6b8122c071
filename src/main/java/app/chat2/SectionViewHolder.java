/*
 * Binds one category row: an icon and arrow chosen by theme, a decoded category name, a count
 * line, and a click that passes the category to a CategoryClickListener. The constructor applies
 * the section background and typefaces once. bindSection sets everything that depends on the
 * category.
 */
package app.chat2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ChatConfig;
import app.form.Category;
import app.listener.CategoryClickListener;
import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringRes;
import app.shape.ShapeUtils;
import app.support.ChatUtils;
import app.support.ColorUtils;

/**
 * Category list item
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout container;
    private ImageView iconView;
    private ImageView arrowView;
    private TextView titleView;
    private TextView countView;
    /**
     * May be null, in which case clicks are dropped.
     */
    private CategoryClickListener listener;

    public SectionViewHolder(View itemView, CategoryClickListener listener) {
        super(itemView);

        this.listener = listener;

        container = (RelativeLayout) itemView.findViewById(IdRes.section_container);
        ShapeUtils.applyBackground(container, ColorUtils.getAttrColor(container.getContext(), ColorRes.section_background));
        titleView = (TextView) itemView.findViewById(IdRes.section_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());

        countView = (TextView) itemView.findViewById(IdRes.section_count);
        countView.setTypeface(ChatConfig.getRegularTypeface());

        iconView = (ImageView) itemView.findViewById(IdRes.section_icon);
        arrowView = (ImageView) itemView.findViewById(IdRes.section_arrow);
    }

    public void bindSection(final Category category) {
        String theme = ColorUtils.getThemeName(iconView.getContext());
        // A theme named DARK, in any case, selects both the dark icon and the dark arrow. Any
        // other name, null included, selects both light versions, so the two never mix.
        if ("DARK".equalsIgnoreCase(theme)) {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.ic_section_dark));
            arrowView.setImageDrawable(arrowView.getContext().getResources().getDrawable(DrawableRes.ic_section_arrow_dark));
        } else {
            iconView.setImageDrawable(iconView.getContext().getResources().getDrawable(DrawableRes.ic_section_light));
            arrowView.setImageDrawable(arrowView.getContext().getResources().getDrawable(DrawableRes.ic_section_arrow_light));
        }

        titleView.setText(ChatUtils.decodeText(category.getName()));

        String countFormat;
        // Counts above 1 use section_count_many, while 1, 0 or a negative use section_count_one.
        // So 5 gives the plural text with 5, and 0 gives the singular text with 0.
        if (category.getCount() > 1) {
            countFormat = String.format(countView.getContext().getString(StringRes.section_count_many), category.getCount());
        } else {
            countFormat = String.format(countView.getContext().getString(StringRes.section_count_one), category.getCount());
        }
        countView.setText(countFormat);

        // The listener is replaced on each bind, so the captured category always matches the row
        // on screen.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCategoryClick(category);
                }
            }
        });
    }
}
