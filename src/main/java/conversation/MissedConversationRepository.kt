/*
 * Posts the visitor's message as a missed conversation, keyed by the acknowledgement key. Stores
 * the returned status with the department. Returns the response's chid and needs_refresh, which
 * defaults to false when absent.
 */
package conversation

import app.net.ChatApi
import datastore.DataStore
import result.SalesIQResult

/** Leaves a conversation that no operator picked up as missed, with the visitor's message. */
class MissedConversationRepository(private val dataStore: DataStore) {

    /**
     * chid is null when the response omits it.
     */
    data class MissedConversation(val chid: String?, val needsRefresh: Boolean)

    suspend fun leaveAsMissed(chatId: String, acknowledgementKey: String, departmentId: String, message: String, payloadId: String?): SalesIQResult<MissedConversation> =
        SalesIQResult.of {
            val body = mapOf("chat_id" to chatId, "department_id" to departmentId, "message" to message, "payload_id" to payloadId)
            val response = ChatApi.post(ChatApi.path(acknowledgementKey, ChatApi.MISSED), body)
            dataStore.saveConversation(acknowledgementKey, departmentId = departmentId, status = response.get("status")?.asString)
            MissedConversation(response.get("chid")?.asString, response.get("needs_refresh")?.asBoolean ?: false)
        }
}
