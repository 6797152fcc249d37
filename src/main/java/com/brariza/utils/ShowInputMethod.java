/*
 * Toggles the soft keyboard through the system InputMethodManager, using the HIDE_NOT_ALWAYS flag.
 */
package com.brariza.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ShowInputMethod 
{
	public static int delayTime = 250;
	public static void show(Context context)
	{
		((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
