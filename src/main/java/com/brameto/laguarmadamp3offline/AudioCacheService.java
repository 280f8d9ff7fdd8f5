/*
 * Tracks downloaded audio items in an AudioCacheMap for each named cache file, and coordinates
 * separate services that download files, load and save maps, and record downloads into cache files
 * that are not current. Requests arrive as start intents or as direct calls through the
 * AudioCacheApi binder. Results come back as local broadcasts handled by four inner receivers,
 * which update item status, a set of pending keys and a count of active downloads, and re-announce
 * each event under this service's own broadcast actions. Every status change is timestamped. When
 * the active count falls to zero, the current map is saved if it changed after the last save, and
 * the foreground notification is removed. Maps reach the saver through a static registry keyed by
 * cache file name, which startSaver fills before it starts the saver with only the name.
 */
package com.brameto.laguarmadamp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query and setter delegates to cacheMap, and each has a fallback for when
 * onDestroy has set cacheMap to null: an empty item, false, or an empty path.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is in cacheMap. Each downloader receiver branch compares
     * the AUDIO_CACHE_FILENAME extra against it to decide whether a download belongs to the
     * current map. It stays empty until selectCache sets it.
     */
    String currentFilename = "";
    /**
     * Name the loader is running for. loadCache ignores a second request for the same name while
     * it is set, and the loader receiver clears it on a matching result.
     */
    private String loadingFilename;
    /**
     * Name the saver is running for. startSaver skips a request for the same name, and the saver
     * receiver acts only on broadcasts that carry this name.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Milliseconds of the last status change or load. isChanged compares it with lastSavedTime, so
     * a change at 1000 after a save at 900 counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFilename. A cancelled or failed save leaves
     * it unchanged, so the map still counts as changed.
     */
    private long lastSavedTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. The set is created on first use, and each removal sets it
     * back to null once it is empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once for each download that startDownload hands to the downloader, and lowered when a
     * download ends. Each decrement is clamped at zero, and reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;
    /**
     * Optional extra listener. When set, it gets each key and status after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * A cache file name to load once the running save ends. The saver receiver loads it and clears
     * it. loadCache also clears it when it starts that same name itself, so the file is not loaded
     * twice.
     */
    private String queuedLoadFilename = "";
    /**
     * Static, so registered maps outlive a single service instance. It is created lazily as a
     * ConcurrentHashMap by setCacheMap, and it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns the map's deletion result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be removed.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, path);
            } else {
                notifyErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after mapListener, so the listener passed here is already set, because field
     * initializers run in order. onCreate keeps this map unless it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to every map that becomes current, and detached by closeCache and onDestroy.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Stamping the time makes isChanged true, so the next saveIfChanged writes this
            // change.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers can rebuild it with valueOf.
            intent.putExtra("com.brameto.laguarmadamp3offline.extra.STATUS", status.name());
            intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }

        }
    };

    private boolean isChanged() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * ArraySet ignores duplicates, so adding the same key twice keeps one entry, and one removal
     * clears it.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(key);
    }

    /**
     * Reads a per-file flag stored as "notfound_" plus the name in the service's private
     * preferences. An empty name or a missing flag gives false. A null name throws, because
     * length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes in the background, but later reads in
     * this process already see the new value. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Null-safe membership test. It is false when the set is null (no pending downloads) or when
     * the key is null.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Saves the current map under the given name. startSaver drops the call for a null or empty
     * name, or when a save under that name is already running.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * Stops serving the map of that file: its listeners are detached, as in onDestroy. The registry
     * keeps the map, so a save that is still running can write it.
     */
    final void closeCache(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            // The service's cacheMap field is left as it is. If this map is the current one, it
            // stays current but no longer reports status changes or deletions.
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * @return The path of the cached file with this name, in the current map's directory.
     */
    final String getCacheFilePath(String filename) {
        // The path joins the current map's directory with the name. For example, directory D and
        // "a.mp3" give D followed by a separator and "a.mp3". With no map the result is an empty
        // string.
        return this.cacheMap != null ? new File(this.cacheMap.getDirectory(), filename).getPath() : "";
    }

    final void loadCache(String filename) {
        // A repeat request for the name already loading is ignored until a loader result clears
        // loadingFilename. loadingFilename is set before the loader starts, so a reentrant call is
        // also ignored.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            // The queued name is cleared because the load it asked for has now begun.
            if (filename.equals(this.queuedLoadFilename)) {
                this.queuedLoadFilename = "";
            }
        }

    }

    /**
     * When no map is registered for the name, a fresh empty map becomes current, is registered,
     * and the loader is started to fill it. When a map is registered, it becomes current and gets
     * both listeners. With mergeCurrent it first merges the map that was current.
     */
    final void selectCache(String filename, boolean mergeCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
            this.cacheMap.statusListener = this.cacheStatusListener;
            setCacheMap(filename, this.cacheMap);
            // Until the loader reports back, the new empty map is current and collects any status
            // changes made meanwhile.
            this.loadCache(filename);
        } else {
            map.deleteListener = this.mapListener;
            map.statusListener = this.cacheStatusListener;
            // The merge is skipped when the registered map is already the current object, since
            // that would merge a map with itself, and when there is no current map.
            if (mergeCurrent && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }

            this.cacheMap = map;
        }

        // Set in both branches. From here on, downloader broadcasts tagged with this name are
        // treated as belonging to the current map.
        this.currentFilename = filename;
    }

    /**
     * Tells local listeners that the download for this key finished at the given path.
     */
    final void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same extras as DOWNLOADED, but it is sent both when an async file delete succeeds and
     * from mapListener.
     */
    final void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", key);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra carries the item key or the cache file name, whichever the caller has, and
     * the message is usually a localized string.
     */
    final void notifyErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error with no message and an empty FILE extra, for failures that are not tied to one
     * item, such as a load or save that failed.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map, an empty CacheItem is returned, not null, so callers can read it without a null
     * check.
     */
    public final CacheItem getItem(String key) {
        return  this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return this.cacheMap != null ? this.cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return this.cacheMap != null ? this.cacheMap.isCached(key) : false;
    }

    public final String getCachePath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Passes overwrite as false, so an item already cached whose file still exists is reported as
     * ALREADY_IN_CACHE and is not fetched again.
     */
    public final boolean downloadIfMissing(String url) {
        return this.startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file on disk, or
     * handed to the downloader. Returns false when there is no map, the URL is null or empty, or
     * no network is available.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playAction) {
        // Checked first, so a second request for the same URL neither queues another download nor
        // raises the active count.
        if (this.isPending(url)) {
            return true;
        } else {
            String filePath;
            if (this.cacheMap != null && url != null && url.length() > 0) {
                // An item marked as cached whose file is gone from disk falls through to a fresh
                // download under a new path.
                if (!overwrite && this.cacheMap.isCached(url)) {
                    filePath = this.cacheMap.getPath(url);
                    if ((new File(filePath)).exists()) {
                        // Setting READY notifies the status listener, which stamps lastChangeTime,
                        // so this counts as a change to save.
                        this.cacheMap.setStatus(url, CacheItem.Status.READY);
                        Intent alreadyCached = new Intent();
                        alreadyCached.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyCached.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", url);
                        alreadyCached.putExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH", filePath);
                        this.broadcastManager.sendBroadcast(alreadyCached);
                        return true;
                    }
                }

                if (NetworkUtil.isNetworkAvailable()) {
                    // Only a download that really starts raises the counter and goes to the
                    // foreground; the early returns above and below leave both as they were.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    ++this.activeDownloads;
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The directory is created before the path is generated, and the path is
                    // stored in the map before the intent reads it back. A failed mkdirs is not
                    // checked here.
                    filePath = this.cacheMap.generatePath(url);
                    this.cacheMap.setPath(url, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", url);
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH", this.cacheMap.getPath(url));
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was current when it started. If
                    // another file has become current by the time it finishes, the receivers hand
                    // the result to the updater.
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playAction != null) {
                        intent.putExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY_INTENT", playAction);
                    }

                    // The downloader always receives false for OVERWRITE. The overwrite parameter
                    // only decides whether the already-cached check above is skipped.
                    intent.putExtra("com.brameto.laguarmadamp3offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.brameto.laguarmadamp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(intent);
                    // The key is added after startService. Together with the counter raised above,
                    // this makes the key count as one active download until a receiver removes it.
                    this.addPendingDownload(url);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each setter below is a no-op when there is no current map.
     */
    public final void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }

    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }

    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }

    }

    /**
     * The parameter is used as an item key, and the DELETE action passes a URL. Returns false when
     * there is no map, the key is null or empty, no network is available, or the item is not
     * cached. Otherwise it returns true, even before an async delete has finished.
     */
    public final boolean deleteCache(String filename) {
        if (this.cacheMap != null && filename != null && filename.length() > 0 && NetworkUtil.isNetworkAvailable()) {
            if (!this.cacheMap.isCached(filename)) {
                return false;
            } else {
                final String filePath = this.cacheMap.getPath(filename);
                // An item with no recorded path is left unchanged, yet the method still reports
                // true.
                if (filePath != null && filePath.length() > 0) {
                    // An existing file is deleted in the background. Only on success are the
                    // item's downloaded flag cleared, its status set to READY and a DELETED
                    // broadcast sent. A failure sends an error naming the path.
                    if ((new File(filePath)).exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean deleted) {
                                if (deleted) {
                                    AudioCacheService.this.cacheMap.setDownloaded(filename, false);
                                    AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                                    AudioCacheService.this.notifyDeleted(filename, filePath);
                                } else {
                                    AudioCacheService.this.notifyErrorFor(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                }

                            }
                        })).execute(new String[]{filePath});
                    } else {
                        // When the file is already gone, the item is reset directly and no DELETED
                        // broadcast is sent.
                        this.cacheMap.setDownloaded(filename, false);
                        this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    // Merges the loaded cache map into the current one, then deletes its file and marks it as gone.
    private boolean mergeCache(String filename) {
        // Only a file other than the current one can be merged in, and only when a map is
        // registered under its name.
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = this.mapListener;
                map.statusListener = this.cacheStatusListener;
                // merge is called on the loaded map with the current map, and then the loaded map
                // replaces the current one.
                if (map != this.cacheMap && this.cacheMap != null) {
                    map.merge(this.cacheMap);
                }

                this.cacheMap = map;
                // The combined map is registered under the current name, so the current cache
                // file's entry now points at it.
                setCacheMap(this.currentFilename, this.cacheMap);

                // Resolves the name inside the app's private files directory. The delete runs in
                // the background, and its result is ignored.
                final File file = this.getFileStreamPath(filename);
                final String cachePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                        }
                    });
                    task.execute(new String[]{cachePath});
                }

                // Marks the merged file so isNotFound reports it from now on, then drops its
                // registry entry so getCacheMap no longer finds it.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Saves only when a status change or load happened after the last successful save, and always
     * under the current name.
     */
    private void saveIfChanged() {
        if (this.isChanged()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }

    }

    /**
     * A null map removes the entry for the name. A null or empty name is ignored. The inner null
     * check always passes once the map has been created above.
     */
    public static void setCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }

            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * The map is registered before the saver starts, because the intent carries only the name.
     * Setting savingFilename blocks a second save of the same name until a saver result clears it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            setCacheMap(filename, cacheMap);
            intent.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
            this.savingFilename = filename;
            // On API 26 and later, ContextCompat starts it as a foreground service, and on older
            // versions it uses startService.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * Built once and reused, so each progress update changes only its text and bar. The
     * "audio_cache" channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, because every
        // notify method and receiver uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId;
        // Notification channels exist only on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "audio_cache";
            CharSequence name = this.getString(R.string.audio_manager_notification_channel);
            // Low importance with no lights, vibration or badge keeps download progress quiet, and
            // VISIBILITY_SECRET hides it on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that a field initializer or earlier call already set up, and replaces only a
        // missing map or the shared EMPTY one.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }

        this.cacheMap.statusListener = this.cacheStatusListener;
        // Each receiver is registered at most once per instance. onDestroy unregisters it and sets
        // the field back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // The busy marker is reset together with registration, so a leftover name cannot
                // block the first startSaver.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Likewise for loading, so the first loadCache for any name can start.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before cacheMap is set to null. Otherwise a late
        // broadcast could reach a receiver branch that dereferences cacheMap.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This runs after the saver receiver is gone, so this instance never hears the result of
        // the final save. The map stays reachable through the registry, where startSaver put it.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        // From here on, the API methods return their no-map fallbacks.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An unknown action is ignored.
        String action = intent.getAction();
        if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file when one is set.
            // Otherwise the empty name makes startSaver do nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // ONLY_IF_CHANGED defaults to false, which forces a save even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.isChanged()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }

            // The same fallback applies, and loadCache ignores an empty name or one that is
            // already loading.
            this.loadCache(filename);
        } else {
            if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.SET_ITEM")) {
                // Nothing to do
            } else if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY_INTENT");
                // The boolean result is dropped, so a request made with no network or no map is
                // silently ignored.
                this.startDownload(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.brameto.laguarmadamp3offline.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                this.deleteCache(url);
            }
        }

        // The system does not recreate the service with a null intent. The action lookup at the
        // top relies on getting a non-null intent.
        return START_NOT_STICKY;
    }

    /**
     * Handles saver results only when they name the save in progress. Each outcome clears
     * savingFilename and then starts any queued load, so a queued load begins only after that save
     * has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only success advances lastSavedTime. After a cancel or error, isChanged
                    // stays true and the next saveIfChanged tries again.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.brameto.laguarmadamp3offline.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(saved);
                    AudioCacheService.this.savingFilename = "";
                    // The queued load is started after savingFilename is cleared, and the queue is
                    // then emptied.
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles results from the updater, which records downloads that finished for a cache file
     * other than the current one. Its outcomes release pending keys and the active count in the
     * same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", false);
                    // Autoplay is sent here, and not in the downloader receiver, for downloads
                    // that belonged to another cache file. A PendingIntent that was already
                    // cancelled is ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // If the downloader receiver already released this key, only the DOWNLOADED
                    // broadcast is sent, so the counter is not lowered twice.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.notifyDownloaded(key, path);
                        // For example, with two active downloads this leaves one. At zero, the map
                        // is saved if changed and the foreground notification is removed.
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.notifyDownloaded(key, path);
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.KEY");
                // A cancel or error for a key that is not pending is ignored entirely.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }

        }
    }

    /**
     * Handles loader results. A plain load is accepted only for the current file. A
     * MERGE_AND_DELETE load folds another file's map into the current one through mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;
            String filename;
            if ("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        // A plain load result for a file that is no longer current is dropped
                        // without a broadcast.
                        if (filename.equals(AudioCacheService.this.currentFilename)) {
                            // mergeCurrent is true, so changes collected while the loader ran are
                            // merged into the registered map when the two differ.
                            AudioCacheService.this.selectCache(filename, true);
                            if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                                AudioCacheService.this.queuedLoadFilename = "";
                            }

                            // Stamping the time makes the loaded map count as changed, so the next
                            // saveIfChanged writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.notifyLoaded(filename);
                            AudioCacheService.this.loadingFilename = "";
                        }
                    } else if (AudioCacheService.this.mergeCache(filename)) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.notifyLoaded(filename);
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                // Only the load in progress is reported as cancelled, and then loadingFilename is
                // cleared.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.notifyCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge load is recorded as not found, without an error
                // broadcast. Otherwise the error is reported only for the load in progress.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.brameto.laguarmadamp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported, and loadingFilename is left as it is.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.notifyError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }

        }
    }

    /**
     * Handles downloader broadcasts. A download counts as current when its AUDIO_CACHE_FILENAME
     * matches currentFilename, and the current map is also updated when it already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent toSend;
            String key;
            if ("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
                boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                // cacheMap is non-null here, because onDestroy unregisters this receiver before it
                // sets cacheMap to null.
                if (key != null && key.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.hasItem(key))) {
                    String path = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Marks the key pending even when startDownload did not queue it, so its later
                    // DOWNLOADED, CANCELLED or ERROR result counts as pending.
                    AudioCacheService.this.addPendingDownload(key);
                    toSend = new Intent();
                    toSend.setAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast.DOWNLOADING");
                    toSend.addCategory(Intent.CATEGORY_DEFAULT);
                    toSend.putExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI", key);
                    toSend.putExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(toSend);
                }
            }

            // This chain is separate from the DOWNLOADING test above. Since an intent has one
            // action, at most one branch runs either way.
            if ("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                String path;
                String filename;
                String downloadedPath;
                if (key != null && key.length() > 0) {
                    filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
                    boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (currentFile || AudioCacheService.this.cacheMap.hasItem(key)) {
                        downloadedPath = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status go into the current
                        // map, and the status change stamps lastChangeTime.
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY", false);
                        // For another cache file, the updater receiver plays and announces it once saved.
                        if (autoplay && currentFile) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguarmadamp3offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed, because isPending reads the same
                        // set. For example, a pending key from another file gives true here, and
                        // the updater later finds it not pending, so it only broadcasts.
                        boolean manageNotification = currentFile || AudioCacheService.this.isPending(key);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        if (currentFile) {
                            // For another file, the DOWNLOADED broadcast comes later, from the
                            // updater receiver.
                            AudioCacheService.this.notifyDownloaded(key, downloadedPath);
                        }
                        if (manageNotification) {
                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so let the updater record it there.
                    if (!currentFile) {
                        // The updater needs the target cache file, the key and the path. If any of
                        // them is null or empty, it is not started.
                        path = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.brameto.laguarmadamp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY,
                                // AUTOPLAY_INTENT and TIMESTAMP, before the explicit KEY and PATH
                                // are added.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.brameto.laguarmadamp3offline.extra.KEY", key);
                            updateIntent.putExtra("com.brameto.laguarmadamp3offline.extra.PATH", path);
                            // Started as a foreground service on API 26 and later, the same way as
                            // the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
                    boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (currentFile || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // Both byte counts default to 0 when absent. The int casts mean that sizes
                        // above Integer.MAX_VALUE do not keep their value. For example, 5000000 of
                        // 10000000 bytes fills half the bar.
                        long progressBytes = intent.getLongExtra("com.brameto.laguarmadamp3offline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.brameto.laguarmadamp3offline.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.TO_PATH");
                        String fileNameText = "";
                        if (path != null) {
                            // For example, "/a/b/song.mp3" shows "song.mp3", and a path with
                            // neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            // A path with no forward slash is searched for a backslash instead.
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                fileNameText = path.substring(index + 1);
                            } else {
                                fileNameText = path;
                            }
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileNameText).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Posting under the id passed to startForeground updates the foreground
                        // notification in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
                    boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (currentFile || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // The status is set to CANCELLED even for an item of another file that the
                        // current map holds, but the counter is lowered only when the download is
                        // current or pending.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (currentFile || AudioCacheService.this.isPending(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.AUDIO_CACHE_FILENAME");
                    boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);
                    if (currentFile || AudioCacheService.this.cacheMap.hasItem(key)) {
                        // The status is set to ERROR before reporting. A non-empty ERROR_MESSAGE
                        // is reported against the key, and otherwise a generic error with no file
                        // is sent.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.brameto.laguarmadamp3offline.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            AudioCacheService.this.notifyErrorFor(key, message);
                        } else {
                            AudioCacheService.this.notifyError();
                        }

                        // Mirrors the cancel branch: the key is released and the counter is
                        // lowered only for current or pending downloads, which keeps
                        // activeDownloads in step with the downloads that startDownload counted.
                        if (currentFile || AudioCacheService.this.isPending(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeDownloads;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }
}
