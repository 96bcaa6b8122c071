/*
 * Renders a chat message that carries a file attachment as a bubble in a RecyclerView. The bubble
 * shows either a download or progress area or a playback area with a play button and a seek bar.
 * bind picks colors from the direction (isLeft) and from whether the message has a link, then
 * picks a state from the message status and its local download info. A fully downloaded file gets
 * playback wiring, a pending download shows a cancel icon over an indeterminate spinner, any other
 * Sent or local file shows a download button, Sending or Uploading shows progress, and Failure
 * shows a failed icon. The URL from buildDownloadUrl is the key shared with MediaPlayerManager and
 * MediaProgressTracker, so playback position and progress can be found again when a holder is
 * reused.
 */
package app.chat2;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;

import java.io.File;
import java.net.URLEncoder;

import app.chat.TextBinder;
import app.config.ChatConfig;
import app.form.SalesIQChat;
import app.listener.ActionListener;
import app.model.ChatMessage;
import app.net.ServerUrls;
import app.res.R;
import app.shape.ShapeUtils;
import app.support.AttachmentHelper;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.ImageDownloadRegistry;
import app.support.MediaPlayerManager;
import app.support.MediaProgressTracker;

import kotlin.Unit;

/**
 * Keeps the last bound chat and message in fields so click handlers, tracker callbacks and
 * updateUploadProgress act on them; every bind overwrites these fields and rewires the listeners.
 */
public class FileMessageViewHolder extends BaseViewHolder {
    private SalesIQChat chat;
    /**
     * Null until the first bind, so any method reading it before then throws NullPointerException.
     */
    private ChatMessage messageItem;
    private LinearLayout containerLayout;
    private LinearLayout bubbleLayout;
    private ConstraintLayout contentLayout;
    private RelativeLayout mediaLayout, downloadLayout, openLayout;
    private ImageView mediaIcon, actionIcon;
    private CircularProgressView progressView;
    private SeekBar seekBar;
    private TextView timeText, messageText, fileNameText;
    private ConstraintLayout textLayout;
    private MobilistenFlexboxLayout flexLayout;
    private TextView linkText;
    /**
     * Used only when isLeft is false; bind sets its image through setStatusIcon from the message
     * status and local flag.
     */
    public ImageView retryIcon;
    /**
     * Shown only for plain (non-link) messages when isLeft is false; showFailedState hides it
     * again.
     */
    public ImageView downloadIcon;
    /**
     * Created once so bind can reattach the same instance after a downloaded-file bind has cleared
     * it.
     */
    private final View.OnClickListener downloadClickListener;

    /**
     * Bubble width is fixed once here and height wraps content. The click listener reads chat
     * and messageItem when tapped, so it acts on whatever was bound last.
     */
    public FileMessageViewHolder(View itemView, boolean outgoing, final ActionListener actionListener) {
        super(itemView, outgoing);
        // Every later bind reads isLeft to choose palette, status icons and cancel-icon tint, so
        // it must not change after construction.
        this.isLeft = outgoing;
        this.containerLayout = itemView.findViewById(R.id.container);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
        params.width = getItemWidth();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // the visitor's own message at the end of the row
        params.horizontalBias = isLeft ? 0f : 1f;
        containerLayout.setLayoutParams(params);
        containerLayout.setGravity(isLeft ? Gravity.START : Gravity.END);
        this.bubbleLayout = itemView.findViewById(R.id.bubbleLayout);
        this.contentLayout = itemView.findViewById(R.id.contentLayout);
        this.mediaIcon = itemView.findViewById(R.id.mediaIcon);
        this.mediaLayout = itemView.findViewById(R.id.mediaLayout);
        this.downloadLayout = itemView.findViewById(R.id.downloadLayout);
        this.openLayout = itemView.findViewById(R.id.openLayout);
        this.progressView = itemView.findViewById(R.id.progressView);
        this.actionIcon = itemView.findViewById(R.id.actionIcon);
        this.seekBar = itemView.findViewById(R.id.seekBar);
        this.timeText = itemView.findViewById(R.id.timeText);
        this.timeText.setTypeface(ChatConfig.getRegularTypeface());
        this.textLayout = itemView.findViewById(R.id.textLayout);
        this.flexLayout = itemView.findViewById(R.id.linkLayout);
        this.messageText = itemView.findViewById(R.id.message);
        this.messageText.setTypeface(ChatConfig.getBoldTypeface());
        this.fileNameText = itemView.findViewById(R.id.fileName);
        this.fileNameText.setTypeface(ChatConfig.getBoldTypeface());
        this.downloadIcon = itemView.findViewById(R.id.downloadIcon);
        this.retryIcon = itemView.findViewById(R.id.retryIcon);
        this.linkText = itemView.findViewById(R.id.linkText);
        // The lambda captures the constructor's actionListener, which stays fixed for this
        // holder's life, while chat and message come from the fields at tap time.
        this.downloadClickListener = v -> {
            onDownloadClicked(actionListener, v);
        };
        this.downloadLayout.setOnClickListener(downloadClickListener);
    }

