/*
 * Tests the account flows against the HealthServer: registering with an SMS code and its refusals,
 * logging in with remembered passwords, automatic re-login from saved preferences, the no-login ad
 * banner, and logging out from Setting. Screens are reached by clicking as a user would and
 * building each started activity with TestSupport.next. A @Before hook clears BRARIZAApplication's
 * static login flags, because static state carries over between tests in the same JVM.
 */
package com.brariza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brariza.TestSupport;
import com.brariza.personal.ServiceItems;
import com.brariza.personal.Setting;
import com.brariza.utils.BRARIZAApplication;
import com.brimetra.brariza.R;

import healthserver.HealthServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(TestSupport.Runner.class)
public class AccountsTest {

	/**
	 * Counts phone numbers within this class. The 138 prefix keeps them apart from the 139 numbers
	 * that TestSupport.newUser uses.
	 */
	private static int phones;

	@BeforeClass
	public static void server() {
		TestSupport.startServer();
	}

	@Before
	public void loggedOut() {
		BRARIZAApplication.isLogin = false;
		BRARIZAApplication.correctLogin = false;
		BRARIZAApplication.hasFamilies = false;
	}

	/** MainActivity (started by the intent, if any) with the tab chosen: 1 health centre, 2 personal. */
	private static MainActivity start(Intent intent, int tab) {
		// A null intent builds MainActivity with its default launch intent, which is the state
		// before any login.
		return tab(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), tab);
	}

	private static MainActivity tab(MainActivity main, int tab) {
		((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
		return main;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String phone() {
		// The third call gives "13800000003".
		return String.format("138%08d", ++phones);
	}

	private static String toastAfterClick(Activity a, int id) {
		// Clears earlier toasts so the wait below can only end on one shown after this click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerFromNoLoginWithTheSmsCode() {
		MainActivity main = start(null, 1);
		main.findViewById(R.id.btn_no_login_register).performClick();
		Register register = TestSupport.next(main, Register.class);
		register.findViewById(R.id.tv_register_service_items).performClick();
		assertEquals(ServiceItems.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		String phone = phone();
		type(register, R.id.et_register_phone, phone);
		Button getCode = (Button) register.findViewById(R.id.btn_register_get_code);
		getCode.performClick();
		// The button label turns into a countdown once the code request has succeeded, so its
		// 58-second text marks the point after sending.
		TestSupport.waitUntil(() -> getCode.getText().toString().equals("58秒后重新发送"));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(register); // off to read the SMS, and back
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(register);
		// Reaching the 55-second label after pause and resume shows the countdown keeps running
		// across them, and the button stays unclickable meanwhile.
		TestSupport.waitUntil(() -> HealthServer.lastCode(phone) != null && getCode.getText().toString().equals("55秒后重新发送"));
		assertFalse(getCode.isClickable());

		String name = "reg" + System.nanoTime() % 100000;
		type(register, R.id.et_register_username, name);
		type(register, R.id.et_register_pwd, "pw1");
		type(register, R.id.et_register_confirm_pwd, "pw1");
		type(register, R.id.et_register_code, HealthServer.lastCode(phone));
		assertEquals("注册成功", toastAfterClick(register, R.id.btn_register));
		// A successful registration moves on to the Login screen.
		TestSupport.next(register, Login.class);
		// A newly registered user has no family members, so Login sends them to AddMembers.
		assertEquals(AddMembers.class.getName(), TestSupport.login(name, "pw1").getComponent().getClassName());
	}

	@Test
	public void registerRefusesAnEmptyFieldAWrongCodeAndATakenName() {
		MainActivity main = start(null, 1);
		main.findViewById(R.id.btn_login).performClick();
		Login login = TestSupport.next(main, Login.class);
		login.findViewById(R.id.tv_login_register).performClick();
		Register register = TestSupport.next(login, Register.class);
		// All fields are empty, so the first check to fail is the missing username.
		assertEquals("请输入用户名", toastAfterClick(register, R.id.btn_register));

		String phone = phone();
		type(register, R.id.et_register_phone, phone);
		register.findViewById(R.id.btn_register_get_code).performClick();
		TestSupport.waitUntil(() -> HealthServer.lastCode(phone) != null);
		// newUser has just registered this name, so the server will refuse it as taken.
		type(register, R.id.et_register_username, TestSupport.newUser("pw"));
		type(register, R.id.et_register_pwd, "pw");
		type(register, R.id.et_register_confirm_pwd, "pw");
		String code = HealthServer.lastCode(phone);
		// Whichever of two six-digit values differs from the real code is used, so the code is
		// wrong in every case.
		type(register, R.id.et_register_code, code.equals("000000") ? "111111" : "000000");
		assertEquals("验证码错误", toastAfterClick(register, R.id.btn_register));
		type(register, R.id.et_register_code, code);
		// With the right code, the only remaining fault is the name that is already taken.
		assertEquals("用户名已存在", toastAfterClick(register, R.id.btn_register));
	}

	@Test
	public void loginRemembersThePasswordAndWithoutMembersGoesToAddMembers() {
		String name = TestSupport.newUser("right");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.actv_login_username, name);
		type(login, R.id.et_login_pwd, "wrong");
		assertEquals("用户名或密码错误", toastAfterClick(login, R.id.btn_login));
		type(login, R.id.et_login_pwd, "right");
		// Ticks the remember-password checkbox before the successful login, so the pair is saved
		// for the next Login screen.
		login.findViewById(R.id.cb_login).performClick();
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(AddMembers.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		Login again = Robolectric.buildActivity(Login.class).setup().get();
		AutoCompleteTextView names = (AutoCompleteTextView) again.findViewById(R.id.actv_login_username);
		assertEquals(name, names.getAdapter().getItem(0));
		View row = names.getAdapter().getView(0, null, (ViewGroup) names.getParent());
		// Calls the listener directly; this listener is passed a null parent, so only the row and
		// its position are supplied.
		names.getOnItemClickListener().onItemClick(null, row, 0, 0);
		assertEquals("right", ((EditText) again.findViewById(R.id.et_login_pwd)).getText().toString());
	}

	@Test
	public void loginWithMembersShowsTheFirstMemberInTheHealthCentre() throws Exception {
		String name = TestSupport.newUser("pw");
		// The first login sets BRARIZAApplication.UserID, which addMember needs.
		TestSupport.login(name, "pw");
		TestSupport.addMember("爸爸", "1", "175", "1");
		TestSupport.addMember("妈妈", "2", "160", "2");
		// With members on the account, a second login goes to MainActivity, and its intent carries
		// on into the screen started below.
		Intent next = TestSupport.login(name, "pw");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = start(next, 1);
		TextView member = (TextView) main.findViewById(R.id.tv_main_user_name);
		// The first member added is the one shown in the health centre once the members request
		// has answered.
		TestSupport.waitUntil(() -> member.getText().toString().equals("爸爸"));
		assertTrue(member.isShown());
	}

	@Test
	public void startWithSavedCredentialsLogsInAgainAndShowsTheMembers() throws Exception {
		String name = TestSupport.newUser("pw");
		TestSupport.login(name, "pw");
		TestSupport.addMember("儿子", "1", "120", "3");
		TestSupport.login(name, "pw"); // Login saves the encrypted pair in "user"
		loggedOut(); // a new process: only the preferences are left
		// Clearing UserID and rerunning the application's onCreate imitates a cold start in which
		// only the saved preferences remain.
		BRARIZAApplication.UserID = null;
		((BRARIZAApplication) RuntimeEnvironment.getApplication()).onCreate();
		MainActivity main = start(null, 1);
		ListView members = (ListView) main.findViewById(R.id.lv_menu_user_list);
		// The member list fills only after the automatic re-login and the members request both
		// answer, so the wait checks both the count and the row text.
		TestSupport.waitUntil(() -> members.getAdapter().getCount() == 1
				&& TestSupport.texts(members.getAdapter().getView(0, null, members)).contains("儿子"));
		TextView member = (TextView) main.findViewById(R.id.tv_main_user_name);
		assertTrue(member.isShown() && member.getText().toString().equals("儿子"));
	}

	@Test
	public void noLoginAdBannerOpensTheAdPage() {
		MainActivity main = start(null, 1);
		View ad = main.findViewById(R.id.rl_no_login_ad);
		// The banner is shown only once the ad request has answered.
		TestSupport.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.gvp_no_login);
		pager.getChildAt(0).performClick();
		ADActivity page = TestSupport.next(main, ADActivity.class);
		// The first ad page opens ADActivity on the ad's URL, which ends in its index 0.
		assertTrue(shadowOf((WebView) page.findViewById(R.id.wv_ad)).getLastLoadedUrl().endsWith("/ad/0.html"));
	}

	@Test
	public void logoutFromSettingShowsTheNoLoginScreenAgain() throws Exception {
		String name = TestSupport.newUser("pw");
		TestSupport.login(name, "pw");
		TestSupport.addMember("爷爷", "1", "170", "4");
		MainActivity main = start(TestSupport.login(name, "pw"), 1);
		assertTrue(main.findViewById(R.id.tv_main_user_name).isShown());
		tab(main, 2);
		ListView items = (ListView) main.findViewById(R.id.lv_personal);
		// Index 3 of the personal list opens Setting. getChildAt needs the list to be laid out,
		// which the shown tab ensures.
		items.performItemClick(items.getChildAt(3), 3, 3);
		Setting setting = TestSupport.next(main, Setting.class);
		setting.findViewById(R.id.btn_quit_login).performClick();
		// One idle commits the confirmation dialog fragment so it can be found by tag.
		TestSupport.waitUntil(() -> true);
		DialogFragment quit = (DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("simple_dialog");
		clickText(quit.getDialog().getWindow().getDecorView(), "确定");
		// Confirming the logout starts MainActivity, which now shows the no-login screen.
		MainActivity after = tab(TestSupport.next(setting, MainActivity.class), 1);
		TestSupport.waitUntil(() -> true);
		assertTrue(after.findViewById(R.id.btn_no_login_register).isShown());
		assertFalse(after.findViewById(R.id.tv_main_user_name).isShown());
		setting.findViewById(R.id.iv_setting_back).performClick(); // Personal no longer shows the account's member
		// Going back from Setting starts MainActivity again, and the personal tab shows the
		// not-logged-in text instead of a member.
		TextView user = (TextView) tab(TestSupport.next(setting, MainActivity.class), 2).findViewById(R.id.settint_username);
		assertEquals("暂未登陆", user.getText().toString());
	}

	/**
	 * Depth-first search that returns the result of performClick on the first TextView whose text
	 * matches. If that view has no click listener the result is false, and the search goes on
	 * among later siblings.
	 */
	private static boolean clickText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
