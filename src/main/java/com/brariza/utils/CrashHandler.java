/*
 * Singleton that installs itself as the process-wide default uncaught exception handler. init
 * stores the context and the previous handler. Each crash appends a timestamped entry to crash.log
 * in the files directory, and the exception is then passed on to that previous handler.
 */
package com.brariza.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃时间和堆栈写入应用files目录下的crash.log，再交给原来的默认处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";
	private static CrashHandler instance;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	/**
	 * Synchronized so that two threads calling it for the first time at once cannot create two
	 * instances.
	 */
	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	public void init(Context context) {
		// The context is replaced on every init, including a repeated one.
		mContext = context;
		// 重复init时不把自己当作原来的处理器
		if (Thread.getDefaultUncaughtExceptionHandler() == this) {
			return;
		}
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// FileWriter opens the file in append mode, so entries build up across crashes. Each
			// entry is a line with the time and thread name, then the stack trace, then a blank
			// line.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(
					mContext.getFilesDir(), "crash.log"), true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
					.format(new Date()) + " " + thread.getName());
			ex.printStackTrace(pw);
			pw.println();
			pw.close();
		} catch (Exception e) {
			LogUtils.e(TAG, "save crash e = " + e.toString());
		}
		// Without a previous handler, the exception is only written to the file and the crashing
		// thread then ends.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
