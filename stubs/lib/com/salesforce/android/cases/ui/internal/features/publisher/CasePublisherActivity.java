// Stand-in for the Salesforce Cases UI's case publisher screen (not served by the registries
// here): a plain activity that shows the support community it would post a case to.
package com.salesforce.android.cases.ui.internal.features.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.salesforce.android.cases.ui.CaseUI;
import com.salesforce.android.cases.ui.CaseUIClient;

public class CasePublisherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        CaseUIClient client = CaseUI.currentClient();
        text.setText(client == null ? "Support is not configured"
                : "New case: " + client.getConfiguration().getCaseConfiguration().getCommunityUrl());
        setContentView(text);
    }
}
