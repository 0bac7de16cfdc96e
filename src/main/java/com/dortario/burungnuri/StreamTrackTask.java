package com.dortario.burungnuri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the ID3v1 tag of a local file or of an http(s) URL. A URL is asked for its last 128 bytes;
 * a server that ignores the range sends the whole file, which is read only up to 1 MB.
 */
final class StreamTrackTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    StreamTrackTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String name = params[0];
        try {
            if (name.startsWith("http://") || name.startsWith("https://")) {
                return TrackInfo.read(Downloader.get(name, "bytes=-128", 1 << 20));
            }
            RandomAccessFile file = new RandomAccessFile(name, "r");
            try {
                byte[] tag = new byte[128];
                file.seek(file.length() - tag.length);
                file.readFully(tag);
                return TrackInfo.read(tag);
            } finally {
                file.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
