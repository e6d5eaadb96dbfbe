package com.NorreVio;

// SKELETON: to be written (issue 5)
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    static StreamMetadata empty() { return EMPTY; }
    String getStreamTitle() { return streamTitle; }
}
