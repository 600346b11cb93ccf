// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): called with
// the SDK once it is configured.
package com.salesforce.marketingcloud.sfmcsdk;

public interface SFMCSdkReadyListener {
    void ready(SFMCSdk sdk);
}
