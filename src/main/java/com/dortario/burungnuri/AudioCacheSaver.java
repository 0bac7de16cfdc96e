/*
 * Runs on the IntentService's worker. The service checks for a map and a non-empty file name,
 * flattens the map into a Parcel with writeToParcel, and writes the marshalled bytes with
 * MODE_PRIVATE, which replaces any earlier content of the file. It then broadcasts the result with
 * the default category.
 */
package com.dortario.burungnuri;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME and broadcasts SAVED or ERROR with the
 * same FILENAME. The file holds the map's Parcel bytes (see AudioCacheLoader).
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.dortario.burungnuri.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dortario.burungnuri.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // ERROR stays the action unless the write completes. Missing extras, an empty name or an
        // IOException all end as ERROR.
        String action = BROADCAST_ERROR;
        if (cache != null && fileName != null && fileName.length() > 0) {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // reported as ERROR
            } finally {
                // The parcel is recycled in finally, so it goes back to the pool even when writing
                // fails.
                parcel.recycle();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back, possibly null, so a receiver can match the reply to its
        // request.
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
