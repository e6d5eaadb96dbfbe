package com.NorreVio;

/**
 * The side of the audio cache that listeners see.
 */
public interface CacheServiceApi {
    /**
     * Told of each change of an entry's status, on the thread that made the change.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
