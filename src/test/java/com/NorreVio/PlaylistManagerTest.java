/*
 * Checks how Audio475516_PlaylistManager loads, expands, saves and cancels, through the broadcasts
 * it sends. Before each test, listen() builds a fresh Host and registers a receiver that stores
 * every broadcast as "SUFFIX:STATUS". The status comes from EXTRA_STATUS or, when that is absent,
 * from readStatus. startScreen() starts the screen, settles and returns the list's row count: 4
 * after an expand, 1 after loading the saved one-track file. saveFile() writes that file and then
 * moves its stored timestamp back to give it an age.
 */
package com.NorreVio;

import static com.NorreVio.Audio475516_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager as the screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio475516_playlist.json";
    private Host host;
    private File file;
    /** The manager's broadcasts, each with its status (or the stored one). */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<Audio475516> controller;

    @Before
    public void listen() {
        host = new Host();
        file = new File(host.app.getFilesDir(), FILE);
        // Besides BROADCAST_ERROR, the four other manager actions are added, all under the default
        // category.
        IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(EXTRA_STATUS);
                // Keeps the text after the last dot, so an action ending in ".PLAYLIST_NOT_LOADED"
                // is stored as PLAYLIST_NOT_LOADED.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + ":" + (status != null ? status : readStatus(host.app)));
            }
        }, filter);
    }

    private int startScreen() {
        controller = Robolectric.buildActivity(Audio475516.class).setup();
        host.settle();
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Saves a one-track playlist of the screen, aged by the given time. */
    private void saveFile(long age) throws Exception {
        String[] one = {"saved.wav"};
        // Uses the screen's class name as the id, the same id the screen's playlist carries.
        new Playlist.PlaylistFile(new Playlist.PlaylistBuilder(Audio475516.class.getName(), null)
                .addTracks(one, one, one, new String[]{"ASSET"}).build()).save(host.app, FILE);
        // Rewrites the saved JSON with its timestamp reduced by age. For example, 60 * 60 * 1000 =
        // 3600000 ms makes the file one hour old.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), json.put("timestamp", json.getLong("timestamp") - age).toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsTheArraysAndSaves() {
        // No file on first start: the load reports NOT_FOUND, then the arrays are expanded into 4
        // rows and the result is saved.
        assertEquals(4, startScreen());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), heard);
        assertTrue(file.exists());
    }

    @Test
    public void laterStartLoadsAFreshFile() throws Exception {
        saveFile(60 * 60 * 1000L);
        // A one-hour-old file loads as FRESH with its single row, then is saved again.
        assertEquals(1, startScreen());
        assertEquals(Arrays.asList("PLAYLIST_LOADED:FRESH", "PLAYLIST_SAVED:SAVED"), heard);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // A file 25 hours old is reported STALE and rebuilt into 4 rows.
        saveFile(25 * 60 * 60 * 1000L);
        assertEquals(4, startScreen());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), heard);
    }

    @Test
    public void unreadableFileIsExpandedAgain() throws Exception {
        // Text that is not a playlist gives ERROR_LOADING, then an expand.
        Files.write(file.toPath(), "not a playlist".getBytes("UTF-8"));
        assertEquals(4, startScreen());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED:SAVED", "PLAYLIST_SAVED:SAVED"), heard);
    }

    @Test
    public void refreshSpinsUntilExpandedAndStopSaves() {
        startScreen();
        heard.clear();
        // The refresh item's action view stays expanded from the click until settle() has run the
        // expand.
        MenuItem refresh = ReflectionHelpers.getField(controller.get(), "refreshMenuItem");
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED:SAVED", heard.get(0));

        // After the file is deleted, pausing and stopping the screen writes it again, once
        // settle() delivers the save.
        assertTrue(file.delete());
        controller.pause().stop();
        host.settle();
        assertTrue(file.exists());
        assertEquals(PlaylistLoadStatus.SAVED, readStatus(host.app));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        saveFile(0);
        setLastPlaylist(new Playlist.PlaylistBuilder("id", "name").build());
        // Built directly rather than through Host, so all three start commands are queued on the
        // worker looper before it runs. The cancel sent between the load and the expand stops both
        // of them.
        Audio475516_PlaylistManager manager = Robolectric.buildService(Audio475516_PlaylistManager.class).create().get();
        manager.onStartCommand(createLoadIntent(host.app, FILE), 0, 1);
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, host.app, Audio475516_PlaylistManager.class), 0, 2);
        manager.onStartCommand(new Intent(ACTION_EXPAND, null, host.app, Audio475516_PlaylistManager.class), 0, 3);
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        // Local broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
    }
}
