/*
 * Draws a chat's messages and routes file download reports to the rows that show those files.
 * getItemViewType packs a message's type, an audio override and its side into one int, and
 * onCreateViewHolder unpacks that int into the matching holder. onBindViewHolder then hands each
 * holder the shared chat and its message. While the adapter is attached to a RecyclerView it is
 * registered with MessageFactory, and those callbacks are posted to the main thread before they
 * touch the list or the views.
 */
package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.chat2.ActionCardHolder;
import app.chat2.ActionMessageHolder;
import app.chat2.ActionViewHolder;
import app.chat2.ArticleHolder;
import app.chat2.BannerViewHolder;
import app.chat2.BaseViewHolder;
import app.chat2.CarouselMessageHolder;
import app.chat2.ChipGroupViewHolder;
import app.chat2.ChipListHolder;
import app.chat2.FeedbackHolder;
import app.chat2.FileMessageHolder;
import app.chat2.FileMessageViewHolder;
import app.chat2.InfoViewHolder;
import app.chat2.PhoneInputViewHolder;
import app.chat2.RatingHolder;
import app.chat2.SelectFieldViewHolder;
import app.chat2.SimpleInputViewHolder;
import app.chat2.SliderViewHolder;
import app.chat2.TextInputViewHolder;
import app.chat2.TextMessageHolder;
import app.chat2.TypingHolder;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.listener.ItemCallback;
import app.model.ChatMessage;
import app.model.ChatMessage.MessageType;
import app.res.R;
import kotlin.Unit;
import storage.Storage;

