// Stand-in for xUtils' com.lidroid.xutils.HttpUtils: downloads a URL to a file with
// HttpURLConnection on a background thread, reporting to a RequestCallBack on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private static final int TIMEOUT_MS = 15000;
	/** At most one progress report per this many milliseconds (and one at the end). */
	private static final long PROGRESS_INTERVAL_MS = 200;

	private final Handler main = new Handler(Looper.getMainLooper());

	/**
	 * Downloads url into the file target (its folders are made). With autoResume an existing
	 * part of target is kept and only the rest is asked for (a Range request); autoRename (take
	 * the name the server gives) is not done: the one caller passes false.
	 */
	public void download(final String url, final String target,
			final boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		// download returns nothing, so a started download cannot be cancelled; xUtils' download
		// returns an HttpHandler for that.
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					File file = new File(target);
					File dir = file.getAbsoluteFile().getParentFile();
					if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
						throw new IOException("cannot make " + dir);
					}
					long have = autoResume && file.isFile() ? file.length() : 0;
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					if (have > 0) {
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					}
					final int code = conn.getResponseCode();
					if (code == 416 && have > 0) { // already complete
						deliver(callBack, new ResponseInfo<File>(file, code));
						return;
					}
					if (code < 200 || code >= 300) {
						fail(callBack, new HttpException(code + " " + conn.getResponseMessage()));
						return;
					}
					boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
					long current = append ? have : 0;
					long length = conn.getContentLengthLong();
					long total = length < 0 ? -1 : current + length;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file, append);
					try {
						byte[] buf = new byte[8192];
						long last = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							current += n;
							long now = SystemClock.uptimeMillis();
							if (total > 0 && now - last >= PROGRESS_INTERVAL_MS) {
								last = now;
								progress(callBack, total, current);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (total > 0) {
						progress(callBack, total, current);
					}
					deliver(callBack, new ResponseInfo<File>(file, code));
				} catch (IOException e) {
					fail(callBack, new HttpException(e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "HttpUtils-download").start();
	}

	private void progress(final RequestCallBack<File> callBack, final long total,
			final long current) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	private void deliver(final RequestCallBack<File> callBack,
			final ResponseInfo<File> info) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void fail(final RequestCallBack<File> callBack, final HttpException e) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(e, e.getMessage());
			}
		});
	}
}
