/*
 * Sits between the chat screen and a set of lazily created repositories. Its methods launch
 * coroutines, call a repository, and push the result into state flows, a listener callback, local
 * broadcasts or toasts. switchConversation drives the main read path: when the conversation or
 * chat id changes, it reloads the one-shot message list, the observed message stream and the
 * transfer progress, and it cancels the stream and progress collectors of the previous chat.
 * Sends, retries, joins, syncs and conversation starts run on the SDK scope, while local reads and
 * deletes mostly run on viewModelScope. Transcript syncs are serialised by a flag, and their
 * results update syncState and syncedMessageState, which callers read through the exposed
 * StateFlows.
 */
package app.chat

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import appconfig.ConversationConfig
import com.zoho.livechat.android.provider.MobilistenInitProvider
import configuration.ConfigurationRepository
import conversation.ConversationStarter
import conversation.DeliveryStatusRepository
import conversation.JoinRepository
import conversation.MissedConversationRepository
import datastore.DataStore
import errors.ErrorUtils
import errors.NetworkError
import app.util.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import logging.LogRepository
import messages.AttachmentRepository
import messages.DeleteRepository
import messages.MessageRepository
import messages.MessageSender
import messages.MessageStatusUpdater
import messages.MessageSyncer
import messages.MessagesSaver
import messages.OperationRepository
import messages.OperatorMessageRepository
import messages.ReadRepository
import messages.ReadStatusRepository
import messages.RetryRepository
import messages.SearchRepository
import messages.SendRepository
import messages.StatusRepository
import messages.SyncRepository
import messages.TransferProgressRepository
import app.model.AttachmentType
import app.model.ChatMessage
import app.model.ChatState
import app.model.ProgressUpdate
import result.SalesIQResult
import scope.SDKCoroutineScope
import app.core.ChatSession
import app.config.ChatConfig
import storage.Storage
import threads.RefreshThread
import app.support.AttachmentHelper
import app.support.ChatUtils
import app.support.FetchStateUtils
import app.support.LayoutDirectionUtils
import app.res.StringRes
import app.time.ChatClock
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

/**
 * ViewModel that manages the chat state and handles chat-related operations.
 */
