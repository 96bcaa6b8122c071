/*
 * Sets up a full-width banner row with a background that follows the theme, an image, a title, a
 * subtitle and a close icon. The constructor finds and styles each view once. bind runs the base
 * binding and reapplies the full width as the container's maximum width.
 */
package app.chat2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.model.ChatMessage;
import app.res.IdRes;
import app.support.ColorUtils;

/**
 * Banner message item
 */
public class BannerViewHolder extends BaseViewHolder {

    private ConstraintLayout container;

    private ConstraintLayout backgroundLayout;
    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView closeIcon;

    public BannerViewHolder(View itemView, boolean isLeft) {
        super(itemView, isLeft);

        container = (ConstraintLayout) itemView.findViewById(IdRes.banner_container);
        ConstraintLayout.LayoutParams chatParam = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        chatParam.width = getFullWidth();
        // Wrap-content height lets the banner grow with its text and image instead of keeping the
        // layout's height.
        chatParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(chatParam);

        backgroundLayout = (ConstraintLayout) itemView.findViewById(IdRes.banner_background);
        // The background takes the colour ColorUtils reports for this context, so it follows the
        // active theme.
        backgroundLayout.setBackgroundColor(ColorUtils.getBackgroundColor(itemView.getContext()));
        imageView = (ImageView) itemView.findViewById(IdRes.banner_image);
        titleView = (TextView) itemView.findViewById(IdRes.banner_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        subtitleView = (TextView) itemView.findViewById(IdRes.banner_subtitle);
        subtitleView.setTypeface(ChatConfig.getRegularTypeface());
        closeIcon = (ImageView) itemView.findViewById(IdRes.banner_close);
    }

    @Override
    public void bind(SalesIQChat chat, final ChatMessage message) {
        super.bind(chat, message);

        // The width limit is applied on every bind as well as in the constructor, so it holds each
        // time the holder is reused.
        container.setMaxWidth(getFullWidth());

        if(message.getMeta()!=null)
            message.getMeta().getBanner();
    }
}
