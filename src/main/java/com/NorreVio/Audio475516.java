/*
 * Drives a music-player screen for a single playlist. The playlist is either built directly from
 * four parallel string-array resources or loaded and expanded by the playlist manager service.
 * Results of loading and expanding come back as local broadcasts. The screen shows the playlist in
 * a RecyclerView, binds to AudioService for playback and AudioCacheService for downloads, and
 * turns button, menu and context-menu actions into intents for those services. Service broadcasts
 * then update the seek bar, the title, the play/pause buttons and the list rows. Bindings and
 * receivers are set up in onStart and released in onStop, so service references are only reliable
 * between those calls. Shuffle and repeat modes persist in a named preferences file, and the list
 * scroll position persists in the activity's own preferences.
 */
package com.NorreVio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons, its own row-click listener and its own
 * row context-menu builder, and refreshPlaylistView passes this activity to PlaylistAdapter in all
 * three roles. State is spread over the local playlist field, the bound AudioService and
 * AudioCacheService, and two preference stores. Many methods therefore check both this.playlist
 * and this.audioService for null before acting.
 */
public class Audio475516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeRes, and share actions
     * pass it to AppUtils.getAppName when no track text is available.
     */
    int themeRes = -1;
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the layout inflated for dialog 2. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold what dialog 2 displays. They are written in onSaveInstanceState
     * and read back in onCreate, so an open info dialog shows the same text after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while metadata for this item is being fetched for dialog 3.
     * onSaveInstanceState saves it, and onCreate treats a restored item as an info dialog in
     * progress.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewMetadataUrl; a matching uri makes
     * onPrepareDialog skip the network query. It is declared volatile so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtmlUri;
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * Receives the AudioService binder. On connect it reconciles the local playlist with the one
     * the service already holds before any autoplay or refresh happens.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's serviceRef; every use below checks
            // audioService for null.
            Audio475516.this.audioService = (AudioService) binder.serviceRef.get();
            Audio475516.this.serviceBound = true;
            // Brings the seek bar, times and buttons in line with the service as soon as it is
            // reachable, because the updateProgressViews call in onStart usually runs before the
            // connection exists.
            Audio475516.this.updateProgressViews();
            // If the service is paused on this same playlist, the current time starts blinking,
            // just as the Paused broadcast would do.
            if (Audio475516.this.audioService != null && Audio475516.this.isPlayingThisPlaylist()
                    && Audio475516.this.audioService.getState() == AudioService.State.Paused) {
                Audio475516.this.startTimeBlink();
            }
            // Both playlists are needed to reconcile; without a local playlist, only the mode
            // indicators below are refreshed.
            if (Audio475516.this.playlist != null && Audio475516.this.audioService != null) {
                Playlist servicePlaylist = Audio475516.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent, non-empty playlist, the
                    // activity adopts the service's instance. Both then share one object, so
                    // current index and play state agree. A different non-empty playlist in the
                    // service is left alone.
                    if (Audio475516.this.playlist.isSameAs(servicePlaylist)) {
                        Audio475516.this.playlist = servicePlaylist;
                        Audio475516.this.audioService.startPosition = 0;
                        Audio475516.this.audioService.setAutoPlay(Audio475516.autoPlayEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio475516.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes the local playlist,
                    // starting at position 0 with autoplay off.
                    Audio475516.this.audioService.setPlaylist(Audio475516.this.playlist);
                    Audio475516.this.audioService.startPosition = 0;
                    Audio475516.this.audioService.setAutoPlay(Audio475516.autoPlayEnabled());
                }
                // autoPlayTrack comes from the launching intent and is consumed exactly once here.
                // Resetting it to -1 keeps refreshPlaylistView from starting the same track again;
                // needsRefresh is cleared for the same reason.
                if (Audio475516.this.autoPlayTrack >= 0) {
                    Audio475516.this.playTrackAt(Audio475516.this.autoPlayTrack);
                    Audio475516.this.autoPlayTrack = -1;
                    Audio475516.this.needsRefresh = false;
                } else if (Audio475516.this.needsRefresh) {
                    Audio475516.this.playTrackAt(0);
                    Audio475516.this.needsRefresh = false;
                }
            }
            // The indicators are resolved after the playlist swap, so that when no preference
            // exists they reflect the adopted playlist's modes.
            Playlist.PlayMode shuffleMode = Audio475516.this.resolveShuffleMode();
            Audio475516.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio475516.this.resolveRepeatMode();
            Audio475516.this.updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy nulls
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio475516.this.serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private CacheState pendingCacheState;
    /**
     * Receives the AudioCacheService binder. It then makes the shared cache file current and
     * merges this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio475516.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio475516.this.cacheBound = true;

            // Switch the cache service to the shared cache file.
            AudioCacheService sharedCacheService = Audio475516.this.audioCacheService;
            // The cache service is switched to the shared file in one of three ways. With no cache
            // loaded, it switches directly. With a cache but no current file name, it switches
            // with the second argument true. With a different current file, that file is saved and
            // registered under null before switching with false.
            String sharedCacheFile = "audio_cache.dat";
            if (sharedCacheFile.length() > 0) {
                if (sharedCacheService.cache != null) {
                    // When the shared file is already current, nothing is saved or reloaded.
                    if (!sharedCacheFile.equals(sharedCacheService.currentFilename)) {
                        if (sharedCacheService.currentFilename == null || sharedCacheService.currentFilename.length() <= 0) {
                            sharedCacheService.setCurrent(sharedCacheFile, true);
                        } else {
                            sharedCacheService.saveCache(sharedCacheService.currentFilename);
                            AudioCacheService.registerCache(sharedCacheService.currentFilename, null);
                            sharedCacheService.setCurrent(sharedCacheFile, false);
                        }
                    }
                } else {
                    sharedCacheService.setCurrent(sharedCacheFile, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            AudioCacheService mergeCacheService = Audio475516.this.audioCacheService;
            // The merge is requested only when the activity-specific file is not marked not-found
            // and is not itself the current file. AudioCacheLoader receives it with
            // MERGE_AND_DELETE set to true.
            String activityCacheFile = "Audio475516_cache.dat";
            if (activityCacheFile.length() > 0 && !AudioCacheService.isNotFound(mergeCacheService, activityCacheFile)
                    && !activityCacheFile.equals(mergeCacheService.currentFilename)) {
                Intent mergeIntent = new Intent(mergeCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.NorreVio.extra.FILENAME", activityCacheFile);
                mergeIntent.putExtra("com.NorreVio.extra.MERGE_AND_DELETE", true);
                mergeCacheService.startService(mergeIntent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Any cache state waiting for the service is dropped together with the connection.
            Audio475516.this.cacheBound = false;
            Audio475516.this.pendingCacheState = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound request across permission
     * dialogs and the system settings screen. Codes 1, 2 and 3 mean ringtone, notification and
     * alarm, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starting tint values; applyThemeColors overwrites both from the theme or from the toolbar
     * swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is requested, so a second onStart before onServiceConnected does not
     * bind twice; onStop clears it along with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Records that the refresh progress view was requested before the options menu existed;
     * onCreateOptionsMenu expands it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across instance state.
     */
    private boolean needRefreshAction;
    /**
     * Each flag enables the matching row in the track context menu and is checked again in
     * onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * The visibility that the next blink step will apply, flipped after every step.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused.
    private DelayedRunner blinkTask = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (Audio475516.this.currentTimeView != null) {
                // With timeVisible starting false, the first run hides the time and sets the flag
                // to true, so the next run shows it again.
                if (Audio475516.this.timeVisible) {
                    Audio475516.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio475516.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio475516.this.timeVisible = !Audio475516.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so the chain ends by itself on pause or stop; updateProgressViews starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio475516.this.audioService != null) {
                if (Audio475516.this.seekBar != null) {
                    int currentPosition = Audio475516.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then reads 0:00.
                    if (currentPosition != -1) {
                        Audio475516.this.seekBar.setProgress(currentPosition);
                        Audio475516.this.setCurrentTimeText(Audio475516.formatTime(currentPosition));
                    } else {
                        Audio475516.this.seekBar.setProgress(currentPosition);
                        Audio475516.this.setCurrentTimeText("0:00");
                    }
                    if (Audio475516.this.audioService.isPlaying()) {
                        Audio475516.this.seekBar.postDelayed(Audio475516.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * True when Playlist.isExpandable reports that this playlist is managed by the playlist
     * manager. It gates loading in onCreate, reloading in onRestart and saving in onStop, and it
     * is saved across instance state.
     */
    private boolean playlistExpandable;
    /**
     * Index of the track to start automatically, taken from the launching intent's "AutoPlayTrack"
     * extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the next reconciliation starts the playlist at track 0. onCreate resets it to
     * false, and it is cleared after use.
     */
    private boolean needsRefresh;
    /**
     * Set while the activity is being kept across a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Builds the share text for one track. The result is "title (artist, album, year)" with only
     * the non-empty parts, followed by the uri when the item is shareable, or just the uri when
     * there is no title. The text is always wrapped in the listening_to string, even when the item
     * is null and the description is empty.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Examples of the bracketed part: title Song with artist A and year 1999 gives
                    // "Song (A, 1999)"; album L and year 1999 with no artist gives "Song (L,
                    // 1999)"; year alone gives "Song (1999)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this branch, so a shareable item always gets a space
                // before its uri.
                description = audioItem.isShareable()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title, the uri alone is used; an empty or null uri leaves the
                // description empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * First step of setting a track as a system sound. It records the request, then makes sure
     * external-storage write permission is granted before calling setTrackAsSound. When permission
     * is missing, the outcome arrives later in onRequestPermissionsResult under the same request
     * code.
     */
    private void requestSoundPermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only appears after the user has refused once before; its OK
            // button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The dialog uses the same listener for both buttons, so the button id
                        // tells them apart. Any answer other than OK drops the pending request, so
                        // a later permission result cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio475516.this.pendingRequestCode = -1;
                                Audio475516.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode is reused as the permission
                                // request code, so onRequestPermissionsResult can switch on 1, 2
                                // or 3.
                                ActivityCompat.requestPermissions(Audio475516.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio475516.this.pendingRequestCode);
                                return;
                            default:
                                Audio475516.this.pendingRequestCode = -1;
                                Audio475516.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio475516.this.pendingRequestCode = -1;
                        Audio475516.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system dialog is requested directly with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already held, so the code is mapped to a RingtoneManager type and applied
        // at once; an unknown code does nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished whichever way it went, so the pending state is reset.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is passed through to the playlist manager; callers use one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist. The answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver, and the
        // second one triggers expandPlaylist.
        Intent loadIntent = new Intent("com.NorreVio.Audio475516.PlaylistManager.action.LOAD", null, this,
                Audio475516_PlaylistManager.class);
        loadIntent.putExtra("com.NorreVio.PlaylistManager.extra.FILENAME", "Audio475516_playlist.json");
        loadIntent.putExtra("com.NorreVio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields for a live stream. Artist, album and year are blanked so
     * onPrepareDialog hides those sections, and the description always comes from the item.
     */
    private void fillStreamInfo(AudioItem audioItem, StreamMetadata metadata) {
        String infoText;
        // The object returned by StreamMetadata.empty() is treated like null, giving just the item
        // title and empty stream statistics.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is appended under the item title after a blank line.
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : audioItem.title;
            // The statistics text has five lines: online or offline status, current and unique
            // listeners, peak listeners, max listeners, and bitrate.
            infoText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            infoText = "";
        }
        this.trackInfoShoutcast = infoText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata task's listener with the fetched metadata.
     */
    private void showStreamInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The fetch is finished, so the task and item are cleared first; otherwise
        // onSaveInstanceState would save the item and a recreated activity would start the fetch
        // again.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Posting to the handler runs the dialog swap on the thread whose looper the handler
            // was created on, which is the thread that constructed the activity.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog instead of just hiding it, so the
                    // next showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                    Audio475516.this.removeDialog(3);
                    Audio475516.this.fillStreamInfo(audioItem, metadata);
                    Audio475516.this.trackInfoScrollY = 0;
                    Audio475516.this.showingTrackInfo = true;
                    // showDialog(2) creates the info dialog the first time and runs
                    // onPrepareDialog every time, which copies the fields just filled into its
                    // views.
                    Audio475516.this.showDialog(2);
                    Audio475516.this.isNewMetadataUrl(audioItem.uri);
                }
            });
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is active and the service holds this playlist;
        // otherwise the play button shows. Exactly one of the two is visible whenever both views
        // exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the cache service is bound, the name is non-empty and the resolved
     * path exists on disk; CacheSyncTask uses it to check cache entries.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the uri stored as lastBadHtmlUri, which is kept across instance
     * state.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(this.lastBadHtmlUri);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Used on API 23 and later when Settings.System.canWrite is false. The OK button opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * picks the pending request up again from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only OK leaves the request pending; cancel, back or any other button clears it.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio475516.this.pendingRequestCode = -1;
                        Audio475516.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.NorreVio"));
                        Audio475516.this.startActivityForResult(settingsIntent, 50);
                        return;
                    }
                    default:
                        Audio475516.this.pendingRequestCode = -1;
                        Audio475516.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio475516.this.pendingRequestCode = -1;
                Audio475516.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly with no index matching.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist audioPlaylist = this.playlist;
                boolean match = true;
                // The local and service playlists count as matching when they are the same object
                // or when all ten listed fields are equal. instanceof is false for a null local
                // playlist, so a missing one counts as a mismatch.
                if (audioPlaylist != servicePlaylist) {
                    if (audioPlaylist instanceof Playlist) {
                        match = ObjectUtils.areEqual(servicePlaylist.key, audioPlaylist.key)
                                && ObjectUtils.areEqual(servicePlaylist.id, audioPlaylist.id)
                                && ObjectUtils.areEqual(servicePlaylist.source, audioPlaylist.source)
                                && ObjectUtils.areEqual(servicePlaylist.folder, audioPlaylist.folder)
                                && ObjectUtils.areEqual(servicePlaylist.playMode, audioPlaylist.playMode)
                                && ObjectUtils.areEqual(servicePlaylist.title, audioPlaylist.title)
                                && ObjectUtils.areEqual(servicePlaylist.repeatMode, audioPlaylist.repeatMode)
                                && ObjectUtils.areEqual(servicePlaylist.updatedAt, audioPlaylist.updatedAt)
                                && ObjectUtils.areEqual(servicePlaylist.items, audioPlaylist.items)
                                && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, audioPlaylist.shuffleOrder);
                    } else {
                        match = false;
                    }
                }
                // On a mismatch the new playlist is handed over only when the service's playlist
                // isSameAs the new one. Otherwise the method returns and the service keeps playing
                // its own playlist.
                if (!match) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item at that index is the
                    // service's current item; otherwise the track is looked up again in the new
                    // playlist.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        playIndex = -1;
                        if (currentTrack != null) {
                            // Look for the current track in the new playlist, first by item, then by uri.
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentTrack.equals(newPlaylist.items.get(n))) {
                                        playIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (playIndex == -1) {
                                String uri = currentTrack.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            playIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so when the track is not found, the new playlist
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        // Set the matching track as the new current track.
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // The service's player state is copied onto the new playlist before handing it
                // over, so state saved later agrees with what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        // OK and Cancel share one click listener that tells them apart by button id; the cancel
        // listener covers back presses and touches outside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets primaryColor and secondaryColor and tints the control views with them. An argument of
     * -1 means derive the primary color from the toolbar theme attribute; -1 is also the int value
     * of opaque white, so a white argument takes that path too. If no theme attribute exists on
     * that path, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, themeResId));
                this.primaryColor = toolbarColor;
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        // The secondary color equals the primary unless the toolbar theme supplies one derived
        // from it.
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, themeResId),
                    this.primaryColor);
        }

        // Primary tints the play, pause, previous and next icons, the title and both time texts;
        // secondary tints the shuffle and repeat indicators, which the indicator methods then
        // re-tint by mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    /**
     * Validates and then delegates to SetRingtoneService. The checks run in order: external
     * storage mounted, playlist present, index valid, item not a live stream, and phone service
     * present for ringtones. Each failure shows a long toast and stops.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = null;
        if (this.playlist.isValidIndex(position)) {
            selectedItem = this.playlist.getItem(position);
        }
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't set ringtone when listening to live stream.
        if (selectedItem.type.isLiveStream()) {
            String typeName = getSoundTypeName(soundType);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // hasPhoneService answers true when no TelephonyManager is available, so only devices that
        // report PHONE_TYPE_NONE are refused a ringtone.
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the RingtoneManager type. It
        // reports back with a RINGTONE_SET or ERROR local broadcast.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.NorreVio.SetRingtoneService.AUDIO_ITEM", selectedItem);
        String audioFolder = this.playlist.folder;
        setRingtoneIntent.putExtra("com.NorreVio.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        setRingtoneIntent.putExtra("com.NorreVio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(setRingtoneIntent);
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of one row. The local current index is set first; the adapter must supply an
     * item at that position and the service must exist before anything is sent.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && this.audioService != null) {
            // The service takes the local playlist with autoplay off, then receives the play
            // action with TRACK_INDEX through startService, so playback keeps running
            // independently of the binding.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.NorreVio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updateProgressViews treat the title as unknown
            // and fill it with the service's now-playing text.
            this.titleView = null;
            // If the service is not bound yet, binding is requested and onServiceConnected will
            // refresh the progress views; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateProgressViews();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Constant false; this is the value passed to setAutoPlay whenever the service connection
     * hands over a playlist.
     */
    private static boolean autoPlayEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException; the callers only pass those
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private void setTitleText(String titleText) {
        // statusText is recorded even when no title view exists, because onSaveInstanceState saves
        // it and updateProgressViews compares it against the no_track string.
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the four resource arrays
        // and save it to the JSON file afterwards. Completion arrives as PLAYLIST_EXPANDED, or as
        // an ERROR broadcast with ERROR_EXPANDING status.
        Intent expandIntent = new Intent(
                "com.NorreVio.Audio475516.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio475516_PlaylistManager.class);

        // Pass a minimal playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The minimal playlist carries the same key and id as the one built in onCreate, plus the
        // resolved modes; it is handed over through setLastPlaylist.
        builder.key = "Audio475516/playlist_0";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.playMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.id = getClass().getName();
        Audio475516_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio475516_track_files);
        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio475516_track_titles);
        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio475516_track_descriptions);
        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio475516_track_types);
        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.FILENAME", "Audio475516_playlist.json");
        expandIntent.putExtra("com.NorreVio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows the refresh progress view until hideRefreshAction runs on EXPANDED, on
        // ERROR_EXPANDING or in onStop.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position, then decides whether
     * to start playback. It does nothing before onCreate has set recyclerView.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // A requested track is started only if the service is stopped, or paused on a
            // different playlist. For example, a service playing another list, or paused on this
            // one, is left alone. autoPlayTrack is reset either way.
            if (this.autoPlayTrack >= 0) {
                boolean match = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a refresh request there is nothing to start; otherwise track 0 is
                // started under the same stopped-or-paused-elsewhere rule.
                if (!this.needsRefresh) {
                    return;
                }
                boolean match = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
            }
            this.needsRefresh = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.NorreVio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode. readRepeatModePref supplies OFF when the key is absent, so
     * the playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatModePref();

        if (repeatMode == null) {
            // Use the current repeat mode of the playlist or the default from the service.
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as resolveRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.PlayMode resolveShuffleMode() {
        Playlist.PlayMode playlistMode = readShuffleModePref();

        // Use the current shuffle mode of the playlist or the default from the service.
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getPlayMode();
            } else {
                playlistMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant;
            // setRepeatMode stores values with name(), which always round-trips.
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.PlayMode readShuffleModePref() {
        Playlist.PlayMode playlistMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            // Stored by setShuffleMode with name(), so valueOf gets back a valid constant.
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlayMode.valueOf(modeName);
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when
        // nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A NO_POSITION from the layout manager, when no row is fully visible, is stored as 0. commit
     * writes synchronously, so the position is on disk when onPause returns.
     */
    private void saveListPosition() {
        // Without a layout manager nothing is written, not even the player state.
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // Player state and current index are stored next to the scroll position
                        // whenever a playlist exists.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Clears the seek bar and current-time text, looking up the seek bar if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist that isSameAs the local one, whether it is
        // playing, paused or stopped. Most controls use it to decide between sending a command to
        // the service and acting only on the local list.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no separate write-settings grant, so the check always passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The running flag keeps the blink runnable from being posted twice; stopTimeBlink resets it
     * through blinkTask.stop.
     */
    private void startTimeBlink() {
        if (this.blinkTask != null) {
            DelayedRunner runner = this.blinkTask;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request so onCreateOptionsMenu can expand it once the item is found.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole playback display from the service. The seek bar is looked up again every
     * call because onStop drops the reference.
     */
    private void updateProgressViews() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Enabled branch: the service holds this playlist. The seek bar's maximum and
            // positions are only set once the service reports it is prepared; until then the bar
            // stays at 0.
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced with the now-playing text only when no title view is
                    // cached, no status text exists, or the status is no_track, so other text is
                    // kept.
                    if (this.titleView == null || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    String positionText;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        positionText = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater chain only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set in code also fires this
                        // callback with fromUser false. The time text follows the drag even when
                        // the service holds another playlist, but the seek is skipped then.
                        if (fromUser && Audio475516.this.audioService != null) {
                            if (Audio475516.this.isPlayingThisPlaylist()) {
                                Audio475516.this.audioService.seekTo(progress);
                            }
                            Audio475516.this.setCurrentTimeText(Audio475516.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Disabled branch: no service, or the service plays something else. The display resets
            // to zeros and no_track, blinking stops, and the rows are redrawn so no row stays
            // marked as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist, then sends the SAVE
     * action, which writes it to the JSON file. The handover must come first so the manager saves
     * this playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.NorreVio.Audio475516.PlaylistManager.action.SAVE", null, this,
                Audio475516_PlaylistManager.class);
        saveIntent.putExtra("com.NorreVio.PlaylistManager.extra.FILENAME", "Audio475516_playlist.json");
        Audio475516_PlaylistManager.setLastPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void stopTimeBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 come from requestSoundPermissionAndSet. An empty grantResults array means
        // the request was interrupted and counts as a refusal.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared for every code, including ones passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        // Track info is offered only when the row has an item; without one, a generic header is
        // used.
        AudioItem selectedItem = this.playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);

            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone row also requires phone service, matching the check setTrackAsSound makes
        // later.
        if (this.ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position. An id of -1 goes straight to the base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Groups 1 to 3 first need write-settings access, through the system screen
                    // when it is missing. They then need storage permission before setTrackAsSound
                    // runs.
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                this.requestSoundPermissionAndSet(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                this.requestSoundPermissionAndSet(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                this.requestSoundPermissionAndSet(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    }
                    // Sharing a row uses buildTrackDescription, falling back to the app name, and
                    // sends it as plain text with ACTION_SEND.
                    case 4: {
                        if (this.shareMenuEnabled) {
                            Intent sendIntent = null;
                            if (this.playlist != null) {
                                AudioItem currentItem = this.playlist.getItem(itemId);
                                if (currentItem != null) {
                                    String textToSend = this.buildTrackDescription(currentItem);
                                    if (textToSend.length() == 0) {
                                        textToSend = this.getString(R.string.listening_to,
                                                AppUtils.getAppName(this, this.themeRes));
                                    }
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    }
                    // Download-then-play: a PendingIntent that plays the track through
                    // AudioService is handed to the cache download, either directly on the bound
                    // cache service or through a DOWNLOAD intent with AUTOPLAY set. It is skipped
                    // for live streams and for items that are not downloadable.
                    case 11: {
                        // Download the track and play it when done.
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // NotificationIds.nextId. Android returns an existing
                                // PendingIntent for an equal intent with the same request code,
                                // keeping its old extras, so a fresh code makes this one carry the
                                // current track.
                                int requestId = NotificationIds.nextId();
                                Playlist currentPlaylist = this.playlist;
                                String title = currentItem.title;
                                Intent playIntent = new Intent(
                                        "com.NorreVio.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                                playIntent.putExtra("com.NorreVio.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.NorreVio.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.NorreVio.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra(
                                        "com.NorreVio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio475516_PlaylistManager.getPackagePrefix()
                                );
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.NorreVio.extra.TITLE", title);
                                }

                                // The nested load intent, wrapped in its own PendingIntent, lets
                                // the service reload this playlist from its JSON file when the
                                // download finishes.
                                Intent loadIntent = Audio475516_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio475516_playlist.json"
                                );
                                playIntent.putExtra("com.NorreVio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(
                                        this,
                                        requestId,
                                        playIntent,
                                        0
                                );
                                if (pendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(
                                                currentItem.uri,
                                                false,
                                                true,
                                                pendingIntent
                                        );
                                    } else {
                                        // Ask the service to download it for us.
                                        Intent downloadIntent = new Intent(
                                                "com.NorreVio.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.NorreVio.extra.FROM_URI", currentItem.uri);
                                        downloadIntent.putExtra("com.NorreVio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.NorreVio.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download only: the bound cache service queues it with downloadDefault;
                    // otherwise a DOWNLOAD intent is sent with AUTOPLAY false.
                    case 12: {
                        // Download the track.
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    // Ask the service to download it for us.
                                    Intent downloadIntent = new Intent(
                                            "com.NorreVio.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.NorreVio.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("com.NorreVio.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.downloadDefault(currentItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    // Cancel needs the bound cache service and only acts when the cache reports
                    // the uri as QUEUED or DOWNLOADING. The cancel goes to FileDownloader with a
                    // timestamp and the current cache file name.
                    case 13: {
                        // Cancel a queued or running download.
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null) {
                                AudioCacheService cacheService = this.audioCacheService;
                                String uri = currentItem.uri;
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = cacheService.cache.getStatus(uri);
                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.NorreVio.FileDownloader.action.CANCEL",
                                                null, cacheService.getApplicationContext(),
                                                FileDownloader.class);
                                        cancelIntent.putExtra("com.NorreVio.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.NorreVio.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.NorreVio.extra.AUDIO_CACHE_FILENAME",
                                                cacheService.currentFilename);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        this.playTrackAt(itemId);
                        break;
                    }
                    // Pause and stop act only on the row that is the service's current track on
                    // this same playlist; other rows are ignored.
                    case 16: {
                        if ((this.audioService != null) && (this.playlist != null)
                                && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            // Ask the audio service to pause the audio.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(controlIntent);
                        }
                        break;
                    }
                    case 17: {
                        if ((this.audioService != null) && (this.playlist != null)
                                && (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            // Ask the audio service to stop the audio.
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(controlIntent);
                        }
                        break;
                    }
                    // Rewind: for the current track the service seeks to 0 and the saved position
                    // is reset. For any other row only the saved position is reset, which needs
                    // the cache service. Rows are redrawn only if something changed.
                    case 18: {
                        // Rewind the track to the start.
                        if ((this.audioService != null) && (this.playlist != null)) {
                            boolean changed = false;
                            boolean match = this.playlist.isSameAs(this.audioService.getPlaylist());
                            if (match && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.savePosition(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.savePosition(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deleting the cached file goes through the bound cache service, or through a
                    // DELETE intent when it is not bound.
                    case 19: {
                        // Delete the downloaded track.
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(itemId);
                            if (currentItem != null) {
                                if (this.audioCacheService == null) {
                                    // Ask the service to delete it for us.
                                    Intent deleteIntent = new Intent(
                                            "com.NorreVio.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.NorreVio.extra.FROM_URI", currentItem.uri);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteCachedFile(currentItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem currentItem = this.playlist.getItem(itemId);
                if (currentItem != null) {
                    this.trackInfoItem = currentItem;
                    this.showDialog(3);
                }
            }
            // Every recognised group reports the selection as handled, even when its preconditions
            // stopped it from acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Applies a shuffle mode to both the local and the service playlists, updates the indicator,
     * persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.PlayMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = shuffleMode;
            if (shuffleMode == Playlist.PlayMode.SHUFFLE) {
                boolean doShuffle = true;
                // The service adopts a copy of the local shuffle order when its item list is empty
                // or has the same size. For example, a local order of 10 entries and 10 service
                // items gives both the same order; with 10 and 12, the service shuffles on its
                // own.
                if (this.playlist != null && this.playlist.shuffleOrder != null) {
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                            || this.playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                        doShuffle = false;
                    }
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = this.getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a resolveShuffleMode right after this sees the
                // new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with the secondary color; SHUFFLE keeps the
     * current icon and tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        int colorFilter;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = this.secondaryColor;
                break;
            }
            case SHUFFLE: {
                colorFilter = this.primaryColor;
                break;
            }
            default: {
                Resources resources = getResources();
                shuffleButton.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Mirrors setShuffleMode for repeat: the service, the local playlist, the indicator and the
     * REPEAT_MODE preference are all updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences settings = this.getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        int colorFilter;
        switch (repeatMode) {
            case OFF: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = this.secondaryColor;
                break;
            }
            case ONE_TRACK: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = this.primaryColor;
                break;
            }
            case ALL_TRACKS: {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // The final setColorFilter below runs after this one, so primaryColor is the tint
                // that remains for ALL_TRACKS.
                repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                colorFilter = this.primaryColor;
                break;
            }
            default: {
                Resources resources = getResources();
                repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands the local playlist to the service and starts at its current index, or 0
        // without a playlist. Pause and stop only send the action and leave state changes to the
        // service's broadcasts.
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.NorreVio.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.NorreVio.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(controlIntent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist. Otherwise they only
            // move the local selection and redraw the rows without starting playback.
            if (this.isPlayingThisPlaylist()) {
                Intent controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(controlIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(controlIntent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            Playlist.PlayMode shuffleMode = this.resolveShuffleMode();
            if (shuffleMode == Playlist.PlayMode.SEQUENTIAL) {
                String shuffleOnText = getString(R.string.audio_shuffle_is_on);
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, shuffleOnText);
            } else {
                String shuffleOffText = getString(R.string.audio_shuffle_is_off);
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, shuffleOffText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    String repeatOneText = getString(R.string.repeating_current_song);
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneText);
                    break;
                }
                case ONE_TRACK: {
                    String repeatAllText = getString(R.string.repeating_all_songs);
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllText);
                    break;
                }
                case ALL_TRACKS: {
                    String repeatOffText = getString(R.string.repeat_is_off);
                    this.setRepeatMode(Playlist.RepeatMode.OFF, repeatOffText);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio475516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen. The code checks the permission itself instead
        // of the result code. When access is now granted it continues to the storage-permission
        // step with the saved request; otherwise it drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestSoundPermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown in the toolbar; otherwise it is
        // removed.
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A progress request recorded before
        // the menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when the rebuilt playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String textToSend = "";
                // Share text prefers the service: now-playing text wrapped in listening_to, then a
                // space and the uri when the current item is shareable. Without a prepared
                // service, the local current item's description is used, and the app name is the
                // last fallback.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String titleText = this.audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String delim = " ";
                        if (textToSend.length() > 0) {
                            textToSend += delim;
                        }
                        textToSend += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    textToSend = this.buildTrackDescription(audioItem);
                }
                if (textToSend.length() == 0) {
                    String title = AppUtils.getAppName(this, this.themeRes);
                    textToSend = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayMode shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayMode shuffleMode = Playlist.PlayMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = null;
        SubMenu submenu = null;
        MenuItem modeItem = null;

        // Checks the radio items so they match the resolved modes; any mode other than SEQUENTIAL
        // checks shuffle_mode_on.
        modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlayMode shuffleMode = this.resolveShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.PlayMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_on;
                }
                modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            submenu = modeMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = submenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String toastText) {
        // Empty or null text is ignored. The Toast is created once and reused, so quick repeated
        // taps replace its text.
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio475516_activity_title);
        // The control bar is inflated from a ViewStub. A null inflation result hides the stub.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // onCreate assumes the layout contains the recycler; later methods dereference
        // recyclerView without checking.
        this.recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeRes == -1) {
            this.themeRes = AppUtils.getThemeRes(this);
        }

        boolean showingTrackInfo = false;
        // Restores the track-info fields, the status text and the refresh flags. A restored
        // GettingTrackInfo item means a fetch was interrupted, so the local showingTrackInfo also
        // becomes true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtmlUri = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        if (intent != null) {
            // Read on every creation, but used only once, by onServiceConnected or
            // refreshPlaylistView, which then reset it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.needsRefresh = false;

        // While the manager is not busy, the playlist is loaded if it is expandable or built right
        // away from resources otherwise. While it is busy, only the refresh flags are set and the
        // result is left to the broadcasts.
        if (!Audio475516_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxCacheAge = 0L;
                // The cache age is one day unless an info dialog is being restored, in which case
                // 0 is passed.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxCacheAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxCacheAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio475516/playlist_0";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;

                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio475516_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio475516_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio475516_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio475516_track_types);

                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;

                boolean cancelled = false;
                // All four arrays must exist and have the same length. Otherwise items stays null
                // and the playlist is built without tracks.
                if ((trackFiles != null) && (trackTitles != null)
                        && (trackDescriptions != null)
                        && (trackTypes != null)
                        && trackFiles.length == trackTitles.length
                        && trackFiles.length == trackDescriptions.length
                        && trackFiles.length == trackTypes.length) {
                    builder.items = new ArrayList<>(trackFiles.length);
                    // Build a minimal playlist from static resources.
                    for (int i = 0, n = trackFiles.length; i < n; i++) {
                        if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        String trackFileName = trackFiles[i];
                        String typeName = trackTypes[i];
                        // valueOf throws IllegalArgumentException if a type name in the resources
                        // is not an AudioItem.Type constant.
                        AudioItem.Type type = AudioItem.Type.valueOf(typeName);
                        AudioItem.Builder itemBuilder = new AudioItem.Builder();
                        itemBuilder.file = trackFileName;
                        itemBuilder.title = trackTitles[i];
                        itemBuilder.description = trackDescriptions[i];
                        itemBuilder.type = type;
                        AudioItem audioItem = itemBuilder.build();
                        builder.items.add(audioItem);
                    }
                }

                // The timestamp and the DONE state are set only when the loop finished without
                // being cancelled.
                if (!cancelled) {
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
                }

                builder.source = Playlist.Source.AUTOMATIC;
                builder.playMode = this.resolveShuffleMode();
                builder.repeatMode = this.resolveRepeatMode();
                // The class name as id matches the id used in expandPlaylist, so playlists built
                // either way share that identity.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();

                // No broadcast follows a resource build, so the list is filled and autoplay is
                // considered immediately.
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation, the values
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio475516_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Initial tint from the theme; onToolbarSwatchReady applies colors again once the toolbar
        // colors are known.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track-info view. It keeps the inflated layout in trackInfoView for
            // onPrepareDialog and onSaveInstanceState, and both OK and cancel clear
            // showingTrackInfo so a rotation does not reopen it.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Audio475516.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Audio475516.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown while metadata loads. Cancelling it
            // aborts the running task and removes the dialog so the next request recreates it.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Audio475516.this.trackInfoTask != null) {
                            Audio475516.this.trackInfoTask.cancel(true);
                            Audio475516.this.trackInfoTask = null;
                            Audio475516.this.trackInfoItem = null;
                            Audio475516.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its listener cannot open dialogs for a destroyed
        // activity; the service reference is released because onStop has already unbound.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition finds the latest
        // scroll position.
        saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows five optional sections: artist, album, year, stream statistics and
        // description. Each has a heading, a divider and a text view, all shown when the value is
        // non-empty and hidden with GONE otherwise. The title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when a description is shown, and is
                        // posted so it runs after the dialog has laid out its content.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio475516.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtmlUri is not queried again; empty
                    // metadata is shown straight away.
                    if (isNewMetadataUrl(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                Audio475516.this.showStreamInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        // The task gets the stream uri; its listener passes the result to
                        // showStreamInfo.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A uri equal to lastBadHtmlUri is not queried again; empty metadata is shown
                    // right away.
                    showStreamInfo(item, StreamMetadata.empty());
                    return;
                }
                this.trackInfoItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
                        // The fetch is finished, so task and item are cleared; after a rotation,
                        // onSaveInstanceState will not restart it.
                        Audio475516.this.trackInfoTask = null;
                        Audio475516.this.trackInfoItem = null;
                        if (Audio475516.this.handler != null) {
                            Audio475516.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio475516.this.removeDialog(3);
                                    // An empty or missing fetched title falls back to the item's
                                    // own title; the stream-statistics section is cleared because
                                    // it applies only to live streams.
                                    Audio475516.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    Audio475516.this.trackInfoAlbum = album;
                                    Audio475516.this.trackInfoArtist = artist;
                                    Audio475516.this.trackInfoYear = year;
                                    Audio475516.this.trackInfoShoutcast = "";
                                    Audio475516.this.trackInfoDescription = item.description;
                                    Audio475516.this.trackInfoScrollY = 0;
                                    Audio475516.this.showingTrackInfo = true;
                                    Audio475516.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // After a rotation the playlist can still be loading, so null.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is the playlist folder joined with the file name, for
                        // example folder music and file a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3 alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio475516.this.removeDialog(3);
                                    Audio475516.this.fillStreamInfo(item, null);
                                    Audio475516.this.trackInfoScrollY = 0;
                                    Audio475516.this.showingTrackInfo = true;
                                    Audio475516.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched remotely by its uri through the same listener.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // The removal is posted rather than done inline because this runs while the dialog is
            // being prepared for display.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio475516.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status starts the expansion again; a SAVED
        // status reloads the file with a one-day maximum age.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistLoadStatus status = Audio475516_PlaylistManager.readStatus(this);
            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, which tells onCreate to treat the info
        // dialog as in progress.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtmlUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // AudioService is bound with the START action and BIND_AUTO_CREATE, which creates the
        // service if needed. bindRequested blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.NorreVio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.NorreVio.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            Intent cacheIntent = new Intent("com.NorreVio.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and nulls the fields, so the pairs stay balanced. LocalBroadcastManager delivers
        // only broadcasts sent within this app's process.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.NorreVio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.NorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.NorreVio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.NorreVio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.NorreVio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.NorreVio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.NorreVio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.NorreVio.Audio475516.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service is usually connected, so the display starts in its empty state
        // until onServiceConnected refreshes it.
        updateProgressViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, so the two writes do not overlap.
        if (this.playlistExpandable && !Audio475516_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // View references are dropped so the lazy lookups find the views again after a restart.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // A vibrant color of -1 leaves the control bar background unchanged; the text color is
        // passed on to applyThemeColors in every case.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles the cache service's per-track status with the files on disk and with what the
     * service is playing. doInBackground runs off the main thread and returns true when any status
     * changed, so that onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio475516 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean result = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts as available because only file existence is
                // checked.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean hasNetwork = ConnectivityChecker.isConnected();

                if (this.activity.audioService != null) {
                    // With a bound service, the current track is known only when the service holds
                    // this same playlist; otherwise an empty placeholder item is used, and every
                    // later check also requires matchCurrentList.
                    boolean matchCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (matchCurrentList) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    result = false;
                    // The loop checks isCancelled before each track, so a cancel from onStop stops
                    // it between tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem activeTrack = this.activity.playlist.getItem(i);

                        if (activeTrack == null) {
                            continue;
                        }

                        String filename = activeTrack.uri;
                        boolean activeTrackIsCurrentTrack;
                        if (currentTrack != null && activeTrack.uri != null && currentTrack.uri != null) {
                            // A row is the current track when the names AudioItem.getFileName
                            // derives from both uris are equal, ignoring case.
                            activeTrackIsCurrentTrack = AudioItem.getFileName(activeTrack.uri)
                                    .equalsIgnoreCase(AudioItem.getFileName(currentTrack.uri));
                        } else {
                            activeTrackIsCurrentTrack = false;
                        }

                        if (this.activity.audioCacheService.hasEntry(filename)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);

                            // A temporary entry whose file is gone, or whose storage is
                            // unavailable, is marked as not in the cache.
                            if (cacheItem.temporary) {
                                // Verify that the streamed file still exists.
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setInCache(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setInCache(filename, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                }
                                result = true;
                            }

                            CacheItem.Status status = cacheItem.status;
                            // With network available, a QUEUED entry starts downloading, as long
                            // as the item is downloadable and not a live stream.
                            if (hasNetwork && status == CacheItem.Status.QUEUED) {
                                // Start downloading queued item.
                                if (activeTrack.isDownloadable() && !activeTrack.type.isLiveStream()) {
                                    this.activity.audioCacheService.downloadDefault(activeTrack.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!matchCurrentList || !activeTrackIsCurrentTrack)) {
                                this.activity.audioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }

                        // Check if the item is the currently playing/paused track.
                        if (matchCurrentList && activeTrackIsCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.Status.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(filename, CacheItem.Status.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Verify that the downloaded files still exist on the file system.
                    int count = this.activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem activeTrack = this.activity.playlist.getItem(i);

                        if (activeTrack == null) {
                            continue;
                        }

                        String filename = activeTrack.uri;
                        if (this.activity.audioCacheService.hasEntry(filename)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(filename);

                            if (cacheItem.temporary) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setInCache(filename, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setInCache(filename, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(filename, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            Boolean haveUpdate = (Boolean) result;
            if (!this.isCancelled() && haveUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so updates about
            // another playlist never change this screen.
            String action = intent.getAction();

            if (!Audio475516.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.NorreVio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.NorreVio.extra.STATE");

                // valueOf throws if the STATE extra is null or not a State constant. Preparing
                // shows the pause button and zeroes progress; Stopped zeroes progress and shows
                // play; Playing runs a full refresh; Paused shows play and starts blinking.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing: {
                        if (Audio475516.this.audioService != null) {
                            Audio475516.this.setTitleText(Audio475516.this.audioService.getNowPlayingText());
                        }

                        Audio475516.this.updatePlayPauseButtons(true);

                        Audio475516.this.stopTimeBlink();

                        if (Audio475516.this.seekBar != null) {
                            Audio475516.this.seekBar.setProgress(0);
                        }
                        Audio475516.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio475516.this.resetProgress();

                        Audio475516.this.updatePlayPauseButtons(false);

                        Audio475516.this.stopTimeBlink();

                        // On stop the title is blanked unless it already reads no_track.
                        if (Audio475516.this.statusText != null
                                && !Audio475516.this.statusText.equals(Audio475516.this.getString(R.string.no_track))) {
                            Audio475516.this.setTitleText("");
                        }

                        break;
                    }
                    case Playing: {
                        Audio475516.this.updateProgressViews();

                        Audio475516.this.updatePlayPauseButtons(true);

                        Audio475516.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio475516.this.updatePlayPauseButtons(false);
                        Audio475516.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio475516.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.NorreVio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio475516.this.seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, defaulting to 0 when
                    // absent.
                    int currentPosition = intent.getIntExtra("com.NorreVio.extra.SEEK_POSITION", 0);
                    Audio475516.this.seekBar.setProgress(currentPosition);
                    Audio475516.this.setCurrentTimeText(Audio475516.formatTime(currentPosition));
                }
                return;
            }
            if ("com.NorreVio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.NorreVio.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track. Text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (Audio475516.this.audioService != null
                            && Audio475516.this.audioService.getState() == AudioService.State.Stopped
                            && Audio475516.this.statusText != null
                            && !Audio475516.this.statusText.equals(Audio475516.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio475516.this.getString(R.string.no_track);
                }
                Audio475516.this.setTitleText(text);
                return;
            }
            // Only ERROR broadcasts reach the title update, and only when they carry a message.
            if (!"com.NorreVio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.NorreVio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.NorreVio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio475516.this.setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent
        ) {
            // Handles the playlist manager's results. LOADED and EXPANDED replace the local
            // playlist and reconcile it with the service, NOT_LOADED starts an expansion, and an
            // ERROR with ERROR_EXPANDING status stops the refresh progress view.
            final String action = intent.getAction();
            boolean success = "com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);

            if (success) {
                // Computed before the local playlist is replaced. It is true when the service has
                // no playlist or holds one equivalent to the old local playlist, and it decides
                // whether the service gets the new one below.
                boolean playing = Audio475516.this.audioService != null
                        && (Audio475516.this.audioService.getPlaylist() == null
                        || Audio475516.this.audioService.getPlaylist().isSameAs(Audio475516.this.playlist));

                // The persisted modes are resolved before the swap and then override whatever
                // modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio475516.this.resolveRepeatMode();
                Playlist.PlayMode shuffleMode = Audio475516.this.resolveShuffleMode();

                Playlist playlist = Audio475516_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio475516.this.playlist = playlist;
                    Audio475516.this.playlist.repeatMode = repeatMode;
                    Audio475516.this.playlist.playMode = shuffleMode;
                    Audio475516.this.syncServicePlaylist(Audio475516.this.playlist);

                    Audio475516.this.refreshPlaylistView();
                    Playlist.PlayMode shuffle = Audio475516.this.resolveShuffleMode();
                    Audio475516.this.updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = Audio475516.this.resolveRepeatMode();
                    Audio475516.this.updateRepeatIndicator(repeat);
                    // The playlist is saved right after loading so the file keeps the modes just
                    // applied.
                    Audio475516.this.savePlaylist();
                    if (playing) {
                        Audio475516.this.audioService.setPlaylist(Audio475516.this.playlist);
                        Audio475516.this.audioService.startPosition = 0;
                    }
                    Audio475516.this.updateProgressViews();
                    // If the service is paused on this playlist, the time starts blinking, as in
                    // onServiceConnected.
                    if (Audio475516.this.audioService != null && Audio475516.this.isPlayingThisPlaylist()
                            && Audio475516.this.audioService.getState() == AudioService.State.Paused) {
                        Audio475516.this.startTimeBlink();
                    }
                }

                return;
            }
            if ("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio475516.this.expandPlaylist();

                return;
            }
            if ("com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as LOADED but without saving or refreshing progress views,
                // since the manager saves after expanding; the refresh progress view is always
                // hidden afterwards.
                boolean playing = Audio475516.this.audioService != null
                        && (Audio475516.this.audioService.getPlaylist() == null
                        || Audio475516.this.audioService.getPlaylist().isSameAs(Audio475516.this.playlist));

                Playlist.RepeatMode repeatMode = Audio475516.this.resolveRepeatMode();
                Playlist.PlayMode shuffleMode = Audio475516.this.resolveShuffleMode();

                Playlist playlist = Audio475516_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    Audio475516.this.playlist = playlist;
                    Audio475516.this.playlist.repeatMode = repeatMode;
                    Audio475516.this.playlist.playMode = shuffleMode;
                    Audio475516.this.syncServicePlaylist(Audio475516.this.playlist);

                    Audio475516.this.refreshPlaylistView();
                    Playlist.PlayMode shuffle = Audio475516.this.resolveShuffleMode();
                    Audio475516.this.updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = Audio475516.this.resolveRepeatMode();
                    Audio475516.this.updateRepeatIndicator(repeat);
                    if (playing) {
                        Audio475516.this.audioService.setPlaylist(Audio475516.this.playlist);
                        Audio475516.this.audioService.startPosition = 0;
                    }
                }

                Audio475516.this.hideRefreshAction();

                return;
            }
            if (!"com.NorreVio.Audio475516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.NorreVio.Audio475516.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra(
                        "com.NorreVio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistLoadStatus constant;
                    // only ERROR_EXPANDING changes anything.
                    final PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio475516.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
