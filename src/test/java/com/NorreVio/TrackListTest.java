/*
 * Checks the list screen's controls and row menu. open builds and sets up a fresh activity. row
 * lays out the decor view on each call and returns the TextView that is the row's item view.
 * markedRow finds the current row by its bold typeface among the first four. playlist reads the
 * activity's private playlist field by reflection. The modes are stored in the
 * "com.NorreVio.AudioActivity" preferences, so the shuffle test reopens the screen to see them
 * restored.
 */
package com.NorreVio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track list: previous and next while idle, the modes, go to current, the row menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackListTest {
    private Host host;
    private ActivityController<Audio475516> controller;
    private Audio475516 screen;

    @Before
    public void start() {
        host = new Host();
        open();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio475516.class).setup();
        host.settle();
        screen = controller.get();
    }

    private TextView row(int position) {
        View window = screen.getWindow().getDecorView();
        // width | EXACTLY gives the same spec as makeMeasureSpec for any size that fits in the
        // spec's size bits.
        window.measure(window.getWidth() | View.MeasureSpec.EXACTLY, window.getHeight() | View.MeasureSpec.EXACTLY);
        window.layout(0, 0, window.getWidth(), window.getHeight());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int markedRow() {
        for (int i = 0; i < 4; i++) {
            // A row without a typeface counts as not marked; -1 means none of the four is bold.
            if (row(i).getTypeface() != null && row(i).getTypeface().getStyle() == Typeface.BOLD) {
                return i;
            }
        }
        return -1;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(controller.get(), "playlist");
    }

    @Test
    public void prevAndNextMoveTheMarkedRowWhenIdle() {
        // The service is on another list, so the buttons only move this list's current row.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistBuilder("other", null).build());
        assertEquals(-1, markedRow());
        click(R.id.next);
        assertEquals(0, markedRow());
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, markedRow());
        click(R.id.prev);
        assertEquals(1, markedRow());
    }

    @Test
    public void shuffleAndRepeatAreToggledStoredAndKept() {
        SharedPreferences prefs = screen.getSharedPreferences("com.NorreVio.AudioActivity", 0);
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // This colour with SRC_IN is the "on" tint; filters compare equal by colour and mode.
        PorterDuffColorFilter on = new PorterDuffColorFilter(0xFF1565C0, PorterDuff.Mode.SRC_IN);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(on, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The menu turns shuffle off, and the next click turns it back on, so SHUFFLE is what the
        // reopened screen must show.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);

        List<String> toasts = new ArrayList<>();
        // Starting from OFF, repeat cycles ONE_TRACK, ALL_TRACKS, OFF; four clicks end on
        // ONE_TRACK, whose icon is checked next.
        for (int i = 0; i < 4; i++) {
            click(R.id.indicator_repeat);
            toasts.add(ShadowToast.getTextOfLatestToast() + " " + prefs.getString("REPEAT_MODE", null));
        }
        assertEquals(Arrays.asList("Repeating the current song ONE_TRACK", "Repeating all songs ALL_TRACKS",
                "Repeat is off OFF", "Repeating the current song ONE_TRACK"), toasts);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The full teardown and rebuild leave only the stored preferences to restore the modes
        // from.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.PlayMode.SHUFFLE, playlist().playMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        assertEquals(on, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /** The title and entries of the row's long-press menu. */
    private String longPress(int position) {
        row(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title comes first, then each entry after ", ".
        StringBuilder entries = new StringBuilder(shadowOf(dialog).getTitle());
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            entries.append(", ").append(((MenuItem) items.getItem(i)).getTitle());
        }
        return entries.toString();
    }

    @Test
    public void longPressOffersTheTrackEntriesAndRowActions() {
        String remote = longPress(2);
        assertTrue(remote, remote.startsWith("Harbour Waves, Track info, "));
        assertTrue(remote, remote.endsWith("Set as alarm sound, Share, Download and play, Download, Cancel download,"
                + " Play, Pause, Stop, Rewind, Delete download"));
        String stream = longPress(3);
        assertTrue(stream, stream.endsWith("Set as alarm sound, Share, Play, Pause, Stop, Rewind"));
        // Split entry 0 is the title, so the list position of Play is its index minus 1; clicking
        // it makes row 3 current.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(stream.split(", ")).indexOf("Play") - 1);
        assertEquals(3, playlist().getCurrentIndex());
    }
}