    /**
     * Four fixed combinations; for example an outgoing message with a link resolves to
     * chatBubbleLinkOutgoing, and an incoming one without a link to chatBubbleTextIncoming.
     */
    private static int resolveColorRes(boolean isOutgoing, boolean isLink) {
        if (isOutgoing) return isLink ? R.color.chatBubbleLinkOutgoing : R.color.chatBubbleTextOutgoing;
        else return isLink ? R.color.chatBubbleLinkIncoming : R.color.chatBubbleTextIncoming;
    }

    /**
     * Treats the string as milliseconds and returns minutes:seconds with zero-padded seconds;
     * "75000" gives 75 s, so min 1 and sec 15, shown as "1:15", and "65000" gives "1:05". Minutes
     * do not wrap, so "3600000" gives "60:00". A null input is returned as null, and a non-numeric
     * string makes Long.valueOf throw NumberFormatException.
     */
    private static String formatDuration(String time) {
        if (time != null) {
            Long duration = Long.valueOf(time);
            Long sec = (duration / 1000) % 60;
            Long min = (duration / (60 * 1000));
            time = min + ":" + (sec < 10 ? "0" : "") + sec;
        }
        return time;
    }

    /**
     * isLink picks the link palette. Callers pass item.getLink() != null.
     */
    private Drawable getPlayDrawable(boolean isOutgoing, boolean isLink) {
        return ChatUtils.getTintedDrawable(
                openLayout.getContext(),
                R.drawable.mobilisten_ic_play,
                ColorUtils.getColor(openLayout.getContext(), resolveColorRes(isOutgoing, isLink))
        );
    }

    /**
     * Uses the same tint lookup as getPlayDrawable, so toggling between play and pause keeps one
     * color.
     */
    private Drawable getPauseDrawable(boolean isOutgoing, boolean isLink) {
        return ChatUtils.getTintedDrawable(
                openLayout.getContext(),
                R.drawable.mobilisten_ic_pause,
                ColorUtils.getColor(openLayout.getContext(), resolveColorRes(isOutgoing, isLink))
        );
    }

