/*
 * Shows a question card whose options appear as tappable tags and whose footer sends the user's
 * choice through an ItemCallback. bind resets the selection lists and writes the question text. It
 * rebuilds the tags only for the last message with meta while the chat status is 2, 5 or 6;
 * otherwise the tags stay hidden. Each tag tap updates the selection lists and the footer's
 * visibility, and a footer tap makes onClick join the chosen texts and send them. The selection
 * type given at construction decides whether taps toggle many options or keep one.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ui.customviews.FlowLayout;

import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.TextBinder;
import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.json.JsonUtils;
import app.listener.ActionListener;
import app.listener.ItemCallback;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.IdRes;
import app.support.ColorUtils;

public class SelectFieldViewHolder extends BaseViewHolder implements View.OnClickListener {

    private ConstraintLayout container;
    
    private ImageView iconView;
    
    private TextView titleView;

    private final RelativeLayout topRow;
    
    private FlowLayout tagsLayout;
    private final RelativeLayout bottomRow;
    private ImageView arrowView;

    private LinearLayout footerLayout;
    
    private TextView subtitleView;
    private TextView valueView;
    private TextView footerText;

    private ItemCallback selectionListener;
    private ActionListener itemHandler;
    /**
     * Holds the chosen text in single-select mode; after any tap it holds exactly one entry.
     */
    private ArrayList<String> selectedTexts = new ArrayList<>();
    /**
     * Holds the chosen options in multi-select mode. Each is a map with one "text" key, so each
     * becomes a JSON object when sent.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();
    private ChatMessage.MessageType selectionAction;
    /**
     * True only for WidgetMultiSelect; every other selection type gives single select.
     */
    private boolean multiSelect=false;

    public SelectFieldViewHolder(View itemView, boolean isLeft, ItemCallback selectionListener, ChatMessage.MessageType selectionAction, ActionListener itemHandler) {
        super(itemView, isLeft);
        // The callback goes both to the base holder and into selectionListener, which onClick uses
        // to send the choice.
        setItemCallback(selectionListener);
        this.selectionListener = selectionListener;
        this.selectionAction = selectionAction;
        this.multiSelect = selectionAction == ChatMessage.MessageType.WidgetMultiSelect;
        this.itemHandler = itemHandler;
        container = itemView.findViewById(IdRes.select_container);
        ConstraintLayout.LayoutParams chatParam = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        chatParam.width = getItemWidth();
        container.setLayoutParams(chatParam);
        container.setOnClickListener(null);
        iconView = itemView.findViewById(IdRes.select_icon);
        titleView = itemView.findViewById(IdRes.select_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);
        tagsLayout = itemView.findViewById(IdRes.select_tags);
        topRow = itemView.findViewById(IdRes.select_top_row);
        bottomRow = itemView.findViewById(IdRes.select_bottom_row);
        arrowView = itemView.findViewById(IdRes.select_arrow);
        footerLayout = itemView.findViewById(IdRes.select_footer);
        // getBackground() is dereferenced, so the footer layout must define a background drawable.
        // SRC_ATOP tints it with the widget_background colour.
        footerLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(footerLayout.getContext(), ColorRes.widget_background), PorterDuff.Mode.SRC_ATOP);
        subtitleView = itemView.findViewById(IdRes.select_subtitle);
        subtitleView.setTypeface(ChatConfig.getMediumTypeface());
        valueView = itemView.findViewById(IdRes.select_value);
        valueView.setTypeface(ChatConfig.getRegularTypeface());
        footerText = itemView.findViewById(IdRes.select_footer_text);
        footerText.setTypeface(ChatConfig.getRegularTypeface());
    }

    /**
     * Converts val from dp with ChatConfig.dpToPx and stores it as the footer text's bottom
     * margin. The footer text's layout params must be margin params, or the cast fails.
     */
    private void applyBottomMargin(int val){
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) footerText.getLayoutParams();
        params.bottomMargin = ChatConfig.dpToPx(val);
        footerText.setLayoutParams(params);
    }

    @Override
    public void bind(SalesIQChat chat, final ChatMessage message) {
        super.bind(chat, message);

        container.setMaxWidth(getItemWidth());

        // Leaves 28dp of the card's maximum width beside the title. With a 300px limit at density
        // 1, the title may take up to 272px.
        titleView.setMaxWidth(container.getMaxWidth() - ChatConfig.dpToPx(28));

        // Without this, a recycled holder would carry picks from the message it showed before.
        selectedTexts.clear();
        selectedItems.clear();

        TextBinder.bindText(titleView,message.getMessage(),isLeft);

        topRow.setVisibility(View.GONE);

        if(message.getMeta()!=null){
            message.getMeta().getInputCard();
        }

        iconView.setVisibility(View.GONE);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemHandler.onIconClick(message);
            }
        });

        tagsLayout.setVisibility(View.GONE);

        footerLayout.setVisibility(View.GONE);

        tagsLayout.setPadding(0, 0, 0, 0);

        if (message.getMeta() != null) {
            // Fresh tags are built only for the latest message while the chat status is 2, 5 or 6.
            // removeAllViews runs first, so options never pile up across binds.
            if (message.isLast() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
                message.getMeta().getDisplayCard();
                tagsLayout.removeAllViews();
                tagsLayout.setVisibility(View.VISIBLE);
                if (message.getMeta().getOptions() != null) {
                    for (String option : message.getMeta().getOptions()) addOption(option);
                }
            }
        }
        if (isLeft) {
            // The value text colour follows the side: value_text_next when isLeft, value_text
            // otherwise.
            valueView.setTextColor(ColorUtils.getAttrColor(valueView.getContext(), ColorRes.value_text_next));
        } else {
            valueView.setTextColor(ColorUtils.getAttrColor(valueView.getContext(), ColorRes.value_text));
        }
        bindFooter(message, true, container, valueView, footerText, true);

        // The footer's visibility is read after bindFooter, so the margin follows whatever
        // state that leaves. The margin is 4dp while the footer shows and 10dp otherwise.
        if(footerLayout.getVisibility() == View.VISIBLE ){
            applyBottomMargin(4);
        }else {
            applyBottomMargin(10);
        }
    }

    /**
     * An option to tap: a single select keeps the last tap, a multi select toggles. The footer sends
     * the choice once there is one.
     */
    private void addOption(String option) {
        TextView optionView = new TextView(tagsLayout.getContext());
        optionView.setText(option);
        optionView.setPadding(ChatConfig.dpToPx(10), ChatConfig.dpToPx(6), ChatConfig.dpToPx(10), ChatConfig.dpToPx(6));
        optionView.setOnClickListener(v -> {
            // Hashtable equality compares contents, so a new map with the same text matches an
            // entry already in selectedItems.
            Hashtable<String, String> item = new Hashtable<>();
            item.put("text", option);
            // In single select, every tag is deselected and the earlier text dropped before the
            // tapped option is stored.
            if (!multiSelect) {
                selectedTexts.clear();
                for (int i = 0; i < tagsLayout.getChildCount(); i++) tagsLayout.getChildAt(i).setSelected(false);
            }
            // In multi select, a tap on a picked option removes it and deselects the tag, and a
            // tap on an unpicked one adds it. With A and B picked, tapping A leaves only B.
            if (multiSelect && selectedItems.remove(item)) {
                v.setSelected(false);
            } else {
                if (multiSelect) selectedItems.add(item); else selectedTexts.add(option);
                v.setSelected(true);
            }
            // The footer shows while either list has an entry, and hides again when the last
            // multi-select pick is removed.
            footerLayout.setVisibility(selectedItems.isEmpty() && selectedTexts.isEmpty() ? View.GONE : View.VISIBLE);
            footerLayout.setOnClickListener(this);
        });
        tagsLayout.addView(optionView);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        // Only a click on the footer acts; the footer's listener is attached by the first tag tap.
        if (viewId == footerLayout.getId()) {
           if (multiSelect) {
                if (!selectedItems.isEmpty() && selectionListener != null) {
                    ArrayList<String> vals = new ArrayList<>();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        vals.add(selectedItems.get(i).get("text"));
                    }
                    // With B then A picked, the text sent is "B, A" and the JSON is a list of two
                    // objects, each with a text key.
                    selectionListener.sendMessage(TextUtils.join(", ", vals), ChatMessage.MessageType.WidgetMultiSelect, JsonUtils.toJson(selectedItems), null);
                }
            } else {
                // This path sends the holder's own selection type, with the plain text list as the
                // JSON payload.
                if (!selectedTexts.isEmpty() && selectionListener != null)
                    selectionListener.sendMessage(TextUtils.join(", ", selectedTexts), selectionAction, JsonUtils.toJson(selectedTexts), null);
            }
        }
    }
}
