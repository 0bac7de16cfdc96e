/*
 * Drives playback through the player screen as a user would: tapping rows, clicking controls and
 * menu items, and advancing the main looper so that tracks reach their end. A new host and screen
 * are made before each test, and `svc` fetches the audio service from that host on every call.
 * `assertPlaying` checks the screen title, the service's current item, its playing flag and the
 * play/pause toggle together. Time passes only through `wait`, which idles the main looper and
 * then settles the host; `end` waits one track length plus 100 ms.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortario.burungnuri.Playlist.RepeatMode;
import com.dortario.burungnuri.Playlist.ShuffleMode;
import com.dortario.burungnuri.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Indexed by playlist position, in the order the rows appear on screen.
     */
    private static final String[] TITLES = {"Morning Song", "Parrot Call", "Flock at Dusk"};
    private Host host;
    private Audio169092 a;

    @Before
    public void launch() {
        host = new Host();
        a = (Audio169092) host.launch();
    }

    private AudioService svc() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private Menu options() {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) {
        options().performIdentifierAction(id, 0);
        host.settle();
    }

    private void tap(int row) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Overloads Object.wait(long) rather than overriding it; int arguments select this version.
     */
    private void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void assertPlaying(int track) {
        assertEquals(TITLES[track], text(R.id.track_title));
        assertEquals(TITLES[track], svc().getCurrentItem().title);
        assertTrue(svc().isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tapPausePlaySeekNextPrev() {
        tap(1);
        assertPlaying(1);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_DURATION, bar.getMax());
        // The bar's maximum equals the track length, and the total label reads 0:03.
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(svc().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // While paused, the current-time label blinks: it is hidden at 500 ms, shown at 1000 ms
        // and hidden again at 1500 ms.
        wait(500);
        assertFalse(shown(R.id.time_current));
        wait(500);
        assertTrue(shown(R.id.time_current));
        wait(500);
        assertFalse(shown(R.id.time_current));

        click(R.id.play);
        assertPlaying(1);
        assertTrue(shown(R.id.time_current));

        // The listener is called directly with fromUser true, as a drag would call it; 2000 ms
        // shows as 0:02 and moves the service to that position.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.settle();
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, svc().getPosition());

        // Next wraps from the last track to the first (1→2→0), and prev wraps back (0→2→1).
        click(R.id.next);
        assertPlaying(2);
        click(R.id.next);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(2);
        click(R.id.prev);
        assertPlaying(1);
    }

    private void end() {
        wait(Host.TRACK_DURATION + 100);
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // With repeat off, the end of the last track stops playback and restores the play button.
        tap(2);
        end();
        assertTrue(svc().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, svc().getRepeatMode());
        // With repeat all, the end of the last track (2) wraps to the first (0).
        tap(2);
        end();
        assertPlaying(0);

        // The indicator moves from ALL_TRACKS to OFF and then to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.OFF, svc().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, svc().getRepeatMode());
        // With ONE_TRACK, track 0 restarts each time it ends.
        end();
        assertPlaying(0);
        end();
        assertPlaying(0);
        menu(R.id.stop);
        assertTrue(svc().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleOrderAndModesAfterRestart() {
        // The shuffle order is random. With three tracks, the second entry is either the
        // sequential successor (first+1 mod 3) or first+2 mod 3. The loop reshuffles up to 30
        // times until the second case holds. For example, [1,0,2] stops at once, because (1+1)%3=2
        // differs from 0 and (1+2)%3=0 matches.
        click(R.id.indicator_shuffle);
        List<Integer> order = svc().getPlaylist().shuffleOrder;
        for (int i = 0; i < 30 && order.get(1) == (order.get(0) + 1) % 3; i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            order = svc().getPlaylist().shuffleOrder;
        }
        assertEquals((order.get(0) + 2) % 3, (int) order.get(1));
        assertEquals(ShuffleMode.SHUFFLE, svc().getShuffleMode());
        // Playback follows the shuffle order through end, prev and next, and stops after the third
        // track because repeat is off.
        tap(order.get(0));
        end();
        assertPlaying(order.get(1));
        click(R.id.prev);
        assertPlaying(order.get(0));
        click(R.id.next);
        assertPlaying(order.get(1));
        end();
        assertPlaying(order.get(2));
        end();
        assertTrue(svc().isStopped());

        // The modes set here must survive a new launch and show as checked menu items.
        menu(R.id.repeat_mode_all);
        a = (Audio169092) host.launch();
        assertEquals(ShuffleMode.SHUFFLE, svc().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, svc().getRepeatMode());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(ShuffleMode.SEQUENTIAL, svc().getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, svc().getRepeatMode());
        a = (Audio169092) host.launch();
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void missingFileShowsErrorWithoutCrash() {
        click(R.id.play);
        assertPlaying(0);
        // Pointing the next item at a missing file makes the next click fail. The title shows the
        // error and the service stops, and tapping another row must still play.
        svc().getPlaylist().itemAt(1).fileName = "missing.mp3";
        click(R.id.next);
        assertEquals("Unable to play Parrot Call", text(R.id.track_title));
        assertTrue(svc().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        tap(2);
        assertPlaying(2);
    }
}
