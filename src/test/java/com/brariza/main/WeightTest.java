/*
 * Runs Robolectric tests of the Weight screen and of the WeightDetails history opened from it,
 * against the server that TestSupport starts once per class. Each test calls openWeight first,
 * which signs up a fresh user with two members and launches Weight through MainActivity; the
 * Bluetooth tests then call connectScale, which stores the fake GATT and characteristic in fields
 * that send uses. Manual entry, sync and history go through the same dialogs, found by fragment
 * tag and clicked through the helpers. Records are written and read straight from the local
 * "weight" database for the current UserID.
 */
package com.brariza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brariza.TestSupport;
import com.brariza.adapter.WeightDetailsAdapter;
import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.WeightData;
import com.brariza.services.BluetoothLeService;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import healthserver.HealthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TestSupport.Runner.class)
public class WeightTest {
	/**
	 * The one remote device the scan reports and the GATT connects to.
	 */
	private static final String ADDRESS = "11:22:33:44:55:66";

	/**
	 * Each test sets this through openWeight. controller lets the second test pause and resume
	 * Weight, and gatt and scale hold null until connectScale has run.
	 */
	private String user;
	private ActivityController<Weight> controller;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic scale;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	/**
	 * The scale's notification descriptor must receive the enable value before any packet counts.
	 */
	@Test
	public void scaleFoundByScanConnectsThroughServiceAndSteadyReadingAsksToSave() throws Exception {
		Weight weight = openWeight();
		connectScale(weight);
		assertEquals(weight.getString(R.string.bluetooth_connect), text(weight, R.id.tv_weight_bluetooth_status));
		assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		// The high and low bytes give tenths of a kilogram, as the readings in this test show:
		// 0x0244 is 580, which is 58.0 kg.
		send(0xAA, 0x02, 0x44); // 58.0 kg
		assertEquals("58.0", text(weight, R.id.tv_weight_value));
		// The arrow starts at -135 degrees and turns 22.5 degrees for every 15 kg, which is 1.5
		// degrees per kg. For 58 kg that is -135 + 87 = -48 degrees.
		assertEquals(-135 + 58 * 22.5f / 15, weight.findViewById(R.id.iv_weight_arrow).getRotation(), 0.01);
		// The first 60.0 after 58.0 starts a new run of equal readings. Three of them update the
		// display but open no save dialog.
		for (int i = 0; i < 3; i++) {
			send(0xAA, 0x02, 0x58); // 60.0 kg, not yet steady
		}
		assertEquals("60.0", text(weight, R.id.tv_weight_value));
		assertNull(weight.getSupportFragmentManager().findFragmentByTag("simple_dialog"));
		send(0xAA, 0x02, 0x58); // the fourth equal reading is steady
		assertNotNull(weight.getSupportFragmentManager().findFragmentByTag("simple_dialog"));
	}

	@Test
	public void packetsOfThreeAndFiveBytesAreParsedAndTheOemNumberIsReportedOnReturn() throws Exception {
		Weight weight = openWeight();
		connectScale(weight);
		send(0xAA, 0x02, 0x58); // 3 bytes: flag, weight high, low
		assertEquals("60.0", text(weight, R.id.tv_weight_value));
		// A five-byte packet is dropped when its checksum byte does not match, so the value shown
		// stays at the earlier 60.0.
		send(0xAA, 0x00, 0x07, 0x02, 0x6C); // 5 bytes: flag, checksum, OEM, high, low; wrong checksum
		assertEquals("60.0", text(weight, R.id.tv_weight_value));
		send(0xAA, 0x6E, 0x07, 0x02, 0x6C); // right checksum: 62.0 kg
		assertEquals("62.0", text(weight, R.id.tv_weight_value));
		// With the 0xEE flag the save dialog opens on a single reading, with no run of four equal
		// readings needed.
		send(0xEE, 0x02, 0x76); // final reading: 63.0 kg asks to save at once
		assertNotNull(weight.getSupportFragmentManager().findFragmentByTag("simple_dialog"));

		// Weight reports the OEM byte 0x07 from the five-byte packet only once it has paused and
		// resumed. The wait polls the server until that user's stored OEM value is "7".
		controller.pause().resume();
		TestSupport.waitUntil(() -> "7".equals(HealthServer.oem(BRARIZAApplication.UserID)));
	}

