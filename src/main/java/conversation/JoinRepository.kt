/*
 * Posts the join, stores the status the backend returns on the chat's row, and returns that
 * status. It is null when the response has none.
 */
package conversation

import app.net.ChatApi
import datastore.DataStore
import result.SalesIQResult

/** Joins the visitor's chat to a conversation on the backend. */
class JoinRepository(private val dataStore: DataStore) {
    suspend fun join(chatId: String, conversationId: String): SalesIQResult<String?> = SalesIQResult.of {
        val response = ChatApi.post(ChatApi.path(conversationId, ChatApi.JOIN), mapOf("chat_id" to chatId))
        val status = response.get("status")?.asString
        dataStore.saveConversation(chatId, conversationId, status = status)
        status
    }
}
