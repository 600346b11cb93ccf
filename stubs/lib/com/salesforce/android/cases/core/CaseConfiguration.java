// Stand-in for the Salesforce Cases SDK (not served by the registries here): the community URL,
// the case publisher's action name and the client callbacks.
package com.salesforce.android.cases.core;

public class CaseConfiguration {

    private final String communityUrl;
    private final String createCaseActionName;
    private final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        createCaseActionName = builder.createCaseActionName;
        callbacks = builder.callbacks;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public String getCreateCaseActionName() {
        return createCaseActionName;
    }

    public CaseClientCallbacks getCallbacks() {
        return callbacks;
    }

    public static class Builder {

        private final String communityUrl;
        private final String createCaseActionName;
        private CaseClientCallbacks callbacks;

        public Builder(String communityUrl, String createCaseActionName) {
            this.communityUrl = communityUrl;
            this.createCaseActionName = createCaseActionName;
        }

        public Builder callbacks(CaseClientCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public CaseConfiguration build() {
            return new CaseConfiguration(this);
        }
    }
}
