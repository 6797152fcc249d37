/*
 * Checks for a newer app version. check fetches the URL on a background task, reads the server
 * version, update notes and download link from the JSON reply, and compares that version with the
 * installed versionName. A newer version opens a dialog whose update button passes the link to
 * Download. Otherwise a toast appears only if isToast is set. A missing or unusable reply gives a
 * network-error toast. All state is static, so each call replaces the context and the earlier
 * reply's data.
 */
package com.brariza.personal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.brariza.utils.HttpUtils;
import com.brimetra.brariza.R;

import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * send http request to check update
 */
public class VersionCheck {

	/**
	 * Context of the latest check. The toasts and the dialog use it once the request finishes.
	 */
	private static Context mContext;
	private static AsyncTask<String, Integer, Object> task;
	/**
	 * Set only when a reply has returnCode 1, and read later by showDialog.
	 */
	private static String NewVersionUrl;
	private static String strUpdateInfo;
	
	@SuppressLint("NewApi")
	public static void check(Context context, String url, final boolean isToast) {
		mContext = context;
		task = new AsyncTask<String, Integer, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				return HttpUtils.getMethod(params[0], null, null);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result == null) {
					Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
				} else {
					if (getServerVersion(result.toString()) != null) {
						// A positive result means the server version is strictly higher. An equal
						// or lower version never opens the dialog.
						if (compareVersion(getServerVersion(result.toString()), getCurrVersion()) > 0) {
							showDialog();
						} else {
							if (isToast) {
								Toast.makeText(mContext, R.string.neednot_update, Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(mContext, R.string.network_exception, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		// Before API 11, execute already ran tasks in parallel. From API 11 on, execute runs tasks
		// one after another, so an executor is passed explicitly.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute(url);
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool(), url);
		}
	}
	
	/**
	 * get current version
	 * @return
	 */
	private static String getCurrVersion() {
		String versionName;
		PackageManager packageMgr = mContext.getPackageManager();
		try {
			PackageInfo packageInfo = packageMgr.getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// With no package info the version becomes "0.0", so any server version with a nonzero
			// part counts as newer.
			versionName = "0.0";
		}
		return versionName;
	}
	
	/**
	 * compare versions part by part as numbers, so 1.10 is newer than 1.9
	 * @return
	 */
	private static int compareVersion(String version1, String version2) {
		String[] parts1 = version1.split("\\."), parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Non-digits are stripped and "0" is prepended, so an empty part parses as 0. A
			// missing trailing part also counts as 0. For example, "1.10" against "1.9" gives 10 -
			// 9 = 1, and "1.2" equals "1.2.0".
			int part1 = i < parts1.length ? Integer.parseInt("0" + parts1[i].replaceAll("\\D", "")) : 0;
			int part2 = i < parts2.length ? Integer.parseInt("0" + parts2[i].replaceAll("\\D", "")) : 0;
			if (part1 != part2) {
				return part1 - part2;
			}
		}
		return 0;
	}
	
	/**
	 * get server version
	 * @param data
	 * @return
	 */
	private static String getServerVersion(String data) {
		String version = null;
		try {
			JSONObject jsonObj1 = new JSONObject(data);
			int returnCode = jsonObj1.getInt("returnCode");
			// Any other returnCode leaves version null, which check treats the same as a network
			// failure.
			if (returnCode == 1) {
				NewVersionUrl = jsonObj1.getString("appUrl");
				strUpdateInfo = jsonObj1.getString("updateinfo");
				version = jsonObj1.getString("versionNum");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * show dialog to prompt for update
	 */
	private static void showDialog() {
		AlertDialog alert = new AlertDialog.Builder(mContext)
		.setTitle(R.string.version_update)
		.setMessage(strUpdateInfo)
		.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Download.download(mContext, NewVersionUrl);
			}
		})
		.setNegativeButton(R.string.no_update, null)
		.create();
		alert.show();
	}
}
