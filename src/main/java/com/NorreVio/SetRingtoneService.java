package com.NorreVio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of a sound type on external storage, adds the copy to the
 * MediaStore as a sound of that type and makes it the default one. The result is broadcast as
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE) through LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.NorreVio.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.NorreVio.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.NorreVio.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.NorreVio.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.NorreVio.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.NorreVio.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, AudioItem.getFileName(item.uri));
            copy(open(item, folder), file);

            // A former entry for the same file is replaced, as the MediaStore keeps one per path.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = resolver.insert(table, values);
            if (soundUri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled asset lives under the playlist folder when it is set; another track is read from
     * the shared audio cache when it holds the file, else from its url.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isItemCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
