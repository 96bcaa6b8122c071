/*
 * Holds one process-wide trigger string; each update overwrites the last one, and passing null
 * clears it.
 */
package app.trigger

/** The chat's current trigger (what opened the conversation), cleared once it has been handled. */
object TriggerStore {
    private var trigger: String? = null

    @JvmStatic
    fun updateTrigger(trigger: String?) {
        this.trigger = trigger
    }
}
