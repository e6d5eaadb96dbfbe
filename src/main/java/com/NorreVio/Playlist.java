package com.NorreVio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play mode (in order or shuffled) and a repeat mode.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String key;
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    /** The assets folder that holds the playlist's bundled tracks, or null for the assets root. */
    public String folder;
    public Source source;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long updatedAt;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist that a PlaylistFile loaded.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        Playlist p = playlistFile.playlist;
        key = p.key;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        author = p.author;
        artwork = p.artwork;
        category = p.category;
        folder = p.folder;
        source = p.source;
        playMode = p.playMode;
        repeatMode = p.repeatMode;
        updatedAt = p.updatedAt;
        items = p.items;
        currentIndex = p.currentIndex;
        if (playMode == PlayMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * True when this app's playlist is loaded, expanded and saved by Audio475516_PlaylistManager,
     * false when onCreate builds it from the track arrays.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio475516_playlist_expandable);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist by key and id, not necessarily the same object.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.areEqual(key, other.key) && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Makes a new random play order for SHUFFLE.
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
     * The track at position n of the play order. A SHUFFLE playlist without an order for its
     * items, such as one whose playMode was set directly, gets a new order first.
     */
    private int trackAt(int n) {
        if (playMode != PlayMode.SHUFFLE) {
            return n;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.get(n);
    }

    private int orderOf(int index) {
        for (int n = 0; n < size(); n++) {
            if (trackAt(n) == index) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns its index. At a track's end
     * (AUTOMATIC) ONE_TRACK repeats the current track. At the end of the order ALL_TRACKS wraps to
     * its start; otherwise -1 is returned and the current track stays.
     */
    public int next(AdvanceMode advanceMode) {
        if (size() == 0) {
            return -1;
        }
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int n = orderOf(currentIndex) + 1;
        if (n >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            n = 0;
        }
        currentIndex = trackAt(n);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index. Before the start of the
     * order ALL_TRACKS wraps to its end; otherwise -1 is returned and the current track stays.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int n = orderOf(currentIndex) - 1;
        if (n < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            n = size() - 1;
        }
        currentIndex = trackAt(n);
        return currentIndex;
    }

    public static class PlaylistBuilder {

        public enum BuildState { PENDING, IN_PROGRESS, DONE, CANCELLED }

        public volatile BuildState buildState = BuildState.PENDING;
        public String key;
        public String id;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public Source source;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per index of the four arrays, only when all four are present and equally
         * long. A cancel stops the adding.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (buildState == BuildState.CANCELLED) {
                return this;
            }
            buildState = BuildState.IN_PROGRESS;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (buildState == BuildState.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.file = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            buildState = BuildState.DONE;
            return this;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.updatedAt = timestamp;
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist kept as JSON in the app's files.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, IN_PROGRESS, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in wall-clock milliseconds. */
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is no playlist leaves the state
         * FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.IN_PROGRESS;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.key = json.optString("key", null);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.category = json.optString("category", null);
                p.folder = json.optString("folder", null);
                p.source = json.has("source") ? Source.valueOf(json.getString("source")) : null;
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.updatedAt = json.getLong("updatedAt");
                JSONArray array = json.getJSONArray("items");
                p.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.file = o.optString("uri", null);
                    itemBuilder.title = o.optString("title", null);
                    itemBuilder.description = o.optString("description", null);
                    itemBuilder.artist = o.optString("artist", null);
                    itemBuilder.album = o.optString("album", null);
                    itemBuilder.year = o.optString("year", null);
                    itemBuilder.type = AudioItem.Type.valueOf(o.getString("type"));
                    p.items.add(itemBuilder.build());
                }
                p.setCurrentIndex(json.getInt("currentIndex"));
                if (isCancelled()) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("key", p.key);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("artwork", p.artwork);
                json.put("category", p.category);
                json.put("folder", p.folder);
                json.put("source", p.source != null ? p.source.name() : null);
                json.put("playMode", p.playMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("updatedAt", p.updatedAt);
                json.put("currentIndex", p.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < p.size(); i++) {
                    AudioItem item = p.getItem(i);
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
