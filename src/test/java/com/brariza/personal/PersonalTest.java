/*
 * Robolectric tests of the personal tab and its settings screens, run against a test server
 * started once for the whole class. The helpers build a MainActivity, click the personal tab,
 * click list rows and take the activity that the click started. From there each test follows one
 * screen and checks toasts, started intents, notifications or what the server recorded. The tests
 * share static state: the login in BRARIZAApplication, the data HealthServer keeps between tests,
 * the server's advertised version and the default uncaught-exception handler. Tests that change
 * the version or the handler put them back in finally blocks.
 */
package com.brariza.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.brariza.TestSupport;
import com.brariza.dialogs.PushTimeDialogFragment;
import com.brariza.main.MainActivity;
import com.brariza.main.Register;
import com.brariza.services.PushService;
import com.brariza.utils.APIURL;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import healthserver.HealthServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TestSupport.Runner.class)
public class PersonalTest {

	/**
	 * Runs once before every test, so the server and everything stored on it carry over from one
	 * test to the next.
	 */
	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * setup() takes the activity through create, start and resume before the click; index 2 of the
	 * tab widget is the personal tab.
	 */
	private static MainActivity personalTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		return main;
	}

	/**
	 * The clicked row number is passed both as the position and as the id; no row view is given.
	 */
	private static void click(Activity a, int list, int row) {
		((ListView) a.findViewById(list)).performItemClick(null, row, row);
	}

	/**
	 * Row 3 of the personal list opens Setting, which the settings tests start from.
	 */
	private static Setting setting() {
		MainActivity main = personalTab();
		click(main, R.id.lv_personal, 3);
		return TestSupport.next(main, Setting.class);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void personalShowsTheUserAndAsksToLogInForMembersAndDevices() throws Exception {
		// An earlier test may have left a family user logged in, so the name is cleared to get the
		// not-logged-in header.
		BRARIZAApplication.familyUsername = null;
		MainActivity main = personalTab();
		assertEquals("暂未登陆", ((TextView) main.findViewById(R.id.settint_username)).getText().toString());
		// Rows 0 and 1 must refuse without a login: they show the toast and start no activity.
		for (int row = 0; row < 2; row++) {
			click(main, R.id.lv_personal, row);
			assertEquals("请先登录", toast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		// Row 2, the mall, opens even without a login.
		click(main, R.id.lv_personal, 2);
		Mall mall = TestSupport.next(main, Mall.class);
		assertEquals("https://www.service.example/", shadowOf((WebView) mall.findViewById(R.id.wv_ad)).getLastLoadedUrl());

		String name = TestSupport.newUser("pw1234");
		TestSupport.login(name, "pw1234");
		TestSupport.addMember("小明", "1", "170", "1");
		TestSupport.login(name, "pw1234"); // logs in again now that the account has a member
		main = personalTab();
		TextView user = (TextView) main.findViewById(R.id.settint_username);
		// The member's name arrives only after a server reply, so the test polls for it instead of
		// reading it once.
		TestSupport.waitUntil(() -> "小明".equals(user.getText().toString()));
		String head = new JSONObject(HttpUtils.postMethod(APIURL.getFamilies, new String[] { "loginUserId" },
				new String[] { BRARIZAApplication.UserID })).getJSONArray("familyUserInfo").getJSONObject(0)
				.getString("familyUserHeadImageUrl");
		// Only URL.getFile (path plus query) is compared, so the two image URLs may differ in
		// scheme or host and still pass.
		assertEquals(new URL(head).getFile(), new URL(Personal.url).getFile());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		Setting setting = setting();
		click(setting, R.id.lv_setting_general, 0);
		String texts = TestSupport.texts(TestSupport.next(setting, About.class).getWindow().getDecorView());
		// The whole screen text is the assertion message, so a failure shows what the About screen
		// actually held.
		assertTrue(texts, texts.contains("布拉瑞扎\n版本：1.0"));
	}

	@Test
	public void clearCacheEmptiesTheCachesAndSaysSo() throws Exception {
		Setting setting = setting();
		// One file goes in the internal cache, under a subfolder, and one in the external cache;
		// the check below also requires the subfolder itself to be gone.
		File inner = new File(setting.getCacheDir(), "uil-images/a.png");
		File outer = new File(setting.getExternalCacheDir(), "b.tmp");
		inner.getParentFile().mkdirs();
		Files.write(inner.toPath(), new byte[] { 1 });
		Files.write(outer.toPath(), new byte[] { 2 });
		click(setting, R.id.lv_setting_general, 1);
		assertFalse(inner.exists() || inner.getParentFile().exists() || outer.exists());
		assertEquals("缓存已清除", toast());
	}

	@Test
	public void feedbackRefusesEmptyFieldsAndReachesTheServer() {
		Setting setting = setting();
		click(setting, R.id.lv_setting_general, 2);
		Feedback feedback = TestSupport.next(setting, Feedback.class);
		View send = feedback.findViewById(R.id.tv_feedback_send);
		// The checks run in order: empty opinion first, then empty contact, and only the third
		// click sends.
		send.performClick();
		assertEquals("请输入您的意见或建议", toast());
		// nanoTime makes the content unique, because the server's feedback list keeps earlier
		// entries and the search below must match this send only.
		String tips = "字太小了" + System.nanoTime();
		((EditText) feedback.findViewById(R.id.et_feedback_tips)).setText(tips);
		send.performClick();
		assertEquals("请输入您的联系方式", toast());
		((EditText) feedback.findViewById(R.id.et_feedback_contact_information)).setText("13900000000");
		send.performClick();
		// Sending happens off the main thread, so the test polls the server until the entry
		// appears.
		TestSupport.waitUntil(() -> HealthServer.feedbacks().stream().anyMatch(
				f -> tips.equals(f.getString("feedbackContent")) && "13900000000".equals(f.getString("contactInfo"))));
	}

	@Test
	public void contactUsShowsTheOverlayThatClosesOrCalls() {
		Setting setting = setting();
		View overlay = setting.findViewById(R.id.fl_contact_us);
		// The overlay is opened three times to check each way out: Cancel hides it, tapping the
		// overlay hides it, and Call starts a call.
		click(setting, R.id.lv_setting_general, 3);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		setting.findViewById(R.id.tv_contact_us_cancel).performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		click(setting, R.id.lv_setting_general, 3);
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
		click(setting, R.id.lv_setting_general, 3);
		setting.findViewById(R.id.tv_contact_us_call).performClick();
		Intent call = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void helpGuideShowsItsEightPictures() {
		Setting setting = setting();
		click(setting, R.id.lv_setting_software, 2);
		HelpGuideActivity guide = TestSupport.next(setting, HelpGuideActivity.class);
		int[] ids = { R.id.setting_help_guide1, R.id.setting_help_guide2, R.id.setting_help_guide3, R.id.setting_help_guide4,
				R.id.setting_help_guide5, R.id.setting_help_guide6, R.id.setting_help_guide7, R.id.setting_help_guide8 };
		for (int id : ids) {
			ImageView picture = (ImageView) guide.findViewById(id);
			// The pictures load asynchronously; each one passes once it has a drawable made from a
			// resource other than R.drawable.brariza_item.
			TestSupport.waitUntil(() -> picture.getDrawable() != null
					&& shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.brariza_item);
		}
	}

	@Test
	public void checkUpdateOffersANewerVersionWhoseDownloadFailsThePackageCheck() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // an SD card is in
		Setting setting = setting();
		click(setting, R.id.lv_setting_software, 0);
		// With the installed and server versions equal, the first check ends with the up-to-date
		// toast.
		assertEquals("正在检查更新…", toast());
		TestSupport.waitUntil(() -> "已是最新版本".equals(toast()));

		// Installed 1.9 against server 1.10 only counts as an update if the parts are compared as
		// numbers (1 = 1, then 10 > 9); compared as text, "1.10" sorts before "1.9".
		shadowOf(setting.getPackageManager()).getInternalMutablePackageInfo(setting.getPackageName()).versionName = "1.9";
		HealthServer.setVersion("1.10"); // newer, though it sorts before 1.9 as text
		try {
			click(setting, R.id.lv_setting_software, 0);
			TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			NotificationManager nm = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
			// Main-looper tasks run one at a time so notification 1010 is read right after
			// onStart, before a queued progress post can replace its "0%" text.
			while (shadowOf(nm).getNotification(1010) == null) { // up to the download's onStart, before its progress
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			assertEquals("正在下载 0%", notifyText(setting, shadowOf(nm).getNotification(1010)));
			TestSupport.waitUntil(() -> "下载失败".equals(notifyText(setting, shadowOf(nm).getNotification(1010))));
			View shown = shadowOf(nm).getNotification(1010).contentView.apply(setting, null);
			// After the failure the bar still shows 100, and no apk is left on external storage.
			assertEquals(100, ((ProgressBar) shown.findViewById(R.id.pb_notify)).getProgress());
			assertFalse(new File(Environment.getExternalStorageDirectory(), "BRARIZA/app/BrariZa.apk").exists());
		} finally {
			// Restored so later update checks see the server at the same version as the app again.
			HealthServer.setVersion("1.0");
		}
	}

	/**
	 * The notification's RemoteViews are inflated into a real view so the TextView's text can be
	 * read.
	 */
	private static String notifyText(Context context, Notification n) {
		return ((TextView) n.contentView.apply(context, null).findViewById(R.id.tv_notify_text)).getText().toString();
	}

	@Test
	public void pushIntervalRestartsThePushServiceThatNotifiesAWaitingMessage() throws Exception {
		String name = TestSupport.newUser("pw1234");
		TestSupport.login(name, "pw1234");
		TestSupport.addMember("老王", "1", "172", "1");
		String uid = BRARIZAApplication.UserID;
		String member = new JSONObject(HttpUtils.postMethod(APIURL.getFamilies, new String[] { "loginUserId" },
				new String[] { uid })).getJSONArray("familyUserInfo").getJSONObject(0).getString("familyUserId");
		// Adds a blood-pressure device, binds it to the new member and uploads one reading, so the
		// push service has a message waiting; returnCode 1 means the upload was accepted.
		HttpUtils.postMethod(APIURL.addDevices, new String[] { "loginUserId", "deviceName", "deviceId", "activeCode" },
				new String[] { uid, "血压计", "BP0001", "111111" });
		HttpUtils.postMethod(APIURL.bindFamilies, new String[] { "loginUserId", "deviceName", "deviceId", "familyUserIdArray" },
				new String[] { uid, "血压计", "BP0001", "[{\"familyUserId\":\"" + member + "\"}]" });
		String upload = HttpUtils.postMethod("https://www.healthhub.example/device/upload",
				new String[] { "deviceId", "user", "highPressure", "lowPressure", "pulse" },
				new String[] { "BP0001", "1", "128", "84", "72" });
		assertTrue(upload, upload.contains("\"returnCode\":1"));

		Setting setting = setting();
		click(setting, R.id.lv_setting_software, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a moment: the keyboard comes up
		// The push-interval dialog is found by its fragment tag "pushtime"; its input reuses the
		// id et_modify_height.
		PushTimeDialogFragment dialog = (PushTimeDialogFragment) setting.getSupportFragmentManager().findFragmentByTag("pushtime");
		View content = dialog.getDialog().getWindow().getDecorView();
		((EditText) content.findViewById(R.id.et_modify_height)).setText("5");
		button(content, "确定").performClick();
		// The interval is saved as the minute count in text form, under key "time" of the
		// "setting" preferences, and row 1 then shows "5分钟".
		assertEquals("5", setting.getSharedPreferences("setting", Context.MODE_PRIVATE).getString("time", null));
		ListView software = (ListView) setting.findViewById(R.id.lv_setting_software);
		assertTrue(TestSupport.texts(software.getAdapter().getView(1, null, software)).contains("5分钟"));

		Intent start = shadowOf(setting).getNextStartedService();
		assertEquals("com.brariza.services.PushService", start.getAction());
		// startCommand(0, 1) passes flags 0 and start id 1; a second call below uses start id 2.
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		try {
			NotificationManager nm = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
			TestSupport.waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
			// The notification text is built from the member's name and the uploaded reading:
			// 128/84 mmHg, pulse 72.
			String text = shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
			assertEquals("老王的血压：128/84mmHg，脉搏72次/分", text);
			Timer first = ReflectionHelpers.getStaticField(PushService.class, "timer");
			service.startCommand(0, 2); // started again (a new MainActivity, another interval): only the new timer polls
			// Scheduling on a cancelled java.util.Timer throws IllegalStateException, so this
			// shows that the second start cancelled the first timer.
			assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
				public void run() {
				}
			}, 0));
		} finally {
			// Destroyed even if an assertion fails, so the service does not outlive the test.
			service.destroy();
		}
	}

	/**
	 * Depth-first search for the first Button whose text equals text; it returns null if none
	 * matches. The loop test is false for non-group views, so leaves are never walked into.
	 */
	private static View button(View v, String text) {
		if (v instanceof Button && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void registerServiceItemsLinkOpensItsPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		main.findViewById(R.id.btn_no_login_register).performClick();
		Register register = TestSupport.next(main, Register.class);
		register.findViewById(R.id.tv_register_service_items).performClick();
		ServiceItems items = TestSupport.next(register, ServiceItems.class);
		assertEquals("https://www.service-site.example/Index/page/title/service.html",
				shadowOf((WebView) items.findViewById(R.id.wv_service_items)).getLastLoadedUrl());
	}

	@Test
	public void crashIsRecordedAndHandedOnToThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			BRARIZAApplication app = (BRARIZAApplication) RuntimeEnvironment.getApplication();
			app.onCreate();
			// If a second onCreate chained the recorder to itself, the exception would reach
			// handedOn twice; the size check below catches that.
			app.onCreate(); // started again in the same process: the recorder stays the previous handler
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("测试崩溃");
			});
			crash.start();
			// The default handler runs on the crashing thread before it ends, so after join the
			// record and handOn are complete.
			crash.join();
			assertEquals("测试崩溃", handedOn.get(0).getMessage());
			assertEquals(1, handedOn.size());
			String record = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
			assertTrue(record, record.contains("java.lang.IllegalStateException: 测试崩溃"));
		} finally {
			// Restores the JVM-wide handler so other tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
