/*
 * Exercises the family-member screens under Robolectric against the local health server: the
 * health centre's drawer and the Personal members list, plus adding, editing and deleting a
 * member. Each test creates a fresh account and adds members straight through TestSupport. It then
 * follows started intents from screen to screen, building each next activity with next() and
 * bringing the members list back with backTo(). Member forms are filled by step(), one dialog per
 * call, in the same order the save check walks. Image uploads are proved by writing known bytes
 * where the form's image file points and reading the same bytes back from the URL the server
 * returns.
 */
package com.brariza.personal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brariza.TestSupport;
import com.brariza.main.AddMembers;
import com.brariza.main.MainActivity;
import com.brariza.main.MainContent;
import com.brariza.utils.APIURL;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import healthserver.HealthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestSupport.Runner.class)
public class MembersTest {

	@BeforeClass
	public static void server() {
		// Shared by every test in the class, and any test that stops it restarts it in a finally
		// block.
		TestSupport.startServer();
	}

	/** A new user with these members (the first the house holder), logged in; returns MainActivity as Login starts it. */
	private static MainActivity mainWith(String... names) throws Exception {
		String user = TestSupport.newUser("123456");
		TestSupport.login(user, "123456");
		// Members alternate sex 1 and 2, heights drop by 10 from 170, and only the first gets
		// relation 1. For (爸爸, 妈妈) that gives sex 1, height 170, relation 1 and then sex 2, height
		// 160, relation 2, which the tests read back as 户主 and 配偶.
		for (int i = 0; i < names.length; i++) {
			TestSupport.addMember(names[i], i % 2 == 0 ? "1" : "2", String.valueOf(170 - i * 10), i == 0 ? "1" : "2");
		}
		// Logs in a second time now that members exist, and MainActivity is built from the intent
		// this login returns.
		return Robolectric.buildActivity(MainActivity.class, TestSupport.login(user, "123456")).setup().get();
	}

