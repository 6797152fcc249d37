// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent: an analytics service that
// sends nothing, so onResume and onPause do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
