package messages

import app.net.ChatApi
import java.io.File
import result.SalesIQResult
import storage.Storage

/** Uploads files that are not messages: the debug logs of a conversation. */
class AttachmentRepository(private val storage: Storage) {
    suspend fun uploadLog(encryptedConversationId: String, chatId: String, errorMessage: String?, file: File): SalesIQResult<Unit> =
        SalesIQResult.of {
            val query = ChatApi.query("chat_id" to chatId, "error_message" to errorMessage, "name" to file.name)
            ChatApi.upload(ChatApi.path(encryptedConversationId, ChatApi.LOGS) + query, file, "text/plain") {}
            Unit
        }
}