    // The resulting URL also serves as the key for playback state and progress.
    private String buildDownloadUrl(SalesIQChat chat, ChatMessage.MessageAttachment attachment) {
        // Starts empty, and any exception is logged, not rethrown; if encoding the name fails, the
        // URL built up to that point is returned without its file_name part.
        String url = "";
        try {
            url = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getVisitorId(), chat.getChatId());
            // Query order is url, file_size, file_name; only the name passes through URLEncoder
            // with UTF-8, so a space in the name becomes a plus sign.
            url = url + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getLength();
            url = url + "&file_name=" + URLEncoder.encode(attachment.getName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return url;
    }

    /**
     * Unboxing confirmed throws NullPointerException on null. A true value rebinds the last bound
     * chat with the given item. Both paths return Unit.INSTANCE.
     */
    private Unit onDownloadConfirmed(Boolean confirmed, ChatMessage item) {
        if (confirmed) bind(chat, item);
        return Unit.INSTANCE;
    }

    /**
     * Hands the current chat and messageItem fields, not the ones from construction, to
     * requestDownload, with onDownloadConfirmed as the callback for the user's answer.
     */
    private void onDownloadClicked(ActionListener actionListener, View v) {
        requestDownload(chat, messageItem, actionIcon, actionListener,
                this::onDownloadConfirmed);
    }

    /**
     * Runs from a MediaProgressTracker listener. The item view's context must be a ChatActivity,
     * or the cast throws ClassCastException. Updates are dropped when that activity is no longer
     * alive or getBindingAdapterPosition() returns NO_POSITION.
     */
    private void onPlaybackProgress(ChatMessage item, int progress, boolean isPlaying) {
        ChatActivity context = (ChatActivity) itemView.getContext();
        if (context == null || !ChatUtils.isContextAlive(context)) return;

        final int position = getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        // Runs on every tracker update, so the seek bar follows playback without the user touching
        // it.
        seekBar.setProgress(progress);
        // A progress of 0 shows the download info's display text instead of "0:00", the same rule
        // bind and the seek listener use.
        if (progress != 0) {
            String time = progress + "";
            time = formatDuration(time);
            timeText.setText(time);
        } else
            timeText.setText(item.getDownloadInfo().getDisplayText());

        // The icon follows the isPlaying flag from the tracker, not a query to MediaPlayerManager.
        if (isPlaying)
            mediaIcon.setImageDrawable(getPauseDrawable(this.isLeft, item.getLink() != null));
        else
            mediaIcon.setImageDrawable(getPlayDrawable(this.isLeft, item.getLink() != null));
    }

    /**
     * If a different key is currently playing, that key's listener is told its stored progress
     * with isPlaying true, and the same progress is written back to the tracker before this key is
     * played.
     */
    private void onPlayClicked(String key, ChatMessage item, File file, View v) {
        String playingKey = MediaPlayerManager.getCurrentPlayingId();
        if ((playingKey != null) && !playingKey.equals(key)) {
            MediaProgressTracker.ProgressListener listener = MediaProgressTracker.getListener(playingKey);
            if (listener != null) {
                listener.onProgress(MediaProgressTracker.getProgress(playingKey), true);
                MediaProgressTracker.setProgress(playingKey, MediaProgressTracker.getProgress(playingKey));
            }
        }
        // When this key is already playing, the pause icon is set and play gets -1 as its
        // position; otherwise the play icon is set and play starts from the seek bar's current
        // progress.
        if (MediaPlayerManager.isPlaying(key)) {
            mediaIcon.setImageDrawable(getPauseDrawable(this.isLeft, item.getLink() != null));
            MediaPlayerManager.play(key, Uri.fromFile(file), -1);
        } else {
            mediaIcon.setImageDrawable(getPlayDrawable(this.isLeft, item.getLink() != null));
            MediaPlayerManager.play(key, Uri.fromFile(file), seekBar.getProgress());
        }
    }

    /**
     * Registers the download in ImageDownloadRegistry under the message id, targeting a file
     * resolved from the attachment name inside that message's attachment directory, with the
     * attachment length as expected size.
     */
    private void startDownload(ChatMessage item, String key, SalesIQChat chat, View v) {
        ImageDownloadRegistry.getInstance().startDownload(
                item.getUrl(),
                item.getId(),
                key,
                AttachmentHelper.INSTANCE.resolveFile(
                        item.getAttachment().getName(),
                        ChatUtils.getAttachmentDirectory(item.getId())
                ),
                item.getAttachment().getLength()
        );
        // Shows the download area with a white cancel icon at once, then rebinds; if the registry
        // now reports the id as pending, that rebind replaces the white icon with the
        // direction-tinted one.
        downloadLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.GONE);
        actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);
        bind(chat, item);
    }

    /**
     * Hides both status icons and the spinner, leaving only the download area with the failed
     * icon, so the user sees no progress for a failed message.
     */
    private void showFailedState() {
        downloadIcon.setVisibility(View.GONE);
        retryIcon.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        openLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.ic_upload_failed);
    }

    // A listener that consumes touches keeps the user from seeking.
    private void setSeekBarTouchEnabled(boolean enabled) {
        // Returning false lets the SeekBar handle the touch itself; each call installs a new
        // listener, replacing the one set before.
        if (enabled) seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        else seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Takes effect only if this holder still shows message id, that message is uploading or
     * pending in the registry, getBindingAdapterPosition() is not NO_POSITION, and progress is 0 or more. messageItem is
     * read unguarded, so this must not run before the first bind.
     */
    public void updateUploadProgress(String id, int progress) {
        if ((messageItem.getStatus() == ChatMessage.MessageStatus.Uploading
                || ImageDownloadRegistry.getInstance().isPending(id)) && messageItem.getId().equals(id) && getBindingAdapterPosition() != RecyclerView.NO_POSITION && progress > -1) {
            // Switches from the spinning indeterminate state to a determinate ring once the first
            // real value arrives; a later bind turns indeterminate back on for pending or
            // uploading states.
            if (progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        }
    }

    @Override
    public void bind(SalesIQChat chat, final ChatMessage item) {
        // The base class binds first, then this class overrides the file-specific views.
        super.bind(chat, item);

        // Stored before any listener is wired so that taps handled later act on this message.
        messageItem = item;
        this.chat = chat;
        linkText.setVisibility(View.GONE);
        // A downloaded file removes the download area's listener, so a reused holder gets it back.
        downloadLayout.setOnClickListener(downloadClickListener);

        // When isLeft is true the retry icon stays hidden; otherwise it shows the status icon
        // chosen by setStatusIcon.
        if (this.isLeft) {
            retryIcon.setVisibility(View.GONE);
            fileNameText.setTextColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleFileNameOutgoing));
        } else {
            fileNameText.setTextColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleFileNameIncoming));
            retryIcon.setVisibility(View.VISIBLE);
            setStatusIcon(retryIcon, item.getStatus(), Boolean.TRUE.equals(item.getLocal()));
        }

        // Cleared before a state is chosen so a reused holder never shows the previous message's
        // seek position.
        seekBar.setProgress(0);
        // Recomputed each bind; the same chat and attachment give the same key, which is how
        // playback and tracker progress are found again after reuse.
        final String key = buildDownloadUrl(chat, item.getAttachment());
        final String text = item.getLabel();
        // A message with a link uses the flex layout with linkText and fileNameText; one without
        // uses textLayout with messageText.
        if (item.getLink() != null) {
            textLayout.setVisibility(View.GONE);
            flexLayout.setVisibility(View.VISIBLE);
            // All four sides get 10 dp here, while the plain branch below uses 0 at the bottom.
            bubbleLayout.setPadding(ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10));
            linkText.setVisibility(View.VISIBLE);

            TextBinder.bindText(linkText, item.getLink(), isLeft);
            fileNameText.setText(text);

            if (this.isLeft) {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleLinkOutgoing));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleLinkOutgoing));
                contentLayout.setBackgroundResource(R.drawable.mobilisten_bubble_action_bg);
                contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerOutgoing));
                // SRC_IN repaints the progress drawable in the given color while keeping its
                // shape.
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                mediaLayout.setBackground(ColorUtils.createBackground(
                        1,
                        ColorUtils.getColor(mediaLayout.getContext(), R.color.chatBubbleMediaIconBorderOutgoing)
                ));
                linkText.setTextColor(ColorUtils.getColor(linkText.getContext(), android.R.attr.textColorPrimary));
                timeText.setTextColor(ColorUtils.getColor(timeText.getContext(), R.color.chatBubbleLinkTextOutgoing));
                // Thumb tinting needs API 21 or later; older devices keep the default thumb color.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleSeekbarThumbOutgoing));
            } else {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleLinkIncoming));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleLinkIncoming));
                contentLayout.setBackgroundResource(R.drawable.mobilisten_bubble_action_bg);
                contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerIncoming));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleLinkSeekbarOutgoing), PorterDuff.Mode.SRC_IN);
                mediaLayout.setBackground(ColorUtils.createBackground(
                        1,
                        ColorUtils.getColor(mediaLayout.getContext(), R.color.chatBubbleMediaIconBorderIncoming)
                ));
                linkText.setTextColor(ColorUtils.getColor(linkText.getContext(), R.color.chatBubbleLinkPreviewTextIncoming));
                timeText.setTextColor(ColorUtils.getColor(timeText.getContext(), R.color.chatBubbleLinkTextIncoming));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleSeekbarThumbIncoming));
            }
            if (!this.isLeft) {
                retryIcon.setVisibility(View.VISIBLE);
                setStatusIcon(retryIcon, item.getStatus(), Boolean.TRUE.equals(item.getLocal()));
            }

            float radius = ChatConfig.dpToPx(10);
            ShapeUtils.applyCornerRadii(bubbleLayout, new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f}, null, ColorUtils.getColor(bubbleLayout.getContext(), R.color.chatBubbleBackgroundIncoming));
        } else {
            linkText.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
            flexLayout.setVisibility(View.GONE);
            // Bottom padding is 0 here, unlike the 10 dp used in the link branch.
            bubbleLayout.setPadding(ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), 0);
            messageText.setText(text);

            if (this.isLeft) {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleTextOutgoing));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleTextOutgoing));
                contentLayout.setBackgroundResource(R.drawable.mobilisten_bubble_action_bg);
                contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerOutgoing));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleTextSeekbarOutgoing), PorterDuff.Mode.SRC_IN);
                mediaLayout.setBackground(ColorUtils.createBackground(
                        1,
                        ColorUtils.getColor(mediaLayout.getContext(), R.color.chatBubbleTextMediaIconBorderOutgoing)
                ));
                textLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerOutgoing));
                messageText.setTextColor(ColorUtils.getColor(messageText.getContext(), R.color.chatBubbleFileNameOutgoing));
                bubbleLayout.setBackgroundColor(ColorUtils.getColor(bubbleLayout.getContext(), R.color.chatBubbleFileContainerOutgoing));
                timeText.setTextColor(ColorUtils.getColor(timeText.getContext(), R.color.chatBubbleTextTimeOutgoing));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleTextSeekbarThumbOutgoing));
            } else {
                progressView.setColor(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleTextIncoming));
                actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), R.color.chatBubbleTextIncoming));
                contentLayout.setBackgroundResource(R.drawable.mobilisten_bubble_action_bg);
                contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerIncoming));
                seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleTextSeekbarIncoming), PorterDuff.Mode.SRC_IN);
                mediaLayout.setBackground(ColorUtils.createBackground(
                        1,
                        ColorUtils.getColor(mediaLayout.getContext(), R.color.chatBubbleTextMediaIconBorderIncoming)
                ));
                // The incoming plain bubble takes its color from getDefaultBubbleColor, not from a
                // fixed color resource like the other branches.
                bubbleLayout.setBackgroundColor(ColorUtils.getDefaultBubbleColor(bubbleLayout.getContext()));
                textLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), R.color.chatBubbleFileContainerIncoming));
                messageText.setTextColor(ColorUtils.getColor(messageText.getContext(), R.color.chatBubbleFileNameIncoming));
                timeText.setTextColor(ColorUtils.getColor(timeText.getContext(), R.color.chatBubbleTextTimeIncoming));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), R.color.chatBubbleTextSeekbarThumbIncoming));
            }
            // For incoming plain messages the status goes on downloadIcon, not only on retryIcon.
            if (!this.isLeft) {
                downloadIcon.setVisibility(View.VISIBLE);
                setStatusIcon(downloadIcon, item.getStatus(), Boolean.TRUE.equals(item.getLocal()));
            }
        }

        // A message marked local enters this branch whatever its status, so a local file never
        // reaches the Sending, Uploading or Failure branch below.
        if (item.getStatus() == ChatMessage.MessageStatus.Sent || Boolean.TRUE.equals(item.getLocal())) {
            File file = null;
            // With no download info or no path, file stays null and the not-downloaded branch is
            // taken.
            if (item.getDownloadInfo() != null && item.getDownloadInfo().getPath() != null)
                file = new File(item.getDownloadInfo().getPath());

            // Complete only if the file exists and downloaded bytes reach the attachment length;
            // with length 2048 and 1024 bytes downloaded, the download branch is taken.
            // getDownloadInfo() is non-null here because file is set only when download info
            // exists.
            if (file != null && file.exists() && item.getAttachment() != null && item.getDownloadInfo().getDownloadedBytes() >= item.getAttachment().getLength()) {
                downloadLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);

                setSeekBarTouchEnabled(true);

                if (!MediaPlayerManager.isPlaying(key))
                    mediaIcon.setImageDrawable(getPlayDrawable(this.isLeft, item.getLink() != null));
                else {
                    mediaIcon.setImageDrawable(getPauseDrawable(this.isLeft, item.getLink() != null));
                }

                // The max comes from total bytes through toIntegerString and parseInt, which
                // throws NumberFormatException if that string is not a plain integer.
                seekBar.setMax(Integer.parseInt(ChatUtils.toIntegerString(item.getDownloadInfo().getTotalBytes())));

                // Reads progress saved under the key, so a rebound holder resumes at the position
                // left by an earlier bind or by a drag.
                int progress = MediaProgressTracker.getProgress(key);

                seekBar.setProgress(0);
                if (progress != 0) {
                    seekBar.setProgress(progress);
                    String time = progress + "";
                    time = formatDuration(time);
                    timeText.setText(time);
                } else
                    timeText.setText(item.getDownloadInfo().getDisplayText());


                // Registers a callback under the key that sends tracker updates to
                // onPlaybackProgress with this bind's item.
                MediaProgressTracker.setListener(key,
                        new MediaProgressTracker.ProgressListener() {
                            @Override
                            public void onProgress(int progress, boolean isPlaying) {
                                onPlaybackProgress(item, progress, isPlaying);
                            }
                        }
                );

                final File finalFile = file;
                // Only drags by the user (fromUser) update the tracker. The setProgress calls from
                // bind and onPlaybackProgress arrive with fromUser false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            MediaProgressTracker.setProgress(key, progress);
                            if (progress != 0) {
                                String time = progress + "";
                                time = formatDuration(time);
                                timeText.setText(time);
                            } else
                                timeText.setText(item.getDownloadInfo().getDisplayText());
                            // While this key is playing, a drag restarts playback at the dragged
                            // position; when paused, only the stored progress changes.
                            if (MediaPlayerManager.isPlaying(key))
                                MediaPlayerManager.play(key, Uri.fromFile(finalFile), progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The file is already local, so the download area's listener is removed; the next
                // bind reattaches it.
                downloadLayout.setOnClickListener(null);

                // Tapping the media button toggles playback through onPlayClicked with this bind's
                // key and file.
                mediaLayout.setOnClickListener(v -> {
                    onPlayClicked(key, item, finalFile, v);
                });
            } else {
                // Shows the attachment size instead of a duration; item.getAttachment() must be
                // non-null on this path.
                timeText.setText(ChatUtils.getFormattedSize(containerLayout.getContext(), item.getAttachment().getLength() + ""));
                // Seeking is blocked until the file is fully downloaded.
                setSeekBarTouchEnabled(false);

                // A download already running in the registry shows a cancel icon, tinted by
                // direction and, for incoming messages, by whether there is a link.
                if (ImageDownloadRegistry.getInstance().isPending(item.getId())) {
                    downloadLayout.setVisibility(View.VISIBLE);
                    openLayout.setVisibility(View.GONE);

                    if (this.isLeft) {
                        actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, ColorUtils.getColor(actionIcon.getContext(), R.color.chatBubbleTextOutgoing)));
                    } else {
                        if (item.getLink() != null)
                            actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, ColorUtils.getColor(actionIcon.getContext(), R.color.chatBubbleActionIconIncoming)));
                        else
                            actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, ColorUtils.getColor(actionIcon.getContext(), R.color.chatBubbleTextIncoming)));
                    }

                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) progressView.setIndeterminate(true);
                    // The media button is disabled while the download is pending.
                    mediaLayout.setOnClickListener(null);
                } else {
                    downloadLayout.setVisibility(View.GONE);
                    openLayout.setVisibility(View.VISIBLE);

                    mediaIcon.setImageDrawable(getDownloadDrawable(actionIcon.getContext(), this.isLeft, item.getLink() != null));

                    // Tapping the download icon starts the download and rebinds, which moves this
                    // holder into the pending state.
                    mediaLayout.setOnClickListener(v -> {
                        startDownload(item, key, chat, v);
                    });
                }
            }
        } else if (item.getStatus() == ChatMessage.MessageStatus.Sending
                || item.getStatus() == ChatMessage.MessageStatus.Uploading
                || item.getStatus() == ChatMessage.MessageStatus.Failure) {

            // item.getDownloadInfo() must be non-null for these statuses.
            timeText.setText(item.getDownloadInfo().getDisplayText());
            setSeekBarTouchEnabled(false);

            // Failure takes the failed state and skips the spinner and cancel icon below.
            if (item.getStatus() == ChatMessage.MessageStatus.Failure) showFailedState();
            else {
                downloadLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);

                progressView.setVisibility(View.VISIBLE);
                if (this.isLeft)
                    actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, ColorUtils.getColor(actionIcon.getContext(), R.color.chatBubbleTextOutgoing)));
                else
                    actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), R.drawable.mobilisten_cancel_tiny, ColorUtils.getColor(actionIcon.getContext(), R.color.chatBubbleTextIncoming)));

                // The ring spins until updateUploadProgress delivers the first value of 0 or more.
                if (!progressView.isIndeterminate())
                    progressView.setIndeterminate(true);
            }
        }
    }
}
