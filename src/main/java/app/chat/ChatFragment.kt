/*
 * Shows one chat's messages and sends the visitor's text, widget answers, picked files and camera
 * photos into it through ChatViewModel. onViewCreated wires the views, loads the chat named by the
 * "chid" argument, starts a transcript sync and then collects the view model's message flow,
 * sorting each emission newest first before handing it to ChatAdapter. The salesIQChat and chatId
 * fields are shared state: startChat creates them when no chat exists, refreshChat replaces them
 * when the SDK broadcasts, and the send paths read them, creating a chat for plain text but
 * showing a notice or doing nothing otherwise. The attach and camera buttons call onActivityResult
 * with request codes 301 and 302 to check permissions, and the picker and camera results come back
 * as codes 0 and 1. onDestroyView unregisters the broadcast receiver and cancels the children of
 * scope.
 */
package app.chat

import android.content.Intent
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast
import app.form.SalesIQChat
import app.json.GsonFactory
import app.status.StatusCodes
import app.support.ChatUtils
import app.support.ColorUtils
import app.support.FetchStateUtils
import app.trigger.TriggerStore
import app.util.AppUtils
import com.google.gson.Gson
import com.zoho.livechat.android.provider.ChatDataProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.support.AttachmentHelper
import app.support.LayoutDirectionUtils
import app.support.SessionManager
import app.core.ChatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.time.ChatClock
import app.model.ChatMessage
import java.io.File
import java.io.InputStream
import java.util.ArrayList
import java.util.Comparator
import app.dialog.ChooserDialog
import app.help.BaseHelpFragment
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.listener.ActionListener
import app.listener.ItemCallback
import com.zoho.livechat.android.ui.activities.ChatActivity
import java.util.Hashtable
import dialog.MessageDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import sharing.ShareUtils
import java.util.UUID

class ChatFragment : BaseHelpFragment() {

	private val gson: Gson by lazy { GsonFactory.create() }

    /**
     * Set from the "chid" argument in onViewCreated or to a fresh key by startChat; initChatView
     * and resolveChat look the chat up by it, and click handlers use it when a message has no
     * chatId.
     */
    var chatId: String? = null
    /**
     * Null until initChatView finishes in the coroutine started by onViewCreated, so a send before
     * then takes the startChat path and a file upload before then shows a notice.
     */
    var salesIQChat: SalesIQChat? = null
    /**
     * Lazy, so the view model is first fetched, scoped to this fragment, on its first use.
     */
    private val chatViewModel: ChatViewModel by lazy { ViewModelProvider(this).get(ChatViewModel::class.java) }
    /**
     * Assigned in onViewCreated; the receiver, listeners and send paths all use it, so none of
     * them may run before the view exists.
     */
    lateinit var chatViewHolder: ChatViewHolder
    private lateinit var chatAdapter: ChatAdapter
    /**
     * The SupervisorJob keeps one failing child from cancelling the others, and Main lets launched
     * code touch views; onDestroyView cancels only the children, so the scope stays usable if the
     * view is created again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * handleMainTimeout cancels the previous job before starting a new one, so at most one trigger
     * wait runs at a time.
     */
    private var timeoutJob: Job? = null

    /** The chat screen's views. */
    class ChatViewHolder(view: View) {
        /**
         * Each lookup ends in !!, so a layout lacking any of these ids throws as soon as the
         * holder is built in onViewCreated.
         */
        val messageList: RecyclerView = view.findViewById<RecyclerView>(R.id.siq_chat_messages)!!
        val notice: TextView = view.findViewById<TextView>(R.id.siq_chat_notice)!!
        val sendButton: View = view.findViewById<View>(R.id.siq_chat_send)!!
        val attachButton: View = view.findViewById<View>(R.id.siq_chat_attach)!!
        val cameraButton: View = view.findViewById<View>(R.id.siq_chat_camera)!!
        private val messageInput: EditText = view.findViewById<EditText>(R.id.siq_chat_input)!!
        fun getMessageInput(): EditText = messageInput
    }

