/*
 * Drives AudioService in a Robolectric sandbox by sending it start intents through Host, then
 * checks the service's state, its playlist's index and the text and times it reports. Each test
 * first calls start(), which builds a fresh Host and gives the service a new two-track playlist,
 * so each loop pass begins from clean state. send() and its wrappers hand each intent
 * synchronously to the one service instance that Host keeps. idle() advances the main looper's
 * clock so that preparation and completion callbacks fire.
 */
package com.NorreVio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The service's rules, through its intents: two bundled tracks of 10 s that take 1 s to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;
    private AudioService service;
    private Playlist playlist;

    private void start(Playlist.RepeatMode repeatMode) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
        host = new Host();
        service = host.service(AudioService.class);
        // One array fills both text fields of each track, and the four arrays have equal length;
        // "a" and "b" come back as the now-playing text.
        String[] text = {"a", "b"};
        playlist = new Playlist.PlaylistBuilder("list", null)
                .addTracks(new String[]{"morning_bell.wav", "evening_chime.wav"}, text, text, new String[]{"ASSET", "ASSET"})
                .build();
        // Set after build() and before setPlaylist(), so the service receives the list with the
        // mode under test already in place.
        playlist.repeatMode = repeatMode;
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Every action carries the track index extra, even previous and stop, which are sent with
        // 0.
        host.start(new Intent(action, null, host.app, AudioService.class).putExtra("com.NorreVio.extra.TRACK_INDEX", index));
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void lastTrackEndFollowsRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        AudioService.State[] states = {AudioService.State.Stopped, AudioService.State.Preparing, AudioService.State.Preparing};
        int[] indexes = {1, 1, 0};
        for (int i = 0; i < modes.length; i++) {
            start(modes[i]);
            play(1);
            // 11500 ms covers the 1000 ms preparation, the 10000 ms track and 500 ms more, so
            // track 1 ends. OFF stops on index 1, and ONE_TRACK prepares index 1 again. ALL_TRACKS
            // wraps to index 0, which is still preparing because its own 1000 ms has not passed.
            idle(11500);
            assertEquals(modes[i].name(), states[i], service.getState());
            assertEquals(modes[i].name(), indexes[i], playlist.getCurrentIndex());
            // The playlist's playerState must mirror the service's state.
            assertEquals(states[i], playlist.playerState);
        }
    }

    @Test
    public void firstTrackPreviousStaysUnlessAllTracksRepeat() {
        start(Playlist.RepeatMode.OFF);
        play(0);
        // Previous from index 0 stays at 0 under OFF. Under ALL_TRACKS it wraps to the last index,
        // 1, whose text is "b".
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPreviousAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("b", service.getNowPlayingText());
    }

    @Test
    public void invalidIndexPlaysCurrentTrackAndPositionsWaitForPrepare() {
        start(Playlist.RepeatMode.OFF);
        assertEquals(-1, service.getCurrentPosition());
        playlist.setCurrentIndex(1);
        // Index -1 plays the playlist's current index, 1 here. Until preparation finishes,
        // position and duration both read -1.
        play(-1);
        assertEquals("b", service.getNowPlayingText());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        // After the 1000 ms preparation, position is 0 and duration is the full 10000 ms. Stopping
        // returns duration to -1.
        idle(1000);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(10000, service.getDuration());
        send(service.getStopAction(), 0);
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void timeShowsHoursFromOneHour() {
        // 3599999 ms is 59 min 59.999 s and shows as 59:59, so the part below a second is dropped
        // rather than rounded up. 3665000 ms is 1 h 1 min 5 s and shows as 1:01:05.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
