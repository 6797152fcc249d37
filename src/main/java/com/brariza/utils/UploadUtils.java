/*
 * Builds and sends a multipart/form-data POST by hand. Text fields go first and files second, each
 * as a part marked off by a random boundary, and a closing boundary ends the body. The whole
 * response body is then read as UTF-8 text.
 */
package com.brariza.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以multipart/form-data方式提交表单字段和文件
 */
public class UploadUtils {
	private static final String TAG = "UploadUtils";
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	/**
	 * @param params
	 *            表单字段，可为null，值为null的字段不提交
	 * @param files
	 *            文件，可为null，值为null或不存在的文件不提交
	 * @return 服务器返回的内容
	 */
	public static String post(String url, Map<String, String> params,
			Map<String, File> files) throws IOException {
		// A random UUID as the boundary makes a clash with field or file content very unlikely. It
		// must match in the Content-Type header and in every delimiter line.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// Both timeouts are 10 seconds, and a timeout reaches the caller as an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				// Each text part is --boundary, a Content-Disposition line naming the field, a
				// Content-Type line, a blank line, the value, then CRLF. Keys and values are
				// inserted exactly as given.
				out.write((PREFIX + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=UTF-8" + LINE_END
						+ LINE_END + entry.getValue() + LINE_END)
						.getBytes("UTF-8"));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				// Skips null entries and paths that are not existing regular files, such as a
				// directory.
				if (file == null || !file.isFile()) {
					continue;
				}
				out.write((PREFIX + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"; filename=\"" + file.getName()
						+ "\"" + LINE_END
						+ "Content-Type: application/octet-stream" + LINE_END
						+ LINE_END).getBytes("UTF-8"));
				// File bytes are copied in 4 KB chunks, and the CRLF written after them ends the
				// part before the next boundary.
				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				is.close();
				out.write(LINE_END.getBytes("UTF-8"));
			}
		}
		// The closing delimiter is the boundary with -- on both sides; without it, the server
		// cannot tell that the body is complete.
		out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
		out.flush();
		out.close();

		// getResponseCode completes the request, and the code is used only for the debug log.
		int code = conn.getResponseCode();
		LogUtils.v(TAG, "response code = " + code);
		// 出错的状态码在这里抛出IOException
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		in.close();
		conn.disconnect();
		// The body is decoded as UTF-8 whatever charset the response declares.
		return bos.toString("UTF-8");
	}
}
