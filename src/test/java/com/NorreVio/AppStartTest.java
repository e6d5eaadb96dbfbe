/*
 * Opens the audio screen under Robolectric and checks its first state: the action bar title, one
 * list row per track title, play shown with pause hidden, and an empty track display.
 */
package com.NorreVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The screen opens with its title, a row per track, the idle controls and "no track". */
    @Test
    public void startShowsTracksAndIdleControls() {
        Host host = new Host();
        Audio475516 screen = Robolectric.buildActivity(Audio475516.class).setup().get();
        host.settle();

        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        View window = screen.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 480 by 1600 pixels, as the
        // RecyclerView only creates its child rows during layout.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 1600);
        String[] titles = screen.getResources().getStringArray(R.array.Audio475516_track_titles);
        // Equal counts mean every track fits in the laid-out height, so each one has its own child
        // view.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertTrue(StartApp.text(list.getChildAt(i)).contains(titles[i]));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // 0:00 is what TimeFormatter gives for 0 ms: with no hours it uses the m:ss form, 0
        // minutes and 00 seconds.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(0, ((android.widget.SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }
}
