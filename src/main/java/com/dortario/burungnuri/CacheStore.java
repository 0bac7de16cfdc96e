package com.dortario.burungnuri;

/**
 * The audio cache: one entry per uri with its local file, progress, downloaded flag and status.
 * Implemented by AudioCacheMap and by AudioCacheService, which delegates to its map.
 */
public interface CacheStore {
    boolean contains(String uri);

    /** Never null: an unknown uri gives an empty item. */
    CacheItem getCacheItem(String uri);

    /** True when the uri has an entry and its file is downloaded. */
    boolean isCached(String uri);

    String getCacheDirectory();

    CacheItem.CacheState getStatus(String uri);

    /** The listener hears every status change; null detaches it. */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    /** Creates the entry when the uri is not in the cache yet. */
    void setStatus(String uri, CacheItem.CacheState status);

    String getFilePath(String uri);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    String getFileName(String uri);

    /** A full path inside getCacheDirectory() for the uri's local copy. */
    String generateFileName(String uri);
}
