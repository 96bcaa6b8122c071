/*
 * Shows an article-link card for a chat message, with a label, the article title and the message
 * time on a rounded background. The constructor finds and styles the views once. bind clears and
 * refills the texts from the message meta, then sets a tap handler on the card. That handler opens
 * the article through ChatUtils.openArticle in the session's current activity. Nothing is opened
 * when the meta or its article id is null.
 */
package app.chat2;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.listeners.OpenArticleListener;

import app.config.ChatConfig;

import app.core.ChatSession;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;

import app.form.SalesIQChat;

import app.listener.ActionListener;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.support.ChatUtils;
import app.support.ColorUtils;

public class ArticleHolder extends BaseViewHolder implements View.OnClickListener {

    private LinearLayout container;
    private LinearLayout cardLayout;
    private TextView labelView;

    private TextView titleView;
    private ImageView iconView;
    private TextView subtitleView;
    private TextView timeView;

    public ArticleHolder(View itemView, boolean isLeft, ItemCallback messageListener, ActionListener actionListener) {
        super(itemView, isLeft);
        super.setItemCallback(messageListener);

        container = itemView.findViewById(IdRes.c_card);
        // The cast requires a ConstraintLayout parent. The width comes from getMaxCardWidth and the
        // height wraps content.
        ConstraintLayout.LayoutParams cardLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        cardLayoutParams.width = getMaxCardWidth();
        cardLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(cardLayoutParams);

        cardLayout = itemView.findViewById(IdRes.lay_article);
        cardLayout.setBackground(ColorUtils.createBackground(0, ColorUtils.getAttrColor(cardLayout.getContext(), ColorRes.sc_neo_agent_bg), ChatConfig.dpToPx(12), 0, Color.WHITE));
        labelView = itemView.findViewById(IdRes.txt_card_label);
        // Colours are resolved from theme attributes through each view's own context, so they
        // follow the active theme.
        labelView.setTextColor(ColorUtils.getAttrColor(labelView.getContext(), ColorRes.colorAccent));
        labelView.setTypeface(ChatConfig.getMediumTypeface());
        titleView = itemView.findViewById(IdRes.txt_article_title);
        titleView.setTextColor(ColorUtils.getAttrColor(titleView.getContext(), android.R.attr.textColorPrimary));
        titleView.setTypeface(ChatConfig.getMediumTypeface());
        iconView = itemView.findViewById(IdRes.img_card_icon);
        subtitleView = itemView.findViewById(IdRes.txt_card_subtitle);
        subtitleView.setTextColor(ColorUtils.getAttrColor(subtitleView.getContext(), android.R.attr.textColorSecondary));
        subtitleView.setTypeface(ChatConfig.getRegularTypeface());
        timeView = itemView.findViewById(IdRes.txt_time);
        timeView.setTextColor(ColorUtils.getAttrColor(timeView.getContext(), ColorRes.sc_neo_faded_text));
        timeView.setTypeface(ChatConfig.getRegularTypeface());
    }

    /**
     * Opens the article only when the meta and its article id are both present, passing the title,
     * department id and source id along with it. Both callbacks are empty, so neither success nor
     * failure changes this card.
     */
    private void openArticle(ChatMessage message, View v) {
        if(message.getMeta() != null && message.getMeta().getArticleId() != null) {
            // The activity is read from the session at tap time, not captured in bind, so the
            // article opens in whichever activity is current when the card is tapped.
            ChatUtils.openArticle(ChatSession.getInstance().getCurrentActivity(), message.getMeta().getArticleId(),
                    message.getMeta().getTitle(), message.getMeta().getDepartmentId(), message.getMeta().getSourceId(), new OpenArticleListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        // A recycled view is cleared first, so with null meta or a null type the label, title and
        // time stay empty. The click listener is still replaced below.
        labelView.setText(null);
        titleView.setText(null);
        timeView.setText(null);
        if(message.getMeta() != null && message.getMeta().getType() != null) {
            message.getMeta().getImageUrl();
            message.getMeta().shouldOpenArticle();
            String type = message.getMeta().getType();
            // The label is set only for type "article", ignoring case. Other types show none.
            if(type != null && type.equalsIgnoreCase("article")) {
                labelView.setText(labelView.getContext().getResources().getString(StringRes.sc_neo_article));
            }

            // Title and time are set for any non-null type. For example, "Article" shows label,
            // title and time, while a type such as "other" shows title and time with an empty
            // label.
            titleView.setText(message.getMeta().getTitle());
            String time = message.getTimeText();
            timeView.setText(time);
        }
        // The lambda captures this bind's message. Replacing the listener on every bind keeps a
        // recycled card from opening the article of an earlier message.
        container.setOnClickListener((view) -> openArticle(message, view));
    }
}
