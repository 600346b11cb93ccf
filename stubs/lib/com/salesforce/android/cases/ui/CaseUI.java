// Stand-in for the Salesforce Cases UI (not served by the registries here): one per application;
// configure sets the configuration, and uiClient gives a client for it, or an error when the UI
// is not configured.
package com.salesforce.android.cases.ui;

import android.content.Context;

import com.salesforce.android.service.common.utilities.control.Async;

public class CaseUI {

    private static CaseUI instance;

    private CaseUIConfiguration configuration;

    public static synchronized CaseUI with(Context context) {
        if (instance == null) {
            instance = new CaseUI();
        }
        return instance;
    }

    public synchronized void configure(CaseUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public synchronized Async<CaseUIClient> uiClient() {
        if (configuration == null) {
            return Async.error(new IllegalStateException("CaseUI is not configured"));
        }
        return Async.result(new CaseUIClient(configuration));
    }

    /** The client of the current configuration, or null before configure. */
    public static synchronized CaseUIClient currentClient() {
        return instance == null || instance.configuration == null ? null : new CaseUIClient(instance.configuration);
    }
}
