/*
 * Sets up a chat card with a title, an info line, a section list and a chip list, all looked up
 * once in the constructor. The constructor fixes the card width to getMaxCardWidth and tints the
 * chip container and chip list with the widget stroke colour. It also creates a vertical
 * LinearLayoutManager for each list. bind fills only the title, from the message text through
 * TextBinder, passing the side flag given at construction.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.res.ColorRes;
import app.res.IdRes;

import app.form.SalesIQChat;

import app.listener.ActionListener;

import app.model.ChatMessage;

import app.support.ColorUtils;

public class ChipListHolder extends BaseViewHolder {

    private ConstraintLayout container;

    private TextView titleView;
    private ImageView iconView;
    private TextView infoView;
    private LinearLayout sectionLayout;
    private TextView sectionTitleView;
    private RecyclerView itemList;

    private LinearLayout chipLayout;
    private RecyclerView chipList;

    private TextView footerView;

    private LinearLayoutManager itemLayoutManager;
    private LinearLayoutManager chipLayoutManager;

    private ActionListener listener;

    public ChipListHolder(View itemView, boolean isLeft, ActionListener listener) {
        super(itemView, isLeft);
        this.listener = listener;

        container = itemView.findViewById(IdRes.sc_chat_card_chip_secondary);
        // The cast requires a ConstraintLayout parent. The width is fixed here, while the height
        // wraps the content.
        ConstraintLayout.LayoutParams containerLayoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        containerLayoutParams.width = getMaxCardWidth();
        containerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(containerLayoutParams);

        iconView = itemView.findViewById(IdRes.icon_info);
        titleView =itemView.findViewById(IdRes.txt_widget_title);
        titleView.setTypeface(ChatConfig.getMediumTypeface());
        applyTextStyle(titleView);

        infoView = itemView.findViewById(IdRes.txt_chip_info);
        infoView.setTypeface(ChatConfig.getRegularTypeface());

        sectionLayout = itemView.findViewById(IdRes.l_chip_section);
        sectionTitleView = itemView.findViewById(IdRes.txt_chip_section);
        sectionTitleView.setTypeface(ChatConfig.getMediumTypeface());
        itemList = itemView.findViewById(IdRes.l_chip_list);
        // Each list gets its own manager, since one LinearLayoutManager can serve only one
        // RecyclerView.
        itemLayoutManager = new LinearLayoutManager(itemList.getContext());

        chipLayout = itemView.findViewById(IdRes.l_chip_options);
        // The layout must give both views a background, because getBackground() is used without a
        // null check. SRC_ATOP tints only the drawable's opaque pixels, so its shape is kept.
        chipLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(chipLayout.getContext(), ColorRes.sc_neo_widget_stroke), PorterDuff.Mode.SRC_ATOP);
        chipList = itemView.findViewById(IdRes.l_chips);
        chipList.getBackground().setColorFilter(ColorUtils.getAttrColor(chipList.getContext(), ColorRes.sc_neo_widget_stroke), PorterDuff.Mode.SRC_ATOP);
        chipLayoutManager = new LinearLayoutManager(chipList.getContext());

        applyTextStyle(infoView);
        footerView = itemView.findViewById(IdRes.txt_footer);
        footerView.setTypeface(ChatConfig.getRegularTypeface());


    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);

        TextBinder.bindText(titleView, message.getMessage(), isLeft);

        if(message.getMeta() != null) {
            message.getMeta().getCard();
        }



    }

}
