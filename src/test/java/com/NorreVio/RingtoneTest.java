/*
 * Checks the sound and share actions a row offers through Audio475516's context menu. The work
 * goes through pick, whose RoboMenuItem group picks the action and whose item id is the row. In
 * these tests group 1 sets the ringtone, 2 the notification sound, 3 the alarm sound and 4 shares.
 * setUp has a fixed order: the Media provider is registered and storage mounted before the
 * activity is built. The receiver goes on last, and it appends every RINGTONE_SET or ERROR
 * broadcast to results. assertSound joins the last broadcast, the system default uri for the type,
 * the provider row that uri names and the bytes on disk at that row's path.
 */
package com.NorreVio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import server.MediaServer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A row's sound and share actions, from the context menu to SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The one permission these tests grant, withhold or ask about.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * A path relative to the working directory, read straight from disk to compare with the copied
     * file, and also used as the cache path in alarmFromCacheElseError.
     */
    static final String HARBOUR = "stubs/media/harbour_waves.wav";
    static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    static final int ALARM = RingtoneManager.TYPE_ALARM;

    /** The MediaStore's part: the n-th row has id n; as in the MediaStore, one row per file. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Linear scan on the _data column, giving the list index or -1; with rows [a, b],
         * find("b") is 1, whose id is 2.
         */
        int find(String path) {
            for (int i = 0; i < rows.size(); i++) {
                if (path.equals(rows.get(i).getAsString("_data"))) {
                    return i;
                }
            }
            return -1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (find(values.getAsString("_data")) >= 0) {
                return null;
            }
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Matches by args[0] alone, taken as the file path, and ignores the where clause; the
         * count is 1 when a row was blanked, else 0.
         */
        @Override public int delete(Uri uri, String where, String[] args) {
            int i = find(args[0]);
            if (i >= 0) {
                rows.set(i, new ContentValues());
            }
            return i >= 0 ? 1 : 0;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Host host;
    Media media;
    Audio475516 screen;
    /**
     * Filled in broadcast order, so results.get(1) is the second broadcast of a test.
     */
    final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // Registered under the MediaStore's own authority, so the service's MediaStore inserts and
        // deletes reach this provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        // Mounted storage is the starting state; refusalsShowToasts switches it to removed to
        // reach the storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio475516.class).setup().get();
        host.settle();
        // Both actions go to one receiver, so a failure is recorded just like a success and a test
        // can tell which came last.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { results.add(intent); }
        }, filter);
    }

    /**
     * The group selects the action and the item id the row position; host.settle() runs before the
     * caller asserts anything.
     */
    void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /**
     * The latest dialog must be a support AlertDialog, or the cast throws.
     */
    void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package, which is how settingsRoundTrip
     * grants or refuses writing system settings.
     */
    void canWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of the type is the new MediaStore entry, whose file holds the bytes. */
    void assertSound(int type, String flag, String title, byte[] bytes) throws Exception {
        // The last broadcast must be a success, not an ERROR.
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(results.size() - 1).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // For a uri ending in /5, parseId gives 5 and the row read is index 4.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(title, row.getAsString("title"));
        // A flag missing from the row gives null, and the unboxing then throws instead of failing
        // the assert.
        assertTrue(row.getAsBoolean(flag));
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(row.getAsString("_data"))));
    }

    /**
     * The buffer is sized by available() and filled with one read, giving the asset's bytes to
     * compare with the copied file.
     */
    byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            byte[] b = new byte[in.available()];
            in.read(b);
            return b;
        }
    }

    @Test
    public void ringtoneFromAsset() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The same row is set twice, so the second run meets the entry the first left under the
        // same path; Media refuses a duplicate insert unless that entry was deleted first.
        pick(1, 0);
        pick(1, 0);
        assertSound(RINGTONE, "is_ringtone", "Morning Bell", asset("morning_bell.wav"));
    }

    @Test
    public void notificationFromRemoteFile() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The server listens on 8765 and serves stubs/media, the host and port of the remote row's
        // url. It stops in finally, so assertSound passes only if the file was already copied when
        // pick returned.
        MediaServer server = MediaServer.start(8765, new java.io.File("stubs/media"));
        try {
            pick(2, 2);
        } finally {
            server.stop();
        }
        assertSound(NOTIFICATION, "is_notification", "Harbour Waves", Files.readAllBytes(Paths.get(HARBOUR)));
    }

    /** The audio cache's file is copied in place of the remote one; a missing one is an ERROR. */
    @Test
    public void alarmFromCacheElseError() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 2's remote uri is marked as cached at HARBOUR, so the alarm is set from that local
        // file with no server running.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String uri = screen.getResources().getStringArray(R.array.Audio475516_track_files)[2];
        cache.setFilePath(uri, HARBOUR);
        cache.setInCache(uri, true);
        pick(3, 2);
        assertSound(ALARM, "is_alarm", "Harbour Waves", Files.readAllBytes(Paths.get(HARBOUR)));
        // The cache now points at a file that does not exist. The second broadcast, after the
        // alarm's success, must be the ERROR, and no notification default is set.
        cache.setFilePath(uri, "stubs/media/none.wav");
        pick(2, 2);
        assertTrue(results.get(1).getStringExtra(SetRingtoneService.ERROR_MESSAGE).startsWith("Unable to set the sound: "));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, NOTIFICATION));
    }

    /** The rationale accepted asks under the menu's code (3), and the grant sets the alarm. */
    @Test
    public void alarmAfterRationale() throws Exception {
        // With a rationale due, pick shows the explanation dialog instead of asking at once.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(3, 1);
        click(AlertDialog.BUTTON_POSITIVE);
        // The permission request carries the menu group, 3, as its code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED; answering under code 3 lets the screen resume the alarm for row
        // 1.
        screen.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{0});
        host.settle();
        assertSound(ALARM, "is_alarm", "Evening Chime", asset("evening_chime.wav"));
    }

    /** The rationale refused or cancelled asks nothing; a denied request sets nothing. */
    @Test
    public void refusedPermissionSetsNothing() {
        // The rationale is refused through its negative button and then cancelled, and neither may
        // request anything. With the rationale off, pick asks at once under code 2. The denial
        // that follows, -1 (PERMISSION_DENIED), must broadcast nothing.
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(2, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        pick(2, 0);
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        pm.setShouldShowRequestPermissionRationale(STORAGE, false);
        pick(2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        host.settle();
        assertTrue(results.isEmpty());
    }

    /** Without WRITE_SETTINGS the settings screen (request 50) comes first; coming back allowed goes on. */
    @Test
    public void settingsRoundTrip() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        canWrite(false);
        // In the first round settings comes back refused and nothing is broadcast. In the second
        // it comes back allowed and the ringtone is set, so results turns non-empty only then.
        for (boolean allowed : new boolean[]{false, true}) {
            pick(1, 0);
            click(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", request.intent.getAction());
            assertEquals(50, request.requestCode);
            canWrite(allowed);
            // Result code 0 is passed; the test needs the app-op to decide the outcome, not this
            // code.
            shadowOf(screen).receiveResult(request.intent, 0, null);
            host.settle();
            assertEquals(allowed, !results.isEmpty());
        }
        assertSound(RINGTONE, "is_ringtone", "Morning Bell", asset("morning_bell.wav"));
    }

    @Test
    public void refusalsShowToasts() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 3 is the live stream and row 9 is past the list. Then the phone has no phone service
        // and the storage is removed. Each refusal shows a toast and sends no broadcast.
        pick(2, 3);
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());
        pick(3, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(1, 0);
        assertEquals("Unable to set a ringtone on a device without phone service", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    /** The row's description, with the uri of a shareable (remote) track. */
    @Test
    public void shareTrack() {
        // Row 0 is an asset, so the shared text holds only its description; row 2 is remote, so
        // its url follows the description.
        pick(4, 0);
        assertEquals("Listening to Morning Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(4, 2);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Harbour Waves http://localhost:8765/files/harbour_waves.wav",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
