/*
 * Opens every launcher activity declared for this package in turn and prints what it shows. It
 * reuses ScreenJobsTest for each screen, calling its setUp and then start, and then reads the
 * screen's title, the rows of its recycler and the text of its player.
 */
package com.MivaRia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import com.MivaRia.host.StreamHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: opens every launcher screen of the manifest under Robolectric, the app's host here, with the real
 * services and the stand-in host, and prints what each shows. Run: mvn test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// The host starts before any screen, so requests to port 8765 find it running.
		StreamHost.shared();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0)) {
			ScreenJobsTest screen = new ScreenJobsTest(
					(Class<? extends Activity>) Class.forName(info.activityInfo.name), null);
			screen.setUp();
			screen.start();
			System.out.println("== " + screen.activity.getTitle() + " (" + screen.name + ")");
			// This throws if a screen has no view with id recycler or that view has no adapter.
			int rows = ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
			for (int i = 0; i < rows; i++)
				System.out.println("   " + screen.rowTitle(i));
			System.out.println("   [" + screen.text(R.id.track_title) + "  " + screen.text(R.id.time_current)
					+ " / " + screen.text(R.id.time_total) + "]");
		}
	}
}
