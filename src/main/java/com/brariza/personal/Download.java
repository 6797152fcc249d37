/*
 * Downloads an APK update to a fixed path on external storage and reports progress in a single
 * notification. download stores the context in a static field and starts the transfer. The
 * RequestCallBack then runs onStart, which builds the notification, then onLoading, which updates
 * its text and bar, and finally onSuccess or onFailure. On success the file is offered for install
 * only after isSignedLikeInstalledApp confirms it has this app's package name and signing
 * certificates; otherwise the file is deleted and the notification shows failure.
 */
package com.brariza.personal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.brariza.main.MainActivity;
import com.brariza.utils.LogUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.brimetra.brariza.R;

import java.io.File;
import java.util.Arrays;

/**
 * 类名：Download
 * 功能：升级程序下载方法的封装
 */
public class Download 
{
    private static final String TAG = "Download";
	
	/**
	 * Every notify call uses this ID, so each update replaces the same notification instead of
	 * adding a new one.
	 */
	private static int UPDATENOTICENUMBER = 1010; // 下载进度的ID
	
	/**
	 * Static and overwritten on each call. The callbacks read it, so a later download call changes
	 * the context that an earlier transfer uses.
	 */
	private static Context mContext;
	
	/**
	 * 下载方法	
	 * @param strUrl 下载APK路径
	 */
	public static void download(Context context, String strUrl)
	{
		mContext = context;
		
		// Without mounted external storage nothing is downloaded and only a prompt is shown.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(context, R.string.insert_sdcard,
					Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// 保存文件的路径及名称
			final String path = Environment.getExternalStorageDirectory()
					.getPath() + "/BRARIZA/app/" + "BrariZa" + ".apk"; 
			
			File file = new File(path);
			
			// A file left from an earlier download is removed before the new one is written to the
			// same path.
			if (file.exists())
			{
				file.delete();
			}
			
			HttpUtils http = new HttpUtils();
			
			http.download(strUrl, path, true, false,
					new RequestCallBack<File>()
					{
						NotificationManager nm;
						
						Notification notice;
						
						PendingIntent pIntent;
						
						// The last computed percentage, reused by onSuccess and onFailure so the
						// bar stays where the transfer stopped.
						int index;
						
						int iSDK;
						
						@SuppressLint("NewApi")
						@Override
						public void onStart()
						{
							super.onStart();
							
							iSDK = Build.VERSION.SDK_INT;
							
							System.out.println("Download  iSDK: " + iSDK);
							
							nm = (NotificationManager)mContext.getSystemService(
									Context.NOTIFICATION_SERVICE);
							
							notice = new Notification();
				            notice.icon = R.drawable.ic_launcher;
				            notice.tickerText = mContext.getString(
				            		R.string.update_tickertext);
				            
				            Intent intent = new Intent(mContext, MainActivity.class);
				            
				            // Until the download succeeds, tapping the notification opens
				            // MainActivity; onSuccess swaps this for the installer intent.
				            pIntent = PendingIntent.getActivity(mContext, 0, 
				                    intent, 0);
				            
				            notice.contentIntent = pIntent;
				            
				            // The largeIcon field exists only from API level 11, hence the guard.
				            if (iSDK >= 11) 
				            {
				                notice.largeIcon = 
				                        BitmapFactory.decodeResource(
				                        mContext.getResources(), 
				                        R.drawable.ic_launcher);
				            }
				            
				            notice.when = System.currentTimeMillis();
				            
				            notice.contentView = new RemoteViews(
				                    mContext.getPackageName(), R.layout.notify);
				            
				            // The string resource takes a format argument, filled here with 0% at
				            // the start; onLoading fills the same argument through String.format.
				            notice.contentView.setTextViewText(R.id.tv_notify_text,
				                    mContext.getString(R.string.downloading, "0%"));
				            
				            notice.contentView.setProgressBar(R.id.pb_notify, 100,
				                    0, false);
				            
				            nm.notify(UPDATENOTICENUMBER, notice);
						}
						
						@Override
						public void onLoading(long total, long current,
								boolean isUploading)
						{
							super.onLoading(total, current, isUploading);
							
							// Computed in long arithmetic before the cast, so 100 * current does
							// not overflow an int. For example, total 4,000,000 and current
							// 1,000,000 give 25. When the length is unknown, total is not positive
							// and 0 is shown.
							index = total > 0 ? (int)(100 * current / total) : 0;// 没有长度时进度未知
							
							notice.contentView.setTextViewText(R.id.tv_notify_text,
				                    String.format(mContext.getString(
				                            R.string.downloading), index + "%"));
				            
				            notice.contentView.setProgressBar(R.id.pb_notify, 100,
				                    index, false);
				            
				            nm.notify(UPDATENOTICENUMBER, notice);
						}
						
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo)
						{
							// A file whose package name or signatures differ from the installed
							// app is deleted and is never offered for install.
							if (!isSignedLikeInstalledApp(mContext, path))
							{
								new File(path).delete();
								
								notice.contentView.setTextViewText(R.id.tv_notify_text,
							            mContext.getString(
							                    R.string.downloading_failure));
							    
							    notice.contentView.setProgressBar(R.id.pb_notify, 100,
							    		index, false);
							    
							    nm.notify(UPDATENOTICENUMBER, notice);
							    
							    LogUtils.v(TAG, "onSuccess: package check failed");
							    
							    return;
							}
							
							Uri uri = Uri.fromFile(new File(path));
							
						    Intent installIntent = 
						            new Intent(Intent.ACTION_VIEW);
						    
						    // The package-archive MIME type lets the system installer handle a tap
						    // on the notification.
						    installIntent.setDataAndType(uri, 
						            "application/vnd.android.package-archive");
						    
						    pIntent = PendingIntent.getActivity(mContext, 0, 
						            installIntent, 0);
						    
						    notice.contentIntent = pIntent;
						    
						    notice.contentView.setTextViewText(R.id.tv_notify_text,
						            mContext.getString(
						                    R.string.downloaded_update));
						    
						    notice.contentView.setProgressBar(R.id.pb_notify, 100,
						                    100, false);
						    
						    nm.notify(UPDATENOTICENUMBER, notice);
						    
						    LogUtils.v(TAG, "onSuccess");
						}
						
						@Override
						public void onFailure(HttpException error, String msg)
						{
							notice.contentView.setTextViewText(R.id.tv_notify_text,
						            mContext.getString(
						                    R.string.downloading_failure));
						    
						    notice.contentView.setProgressBar(R.id.pb_notify, 100,
						    		index, false);
						    
						    nm.notify(UPDATENOTICENUMBER, notice);
						    
						    LogUtils.v(TAG, "onFailure");
						}
					});
		}
	}
	
	/**
	 * 检查下载的APK与当前应用的包名及签名是否一致
	 */
	private static boolean isSignedLikeInstalledApp(Context context, String apkPath)
	{
		// Returns true only when all of these hold: the archive parses, has at least one
		// signature, declares this app's package name, and has a signature array equal to the
		// installed app's, element by element and in order. Every other case returns false,
		// including the installed package not being found.
		try
		{
			PackageManager pm = context.getPackageManager();
			
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			
			// getPackageArchiveInfo returns null for a file that is missing or is not a valid APK.
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| !context.getPackageName().equals(archiveInfo.packageName))
			{
				return false;
			}
			
			PackageInfo installedInfo = pm.getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			
			return installedInfo.signatures != null
					&& Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
