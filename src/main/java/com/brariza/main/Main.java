/*
 * Builds the main tab screen as a drawer layout, with a member menu fragment in the drawer and, in
 * the main area, either the member content or a not-logged-in fragment. onCreateView fills the
 * shared static views and fragments. setResume runs on every resume or through changeResume and
 * chooses which of the two to show from the login flags in BRARIZAApplication. getFamiliesList
 * fetches the member list in the background, hands it to Menu, MainContent and Personal, and ends
 * MainContent's pull-to-refresh. The static fields are set in initViews, so setResume and
 * getFamiliesList must not run before this fragment's view exists.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.brariza.data.FamiliesIDAndName;
import com.brariza.personal.Personal;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面主菜单界面<br>
 * 
 */
@SuppressLint("NewApi")
public class Main extends Fragment {

	private static final String TAG = "Main";

	/**
	 * Holds the most recent list request; each call to getFamiliesList replaces it without
	 * cancelling an earlier one.
	 */
	private static AsyncTask<String, Integer, Object> task;

	private static FragmentTransaction ft;

	private static FragmentManager fm;

	private static ImageView ivMenu;

	/**
	 * Stays true until a non-null server reply has been processed, so a resume after a network
	 * failure fetches again. After any reply, even an error code or an unparsable body, resumes
	 * skip the fetch until other code sets this back to true.
	 */
	public static boolean bRefresh = true;

	/**
	 * Public so Menu can close the drawer after a member is picked.
	 */
	public static DrawerLayout dl;

	private static Fragment fmMainContent, fmNoLogin;

