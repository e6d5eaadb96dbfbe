/*
 * Loads a playlist from local storage, expands the last playlist with tracks from string-array
 * resources, or saves a playlist, each on the IntentService worker thread, and reports every
 * outcome through local broadcasts. Each status change is kept in a field and also written to
 * SharedPreferences, so other components can poll progress through the static helpers without
 * binding to the service. The most recent loaded or expanded playlist is held in a static field
 * that outlives each request; expand and save work on it, so a load or a call to setLastPlaylist
 * must come before them. Cancel requests arrive through onStartCommand and set volatile flags and
 * states that the worker checks between steps.
 */
package com.NorreVio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio475516_PlaylistManager extends IntentService {

    /**
     * File object of the current load or save; volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Builder of the current expand, cancelled from the main thread in the same way as
     * playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set by a cancel request in onStartCommand; the worker reads it after a load and before and
     * after an expand.
     */
    private volatile boolean cancelled;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours

    private LocalBroadcastManager broadcastManager;

    /**
     * Written only through setStatus, so this field and the stored preference always hold the same
     * value.
     */
    private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;

    /**
     * Static, so it survives across instances of this service in the same process; it is replaced
     * after each successful load or expand and is read by expand and save.
     */
    private static Playlist lastPlaylist;

    private static final String PACKAGE_PREFIX = "com.NorreVio.Audio475516.PlaylistManager.";

    // Extras use a prefix without the "Audio475516" part
    private static final String EXTRA_PREFIX = "com.NorreVio.PlaylistManager.extra.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Preferences file name shared with readStatus, so the writer and the readers use the same
     * store.
     */
    public static final String PREFS_NAME = "com.NorreVio.Audio475516.PlaylistManager";

    public static final String PREFS_AUDIO_SESSION_STATUS = "STATUS";

    public Audio475516_PlaylistManager() {
        super("Audio475516_PlaylistManager");
    }

    /**
     * Use this from an Activity to create an Intent for this IntentService.
     *
     * @param context Calling context
     * @param filename Filename of playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio475516_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads Playlist from local storage. Only called by this IntentService's worker thread.
     * @param filename Filename of playlist to load
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMilliSecs)
    {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel request arriving during load() can mark
        // this same object cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load returns null without changing the status, which stays as the
                // caller set it; a failed one sets ERROR_LOADING.
                if ((playlistFile.isCancelled() == true)
                    || (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)) {
                    if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)
                        setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with now = 1,000,000 and timestamp = 400,000 the age is 600,000 ms,
                // well under 86,400,000, so the file is used; a timestamp later than now gives a
                // negative age, which is also treated as stale.
                long playlistFileAge = now - playlistFile.timestamp;
                // If older than the allowed age then don't use
                if ((maxPlaylistAgeMilliSecs > 0)
                    && ((playlistFileAge < 0) || (playlistFileAge > maxPlaylistAgeMilliSecs))) {
                    setStatus(PlaylistLoadStatus.STALE);
                    return null;
                }
                // Status becomes FRESH and AudioService is told only after the playlist object has
                // been built successfully.
                playlist = new Playlist(playlistFile, this);
                setStatus(PlaylistLoadStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistLoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistLoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a constant.
     */
    static PlaylistLoadStatus readStatus(ContextWrapper context) {
        PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_AUDIO_SESSION_STATUS)) {
                status = PlaylistLoadStatus.valueOf(prefs.getString(PREFS_AUDIO_SESSION_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other components supply the playlist that a later expand or save will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio475516_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Writes instance state fields to storage, where other components of the app
     * can read them with {@link #readStatus(ContextWrapper)}.
     */
    private void writeStatus(String fieldName, PlaylistLoadStatus value) {
        // commit() writes synchronously, so the new status is on disk before setStatus returns and
        // before any broadcast that follows it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(fieldName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * These three helpers read the stored status rather than the field, so they work from any
     * component in the app.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistLoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return ((status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistLoadStatus status = readStatus(context);
        return ((status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING));
    }

    /**
     * Every status change goes through here, so the field and the stored preference change
     * together.
     */
    private void setStatus(PlaylistLoadStatus status) {
        this.status = status;
        writeStatus(PREFS_AUDIO_SESSION_STATUS, this.status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is handled, and every broadcast in
        // this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed; while
        // saving, the file object is left alone so the save is not disturbed.
        if ((status != PlaylistLoadStatus.SAVING)
            && (playlistFile != null)
            && ((playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING)
            || (playlistFile.state == Playlist.PlaylistFile.LoadState.IN_PROGRESS))) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((playlistBuilder != null)
            && ((playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.PENDING)
            || (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.IN_PROGRESS))) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist on the worker thread and reports the result
     * via local broadcasts.
     *
     * @param intent Request intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is written first, so pollers see the load as in progress before any file
            // work begins.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistLoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to the 24-hour default only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                String playlistId = null;
                Playlist playlist = null;
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);

                    // Any one of three signals counts as a cancel: the service flag, a cancelled
                    // load file, or a cancelled builder left over from an expand on this instance.
                    if ((!cancelled)
                        && ((playlistFile == null) || (playlistFile.isCancelled() == false))
                        && ((playlistBuilder == null) || (playlistBuilder.isCancelled() == false))) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so receivers that call
                            // getLastPlaylist see the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistId = playlist.id;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // A null playlist here carries the status chosen by loadPlaylist:
                            // STALE, NOT_FOUND or ERROR_LOADING. A cancelled load does not reach
                            // this point because it fails the check above.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reports CANCELLED_LOADING through the error broadcast, which carries the
                        // filename but no playlist id.
                        setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is written before the null check, so an expand with no earlier
                // playlist ends in ERROR_EXPANDING.
                setStatus(PlaylistLoadStatus.EXPANDING);
                Playlist oldPlaylist = lastPlaylist;
                if (oldPlaylist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding is off when the filename is empty; a null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String playlistId = null;
                    Playlist newPlaylist = null;

                    // A cancel that arrived before this point skips building; the error sent here
                    // is the only one, because the final else-if requires cancelled to be false.
                    if (cancelled == true) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        playlistId = oldPlaylist.id;
                        sendError(null, playlistId);

                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id and name, and the copied
                            // description, author, artwork and category, so receivers can match it
                            // to the earlier playlist by id.
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr = resources.getStringArray(trackTypesResId);

                                playlistBuilder.description = oldPlaylist.description;
                                playlistBuilder.author = oldPlaylist.author;
                                playlistBuilder.artwork = oldPlaylist.artwork;
                                playlistBuilder.category = oldPlaylist.category;
                                // The four resource arrays are passed in the order files, titles,
                                // descriptions, track types.
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypesStr).build();
                            }
                        }
                    }
                    // A builder cancelled during build wins over any result, so a partly built
                    // playlist is never published.
                    if (playlistBuilder != null && playlistBuilder.isCancelled() == true) {
                        setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
                        playlistId = oldPlaylist.id;
                        sendError(null, playlistId);

                    } else if (newPlaylist != null) {
                        // EXPANDED is set, and AudioService is told, before the broadcast goes
                        // out.
                        setStatus(PlaylistLoadStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        AudioService.notifyPlaylistExpanded(newPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // savePlaylist then moves the status on to SAVED or ERROR_SAVING, so that
                        // is the final stored status of an expand that also saves.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (cancelled == false) {
                        setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                        playlistId = oldPlaylist.id;
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistLoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A successful save returns early; a null playlist, a null or empty filename, or an
        // IOException all fall through to ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistLoadStatus.SAVING);
            // Stored in the field while status is SAVING, which is what keeps onDestroy from
            // marking it cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistLoadStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistLoadStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * they are non-null, so receivers must check which extras are present.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Runs on the main thread, so a cancel request takes effect while the worker thread is busy.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A cancel sets the flag, marks any file and builder cancelled, and then stops the
            // service, which also leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for the worker thread; a cancel intent that reaches
        // onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null until a load or expand succeeds or setLastPlaylist is called.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

}
