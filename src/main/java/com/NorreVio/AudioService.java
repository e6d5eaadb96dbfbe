package com.NorreVio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 4)
public class AudioService extends Service {
    public enum State { Preparing, Playing, Paused, Stopped }

    public int startPosition;

    public State getState() { return State.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    public Playlist.PlayMode getPlayMode() { return Playlist.PlayMode.SEQUENTIAL; }
    public String getPlayAction() { return "com.NorreVio.audio.action.PLAY"; }
    public String getPauseAction() { return "com.NorreVio.audio.action.PAUSE"; }
    public String getStopAction() { return "com.NorreVio.audio.action.STOP"; }
    public String getPreviousAction() { return "com.NorreVio.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.NorreVio.audio.action.NEXT"; }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(int position) { }
    static void notifyPlaylistLoaded(Playlist playlist) { }
    static void notifyPlaylistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
