package com.brameto.laguarmadamp3offline;

/**
 * Cache entries keyed by the track's address. (Compile skeleton.)
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        return false;
    }

    public boolean isCached(String key) {
        return false;
    }

    public String getPath(String key) {
        return "";
    }

    public void setPath(String key, String path) {
    }

    public CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
    }

    public void setDownloaded(String key, boolean downloaded) {
    }

    public void setProgress(String key, int progress) {
    }

    public String getDirectory() {
        return "";
    }

    public String generatePath(String key) {
        return "";
    }

    public void merge(AudioCacheMap other) {
    }
}
