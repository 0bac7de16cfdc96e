/*
 * Runs each request on the IntentService worker thread, one intent at a time. It reads the item,
 * asset folder and sound type extras, picks a public folder, copies the audio bytes there, and
 * then builds a MediaStore row for the copy. Any older row for that path is deleted before the new
 * row is inserted and made the default for the type. Every exception along the way collapses into
 * the ERROR action, so each intent ends in exactly one broadcast.
 */
package com.dortario.burungnuri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers it in
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR on
 * any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared namespace for both the extra keys and the broadcast actions, so senders and receivers
     * must build names from this same string.
     */
    private static final String PREFIX = "com.dortario.burungnuri.SetRingtoneService.";

    public SetRingtoneService() {
        // The name is given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success and is only replaced in the catch block, so the single broadcast at
        // the end covers both outcomes.
        String action = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // Any type other than NOTIFICATION or ALARM, including a missing type that defaulted
            // to TYPE_RINGTONE, lands in the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // Only the last path component is kept, so "sounds/bird.mp3" becomes
            // Ringtones/bird.mp3, and a second copy with the same name overwrites the first.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.fileName).getName());
            // The mkdirs result is ignored; if the folder can't be made, FileOutputStream throws
            // and the ERROR broadcast follows.
            file.getParentFile().mkdirs();

            // For an asset, a non-empty folder is joined in front of the name, e.g. folder "audio"
            // and "bird.mp3" open "audio/bird.mp3". Otherwise fileName is opened as a file path.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.fileName : folder + "/" + item.fileName)
                    : new FileInputStream(item.fileName);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and never 0 with a non-empty buffer, so > 0
                // ends the loop exactly at the end.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    path.substring(path.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag matching the chosen type is true, so the copy is offered only among
            // sounds of that type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // An entry left from an earlier copy of the same file is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // Deletes by exact DATA path, so only the row for this copy is removed.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            Uri uri = getContentResolver().insert(contentUri, values);
            // A null insert result is turned into an exception so that it, too, ends in the ERROR
            // broadcast.
            if (uri == null) {
                throw new IOException("MediaStore insert failed: " + path);
            }
            // Writes the system default for this type; any failure here is caught like the others.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            action = PREFIX + "ERROR";
        }
        // CATEGORY_DEFAULT is added so receivers filtering on that category match.
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
