/*
 * Renders a chat bubble that carries a single-value or range slider widget. The constructor looks
 * up each child view once and applies fonts, colors and backgrounds. bind then decides for each
 * message whether the slider is interactive. When it is, the seek bar is set up from the message's
 * action values, the value text follows the thumbs through updateSliderText, and the submit button
 * sends the chosen values back through the item callback. Otherwise only the title and caption
 * show, and the bubble wraps its content.
 */
package app.chat2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.form.SalesIQChat;

import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;

import app.config.ChatConfig;

import java.util.ArrayList;
import java.util.List;

import app.json.JsonUtils;

import app.listener.ActionListener;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringRes;

import app.chat.TextBinder;

import app.support.ChatUtils;
import app.support.ColorUtils;

public class SliderViewHolder extends BaseViewHolder {

    private TextView titleText;
    private LinearLayout sliderContainer, submitButton;
    private ConstraintLayout contentLayout, rootLayout;
    private RangeSeekBar rangeSeekBar;
    private RelativeLayout sliderLayout;
    private TextView captionText, minText, maxText, valueText, submitLabel, valueLabel;
    private LinearLayout valueRow;

    private ImageView closeIcon;

    /**
     * Fixed when the holder is built, not per message: WidgetSlider means a single thumb, and any
     * other type is handled as a range slider by bind, updateSliderText and the submit handler.
     */
    private ChatMessage.MessageType sliderType;
    private ActionListener clickListener;
    /**
     * The same callback that is handed to the base class, kept here so the submit handler can call
     * sendMessage; when it is null, submit does nothing.
     */
    private ItemCallback messageListener;

