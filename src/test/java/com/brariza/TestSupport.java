/*
 * Shared helpers for the Robolectric tests. Runner loads org.apache.http outside Robolectric's
 * instrumenting class loader, and the empty shadows leave TabHost and TabSpec to their real code.
 * Server helpers register users and add family members through the app's own HttpUtils and
 * UploadUtils, so addMember needs a login that has set BRARIZAApplication.UserID. Most UI helpers
 * go through waitUntil, because the app answers requests on background threads and posts the
 * results to the main looper.
 */
package com.brariza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.brariza.main.Login;
import com.brariza.utils.APIURL;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.UploadUtils;
import com.brimetra.brariza.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import healthserver.HealthServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowViewGroup;

/** What the tests share: the health server stand-in, waiting for the app's background requests, the texts on a screen. */
public final class TestSupport {

	/** Robolectric's own TabHost shadow keeps tabs in a list of its own; this one lets the real TabHost run (robolectric.properties). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Robolectric's runner with org.apache.http taken whole from HttpClient 4.5, as a phone has its own whole HttpClient:
	 * android-all holds a few old classes of it (SSLSocketFactory among them) that break HttpUtils' https.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Packages passed to doNotAcquirePackage are loaded by the ordinary class loader
			// instead of Robolectric's, so every org.apache.http class comes from the test
			// classpath rather than android-all.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	/**
	 * A per-JVM counter that makes each newUser call produce a distinct name and mobile number.
	 */
	private static int users;

	public static void startServer() {
		HealthServer.start(443);
	}

	/** Registers a new user on the server stand-in as Register does (the code from its SMS outbox); returns the name. */
	public static String newUser(String pwd) {
		// The nanoTime remainder adds a part that varies between runs, so a name such as
		// "user3x417" is unlikely to repeat if the server still holds users from an earlier run.
		String name = "user" + (++users) + "x" + System.nanoTime() % 1000;
		// %08d pads the counter to eight digits, so the 7th user gets "13900000007".
		String mobile = String.format("139%08d", users);
		// The code must be requested first so that HealthServer.lastCode has one for this mobile
		// when the register call is built.
		HttpUtils.getMethod(APIURL.sendPhone, new String[] { "mobile" }, new String[] { mobile });
		String answer = HttpUtils.getMethod(APIURL.register, new String[] { "loginUsername", "loginPassword", "loginTel", "code" },
				new String[] { name, pwd, mobile, HealthServer.lastCode(mobile) });
		// A null answer means the request itself failed; both that and any answer without
		// returnCode 1 fail the calling test with the raw answer as the message.
		if (answer == null || !answer.contains("\"returnCode\":1")) {
			throw new AssertionError(answer);
		}
		return name;
	}

	/** Adds a member for the logged-in user on the server as AddMembers uploads it (sex "1" male, "2" female; relation "1" house holder). */
	public static void addMember(String name, String sex, String height, String relation) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Reads the static UserID that the last successful login stored, so it belongs to
		// whichever user logged in most recently.
		params.put("loginUserId", com.brariza.utils.BRARIZAApplication.UserID);
		params.put("familyUsername", name);
		params.put("familyUserSex", sex);
		params.put("familyUserBirthday", "1980-01-01");
		params.put("familyUserHeight", height);
		params.put("familyUserWeight", "60");
		params.put("familyUserRelationTag", relation);
		String answer = UploadUtils.post(APIURL.addFamily, params, new HashMap<String, File>());
		if (!answer.contains("\"returnCode\":1")) {
			throw new AssertionError(answer);
		}
	}

	/** The screen that "from" started, which must be a cls, built and shown as the user reaches it. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The null check comes first because a missing intent would otherwise throw on
		// getComponent. getNextStartedActivity also removes the intent, so a second call sees the
		// activity started after it.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getName() + " but started " + intent);
		}
		// setup drives the activity through create, start and resume, and the intent is passed
		// along so extras reach the new screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in on the Login screen as a user does; returns the screen that Login starts then. */
	public static Intent login(String name, String pwd) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.actv_login_username)).setText(name);
		((EditText) login.findViewById(R.id.et_login_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		// The login request answers on another thread, so nothing is started until waitUntil has
		// pumped the looper enough. peek leaves the intent in place for the consuming call below.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds: the app's requests run on threads and answer there. */
	public static void waitUntil(BooleanSupplier condition) {
		// A fixed 15-second deadline; a condition still false after that throws an AssertionError
		// rather than hanging.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs everything queued on the main looper, which includes callbacks that the app's
			// request threads have posted.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked only after an idle, so a condition that is already true
			// still flushes the queue once before returning.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// A short pause between polls lets background threads make progress without
				// spinning the CPU.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the shown TextViews under a view, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// An INVISIBLE or GONE view returns an empty string for its whole subtree, so text on
		// hidden tabs or pages is left out.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty TextViews add no blank line. A layout with TextViews "a" and "", and a GONE
		// TextView "b", yields "a\n".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
