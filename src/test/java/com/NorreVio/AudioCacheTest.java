/*
 * Each test opens the screen and drives the cache either with row actions, using the
 * PlaylistAdapter menu groups, or with intents sent straight to AudioCacheService. It then checks
 * item status, files on disk and the service's foreground state. A local MediaServer serves
 * stubs/media on port 8765 and stops after each test.
 */
package com.NorreVio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import server.MediaServer;

/**
 * The row actions on the remote track and the cache service's intents, with the screen bound
 * to the service as the app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The remote track at row 2 of the playlist; 24044 bytes is the size of this file as served.
     */
    static final String TRACK = "http://localhost:8765/files/harbour_waves.wav";
    /**
     * The same cache name SetRingtoneService reads through AudioCacheService.getCache.
     */
    static final String CACHE = "audio_cache.dat";
    /**
     * JUnit builds a new instance per test, so each test starts its own server on the fixed port
     * that TRACK names.
     */
    MediaServer server = MediaServer.start(8765, new File("stubs/media"));
    Host host;
    Audio475516 screen;
    AudioCacheService service;

    @Before
    public void setUp() {
        // AsyncTask work then runs on the calling thread at execute instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void open() {
        screen = Robolectric.buildActivity(Audio475516.class).setup().get();
        host.settle();
    }

    void row(int group) {
        // The item id is the row position, as in PlaylistAdapter.addRowActions, so 2 acts on the
        // remote track; the group picks the action, such as 12 to download it or 19 to delete the
        // download.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    Intent intent(String action, String uri) {
        return new Intent("com.NorreVio.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.NorreVio.extra.FROM_URI", uri);
    }

    /**
     * Scans without consuming, unlike getNextStartedService, and gives null when no started intent
     * has the action.
     */
    Intent started(String action) {
        for (Intent intent : shadowOf(host.app).getAllStartedServices())
            if (action.equals(intent.getAction())) return intent;
        return null;
    }

    boolean foreground() {
        // True only while a foreground notification has been posted and not yet stopped.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    @Test
    public void rowDownloadThenDelete() {
        open();
        row(12);
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TRACK).status);
        File file = new File(service.getFilePath(TRACK));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        // The download lands directly in the cache directory with all 24044 bytes.
        assertEquals(24044, file.length());
        assertTrue(service.isItemCached(TRACK));
        row(19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(TRACK));
    }

    @Test
    public void rowDownloadAndPlay() {
        open();
        row(11);
        // Download and play hands a service intent to host.start; idling the main looper then lets
        // the PLAY intent be started, carrying the row's position as TRACK_INDEX.
        host.start(shadowOf(host.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = started("com.NorreVio.audio.action.PLAY");
        assertEquals(2, play.getIntExtra("com.NorreVio.extra.TRACK_INDEX", -1));
        assertNotNull(play.getParcelableExtra("com.NorreVio.extra.PLAYLIST_LOAD_INTENT"));
    }

    @Test
    public void rowCancelWhileDownloading() {
        open();
        row(12);
        FileDownloader downloader = host.service(FileDownloader.class);
        // Pausing the downloader's own looper, read by reflection, keeps the queued download from
        // running, so the cancel below arrives while it is still pending.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        row(13);
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(TRACK).status);
        assertFalse(new File(service.getFilePath(TRACK)).exists());
        assertFalse(foreground());
    }

    @Test
    public void rowRewind() {
        open();
        service.savePosition(TRACK, 5000);
        assertEquals(5000, service.getItem(TRACK).position);
        // Rewind takes effect at once, without settle, and resets the saved position to 0.
        row(18);
        assertEquals(0, service.getItem(TRACK).position);
    }

    @Test
    public void downloadsEndTheForegroundAndSave() {
        open();
        host.start(intent("DOWNLOAD", TRACK));
        host.start(intent("DOWNLOAD", TRACK));
        host.start(intent("DOWNLOAD", TRACK + "?copy"));
        Intent first = shadowOf(host.app).getNextStartedService();
        Intent second = shadowOf(host.app).getNextStartedService();
        // The repeated DOWNLOAD of TRACK starts no second service, so three requests give two
        // started intents.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(foreground());
        host.start(first);
        host.settle();
        // The service stays in the foreground while a download is still pending and leaves it
        // after the last one; urls differing only in the query get separate files.
        assertTrue(foreground());
        host.start(second);
        host.settle();
        assertFalse(foreground());
        assertNotEquals(service.getFilePath(TRACK), service.getFilePath(TRACK + "?copy"));
        assertTrue(new File(service.getFilePath(TRACK + "?copy")).exists());
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
        host.start(intent("DELETE", TRACK));
        host.settle();
        assertFalse(new File(service.getFilePath(TRACK)).exists());
    }

    @Test
    public void saveAndLoad() throws Exception {
        open();
        host.start(intent("START", TRACK));
        host.start(intent("SET_ITEM", TRACK));
        Intent save = intent("SAVE_CACHE", null).putExtra("com.NorreVio.extra.ONLY_IF_CHANGED", true);
        host.start(save);
        // The save marked ONLY_IF_CHANGED starts nothing here, while the unconditional save below
        // writes the cache file.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.start(intent("SAVE_CACHE", null));
        host.settle();
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
        // The pause puts the changes below at a later clock time than that save.
        Thread.sleep(2);
        service.savePosition(TRACK, 1234);
        service.setStatus(TRACK, CacheItem.Status.PAUSED);
        host.start(save);
        host.settle();
        // Unregistering the map makes LOAD_CACHE read it back from the file, whose PAUSED status
        // and 1234 position show that the conditional save did write.
        AudioCacheService.registerCache(CACHE, null);
        host.start(intent("LOAD_CACHE", null).putExtra("com.NorreVio.extra.FILENAME", CACHE));
        host.start(shadowOf(host.app).getNextStartedService());
        AudioCacheMap loaded = AudioCacheService.getCache(CACHE);
        assertEquals(CacheItem.Status.PAUSED, loaded.getStatus(TRACK));
        assertEquals(1234, loaded.getItem(TRACK).position);
        host.settle();
        assertSame(loaded, service.cache);
    }

    @Test
    public void htmlIsRefused() {
        open();
        host.start(intent("DOWNLOAD", "http://localhost:8765/page.html"));
        host.settle();
        // An html answer sets ERROR and leaves no file.
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://localhost:8765/page.html").status);
        assertFalse(new File(service.getFilePath("http://localhost:8765/page.html")).exists());
    }

    @Test
    public void noConnection() {
        open();
        // With no active network a DOWNLOAD starts no service, adds no entry and leaves the
        // service out of the foreground.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.start(intent("DOWNLOAD", TRACK));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(service.hasEntry(TRACK));
        assertFalse(foreground());
    }

    @Test
    public void olderCacheIsMergedOnce() throws Exception {
        // A map written under the older file name before the screen opens; on opening, its entries
        // join the current cache, and the old map, file and registration are gone, with that name
        // marked not found.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(TRACK, CacheItem.Status.STOPPED);
        old.write(host.app.getFileStreamPath("Audio475516_cache.dat"));
        open();
        assertEquals(CacheItem.Status.STOPPED, service.getItem(TRACK).status);
        assertSame(AudioCacheService.getCache(CACHE), service.cache);
        assertNull(AudioCacheService.getCache("Audio475516_cache.dat"));
        assertFalse(host.app.getFileStreamPath("Audio475516_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(service, "Audio475516_cache.dat"));
    }

    @Test
    public void resultForAnotherCacheGoesThroughTheUpdater() {
        open();
        AudioCacheMap shared = service.cache;
        host.start(intent("DOWNLOAD", TRACK));
        // Switching the service to another cache mid-download: the result still reaches the shared
        // map and its file, but not the service's current map.
        service.setCurrent("other.dat", false);
        host.settle();
        assertFalse(service.hasEntry(TRACK));
        assertTrue(shared.isItemCached(TRACK));
        assertEquals(CacheItem.Status.DOWNLOADED, shared.getStatus(TRACK));
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
        assertFalse(foreground());
    }
}
