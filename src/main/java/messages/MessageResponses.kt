/*
 * Turns the backend's message JSON into a MessageResponse with the shared Gson, and that into a
 * ChatMessage. Both the sync and the send paths store it.
 */
package messages

import app.model.ChatMessage
import app.net.ChatApi
import com.google.gson.JsonObject
import message.MessageResponse

/** Reads one of the backend's messages. */
internal fun JsonObject.toMessageResponse(): MessageResponse = ChatApi.gson.fromJson(this, MessageResponse::class.java)

/**
 * The backend's message as the chat keeps it: the visitor's own messages keep their client id, so the
 * stored copy is replaced; a message with a display name is an operator's (a bot's in bot mode).
 */
internal fun MessageResponse.toChatMessage(chatId: String?): ChatMessage {
    // The first present field wins: text, then message, then comment.
    val text = message?.text ?: message?.message ?: message?.comment
    val file = message?.file
    val name = message?.displayName
    // Keeping the client id lets a sent message's stored copy be replaced by the server's version;
    // messageUID is used only when there is none.
    return ChatMessage(
        id = clientMessageId ?: messageUID,
        chatId = chatId,
        messageType = ChatMessage.MessageType.values().firstOrNull { it.name.equals(type, true) } ?: ChatMessage.MessageType.Text,
        message = text,
        messageTime = serverTime,
        status = ChatMessage.MessageStatus.Sent,
        source = when {
            // Bot mode is checked first, so a bot's message with a display name is still Bot.
            message?.mode == "bot" -> ChatMessage.Source.Bot
            name != null -> ChatMessage.Source.Operator
            else -> ChatMessage.Source.Visitor
        },
        sender = name?.let { ChatMessage.Sender(name = it) },
        attachment = file?.let {
            // A missing size becomes 0.
            ChatMessage.MessageAttachment(it.string("type"), it.get("size")?.asLong ?: 0, it.string("name"), it.string("type"), it.string("url"))
        },
        meta = meta?.let { ChatApi.gson.fromJson(it, ChatMessage.Meta::class.java) },
    ).also { it.readStatus = readStatus?.let { read -> if (read) 1 else 0 } }
}

/**
 * Returns null for an absent key or a JSON null, where asString would throw.
 */
private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
