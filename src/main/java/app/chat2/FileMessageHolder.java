/*
 * Binds a chat message that carries a file attachment to a list row and drives its upload and
 * download states. The constructor looks up views and applies side colors. bind stores the chat
 * and message, fills the name, size and extension, and picks the captioned or plain layout. It
 * then chooses open, download, in-progress or retry controls from the message status and any local
 * file. Clicks use the fields set by the latest bind: a finished file goes to the listener's
 * preview, and a fresh download is registered with ImageDownloadRegistry and rebound. The download
 * button goes through requestDownload, whose success result rebinds. updateProgress feeds
 * determinate progress into the circular view while an upload or a registered download runs.
 */
package app.chat2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import java.io.File;
import java.net.URLEncoder;

import app.chat.TextBinder;

import app.config.ChatConfig;

import app.listener.ActionListener;

import app.model.ChatMessage;

import app.net.ServerUrls;

import app.res.ColorRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.StringRes;

import app.support.AttachmentHelper;
import app.support.ChatUtils;
import app.support.ColorUtils;
import app.support.ImageDownloadRegistry;

import app.shape.ShapeUtils;

import kotlin.Unit;

import app.form.SalesIQChat;

public class FileMessageHolder extends BaseViewHolder {
    private ConstraintLayout contentBox;
    private TextView messageText;
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private RelativeLayout downloadLayout;
    private RelativeLayout progressLayout;
    private ImageView actionIcon;
    private CircularProgressView progressView;
    /**
     * Status icon of the plain, uncaptioned layout. bind shows it only for right-side messages,
     * and showRetry hides it.
     */
    public ImageView retryIcon;
    private RelativeLayout contentLayout;
    private TextView extensionView;
    private View borderView;
    private TextView captionView;
    /**
     * Status icon of the captioned layout. The constructor hides it for left-side rows, and bind
     * shows it for right-side captioned messages.
     */
    public ImageView downloadIcon;
    private TextView linkView;
    private ActionListener listener;
    /**
     * Set by bind and by onDownloadResult. It is read by the click handlers and updateProgress, so
     * those must run after a bind.
     */
    private ChatMessage message;
    private ConstraintLayout attachmentContainer, rootLayout;
    /**
     * Set only by bind. onDownloadResult rebinds with this chat even when the result arrives after
     * the row was rebound to another chat.
     */
    private SalesIQChat chat;

    public FileMessageHolder(View itemView, boolean isLeft, ActionListener listener) {
        super(itemView, isLeft);
        this.listener = listener;
        rootLayout = itemView.findViewById(IdRes.file_message_root);
        // The root bubble is aligned once here. bind only changes its maximum width, not its
        // alignment.
        alignBubble(rootLayout);
        contentBox = itemView.findViewById(IdRes.file_message_content);
        messageText = itemView.findViewById(IdRes.file_message_text);
        attachmentContainer = itemView.findViewById(IdRes.file_attachment_container);
        iconView = itemView.findViewById(IdRes.file_attachment_icon);
        nameView = itemView.findViewById(IdRes.file_attachment_name);
        nameView.setTypeface(ChatConfig.getMediumTypeface());
        sizeView = itemView.findViewById(IdRes.file_attachment_size);
        sizeView.setTypeface(ChatConfig.getRegularTypeface());
        downloadLayout = itemView.findViewById(IdRes.file_download_layout);
        progressLayout = itemView.findViewById(IdRes.file_progress_layout);
        actionIcon = itemView.findViewById(IdRes.file_action_icon);
        progressView = itemView.findViewById(IdRes.file_progress_view);
        contentLayout = itemView.findViewById(IdRes.file_content_layout);
        extensionView = itemView.findViewById(IdRes.file_attachment_extension);
        extensionView.setTypeface(ChatConfig.getRegularTypeface());
        borderView = itemView.findViewById(IdRes.file_attachment_border);
        captionView = itemView.findViewById(IdRes.file_attachment_caption);
        captionView.setTypeface(ChatConfig.getRegularTypeface());
        // Starting caption color; bind later sets it again for each side in the captioned branch.
        captionView.setTextColor(ColorUtils.getAttrColor(captionView.getContext(), android.R.attr.textColorPrimary));
        downloadIcon = itemView.findViewById(IdRes.file_caption_status_icon);
        retryIcon = itemView.findViewById(IdRes.file_message_status_icon);
        linkView = itemView.findViewById(IdRes.file_caption_label);
        linkView.setTypeface(ChatConfig.getRegularTypeface());

        // A left-side message hides the caption status icon here. For a right-side message, bind
        // shows it again when captioned.
        if(isLeft){
            setBubbleColor(rootLayout, ColorRes.bubble_color_dark);
            captionView.setBackgroundColor(ColorUtils.getAttrColor(captionView.getContext(), ColorRes.bubble_color_dark));
            downloadIcon.setVisibility(View.GONE);
            messageText.setTextColor(ColorUtils.getAttrColor(messageText.getContext(), ColorRes.label_color_dark));
        } else {
            setBubbleColor(rootLayout, ColorRes.bubble_color_light);
            messageText.setTextColor(ColorUtils.getAttrColor(messageText.getContext(), ColorRes.label_color_light));
        }

        // Uses the chat and message from the latest bind. Before the first bind, both fields are
        // null.
        downloadLayout.setOnClickListener(view -> onDownloadClick(listener, view));
        setTextSelectable(captionView);
    }

