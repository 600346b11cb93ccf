package com.huawei.hms.ads.installreferrer.api;

/**
 * Test host only. Branch's Huawei referrer class names this interface, and the JVM's verifier,
 * unlike the device's, loads it as soon as Branch touches that class. Its client class stays
 * absent, so Branch skips the Huawei referrer as it does on a device without it.
 */
public interface InstallReferrerStateListener {
}
