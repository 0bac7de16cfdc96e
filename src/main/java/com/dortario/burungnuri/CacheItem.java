package com.dortario.burungnuri;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Local copy of the uri; empty when none was assigned. */
    public String filePath = "";
    /** Playback position kept for the item. */
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** A fresh neutral item: no file, not downloaded, NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
