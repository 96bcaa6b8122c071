/*
 * Posts the last message id the visitor received, then stores it on the conversation's row. The
 * row is found by chat id or server id.
 */
package conversation

import app.net.ChatApi
import datastore.DataStore
import result.SalesIQResult

/** Tells the backend which operator message the visitor has received last, and keeps it. */
class DeliveryStatusRepository(private val dataStore: DataStore) {
    suspend fun update(coid: String?, lastSeenMsgId: Int?): SalesIQResult<Unit> = SalesIQResult.of {
        ChatApi.post(ChatApi.path(coid, ChatApi.DELIVERED), mapOf("last_seen_message_id" to lastSeenMsgId))
        // When no row matches and coid is null, the !! throws, and SalesIQResult.of returns that
        // as a failure.
        dataStore.saveConversation(dataStore.getChatId(coid) ?: coid!!, coid, lastSeenMessageId = lastSeenMsgId?.toLong())
    }
}
