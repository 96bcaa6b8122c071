/*
 * Resends a stored message through MessageSender under its own id. Its text, type, attachment,
 * sender and source are reused.
 */
package messages

import app.model.ChatMessage
import app.support.ChatUtils
import java.io.File
import result.SalesIQResult
import storage.Storage

/** Sends a failed message again (a file from where it was kept); true once it is sent. */
class RetryRepository(private val storage: Storage) {
    suspend fun retry(chatId: String, messageId: String): SalesIQResult<Boolean> {
        val message = storage.get(chatId, messageId)
        // A missing message also gets false, since null is not Failure.
        if (message?.status != ChatMessage.MessageStatus.Failure) return SalesIQResult.success(false)
        // Without a kept path the message is sent as text.
        val file = message.downloadInfo?.path?.let { listOf(File(it)) }
        val result = MessageSender(storage).send(null, chatId, ChatUtils.getVisitorId(), messageId, message.message, message.messageType,
            message.attachment, message.sender, message.source, file)
        // On failure error is never null, since isSuccess means error == null.
        return if (result.isSuccess) SalesIQResult.success(true) else SalesIQResult.failure(result.error!!)
    }
}
