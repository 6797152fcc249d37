/*
 * Runs one GET or POST through HttpUtils on a background AsyncTask and hands the raw reply to the
 * owning Activity on the main thread. The Activity must implement AsyncTaskCompleted2, and the
 * requestCode given at construction is passed back so one Activity can tell several requests
 * apart. Create the object, then call requestService; isRunning and cancel act on the task it
 * made.
 */
package com.brariza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class AsyncTask2Utils {
	public static final int GETREQUEST=1;
	public static final int POSTREQUEST=2;
	private String URL;
	private String[] params;
	private String[] values;
	private AsyncTask<String, Integer, Object> atTask;
	private AsyncTaskCompleted2 mCompleted;
	private int requestCode;

	public AsyncTask2Utils(Activity activity,String URL, String[] params, String[] values,int requestCode) {
		this.URL = URL;
		this.params = params;
		this.values = values;
		try {
			mCompleted = (AsyncTaskCompleted2) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so the error shows which class lacks
			// the interface.
			throw new ClassCastException(activity.toString() + " must implement AsyncTask2Utils");
		}
		this.requestCode=requestCode;
	}

	public void requestService(final int flag) {
		atTask = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... param) {
				String result=null;
				switch (flag) {
				case GETREQUEST:
					result = HttpUtils.getMethod(URL, params, values);
					break;
				case POSTREQUEST:
					result = HttpUtils.postMethod(URL, params, values);
					break;
				// Any flag other than GETREQUEST or POSTREQUEST makes no request and delivers null
				// to the callback.
				default:
					break;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				mCompleted.TaskCompleted(result,requestCode);
				super.onPostExecute(result);
			}
		};
		if(Build.VERSION.SDK_INT<11){
			atTask.execute();
		}else{
			atTask.executeOnExecutor(Executors.newCachedThreadPool());
		}
		
	}

	public boolean isRunning() {
		return atTask.getStatus()==AsyncTask.Status.RUNNING;
	}

	public void cancel() {
		atTask.cancel(true);
	}

	public interface AsyncTaskCompleted2 {
		public void TaskCompleted(Object result,int requestCode);
	}
}
