/*
 * Plain int constants, so any other int is not one of these modes.
 */
package chat

/** The chat's colour themes: the app's own (DEFAULT), or forced dark or light. */
object ThemeModes {
    const val DEFAULT = 0
    const val DARK = 1
    const val LIGHT = 2
}
