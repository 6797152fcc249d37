/*
 * Lets the user pick a family member for one slot of BindFamilyData.list. onCreate reads the
 * currently bound member id and asks the server for the member list. TaskCompleted then fills the
 * list that backs the adapter and ticks the current member. Tapping a row writes the chosen id and
 * name into the slot given by the "position" extra and opens BindFamilies.
 */
package com.brariza.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brariza.data.BindFamilyData;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFamily extends Activity implements AsyncTaskUtils.AsyncTaskCompleted {
	
	private ListView lvFamily;
	private SimpleAdapter sa;
	/**
	 * The id bound to this slot, or 0 when the extra is missing; it is compared with each server
	 * id to decide where the tick goes.
	 */
	private int iFamilyUserID;
	/**
	 * The same list object is handed to the adapter, so TaskCompleted only appends to it and then
	 * calls notifyDataSetChanged.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
	private CustomProgressDialog cpd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_family);
		
		iFamilyUserID = getIntent().getIntExtra("familyUserId", 0);
		
		initViews();
		requestServer();
		setListeners();
	}
	
	private void setListeners() {
		lvFamily.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String , Object> map = list.get(position);
				// The caller must pass a valid "position" index into BindFamilyData.list, because
				// the default -1 would make get throw. The id is stored as a string even though
				// this screen's list holds it as an int.
				BindFamilyData.list.get(getIntent().getIntExtra("position", -1)).put("familyUserId", map.get("familyUserId").toString());
				BindFamilyData.list.get(getIntent().getIntExtra("position", -1)).put("familyUsername", map.get("familyUsername").toString());
				Intent intent = new Intent().setClass(SelectFamily.this, BindFamilies.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//设置屏幕亮度
		ChangeBrightness.change(SelectFamily.this);
		//统计用户停留在本页面的时间
		MobclickAgent.onResume(SelectFamily.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//统计用户停留在本页面的时间
		MobclickAgent.onPause(SelectFamily.this);
	}
	
	private void requestServer() {
		cpd = CustomProgressDialog.createDialog(SelectFamily.this);
		cpd.show();
		// A GET with only loginUserId; the reply arrives in TaskCompleted, which dismisses cpd.
		new AsyncTaskUtils(SelectFamily.this, "https://www.service.example/index.php/Proxynew/familyuser.html", new String[]{"loginUserId"},
				new String[]{BRARIZAApplication.UserID}).requestService(AsyncTaskUtils.GETREQUEST);
	}

	private void initViews() {
		//init listview
		lvFamily = (ListView) findViewById(R.id.lv_select_family);
		sa = new SimpleAdapter(
				SelectFamily.this, 
				list, 
				R.layout.select_family_lv_item,
				new String[]{"familyUsername", "img"},
				new int[]{R.id.tv_select_family_lv_item, R.id.iv_select_family_lv_item});
		lvFamily.setAdapter(sa);
	}
	
	//图标与文本的点击动作
	public void clickListeners(View v){
		switch (v.getId()){
		case R.id.iv_select_family_back:
			onBackPressed();
			break;
		}
	}
	
	@Override
	public void TaskCompleted(Object result) {
		if(cpd != null && cpd.isShowing()){
			cpd.dismiss();
		}
		if(result == null){
			Toast.makeText(SelectFamily.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}else{
			try {
				JSONObject jsonObj1 = new JSONObject(result.toString());
				// returnCode 1 fills the list from "familyUserInfo"; any other code only shows the
				// server's "str" message. The adapter is refreshed either way, and exceptions are
				// ignored.
				switch(jsonObj1.getInt("returnCode")){
				case 1:
					JSONArray jsonArr = jsonObj1.getJSONArray("familyUserInfo");
					for(int i = 0; i < jsonArr.length(); i++){
						JSONObject jsonObj2 = jsonArr.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("familyUsername", jsonObj2.getString("familyUsername"));
						int temp = jsonObj2.getInt("familyUserId");
						map.put("familyUserId", temp);
						// For example, with a "familyUserId" extra of 7, only the member whose id
						// is 7 gets the tick image and the others get null.
						if(temp == iFamilyUserID){
							map.put("img", R.drawable.tick);
						}else{
							map.put("img", null);
						}
						list.add(map);
					}
					break;
				default:
					Toast.makeText(SelectFamily.this, jsonObj1.getString("str"), Toast.LENGTH_SHORT).show();
					break;
				}
				sa.notifyDataSetChanged();
			} catch (Exception e) {
				
			}
		}
	}

}
