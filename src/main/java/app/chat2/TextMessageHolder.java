/*
 * Draws a text message in a bubble. The bubble is aligned to the holder's side once, in the
 * constructor. Each bind then sets the width limits, the linked text, the footer and the retry
 * tap, which goes to the listener passed in.
 */
package app.chat2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.chat.TextBinder;
import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.model.ChatMessage;
import app.res.R;

/**
 * A plain text message or question: the text, then its time and send status; a tap on one that failed to send
 * sends it again.
 */
public class TextMessageHolder extends BaseViewHolder {

    private final ConstraintLayout container;
    private final TextView messageView;
    private final TextView timeView;
    private final TextView statusView;
    private final ActionListener listener;

    public TextMessageHolder(View itemView, boolean isLeft, ActionListener listener) {
        super(itemView, isLeft);
        this.listener = listener;
        container = itemView.findViewById(R.id.text_message_container);
        messageView = itemView.findViewById(R.id.text_message);
        applyTextStyle(messageView);
        timeView = itemView.findViewById(R.id.text_message_time);
        statusView = itemView.findViewById(R.id.text_message_status);
        // Done once here, because the view type fixes this holder's side for its whole life.
        alignBubble(container);
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth(getBubbleMaxWidth());
        // the text wraps inside the bubble's 8dp padding
        messageView.setMaxWidth(getBubbleMaxWidth() - ChatConfig.dpToPx(16));
        TextBinder.bindText(messageView, message.getMessage(), isLeft);
        bindFooter(message, true, container, timeView, statusView, true);
        // For any status other than Failure the listener is null. That clears a retry tap left
        // over from a failed message this holder showed before.
        View.OnClickListener retry = message.getStatus() == ChatMessage.MessageStatus.Failure ? v -> listener.onRetry(message) : null;
        container.setOnClickListener(retry);
        // Set on the text as well, because its movement method makes the text view take taps on
        // the text itself instead of passing them to the bubble.
        messageView.setOnClickListener(retry);
    }
}
