/*
 * Screen that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with an AudioCacheService for downloaded copies; the bottom controls show the title, both times,
 * a seek bar, play/pause, shuffle and repeat. onCreate either builds a fixed playlist from four
 * string-array resources or asks the Audio613067_PlaylistManager service to load or expand it, and
 * that service's results return as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers; the service connections reconcile the activity's playlist
 * with the service's and start a CacheSyncTask; onStop saves the playlist, unbinds and unregisters
 * everything. Shuffle and repeat modes live in shared preferences and are pushed into both
 * playlists and the indicators whenever they change. Context menu groups select per-track actions,
 * and ringtone-type saves pass through a permission flow that parks the operation and track in two
 * fields until a callback resumes it.
 */
package com.brameto.laguarmadamp3offline;

import android.Manifest;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio613067 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by all instances of this class; isParentReachable asks it whether the
     * parent screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * bottom control panel.
     */
    private int toolbarColor;
    /**
     * Text last put into the track title, stored even when the view is not found. It is saved
     * across recreation and compared with the no_track string to decide whether a fresh
     * now-playing text may replace it.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in onServiceConnected. It is null until the first
     * connection and is cleared in onDestroy, so the code that uses it checks for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and clears the field, so a receiver is not
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the bindService result in onStart and again by the connection callback; cleared on
     * disconnect and in onStop so that the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered with it, so the receivers hear only
     * broadcasts sent inside this app through LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest sync task started by startCacheSync; onStop cancels it through this field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View of the track info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live view
     * while the dialog shows, onCreate restores it, onPrepareDialog reapplies it after layout, and
     * onTrackInfoLoaded resets it to 0 for a newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. onTrackInfoLoaded fills them, onPrepareDialog copies
     * them into the views and hides any section whose text is null or empty, and they survive
     * recreation through the instance state.
     */
    String trackTitleText;
    String trackAlbumText;
    String trackArtistText;
    String trackYearText;
    String trackShoutcastText;
    String trackDescriptionText;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) to start the fetch, cleared when the result arrives, and parcelled in
     * onSaveInstanceState so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared when onTrackInfoLoaded runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isNewBadHtml to decide whether a stream's info is fetched; saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager through load or expand requests
     * rather than being built directly in onCreate; it also decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as the playlist and the service are both available;
     * the service connection and refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, set in onCreateOptionsMenu only when needRefreshAction is
     * true; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the menu existed; onCreateOptionsMenu shows
     * it then, and the value survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; it gates onPrepareDialog(2) and is
     * saved so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi audioCache;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo once.
     */
    int accentColor = -1;
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Colors for the controls: active for play, pause, skip, title and times and for an enabled
     * mode indicator; inactive for a mode that is off. applyThemeColors replaces both defaults.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    /**
     * onStart binds only while both flags are false. serviceBinding covers the gap between
     * bindService and onServiceConnected; onStop unbinds and resets both when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches checked both when the track context menu is built and when its items are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed time; the blink runnable flips it
     * after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, on the main thread, and used to post dialog work from fetch
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no automatic playback,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it redraws the controls, resumes the blink if
     * playback is paused, reconciles the two playlists and then starts any pending automatic
     * playback, in that order.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the running AudioService
            // instance.
            Audio613067.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio613067.this.serviceBound = true;
            // The redraw happens before the playlists are reconciled, so here
            // isServicePlayingPlaylist still compares the service's list with the activity's own
            // object.
            Audio613067.this.refreshPlaybackUi();

            if (Audio613067.this.audioService != null && Audio613067.this.isServicePlayingPlaylist() &&
                    Audio613067.this.audioService.getState() == AudioService.State.Paused) {
                // Playback is paused - blink the elapsed time.
                Audio613067.this.startBlinkTimer();
            }

            // If the service is already using the same playlist as this activity, use the
            // service's copy. If the service has no playlist, give it this one.
            if (Audio613067.this.playlist != null && Audio613067.this.audioService != null) {
                Playlist p = Audio613067.this.audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    if (Audio613067.this.playlist.isSameAs(p)) {
                        // Adopting the service's instance means the activity and the service then
                        // hold one Playlist object, so a current index or shuffle order changed by
                        // either side is seen by both.
                        Audio613067.this.playlist = p;
                        Audio613067.this.audioService.startOffset = 0;
                        Audio613067.this.audioService.setAutoResume(false);

                        // The adapter is switched as well; otherwise the list would keep drawing
                        // the activity's previous object while the service advances the adopted
                        // one.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio613067.this.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no playlist (or an empty one). Assign it one.
                    Audio613067.this.audioService.setPlaylist(Audio613067.this.playlist);
                    Audio613067.this.audioService.startOffset = 0;
                    Audio613067.this.audioService.setAutoResume(false);
                }

                // An explicit track takes priority over autoPlayPending and clears both. Example:
                // AutoPlayTrack 3 in the intent plays index 3 and resets autoPlayTrack to -1, so a
                // later reconnect does not play it again.
                if (Audio613067.this.autoPlayTrack >= 0) {
                    // A track to play was passed with the launching intent - play it.
                    Audio613067.this.playTrackAt(Audio613067.this.autoPlayTrack);
                    Audio613067.this.autoPlayTrack = -1;
                    Audio613067.this.autoPlayPending = false;
                } else if (Audio613067.this.autoPlayPending) {
                    Audio613067.this.playTrackAt(0);
                    Audio613067.this.autoPlayPending = false;
                }
            }

            // Both indicators are redrawn from the saved preferences, which take precedence over
            // the modes stored in either playlist.
            Audio613067.this.updateShuffleIndicator(Audio613067.this.getShuffleMode());
            Audio613067.this.updateRepeatIndicator(Audio613067.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio613067.this.serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache file, asks for the
     * activity-specific file to be merged into it and then starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio613067.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio613067.this.cacheBound = true;
            AudioCacheService cacheService = Audio613067.this.audioCacheService;
            // Two cache files: the shared one this activity selects, and an activity-specific one
            // whose entries are merged into the shared one.
            String filename = "audio_cache.dat";
            String mergeFilename = "Audio613067_cache.dat";

            if (filename.length() > 0) {
                // Three cases: with no map loaded the file is selected; a different file with no
                // recorded current name is selected with the flag true; a different named file is
                // first saved and closed, then the new one selected. When the requested file is
                // already current nothing is reloaded.
                if (cacheService.cacheMap == null) {
                    // No cache has been loaded yet.
                    cacheService.selectCache(filename, false);
                } else {
                    // A cache is loaded. Only switch if it is a different file.
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache(filename, true);
                        } else {
                            // Save the current cache, close it, then load the requested one.
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.selectCache(filename, false);
                        }
                    }
                }
            }

            // Merge this activity's cache file into the shared cache and delete it afterwards.
            AudioCacheService mergeService = Audio613067.this.audioCacheService;
            filename = mergeFilename;

            if (filename.length() > 0) {
                // The merge is requested only when the service does not mark the file as not found
                // and it is not the cache already in use; AudioCacheLoader receives the name and
                // the merge-and-delete flag.
                if (!AudioCacheService.isNotFound(mergeService, filename)) {
                    if (!filename.equals(mergeService.currentFilename)) {
                        Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE", true);
                        mergeService.startService(intent);
                    }
                }
            }

            // The sync is started after the cache selection and merge request have been issued.
            Audio613067.this.startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind again.
            Audio613067.this.cacheBound = false;
            // audioCache belongs with the cache service and is dropped with it;
            // audioCacheService itself keeps its reference.
            Audio613067.this.audioCache = null;
        }
    };

    /**
     * Blink timer for a paused track. startBlinkTimer and stopBlinkTimer drive it through its
     * running flag, handler, task and delay.
     */
    private RepeatingTimer timeBlinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the elapsed time text so that it blinks.
            if (Audio613067.this.timeCurrentView != null) {
                // Each tick applies timeVisible and then flips it. Example: starting with
                // timeVisible false, the first tick hides the time and the second shows it again,
                // so the text blinks at the timer's rate.
                Audio613067.this.timeCurrentView.setVisibility(Audio613067.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Audio613067.this.timeVisible = !Audio613067.this.timeVisible;
            }
        }
    });

    /**
     * Progress updater. It reposts itself on the seek bar every 1000 ms only while the service
     * reports playing, so the chain stops by itself on pause or stop; refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            /*
            Update the time elapsed and SeekBar elements with the current playback position.
             */
            if (Audio613067.this.audioService != null) {
                if (Audio613067.this.seekBar != null) {
                    int position = Audio613067.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio613067.this.seekBar.setProgress(position);
                        Audio613067.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio613067.this.seekBar.setProgress(position);
                        Audio613067.this.setCurrentTimeText("0:00");
                    }

                    if (Audio613067.this.audioService.isPlaying()) {
                        // Update every second
                        Audio613067.this.seekBar.postDelayed(Audio613067.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Build a display string for a track.
     * Example: "title (album, artist, year)" or "title (artist)".
     *
     * @param track Track with values to be used.
     * @return String representing the track.
     */
    private String buildTrackText(AudioItem track) {
        // Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
        // 1999)"; with album, artist and year all empty it stays "Song". An empty title falls back
        // to the uri. The result is always passed through the listening_to format.
        String text = "";
        String title;

        if (track != null) {
            title = track.title;

            if (title != null && title.length() > 0) {
                /* There is a track title - append whatever album, artist and year information
                is available in parentheses.
                 */
                boolean hasAlbum, hasArtist, hasYear;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    // Artist, album or year information is available
                    StringBuilder sb = new StringBuilder(title + " (");

                    if (hasAlbum) {
                        sb.append(album);

                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                if (track.isShoutcast()) {
                    // For shoutcast streams, append the stream address
                    if (title.length() > 0) {
                        // The space is added only when there is already text before the address.
                        title += " ";
                    }

                    title += track.uri;
                }

                text = title;
            } else {
                // There is no track title - present the filename
                String filename = track.uri;

                if (filename != null && filename.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(com.brameto.laguarmadamp3offline.R.string.listening_to, text);
    }

    /**
     * Initiate an operation requiring file permission. Check permission and prompt or proceed.
     * Current: Save ringtone, notification sound or alarm sound.
     * To resume when permission is granted, save the pending operation and track position.
     *
     * @param operation 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param track     Playlist position.
     */
    private void startSaveWithPermission(final int operation, int track) {
        /*
        Permission is needed to save the file, which is needed to save it to the ringtone, notification
        sound or alarm sound collections.
         */
        pendingPermissionRequest = operation;
        // pendingPermissionRequest holds the operation code 1-3 and pendingPermissionTrack holds
        // the playlist position. Both are set before any asynchronous step because
        // onRequestPermissionsResult and onActivityResult read them back; -1 in either means
        // nothing is pending.
        pendingPermissionTrack = track;

        // Three paths: with the storage permission granted the save runs at once; without it, a
        // confirm dialog explains and requests on OK if the platform asks for a rationale,
        // otherwise the request goes out directly. The request code is the operation 1 to 3, which
        // onRequestPermissionsResult maps back to a ringtone type.
        if (ContextCompat.checkSelfPermission(Audio613067.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio613067.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission if the user agrees.
                showConfirmDialog(getString(com.brameto.laguarmadamp3offline.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio613067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending operation, so later
                                        // callbacks find nothing to resume.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio613067.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operation);
            }
        } else {
            // The file save permission is granted
            // Do the save now.
            switch (pendingPermissionRequest) {
                // Operation codes map to RingtoneManager types: 1 gives TYPE_RINGTONE, 2
                // TYPE_NOTIFICATION, 3 TYPE_ALARM. Example: operation 3 for track 5 saves playlist
                // item 5 as an alarm sound.
                case 1:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the save request so that a later permission or settings callback does
            // not repeat it.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Load the saved playlist asynchronously. The playlist will be loaded only if it
     * was saved and if its age is not more than the specified number of milliseconds.
     *
     * @param maxAge Maximum age of saved playlist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent;

        // The LOAD request names the saved playlist file and the age limit. Replies arrive as the
        // broadcasts PlaylistManagerReceiver listens for; PLAYLIST_LOADED installs the list and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        intent = new Intent("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.LOAD", null,
                Audio613067.this, Audio613067_PlaylistManager.class);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", "Audio613067_playlist.json");
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        Audio613067.this.startService(intent);
    }

    /**
     * Called when the track info has been loaded. Fills in the track info fields and shows
     * the track info dialog.
     *
     * @param track Track that the user wanted to see.
     * @param stream_metadata Data about the track.
     */
    void onTrackInfoLoaded(final AudioItem track, final StreamMetadata stream_metadata) {
        // The fetch references are cleared first, on the caller's thread, so the progress dialog's
        // cancel listener and onSaveInstanceState no longer see a fetch in progress.
        trackInfoTask = null;
        pendingTrack = null;

        if (Audio613067.this.handler != null) {
            // The dialog work is posted to the main-thread handler, so this method can be called
            // from a fetch callback on another thread.
            Audio613067.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so a later showDialog(3)
                    // creates it anew.
                    removeDialog(3);

                    String line_separator = System.getProperty("line.separator");
                    String description;
                    StreamMetadata meta = stream_metadata;

                    // Both null and the shared empty instance mean no stream data; then only the
                    // item title is shown and the stream section stays hidden because its text is
                    // empty.
                    if (meta == null || meta == StreamMetadata.empty()) {
                        // No stream info available
                        trackTitleText = track.title;
                        trackShoutcastText = "";
                    } else {
                        // Example: item title "Radio" and stream title "Live" give "Radio", a
                        // blank line, then "Live"; an empty stream title leaves just "Radio".
                        description = meta.getTitle();
                        if (description.length() > 0) {
                            description = track.title + line_separator + line_separator + meta.getTitle();
                        } else {
                            description = track.title;
                        }
                        trackTitleText = description;

                        // Status 0 selects the offline text and any other value the online text;
                        // the listener, peak, maximum and bitrate lines follow, each after a line
                        // separator.
                        String radio_title_template = Audio613067.this.getString(meta.status == 0 ?
                                com.brameto.laguarmadamp3offline.R.string.metadata_status_offline :
                                com.brameto.laguarmadamp3offline.R.string.metadata_status_online);
                        radio_title_template += line_separator;
                        radio_title_template += Audio613067.this.getString(com.brameto.laguarmadamp3offline.R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners);
                        radio_title_template += line_separator;
                        radio_title_template += Audio613067.this.getString(com.brameto.laguarmadamp3offline.R.string.metadata_peak_listeners,
                                meta.peakListeners);
                        radio_title_template += line_separator;
                        radio_title_template += Audio613067.this.getString(com.brameto.laguarmadamp3offline.R.string.metadata_max_listeners,
                                meta.maxListeners);
                        radio_title_template += line_separator;
                        radio_title_template += Audio613067.this.getString(com.brameto.laguarmadamp3offline.R.string.metadata_bitrate,
                                meta.bitrate);
                        trackShoutcastText = radio_title_template;
                    }
                    // Artist, album and year are cleared on every pass through this method, so
                    // onPrepareDialog hides those three sections for any track shown this way.
                    trackArtistText = "";
                    trackAlbumText = "";
                    trackYearText = "";
                    trackDescriptionText = track.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog(2) fills the views; the
                    // dialog's OK and cancel listeners clear it again.
                    Audio613067.this.showingTrackInfo = true;
                    Audio613067.this.showDialog(2);
                    Audio613067.this.isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Determine whether a URL differs from the last URL that returned bad HTML.
     *
     * @param url URL that the user is currently trying to access.
     * @return true if this URL is not the last bad one; false otherwise.
     */
    private boolean isNewBadHtml(String url) {
        // A null url gives false. With lastBadHtml null, "a.mp3" gives true; once lastBadHtml
        // equals "a.mp3" it gives false. The comparison is case-sensitive.
        boolean result = false;

        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Check whether the cached file with the given name exists.
     */
    private boolean cachedFileExists(String filename) {
        // Needs the bound cache service for the path and a non-empty name; any missing piece gives
        // false, which CacheSyncTask treats like a missing file and resets the entry.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * The operation and track are stored before the dialog because the answer comes back later
     * through onActivityResult with request code 50, which re-enters startSaveWithPermission with
     * these two values.
     */
    private void startWriteSettingsPermission(final int operation, int track) {
        /*
        This permission is needed to set the file as the ringtone, notification sound or alarm sound.
        Explain this to the user and open the system settings screen if the user agrees.
         */
        pendingPermissionRequest = operation;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(com.brameto.laguarmadamp3offline.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show dialog for user to modify system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // rather than the general list of apps.
                                intent.setData(Uri.parse("package:com.brameto.laguarmadamp3offline"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Make the playlist used by the service match the newly loaded playlist, keeping the
     * track that the service is currently on.
     *
     * @param newPlaylist The newly loaded playlist.
     */
    private void justUpdatePlaylistReferences(Playlist newPlaylist) {
        // Runs only with a bound service and a non-null new list. Returns early, leaving the
        // service untouched, when the activity's and the service's lists differ and the service's
        // list is not isSameAs the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepareComparison();
                boolean same = true;

                // same stays true when the activity's list is the service's very object or matches
                // it field by field; a null activity list fails the instanceof test and counts as
                // different.
                if (playlist != current) {
                    if (playlist instanceof Playlist) {
                        Playlist other = playlist;

                        if (!EqualsUtil.equal(current.name, other.name) || !EqualsUtil.equal(current.id, other.id)
                                || !EqualsUtil.equal(current.updateMode, other.updateMode)
                                || !EqualsUtil.equal(current.folder, other.folder)
                                || !EqualsUtil.equal(current.shuffleMode, other.shuffleMode)
                                || !EqualsUtil.equal(current.version, other.version)
                                || !EqualsUtil.equal(current.repeatMode, other.repeatMode)
                                || !EqualsUtil.equal(current.timestamp, other.timestamp)
                                || !EqualsUtil.equal(current.items, other.items)
                                || !EqualsUtil.equal(current.shuffleOrder, other.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }

                if (!same) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only if the service's list has one and
                    // its item there is the service's current item; otherwise the new list is
                    // searched.
                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, first by item, then by address.
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;

                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (item.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or one outside the new list leaves that list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, which savePlaybackState later
                // stores for that list.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or the lists matched, or the new list isSameAs
            // the service's; the start offset is reset with every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Update the track title in the bottom controls.
     *
     * @param text Display string to be used for the track.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even if no view is found, so the text still reaches
        // onSaveInstanceState; the view lookup is cached and redone after onStop clears it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set the text representing the total duration of the track in the view.
     *
     * @param text The total duration, formatted as a string.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Set the text representing the current playback position of the track in the view.
     *
     * @param text The current position, formatted as a string.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Update the shuffle indicator icon and color to reflect the current shuffle mode.
     *
     * @param shuffle_mode The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton img = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_shuffle);
        if (img != null) {
            int color;

            // SEQUENTIAL and unknown modes reset the icon and use the inactive color; SHUFFLE
            // keeps whatever icon is set and only switches to the active color.
            switch (shuffle_mode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = activeIconColor;
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode indicated in the parameter. This interacts with the current playlist
     * (in the UI), the service (if it is available) and the shared preferences to save as the preference
     * to restore when the playlist is restored.
     *
     * @param shuffle_mode The shuffle mode to use.
     * @param toast_msg    Message to show, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_msg) {
        // The activity's list is reshuffled each time SHUFFLE is set, even if it was already
        // shuffled; SEQUENTIAL only changes the mode and keeps the stored order.
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;

            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode in service, if bound
        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        // The service's list, when present, gets the same mode; for SHUFFLE it receives an order
        // as described below.
        if (p != null) {
            p.shuffleMode = shuffle_mode;

            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean was_shuffled = false;

                // Reuse this activity's shuffle order if the service has no track list or it
                // has the same number of tracks
                if (playlist != null && playlist.shuffleOrder != null
                        && (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size())) {
                    // Example: an activity order over 12 tracks and a service list of 12 items
                    // copies the order, so both sides play the same sequence; a service list of 11
                    // items is shuffled on its own instead. The copy is a new list, so later
                    // changes to one order do not touch the other.
                    p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    was_shuffled = true;
                }

                if (!was_shuffled) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle_mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name; getShuffleMode reads it back with
                // valueOf, so the stored text has to remain a ShuffleMode constant name.
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }

        // Null and empty messages are both skipped; the options menu passes null so its mode
        // changes show no toast.
        if (toast_msg != null) {
            if (toast_msg.length() > 0) {
                showToast(toast_msg);
            }
        }
    }

    /**
     * Update the repeat indicator icon and color to reflect the current repeat mode.
     *
     * @param repeat_mode The current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode) {
        ImageView view = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_repeat);
        if (view != null) {
            int color;

            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one icon and differ by the
            // final color filter, inactive for OFF and active for ALL_TRACKS.
            switch (repeat_mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, com.brameto.laguarmadamp3offline.R.attr.colorPrimary));
                    color = activeIconColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(com.brameto.laguarmadamp3offline.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode indicated in the parameter. This interacts with the current playlist
     * (in the UI), the service (if it is available) and the shared preferences to save as the preference
     * to restore when the playlist is restored.
     *
     * @param repeat_mode The repeat mode to use.
     * @param toast_msg   Message to show, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_msg) {
        // The mode goes to the service, the activity's list, the indicator and the REPEAT_MODE
        // preference in that order; the preference is what getRepeatMode returns later, so it is
        // the value the cycle in onClick advances from.
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        updateRepeatIndicator(repeat_mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (toast_msg != null) {
            if (toast_msg.length() > 0) {
                showToast(toast_msg);
            }
        }
    }

    /**
     * Display a confirmation dialog with a confirm and a Cancel button.
     *
     * @param msg      Message for the user.
     * @param on_click Listener to be notified when a button is tapped.
     * @param onCancel Listener to be notified when the dialog is canceled.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener on_click,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener handles both buttons and tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing with back or an outside touch goes to the
        // cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, on_click);
        builder.setNegativeButton(android.R.string.cancel, on_click);
        builder.setOnCancelListener(onCancel).create().show();
    }

    /**
     * Show either the play or the pause button.
     *
     * @param is_playing true if the audioService is active and playing; false otherwise.
     */
    private void updatePlayPauseButtons(boolean is_playing) {
        // Pause shows only when is_playing is true and the service holds this activity's playlist;
        // in every other case play shows, so exactly one of the two is visible when both views
        // exist.
        boolean service_playing = is_playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(service_playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(service_playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show a toast (temporary message overlaid over the top of the activity).
     *
     * @param text The message to be displayed.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // The Toast is created on first use and reused afterwards.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Set tint colors for the player controls.
     *
     * @param color_id Color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int color_id) {
        int theme_id;

        // -1 asks for the toolbar theme's text color; if the theme id is 0, activeIconColor keeps
        // its earlier value. The inactive color is derived from the active one through
        // getDisabledTextColor when the theme exists, and equals it otherwise.
        if (color_id == -1) {
            theme_id = ThemeUtils.getResourceId(this, com.brameto.laguarmadamp3offline.R.attr.toolbar_theme);

            if (theme_id != 0) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_id));
            }
        } else {
            activeIconColor = color_id;
        }
        inactiveIconColor = activeIconColor;  // Default

        theme_id = ThemeUtils.getResourceId(this, com.brameto.laguarmadamp3offline.R.attr.toolbar_theme);

        if (theme_id != 0) {
            inactiveIconColor = ThemeUtils.getDisabledTextColor(ThemeUtils.getThemedContext(this, theme_id), activeIconColor);
        }

        // Play, pause, prev, next, the title and both times take the active color; shuffle and
        // repeat start inactive until their update methods recolor them by mode.
        ImageView img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.play);

        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.pause);

        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.track_title);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        tv = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.time_current);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }

        img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.prev);

        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.next);

        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_shuffle);

        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_repeat);

        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(com.brameto.laguarmadamp3offline.R.id.time_total);

        if (tv != null) {
            tv.setTextColor(activeIconColor);
        }
    }

    /**
     * Ask the ringtone service to save the selected track and set it as the ringtone,
     * notification sound or alarm sound.
     *
     * @param track         The position in the track list of the track that the user selected.
     * @param ringtone_type 1 = ringtone, 2 = notification sound, 4 = alarm sound.
     */
    private void setRingtoneFromTrack(int track, int ringtone_type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-stream
        // item and, for ringtones, telephony; each failure shows its own toast and nothing is
        // saved.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist gives null, which leads to the could-not-get toast
                // rather than an exception.
                AudioItem selected_item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;

                if (selected_item != null) {
                    // Streams are refused for every type; the missing-telephony refusal applies to
                    // TYPE_RINGTONE only, so notification and alarm sounds can still be set on a
                    // device without a phone.
                    if (selected_item.type.isStream()) {
                        // Can't set ringtone from a stream
                        Toast.makeText(this, getString(com.brameto.laguarmadamp3offline.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone without telephony
                        Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService; its
                        // replies are broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.brameto.laguarmadamp3offline.SetRingtoneService.AUDIO_ITEM", selected_item);
                        intent.putExtra("com.brameto.laguarmadamp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brameto.laguarmadamp3offline.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                        startService(intent);
                    }
                } else {
                    // Here if selected track is not in range or null
                    Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.brameto.laguarmadamp3offline.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get a string representing the ringtone type.
     *
     * @param type 1 = ringtone, 2 = notification sound, 4 = alarm sound.
     * @return A short string representing the type, such as "ringtone".
     */
    private String getRingtoneTypeLabel(int type) {
        String s;

        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException, so callers pass only the types setRingtoneFromTrack receives.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(com.brameto.laguarmadamp3offline.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(com.brameto.laguarmadamp3offline.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(com.brameto.laguarmadamp3offline.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Called when the user selects a track to play from the playlist.
     *
     * @param iList Track index in the playlist.
     */
    @Override
    public void onTrackClicked(int iList) {
        // Negative positions are ignored before any playback or analytics.
        if (iList < 0) {
            return;
        }

        playTrackAt(iList);

        // Send analytics event.
        Analytics.logEvent("Audio", "Play", "Audio613067");
    }

    /**
     * Called when the user opens a context menu on a track.
     *
     * @param menu  Context menu to display.
     * @param iList Index of the track in the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int iList) {
        // Every entry gets the track index as its item id and the action as its group id, so
        // onContextItemSelected recovers both from the chosen MenuItem. An index outside the
        // playlist adds nothing, not even a header.
        if (playlist != null && playlist.isValidIndex(iList)) {
            AudioItem item = playlist.getItem(iList);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.brameto.laguarmadamp3offline.R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs telephony, matching the refusal in
            // setRingtoneFromTrack.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_share);
            }
            // Groups 11-19 match the cases of onContextItemSelected; 15 shares 14's case.
            if (item != null) {
                // Download entries appear only for downloadable non-stream items, the same test
                // that cases 11 and 12 repeat when the entry is chosen.
                if (item.isDownloadable() && !item.type.isStream()) {
                    menu.add(11, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_download_and_play);
                    menu.add(12, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_download);
                    menu.add(13, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_cancel_download);
                    menu.add(19, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_delete_download);
                }
                menu.add(14, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_play);
                // Pause and stop are offered only on the row of the current track of this playlist
                // while the service holds it.
                if (isServicePlayingPlaylist() && playlist.isCurrentIndex(iList)) {
                    menu.add(16, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_pause);
                    menu.add(17, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_stop);
                }
                menu.add(18, iList, 0, com.brameto.laguarmadamp3offline.R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Get the activity title, which is also used as the analytics title.
     *
     * @return A string with the current activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.brameto.laguarmadamp3offline.R.string.Audio613067_activity_title);
    }

    /**
     * @return A string representing the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return Array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.brameto.laguarmadamp3offline.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // True if the activity has a toolbar.

    /**
     * Handle result from the system "modify system settings" screen.
     *
     * @param requestCode Request ID originally passed.
     * @param resultCode  Result returned.
     * @param data        Intent representing the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by startWriteSettingsPermission;
        // other codes go only to the superclass.
        if (requestCode == 50) {
            // This is returned by the Settings activity
            if (canWriteSettings()) {
                // Both pending values must still be set. startSaveWithPermission may now ask for
                // the storage permission before the save happens.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    // Have permission; do pending save.
                    startSaveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Request was denied by user.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user taps the device's back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service and asks it to start at the
            // playlist's current index, or 0 without a playlist.
            if (id == com.brameto.laguarmadamp3offline.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Send analytics event.
                    Analytics.logEvent("Audio", "Play", "Audio613067");
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.prev) {
                // Skip to previous file

                if (isServicePlayingPlaylist()) {
                    // When the service holds this playlist the previous action goes to it;
                    // otherwise only the local cursor moves and the list redraws, and playback
                    // waits for the play button.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the playlist to the previous item; it plays when the user presses Play.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Here if there is no active playlist.
                    Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.next) {
                // Skip to next file
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the playlist to the next item; it plays when the user presses Play.
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Here if there is no active playlist.
                    Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.indicator_shuffle) {
                // Alternate between shuffle mode and sequential mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.brameto.laguarmadamp3offline.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.brameto.laguarmadamp3offline.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.brameto.laguarmadamp3offline.R.id.indicator_repeat) {
                // Switch to the next repeat mode
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.brameto.laguarmadamp3offline.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.brameto.laguarmadamp3offline.R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.brameto.laguarmadamp3offline.R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle a selected context menu item.
     *
     * @param item The menu item that was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // option is the track index that onCreateTrackContextMenu stored as the item id; an id of
        // -1 goes to the superclass.
        int option = item.getItemId();

        if (option != -1) {
            /*
            The group ID identifies the action; the item ID is the index of the track in the list.
             */
            int group = item.getGroupId();

            // Group 6, track info, is handled after the switch; every other group goes through it.
            if (group != 6) {
                Intent intent = null;
                boolean play_requested = false;

                switch (group) {
                    case 1:
                        // With permission to write settings the storage step follows directly;
                        // otherwise the write-settings dialog runs first and onActivityResult
                        // continues with the same operation and track.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(1, option);
                            } else {
                                startWriteSettingsPermission(1, option);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(2, option);
                            } else {
                                startWriteSettingsPermission(2, option);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                startSaveWithPermission(3, option);
                            } else {
                                startWriteSettingsPermission(3, option);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            // The share text comes from buildTrackText for the chosen item, with
                            // the app name as a fallback for an empty text; the share intent is
                            // started only when it was built, and the error toasts fall through to
                            // the final return true.
                            if (playlist != null) {
                                AudioItem track_item = playlist.getItem(option);

                                if (track_item != null) {
                                    String track_text = buildTrackText(track_item);

                                    if (track_text.length() == 0) {
                                        track_text = getString(com.brameto.laguarmadamp3offline.R.string.listening_to,
                                                AppInfo.getAppName(Audio613067.this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, track_text);
                                } else {
                                    Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    case 11:
                        // Download the file to the cache and play it when the download is complete.
                        if (playlist != null) {
                            AudioItem track_item = playlist.getItem(option);

                            if (track_item != null && track_item.isDownloadable() && !track_item.type.isStream()) {
                                // Each PendingIntent gets its own code from
                                // NotificationIds.next(), so the play intent and the nested load
                                // intent do not match each other or earlier requests.
                                int request_code = NotificationIds.next();
                                Playlist p = playlist;
                                String title = track_item.title;
                                // Intent to play the file later.
                                Intent play_intent = new Intent("com.brameto.laguarmadamp3offline.audio.action.PLAY",
                                        null, this, AudioService.class);
                                // The play intent names the track, the playlist id, the manager's
                                // action prefix and, when present, the title, so the service can
                                // start the track once the download finishes.
                                play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.TRACK_INDEX", option);
                                play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYER_TYPE", 0);

                                if (p != null) {
                                    play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYLIST_ID", p.id);
                                }
                                play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio613067_PlaylistManager.getActionPrefix());
                                if (title != null) {
                                    if (!title.isEmpty()) {
                                        play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.TITLE", title);
                                    }
                                }
                                // Add intent to handle the playlist load request.
                                Intent load_playlist_intent = Audio613067_PlaylistManager.createLoadIntent(this,
                                        "Audio613067_playlist.json");
                                // A second PendingIntent, for loading the saved playlist file,
                                // rides along inside the play intent as an extra.
                                play_intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, NotificationIds.next(),
                                                load_playlist_intent, 0));

                                PendingIntent pending_intent = PendingIntent.getService(this, request_code,
                                        play_intent, 0);

                                if (pending_intent != null) {
                                    // When bound, the cache service gets the request directly;
                                    // otherwise an explicit DOWNLOAD intent starts it with the
                                    // same uri, autoplay set and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track_item.uri, false, true,
                                                pending_intent);
                                    } else {
                                        // Start the cache service with the download request
                                        intent = new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", track_item.uri);
                                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY_INTENT", pending_intent);
                                        startService(intent);
                                    }
                                    play_requested = true;
                                } else {
                                    Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download the file to the cache.
                        if (playlist != null) {
                            AudioItem track_item = playlist.getItem(option);

                            if (track_item != null && track_item.isDownloadable() && !track_item.type.isStream()) {
                                // When bound, downloadIfMissing is called; otherwise the DOWNLOAD
                                // intent is sent with AUTOPLAY false and no play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfMissing(track_item.uri);
                                    return true;
                                }
                                // Start the cache service with the download request
                                intent = new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", track_item.uri);
                                intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    case 13:
                        // Cancel a queued or running download.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track_item = playlist.getItem(option);

                            if (track_item != null) {
                                AudioCacheService service = audioCacheService;
                                String uri = track_item.uri;

                                // Cancel is sent only for QUEUED or DOWNLOADING entries, addressed
                                // to FileDownloader with the uri, the current time and the current
                                // cache file name; other states, or an unbound cache service, do
                                // nothing.
                                if (service.cacheMap != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = service.cacheMap.getStatus(uri);

                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancel_intent = new Intent("com.brameto.laguarmadamp3offline.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        cancel_intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", uri);
                                        cancel_intent.putExtra("com.brameto.laguarmadamp3offline.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancel_intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME",
                                                service.currentFilename);
                                        service.startService(cancel_intent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Play the track.
                        playTrackAt(option);
                        play_requested = true;
                        break;

                    case 16:
                        // Pause the track if the service is playing it.
                        if (audioService != null && playlist != null && isServicePlayingPlaylist() &&
                                playlist.isCurrentIndex(option)) {
                            // Pause and stop act only when the chosen row is the current track of
                            // this playlist while the service holds it, the same test that offered
                            // these entries.
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case 17:
                        // Stop the track if the service is playing it.
                        if (audioService != null && playlist != null && isServicePlayingPlaylist() &&
                                playlist.isCurrentIndex(option)) {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case 18:
                        // Reset the playback position of the track to the beginning.
                        if (audioService != null && playlist != null) {
                            boolean updated = false;

                            // For the current track of the service's list the service also seeks
                            // to 0; for other rows only the stored progress in the cache is reset.
                            // The list redraws only when something was updated.
                            if (isServicePlayingPlaylist() && playlist.isCurrentIndex(option)) {
                                audioService.startOffset = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(option), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(option), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Delete the cached file, if any, and update its entry in the cache.
                        if (playlist != null) {
                            AudioItem track_item = playlist.getItem(option);

                            if (track_item != null) {
                                // When bound the cache service deletes directly; otherwise an
                                // explicit DELETE intent starts it with the uri.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(track_item.uri);
                                    return true;
                                }
                                // Start the cache service with the delete request
                                intent = new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", track_item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                // Only the download-and-play and play entries count as plays for analytics.
                if (play_requested) {
                    // Send analytics event.
                    Analytics.logEvent("Audio", "Play", "Audio613067");
                }
            } else if (playlist != null) {
                // Show the track info
                AudioItem track_item = playlist.getItem(option);

                if (track_item != null) {
                    track_item.type.isStream();
                    // pendingTrack is stored before showDialog(3) because onPrepareDialog(3) reads
                    // it to start the fetch.
                    pendingTrack = track_item;
                    showDialog(3);
                }
            }
            // Every track entry returns true here, including cases that broke out of the switch
            // without acting.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, since onStart registers all receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.brameto.laguarmadamp3offline.R.string.Audio613067_activity_title);

        ViewStub stub = (ViewStub) findViewById(com.brameto.laguarmadamp3offline.R.id.music_controls);

        if (stub != null) {
            // The music_controls stub is replaced by the controls layout so the following lookups
            // for play, pause, prev, next, shuffle and repeat can find those views.
            stub.setLayoutResource(com.brameto.laguarmadamp3offline.R.layout.music_controls);
            // With no id, the inflated layout keeps the id of its own root instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                // Hide the view stub.
                stub.setVisibility(View.GONE);
            }
        }

        // The controls share one click listener, this activity, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton img;

        img = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.prev);

        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.next);

        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_shuffle);

        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(com.brameto.laguarmadamp3offline.R.id.indicator_repeat);

        if (img != null) {
            img.setOnClickListener(this);
        }

        // Initialize the playlist display.
        recyclerView = (RecyclerView) findViewById(com.brameto.laguarmadamp3offline.R.id.recycler);
        // The recycler is used without a null check, so the audio_main layout has to contain it.
        recyclerView.setHasFixedSize(true);

        // Create layout manager for playlist and use it
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoring_track_info = false;

        // The keys match those written in onSaveInstanceState. A parcelled pendingTrack means a
        // fetch was running, so track info counts as being restored even if the dialog was not yet
        // shown.
        if (savedInstanceState != null) {
            // Activity is restarting after being destroyed.
            restoring_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                restoring_track_info = true;
            }
            trackTitleText = savedInstanceState.getString("TrackInfoTitle");
            trackAlbumText = savedInstanceState.getString("TrackInfoAlbum");
            trackArtistText = savedInstanceState.getString("TrackInfoArtist");
            trackYearText = savedInstanceState.getString("TrackInfoYear");
            trackShoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescriptionText = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before the service connects and refreshPlaybackUi
            // replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if one was passed with the launching intent.
        Intent intent = getIntent();

        if (intent != null) {
            // The index is played later, by the service connection or by refreshAdapter, once both
            // the list and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the playlist manager is busy no new request is sent, so an expansion or load
        // already in progress is not duplicated.
        if (!Audio613067_PlaylistManager.isBusy(Audio613067.this)) {
            playlistExpandable = Playlist.isExpandable(Audio613067.this);

            if (playlistExpandable) {
                // An expandable list gets the refresh menu action. While track info is shown or
                // being restored, the saved list is requested with a maximum age of 0 instead of
                // one day.
                needRefreshAction = true;

                // Load the saved playlist asynchronously (accepted if up to 24 hours old)
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoring_track_info ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The playlist is fixed, so build it from the resource string arrays now.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio613067.this);

                // Same name as the one expandPlaylist sends, so both ways of building describe the
                // same list.
                expander.name = "Audio613067/playlist_1056544_804629_613067";
                expander.state = Playlist.PlaylistExpander.ExpanderState.QUEUED;

                // Set track information
                Resources resources = getResources();
                String[] tracks = resources.getStringArray(
                        com.brameto.laguarmadamp3offline.R.array.Audio613067_track_files);
                String[] titles = resources.getStringArray(
                        com.brameto.laguarmadamp3offline.R.array.Audio613067_track_titles);
                String[] descriptions = resources.getStringArray(
                        com.brameto.laguarmadamp3offline.R.array.Audio613067_track_descriptions);
                String[] track_types = resources.getStringArray(
                        com.brameto.laguarmadamp3offline.R.array.Audio613067_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.QUEUED;
                boolean cancelled = false;

                // The four arrays must have equal lengths. Example: 5 files, 5 titles, 4
                // descriptions and 5 types leave items null, and the playlist is built with no
                // items.
                if (tracks != null && titles != null && descriptions != null && track_types != null
                        && tracks.length == titles.length && tracks.length == descriptions.length
                        && tracks.length == track_types.length) {
                    expander.items = new ArrayList<>(tracks.length);

                    for (int i = 0, count = tracks.length; i < count; ++i) {
                        if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        // The type strings have to be AudioItem.Type constant names; any other
                        // text makes valueOf throw IllegalArgumentException.
                        AudioItem.Type track_type = AudioItem.Type.valueOf(track_types[i]);
                        AudioItem.Builder item_builder = new AudioItem.Builder();
                        item_builder.uri = tracks[i];
                        item_builder.title = titles[i];
                        item_builder.description = descriptions[i];
                        item_builder.type = track_type;
                        expander.items.add(item_builder.build());
                    }
                }

                // The timestamp and FINISHED state are set only when the loop was not cancelled.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis(); // Time in ms
                    expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }

                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The list takes the saved modes, so a fixed playlist starts with the user's last
                // shuffle and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                // refreshAdapter installs the list and may start automatic playback if the service
                // is already bound.
                refreshAdapter();
            }
        } else {
            // The playlist manager is busy. If this is a fresh start, determine whether the
            // playlist is expandable.
            if (savedInstanceState == null) {
                // Expandability is decided here only on a fresh start; after recreation the saved
                // PlaylistIsExpandable and NeedRefreshAction values stay in force.
                playlistExpandable = Playlist.isExpandable(Audio613067.this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner, which is deferred until the menu exists.
            if (Audio613067_PlaylistManager.isExpanding(Audio613067.this)) {
                showRefreshProgress();
            }
        }

        // Set volume to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads
        AdManager.loadAds(this, (LinearLayout) findViewById(com.brameto.laguarmadamp3offline.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The display rotation is recorded once per creation.
            displayRotation = display.getRotation();
        }

        // Set the icon colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // These are managed dialogs: the platform calls this once per id and keeps the dialog, so
        // the contents are filled in onPrepareDialog on each show, and removeDialog(3) drops the
        // progress dialog so it is rebuilt.
        switch (id) {
            case 2: {
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // Shown while the track info is being fetched. Canceling stops the fetch.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(com.brameto.laguarmadamp3offline.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceling stops the running fetch, forgets the track and discards the
                        // dialog; without a running fetch the platform just dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            Audio613067.this.trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.brameto.laguarmadamp3offline.R.menu.audio_list_options_menu, menu);

        // When enabled, share is always placed in the action bar with its icon; otherwise the item
        // is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(com.brameto.laguarmadamp3offline.R.id.share);

            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                mi.setIcon(com.brameto.laguarmadamp3offline.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.brameto.laguarmadamp3offline.R.id.share);
        }

        // The refresh item is kept only for expandable lists; a spinner requested earlier is shown
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.brameto.laguarmadamp3offline.R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.brameto.laguarmadamp3offline.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ads
        AdManager.loadAds(this, (LinearLayout) findViewById(com.brameto.laguarmadamp3offline.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled with interruption, and the track and service references are
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Going to the current track only shows the no-current-track message.
            case com.brameto.laguarmadamp3offline.R.id.goto_current_track:
                Toast.makeText(this, com.brameto.laguarmadamp3offline.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.brameto.laguarmadamp3offline.R.id.refresh: {
                // Refresh (re-expand) the playlist after saving the scroll and player state.
                savePlaybackState();
                expandPlaylist();

                // Send analytics event.
                Analytics.logEvent("Audio", "Refresh", "Audio613067");
                handled = true;
                break;
            }

            case com.brameto.laguarmadamp3offline.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.brameto.laguarmadamp3offline.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.brameto.laguarmadamp3offline.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.brameto.laguarmadamp3offline.R.id.share: {
                String track_text = "";

                // Preference order for the share text: the service's now-playing text when it is
                // prepared and the text is not no_track, with a shoutcast address appended; then
                // the playlist's current item; then the app name.
                if (audioService != null && audioService.isPrepared()) {
                    // The audio service has a track - use its now playing text.
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(com.brameto.laguarmadamp3offline.R.string.no_track))) {
                        track_text = getString(com.brameto.laguarmadamp3offline.R.string.listening_to, title);
                    }

                    AudioItem track_item = audioService.getCurrentItem();

                    if (track_item != null && track_item.isShoutcast()) {
                        // Append the stream address
                        if (track_text.length() > 0) {
                            track_text += " ";
                        }
                        track_text += track_item.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The player is not available, but the playlist has a current track.
                    track_text = buildTrackText(playlist.getCurrentItem());
                }

                if (track_text.length() == 0) {
                    track_text = getString(com.brameto.laguarmadamp3offline.R.string.listening_to,
                            AppInfo.getAppName(Audio613067.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track_text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so after setting the mode they are also
            // passed to the superclass.
            case com.brameto.laguarmadamp3offline.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.brameto.laguarmadamp3offline.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.brameto.laguarmadamp3offline.R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
        // Scroll position, player state and current track are saved on every pause, so
        // refreshAdapter can restore the scroll later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Update the track info dialog with the information stored in the fields
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    // A missing or empty title shows the track-has-no-title text instead.
                    title.setText((trackTitleText != null && trackTitleText.length() > 0) ? trackTitleText :
                            getString(com.brameto.laguarmadamp3offline.R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each of the five sections follows one pattern: heading, divider and text become
                // visible with the text set when the string is non-empty, and are gone otherwise.
                // Example: trackArtistText is empty after onTrackInfoLoaded, so the artist rows
                // disappear.
                if (trackArtistText != null && trackArtistText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtistText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackAlbumText != null && trackAlbumText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbumText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYearText != null && trackYearText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYearText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcastText != null && trackShoutcastText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcastText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackDescriptionText != null && trackDescriptionText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescriptionText);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position after layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start fetching the info for the pending track.
            AudioItem track_item = pendingTrack;

            // The fetch depends on the item kind: streams use StreamInfoTask, assets use
            // AssetInfoTask, anything else uses LocalInfoTask; each reports through a listener
            // that ends in onTrackInfoLoaded.
            if (track_item != null) {
                if (track_item.type.isStream()) {
                    // A stream address equal to lastBadHtml is not fetched again; the dialog
                    // closes through onTrackInfoLoaded with empty metadata.
                    if (isNewBadHtml(track_item.uri)) {
                        pendingTrack = track_item;
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamResultListener(this, track_item));
                        trackInfoTask = task;
                        task.execute(new String[]{track_item.uri});
                    } else {
                        // This address returned bad HTML last time; don't fetch it again.
                        onTrackInfoLoaded(track_item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = track_item;
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, track_item);

                    if (track_item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String asset_filename = track_item.uri;
                            String asset_path = playlist.folder;

                            // A non-empty playlist folder is prefixed: folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            if (asset_path != null && !"".equals(asset_path)) {
                                asset_filename = asset_path + "/" + asset_filename;
                            }
                            // openFd needs an asset stored uncompressed; a failure lands in the
                            // catch below, which clears the fetch state and posts the error
                            // runnable.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, track_item));
                            }
                        }
                    } else {
                        // File on storage
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        // A file on storage is passed to the task by its uri.
                        task.execute(new String[]{track_item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending track, as after a restore with nothing left to fetch, the
                    // progress dialog is closed and the failure shown on a later pass of the main
                    // loop.
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle mode option
        MenuItem mode_item = menu.findItem(com.brameto.laguarmadamp3offline.R.id.shuffle_mode);

        // The submenu entry matching the saved mode is checked each time the menu is prepared; an
        // unknown repeat mode falls back to the off entry.
        if (mode_item != null) {
            SubMenu submenu = mode_item.getSubMenu();

            if (submenu != null) {
                int checked_item = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        com.brameto.laguarmadamp3offline.R.id.shuffle_mode_off :
                        com.brameto.laguarmadamp3offline.R.id.shuffle_mode_on;
                MenuItem check_item = submenu.findItem(checked_item);

                if (check_item != null) {
                    check_item.setChecked(true);
                }
            }
        }

        // Set repeat mode option
        MenuItem repeat_mode_item = menu.findItem(com.brameto.laguarmadamp3offline.R.id.repeat_mode);

        if (repeat_mode_item != null) {
            SubMenu submenu = repeat_mode_item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int checked_item = com.brameto.laguarmadamp3offline.R.id.repeat_mode_off; // Default

                switch (repeat_mode) {
                    case ONE_TRACK:
                        checked_item = com.brameto.laguarmadamp3offline.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checked_item = com.brameto.laguarmadamp3offline.R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem check_item = submenu.findItem(checked_item);

                if (check_item != null) {
                    check_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the result of a storage permission request.
     *
     * @param requestCode  1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param permissions  Requested permissions.
     * @param grantResults Grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the operations sent by startSaveWithPermission; a denial, or
        // the empty result of a cancelled request, skips the save. The pending values are cleared
        // afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Reload or re-expand the playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed: status EXPANDED asks for a new expansion and SAVED
        // reloads the file if it is under a day old; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio613067_PlaylistManager.getStatus(Audio613067.this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the activity state.
     *
     * @param savedInstanceState Bundle object to store it in.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is stored only while a fetch runs; its presence makes onCreate treat track
        // info as being restored.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitleText);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbumText);
        savedInstanceState.putString("TrackInfoArtist", trackArtistText);
        savedInstanceState.putString("TrackInfoYear", trackYearText);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcastText);
        savedInstanceState.putString("TrackInfoDescription", trackDescriptionText);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.brameto.laguarmadamp3offline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.brameto.laguarmadamp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns whether the binding was started, which also tells onStop whether
            // there is anything to unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register to receive messages from the audio service. */
        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brameto.laguarmadamp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.laguarmadamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.laguarmadamp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.laguarmadamp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.laguarmadamp3offline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        /* Register to receive messages about setting the ringtone. */
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brameto.laguarmadamp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.laguarmadamp3offline.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* Register to receive playlist manager-related messages. */
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        /* Register to receive messages from the cache service. */
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.brameto.laguarmadamp3offline.AudioCache.broadcast.LOADED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The controls are drawn from whatever audioService holds now; the connection callback
        // redraws them again once the service is bound.
        refreshPlaybackUi();
    }

    /**
     * Save the playlist, unbind from the service and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio613067_PlaylistManager.isSavingOrExpanding(Audio613067.this)) {
            savePlaylist();
        }

        // A running sync is cancelled; its onPostExecute checks isCancelled and then leaves the
        // list alone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still waiting for its connection, or that lost it, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The service connection starts the blink again on the next start if still paused.
        stopBlinkTimer();

        // The cached views are dropped so the next updates look them up again in the current
        // layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Apply the toolbar swatch colors to the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int text_color) {
        // -1 means no swatch color; then the panel keeps its current background.
        if (color != -1) {
            // Use the swatch as the bottom control panel's background color
            toolbarColor = color;
            LinearLayout view = (LinearLayout) findViewById(com.brameto.laguarmadamp3offline.R.id.music_controls);

            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        // text_color may be -1, in which case applyThemeColors falls back to the toolbar theme's
        // text color.
        applyThemeColors(text_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout has to contain the recycler, the music_controls stub and the other
        // ids looked up in this class.
        setContentView(com.brameto.laguarmadamp3offline.R.layout.audio_main);
    }

    /**
     * Receives the result of setting a ringtone. Registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both the success and the error broadcast are received and ignored.
            if ("com.brameto.laguarmadamp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.brameto.laguarmadamp3offline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receiver for the playlist manager's replies, registered in onStart and unregistered in
     * onStop. Loaded and expanded lists replace the activity's playlist, a missing saved list
     * starts an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                /*
                A playlist was loaded. Apply the current repeat/shuffle settings to it, use it in
                the list, save it, and give it to the service if the service has no playlist or
                the same one.
                 */
                boolean music_play = false;

                // Computed before the field is replaced, so the comparison is against the list
                // being replaced: the service gets the new list only if it had none or was on the
                // old one.
                music_play = audioService != null ?
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist p = Audio613067_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    // The new list takes the modes from preferences, so loading never resets the
                    // user's shuffle or repeat choice.
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    // justUpdatePlaylistReferences carries the service's current track into the
                    // new list before the adapter draws it.
                    justUpdatePlaylistReferences(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back at once.
                    savePlaylist();

                    if (music_play) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // The controls are redrawn and, for a paused service on this list, the time
                    // blink restarts.
                    refreshPlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        // Playback is paused - blink the elapsed time.
                        startBlinkTimer();
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist - expand it.
                expandPlaylist();
            } else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                /*
                A playlist was expanded. Apply the current repeat/shuffle settings to it, use it in
                the list, and give it to the service if the service has no playlist or the same one.
                 */
                boolean music_play = false;

                // As for a loaded list, computed against the old playlist before it is replaced.
                music_play = audioService != null ?
                        audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist p = Audio613067_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    justUpdatePlaylistReferences(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (music_play) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist is saved
            } else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // The status extra has to hold a PlaylistManagerStatus constant name; valueOf
                    // throws for any other text.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(error);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bring the playlist's cache entries in line with the files and the player.
     */
    private void startCacheSync() {
        // Each call starts a new task and keeps only the latest in cacheSyncTask, which onStop
        // cancels; the task reads the activity through its audio field.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /**
     * Receiver for local broadcasts sent by the cache service. A cache file that has been loaded
     * into its map (LOADED) brings new entries, which are synced as on connecting.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any LOADED broadcast triggers a full sync, as on connecting.
            startCacheSync();
        }
    }

    /**
     * Receiver for local broadcasts sent by the audio service. Messages are ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this activity's playlist, so another
            // list playing does not change these controls.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.brameto.laguarmadamp3offline.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra has to be an AudioService.State constant name for valueOf.
                String state = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.STATE");

                intent.getIntExtra("com.brameto.laguarmadamp3offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed position,
                        // and stops any blink.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            seekBar = (SeekBar) findViewById(com.brameto.laguarmadamp3offline.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();

                        // A title other than no_track is blanked; a null or no_track title is left
                        // as is.
                        if (statusText == null ||
                                statusText.equals(getString(com.brameto.laguarmadamp3offline.R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing redraws the controls, which also restarts the per-second
                        // progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blink of the elapsed time.
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;

                    default:
                        break;
                }

                // Refresh the playlist, to display the track as playing/paused/stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // The list redraws so the rows show the track as playing, paused or stopped.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.brameto.laguarmadamp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; without a seek bar the update is skipped,
                // label included.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brameto.laguarmadamp3offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brameto.laguarmadamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is blanked only when the
                // service is stopped and the title already shows something other than no_track;
                // otherwise it is shown.
                if (text != null && text.length() != 0) {
                    if (audioService == null || audioService.getState() != AudioService.State.Stopped || statusText == null ||
                            statusText.equals(getString(com.brameto.laguarmadamp3offline.R.string.no_track))) {
                        // Assign
                    } else {
                        // The service is stopped and the activity had already set its label.
                        text = "";
                    }
                } else {
                    text = getString(com.brameto.laguarmadamp3offline.R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.brameto.laguarmadamp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.brameto.laguarmadamp3offline.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.ERROR_MESSAGE");

                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Synchronizes the cache entries of the playlist's tracks with the cached files and the
     * service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; startCacheSync sets it before execute.
         */
        Audio613067 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields and cache service
            // directly from there.
            Playlist current_playlist = audio.playlist;
            boolean changed = false;

            if (current_playlist != null && audio.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean available = false;

                // Read-only storage counts as available, since the checks only test whether cached
                // files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    available = true;
                }
                // Network state is read once per run and decides whether queued entries start
                // downloading.
                boolean can_download = NetworkUtil.isConnected();

                if (audio.audioService != null) {
                    // is_showing_list tells whether the service holds this activity's playlist;
                    // only then does the service's current item mark a playing row.
                    boolean is_showing_list = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem playing_track;

                    if (is_showing_list) {
                        playing_track = audio.audioService.getCurrentItem();
                    } else {
                        // When the service is on another list, an empty item is used instead;
                        // is_showing_list being false already rules out the status updates for a
                        // current track.
                        playing_track = AudioItem.empty();
                    }

                    int count = audio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = audio.playlist.getItem(i);

                        if (track != null) {
                            String filename = track.uri;
                            // Is this the track that the service is on?
                            boolean is_playing_track;

                            if (playing_track != null && track.uri != null && playing_track.uri != null) {
                                // Uris are normalized by AudioItem.normalizeUri and compared
                                // ignoring case, so spelling differences of the same address still
                                // match.
                                is_playing_track = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(playing_track.uri));
                            } else {
                                is_playing_track = false;
                            }

                            if (audio.audioCacheService.hasItem(filename)) {
                                CacheItem cache_item = audio.audioCacheService.getItem(filename);

                                // A cached entry whose file is missing, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cache_item.cached) {
                                    // Reset the entry if the cached file can't be found.
                                    if (!(available && audio.cachedFileExists(cache_item.filename))) {
                                        audio.audioCacheService.setItemDownloaded(filename, false);
                                        changed = true;
                                    }
                                } else if (cache_item.status == CacheItem.Status.DOWNLOADED) {
                                    // Mark as cached if the downloaded file exists; otherwise reset.
                                    if (available && audio.cachedFileExists(cache_item.filename)) {
                                        audio.audioCacheService.setItemDownloaded(filename, true);
                                    } else {
                                        audio.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cache_item.status;

                                // Queued entries start downloading only with a network connection
                                // and only for downloadable non-stream tracks; a PLAYING or
                                // STREAMING entry that is not the service's current track of this
                                // list is set to STOPPED.
                                if (can_download && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        audio.audioCacheService.downloadIfMissing(track.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!is_showing_list || !is_playing_track)) {
                                    // The service is no longer playing this track.
                                    audio.audioCacheService.setItemStatus(filename, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service's state, whether or not the track had a cache entry
                            // before.
                            if (is_showing_list && is_playing_track) {
                                CacheItem.Status status;

                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        // A current track that neither plays nor pauses keeps its
                                        // entry unchanged.
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                audio.audioCacheService.setItemStatus(filename, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states in the cache are
                    // left as they are.
                    int count = audio.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String filename = item.uri;

                        if (audio.audioCacheService.hasItem(filename)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(filename);

                            if (cacheItem.cached) {
                                // Reset the entry if the cached file can't be found.
                                if (available && audio.cachedFileExists(cacheItem.filename)) {
                                    // A cached entry whose file is present needs no change and is
                                    // skipped.
                                    continue;
                                }
                                audio.audioCacheService.setItemDownloaded(filename, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                // Mark as cached if the downloaded file exists; otherwise reset.
                                if (available && audio.cachedFileExists(cacheItem.filename)) {
                                    audio.audioCacheService.setItemDownloaded(filename, true);
                                } else {
                                    audio.audioCacheService.setItemStatus(filename, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // changed is true when any entry was updated, which tells onPostExecute to redraw.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn on the main thread, and only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play the specified track from the list. The track index is passed as an intent extra.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            // The playlist's cursor moves before the service is told, so the list and the play
            // intent agree on the current track.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        // The item is looked up in the adapter's playlist, the list on screen; no adapter or no
        // adapter list leaves nothing to play.
        item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null;

        if (item != null && this.audioService != null) {
            // The audioService will now use this list as the active one.
            this.audioService.setPlaylist(playlist);
            this.audioService.startOffset = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.brameto.laguarmadamp3offline.extra.TRACK_INDEX", track);

            startService(intent);

            // Look up the track title view again on the next update.
            trackTitleView = null;

            // Unbound, the activity binds with the play intent and the connection callback
            // redraws; bound, the controls are redrawn at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Ask the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The EXPAND request goes to the playlist manager with a template list set beforehand
        // through setCurrentPlaylist; the result returns as PLAYLIST_EXPANDED or ERROR to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio613067_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio613067/playlist_1056544_804629_613067";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same id onCreate gives a fixed playlist.
        expander.id = getClass().getName();

        // Hand the playlist settings to the playlist manager.
        Audio613067_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array resources and the file name go with the request, and SAVE_AFTER_EXPANDING
        // asks for the result to be stored under the file name that LOAD requests use.
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILES_RES_ID",
                com.brameto.laguarmadamp3offline.R.array.Audio613067_track_files);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.TITLES_RES_ID",
                com.brameto.laguarmadamp3offline.R.array.Audio613067_track_titles);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.brameto.laguarmadamp3offline.R.array.Audio613067_track_descriptions);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.brameto.laguarmadamp3offline.R.array.Audio613067_track_types);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", "Audio613067_playlist.json");

        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an expansion error.
        showRefreshProgress();
    }

    /**
     * Show the current playlist in the list, restore the scroll position and start any
     * pending automatic playback.
     */
    private void refreshAdapter() {
        // Without a recycler there is nothing to show and automatic playback also waits.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // listIndex is the row savePlaybackState stored, or 0 when none was stored.
            int scroll_position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scroll_position);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto-play if requested and the service is not already busy with this playlist.
            if (autoPlayTrack >= 0) {
                // Automatic playback runs only when the service is stopped, or paused on a
                // different list. Example: the service paused on this same list keeps its position
                // and nothing is started; the request is still consumed.
                boolean reloaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !reloaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns before clearing autoPlayPending,
                // which is already false in that case.
                if (!autoPlayPending) {
                    return;
                }
                boolean reloaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !reloaded)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Get and return the preferences for the audio activity.
     *
     * @return Shared preferences.
     */
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes are stored in this preference file under PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.brameto.laguarmadamp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the saved repeat mode from shared preferences and return it.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences shared_prefs = getAudioPreferences();
        // A missing key yields OFF; a stored text that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException.
        Playlist.RepeatMode repeat = shared_prefs != null ? Playlist.RepeatMode.valueOf(shared_prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;

        // Repeat mode is not set in preferences. Check playlist. Then player. If not there, use
        // the default of Off.
        if (repeat == null) {
            // Reached only when no preferences object is returned; then the activity's list, the
            // service and OFF are tried in turn.
            if (this.playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Get the saved shuffle mode from shared preferences and return it.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences shared_prefs = getAudioPreferences();
        // A missing key yields SEQUENTIAL; a stored text that is not a ShuffleMode name makes
        // valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffle = shared_prefs != null ? Playlist.ShuffleMode.valueOf(shared_prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        // Shuffle mode is not set in preferences. Check playlist. Then player. If not there, use
        // the default of Sequential.
        if (shuffle == null) {
            // Reached only when no preferences object is returned; then the activity's list, the
            // service and SEQUENTIAL are tried in turn.
            if (this.playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Save the list scroll position, the player state and the current track.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is fully visible, for example while the list is empty; that is stored as 0.
            int first_visible_list_item = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (first_visible_list_item == RecyclerView.NO_POSITION) {
                first_visible_list_item = 0;
            }

            // getPreferences uses this activity's own preference file, separate from
            // getAudioPreferences; refreshAdapter reads listIndex back from it.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first_visible_list_item);

                    if (playlist != null) {
                        // playerState is stored by enum name, and currentTrack may be -1 when no
                        // track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is using this activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // isSameAs decides the match, so this is true whether the service is playing, paused or
        // stopped, as long as it holds this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * @return true if the app may modify system settings.
     */
    private boolean canWriteSettings() {
        // Below Android 6.0 changing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return true unless the device is known to have no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        boolean pending;
        // With the menu item present a spinner replaces its icon; without it the request is
        // remembered in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            MenuItemCompat.setActionView(refreshMenuItem, progress);
            pending = false;
        } else {
            // Show the progress once the menu item exists.
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // A null action view brings back the item's icon, and the pending request is dropped
            // as well.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Update the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(com.brameto.laguarmadamp3offline.R.id.seekbar);

        if (seekBar != null) {
            // The controls follow the service only while it holds this playlist; otherwise
            // everything is reset to the idle state below.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so progress values are playback
                    // positions in the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // A fresh now-playing text is applied only when no title view is cached yet or
                    // the title shows nothing or no_track, so a message already shown is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(com.brameto.laguarmadamp3offline.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String position_text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        position_text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        position_text = "0:00";
                    }
                    setCurrentTimeText(position_text);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // The per-second progress updates start only while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list; the
                        // setProgress calls from the runnable and the receivers pass fromUser
                        // false and are ignored.
                        if (fromUser && Audio613067.this.audioService != null) {
                            if (Audio613067.this.isServicePlayingPlaylist()) {
                                Audio613067.this.audioService.seekTo(progress);
                            }
                            Audio613067.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state: bar disabled and at 0, play button, zero times, no_track title and no
            // blink, then the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.brameto.laguarmadamp3offline.R.string.no_track));
            stopBlinkTimer();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.SAVE", null,
                this, Audio613067_PlaylistManager.class);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", "Audio613067_playlist.json");
        // The list is handed to the manager through setCurrentPlaylist before the SAVE request is
        // started.
        Audio613067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Start blinking the elapsed time, if not already blinking.
     */
    private void startBlinkTimer() {
        if (timeBlinkTimer != null) {
            RepeatingTimer timer = timeBlinkTimer;

            // The running flag keeps a second call from posting the task twice while it is already
            // blinking.
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Stop blinking the elapsed time and leave it visible.
     */
    private void stopBlinkTimer() {
        // Works only once the elapsed-time view has been found, and leaves the time visible so it
        // does not stay hidden mid-blink.
        if (timeBlinkTimer != null && timeCurrentView != null) {
            RepeatingTimer timer = timeBlinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
