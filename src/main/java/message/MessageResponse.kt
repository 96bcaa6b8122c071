package message

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName as JsonField

/**
 * messageUID and serverTime are the only non-null fields. Every other key may be absent from the
 * payload.
 */
data class MessageResponse(
    @JsonField("id")
    var messageUID: String,
    @JsonField("time")
    var serverTime: Long,
    @JsonField("sender")
    var sender: Sender?,
    @JsonField("sequence_id")
    var sequenceId: Long?,
    @JsonField("type")
    var type: String?,
    @JsonField("client_message_id")
    var messageId: String?,
    @JsonField("last_message_time")
    var lastMessageTime: Long?,
    @JsonField("message")
    var message: Message?,
    @JsonField("meta")
    var meta: JsonObject?,
    @JsonField("is_read")
    var readStatus: Boolean?) {

    class Sender

    /**
     * Only text lacks a default, so it must always be passed, even as null.
     */
    data class Message(
        @JsonField("text")
        val text: String?,
        @JsonField("message")
        val message: String? = null,
        @JsonField("dname")
        val displayName: String? = null,
        @JsonField("file")
        val file: JsonObject? = null,
        @JsonField("comment")
        val comment: String? = null,
        @JsonField("mode")
        val mode: String? = null,
        @JsonField("time")
        val time: Long? = null,
        @JsonField("operation_user")
        var operationUser: MessageUser? = null,
        @JsonField("user_list")
        var userList: MessageUser? = null,
        @JsonField("transfer_to")
        var transferTo: MessageUser? = null,
        @JsonField("form_type")
        val formType: String? = null) {

        class MessageUser
    }
}
