/*
 * Shows a star-rating card with ten star buttons, an info icon, and a footer with a label and
 * time. The constructor loads the ten rows and ten icons into parallel arrays in the same order,
 * so index 0 is the lowest rating and index 9 the highest. bind sets the message text and enables
 * the star rows only for interactive messages while the chat status is 2, 5 or 6. It then draws
 * the footer through bindFooter. A tap recolours the stars up to the chosen one, then after 100 ms
 * sends the rating through the ItemCallback.
 */
package app.chat2;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;

import app.form.SalesIQChat;

import app.listener.ActionListener;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.support.ChatUtils;
import app.support.ColorUtils;

public class RatingHolder extends BaseViewHolder implements View.OnClickListener {

    private ConstraintLayout container;
    /**
     * Both arrays must keep this order and length 10, because onClick indexes optionIcons with the
     * count read from the tapped view's tag.
     */
    private RelativeLayout[] optionRows = new RelativeLayout[10];
    private ImageView[] optionIcons = new ImageView[10];
    private ImageView infoIcon;
    private TextView messageView;
    private LinearLayout footerLayout;

    private ItemCallback messageListener;
    private ActionListener actionListener;

    private TextView labelView;
    private TextView timeView;

    public RatingHolder(View itemView, boolean isLeft, ItemCallback messageListener, ActionListener actionListener) {
        super(itemView, isLeft);
        super.setItemCallback(messageListener);
        this.messageListener = messageListener;
        this.actionListener = actionListener;
        container = itemView.findViewById(IdRes.sc_chat_card_primary);
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        containerLayoutParams.width = getMaxCardWidth();
        container.setLayoutParams(containerLayoutParams);


        infoIcon = itemView.findViewById(IdRes.icon_info);

        messageView = itemView.findViewById(IdRes.txt_widget_title);
        messageView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(messageView);

        optionRows[0] = itemView.findViewById(IdRes.btn_rating_bad);
        optionRows[1] = itemView.findViewById(IdRes.btn_rating_2);
        optionRows[2] = itemView.findViewById(IdRes.btn_rating_3);
        optionRows[3] = itemView.findViewById(IdRes.btn_rating_4);
        optionRows[4] = itemView.findViewById(IdRes.btn_rating_5);
        optionRows[5] = itemView.findViewById(IdRes.btn_rating_6);
        optionRows[6] = itemView.findViewById(IdRes.btn_rating_7);
        optionRows[7] = itemView.findViewById(IdRes.btn_rating_8);
        optionRows[8] = itemView.findViewById(IdRes.btn_rating_9);
        optionRows[9] = itemView.findViewById(IdRes.btn_rating_best);

        optionIcons[0] = itemView.findViewById(IdRes.icon_bad);
        optionIcons[1] = itemView.findViewById(IdRes.icon_2);
        optionIcons[2] = itemView.findViewById(IdRes.icon_3);
        optionIcons[3] = itemView.findViewById(IdRes.icon_4);
        optionIcons[4] = itemView.findViewById(IdRes.icon_5);
        optionIcons[5] = itemView.findViewById(IdRes.icon_6);
        optionIcons[6] = itemView.findViewById(IdRes.icon_7);
        optionIcons[7] = itemView.findViewById(IdRes.icon_8);
        optionIcons[8] = itemView.findViewById(IdRes.icon_9);
        optionIcons[9] = itemView.findViewById(IdRes.icon_best);

        footerLayout = itemView.findViewById(IdRes.l_footer);
        LinearLayout timeLayout = itemView.findViewById(IdRes.l_primary_time);
        timeView = itemView.findViewById(IdRes.txt_carousel_primary_time);
        timeView.setTypeface(ChatConfig.getRegularTypeface());
        ConstraintLayout chatCard = itemView.findViewById(IdRes.l_main);
        labelView = itemView.findViewById(IdRes.txt_carousel_primary_label);
        labelView.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);

        TextBinder.bindText(messageView, message.getMessage(), isLeft);

        if(message.getMeta() != null) {
            message.getMeta().getCard();
        }

        infoIcon.setVisibility(View.GONE);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onInfoClick(message);
            }
        });

        // chat is used without a null check here. Row listeners are set only in this branch, and
        // the other branch hides the footer that holds the rows.
        if(message.isInteractive() && (chat.getStatus() == 2 || chat.getStatus() == 6
                || chat.getStatus() == 5)) {
            footerLayout.setVisibility(View.VISIBLE);
            message.getMeta().getOptions();
            for (RelativeLayout optionRow : optionRows) optionRow.setOnClickListener(this);
        } else {
            footerLayout.setVisibility(View.GONE);
        }

        container.setMaxWidth(getMaxCardWidth());
        // The text width is the card width minus 28dp. For example, if dpToPx(28) returns 56, a
        // 300 px card leaves 244 px for text.
        messageView.setMaxWidth(getMaxCardWidth() - ChatConfig.dpToPx(28));

        bindFooter(message, true, container, labelView, timeView, true);
    }

    @Override
    public void onClick(View v) {
        // A view without a tag is ignored, so only rows tagged with a number act as ratings.
        if(v.getTag() == null)
            return;
        // The count is expected to be between 0 and 10, the length of optionIcons.
        final int count = ChatUtils.getIntegerValue(v.getTag());
        // highlight the stars up to the selected one, clear the rest
        for(int i=0;i<count;i++) {
            optionIcons[i].setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableRes.ic_neo_ic_star, ColorUtils.getAttrColor(itemView.getContext(), ColorRes.sc_neo_widget_ic_sel)));
        }

        // With count 3, icons 0 to 2 take the selected tint and icons 3 to 9 the unselected tint.
        // Count 10 tints all ten as selected and skips this loop.
        if(count != 10) {
            for(int i=count;i<10;i++) {
                optionIcons[i].setImageDrawable(ChatUtils.getTintedDrawable(itemView.getContext(), DrawableRes.ic_neo_ic_star, ColorUtils.getAttrColor(itemView.getContext(), ColorRes.sc_neo_widget_ic_unsel)));
            }
        }

        if(messageListener != null) {
            // The Handler binds to the looper of the thread running the tap, so the send runs
            // there 100 ms after the stars are redrawn.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The count goes out both as the message text and as the value, for example
                    // "7" and "7", with a null last argument.
                    messageListener.sendMessage(String.valueOf(count), ChatMessage.MessageType.WidgetStarRating, String.valueOf(count), null);
                }
            }, 100);
        }
    }

}
