package com.NorreVio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It is started with the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions, bound by the screen, and reports every change through local
 * broadcasts with category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.NorreVio.audio.action.";
    private static final String BROADCAST_PREFIX = "com.NorreVio.broadcast.";
    private static final String EXTRA_PREFIX = "com.NorreVio.extra.";

    /**
     * The running service, for the playlist manager's worker thread; set in onCreate and cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /** Where the next start of a track begins, in milliseconds; used up by that start. */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerType playerType = PlayerType.STREAM;
    // A PLAY for a playlist the service does not hold waits here until that playlist arrives.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = PlayerType.values()[intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0)];
            int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist the service does not hold: it is loaded first,
                // and notifyPlaylistLoaded or notifyPlaylistExpanded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = trackIndex;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                startTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the playlist. An invalid index plays the current track, else the first. A
     * paused or playing track that is asked for again resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (isPrepared() && item.equals(currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /**
     * Prepares the playlist's track at index from the start (or startPosition); -1 does nothing. A
     * bundled asset is read from the APK, under the playlist's folder when it has one; a track in
     * the audio cache plays from its file, any other from its url.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                if (cache != null && cache.isItemCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                } else {
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player.prepareAsync();
    }

    private void stop() {
        if (state != State.Stopped) {
            releasePlayer();
            setState(State.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The track could not be played: playback stops and the error names the track.
     */
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getNowPlayingText())));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist's repeat and play modes choose the next track; at the end of
     * the list without ALL_TRACKS playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Takes the playlist that a pending PLAY waits for, and plays its track.
     */
    private void onPlaylistArrived(Playlist arrived) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id)) {
            pendingPlaylistId = null;
            setPlaylist(arrived);
            play(pendingTrackIndex);
        }
    }

    /**
     * Hands a playlist from the playlist manager's worker thread to the running service, on the
     * main thread.
     */
    private static void handOver(final Playlist arrived) {
        final AudioService service = instance;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(arrived);
                }
            });
        }
    }

    static void notifyPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service plays on with its current track; the new playlist takes the service's state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * True starts the playlist's current track at startPosition when nothing is playing.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay && state == State.Stopped && playlist != null && playlist.getCurrentItem() != null) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * The position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * True while a live stream plays.
     */
    public boolean isStreaming() {
        return state == State.Playing && currentItem.type.isLiveStream();
    }

    /**
     * The current track's title, else its file name; "" before any track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : AudioItem.getFileName(currentItem.uri);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }
}
