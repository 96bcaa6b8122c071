/*
 * Builds a message card whose header spans the full width. Its body holds two list rows, a
 * flexible chip area and two labels. The constructor finds the views and gives the content and
 * both rows rounded backgrounds in theme colours. It also makes the first row a horizontal list
 * that snaps to items. bind writes the message text into the title through TextBinder and puts the
 * message time into both labels.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import app.chat.TextBinder;
import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.IdRes;
import app.support.ColorUtils;

public class ChipGroupViewHolder extends BaseViewHolder {

    private ConstraintLayout headerLayout;
    private TextView titleView;

    private ConstraintLayout contentLayout;
    private LinearLayout firstRow;
    private RecyclerView firstList;
    private LinearLayoutManager firstManager;
    private TextView subtitleView;

    private MobilistenFlexboxLayout flexLayout;

    private LinearLayout secondRow;
    private RecyclerView secondList;
    private LinearLayoutManager secondManager;
    private TextView captionView;

    private TextView leftLabel, rightLabel;

    private ActionListener itemHandler;
    private int scrollOffset = 0;

    public ChipGroupViewHolder(View itemView, boolean isLeft, ActionListener itemHandler) {
        super(itemView, isLeft);
        this.itemHandler = itemHandler;
        headerLayout = itemView.findViewById(IdRes.chip_header);
        ConstraintLayout.LayoutParams headerParam = (ConstraintLayout.LayoutParams) headerLayout.getLayoutParams();
        // The header uses the base holder's full width, not the item width that ActionViewHolder
        // applies to its card.
        headerParam.width = getFullWidth();
        headerLayout.setLayoutParams(headerParam);

        contentLayout = itemView.findViewById(IdRes.chip_content);
        // The content area and the first row both use the chip_row_background colour, with a 12dp
        // value passed to createBackground. The second row uses chip_secondary_background instead.
        contentLayout.setBackground(ColorUtils.createBackground(0, ColorUtils.getAttrColor(contentLayout.getContext(), ColorRes.chip_row_background), ChatConfig.dpToPx(12), 0, 0));
        firstRow = itemView.findViewById(IdRes.chip_first_row);
        firstRow.setBackground(ColorUtils.createBackground(0, ColorUtils.getAttrColor(firstRow.getContext(), ColorRes.chip_row_background), ChatConfig.dpToPx(12), 0, 0));
        flexLayout = itemView.findViewById(IdRes.chip_flex);
        secondRow = itemView.findViewById(IdRes.chip_second_row);
        secondRow.setBackground(ColorUtils.createBackground(0, ColorUtils.getAttrColor(secondRow.getContext(), ColorRes.chip_secondary_background), ChatConfig.dpToPx(12), 0, 0));
        firstList = firstRow.findViewById(IdRes.chip_first_list);
        // Horizontal and not reversed, so the first row's items run left to right in one scrolling
        // line.
        firstManager = new LinearLayoutManager(firstList.getContext(), LinearLayoutManager.HORIZONTAL, false);
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        // LinearSnapHelper makes a fling settle with the nearest item centred instead of stopping
        // part way between items.
        snapHelper.attachToRecyclerView(firstList);
        titleView = itemView.findViewById(IdRes.chip_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);
        captionView = itemView.findViewById(IdRes.chip_caption);
        captionView.setTypeface(ChatConfig.getMediumTypeface());
        subtitleView = itemView.findViewById(IdRes.chip_subtitle);
        subtitleView.setTypeface(ChatConfig.getRegularTypeface());
        secondList = itemView.findViewById(IdRes.chip_second_list);
        // getBackground() is dereferenced, so the layout must give secondList a background
        // drawable. SRC_ATOP paints the widget_background colour over that drawable's pixels and
        // keeps its shape.
        secondList.getBackground().setColorFilter(ColorUtils.getAttrColor(secondList.getContext(), ColorRes.widget_background), PorterDuff.Mode.SRC_ATOP);
        secondManager = new LinearLayoutManager(secondList.getContext());
        applyTextStyle(titleView);
        applyTextStyle(subtitleView);
        leftLabel = itemView.findViewById(IdRes.chip_left_label);
        leftLabel.setTypeface(ChatConfig.getRegularTypeface());
        rightLabel = itemView.findViewById(IdRes.chip_right_label);
        rightLabel.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, final ChatMessage message) {
        super.bind(chat, message);

        // The title goes through TextBinder with this holder's isLeft flag, not through a plain
        // setText.
        TextBinder.bindText(titleView,message.getMessage(),isLeft);

        if(message.getMeta()!=null)
            message.getMeta().getInputCard();

        String time = message.getTimeText();

        // Both labels get the same time text on every bind, so neither keeps a value from an
        // earlier message when the holder is reused.
        leftLabel.setText(time);
        rightLabel.setText(time);
    }
}
