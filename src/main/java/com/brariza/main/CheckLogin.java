/*
 * Re-verifies the saved credentials in the background at startup. check posts the name, password
 * and IMEI to the login API off the UI thread. On the UI thread it then parses the reply and
 * updates the shared login state in BRARIZAApplication (UserID, hasFamilies, correctLogin) and
 * Main's refresh flag. No response, a returnCode other than 1, or unparsable JSON all leave
 * correctLogin false.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.brariza.utils.APIURL;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.LogUtils;

import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 启动时用保存的账号密码在后台重新验证登录
 */
@SuppressLint("NewApi")
public class CheckLogin {

	private static final String TAG = "CheckLogin";

	public static void check(final String name, final String pwd, final String imei) {
		AsyncTask<String, Integer, Object> task = new AsyncTask<String, Integer, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				return HttpUtils.postMethod(APIURL.login, new String[] {
						"loginUsername", "loginPassword", "imei" },
						new String[] { name, pwd, imei });
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result means the request produced no response at all, and it is treated
				// the same as a rejected login.
				if (result == null) { // 网络连接失败
					BRARIZAApplication.correctLogin = false;
					return;
				}
				LogUtils.v(TAG, "result = " + result);
				try {
					JSONObject jsonObj = new JSONObject(result.toString());
					if (jsonObj.getInt("returnCode") == 1) {
						BRARIZAApplication.UserID = jsonObj.getString("loginUserId");
						// Any nonzero familyUserCount counts as having family members, e.g. 2
						// gives true and 0 gives false.
						BRARIZAApplication.hasFamilies = jsonObj.getInt("familyUserCount") != 0;
						BRARIZAApplication.correctLogin = true;
						Main.bRefresh = true;
						if (Main.dl != null) { // 健康中心已显示时按登录状态刷新
							Main.changeResume();
						}
					} else {
						BRARIZAApplication.correctLogin = false;
					}
				} catch (Exception e) {
					BRARIZAApplication.correctLogin = false;
					LogUtils.v(TAG, "check login e = " + e.toString());
				}
			}
		};
		// Below API 11, execute already runs tasks in parallel. From 11 on, executeOnExecutor with
		// its own pool keeps this task from waiting behind other AsyncTasks on the default serial
		// executor.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}
}
