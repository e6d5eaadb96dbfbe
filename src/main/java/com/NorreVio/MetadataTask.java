package com.NorreVio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info lookups: a subclass reads the tags in the background and the
 * listener gets them on the main thread. A cancelled task never calls its listener, because
 * AsyncTask then runs onCancelled instead of onPostExecute.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    private final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, and
     * releases it. A tag the file lacks is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // release only frees native memory
            }
        }
    }

    /**
     * A result that is not a tag array (the file could not be read) gives null for every tag,
     * so the screen falls back to the row's title.
     */
    @Override
    protected void onPostExecute(Object result) {
        String[] tags = result instanceof String[] ? (String[]) result : new String[4];
        this.listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
