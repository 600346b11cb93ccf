// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the module
// configuration, holding the push module's MarketingCloudConfig.
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.MarketingCloudConfig;

public class SFMCSdkModuleConfig {

    private final MarketingCloudConfig pushModuleConfig;

    private SFMCSdkModuleConfig(MarketingCloudConfig pushModuleConfig) {
        this.pushModuleConfig = pushModuleConfig;
    }

    public MarketingCloudConfig getPushModuleConfig() {
        return pushModuleConfig;
    }

    public static class Builder {

        private MarketingCloudConfig pushModuleConfig;

        public Builder setPushModuleConfig(MarketingCloudConfig config) {
            pushModuleConfig = config;
            return this;
        }

        public SFMCSdkModuleConfig build() {
            return new SFMCSdkModuleConfig(pushModuleConfig);
        }
    }
}
