/*
 * doInBackground reads the final 128 bytes of the asset and parses them with TrackInfo.read, and
 * onPostExecute passes the result, or null, to the listener.
 */
package com.dortario.burungnuri;

import android.content.res.AssetFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;

/** Reads the ID3v1 tag of a bundled track; the listener gets null when it has none. */
final class AssetTrackTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        byte[] tag = new byte[128];
        try {
            DataInputStream in = new DataInputStream(fd.createInputStream());
            try {
                // A 5000-byte asset skips 4872 bytes. An asset shorter than 128 bytes skips
                // nothing, and readFully then hits end of stream with an EOFException.
                in.skipBytes((int) fd.getLength() - tag.length);
                in.readFully(tag);
            } finally {
                in.close();
            }
            return TrackInfo.read(tag);
        } catch (IOException e) {
            // Any read failure reaches the listener as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
