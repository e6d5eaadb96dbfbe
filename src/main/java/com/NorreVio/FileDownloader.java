/*
 * Works through download requests in arrival order on the IntentService worker thread, while
 * cancels are taken on the main thread. onStartCommand records a cancel time per uri in
 * cancelTimes. onHandleIntent reads that map before connecting and again after each buffer, so a
 * cancel reaches both queued and running requests. The file is written only after the response
 * code and content type pass. A cancelled or failed transfer deletes what it wrote. Every report
 * is built by broadcastIntent from the request it answers.
 */
package com.NorreVio;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast carries back
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of its request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.NorreVio.FileDownloader.action.CANCEL";

    /**
     * Each broadcast action is this prefix followed by DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.NorreVio.FileDownloader.broadcast.";

    /**
     * Every extra key, in requests and in broadcasts alike, is this prefix followed by a name such
     * as FROM_URI.
     */
    private static final String EXTRA = "com.NorreVio.extra.";

    /**
     * PROGRESS is sent at most this often, so the notification is not flooded.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    /**
     * The time of the last cancel of each uri. A download requested at or before that time is
     * cancelled, whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker thread is busy. The
     * cancel intent is still queued for the worker, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without FROM_URI is ignored. Times are only overwritten, never removed, so
            // a later request for the same uri whose TIMESTAMP is not after the stored time is
            // still cancelled.
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel stamped 1000 stops a request stamped 1000 or 900, but not one stamped
     * 1001.
     */
    private boolean isCancelled(String uri, long requestTime) {
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // Without TIMESTAMP the request counts as made when the worker reaches it, so only a
        // cancel stamped at or after that moment stops it.
        final long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        final File file = new File(path);

        // Checked before connecting, so a request cancelled while it waited in the queue makes no
        // network call.
        if (isCancelled(uri, requestTime)) {
            broadcast(intent, "CANCELLED");
            return;
        }

        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(intent, getString(R.string.download_error_file_exists, uri, path));
            return;
        }

        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, uri, code));
                return;
            }

            // The type is compared without parameters such as "; charset=UTF-8".
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "",
            // which is refused only if the list holds "".
            type = (type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US));
            final ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcastError(intent, getString(R.string.download_error_mime_type, uri, type));
                return;
            }

            // Sent only after the status and type checks pass, so a refused download reports ERROR
            // without DOWNLOADING.
            broadcast(intent, "DOWNLOADING");

            // -1 when the server does not tell the length
            final long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first buffer always send PROGRESS, since now minus 0 is at
            // least 500.
            long lastProgressTime = 0;
            final InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int count;
            // The cancel check follows each read, so a buffer read just as the cancel lands is
            // never written.
            while ((count = in.read(buffer)) != -1 && !isCancelled(uri, requestTime)) {
                out.write(buffer, 0, count);
                progress += count;

                final long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            in.close();
            out.close();

            // Checked again because the loop also ends on a cancel, and a cancel that arrives
            // after the last read still discards the file.
            if (isCancelled(uri, requestTime)) {
                // a partial file is of no use
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // A non-null out means this request created or truncated the file. An error before
            // that point leaves an existing file untouched.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                }
                file.delete();
            }
            broadcastError(intent, getString(R.string.download_error, uri, e.toString()));
        } finally {
            // Runs on every path, including the early returns after a bad status or type.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcastIntent(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void broadcast(Intent request, String what) {
        broadcastManager.sendBroadcast(broadcastIntent(request, what));
    }

    /**
     * The message goes in ERROR_MESSAGE next to the copied request extras.
     */
    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
