/*
 * Uploads a conversation's log file as plain text, with the chat id, error message and file name
 * in the query. Exposes the stored progress of transfers as a flow.
 */
package messages

import android.app.Application
import app.model.ProgressUpdate
import app.net.ChatApi
import java.io.File
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import storage.Storage

/** Uploads files that are not messages (the debug logs of a conversation); the progress of all transfers. */
class AttachmentRepository(private val storage: Storage) {
    suspend fun uploadLog(encryptedConversationId: String, chatId: String, errorMessage: String?, file: File): SalesIQResult<Unit> =
        SalesIQResult.of {
            val query = ChatApi.query("chat_id" to chatId, "error_message" to errorMessage, "name" to file.name)
            // The empty lambda reports no progress for log uploads.
            ChatApi.upload(ChatApi.path(encryptedConversationId, ChatApi.LOGS) + query, file, "text/plain") {}
            // Returning Unit keeps the result Unit whatever upload returns.
            Unit
        }

    fun getDataTransferProgress(): Flow<List<ProgressUpdate>> = storage.observeProgress()

    companion object {
        fun create(application: Application) = AttachmentRepository(Storage())
    }
}
