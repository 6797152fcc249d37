/*
 * Drives the Personal tab's device screens end to end under Robolectric, against a local health
 * server that the class starts once. Each test signs up and logs in a fresh user through
 * TestSupport and adds members. It may register a device straight over HTTP. It then opens
 * MainActivity and follows the started intents into DevicesManager, AddDevices, BindFamilies and
 * SelectFamily. Screens left behind are paused and resumed by hand, because the activities are
 * built from intents and not from a real task stack. Each asynchronous load is awaited with
 * waitUntil before its rows are read.
 */
package com.brariza.personal;

import static com.brariza.TestSupport.texts;
import static com.brariza.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.brariza.TestSupport;
import com.brariza.data.BindFamilyData;
import com.brariza.main.MainActivity;
import com.brariza.utils.APIURL;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

import healthserver.HealthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestSupport.Runner.class)
public class DevicesTest {

	/**
	 * Device-adding endpoint, called directly so a test can start with a device already on the
	 * account without going through AddDevices.
	 */
	private static final String ADD_DEVICE = "https://www.health-service.example/index.php/Proxynew/adddevice.html";

	@BeforeClass
	public static void server() {
		// Started once for the whole class, so a test that stops the server must start it again,
		// as the finally blocks do.
		TestSupport.startServer();
	}

	/**
	 * Kept from openDevices so a later step can go back to the Personal list of the same
	 * MainActivity.
	 */
	private MainActivity main;

	/** Logs a new user with the given members (and the device, added as AddDevices does) in; opens Personal -> devices. */
	private ActivityController<DevicesManager> openDevices(String device, String... members) throws Exception {
		// Every call makes a new account, so no test sees another test's members or devices.
		String name = TestSupport.newUser("123456");
		TestSupport.login(name, "123456");
		for (String m : members) {
			TestSupport.addMember(m, "1", "170", "1");
		}
		// With null no device is registered, and the devices list opens empty.
		if (device != null) {
			HttpUtils.getMethod(ADD_DEVICE, new String[] { "loginUserId", "deviceName", "deviceId", "activeCode" },
					new String[] { BRARIZAApplication.UserID, "血压计", device, "222222" });
		}
		// Built only after the members and the device exist, so its first loads already see them.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTabByTag("personal");
		((ListView) main.findViewById(R.id.lv_personal)).performItemClick(null, 1, 1);
		// Personal row 1 is the devices entry, and the intent it started is turned into a real
		// DevicesManager.
		ActivityController<DevicesManager> c = Robolectric.buildActivity(DevicesManager.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// DevicesManager shows a dialog while it fetches, and its rows are read only after that
		// dialog has closed.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return c;
	}

	/**
	 * Sets the label and then the code before clicking, so the order of the checks on submit
	 * decides which toast comes up.
	 */
	private static void submit(AddDevices add, String label, String code) {
		((EditText) add.findViewById(R.id.et_add_devices_label)).setText(label);
		((EditText) add.findViewById(R.id.et_add_devices_activation_code)).setText(code);
		add.findViewById(R.id.btn_add_devices_submit).performClick();
	}

	@Test
	public void addsADeviceByLabelAndCodeAndTheListReloads() throws Exception {
		ActivityController<DevicesManager> c = openDevices(null, "爸爸");
		DevicesManager devices = c.get();
		ListView list = (ListView) devices.findViewById(R.id.lv_devices_manager);
		assertEquals(0, list.getCount());

		devices.findViewById(R.id.tv_devices_manager_add).performClick();
		AddDevices add = TestSupport.next(devices, AddDevices.class);
		// DevicesManager is paused while AddDevices is in front, so the later resume is what makes
		// it reload.
		c.pause();
		// An empty label is caught first, then an empty code, and only then does the server judge
		// the code.
		submit(add, "", "");
		assertEquals(add.getString(R.string.enter_devices_label), ShadowToast.getTextOfLatestToast());
		submit(add, "BS0002", "");
		assertEquals(add.getString(R.string.enter_activation_code), ShadowToast.getTextOfLatestToast());
		submit(add, "BS0002", "123456");
		waitUntil(() -> "激活码错误".equals(ShadowToast.getTextOfLatestToast()));
		// Switches the form to blood sugar, which the listed row then shows as type 2 with a label
		// written E-BS-0002.
		add.findViewById(R.id.tv_add_devices_blood_sugar).performClick();
		submit(add, "BS0002", "444444");
		waitUntil(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals(DevicesManager.class.getName(),
				shadowOf(add).getNextStartedActivity().getComponent().getClassName());

		c.resume(); // DevicesManager is singleTask: the same list comes back and loads again
		waitUntil(() -> list.getCount() == 1);
		String row = rows(list);
		assertTrue(row, row.contains("血糖仪") && row.contains("设备标签：E-BS-0002") && row.contains("设备类型：2")
				&& row.contains("成员1：未绑定") && row.contains("成员2：未绑定"));

		PullToRefreshScrollView ptr = (PullToRefreshScrollView) devices.findViewById(R.id.ptrsv_devices_manager);
		// Each pair is an action and a y position: down at 100, a drag to 700 and a lift there,
		// which the next assertion needs to have started a refresh.
		int[][] pull = { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 140 },
				{ MotionEvent.ACTION_MOVE, 160 }, { MotionEvent.ACTION_MOVE, 700 }, { MotionEvent.ACTION_UP, 700 } };
		for (int[] e : pull) {
			// Down time and event time are both 0 and x stays at 100, so only the action and y
			// change between events.
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		assertTrue(ptr.isRefreshing());
		waitUntil(() -> !ptr.isRefreshing());
		assertEquals(1, list.getCount());

		HealthServer.stop(); // a pull that fails stops spinning too
		try {
			for (int[] e : pull) {
				ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
			}
			assertEquals(0, list.getCount()); // the list knows its rows went, before any answer
			waitUntil(() -> !ptr.isRefreshing());
		} finally {
			// Restarted even when an assertion fails, so later tests in the class still have a
			// server.
			TestSupport.startServer();
		}
	}

	/** The texts of a list's rows as its adapter makes them. */
	private static String rows(ListView lv) {
		// Each row is built fresh from the adapter with no convert view, so the text follows the
		// adapter's current data even if the ListView has not laid the rows out.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return sb.toString();
	}

	/** Clicks the button with this text in the shown dialog fragment. */
	private static void clickInDialog(FragmentActivity a, String text) {
		// Flushes the pending show() so the dialog fragment can be looked up by its tag.
		a.getSupportFragmentManager().executePendingTransactions();
		View root = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("simple_dialog")).getDialog()
				.getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Only Buttons are clicked, because the same text can also match a label or a message
			// view.
			if (v instanceof Button) {
				v.performClick();
			}
		}
	}

