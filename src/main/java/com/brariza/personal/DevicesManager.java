/*
 * Device list screen. It fetches the logged-in user's devices from the server with a GET request
 * and parses each device, with up to two family users, into maps. The maps are shown through
 * DevicesManagerAdapter inside a pull-to-refresh scroll view. A reload happens on create, on
 * pull-down, and on resume when the static bRefresh flag has been set by AddDevices or
 * BindFamilies. Tapping a device copies its ID, EID, name and two family slots into the static
 * BindFamilyData and opens BindFamilies, which reads them from there.
 */
package com.brariza.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brariza.adapter.DevicesManagerAdapter;
import com.brariza.data.BindFamilyData;
import com.brariza.main.MainActivity;
import com.brariza.utils.AsyncTaskUtils;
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
 * 类名：DevicesManager
 * 功能：设备管理界面
 */
public class DevicesManager extends Activity implements AsyncTaskUtils.AsyncTaskCompleted
{
    private static final String TAG = "DevicesManager";
	
	private PullToRefreshScrollView mPullToRefreshScrollView; // 下拉刷新控件
	
	private ListView lvDevices; // 显示设备的ListView控件
	
	private DevicesManagerAdapter dma; // 用于控制lvDevices的Adapter
	
	private CustomProgressDialog cpd; // 加载动画
	
