/*
 * Sends blocking GET and POST requests with Apache HttpClient and returns the whole reply body as
 * a string, so callers must run it off the main thread. Both methods share one result rule: "-2"
 * when both arrays are given but either is empty, "-3" when their lengths differ, null on any
 * exception, and otherwise the body with a line separator after every line. If either array is
 * null, the request goes out with no parameters. Each call builds its own client with the same
 * three timeouts.
 */
package com.brariza.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {
	private static final String TAG="HttpUtils";
	public static String getMethod(String URL, String[] params, String[] values) {
		StringBuilder sbCompleteUrl = new StringBuilder(URL);
		BufferedReader in = null;
		if (params != null && values != null) {
			if (params.length == 0 || values.length == 0) {
				return "-2";
			} else {
				if (params.length != values.length) {
					return "-3";
				} else {
					try {
						sbCompleteUrl.append("?");
						// Only values are URL-encoded, and names go in as given: names {"a","b"}
						// with values {"1","x y"} give URL?a=1&b=x+y once the trailing & is
						// removed.
						for (int i = 0; i < params.length; i++) {
							sbCompleteUrl
									.append(params[i]).append("=").append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
							sbCompleteUrl.append("&");
						}
						sbCompleteUrl.deleteCharAt(sbCompleteUrl.length() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			LogUtils.v(TAG, "url = "+sbCompleteUrl.toString());
			
			HttpParams httpcps = new BasicHttpParams();
			// Allows 1000 ms to get a connection from the manager, 10000 ms to connect and 10000
			// ms of socket silence before the request fails and null is returned.
			ConnManagerParams.setTimeout(httpcps, 1000);
			HttpConnectionParams.setConnectionTimeout(httpcps, 10000);
			HttpConnectionParams.setSoTimeout(httpcps, 10000);
			
			HttpClient client = new DefaultHttpClient(httpcps);
			HttpGet request = new HttpGet(sbCompleteUrl.toString());
			HttpResponse response = client.execute(request);
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder("");
			String line = "";
			String NL = System.getProperty("line.separator");
			// Lines are joined with the platform separator, so even a one-line reply ends with a
			// newline.
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			return sb.toString();
		} catch (Exception e) {
			Log.v(TAG, "e = "+e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String postMethod(String URL, String[] params, String[] values){
		StringBuilder sbCompleteUrl = new StringBuilder(URL);
		BufferedReader in = null;
		try {
			LogUtils.v(TAG, "postMethod");
			
			HttpParams httpcps = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpcps, 1000);
			HttpConnectionParams.setConnectionTimeout(httpcps, 10000);
			HttpConnectionParams.setSoTimeout(httpcps, 10000);
			
			HttpClient client = new DefaultHttpClient(httpcps);
			HttpPost httpRequest = new HttpPost(URL);
			if (params != null && values != null) {
				if (params.length == 0 || values.length == 0) {
					return "-2";
				} else {
					if (params.length != values.length) {
						return "-3";
					} else {
						// Parameters go into a UTF-8 form-encoded request body rather than into
						// the URL.
						List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
						sbCompleteUrl.append("?");
						for (int i = 0; i < params.length; i++) {
							paramsList.add(new BasicNameValuePair(params[i], values[i]));
						}
						sbCompleteUrl.deleteCharAt(sbCompleteUrl.length() - 1);
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramsList, "UTF-8");
						httpRequest.setEntity(entity);
					}
				}
			}
			
			// sbCompleteUrl still equals URL here, so the log shows only the endpoint and never
			// the parameters.
			LogUtils.v(TAG, "url = "+sbCompleteUrl.toString());
			
			HttpResponse response = client.execute(httpRequest);
			
			// The body is returned whatever this status code is, so an error page reaches the
			// caller as an ordinary string.
			LogUtils.v(TAG, "response code = "+response.getStatusLine().getStatusCode());
			
			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = in.readLine()) != null) {
				sb.append(line + NL);
			}
			in.close();
			return sb.toString();
		} catch (Exception e) {
			Log.v(TAG, "e = "+e.toString());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
