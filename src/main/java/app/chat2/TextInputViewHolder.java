/*
 * Shows a text question bubble whose typed text becomes the answer. The constructor looks up the
 * views, sets fonts, and tints the border layout's background, the hint and the icon with resource
 * colours. bind sets the container's width cap and border colour, renders the title, enables the
 * meta unless the last message sits in a chat with status 2, 5 or 6, hides the close button,
 * hidden layout and border layout, and fills the footer. Each keystroke replaces the stored answer
 * with a table holding only "value". The holder acts as its own TextWatcher, attached and detached
 * by the caller.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Hashtable;

import app.listener.ActionListener;
import app.listener.ItemCallback;
import app.chat.TextBinder;
import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.IdRes;
import app.support.ColorUtils;

public class TextInputViewHolder extends BaseViewHolder implements TextWatcher {
    private ConstraintLayout container;
    private TextView counterText;
    private ImageView closeButton;
    private RelativeLayout contentLayout;
    private ImageView iconView;
    private EditText inputField;
    private TextView subtitleText;
    private TextView errorText;
    private ActionListener clickHandler;
    private ItemCallback callback;
    private LinearLayout hiddenLayout;
    private TextView titleView;
    private LinearLayout borderLayout;
    private TextView hintText;
    private TextBinder dataHandler;
    
    public TextInputViewHolder(View parentView, boolean isLeft, ItemCallback callback, TextBinder dataHandler, ActionListener clickHandler) {
        super(parentView, isLeft);
        this.callback = callback;
        this.dataHandler = dataHandler;
        this.clickHandler = clickHandler;
        container = (ConstraintLayout) parentView.findViewById(IdRes.textInputContainer);
        ConstraintLayout formOpenView = (ConstraintLayout) parentView.findViewById(IdRes.textInputFormLayout);
        closeButton = (ImageView)parentView.findViewById(IdRes.closeButton);
        titleView = (TextView)parentView.findViewById(IdRes.textInputTitle);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);
        hiddenLayout = (LinearLayout) parentView.findViewById(IdRes.textInputHiddenLayout);
        inputField = (EditText) parentView.findViewById(IdRes.textInputField);
        inputField.setBackground(ColorUtils.createBackground(0, ColorUtils.getColor(inputField.getContext(), ColorRes.inputBackground), ChatConfig.dpToPx(4.0F), 0, 0));
        inputField.setTypeface(ChatConfig.getRegularTypeface());
        borderLayout = (LinearLayout) parentView.findViewById(IdRes.textInputBorderLayout);
        // SRC_ATOP paints the input colour only where the existing background is drawn, so the
        // shape and transparency from the layout are kept. getBackground must be non-null here.
        Drawable background = borderLayout.getBackground();
        background.setColorFilter(ColorUtils.getColor(borderLayout.getContext(), ColorRes.inputBackground), PorterDuff.Mode.SRC_ATOP);
        hintText = (TextView) parentView.findViewById(IdRes.textInputHint);
        // The hint colour is resolved through the border layout's context, which belongs to the
        // same view tree as the hint.
        hintText.setTextColor(ColorUtils.getColor(borderLayout.getContext(), ColorRes.hintText));
        hintText.setTypeface(ChatConfig.getMediumTypeface());
        contentLayout = (RelativeLayout) parentView.findViewById(IdRes.textInputContentLayout);
        iconView = (ImageView) parentView.findViewById(IdRes.textInputIcon);
        // The icon is recoloured with SRC_ATOP, so its alpha mask is kept and only its colour
        // changes.
        iconView.setColorFilter(ColorUtils.getColor(iconView.getContext(), ColorRes.iconTint), PorterDuff.Mode.SRC_ATOP);
        errorText = (TextView) parentView.findViewById(IdRes.errorText);
        errorText.setTypeface(ChatConfig.getRegularTypeface());
        subtitleText = (TextView) parentView.findViewById(IdRes.textInputSubtitle);
        subtitleText.setTypeface(ChatConfig.getRegularTypeface());
        counterText = (TextView) parentView.findViewById(IdRes.textInputCounter);
        counterText.setTypeface(ChatConfig.getRegularTypeface());
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // A new table on each change means only "value" is ever stored. Typing "hi" after clearing
        // the field stores exactly value "hi".
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("value", text.toString());
        dataHandler.setAnswer(answer);
    }
    
    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the validation error, even one that leaves the text
        // unchanged in meaning.
        errorText.setVisibility(View.GONE);
    }
    
    /**
     * Must pair with attachTextWatcher. After removal, edits no longer reach the stored answer.
     */
    public void detachTextWatcher() {
        inputField.removeTextChangedListener(this);
    }
    
    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth((this.getBubbleMaxWidth()));
        // The border colour resource is passed to the base class's bubble colouring for the
        // container.
        setBubbleColor((container), ColorRes.borderColor);
        TextBinder.bindText(titleView, message.getMessage(), isLeft);
        // Enable runs before the status check so a meta disabled on an earlier bind is reset, and
        // the check can then disable it again.
        if(message.getMeta() != null)
            message.getMeta().enable();
        closeButton.setVisibility(View.GONE);
        // The click handler captures this bind's message, and the close button is hidden just
        // below.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onCloseClicked(message);
            }
        });
        // Chat statuses 2, 6 and 5 disable the input of the last message
        if(message.isLast() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() ==5) && message.getMeta() != null)
            message.getMeta().disable();
        hiddenLayout.setVisibility(View.GONE);
        borderLayout.setVisibility(View.GONE);
        container.setMaxWidth((getBubbleMaxWidth()));
        // The title is kept 28 dp narrower than the bubble. With a 600 px bubble and 28 dp equal
        // to 84 px, the title wraps at 516 px.
        titleView.setMaxWidth(getBubbleMaxWidth() - ChatConfig.dpToPx(28.0F));
        bindFooter(message, true, container, subtitleText, counterText, true);
    }
    
    /**
     * Adds this holder as the field's watcher. Without a matching detach, a second attach makes
     * every keystroke set the answer twice.
     */
    public void attachTextWatcher() {
        inputField.addTextChangedListener(this);
    }
}
