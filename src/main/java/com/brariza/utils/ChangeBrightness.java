/*
 * Sets the given activity's window brightness: nearly dark at 0.01 when isChangeBrightness is on,
 * otherwise matching the system setting. The context must be an Activity, because it is cast to
 * one.
 */
package com.brariza.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

public class ChangeBrightness {
	public static void change(Context context){
		Activity activity=(Activity)context;
		if (BRARIZAApplication.isChangeBrightness) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.screenBrightness = (float) 0.01;
			activity.getWindow().setAttributes(lp);
		} else {
			int nowBrightnessValue = 0;
			ContentResolver resolver = context.getContentResolver();
			try {
				nowBrightnessValue = android.provider.Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);
			} catch (Exception e) {
				// If the read fails, the value stays 0, so the window is set to brightness 0.
				e.printStackTrace();
			}
			// Dividing by 255f keeps the result fractional: a system value of 128 gives 128 / 255
			// ≈ 0.502.
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			// system brightness is 0..255, window brightness is 0..1
			lp.screenBrightness =  nowBrightnessValue / 255f;
			activity.getWindow().setAttributes(lp);
		}
	}
}
