/*
 * Starts each of the three screens from the launcher and checks its first state: its title, list
 * rows equal to its title array, no track chosen, the time at 0:00, and play shown with pause
 * gone.
 */
package com.zalmeno.didikempot.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

	private void start(Class<? extends Activity> screen, int title, int tracks) {
		// A new Device for each screen keeps one screen's state out of the next; the resource ids
		// passed in choose which title and track array to compare.
		Device device = new Device();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), screen);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		// Settling before the checks lets the playlist reach the list before its titles are read.
		device.settle();
		assertEquals(activity.getString(title), activity.getTitle().toString());
		assertArrayEquals(activity.getResources().getStringArray(tracks), Device.trackTitles(activity.findViewById(R.id.recycler)));
		assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void eachScreenStartsWithItsTracksAndNoTrackPlaying() {
		start(Audio554957.class, R.string.Audio554957_activity_title, R.array.Audio554957_track_titles);
		start(Audio554958.class, R.string.Audio554958_activity_title, R.array.Audio554958_track_titles);
		start(Audio555829.class, R.string.Audio555829_activity_title, R.array.Audio555829_track_titles);
	}
}
