/*
 * Holds one conversation: four ids fixed at construction and a status code that can change, along
 * with a draft, a pending message and a timer flag.
 */
package app.form;

/**
 * One chat (conversation) of the visitor. status: 1 waiting, 2 open, 5/6 open with a bot or resolved,
 * 7 ended; the holders treat 2, 5 and 6 as "widgets can be answered".
 */
public class SalesIQChat {

    /**
     * Set only by the constructor; null ids are stored as given.
     */
    private final String chatId;
    private final String conversationId;
    private final String visitorId;
    private final String sessionId;
    /**
     * Changed in place by setStatus, so every holder of this object sees the new code at once.
     */
    private int status;
    private String draft;
    private String pendingMessage;
    private boolean timerRunning;

    /**
     * The draft, the pending message and the timer flag start as null, null and false.
     */
    public SalesIQChat(String chatId, String conversationId, String visitorId, String sessionId, int status) {
        this.chatId = chatId;
        this.conversationId = conversationId;
        this.visitorId = visitorId;
        this.sessionId = sessionId;
        this.status = status;
    }

    public String getChatId() {
        return chatId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getPendingMessage() {
        return pendingMessage;
    }

    public boolean isTimerRunning() {
        return timerRunning;
    }
}
