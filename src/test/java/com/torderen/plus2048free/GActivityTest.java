/*
 * Launches GActivity from the launcher intent through Robolectric, after giving DisplayShadow a
 * screen bitmap of the test size. It checks that the activity comes up without finishing and that
 * it is the one AbGActivity.getInstance returns.
 */
package com.torderen.plus2048free;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.torderen.start.DisplayShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GActivityTest {
	@Test
	public void launcherIntentStartsTheActivityAndResumesIt() {
		DisplayShadow.screen = Bitmap.createBitmap(TestApp.WIDTH, TestApp.HEIGHT, Bitmap.Config.ARGB_8888);
		ActivityController<GActivity> controller = Robolectric.buildActivity(GActivity.class, TestApp.launcherIntent());
		GActivity activity = controller.setup().get();
		assertTrue(!activity.isFinishing());
		assertSame(activity, com.torderen.AbGActivity.getInstance());
	}
}