    /**
     * Rebinds only on success, so a failed result leaves the current views unchanged. It returns
     * Unit.INSTANCE in every case.
     */
    private Unit onDownloadResult(Boolean success, ChatMessage message) {
        // The returned message is stored even on failure, so later download clicks and
        // updateProgress act on it, although the views still show the previous bind.
        this.message = message;
        if(success)
            bind(chat, message);
        return Unit.INSTANCE;
    }

    private void onDownloadClick(ActionListener listener, View view) {
        // requestDownload receives the message and chat from the latest bind, with actionIcon to
        // update. Its result comes back through onDownloadResult.
        requestDownload(chat, message, actionIcon, listener, (this::onDownloadResult));
    }

    private void onPreviewClick(File path, View view) {
        // A null listener makes the tap do nothing.
        if (listener != null) {
            listener.onPreview(path);
        }
    }

    private void startDownload(ChatMessage message, String url, ChatMessage.MessageAttachment attachment, SalesIQChat chat, View v) {
        // Registers the download under the message's id with the built url, the expected length
        // and a target file resolved from the attachment name and the encoded message id.
        // isPending then reports it for this id, which the bind below relies on.
        ImageDownloadRegistry.getInstance().startDownload(
                message.getUrl(),
                message.getId(),
                url,
                AttachmentHelper.INSTANCE.resolveFile(attachment.getName(), ChatUtils.encodeId(message.getId())),
                attachment.getLength());
        // Shown at once. The following bind sets the icon again from the registry state, so this
        // mainly covers the moment before it runs.
        actionIcon.setImageResource(DrawableRes.ic_download_progress);
        bind(chat, message);
    }

