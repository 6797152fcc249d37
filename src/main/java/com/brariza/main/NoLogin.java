/*
 * Shows a prompt screen with an ad pager above it. When both static login flags on
 * BRARIZAApplication are true, it offers adding members; otherwise it offers login and register.
 * onAttach starts a one-shot ad request, and onCreateView builds an empty pager and indicator
 * strip. When the reply arrives, onPostExecute puts at most one ad into list, rebuilds the adapter
 * and the dots, and shows the ad block. list, listViews and iPIndex are shared by the pager, the
 * indicator strip and onResume, which hides the ad block whenever list is empty.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brariza.adapter.NoLoginADAdapter;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 未登录界面
 */
@SuppressLint("NewApi")
public class NoLogin extends Fragment {

	private View v;
	private Context mContext;

	private static final String TAG = "NoLogin";

	private Button btnLogin;
	private Button btnRegister;
	private TextView tvTips;

	private ViewPager pager;// 广告
	private NoLoginADAdapter adapter;
	private List<Map<String, String>> list;
	private RelativeLayout rlAD;

	private List<View> listViews;
	private LinearLayout llBottomIndicator;// 轮播点
	/**
	 * Position of the dot currently painted white; onPageSelected moves it, and addBottomIndicator
	 * reads it to choose which dot to highlight when rebuilding.
	 */
	private int iPIndex = 0;// 显示的轮播点

	private AsyncTask<String, Integer, Object> task;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The ad request starts once per attach, so it runs while the views are being inflated
		// rather than after.
		requestServer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fm_no_login, container, false);
		mContext = getActivity();

		initViews();

		setListeners();

		return v;
	}

	/**
	 * 请求广告
	 */
	private void requestServer() {
		// doInBackground returns whatever HttpUtils.getMethod gives; onPostExecute treats a null
		// result as no ad and leaves the ad block untouched.
		task = new AsyncTask<String, Integer, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				return HttpUtils.getMethod(
						"https://www.service.example/Proxynew/admodel.html", null, null);
			}

			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result != null) {
					try {
						JSONObject jsonObj1 = new JSONObject(result.toString());
						// Old entries are dropped before the new ad is read, so repeated replies
						// never stack duplicates; if returnCode is not 1 the list stays empty.
						list.clear();

						if (jsonObj1.getInt("returnCode") == 1) {
							JSONObject jsonObj2 = jsonObj1
									.getJSONObject("adDic");

							// Only one ad object, adDic, is read, so the list holds at most one
							// entry and the strip at most one dot.
							Map<String, String> map = new HashMap<String, String>();
							map.put("adLinkUrl", jsonObj2
									.getString("adLinkUrl"));
							map.put("adImageUrl", jsonObj2
									.getString("adImageUrl"));
							map.put("adTitle", jsonObj2.getString("adTitle"));
							list.add(map);

							LogUtils.v(TAG, "adapter notify");

							// A fresh adapter is set instead of notifying the old one, and
							// addBottomIndicator then rebuilds the dots to match the new list
							// size.
							adapter = new NoLoginADAdapter(getActivity(), list);
							pager.setAdapter(adapter);
							addBottomIndicator();

							rlAD.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						LogUtils.e(TAG, "no login e = " + e.toString());
					}
				}
			}
		};

		// Below API 11 plain execute() is used; from 11 on, the task runs on a newly created
		// cached thread pool.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	private void initViews() {
		list = new ArrayList<Map<String, String>>();
		listViews = new ArrayList<View>();
		llBottomIndicator = (LinearLayout) v
				.findViewById(R.id.ll_no_login_ad_indicator);
		rlAD = (RelativeLayout) v.findViewById(R.id.rl_no_login_ad);

		btnLogin = (Button) v.findViewById(R.id.btn_login);
		btnRegister = (Button) v.findViewById(R.id.btn_no_login_register);
		tvTips = (TextView) v.findViewById(R.id.tv_no_login);

		// The pager starts with an adapter over the empty list, so it shows no pages and the strip
		// has no dots until an ad arrives.
		adapter = new NoLoginADAdapter(getActivity(), list);
		pager = (ViewPager) v.findViewById(R.id.gvp_no_login);
		pager.setAdapter(adapter);
		addBottomIndicator();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read on every resume so the prompt follows login changes made on other screens; both
		// flags must be true to offer members and hide registration.
		if (BRARIZAApplication.isLogin && BRARIZAApplication.correctLogin) {
			btnLogin.setText(R.string.add_members);
			tvTips.setText(R.string.no_families_tips);
			btnRegister.setVisibility(View.GONE);
		} else {
			btnLogin.setText(R.string.login);
			tvTips.setText(R.string.no_login);
			btnRegister.setVisibility(View.VISIBLE);
		}

		// An empty list, meaning no ad yet or a failed request, hides the ad block; a later
		// successful reply shows it from onPostExecute.
		if (list != null && list.size() != 0) {
			rlAD.setVisibility(View.VISIBLE);
		} else {
			rlAD.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same two flags as in onResume, read at click time, pick between AddMembers
				// and Login.
				if (BRARIZAApplication.isLogin && BRARIZAApplication.correctLogin) {
					mContext.startActivity(new Intent(mContext,
							AddMembers.class));
				} else {
					mContext.startActivity(new Intent(mContext, Login.class));
				}
			}
		});

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, Register.class);
				// The "MainActivity" flag makes Register's back arrow start MainActivity again.
				intent.putExtra("flag", "MainActivity");
				startActivity(intent);
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Example: with dots white and black, selecting page 1 paints dot 1 white, then
				// dot 0 black, and stores 1; reselecting the current page only repaints it white.
				listViews.get(arg0).setBackgroundColor(
						getResources().getColor(R.color.white));

				if (iPIndex != arg0) {
					listViews.get(iPIndex).setBackgroundColor(
							getResources().getColor(R.color.black));

					iPIndex = arg0;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void addBottomIndicator() {
		// Both the view list and the layout are cleared, so listViews indices always line up one
		// to one with pager positions.
		listViews.clear();
		llBottomIndicator.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			View v = new View(mContext);
			// Each dot is a 30 by 5 pixel bar with 3-pixel margins and 8 below; the sizes are raw
			// pixels, not scaled by density.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(30, 5);
			lp.setMargins(3, 3, 3, 8);
			v.setLayoutParams(lp);
			if (i == iPIndex) {
				v.setBackgroundColor(getResources().getColor(R.color.white));
			} else {
				v.setBackgroundColor(getResources().getColor(R.color.black));
			}
			listViews.add(v);
			llBottomIndicator.addView(v);
		}
	}
}
