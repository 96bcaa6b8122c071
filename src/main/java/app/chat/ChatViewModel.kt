package app.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.actions.MessageSender
import app.actions.MessageStatusUpdater
import app.actions.MessageSyncer
import app.actions.MessagesSaver
import app.attachments.AttachmentRepository
import app.logs.LogRepository
import app.messages.MessagesRepository
import app.model.AttachmentType
import app.model.ChatMessage
import app.model.ProgressUpdate
import app.resources.StringRes
import app.support.AttachmentHelper
import app.support.logError
import app.time.ChatClock
import app.utils.AppUtils
import com.zoho.livechat.android.provider.MobilistenInitProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val messagesRepository by lazy(MessagesRepositoryProvider)
    private val messageSender by lazy { MessageSender() }
    private val messagesSaver by lazy { MessagesSaver() }
    private val messageStatusUpdater by lazy { MessageStatusUpdater() }
    private val messageSyncer by lazy { MessageSyncer() }
    private val logRepository by lazy(LogRepositoryProvider)
    private val attachmentRepository: AttachmentRepository by lazy(AttachmentRepositoryProvider)
    var messagesListener: ((List<ChatMessage>) -> Unit)? = null
    private val messagesLiveData = MutableLiveData<List<ChatMessage>>()
    private val transferProgressLiveData = MutableLiveData<List<ProgressUpdate>>()

    fun loadMessages(chatId: String) {
        viewModelScope.launch {
            messagesRepository.getMessages(chatId).collectLatest { messages ->
                messagesLiveData.value = messages
            }
        }
    }

    fun loadMessagesList(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Collection runs on IO, but the listener is always invoked on Main.
            messagesRepository.getMessages(chatId).collect { messages ->
                withContext(Dispatchers.Main) {
                    messagesListener?.invoke(messages)
                }
            }
        }
    }

    fun getLastOperatorMessage(chatId: String, onLastMessage: (ChatMessage) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // When there is no last operator message, the callback is never called.
            messagesRepository.getLastOperatorMessage(chatId)?.let { message ->
                withContext(Dispatchers.Main) {
                    onLastMessage(message)
                }
            }
        }
    }

    fun collectMessageDataTransferProgress() {
        viewModelScope.launch {
            attachmentRepository.getDataTransferProgress().collectLatest { progress ->
                transferProgressLiveData.value = progress
            }
        }
    }

    fun sendLog(logs: ArrayList<String>, embedded: String, mobilisticsPublicKey: String, chatID: String) {
        // This runs outside viewModelScope, so clearing the ViewModel does not cancel the upload.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val timestamp = ChatClock.now()
                val logString = StringBuilder()
                // Entries are joined with no separator, so each entry must carry its own line
                // break.
                logs.forEach {
                    logString.append(it)
                }
                // This fallback name is used when no Application is available.
                val logFileName = MobilistenInitProvider.getApplication()?.getString(
                    StringRes.appLogFileName
                ) ?: "app_logs.txt"
                // The same timestamp names the file and stamps the message, so the two match.
                val file = writeLogFile(logString, AttachmentHelper.attachmentFileName(logFileName, timestamp))
                // A message is sent only when there is log text and the written file exists and
                // has content.
                if (logString.isNotEmpty() && AppUtils.isValidFile(file) && file.length() > 0) {
                    val size = file.length()
                    messageSender.sendMessage(
                        mobilisticsPublicKey = mobilisticsPublicKey,
                        visitorID = embedded,
                        chatID = chatID,
                        timestamp = timestamp.toString(),
                        messageType = ChatMessage.MessageType.File,
                        messageAttachment = ChatMessage.MessageAttachment(contentType = "text/plain", length = size, name = logFileName, mime = "text/plain"),
                        fileInfo = ChatMessage.FileInfo(file.absolutePath, file.name, size, attachmentType = AttachmentType.AppLogs),
                        files = listOf(file)
                    )
                }
            } catch (e: Throwable) {
                // Any failure, including writing the file, is only logged, and no message is sent.
                e.logError()
            }
        }
    }

    private fun writeLogFile(logs: StringBuilder, fileName: String): File {
        val file = File(AttachmentHelper.filePath, fileName)
        file.writeText(logs.toString())
        return file
    }

    /**
     * With a viewer TTL, messages are saved, then handled one at a time, so the delays add up. Two
     * messages with TTL 5 take at least 10 s. With a null TTL each message is only synced. The let
     * block returns Unit, so the elvis branch runs only when viewerTTL is null.
     */
    private fun syncMessagesAsync(viewerTTL: Long?, messages: List<ChatMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            viewerTTL?.let { ttl ->
                messagesSaver.save(messages, true)
                messages.forEach { message ->
                    messageStatusUpdater.update(message.chatId, message.id, true)
                    // The message's own TTL wins over the given one; both are in seconds
                    delay((message.meta?.viewerTtl ?: ttl) * 1000)
                    // This second update, without the flag, runs only after that message's delay
                    // has elapsed.
                    messageStatusUpdater.update(message.chatId, message.id)
                }
            } ?: messages.forEach { message ->
                messageSyncer.sync(message)
            }
        }
    }

    companion object {
        /**
         * These throw when the lazy property is first read if no Application is available.
         */
        private val MessagesRepositoryProvider = {
            MessagesRepository.create(MobilistenInitProvider.getApplication()!!)
        }
        private val AttachmentRepositoryProvider = {
            AttachmentRepository.create(MobilistenInitProvider.getApplication()!!)
        }
        private val LogRepositoryProvider = {
            LogRepository.create(MobilistenInitProvider.getApplication()!!)
        }
    }
}
