/*
 * Lookups through getCacheItem never add entries and answer CacheItem.empty() for unknown uris,
 * while every setter goes through item(), which does add them. generateFileName derives a stable
 * path inside getCacheDirectory(). The map writes itself to a Parcel in a fixed field order that
 * CREATOR reads back, and AudioCacheSaver and AudioCacheLoader store those bytes as the cache
 * file.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache as a map uri -> CacheItem. Setters create the entry of an unknown uri. Every
 * setStatus and setProgressAndStatus call is passed to the listener. Methods are synchronized
 * because CacheSyncTask works on the map from a background thread. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<>();
    // Taken from the application context on first use, then parcelled with the map.
    private String directory;
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Only synchronized methods call this, so the lookup and the insert happen under the map's
     * lock.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The listener runs while the map is still locked, on whichever thread made the change, such
     * as CacheSyncTask's background thread.
     */
    private void notifyStatus(String uri, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets a fresh empty item that is not stored, so contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // An entry that exists but is not downloaded, such as one still loading, counts as not
        // cached.
        return item != null && item.downloaded;
    }

    /** The "audio_cache" folder in the external files folder, or in the cache folder without one. */
    @Override
    public synchronized String getCacheDirectory() {
        if (directory == null) {
            Context context = AndromoApplication.getAppContext();
            if (context == null) {
                // Without an application context the method answers "" and remembers nothing, so a
                // later call tries again.
                return "";
            }
            File base = context.getExternalFilesDir(null);
            // The folder is only named here, not created. For example, an external files folder
            // ".../files" gives ".../files/audio_cache".
            directory = new File(base != null ? base : context.getCacheDir(), "audio_cache").getPath();
        }
        return directory;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getCacheItem(uri).state;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = status;
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).state = status;
        notifyStatus(uri, status);
    }

    @Override
    public synchronized String getFilePath(String uri) {
        return getCacheItem(uri).filePath;
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        // A null path is stored as "", so getFilePath and getFileName see "" rather than null for
        // this entry.
        item(uri).filePath = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /** The name part of the item's file path ("" without one). */
    @Override
    public synchronized String getFileName(String uri) {
        // new File("").getName() is "", so an entry without a path gives "".
        return new File(getFilePath(uri)).getName();
    }

    /**
     * Same uri, same path: a name-based UUID of the uri plus the extension of its last path
     * segment (query and fragment ignored), e.g. ".../audio_cache/0f3c...-9a1e.mp3".
     */
    @Override
    public synchronized String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = (dot >= 0 && name.length() - dot <= 6) ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // A name-based (MD5, version 3) UUID, so the same uri always maps to the same file name.
        String unique = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getCacheDirectory(), unique + extension).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // This write order must match CREATOR's reads exactly. directory may be null, which
        // writeString and readString carry through.
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            // The state is stored by its enum name. If a CacheState constant is renamed, valueOf
            // throws when an older file is read, and AudioCacheLoader reports that as ERROR.
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            map.directory = in.readString();
            // The entry count comes first. Each loop reads exactly the five values one entry
            // wrote.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readString();
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
