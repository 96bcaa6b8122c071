/*
 * Stores the visitor's message before any network call so it shows at once, then starts the
 * conversation if needed, sends or uploads, and stores the outcome. The stored copy ends as the
 * server's message on success or as Failure otherwise, under the conversation id used. Only the
 * network part runs inside SalesIQResult.of; errors from the two save calls are thrown.
 * sendMessage and RetryRepository both go through send.
 */
package messages

import app.model.ChatMessage
import app.net.ChatApi
import app.support.ChatUtils
import app.time.ChatClock
import conversation.ConversationStarter
import datastore.DataStore
import errors.ServerError
import java.io.File
import result.SalesIQResult
import storage.Storage

/**
 * Sends the visitor's messages: stores each one first, then sends it (a file as an upload), and stores
 * the status that follows (Sent, or Failure). A chat whose conversation has not started (its start
 * failed, or has not answered yet) starts it first, in the configured department.
 */
class MessageSender(private val storage: Storage = Storage()) {

    suspend fun send(
        cuId: String?, chatId: String, visitorId: String?, clientMessageId: String, text: String?, type: ChatMessage.MessageType,
        attachment: ChatMessage.MessageAttachment?, sender: ChatMessage.Sender?, source: ChatMessage.Source?, files: List<File>?,
        extra: Map<String, String?> = emptyMap(),
    ): SalesIQResult<ChatMessage> {
        val message = ChatMessage(
            id = clientMessageId, chatId = chatId, messageType = type, message = text, messageTime = ChatClock.now(),
            status = if (files.isNullOrEmpty()) ChatMessage.MessageStatus.Sending else ChatMessage.MessageStatus.Uploading,
            source = source ?: ChatMessage.Source.Visitor, sender = sender, attachment = attachment, local = true,
            downloadInfo = files?.firstOrNull()?.let { ChatMessage.MessageInfo(it.absolutePath, it.length(), it.length()) },
        )
        storage.save(message)
        val started = storage.conversationId(chatId)
        // Falls back to cuId, then to the chat id.
        var conversationId = started ?: cuId ?: chatId
        val result = SalesIQResult.of {
            if (started == null) {
                // The chat id serves as the acknowledgement key. A failed start is thrown as
                // ServerError, so the result carries the start's own error and nothing is sent.
                ConversationStarter(DataStore()).start(chatId, ChatUtils.getDepartmentId(), false, true, null, null, null).error?.let { throw ServerError(it) }
                // Re-read after the start; if still nothing is stored, the fallback id is kept.
                conversationId = storage.conversationId(chatId) ?: conversationId
            }
            if (files.isNullOrEmpty()) {
                // Map plus lets extra replace a built field with the same key.
                ChatApi.post(ChatApi.path(conversationId, ChatApi.MESSAGES),
                    mapOf("client_message_id" to clientMessageId, "visitor_id" to visitorId, "text" to text, "type" to type.name.lowercase()) + extra)
            } else {
                // Files are uploaded in order; a failing upload stops the rest. Only the last
                // response becomes the stored message.
                files.map { file ->
                    val query = ChatApi.query("client_message_id" to clientMessageId, "visitor_id" to visitorId, "name" to (attachment?.name ?: file.name),
                        "mime" to attachment?.mime, *extra.toList().toTypedArray())
                    ChatApi.upload(ChatApi.path(conversationId, ChatApi.ATTACHMENTS) + query, file, attachment?.mime) { sent ->
                        storage.setProgress(chatId, app.model.ProgressUpdate(clientMessageId, sent, file.length()))
                    }
                }.last()
            }.toMessageResponse().toChatMessage(chatId).also { it.downloadInfo = message.downloadInfo }
        }
        // On failure the local copy is marked Failure and kept, which is what RetryRepository
        // looks for.
        storage.save(if (result.isSuccess) result.data else message.also { it.status = ChatMessage.MessageStatus.Failure }, conversationId)
        return result
    }

    /** Sends a file of the app (its logs) as the visitor's message, stamped with [timestamp] as its id. */
    suspend fun sendMessage(
        mobilisticsPublicKey: String, visitorID: String?, chatID: String, timestamp: String, messageType: ChatMessage.MessageType,
        messageAttachment: ChatMessage.MessageAttachment, fileInfo: ChatMessage.FileInfo, files: List<File>,
    ): SalesIQResult<ChatMessage> = send(null, chatID, visitorID, timestamp, fileInfo.name, messageType, messageAttachment, null, null, files,
        mapOf("attachment_type" to fileInfo.attachmentType.name, "key" to mobilisticsPublicKey))
}
