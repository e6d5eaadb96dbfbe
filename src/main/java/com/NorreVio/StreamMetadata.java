package com.NorreVio;

/**
 * What a Shoutcast v1 server tells of its stream on its status page. The shared empty() instance
 * stands for a failed or unreadable answer; the screen compares it by reference.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 when the stream is on air, 0 when not. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    String streamTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title now on air, or "" when the server gave none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
