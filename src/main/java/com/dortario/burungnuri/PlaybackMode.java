package com.dortario.burungnuri;

/**
 * How tracks with a URL are played: streamed, or downloaded first.
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
