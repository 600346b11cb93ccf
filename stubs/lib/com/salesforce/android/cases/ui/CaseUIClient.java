// Stand-in for the Salesforce Cases UI (not served by the registries here): the client of one
// configuration; the case publisher reads the configuration from it.
package com.salesforce.android.cases.ui;

public class CaseUIClient {

    private final CaseUIConfiguration configuration;

    CaseUIClient(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public CaseUIConfiguration getConfiguration() {
        return configuration;
    }
}
