/*
 * Launches the app through the test host and checks that the player screen opens, that the toolbar
 * reads the app title, that the list holds the three tracks in order and that the eight playback
 * controls are visible.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.dortario.burungnuri.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsTitleTracksAndControls() {
        Activity a = new Host().launch();
        assertEquals(Audio169092.class, a.getClass());
        assertEquals("Burung Nuri", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = a.findViewById(R.id.recycler);
        StringBuilder titles = new StringBuilder();
        // Only rows already laid out are children of the list, and each row is read as a TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        // Each title is followed by a bar, including the last.
        assertEquals("Morning Song|Parrot Call|Flock at Dusk|", titles.toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            // isShown is true only when the view and every ancestor are visible.
            assertTrue(a.findViewById(id).isShown());
        }
    }
}
