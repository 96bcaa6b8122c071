/*
 * Stores a message and returns it; a null message fails inside SalesIQResult.of.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** Adds a message to the store (one the app makes, or one that arrives). */
class SendRepository(private val storage: Storage) {
    suspend fun addMessage(message: ChatMessage?, operationId: Long? = null, shouldNotify: Boolean = true): SalesIQResult<ChatMessage> =
        SalesIQResult.of { message!!.also { storage.save(it, notify = shouldNotify) } }
}
