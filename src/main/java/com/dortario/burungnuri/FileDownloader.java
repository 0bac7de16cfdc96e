package com.dortario.burungnuri;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. It broadcasts DOWNLOADING, then DOWNLOADED
 * (echoing AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE); every broadcast carries FROM_URI
 * and TO_PATH. An existing file at TO_PATH is overwritten, whatever OVERWRITE says: the cache
 * service only sends a download when its copy is missing or must be replaced. A failed or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dortario.burungnuri.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.dortario.burungnuri.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dortario.burungnuri.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_ACCEPT_HEADER = "com.dortario.burungnuri.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dortario.burungnuri.extra.UNACCEPTABLE_MIME_TYPES";

    // The uri being downloaded, and the flag a CANCEL for it sets; the worker reads both.
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, since onHandleIntent would only see it after the
     * running download. It is still queued (and ignored there) so the service stops afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        cancelled = false;
        downloadingUri = uri;
        Intent result = new Intent(BROADCAST_DOWNLOADING);
        broadcast(result, uri, path);

        File file = new File(path);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (code != HttpURLConnection.HTTP_OK) {
                result = error("HTTP " + code + " " + connection.getResponseMessage());
            } else if (unacceptable != null && unacceptable.contains(mime)) {
                result = error("Unacceptable content type: " + mime);
            } else {
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[16384];
                    for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    file.delete();
                    result = new Intent(BROADCAST_CANCELLED);
                } else {
                    result = new Intent(BROADCAST_DOWNLOADED);
                    result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                }
            }
        } catch (IOException e) {
            file.delete();
            result = error(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            downloadingUri = null;
        }
        broadcast(result, uri, path);
    }

    private static Intent error(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        return intent;
    }

    private void broadcast(Intent intent, String uri, String path) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }
}
