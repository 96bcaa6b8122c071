/*
 * Stores each message in order; a failure stops at that message. shouldNotify is passed to every
 * save.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** Stores messages that arrive together. */
class MessagesSaver(private val storage: Storage = Storage()) {
    suspend fun save(messages: List<ChatMessage>, shouldNotify: Boolean): SalesIQResult<Unit> =
        SalesIQResult.of { messages.forEach { storage.save(it, notify = shouldNotify) } }
}
