// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent: sends nothing, only
// records which page was last resumed and paused.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/** Class name of the page last resumed / paused, or null. */
	private static volatile String lastResumed;
	private static volatile String lastPaused;

	private MobclickAgent() {
	}

	public static void onResume(Context context) {
		lastResumed = context.getClass().getName();
	}

	public static void onPause(Context context) {
		lastPaused = context.getClass().getName();
	}

	public static String getLastResumed() {
		return lastResumed;
	}

	public static String getLastPaused() {
		return lastPaused;
	}
}
