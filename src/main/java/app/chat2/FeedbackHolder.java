/*
 * Binds a feedback card with the message text as title, the message time as body, and a share
 * button. Tapping the button opens an ArticleFragment that carries the message meta as JSON. bind
 * stores the message in a field so the later tap handler can reach it. It shows the share button
 * only for interactive messages while the chat status is 2, 5 or 6. onClick waits 200 ms, then
 * adds the fragment over the activity content and pushes it on the back stack.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.res.ColorRes;
import app.res.IdRes;

import app.form.SalesIQChat;

import app.help.ArticleFragment;

import app.json.JsonUtils;

import app.listener.ActionListener;
import app.listener.FragmentCallback;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.support.ColorUtils;

public class FeedbackHolder extends BaseViewHolder implements View.OnClickListener {

    private ConstraintLayout container;

    private TextView titleView;
    private ImageView iconView;
    private View shareButton;
    private TextView subtitleView;
    private TextView bodyView;

    /**
     * Set on every bind and read by onClick, so a tap always serialises the meta of the message
     * most recently bound to this holder.
     */
    private ChatMessage message;

    private ItemCallback messageListener;
    private ActionListener actionListener;

    public FeedbackHolder(View itemView, boolean isLeft, ItemCallback messageListener, int size, ActionListener actionListener) {
        super(itemView, isLeft);
        super.setItemCallback(messageListener);
        this.messageListener = messageListener;
        this.actionListener = actionListener;
        container = itemView.findViewById(IdRes.sc_chat_feedback_primary);
        MobilistenFlexboxLayout developerActionLayout = itemView.findViewById(IdRes.l_developer_action);

        iconView = itemView.findViewById(IdRes.icon_info);

        titleView =itemView.findViewById(IdRes.txt_widget_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);

        shareButton = itemView.findViewById(IdRes.btn_widget_share);
        shareButton.getBackground().setColorFilter(ColorUtils.getAttrColor(shareButton.getContext(), ColorRes.sc_neo_widget_stroke), PorterDuff.Mode.SRC_ATOP);

        subtitleView = itemView.findViewById(IdRes.txt_feedback_subtitle);
        subtitleView.setTypeface(ChatConfig.getMediumTypeface());

        bodyView = itemView.findViewById(IdRes.txt_feedback_body);
        bodyView.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);

        container.setMaxWidth(getMaxCardWidth());

        this.message = message;

        TextBinder.bindText(titleView, message.getMessage(), isLeft);

        if(message.getMeta() != null) {
            message.getMeta().getCard();
        }

        iconView.setVisibility(View.GONE);
        // The icon's listener is rebound to the current message on every bind, even though the
        // icon is hidden just above.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onInfoClick(message);
            }
        });
        // chat is used without a null check, so bind needs a non-null chat whenever the message is
        // interactive. Any other status, or a non-interactive message, hides the button and resets
        // a recycled card.
        if(message.isInteractive() && (chat.getStatus() == 2 || chat.getStatus() == 6
        || chat.getStatus() == 5)) {
            shareButton.setVisibility(View.VISIBLE);
            message.getMeta().getOptions();
            shareButton.setOnClickListener(this);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        String body = message.getTimeText();

        // The width switches to WRAP_CONTENT, while the setMaxWidth call above still caps it. The
        // card therefore shrinks to its content, up to getMaxCardWidth.
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        containerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bodyView.setVisibility(View.VISIBLE);
        bodyView.setText(body);
        container.setLayoutParams(containerLayoutParams);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == shareButton.getId()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The button's context must be an AppCompatActivity, or this cast throws a
                    // ClassCastException.
                    FragmentManager fragmentManager = ((AppCompatActivity) shareButton.getContext()).getSupportFragmentManager();
                    ArticleFragment articleFragment = new ArticleFragment();
                    articleFragment.setCallback(new FragmentCallback() {

                    });

                    Bundle data = new Bundle();
                    data.putString("data", JsonUtils.getInstance().toJson(message.getMeta()));
                    articleFragment.setArguments(data);

                    // android.R.id.content is the activity's root content view, so the fragment
                    // covers the screen. Adding it to the back stack lets Back remove it.
                    fragmentManager.beginTransaction().add(android.R.id.content, articleFragment).addToBackStack(null).commit();
                }
            }, 200);
        }

    }

}
