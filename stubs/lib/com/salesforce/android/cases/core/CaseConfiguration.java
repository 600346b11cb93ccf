// Stand-in for the Salesforce Cases SDK (not served by the registries here): the community URL,
// and the client callbacks.
package com.salesforce.android.cases.core;

public class CaseConfiguration {

    private final String communityUrl;
    private final CaseClientCallbacks callbacks;

    private CaseConfiguration(Builder builder) {
        communityUrl = builder.communityUrl;
        callbacks = builder.callbacks;
    }

    public String getCommunityUrl() {
        return communityUrl;
    }

    public CaseClientCallbacks getCallbacks() {
        return callbacks;
    }

    public static class Builder {

        private final String communityUrl;
        private CaseClientCallbacks callbacks;

        /** The case publisher's action name is the real SDK's; this stand-in has one publisher. */
        public Builder(String communityUrl, String createCaseActionName) {
            this.communityUrl = communityUrl;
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
