/*
 * Stores a message from the backend over its stored copy. Any failure comes back as a
 * SalesIQResult error.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** Stores a message that arrived, in place of its stored copy. */
class MessageSyncer(private val storage: Storage = Storage()) {
    suspend fun sync(message: ChatMessage): SalesIQResult<Unit> = SalesIQResult.of {
        // a file the visitor sent keeps its local copy
        storage.get(message.chatId, message.id)?.downloadInfo?.let { message.downloadInfo = it }
        // Saved whether or not a stored copy was found.
        storage.save(message)
    }
}
