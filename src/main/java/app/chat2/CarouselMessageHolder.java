/*
 * Shows a carousel chat message as a list row: a selectable header, a body with a tinted
 * background, a hidden action icon and a time and status footer. The constructor fixes the
 * container width and styles the views once. bind sets the header text and loads the message's
 * action info, performing it when the message is locked. It then hides the buttons row, caps the
 * container and header widths, and binds the footer. A tap on the hidden action icon reports the
 * bound message to the ActionListener.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.listener.ActionListener;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.res.ColorRes;
import app.res.IdRes;

import app.support.ColorUtils;

import app.form.SalesIQChat;

public class CarouselMessageHolder extends BaseViewHolder {

    private ConstraintLayout container;
    private ImageView actionIcon;
    private TextView headerView;
    private TextView bodyView;
    private LinearLayout buttonsLayout;
    private Gson gson = new Gson();
    private ArrayList<ChatMessage.Carousel.CarouselItem> pendingItems = new ArrayList<>();
    CarouselAdapter adapter = null;
    boolean autoScroll = true;
    int pageIndex = 0;
    int pageCount = 0;
    private RelativeLayout mediaLayout;
    private ImageView closeButton;
    ChatMessage.Carousel.CarouselItem selectedItem = null;
    private TextView leftLabel, rightLabel;
    private ActionListener actionListener;
    private ItemCallback listener;

    public CarouselMessageHolder(View itemView, boolean isLeft, ItemCallback listener, ActionListener actionListener) {
        super(itemView, isLeft);
        this.actionListener = actionListener;
        this.listener = listener;
        container = itemView.findViewById(IdRes.carousel_message_container);
        // The cast requires the container's parent to be a ConstraintLayout. The width is set to
        // getItemWidth() once here, and bind only adds a maximum width.
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getItemWidth();
        container.setLayoutParams(layoutParams);

        actionIcon = itemView.findViewById(IdRes.message_action_icon);
        headerView = itemView.findViewById(IdRes.carousel_message_header);
        headerView.setTypeface(ChatConfig.getRegularTypeface());
        setTextSelectable(headerView);
        bodyView = itemView.findViewById(IdRes.carousel_message_body);
        // The body background is rebuilt from the themed action background color rather than taken
        // from the layout.
        bodyView.setBackground(ColorUtils.createBackground(0, ColorUtils.getAttrColor(bodyView.getContext(), ColorRes.action_background_color), ChatConfig.dpToPx(4.0F), 0, 0));
        bodyView.setTypeface(ChatConfig.getRegularTypeface());
        buttonsLayout = itemView.findViewById(IdRes.carousel_buttons_layout);
        mediaLayout = itemView.findViewById(IdRes.carousel_media_layout);
        closeButton = itemView.findViewById(IdRes.carousel_close_button);
        // SRC_ATOP keeps the close icon's shape and paints it in the themed close icon color.
        closeButton.setColorFilter(ColorUtils.getAttrColor(closeButton.getContext(), ColorRes.carousel_close_icon_color), PorterDuff.Mode.SRC_ATOP);
        leftLabel = itemView.findViewById(IdRes.carousel_message_time);
        leftLabel.setTypeface(ChatConfig.getRegularTypeface());
        rightLabel = itemView.findViewById(IdRes.carousel_message_status);
        rightLabel.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        // The side flag passed here is always true, whatever isLeft is, so the header text is
        // bound the same way for both sides.
        TextBinder.bindText(headerView, message.getMessage(), true);
        if (message.getActionInfo() != null) message.getActionInfo().load();
        actionIcon.setVisibility(View.GONE);
        // Replaced on every bind so the hidden icon reports this bind's message when the holder is
        // reused.
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onActionClick(message);
            }
        });

        // No chat status is checked here. Any locked message with action info has that action
        // performed again on every bind, including rebinds while scrolling.
        if (message.isLocked() && (message.getActionInfo() != null)) {
            message.getActionInfo().perform();
        }

        // Hidden on every bind; no code in this class makes it visible again.
        buttonsLayout.setVisibility(View.GONE);
        container.setMaxWidth(getBubbleMaxWidth());
        // The header gets 28dp less than the bubble. For example, with a bubble max of 800px and
        // dpToPx(28) returning 56px at density 2, the header is capped at 744px.
        headerView.setMaxWidth(getBubbleMaxWidth() - ChatConfig.dpToPx(28.0F));
        bindFooter(message, true, container, leftLabel, rightLabel, true);
    }

    abstract class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    }
}
