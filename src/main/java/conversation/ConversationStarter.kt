/*
 * Posts the start of a conversation with the visitor id from ChatUtils, then stores the server's
 * id and status under the acknowledgement key. Any failure of the post or the store comes back as
 * a failed SalesIQResult. In that case nothing is saved.
 */
package conversation

import app.net.ChatApi
import app.support.ChatUtils
import datastore.DataStore
import result.SalesIQResult

/** Starts a conversation on the backend and keeps its id and state. */
class ConversationStarter(private val dataStore: DataStore) {
    suspend fun start(acknowledgementKey: String, departmentId: String, isBot: Boolean, isStartWaiting: Boolean, coid: String?, language: String?, configs: String?): SalesIQResult<Unit> =
        SalesIQResult.of {
            val body = mapOf(
                "acknowledgement_key" to acknowledgementKey, "visitor_id" to ChatUtils.getVisitorId(), "department_id" to departmentId,
                "is_bot" to isBot, "start_waiting" to isStartWaiting, "coid" to coid, "language" to language, "config" to configs,
            )
            val response = ChatApi.post(ChatApi.path(), body)
            // Absent id or status fields reach saveConversation as null, which keeps the stored
            // values.
            dataStore.saveConversation(acknowledgementKey, response.get("id")?.asString, departmentId, response.get("status")?.asString)
        }
}
