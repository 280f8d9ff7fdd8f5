/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * SharedPreferences, so the static getStatus(), isBusy() and related checks can be answered from
 * any component without a service instance. The working playlist lives in a static field shared
 * across requests: a successful load or expand replaces it, and expand and save both act on
 * whatever it holds, so a load or setCurrentPlaylist call must come first. Cancel requests are
 * caught in onStartCommand on the main thread and reach the running request through volatile
 * fields.
 */
package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio613067_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, which is why
     * this field and the next ones are volatile.
     */
    private volatile boolean cancelled;
    /**
     * The file being read or written by the current request. It is kept in a field so that
     * onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives the service instance that produced it and can be shared with other
     * classes through the getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status. setStatus keeps it in step with the stored preference, and
     * broadcastError reads it.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        return "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.";
    }

    public Audio613067_PlaylistManager() {
        super(Audio613067_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns the status last stored by setStatus, or UNKNOWN when nothing is stored. valueOf
     * needs the stored string to be a constant's name, and setStatus only ever stores names.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper ctx)
    {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            status = PlaylistManagerStatus.valueOf(
                    settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio613067_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Busy means loading or expanding. A save in progress does not count here; isSavingOrExpanding
     * covers that case.
     */
    static boolean isBusy(ContextWrapper ctx)
    {
        PlaylistManagerStatus currentStatus = getStatus(ctx);
        if ((currentStatus == PlaylistManagerStatus.LOADING) ||
                (currentStatus == PlaylistManagerStatus.EXPANDING))
        {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        if ((getStatus(ctx) == PlaylistManagerStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistManagerStatus currentStatus = getStatus(ctx);
        if ((currentStatus == PlaylistManagerStatus.SAVING) ||
                (currentStatus == PlaylistManagerStatus.EXPANDING))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so only receivers registered with
        // LocalBroadcastManager in this app receive them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file write is left alone. Otherwise a read or write in
        // progress is marked CANCELLED, and a pending or running expansion is cancelled before the
        // service shuts down.
        if (((status != PlaylistManagerStatus.SAVING) &&
                (playlistFile != null)) &&
                ((playlistFile.state == Playlist.PlaylistFile.FileState.READING) ||
                        (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING)))
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the playlist through a PlaylistFile to app-private storage, replacing any file with
     * that name. A null playlist, or a null or empty name, reports ERROR_SAVING at once. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the filename. Any IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playList, String filename)
    {
        if ((playList == null) ||
                (filename == null) || filename.equals(""))
        {
            // Can't save!
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playList);
        if (playlistFile == null)
        {
            return;
        }
        try
        {
            DataOutputStream out = null;
            try
            {
                // The state moves from WRITING to WRITTEN on success, or to FAILED on an
                // IOException, which is rethrown so the outer catch sets the error status.
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, MODE_PRIVATE)));
                playlistFile.save(out);
                playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
            }
            catch (IOException ie)
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                throw ie;
            }
            finally
            {
                // The nested finally makes close() run even if flush() throws; either exception
                // still reaches the outer catch.
                if (out != null)
                {
                    try
                    {
                        out.flush();
                    }
                    finally
                    {
                        out.close();
                    }
                }
            }
            // Reached only after save, flush and close all succeeded. The return below keeps the
            // error lines at the end for the catch path only.
            setStatus(PlaylistManagerStatus.SAVED);
            // Broadcast an Intent with the Playlist filename in it, which
            // interested listeners can receive, via the LocalBroadcastManager.
            Intent intent = new Intent();
            intent.setAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status field, so callers must set the error status first. The filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an Intent with the PlaylistManagerStatus (and the playlist
        // filename or an ID string) in it, which interested listeners can
        // receive, via the LocalBroadcastManager.
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, failed, stale, missing or
     * unreadable. Stale, missing and unreadable each set their own status; cancelled or FAILED
     * returns without changing the status. On success it sets FRESH and notifies AudioService
     * before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // Kept in a field so that a cancel request or onDestroy() can mark it
        // as cancelled.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null)
        {
            return null;
        }
        Playlist playlist = null;

        try
        {
            // The time is taken before loading, so the file's age is measured from the start of
            // the request.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() ||
                    playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
            {
                return null;
            }

            // A file older than maxAgeMilliSecs (or dated in the future) is
            // considered stale.
            long fileAge = now - playlistFile.timestamp;
            // A maxAgeMilliSecs of 0 or less turns the check off. Example: with a one-day limit of
            // 86,400,000 ms, a file saved two days earlier has fileAge 172,800,000 and is STALE.
            if ((maxAgeMilliSecs > 0) &&
                    ((fileAge < 0) || (fileAge > maxAgeMilliSecs)))
            {
                setStatus(PlaylistManagerStatus.STALE);
                return null;
            }

            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistManagerStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException exception)
        {
            setStatus(PlaylistManagerStatus.NOT_FOUND);
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
            setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }

        return playlist;
    }
    /**
     * commit() writes synchronously, so the stored status is already in place before any broadcast
     * sent after this call.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
                "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the limit is one day. createLoadIntent puts 0, which
                // turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.brameto.laguarmadamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || filename.equals("")) {
                    // Can't load
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after loading and wins even when a playlist was loaded,
                // because the file or expander may have been marked part-way through.
                if (cancelled ||
                        (((playlistFile != null) && playlistFile.isCancelled()) ||
                                ((playlistExpander != null) && playlistExpander.isCancelled())))
                {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (playlist != null)
                {
                    // Set the current playlist to the loaded playlist
                    // Broadcast an Intent with the Playlist filename in
                    // it, which interested listeners can receive, via
                    // the LocalBroadcastManager.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist() see
                    // the new playlist.
                    currentPlaylist = playlist;
                    resultIntent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", filename);
                    resultIntent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
                else
                {
                    // Broadcast an Intent with an error which interested listeners can
                    // receive, via the LocalBroadcastManager.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(
                            "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING still set when the file ended as FAILED.
                    resultIntent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.STATUS", status.name());
                    resultIntent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist retPlaylist = null;
                Resources resources = null;
                // Expands the playlist left by an earlier load, expand or setCurrentPlaylist call.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistName = basePlaylist.id;
                    // The four extras are string-array resource ids for file links, titles,
                    // descriptions and track types. They are read and passed to the expander in
                    // that order.
                    int filesXMLId = intent.getIntExtra(
                            "com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesXMLId = intent.getIntExtra(
                            "com.brameto.laguarmadamp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsXMLId = intent.getIntExtra(
                            "com.brameto.laguarmadamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesXMLId = intent.getIntExtra(
                            "com.brameto.laguarmadamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // instead of writing.
                    boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(
                            "com.brameto.laguarmadamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Catches a cancel that arrived before expansion starts. A cancel during
                    // expansion is seen through the expander further down.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileLinks = resources.getStringArray(filesXMLId);
                                String[] titles = resources.getStringArray(titlesXMLId);
                                String[] descriptions = resources.getStringArray(descriptionsXMLId);
                                String[] trackTypes = resources.getStringArray(trackTypesXMLId);
                                // The expanded playlist carries over the base playlist's info,
                                // extras, options and properties.
                                playlistExpander.info = basePlaylist.info;
                                playlistExpander.extras = basePlaylist.extras;
                                playlistExpander.options = basePlaylist.options;
                                playlistExpander.properties = basePlaylist.properties;
                                retPlaylist = playlistExpander.expandPlaylist(fileLinks, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked even when a result came back, so a cancel during expansion discards
                    // that result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        // Broadcast an Intent with an error which interested listeners can
                        // receive, via the LocalBroadcastManager.
                        broadcastError(null, playlistName);
                        return;
                    }
                    // The order is: status EXPANDED, AudioService notified, current playlist
                    // replaced, broadcast sent, then the optional save, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (retPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(retPlaylist);
                        // Broadcast an Intent with the Playlist ID in it, which
                        // interested listeners can receive, via the LocalBroadcastManager.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(
                                "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = retPlaylist;
                        resultIntent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.PLAYLIST_ID",
                                retPlaylist.id);
                        broadcastManager.sendBroadcast(resultIntent);

                        if (savePlaylist) {
                            savePlaylist(retPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        // Broadcast an Intent with an error which interested listeners can
                        // receive, via the LocalBroadcastManager.
                        broadcastError(null, playlistName);
                    }
                } else {
                    // No current playlist to expand!
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    // Broadcast an Intent with an error which interested listeners can
                    // receive, via the LocalBroadcastManager.
                    broadcastError(null, null);
                    return;
                }
            }
            else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.SAVE".equals(action)) {
                // Marked SAVING before the filename is checked. savePlaylist then sets SAVING
                // again, or ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel can take effect while the worker is inside
     * onHandleIntent. Every intent, the cancel included, is still queued by super.onStartCommand,
     * and onHandleIntent ignores the cancel when it reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Set the cancelation flag in this Service, the PlaylistFile and/or the
            // PlaylistExpander (whichever are in use) then stop this Service.
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf() leads to onDestroy(), which checks again for a file or expander still in
            // progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns the staleness check off, so any
     * stored copy is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(
                "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.LOAD",
                null, ctx,
                Audio613067_PlaylistManager.class);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
