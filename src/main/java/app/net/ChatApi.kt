/*
 * Calls the chat backend over HttpURLConnection. path and query build the URL tail, get, post and
 * upload choose the method and body, and call runs the request on the IO dispatcher. The request
 * writes either a JSON byte body or a file streamed in 8 KB chunks. The reply is parsed as a JSON
 * object, and any status of 400 or above becomes a ServerError.
 */
package app.net

import app.json.JsonUtils
import app.support.ChatUtils
import com.google.gson.JsonObject
import errors.ServerError
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.SalesIQResult

/**
 * The backend's chat endpoints: every path lives here, and the calls go to [ServerUrls.getBaseUrl].
 * Bodies are JSON; a file goes up as the raw request body.
 */
object ChatApi {
    const val CONVERSATIONS = "/chat/conversations"
    const val JOIN = "join"
    const val MISSED = "missed"
    const val MESSAGES = "messages"
    const val ATTACHMENTS = "attachments"
    const val READ = "read"
    const val DELIVERED = "delivered"
    const val LOGS = "logs"

    val gson = JsonUtils.getInstance()

    /** `/chat/conversations[/id[/action]]` with the id encoded. */
    fun path(conversationId: String? = null, action: String? = null): String =
        CONVERSATIONS + (conversationId?.let { "/" + encode(it) } ?: "") + (action?.let { "/$it" } ?: "")

    /**
     * Pairs with a null value are dropped and both sides are encoded: ("page" to 2, "q" to null)
     * gives "?page=2". With nothing left, the result is just "?".
     */
    fun query(vararg params: Pair<String, Any?>): String =
        params.filter { it.second != null }.joinToString("&", "?") { encode(it.first) + "=" + encode(it.second.toString()) }

    suspend fun get(path: String): JsonObject = call("GET", path, null, null, null)

    /**
     * A null body goes out as an empty JSON object, never as no body.
     */
    suspend fun post(path: String, body: Any?): JsonObject =
        call("POST", path, gson.toJson(body ?: JsonObject()).toByteArray(), "application/json", null)

    /** Sends [file] as the body; [onProgress] gets the bytes written so far. */
    suspend fun upload(path: String, file: File, mime: String?, onProgress: (Long) -> Unit): JsonObject =
        call("POST", path, null, mime ?: "application/octet-stream", file, onProgress)

    private suspend fun call(method: String, path: String, body: ByteArray?, type: String?, file: File?, onProgress: (Long) -> Unit = {}): JsonObject =
        withContext(Dispatchers.IO) {
            val connection = ChatUtils.prepareConnection(URL(ServerUrls.getBaseUrl() + path).openConnection() as HttpURLConnection)
            try {
                connection.requestMethod = method
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                if (body != null || file != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", type)
                    // Fixed-length mode sends bytes as they are written instead of buffering the
                    // whole body. The length is the byte array's size or the file's length.
                    connection.setFixedLengthStreamingMode(body?.size?.toLong() ?: file!!.length())
                    connection.outputStream.use { out ->
                        if (body != null) out.write(body) else file!!.inputStream().use { input ->
                            val buffer = ByteArray(8192)
                            var sent = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                sent += read
                                // Reports the running total: with full reads, a 20000-byte file
                                // reports 8192, 16384, then 20000.
                                onProgress(sent)
                            }
                        }
                    }
                }
                val code = connection.responseCode
                // Below 400 the body comes from inputStream, otherwise from errorStream, which can
                // be null. A missing or blank body parses as an empty object.
                val text = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
                if (code >= 400) {
                    val error = json.getAsJsonObject("error")
                    // The body's error code and message win. Without an error object, a 404 gives
                    // code 404 and a null message.
                    throw ServerError(SalesIQResult.Error(error?.get("code")?.asInt ?: code, error?.get("message")?.asString))
                }
                json
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Uses form encoding: a space becomes + and a slash becomes %2F, so an id cannot add path
     * segments.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
