package com.dortario.burungnuri;

/** A live stream's status, as its server's status page gives it. */
final class DownloadResult {
    private static final DownloadResult NONE = new DownloadResult();

    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description = "";

    /** The one result meaning "no status"; compared by identity. */
    static DownloadResult none() {
        return NONE;
    }

    /** The song now playing; never null. */
    String getDescription() {
        return description;
    }
}
