// Stand-in for the SDK backend's chat endpoints (conversations, messages, uploads, receipts, logs),
// registered into BackendServer. It keeps conversations and messages in memory and answers from them:
// they come from the "chat" part of data.json, from the app's requests, and an operator's message from
// the data or from a test (addOperatorMessage). The paths are the app's own (app.net.ChatApi).
package backend

import app.net.ChatApi
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

object ChatEndpoints {
    private val gson = Gson()

    class Conversation(val id: String, val key: String, val visitorId: String?, val departmentId: String?) {
        var status = "waiting"
        var lastSeenMessageId: Long? = null
        val messages = mutableListOf<JsonObject>()
        val uploads = mutableListOf<ByteArray>()
    }

    private val conversations = LinkedHashMap<String, Conversation>()
    private var sequence = 0L

    /** Conversation by its id or by the visitor's acknowledgement key. */
    @Synchronized
    fun conversation(id: String): Conversation? = conversations[id] ?: conversations.values.firstOrNull { it.key == id }

    /** Opens a conversation as the data file or a test describes it. */
    @Synchronized
    fun addConversation(key: String, visitorId: String?, departmentId: String?, status: String): Conversation =
        Conversation("conv-" + (++sequence), key, visitorId, departmentId).also { it.status = status; conversations[it.id] = it }

    /** Puts an operator's message into a conversation, as the operator's console would. */
    @Synchronized
    fun addOperatorMessage(conversationId: String, operator: String, text: String): JsonObject =
        store(conversation(conversationId)!!, "text", JsonObject().apply { addProperty("text", text); addProperty("dname", operator) }, null)

    /** Serves the chat endpoints on [server], starting from the conversations in its data. */
    @JvmStatic
    @Synchronized
    fun register(server: BackendServer) {
        conversations.clear()
        server.data.getAsJsonArray("chat_conversations")?.map { it.asJsonObject }?.forEach { item ->
            val conversation = addConversation(item.get("acknowledgement_key").asString, null, item.get("department_id")?.asString, item.get("status").asString)
            item.getAsJsonArray("operator_messages")?.map { it.asJsonObject }?.forEach { addOperatorMessage(conversation.id, it.get("operator").asString, it.get("text").asString) }
        }
        server.addContext(ChatApi.CONVERSATIONS, ::handle)
    }

    private fun store(conversation: Conversation, type: String, message: JsonObject, clientMessageId: String?): JsonObject {
        val time = maxOf(System.currentTimeMillis(), (conversation.messages.lastOrNull()?.get("time")?.asLong ?: 0) + 1)
        val seq = ++sequence
        return JsonObject().apply {
            addProperty("id", "msg-$seq")
            addProperty("time", time)
            addProperty("sequence_id", seq)
            addProperty("type", type)
            addProperty("client_message_id", clientMessageId)
            add("message", message)
            addProperty("is_read", false)
            conversation.messages.add(this)
        }
    }

    /** Handles every request under [ChatApi.CONVERSATIONS]. */
    fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            400 to error(400, e.message ?: e.toString())
        }
        BackendServer.sendJson(exchange, code, body)
    }

    private fun error(code: Int, message: String) = BackendServer.error(code, message, null)

    private fun route(exchange: HttpExchange): Pair<Int, JsonObject> {
        val parts = exchange.requestURI.rawPath.removePrefix(ChatApi.CONVERSATIONS).split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val query = BackendServer.query(exchange)
        val raw = exchange.requestBody.readBytes()
        val json = { gson.fromJson(String(raw), JsonObject::class.java) ?: JsonObject() }
        val get = exchange.requestMethod == "GET"
        if (parts.isEmpty()) {
            return if (get) 200 to JsonObject().apply {
                add("conversations", JsonArray().apply {
                    conversations.values.filter { it.visitorId == query["visitor_id"] }.forEach { add(summary(it)) }
                })
            } else start(json())
        }
        val conversation = conversation(parts[0]) ?: return 404 to error(404, "No such conversation")
        return when (parts.getOrNull(1)) {
            ChatApi.JOIN -> 200 to summary(conversation.also { it.status = "open" })
            ChatApi.MISSED -> {
                val body = json()
                conversation.status = "missed"
                store(conversation, "text", JsonObject().apply { addProperty("text", body.get("message")?.asString) }, body.get("payload_id")?.asString)
                200 to summary(conversation).apply { addProperty("chid", conversation.id); addProperty("needs_refresh", true) }
            }
            ChatApi.MESSAGES -> if (get) 200 to transcript(conversation, query) else send(conversation, json())
            ChatApi.ATTACHMENTS -> {
                if (conversation.status in CLOSED) return 409 to error(409, "The conversation is ${conversation.status}")
                conversation.uploads.add(raw)
                val file = JsonObject().apply { addProperty("name", query["name"]); addProperty("size", raw.size); addProperty("type", query["mime"]) }
                201 to store(conversation, "file", JsonObject().apply { add("file", file) }, query["client_message_id"])
            }
            ChatApi.READ -> {
                val message = conversation.messages.firstOrNull { it.get("id").asString == json().get("message_id")?.asString }
                    ?: return 404 to error(404, "No such message")
                message.addProperty("is_read", true)
                200 to message
            }
            ChatApi.DELIVERED -> 200 to summary(conversation.also { it.lastSeenMessageId = json().get("last_seen_message_id")?.asLong })
            ChatApi.LOGS -> 201 to JsonObject().apply { conversation.uploads.add(raw); addProperty("size", raw.size) }
            else -> 404 to error(404, "No such endpoint")
        }
    }

    private fun start(body: JsonObject): Pair<Int, JsonObject> {
        val key = body.get("acknowledgement_key")?.asString ?: return 400 to error(400, "acknowledgement_key missing")
        val department = body.get("department_id")?.asString
        if (department.isNullOrEmpty()) return 400 to error(400, "No department chosen")
        val existing = body.get("coid")?.takeUnless { it.isJsonNull }?.asString?.let { conversation(it) } ?: conversation(key)
        val conversation = existing ?: addConversation(key, body.get("visitor_id")?.takeUnless { it.isJsonNull }?.asString, department,
            if (body.get("is_bot")?.asBoolean == true) "open" else "waiting")
        return 201 to summary(conversation)
    }

    private fun send(conversation: Conversation, body: JsonObject): Pair<Int, JsonObject> {
        if (conversation.status in CLOSED) return 409 to error(409, "The conversation is ${conversation.status}")
        val message = JsonObject().apply {
            addProperty("text", body.get("text")?.takeUnless { it.isJsonNull }?.asString)
            body.get("value")?.takeUnless { it.isJsonNull }?.let { add("value", it) }
        }
        return 201 to store(conversation, body.get("type")?.asString ?: "text", message, body.get("client_message_id")?.asString)
    }

    /** The newest [limit] messages before `before` (all when absent), oldest first; has_more when older ones remain. */
    private fun transcript(conversation: Conversation, query: Map<String, String>): JsonObject {
        val before = query["before"]?.toLong() ?: Long.MAX_VALUE
        val older = conversation.messages.filter { it.get("time").asLong < before }
        val limit = query["limit"]?.toInt() ?: older.size
        return summary(conversation).apply {
            add("messages", JsonArray().apply { older.takeLast(limit).forEach { add(it) } })
            addProperty("has_more", older.size > limit)
        }
    }

    private fun summary(conversation: Conversation) = JsonObject().apply {
        addProperty("id", conversation.id)
        addProperty("acknowledgement_key", conversation.key)
        addProperty("status", conversation.status)
    }

    private val CLOSED = setOf("ended", "missed")
}
