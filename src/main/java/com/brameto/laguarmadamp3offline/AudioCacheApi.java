package com.brameto.laguarmadamp3offline;

/**
 * The audio cache as its users see it. (Compile skeleton.)
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
