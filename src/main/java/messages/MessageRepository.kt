/*
 * Thin wrappers over Storage that give a chat's messages once or as a flow. Failures come back as
 * SalesIQResult errors.
 */
package messages

import android.app.Application
import app.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import storage.Storage

/** Reads the stored messages of a chat or conversation. */
class MessageRepository(private val storage: Storage) {
    /**
     * Either id may be null; Storage decides which one selects the messages.
     */
    suspend fun getMessages(conversationId: String?, chatId: String?): SalesIQResult<List<ChatMessage>> =
        SalesIQResult.of { storage.getMessages(conversationId, chatId) }

    /**
     * Only creating the flow is guarded; errors while it is collected reach the collector.
     */
    suspend fun observeMessages(conversationId: String?, chatId: String?): SalesIQResult<Flow<List<ChatMessage>>> =
        SalesIQResult.of { storage.observeMessages(conversationId, chatId) }

    /** The messages of one type, grouped by conversation, the latest conversation first. */
    suspend fun getMessagesByType(conversationId: String?, chatId: String?, type: ChatMessage.MessageType): SalesIQResult<List<List<ChatMessage>>> =
        SalesIQResult.of { storage.getMessagesByType(conversationId, chatId, type) }

    /** The chat's stored messages, again after each change. */
    fun getMessages(chatId: String): Flow<List<ChatMessage>> = storage.observeMessages(null, chatId)

    /**
     * The application parameter is not used; every instance uses a new Storage.
     */
    companion object {
        /** The store is the running application's (see [storage.ChatDatabase]). */
        fun create(application: Application) = MessageRepository(Storage())
    }
}
