package com.brameto.laguarmadamp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer. (Compile skeleton; the player is still to be written.)
 */
public class AudioService extends Service {
    public enum State {Preparing, Playing, Paused, Stopped}

    int startOffset;
    private Playlist playlist;
    private State state = State.Stopped;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
    }

    public State getState() {
        return state;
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
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return "";
    }

    public void seekTo(int position) {
    }

    public int getDuration() {
        return -1;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return "com.brameto.laguarmadamp3offline.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.brameto.laguarmadamp3offline.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.brameto.laguarmadamp3offline.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.brameto.laguarmadamp3offline.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.brameto.laguarmadamp3offline.audio.action.PREVIOUS";
    }
}
