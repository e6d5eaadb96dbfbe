/*
 * Checks AudioCacheMap and FileDownloader directly under Robolectric. map() builds a map whose
 * delete callback records each removed key in deleted, suffixed with "!" when the callback reports
 * failure. file() creates an empty file at the path the map proposes and registers it as cached,
 * so eviction has a real file to remove. The downloader test runs a local MediaServer on port 8765
 * serving stubs/media and records each of the downloader's local broadcasts by its action suffix.
 */
package com.NorreVio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.MediaServer;

/**
 * The rules under the cache jobs: the map's eviction and merge, and the downloader's cancel and
 * refusal of an existing file.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
    /**
     * JUnit creates a new instance for each test, so this list starts empty every time.
     */
    final List<String> deleted = new ArrayList<>();

    AudioCacheMap map(int size) {
        return new AudioCacheMap(size, (key, path, ok) -> deleted.add(key + (ok ? "" : "!")));
    }

    File file(AudioCacheMap map, String key) throws Exception {
        // The proposed path's folder may not exist yet, so its parents are created before the
        // empty file is written. The path is then stored and the entry marked cached.
        File file = new File(map.newFilePath(key));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setFilePath(key, file.getPath());
        map.setInCache(key, true);
        return file;
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        // Any AsyncTask runs its background work on the calling thread; the main-looper idle below
        // then runs whatever it posts back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With capacity 2, entries a and b fill the map and getItem touches a, which leaves b
        // least recently used. Adding c then evicts b, deletes b's file and leaves a's file in
        // place.
        AudioCacheMap map = map(2);
        File a = file(map, "http://h/a.mp3");
        File b = file(map, "http://h/b.mp3");
        map.getItem("http://h/a.mp3");
        file(map, "http://h/c.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertFalse(map.hasEntry("http://h/b.mp3"));
        // No "!" suffix, so the callback reported the deletion as successful.
        assertEquals("[http://h/b.mp3]", deleted.toString());
    }

    @Test
    public void mergeKeepsTheOtherEntryUnlessOnlyMineHasItsFile() throws Exception {
        // mine has x cached with its file and y with ERROR status. other has x with NONE status
        // and no file, y cached with a file, and z at position 7. After the merge, x keeps mine's
        // entry because only mine has its file. y takes other's cached entry and status, and z is
        // added from other.
        AudioCacheMap mine = map(8), other = map(8);
        file(mine, "x");
        mine.setStatus("y", CacheItem.Status.ERROR);
        other.setStatus("x", CacheItem.Status.NONE);
        file(other, "y");
        other.savePosition("z", 7);
        mine.merge(other);
        assertTrue(mine.isItemCached("x"));
        assertTrue(mine.isItemCached("y"));
        assertEquals(CacheItem.Status.NONE, mine.getStatus("y"));
        assertEquals(7, mine.getItem("z").position);
    }

    @Test
    public void downloaderCancelsARunningDownloadAndKeepsExistingFiles() throws Exception {
        MediaServer server = MediaServer.start(8765, new File("stubs/media"));
        try {
            Host host = new Host();
            final List<String> results = new ArrayList<>();
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String what : new String[]{"DOWNLOADED", "CANCELLED", "ERROR"})
                filter.addAction("com.NorreVio.FileDownloader.broadcast." + what);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The prefix "com.NorreVio.FileDownloader.broadcast." is 38 characters long,
                    // so only the suffix, such as DOWNLOADED, is kept.
                    results.add(intent.getAction().substring(38));
                }
            }, filter);
            Context app = host.app;
            FileDownloader downloader = host.service(FileDownloader.class);
            File file = new File(app.getFilesDir(), "part.wav");
            Intent stream = new Intent(app, FileDownloader.class)
                    .putExtra("com.NorreVio.extra.FROM_URI", "http://localhost:8765/stream")
                    .putExtra("com.NorreVio.extra.TO_PATH", file.getPath());
            // Called directly rather than through Host.start, so the worker is not waited for and
            // the download is still running when CANCEL arrives. The loop polls for up to 100 × 50
            // ms, which is 5 s, until the first bytes land.
            downloader.onStartCommand(stream, 0, 1);
            for (int i = 0; i < 100 && file.length() == 0; i++)
                Thread.sleep(50);
            assertTrue(file.length() > 0);
            // The cancel names the download by its source URI only; the partly written file must
            // then be removed.
            downloader.onStartCommand(new Intent("com.NorreVio.FileDownloader.action.CANCEL", null, app,
                    FileDownloader.class).putExtra("com.NorreVio.extra.FROM_URI", "http://localhost:8765/stream"), 0, 2);
            for (int i = 0; i < 100 && file.exists(); i++)
                Thread.sleep(50);
            assertFalse(file.exists());

            // An empty file now sits at the target path.
            new FileOutputStream(file).close();
            Intent track = new Intent(app, FileDownloader.class)
                    .putExtra("com.NorreVio.extra.FROM_URI", "http://localhost:8765/files/harbour_waves.wav")
                    .putExtra("com.NorreVio.extra.TO_PATH", file.getPath());
            // Without OVERWRITE, the downloader leaves the existing file untouched at 0 bytes,
            // which accounts for the ERROR broadcast.
            host.start(track);
            assertEquals(0, file.length());
            // putExtra adds to the same intent, so this resend differs from the previous one only
            // by OVERWRITE. The file is then replaced with the full 24044 bytes served for that
            // path.
            host.start(track.putExtra("com.NorreVio.extra.OVERWRITE", true));
            assertEquals(24044, file.length());
            // Local broadcasts wait on the main looper, so results stays empty until this idle
            // delivers all three in the order they were sent.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[CANCELLED, ERROR, DOWNLOADED]", results.toString());
        } finally {
            // The server is stopped even when an assertion fails, so the port is free again.
            server.stop();
        }
    }
}
