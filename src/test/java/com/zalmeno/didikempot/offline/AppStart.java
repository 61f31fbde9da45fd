/*
 * Robolectric test that lists the app's launcher activities and starts each one with a fresh
 * Device answering its service binds. It lets the work settle, then prints the screen's title and
 * track titles.
 */
package com.zalmeno.didikempot.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as a launcher would: each MAIN/LAUNCHER activity of the manifest, printing its
 * title and its track list. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo screen : screens) {
			// Created before the activity so its bindService calls find the services registered,
			// and LocalBroadcastManager starts fresh.
			Device device = new Device();
			Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
			// setup() takes the activity through create, start and resume.
			Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			// Lets started services, tasks and posted messages finish before the list is read.
			device.settle();
			System.out.println(activity.getTitle());
			for (String title : Device.trackTitles(activity.findViewById(R.id.recycler))) {
				System.out.println("  " + title);
			}
		}
	}
}
