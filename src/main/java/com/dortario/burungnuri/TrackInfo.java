package com.dortario.burungnuri;

import java.nio.charset.Charset;

/** Artist, album and year from a track's ID3v1 tag. */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the ID3v1 tag in the last 128 bytes of data: "TAG", title 30, artist 30, album 30,
     * year 4. Null without a tag.
     */
    static TrackInfo read(byte[] data) {
        int o = (data != null) ? data.length - 128 : -1;
        if ((o < 0) || !"TAG".equals(text(data, o, 3))) {
            return null;
        }
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = text(data, o + 33, 30);
        trackInfo.album = text(data, o + 63, 30);
        trackInfo.year = text(data, o + 93, 4);
        return trackInfo;
    }

    // A field ends at its first NUL; padding spaces are trimmed.
    private static String text(byte[] data, int offset, int length) {
        String s = new String(data, offset, length, Charset.forName("ISO-8859-1"));
        int end = s.indexOf(0);
        return ((end < 0) ? s : s.substring(0, end)).trim();
    }
}
