/*
 * Keeps a map of audio files cached from remote URIs, and runs the work on it: downloading files,
 * deleting them, and saving or loading the whole map. Commands arrive as intent actions in
 * onStartCommand. Bound clients can also call the methods directly through the binder. The work is
 * handed to separate downloader, saver and loader services, and a delete task, and their results
 * come back as broadcasts. Three inner receivers, registered in onCreate, catch those results,
 * update each item's status, and send this service's own broadcasts. Saving and loading are
 * tracked by file name, and a load of the file currently being saved waits in pendingLoadName
 * until that save ends.
 */
package com.dortario.burungnuri;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheStore method here passes straight through to the cache field. Each one falls back to
 * a neutral value, or does nothing, when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Actions handled by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted but trigger
     * no work there.
     */
    public static final String ACTION_START = "com.dortario.burungnuri.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.dortario.burungnuri.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.dortario.burungnuri.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.dortario.burungnuri.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.dortario.burungnuri.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dortario.burungnuri.AudioCache.action.DELETE";

    /**
     * Broadcasts sent by this service, each with CATEGORY_DEFAULT, so listening filters must
     * include that category.
     */
    public static final String BROADCAST_ERROR = "com.dortario.burungnuri.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.dortario.burungnuri.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.dortario.burungnuri.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dortario.burungnuri.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dortario.burungnuri.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.dortario.burungnuri.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.dortario.burungnuri.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DELETED = "com.dortario.burungnuri.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.dortario.burungnuri.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys. FROM_URI, TO_PATH and AUTOPLAY are written into the downloader's request and
     * read back from its broadcasts, so both sides must use the same keys.
     */
    public static final String EXTRA_FROM_URI = "com.dortario.burungnuri.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dortario.burungnuri.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.dortario.burungnuri.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE  = "com.dortario.burungnuri.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE  = "com.dortario.burungnuri.extra.FILE";
    public static final String EXTRA_FILENAME = "com.dortario.burungnuri.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.dortario.burungnuri.extra.AUDIO_CACHE";
    public static final String EXTRA_STATUS = "com.dortario.burungnuri.extra.STATUS";

    /**
     * Set to a file name only when a load succeeds; onDestroy saves back to it, and while it stays
     * empty no save happens there.
     */
    String defaultFileName = "";
    // File to load once the running save has finished.
    String pendingLoadName = "";
    /**
     * Holds every item's state. A successful load replaces this object with the loaded map, and
     * onDestroy sets it to null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * External listener; it is never given to the map directly but is called from the forwarding
     * listener installed on each map.
     */
    private CacheListener listener;
    /**
     * Set to true while a load runs; loadingFileName names that load, blocks a repeat request for
     * the same file, and filters loader broadcasts.
     */
    private boolean loading;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Read by onStartCommand to decide whether a load must wait; savingFileName names the running
     * save and filters saver broadcasts.
     */
    private boolean saving;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    private final Handler handler = new Handler();

    /**
     * Android 13 (TIRAMISU) and later take an export flag, and RECEIVER_NOT_EXPORTED limits the
     * receiver to broadcasts from this app and the system; older releases lack that overload, so
     * the two-argument call is used.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Generic error with no message and an empty EXTRA_FILE. It is used when the downloader sent
     * no message, and for save and load failures, which have no URI.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name() string, so a receiver can rebuild it with
     * CacheItem.CacheState.valueOf.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads, so it carries a cache file name rather than an item URI.
     */
    final void broadcastCancelled( final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
    
    @Override
    public final boolean contains(final String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final CacheItem getCacheItem(final String uri) {
        // With no map, an empty CacheItem is returned instead of null, so callers need no null
        // check.
        return cache != null ? cache.getCacheItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Only stored here; the map's own listener (see onCreate) reads this field on each status
     * change, so replacing it takes effect at once.
     */
    @Override
    public final void setListener( final CacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters silently drop the update when cache is null.
     */
    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final String getFilePath(final String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final void setFilePath(final String uri, final String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    /**
     * download stores this generated value as the item's full file path, so it must return a path
     * inside getCacheDirectory.
     */
    @Override
    public final String generateFileName(final String uri) {
        return cache != null ? cache.generateFileName(uri) : "";
    }

    /**
     * Returns true when a cached file already exists and overwrite is false, or when a download
     * service was started. It returns false for a null or empty URI, a null map, or no
     * connectivity. For example, with overwrite false and a cached item whose file was deleted,
     * the first branch fails the exists check, and the method queues a new download if the network
     * is up.
     */
    public final boolean download( final String uri,  boolean overwrite,  boolean autoplay) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
            // The map can say cached while the file on disk is gone, so the file itself is checked
            // before reporting a hit.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    // A hit still sends a broadcast carrying the path and autoplay flag, so a
                    // caller waiting to play gets the same kind of answer as after a download.
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    result = true;
                }
            }

            // Not cached, overwriting, or the cached file is gone: download it.
            if (!result && ConnectivityUtils.isAvailable()) {
                // Stays QUEUED until FileDownloaderReceiver gets the downloader's DOWNLOADING
                // broadcast. If connectivity is missing this line is never reached, and the status
                // is left as it was.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory so the downloader can write into it; mkdirs returns
                // false if the directory already exists, and the result is ignored.
                new File(cache.getCacheDirectory()).mkdirs();
                
                // A fresh file name is generated on every download, including overwrites, and the
                // item's path is replaced before the request is built.
                String path = cache.generateFileName(uri);
                cache.setFilePath(uri, path);
                
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra("com.dortario.burungnuri.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra("com.dortario.burungnuri.extra.OVERWRITE", false);

                // MIME types the downloader is asked to reject; only text/html is listed.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.dortario.burungnuri.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The transfer runs in FileDownloader; its progress and result come back through
                // FileDownloaderReceiver.
                startService(intent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true whenever the item is cached, even with an empty path or before the delete task
     * finishes. The real outcome arrives later as a DELETED or ERROR broadcast. It returns false
     * for a null or empty URI, a null map, or an item that is not cached.
     */
    public final boolean delete(final String uri) {
        boolean result = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (cache.isCached(uri)) {
                result = true;
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                    
                        // Create a task to execute the deletion, setting the callback to send
                        // a broadcast when the deletion is finished.
                        DeleteFileTask task = new DeleteFileTask(
                            new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onResult(final boolean deleted) {
                                    // A successful delete keeps the entry in the map but marks it
                                    // not downloaded, with status READY, so it can be downloaded
                                    // again later.
                                    if (deleted) {
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheState.READY);
                                        
                                        Intent intent = new Intent();
                                        intent.setAction(BROADCAST_DELETED);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putExtra(EXTRA_FROM_URI, uri);
                                        intent.putExtra(EXTRA_TO_PATH, path);
                                        sendBroadcast(intent);
                                    }
                                    else {
                                        Intent intent = new Intent();
                                        intent.setAction(BROADCAST_ERROR);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        // The user-facing message includes the path that could not
                                        // be removed; EXTRA_FILE carries the URI so listeners can
                                        // match it to an item.
                                        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_delete_file, path));
                                        intent.putExtra(EXTRA_FILE, uri);
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                        );
                        
                        // Execute the deletion task.
                        task.execute(path);
                    } else {
                        // The file no longer exists, so no need to run a task. Just
                        // mark the item as not downloaded and set its status to READY.
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clients that bind get the service itself through ServiceBinder and can call download, delete
     * and the CacheStore methods directly.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Replace the shared empty map with one of our own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every status change on the map goes out as a STATUS_CHANGE broadcast and then to the
        // external listener, if one is set. A newly loaded map gets the same listener.
        cache.setListener( new CacheListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.CacheState status) {
                broadcastStatusChange(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is created and registered only while its field is null, so each is
        // registered once per service instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dortario.burungnuri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dortario.burungnuri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dortario.burungnuri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dortario.burungnuri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Resetting the name to "" matters because saveCache compares against it. Until a
                // save starts, any file name differs from "".
                saving = false;
                savingFileName = "";
            }
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dortario.burungnuri.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dortario.burungnuri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dortario.burungnuri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered and their state cleared before the final save, so the flags do
     * not block that save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        
        // Saves back to the last loaded file. This service's saver receiver is already
        // unregistered, so only other listeners hear the SAVED result. If no load ever succeeded,
        // the name is empty and nothing is saved.
        saveCache( defaultFileName);
        
        // Detaching the listener and dropping the map makes later calls return the null-map
        // defaults.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Starts AudioCacheSaver with the whole map placed in the intent. A second request for the
     * file already being saved is ignored: "a.dat" requested twice starts one save. After SAVED,
     * CANCELLED or ERROR clears savingFileName, the next request goes through. A request for a
     * different file replaces savingFileName, and broadcasts for the earlier file are then ignored
     * by the receiver.
     */
    final void saveCache( final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The cast throws ClassCastException if cache holds any CacheStore other than
                    // an AudioCacheMap.
                    intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    saving = true;
                    savingFileName = fileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Same pattern as saveCache, using loadingFileName. Starting the load also clears a matching
     * pending request, so it is not run a second time.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(loadingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(serviceIntent);

                    if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system will not recreate the
     * service after killing it just to resume these commands.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0) {
                    // A save or load request without a file name falls back to this fixed cache
                    // file name.
                    fileName = "com.dortario.burungnuri_cache.dat";
                }
                saveCache(fileName);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() == 0) {
                    fileName = "com.dortario.burungnuri_cache.dat";
                }
                // A load of the file being saved waits for the save to end.
                if (saving && fileName.equals(savingFileName)) {
                    // For example, a LOAD of "c.dat" while "c.dat" is being saved is stored here.
                    // AudioCacheSaverReceiver starts it once that save reports SAVED, CANCELLED or
                    // ERROR.
                    pendingLoadName = fileName;
                } else {
                    loadCache( fileName);
                }
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    // When the intent has no flags, overwrite and autoplay default to false, so an
                    // existing cached file is reported rather than downloaded again.
                    boolean overwrite = intent.getBooleanExtra("com.dortario.burungnuri.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    download(uri, overwrite,  autoplay);
                } else if (action.equals(ACTION_DELETE)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    delete(uri);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Reacts only for URIs the current map contains. Broadcasts for unknown URIs, or for items
     * dropped when a load replaced the map, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // If there is a 'from uri' specified, let's indicate a download is in 
                // progress for this item.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Update the status for the item.
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.dortario.burungnuri.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // If there is a 'from uri' specified, let's mark this item as
                // downloaded and broadcast a 'item downloaded' broadcast of our own.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark this item as downloaded and update the status of
                        // the item, and retrieve the 'autoplay' status that was
                        // returned with the broadcast.
                        cache.setDownloaded(uri, true);
                        // The autoplay flag read next is the one download sent to the downloader,
                        // passed back with its result, so the player decision survives the round
                        // trip.
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        // Broadcast the 'item downloaded' broadcast.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.dortario.burungnuri.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // If there is a 'from uri' specified, let's update the status
                // of the item.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancelled download only updates the item's status; no broadcast of its own is
                // sent here.
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // Update the status for this item.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.dortario.burungnuri.FileDownloader.broadcast.ERROR".equals(action)) {
                // If there is a 'from uri' specified, let's update the status
                // of this item.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (cache.contains(uri)) {
                        // Update the status for this item.
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);

                        // The downloader's message is forwarded when present; otherwise the
                        // generic error is sent, with an empty EXTRA_FILE instead of the URI.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                            broadcastIntent.putExtra(EXTRA_FILE, uri);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results by file name. Each outcome sends its broadcast, clears the saving
     * state, and then starts any load that was waiting for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(  final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dortario.burungnuri.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // If the filename is the one being saved, broadcast the saved event.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                                    
                    saving = false;
                    savingFileName = "";

                    // The saving state was cleared above, so the deferred load is not deferred
                    // again. If loadCache skips it because the same file is already loading, the
                    // next line still drops it.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } 
            else if ("com.dortario.burungnuri.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // If the filename is the one being saved, broadcast the cancelled event.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                                    
                    saving = false;
                    savingFileName = "";
                                    
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dortario.burungnuri.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // If the filename is the one being saved, broadcast the error event.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                                    
                    saving = false;
                    savingFileName = "";
                                    
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Matches loader results by file name. Only LOADED changes the map; cancelled and failed loads
     * leave the current map in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(  final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.dortario.burungnuri.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // If the filename is the one being loaded, take over the loaded cache.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // The loaded file becomes the target of the save in onDestroy.
                    defaultFileName = fileName;
                    // The parceled map replaces the current one entirely, so items held only in
                    // the old map are dropped. The cast fails if the extra is not an
                    // AudioCacheMap.
                    cache =(AudioCacheMap)intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                    
                    // The new map gets the same forwarding listener that onCreate installed, so
                    // its status changes still reach the STATUS_CHANGE broadcast and the external
                    // listener.
                    cache.setListener( new CacheListener() {
                        @Override
                        public void onStatusChanged( final String uri, final CacheItem.CacheState status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);

                    // The loading state is cleared only after the LOADED broadcast is sent, so a
                    // listener reacting to that broadcast with a new load request for this same
                    // file is ignored by loadCache.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.dortario.burungnuri.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // If the filename is the one being loaded, broadcast the cancelled event.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Cancelled and failed loads report the file name or a generic error, and clear
                // the loading state so the same file can be requested again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.dortario.burungnuri.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // If the filename is the one being loaded, broadcast the error event.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