	private static Context mContext;

	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.main, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		LogUtils.v(TAG, "Main onCreateView");
		// Opens Weight with a fixed height extra given as a String.
		v.findViewById(R.id.tv_health_centre).setOnClickListener(
				new OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("height", "165");
						intent.setClass(mContext, Weight.class);
						startActivity(intent);
						
					}
				});
		return v;
	}

	public void onResume() {
		super.onResume();
		setResume();
	}

	private static void setResume() {
		LogUtils.v(TAG, "Main onResume");
		// A new transaction is begun on each call because a committed one cannot be reused.
		ft = fm.beginTransaction();
		// All three flags must be true. Otherwise the not-logged-in fragment is shown and the
		// drawer is locked closed so it cannot be swiped open; only the logged-in branch may
		// reload the member list.
		if (BRARIZAApplication.isLogin && BRARIZAApplication.hasFamilies
				&& BRARIZAApplication.correctLogin) {
			ft.hide(fmNoLogin);
			ft.show(fmMainContent);
			ivMenu.setVisibility(View.VISIBLE);
			dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			// 加载成员列表
			if (bRefresh) {
				LogUtils.v(TAG, "main refresh");
				getFamiliesList();
			}
		} else {
			ft.hide(fmMainContent);
			ft.show(fmNoLogin);
			ivMenu.setVisibility(View.GONE);
			dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
		// The commit is asynchronous; the hide and show take effect when the manager runs its
		// pending transactions.
		ft.commit();
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		// The hosting activity must be a FragmentActivity; its manager places the menu and the
		// main fragments into containers inside this fragment's layout.
		fm = ((FragmentActivity) mContext).getSupportFragmentManager();
		ivMenu = (ImageView) v.findViewById(R.id.iv_menu);
		dl = (DrawerLayout) v.findViewById(R.id.dl_drawer_layout);

		dl.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		ft = fm.beginTransaction();
		// The menu fills the drawer container and this transaction is put on the back stack.
		ft.replace(R.id.fl_main_menu, new Menu());
		ft.addToBackStack(null);
		ft.commit();
		// Swaps the menu button icon so it reflects whether the drawer is open or closed.
		dl.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				ivMenu.setImageResource(R.drawable.menu_user);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				ivMenu.setImageResource(R.drawable.menu);
			}
		});

		fmMainContent = new MainContent();
		fmNoLogin = new NoLogin();

		// Both fragments go into the same container and stay attached; setResume hides one and
		// shows the other instead of replacing, so each keeps its state.
		ft = fm.beginTransaction();
		ft.add(R.id.fl_main_main, fmMainContent);
		ft.add(R.id.fl_main_main, fmNoLogin);
		ft.commit();
	}

	/**
	 * 添加监听器
	 */
	private void setListeners() {

		ivMenu.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Toggles the drawer from the left edge depending on its current state.
				if (dl.isDrawerOpen(Gravity.START)) {
					dl.closeDrawer(Gravity.START);
				} else {
					dl.openDrawer(Gravity.START);
				}
			}
		});

	}

	/**
	 * 获取成员列表
	 */
	public static void getFamiliesList() {
		// doInBackground runs the request off the main thread; onPostExecute parses the reply on
		// the main thread, where views can be touched and toasts shown.
		task = new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				// Sends the logged-in user's id as loginUserId; a null return is treated below as
				// a network failure.
				return HttpUtils.getMethod("https://www.health-portal.example/index.php/Proxynew/familyuser.html", new String[] {"loginUserId"},
						new String[] { BRARIZAApplication.UserID });
			}

			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				if (result == null) {
					Toast.makeText(mContext, R.string.network_exception,
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						LogUtils.v(TAG, "result = " + result.toString());
						JSONObject jsonObj1 = new JSONObject(result.toString());
						int returnCode = jsonObj1.getInt("returnCode");
						// Only returnCode 1 carries the member array; any other code shows the
						// server's str message instead.
						switch (returnCode) {
						case 1:
							JSONArray jsonArr = jsonObj1
									.getJSONArray("familyUserInfo");
							List<Map<String, String>> list = new ArrayList<Map<String, String>>();
							// Each member becomes a map keyed familyUsername,
							// familyUserHeadImageUrl, familyUserHeight, id, familyUserSex and
							// familyUserBirthday, which Menu reads back. A missing key throws, the
							// catch below logs it, and the list is then not published. An empty
							// array publishes an empty list and selects nobody.
							for (int i = 0; i < jsonArr.length(); i++) {
								JSONObject jsonObj2 = jsonArr.getJSONObject(i);
								Map<String, String> map = new HashMap<String, String>();
								String temp = jsonObj2
										.getString("familyUsername");
								String id = jsonObj2.getString("familyUserId");
								map.put("familyUsername", temp);
								map.put("familyUserHeadImageUrl", jsonObj2
										.getString("familyUserHeadImageUrl"));
                                map.put("familyUserHeight",jsonObj2
                                        .getString("familyUserHeight"));
								map.put("id", id);
								map.put("familyUserSex", jsonObj2
										.getString("familyUserSex"));
								map.put("familyUserBirthday", jsonObj2
										.getString("familyUserBirthday"));
								list.add(map);
								// The first member becomes the current one in MainContent and
								// Personal, matching Menu.displayUser highlighting row 0.
								if (i == 0) {
									MainContent.showUserHead(
											jsonObj2.getString("familyUserHeadImageUrl"),jsonObj2.getString("familyUsername"),jsonObj2.getString("familyUserId"));
									Personal.showUserHead(
											jsonObj2.getString("familyUserHeadImageUrl"),jsonObj2.getString("familyUsername"),jsonObj2.getString("familyUserId"));
                                    // For example "165" gives 165.0; an empty or non-numeric
                                    // height is logged and MainContent.height keeps its previous
                                    // value.
                                    try {
                                        MainContent.height = Float.valueOf(jsonObj2.getString("familyUserHeight"));
                                    } catch (NumberFormatException e) {
                                        LogUtils.v(TAG, "height e = " + e.toString());
                                    }
								}
							}
							FamiliesIDAndName.list = list;
							Menu.displayUser(list);
							break;
						default:
							Toast.makeText(mContext,
									jsonObj1.getString("str"),
									Toast.LENGTH_SHORT).show();
							break;
						}
					} catch (Exception e) {
						LogUtils.v(TAG, "e = " + e.toString());
					}
                    // Cleared after any non-null reply; the pull-to-refresh spinner is stopped
                    // only if MainContent's view has been created.
                    bRefresh = false ;
					if(MainContent.mPullToRefreshScrollView != null){
						MainContent.mPullToRefreshScrollView.onRefreshComplete();
					}
				}
			};
		};
		// From API 11 the default executor runs tasks one at a time, so a cached thread pool is
		// passed to keep this request from queueing behind other AsyncTasks; each call creates its
		// own pool.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}

	}

	/**
	 * Lets other code re-run the login check and fragment switch without waiting for this
	 * fragment's onResume.
	 */
	public static void changeResume() {
		setResume();
	}
}
