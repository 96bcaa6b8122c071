/*
 * Holds one message record read from JSON with Gson, each field mapped from its serialized key,
 * such as time to serverTime or is_read to readStatus. The nested Message carries the body fields.
 * Its user fields use the empty MessageUser type, as Sender does at the top level, so those
 * classes map no fields of their own.
 */
package message

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * messageUID and serverTime are declared non-null, and every other field is nullable.
 */
data class MessageResponse(
    @SerializedName("id")
    var messageUID: String,
    @SerializedName("time")
    var serverTime: Long,
    @SerializedName("sender")
    var sender: Sender?,
    @SerializedName("sequence_id")
    var sequenceId: Long?,
    @SerializedName("type")
    var type: String?,
    @SerializedName("client_message_id")
    var clientMessageId: String?,
    @SerializedName("last_message_time")
    var lastMessageTime: Long?,
    @SerializedName("message")
    var message: Message?,
    @SerializedName("meta")
    var meta: JsonObject?,
    @SerializedName("is_read")
    var readStatus: Boolean?) {

    class Sender

    /**
     * Only text has no default value, so code constructing a Message must pass it.
     */
    data class Message(
        @SerializedName("text")
        val text: String?,
        @SerializedName("message")
        val message: String? = null,
        @SerializedName("dname")
        val displayName: String? = null,
        @SerializedName("file")
        val file: JsonObject? = null,
        @SerializedName("comment")
        val comment: String? = null,
        @SerializedName("mode")
        val mode: String? = null,
        @SerializedName("time")
        val time: Long? = null,
        @SerializedName("operation_user")
        var operationUser: MessageUser? = null,
        @SerializedName("user_list")
        var userList: MessageUser? = null,
        @SerializedName("transfer_to")
        var transferTo: MessageUser? = null,
        @SerializedName("form_type")
        val formType: String? = null) {

        class MessageUser
    }
}
