package com.NorreVio;

// SKELETON: to be written (issue 6)
public class AudioCacheMap {
    public interface ErrorCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheServiceApi.StatusCallback statusCallback;
    ErrorCallback errorCallback;

    AudioCacheMap(int maxSize, ErrorCallback errorCallback) { this.errorCallback = errorCallback; }

    void merge(AudioCacheMap other) { }
    boolean isItemCached(String key) { return false; }
    boolean hasEntry(String key) { return false; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    void setStatus(String key, CacheItem.Status status) { }
    void setInCache(String key, boolean inCache) { }
    void setItemSize(String key, int size) { }
    void setItemSizeAndStatus(String key, int size, CacheItem.Status status) { }
    String getFilePath(String key) { return ""; }
    void setFilePath(String key, String path) { }
    void savePosition(String key, int position) { }
    String getCacheDirectory() { return ""; }
    String newFilePath(String uri) { return ""; }
}
