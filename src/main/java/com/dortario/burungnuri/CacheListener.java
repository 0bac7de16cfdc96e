package com.dortario.burungnuri;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
