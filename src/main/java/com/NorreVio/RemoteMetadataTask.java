package com.NorreVio;

// SKELETON: to be written (issue 5)
public class RemoteMetadataTask extends MetadataTask<String> {
    public RemoteMetadataTask(MetadataTask.Listener listener) { }

    @Override
    protected Object doInBackground(String... params) { return null; }
}
