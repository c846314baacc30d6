/*
 * Stand-in for Huawei's install-referrer listener (not served here). Branch's Huawei referrer store
 * implements it; the JVM's verifier loads it when Branch picks its referrer store, which Android's
 * runtime does not. Branch only asks Huawei when Huawei's client is present, so nothing calls it.
 */
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
