/*
 * Keeps one row per chat id in the conversations table and mirrors known statuses onto the
 * in-memory chat. The repositories write through saveConversation. Every write signals
 * ChatDatabase.changed() so observers reload.
 */
package datastore

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zoho.livechat.android.provider.ChatDataProvider
import storage.ChatDatabase

/**
 * The conversations' state (server id, department, status, last message seen by the operator), kept in SQLite.
 */
class DataStore {
    /**
     * Fetched on each use rather than held, so each call goes through ChatDatabase.get().
     */
    private val db get() = ChatDatabase.get().writableDatabase

    /** Inserts or updates the conversation's row; null values keep what is stored. A known status also becomes the chat's status code. */
    fun saveConversation(chatId: String, conversationId: String? = null, departmentId: String? = null, status: String? = null, lastSeenMessageId: Long? = null) {
        val values = ContentValues().apply {
            put("chat_id", chatId)
            conversationId?.let { put("conversation_id", it) }
            departmentId?.let { put("department_id", it) }
            status?.let { put("status", it) }
            lastSeenMessageId?.let { put("last_seen_message_id", it) }
        }
        // Update first; only when no row has this chat id is a new row inserted, so existing
        // columns not in values survive.
        if (db.update("conversations", values, "chat_id = ?", arrayOf(chatId)) == 0) {
            db.insertWithOnConflict("conversations", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        // A null or unknown status leaves the chat object's status alone, as does a chat that
        // getChat does not return.
        STATUS_CODES[status]?.let { ChatDataProvider.getChat(chatId)?.status = it }
        ChatDatabase.changed()
    }

    /** The chat id of the conversation whose chat id or server id is [id]. */
    fun getChatId(id: String?): String? =
        db.rawQuery("SELECT chat_id FROM conversations WHERE chat_id = ? OR conversation_id = ?", arrayOf(id.orEmpty(), id.orEmpty())).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    companion object {
        /** The backend's conversation statuses as [app.form.SalesIQChat] codes: the backend takes no more messages once ended or missed. */
        private val STATUS_CODES = mapOf("waiting" to 1, "open" to 2, "ended" to 7, "missed" to 7)
    }
}
