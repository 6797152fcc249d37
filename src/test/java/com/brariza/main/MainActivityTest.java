/*
 * Checks MainActivity's shell with its default launch intent: the three tabs and the fragment
 * container each one shows, the quit confirmation on back, and the four health centre tile images.
 * The HealthServer is started once for the class because the activity issues its own requests on
 * creation.
 */
package com.brariza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.brariza.TestSupport;
import com.brimetra.brariza.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(TestSupport.Runner.class)
public class MainActivityTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void startsWithThreeTabsThatSwitchAndBackAsksToQuit() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabhost);
		// The tab tags run information, main, personal in index order, and switching a tab hides
		// the other tabs' fragment containers.
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		assertEquals("information", tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fm_information).getVisibility());

		tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals("main", tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fm_main).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fm_information).getVisibility());

		tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		assertEquals("personal", tabHost.getCurrentTabTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fm_personal).getVisibility());

		// Back does not finish the activity. It shows an AlertDialog asking for confirmation, with
		// the confirm_quit_software message.
		activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(quit.isShowing());
		assertEquals(activity.getString(R.string.confirm_quit_software),
				org.robolectric.Shadows.shadowOf(quit).getMessage().toString());
	}

	@Test
	public void healthCentreTilesShowTheirDrawables() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[][] tiles = { { R.drawable.main_content_blood_pressure, R.id.iv_main_content_blood_pressure },
				{ R.drawable.main_content_weight, R.id.iv_main_content_weight },
				{ R.drawable.main_content_glocometer, R.id.iv_main_content_glocometer },
				{ R.drawable.main_content_fat_scale, R.id.iv_main_content_fat_scale } };
		for (int[] tile : tiles) {
			// the tile that the image loader decodes from "drawable://id", not its smaller loading placeholder
			int width = activity.getResources().getDrawable(tile[0]).getIntrinsicWidth();
			ImageView iv = (ImageView) activity.findViewById(tile[1]);
			// Comparing intrinsic widths tells the decoded tile apart from the placeholder; the
			// wait ends only when the loader has set the real drawable.
			TestSupport.waitUntil(() -> iv.getDrawable() != null && iv.getDrawable().getIntrinsicWidth() == width);
		}
	}
}
