/*
 * Robolectric tests of the audio cache service, driven by intents and by direct calls and checked
 * through the broadcasts it sends. The constructor registers one receiver that appends every cache
 * broadcast to `heard`. Helpers then search that list: `last` finds the newest intent of an
 * action, `statuses` gives one URI's status sequence, and `await` lets the host run until a
 * matching broadcast appears. `start` empties `heard` before each command, so later lookups see
 * only what that command caused. Downloads use a local HTTP server, so the bytes, content types
 * and missing paths are under the test's control.
 */
package com.dortario.burungnuri;

import static com.dortario.burungnuri.AudioCacheService.*;
import static com.dortario.burungnuri.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.dortario.burungnuri.host.Host;
import com.dortario.burungnuri.host.LocalServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Field initializers run in textual order, so `host` must stay above `cache`, which is fetched
     * from it.
     */
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioCacheService cache = host.service(AudioCacheService.class);
    /**
     * Every broadcast received, in arrival order. It is cleared by `start` and before each bad
     * download.
     */
    private final List<Intent> heard = new ArrayList<>();

    public AudioCacheTest() {
        IntentFilter filter = new IntentFilter();
        // The receiver hears all eight cache actions, and one list records them.
        for (String a : new String[] {BROADCAST_ERROR, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_LOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_SAVED, BROADCAST_DELETED, BROADCAST_STATUS_CHANGE}) {
            filter.addAction(a);
        }
        // An intent only matches a filter that contains every category the intent carries, so
        // without this line intents sent with the default category would never reach `heard`.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Scans backwards so the newest match wins; if two DOWNLOADING intents were heard, the second
     * is returned. Returns null when none was heard.
     */
    private Intent last(String action) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(action)) {
                return heard.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps arrival order and skips status changes for other URIs; after a fresh download this
     * yields QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent i : heard) {
            if (i.getAction().equals(BROADCAST_STATUS_CHANGE) && uri.equals(i.getStringExtra(EXTRA_FILE))) {
                list.add(i.getStringExtra(EXTRA_STATUS));
            }
        }
        return list;
    }

    /**
     * A null extra accepts any intent of the action. Otherwise only the newest intent's extra is
     * compared, so an older match does not count once a newer one differs. The failure message is
     * the action name.
     */
    private Intent await(String action, String extra, String value) {
        assertTrue(action, host.settleUntil(() -> last(action) != null
                && (extra == null || value.equals(last(action).getStringExtra(extra)))));
        return last(action);
    }

    /**
     * With a null service the intent goes through the platform's startService; otherwise
     * onStartCommand is called directly on the given instance with start id 1.
     */
    private void start(AudioCacheService service, String action, String extra, String value) {
        heard.clear();
        Intent intent = new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
        if (service == null) {
            app.startService(intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void playerScreenBindsTheCacheAndLoadsItsFile() {
        // Launching the player screen alone is expected to make the host's cache load its default
        // file.
        host.launch();
        await(BROADCAST_LOADED, EXTRA_FILENAME, "Audio169092_cache.dat");
        assertEquals("Audio169092_cache.dat", cache.defaultFileName);
    }

    @Test
    public void returningToThePlayerSyncsEntriesWithDiskAndPlayer() throws Exception {
        // Storage must read as mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio169092> screen = Robolectric.buildActivity(Audio169092.class).setup();
        host.settle();
        // The screen is left before the entries are edited, so the restart below is what
        // reconciles them.
        screen.pause().stop();
        // Only the flock file exists on disk; the call entry points at a ".gone" sibling that is
        // never created.
        File kept = new File(cache.generateFileName("nuri_flock.mp3"));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        for (String track : new String[] {"nuri_call.mp3", "nuri_flock.mp3"}) {
            cache.setDownloaded(track, true);
            cache.setFilePath(track, track.equals("nuri_flock.mp3") ? kept.getPath() : kept.getPath() + ".gone");
            cache.setStatus(track, PLAYING);
        }
        // Restarting is expected to turn both PLAYING entries to STOPPED and to keep the cached
        // flag only where the file exists.
        screen.restart().start().resume();
        assertTrue(host.settleUntil(() -> cache.getStatus("nuri_call.mp3") == STOPPED
                && cache.getStatus("nuri_flock.mp3") == STOPPED));
        assertFalse(cache.isCached("nuri_call.mp3"));
        assertTrue(cache.isCached("nuri_flock.mp3"));
    }

    @Test
    public void downloadCachesTheBytesAnswersAlreadyCachedAndDeletes() throws Exception {
        // A fixed seed of 7 makes the 40000 bytes repeatable across runs.
        byte[] audio = new byte[40000];
        new Random(7).nextBytes(audio);
        // page.mp3 answers with HTML, and none.mp3 is not served at all, so it gets a 404.
        try (LocalServer server = new LocalServer().serve("/bird.mp3", "audio/mpeg", audio)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>")) {
            String uri = server.url() + "/bird.mp3";
            start(null, ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
            Intent done = await(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri);
            String path = cache.getFilePath(uri);
            assertEquals(path, done.getStringExtra(EXTRA_TO_PATH));
            assertEquals(cache.getCacheDirectory(), new File(path).getParent());
            assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
            assertTrue(cache.isCached(uri));
            // A first download reports exactly these three statuses, in this order.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
            assertEquals(path, last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));

            // Asking again for the same URI is answered from the cache with the same path and a
            // single READY status.
            start(null, ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
            assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH));
            assertEquals(List.of("READY"), statuses(uri));

            // There is no active network while deleting, and the assertions show that delete still
            // succeeds. The old network info is restored afterwards for the downloads that follow.
            ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = network.getActiveNetworkInfo();
            shadowOf(network).setActiveNetworkInfo(null);
            start(null, ACTION_DELETE, EXTRA_FROM_URI, uri);
            assertEquals(path, await(BROADCAST_DELETED, EXTRA_FROM_URI, uri).getStringExtra(EXTRA_TO_PATH));
            shadowOf(network).setActiveNetworkInfo(online);
            assertFalse(new File(path).exists());
            // Delete removes the file and the cached flag but keeps the entry.
            assertTrue(cache.contains(uri));
            assertFalse(cache.isCached(uri));

            for (String bad : new String[] {server.url() + "/page.mp3", server.url() + "/none.mp3"}) {
                heard.clear();
                // download returns true even for a bad URL; the failure arrives later as an ERROR
                // broadcast.
                assertTrue(cache.download(bad, false, false));
                String message = await(BROADCAST_ERROR, EXTRA_FILE, bad).getStringExtra(EXTRA_ERROR_MESSAGE);
                // The message must name the content type for the HTML page and the status code for
                // the missing one.
                assertTrue(message, message.contains(bad.endsWith("page.mp3") ? "text/html" : "404"));
                assertEquals(ERROR, cache.getStatus(bad));
                assertFalse(cache.isCached(bad));
                // A failed download leaves no file at its generated path.
                assertFalse(new File(cache.getFilePath(bad)).exists());
            }
        }
    }

    @Test
    public void savedCacheLoadsIntoANewService() {
        // Entry a has progress, PAUSED state, the downloaded flag and a path; entry b has only an
        // ERROR status. Both shapes must survive the round trip.
        cache.setProgressAndStatus("http://x/a.mp3", 1234, PAUSED);
        cache.setDownloaded("http://x/a.mp3", true);
        cache.setFilePath("http://x/a.mp3", cache.generateFileName("http://x/a.mp3"));
        cache.setStatus("http://x/b.mp3", ERROR);
        start(null, ACTION_SAVE_CACHE, EXTRA_FILENAME, "t.dat");
        await(BROADCAST_SAVED, EXTRA_FILENAME, "t.dat");

        // This instance is separate from the host's; `start` passes it directly, so the load lands
        // here and not in `cache`.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        start(fresh, ACTION_LOAD_CACHE, EXTRA_FILENAME, "t.dat");
        await(BROADCAST_LOADED, EXTRA_FILENAME, "t.dat");
        assertEquals("t.dat", fresh.defaultFileName);
        for (String uri : new String[] {"http://x/a.mp3", "http://x/b.mp3"}) {
            CacheItem was = cache.getCacheItem(uri);
            CacheItem now = fresh.getCacheItem(uri);
            assertEquals(was.filePath, now.filePath);
            assertEquals(was.progress, now.progress);
            assertEquals(was.downloaded, now.downloaded);
            assertEquals(was.state, now.state);
        }
        // `heard` was cleared by the load at 178, so the only status for b afterwards must be this
        // READY.
        fresh.setStatus("http://x/b.mp3", READY);
        assertTrue(host.settleUntil(() -> statuses("http://x/b.mp3").equals(List.of("READY"))));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // `entered` opens once the first 1000 bytes are flushed; `release` holds the handler for
        // up to 10 seconds, which keeps the download in DOWNLOADING.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back at 213.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body of unknown length, so the client cannot finish
            // early.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                entered.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
            cache.download(uri, false, false);
            assertTrue(host.settleUntil(() -> entered.getCount() == 0 && cache.getStatus(uri) == DOWNLOADING));
            // The cancel request is addressed to FileDownloader by its action string with the same
            // URI extra.
            app.startService(new Intent("com.dortario.burungnuri.FileDownloader.action.CANCEL", null, app,
                    FileDownloader.class).putExtra(EXTRA_FROM_URI, uri));
            host.settle();
            // Releasing the handler lets the download resume, and it must now end as CANCELLED,
            // leaving no file behind.
            release.countDown();
            assertTrue(host.settleUntil(() -> cache.getStatus(uri) == CANCELLED));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(cache.isCached(uri));
        } finally {
            // The handler is released again in case an assertion failed first; counting down a
            // latch already at zero has no effect.
            release.countDown();
            server.stop(0);
        }
    }
}
