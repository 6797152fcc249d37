/*
 * Tests the information tab against the HealthServer: the categories fetched at login, the
 * category pages with their ad pager, paged article lists, pull-to-refresh and the offline
 * fallback, and the article screen's reading settings and share intent. Helpers find a category
 * page's fragment view through the child fragment manager and drive its list with synthetic touch
 * sequences. Some of these tests depend on static DBInformation.title and on articles added to or
 * reset on the server, so their assertions rely on what earlier steps left behind.
 */
package com.brariza.information;

import static com.brariza.TestSupport.login;
import static com.brariza.TestSupport.newUser;
import static com.brariza.TestSupport.texts;
import static com.brariza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brariza.TestSupport;
import com.brariza.data.DBInformation;
import com.brariza.data.InformationTitle;
import com.brariza.main.MainActivity;
import com.brariza.utils.BRARIZAApplication;
import com.brimetra.brariza.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import healthserver.HealthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestSupport.Runner.class)
public class InformationTest {

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/** MainActivity once the information tab's own category request has answered. */
	private static MainActivity main() {
		// Captures the list object itself, because the wait compares identity: any new list
		// assigned by the category request ends the wait, even one with equal content.
		List<InformationTitle> before = DBInformation.title;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> DBInformation.title != before);
		return main;
	}

	/** The articles listed on the category page at index. */
	private static ListView articles(MainActivity main, int index) {
		return (ListView) page(main, index).findViewById(R.id.lv_information_knowledge_content);
	}

	/** The view of the category page at index. */
	private static View page(MainActivity main, int index) {
		Fragment information = main.getSupportFragmentManager().findFragmentById(R.id.fm_information);
		// FragmentPagerAdapter tags each page fragment "android:switcher:" + pager id + ":" +
		// position. The lookup gives null for a page that is not currently instantiated.
		return information.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_information + ":" + index)
				.getView();
	}

	/** A finger pulls the page's list down (dy > 0) or up (dy < 0) and lets go. */
	private static void pull(View page, int dy) {
		View ptr = page.findViewById(R.id.ptrsv_information_knowledge);
		long t = SystemClock.uptimeMillis();
		// dy is an int, so the divisions truncate; dy = -800 gives 300, 260, 250, -500, -500. The
		// two small steps start the drag, the large one is the pull, and the last point repeats it
		// for the release.
		float[] ys = { 300, 300 + dy / 20, 300 + dy / 16, 300 + dy, 300 + dy };
		for (int i = 0; i < ys.length; i++) {
			// The first event is DOWN, the last is UP and everything between is MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 50 ms apart at a fixed x of 200, with no modifier state, all sharing the
			// same down time t.
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 200, ys[i], 0));
		}
	}

	@Test
	public void informationTabShowsTheCategoriesThatLoginFetched() {
		// A fresh empty list gives the wait below a definite starting point, so the size of 3 can
		// only come from the categories that login fetches.
		DBInformation.title = new ArrayList<InformationTitle>();
		String name = newUser("abc123");
		login(name, "abc123");
		// The HealthServer serves three categories, and the pager below is expected to show them
		// in server order.
		waitUntil(() -> DBInformation.title.size() == 3);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_information);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("健康常识", pager.getAdapter().getPageTitle(0));
		assertEquals("糖尿病", pager.getAdapter().getPageTitle(1));
		assertEquals("高血压", pager.getAdapter().getPageTitle(2));
		assertTrue(texts(pager), texts(pager).contains("健康常识"));
	}

	@Test
	public void categoryPageShowsAdsAndArticlesPullsAndKeepsTheFirstPage() {
		HealthServer.addArticles(1, 20); // 23 in the category: a page of 20, then 3
		MainActivity main = main();
		// A category page holds at most 20 articles, so the first request fills exactly one page.
		waitUntil(() -> articles(main, 0).getCount() == 20);
		View page = page(main, 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_information_knowledge_ad).getVisibility());
		ViewPager ads = (ViewPager) page.findViewById(R.id.gvp_information_knowledge);
		assertEquals(2, ads.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.ll_information_knowledge_ad_indicator)).getChildCount());
		ads.setCurrentItem(1, false); // the second ad; a new answer later starts again on the first
		String rows = texts(articles(main, 0));
		assertTrue(rows, rows.contains("每天喝多少水合适") && rows.contains("早晨空腹、排便后称量最准确。"));
		ViewPager categories = (ViewPager) main.findViewById(R.id.vp_information);
		categories.setCurrentItem(2, false); // page 0's view goes, and is built again on the way back
		categories.setCurrentItem(0, false);
		long shown = System.currentTimeMillis() + 1000; // time for the stored page's thread to read
		waitUntil(() -> System.currentTimeMillis() > shown);
		// Still 20 after the page's view was rebuilt: it shows the stored first page and does not
		// add a second copy of it.
		assertEquals(20, articles(main, 0).getCount());
		page = page(main, 0);

		pull(page, -800);
		// Pulling up asks for the next page, and 20 + 3 = 23 once the remaining three are
		// appended.
		waitUntil(() -> articles(main, 0).getCount() == 23);
		assertTrue(texts(articles(main, 0)).contains("每天喝多少水合适"));
		pull(page, -800);
		// With everything loaded, another pull up only shows the already-downloaded-all toast.
		waitUntil(() -> main.getString(R.string.already_download_all).equals(ShadowToast.getTextOfLatestToast()));

		HealthServer.stop(); // offline, the next start shows the stored first page
		try {
			MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
			// With the server stopped, a new MainActivity still lists the 20 stored articles and
			// reports a network error by toast.
			waitUntil(() -> articles(offline, 0).getCount() == 20);
			assertTrue(ShadowToast.showedToast(main.getString(R.string.network_exception)));
		} finally {
			// Inside finally, so later steps and tests get a server even when the offline
			// assertions fail. The restarted server holds only its own three articles.
			TestSupport.startServer(); // without the 20 added
		}
		PullToRefreshScrollView ptr = (PullToRefreshScrollView) page.findViewById(R.id.ptrsv_information_knowledge);
		pull(page, 800);
		// The refresh state is set as soon as the pull is released, before any answer arrives.
		assertTrue(ptr.isRefreshing());
		// The wait also requires the list to be enabled again, which the assertions take as the
		// sign that the new answer has been applied.
		waitUntil(() -> !ptr.isRefreshing() && articles(main, 0).isEnabled());
		// The refresh replaces the 23 rows with the restarted server's 3 articles instead of
		// appending to them.
		assertEquals(3, articles(main, 0).getCount());
		ViewGroup dots = (ViewGroup) page.findViewById(R.id.ll_information_knowledge_ad_indicator);
		// After the new answer the ad pager is back on the first ad, and the dots mark it: white
		// for the current dot, black for the other.
		assertEquals(0, ((ViewPager) page.findViewById(R.id.gvp_information_knowledge)).getCurrentItem());
		assertEquals(main.getColor(R.color.white), ((ColorDrawable) dots.getChildAt(0).getBackground()).getColor());
		assertEquals(main.getColor(R.color.black), ((ColorDrawable) dots.getChildAt(1).getBackground()).getColor());

		File crashes = new File(main.getFilesDir(), "crash.log");
		// Deleting the file first means any crash.log found afterwards comes from this pull.
		crashes.delete();
		pull(page, 800); // and the app is left before the answer comes
		// Destroys the activity while the refresh request is still pending, so its answer arrives
		// at a destroyed screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		long answered = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > answered);
		// The test takes the absence of crash.log as the sign that the late answer did not crash
		// the app.
		assertFalse(crashes.exists());
	}

	@Test
	public void articleOpensOnItsUrlSwitchesNightAndFontAndShares() {
		MainActivity main = main();
		// Only the restarted server's three articles are listed, so row 0 is the server's first
		// article.
		waitUntil(() -> articles(main, 0).getCount() == 3);
		shadowOf(articles(main, 0)).performItemClick(0);
		InformationContent content = Robolectric.buildActivity(InformationContent.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		WebView web = (WebView) content.findViewById(R.id.wv_information_content);
		// The article screen loads the article's own URL, which ends in its id, 101.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/article/101.html"));

		View settings = bottomDialog(content);
		assertEquals(Gravity.BOTTOM, ((DialogFragment) content.getSupportFragmentManager().findFragmentByTag("informationcontent"))
				.getDialog().getWindow().getAttributes().gravity);
		// Night mode sets the static flag, saves it in the "setting" preferences, and dims the
		// window to 0.01.
		settings.findViewById(R.id.tv_information_content_bottom_dialog_night_time).performClick();
		assertTrue(BRARIZAApplication.isChangeBrightness);
		assertTrue(content.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isChangeBrightness", false));
		assertEquals(0.01f, content.getWindow().getAttributes().screenBrightness, 0.001f);
		// The system brightness is set to 204 before switching back to day so the expected window
		// value can be checked: 204 / 255 = 0.8.
		Settings.System.putInt(content.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
		bottomDialog(content).findViewById(R.id.tv_information_content_bottom_dialog_day_time).performClick();
		assertFalse(content.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isChangeBrightness", true));
		assertEquals(0.8f, content.getWindow().getAttributes().screenBrightness, 0.001f);

		// The large font choice is saved as fontSize 3 and shown as a WebView text zoom of 125
		// percent.
		bottomDialog(content).findViewById(R.id.tv_information_content_bottom_dialog_font_big).performClick();
		assertEquals(3, content.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("fontSize", 0));
		assertEquals(125, web.getSettings().getTextZoom());

		content.findViewById(R.id.tv_information_content_share).performClick();
		// Sharing wraps an ACTION_SEND intent in a chooser. The subject is the article title, and
		// the text is its summary followed by the article URL.
		Intent chooser = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("每天喝多少水合适", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
				send.getStringExtra(Intent.EXTRA_TEXT).matches("成年人每天约需饮水1500至1700毫升。 详情请看：https://.*/article/101.html"));
	}

	/** Opens the article's reading settings (the bottom dialog) and returns its window's view. */
	private static View bottomDialog(InformationContent content) {
		// Each call clicks the settings button again, because the options close the dialog.
		content.findViewById(R.id.tv_information_content_setting).performClick();
		// DialogFragment.show commits a fragment transaction that runs later on the main looper,
		// so the fragment is missing until the looper is pumped.
		waitUntil(() -> content.getSupportFragmentManager().findFragmentByTag("informationcontent") != null);
		return ((DialogFragment) content.getSupportFragmentManager().findFragmentByTag("informationcontent")).getDialog()
				.getWindow().getDecorView();
	}
}
