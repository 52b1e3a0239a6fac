/*
 * Passes a list of chat messages along. The list reference is final and set once in the
 * constructor, but the list itself is handed out as is.
 */
package hr.valviro.appetit.models;

import java.util.List;

public class ExistingMessagesEvent {
    private final List<ChatMessage> messageList;

    public ExistingMessagesEvent(List<ChatMessage> messageList) {
        this.messageList = messageList;
    }

    public List<ChatMessage> getMessageList() {
        return messageList;
    }
}
