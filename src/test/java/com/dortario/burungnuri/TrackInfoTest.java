/*
 * Robolectric tests that drive the launched activity's track list. launch() must run first,
 * because it sets the activity and the RecyclerView that the other helpers use. A long press opens
 * a context menu, and picking the item with group id 6 shows a progress dialog; once it loads, the
 * track info dialog replaces it and its text views are read. Live rows point at local servers: one
 * answers with a status line, one with other HTML, and one is closed. A last test checks the
 * toolbar's share intent.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortario.burungnuri.host.Host;
import com.dortario.burungnuri.host.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each test instance gets its own Host, so activities and services are not shared between
     * tests.
     */
    private final Host host = new Host();
    private Activity a;
    private RecyclerView list;

    private void launch() {
        a = host.launch();
        list = a.findViewById(R.id.recycler);
        // Rows exist only after the adapter binds; until then getChildAt would return null.
        assertTrue(host.settleUntil(() -> list.getChildCount() > 0));
    }

    /** Picks Track info in the row's context menu, as a long press offers it; returns the progress dialog. */
    private Dialog pick(int row) {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu entry is found by its group id, not by its title or position.
            if (((MenuItem) items.getItemAtPosition(i)).getGroupId() == 6) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // If no item matched, no ProgressDialog appears and the test fails here.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return ShadowDialog.getLatestDialog();
    }

    private Dialog info(int row) {
        Dialog progress = pick(row);
        // The wait ends only when a dialog other than the progress one is the latest and is
        // showing.
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != progress
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // Hidden fields give null, so assertNull means the view was hidden, not just empty.
        return (v.getVisibility() == View.VISIBLE) ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it, Activity each
     * time it shows it: removing it (id 2) evens that out.
     */
    private void ok(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.removeDialog(2);
    }

    @Test
    public void bundledTrackShowsItsTag() {
        launch();
        Dialog d = info(1);
        assertEquals("Parrot Call", text(d, R.id.title_text));
        assertEquals("Dortario Field Rec", text(d, R.id.artist_text));
        assertEquals("Burung Nuri Vol 1", text(d, R.id.album_text));
        assertEquals("2017", text(d, R.id.year_text));
        assertEquals("A short, bright call.", text(d, R.id.description_text));
    }

    @Test
    public void liveItemShowsItsStatusOrOnlyItsTitle() throws Exception {
        try (LocalServer good = new LocalServer(); LocalServer bad = new LocalServer();
             LocalServer gone = new LocalServer()) {
            // The sixth field, 128, is shown as "Bitrate: 128 kbps". The first field, 5, is shown
            // as "Listeners: 5".
            good.serve("/7.html", "text/html", "<html><body>5,1,10,100,4,128,Song Title</body></html>");
            bad.serve("/7.html", "text/html", "<html><body>Radio home</body></html>");
            // The server is closed before any request, so its URL refuses connections.
            gone.close();
            String items = "{\"fileName\":\"lost.mp3\",\"title\":\"Lost Song\",\"description\":\"Gone\",\"type\":\"asset\"}";
            for (LocalServer s : new LocalServer[]{good, bad, gone}) {
                items += ",{\"fileName\":\"" + s.url() + "/;stream\",\"title\":\"Radio\","
                        + "\"description\":\"Live birds\",\"type\":\"live\"}";
            }
            String json = "{\"id\":\"p\",\"items\":[" + items + "],\"timestamp\":" + System.currentTimeMillis() + "}";
            // The playlist is written to the app's files before launch, so the list shows these
            // four rows: one asset row, then good, bad and gone.
            Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("Audio169092_playlist.json").toPath(),
                    json.getBytes(StandardCharsets.UTF_8));
            launch();

            Dialog d = info(0);
            assertEquals("Lost Song", text(d, R.id.title_text));
            assertNull(text(d, R.id.artist_text));
            assertEquals("Gone", text(d, R.id.description_text));
            ok(d);

            d = info(1);
            // The item's title and the song title from the status line are joined by a blank line.
            assertEquals("Radio\n\nSong Title", text(d, R.id.title_text));
            assertTrue(text(d, R.id.shoutcast_text).startsWith("Online\nListeners: 5"));
            assertTrue(text(d, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
            ok(d);

            // On the first pass, bad answers without a status line. On the second pass it is
            // closed. Both times only the title and description show.
            for (int i = 0; i < 2; i++) {
                d = info(2);
                assertEquals("Radio", text(d, R.id.title_text));
                assertNull(text(d, R.id.shoutcast_text));
                assertEquals("Live birds", text(d, R.id.description_text));
                ok(d);
                bad.close();
            }
            // Neither of those cases shows a toast.
            assertEquals(0, ShadowToast.shownToastCount());

            // The row for gone, which never answered, opens no info dialog and shows a toast
            // instead.
            pick(3);
            assertTrue(host.settleUntil(() -> ShadowToast.shownToastCount() == 1));
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareFromToolbarSendsThePlayingTitle() {
        launch();
        list.getChildAt(0).performClick();
        // Tapping row 0 starts playback. Sharing is tried only once the service reports that it is
        // playing.
        assertTrue(host.settleUntil(() -> host.service(AudioService.class).isPlaying()));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share, 0);
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text names the title of row 0, the one that is playing.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Morning Song"));
    }
}
