/*
 * Reads the device wall clock in epoch milliseconds, so it can jump when the device time changes.
 */
package app.time

/** The time stamped on new chat messages, in milliseconds. */
object ChatClock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()
}
