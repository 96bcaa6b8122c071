/*
 * Runs one blocking request for the visitor's conversations on its own thread. Each returned
 * conversation is upserted into the DataStore under its acknowledgement key, together with its
 * server id and status.
 */
package threads

import android.content.Context
import app.net.ChatApi
import app.support.ChatUtils
import datastore.DataStore
import kotlinx.coroutines.runBlocking

/**
 * Reloads the visitor's conversations from the backend into the [DataStore], off the main thread.
 */
class RefreshThread(context: Context?) : Thread("chat-refresh") {
    override fun run() {
        try {
            val response = runBlocking { ChatApi.get(ChatApi.path() + ChatApi.query("visitor_id" to ChatUtils.getVisitorId())) }
            val dataStore = DataStore()
            response.getAsJsonArray("conversations")?.map { it.asJsonObject }?.forEach {
                // A missing acknowledgement_key throws, which stops the remaining conversations
                // and ends in the catch. A missing id or status is saved as null.
                dataStore.saveConversation(it.get("acknowledgement_key").asString, it.get("id")?.asString, status = it.get("status")?.asString)
            }
        } catch (e: Exception) {
            ChatUtils.logException(e)
        }
    }
}
