package com.brameto.laguarmadamp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, shuffle order and modes. Built by a PlaylistExpander
 * from the track arrays, or read back from the JSON file that a PlaylistFile writes.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC, MANUAL}

    /**
     * Why the list moves on: the user asked for it, or the track ended.
     */
    public enum MoveReason {MANUAL, TRACK_ENDED}

    public String name;
    public String id;
    /**
     * Folder of the bundled tracks inside the assets; null or empty for the assets' root.
     */
    public String folder;
    public int version = 1;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String info;
    public String extras;
    public String options;
    public String properties;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            name = json.optString("name", null);
            id = json.optString("id", null);
            folder = json.optString("folder", null);
            version = json.optInt("version", 1);
            timestamp = json.getLong("timestamp");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            info = json.optString("info", null);
            extras = json.optString("extras", null);
            options = json.optString("options", null);
            properties = json.optString("properties", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                b.title = o.optString("title", null);
                b.artist = o.optString("artist", null);
                b.album = o.optString("album", null);
                b.year = o.optString("year", null);
                b.uri = o.optString("uri", null);
                b.description = o.optString("description", null);
                b.type = AudioItem.Type.valueOf(o.getString("type"));
                items.add(b.build());
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.optInt("currentIndex", items.isEmpty() ? -1 : 0);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist file", e);
        }
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name).put("id", id).put("folder", folder).put("version", version)
                    .put("timestamp", timestamp).put("shuffleMode", shuffleMode.name())
                    .put("repeatMode", repeatMode.name()).put("updateMode", updateMode.name())
                    .put("playerState", playerState.name()).put("currentIndex", currentIndex)
                    .put("info", info).put("extras", extras).put("options", options).put("properties", properties);
            JSONArray array = new JSONArray();
            for (AudioItem item : items) {
                array.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("uri", item.uri)
                        .put("description", item.description).put("type", item.type.name()));
            }
            json.put("items", array);
            if (shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return true if the screen's playlist is refreshed through the playlist manager (load,
     * expand, save) rather than built from the track arrays each time.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Called before playlists are compared. The comparisons read the fields directly, so there is
     * nothing to prepare.
     */
    public static void prepareComparison() {
    }

    /**
     * @return true if the other list is the same playlist (same id and name), whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualsUtil.equal(id, other.id) && EqualsUtil.equal(name, other.name);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random order that holds every track once.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The order in which the tracks play: the shuffle order in shuffle mode, else the list's.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats in ONE_TRACK mode;
     * after the last track the list wraps in ALL_TRACKS mode and stops otherwise.
     *
     * @return false if there is no next track; the current track is then unchanged.
     */
    public boolean moveToNext(MoveReason reason) {
        if (size() == 0) {
            return false;
        }
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = order.get(next);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps in ALL_TRACKS mode.
     *
     * @return false if there is no previous track; the current track is then unchanged.
     */
    public boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        if (!isValidIndex(currentIndex)) {
            previous = 0;
        } else if (previous < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            previous = order.size() - 1;
        }
        currentIndex = order.get(previous);
        return true;
    }

    /**
     * A playlist's file: saved as JSON, read back by load. The playlist manager sets the state
     * while it reads or writes, and CANCELLED from another thread to stop a read.
     */
    public static class PlaylistFile {
        public enum FileState {READING, WRITING, WRITTEN, FAILED, CANCELLED}

        volatile FileState state;
        long timestamp;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.json = playlist.toJson();
            this.timestamp = playlist.timestamp;
        }

        /**
         * Reads the app's private file. A read that is cancelled part way returns with the state
         * CANCELLED; a file that is not a playlist ends in FAILED and an IOException.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (!isCancelled()) {
                // The whole file is in memory.
                state = FileState.WRITTEN;
            }
        }

        public void save(DataOutputStream out) throws IOException {
            if (isCancelled()) {
                throw new IOException("Save cancelled");
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays, entry by entry, stopping when it is
     * cancelled.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {PENDING, RUNNING, QUEUED, FINISHED, CANCELLED}

        volatile ExpanderState state = ExpanderState.PENDING;
        String name;
        String id;
        String folder;
        long timestamp;
        List<AudioItem> items;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String info;
        String extras;
        String options;
        String properties;
        private Playlist playlist;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * @return A playlist with this expander's fields; its first track is current.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.name = name;
            p.id = id;
            p.folder = folder;
            p.timestamp = timestamp;
            p.items = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            p.updateMode = updateMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.info = info;
            p.extras = extras;
            p.options = options;
            p.properties = properties;
            p.setCurrentIndex(0);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /**
         * Builds the list as the fixed playlist is built: arrays of unequal length give no tracks,
         * and a type that is no AudioItem.Type name throws IllegalArgumentException.
         */
        public PlaylistExpander expandPlaylist(String[] links, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items = null;
            if (links != null && titles != null && descriptions != null && types != null
                    && links.length == titles.length && links.length == descriptions.length
                    && links.length == types.length) {
                items = new ArrayList<>(links.length);
                for (int i = 0; i < links.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = links[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = ExpanderState.FINISHED;
                playlist = build();
            }
            return this;
        }

        /**
         * @return The expanded playlist, or null if the expansion did not finish.
         */
        public Playlist getPlaylist() {
            return playlist;
        }
    }
}
