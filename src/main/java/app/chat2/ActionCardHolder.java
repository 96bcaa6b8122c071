/*
 * Binds a chat message to a card. The card shows a fixed "form submitted" title, the message time
 * and an action button. The constructor looks up the views once, sizes the card to getMaxCardWidth
 * and styles the button. bind then sets the texts and decides for each message whether the button
 * shows. Taps on the button go to the ActionListener given at construction.
 */
package app.chat2;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.ChatConfig;

import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;

import app.form.SalesIQChat;

import app.listener.ActionListener;

import app.model.ChatMessage;

import app.support.ColorUtils;

import app.shape.ShapeUtils;

public class ActionCardHolder extends BaseViewHolder {

    private ConstraintLayout container;
    private TextView titleView;
    private TextView actionView;
    private TextView detailView;

    private ActionListener listener;

    public ActionCardHolder(View itemView, boolean isLeft, ActionListener listener) {
        super(itemView, isLeft);
        this.listener = listener;
        container = itemView.findViewById(IdRes.sc_card);
        // The card must sit in a ConstraintLayout or this cast fails. The width is fixed once
        // here, and bind also caps it with setMaxWidth on every call.
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        containerLayoutParams.width = getMaxCardWidth();
        container.setLayoutParams(containerLayoutParams);

        titleView = itemView.findViewById(IdRes.txt_card_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        actionView = itemView.findViewById(IdRes.txt_card_action);
        float radius = ChatConfig.dpToPx(12);
        // only the bottom corners are rounded
        float[] radii = {0f, 0f, 0f, 0f, radius, radius, radius, radius};
        ShapeUtils.applyRoundedBackground(actionView, ColorUtils.getAttrColor(actionView.getContext(), ColorRes.sc_neo_chat_submit_bg), radii);
        actionView.setTypeface(ChatConfig.getMediumTypeface());
        detailView = itemView.findViewById(IdRes.txt_card_detail);
        detailView.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth(getMaxCardWidth());
        titleView.setText(StringRes.sc_neo_chat_form_submitted);
        // The button shows only when a chat is present and its status is 2. A null chat or any
        // other status hides it, which also resets a recycled card that showed it before.
        if(chat != null && chat.getStatus() == 2) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener a tap does nothing instead of throwing.
                    if(listener != null)
                        listener.onActionClick();
                }
            });
        } else {
            actionView.setVisibility(View.GONE);
        }
        detailView.setText(message.getTimeText());
    }
}
