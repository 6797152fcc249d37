/*
 * Builds a settings screen from two lists, general rows and software rows, and dispatches each tap
 * by row position. A contact overlay turns off clicks on both lists until its cancel button, its
 * background or the back key hides it again. Logout goes through a confirmation dialog whose
 * positive callback clears the saved login state. The push-interval dialog reports back through
 * onDialogDone, which saves the value, updates the interval row and restarts the push service.
 * Brightness and analytics hooks run on resume and pause.
 */
package com.brariza.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brariza.dialogs.PushTimeDialogFragment;
import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.main.MainActivity;
import com.brariza.main.MainContent;
import com.brariza.services.PushService;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.utils.ShowListViewAllItem;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setting Interface
 */
public class Setting extends FragmentActivity implements ISimpleDialogListener, IDialogDoneListener {

	private static final String TAG = "Setting";
	private ListView lvGeneral, lvSoftware;
	private FrameLayout flContactUs;
	private Button btnQuitLogin;
	private SimpleAdapter saSoftware;
	/**
	 * Backs the software adapter. Row 1 holds the push interval, which onDialogDone edits in place
	 * before it notifies saSoftware.
	 */
	private List<Map<String, Object>> listSoftware;
	private SharedPreferences sharedPreferences;
	/**
	 * Editor for the "oem" preferences. It is created in initViews and reused by the logout
	 * callback, so onCreate must have run before that callback.
	 */
	private Editor editor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		initViews();
		setListeners();
	}
	
	/**
	 * Initializes view
	 */
	private void initViews() {
		sharedPreferences = getSharedPreferences("oem", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		listSoftware = new ArrayList<Map<String, Object>>();
		Resources res = getResources();
		String[] strsGeneral = res.getStringArray(R.array.setting_general);
		String[] strsSoftware = res.getStringArray(R.array.setting_software);
		// Holds one icon per general row, in array order. getData indexes this array up to the
		// length of the string array, so setting_general must have no more than four entries.
		int[] iLabel = {R.drawable.setting_about_brariza, R.drawable.setting_clear_cache,
				R.drawable.setting_feedback, R.drawable.setting_contact_us};
		btnQuitLogin = (Button) findViewById(R.id.btn_quit_login);
		//当用户处于登陆状态时，才有显示退出登陆
		if(!BRARIZAApplication.isLogin || !BRARIZAApplication.correctLogin) {
			btnQuitLogin.setVisibility(View.GONE);
		}
		
		lvGeneral = (ListView) findViewById(R.id.lv_setting_general);
		lvSoftware = (ListView) findViewById(R.id.lv_setting_software);
		flContactUs = (FrameLayout) findViewById(R.id.fl_contact_us);
		lvGeneral.setAdapter(new SimpleAdapter(this, getData(strsGeneral, iLabel), 
				R.layout.setting_lv_item, new String[] {"label", "text"}, 
				new int[] {R.id.iv_setting_lv_item_label, R.id.tv_setting_lv_item}));
		ShowListViewAllItem.showListViewAllItem(lvGeneral);
		
		saSoftware = new SimpleAdapter(this, getSoftData(strsSoftware),
				R.layout.setting_lv_item, new String[] {"label", "text", "value"},
				new int[] {R.id.iv_setting_lv_item_label, R.id.tv_setting_lv_item, 
				R.id.tv_setting_lv_item_value});
		lvSoftware.setAdapter(saSoftware);
		ShowListViewAllItem.showListViewAllItem(lvSoftware);
	}
	
	/**
	 * Sets listeners
	 */
	private void setListeners() {
		// set setting_general onclick listener
		lvGeneral.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cases follow the order of setting_general and iLabel, so reordering the array
				// means reordering these cases.
				switch (position) {
				case 0:
					startActivity(new Intent().setClass(Setting.this, About.class));
					break;
				case 1:
					ClearCache.clear(Setting.this);
					Toast.makeText(Setting.this, R.string.clear_completed, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					startActivity(new Intent().setClass(Setting.this, Feedback.class));
					break;
				case 3:
					// Both lists are made non-clickable while the contact overlay shows.
					// dismissContaceUs makes them clickable again.
					lvGeneral.setClickable(false);
					lvSoftware.setClickable(false);
					flContactUs.setVisibility(View.VISIBLE);
					Log.v(TAG, "contact us");
					break;
				default:
					break;
				}
			}
		});
	
		// set setting_software onclick listener
		lvSoftware.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					Toast.makeText(Setting.this, R.string.checking, Toast.LENGTH_SHORT).show();
					// Passing true makes VersionCheck also show a toast when no newer version
					// exists, which suits a check the user started.
					VersionCheck.check(Setting.this, "https://www.update-server.example/index.php/Proxynew/version.html", true);
					break;
				case 1:
					// onDialogDone below handles a chosen interval: it saves the value and
					// restarts the push service.
					PushTimeDialogFragment ptdf = new PushTimeDialogFragment();
					ptdf.show(getSupportFragmentManager(), "pushtime");
					break;
				case 2:
					startActivity(new Intent().setClass(Setting.this, HelpGuideActivity.class));
					break;
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Process onClick event
	 * @param v
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_setting_back:
			// The back icon starts MainActivity instead of finishing this activity, unlike the
			// system back key, which onBackPressed handles.
			startActivity(new Intent().setClass(this, MainActivity.class));
			break;
		case R.id.tv_contact_us_cancel:
			dismissContaceUs();
			break;
		case R.id.tv_contact_us_call:
			// ACTION_CALL places the call directly to the phone_number resource instead of only
			// opening the dialer.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.phone_number)));
			startActivity(intent);
			break;
		// Tapping the overlay's own background also dismisses it.
		case R.id.fl_contact_us:
			dismissContaceUs();
			break;
		case R.id.btn_quit_login:
			// Confirming lands in onPositiveButtonClicked, which performs the logout. Cancelling
			// reaches the empty onNegativeButtonClicked.
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
            .setTitle(R.string.app_name)
            .setMessage(R.string.confirm_quit)
            .setPositiveButtonText(R.string.confirm)
            .setNegativeButtonText(R.string.cancel)
            .show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * get data
	 * @param data(String data from resource)
	 * @param iLabel(int label from resource)
	 * @return
	 */
	private List<Map<String, Object>> getData(String[] data, int[] iLabel) {
		// Builds one row map per string and pairs it with the icon at the same index. The keys
		// "label" and "text" must match the from-array given to the adapter.
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < data.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("label", iLabel[i]);
			map.put("text", data[i]);
			list.add(map);
		}
		return list;
	}
	
	/**
	 * get setting_software data
	 * @param data
	 * @return
	 */
	private List<Map<String, Object>> getSoftData(String[] data) {
		// Rows are appended to the listSoftware field rather than to a fresh list, so a second
		// call would duplicate them. data needs at least three entries. A null value leaves the
		// adapter's value text empty. Row 1 shows the saved interval plus the minute suffix, for
		// example "1" plus the suffix when nothing has been saved yet.
		int[] iLabel = {R.drawable.setting_check_update, R.drawable.setting_push_time, R.drawable.setting_helpguide};
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("label", iLabel[0]);
		map1.put("text", data[0]);
		map1.put("value", null);
		listSoftware.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("label", iLabel[1]);
		map2.put("text", data[1]);
		map2.put("value", getIntervalTime() + getString(R.string.minute));
		listSoftware.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("label", iLabel[2]);
		map3.put("text", data[2]);
		map3.put("value", null);
		listSoftware.add(map3);
		return listSoftware;
	}
	
	/**
	 * get inteval time
	 * @return
	 */
	private String getIntervalTime() {
		SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
		// Falls back to "1" when no interval has been saved. onDialogDone writes the same "time"
		// key in the same "setting" file.
		return sp.getString("time", "1");
	}
	
	/**
	 * dismiss contact us dialog
	 */
	private void dismissContaceUs() {
		flContactUs.setVisibility(View.GONE);
		lvGeneral.setClickable(true);
        lvSoftware.setClickable(true);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the contact overlay if it is open, and leaves the screen only when the
		// overlay is already hidden.
		if (flContactUs.getVisibility() == View.VISIBLE) {
			dismissContaceUs();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Logout: clears the in-memory login flag and the "user" preference, zeroes "oem" and empties
	 * "loginUserId" in the "oem" file, and clears the cached names and the personal header with
	 * nulls. It then returns to MainActivity. requestCode is not read.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		//退出登陆，获取保存在getSharedPreferences("user")用户登陆信息，判断是否是登陆状态
		BRARIZAApplication.isLogin=false;
		SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
		//判断是否是登陆状态(true:已登陆，false:未登录)
		sp.edit().putBoolean("islogin", false).commit();
		// These keys are written through the editor from initViews, so they go to the "oem" file,
		// not the "user" file committed just above.
		editor.putInt("oem", 0);
		//保存登陆用户ID,即用户名
		editor.putString("loginUserId", "");
		editor.commit();
		BRARIZAApplication.familyUsername = "";
		MainContent.name = "";
		Personal.showUserHead(null, null, null);
		startActivity(new Intent().setClass(this, MainActivity.class));
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

	/**
	 * flag is ignored and text becomes the new interval. For example, "5" is saved under "time"
	 * and row 1 then reads "5" plus the minute suffix.
	 */
	@Override
	public void onDialogDone(int flag, String text) {
		SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
		Editor spEditor = sp.edit();
		spEditor.putString("time", text);
		spEditor.commit();
		listSoftware.get(1).put("value", text + getString(R.string.minute));
		saSoftware.notifyDataSetChanged();
		ShowListViewAllItem.showListViewAllItem(lvSoftware);
		LogUtils.v(TAG, "edit push time");
		// Stopping the service and then starting it again is how the new interval takes effect.
		// setPackage limits the action-based intent to this app's own package.
		PushService.stopPush();
		startService(new Intent("com.brariza.services.PushService").setPackage(getPackageName()));
	}
}
