// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): a received
// push message; url() is its link, or null.
package com.salesforce.marketingcloud.notifications;

public class NotificationMessage {

    private final String url;

    public NotificationMessage(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