	// 用于存储设备信息的集合
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	/**
	 * Static so other screens can request a reload without a reference to this activity. It is
	 * read in onResume and reset to false after a non-empty device list is parsed.
	 */
	public static boolean bRefresh = false; // 标志是否刷新Activity
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_manager);
		
		initViews();
		
		// Must follow initViews, because requestServer reads mPullToRefreshScrollView and
		// TaskCompleted notifies dma.
		requestServer();
		
		setListeners();
	}
	
	/**
	 * 为控件绑定监听器的方法
	 */
	private void setListeners()
	{
		lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The cast holds because TaskCompleted always stores a List of two maps under
				// users.
				List<Map<String, String>> listUsers =
						(List<Map<String, String>>)list.get(position).get("users");
				
				// A fresh list of copied maps, so changes BindFamilies makes to the slots do not
				// touch the maps held in this screen's list.
				BindFamilyData.list = new ArrayList<Map<String, String>>();
				
				// 将信息保存到BindFamilyData中的list
				for (int i=0; i<listUsers.size(); i++)
				{
					Map<String, String> map = new HashMap<String, String>();
					map.put("familyUserId", 
					        listUsers.get(i).get("familyUserId"));
					
					map.put("familyUsername", 
					        listUsers.get(i).get("familyUsername"));
					BindFamilyData.list.add(map);
				}
				
				// The device fields and the slot list must all be set before startActivity,
				// because BindFamilies reads them in onCreate and onResume.
				BindFamilyData.strDeviceID = list.get(position).get("deviceId")
						.toString();
				
				BindFamilyData.strDeviceName = list.get(position)
						.get("deviceName").toString();
				
				BindFamilyData.strDeviceEID = list.get(position)
                        .get("deviceEid").toString();
				
				// 点击后进入绑定家属界面
				startActivity(new Intent().setClass(DevicesManager.this,
						BindFamilies.class));
			}
		});
		
		mPullToRefreshScrollView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>()
		{

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView)
			{
				// The request completes asynchronously, so clearing the list right after starting
				// it still happens before the response rows are appended. The pull view's own
				// indicator stands in for the progress dialog here.
				requestServer();
				
				list.clear();
				
				dma.notifyDataSetChanged();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) 
			{
			    
			}
		});
	}
	
	/**
	 * 初始化UI界面的方法
	 */
	private void initViews()
	{
		mPullToRefreshScrollView = 
			(PullToRefreshScrollView) findViewById(
			R.id.ptrsv_devices_manager);
		
		lvDevices = (ListView)findViewById(R.id.lv_devices_manager);
		
		dma = new DevicesManagerAdapter(DevicesManager.this, list);
		
		lvDevices.setAdapter(dma);
	}
	
	/**
	 * 向服务器请求信息的方法
	 */
	private void requestServer()
	{
		// During a pull-down refresh the pull view already shows progress, so the dialog is shown
		// only for loads started from onCreate and onResume.
		if (!mPullToRefreshScrollView.isRefreshing())
		{
			// 显示加载动画
			cpd = CustomProgressDialog.createDialog(DevicesManager.this);
			cpd.show();
		}
		
		// 访问服务器
		new AsyncTaskUtils(DevicesManager.this, 
				"https://www.health-service.example/index.php/Proxynew/devicelistuser.html", new String[] { 
				"loginUserId" }, new String[] { BRARIZAApplication.UserID })
				.requestService(AsyncTaskUtils.GETREQUEST);
	}
	
	/**
	 * 各个控件的点击事件方法
	 */
	public void clickListeners(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_devices_manager_back:
			startActivity(new Intent().setClass(DevicesManager.this,
					MainActivity.class));
			
			break;
			
		case R.id.tv_devices_manager_add:
			// 添加新设备
			startActivity(new Intent().setClass(DevicesManager.this,
					AddDevices.class));
			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void TaskCompleted(Object result)
	{
		// 销毁加载动画
		if (cpd != null && cpd.isShowing())
		{
			cpd.dismiss();
		}
		
		// 无论结果如何都结束下拉刷新
		if (mPullToRefreshScrollView.isRefreshing())
		{
			mPullToRefreshScrollView.onRefreshComplete();
		}
			
		if (result == null)
		{
			Toast.makeText(DevicesManager.this, R.string.network_exception,
					Toast.LENGTH_SHORT).show();
			
			return;
		}
		
		LogUtils.v(TAG, "device manager result = " + result.toString());
		
		try
		{
			JSONObject jsonObj1 = new JSONObject(result.toString());
			
			int iReturn = jsonObj1.getInt("returnCode");
			
			if (iReturn == 1)
			{
				JSONArray jsonArr = jsonObj1.getJSONArray("deviceListDic");
				
				// Rows are appended to list, which callers clear before requesting. With an empty
				// array nothing is added, the adapter is not notified, and bRefresh keeps its
				// value.
				if (jsonArr.length() != 0)
				{
					// 将返回信息保存到集合
					for (int i=0; i<jsonArr.length(); i++)
					{
						JSONObject jsonObj2 = jsonArr.getJSONObject(i);
						
						Map<String, Object> map = new HashMap<String, Object>();
						
						// getString throws JSONException when a field is missing, which ends
						// parsing in the catch block below.
						map.put("deviceId", jsonObj2.getString("deviceId"));
						
						map.put("deviceEid", jsonObj2.getString("deviceEid"));
						
						map.put("deviceName", jsonObj2.getString("deviceName"));
						
						map.put("deviceType", jsonObj2.getString("deviceType"));
						
						map.put("deviceImageUrl", jsonObj2.getString("deviceImageUrl"));
						
						// optJSONArray returns null when familyUserListDic is absent or is not an
						// array, and that case takes the else branch.
						JSONArray jsonUserArr = 
						        jsonObj2.optJSONArray("familyUserListDic");
						
						// 每个设备固定保存两个家属位置，空位用null填充
						if(jsonUserArr != null){
						    List<Map<String, String>> listUser = new ArrayList<Map<String, String>>();
						    
						    // There are always two slots. optJSONObject returns null past the end
						    // of the array, so a one-user array gives [user, {null,null}], and any
						    // users beyond the second are dropped.
						    for (int j=0; j<2; j++){
						        JSONObject jsonObj3 = jsonUserArr.optJSONObject(j);
						        if(jsonObj3 != null){
						            Map<String, String> mapUsers = new HashMap<String, String>();
	                                
	                                mapUsers.put("familyUserId", 
	                                        jsonObj3.getString("familyUserId"));
	                                
	                                mapUsers.put("familyUsername", 
	                                        jsonObj3.getString("familyUsername"));
	                                
	                                listUser.add(mapUsers);
						        }else{
						            Map<String, String> mapUsers = new HashMap<String, String>();
	                                
	                                mapUsers.put("familyUserId", 
	                                        null);
	                                
	                                mapUsers.put("familyUsername", 
	                                        null);
	                                
	                                listUser.add(mapUsers);
						        }
						    }
						    
						    map.put("users", listUser);
						}else{
						    // Without a user array both slots are empty, which keeps users the
						    // same shape for the item click handler and for BindFamilies.
						    List<Map<String, String>> listUser = new ArrayList<Map<String, String>>();
						    for (int j=0; j<2; j++){  
						          Map<String, String> mapUsers = new HashMap<String, String>();
                              
	                              mapUsers.put("familyUserId", 
	                                          null);
	                              
	                              mapUsers.put("familyUsername", 
	                                          null);
	                              
	                              listUser.add(mapUsers);
						     }
						    
						    map.put("users", listUser);
						}
						
						list.add(map);
					}
					
					// The adapter is notified once, after all rows have been added, rather than
					// once per row.
					dma.notifyDataSetChanged();
					
					// 是否需要刷新
					bRefresh = false;
					
					ShowListViewAllItem.showListViewAllItem(lvDevices);
				}
				
				if (mPullToRefreshScrollView.isRefreshing())
				{
					mPullToRefreshScrollView.onRefreshComplete();
				}
			}
			else
			{
				// Any returnCode other than 1 is shown as the network-error message.
				Toast.makeText(DevicesManager.this, R.string.
						network_exception, Toast.LENGTH_SHORT).show();
			}
		}
		catch (Exception e)
		{
			LogUtils.v(TAG, e.toString());
		}
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        // 如果需要，重新加载数据
        if (bRefresh)
        {
        	// When the flag is set, the list is emptied and reloaded. The response arrives after
        	// this method returns, so the clear still comes before the new rows.
        	requestServer();
        	
        	list.clear();
        	
        	dma.notifyDataSetChanged();
        }
        
        // 判断是否打开了自动调节亮度设置
        ChangeBrightness.change(DevicesManager.this);
        
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        MobclickAgent.onPause(this);
    }
}
