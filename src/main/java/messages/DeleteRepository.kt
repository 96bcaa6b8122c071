/*
 * Removes stored messages, one by id or all of one type in a chat. The count that Storage returns
 * is wrapped in a SalesIQResult.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

class DeleteRepository(private val storage: Storage) {
    suspend fun delete(chatId: String?, messageId: String?): SalesIQResult<Int> = SalesIQResult.of { storage.delete(chatId, messageId) }

    suspend fun deleteByType(chatId: String?, type: ChatMessage.MessageType): SalesIQResult<Int> =
        SalesIQResult.of { storage.deleteByType(chatId, type) }
}
