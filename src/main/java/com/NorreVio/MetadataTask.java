package com.NorreVio;

import android.os.AsyncTask;

// SKELETON: to be written (issue 5)
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }
}
