package com.dortario.burungnuri;

/** Hears the ID3 tag read from a track; trackInfo is null when the file has none or can't be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
