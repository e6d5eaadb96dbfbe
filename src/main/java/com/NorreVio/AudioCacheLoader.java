/*
 * Each request is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the named file through AudioCacheMap.read and registers the map only when the read succeeds.
 * broadcast then sends a local broadcast whose action ends in the outcome and which copies the
 * request's extras.
 */
package com.NorreVio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers the map under that name (see
 * AudioCacheService.registerCache), then reports LOADED, FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are carried back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to read or echo, so nothing is broadcast.
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

        try {
            // registerCache runs only after read returns, so a failed read leaves the registered
            // caches unchanged.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            broadcast(intent, "LOADED");
        } catch (FileNotFoundException e) {
            broadcast(intent, "FILE_NOT_FOUND");
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            broadcast(intent, "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent("com.NorreVio.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorreVio.extra.FILENAME", request.getStringExtra("com.NorreVio.extra.FILENAME"));
        intent.putExtra("com.NorreVio.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.NorreVio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
