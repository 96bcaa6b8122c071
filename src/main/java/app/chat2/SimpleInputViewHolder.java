/*
 * Shows a single-field text question bubble and stores the typed text as the answer. The
 * constructor sizes the container to the bubble's max width and sets fonts and the field's
 * background. bind renders the title, sets the meta's enabled state from the message and chat
 * status, hides the close button and the extra layout, and fills the footer. Each text change
 * replaces the stored answer with a table holding only "value". attachTextWatcher and
 * detachTextWatcher add and remove this holder as the field's watcher.
 */
package app.chat2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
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
import app.form.SalesIQChat;
import app.model.ChatMessage;
import app.res.ColorRes;
import app.res.IdRes;
import app.config.ChatConfig;
import app.support.ColorUtils;

public class SimpleInputViewHolder extends BaseViewHolder implements TextWatcher {
    private ConstraintLayout container;
    private TextView counterText;
    private ImageView closeButton;
    private EditText inputField;
    private LinearLayout layout;
    private TextView subtitleText;
    private TextView errorText;
    private RelativeLayout relativeLayout;
    private ItemCallback callback;
    private TextView titleView;
    private ActionListener clickHandler;
    private TextBinder dataHandler;
    
    public SimpleInputViewHolder(View parentView,boolean isLeft, ItemCallback callback, TextBinder dataHandler, ActionListener clickHandler) {
        super(parentView, isLeft);
        this.callback = callback;
        this.dataHandler = dataHandler;
        this.clickHandler = clickHandler;
        container = (ConstraintLayout) parentView.findViewById(IdRes.simpleInputContainer);
        // The cast requires a ConstraintLayout parent for the container, and the width is fixed to
        // the bubble's max width in pixels.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getBubbleMaxWidth();
        container.setLayoutParams(params);
        closeButton = (ImageView)parentView.findViewById(IdRes.closeButton);
        titleView = (TextView)parentView.findViewById(IdRes.simpleInputTitle);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);
        inputField = (EditText) parentView.findViewById(IdRes.simpleInputField);
        inputField.setBackground(ColorUtils.createBackground(0, ColorUtils.getColor(inputField.getContext(), ColorRes.inputBackground), ChatConfig.dpToPx(4.0F), 0, 0));
        inputField.setTypeface(ChatConfig.getRegularTypeface());
        layout = (LinearLayout) parentView.findViewById(IdRes.simpleInputLayout);
        relativeLayout = (RelativeLayout) parentView.findViewById(IdRes.inputRelativeLayout);
        errorText = (TextView) parentView.findViewById(IdRes.errorText);
        errorText.setTypeface(ChatConfig.getRegularTypeface());
        subtitleText = (TextView) parentView.findViewById(IdRes.simpleInputSubtitle);
        subtitleText.setTypeface(ChatConfig.getRegularTypeface());
        counterText = (TextView) parentView.findViewById(IdRes.simpleInputCounter);
        counterText.setTypeface(ChatConfig.getRegularTypeface());
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // A fresh table is built on every change, so anything else stored in the previous answer
        // is dropped. Typing "abc" leaves only value "abc".
        Hashtable<String, String> answer = new Hashtable<>();
        answer.put("value", text.toString());
        dataHandler.setAnswer(answer);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the validation error.
        errorText.setVisibility(View.GONE);
    }
    
    public void detachTextWatcher() {
        inputField.removeTextChangedListener(this);
    }
    
    @Override
    public void bind(SalesIQChat chat,final ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth((getBubbleMaxWidth()));
        TextBinder.bindText(titleView, message.getMessage(), isLeft);
        // Enable comes first so a meta disabled by an earlier bind is reset before the status rule
        // decides again.
        if(message.getMeta() != null)
            message.getMeta().enable();
        closeButton.setVisibility(View.GONE);
        // The listener captures this bind's final message, and the button is hidden here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onCloseClicked(message);
            }
        });
        // Chat statuses 2, 6 and 5 disable the input of the last message
        if(message.isLast() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() ==5) && message.getMeta() != null)
            message.getMeta().disable();
        layout.setVisibility(View.GONE);
        // The counter receives the message time text before bindFooter is given the same view.
        counterText.setText(message.getTimeText());
        bindFooter(message, true, container, subtitleText, counterText, true);
    }
    
    /**
     * Pairs with detachTextWatcher. Attaching twice without detaching would make each change set
     * the answer twice.
     */
    public void attachTextWatcher() {
        inputField.addTextChangedListener(this);
    }
}
