/*
 * Polls the server for push messages on a repeating timer and shows each positive reply as a
 * notification. Each start cancels the old schedule through the static timer, timerTask and task
 * fields, then runs PushTimerTask at once and again every configured number of minutes. Each tick
 * posts the user id on a background task, whose reply goes to Notification when the task
 * completes; onDestroy ends the schedule.
 */
package com.brariza.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.brariza.main.MainActivity;
import com.brariza.utils.APIURL;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class PushService extends Service {
	private static final String TAG = "PushService";
	private static Timer timer=null;
	private static TimerTask timerTask=null;
	private static AsyncTask<String, Integer, Object> task =null;
	private PendingIntent pintent;
	/**
	 * Incremented per notice, so each push gets its own id and earlier notices stay visible; it
	 * restarts at 110 with each new service instance.
	 */
	private int NOTIFICATION_BASE_NUMBER=110;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(PushService.this,MainActivity.class);
		 pintent = PendingIntent.getActivity(this, 0, intent, 0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopPush();
		timer = new Timer();
		timerTask=new PushTimerTask();
		// The setting counts minutes: a stored "5" gives a period of 5 × 60000 = 300000 ms, and
		// the 0 delay makes the first poll run immediately.
		timer.schedule(timerTask, 0, getIntervalTime()*60000);
		LogUtils.v(TAG,"onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs on the Timer thread each period; the static task field always holds the newest
	 * AsyncTask, which is the one stopPush cancels.
	 */
	private class PushTimerTask extends TimerTask{

		@Override
		public void run() {
			task = new AsyncTask<String, Integer, Object>() {
				@Override
				protected Object doInBackground(String... params) {
					LogUtils.v(TAG,"push start");
					LogUtils.v(TAG,"url = "+APIURL.push);
					LogUtils.v(TAG,"loginUserId = "+BRARIZAApplication.UserID);
					return HttpUtils.postMethod(APIURL.push,new String[]{"loginUserId"},new String[]{BRARIZAApplication.UserID});
				}
				
				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if(result!=null){
						LogUtils.v(TAG,"push result = "+result.toString());
						Notification(result.toString());
					}
				}
			};
			if(Build.VERSION.SDK_INT<11){
				task.execute();
			}else{
				task.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}
		
	}
	
	/**
	 * An absent "time" key yields the default "1", and text that does not parse as an int also
	 * falls back to 1 minute.
	 */
	private int getIntervalTime(){
		SharedPreferences sharedPreferences = getSharedPreferences("setting", MODE_PRIVATE);
		int time;
		try {
			time=Integer.parseInt(sharedPreferences.getString("time", "1"));
		} catch (Exception e) {
			time=1;
		}
		return time;
	}
	
	@SuppressLint("NewApi")
	private void Notification(String result) {
		try {
			JSONObject jsonObj1 = new JSONObject(result);
			// Only a non-zero "status" produces a notice; bad JSON or a missing key throws into
			// the empty catch, and that reply is dropped.
			if (jsonObj1.getInt("status") != 0) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				String tickerText = getString(R.string.app_name);
				if (Build.VERSION.SDK_INT < 11) {
					Notification notice = new Notification();
					notice.icon = R.drawable.ic_launcher;
					notice.tickerText = tickerText;
					notice.contentIntent = pintent;
					notice.when = System.currentTimeMillis();
					notificationManager.notify(NOTIFICATION_BASE_NUMBER++, notice);
				}else{
					Notification.Builder notice = new Notification.Builder(this);
					notice.setContentIntent(pintent).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher)).setTicker(tickerText)
							.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(tickerText).setContentText(jsonObj1.getString("pushText"));
					notificationManager.notify(NOTIFICATION_BASE_NUMBER++, notice.getNotification());
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		stopPush();
		super.onDestroy();
	}
	
	/**
	 * The three cancels share one try, so a null field skips the calls after it; on the first
	 * start all three are null and nothing happens.
	 */
	public static void stopPush(){
		try {
			timerTask.cancel();
			timer.cancel();
			task.cancel(true);
		} catch (Exception e) {
		}
		
	}

}
