package com.NorreVio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the APK from its asset file descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
                // nothing was written through it
            }
        }
    }
}
