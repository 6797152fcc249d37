/*
 * Sets up process-wide state when the app starts: it installs CrashHandler, copies settings into
 * static fields that other classes read directly, such as UserID in PushService, and stores a
 * device id. When a login was saved, it restores the user and checks the stored credentials again
 * through CheckLogin.
 */
package com.brariza.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brariza.main.CheckLogin;

public class BRARIZAApplication extends Application {
	private static final String TAG = "BRARIZAApplication";
	public static boolean isLogin = false;
	public static String UserID, UserName, imei;
	public static boolean hasFamilies = false;
	public static boolean isChangeBrightness = false;
	public static int fontSize = 2;
	public static String userUrl;
	public static String familyUsername,familyUserId;
	public static boolean correctLogin=false;

	@Override
	public void onCreate() {
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		SharedPreferences spSetting = getSharedPreferences("setting", MODE_PRIVATE);
		isChangeBrightness = spSetting.getBoolean("isChangeBrightness", false);
		// The field's initial 2 lasts only until this line; with no stored value the size becomes
		// 1.
		fontSize = spSetting.getInt("fontSize", 1);
		imei = spSetting.getString("imei", null);
		if (TextUtils.isEmpty(imei)) {
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			// Read from TelephonyManager once and cached under "imei", so later launches take it
			// from preferences.
			imei = tm.getDeviceId();
			spSetting.edit().putString("imei", imei).commit();
		}
		if ((isLogin = sp.getBoolean("islogin", false))) {
			// The preference keys are themselves encrypted, so the name is looked up under
			// encrypt("User") rather than "User".
			UserName = EncryptAndDecrypt.decrypt(sp.getString(EncryptAndDecrypt.encrypt("User"), ""));
			UserID = sp.getString("UserID", null);
			hasFamilies = sp.getBoolean("hasFamilies", false);
			String pwd = EncryptAndDecrypt.decrypt(sp.getString(EncryptAndDecrypt.encrypt("Pwd"), ""));
			CheckLogin.check(UserName, pwd, imei);
		}
	}
}
