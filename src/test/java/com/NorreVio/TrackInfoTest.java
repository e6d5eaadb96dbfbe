/*
 * Runs the Track info action (group 6) and checks the dialog the activity shows once the lookup
 * ends. AsyncTask work runs on one worker thread, so finish can wait for it by queuing an empty
 * job. Asset data sources are keyed as "asset@" plus the descriptor's start offset, the same key
 * assetTags registers metadata under. Stream tests put MediaServer or a raw ServerSocket on port
 * 8765, and tearDown closes whichever was opened and stops the worker. The cancel and rotation
 * tests keep an accepted request open while acting on the screen, then answer it late.
 */
package com.NorreVio;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import server.MediaServer;

/** Track info from the context menu, for assets, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String REMOTE = "http://localhost:8765/files/harbour_waves.wav";
    /**
     * One thread, so jobs run one at a time in submit order; finish and the latch test depend on
     * this.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Host host;
    private ActivityController<Audio475516> controller;
    private ServerSocket fake;
    private MediaServer server;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // Two assets differ only by start offset, so each gets its own key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        controller = Robolectric.buildActivity(Audio475516.class).setup();
        host.settle();
    }

    @After
    public void tearDown() throws Exception {
        if (fake != null) {
            fake.close();
        }
        if (server != null) {
            server.stop();
        }
        worker.shutdownNow();
    }

    /** Chooses "Track info" (group 6) for a row, as the context menu does. */
    private void info(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        host.settle();
    }

    /** Recreates the screen as a rotation does. */
    private void rotate() {
        controller.recreate();
        host.settle();
    }

    /** Waits for the lookups started so far, then delivers their results. */
    private Dialog finish() throws Exception {
        // The empty job can only finish after every job queued before it; settle then delivers
        // their results to the screen.
        worker.submit(() -> { }).get();
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** A socket on the stream's port that reads one request and answers it with raw bytes. */
    private void answer(String raw) throws Exception {
        try (Socket s = fake.accept()) {
            reply(s, raw);
        }
    }

    private static void reply(Socket s, String raw) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // Reads up to the blank line that ends the headers and ignores any body. Closing the
        // socket afterwards marks the end of the reply.
        while (!in.readLine().isEmpty()) {
            // the request's headers
        }
        s.getOutputStream().write(raw.getBytes("UTF-8"));
    }

    /**
     * HTTP/1.0 with no Content-Length: the body ends when the socket closes.
     */
    private static String page(String body) {
        return "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + body + "</body></html>";
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views give null, so assertNull means the section is hidden, not shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assetTags(String name, int key, String value) throws Exception {
        long offset;
        // The offset is taken just as the transform keys it, so the metadata is found under the
        // descriptor the screen opens.
        try (AssetFileDescriptor fd = controller.get().getAssets().openFd(name)) {
            offset = fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
        assetTags("morning_bell.wav", METADATA_KEY_TITLE, "Bell Tag");
        assetTags("morning_bell.wav", METADATA_KEY_ARTIST, "The Bells");
        assetTags("morning_bell.wav", METADATA_KEY_ALBUM, "Mornings");
        assetTags("morning_bell.wav", METADATA_KEY_YEAR, "2019");
        assetTags("evening_chime.wav", METADATA_KEY_ARTIST, "Chimer");
        info(0);
        Dialog dialog = finish();
        assertTrue(dialog.isShowing());
        // The first dialog shown, the progress one, has been closed.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertEquals("Bell Tag", text(dialog, R.id.title_text));
        assertEquals("The Bells", text(dialog, R.id.artist_text));
        assertEquals("Mornings", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the row, not from a tag.
        assertEquals("A short bell tone.", text(dialog, R.id.description_text));

        // No title tag: the row's title; no album or year: their sections are hidden.
        info(1);
        dialog = finish();
        assertEquals("Evening Chime", text(dialog, R.id.title_text));
        assertEquals("Chimer", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(text(dialog, R.id.year_text));

        // Rotation with the dialog open keeps it and its text.
        rotate();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Evening Chime", text(dialog, R.id.title_text));
        assertEquals("Chimer", text(dialog, R.id.artist_text));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        // A remote file is keyed by its url string as is, with no descriptor transform.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_TITLE, "Waves");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Coast");
        info(2);
        Dialog dialog = finish();
        assertEquals("Waves", text(dialog, R.id.title_text));
        assertEquals("Coast", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsItsServersStatus() throws Exception {
        server = MediaServer.start(8765, new File("stubs/media"));
        // One listener connects and one byte is read, so the status counts 1 current, 1 unique and
        // peak 1. A stream with a byte rate of 8000 gives 8000 * 8 / 1000 = 64 kbps.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            listener.read();
            info(3);
            Dialog dialog = finish();
            String nl = System.getProperty("line.separator");
            assertEquals("NorreVio Radio" + nl + nl + "harbour_waves.wav", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                    + "Max listeners: 32" + nl + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
            assertNull(text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void streamWhoseServerAnswersGarbageOrNothingShowsOnlyTheTitle() throws Exception {
        fake = new ServerSocket(8765);
        // A 20-second timeout makes accept fail instead of hanging when no request comes.
        fake.setSoTimeout(20000);
        for (int i = 0; i < 2; i++) {
            info(3);
            if (i == 0) {
                // The first round answers a page without the seven fields; the second closes the
                // socket, so the connection is refused. Either way only the title is shown.
                answer(page("no status here"));
            } else {
                fake.close(); // nothing listens
            }
            Dialog dialog = finish();
            assertTrue(dialog.isShowing());
            assertEquals("NorreVio Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            // Closes managed dialog 2 so the next round's checks read a fresh one.
            controller.get().dismissDialog(2);
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        fake = new ServerSocket(8765);
        fake.setSoTimeout(20000);
        info(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The lookup stays blocked on this request while the progress dialog is cancelled, then
        // gets its answer late. finish returning the progress dialog itself shows that no result
        // dialog followed.
        try (Socket request = fake.accept()) {
            progress.cancel();
            host.settle();
            reply(request, page("1,1,1,32,1,64,Late Song"));
        }
        assertSame(progress, finish());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationDuringALookupStartsItAgain() throws Exception {
        fake = new ServerSocket(8765);
        fake.setSoTimeout(20000);
        info(3);
        try (Socket request = fake.accept()) {
            // Rotation while the request waits shows a progress dialog again and starts a new
            // lookup. The old request gets "Old Song"; the new one gets "2,1,3,32,2,128,New Song",
            // so the shown bitrate is 128 and the title ends with New Song.
            rotate();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            reply(request, page("1,1,1,32,1,64,Old Song"));
        }
        answer(page("2,1,3,32,2,128,New Song"));
        Dialog dialog = finish();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.title_text).endsWith("New Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void rotationDuringAnAssetLookupStartsItAgain() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        // The worker is kept busy, so the asset lookup from info(0) is still queued when the
        // rotation happens; countDown releases it.
        worker.submit(() -> { busy.await(); return null; });
        info(0);
        rotate();
        busy.countDown();
        Dialog dialog = finish();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Bell", text(dialog, R.id.title_text));
    }

    @Test
    public void statusPageParsing() {
        // Field order is current, online, peak, max, unique, bitrate, then the title, which keeps
        // its own commas. Fewer than seven fields, or a non-number, gives the shared empty
        // instance.
        StreamMetadata good = ShoutcastMetadataTask.parse("<html><body>3,1,7,32,2,128,Tide, Live</body></html>");
        assertEquals(3, good.currentListeners);
        assertEquals(1, good.online);
        assertEquals(7, good.peakListeners);
        assertEquals(32, good.maxListeners);
        assertEquals(2, good.uniqueListeners);
        assertEquals(128, good.bitrate);
        assertEquals("Tide, Live", good.getStreamTitle());
        assertSame(StreamMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>3,1,7</body></html>"));
        assertSame(StreamMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>x,1,7,32,2,128,T</body></html>"));
    }
}
