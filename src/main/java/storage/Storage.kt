/*
 * Maps ChatMessage objects to rows of the shared messages table. A few fields are copied into
 * columns for filtering and ordering, while the whole message is stored as JSON in body. Every
 * read decodes body again, so the columns only choose and order rows. At save time,
 * conversation_id is looked up from the conversations table unless the caller passes it. Observers
 * re-run their query whenever the database change counter moves, so a write made without notify
 * stays unseen until some later write. File transfer progress is not stored in SQLite but in one
 * process-wide StateFlow map from chat id to message id to the latest update.
 */
package storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.json.JsonUtils
import app.model.ChatMessage
import app.model.ProgressUpdate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The chat messages, kept in SQLite (one row per message: its keys, and the message as JSON), and the
 * progress of their file transfers. Readers observe both as flows.
 */
class Storage {
    /**
     * Looked up on every use, so a helper that was replaced for a new application is picked up
     * without recreating Storage.
     */
    private val db get() = ChatDatabase.get().writableDatabase

    /** Inserts or replaces [message]; without [notify] observers see it with the next change. */
    fun save(message: ChatMessage, conversationId: String? = null, notify: Boolean = true) {
        val values = ContentValues().apply {
            put("chat_id", message.chatId.orEmpty())
            put("id", message.id)
            // An explicit id wins over the lookup. update passes the row's stored id, so rewriting
            // a message keeps that value when there is one.
            put("conversation_id", conversationId ?: conversationId(message.chatId))
            put("type", message.messageType.name)
            put("status", message.status.name)
            put("time", message.messageTime)
            put("from_operator", if (message.source == ChatMessage.Source.Operator) 1 else 0)
            put("read_status", message.readStatus)
            put("body", gson.toJson(message))
        }
        // CONFLICT_REPLACE on the (chat_id, id) key makes a second save of the same message
        // overwrite its row instead of failing.
        db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        if (notify) ChatDatabase.changed()
    }

    /** The server's id of the chat's conversation, once it has one. */
    fun conversationId(chatId: String?): String? =
        db.rawQuery("SELECT conversation_id FROM conversations WHERE chat_id = ?", arrayOf(chatId.orEmpty())).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun get(chatId: String?, messageId: String?): ChatMessage? =
        query("chat_id = ? AND id = ?", chatId.orEmpty(), messageId.orEmpty()).firstOrNull()

    /** The messages of the chat or of the conversation, oldest first. */
    fun getMessages(conversationId: String?, chatId: String?): List<ChatMessage> =
        query("chat_id = ? OR conversation_id = ?", chatId.orEmpty(), conversationId.orEmpty())

    fun observeMessages(conversationId: String?, chatId: String?): Flow<List<ChatMessage>> =
        ChatDatabase.changes.map { getMessages(conversationId, chatId) }.distinctUntilChanged { a, b -> gson.toJson(a) == gson.toJson(b) }

    /** The chat's messages of one type, grouped by conversation, the latest conversation first. */
    fun getMessagesByType(conversationId: String?, chatId: String?, type: ChatMessage.MessageType): List<List<ChatMessage>> =
        rows("(chat_id = ? OR conversation_id = ?) AND type = ?", chatId.orEmpty(), conversationId.orEmpty(), type.name)
            .groupBy { it.second }.values.map { group -> group.map { it.first } }.reversed()

    /** The first or last message of the chat, or of the department's chats when no chat is given. */
    fun find(chatId: String?, departmentId: String?, position: ChatMessage.Position): ChatMessage? {
        // With no chat id, the subquery collects every chat whose conversations row names the
        // department.
        val messages = if (chatId != null) query("chat_id = ?", chatId)
        else query("chat_id IN (SELECT chat_id FROM conversations WHERE department_id = ?)", departmentId.orEmpty())
        // Top takes the earliest message by time; any other position takes the latest.
        return if (position == ChatMessage.Position.Top) messages.firstOrNull() else messages.lastOrNull()
    }

    /** The chat's (or conversation's) last operator message, or its first one. */
    fun getOperatorMessage(chatId: String?, conversationId: String?, last: Boolean): ChatMessage? =
        query("(chat_id = ? OR conversation_id = ?) AND from_operator = 1", chatId.orEmpty(), conversationId.orEmpty())
            .let { if (last) it.lastOrNull() else it.firstOrNull() }

    fun delete(chatId: String?, messageId: String?): Int = changed(db.delete("messages", "chat_id = ? AND id = ?", arrayOf(chatId.orEmpty(), messageId.orEmpty())))

    fun deleteByType(chatId: String?, type: ChatMessage.MessageType): Int =
        changed(db.delete("messages", "chat_id = ? AND type = ?", arrayOf(chatId.orEmpty(), type.name)))

    /** Changes one stored message; false when there is none. */
    fun update(chatId: String?, messageId: String?, change: (ChatMessage) -> Unit): Boolean {
        // Keeps the row's stored conversation id together with the decoded message, so save writes
        // it back unchanged.
        val (message, conversationId) = rows("chat_id = ? AND id = ?", chatId.orEmpty(), messageId.orEmpty()).firstOrNull() ?: return false
        // change mutates only the decoded copy. Nothing reaches the table until save writes it
        // back and notifies observers.
        change(message)
        save(message, conversationId)
        return true
    }

    /** Keeps the latest progress of each of the chat's transfers. */
    fun setProgress(chatId: String?, update: ProgressUpdate) {
        synchronized(progress) {
            // Both maps are immutable. The chat's inner map is rebuilt with this message's entry,
            // so a later update for the same message id replaces the earlier one.
            val chat = progress.value[chatId.orEmpty()].orEmpty() + (update.messageId to update)
            // Assigning a new map is what makes the StateFlow emit. The lock stops two concurrent
            // updates from both starting from the same old map, which would drop one of them.
            progress.value = progress.value + (chatId.orEmpty() to chat)
        }
    }

    fun observeProgress(chatId: String?): Flow<List<ProgressUpdate>> =
        progress.map { it[chatId.orEmpty()].orEmpty().values.toList() }.distinctUntilChanged()

    /** The progress of every chat's transfers. */
    fun observeProgress(): Flow<List<ProgressUpdate>> = progress.map { it.values.flatMap { chat -> chat.values } }.distinctUntilChanged()

    /**
     * Notifies only when at least one row was removed, so deleting a message that is not there
     * leaves observers quiet.
     */
    private fun changed(count: Int): Int = count.also { if (it > 0) ChatDatabase.changed() }

    private fun query(where: String, vararg args: String): List<ChatMessage> = rows(where, *args).map { it.first }

    /** The messages that match, oldest first, each with its conversation id. */
    private fun rows(where: String, vararg args: String): List<Pair<ChatMessage, String?>> =
        db.rawQuery("SELECT body, conversation_id FROM messages WHERE $where ORDER BY time, rowid", args).use { c ->
            List(c.count) {
                // List(c.count) moves the cursor once per index, so element i is row i of the
                // ordered result.
                c.moveToNext()
                gson.fromJson(c.getString(0), ChatMessage::class.java) to c.getString(1)
            }
        }

    companion object {
        private val gson = JsonUtils.getInstance()
        /**
         * Because it lives in the companion, every Storage instance shares one progress map for
         * the life of the process. This map is never written to the database.
         */
        private val progress = MutableStateFlow<Map<String, Map<String, ProgressUpdate>>>(emptyMap())
    }
}
