/*
 * Fetches one page of messages from the backend and stores the conversation's status. Each message
 * is stored in place of its copy and keeps a local file. Reports whether older pages remain.
 */
package messages

import app.model.ChatState
import app.net.ChatApi
import datastore.DataStore
import result.SalesIQResult
import storage.Storage

/**
 * Loads a conversation's transcript from the backend into the store: the latest page, or with
 * [lastFetchTimestamp] the page before it.
 */
class SyncRepository(private val storage: Storage, private val dataStore: DataStore) {
    suspend fun sync(cuId: String?, departmentId: String?, chatId: String, operatorName: String?, defaultAgentName: Long?, lastFetchTimestamp: Long?, sessionCreateTime: Boolean, callback: Boolean): SalesIQResult<ChatState> =
        SalesIQResult.of {
            // The same fallback order as MessageSender: stored id, then cuId, then the chat id.
            val conversationId = storage.conversationId(chatId) ?: cuId ?: chatId
            // A null lastFetchTimestamp asks for the latest page. To page back, pass the time of
            // the oldest message loaded.
            val response = ChatApi.get(ChatApi.path(conversationId, ChatApi.MESSAGES) + ChatApi.query("before" to lastFetchTimestamp, "limit" to PAGE))
            // Saved before the messages, so a status is kept even if storing a message fails.
            dataStore.saveConversation(chatId, status = response.get("status")?.asString)
            response.getAsJsonArray("messages").forEach { json ->
                val message = json.asJsonObject.toMessageResponse().toChatMessage(chatId)
                // a file the visitor sent keeps its local copy
                storage.get(chatId, message.id)?.downloadInfo?.let { message.downloadInfo = it }
                storage.save(message, conversationId)
            }
            // has_more defaults to false when absent, ending paging.
            ChatState(true, response.get("has_more")?.asBoolean ?: false)
        }

    companion object {
        /**
         * Messages asked for per page.
         */
        const val PAGE = 50
    }
}