    public SliderViewHolder(View itemView, boolean isLeft, ItemCallback itemCallback, ChatMessage.MessageType sliderType, ActionListener clickListener) {
        super(itemView, isLeft);
        super.setItemCallback(itemCallback);
        this.messageListener = itemCallback;
        this.sliderType = sliderType;
        this.clickListener = clickListener;
        rootLayout = itemView.findViewById(IdRes.slider_root);
        rootLayout.setOnClickListener(null);
        closeIcon = itemView.findViewById(IdRes.slider_close);
        titleText = itemView.findViewById(IdRes.slider_title);
        titleText.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleText);
        sliderContainer = itemView.findViewById(IdRes.slider_container);
        contentLayout = itemView.findViewById(IdRes.slider_content);
        submitButton = itemView.findViewById(IdRes.slider_submit);
        submitLabel = itemView.findViewById(IdRes.slider_submit_label);
        // Tints the layout's own background drawable with SRC_ATOP, so the shape keeps its outline
        // but is filled with the themed submit color.
        submitButton.getBackground().setColorFilter(ColorUtils.getAttrColor(submitButton.getContext(), ColorRes.slider_submit_color), PorterDuff.Mode.SRC_ATOP);
        submitLabel.setTypeface(ChatConfig.getBoldTypeface());
        submitLabel.setText(StringRes.submit);
        submitLabel.setTextColor(ColorUtils.getTextColor(submitLabel.getContext()));
        rangeSeekBar = itemView.findViewById(IdRes.slider_seek_bar);
        sliderLayout = itemView.findViewById(IdRes.slider_layout);
        ViewCompat.setBackground(sliderLayout, createBackground());
        valueText = itemView.findViewById(IdRes.slider_value);
        valueText.setTypeface(ChatConfig.getRegularTypeface());
        minText = itemView.findViewById(IdRes.slider_min);
        minText.setTypeface(ChatConfig.getRegularTypeface());
        maxText = itemView.findViewById(IdRes.slider_max);
        maxText.setTypeface(ChatConfig.getRegularTypeface());
        valueRow = itemView.findViewById(IdRes.slider_value_row);
        valueLabel = itemView.findViewById(IdRes.slider_value_label);
        valueLabel.setTypeface(ChatConfig.getRegularTypeface());
        captionText = itemView.findViewById(IdRes.slider_caption);
        captionText.setTypeface(ChatConfig.getRegularTypeface());
    }

    /**
     * Rounded 4dp background in theme color slider_background_color, built fresh for each holder.
     */
    private GradientDrawable createBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ChatConfig.dpToPx(4.0F));
        drawable.setColor(ColorUtils.getAttrColor(itemView.getContext(), ColorRes.slider_background_color));
        return drawable;
    }

    /**
     * Single mode shows only the first value, so the list must not be empty. Range mode joins
     * every value with " - ", so ["10", "40"] becomes "10 - 40".
     */
    private void updateSliderText(ArrayList<String> rangeSeekBarState) {
        if (sliderType == ChatMessage.MessageType.WidgetSlider) {
            valueText.setText(rangeSeekBarState.get(0));
        } else {
            String text = TextUtils.join(" - ", rangeSeekBarState);
            valueText.setText(text);
        }
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage chatMessage) {
        super.bind(chat, chatMessage);
        setBubbleColor(rootLayout, ColorRes.slider_bubble_color);
        contentLayout.setMaxWidth(getBubbleMaxWidth());
        TextBinder.bindText(titleText, chatMessage.getMessage(), isLeft);
        // Clears the message's action data when it exists; the slider branch below later reads its
        // tick values through prepare() on that same object.
        if(chatMessage.getActionData() != null) {
            chatMessage.getActionData().clear();
        }
        // The close icon always starts hidden. Its listener is still rebound on each bind so that
        // it reports the message currently shown.
        closeIcon.setVisibility(View.GONE);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onCloseClicked(chatMessage);
            }
        });
        boolean isTextOnly = true;

        // The slider becomes interactive only for slider messages whose chat status is one of 2, 5
        // or 6; any other status leaves the bubble text-only.
        if (chatMessage.isSliderMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            isTextOnly = false;
            sliderContainer.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            final int themeColor = ColorUtils.getAttrColor(itemView.getContext(), ColorRes.slider_theme_color);
            // Track, tick and light-tick colors are derived from the theme color and from white
            // through withAlpha, so the whole slider follows one themed color.
            final int trackColor = ColorUtils.withAlpha(themeColor, 14);
            final int tickColor = ColorUtils.withAlpha(themeColor, 54);
            final int tickWhiteColor = ColorUtils.withAlpha(Color.WHITE, 54);
            List<String> actionValues = chatMessage.getActionData().prepare();
            // Both modes use the action values as tick labels. The range mode also sets a range
            // interval of 1.0 between its two thumbs.
            if (sliderType == ChatMessage.MessageType.WidgetSlider) {
                rangeSeekBar.setSeekBarMode(1);
                rangeSeekBar.setTickMarkTextArray(actionValues.toArray(new String[0]));
            } else {
                rangeSeekBar.setSeekBarMode(2);
                rangeSeekBar.setTickMarkTextArray(actionValues.toArray(new String[0]));
                rangeSeekBar.setRangeInterval(1.0F);
            }
            rangeSeekBar.setIndicatorShowMode(1);
            rangeSeekBar.setIndicatorBackgroundColor(themeColor);
            rangeSeekBar.setIndicatorColors(trackColor, themeColor);
            rangeSeekBar.setDotColor(tickColor);
            rangeSeekBar.setDotColorLight(tickWhiteColor);
            rangeSeekBar.setProgressHeight(ChatConfig.dpToPx(4.0F));
            rangeSeekBar.setThumbDrawable(ChatUtils.getTintedDrawable(rangeSeekBar.getContext(), DrawableRes.slider_thumb, themeColor));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the thumb values at the moment of the tap, and an empty selection
                    // sends nothing. A single slider sends the same string as text and value. A
                    // range slider sends the joined text and a JSON array as the value, so ["10",
                    // "40"] gives the text "10 - 40".
                    ArrayList<String> selectedValues = rangeSeekBar.getValues();
                    if (selectedValues.size() > 0) {
                        if (messageListener != null) {
                            String actionText, actionValue;
                            ChatMessage.MessageType actionType;
                            if (sliderType == ChatMessage.MessageType.WidgetSlider) {
                                actionText = selectedValues.get(0);
                                actionValue = actionText;
                                actionType = ChatMessage.MessageType.WidgetSlider;
                            } else {
                                actionText = TextUtils.join(" - ", selectedValues);
                                actionType = ChatMessage.MessageType.WidgetRangeSlider;
                                actionValue = JsonUtils.toJson(selectedValues);
                            }
                            messageListener.sendMessage(actionText, actionType, actionValue, null);
                        }
                    }
                }
            });

            // The min and max labels are the first and last action values, so an empty list throws
            // here. A list with one entry shows that same entry on both labels.
            minText.setText(actionValues.get(0));
            maxText.setText(actionValues.get(actionValues.size() - 1));
            // Fills the value text once with the current thumb state, before the listener is
            // attached; after that, every range change rewrites it.
            updateSliderText(rangeSeekBar.getValues());
            rangeSeekBar.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
                @Override
                public void onRangeChange(ArrayList<String> rangeSeekBarState) {
                    updateSliderText(rangeSeekBarState);
                }
            });
        } else {
            // Hides the slider and the submit button, so a holder reused from an interactive
            // message shows no stale controls.
            submitButton.setVisibility(View.GONE);
            sliderContainer.setVisibility(View.GONE);
        }
        String content = chatMessage.getLabel();
        ViewGroup.MarginLayoutParams lp;
        // The cast assumes the root sits inside a ConstraintLayout; any other parent would throw
        // ClassCastException.
        lp = (ConstraintLayout.LayoutParams) rootLayout.getLayoutParams();
        // A text-only bubble wraps its width and shows the label as a caption. The title is capped
        // at the bubble's maximum width less 28dp.
        if (isTextOnly) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            captionText.setVisibility(View.VISIBLE);
            captionText.setText(content);
            valueRow.setVisibility(View.GONE);
            titleText.setMaxWidth(getBubbleMaxWidth() - ChatConfig.dpToPx(28.0F));
        } else {
            // An interactive slider stretches to full width so the track has room, and the title
            // cap is measured from that width instead.
            lp.width = getFullWidth();
            titleText.setMaxWidth(getFullWidth() - ChatConfig.dpToPx(28.0F));
            // For a slider message the label moves into the value row, beside the live value text,
            // and the separate caption is hidden.
            if (chatMessage.isSliderMessage()) {
                valueRow.setVisibility(View.VISIBLE);
                captionText.setVisibility(View.GONE);
                valueLabel.setText(content);
            } else {
                valueRow.setVisibility(View.GONE);
                captionText.setVisibility(View.VISIBLE);
                captionText.setText(content);
            }
        }
        // The height always wraps. Setting the params back on the root makes the width change
        // chosen above take effect.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootLayout.setLayoutParams(lp);
    }
}
