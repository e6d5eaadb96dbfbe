/*
 * Unit tests for Playlist, its builder, and its file and parcel forms, without the service. list()
 * builds n tracks with URL files, one title array used for two fields, and types that cycle
 * through the first three AudioItem.Type values. Every list it builds has id "id" and key "key",
 * so any two of them count as the same playlist. The tests fix what next() and previous() return
 * at both ends under each repeat mode, the shuffle walk, identity by key and id, and what saving,
 * loading and parceling preserve.
 */
package com.NorreVio;

import static com.NorreVio.Playlist.AdvanceMode.*;
import static com.NorreVio.Playlist.RepeatMode.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Parcel;

import com.NorreVio.Playlist.PlaylistBuilder;
import com.NorreVio.Playlist.PlaylistFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules that the list, the service and the manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist list(int n, Playlist.RepeatMode repeatMode) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost/t" + i;
            titles[i] = "T" + i;
            // i % 3 cycles through the first three types, so a three-track list uses each of them
            // once.
            types[i] = AudioItem.Type.values()[i % 3].name();
        }
        PlaylistBuilder builder = new PlaylistBuilder("id", "name");
        builder.key = "key";
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextAndPreviousAtBothEndsByRepeatMode() {
        Playlist off = list(3, OFF);
        off.setCurrentIndex(2);
        // Under OFF at the last index, next() returns -1 in both modes. previous() walks to 1 and
        // then 0, gives -1 at the start, and leaves the index at 0.
        assertEquals(-1, off.next(AUTOMATIC));
        assertEquals(-1, off.next(MANUAL));
        assertEquals(1, off.previous());
        assertEquals(0, off.previous());
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = list(3, ONE_TRACK);
        // Under ONE_TRACK, a fresh list's manual next gives 0, and an automatic next then repeats
        // 0 while a manual one moves on to 1. At the end, an automatic next repeats 2 and a manual
        // one gives -1.
        assertEquals(0, one.next(MANUAL));
        assertEquals(0, one.next(AUTOMATIC));
        assertEquals(1, one.next(MANUAL));
        one.setCurrentIndex(2);
        assertEquals(2, one.next(AUTOMATIC));
        assertEquals(-1, one.next(MANUAL));

        Playlist all = list(3, ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous from 0 back to 2.
        assertEquals(0, all.next(AUTOMATIC));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleFollowsTheOrderAndMakesANewOne() {
        Playlist p = list(20, ALL_TRACKS);
        // Set as the screen sets it on a loaded playlist.
        p.playMode = Playlist.PlayMode.SHUFFLE;
        // Twenty manual nexts visit the indexes exactly in shuffleOrder, each one once. previous()
        // then returns the order's second-to-last entry, walk[18].
        List<Integer> walk = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            walk.add(p.next(MANUAL));
        }
        assertEquals(p.shuffleOrder, walk);
        assertEquals(20, new HashSet<>(walk).size());
        assertEquals(walk.get(18).intValue(), p.previous());
        p.shuffle();
        // A fresh shuffle of 20 tracks repeats the same order only with a chance of 1 in 20!.
        assertNotEquals(walk, p.shuffleOrder);
    }

    @Test
    public void sameByKeyAndId() {
        Playlist a = list(1, OFF);
        Playlist b = list(2, ALL_TRACKS);
        // a and b differ in size and repeat mode but share key and id, so they count as the same.
        // A null key or a different id breaks the match.
        assertTrue(a.isSameAs(b));
        b.key = null;
        assertFalse(a.isSameAs(b));
        b.key = a.key;
        b.id = "other";
        assertFalse(a.isSameAs(b));
    }

    @Test
    public void fileAndParcelRoundTrips() throws Exception {
        Playlist p = list(3, ONE_TRACK);
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.folder = "sounds";
        p.setCurrentIndex(1);
        // Saving and loading keep the items, the current index, the folder, the play mode and the
        // repeat mode.
        new PlaylistFile(p).save(context, "p.json");
        PlaylistFile file = new PlaylistFile();
        file.load(context, "p.json");
        Playlist q = new Playlist(file, context);
        assertTrue(q.isSameAs(p));
        assertEquals(p.items, q.items);
        assertEquals(1, q.getCurrentIndex());
        assertEquals("sounds", q.folder);
        assertEquals(Playlist.PlayMode.SHUFFLE, q.playMode);
        assertEquals(ONE_TRACK, q.repeatMode);

        // The data position is reset to 0 so that reading starts from what was just written.
        Parcel parcel = Parcel.obtain();
        q.getItem(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(p.getItem(2), AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void missingFileThrowsAndBrokenFileFails() throws Exception {
        try {
            new PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        // Truncated JSON: loading it does not throw, but it leaves the file's state FAILED.
        try (OutputStream out = context.openFileOutput("bad.json", 0)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        PlaylistFile file = new PlaylistFile();
        file.load(context, "bad.json");
        assertEquals(PlaylistFile.LoadState.FAILED, file.state);
    }

    @Test
    public void unequalArraysGiveNoTracks() {
        String[] two = {"a.wav", "b.wav"};
        // The types array has one entry while the others have two, so the builder adds no tracks
        // rather than failing.
        Playlist p = new PlaylistBuilder("id", "name").addTracks(two, two, two, new String[]{"ASSET"}).build();
        assertEquals(0, p.size());
    }
}
