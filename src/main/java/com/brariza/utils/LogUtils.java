/*
 * Wraps android.util.Log so that verbose and error messages are written only when
 * BuildConfig.DEBUG is true.
 */
package com.brariza.utils;

import android.util.Log;

import com.brimetra.brariza.BuildConfig;

/**
 * 日志工具：只在调试版本中输出日志
 */
public class LogUtils {
	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
