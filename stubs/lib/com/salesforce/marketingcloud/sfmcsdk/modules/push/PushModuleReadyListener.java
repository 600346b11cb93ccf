// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): called with
// the push module once the SDK is configured.
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

public interface PushModuleReadyListener {
    void ready(PushModuleInterface module);
}
