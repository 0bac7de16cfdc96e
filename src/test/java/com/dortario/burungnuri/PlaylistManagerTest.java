/*
 * Tests the playlist manager service, which loads, rebuilds ("expands") and saves the player's
 * playlist file in app file storage. One receiver hears its broadcasts: SAVED only bumps `saved`,
 * and every other broadcast is recorded in `events` with the status it carries. `open` and `leave`
 * wait on `saved`, so each test knows how many saves have finished before it checks files or
 * events. The `write` helpers plant raw text or a one-track playlist with an aged timestamp, which
 * drives the fresh, stale, missing and foreign-file paths.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.dortario.burungnuri.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PM = "com.dortario.burungnuri.Audio169092.PlaylistManager.";
    private static final List<String> TRACKS = Arrays.asList("Morning Song", "Parrot Call", "Flock at Dusk");
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The file the manager reads and writes, in the app's private files directory.
     */
    private final File file = app.getFileStreamPath("Audio169092_playlist.json");
    /** The manager's broadcasts with the status they carry, or the status when LOADED arrives. */
    private final List<String> events = new ArrayList<>();
    /**
     * Count of PLAYLIST_SAVED broadcasts since the test began; it is never reset.
     */
    private int saved;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The four PLAYLIST_ outcomes plus ERROR are heard; any other manager broadcast is
        // ignored.
        for (String a : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(PM + "broadcast.PLAYLIST_" + a);
        }
        filter.addAction(PM + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes the prefix and the 10 characters of "broadcast.", leaving names such as
                // "PLAYLIST_LOADED" or "ERROR".
                String action = intent.getAction().substring(PM.length() + 10);
                String status = intent.getStringExtra("com.dortario.burungnuri.PlaylistManager.extra.STATUS");
                if (action.endsWith("SAVED")) {
                    saved++;
                } else {
                    // EXPANDED is recorded bare. Other actions get their carried status, or else
                    // the manager's stored status at the time of receipt, for example
                    // "PLAYLIST_NOT_LOADED NOT_FOUND".
                    events.add(action.endsWith("EXPANDED") ? action : action + " "
                            + (status != null ? status : Audio169092_PlaylistManager.getStatus(app)));
                }
            }
        }, filter);
    }

    /** Opens the player screen and waits for the list and for the manager's saves so far. */
    private ActivityController<Audio169092> open(List<String> rows, int saves) {
        ActivityController<Audio169092> c = Robolectric.buildActivity(Audio169092.class).setup();
        // Waits until both the visible rows and the save count match.
        assertTrue(host.settleUntil(() -> rows(c.get()).equals(rows) && saved == saves));
        return c;
    }

    /** Leaves the screen, which saves the playlist. */
    private void leave(ActivityController<Audio169092> c) {
        // The count is taken first so that the wait needs exactly one more save.
        int n = saved;
        c.pause().stop();
        assertTrue(host.settleUntil(() -> saved == n + 1));
    }

    private static List<String> rows(Audio169092 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's title is read from its track_name child.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText().toString());
        }
        return rows;
    }

    private static Menu menu(Audio169092 a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void write(String title, long age) throws Exception {
        // One asset track with the given title. Its timestamp is now minus age, so 0 gives a fresh
        // file and two days a stale one.
        write("{\"id\":\"p\",\"items\":[{\"fileName\":\"nuri_call.mp3\",\"title\":\"" + title
                + "\",\"type\":\"asset\"}],\"timestamp\":" + (System.currentTimeMillis() - age) + "}");
    }

    @Test
    public void firstOpeningSavesTheListAndTheNextLoadsIt() throws Exception {
        // With no file, the first open reports NOT_FOUND, expands from the arrays and saves once;
        // leaving makes it two saves.
        leave(open(TRACKS, 1));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), events);
        // The saved title is edited so that a load can be told apart from a rebuild.
        write(read().replace("Parrot Call", "Saved Call"));
        events.clear();

        // A third save is awaited, so loading a fresh file is followed by a save too, with no
        // EXPANDED event.
        ActivityController<Audio169092> c = open(Arrays.asList("Morning Song", "Saved Call", "Flock at Dusk"), 3);
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH"), events);
        // The file is removed before leaving, so its contents afterwards prove that leaving wrote
        // it again.
        assertTrue(file.delete());
        leave(c);
        assertEquals(PlaylistStatus.SAVED, Audio169092_PlaylistManager.getStatus(app));
        assertTrue(read().contains("Saved Call"));
    }

    @Test
    public void playlistFileKeepsTheWholePlaylist() throws Exception {
        // Every builder field is set away from its default, and folder and repeatMode are changed
        // after build. All of them, and the items, must match after a write and load through
        // PlaylistFile.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", "Name");
        b.author = "A";
        b.summary = "S";
        b.image = "I";
        b.link = "L";
        b.key = "K";
        b.className = "C";
        b.updateMode = Playlist.UpdateMode.MANUAL;
        b.shuffleDefault = Playlist.ShuffleMode.SHUFFLE;
        b.repeatDefault = Playlist.RepeatMode.ALL_TRACKS;
        Playlist p = b.addTracks(new String[]{"a.mp3", "http://h/live"}, new String[]{"T"},
                new String[]{"D", "E"}, new String[]{"asset", "live"}).build();
        p.folder = "F";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // `before` bounds the timestamp that the write stores.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            new Playlist.PlaylistFile(p).write(out);
        }
        Playlist.PlaylistFile f = new Playlist.PlaylistFile();
        f.load(app, file.getName());
        Playlist q = new Playlist(f, app);
        assertEquals(Arrays.asList(p.id, p.name, p.author, p.summary, p.image, p.link, p.key, p.className, p.folder,
                        p.updateMode, p.shuffleMode, p.shuffleDefault, p.repeatMode, p.repeatDefault, p.items),
                Arrays.asList(q.id, q.name, q.author, q.summary, q.image, q.link, q.key, q.className, q.folder,
                        q.updateMode, q.shuffleMode, q.shuffleDefault, q.repeatMode, q.repeatDefault, q.items));
        // The second item, typed live, must come back as a live stream.
        assertTrue(q.items.get(1).streamInfo.isLive() && f.timestamp >= before && f.timestamp <= System.currentTimeMillis());
    }

    @Test
    public void staleOrForeignFileIsRebuiltFromTheArrays() throws Exception {
        // A two-day-old file is STALE and gets rebuilt and saved, and leaving saves again. A JSON
        // array in place of an object then gives ERROR_LOADING, a rebuild and a third save.
        write("Old Song", 2 * 86400000L);
        leave(open(TRACKS, 1));
        write("[\"not a playlist\"]");
        open(TRACKS, 3);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED"), events);
    }

    @Test
    public void refreshShowsProgressThenTheRebuiltList() throws Exception {
        // A fresh one-track file shows a single row before refresh.
        write("Saved Song", 0);
        Audio169092 a = open(Arrays.asList("Saved Song"), 1).get();
        menu(a).performIdentifierAction(R.id.refresh, 0);
        // While the rebuild runs, the refresh item shows an action view; it is removed once the
        // full list is shown and a second save has happened.
        assertNotNull(menu(a).findItem(R.id.refresh).getActionView());
        assertTrue(host.settleUntil(() -> rows(a).equals(TRACKS) && saved == 2));
        assertNull(menu(a).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void loadWithoutNameAndExpandWithoutPlaylistBroadcastErrors() {
        Audio169092 a = open(TRACKS, 1).get();
        events.clear();
        // A LOAD request without a file name gives exactly one ERROR event, with ERROR_LOADING.
        a.startService(new Intent(PM + "action.LOAD", null, a, Audio169092_PlaylistManager.class));
        assertTrue(host.settleUntil(() -> events.size() == 1));
        assertEquals("ERROR ERROR_LOADING", events.get(0));

        menu(a).performIdentifierAction(R.id.refresh, 0);
        assertNotNull(menu(a).findItem(R.id.refresh).getActionView());
        // The current playlist is cleared after refresh is chosen but before the host settles, so
        // the expansion fails with ERROR_EXPANDING and the progress view goes away.
        Audio169092_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(host.settleUntil(() -> events.size() == 2));
        assertEquals("ERROR ERROR_EXPANDING", events.get(1));
        assertNull(menu(a).findItem(R.id.refresh).getActionView());
    }

    @Test
    public void expandAfterCancelReportsOnlyTheCancel() {
        Audio169092 a = open(TRACKS, 1).get();
        events.clear();
        // The cancel is sent before refresh is chosen; after settling, the only event is the
        // cancel error, and no expansion is reported.
        a.startService(new Intent(PM + "action.CANCEL", null, a, Audio169092_PlaylistManager.class));
        menu(a).performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
    }
}