	@Test
	public void typedWeightIsCheckedConfirmedAndSavedForTheChosenMember() throws Exception {
		Weight weight = openWeight();
		// The value 185 is refused with a toast before any confirm dialog opens.
		typeWeight(weight, "185");
		assertEquals(weight.getString(R.string.too_heavy), ShadowToast.getTextOfLatestToast());

		typeWeight(weight, "60"); // 60 kg from nothing before: asks first
		click(weight, "simple_dialog", R.string.cancel);
		assertEquals(weight.getString(R.string.donot_save_weight_data), ShadowToast.getTextOfLatestToast());
		assertEquals(0, records(weight).size());

		typeWeight(weight, "60");
		click(weight, "simple_dialog", R.string.confirm);
		ListView members = dialog(weight, "families").findViewById(R.id.lv_families_list_dialog);
		// 60 kg at 160 cm gives 60 / 2.56 = 23.44, which is shown as BMI 23.4 in the "well" band.
		members.performItemClick(null, 1, 1); // the second member, 160 cm
		TestSupport.waitUntil(() -> true);
		assertEquals("BMI：23.4", text(weight, R.id.tv_weight_bmi));
		assertEquals(weight.getString(R.string.weight_status_well), text(weight, R.id.tv_weight_status));
		List<WeightData> saved = records(weight);
		assertEquals(1, saved.size());
		assertEquals(60f, saved.get(0).weight, 0);
		assertEquals(23.4f, saved.get(0).bmi, 0);
		assertEquals(FamiliesIDAndName.list.get(1).get("id"), saved.get(0).familyUserId);

		// 64.5 / 2.56 = 25.195, which rounds to 25.2. Being over 25 puts it in the overweight
		// band, so the status reads too_heavy.
		typeWeight(weight, "64.5"); // BMI 25.2: overweight, as the bands join
		((ListView) dialog(weight, "families").findViewById(R.id.lv_families_list_dialog)).performItemClick(null, 1, 1);
		TestSupport.waitUntil(() -> true);
		assertEquals(weight.getString(R.string.weight_status_too_heavy), text(weight, R.id.tv_weight_status));
	}

	@Test
	public void syncSendsNewerLocalRecordsReportsAgreementAndSavesNewerServerRecords() throws Exception {
		Weight weight = openWeight();
		String member = BRARIZAApplication.familyUserId;
		// The local record is stored with weight type 2, the same as the record posted to the
		// server below.
		save(weight, member, "2024/05/01 08:00:00", 60, 20);

		// The toasts are the server's messages for success, for data already up to date and for an
		// unknown user. Each sync waits until its expected text appears.
		sync(weight, "同步成功"); // status 2: the phone's record goes up with sendweight
		sync(weight, "数据已是最新"); // status 3
		// Posting a later record for the same member straight to the server makes the server's
		// copy newer than the phone's. The next sync then downloads it rather than uploading.
		HttpUtils.postMethod("https://www.weighing.example/Proxynew/sendweight", // another phone of the user
				new String[] { "loginUserId", "jsonStr" }, new String[] { BRARIZAApplication.UserID,
						"[{\"weightDate\":\"2024/05/02 08:00:00\",\"weight\":61,\"bmiValue\":21.1,\"weightType\":2,"
								+ "\"statusTag\":0,\"familyUserId\":\"" + member + "\"}]" });
		sync(weight, "同步成功"); // status 1: the server's newer record comes down
		// records sorts by date ascending, so index 1 is the downloaded record from the later day.
		List<WeightData> saved = records(weight);
		assertEquals(2, saved.size());
		assertEquals("2024/05/02 08:00:00", saved.get(1).date);
		assertEquals(61f, saved.get(1).weight, 0);

		BRARIZAApplication.UserID = "0"; // an account that the server no longer has
		sync(weight, "用户不存在，请重新登录");
		// On the unknown-user failure, the progress dialog held in the field cpd must be dismissed
		// rather than left open.
		assertFalse(((Dialog) ReflectionHelpers.getField(weight, "cpd")).isShowing());
	}

