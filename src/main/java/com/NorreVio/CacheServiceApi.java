package com.NorreVio;

// SKELETON: to be written (issue 6)
public interface CacheServiceApi {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
