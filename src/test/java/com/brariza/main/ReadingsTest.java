/*
 * Tests the health centre tiles with readings uploaded to the HealthServer as a device would:
 * blood pressure, blood sugar with meal times, and the fat scale's sync and detail lists. Each
 * test registers a user with members through home, binds a seed device's user keys 1 and 2 to
 * members with device, and posts readings with upload before opening the tile. Lists are checked
 * through row, which lays out the ListView so its child rows exist. Chart values are read from
 * each screen's private mDataset. In every range checked, rows are listed oldest first.
 */
package com.brariza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brariza.TestSupport;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.FatData;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;
import com.lidroid.xutils.DbUtils;

import java.time.LocalDate;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The health centre's blood pressure, blood sugar and fat scale tiles, with readings the devices upload. */
@RunWith(TestSupport.Runner.class)
public class ReadingsTest {
	/**
	 * Base address that post() prepends to relative endpoint names and that the getfat check uses.
	 */
	private static final String SERVER = "https://www.healthhub.example/index.php/Proxynew/";

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Test
	public void bloodPressureByRangeAndMemberWithBands() throws Exception {
		MainActivity home = home("血压甲", "血压乙");
		device("BP0003", "666666");
		// LocalDate.toString gives the ISO yyyy-MM-dd form, to which the time of day is appended.
		String today = LocalDate.now() + " 08:00:00";
		upload("BP0003", "1", today, "highPressure", "150", "lowPressure", "95", "pulse", "80");
		upload("BP0003", "1", LocalDate.now().minusDays(3) + " 08:00:00", "highPressure", "90", "lowPressure", "70", "pulse", "70"); // normal from 90/60
		upload("BP0003", "1", LocalDate.now().minusDays(20) + " 08:00:00", "highPressure", "130", "lowPressure", "85", "pulse", "75");
		upload("BP0003", "2", today, "highPressure", "85", "lowPressure", "55", "pulse", "60");

		BloodPressure bp = open(home, home.findViewById(R.id.iv_main_content_blood_pressure), BloodPressure.class);
		ListView rows = (ListView) bp.findViewById(R.id.lv_blood_pressure_details_data);
		// The screen opens on today's range for the first member, so only the 150/95 reading is
		// listed.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertTrue(row(rows, 0), row(rows, 0).contains("150.0/95.0 mmHg\n80.0 bpm\n" + bp.getString(R.string.light_high)));
		XYMultipleSeriesDataset chart = ReflectionHelpers.getField(bp, "mDataset");
		// Series 6, 7 and 8 of the dataset hold high pressure, low pressure and pulse, and index 0
		// is the first reading in range.
		XYSeries high = chart.getSeriesAt(6), low = chart.getSeriesAt(7), pulse = chart.getSeriesAt(8);
		assertEquals(150, high.getY(0), 0);
		assertEquals(95, low.getY(0), 0);
		assertEquals(80, pulse.getY(0), 0);

		click(bp, R.id.tv_blood_pressure_details_week);
		// The week adds the reading from three days ago, 90/70, which comes first and is graded as
		// well-controlled pressure.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		assertTrue(row(rows, 0), row(rows, 0).contains(bp.getString(R.string.well_blood_pressure)));
		click(bp, R.id.tv_blood_pressure_details_month);
		// The month adds the 130/85 reading from 20 days ago, now the oldest row, graded as
		// high-normal.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 3);
		assertTrue(row(rows, 0), row(rows, 0).contains(bp.getString(R.string.normal_high)));

		shadowOf(rows).performItemClick(1);
		// Called for its layout: it makes the ListView create child 1, so the selected row's time
		// cell can be read.
		row(rows, 1);
		assertEquals(bp.getColor(R.color.blue_blood_pressure_data_time_sel),
				((ColorDrawable) rows.getChildAt(1).findViewById(R.id.tv_blood_pressure_lv_item_time).getBackground()).getColor());

		// another member, over the month still chosen
		click(bp, R.id.tv_blood_pressure_details_username);
		// Index 1 in the families dialog is the second member, bound to user key 2, whose only
		// reading is 85/55, graded as low.
		pickMember(bp, 1);
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
		assertTrue(row(rows, 0), row(rows, 0).contains(bp.getString(R.string.low_blood_pressure)));

		// a free range with no readings: ten days ago
		freeRange(bp, R.id.tv_blood_pressure_details_select, LocalDate.now().minusDays(10), LocalDate.now().minusDays(10));
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// A range with no readings leaves the list as it was and shows the no-data toast instead.
		assertEquals(bp.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bloodSugarByRangeAndMealWithGradesLeadingToArticles() throws Exception {
		MainActivity home = home("血糖甲", "血糖乙");
		device("BS0003", "777777");
		String today = LocalDate.now() + " ";
		// mealMode "1" is before a meal and "2" after, as the meal labels in the rows show.
		upload("BS0003", "1", today + "07:00:00", "bloodSugarValue", "3.2", "mealMode", "1");
		upload("BS0003", "1", today + "13:00:00", "bloodSugarValue", "9.4", "mealMode", "2");
		upload("BS0003", "1", today + "19:00:00", "bloodSugarValue", "4.2", "mealMode", "2");
		upload("BS0003", "1", LocalDate.now().minusDays(2) + " 07:00:00", "bloodSugarValue", "6.5", "mealMode", "1");

		Glocometer g = open(home, home.findViewById(R.id.iv_main_content_glocometer), Glocometer.class);
		ListView rows = (ListView) g.findViewById(R.id.lv_glucometer_details_data);
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 3);
		// A row reads meal label, date, time, value with unit, and grade; 3.2 before a meal is
		// graded low.
		assertEquals(g.getString(R.string.before_fining) + "\n" + today.trim() + "\n07:00:00\n3.2mmol/L\n低血糖\n", row(rows, 0));
		assertTrue(row(rows, 1), row(rows, 1).matches("(?s)" + g.getString(R.string.after_fining) + "\n.*\n9.4mmol/L\n高血糖\n"));
		assertTrue(row(rows, 2), row(rows, 2).endsWith("4.2mmol/L\n正常\n")); // after a meal, 4.2 to 7.5
		XYSeries sugar = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(g, "mDataset")).getSeriesAt(6);
		// Index 1 is today's second reading, the 9.4 taken at 13:00.
		assertEquals(9.4, sugar.getY(1), 0.001);

		click(g, R.id.before);
		// The before-meal filter leaves today's single 07:00 reading, and the after-meal filter
		// leaves the other two.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 1);
		click(g, R.id.after);
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		click(g, R.id.tv_glucometer_details_week);
		// The week adds the 6.5 from two days ago as the oldest row, which is graded high for
		// before a meal.
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 4);
		assertTrue(row(rows, 0), row(rows, 0).matches("(?s)" + g.getString(R.string.before_fining) + "\n.*\n6.5mmol/L\n高血糖\n"));

