package com.dortario.burungnuri;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor, shuffle and repeat modes. PlaylistBuilder makes
 * one from the track arrays, PlaylistFile saves and loads one as JSON.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public String id, name, author, summary, image, link, key, className;
    /** Asset sub-folder of the tracks; may be null or "". */
    public String folder;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL, shuffleDefault = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF, repeatDefault = RepeatMode.OFF;
    public List<Integer> shuffleOrder;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int index = -1;

    Playlist() {
    }

    /** Takes over the playlist a PlaylistFile has loaded. */
    Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        author = p.author;
        summary = p.summary;
        image = p.image;
        link = p.link;
        key = p.key;
        className = p.className;
        folder = p.folder;
        updateMode = p.updateMode;
        shuffleMode = p.shuffleMode;
        shuffleDefault = p.shuffleDefault;
        repeatMode = p.repeatMode;
        repeatDefault = p.repeatDefault;
        items = p.items;
    }

    /** This app keeps its playlist in a saved file (loaded, expanded and saved by the manager). */
    static boolean hasSavedPlaylist(Context context) {
        return true;
    }

    /** Nothing to check: playlists hold no state outside their instances. */
    static void checkState() {
    }

    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public int currentIndex() {
        return index;
    }

    public void setCurrentIndex(int index) {
        this.index = index;
    }

    public AudioItem currentItem() {
        return itemAt(index);
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    public AudioItem itemAt(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public boolean isItemEnabled(int i) {
        return itemAt(i) != null;
    }

    public String fileNameAt(int i) {
        AudioItem item = itemAt(i);
        return (item != null) ? item.fileName : null;
    }

    /** Sets shuffleOrder to a random permutation of 0..size-1. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: null for index order, else the shuffle order (made when missing). */
    private List<Integer> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** The current index's place in the play order, -1 when none. */
    private int position(List<Integer> order) {
        return (order != null) ? order.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    /** Moves one back in the play order, wrapping to the last. */
    public boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        List<Integer> order = order();
        int pos = position(order);
        pos = (pos <= 0) ? n - 1 : pos - 1;
        index = (order == null) ? pos : order.get(pos);
        return true;
    }

    /**
     * Moves to the next track of the play order. A finished track repeats under ONE_TRACK. At the
     * end it wraps for ALL_TRACKS or a manual step; otherwise it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        int n = size();
        if (n == 0) {
            return false;
        }
        List<Integer> order = order();
        int pos = position(order);
        if (pos != -1) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)) {
                return true;
            }
            if (++pos >= n) {
                if ((repeatMode != RepeatMode.ALL_TRACKS) && (reason != AdvanceReason.MANUAL)) {
                    return false;
                }
                pos = 0;
            }
        } else {
            pos = 0;
        }
        index = (order == null) ? pos : order.get(pos);
        return true;
    }

    private static String getStringOrNull(JSONObject o, String k) throws JSONException {
        return o.isNull(k) ? null : o.getString(k);
    }

    private static <E extends Enum<E>> E getEnumOrDefault(Class<E> c, JSONObject o, String k, E def)
            throws JSONException {
        return o.isNull(k) ? def : Enum.valueOf(c, o.getString(k));
    }

    private static String getNameOrNull(Enum<?> e) {
        return (e != null) ? e.name() : null;
    }

    /**
     * Saves and loads a whole playlist as UTF-8 JSON with the time of the save. state is written
     * from other threads.
     */
    public static class PlaylistFile {
        public enum State { LOADING, SAVING, COMPLETED, FAILED, CANCELLED }

        public volatile State state;
        /** Epoch milliseconds of the save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one that is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                p.id = getStringOrNull(o, "id");
                p.name = getStringOrNull(o, "name");
                p.author = getStringOrNull(o, "author");
                p.summary = getStringOrNull(o, "summary");
                p.image = getStringOrNull(o, "image");
                p.link = getStringOrNull(o, "link");
                p.key = getStringOrNull(o, "key");
                p.className = getStringOrNull(o, "className");
                p.folder = getStringOrNull(o, "folder");
                p.updateMode = getEnumOrDefault(UpdateMode.class, o, "updateMode", null);
                p.shuffleMode = getEnumOrDefault(ShuffleMode.class, o, "shuffleMode", ShuffleMode.SEQUENTIAL);
                p.shuffleDefault = getEnumOrDefault(ShuffleMode.class, o, "shuffleDefault", ShuffleMode.SEQUENTIAL);
                p.repeatMode = getEnumOrDefault(RepeatMode.class, o, "repeatMode", RepeatMode.OFF);
                p.repeatDefault = getEnumOrDefault(RepeatMode.class, o, "repeatDefault", RepeatMode.OFF);
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = a.getJSONObject(i);
                    AudioItem item = new AudioItem(getStringOrNull(t, "fileName"), getStringOrNull(t, "title"),
                            getStringOrNull(t, "description"), getStringOrNull(t, "type"));
                    item.artist = getStringOrNull(t, "artist");
                    item.album = getStringOrNull(t, "album");
                    item.year = getStringOrNull(t, "year");
                    p.items.add(item);
                }
                timestamp = o.getLong("timestamp");
                playlist = p;
                state = State.COMPLETED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } finally {
                in.close();
            }
        }

        /** Writes the playlist and the current time as UTF-8 JSON. */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            Playlist p = playlist;
            try {
                JSONArray a = new JSONArray();
                for (AudioItem item : p.items) {
                    a.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("id", p.id).put("name", p.name).put("author", p.author)
                        .put("summary", p.summary).put("image", p.image).put("link", p.link)
                        .put("key", p.key).put("className", p.className).put("folder", p.folder)
                        .put("updateMode", getNameOrNull(p.updateMode))
                        .put("shuffleMode", getNameOrNull(p.shuffleMode))
                        .put("shuffleDefault", getNameOrNull(p.shuffleDefault))
                        .put("repeatMode", getNameOrNull(p.repeatMode))
                        .put("repeatDefault", getNameOrNull(p.repeatDefault))
                        .put("items", a).put("timestamp", timestamp);
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist", e);
            }
        }
    }

    /**
     * Makes a playlist from parallel track arrays. build runs synchronously and stops early once
     * cancelled.
     */
    public static class PlaylistBuilder {
        public enum LoadType { ASSET }

        public enum State { PENDING, RUNNING, COMPLETED }

        public String key, className, author, summary, image, link;
        public LoadType loadType;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleDefault = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatDefault = RepeatMode.OFF;
        public volatile State state = State.PENDING;
        private final String id, name;
        private String[] files, titles, descriptions, types;
        private volatile boolean cancelled;

        /** A builder for an activity's playlist; its id becomes key at build(). */
        public PlaylistBuilder(Context context) {
            this(null, null);
            className = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Sets the tracks from parallel arrays (types: "asset", "file", "url", "live"). */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        private static String getElementOrNull(String[] a, int i) {
            return ((a != null) && (i < a.length)) ? a[i] : null;
        }

        /** Without an id the key is the id, and without a key the id is the key. */
        public Playlist build() {
            state = State.RUNNING;
            Playlist p = new Playlist();
            p.id = (id != null) ? id : key;
            p.key = (key != null) ? key : p.id;
            p.name = name;
            p.author = author;
            p.summary = summary;
            p.image = image;
            p.link = link;
            p.className = className;
            p.updateMode = updateMode;
            p.shuffleMode = p.shuffleDefault = shuffleDefault;
            p.repeatMode = p.repeatDefault = repeatDefault;
            for (int i = 0; (files != null) && (i < files.length) && !cancelled; i++) {
                p.items.add(new AudioItem(files[i], getElementOrNull(titles, i),
                        getElementOrNull(descriptions, i), getElementOrNull(types, i)));
            }
            if (!cancelled) {
                state = State.COMPLETED;
            }
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