	/** Opens the slot on BindFamilies, picks the member on SelectFamily and comes back to BindFamilies. */
	private static void pick(ActivityController<BindFamilies> bind, int slot, int member) {
		((ListView) bind.get().findViewById(R.id.lv_bind_families)).performItemClick(null, slot, slot);
		SelectFamily select = TestSupport.next(bind.get(), SelectFamily.class);
		ListView lv = (ListView) select.findViewById(R.id.lv_select_family);
		// The account in these tests has exactly two members, so a count of 2 means SelectFamily's
		// load has answered.
		waitUntil(() -> lv.getCount() == 2);
		lv.performItemClick(null, member, member);
		assertEquals(BindFamilies.class.getName(),
				shadowOf(select).getNextStartedActivity().getComponent().getClassName());
		bind.pause().resume(); // BindFamilies is singleTask: the same screen comes back
	}

	@Test
	public void bindsTwoMembersWhoseReadingsItFilesThenUnbinds() throws Exception {
		// Starts with one device and two members, and the device's row is at index 0.
		ActivityController<DevicesManager> c = openDevices("BP0002", "爸爸", "妈妈");
		ListView list = (ListView) c.get().findViewById(R.id.lv_devices_manager);
		list.performItemClick(null, 0, 0);
		Intent toBind = shadowOf(c.get()).getNextStartedActivity();
		ActivityController<BindFamilies> bind = Robolectric.buildActivity(BindFamilies.class, toBind).setup();
		// The devices list is paused while BindFamilies is in front, so resuming it later reloads
		// it.
		c.pause();
		assertEquals("设备标签\nE-BP-0002\n设备名称\n血压计\n",
				rows((ListView) bind.get().findViewById(R.id.lv_bind_families_device)));
		ListView slots = (ListView) bind.get().findViewById(R.id.lv_bind_families);
		assertEquals("使用者1\n使用者2\n", rows(slots));

		// Slot 0 gets member 0 and slot 1 gets member 1, so the device's user 1 maps to the first
		// member and user 2 to the second.
		pick(bind, 0, 0);
		pick(bind, 1, 1);
		assertEquals("使用者1\n爸爸\n使用者2\n妈妈\n", rows(slots));
		slots.performItemClick(null, 1, 1); // the member bound in the slot is ticked
		SelectFamily select = TestSupport.next(bind.get(), SelectFamily.class);
		ListView members = (ListView) select.findViewById(R.id.lv_select_family);
		waitUntil(() -> members.getCount() == 2);
		for (int i = 0; i < 2; i++) {
			ImageView tick = (ImageView) members.getAdapter().getView(i, null, members)
					.findViewById(R.id.iv_select_family_lv_item);
			// Only row 1, the member already in slot 1, must show the tick drawable; the other row
			// has either no drawable or a different one.
			assertEquals(i == 1, tick.getDrawable() != null
					&& shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.tick);
		}

		bind.get().findViewById(R.id.tv_bind_families_bind).performClick();
		waitUntil(() -> shadowOf(bind.get()).peekNextStartedActivity() != null);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DevicesManager.class.getName(),
				shadowOf(bind.get()).getNextStartedActivity().getComponent().getClassName());
		c.resume();
		waitUntil(() -> list.getCount() == 1 && rows(list).contains("成员2：妈妈"));
		assertTrue(rows(list).contains("成员1：爸爸"));