		// Tapping a row's grade cell opens the articles for that grade, here the high one of row
		// 0.
		GlocometerInfo info = open(g, rows.getChildAt(0).findViewById(R.id.tv_weight_details_lv_item_rate), GlocometerInfo.class);
		assertEquals("\"高血糖\"相关资讯", ((TextView) info.findViewById(R.id.iv_glocometer_title)).getText().toString());
		ListView articles = (ListView) info.findViewById(R.id.listView);
		TestSupport.waitUntil(() -> articles.getAdapter() != null);
		assertEquals(1, articles.getAdapter().getCount());
		shadowOf(articles).performItemClick(0);
		Intent article = shadowOf(info).getNextStartedActivity();
		assertEquals(com.brariza.information.InformationContent.class.getName(), article.getComponent().getClassName());
		assertEquals("高血糖患者的饮食建议", article.getStringExtra("shareTitle"));
		assertTrue(article.getStringExtra("url").endsWith("/article/202.html"));
		// Builds the article screen from the intent to check that it starts with the extras it was
		// given.
		Robolectric.buildActivity(com.brariza.information.InformationContent.class, article).setup();

		// another member while 餐前 is marked: all meals are loaded, and marked so
		click(g, R.id.before);
		TestSupport.waitUntil(() -> rows.getAdapter().getCount() == 2);
		// Clears toasts so the wait below ends on the one that loading the other member's readings
		// shows.
		ShadowToast.reset();
		click(g, R.id.tv_glucometer_details_username);
		pickMember(g, 1);
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(g.findViewById(R.id.all).isSelected() && !g.findViewById(R.id.before).isSelected());
	}

	@Test
	public void mealTimesLoadChangeAndSave() throws Exception {
		MainActivity home = home("餐时甲");
		Glocometer g = open(home, home.findViewById(R.id.iv_main_content_glocometer), Glocometer.class);
		GlocometerTimeSet set = open(g, g.findViewById(R.id.iv_glucometer_set), GlocometerTimeSet.class);
		TextView lunch = (TextView) set.findViewById(R.id.tv_lunch_time);
		TestSupport.waitUntil(() -> lunch.getText().length() > 0);
		// Before anything is saved, the meal times screen shows these six ranges: breakfast, lunch
		// and dinner before meals, then the same three after.
		assertEquals("06:00~08:00\n10:30~11:30\n16:30~17:30\n08:00~10:00\n12:00~14:00\n18:00~20:00",
				String.join("\n", text(set, R.id.tv_before_time), text(set, R.id.tv_lunch_time), text(set, R.id.tv_dinner_time),
						text(set, R.id.tv_before_time_after), text(set, R.id.tv_lunch_time_after), text(set, R.id.tv_dinner_time_after)));

		set.findViewById(R.id.r2).performClick();
		Intent asked = shadowOf(set).getNextStartedActivity();
		GlocometerDatePick pick = Robolectric.buildActivity(GlocometerDatePick.class, asked).setup().get();
		TimePicker picker = (TimePicker) pick.findViewById(R.id.timePicker);
		// The picker starts on the start time. r2 switches it to the end time, so this sets 10:15
		// and the values below set 12:05.
		picker.setHour(10);
		picker.setMinute(15);
		pick.findViewById(R.id.r2).performClick();
		picker.setHour(12);
		picker.setMinute(5);
		pick.findViewById(R.id.iv_glocometer_title_save).performClick();
		assertTrue(pick.isFinishing());
		// Robolectric does not pass a finished activity's result back by itself, so the result is
		// fed to GlocometerTimeSet by hand.
		shadowOf(set).receiveResult(asked, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		assertEquals("10:15~12:05", lunch.getText().toString());
		set.findViewById(R.id.r2).performClick(); // the picker opens again on what the row shows
		Intent reopened = shadowOf(set).getNextStartedActivity();
		assertEquals("10:15~12:05", reopened.getStringExtra("start") + "~" + reopened.getStringExtra("end"));
		GlocometerDatePick back = Robolectric.buildActivity(GlocometerDatePick.class, reopened).setup().get();
		back.findViewById(R.id.iv_glocometer_title_back).performClick(); // back to the settings screen as it was
		assertTrue(back.isFinishing() && shadowOf(back).getNextStartedActivity() == null);

		ShadowToast.reset();
		// Saving sends the ranges to the server. A GlocometerTimeSet opened afterwards loads them
		// back, so lunch shows 10:15~12:05 again.
		set.findViewById(R.id.iv_glocometer_title_save).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		GlocometerTimeSet again = open(g, g.findViewById(R.id.iv_glucometer_set), GlocometerTimeSet.class);
		TestSupport.waitUntil(() -> "10:15~12:05".equals(text(again, R.id.tv_lunch_time)));
	}

	@Test
	public void fatScaleSyncsAndDetailListsEachMeasureByRangeAndMember() throws Exception {
		MainActivity home = home("脂肪甲", "脂肪乙");
		device("FS0001", "555555");
		// The fat scale shows dates with slashes, so the ISO dashes are replaced to build the
		// expected text.
		String today = LocalDate.now().toString().replace('-', '/');
		String[] values = { "weight", "70.5", "fatValue", "22.5", "muscleValue", "35.1", "waterValue", "55.2", "boneValue", "3.1", "calorie", "1650" };
		upload("FS0001", "1", LocalDate.now() + " 08:00:00", values);
		upload("FS0001", "1", LocalDate.now().minusDays(3) + " 08:00:00", "weight", "71", "fatValue", "23");
		upload("FS0001", "2", LocalDate.now() + " 07:00:00", "weight", "55", "fatValue", "28");

		FatScale fat = open(home, home.findViewById(R.id.iv_main_content_fat_scale), FatScale.class);
		assertEquals(fat.getString(R.string.no_measure), text(fat, R.id.tv_fat_scale_time));
		// Sync fetches the readings and shows the latest one. Numbers are shown as floats, so
		// calorie 1650 appears as 1650.0Kcal.
		sync(fat, "同步成功");
		assertEquals(today + " 08:00:00\n70.5kg\n22.5%\n35.1%\n55.2%\n3.1%\n1650.0Kcal", String.join("\n", text(fat, R.id.tv_fat_scale_time),
				text(fat, R.id.tv_fat_scale_weight), text(fat, R.id.tv_fat_scale_fat), text(fat, R.id.tv_fat_scale_muscle),
				text(fat, R.id.tv_fat_scale_water), text(fat, R.id.tv_fat_scale_bone), text(fat, R.id.tv_fat_scale_calorie)));
		// A second sync with nothing new reports that the data is already up to date.
		sync(fat, "数据已是最新");
		// a record the phone keeps that the server has not got yet goes up with sendfat
		FatData mine = new FatData();
		mine.weightDate = today + " 09:00:00";
		mine.weight = 70.1f;
		mine.loginUserId = BRARIZAApplication.UserID;
		mine.familyUserId = BRARIZAApplication.familyUserId;
		// Saves the record into the "fatdata" database on the phone, where sync looks for records
		// the server lacks.
		DbUtils.create(fat, "fatdata").save(mine);
		sync(fat, "同步成功");
		// Queried at 08:30, the server's answer contains the 09:00 record, which shows sync
		// uploaded it.
		assertTrue(HttpUtils.postMethod(SERVER + "getfat.html", new String[] { "loginUserId", "weightDate" },
				new String[] { BRARIZAApplication.UserID, today + " 08:30:00" }).contains(today + " 09:00:00"));

		FatScaleDetail detail = open(fat, fat.findViewById(R.id.tv_fat_scale_detail), FatScaleDetail.class);
		ListView rows = (ListView) detail.findViewById(R.id.lv_fat_scale_details_data);
		assertEquals(today + "\n08:00:00\n70.5kg\n", row(rows, 0));
		// Today's range holds the 08:00 and 09:00 records, and row 0 is the earlier one.
		assertEquals(2, rows.getAdapter().getCount());
		int[] measures = { R.id.water, R.id.bone, R.id.fat, R.id.muscle, R.id.calorie };
		String[] shown = { "55.2%", "3.1%", "22.5%", "35.1%", "1650.0Kcal" };
		for (int i = 0; i < measures.length; i++) {
			// Each measure button changes the value at the end of every row, so row 0 ends with
			// that measure of the 08:00 record.
			click(detail, measures[i]);
			assertTrue(row(rows, 0), row(rows, 0).endsWith(shown[i] + "\n"));
		}
		// The calorie choice made last in the loop sets chart series 6, whose first point is 1650.
		XYSeries calories = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(detail, "mDataset")).getSeriesAt(6);
		assertEquals(1650, calories.getY(0), 0);
		click(detail, R.id.tv_fat_scale_details_week);
		// The week adds the record from three days ago to today's two.
		assertEquals(3, rows.getAdapter().getCount());
		freeRange(detail, R.id.tv_fat_scale_details_select, LocalDate.now().minusDays(3), LocalDate.now().minusDays(3));
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(row(rows, 0), row(rows, 0).endsWith("71.0kg\n"));
		click(detail, R.id.tv_fat_scale_details_today);
		click(detail, R.id.water);
		click(detail, R.id.tv_fat_scale_details_username);
		pickMember(detail, 1);
		// Choosing another member resets the detail screen to the weight measure and heading, even
		// though water was chosen.
		assertEquals("体重", text(detail, R.id.nameState)); // another member's weights, headed and marked so
		assertTrue(detail.findViewById(R.id.weight).isSelected() && !detail.findViewById(R.id.water).isSelected());
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(row(rows, 0), row(rows, 0).endsWith("55.0kg\n"));
		freeRange(detail, R.id.tv_fat_scale_details_select, LocalDate.now().minusDays(1), LocalDate.now().minusDays(1));
		// No reading exists for yesterday, so confirming that range shows the no-data toast.
		assertEquals(detail.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
	}

	/** Taps sync on FatScale and waits for the toast that ends it. */
	private static void sync(FatScale fat, String toast) {
		ShadowToast.reset();
		click(fat, R.id.tv_fat_scale_sync);
		TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** A new user with these members, logged in, on the health centre tab with the first member chosen. */
	private static MainActivity home(String... members) throws Exception {
		String name = TestSupport.newUser("123456");
		TestSupport.login(name, "123456");
		for (int i = 0; i < members.length; i++) {
			TestSupport.addMember(members[i], "1", "170", i == 0 ? "1" : "2");
		}
		// Logs in again after adding members, so Login starts MainActivity, and that intent is
		// used to build the home screen.
		MainActivity home = Robolectric.buildActivity(MainActivity.class, TestSupport.login(name, "123456")).setup().get();
		((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// Waits for the members request: the first member is chosen and the static list holds
		// every member.
		TestSupport.waitUntil(() -> members[0].equals(BRARIZAApplication.familyUsername) && FamiliesIDAndName.list.size() == members.length);
		return home;
	}

	/** Adds the seed device to the logged-in user and binds its user keys 1 and 2 to the first two members. */
	private static void device(String id, String code) {
		post("adddevice.html", "loginUserId", BRARIZAApplication.UserID, "deviceName", id, "deviceId", id, "activeCode", code);
		// Binds key 1 to the first entry of FamiliesIDAndName.list and key 2 to the last; with a
		// single member both keys go to the same member.
		post("changeuseridtodevice.html", "loginUserId", BRARIZAApplication.UserID, "deviceName", id, "deviceId", id,
				"familyUserIdArray", "[{\"familyUserId\":\"" + FamiliesIDAndName.list.get(0).get("id") + "\"},{\"familyUserId\":\""
						+ FamiliesIDAndName.list.get(FamiliesIDAndName.list.size() - 1).get("id") + "\"}]");
	}

	/** A reading as the device sends it (user key 1 or 2) to the server. */
	private static void upload(String device, String user, String time, String... fields) {
		// The first six slots hold the device, user key and time pairs, and the fields follow.
		// upload("BP0003","1",t,"pulse","80") gives deviceId, BP0003, user, 1, time, t, pulse, 80.
		String[] kv = new String[fields.length + 6];
		System.arraycopy(new String[] { "deviceId", device, "user", user, "time", time }, 0, kv, 0, 6);
		System.arraycopy(fields, 0, kv, 6, fields.length);
		post("https://www.healthhub.example/device/upload", kv);
	}

	private static void post(String path, String... kv) {
		// Keys and values alternate, and integer division drops a trailing key that has no value.
		String[] keys = new String[kv.length / 2], values = new String[kv.length / 2];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = kv[2 * i];
			values[i] = kv[2 * i + 1];
		}
		// Paths starting with "http" are used as they stand; any other path is appended to SERVER.
		String answer = HttpUtils.postMethod(path.startsWith("http") ? path : SERVER + path, keys, values);
		assertTrue(answer, answer.contains("\"returnCode\":1"));
	}

	/** Clicks a view and builds the activity that click starts. */
	private static <T extends Activity> T open(Activity from, View view, Class<T> cls) {
		view.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails the test if the click started some other activity.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs only what the click posted to the main thread and does not wait for request
		// threads; steps that need a server answer wait with TestSupport.waitUntil.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void pickMember(FragmentActivity a, int index) {
		// The member picker is the DialogFragment shown with the "families" tag, which needs an
		// earlier click on the username view.
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("families");
		ListView list = (ListView) d.getDialog().findViewById(R.id.lv_families_list_dialog);
		shadowOf(list).performItemClick(index);
	}

	/** Picks start and end on FreeDateFragment's dialog with its date pickers, then confirms it. */
	private static void freeRange(FragmentActivity a, int select, LocalDate start, LocalDate end) {
		click(a, select);
		View free = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("freedate")).getDialog().getWindow().getDecorView();
		LocalDate[] dates = { start, end };
		// The fat scale's free-date dialog uses the same row ids as the blood pressure one.
		int[] rows = { R.id.ll_blood_pressure_start_time, R.id.ll_blood_pressure_end_time };
		for (int i = 0; i < 2; i++) {
			free.findViewById(rows[i]).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager()
					.findFragmentByTag(i == 0 ? "starttime" : "endtime")).getDialog();
			// DatePicker months run from 0 and LocalDate months from 1, so March is passed as 2.
			picker.updateDate(dates[i].getYear(), dates[i].getMonthValue() - 1, dates[i].getDayOfMonth());
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals(start + "~" + end, ((TextView) free.findViewById(R.id.tv_blood_pressure_free_date_start)).getText() + "~"
				+ ((TextView) free.findViewById(R.id.tv_blood_pressure_free_date_end)).getText());
		// Clears toasts so the caller sees only a toast that confirming the range shows.
		ShadowToast.reset();
		clickText(free, a.getString(R.string.confirm));
	}

	/** Clicks the view under root that shows text. */
	private static boolean clickText(View root, String text) {
		// A TextView whose text matches returns the result of its performClick. That is false
		// without a listener, and the search then continues among later siblings.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root.performClick();
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			if (clickText(((ViewGroup) root).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int i) {
		// A detached ListView has no child rows until it is measured and laid out. At 720x2000 px
		// it creates only the rows that fit, so getChildAt(i) is null for rows beyond that.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 2000);
		return TestSupport.texts(list.getChildAt(i));
	}
}
