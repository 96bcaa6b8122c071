/*
 * Sets a stored message's readStatus; null clears it.
 */
package messages

import storage.Storage

/** Keeps whether the other side has read a message. */
class ReadStatusRepository(private val storage: Storage) {
    fun updateReadStatus(chatId: String?, messageId: String?, seen: Int?): Boolean =
        storage.update(chatId, messageId) { it.readStatus = seen }
}
