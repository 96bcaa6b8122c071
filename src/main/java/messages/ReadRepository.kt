/*
 * Posts the read message id to the backend, then marks the stored copy read.
 */
package messages

import app.net.ChatApi
import result.SalesIQResult
import storage.Storage

/** Tells the backend that the visitor has read an operator's message, and keeps it read. */
class ReadRepository(private val storage: Storage) {
    suspend fun markAsRead(chatId: String?, messageId: String?): SalesIQResult<Boolean> = SalesIQResult.of {
        // Uses the chat id as the path when no conversation id is stored.
        ChatApi.post(ChatApi.path(storage.conversationId(chatId) ?: chatId, ChatApi.READ), mapOf("message_id" to messageId))
        // Runs only when the post succeeds; the Boolean comes from Storage.update.
        storage.update(chatId, messageId) { it.readStatus = 1 }
    }
}
