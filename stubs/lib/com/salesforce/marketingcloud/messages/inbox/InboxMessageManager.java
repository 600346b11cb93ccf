// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the inbox,
// held in memory. receiveMessage stands in for a message arriving from the Marketing Cloud server
// (a test fills the inbox with it); deleted messages stay in the list, marked deleted.
package com.salesforce.marketingcloud.messages.inbox;

import java.util.ArrayList;
import java.util.List;

public class InboxMessageManager {

    public interface InboxResponseListener {
    }

    private final List<InboxMessage> messages = new ArrayList<>();

    public synchronized void receiveMessage(InboxMessage message) {
        messages.add(message);
    }

    public synchronized List<InboxMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void setMessageRead(InboxMessage message) {
        message.read = true;
    }

    public synchronized void deleteMessage(InboxMessage message) {
        message.deleted = true;
    }
}
