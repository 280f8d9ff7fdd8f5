package com.brameto.laguarmadamp3offline;

import android.app.PendingIntent;

/**
 * The audio cache as its users see it: entries keyed by the track's address, and the downloads
 * that fill it.
 */
public interface AudioCacheApi {
    /**
     * Told of every change of an entry's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean downloadIfMissing(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent playAction);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean deleteCache(String filename);
}
