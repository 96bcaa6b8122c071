/*
 * Gives every chat message holder its side and four width limits, worked out once from the screen
 * width when the holder is built. It also supplies helpers that subclasses call while binding:
 * aligning and colouring the bubble, filling the time and status line, choosing the status icon,
 * and handling a tap on a download button. bind does nothing here, so each subclass draws its own
 * message.
 */
package app.chat2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.listener.ItemCallback;
import app.model.ChatMessage;
import app.res.R;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.ImageDownloadRegistry;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Base of the chat message holders: the side the message is drawn on, the widths a bubble may take
 * (from the screen width), and the parts every bubble shares (time and status line, status icon).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /** true for a message from the operator or bot (drawn on the left), false for the visitor's own */
    protected boolean isLeft;

    /**
     * Only stored here, through setItemCallback; subclasses read it.
     */
    protected ItemCallback itemCallback;

    private final int fullWidth;
    private final int maxWidth;
    private final int itemWidth;
    private final int maxCardWidth;

    public BaseViewHolder(View itemView, boolean isLeft) {
        super(itemView);
        this.isLeft = isLeft;
        int screenWidth = itemView.getResources().getDisplayMetrics().widthPixels;
        // Example for a 1080-pixel-wide screen: maxWidth is 864, itemWidth 756 and maxCardWidth
        // 810, and fullWidth is 1080 minus 16dp in pixels. Multiplying before dividing keeps the
        // integer result within one pixel. The widths are measured once, so a holder keeps them
        // for its whole life.
        fullWidth = screenWidth - ChatConfig.dpToPx(16);
        maxWidth = screenWidth * 4 / 5;
        itemWidth = screenWidth * 7 / 10;
        maxCardWidth = screenWidth * 3 / 4;
    }

    /** the bubble stands at the start of its row for the operator's message, at the end for the visitor's own */
    protected void alignBubble(View bubble) {
        // The cast requires the bubble to be a direct child of a ConstraintLayout; otherwise it
        // throws ClassCastException.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) bubble.getLayoutParams();
        // A bias of 0 puts the bubble against its start constraint and 1 against its end. The bias
        // takes effect only when both horizontal constraints are set.
        params.horizontalBias = isLeft ? 0f : 1f;
        bubble.setLayoutParams(params);
    }

    /** each holder draws the message; the base keeps nothing of it */
    public void bind(SalesIQChat chat, ChatMessage message) {
    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    /** the whole row, for widgets that span the screen */
    protected int getFullWidth() {
        return fullWidth;
    }

    /** the widest a bubble may grow */
    protected int getBubbleMaxWidth() {
        return maxWidth;
    }

    /** the width a bubble starts at */
    protected int getItemWidth() {
        return itemWidth;
    }

    /** the width of a card */
    protected int getMaxCardWidth() {
        return maxCardWidth;
    }

    /** the message text: a little extra line spacing, and links that can be tapped */
    protected void applyTextStyle(TextView textView) {
        textView.setLineSpacing(0, 1.1f);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected void setTextSelectable(TextView textView) {
        textView.setTextIsSelectable(true);
    }

    /** colorId is a theme attribute or a colour resource */
    protected void setBubbleColor(View view, int colorId) {
        Context context = view.getContext();
        // getResourceTypeName returns "attr" for an attribute id, which is then resolved against
        // the view's theme; any other id is read as a colour resource. An id unknown to the
        // resources throws Resources.NotFoundException.
        boolean attr = "attr".equals(context.getResources().getResourceTypeName(colorId));
        view.setBackgroundColor(attr ? ColorUtils.getAttrColor(context, colorId) : ColorUtils.getColor(context, colorId));
    }

    /**
     * The line under a bubble: the message time, and its send status for the visitor's own message.
     */
    protected void bindFooter(ChatMessage message, boolean showTime, ViewGroup container, TextView timeView, TextView statusView, boolean showStatus) {
        timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
        timeView.setText(message.getTimeText());
        // Only the visitor's own messages show a status line. For operator messages it stays
        // hidden even when showStatus is true.
        if (showStatus && !isLeft) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(getStatusText(message.getStatus()));
        } else {
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Sending, Uploading and Failure have their own text; every other status reads as sent.
     */
    private static int getStatusText(ChatMessage.MessageStatus status) {
        switch (status) {
            case Sending:
                return R.string.chat_status_sending;
            case Uploading:
                return R.string.chat_status_uploading;
            case Failure:
                return R.string.chat_status_failed;
            default:
                return R.string.chat_status_sent;
        }
    }

    /** local: the message is still only on this device, so it shows as sending whatever its status */
    protected void setStatusIcon(ImageView icon, ChatMessage.MessageStatus status, boolean local) {
        int drawable;
        if (local || status == ChatMessage.MessageStatus.Sending || status == ChatMessage.MessageStatus.Uploading) {
            drawable = R.drawable.ic_status_sending;
        } else if (status == ChatMessage.MessageStatus.Failure) {
            drawable = R.drawable.ic_status_failed;
        } else {
            drawable = R.drawable.ic_status_sent;
        }
        icon.setImageResource(drawable);
        // The description follows the same choice as the icon, so a local message is described as
        // sending whatever its status.
        icon.setContentDescription(icon.getContext().getString(getStatusText(local ? ChatMessage.MessageStatus.Sending : status)));
    }

    /**
     * A tap on a file's download button. While the file downloads, the tap cancels it and the holder
     * is drawn again (onResult true); a file that failed to send is sent again through the listener;
     * otherwise there is nothing to confirm (onResult false).
     */
    protected void requestDownload(SalesIQChat chat, ChatMessage message, ImageView actionIcon, ActionListener listener,
                                   Function2<Boolean, ChatMessage, Unit> onResult) {
        if (message == null) {
            return;
        }
        // Read before the removal, so onResult still learns that a download was pending and has
        // now been dropped.
        boolean pending = ImageDownloadRegistry.getInstance().isPending(message.getId());
        if (pending) {
            ImageDownloadRegistry.getInstance().removePending(message.getId());
        } else if (message.getStatus() == ChatMessage.MessageStatus.Failure && listener != null) {
            listener.onRetry(message);
        }
        onResult.invoke(pending, message);
    }

    /** the download icon, in the colour of the bubble's text */
    protected Drawable getDownloadDrawable(Context context, boolean outgoing, boolean isLink) {
        int color;
        // Picks one of four colours: outgoing or incoming bubble, each with a link colour or a
        // plain text colour.
        if (outgoing) color = isLink ? R.color.chatBubbleLinkOutgoing : R.color.chatBubbleTextOutgoing;
        else color = isLink ? R.color.chatBubbleLinkIncoming : R.color.chatBubbleTextIncoming;
        return ChatUtils.getTintedDrawable(context, R.drawable.ic_download, ColorUtils.getColor(context, color));
    }
}
