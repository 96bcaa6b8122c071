/*
 * Opens one SQLite file with two tables: a messages table keyed by chat id and message id, and a
 * conversations table keyed by chat id. The companion hands out one helper per running
 * application. When the application object changes, it builds a new helper and closes the old one.
 * It also keeps a counter that writers bump after each change. Readers only re-query when that
 * counter moves.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.provider.MobilistenInitProvider
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The SQLite file behind [Storage] (messages) and [datastore.DataStore] (conversations).
 * [changes] counts the writes, so readers can observe the tables as flows.
 */
internal class ChatDatabase(val context: Context) : SQLiteOpenHelper(context, NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE messages (chat_id TEXT NOT NULL, id TEXT NOT NULL, conversation_id TEXT, type TEXT, " +
                "status TEXT, time INTEGER, from_operator INTEGER, read_status INTEGER, body TEXT NOT NULL, PRIMARY KEY (chat_id, id))"
        )
        db.execSQL(
            "CREATE TABLE conversations (chat_id TEXT PRIMARY KEY, conversation_id TEXT, department_id TEXT, " +
                "status TEXT, last_seen_message_id INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        const val NAME = "chat_store.db"
        val changes = MutableStateFlow(0L)
        private var instance: ChatDatabase? = null

        /** The database of the running application (a new one when the application changes). */
        @Synchronized
        fun get(): ChatDatabase {
            val context = MobilistenInitProvider.getApplication()!!
            // The comparison is by identity, so a new application object always gets a new helper.
            // The previous helper is closed only once its replacement has been built.
            return instance?.takeIf { it.context === context } ?: ChatDatabase(context).also { instance?.close(); instance = it }
        }

        fun changed() {
            // The lock is needed because reading and then writing the value is not atomic. Two
            // concurrent writers could both store the same count, and a StateFlow drops an equal
            // value, so one change would go unseen.
            synchronized(changes) { changes.value = changes.value + 1 }
        }
    }
}
