package com.dortario.burungnuri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads http(s) resources for the track info tasks. */
final class Downloader {
    /** Hears how a live stream's status page was read. */
    interface DownloadListener {
        void onDownloadResult(DownloadResult result);

        /** Status -1 (no page body) or -3 (not a status line) name badHtml, a URL not to read again. */
        void onDownloadStatus(String badHtml, int status);
    }

    /**
     * The body of url, asking only for range when it is not null; null when the body is longer
     * than max bytes.
     */
    static byte[] get(String url, String range, int max) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Status servers answer browsers with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            if (connection.getContentLength() > max) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > max) {
                    return null;
                }
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