	/** Pulls a PullToRefresh view down from its top as a finger does. */
	private static void pull(View v) {
		// Event times start at the current uptime and step 50 ms apart, so the moves read as one
		// steady drag.
		long t = SystemClock.uptimeMillis();
		// Goes from y 10 down to 1200 and then lifts at 1200, with x held at 10.
		float[] ys = { 10, 60, 70, 1200, 1200 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 10, ys[i], 0));
		}
	}

	/** The texts of every row of a list, as its adapter gives them. */
	private static String rows(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built with no convert view, straight from the adapter's current data.
			s += TestSupport.texts(row(lv, i));
		}
		return s;
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static void tap(ListView lv, int i) {
		// Passes the built row as the clicked view, so a listener that reads child views from it
		// can find them.
		lv.performItemClick(row(lv, i), i, i);
	}

	private static int drawable(View row, int id) {
		// Gives the resource id that the row's ImageView drawable was loaded from, so it can be
		// compared with R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The screen that the activity started last, built as Android starts it. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// Fails if the activity started anything other than cls, then runs the full setup
		// lifecycle on that same intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Personal -> members, as the user opens it from MainActivity. */
	private static ActivityController<MembersManager> membersList(MainActivity main) {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("personal");
		tap((ListView) main.findViewById(R.id.lv_personal), 0);
		ActivityController<MembersManager> mm = next(main, MembersManager.class);
		ListView lv = (ListView) mm.get().findViewById(R.id.lv_members_manager);
		// The list loads asynchronously, so any row at all means the first load has answered.
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() > 0);
		return mm;
	}

	/** The screen went back to the members list (singleTask in the manifest): the list comes to the front again and resumes. */
	private static void backTo(ActivityController<MembersManager> mm, Activity from) {
		// Saving or deleting answers asynchronously, so this waits until the screen has started
		// the list.
		TestSupport.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(MembersManager.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		// Pausing and then resuming makes the existing list reload, as it does when Android brings
		// it to the front.
		mm.pause().resume();
	}

	private static Dialog dialog(FragmentActivity a, String tag) {
		// Flushes the pending show() so the fragment and its dialog can be found by tag.
		a.getSupportFragmentManager().executePendingTransactions();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void confirm(Dialog d) {
		ArrayList<View> found = new ArrayList<View>();
		// Only Buttons carrying the confirm text are clicked, not other views that show the same
		// words.
		d.getWindow().getDecorView().findViewsWithText(found, d.getContext().getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
			}
		}
	}

	/** Stands in for the media store's scan of a new camera file, which Robolectric's own media provider lacks: it answers with the file's own uri. */
	public static class MediaScan extends ContentProvider {
		/**
		 * Answers every call with the path in arg turned into a file uri under EXTRA_STREAM,
		 * whatever the method name is.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Has nothing to set up, and returning true lets the provider register.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Only call() is used, and the other operations return null or 0.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Fills one part of the member form through its dialog: 0 the head image from the album, then nickname, sex, birthday, height, weight. */
	private static void step(FragmentActivity a, int i, String name) throws Exception {
		// Cases 1 to 5 tap rows 0 to 4 of the details list, while case 0 uses the separate head
		// image list.
		ListView details = (ListView) a.findViewById(R.id.lv_modify_information_details);
		switch (i) {
		case 0:
			tap((ListView) a.findViewById(R.id.lv_modify_information_head_img), 0);
			dialog(a, "headimg").findViewById(R.id.tv_modify_head_img_album).performClick();
			// The album button must start an ACTION_PICK, which is then answered here with a
			// picked image.
			Intent pick = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			ContentValues photo = new ContentValues();
			photo.put(MediaStore.Images.Media.DISPLAY_NAME, "album.jpg");
			// Inserting into Robolectric's media store yields a content uri to hand back as the
			// picked image.
			Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
			// The form shows the image as a file uri string, not as the content uri it was given.
			String shown = (String) ((ListView) a.findViewById(R.id.lv_modify_information_head_img)).getAdapter().getItem(0);
			assertTrue(shown, shown.startsWith("file:///"));
			new File(shown.substring(7)).getParentFile().mkdirs();
			Files.write(new File(shown.substring(7)).toPath(), PHOTO);
			break;
		case 1:
			tap(details, 0);
			((EditText) dialog(a, "nickname").findViewById(R.id.et_modify_nickname)).setText(name);
			confirm(dialog(a, "nickname"));
			break;
		case 2:
			tap(details, 1);
			// Sex is chosen by tapping an option, and this dialog needs no confirm.
			dialog(a, "sex").findViewById(R.id.tv_sex_dialog_female).performClick();
			break;
		case 3:
			tap(details, 2);
			DatePickerDialog dp = (DatePickerDialog) dialog(a, "birthday");
			// Months are zero-based, so 4 is May and the form later shows 1990/5/6.
			dp.updateDate(1990, 4, 6);
			dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			// Runs the date callback that the positive button posts, so the row is updated before
			// the next step.
			shadowOf(Looper.getMainLooper()).idle();
			break;
		case 4:
			tap(details, 3);
			((EditText) dialog(a, "height").findViewById(R.id.et_modify_height)).setText("158");
			confirm(dialog(a, "height"));
			break;
		case 5:
			tap(details, 4);
			((EditText) dialog(a, "weight").findViewById(R.id.et_weight_dialog)).setText("50");
			confirm(dialog(a, "weight"));
			break;
		}
	}

	/**
	 * Known bytes are written as the member image, so an upload can be checked by downloading it
	 * back.
	 */
	private static final byte[] PHOTO = "a photo of the member".getBytes();

	private static byte[] get(String url) throws Exception {
		// Reads the whole response body, and is used on the head image URLs the server hands out.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static void save(Activity a) {
		a.findViewById(R.id.tv_modify_information_save).performClick();
	}

	@SuppressWarnings("unchecked")
	private static String item(ListView lv, int i, String key) {
		// The adapter items of these lists are maps from field name to value.
		return ((Map<String, String>) lv.getAdapter().getItem(i)).get(key);
	}

	@Test
	public void healthCentreShowsFirstMemberRefreshesAndTheDrawerChoosesAnother() throws Exception {
		// Two members: 爸爸, first and householder at height 170, and 妈妈, second at 160.
		MainActivity main = mainWith("爸爸", "妈妈");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("main");
		TextView name = (TextView) main.findViewById(R.id.tv_main_user_name);
		ListView drawer = (ListView) main.findViewById(R.id.lv_menu_user_list);
		TestSupport.waitUntil(() -> drawer.getAdapter().getCount() == 2);
		assertEquals("爸爸", name.getText().toString());
		assertEquals("爸爸", ((TextView) main.findViewById(R.id.settint_username)).getText().toString());
		// A member with no uploaded image gets a URL ending in the default head image.
		assertTrue(MainContent.url, MainContent.url.endsWith("/img/head.png"));
		assertEquals(MainContent.url, Personal.url);
		assertEquals(170f, MainContent.height, 0);

		// Added directly through the server while the screen is open, so only the pull refresh
		// below brings it into the drawer.
		TestSupport.addMember("宝宝", "1", "90", "3");
		pull(main.findViewById(R.id.ptrsv_healthy_center));
		TestSupport.waitUntil(() -> drawer.getAdapter().getCount() == 3);

		main.findViewById(R.id.iv_menu).performClick();
		// Choosing row 1 switches the current member for the centre's name, the application
		// fields, the settings name and the height.
		tap(drawer, 1);
		assertEquals("妈妈", name.getText().toString());
		assertEquals("妈妈", BRARIZAApplication.familyUsername);
		assertEquals("妈妈", ((TextView) main.findViewById(R.id.settint_username)).getText().toString());
		assertEquals(item(drawer, 1, "id"), BRARIZAApplication.familyUserId);
		// 160 is the second member's height as set by mainWith.
		assertEquals(160f, MainContent.height, 0);
		assertEquals(View.VISIBLE, row(drawer, 1).findViewById(R.id.iv_menu_user_list_item_tick).getVisibility());
		assertEquals(View.INVISIBLE, row(drawer, 0).findViewById(R.id.iv_menu_user_list_item_tick).getVisibility());

		// Personal -> members -> back icon: the new MainActivity keeps the drawer, its mark and the member's head
		ActivityController<MembersManager> mm = membersList(main);
		// The back icon starts a MainActivity, and the checks below expect it to still list 3
		// members with the tick on row 1.
		mm.get().findViewById(R.id.iv_members_manager_back).performClick();
		ListView again = (ListView) next(mm.get(), MainActivity.class).get().findViewById(R.id.lv_menu_user_list);
		assertEquals(3, again.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.iv_menu_user_list_item_tick).getVisibility());
		assertEquals(MainContent.url, Personal.url);
	}

	@Test
	public void membersListShowsEachMemberRefreshesAndATapOpensTheMember() throws Exception {
		MainActivity main = mainWith("爸爸", "妈妈");
		ActivityController<MembersManager> mm = membersList(main);
		ListView lv = (ListView) mm.get().findViewById(R.id.lv_members_manager);
		// Each row shows the name and then the relation, and mainWith made the first member the
		// householder.
		assertEquals("爸爸\n户主\n", TestSupport.texts(row(lv, 0)));
		assertEquals("妈妈\n配偶\n", TestSupport.texts(row(lv, 1)));
		assertEquals(R.drawable.male, drawable(row(lv, 0), R.id.iv_members_manager_sex));
		assertEquals(R.drawable.female, drawable(row(lv, 1), R.id.iv_members_manager_sex));
		assertEquals(R.drawable.tag_blood_pressure_no, drawable(row(lv, 1), R.id.iv_members_manager_blood_pressure));

		// Binds a device to the second member only, and the next call uploads a reading on that
		// device.
		bind("BP0004", "888888", item(lv, 1, "familyUserId"));
		// This upload names no user slot, and it is expected to be accepted with returnCode 1.
		assertTrue(HttpUtils.postMethod("https://www.healthhub.example/device/upload", new String[] { "deviceId", "highPressure",
				"lowPressure", "pulse" }, new String[] { "BP0004", "120", "80", "70" }).contains("\"returnCode\":1"));
		// Only a pull reloads the list. After it, the second row's blood-pressure tag flips to
		// yes, while the first row's tag and the second row's blood-sugar tag stay no.
		pull(mm.get().findViewById(R.id.ptrsv_members_manager));
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 2
				&& drawable(row(lv, 1), R.id.iv_members_manager_blood_pressure) == R.drawable.tag_blood_pressure_yes);
		assertEquals(R.drawable.tag_blood_pressure_no, drawable(row(lv, 0), R.id.iv_members_manager_blood_pressure));
		assertEquals(R.drawable.tag_blood_sugar_no, drawable(row(lv, 1), R.id.iv_members_manager_blood_sugar));

		tap(lv, 1);
		ModifyInformation modify = next(mm.get(), ModifyInformation.class).get();
		// The details and relation lists are joined, so one check covers name, sex, height and
		// relation.
		String shown = rows((ListView) modify.findViewById(R.id.lv_modify_information_details))
				+ rows((ListView) modify.findViewById(R.id.lv_modify_information_relation));
		assertTrue(shown, shown.contains("妈妈\n") && shown.contains("女\n") && shown.contains("160\n") && shown.contains("配偶\n"));

		HealthServer.stop(); // a pull that fails stops spinning too
		try {
			PullToRefreshScrollView ptr = (PullToRefreshScrollView) mm.get().findViewById(R.id.ptrsv_members_manager);
			pull(ptr);
			assertEquals(0, lv.getCount()); // the list knows its rows went, before any answer
			TestSupport.waitUntil(() -> !ptr.isRefreshing());
		} finally {
			// Restarted even if an assertion failed, so the class's later tests still have a
			// server.
			TestSupport.startServer();
		}
	}

	/** Adds the device to the logged-in user and binds the member to it, as DevicesManager does. */
	private static void bind(String deviceId, String code, String memberId) {
		// familyUserIdArray is a JSON array holding one object for the single member being bound.
		String added = HttpUtils.postMethod(APIURL.addDevices, new String[] { "loginUserId", "deviceName", "deviceId", "activeCode" },
				new String[] { BRARIZAApplication.UserID, "血压计", deviceId, code });
		String bound = HttpUtils.postMethod(APIURL.bindFamilies, new String[] { "loginUserId", "deviceName", "deviceId",
				"familyUserIdArray" }, new String[] { BRARIZAApplication.UserID, "", deviceId, "[{\"familyUserId\":\"" + memberId + "\"}]" });
		// (?s) lets . span line breaks. The pattern needs two returnCode 1 in order, the first
		// from adding and the second from binding, and a failure message shows both answers.
		assertTrue(added + bound, (added + bound).matches("(?s).*\"returnCode\":1.*\"returnCode\":1.*"));
	}

	@Test
	public void addFromTheDrawerFillsEveryDialogAndUploadsTheCameraPhoto() throws Exception {
		// There is only one member, so the new one lands at drawer index 1.
		MainActivity main = mainWith("爸爸");
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("main");
		main.findViewById(R.id.iv_menu).performClick();
		main.findViewById(R.id.btn_menu_add_member).performClick();
		AddMembers add = next(main, AddMembers.class).get();
		// Steps 1 to 5 skip the album image, because the camera supplies it below.
		for (int i = 1; i <= 5; i++) {
			step(add, i, "奶奶");
		}
		String rows = rows((ListView) add.findViewById(R.id.lv_modify_information_details));
		assertTrue(rows, rows.contains("奶奶\n") && rows.contains("女\n") && rows.contains("1990/5/6\n") && rows.contains("158\n") && rows.contains("50\n"));
		// The relation picker opens in a dialog that is found under the "headimg" tag.
		tap((ListView) add.findViewById(R.id.lv_modify_information_relation), 0);
		dialog(add, "headimg").findViewById(R.id.tv_modify_relation_parent).performClick();
		assertTrue(rows((ListView) add.findViewById(R.id.lv_modify_information_relation)).contains("父母"));

		// The camera path needs mounted external storage and a media provider that answers call(),
		// so both are set up before the photo button is tapped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		tap((ListView) add.findViewById(R.id.lv_modify_information_head_img), 0);
		dialog(add, "headimg").findViewById(R.id.tv_modify_head_img_photo).performClick();
		Intent camera = shadowOf(add).getNextStartedActivity();
		// The camera intent carries the output file uri, and its path is where the photo has to be
		// written.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(photo.toPath(), PHOTO);
		// PHOTO is already at that path, so a RESULT_OK with no data is enough for the form to
		// take the file.
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		// The form then shows that same file as a file uri.
		assertEquals("file://" + photo.getPath(), ((ListView) add.findViewById(R.id.lv_modify_information_head_img)).getAdapter().getItem(0));

		save(add);
		TestSupport.waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		MainActivity back = next(add, MainActivity.class).get();
		ListView drawer = (ListView) back.findViewById(R.id.lv_menu_user_list);
		// The drawer loads asynchronously, and the new member is expected second with the name
		// given in step 1.
		TestSupport.waitUntil(() -> drawer.getAdapter().getCount() == 2 && "奶奶".equals(item(drawer, 1, "familyUsername")));
		// The downloaded head image must match the written photo byte for byte, which proves it
		// was uploaded.
		assertArrayEquals(PHOTO, get(item(drawer, 1, "familyUserHeadImageUrl")));
	}

	@Test
	public void addFromTheMembersListWithAnAlbumImageReturnsToTheRefreshedList() throws Exception {
		ActivityController<MembersManager> mm = membersList(mainWith("爸爸"));
		mm.get().findViewById(R.id.tv_members_manager_add).performClick();
		AddMembers add = next(mm.get(), AddMembers.class).get();
		// Step 0 picks an album image this time, so all six steps run.
		for (int i = 0; i <= 5; i++) {
			step(add, i, "姐姐");
		}
		save(add);
		backTo(mm, add);
		ListView lv = (ListView) mm.get().findViewById(R.id.lv_members_manager);
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 2);
		// No relation was picked, and the row shows 其他.
		assertEquals("姐姐\n其他\n", TestSupport.texts(row(lv, 1)));
		assertArrayEquals(PHOTO, get(item(lv, 1, "familyUserHeadImageUrl")));
	}

	@Test
	public void theFirstMemberAfterALoginWithoutMembersIsTheHouseHolder() throws Exception {
		String user = TestSupport.newUser("123456");
		// A login with no members shows this toast and returns the intent it started, which is
		// then built as AddMembers.
		Intent started = TestSupport.login(user, "123456");
		assertEquals("您还没有家庭成员，请先添加", ShadowToast.getTextOfLatestToast());
		AddMembers add = Robolectric.buildActivity(AddMembers.class, started).setup().get();
		ListView relation = (ListView) add.findViewById(R.id.lv_modify_information_relation);
		// The first member's relation is fixed as householder: its row shows that, and tapping it
		// opens no picker dialog.
		assertEquals("关系\n户主\n", TestSupport.texts(row(relation, 0)));
		tap(relation, 0);
		add.getSupportFragmentManager().executePendingTransactions();
		assertNull(add.getSupportFragmentManager().findFragmentByTag("headimg"));
		for (int i = 0; i <= 5; i++) {
			step(add, i, "我");
		}
		save(add);
		TestSupport.waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		// Saving the first member sets hasFamilies, and the new MainActivity's members list shows
		// that member as householder.
		assertTrue(BRARIZAApplication.hasFamilies);
		ListView lv = (ListView) membersList(next(add, MainActivity.class).get()).get().findViewById(R.id.lv_members_manager);
		assertEquals("我\n户主\n", TestSupport.texts(row(lv, 0)));
	}

	@Test
	public void saveChecksTheImageThenEachDetailInTurn() throws Exception {
		// Built with no intent, so every field of the form starts empty.
		AddMembers add = Robolectric.buildActivity(AddMembers.class).setup().get();
		int[] toasts = { R.string.head_img_no_null, R.string.nickname_no_null, R.string.sex_no_null, R.string.birthday_no_null,
				R.string.height_no_null, R.string.weight_no_null };
		// Each save shows the toast for the first empty field, and step then fills that field so
		// the next save moves on, in the order image, nickname, sex, birthday, height, weight.
		for (int i = 0; i < toasts.length; i++) {
			save(add);
			assertEquals(add.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			step(add, i, "弟弟");
		}
	}

	@Test
	public void editAMemberWithoutAndWithANewImage() throws Exception {
		ActivityController<MembersManager> mm = membersList(mainWith("爸爸", "妈妈"));
		ListView lv = (ListView) mm.get().findViewById(R.id.lv_members_manager);
		tap(lv, 1);
		ModifyInformation modify = next(mm.get(), ModifyInformation.class).get();
		step(modify, 1, "妈咪");
		// Step 4 sets the height to 158 and ignores the name argument.
		step(modify, 4, "");
		save(modify);
		backTo(mm, modify);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 2 && "妈咪".equals(item(lv, 1, "familyUsername")));
		assertEquals("158", item(lv, 1, "familyUserHeight"));
		// No new image was chosen, so the member keeps the default head URL.
		assertTrue(item(lv, 1, "familyUserHeadImageUrl").endsWith("/img/head.png"));

		tap(lv, 1);
		ModifyInformation again = next(mm.get(), ModifyInformation.class).get();
		// Only the image changes this time, and the list must then show an uploaded URL containing
		// /head/ with the earlier name kept.
		step(again, 0, "");
		save(again);
		backTo(mm, again);
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 2 && item(lv, 1, "familyUserHeadImageUrl").contains("/head/"));
		assertEquals("妈咪", item(lv, 1, "familyUsername"));
		assertArrayEquals(PHOTO, get(item(lv, 1, "familyUserHeadImageUrl")));

		mm.get().findViewById(R.id.iv_members_manager_back).performClick(); // the health centre's drawer has the new name
		ListView drawer = (ListView) next(mm.get(), MainActivity.class).get().findViewById(R.id.lv_menu_user_list);
		TestSupport.waitUntil(() -> drawer.getAdapter().getCount() == 2 && "妈咪".equals(item(drawer, 1, "familyUsername")));
	}

	@Test
	public void deleteRefusesAMemberBoundToADeviceAndDeletesAnother() throws Exception {
		ActivityController<MembersManager> mm = membersList(mainWith("爸爸", "妈妈", "宝宝"));
		ListView lv = (ListView) mm.get().findViewById(R.id.lv_members_manager);
		// Row 0 is the householder, and that member's delete button is hidden.
		tap(lv, 0);
		assertEquals(View.GONE, next(mm.get(), ModifyInformation.class).get().findViewById(R.id.btn_modify_information_delete).getVisibility());

		// Binds device BS0004 to the second member, so the delete of that member below is refused.
		bind("BS0004", "999999", item(lv, 1, "familyUserId"));
		tap(lv, 1);
		ModifyInformation bound = next(mm.get(), ModifyInformation.class).get();
		bound.findViewById(R.id.btn_modify_information_delete).performClick();
		// The confirm dialog's question is checked before it is confirmed.
		assertTrue(TestSupport.texts(dialog(bound, "simple_dialog").getWindow().getDecorView()).contains("确定删除该成员吗？"));
		confirm(dialog(bound, "simple_dialog"));
		TestSupport.waitUntil(() -> "该成员已绑定设备，请先解除绑定".equals(ShadowToast.getTextOfLatestToast()));
		// A refused delete starts no screen, so the user stays on the form.
		assertNull(shadowOf(bound).getNextStartedActivity());

		// The third member is bound to nothing and can be deleted.
		tap(lv, 2);
		ModifyInformation other = next(mm.get(), ModifyInformation.class).get();
		other.findViewById(R.id.btn_modify_information_delete).performClick();
		confirm(dialog(other, "simple_dialog"));
		backTo(mm, other);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Once the list reloads, two members remain and the second is still 妈妈.
		TestSupport.waitUntil(() -> lv.getAdapter().getCount() == 2);
		assertEquals("妈妈", item(lv, 1, "familyUsername"));
	}
}
