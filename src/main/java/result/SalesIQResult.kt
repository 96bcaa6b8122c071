/*
 * Carries either a value or an Error. SalesIQResult.of runs a block and sorts its exceptions into
 * network, server or unknown errors. Repositories return it instead of throwing.
 */
package result

/**
 * The outcome of a repository call: a value on success, an [Error] otherwise.
 */
class SalesIQResult<T> private constructor(private val value: T?, val error: Error?) {

    /**
     * A result is a success exactly when it has no error.
     */
    val isSuccess: Boolean get() = error == null

    /** The value of a success; null for a failure. */
    @Suppress("UNCHECKED_CAST")
    val data: T get() = value as T

    /**
     * Why a call failed: an error code, a message, and the exception behind it if any.
     */
    open class Error(val code: Int, val message: String?, val exception: Throwable? = null)

    companion object {
        fun <T> success(value: T): SalesIQResult<T> = SalesIQResult(value, null)

        fun <T> failure(error: Error): SalesIQResult<T> = SalesIQResult(null, error)

        /** Runs [block]; a thrown exception becomes a failure (an IOException a [errors.NetworkError]). */
        suspend fun <T> of(block: suspend () -> T): SalesIQResult<T> = try {
            success(block())
        } catch (e: java.io.IOException) {
            failure(errors.NetworkError(e))
        } catch (e: errors.ServerError) {
            failure(e.error)
        } catch (e: Exception) {
            // The exception's message may be null; ErrorUtils.from fills it from a category.
            failure(Error(errors.ErrorUtils.UNKNOWN, e.message, e))
        }
    }
}
