/*
 * Finds the first or last stored message of a chat or a department. The result is null when none
 * matches.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** The first or last stored message of a chat, or of a department's chats. */
class SearchRepository(private val storage: Storage) {
    suspend fun find(chatId: String?, departmentId: String?, position: ChatMessage.Position): SalesIQResult<ChatMessage?> =
        SalesIQResult.of { storage.find(chatId, departmentId, position) }
}
