package com.dortario.burungnuri;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the private file FILENAME written by AudioCacheSaver and broadcasts LOADED with FILENAME
 * and the map in AUDIO_CACHE; a file that does not exist yet loads as an empty map. An unreadable
 * file gives ERROR with FILENAME. The file holds Parcel bytes, which are only meant to be read
 * back by the same app version.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.dortario.burungnuri.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.dortario.burungnuri.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent result = new Intent(BROADCAST_ERROR);
        if (fileName != null && fileName.length() > 0) {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = null;
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                Parcel parcel = Parcel.obtain();
                try {
                    byte[] bytes = new byte[(int) file.length()];
                    DataInputStream in = new DataInputStream(openFileInput(fileName));
                    try {
                        in.readFully(bytes);
                    } finally {
                        in.close();
                    }
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                } catch (IOException | RuntimeException e) {
                    // unreadable or not a saved map: reported as ERROR
                } finally {
                    parcel.recycle();
                }
            }
            if (cache != null) {
                result = new Intent(BROADCAST_LOADED);
                result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
