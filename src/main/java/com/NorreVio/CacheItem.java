package com.NorreVio;

// SKELETON: to be written (issue 6)
public class CacheItem {
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public String fileName = "";
    public boolean temporary;

    static CacheItem empty() { return new CacheItem(); }
}
