package com.brameto.laguarmadamp3offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with one MediaPlayer: bundled tracks from the assets (relative
 * to the playlist folder), files by path and streams by address. The screen binds it through
 * ServiceBinder and drives it with the actions that the get*Action methods name; the service
 * reports back with local broadcasts. At the end of a track it moves on as the playlist's repeat
 * and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PREFIX = "com.brameto.laguarmadamp3offline.audio.action.";
    private static final String EXTRA_PREFIX = "com.brameto.laguarmadamp3offline.extra.";
    private static final String BROADCAST_PREFIX = "com.brameto.laguarmadamp3offline.broadcast.";

    /**
     * The running instance, which onPlaylistLoaded and onPlaylistExpanded hand their playlist to;
     * null while no service runs. Written on the main thread, read on the playlist manager's.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track that is prepared starts, in ms; back to 0 once it is used.
     */
    int startOffset;
    /**
     * The player of the current track; null while stopped.
     */
    MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean prepared;
    /**
     * The track that the player holds.
     */
    private AudioItem track;
    /**
     * Whether the player holds the track's file from the shared cache rather than its address.
     */
    private boolean playingCachedFile;
    /**
     * The PLAYER_TYPE of the last PLAY, sent back with each state change.
     */
    private int playerType;
    /**
     * The id of the playlist that a PLAY waits for (it asked the playlist manager to load it), and
     * the track to play from it; null when no play waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Gives the playlist to the running service on the main thread; it plays the waiting track if
     * this is the playlist that it waits for.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this service's list: have it loaded, and play once it is handed over.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == State.Paused && playlist != null && AudioItem.isSame(playlist.getItem(index), track)) {
                // The paused track goes on from where it was paused.
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.MoveReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Makes the track at index current and starts preparing it; it starts playing at startOffset
     * once it is prepared. A track that cannot be opened leaves the player stopped and is reported
     * with an ERROR broadcast.
     */
    private void play(int index) {
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(State.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        track = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A track that the screen's shared cache holds, with its file in place, plays from
                // that file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                playingCachedFile = path.length() > 0 && new File(path).exists();
                player.setDataSource(playingCachedFile ? path : item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        broadcast("TRACK_CHANGED", null, null);
        broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
        setState(State.Preparing);
    }

    /**
     * Stops the player; the service then stops itself unless a play waits for its playlist.
     */
    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playingCachedFile = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(String name, String extra, String value) {
        Intent intent = newBroadcast(name);
        if (extra != null) {
            intent.putExtra(EXTRA_PREFIX + extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the playlist's modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String text = getNowPlayingText();
        stop();
        broadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_unable_to_play, text));
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list without touching the player, so a new copy of the same list keeps playing
     * its track. The list takes the player's state; a list that is given up shows stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Whether playback may pick up again by itself after it was interrupted. The screen turns it
     * off whenever it hands over a list; nothing here interrupts playback, so there is nothing to
     * resume.
     */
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

    /**
     * @return true while the player has a prepared track (playing or paused), so its duration and
     * position are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return true if the current track is played from its address rather than from the app, the
     * device or the cache.
     */
    public boolean isStreaming() {
        return player != null && !track.isAsset() && track.type != AudioItem.Type.FILE && !playingCachedFile;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * @return The current track's title, else its address, else the no_track text.
     */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (item != null && item.uri != null && item.uri.length() > 0) {
            return item.uri;
        }
        return getString(R.string.no_track);
    }

    /**
     * Seeks in the prepared track and reports the new position.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * @return The prepared track's length in ms, or -1 when unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return The position in the prepared track in ms, or -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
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

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
