/*
 * Sets one stored message's status; the Boolean comes from Storage.update.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

class StatusRepository(private val storage: Storage) {
    suspend fun updateStatus(chatId: String?, messageId: String?, status: ChatMessage.MessageStatus): SalesIQResult<Boolean> =
        SalesIQResult.of { storage.update(chatId, messageId) { it.status = status } }
}
