package com.NorreVio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file that is not the service's current one. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map of that name, else
 * the file itself), saves the file and reports SAVED, or ERROR, with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Each start came through startForegroundService, which needs startForeground soon after.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NotificationIds.nextId(), AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.NorreVio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra("com.NorreVio.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.NorreVio.extra.KEY");
        final String path = intent.getStringExtra("com.NorreVio.extra.PATH");
        final File file = getFileStreamPath(filename);

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // no file yet: the download is its first entry
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            cache.setFilePath(key, path);
            cache.setInCache(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);

            cache.write(file);
            broadcast(intent, "SAVED");
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            broadcast(intent, "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent("com.NorreVio.AudioCacheUpdater.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorreVio.extra.KEY", request.getStringExtra("com.NorreVio.extra.KEY"));
        intent.putExtra("com.NorreVio.extra.PATH", request.getStringExtra("com.NorreVio.extra.PATH"));
        intent.putExtra("com.NorreVio.extra.AUTOPLAY", request.getBooleanExtra("com.NorreVio.extra.AUTOPLAY", false));
        intent.putExtra("com.NorreVio.extra.AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra("com.NorreVio.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
