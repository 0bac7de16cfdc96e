package com.dortario.burungnuri;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page, scheme://host:port/7.html, whose
 * body is one line: current listeners, status, peak, maximum, unique listeners, bitrate, song.
 * A page that is no such line is reported as bad and gives DownloadResult.none(); a failed read
 * runs onFailure instead of the listener.
 */
final class LiveStatusTask extends TrackInfoTask<String, DownloadResult> {
    private final Downloader.DownloadListener listener;
    private final Runnable onFailure;

    LiveStatusTask(Downloader.DownloadListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        String url = params[0];
        try {
            URL stream = new URL(url);
            byte[] body = Downloader.get(new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").toString(), null, 1 << 16);
            // A body over 64 KB (a server sending the stream itself) is no status page either.
            String page = (body != null) ? new String(body, "UTF-8") : "";
            String lower = page.toLowerCase(Locale.US);
            int start = lower.indexOf("<body>");
            int end = lower.indexOf("</body>", start);
            if ((start < 0) || (end < 0)) {
                listener.onDownloadStatus(url, -1);
                return DownloadResult.none();
            }
            String[] fields = page.substring(start + 6, end).trim().split(",", 7);
            try {
                DownloadResult result = new DownloadResult();
                result.currentListeners = Integer.parseInt(fields[0]);
                result.online = Integer.parseInt(fields[1]);
                result.peakListeners = Integer.parseInt(fields[2]);
                result.maxListeners = Integer.parseInt(fields[3]);
                result.totalListeners = Integer.parseInt(fields[4]);
                result.bitrate = Integer.parseInt(fields[5]);
                result.description = fields[6];
                return result;
            } catch (RuntimeException e) {
                // Too few fields or one that is not a number.
                listener.onDownloadStatus(url, -3);
                return DownloadResult.none();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result != null) {
            listener.onDownloadResult(result);
        } else {
            onFailure.run();
        }
    }
}