	@Test
	public void historyListsAndChartsRangesMembersAndMarksTheTappedRecord() throws Exception {
		Weight weight = openWeight();
		String a = FamiliesIDAndName.list.get(0).get("id"), b = FamiliesIDAndName.list.get(1).get("id");
		// Member a has four records 0, 3, 20 and 50 days old, weighing 60 to 63 kg. The day, week,
		// month and free ranges should show 1, 2, 3 and 4 of them, and member b's record never
		// appears among them.
		int[] daysAgo = { 0, 3, 20, 50 };
		for (int i = 0; i < daysAgo.length; i++) {
			save(weight, a, day(-daysAgo[i], "yyyy/MM/dd") + " 08:00:00", 60 + i, 20);
		}
		save(weight, b, day(0, "yyyy/MM/dd") + " 08:00:00", 50, 30.4f);
		weight.findViewById(R.id.iv_weight_detail).performClick();
		WeightDetails details = Robolectric.buildActivity(WeightDetails.class,
				shadowOf(weight).getNextStartedActivity()).setup().get();
		ListView list = details.findViewById(R.id.lv_weight_details_data);
		assertEquals(1, list.getAdapter().getCount()); // today
		details.findViewById(R.id.tv_weight_details_week).performClick();
		assertEquals(2, list.getAdapter().getCount());
		details.findViewById(R.id.tv_weight_details_month).performClick();
		assertEquals(3, list.getAdapter().getCount());

		// The free range goes through the "freedate" dialog and then a date picker tagged
		// "starttime". Setting the start 60 days back brings in the record that is 50 days old.
		details.findViewById(R.id.tv_weight_details_free).performClick();
		TestSupport.waitUntil(() -> true);
		dialog(details, "freedate").findViewById(R.id.ll_blood_pressure_start_time).performClick();
		TestSupport.waitUntil(() -> true);
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) details.getSupportFragmentManager()
				.findFragmentByTag("starttime")).getDialog();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -60);
		picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> true);
		assertEquals(day(-60, "yyyy-MM-dd"), text(dialog(details, "freedate"), R.id.tv_blood_pressure_free_date_start));
		click(details, "freedate", R.string.confirm);
		assertEquals(4, list.getAdapter().getCount());

		// Tapping a row marks it through the adapter's position field. The chart tap that follows
		// must move that mark to index 1.
		list.performItemClick(null, 2, 2);
		assertEquals(2, ((WeightDetailsAdapter) list.getAdapter()).position);
		View chart = ((LinearLayout) details.findViewById(R.id.ll_weight_details_chart)).getChildAt(0);
		// The test places the points with a 33-pixel left margin and 11 equal steps across the
		// remaining width, and a vertical scale from 0 kg at the bottom to 200 kg at the top. This
		// targets the 61 kg point, two steps in.
		float x = 33 + (1 + 1) / 11f * (chart.getWidth() - 33), y = chart.getHeight() * (1 - 61 / 200f);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A press and a release at the same spot make a tap on the chart.
			chart.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		}
		TestSupport.waitUntil(() -> true);
		assertEquals(1, ((WeightDetailsAdapter) list.getAdapter()).position); // the chart's second point

		// Switching to member b leaves their single 50 kg record. Its BMI of 30.4 sits at the edge
		// of the bands and must show as fat.
		details.findViewById(R.id.tv_weight_details_username).performClick();
		TestSupport.waitUntil(() -> true);
		((ListView) dialog(details, "families").findViewById(R.id.lv_families_list_dialog)).performItemClick(null, 1, 1);
		TestSupport.waitUntil(() -> true);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(50f, ((WeightData) list.getAdapter().getItem(0)).weight, 0);
		assertEquals(details.getString(R.string.weight_status_fat), // BMI 30.4, as the bands join
				text(list.getAdapter().getView(0, null, list), R.id.tv_weight_details_lv_item_rate));
	}

	/** A new user with two members (170 cm and 160 cm) logs in; the health centre's weight tile opens Weight. */
	private Weight openWeight() throws Exception {
		user = TestSupport.newUser("123456");
		TestSupport.login(user, "123456");
		TestSupport.addMember(user + "a", "1", "170", "1");
		TestSupport.addMember(user + "b", "2", "160", "2");
		// The first login makes the user current for addMember. The second login's result is the
		// Intent that starts MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login(user, "123456")).setup().get();
		// FamiliesIDAndName.list is static, so the previous test's user would also show two
		// members there. Checking the first member's name ties the wait to this user.
		TestSupport.waitUntil(() -> FamiliesIDAndName.list != null && FamiliesIDAndName.list.size() == 2
				&& FamiliesIDAndName.list.get(0).get("familyUsername").equals(user + "a"));
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		main.findViewById(R.id.iv_main_content_weight).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Weight.class.getName(), intent.getComponent().getClassName());

		// LE support and an enabled adapter are set up before setup(), so they are already in
		// place when Weight's lifecycle callbacks run.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
		controller = Robolectric.buildActivity(Weight.class, intent).setup();
		return controller.get();
	}

	/**
	 * Robolectric's Bluetooth stands in for the scale: the scan finds it by name, Weight binds the app's own
	 * BluetoothLeService, which connects; the scale's GATT then connects and offers the scale's service.
	 */
	private void connectScale(Weight weight) {
		// getSingleLeScanCallback needs exactly one LE scan to be running, so Weight must have
		// started its scan by now. The device's name is what the scan matches on.
		BluetoothAdapter adapter = ((BluetoothManager) weight.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("BRARIZA Scal");
		// The shadow application answers Weight's bind to BluetoothLeService with this real
		// service's binder, so the service Weight talks to is the app's own.
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(weight.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(weight, BluetoothLeService.class), service.onBind(null));
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		TestSupport.waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Before notifyConnection starts discovery, the GATT must offer this service, the
		// notifying characteristic and its descriptor. That descriptor is the one whose written
		// bytes the first test checks.
		BluetoothGattService gattService = new BluetoothGattService(
				UUID.fromString("00008888-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		scale = new BluetoothGattCharacteristic(UUID.fromString("00003332-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		scale.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(scale);
		shadowOf(gatt).addDiscoverableService(gattService);
		shadowOf(gatt).allowCharacteristicNotification(scale);
		shadowOf(gatt).notifyConnection(ADDRESS);
		TestSupport.waitUntil(() -> true);
	}

	/** The scale notifies a packet, as the framework hands it to the GATT callback. */
	private void send(int... bytes) {
		// Taking ints lets callers write bytes above 0x7F, such as 0xAA and 0xEE, without casts.
		// The narrowing cast keeps the low eight bits.
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			value[i] = (byte) bytes[i];
		}
		// The value is set on the characteristic and also passed as the callback's argument, so it
		// is there whichever of the two Weight reads. send needs connectScale to have run first.
		scale.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, scale, value);
		TestSupport.waitUntil(() -> true);
	}

	private void typeWeight(Weight weight, String kg) {
		weight.findViewById(R.id.iv_weight_edit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a moment: the keyboard comes up
		((EditText) dialog(weight, "weight").findViewById(R.id.et_weight_dialog)).setText(kg);
		click(weight, "weight", R.string.confirm);
	}

	private void sync(Weight weight, String toast) {
		// The first and third syncs end on the same text, so the old toast is cleared to stop the
		// wait from matching it at once.
		ShadowToast.reset();
		weight.findViewById(R.id.iv_weight_sync).performClick();
		TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Gives the root view of a dialog fragment's window, for finding views by id or by button
	 * text. It fails if no fragment with that tag is showing.
	 */
	private static View dialog(FragmentActivity activity, String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow()
				.getDecorView();
	}

	/** Clicks the button with that text in the dialog fragment of that tag. */
	private static void click(FragmentActivity activity, String tag, int text) {
		Button button = button(dialog(activity, tag), activity.getString(text));
		button.performClick();
		TestSupport.waitUntil(() -> true);
	}

	/**
	 * Searches the tree depth first for the first Button whose text equals the given string. It
	 * returns null if none matches, and click would then fail on performClick.
	 */
	private static Button button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Takes either a View or an Activity as the root of the id lookup, so it works on dialog
	 * views, list rows and whole screens alike.
	 */
	private static String text(Object in, int id) {
		View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static List<WeightData> records(Context context) throws Exception {
		return DbUtils.create(context, "weight").findAll(Selector.from(WeightData.class)
				.where("loginUserId", "=", BRARIZAApplication.UserID).orderBy("date", false));
	}

	/**
	 * The record is written directly to the database for the current UserID, skipping the screen,
	 * so sync and history have data to work on.
	 */
	private static void save(Context context, String member, String date, float kg, float bmi) throws Exception {
		WeightData wd = new WeightData();
		wd.date = date;
		wd.weight = kg;
		wd.bmi = bmi;
		wd.type = 2;
		wd.familyUserId = member;
		wd.loginUserId = BRARIZAApplication.UserID;
		DbUtils.create(context, "weight").save(wd);
	}

	/**
	 * Moves today by offset days and formats it with the given pattern. day(-3, "yyyy/MM/dd")
	 * gives the date three days ago in the form the saved records use.
	 */
	private static String day(int offset, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat(pattern, Locale.CHINA).format(c.getTime());
	}
}
