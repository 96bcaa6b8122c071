package app.trigger

/** The chat's current trigger (what opened the conversation), cleared once it has been handled. */
object TriggerStore {
    @JvmStatic
    var trigger: String? = null
        private set

    @JvmStatic
    fun updateTrigger(trigger: String?) {
        this.trigger = trigger
    }
}
