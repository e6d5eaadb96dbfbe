package com.NorreVio;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 5)
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataTask.Listener listener) { }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) { return null; }
}
