/*
 * Sets a stored message's status through StatusRepository: Sending while pending, Sent otherwise.
 * Sent is the default.
 */
package messages

import app.model.ChatMessage
import result.SalesIQResult
import storage.Storage

/** Keeps a stored message pending (Sending) while [update]'s flag is set, then Sent. */
class MessageStatusUpdater(private val statusRepository: StatusRepository = StatusRepository(Storage())) {
    suspend fun update(chatId: String?, messageId: String, isPending: Boolean = false): SalesIQResult<Boolean> =
        statusRepository.updateStatus(chatId, messageId, if (isPending) ChatMessage.MessageStatus.Sending else ChatMessage.MessageStatus.Sent)
}
