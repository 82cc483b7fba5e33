package com.zaltatia.tracker;

/**
 * Implemented by the app to receive the install referrer
 */
public interface IGSNListener {
    /**
     * Receives the string given to install; tests expect no call for null or empty.
     */
    void onInstallReferrer( String referrer);
}
