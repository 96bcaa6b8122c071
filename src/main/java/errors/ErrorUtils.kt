/*
 * Holds the SDK's error codes and fills in a user-facing message by category. A failure that has
 * its own message keeps it.
 */
package errors

import result.SalesIQResult

/**
 * Turns a failed result into the error shown to the user.
 */
object ErrorUtils {
    /**
     * Code for any exception that SalesIQResult.of does not map to a network or server error.
     */
    const val UNKNOWN = 600
    /**
     * Code that NetworkError carries.
     */
    const val NETWORK = 601

    enum class Category(val fallback: String) {
        General("Something went wrong, please try again"),
        Messages("Unable to load the messages"),
    }

    /** The error's own message is kept; one without a message gets the category's text. */
    fun from(error: SalesIQResult.Error, category: Category = Category.General): SalesIQResult.Error =
        SalesIQResult.Error(error.code, error.message ?: category.fallback, error.exception)
}