    // The SDK's chat events: "refreshchat" (new messages on the server), "requestlogs" (the logs named in "logs")
    private val chatReceiver = object : BroadcastReceiver() {
        // Registered in onViewCreated for the action "receivelivechat" only; any other "message"
        // value is ignored, and a missing "logs" list becomes an empty one so the dialog still
        // opens.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra("message")) {
                "refreshchat" -> refreshChat()
                "requestlogs" -> showRequestLogDialog(intent.getStringArrayListExtra("logs") ?: ArrayList())
            }
        }
    }

    // The message holders' clicks
    private val actionListener = object : ActionListener {
        // The version without a message only moves focus to the input so the visitor can type a
        // reply.
        override fun onActionClick() {
            chatViewHolder.getMessageInput().requestFocus()
        }

        // Dismisses an action or carousel message
        override fun onActionClick(message: ChatMessage) {
            // The message's own chatId comes first, the fragment's chatId second; if both are null
            // the click does nothing.
            chatViewModel.deleteMessage(message.chatId ?: chatId ?: return, message.id)
        }

        // A null message text gives a dialog with empty text; its OK button only dismisses.
        override fun onInfoClick(message: ChatMessage) {
            MessageDialog.show(requireActivity(), message.message ?: "", buttonText = getString(android.R.string.ok),
                buttonListener = { dialog, _ -> dialog?.dismiss() })
        }

        override fun onIconClick(message: ChatMessage) = onInfoClick(message)

        override fun onCloseClicked(message: ChatMessage) {
            // The skip string goes through sendMessage with isValid true and isUserMessage false,
            // so it skips the pending-message handling and is sent by sendSkipMessage; the clicked
            // message itself is not used.
            scope.launch { sendMessage(true, false, getString(R.string.siq_skip), null) }
        }

        override fun onRetry(message: ChatMessage) {
            // Same chatId fallback as a dismiss: with no chatId at all, nothing is retried.
            chatViewModel.retrySendingMessage(message.chatId ?: chatId ?: return, message.id, null)
        }

        // An image opens in the image viewer, any other file in an app that shows its type
        override fun onPreview(file: File) {
            // The message is found by matching its download path to the file's path; with no match
            // the message is null and the file takes the ACTION_VIEW branch with a null MIME type.
            val message = chatViewModel.messagesFlow.value.firstOrNull { it.downloadInfo?.path == file.path }
            // Only a MIME type starting with "image/" opens the viewer: "image/png" does,
            // "application/pdf" goes to ACTION_VIEW; if the host activity is not a ChatActivity,
            // an image opens nothing.
            if (message?.attachment?.mime?.startsWith("image/") == true) {
                (activity as? ChatActivity)?.showImageViewer(Bundle().apply {
                    putString("chat_id", message.chatId)
                    putString("message_id", message.id)
                    putString("display_name", message.sender?.name)
                    putString("file_name", file.name)
                    // A message with no time is passed as 0.
                    putLong("time", message.messageTime ?: 0L)
                })
            } else {
                // The file is handed to the other app as a FileProvider content URI, and
                // FLAG_GRANT_READ_URI_PERMISSION lets that app read it.
                val uri = FileProvider.getUriForFile(requireContext(), ShareUtils.authority(requireContext()), file)
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, message?.attachment?.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
    }

    // A widget's answer goes as the visitor's message of the widget's type
    private val itemCallback = ItemCallback { text, type, value, _ ->
        val chat = salesIQChat ?: return@ItemCallback
        // Each answer gets a fresh random UUID as its client message id; before the chat is loaded
        // the answer is dropped, and the callback's fourth argument is ignored.
        chatViewModel.sendMessage(chat.conversationId, chat.chatId, chat.visitorId, text, type, UUID.randomUUID().toString(), value = value)
    }

    override fun useToolbar(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.siq_fragment_chat, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built first because the adapter's listeners and the click handlers below all reach the
        // views through it.
        chatViewHolder = ChatViewHolder(view)
        chatId = arguments?.getString("chid")
        chatAdapter = ChatAdapter(actionListener, itemCallback)
        // Newest first, drawn from the bottom up
        chatViewHolder.messageList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        chatViewHolder.messageList.adapter = chatAdapter
        chatViewHolder.sendButton.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so sendMessage shows the
            // empty-message toast instead of sending.
            val text = chatViewHolder.getMessageInput().text.toString().trim()
            scope.launch { sendMessage(text.isNotEmpty(), true, text, getString(R.string.siq_chat_empty_message)) }
        }
        // Both start where a granted permission comes back: 301 the file picker, 302 the camera
        chatViewHolder.attachButton.setOnClickListener { onActivityResult(301, Activity.RESULT_OK, null) }
        chatViewHolder.cameraButton.setOnClickListener { onActivityResult(302, Activity.RESULT_OK, null) }
        // The order matters: the chat is loaded, given to the adapter and selected in the view
        // model before the sync starts; collect never returns while the scope lives, so it must
        // come last.
        scope.launch {
            salesIQChat = initChatView()
            chatAdapter.setChat(salesIQChat)
            // With no chat found the conversation id is null, and a missing chatId becomes an
            // empty string.
            chatViewModel.switchConversation(salesIQChat?.conversationId, chatId ?: "")
            syncMessages()
            chatViewModel.messagesFlow.collect { showMessages(it) }
        }
        // Paired with the unregister in onDestroyView, so each created view holds exactly one
        // registration.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(chatReceiver, IntentFilter("receivelivechat"))
    }

    override fun onDestroyView() {
        // Unregistering before cancelling means no broadcast can launch new work into the scope
        // after its children are cancelled.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(chatReceiver)
        scope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    private fun showMessages(messages: List<ChatMessage>) {
        // Sorts a copy by ChatMessageTimeComparator; times 100, 300, 200 reach the adapter as 300,
        // 200, 100.
        chatAdapter.setMessages(messages.sortedWith(ChatMessageTimeComparator()))
    }

    /** Fetches the chat's messages from the server into the store, which the list follows. */
    private fun syncMessages() {
        // Without a loaded chat nothing is fetched; new messages reach the list through
        // messagesFlow, not through a return value.
        val chat = salesIQChat ?: return
        chatViewModel.syncMessagesTranscript(chat.conversationId, null, chat.chatId, null)
    }

    /** Reads the chat again and fetches its messages. */
    private fun refreshChat() {
        // resolveChat keeps the current chat when the lookup returns null, so a failed reload does
        // not clear it before the sync.
        scope.launch {
            salesIQChat = resolveChat()
            chatAdapter.setChat(salesIQChat)
            syncMessages()
        }
    }

    /**
     * Returns null when either the chat or the text is null; otherwise a local visitor message
     * with a random id, the current time and status Sending.
     */
    private fun createMessage(chat: SalesIQChat?, text: String?): ChatMessage? {
        if (chat == null || text == null) return null
        return ChatMessage(
            id = UUID.randomUUID().toString(), chatId = chat.chatId, message = text, messageTime = ChatClock.now(),
            status = ChatMessage.MessageStatus.Sending, source = ChatMessage.Source.Visitor, local = true
        )
    }

    /** Sends the visitor's text; a pending one (not new) goes under the time of the message added before it. */
    private fun sendText(text: String, isNewMessage: Boolean, messageTime: Long?) {
        // startChat sets salesIQChat and then calls sendText again, which now finds the chat, so
        // this recursion goes only one level deep.
        val chat = salesIQChat ?: return startChat(text)
        // A pending send reuses the time of the locally added message as its client id, e.g.
        // messageTime 1500 gives "1500"; a new message, or one with a null time, gets a random
        // UUID.
        val clientMessageId = if (!isNewMessage && messageTime != null) messageTime.toString() else UUID.randomUUID().toString()
        chatViewModel.sendMessage(chat.conversationId, chat.chatId, chat.visitorId, text, clientMessageId = clientMessageId)
    }

    /** A new visitor's first message: the chat is saved, and sending the message starts its conversation. */
    private fun startChat(text: String) {
        // One random key is used twice in the constructor and as both the conversation id and chat
        // id given to switchConversation; another random UUID and 1 complete the constructor call.
        val key = UUID.randomUUID().toString()
        val chat = SalesIQChat(key, key, ChatUtils.getVisitorId(), UUID.randomUUID().toString(), 1)
        // Saved, then set on the adapter and the view model before the text is sent, so the first
        // message goes into this new conversation.
        ChatDataProvider.saveChat(chat)
        salesIQChat = chat
        chatId = key
        chatAdapter.setChat(chat)
        chatViewModel.switchConversation(key, key)
        sendText(text, true, null)
    }

    /** A skipped question is answered with the skip text, as a message of its own. */
    private fun sendSkipMessage(text: String) = sendText(text, true, null)

    private fun getUriSize(uri: Uri): Long {
        // A file URI is measured on disk, and one with no path gives 0; others are asked for
        // OpenableColumns.SIZE, and a null cursor or no row also gives 0, which callers treat as
        // an invalid size.
        if (uri.scheme == ContentResolver.SCHEME_FILE) return File(uri.path ?: return 0L).length()
        return requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    }

    /**
     * A null URI gives a null stream, which uploadStream then treats as nothing to upload.
     */
    private fun openInputStream(uri: Uri?): InputStream? = uri?.let { requireContext().contentResolver.openInputStream(it) }

    /** Copies the picked file next to the chat's attachments and uploads the copy. */
    private fun uploadStream(fileName: String?, mimeType: String?, stream: InputStream?, size: Long) {
        // One timestamp names the copied file and, through uploadFile, becomes the client message
        // id, tying the two together.
        val messageTime = ChatClock.now()
        val file = AttachmentHelper.getAttachmentFile(AttachmentHelper.getFileNameWithTime(fileName, messageTime))
        // use closes both streams after the copy; with a null stream the copy never runs, no
        // output file is opened and nothing is uploaded.
        stream?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        uploadFile(file = file, mimeType = mimeType, fileSize = size, fileName = fileName, messageTime = messageTime)
    }

    private fun uploadFile(file: File?, mimeType: String?, fileSize: Long, fileName: String?, messageTime: Long) {
        // Unlike text, a file never starts a chat: with no chat only the notice is shown.
        val chat = salesIQChat ?: return showStatusText(getString(R.string.selectFileQuestion))
        // Status 7 shows the ended-chat notice and nothing is sent.
        if (chat.status == 7) return showEndedChatInfo(getString(R.string.selectFileQuestion))
        // Sent as a file message with the file name as its text, the time string as client message
        // id, and metadata carrying the MIME type and size.
        chatViewModel.sendMessage(
            chat.conversationId, chat.chatId, chat.visitorId, fileName, ChatMessage.MessageType.File, messageTime.toString(),
            metadata = ChatMessage.MessageAttachment(mimeType, fileSize, fileName, mimeType), attachment = file
        )
    }

    private fun showDialogWithListener(listener: DialogInterface.OnClickListener) {
        // The text is always the invalid-size string; only the button's listener differs between
        // callers.
        MessageDialog.show(requireActivity(), getString(R.string.siq_file_size_invalid),
            buttonText = getString(android.R.string.ok), buttonListener = listener)
    }

    private fun showStatusText(text: String) {
        // Nothing in this class hides the notice again, so it stays visible once shown.
        chatViewHolder.notice.text = text
        chatViewHolder.notice.visibility = View.VISIBLE
    }

    private fun showEndedChatInfo(text: String) = showStatusText(getString(R.string.siq_chat_ended) + "\n" + text)

    private fun showResolvedChatInfo(text: String) = showStatusText(getString(R.string.siq_chat_resolved) + "\n" + text)

    private fun restoreEditTextAfterError() {
        // Re-enables and focuses the input so the visitor can type again after a failed file send.
        chatViewHolder.getMessageInput().isEnabled = true
        chatViewHolder.getMessageInput().requestFocus()
    }

    /** Starts the wait after which the current trigger is cleared again. */
    private fun handleMainTimeout() {
        // Cancelling first means each call restarts the full five-second wait instead of adding a
        // second one.
        timeoutJob?.cancel()
        timeoutJob = scope.launch { waitForTrigger() }
    }

    /** Has the camera write a photo into the attachments folder; the result comes back as request 1. */
    private fun captureImageFromCamera() {
        // The current time in the name gives each capture its own file.
        val file = AttachmentHelper.getAttachmentFile("IMG_" + ChatClock.now() + ".jpg")
        // Kept in SessionManager because the request 1 branch of onActivityResult reads it back
        // from there; the write grant lets the camera app write to this content URI.
        SessionManager.cameraUri = FileProvider.getUriForFile(requireContext(), ShareUtils.authority(requireContext()), file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, SessionManager.cameraUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try {
            startActivityForResult(intent, 1)
        } catch (e: ActivityNotFoundException) {
            // Without a camera app the error is only logged and no photo is taken.
            ChatUtils.logException(e)
        }
    }

    internal class LinkSpan(link: String?) : ClickableSpan() {
        val link: String? = link
        override fun onClick(textView: View) {
            // The span opens its link through ChatUtils.openUrl and draws it black and underlined.
            ChatUtils.openUrl(link)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLACK
            ds.isUnderlineText = true
        }
    }

    /**
     * Called both by the system with a result and directly by the attach and camera buttons; each
     * call launches on a new Main CoroutineScope, not on scope, so onDestroyView's cancelChildren
     * does not reach it.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            when (requestCode) {
                0 -> if (resultCode == Activity.RESULT_OK) {
                    // The size query and stream open run on IO, and the upload is switched back to
                    // Main.
                    withContext(Dispatchers.IO) {
                        val uri = data?.data
                        val mimeType = LayoutDirectionUtils.FileType.getMimeType(uri)
                        val fileName = AttachmentHelper.getFileName(uri)
                        try {
                            var fileSize: Long = 0
                            if (uri != null) {
                                fileSize = getUriSize(uri)
                            }
                            // A size must be above 0 and below 50,000,000 bytes: a 60,000,000 byte
                            // file, or one whose size reads as 0, shows the invalid-size dialog,
                            // whose OK button refreshes the chat.
                            if (fileSize > 0L && fileSize < 50000000L) {
                                val inputStream: InputStream? = openInputStream(uri)
                                withContext(Dispatchers.Main) {
                                    // The size is queried a second time for the upload, and
                                    // uploadStream's copy runs on the main thread here.
                                    uploadStream(fileName, mimeType, inputStream, if (uri != null) getUriSize(uri) else 0L)
                                }
                            } else {
                                withContext(Dispatchers.Main) {
                                    showDialogWithListener { dialog, _ ->
                                        dialog?.dismiss()
                                        refreshChat()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Failures in the size query, stream open or copy are only logged; no
                            // message is sent.
                            ChatUtils.logException(e)
                        }
                    }
                }
                // Handles the camera result for the URI stored by captureImageFromCamera; a
                // cancelled capture or an empty URI does nothing.
                1 -> if (resultCode == Activity.RESULT_OK && AppUtils.isNotNullOrEmpty(
                        SessionManager.cameraUri
                    )
                ) {
                    activity?.contentResolver?.notifyChange(SessionManager.cameraUri, null)
                    val imageFile: File? = withContext(Dispatchers.IO) {
                        // From Android N the file is found by name in the attachments folder;
                        // below it the URI's path is used as a file path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            AttachmentHelper.getFileName(SessionManager.cameraUri)?.let { AttachmentHelper.getAttachmentFile(it) }
                        } else {
                            SessionManager.cameraUri.path?.let { File(it) }
                        }
                    }
                    // Let the media scanner pick up the captured photo
                    MediaScannerConnection.scanFile(
                        context,
                        arrayOf(imageFile?.absolutePath),
                        null
                    ) { _, _ -> }
                    try {
                        val mimeType = LayoutDirectionUtils.FileType.getMimeType(SessionManager.cameraUri)
                        val messageTime = ChatClock.now()
                        val fileName = imageFile?.name
                        var fileSize = 0L
                        var copiedFile: File? = null
                        withContext(Dispatchers.IO) {
                            // The photo is copied under a time-stamped name, and its size is read
                            // from the copy.
                            copiedFile = AttachmentHelper.createFile(
                                imageFile,
                                AttachmentHelper.getFileNameWithTime(fileName, messageTime)
                            )
                            fileSize = copiedFile?.length() ?: 0L
                        }
                        // Only the upper limit is checked here, so an empty copy still passes;
                        // every branch inside starts the trigger timeout, and null chat, status 7
                        // and status 6 each show their notice instead of uploading.
                        if (fileSize < 50000000L) {
                            if (salesIQChat == null) {
                                showStatusText(getString(R.string.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else if (salesIQChat?.status == 7) {
                                showEndedChatInfo(getString(R.string.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else if (salesIQChat?.status == 6) {
                                showResolvedChatInfo(getString(R.string.selectFileQuestion))
                                restoreEditTextAfterError()
                                handleMainTimeout()
                            } else {
                                handleMainTimeout()
                                uploadFile(
                                    file = copiedFile,
                                    mimeType = mimeType,
                                    fileSize = fileSize,
                                    fileName = fileName,
                                    messageTime = messageTime
                                )
                            }
                        } else {
                            // An oversized copy is deleted, and the toast uses the application
                            // context from ChatSession.
                            copiedFile?.delete()
                            Toast.makeText(
                                ChatSession.getApplicationManager()?.context,
                                R.string.fileTooLarge,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        ChatUtils.logException(e)
                    }
                }
                // Needs an attached activity, an SDK above LOLLIPOP_MR1 and READ_EXTERNAL_STORAGE
                // granted; otherwise the permission is requested only when no rationale should be
                // shown, so with a rationale due nothing happens.
                301 -> if (AppUtils.isNotNullOrEmpty(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    // Any type is offered, and CATEGORY_OPENABLE limits the choice to content that
                    // can be opened as a stream, which uploadStream needs.
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        openFilePicker(intent)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
                    }
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    FetchStateUtils.requestPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                }
                // Same checks as request 301, for the CAMERA permission before taking a photo.
                302 -> if (AppUtils.isNotNullOrEmpty(activity) && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    && ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    captureImageFromCamera()
                } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    FetchStateUtils.requestPermission(
                        Manifest.permission.CAMERA
                    )
                }
            }
        }
    }

    /**
     * Runs on a new Main scope; the negative button only dismisses, and the positive one sends the
     * logs only when the chat has both a chatId and a sessionId, then dismisses either way.
     */
    private fun showRequestLogDialog(logs: ArrayList<String>) {
        CoroutineScope(Dispatchers.Main).launch {
            val chooserDialog = ChooserDialog(activity) { dialog, which ->
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.dismiss()
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (AppUtils.isNotNullOrEmpty(salesIQChat?.chatId) && AppUtils.isNotNullOrEmpty(salesIQChat?.sessionId)) {
                        // The view model has no sendLogs: sendLog does this work, sending the logs as a file message of the chat.
                        chatViewModel.sendLog(
                            logs,
                            salesIQChat?.visitorId.orEmpty(),
                            salesIQChat?.sessionId!!,
                            salesIQChat?.chatId!!
                        )
                    }
                    dialog.dismiss()
                }
            }
            // The listed logs are the ones named by the broadcast, possibly an empty list.
            chooserDialog.setLogs(logs)
            chooserDialog.show()
        }
    }

	// Orders messages newest first
	private class ChatMessageTimeComparator : Comparator<ChatMessage?> {
		/**
		 * Arguments are swapped so larger times sort first; compareValues puts null below any
		 * value, so messages with no time go last.
		 */
		override fun compare(o1: ChatMessage?, o2: ChatMessage?): Int {
			val mt2 = o2?.messageTime
			val mt1 = o1?.messageTime
			return compareValues(mt2, mt1)
		}
	}

	/**
	 * An invalid request only shows errorMessage and leaves the input as it is; otherwise the
	 * draft is cleared, the chat saved and the input emptied before sending.
	 */
	private suspend fun sendMessage(
		isValid: Boolean,
		isUserMessage: Boolean,
		message: String?,
		errorMessage: String?
	) {
		if (!isValid) {
			Toast.makeText(this.context, errorMessage, Toast.LENGTH_SHORT).show()
			return
		}
		var text = message
		salesIQChat?.setDraft("")
		var isNewMessage = true
		var messageTime: Long? = null
		// With a non-empty pending message, the typed text is added as a local message, and the
		// pending text is sent in its place under that message's time; e.g. local time 1500 makes
		// sendText use client id "1500".
		if (isUserMessage && ChatUtils.isEnabled(FetchStateUtils.getState())) {
			if (AppUtils.isNotNull(salesIQChat?.getPendingMessage())) {
				if (!salesIQChat?.getPendingMessage().isNullOrEmpty()) {
					val sentMessage = createMessage(salesIQChat, text)
					if (sentMessage != null) {
						// A missing time becomes -1.
						messageTime = AppUtils.toLongOrDefault(sentMessage.messageTime, -1L)
						chatViewModel.addMessage(sentMessage)
					}
					text = salesIQChat?.getPendingMessage()
					isNewMessage = false
				}
			}
		}
		withContext(Dispatchers.Main) {
			// Saving persists the cleared draft before the text is sent.
			salesIQChat?.let { ChatDataProvider.saveChat(it) }
		}
		chatViewHolder.getMessageInput().setText("")
		// A null text, from the caller or the pending message, sends nothing even though the input
		// was cleared.
		if (text != null) {
			if (isUserMessage) {
				sendText(text, isNewMessage, messageTime)
			} else {
				sendSkipMessage(text)
			}
		}
	}

	/**
	 * Request code 0 sends the picked file back to the request 0 branch of onActivityResult.
	 */
	private suspend fun openFilePicker(fileChooserIntent: Intent) =
		startActivityForResult(
			Intent.createChooser(fileChooserIntent, "Select a File to Upload"),
			0
		)

	suspend fun showHandOffErrorToast(statusCode: Int) {
		// Two known codes get their own text; any other code, including success values, shows the
		// generic transfer-failed text.
		val result = when (statusCode) {
			StatusCodes.NO_ONLINE_USER_IN_DEPARTMENT.code
			-> getString(R.string.chatTransferNoOnlineUser)

			StatusCodes.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code
			-> getString(R.string.chatTransferInProgress)

			else -> getString(R.string.chatTransferFailed)
		}
		Toast.makeText(context, result, Toast.LENGTH_SHORT).show()
	}

	/**
	 * An inner class, so context refers to the fragment's; while detached it is null and the link
	 * is drawn black.
	 */
	inner class LinkClickSpan(private val link: String) : ClickableSpan() {

		override fun onClick(textView: View) {
			ChatUtils.openUrl(link)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			if (AppUtils.isNotNull(context)) ds.color = ColorUtils.getAccentColor(context) else ds.color = Color.BLACK
			ds.isUnderlineText = true
		}
	}

	/**
	 * Reads the accent color from the fragment's activity, with no fallback color when it is null.
	 */
	private inner class ActivityLinkSpan(private val link: String) : ClickableSpan() {

		override fun onClick(textView: View) {
			ChatUtils.openUrl(link)
		}

		override fun updateDrawState(ds: TextPaint) {
			super.updateDrawState(ds)
			ds.color = ColorUtils.getAccentColor(activity)
			ds.isUnderlineText = true
		}
	}

	/**
	 * delay can be cancelled, so a restart by handleMainTimeout stops this wait before the trigger
	 * is cleared.
	 */
	private suspend fun waitForTrigger() {
		delay(5000L)
		TriggerStore.updateTrigger(null)
	}

	/**
	 * Unlike resolveChat, a null lookup result is returned as it is.
	 */
	private suspend fun initChatView(): SalesIQChat? {
		return ChatUtils.getChat(chatId)
	}

	private suspend fun resolveChat(): SalesIQChat? {
		val salesIQChat = ChatUtils.getChat(chatId)
		// Falls back to the chat already held, so a null lookup keeps the current chat.
		return salesIQChat ?: this.salesIQChat
	}

	private suspend fun loadChat(chatId: String): SalesIQChat? {
		return ChatUtils.getChat(chatId)
	}

	private suspend fun findChat(body: String): SalesIQChat? {
		return ChatUtils.findChat(body)
	}

	private suspend fun reloadChat(chatId: String): SalesIQChat? {
		return ChatUtils.getChat(chatId)
	}
}
