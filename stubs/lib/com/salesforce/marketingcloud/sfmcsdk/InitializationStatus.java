// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the outcome
// of SFMCSdk.configure, 1 for success and -1 for failure.
package com.salesforce.marketingcloud.sfmcsdk;

public class InitializationStatus {

    public static final int SUCCESS = 1;
    public static final int FAILURE = -1;

    private final int status;

    InitializationStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
