/*
 * Shows a phone-number question bubble and records what the user types. The constructor finds and
 * styles the views and fixes the container width to the bubble's max width. bind renders the
 * title, enables the message's meta, then disables it again for the last message while the chat
 * has status 2, 5 or 6, and hides the close button and options row before the shared footer. The
 * holder is its own TextWatcher, and callers add and remove it through attachTextWatcher and
 * detachTextWatcher. Adding the same watcher twice on an EditText registers it twice.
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

public class PhoneInputViewHolder extends BaseViewHolder implements TextWatcher {
    private ConstraintLayout container;
    private TextView counterText;
    private ImageView closeButton;
    private EditText inputField;
    private ImageView flagIcon;
    private TextView subtitleText;
    private TextView errorText;
    private ActionListener clickHandler;
    private ItemCallback callback;
    private LinearLayout layout;
    private TextView countryCodeView;
    private RelativeLayout relativeLayout;
    private TextBinder dataHandler;
    private TextView titleView;
    private LinearLayout phoneLayout;
    
    public PhoneInputViewHolder(View parentView, boolean isLeft, ItemCallback callback, TextBinder dataHandler, ActionListener clickHandler) {
        super(parentView, isLeft);
        this.callback = callback;
        this.dataHandler = dataHandler;
        this.clickHandler = clickHandler;
        container = (ConstraintLayout) parentView.findViewById(IdRes.phoneInputContainer);
        // The cast requires the container's parent to be a ConstraintLayout. The width is set once
        // here in pixels, and bind only adds a max-width cap on top of it.
        ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params.width = getBubbleMaxWidth();
        container.setLayoutParams(params);
        closeButton = (ImageView) parentView.findViewById(IdRes.closeButton);
        titleView = (TextView)parentView.findViewById(IdRes.phoneInputTitle);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        applyTextStyle(titleView);
        layout = (LinearLayout) parentView.findViewById(IdRes.phoneInputLayout);
        countryCodeView = (TextView) parentView.findViewById(IdRes.phoneCountryCode);
        countryCodeView.setTypeface(ChatConfig.getRegularTypeface());
        flagIcon = (ImageView) parentView.findViewById(IdRes.phoneFlagIcon);
        inputField = (EditText) parentView.findViewById(IdRes.phoneInputField);
        inputField.setBackground(ColorUtils.createBackground(0, ColorUtils.getColor(inputField.getContext(), ColorRes.inputBackground), ChatConfig.dpToPx(4.0F), 0, 0));
        inputField.setTypeface(ChatConfig.getRegularTypeface());
        phoneLayout = (LinearLayout) parentView.findViewById(IdRes.phoneInputOptionsLayout);
        relativeLayout = (RelativeLayout) parentView.findViewById(IdRes.inputRelativeLayout);
        errorText = (TextView) parentView.findViewById(IdRes.errorText);
        errorText.setTypeface(ChatConfig.getRegularTypeface());
        subtitleText = (TextView) parentView.findViewById(IdRes.phoneInputSubtitle);
        subtitleText.setTypeface(ChatConfig.getRegularTypeface());
        counterText = (TextView) parentView.findViewById(IdRes.phoneInputCounter);
        counterText.setTypeface(ChatConfig.getRegularTypeface());
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // The stored answer is reused when present, so keys other than "value" and "ccode" survive
        // each keystroke. A new table is made only when none is stored yet. The country code is
        // read from its view at each text change, so a code changed without typing reaches the
        // answer only on the next keystroke.
        Hashtable<String, String> answer = dataHandler.getAnswer();
        if(answer == null)
            answer = new Hashtable<>();
        answer.put("value", text.toString());
        answer.put("ccode", countryCodeView.getText().toString());
        dataHandler.setAnswer(answer);
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        // Any change to the field hides the error text until validation shows it again.
        errorText.setVisibility(View.GONE);
    }
    
    /**
     * Must pair with attachTextWatcher. Once removed, typing no longer updates the stored answer.
     */
    public void detachTextWatcher() {
        inputField.removeTextChangedListener(this);
    }
    
    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth((getBubbleMaxWidth()));
        TextBinder.bindText(titleView, message.getMessage(), isLeft);
        flagIcon.setColorFilter(ColorUtils.getColor(flagIcon.getContext(), ColorRes.flagIconTint));
        // Enabling first resets a meta that an earlier bind disabled. The status rule below can
        // then disable it again, so the order of these two steps matters.
        if(message.getMeta() != null)
            message.getMeta().enable();
        closeButton.setVisibility(View.GONE);
        // The click handler captures the message of this bind, and the button itself is hidden
        // here.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.onCloseClicked(message);
            }
        });
        // Chat statuses 2, 6 and 5 disable the input of the last message
        if(message.isLast() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() ==5) && message.getMeta() != null)
            message.getMeta().disable();
        // The options row is hidden, while the flag icon above is still tinted.
        phoneLayout.setVisibility(View.GONE);
        bindFooter(message, true, container, subtitleText, counterText, true);
    }
    
    public void attachTextWatcher() {
        inputField.addTextChangedListener(this);
    }
}
