/*
 * Keeps the active AudioCacheMap, which maps audio URIs to local files, and drives the services
 * that download, save, load and update it. Requests arrive as start intents or as calls through
 * the binder. Work is handed to other services by intent, and their results come back as local
 * broadcasts to four inner receivers. Those receivers share the state fields: currentFilename,
 * savingFilename, loadingFilename, queuedFilename, pendingUrls, activeDownloads and the two
 * timestamps. Each started download raises activeDownloads and puts the service in the foreground.
 * Each finished, cancelled or failed download lowers the count, and at zero the cache is saved if
 * it changed and the foreground state is dropped. onCreate must run before anything broadcasts,
 * because it sets localBroadcastManager and attaches statusCallback to the cache.
 */
package com.NorreVio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Fetched in onCreate. Used only to replace the foreground notification with a progress
     * update, under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so every later build keeps the
     * content text that was set last.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads this service started and has not yet seen end. Each download() that
     * starts one adds one, and each end broadcast for a pending or current key takes one away. The
     * count is clamped at zero. When it reaches zero, the cache is saved if it changed and the
     * service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate
     * registers a receiver only when its field is null, and onDestroy unregisters it and clears
     * the field.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name passed to the running AudioCacheSaver, or "" when no save is awaited. Saver broadcasts
     * that carry any other name are ignored. startSaver refuses to start a second save for this
     * same name.
     */
    private String savingFilename;
    /**
     * Name passed to the running AudioCacheLoader, or "" when no load is awaited. Loader
     * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts count only when their name matches it.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end. When it is non-empty, each saver result starts
     * loadCache with it and then clears it.
     */
    private String queuedFilename = "";
    /**
     * Cache file that the active map belongs to. download() sends it with every download, and the
     * downloader echoes it back, so FileDownloaderReceiver can tell whether a result belongs to
     * this cache.
     */
    String currentFilename = "";

    /**
     * isChanged() compares the two timestamps. For example, a status change at t=1000 after a save
     * at t=900 counts as unsaved. A SAVED result received at t=1200 makes it count as saved again.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * URIs whose downloads this service is tracking. The set is reset to null whenever it becomes
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Optional extra observer. If set, it receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheServiceApi.StatusCallback listener;

    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them can run earlier.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts. It reports each entry deletion as a
     * DELETED broadcast, or as an ERROR broadcast with a localized message naming the path that
     * could not be deleted.
     */
    private AudioCacheMap.ErrorCallback errorCallback =
            new AudioCacheMap.ErrorCallback() {
                @Override
                public final void onDelete(String key, String path, boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(
                                key,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The field initializer runs before onCreate. statusCallback is declared below this field and
     * is still null at this point, so onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(
            getDefaultCacheSize(), errorCallback);

    /**
     * Given to the active map. Every status change stamps lastChangeTime, broadcasts STATUS_CHANGE
     * with the key and the enum constant's name, and then notifies listener.
     */
    private CacheServiceApi.StatusCallback statusCallback =
            new CacheServiceApi.StatusCallback() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    // Stamping here is what makes the next saveIfChanged write the cache. Without
                    // it, status changes would never be saved at the end of downloads or on
                    // destroy.
                    lastChangeTime = System.currentTimeMillis();

                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.NorreVio.AudioCache.broadcast.STATUS_CHANGE");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.NorreVio.extra.STATUS", status.name());
                    statusIntent.putExtra("com.NorreVio.extra.FILE", key);
                    localBroadcastManager.sendBroadcast(statusIntent);

                    if (listener != null)
                        listener.onStatusChanged(key, status);
                }
            };

    /**
     * Process-wide registry from cache file name to map. The saver and loader exchange maps with
     * this service through it, by name instead of through intent extras. It is created on first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename does nothing. A null cache removes the name, so registerCache(name,
     * null) unregisters it. A second registration under the same name replaces the first.
     */
    public static void registerCache(String filename,
            AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap == null)
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMap != null) {
                if (cache != null)
                    cacheMap.put(filename, cache);
                else
                    cacheMap.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 &&
                cacheMap != null) ? cacheMap.get(filename) : null;
    }

    /**
     * Reads the boolean "notfound_" + filename from the private preferences file
     * "AudioCacheService". For example, "a.cache" is stored under "notfound_a.cache". An empty
     * name yields false, and filename must not be null because length() is called on it.
     */
    static boolean isNotFound(Context ctx, String filename) {
        boolean notFound = false;

        final int length = filename.length();

        if (length > 0) {
            SharedPreferences prefs =
                ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                final String key = "notfound_".concat(filename);
                notFound = prefs.getBoolean(key, false);
            }
        }

        return notFound;
    }

    /**
     * Sets the same flag that isNotFound reads. A null or empty name is ignored. apply() updates
     * the in-memory preferences at once and writes them to disk in the background.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();

                if (prefEditor != null) {
                    final String key = "notfound_".concat(filename);
                    prefEditor.putBoolean(key, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for cache files other
     * than the current one. SAVED triggers autoplay and always broadcasts DOWNLOADED. All three
     * actions release the key's slot in activeDownloads, but only when the key is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.NorreVio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.NorreVio.extra.PATH");

                    // The autoplay request travels with the broadcast, so playback starts as soon
                    // as the file is recorded, whether or not the key is pending.
                    if (intent.getBooleanExtra("com.NorreVio.extra.AUTOPLAY", false)) {
                        // if this extra exists, it must play the audio for the user
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.NorreVio.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            // A CanceledException means the PendingIntent was cancelled by its
                            // owner. Playback is then skipped, and the rest of the handling goes
                            // on.
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys this service tracks may lower activeDownloads. Otherwise a result
                    // for someone else's download could drop the foreground state while downloads
                    // of our own are still running.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;

                        // The clamp handles keys that became pending through a DOWNLOADING
                        // broadcast, which adds them without raising the count. For example, with
                        // a count of 0, such a key finishing gives -1, which is reset to 0 and
                        // then saves and stops the foreground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // only save the cache if it has changed
                            saveIfChanged();

                            // since we only run when there are pending
                            // downloads, when those finish we can stop
                            stopForeground(true);
                        }
                    } else {
                        // Listeners still learn that the file arrived, even when this service did
                        // not start the download.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.NorreVio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the pending slot. No broadcast is sent for it.
                final String key = intent.getStringExtra("com.NorreVio.extra.KEY");

                if (key != null && key.length() > 0) {
                    // if it was not queued for us, there is nothing to do
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.NorreVio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the pending slot is released
                // and nothing is broadcast.
                final String key = intent.getStringExtra("com.NorreVio.extra.KEY");

                if (key != null && key.length() > 0) {
                    // not our file
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is accepted when it was tagged with
     * currentFilename (isCurrent) or when its key is already cached in the active map. The action
     * checks are separate ifs, but an intent has one action, so at most one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.NorreVio.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so untagged downloads are accepted only through the
            // isItemCached check.
            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.NorreVio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");

                // Marks the key as pending without raising activeDownloads. That is why the end
                // handlers clamp the count at zero.
                if (key != null && key.length() > 0 && (isCurrent || cache.isItemCached(key))) {
                    final String path = intent.getStringExtra("com.NorreVio.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.NorreVio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isItemCached(key)) {
                        final String path = intent.getStringExtra("com.NorreVio.extra.TO_PATH");
                        // The in-cache flag is set before the status, so the STATUS_CHANGE
                        // broadcast already sees the entry as stored.
                        cache.setInCache(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.NorreVio.extra.AUTOPLAY", false)) {
                            // if this extra exists, it must play the audio for the user
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.NorreVio.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the key is removed from pendingUrls, because
                        // after the removal isPending(key) would always be false.
                        final boolean decrement = (isCurrent ||
                                                   (isPending(key)));

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, path);

                        // if we have finished downloading, check if we
                        // should finish our Service
                        if (decrement) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // only save the cache if it has changed
                                saveIfChanged();

                                // since we only run when there are pending
                                // downloads, when those finish we can stop
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above handled the key because it was cached in the
                    // active map. A download tagged for another cache file is passed to
                    // AudioCacheUpdater together with all of the original extras, and the named
                    // extras are then set explicitly.
                    if (!isCurrent) {
                        final String pathname = intent.getStringExtra("com.NorreVio.extra.TO_PATH");

                        // the download belongs to a cache file that is not
                        // the current one, so let AudioCacheUpdater record it
                        if (filename != null && filename.length() > 0 &&
                            key != null && key.length() > 0 &&
                            pathname != null && pathname.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.NorreVio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.NorreVio.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.NorreVio.extra.KEY", key);
                            updaterIntent.putExtra("com.NorreVio.extra.PATH", pathname);

                            // On API 26 and later the updater is started as a foreground service,
                            // so it may run while the app is in the background. It is then
                            // expected to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates replace the foreground notification's text and bar. The byte counts
            // are narrowed to int, because setProgress takes ints.
            if ("com.NorreVio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.isItemCached(key))) {
                    final long progress = intent.getLongExtra("com.NorreVio.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.NorreVio.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.NorreVio.extra.TO_PATH");
                    String displayName = "";

                    // show only the last path component
                    if (path != null) {
                        // Looks for '/' first and falls back to '\\' only when there is none. For
                        // example, "/data/cache/ep1.mp3" becomes "ep1.mp3", "a\\b.mp3" becomes
                        // "b.mp3", and "ep1.mp3" stays as it is.
                        int index = path.lastIndexOf('/');

                        if (index < 0)
                            index = path.lastIndexOf('\\');

                        if (index < 0)
                            displayName = path;
                        else
                            displayName = path.substring(index + 1);
                    }

                    // This mutates the shared builder, so the next build keeps this name until
                    // another setContentText call changes it.
                    Notification notification =
                            getNotificationBuilder().
                            setContentText(displayName).
                            setProgress((int) total, (int) progress, false).
                            build();

                    // Using the same id as startForeground updates the existing foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                                               notification);
                }
            }

            // The status becomes CANCELLED for any accepted key. The count is lowered only for the
            // current file or a pending key.
            if ("com.NorreVio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.isItemCached(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrent || (isPending(key))) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Any accepted key is marked ERROR and reported. The count is then lowered under the
            // same current-or-pending rule as the other end actions.
            if ("com.NorreVio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.isItemCached(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    final String errorMessage =
                            intent.getStringExtra("com.NorreVio.extra.ERROR_MESSAGE");

                    // The downloader's message travels in the ERROR_MESSAGE extra and the key in
                    // FILE, as in broadcastErrorMessage. Without one, broadcastError sends an
                    // empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.NorreVio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.NorreVio.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.NorreVio.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || (isPending(key))) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // only save the cache if it has changed
                            saveIfChanged();

                            // since we only run when there are pending
                            // downloads, when those finish we can stop
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for savingFilename. Each of the three outcomes clears savingFilename
     * and then starts any queued load. Only SAVED stamps lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.NorreVio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result arrives, so isChanged() returns false until the next
                    // status change or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Clearing the name lets startSaver accept a later save of the same file.
                    savingFilename = "";

                    // a load that waited for the save can start now
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadCache clears queuedFilename itself when it starts. The next line
                        // also covers the case where loadCache skipped the request because that
                        // name was already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.NorreVio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.NorreVio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }

            }
        }
    }


    /**
     * Handles AudioCacheLoader results. A plain LOADED adopts the loaded file as current if it is
     * still the current name. A LOADED with MERGE_AND_DELETE folds another cache file into the
     * current one and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.NorreVio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.NorreVio.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // Merging the current file into itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCache(filename);

                            // If no map is registered under the loaded name, nothing is merged and
                            // no LOADED broadcast goes out.
                            if (loadedCache != null) {
                                // set listeners
                                loadedCache.errorCallback = errorCallback;
                                loadedCache.statusCallback = statusCallback;
                                // The current map is passed to merge on the loaded map, and the
                                // loaded map then becomes the active one. Both callbacks are
                                // attached first, so changes made during the merge are reported by
                                // this service.
                                if (loadedCache != cache && cache != null)
                                    loadedCache.merge(cache);
                                cache = loadedCache;

                                // Registering under currentFilename lets the saver find the merged
                                // map under the current name. An empty currentFilename is ignored
                                // by registerCache.
                                registerCache(currentFilename, cache);

                                // the merged cache file is no longer needed
                                File cacheFileToBeRemoved = getFileStreamPath(filename);
                                final String cacheFilePathToBeRemoved = cacheFileToBeRemoved.getAbsolutePath();

                                // The file is deleted on a FileDeleteTask, and
                                // AudioCacheDeleteCallback ignores the result.
                                if (cacheFileToBeRemoved.exists())
                                    new FileDeleteTask(new AudioCacheDeleteCallback(AudioCacheService.this, cacheFilePathToBeRemoved)).execute(cacheFilePathToBeRemoved);

                                // The flag is persisted so isNotFound reports the merged file as
                                // gone from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMap != null)
                                    cacheMap.remove(filename);

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // if we're still waiting for the correct file to
                        // be loaded (there may have been many started
                        // before), mark it as current
                        if (filename.equals(currentFilename)) {
                            // loadingFilename is cleared only after this call. If the loaded map
                            // is not registered, setCurrent installs an empty map, and its
                            // loadCache call is skipped because the name is still loading.
                            setCurrent(filename, true);

                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // A cancel is reported only while that file is the awaited load.
            if ("com.NorreVio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }

            if ("com.NorreVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                // During a merge, a missing file is only remembered through markNotFound, which
                // ignores a null name. No error is broadcast.
                if (intent.getBooleanExtra("com.NorreVio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null) {
                    // only if we are still waiting for this file
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge loads are dropped. Other errors are reported only while the file
            // is the awaited load.
            if ("com.NorreVio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.NorreVio.extra.FILENAME");

                if (!intent.getBooleanExtra("com.NorreVio.extra.MERGE_AND_DELETE", false) && (filename != null)) {
                    // only if we are still waiting for this file
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Created once, on the "audio_cache" channel that onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps the frequent progress rebuilds from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                                                   "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    // if you don't set this the user could dismiss it
                    setOngoing(true).
                    setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a save already awaited for that name.
     * The map is registered before the saver starts, so the saver can find it by name.
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0 && cacheToSave != null &&
            !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // the saver looks the cache up by its filename
            registerCache(filename, cacheToSave);
            intent.putExtra("com.NorreVio.extra.FILENAME", filename);
            savingFilename = filename;
            // On API 26 and later the saver is started as a foreground service, so it can run
            // while the app is in the background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the active map, under whatever name is given.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips a null or empty name, and skips a load already running for the same name. Unlike the
     * saver, the loader is started with plain startService.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.NorreVio.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Switches the active map to filename's map. If none is registered, a new empty map is
     * registered and loaded. Otherwise the registered map gets this service's callbacks,
     * optionally receives the previous map through merge, and becomes active.
     */
    final void setCurrent(String filename, boolean merge) {
        AudioCacheMap existing = getCache(filename);

        if (existing == null) {
            // nothing loaded yet: start with an empty cache and load it
            cache = new AudioCacheMap(getDefaultCacheSize(), errorCallback);
            cache.statusCallback = statusCallback;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            existing.errorCallback = errorCallback;
            existing.statusCallback = statusCallback;

            if (merge && cache != null && existing != cache)
                existing.merge(cache);

            cache = existing;
        }

        // Set last so the LOADED handler, which compares names with currentFilename, adopts this
        // file once its load finishes.
        currentFilename = filename;
    }

    /**
     * These setters forward to the active map. They do nothing when cache is null, as it is after
     * onDestroy.
     */
    public final void setItemSize(String key, int size) {
        if (cache != null)
            cache.setItemSize(key, size);
    }

    public final void setItemSizeAndStatus(String key, int size,
                                     CacheItem.Status status) {
        if (cache != null)
            cache.setItemSizeAndStatus(key, size, status);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    public final void setInCache(String key, boolean inCache) {
        if (cache != null)
            cache.setInCache(key, inCache);
    }

    /**
     * Stores where playback of the entry stands, in milliseconds. Does nothing without a cache.
     */
    public final void savePosition(String key, int position) {
        if (cache != null)
            cache.savePosition(key, position);
    }

    /**
     * Like the other item broadcasts, this one carries the URI in FROM_URI and the local path in
     * TO_PATH, the same extra names the downloader uses.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent displayIntent =
                new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.DOWNLOADED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FROM_URI", uri);
        displayIntent.putExtra("com.NorreVio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent displayIntent =
                new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.DOWNLOADING");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FROM_URI", uri);
        displayIntent.putExtra("com.NorreVio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Sent by download() when an existing file makes a new download unnecessary.
     */
    private void broadcastAlreadyCached(String uri, String path) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.ALREADY_IN_CACHE");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FROM_URI", uri);
        displayIntent.putExtra("com.NorreVio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Sent after a plain load is adopted, and after a merge load completes.
     */
    final void broadcastLoaded(String filename) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.LOADED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.DELETED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FROM_URI", uri);
        displayIntent.putExtra("com.NorreVio.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    private void broadcastSaved(final String filename) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.SAVED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Sent for cancelled saves and for cancelled loads.
     */
    final void broadcastCancelled(String filename) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.CANCELLED");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Used for failures that have no item key, such as saves and loads, so FILE is sent empty.
     */
    final void broadcastError() {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.ERROR");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Despite the parameter name, callers pass the cache item key. It is sent in FILE together
     * with the message.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent displayIntent = new Intent();
        displayIntent.setAction("com.NorreVio.AudioCache.broadcast.ERROR");
        displayIntent.addCategory(Intent.CATEGORY_DEFAULT);
        displayIntent.putExtra("com.NorreVio.extra.ERROR_MESSAGE", message);
        displayIntent.putExtra("com.NorreVio.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(displayIntent);
    }

    /**
     * Null-safe: a null set or a null key yields false.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null &&
               pendingUrls.contains(key);
    }

    /**
     * The comparison is strict, so equal timestamps count as saved.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename. When that name is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The set is created on first use. Adding a key that is already present changes nothing.
     */
    private void addPending(String key) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(key);
    }

    public final boolean downloadDefault(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is cached on disk, or has just started
     * downloading. Returns false when there is no map, the URI is empty, or the device is offline.
     * forceDownload skips the check for a cached copy.
     */
    public final boolean download(String uri, boolean forceDownload,
                             boolean autoplay, PendingIntent autoplayIntent) {
        // already being downloaded
        if (isPending(uri))
            return true;

        if (cache != null && uri != null && uri.length() > 0) {
            // An entry whose file is missing falls through and is downloaded again.
            if (!forceDownload && cache.hasEntry(uri)) {
                final String pathname = cache.getFilePath(uri);

                File file = new File(pathname);

                if (file.exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(uri, pathname);
                    return true;
                }
            }

            if (ConnectivityChecker.isConnected()) {
                // Setting QUEUED goes through statusCallback, so listeners see the status and
                // lastChangeTime moves.
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // used.
                File cacheDirectory = new File(cache.getCacheDirectory());
                // make sure the cache directory exists
                cacheDirectory.mkdirs();

                // The entry gets a new path from newFilePath, and the intent reads it back with
                // getFilePath.
                final String newPath = cache.newFilePath(uri);

                cache.setFilePath(uri, newPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.NorreVio.extra.FROM_URI", uri);
                intent.putExtra("com.NorreVio.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.NorreVio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.NorreVio.extra.AUTOPLAY", autoplay);
                // This tag comes back in every downloader broadcast and is what makes isCurrent
                // true.
                intent.putExtra("com.NorreVio.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.NorreVio.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.NorreVio.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader is told not to overwrite an existing file at the target path.
                intent.putExtra("com.NorreVio.extra.OVERWRITE", false);

                // reject HTML responses instead of saving them as audio
                ArrayList<String> unacceptableMIMETypes =
                        new ArrayList<String>();
                unacceptableMIMETypes.add("text/html");
                intent.putStringArrayListExtra("com.NorreVio.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMIMETypes);

                // The foreground notification is shown only for a download that starts, since
                // only a started download lowers activeDownloads again.
                Notification notification =
                        getNotificationBuilder().
                        setContentText("").
                        build();
                // activeDownloads goes up inside showForegroundNotification, right before
                // startForeground.
                showForegroundNotification(notification);

                // The downloader itself is started with plain startService. This service is
                // already in the foreground at this point.
                startService(intent);

                // Adding the URI here makes a repeated download() for it return true at the first
                // check.
                addPending(uri);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns "" when there is no active map.
     */
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    /**
     * Requires an active map, a non-empty key that has an entry, and connectivity. It then returns
     * true even though the file is deleted in the background, and even when the stored path is
     * empty.
     */
    public final boolean deleteCachedFile(final String filename) {
        if (cache != null && filename != null && filename.length() > 0 &&
            ConnectivityChecker.isConnected() && cache.hasEntry(filename)) {
            final String path = cache.getFilePath(filename);

            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(final boolean deleted) {
                            // When deletion succeeds, the entry is kept but marked as not cached,
                            // with status READY, so a later download can fetch it again.
                            if (deleted) {
                                cache.setInCache(filename, false);
                                cache.setStatus(filename, CacheItem.Status.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename,
                                                      getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    }).execute(path);
                } else {
                    // If the file has already vanished, the flags are reset the same way, but no
                    // DELETED broadcast is sent.
                    cache.setInCache(filename, false);
                    cache.setStatus(filename, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no active map, so callers never get null from here.
     */
    public final CacheItem getItem(String url) {
        return (cache != null ? cache.getItem(url) : CacheItem.empty());
    }

    public final boolean isItemCached(String filename) {
        return (cache != null ? cache.isItemCached(filename) : false);
    }

    public final boolean hasEntry(String key) {
        return (cache != null ? cache.hasEntry(key) : false);
    }

    public final String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    /**
     * Performs the same lookup as getFilePath.
     */
    public final String getPathOf(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    /**
     * Raising the count and entering the foreground happen together, so every foreground start has
     * one matching decrement later.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service object and call its methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Sets up broadcasting, the notification channel, the active map and the four receivers. Each
     * receiver is registered only if it is not already registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained first, because the receivers and all the broadcast helpers depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",
                        // user-visible channel name
                        getString(R.string.audio_manager_notification_channel),
                        // no sound
                        NotificationManager.IMPORTANCE_LOW);

            // VISIBILITY_SECRET hides these notifications on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // AudioCacheMap.EMPTY is replaced by a real map, so that updates have somewhere to go.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), errorCallback);
        // Attached here because statusCallback was still null when the cache field was
        // initialized.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.NorreVio.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.NorreVio.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.NorreVio.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.NorreVio.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.NorreVio.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter("com.NorreVio.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.NorreVio.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.NorreVio.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                // Clearing the name here means startSaver never sees an old value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter("com.NorreVio.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.NorreVio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.NorreVio.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.NorreVio.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                new IntentFilter("com.NorreVio.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.NorreVio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.NorreVio.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the map is being detached.
     * saveIfChanged must run before cache is set to null, because startSaver needs the map. Its
     * result is no longer received.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name also lets the final saveIfChanged pass startSaver's duplicate
            // check.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed since the last save
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are removed to stop it from
        // calling into the destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.errorCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFilename when no name is given. DOWNLOAD and DELETE take the item key
     * from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM need no work here
        if (!action.equals("com.NorreVio.AudioCache.action.START")) {
            if (action.equals("com.NorreVio.AudioCache.action.SAVE_CACHE")) {
                final String filename =
                    intent.getStringExtra("com.NorreVio.extra.FILENAME");
                // fall back to the current file name
                final String correctFilename = (filename == null ||
                                         filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0) ?
                        currentFilename : filename;

                // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
                // lastChangeTime is later than lastSaveTime.
                if (!intent.getBooleanExtra("com.NorreVio.extra.ONLY_IF_CHANGED", false) ||
                        isChanged()) {
                    saveCache(correctFilename);
                }
            } else if (action.equals("com.NorreVio.AudioCache.action.LOAD_CACHE")) {
                final String filename =
                    intent.getStringExtra("com.NorreVio.extra.FILENAME");
                // fall back to the current file name
                final String correctFilename = (filename == null ||
                                         filename.length() == 0) &&
                        (currentFilename != null && currentFilename.length() > 0) ?
                        currentFilename : filename;

                // This only starts a load. The result becomes active only if its name equals
                // currentFilename when LOADED arrives.
                loadCache(correctFilename);
            } else if (!action.equals("com.NorreVio.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.NorreVio.AudioCache.action.DOWNLOAD")) {
                    final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");
                    final boolean overwrite = intent.getBooleanExtra("com.NorreVio.extra.OVERWRITE", false);
                    final boolean autoplay = intent.getBooleanExtra("com.NorreVio.extra.AUTOPLAY", false);
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.NorreVio.extra.AUTOPLAY_INTENT");

                    // The OVERWRITE extra is passed as forceDownload, which skips the check for an
                    // existing cached file.
                    download(key, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.NorreVio.AudioCache.action.DELETE")) {
                    final String key = intent.getStringExtra("com.NorreVio.extra.FROM_URI");
                    deleteCachedFile(key);
                }
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new intents are waiting for it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
