package com.brameto.laguarmadamp3offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by the track's address, and the directory that holds their downloaded
 * files. The loader, saver and updater threads use it beside the main thread, so every access
 * holds the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap {
    /**
     * Told of each file that the map deletes, and whether the deletion worked.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * The name of the folder for downloaded files, inside the app's files directory.
     */
    private static final String DIRECTORY_NAME = "audio_cache";

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * @return A copy of the key's entry, or an empty entry when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * @return The full path of the key's file, or "" when it has none.
     */
    public String getPath(String key) {
        String filename;
        synchronized (this) {
            CacheItem item = items.get(key);
            filename = item != null ? item.filename : "";
        }
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * Keeps only the file's name; the file lives in this map's directory.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.filename = path != null && path.length() > 0 ? new File(path).getName() : "";
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The status listener hears of the change only when the status differs from the one stored.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.cached = downloaded;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * @return The folder for downloaded files: "audio_cache" in the app's external files directory,
     * or in its internal one when there is no external storage.
     */
    public String getDirectory() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return "";
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, DIRECTORY_NAME).getPath();
    }

    /**
     * @return A path in the directory for the key's download, named after the address's last
     * segment with its extension. A name that another entry or another file already holds gets a
     * number, e.g. "song-1.mp3"; the key's own file name is reused.
     */
    public synchronized String generatePath(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        name = name != null ? name.replaceAll("[^\\w.\\-]", "_") : "";
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        CacheItem own = items.get(key);
        String candidate = name;
        for (int n = 1; !(own != null && candidate.equals(own.filename))
                && (isTaken(candidate) || new File(directory, candidate).exists()); n++) {
            candidate = base + "-" + n + extension;
        }
        return new File(directory, candidate).getPath();
    }

    private boolean isTaken(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings the other map's entries into this one. Where both have the key, the downloaded entry
     * is kept, else the one with a file, else the other map's. When the two entries name different
     * files, the file of the entry not kept is deleted and the delete listener is told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                incoming.put(entry.getKey(), entry.getValue().copy());
            }
        }
        final List<String> droppedKeys = new ArrayList<>();
        List<String> droppedPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                boolean keepTheirs = mine == null || (theirs.cached != mine.cached ? theirs.cached
                        : theirs.filename.length() > 0 || mine.filename.length() == 0);
                CacheItem kept = keepTheirs ? theirs : mine;
                CacheItem dropped = keepTheirs ? mine : theirs;
                items.put(entry.getKey(), kept);
                if (dropped != null && dropped.filename.length() > 0 && !dropped.filename.equals(kept.filename)) {
                    droppedKeys.add(entry.getKey());
                    droppedPaths.add(new File(getDirectory(), dropped.filename).getPath());
                }
            }
        }
        for (int i = 0; i < droppedKeys.size(); i++) {
            final String key = droppedKeys.get(i);
            final String path = droppedPaths.get(i);
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * @return The key's entry, created when missing; null for a null key.
     */
    private CacheItem obtain(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Writes the entries as a JSON array of objects (key, filename, cached, status, progress).
     */
    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                            .put("cached", item.cached).put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads a map that {@link #write} wrote. It has no listeners.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.optString("filename", "");
                item.cached = object.optBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
                item.progress = object.optInt("progress");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
