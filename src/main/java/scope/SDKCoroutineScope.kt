/*
 * Gives one shared scope for SDK work. It runs on Dispatchers.IO, and its SupervisorJob lets a
 * failed child leave its siblings running.
 */
package scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's own scope: work launched here outlives the screens; one failure does not cancel the rest. */
object SDKCoroutineScope {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun getScope(): CoroutineScope = scope
}
