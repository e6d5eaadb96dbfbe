package com.NorreVio;

// SKELETON: to be written (issue 5)
public class ShoutcastMetadataTask extends MetadataTask<String> {
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    public ShoutcastMetadataTask(Listener listener) { }

    @Override
    protected Object doInBackground(String... params) { return null; }
}
