/*
 * Lists the logged-in user's family members fetched from the server and lets the user open one for
 * editing or go to the add-member screen. requestServer sends a GET with the user id.
 * TaskCompleted parses the JSON reply into one string map per member, appends the maps to the list
 * shared with MembersManagerAdapter and refreshes the ListView nested in the pull-to-refresh
 * scroll view. Tapping a row copies that member's fields into the static MapStore.map before
 * ModifyInformation starts. A pull-down, or the static bRefresh flag checked on resume, clears the
 * list and requests it again.
 */
package com.brariza.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brariza.adapter.MembersManagerAdapter;
import com.brariza.data.MapStore;
import com.brariza.main.AddMembers;
import com.brariza.main.MainActivity;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.AsyncTaskUtils.AsyncTaskCompleted;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.utils.ShowListViewAllItem;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成员管理
 */
public class MembersManager extends Activity implements AsyncTaskCompleted{
	private static final String TAG = "MembersManager";
	private MembersManagerAdapter mma;
	private ListView lvMembers;
	/**
	 * The adapter holds this same instance, so every change here must be followed by
	 * notifyDataSetChanged. Each map holds the eleven string fields of one member.
	 */
	private List<Map<String, String>> list;
	private CustomProgressDialog cpd;
	private PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * Public and static so code outside this class can request a reload on the next onResume. It
	 * is cleared only after a reply whose returnCode is 1.
	 */
	public static boolean bRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.members_manager);
		initViews();
		requestServer();
		setListeners();
	}
	
	private void initViews(){
		
		// Built before the adapter, because the adapter is given this exact instance.
		list = new ArrayList<Map<String,String>>();
		lvMembers = (ListView) findViewById(R.id.lv_members_manager);
		mma = new MembersManagerAdapter(MembersManager.this, list);
		lvMembers.setAdapter(mma);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.ptrsv_members_manager);
	}
	
	private void requestServer(){
		// During a pull-down the refresh header already shows progress, so the modal dialog is
		// created only for the first load and for reloads on resume.
		if(!mPullRefreshScrollView.isRefreshing()){
			cpd = CustomProgressDialog.createDialog(MembersManager.this);
			cpd.show();
		}
		new AsyncTaskUtils(MembersManager.this, "https://www.app.example/index.php/Proxynew/familyuser.html",
				new String[]{"loginUserId"}, new String[]{BRARIZAApplication.UserID}).requestService(AsyncTaskUtils.GETREQUEST);
	}
	
	private void setListeners(){
		lvMembers.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// A new map is made on each tap, so no field from a previously tapped member
				// remains. The keys match those filled in TaskCompleted.
				MapStore.map = new HashMap<String, String>();
				MapStore.map.put("familyUserId", list.get(position).get("familyUserId"));
				MapStore.map.put("familyUserBirthday", list.get(position).get("familyUserBirthday"));
				MapStore.map.put("familyUserHeight", list.get(position).get("familyUserHeight"));
				MapStore.map.put("familyUserSex", list.get(position).get("familyUserSex"));
				MapStore.map.put("familyUserWeight", list.get(position).get("familyUserWeight"));
				MapStore.map.put("familyUsername", list.get(position).get("familyUsername"));
				MapStore.map.put("familyUserRelationTag", list.get(position).get("familyUserRelationTag"));
				MapStore.map.put("familyUserHeadImageUrl", list.get(position).get("familyUserHeadImageUrl"));
				MapStore.map.put("weightTag", list.get(position).get("weightTag"));
				MapStore.map.put("bloodPressureTag", list.get(position).get("bloodPressureTag"));
				MapStore.map.put("bloodSugarTag", list.get(position).get("bloodSugarTag"));
				
				intent.setClass(MembersManager.this, ModifyInformation.class);
				startActivity(intent);
			}
		});
		
		// Only pull-down is handled; pull-up is an empty callback.
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestServer();
				// TaskCompleted appends to the list rather than replacing it, so the old rows are
				// cleared here to avoid showing each member twice.
				list.clear();
				mma.notifyDataSetChanged();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {}
		});
	}
	
	public void clickListeners(View v){
		Intent intent;
		switch(v.getId()){
		case R.id.iv_members_manager_back:
			startActivity(new Intent().setClass(MembersManager.this, MainActivity.class));
			break;
		case R.id.tv_members_manager_add:
			intent = new Intent();
			intent.setClass(MembersManager.this, AddMembers.class);
			// The flag extra tells AddMembers which screen opened it.
			intent.putExtra("flag", AddMembers.MEMBERSMANAGER);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void TaskCompleted(Object result) {
		if(cpd != null)if(cpd.isShowing())cpd.dismiss();
		if(mPullRefreshScrollView.isRefreshing())mPullRefreshScrollView.onRefreshComplete();//无论结果如何都结束下拉刷新
		if(result == null){
			Toast.makeText(MembersManager.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}else{
			try {
				JSONObject jsonObj1 = new JSONObject(result.toString());
				// Only returnCode 1 counts as success. Any other code shows the server's str text
				// and leaves both the list and bRefresh unchanged.
				if(jsonObj1.getInt("returnCode") != 1){
					Toast.makeText(MembersManager.this, jsonObj1.getString("str"), Toast.LENGTH_SHORT).show();
				}else{
					// A successful reply without familyUserInfo leaves the list as it was, for
					// example still empty after a refresh cleared it.
					if(jsonObj1.has("familyUserInfo")){
						JSONArray jsonArr = jsonObj1.getJSONArray("familyUserInfo");//获得该数组对象
						// getString throws on the first missing key. Members parsed before that
						// one stay in the list, that member and all later ones are skipped, and
						// the adapter is not notified.
						for(int i=0; i<jsonArr.length(); i++){
							JSONObject jsonObj2 = jsonArr.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("familyUserId", jsonObj2.getString("familyUserId"));//家庭用户id
							map.put("familyUserBirthday", jsonObj2.getString("familyUserBirthday"));//家庭成员的生日
							map.put("familyUserHeight", jsonObj2.getString("familyUserHeight"));//家庭成员的身高
							map.put("familyUserSex", jsonObj2.getString("familyUserSex"));//家庭成员的性别
							map.put("familyUserWeight", jsonObj2.getString("familyUserWeight"));//家庭成员的体重
							map.put("familyUsername", jsonObj2.getString("familyUsername"));//家庭成员的姓名
							map.put("familyUserRelationTag", jsonObj2.getString("familyUserRelationTag"));//家庭成员与该用户的关系
							map.put("familyUserHeadImageUrl", jsonObj2.getString("familyUserHeadImageUrl"));//家庭成员的头像
							map.put("weightTag", jsonObj2.getString("weightTag"));
							map.put("bloodPressureTag", jsonObj2.getString("bloodPressureTag"));
							map.put("bloodSugarTag", jsonObj2.getString("bloodSugarTag"));
						
							list.add(map);
						}
						LogUtils.v(TAG, "before notify");
						mma.notifyDataSetChanged();
						// The ListView sits inside the pull-to-refresh ScrollView. This helper
						// runs after the notify so it works on the updated rows.
						ShowListViewAllItem.showListViewAllItem(lvMembers);
					}
					if(mPullRefreshScrollView.isRefreshing())mPullRefreshScrollView.onRefreshComplete();
					
					bRefresh = false;
				}
			} catch (Exception e) {
				LogUtils.v(TAG, "e = "+e.toString());
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already sent the first request, so onResume reloads only when the flag asks for
		// it, for example after a member is edited or added.
		if(bRefresh){
			requestServer();
			list.clear();
			mma.notifyDataSetChanged();
		}
		ChangeBrightness.change(MembersManager.this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
