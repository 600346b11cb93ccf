// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): analytics
// events are kept in memory (the ids of the inbox messages opened) instead of being sent.
package com.salesforce.marketingcloud.analytics;

import com.salesforce.marketingcloud.messages.inbox.InboxMessage;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsManager {

    private final List<String> openedMessageIds = new ArrayList<>();

    public synchronized void trackInboxOpenEvent(InboxMessage message) {
        openedMessageIds.add(message.id());
    }

    public synchronized List<String> getOpenedMessageIds() {
        return new ArrayList<>(openedMessageIds);
    }
}