/**
 * The chat's messages, each drawn by the holder of its type with the current chat. The holders'
 * clicks go to the chat screen's listeners; a file download's progress (MessageFactory) goes to the
 * holder that shows the file.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseViewHolder> implements MessageFactory.ImageListener {

    /** a file message whose file is audio: drawn with a player */
    private static final int AUDIO = MessageType.values().length;
    /** view type = (message type or AUDIO) * 2 + 1 for a message drawn on the left */
    private static final int LEFT = 1;

    private final ActionListener actionListener;
    private final ItemCallback itemCallback;
    /**
     * MessageFactory calls arrive on a download thread, and list and view work must run on the
     * main thread, so every callback is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty, so getItemCount is 0 before setMessages runs. The list is replaced as a whole
     * by setMessages; only a message's download info is changed in place.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    /**
     * Null until setChat is called; until then holders are bound with a null chat.
     */
    private SalesIQChat chat;
    /**
     * Set only while the adapter is attached, so the progress callbacks can look up on-screen
     * holders. When it is null those callbacks do nothing.
     */
    private RecyclerView recyclerView;

    public ChatAdapter(ActionListener actionListener, ItemCallback itemCallback) {
        this.actionListener = actionListener;
        this.itemCallback = itemCallback;
    }

    /** the chat's status decides which widgets can still be answered, so every message is drawn again */
    public void setChat(SalesIQChat chat) {
        this.chat = chat;
        notifyDataSetChanged();
    }

    /** newest first (the list is drawn from the bottom up), so the first is the last message */
    public void setMessages(List<ChatMessage> messages) {
        // The list is copied, but the ChatMessage objects in it are shared with the caller, so the
        // flag set below is seen by the caller too.
        this.messages = new ArrayList<>(messages);
        for (int i = 0; i < this.messages.size(); i++) {
            // Every message but the first is cleared. A message that was last before a newer one
            // arrived is therefore drawn as no longer last.
            this.messages.get(i).setLast(i == 0);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        ChatMessage.MessageAttachment attachment = message.getAttachment();
        int type = message.getMessageType().ordinal();
        // Only File messages whose MIME type begins with audio/ get the player. A missing
        // attachment or a missing MIME type keeps the plain File type.
        if (message.getMessageType() == MessageType.File && attachment != null && attachment.getMime() != null
                && attachment.getMime().startsWith("audio/")) {
            type = AUDIO;
        }
        // the visitor's answer to a widget is the visitor's own text
        if (message.getSource() == ChatMessage.Source.Visitor && message.getMessageType().name().startsWith("Widget")) {
            // Text has no case in onCreateViewHolder, so these answers fall to the default text
            // holder.
            type = MessageType.Text.ordinal();
        }
        // Example: an operator message of ordinal 3 gives 3 * 2 + 1 = 7, which onCreateViewHolder
        // reads back as 7 & 1 = 1 (left) and 7 / 2 = 3. The visitor's own message of the same type
        // gives 6. AUDIO is one past the last ordinal, so it never collides with a real type.
        return type * 2 + (message.getSource() != ChatMessage.Source.Visitor ? LEFT : 0);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // the holders read their colours from theme attributes; the chat screen's theme wins where it sets them
        parent.getContext().getTheme().applyStyle(R.style.ChatMessages, false);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only bit 0 carries the side; the rest of the int is the type.
        boolean left = (viewType & LEFT) != 0;
        // This is checked before values() is indexed, because AUDIO is one past the last ordinal
        // and would be out of range there.
        if (viewType / 2 == AUDIO) {
            return new FileMessageViewHolder(inflate(inflater, parent, R.layout.item_file_media), left, actionListener);
        }
        MessageType type = MessageType.values()[viewType / 2];
        // Each holder gets its own TextBinder, so each input row keeps its typed answer apart from
        // the others. Only the three input holders use it.
        TextBinder answer = new TextBinder();
        BaseViewHolder holder;
        switch (type) {
            case File:
                holder = new FileMessageHolder(inflate(inflater, parent, R.layout.item_file_message), left, actionListener);
                break;
            case Info:
                holder = new InfoViewHolder(inflate(inflater, parent, R.layout.item_info), left);
                break;
            case Typing:
                holder = new TypingHolder(inflate(inflater, parent, R.layout.item_typing), left);
                break;
            case Banner:
                holder = new BannerViewHolder(inflate(inflater, parent, R.layout.item_banner), left);
                break;
            case Article:
                holder = new ArticleHolder(inflate(inflater, parent, R.layout.item_article_card), left, itemCallback, actionListener);
                break;
            case Action:
                holder = new ActionViewHolder(inflate(inflater, parent, R.layout.item_action), left, actionListener);
                break;
            case ActionMessage:
                holder = new ActionMessageHolder(inflate(inflater, parent, R.layout.item_action_message), left, itemCallback, 0, actionListener);
                break;
            case FormSubmitted:
                holder = new ActionCardHolder(inflate(inflater, parent, R.layout.item_action_card), left, actionListener);
                break;
            case Carousel:
                holder = new CarouselMessageHolder(inflate(inflater, parent, R.layout.item_carousel), left, itemCallback, actionListener);
                break;
            case ChipGroup:
                holder = new ChipGroupViewHolder(inflate(inflater, parent, R.layout.item_chip_group), left, actionListener);
                break;
            case ChipList:
                holder = new ChipListHolder(inflate(inflater, parent, R.layout.item_chip_list), left, actionListener);
                break;
            case Feedback:
                holder = new FeedbackHolder(inflate(inflater, parent, R.layout.item_feedback), left, itemCallback, 0, actionListener);
                break;
            case InputText:
                holder = new TextInputViewHolder(inflate(inflater, parent, R.layout.item_input_text), left, itemCallback, answer, actionListener);
                break;
            case InputPhone:
                holder = new PhoneInputViewHolder(inflate(inflater, parent, R.layout.item_input_phone), left, itemCallback, answer, actionListener);
                break;
            case InputSimple:
                holder = new SimpleInputViewHolder(inflate(inflater, parent, R.layout.item_input_simple), left, itemCallback, answer, actionListener);
                break;
            case WidgetStarRating:
                holder = new RatingHolder(inflate(inflater, parent, R.layout.item_rating), left, itemCallback, actionListener);
                break;
            case WidgetSingleSelect:
            case WidgetMultiSelect:
                // One holder class serves both select widgets, and one serves both sliders. Each
                // is given the type so it knows which variant it draws.
                holder = new SelectFieldViewHolder(inflate(inflater, parent, R.layout.item_select), left, itemCallback, type, actionListener);
                break;
            case WidgetSlider:
            case WidgetRangeSlider:
                holder = new SliderViewHolder(inflate(inflater, parent, R.layout.item_slider), left, itemCallback, type, actionListener);
                break;
            default:
                // Text, visitors' widget answers and every type without its own case land here.
                holder = new TextMessageHolder(inflate(inflater, parent, R.layout.item_text), left, actionListener);
                break;
        }
        return holder;
    }

    private static View inflate(LayoutInflater inflater, ViewGroup parent, int layout) {
        return inflater.inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        // The chat is passed as it is, including null before setChat has run.
        holder.bind(chat, message);
    }

    /** an input takes what is typed only while it is on screen, and exactly once */
    @Override
    public void onViewAttachedToWindow(@NonNull BaseViewHolder holder) {
        if (holder instanceof TextInputViewHolder) ((TextInputViewHolder) holder).attachTextWatcher();
        if (holder instanceof PhoneInputViewHolder) ((PhoneInputViewHolder) holder).attachTextWatcher();
        if (holder instanceof SimpleInputViewHolder) ((SimpleInputViewHolder) holder).attachTextWatcher();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull BaseViewHolder holder) {
        // Undoes attachTextWatcher for the same three holder types, so every attach is paired with
        // one detach.
        if (holder instanceof TextInputViewHolder) ((TextInputViewHolder) holder).detachTextWatcher();
        if (holder instanceof PhoneInputViewHolder) ((PhoneInputViewHolder) holder).detachTextWatcher();
        if (holder instanceof SimpleInputViewHolder) ((SimpleInputViewHolder) holder).detachTextWatcher();
    }

    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        // Stops the typing animation before the holder goes to the recycled pool, so a row that is
        // no longer shown does not keep animating.
        if (holder instanceof TypingHolder) ((TypingHolder) holder).stopAnimation();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // MessageFactory keeps its listeners in a static list. onDetachedFromRecyclerView must
        // remove this adapter again, or that list would keep the adapter and its views alive and
        // keep calling it.
        MessageFactory.addListener(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        MessageFactory.removeListener(this);
        // Cleared after unregistering, so callbacks that were already posted find null and return.
        this.recyclerView = null;
    }

    /**
     * A linear search by message id that returns the first match, or -1. Both callbacks treat -1
     * as a message that is not in this list.
     */
    private int indexOf(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(messageId)) return i;
        }
        return -1;
    }

    /** from the download's thread: the holder showing the message gets the percentage; at the end it is drawn again */
    @Override
    public void onImageProgress(String imageType, String imageId, Integer progress) {
        mainHandler.post(() -> {
            // The position is looked up inside the posted task, so it matches the list as it
            // stands when the task runs, not when the report came in.
            int position = indexOf(imageId);
            if (position == -1 || recyclerView == null) return;
            // Null marks the end of the download, so the whole row is rebound from its message
            // instead of getting a percentage.
            if (progress == null) {
                notifyItemChanged(position);
                return;
            }
            // For a row off screen this is null, and nothing is updated. The two file holder types
            // take the value through differently named methods.
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder instanceof FileMessageHolder) ((FileMessageHolder) holder).updateProgress(imageId, progress);
            if (holder instanceof FileMessageViewHolder) ((FileMessageViewHolder) holder).updateUploadProgress(imageId, progress);
        });
    }

    /** from the download's thread: once the file is saved, the message knows where it is, and so does the store */
    @Override
    public void onImageInfo(String imageType, String imageId, ChatMessage.MessageInfo info) {
        mainHandler.post(() -> {
            int position = indexOf(imageId);
            // Only a report with a path is kept. A null info from a failed download and an info
            // without a path are both ignored.
            if (position != -1 && info != null && info.getPath() != null) {
                // Sets the info on the message object in the list; the row itself is not redrawn
                // here.
                messages.get(position).setDownloadInfo(info);
                // The stored message is found by chat id and message id. The Kotlin lambda must
                // return Unit, hence Unit.INSTANCE.
                new Storage().update(messages.get(position).getChatId(), imageId, message -> {
                    message.setDownloadInfo(info);
                    return Unit.INSTANCE;
                });
            }
        });
    }
}