    private void showRetry() {
        // Hides the plain layout's status icon and puts the retry image on the action icon with no
        // progress spinner. bind calls this only for Failure.
        retryIcon.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableRes.ic_retry);
        progressView.setVisibility(View.GONE);

    }

    private String getExtension(Context context, String name) {
        String extension = null;
        try {

            // The dot must exist and must not be the first character. For example, "report.pdf"
            // gives "pdf", ".profile" gets the default, and "archive." yields an empty string that
            // also falls back below.
            if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0)
                extension = name.substring(name.lastIndexOf(".") + 1);

        } catch (Exception e) {
            // A null name throws here. The exception is logged, and the default extension is used.
            ChatUtils.logException(e);
        }

        // TextUtils.isEmpty covers both null and "", so every path returns a non-empty extension
        // as long as the string resource is non-empty.
        if (TextUtils.isEmpty(extension))
            extension = context.getString(StringRes.default_file_extension);

        return extension;
    }


    private String buildDownloadUrl(SalesIQChat chat, ChatMessage.MessageAttachment attachment) {
        String downloadurl = "";
        try {
            // Built from the base url, the visitor id and the chat's conversation id. If any step
            // throws, the exception is logged and the method returns whatever it built so far,
            // possibly "".
            downloadurl = ServerUrls.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getVisitorId(), chat.getConversationId());
            downloadurl = downloadurl + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getLength();
            // URLEncoder uses form encoding, so a name like "my file.pdf" becomes "my+file.pdf".
            downloadurl = downloadurl + "&file_name=" + URLEncoder.encode(attachment.getName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return downloadurl;
    }

    /**
     * Must run after a bind, because message is dereferenced. Updates are dropped unless the
     * message is uploading or has a pending download, the id matches the bound message (the holder
     * may have been reused), and getBindingAdapterPosition() is not -1.
     */
    public void updateProgress(String messageId, int progress) {
        if ((!(message.getStatus() == ChatMessage.MessageStatus.Uploading) && !ImageDownloadRegistry.getInstance().isPending(messageId)) || !message.getId().equals(messageId) || getBindingAdapterPosition() == -1)
            return;
        // Values of -1 or less leave the view as is. The first value of 0 or more stops the
        // indeterminate animation and switches to determinate mode; later values only set the
        // progress.
        if (progress > -1) {
            if (progressView.isIndeterminate()) {
                progressView.stopAnimation();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        }
    }

    @Override
    public void bind(SalesIQChat chat, ChatMessage message) {
        // The base bind runs first. The fields below are stored before any click listener set in
        // this bind can fire.
        super.bind(chat, message);
        rootLayout.setMaxWidth(getItemWidth());
        this.message = message;
        this.chat = chat;
        // Hidden up front and shown again only in the captioned branch, so a reused holder never
        // keeps a stale caption.
        captionView.setVisibility(View.GONE);

        // The attachment must be non-null; every line below dereferences it.
        ChatMessage.MessageAttachment attachment = message.getAttachment();
        nameView.setText(attachment.getName());
        // The length is passed as a string built by concatenation, for example 2048 becomes
        // "2048", and formatted by ChatUtils.
        sizeView.setText(ChatUtils.getFormattedSize(rootLayout.getContext(), "" + attachment.getLength()));
        extensionView.setText(getExtension(extensionView.getContext(), attachment.getName()));
        File preview;
        // url starts empty and is filled only on the Sent path that has no finished file.
        String label = message.getLabel(), url = "";
        // A non-null caption, even an empty one, selects the captioned layout. In that layout, the
        // label goes to linkView instead of messageText.
        if (message.getCaption() != null) { // Caption present
            contentBox.setVisibility(View.GONE);
            attachmentContainer.setVisibility(View.VISIBLE);
            // The captioned layout pads all four sides by 10dp. The plain layout below uses no
            // bottom padding.
            contentLayout.setPadding(ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10));
            captionView.setVisibility(View.VISIBLE);
            TextBinder.bindText(captionView, message.getCaption(), isLeft );
            linkView.setText(label);

            // Every view is recolored on each bind because the same holder is reused across
            // left and right, captioned and plain messages.
            if (isLeft) {
                progressView.setColor(ColorUtils.getAttrColor(progressView.getContext(), ColorRes.caption_file_icon_color_dark));
                iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.getAttrColor(iconView.getContext(), ColorRes.caption_file_icon_color_dark)));
                progressLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(progressLayout.getContext(), ColorRes.caption_file_action_background_dark)));
                actionIcon.setColorFilter(ColorUtils.getAttrColor(actionIcon.getContext(), ColorRes.caption_file_icon_color_dark));
                borderView.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_border_color_dark)));
                extensionView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_extension_color_dark));
                linkView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.label_color_dark));
                downloadLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(downloadLayout.getContext(), ColorRes.caption_file_action_background_dark)));
                captionView.setTextColor(ColorUtils.getAttrColor(captionView.getContext(), android.R.attr.textColorPrimary));
                sizeView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_size_color_dark));
                nameView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_name_color_dark));
            } else {
                progressView.setColor(ColorUtils.getAttrColor(progressView.getContext(), ColorRes.caption_file_icon_color_light));
                iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.getAttrColor(iconView.getContext(), ColorRes.caption_file_icon_color_light)));
                progressLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(progressLayout.getContext(), ColorRes.caption_file_action_background_light)));
                actionIcon.setColorFilter(ColorUtils.getAttrColor(actionIcon.getContext(), ColorRes.caption_file_icon_color_light));
                borderView.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_border_color_light)));
                extensionView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_extension_color_light));
                linkView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.label_color_light));
                downloadLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(downloadLayout.getContext(), ColorRes.caption_file_action_background_light)));
                captionView.setTextColor(ColorUtils.getAttrColor(captionView.getContext(), ColorRes.caption_text_color_light));
                sizeView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_size_color_light));
                nameView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.caption_file_name_color_light));
                downloadIcon.setVisibility(View.VISIBLE);
                // The second argument is true only when getLocal() returns TRUE, so a null result
                // counts as false.
                setStatusIcon(downloadIcon, message.getStatus(), Boolean.TRUE.equals(message.getLocal()));
            }

            float dp10 = ChatConfig.dpToPx(10.0f);
            // The first four entries of the eight-value radii array are 10dp and the last four are
            // 0, over the themed caption file background color.
            ShapeUtils.applyCornerRadii(contentLayout, new float[]{dp10, dp10, dp10, dp10, 0, 0, 0, 0}, null, ColorUtils.getAttrColor(rootLayout.getContext(), ColorRes.caption_file_background_color));
        } else { // No caption
            captionView.setVisibility(View.GONE);
            attachmentContainer.setVisibility(View.GONE);
            contentBox.setVisibility(View.VISIBLE);

            if (isLeft) {
                progressView.setColor(ColorUtils.getAttrColor(progressView.getContext(), ColorRes.file_icon_color_dark));
                iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.getAttrColor(iconView.getContext(), ColorRes.file_icon_color_dark)));
                progressLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(progressLayout.getContext(), ColorRes.file_action_background_dark)));
                actionIcon.setColorFilter(ColorUtils.getAttrColor(actionIcon.getContext(), ColorRes.file_icon_color_dark));
                borderView.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_border_color_dark)));
                extensionView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_extension_color_dark));
                downloadLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(downloadLayout.getContext(), ColorRes.file_action_background_dark)));
                sizeView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_size_color_dark));
                nameView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_name_color_dark));

                contentBox.setBackgroundColor(ColorUtils.getAttrColor(contentBox.getContext(), ColorRes.bubble_color_dark));
                contentLayout.setBackgroundColor(ColorUtils.getAttrColor(contentLayout.getContext(), ColorRes.bubble_color_dark));
            } else {
                progressView.setColor(ColorUtils.getAttrColor(progressView.getContext(), ColorRes.file_icon_color_light));
                iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.getAttrColor(iconView.getContext(), ColorRes.file_icon_color_light)));
                progressLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(progressLayout.getContext(), ColorRes.file_action_background_light)));
                actionIcon.setColorFilter(ColorUtils.getAttrColor(actionIcon.getContext(), ColorRes.file_icon_color_light));
                borderView.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_border_color_light)));
                extensionView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_extension_color_light));
                downloadLayout.setBackground(ColorUtils.createBackground(1, ColorUtils.getAttrColor(downloadLayout.getContext(), ColorRes.file_action_background_light)));
                sizeView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_size_color_light));
                nameView.setTextColor(ColorUtils.getAttrColor(nameView.getContext(), ColorRes.file_name_color_light));

                contentBox.setBackgroundColor(ColorUtils.getAttrColor(contentBox.getContext(), ColorRes.bubble_color_light));
                contentLayout.setBackgroundColor(ColorUtils.getAttrColor(contentLayout.getContext(), ColorRes.bubble_color_light));
            }

            // The plain layout uses 10dp left, top and right padding and 0 at the bottom, unlike
            // the captioned layout.
            contentLayout.setPadding(ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), ChatConfig.dpToPx(10), 0);
            messageText.setText(label);
            // The status icon on the plain layout is shown only for right-side messages.
            if (!isLeft) {
                retryIcon.setVisibility(View.VISIBLE);
                // Same rule as the captioned icon: a null getLocal() is passed as false.
                setStatusIcon(retryIcon, message.getStatus(), Boolean.TRUE.equals(message.getLocal()));
            }
        }

        // Only Sent, Sending, Uploading and Failure are handled. Any other status leaves the
        // layouts, icons and click listener as the previous bind left them.
        if (message.getStatus() == ChatMessage.MessageStatus.Sent) {
            preview = null;
            // The short-circuit means preview is non-null only when getDownloadInfo() is non-null.
            // The size check below can therefore dereference it safely.
            if (message.getDownloadInfo() != null && message.getDownloadInfo().getPath() != null)
                preview = new File(message.getDownloadInfo().getPath());
            // The file counts as finished only if it exists and at least the attachment's length
            // was downloaded. For example, a 2048-byte attachment with 1024 bytes downloaded goes
            // to the download branch.
            if (preview != null && preview.exists() && (message.getDownloadInfo().getDownloadedBytes() >= attachment.getLength())) {
                downloadLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableRes.ic_file_open));
                // preview is assigned twice and so is not effectively final; the lambda needs this
                // final copy. The same applies to finalDownloadurl below.
                File previewFile = preview;
                contentLayout.setOnClickListener(v -> onPreviewClick(previewFile, v));
            } else {
                url = buildDownloadUrl(chat, attachment);
                downloadLayout.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                // A registered download shows an indeterminate spinner until updateProgress
                // supplies a value. The tap is cleared so a second download cannot be started from
                // this row.
                if (ImageDownloadRegistry.getInstance().isPending(message.getId())) {
                    actionIcon.setImageResource(DrawableRes.ic_download_progress);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                    contentLayout.setOnClickListener(null);
                } else {
                    actionIcon.setImageResource(DrawableRes.ic_download);
                    progressView.setVisibility(View.GONE);
                    String finalDownloadurl = url;
                    // The tap registers the download and rebinds, so this row then takes the
                    // pending branch above.
                    contentLayout.setOnClickListener(v -> startDownload(message, finalDownloadurl, attachment, chat, v));
                }
            }
        } else if (message.getStatus() == ChatMessage.MessageStatus.Sending || message.getStatus() == ChatMessage.MessageStatus.Uploading || message.getStatus() == ChatMessage.MessageStatus.Failure) {
            // Sending, Uploading and Failure show the download layout. Failure shows retry, and
            // the other two show the progress view. The content opens nothing until the file is sent.
            contentLayout.setOnClickListener(null);
            downloadLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            if (message.getStatus() == ChatMessage.MessageStatus.Failure) {
                showRetry();
            } else {
                actionIcon.setImageResource(DrawableRes.ic_download_progress);

                progressView.setVisibility(View.VISIBLE);
                // Repeats the hide above; the progress layout stays gone while a file is in
                // flight.
                progressLayout.setVisibility(View.GONE);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
            }
        }
    }
}