internal class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Created on first access and then shared by every storage-backed repository below, so they
     * all work on the same instance.
     */
    private val storage: Storage by lazy{
        Storage()
    }
    /**
     * A single DataStore instance is passed to the conversation-level repositories and to the sync
     * repository, so they share it.
     */
    private val dataStore: DataStore by lazy{ DataStore() }
    private val configurationRepository: ConfigurationRepository by lazy{
        ConfigurationRepository()
    }

    /**
     * Starting, missing and joining conversations all go through the shared dataStore rather than
     * storage.
     */
    private val conversationStarter by lazy { ConversationStarter(dataStore) }
    private val missedConversationRepository by lazy { MissedConversationRepository(dataStore) }
    private val joinRepository by lazy { JoinRepository(dataStore) }
    /**
     * Storage-backed repository used by the private loaders and by the question lookups. It is
     * separate from messagesRepository, which the companion provider builds from the application.
     */
    private val messageRepository by lazy { MessageRepository(storage) }

    /**
     * Feeds transcriptState through the private collectMessageDataTransferProgress(cuId) that
     * switchConversation starts.
     */
    private val transferProgressRepository by lazy { TransferProgressRepository(storage) }
    private val searchRepository by lazy { SearchRepository(storage) }
    private val operatorMessageRepository by lazy { OperatorMessageRepository(storage) }
    private val sendRepository by lazy { SendRepository(storage) }
    /**
     * Takes no storage. sendMessage uses it for user messages, and sendLog uses it to upload the
     * log file as a File message.
     */
    private val messageSender by lazy { MessageSender() }
    private val retryRepository by lazy { RetryRepository(storage) }
    private val deleteRepository by lazy { DeleteRepository(storage) }
    private val statusRepository by lazy { StatusRepository(storage) }
    private val readStatusRepository by lazy { ReadStatusRepository(storage) }
    /**
     * The only repository here built from both storage and dataStore. It is used only by
     * syncMessagesTranscript.
     */
    private val syncRepository by lazy { SyncRepository(storage, dataStore) }
    private val readRepository by lazy { ReadRepository(storage) }
    /**
     * The companion initializer dereferences the application with !!, so first access throws if
     * the init provider has no application yet.
     */
    private val attachmentRepository: AttachmentRepository by lazy(AttachmentRepositoryProvider)

    private val operationRepository by lazy { OperationRepository(storage) }

    /**
     * Built on first use by the companion initializer, with the same application precondition as
     * attachmentRepository.
     */
    private val logRepository by lazy(LogRepositoryProvider)

    /** DeliveryStatusRepository */
    private val deliveryStatusRepository by lazy { DeliveryStatusRepository(dataStore) }

    /**
     * Flow source for the public loadMessages and loadMessagesList overloads that take only a chat
     * id.
     */
    private val messagesRepository by lazy(MessagesRepositoryProvider)
    private val messagesSaver by lazy { MessagesSaver() }
    private val messageStatusUpdater by lazy { MessageStatusUpdater() }
    private val messageSyncer by lazy { MessageSyncer() }
    private val messagesLiveData = MutableLiveData<List<ChatMessage>>()
    private val transferProgressLiveData = MutableLiveData<List<ProgressUpdate>>()

    /**
     * Direction of a transcript sync.
     */
    enum class MessageSyncType {
        // Only Top and Bottom change any state in syncMessagesTranscript. Reconnection and
        // LoadMore are accepted but leave both flows as they are.
        Top,
        Bottom,
        Reconnection,
        LoadMore
    }

    /**
     * Completion state of the top and bottom transcript syncs.
     */
    data class SyncedMessageData(
        val isTopSyncCompleted: Boolean? = null,
        val isBottomSyncCompleted: Boolean = true,
    )

    /**
     * Holds the current observeMessages collector so that the private loadMessages can cancel it
     * before starting the next one. Without it, the old chat's stream would keep overwriting
     * messagesState.
     */
    private var loadMessagesJob: Job? = null

    /**
     * Last ids passed to switchConversation. It compares them to skip reloading when neither id
     * changed.
     */
    private var lastConversationId: String? = null

    private var lastChatId: String? = null

    /**
     * Guard flag to prevent multiple simultaneous transcript sync calls.
     */
    private var isTranscriptSyncing : Boolean = false

    /**
     * Scope for SDK-level chat operations, as opposed to [viewModelScope].
     */
    private val coroutineScope: CoroutineScope get() = SDKCoroutineScope.getScope()

    /**
     * Starts empty and is replaced wholesale by each list the observed stream emits for the
     * current chat.
     */
    private val messagesState = MutableStateFlow<List<ChatMessage>>(emptyList())

    /**
     * StateFlow for chat messages.
     */
    val messagesFlow: StateFlow<List<ChatMessage>> by lazy {
        // Read-only view of messagesState. The lazy wrapper only defers creating the view, and all
        // updates go through messagesState.
        messagesState.asStateFlow()
    }

    // StateFlow for sync state updates
    private val syncState = MutableStateFlow(ChatState(true))
    /**
     * syncState starts as ChatState(true) and is replaced only after a successful Top sync that
     * was given a lastFetchTimestamp.
     */
    val syncStateFlow: StateFlow<ChatState> by lazy {
        syncState.asStateFlow()
    }

    // StateFlow for transcript sync completion
    private val syncedMessageState = MutableStateFlow(SyncedMessageData())
    /**
     * Starts with top completion unknown (null) and bottom completed (true). A successful Top sync
     * sets the top flag to !hasMore, so hasMore true gives false.
     */
    val syncedMessageFlow: StateFlow<SyncedMessageData> by lazy {
        syncedMessageState.asStateFlow()
    }

    /**
     * Holds the progress list emitted for the chat last passed to switchConversation. It stays
     * empty until the first emission and keeps its last value if observing fails.
     */
    private val transcriptState = MutableStateFlow<List<ProgressUpdate>>(emptyList())
    val transcriptFlow: StateFlow<List<ProgressUpdate>> by lazy {
        transcriptState.asStateFlow()
    }

    /**
     * Both loadMessagesList overloads invoke this on the main thread. If no listener is set, the
     * lists are dropped.
     */
    var messagesListener: ((List<ChatMessage>) -> Unit)? = null

    // Job collecting the data transfer progress of the current chat
    private var transferJob: Job? = null

    // Ids of messages whose read request is still in progress
    private var readingMessageIds: MutableSet<String?> = LinkedHashSet()

    /**
     * Retries sending a failed message.
     */
    fun retrySendingMessage(chatId: String, messageId: String, onComplete: ((Boolean) -> Unit)?) {
        // Success passes the repository's boolean through, and any failure reports false, so
        // onComplete(false) can come from either case. With a null onComplete the retry still
        // runs.
        coroutineScope.launch {
            val result = retryRepository.retry(chatId, messageId)
            when {
                result.isSuccess -> onComplete?.invoke(result.data)
                else -> onComplete?.invoke(false)

            }
        }
    }

    /**
     * Submits debug logs to the server.
     * Writes the logs to a file and uploads it.
     */
    fun submitDebugLogs(encryptedConversationId: String, errorMessage: String?, chatId: String, logs: ArrayList<String>) {
        // Each entry is followed by a line break, so entries a and b become a, newline, b, newline
        // before writeLogFile adds one more newline. The chat id serves as the file name, and
        // since writeLogFile appends, repeated submissions for one chat add to the same file.
        viewModelScope.launch(Dispatchers.IO) {
            val content = StringBuilder()
            logs.forEach { content.append(it).appendLine() }
            val logFile = writeLogFile(content, chatId)
            // uploadLog receives the file even when writing it failed, because writeLogFile logs
            // the error and still returns the File.
            attachmentRepository.uploadLog(encryptedConversationId, chatId, errorMessage, logFile)
        }
    }

    /**
     * collectLatest abandons handling of an older list when a newer one arrives. The collector
     * lives until viewModelScope is cancelled.
     */
    fun loadMessages(chatId: String) {
        viewModelScope.launch {
            messagesRepository.getMessages(chatId).collectLatest { messages ->
                messagesLiveData.value = messages
            }
        }
    }

    /**
     * Collects on IO and switches to Main for each emission, so the listener always runs on the
     * main thread. Unlike collectLatest, collect delivers every emitted list in order.
     */
    fun loadMessagesList(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            messagesRepository.getMessages(chatId).collect { messages ->
                withContext(Dispatchers.Main) {
                    messagesListener?.invoke(messages)
                }
            }
        }
    }

    /**
     * The no-argument variant feeds transferProgressLiveData from the attachment repository. The
     * private overload taking cuId feeds transcriptState instead.
     */
    fun collectMessageDataTransferProgress() {
        viewModelScope.launch {
            attachmentRepository.getDataTransferProgress().collectLatest { progress ->
                transferProgressLiveData.value = progress
            }
        }
    }

    /**
     * Joins the entries with no separator, writes them to a time-stamped file, and sends that file
     * as a plain-text File message through messageSender.
     */
    fun sendLog(logs: ArrayList<String>, visitorId: String, mobilisticsPublicKey: String, chatID: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // One timestamp serves both the file name and the message timestamp, so the two
                // always match.
                val timestamp = ChatClock.now()
                val logString = StringBuilder()
                logs.forEach {
                    logString.append(it)
                }
                // Falls back to app_logs.txt when no application is available to resolve the
                // string resource.
                val logFileName = MobilistenInitProvider.getApplication()?.getString(
                    StringRes.appLogFileName
                ) ?: "app_logs.txt"
                val file = writeLogFile(logString, AttachmentHelper.getFileNameWithTime(logFileName, timestamp))
                // Nothing is sent for empty logs. For example, an empty list still produces a
                // one-byte file, because writeLogFile always adds a newline, but the isNotEmpty
                // check stops the send.
                if (logString.isNotEmpty() && AppUtils.isValidFile(file) && file.length() > 0) {
                    val size = file.length()
                    // The attachment metadata carries the plain resource name, while fileInfo
                    // carries the actual time-stamped file name and its absolute path.
                    messageSender.sendMessage(
                        mobilisticsPublicKey = mobilisticsPublicKey,
                        visitorID = visitorId,
                        chatID = chatID,
                        timestamp = timestamp.toString(),
                        messageType = ChatMessage.MessageType.File,
                        messageAttachment = ChatMessage.MessageAttachment(contentType = "text/plain", length = size, name = logFileName, mime = "text/plain"),
                        fileInfo = ChatMessage.FileInfo(file.absolutePath, file.name, size, attachmentType = AttachmentType.AppLogs),
                        files = listOf(file)
                    )
                }
            } catch (e: Throwable) {
                // Every error while building, writing or sending is logged and swallowed, so the
                // caller gets no signal.
                ChatUtils.logException(e)
            }
        }
    }

    /**
     * Sends a message asynchronously through the repository layer.
     * Runs on coroutineScope so it is not tied to the UI lifecycle. A widget's answer shows [messageText]
     * and gives the server its [value] too.
     */
    fun sendMessage(cuId: String?, chatId: String, visitorId: String, messageText: String?, messageType: ChatMessage.MessageType = ChatMessage.MessageType.Text, clientMessageId: String, metadata: ChatMessage.MessageAttachment? = null, sender: ChatMessage.Sender? = null, source: ChatMessage.Source? = null, attachment: File? = null, isReceived: Boolean = false, value: String? = null) {
        // For received messages nothing is sent and no job is registered.
        if(!isReceived){
            val job = coroutineScope.launch {
                val files = attachment?.let { listOf(it) }
                // The value extra is always passed as a one-entry map, even when value is null.
                val result = messageSender.send(cuId, chatId, visitorId, clientMessageId, messageText, messageType, metadata, sender, source, files, mapOf("value" to value))
                when{
                    result.isSuccess -> {}
                    else -> {
                        // The failure error is cast to the result's Error type. A cancelled send
                        // shows no toast, for instance when its registered job is cancelled, while
                        // any other error shows the message ErrorUtils maps it to.
                        val error = result.error as SalesIQResult.Error
                        if (error.exception !is CancellationException) {
                            LayoutDirectionUtils.showToast(ErrorUtils.from(error).message)
                        }
                    }
                }
            }
            // Register the send job by chat and client message id.
            if ((attachment ?: metadata) != null) {
                // Only sends carrying a file or metadata are tracked. For example, chat c1 with
                // client id 42 gives the key c1_42, and a second send with the same pair replaces
                // the stored job.
                FetchStateUtils.sendMessageJobs["${chatId}_$clientMessageId"] = job
            }
        }
    }

    /**
     * Adds a message (must be called from suspend context or coroutine).
     */
    suspend fun addMessage(message: ChatMessage?, shouldNotify: Boolean = true) {
        // Unlike addMessageAsync, it passes no operationId and never sends a refresh broadcast.
        sendRepository.addMessage(message, shouldNotify = shouldNotify)
    }

    /**
     * Fire-and-forget add message via coroutine scope.
     * Runs on viewModelScope or coroutineScope depending on operationId.
     */
    fun addMessageAsync(message: ChatMessage, operationId: Long? = null, shouldNotify: Boolean = true) {
        // A null operationId ties the add to viewModelScope. With an id it runs on the SDK scope
        // and, on success, broadcasts a refresh whose only extra is the message id as chid.
        val scope = if (AppUtils.isNull(operationId)) viewModelScope else coroutineScope
        scope.launch(Dispatchers.IO) {
            val result = sendRepository.addMessage(message, operationId, shouldNotify)
            if (result.isSuccess && operationId != null) {
                sendRefreshBroadcast(message.id)
            }
        }
    }

    /**
     * Switches to a different conversation.
     * Loads messages and sets up progress tracking for the new conversation.
     */
    fun switchConversation(conversationId: String?, chatId: String) {
        // The flag is false only when a previous id exists and equals the new one; otherwise the
        // stored id is overwritten and the flag is true. For example, a null conversationId leaves
        // lastConversationId null, so every call with null reloads.
        val conversationNeedsRefresh = (lastConversationId?.takeIf { conversationId == it })?.let { false } ?: run {
            lastConversationId = conversationId
            true
        }

        // Same rule for the chat id: last c1 and new c1 gives false, while new c2 stores c2 and
        // gives true.
        val chatIdNeedsRefresh = (lastChatId?.takeIf { chatId == it })?.let { false } ?: run {
            lastChatId = chatId
            true
        }

        // A change in either id reloads all three sources. The list fetch is one-shot, while the
        // stream and progress helpers cancel their previous collectors first.
        if (conversationNeedsRefresh || chatIdNeedsRefresh) {
            loadMessagesList(conversationId, chatId)
            loadMessages(conversationId, chatId)
            collectMessageDataTransferProgress(chatId)
        }
    }

    /**
     * Blocking version of addMessage.
     */
    fun addMessageBlocking(message: ChatMessage, shouldNotify: Boolean = true) {
        // Blocks the calling thread until the repository finishes. With no dispatcher given, the
        // add runs on that same thread's event loop.
        runBlocking {
            sendRepository.addMessage(message, shouldNotify = shouldNotify)
        }
    }

    /**
     * Starts a new conversation.
     */
    fun startNewConversation(acknowledgementKey: String, chatId: String, departmentId: String, operationType: Int, coid: String?, language: String?, isStartWaiting: Boolean) {
        coroutineScope.launch {
            // Operation types 5 and 6 start a bot conversation, and any other value starts a
            // non-bot one.
            val isBot = operationType == 5 || operationType == 6
            val configs = ConversationConfig.serialize(ChatSession.getApplicationManager()?.getConversationConfig())
            val result = conversationStarter.start(acknowledgementKey, departmentId, isBot, isStartWaiting, coid, language, configs)
            if (result.isSuccess) {
                // The !! throws inside the launched coroutine if no application is registered, and
                // the broadcast is then skipped.
                val context = MobilistenInitProvider.getApplication()!!
                val lm = LocalBroadcastManager.getInstance(context)
                val intent = Intent("receivelivechat")
                intent.putExtra("message", "refreshchat")
                // The waiting-timer extra is added only when the chat exists and its timer is not
                // running. If no chat matches the key, chid is null.
                val chat = ChatUtils.getChat(acknowledgementKey)
                if (chat != null && !chat.isTimerRunning) {
                    intent.putExtra("StartWaitingTimer", true)
                }
                intent.putExtra("chid", chat?.chatId)
                intent.putExtra("conversation_id", acknowledgementKey)
                lm.sendBroadcast(intent)
            }
            // On failure the error is cast and shown as a toast using ErrorUtils' default
            // category.
            if (!result.isSuccess){
                val error = result.error as SalesIQResult.Error
                LayoutDirectionUtils.showToast(ErrorUtils.from(error).message)
            }
        }
    }

    /**
     * Updates messages from the server.
     */
    fun updateMessages(messages: List<ChatMessage>, defaultAgentName: Long?) {
        // Scope choice follows the same rule addMessageAsync applies to operationId: null uses
        // viewModelScope, and any value uses the SDK scope.
        val scope = if (AppUtils.isNull(defaultAgentName)) viewModelScope else coroutineScope
        scope.launch {
            operationRepository.updateMessages(messages, defaultAgentName)
        }
    }

    /**
     * Syncs messages transcript from the server.
     */
    fun syncMessagesTranscript(cuId: String?, departmentId: String?, chatId: String, operatorName: String?, defaultAgentName: Long? = null, lastFetchTimestamp: Long? = null, sessionCreateTime: Boolean = false, callback: Boolean = false, syncType: MessageSyncType = MessageSyncType.Top) {
        // Calls arriving while a sync runs, or while ChatConfig forbids syncing, are dropped
        // rather than queued. The flag is set before launching, so a second call right after this
        // one is rejected.
        if(ChatConfig.canSyncMessages() && !isTranscriptSyncing) {
            isTranscriptSyncing = true
            coroutineScope.launch {
                val result = syncRepository.sync(cuId, departmentId, chatId, operatorName, defaultAgentName, lastFetchTimestamp, sessionCreateTime, callback)
                when{
                    result.isSuccess -> {
                        val chatState = result.data
                        // Only a Top sync with a fetch timestamp publishes the chat state. Bottom
                        // needs callback true, and other sync types change nothing.
                        if (lastFetchTimestamp != null && syncType == MessageSyncType.Top) {
                            syncState.value = chatState
                            syncedMessageState.value = syncedMessageFlow.value.copy(isTopSyncCompleted = !chatState.hasMore)
                        } else if(callback && syncType == MessageSyncType.Bottom){
                            // A bottom sync reports its own flag; the top flag is left as it is.
                            syncedMessageState.value = syncedMessageFlow.value.copy(isBottomSyncCompleted = chatState.isSynced)
                        }
                    }
                    else -> {}
                }
                // Failures use the Messages error category for the toast text.
                if (!result.isSuccess){
                    val error = result.error as SalesIQResult.Error
                    LayoutDirectionUtils.showToast(ErrorUtils.from(error, ErrorUtils.Category.Messages).message)
                }
                // Cleared after both the success and failure paths so the next call can start a
                // sync.
                isTranscriptSyncing = false
            }
        }
    }

    /**
     * Deletes a message from the chat.
     */
    fun deleteMessage(chatId: String, messageId: String) {
        // Runs on IO within viewModelScope, so a delete still in progress is cancelled along with
        // the ViewModel.
        viewModelScope.launch(Dispatchers.IO) {
            deleteRepository.delete(chatId, messageId)
        }
    }

    /**
     * Deletes all messages of a specific type from a conversation.
     */
    fun deleteMessage(chatId: String, messageType: ChatMessage.MessageType) {
        // Removes every message of the given type from the chat in one repository call.
        viewModelScope.launch(Dispatchers.IO) {
            deleteRepository.deleteByType(chatId, messageType)
        }
    }

    /**
     * Updates the read status of a message.
     */
    fun updateReadStatus(chatId: String, messageId: String, seen: Int?) {
        // Runs synchronously on the caller's thread, unlike the other status updates, which launch
        // coroutines.
        readStatusRepository.updateReadStatus(chatId, messageId, seen)
    }

    /**
     * Updates the send status of a message.
     */
    fun updateMessageStatus(chatId: String, messageId: String, status: ChatMessage.MessageStatus) {
        // Runs on the SDK scope rather than viewModelScope.
        coroutineScope.launch {
            statusRepository.updateStatus(chatId, messageId, status)
        }
    }

    /**
     * Updates delivery status for a message.
     */
    suspend fun updateDeliveryStatus(coid: String?, lastSeenMsgId: Int?) {
        deliveryStatusRepository.update(coid, lastSeenMsgId)
    }

    /**
     * Gets the first message in a conversation.
     */
    suspend fun getFirstMessage(cuId: String?, department: String?): ChatMessage? {
        // Returns the result's data directly without checking isSuccess. Top selects the first
        // message and Bottom the last.
        val result = searchRepository.find(cuId, department, ChatMessage.Position.Top)
        return result.data
    }

    /**
     * Gets the last message in a conversation.
     */
    suspend fun getLastMessage(cuId: String?, department: String?): ChatMessage? {
        val result = searchRepository.find(cuId, department, ChatMessage.Position.Bottom)
        return result.data
    }

    /**
     * Gets the last operator message.
     */
    fun getLastOperatorMessage(acknowledgementKey: String, onComplete: (ChatMessage?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = operatorMessageRepository.getMessage(acknowledgementKey, null, true)
            when{
                // On failure onComplete is never called, so callers must not wait on it.
                result.isSuccess -> withContext(Dispatchers.Main) {
                    onComplete(result.data)
                }
                else -> {}

            }
        }

    }

    /**
     * Gets a question from the chat.
     */
    suspend fun getQuestion(cuId: String?): ChatMessage? {
        // The data is a list of message groups, and this takes the last message of the first
        // group. For example, [[q1, q2], [q3]] gives q2, and an empty outer list or group gives
        // null.
        val result = messageRepository.getMessagesByType(null, cuId, ChatMessage.MessageType.Question)
        return result.data?.firstOrNull()?.lastOrNull()
    }


    /**
     * Blocking version of getQuestion.
     */
    fun getQuestionBlocking(chatId: String): ChatMessage? {
        // Blocks the caller while the query runs on IO. The chat id goes into the same argument
        // slot that getQuestion fills with cuId.
        return runBlocking(Dispatchers.IO) {
            val result = messageRepository.getMessagesByType(null, chatId, ChatMessage.MessageType.Question)
            // An empty outer list or an empty first group yields null, as in getQuestion.
            result.data?.firstOrNull()?.takeIf { it.isNotEmpty() }?.last()
        }
    }

    /**
     * Joins a conversation.
     */
    fun join(chatId: String, conversationId: String) {
        // Runs on the SDK scope, and its result is not inspected.
        coroutineScope.launch {
            joinRepository.join(chatId, conversationId)
        }
    }

    /**
     * Leaves a conversation as missed.
     */
    fun leaveAsMissedConversation(chatId: String, acknowledgementKey: String, departmentId: String, message: String, payloadId: String?) {
        coroutineScope.launch {
            // On success the repository response decides whether to refresh and which chid to
            // broadcast.
            val result = missedConversationRepository.leaveAsMissed(chatId, acknowledgementKey, departmentId, message, payloadId)
            when{
                result.isSuccess -> {
                    val response = result.data
                    val chat = ChatUtils.getChat(acknowledgementKey)
                    var shouldNotifyTimer = false
                    // A response needing refresh starts a RefreshThread and asks for the waiting
                    // timer only if the chat exists with its timer stopped. The refresh broadcast
                    // is sent in both cases.
                    if(response.needsRefresh) {
                        RefreshThread(ChatUtils.getContext()).start()
                        if(chat != null && !chat.isTimerRunning) {
                            shouldNotifyTimer = true
                        }
                    }
                    sendRefreshBroadcast(response.chid, acknowledgementKey, shouldNotifyTimer)
                }
                else -> {
                    val error = result.error as SalesIQResult.Error
                    // Network errors stay silent. Any other failure broadcasts onInvalidOperation,
                    // and nothing is sent if no application is available.
                    if (error.code != NetworkError().code) {
                        MobilistenInitProvider.getApplication()?.let {
                            LocalBroadcastManager.getInstance(it).sendBroadcast(
                                Intent("receivelivechat").putExtra("message", "onInvalidOperation"),
                            )
                        }
                    }
                }

            }
        }
    }

    /**
     * Logs debug information.
     */
    fun logDebugInfo(vararg pairs: Pair<String, Any?>) {
        // The pairs are spread back into varargs and logged on the SDK scope without waiting.
        coroutineScope.launch { logRepository.log(*pairs) }
    }

    /**
     * Marks a message as read, skipping messages whose read request is still in progress.
     */
    suspend fun readMessage(chatId: String?, messageId: String?) {
        // Marking the id before the suspend call and clearing it afterwards stops a second call
        // for the same id from sending another request until the first returns. A null id is
        // tracked like any other key.
        if (!readingMessageIds.contains(messageId)) {
            readingMessageIds.add(messageId)
            readRepository.markAsRead(chatId, messageId)
            readingMessageIds.remove(messageId)
        }
    }

    /**
     * Sends a refresh broadcast to update the UI.
     */
    private fun sendRefreshBroadcast(chid: String? = null, conversationId: String? = null, shouldNotifyTimer: Boolean = false) {
        // With both ids null, nothing is broadcast.
        if(chid != null || conversationId != null) {
            // Throws if no application is registered, which only happens once there is something
            // to send.
            val context = MobilistenInitProvider.getApplication()!!
            val lm = LocalBroadcastManager.getInstance(context)
            val intent = Intent("receivelivechat")
            intent.putExtra("message", "refreshchat")
            // Each extra is added only when its value is present, so receivers must handle a
            // missing chid or conversation_id.
            chid?.let {
                intent.putExtra("chid", chid)
            }
            conversationId?.let {
                intent.putExtra("conversation_id", conversationId)
            }
            if(shouldNotifyTimer) {
                intent.putExtra("StartWaitingTimer", true)
            }
            lm.sendBroadcast(intent)
        }
    }

    /**
     * Appends log content to a file.
     */
    private fun writeLogFile(content: StringBuilder, fileName: String): File {
        // createNewFile has no effect if the file already exists, and the writer appends, so
        // writing the same name twice keeps the earlier content. Errors are logged and the File is
        // returned anyway, which is why sendLog checks isValidFile and length.
        val logFile = AttachmentHelper.getAttachmentFile(fileName)
        try {
            logFile.createNewFile()
            val writer = BufferedWriter(FileWriter(logFile, true))
            writer.append(content)
            writer.newLine()
            writer.close()
        }catch (e: Throwable){
            ChatUtils.logException(e)
        }
        return logFile
    }

    /**
     * Collects message data transfer progress updates.
     */
    private fun collectMessageDataTransferProgress(cuId: String) {
        // Cancelling the previous collector first keeps progress from only one chat feeding
        // transcriptState.
        transferJob?.cancel()
        transferJob = coroutineScope.launch {
            val result = transferProgressRepository.observeProgress(cuId)
            when {
                // A failed observe starts no collector, so transcriptState keeps the previous
                // chat's last progress.
                result.isSuccess -> result.data.collectLatest { progress ->
                    transcriptState.value = progress
                }
                else -> {}
            }
        }
    }

    /**
     * Loads chat messages for the specified conversation and chat.
     */
    private fun loadMessages(conversationId: String?, chatId: String?) {
        // Cancelling before relaunching keeps only one stream writing messagesState. A failed
        // observe leaves the old list in place.
        loadMessagesJob?.cancel()
        loadMessagesJob = viewModelScope.launch(Dispatchers.IO) {
            val result = messageRepository.observeMessages(conversationId, chatId)
            when {
                result.isSuccess -> result.data.collectLatest { messages ->
                    messagesState.value = messages
                }
                else -> {}
            }
        }
    }

    /**
     * One-shot fetch, not a stream: the listener gets a single list on the main thread, or nothing
     * on failure.
     */
    private fun loadMessagesList (conversationId: String?, chatId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = messageRepository.getMessages(conversationId, chatId)
            when {
                result.isSuccess -> withContext(Dispatchers.Main) {
                    messagesListener?.invoke(result.data)
                }
                else -> {}
            }
        }
    }

    private fun syncMessagesAsync(viewerTTL: Long?, messages: List<ChatMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            viewerTTL?.let { ttl ->
                messagesSaver.save(messages, true)
                messages.forEach { message ->
                    messageStatusUpdater.update(message.chatId, message.id, true)
                    // The message's own TTL wins over the given one; both are in seconds
                    delay((message.meta?.viewerTtl ?: ttl) * 1000)
                    messageStatusUpdater.update(message.chatId, message.id)
                }
            } ?: messages.forEach { message ->
                messageSyncer.sync(message)
            }
        }
    }

    /**
     * Initializer lambdas passed to lazy(...) above. Each resolves the application with !!, so
     * first access to the matching repository fails if no application is registered.
     */
    companion object {
        private val MessagesRepositoryProvider = {
            MessageRepository.create(MobilistenInitProvider.getApplication()!!)
        }
        private val AttachmentRepositoryProvider = {
            AttachmentRepository.create(MobilistenInitProvider.getApplication()!!)
        }
        private val LogRepositoryProvider = {
            LogRepository.create(MobilistenInitProvider.getApplication()!!)
        }
    }
}
