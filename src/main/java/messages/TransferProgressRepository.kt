/*
 * Wraps the stored upload progress for one chat as a flow. Only creating the flow is guarded by
 * SalesIQResult.
 */
package messages

import app.model.ProgressUpdate
import kotlinx.coroutines.flow.Flow
import result.SalesIQResult
import storage.Storage

/** The progress of a chat's uploads, as they happen. */
class TransferProgressRepository(private val storage: Storage) {
    suspend fun observeProgress(chatId: String?): SalesIQResult<Flow<List<ProgressUpdate>>> =
        SalesIQResult.of { storage.observeProgress(chatId) }
}
