package com.NorreVio;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file by its url.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The form with headers is the one that accepts http urls.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
