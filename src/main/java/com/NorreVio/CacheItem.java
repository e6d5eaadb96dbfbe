package com.NorreVio;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: what is known of one track's local copy. Entries are written to
 * cache files by Java serialization, so every field must stay serializable.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * NONE to ERROR follow a download; PLAYING to STOPPED follow playback of the entry.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    /** The path of the local file, or "" when none was assigned. */
    public String fileName = "";
    /** True while the local file holds the whole track. */
    public boolean inCache;
    public int size;
    /** True for a copy kept while streaming, as opposed to a download. */
    public boolean temporary;
    /** Where playback of the track stands, in milliseconds. */
    public int position;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.fileName = fileName;
        item.inCache = inCache;
        item.size = size;
        item.temporary = temporary;
        item.position = position;
        return item;
    }
}
