/*
 * Lists family members in the drawer and lets the user pick one or open AddMembers.
 * Main.getFamiliesList passes each new list to displayUser. A tap on a row highlights it through
 * the adapter's position, shows that member in MainContent and Personal, updates the height and
 * closes Main's drawer.
 */
package com.brariza.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.brariza.adapter.MenuUserListAdapter;
import com.brariza.personal.Personal;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主界面左侧菜单列表界面<br>
 * 
 */
public class Menu extends Fragment {

	private static final String TAG = "Menu";

	private View v;

	private Button btnAddMembers;

	private static Context mContext;

	private static MenuUserListAdapter mula;

	private static ListView lvUser;

	/**
	 * Static so the list outlives view recreation; row taps index into it, so it must be the same
	 * list the adapter shows.
	 */
	private static List<Map<String, String>> list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fm_menu, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		return v;
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
		}
		lvUser = (ListView) v.findViewById(R.id.lv_menu_user_list);
		btnAddMembers = (Button) v.findViewById(R.id.btn_menu_add_member);
		// On a rebuilt view the old adapter's highlighted row carries over; the first time it is
		// 0.
		mula = new MenuUserListAdapter(mContext, list, mula == null ? 0 : mula.position);
		lvUser.setAdapter(mula);
	}

	/**
	 * 添加监听器
	 */
	private void setListeners() {
		btnAddMembers.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, AddMembers.class);
				intent.putExtra("flag", AddMembers.MAINACTIVITY);
				startActivity(intent);
			}
		});

		lvUser.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row index matches the list index because the adapter was built from this
				// same list.
				Map<String, String> map = list.get(position);
				String name = map.get("familyUsername");
				String url = map.get("familyUserHeadImageUrl");
				String familyuserid = map.get("id");
				mula.position = position;
				mula.notifyDataSetChanged();
				MainContent.showUserHead(url,name,familyuserid);
				Personal.showUserHead(url,name,familyuserid);
				try {
					// For example a stored "170.5" becomes 170.5; a non-numeric value is logged
					// and the previous height stays.
					MainContent.height = Float.valueOf(map.get("familyUserHeight").toString());
				} catch (NumberFormatException e) {
					LogUtils.v(TAG, "height e = " + e.toString());
				}
				// Closes the drawer through Main's static layout, so Main's view must exist.
				Main.dl.closeDrawers();
			}
		});
	}

	/**
	 * 显示成员列表
	 * 
	 * @param list
	 *            成员列表
	 */
	public static void displayUser(List<Map<String, String>> list) {
		LogUtils.v(TAG, "display user");
		Menu.list = list;
		// Builds a new adapter with row 0 highlighted, matching Main making the first member
		// current; lvUser is set only after onCreateView has run.
		mula = new MenuUserListAdapter(mContext, list, 0);
		lvUser.setAdapter(mula);
		mula.notifyDataSetChanged();
	}

}
