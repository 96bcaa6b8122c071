/*
 * Stores each changed message in order, replacing copies with the same id.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** Stores messages the backend changed (edited, or sent again), replacing the stored copies. */
class OperationRepository(private val storage: Storage) {
    /**
     * defaultAgentName is not used here.
     */
    suspend fun updateMessages(messages: List<ChatMessage>, defaultAgentName: Long?): SalesIQResult<Unit> =
        SalesIQResult.of { messages.forEach { storage.save(it) } }
}
