/*
 * Shows the current family member's head image and name above four tiles that each open a
 * measurement screen. Its views live in static fields so Main and Menu can call showUserHead
 * directly when the list loads or a member is picked; those calls must come after onCreateView, or
 * the views are still null. Pulling the scroll view down asks Main to reload the list, and Main
 * ends the refresh through mPullToRefreshScrollView. Creating the view also starts the push
 * service.
 */
package com.brariza.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.ImageLoaderUtils;
import com.brariza.views.RoundedImageView;
import com.brimetra.brariza.R;

/**
 * 主界面主内容界面<br>
 * 
 */
public class MainContent extends Fragment {

	/**
	 * Static so Main's list request can end the pull-to-refresh when its reply arrives.
	 */
	public static PullToRefreshScrollView mPullToRefreshScrollView;

	/**
	 * The last member shown, kept so onResume can redraw it after the view is rebuilt.
	 */
	public static String id, url, name;
	
	/**
	 * Height of the current member, set by Main and Menu from familyUserHeight; it stays 0 until a
	 * value parses and is sent to Weight as a float extra.
	 */
	public static float height;

	private static ImageView ivBloodPressure, ivWeight, ivGlocometer,
			ivFatScale;

	private static ImageLoaderUtils ilu;

	private static RoundedImageView rivUserHead;

	private static TextView tvUserName;

	private static Context mContext;

	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.main_content, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		// The explicit package makes the action intent resolve only within this app. This runs on
		// every view creation, and starting a service that is already running just delivers
		// another start request.
		mContext.startService(new Intent("com.brariza.services.PushService").setPackage(mContext.getPackageName()));
		return v;
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		mPullToRefreshScrollView = (PullToRefreshScrollView) v
				.findViewById(R.id.ptrsv_healthy_center);
		rivUserHead = (RoundedImageView) v
				.findViewById(R.id.riv_main_user_head);
		tvUserName = (TextView) v.findViewById(R.id.tv_main_user_name);
		ivBloodPressure = (ImageView) v
				.findViewById(R.id.iv_main_content_blood_pressure);
		ivWeight = (ImageView) v.findViewById(R.id.iv_main_content_weight);
		ivGlocometer = (ImageView) v
				.findViewById(R.id.iv_main_content_glocometer);
		ivFatScale = (ImageView) v.findViewById(R.id.iv_main_content_fat_scale);
		ilu = new ImageLoaderUtils(mContext);
		ilu.displayImage("drawable://" + R.drawable.main_content_blood_pressure,
				ivBloodPressure, -1);
		ilu.displayImage("drawable://" + R.drawable.main_content_weight, ivWeight, -1);
		ilu.displayImage("drawable://" + R.drawable.main_content_glocometer,
				ivGlocometer, -1);
		ilu.displayImage("drawable://" + R.drawable.main_content_fat_scale,
				ivFatScale, -1);
	}

	/**
	 * 添加监听器
	 */
	private void setListeners() {
		ivBloodPressure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, BloodPressure.class);
				startActivity(intent);
			}
		});

		ivWeight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("height", height);
				intent.setClass(mContext, Weight.class);
				startActivity(intent);
			}
		});
		ivGlocometer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, Glocometer.class);
				startActivity(intent);
			}
		});

		ivFatScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, FatScale.class);
				startActivity(intent);
			}
		});

		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down reloads the whole member list through Main; pull-up does
						// nothing.
						Main.getFamiliesList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}
				});
	}

	public void onResume() {
		super.onResume();
		// An empty name means no member has been shown yet, so nothing is redrawn.
		if (!TextUtils.isEmpty(name)) {
			showUserHead(url, name, id);
		}

	}

	/**
	 * 显示用户头像和用户名称
	 * 
	 * @param url
	 *            用户头像url
	 * @param username
	 *            用户名称
	 * @param id
	 *            用户id
	 */
	public static void showUserHead(String url, String username, String id) {
		// The values are saved first so onResume can repeat this call once the view is recreated.
		MainContent.url = url;

		MainContent.name = username;

		MainContent.id = id;

		// Loads the head image into the rounded view, passing R.drawable.user_head as the loader's
		// third argument.
		ilu.displayImage(url, rivUserHead, R.drawable.user_head);

		tvUserName.setText(username);

		ivBloodPressure.setVisibility(View.VISIBLE);
		ivWeight.setVisibility(View.VISIBLE);
		ivGlocometer.setVisibility(View.VISIBLE);
		ivFatScale.setVisibility(View.VISIBLE);

		// Also publishes the member's id and name through BRARIZAApplication, where other code
		// reads the current member.
		BRARIZAApplication.familyUserId = id;
		BRARIZAApplication.familyUsername = username;
	}
}
