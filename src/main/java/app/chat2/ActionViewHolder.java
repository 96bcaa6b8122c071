/*
 * Renders a chat message as a card with a title, a timestamp line and an optional action button,
 * inside a container sized to the base holder's item width. The constructor finds and styles the
 * views once. bind fills them for each message and decides whether the button shows. A tap on the
 * button is passed to the ActionListener given at construction.
 */
package app.chat2;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.StringRes;
import app.shape.ShapeUtils;
import app.support.ColorUtils;

/**
 * User action
 */
public class ActionViewHolder extends BaseViewHolder {
    /**
     * May be null, in which case onActionClick does nothing.
     */
    private ActionListener actionListener;

    private ConstraintLayout container;

    private TextView titleView;
    private TextView actionView;
    private TextView bodyView;

    private void onActionClick(View view) {
        if (actionListener != null)
            actionListener.onActionClick();
    }

    public ActionViewHolder(View itemView, boolean isLeft, ActionListener actionListener) {
        super(itemView, isLeft);
        this.actionListener = actionListener;

        container = (ConstraintLayout) itemView.findViewById(IdRes.action_container);
        ConstraintLayout.LayoutParams chatParam = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // The card takes the item width the base holder computes, replacing the layout's own
        // width.
        chatParam.width = getItemWidth();
        container.setLayoutParams(chatParam);

        titleView = (TextView) itemView.findViewById(IdRes.action_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());

        actionView = itemView.findViewById(IdRes.action_button);
        actionView.setTypeface(ChatConfig.getMediumTypeface());
        // only the bottom corners are rounded
        float radius = ChatConfig.dpToPx(12.0F);
        ShapeUtils.applyRoundedBackground(actionView, ColorUtils.getAttrColor(actionView.getContext(), ColorRes.action_button_background), new float[]{0.0F, 0.0F, 0.0F, 0.0F, radius, radius, radius, radius});

        bodyView = (TextView) itemView.findViewById(IdRes.action_body);
        bodyView.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);

        titleView.setText(message.getMessage());
        actionView.setText(StringRes.action_button_label);

        // The button shows only when all of these hold: the message is the last one, its meta has
        // showAction exactly TRUE (a null flag counts as false), and the chat status is 1, 5, 6 or
        // 7. Any other case hides it.
        if(message.isLast() && message.getMeta() != null && Boolean.TRUE.equals(message.getMeta().getShowAction())
                && (chat.getStatus() == 1 || chat.getStatus() == 7 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(this::onActionClick);
        } else {
            // GONE also drops the button's space, so the card ends at the body line.
            actionView.setVisibility(View.GONE);
        }

        // The body line shows the message time text rather than any further message content.
        bodyView.setText(message.getTimeText());
    }
}
