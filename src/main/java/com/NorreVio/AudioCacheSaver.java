package com.NorreVio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (see AudioCacheService.getCache) to that file in the
 * app's files, and reports SAVED, CANCELLED when no cache is registered under the name any more,
 * or ERROR. FILENAME and MERGE_AND_DELETE are carried back.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service started with startForegroundService. It uses the
     * channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").
                setContentTitle(context.getString(R.string.audio_cache_saving)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_notify_sync).
                setShowWhen(false).
                build();
    }

    /**
     * Each start came through startForegroundService, which needs startForeground soon after.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NotificationIds.nextId(), foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);

        if (cache == null) {
            // released before its save came up
            broadcast(intent, "CANCELLED");
            return;
        }

        try {
            cache.write(getFileStreamPath(filename));
            broadcast(intent, "SAVED");
        } catch (IOException e) {
            broadcast(intent, "ERROR");
        }
    }

    private void broadcast(Intent request, String what) {
        Intent intent = new Intent("com.NorreVio.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorreVio.extra.FILENAME", request.getStringExtra("com.NorreVio.extra.FILENAME"));
        intent.putExtra("com.NorreVio.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.NorreVio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
