/*
 * Shows a chat message that carries an action as a list row: a selectable title, a hidden action
 * icon, an options strip and a time and status footer. The constructor fixes the container width
 * and styles the views once. bind loads the message's action info. When the message is locked and
 * the chat status is 2, 5 or 6, bind also performs the action and shows a clickable options strip.
 * A tap on that strip opens an OptionsFragment over the activity content 200 ms later, passing the
 * action info as JSON. bind must run before any tap, because the click path reads the message it
 * stores.
 */
package app.chat2;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.help.OptionsFragment;

import app.json.JsonUtils;

import app.listener.ActionListener;
import app.listener.ItemCallback;

import app.model.ChatMessage;

import app.res.ColorRes;
import app.res.IdRes;

import app.support.ColorUtils;

import app.form.SalesIQChat;

public class ActionMessageHolder extends BaseViewHolder implements View.OnClickListener {
    private ConstraintLayout container;
    private ImageView actionIcon;
    private TextView titleView;
    private LinearLayout actionLayout;
    private TextView subtitleView;
    private ImageView iconView;
    private ActionListener callback;
    private ChatMessage message;
    private TextView timeView, statusView;
    private ItemCallback listener;

    public ActionMessageHolder(View itemView, boolean isLeft, ItemCallback listener, int maxWidth, ActionListener callback) {
        super(itemView, isLeft);
        this.setItemCallback(listener);
        this.listener = listener;
        this.callback = callback;
        container = itemView.findViewById(IdRes.action_message_container);
        // The cast requires the container's parent to be a ConstraintLayout. The width is fixed to
        // getItemWidth() once here, and bind later bounds it between that width and
        // getBubbleMaxWidth().
        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        layoutParams.width = getItemWidth();
        container.setLayoutParams(layoutParams);

        actionIcon = itemView.findViewById(IdRes.message_action_icon);
        titleView = itemView.findViewById(IdRes.action_message_title);
        titleView.setTypeface(ChatConfig.getRegularTypeface());
        actionLayout = itemView.findViewById(IdRes.action_message_options);
        // SRC_ATOP keeps the shape of the strip's background drawable and paints the themed action
        // background color over it.
        actionLayout.getBackground().setColorFilter(ColorUtils.getAttrColor(actionLayout.getContext(), ColorRes.action_background_color), PorterDuff.Mode.SRC_ATOP);
        subtitleView = itemView.findViewById(IdRes.action_message_subtitle);
        subtitleView.setTypeface(ChatConfig.getMediumTypeface());
        iconView = itemView.findViewById(IdRes.action_message_icon);
        iconView.setColorFilter(ColorUtils.getAttrColor(itemView.getContext(), ColorRes.action_icon_color));

        setTextSelectable(titleView);

        timeView = itemView.findViewById(IdRes.action_message_time);
        timeView.setTypeface(ChatConfig.getRegularTypeface());

        statusView = itemView.findViewById(IdRes.action_message_status);
        statusView.setTypeface(ChatConfig.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        super.bind(chat, message);
        container.setMaxWidth(getBubbleMaxWidth());
        container.setMinWidth(getItemWidth());
        // Stored for onClick, which reads it only when the delayed runnable fires, so it is
        // whichever message is bound at that moment.
        this.message = message;
        TextBinder.bindText(titleView, message.getMessage(), isLeft );
        if (message.getActionInfo() != null) message.getActionInfo().load();
        actionIcon.setVisibility(View.GONE);
        // The icon stays hidden, but its listener is replaced on every bind so it reports this
        // bind's message, not one from a reused row.
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onActionClick(message);
            }
        });

        // Both paths bind the same footer; the early return only skips hiding the strip. When a
        // later bind fails this test, the strip is hidden but keeps its earlier click listener.
        if (message.isLocked() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            if (message.getActionInfo() != null) message.getActionInfo().perform();
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.setOnClickListener(this);
            bindFooter(message, true, container, timeView, statusView, false);
            return;
        }

        actionLayout.setVisibility(View.GONE);
        bindFooter(message, true, container, timeView, statusView, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == actionLayout.getId()) {
            // A Handler built with no argument posts to the looper of the calling thread, which is
            // the main thread for a click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Throws ClassCastException unless the row's context is an AppCompatActivity.
                    FragmentManager fm = ((AppCompatActivity) actionLayout.getContext()).getSupportFragmentManager();
                    OptionsFragment fragment = new OptionsFragment();
                    // Inside the anonymous Runnable, this is the Runnable itself, so
                    // OptionCallback.owner holds this runnable, not the holder.
                    fragment.setCallback(new OptionCallback(this));
                    Bundle bundle = new Bundle();
                    bundle.putString("data", JsonUtils.getInstance().toJson(message.getActionInfo()));
                    fragment.setArguments(bundle);
                    // The fragment is added on top of android.R.id.content rather than replacing
                    // it, and addToBackStack lets Back remove it.
                    fm.beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit();
                }
            }, 200);
        }
    }

}
