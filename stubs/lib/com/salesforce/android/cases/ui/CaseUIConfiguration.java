// Stand-in for the Salesforce Cases UI (not served by the registries here): the UI configuration,
// wrapping the case configuration.
package com.salesforce.android.cases.ui;

import com.salesforce.android.cases.core.CaseConfiguration;

public class CaseUIConfiguration {

    private final CaseConfiguration caseConfiguration;

    private CaseUIConfiguration(CaseConfiguration caseConfiguration) {
        this.caseConfiguration = caseConfiguration;
    }

    public static CaseUIConfiguration create(CaseConfiguration caseConfiguration) {
        return new CaseUIConfiguration(caseConfiguration);
    }

    public CaseConfiguration getCaseConfiguration() {
        return caseConfiguration;
    }
}
