/*
 * Gives names to the numeric codes the backend returns when a chat is handed off.
 */
package app.status

/** Status codes the backend answers a chat hand-off with. */
enum class StatusCodes(val code: Int) {
    NO_ONLINE_USER_IN_DEPARTMENT(1001),
    CHAT_TRANSFER_ALREADY_IN_PROGRESS(1002)
}
