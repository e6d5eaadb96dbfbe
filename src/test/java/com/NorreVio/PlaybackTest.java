/*
 * Runs the Audio475516 screen against AudioService inside one Host. Each helper that acts on the
 * screen or advances the clock calls settle() afterwards, so intents the screen starts reach their
 * services before the assertions run. ShadowMediaPlayer gives every player one shared MediaInfo
 * with no preparation delay, and mediaErrorShowsInTitle also uses that MediaInfo to schedule an
 * error. Assertions read both the views and the service's own state.
 */
package com.NorreVio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/**
 * The playback jobs, through the screen and AudioService as the app joins them. Every track lasts
 * 65 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A preparation delay of 0 means a player is prepared as soon as the looper runs. The object
     * is shared by every player created in the test.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(65000, 0);
    private Host host;
    private ActivityController<Audio475516> controller;
    private Audio475516 screen;
    private AudioService service;

    @Before
    public void setUp() {
        // Installed before the Host and the activity exist, so every player they create uses this
        // MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        host = new Host();
        controller = Robolectric.buildActivity(Audio475516.class).setup();
        screen = controller.get();
        // Delivers the service starts the screen made during setup, so later tests begin from a
        // settled screen.
        host.settle();
        // The same instance that Host created and bound for the screen, since Host keeps one
        // instance per service class.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // onStop unregisters the screen's receivers, so they do not hear later tests.
        controller.pause().stop().destroy();
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void tap(int row) {
        screen.onItemClick(row);
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        // Row 1 is Evening Chime. The seek bar's maximum is the 65000 ms duration, shown as 1:05.
        tap(1);
        assertEquals("Evening Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(65000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:05", text(R.id.time_total));
        // 2500 ms of playback shows as 0:02, because the half second is dropped.
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playPauseBlinkResumeAndStop() {
        // Play with no row chosen starts the first track, Morning Bell.
        click(R.id.play);
        assertEquals("Morning Bell", text(R.id.track_title));
        idle(3000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms later.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues near the 3000 ms reached before the pause, within 100 ms.
        assertEquals(3000, service.getCurrentPosition(), 100);
        // The menu click bypasses the helpers, so settle() is called here directly.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        // Stop clears the title, resets the time to 0:00 and shows the play button again.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousMoveThePlayingList() {
        tap(0);
        click(R.id.next);
        assertEquals("Evening Chime", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void dragOnSeekBarSeeks() {
        tap(0);
        // The window is measured and laid out at 480 × 800 so that the seek bar has a real width
        // and height. Without this, the touch coordinates below could not be turned into progress.
        View window = screen.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The drag goes down at the left padding, which is progress 0, then moves to half the
        // width and lifts there. Afterwards the service's position and the time label must match
        // the bar's progress, within 100 ms for the position.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        host.settle();
        assertEquals(bar.getProgress(), service.getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void trackEndAdvancesByRepeatMode() {
        // Whatever repeat mode two clicks reach must wrap from row 3, the last of the four rows,
        // back to Morning Bell in row 0.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        tap(3);
        // With no preparation delay, 65000 ms is the whole track, so it completes and the next
        // track starts.
        idle(65000);
        assertEquals("Morning Bell", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share becomes an ACTION_SEND whose text is "Listening to", followed by the title and
        // the track's URL.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Harbour Waves http://localhost:8765/files/harbour_waves.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadPlayIntentLoadsThePlaylistThenPlays() throws Exception {
        downloadAndPlay();
    }

    @Test
    public void downloadPlayIntentExpandsAMissingPlaylistThenPlays() throws Exception {
        // Removes the file saved during setUp, so the playlist has to be built again instead of
        // loaded.
        assertTrue(new File(host.app.getFilesDir(), "Audio475516_playlist.json").delete());
        downloadAndPlay();
    }

    private void downloadAndPlay() throws Exception {
        // Selects context item 2 in group 11. Among the services the screen then starts, one
        // intent carries a PendingIntent under AUTOPLAY_INTENT.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        PendingIntent play = null;
        // Drains the recorded service starts without handing them to Host, so none of them runs;
        // only the autoplay PendingIntent is kept.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.hasExtra("com.NorreVio.extra.AUTOPLAY_INTENT")) {
                play = started.getParcelableExtra("com.NorreVio.extra.AUTOPLAY_INTENT");
            }
        }
        // Clears the service's playlist, so playing has to restore it; the id check at the end
        // confirms it came back.
        service.setPlaylist(null);
        play.send();
        // send() records one more service start, which settle() delivers.
        host.settle();
        assertEquals("Harbour Waves", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals("com.NorreVio.Audio475516", service.getPlaylist().id);
    }

    @Test
    public void mediaErrorShowsInTitle() {
        // Schedules a player error 1000 ms into playback. After it, the service is stopped and the
        // title shows the failure.
        media.scheduleErrorAtOffset(1000, 1, 0);
        tap(0);
        idle(1000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Bell", text(R.id.track_title));
    }
}