		// the device uploads a reading on its user key 2: it is filed under 妈妈
		String mother = BindFamilyData.list.get(1).get("familyUserId");
		// User "2" is the device's second slot, so this reading should be filed under that slot's
		// member.
		HttpUtils.postMethod("https://www.health-service.example/device/upload", new String[] { "deviceId", "user",
				"highPressure", "lowPressure", "pulse" }, new String[] { "BP0002", "2", "131", "85", "72" });
		String[] who = { "loginUserId", "familyUserId", "btime", "etime" };
		// Asks for that member's blood pressure with empty btime and etime, and expects the
		// uploaded high pressure of 131 in the answer.
		assertTrue(HttpUtils.getMethod(APIURL.getFamilyBloodPressure, who,
				new String[] { BRARIZAApplication.UserID, mother, "", "" }).contains("\"highPressure\":131"));

		// a bound member can't be deleted (Personal -> members -> the member -> delete)
		((ListView) main.findViewById(R.id.lv_personal)).performItemClick(null, 0, 0);
		MembersManager mm = TestSupport.next(main, MembersManager.class);
		ListView lvMembers = (ListView) mm.findViewById(R.id.lv_members_manager);
		waitUntil(() -> lvMembers.getCount() == 2);
		// Row 1 is the second member, the one bound to the device above.
		lvMembers.performItemClick(null, 1, 1);
		ModifyInformation modify = TestSupport.next(mm, ModifyInformation.class);
		modify.findViewById(R.id.btn_modify_information_delete).performClick();
		clickInDialog(modify, modify.getString(R.string.confirm));
		waitUntil(() -> "该成员已绑定设备，请先解除绑定".equals(ShadowToast.getTextOfLatestToast()));

		// Opens BindFamilies for the same device again, this time to unbind it.
		list.performItemClick(null, 0, 0);
		BindFamilies again = TestSupport.next(c.get(), BindFamilies.class);
		c.pause();
		again.findViewById(R.id.btn_bind_families_unbind).performClick();
		clickInDialog(again, again.getString(R.string.confirm));
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
		c.resume();
		// Once the list reloads after unbinding, both member slots read as unbound again.
		waitUntil(() -> rows(list).contains("成员1：未绑定\n成员2：未绑定"));
	}
}
