// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the push
// module, implemented by MarketingCloudSdk.
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

public interface PushModuleInterface {
}
