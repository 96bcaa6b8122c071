package app.listener;

import java.util.Hashtable;

import app.model.ChatMessage;

/**
 * Receives a widget's answer (a rating, a selection, a slider value) to send as a message.
 */
public interface ItemCallback {

    /**
     * @param text  what the chat shows as the visitor's reply
     * @param type  the widget that answered
     * @param value what the server gets
     * @param extra more data for the reply, may be null
     */
    void sendMessage(String text, ChatMessage.MessageType type, String value, Hashtable<String, Object> extra);
}
