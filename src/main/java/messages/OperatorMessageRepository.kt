/*
 * Looks up the first or last stored operator message of a chat or conversation. The result is null
 * when Storage finds none.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

class OperatorMessageRepository(private val storage: Storage) {
    /** The chat's last operator message when [last], else its first. */
    suspend fun getMessage(chatId: String?, conversationId: String?, last: Boolean): SalesIQResult<ChatMessage?> =
        SalesIQResult.of { storage.getOperatorMessage(chatId, conversationId, last) }
}
