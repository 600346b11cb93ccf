// Stand-in for the Salesforce Cases SDK (not served by the registries here): supplies the hidden
// fields sent with every new case.
package com.salesforce.android.cases.core;

import java.util.Map;

public interface CaseClientCallbacks {
    Map<String, String> getHiddenFields();
}
