package com.dortario.burungnuri;

/**
 * Marker type of Audio169092's cacheObserver field, which is only ever cleared. It declares
 * nothing because nothing is called on it.
 */
public interface CacheObserver {
}
