/*
 * Screen for one device's family bindings. It is driven entirely by the static BindFamilyData that
 * DevicesManager fills before opening it. One list shows the device label (EID) and name; a second
 * list shows the family slots, and tapping a slot opens SelectFamily with its position and user
 * ID. Each onResume rebuilds the slot rows from BindFamilyData.list. The bind button posts the
 * filled slots as a JSON array, while the unbind button asks for confirmation before posting a
 * reset request. Both responses reach the same TaskCompleted, which returns to DevicesManager with
 * its refresh flag set when returnCode is 1.
 */
package com.brariza.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.brariza.data.BindFamilyData;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 类名：BindFamilies
 * 功能：绑定家属界面
 */
public class BindFamilies extends FragmentActivity implements
	AsyncTaskUtils.AsyncTaskCompleted, ISimpleDialogListener
{
    private static final String TAG = "BindFamilies";
	
	private ListView lvDevice; // 显示设备信息的ListView控件
	
	private ListView lvFamilies; // 显示家属信息的ListView控件
	
	private SimpleAdapter saFamily; // 用于控制lvFamilies的Adapter
	
	private CustomProgressDialog cpd; // 加载动画
	
	// 用于存储家属信息的List
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_families);
		
		initViews();
		
		setListeners();
	}
	
	/**
	 * 为控件绑定监听器的方法
	 */
	private void setListeners()
	{
		lvFamilies.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// 传递选中Item的数据至SelectFamily
				Intent intent = new Intent().setClass(BindFamilies.this,
						SelectFamily.class);
				intent.putExtra("position", position);
				Object obj =  list.get(position).get("familyUserId");
				// familyUserId is null for an empty slot, and that case is passed on as -1. A
				// non-numeric ID would make Integer.valueOf throw NumberFormatException.
				if(obj == null){
				    intent.putExtra("familyUserId", -1);
				}else{
				    intent.putExtra("familyUserId", 
	                        Integer.valueOf(obj.toString()));
				}
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 初始化UI界面的方法
	 */
	private void initViews()
	{
		lvFamilies = (ListView)findViewById(R.id.lv_bind_families);
		
		lvDevice = (ListView)findViewById(R.id.lv_bind_families_device);
		
		// Device rows are built only once here, so they show BindFamilyData's device fields as
		// they were when this activity was created.
		SimpleAdapter saDevice = new SimpleAdapter(this, getDeviceData(),
				R.layout.bind_families_device_lv_item,
				new String[] { "label", "value" },
				new int[] { R.id.tv_bind_families_device_lv_item_label,
				R.id.tv_bind_families_device_lv_item_value });
		
		lvDevice.setAdapter(saDevice);
		
		saFamily = new SimpleAdapter(this, list,
				R.layout.bind_families_lv_item, new String[] { "label",
				"family" }, new int[] { R.id.tv_bind_families_lv_item_1,
				R.id.tv_bind_families_lv_item_families });
		
		lvFamilies.setAdapter(saFamily);
	}
	
	/**
	 * 获取设备数据
	 */
	private List<Map<String, String>> getDeviceData()
	{
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("label", getString(R.string.devices_label));
		map.put("value", BindFamilyData.strDeviceEID);
		
		list.add(map);
		
		map = new HashMap<String, String>();
		map.put("label", getString(R.string.devices_name));
		map.put("value", BindFamilyData.strDeviceName);
		
		list.add(map);

		return list;
	}
	
	/**
	 * 获取家属信息的方法
	 */
	private void getData()
	{
		// Appends one row per slot without clearing first; onResume clears list before calling
		// this, so rows are not duplicated. Labels are numbered from 1 (the second slot gets the
		// user string followed by 2), and an empty slot has a null family.
		for (int i=0; i<BindFamilyData.list.size(); i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put("label", getString(R.string.user) + (i + 1));
			map.put("family", BindFamilyData.list.get(i).get("familyUsername"));
			map.put("familyUserId",  BindFamilyData.list.get(i).get("familyUserId"));
			
			list.add(map);
		}
	}
	
	/**
	 * 各个控件的点击事件方法
	 */
	public void clickListeners(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_bind_families_back:
			startActivity(new Intent().setClass(BindFamilies.this,
					DevicesManager.class));
			
			break;
			
		case R.id.tv_bind_families_bind:
			// 显示加载动画
			cpd = CustomProgressDialog.createDialog(BindFamilies.this);
			cpd.show();
			
			JSONStringer jsonCon = null;  
			
			try 
			{  
				// Builds an array of only the filled slots. With slots {"7","u1"} and {null,null}
				// the result is [{"familyUserId":"7","familyUsername":"u1"}], with the ID quoted
				// because the maps store strings. With no filled slot the array is [].
				jsonCon = new JSONStringer();  
				jsonCon.array();  
				
				for (int i = 0; i < BindFamilyData.list.size(); i++) 
				{  
					Map<String, String> map = BindFamilyData.list.get(i);
					
					// A slot counts as filled only when both its ID and its name are present.
					if(map.get("familyUserId") == null || 
                            map.get("familyUsername") == null){
					    continue;
					}
					
					jsonCon.object();  
					jsonCon.key("familyUserId").value(map.get("familyUserId"));
					jsonCon.key("familyUsername").value(map.get("familyUsername")); 
					jsonCon.endObject(); 
				}  
				
				jsonCon.endArray();  
				LogUtils.v(TAG, "jsonarray = " + jsonCon.toString());
			} 
			catch (JSONException e) 
			{  
				e.printStackTrace();
			}
			
			// 访问服务器
			new AsyncTaskUtils(BindFamilies.this,
					"https://www.health-service.example/index.php/Proxynew/changeuseridtodevice.html", 
					new String[] { "loginUserId", "deviceName", "deviceId", 
					"familyUserIdArray" }, new String[] { BRARIZAApplication.UserID, 
					BindFamilyData.strDeviceName, BindFamilyData.strDeviceID,
					jsonCon.toString() }).requestService(AsyncTaskUtils.POSTREQUEST);
			
			break;
			
		case R.id.btn_bind_families_unbind:
		    //弹出dialog提示框
		    SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.confirm_unbind)
                    .setPositiveButtonText(R.string.confirm)
                    .setNegativeButtonText(R.string.cancel)
                    .show();
		    break;
			
		default:
			break;
		}
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        // Rebuilt on every resume so that changes made to BindFamilyData.list while another screen
        // was in front are shown.
        list.clear();
        getData();
        saFamily.notifyDataSetChanged();
        
        // 判断是否打开了自动调节亮度设置
        ChangeBrightness.change(BindFamilies.this);
        
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void TaskCompleted(Object result)
    {
    	if (cpd != null && cpd.isShowing())
		{
			cpd.dismiss();
		}
    	
    	// Handles both the bind and the reset response; a null result means the request failed.
    	if (result == null)
    	{
    		Toast.makeText(BindFamilies.this, R.string.network_exception,
    				Toast.LENGTH_SHORT).show();
    		
    		return;
    	}
    	
    	LogUtils.v(TAG, "bind family result = " + result.toString());
    	
		try
		{
			JSONObject jsonObj1 = new JSONObject(result.toString());
			
			// The server message is shown before returnCode is read, so it appears even when the
			// code is missing or is not 1. A parse error before this point shows nothing.
			Toast.makeText(BindFamilies.this, jsonObj1.getString("str"),
					Toast.LENGTH_SHORT).show();
			
			int iReturn = jsonObj1.getInt("returnCode");
			
			// returnCode 1 from either request sends the user back to DevicesManager and marks its
			// list for reload.
			if (iReturn == 1)
			{
				// 返回操作
				getBack();
			}
		}
		catch (Exception e)
		{
			
		}
    }
	
	/**
	 * 返回操作
	 */
	private void getBack()
	{
		startActivity(new Intent().setClass(BindFamilies.this,
				DevicesManager.class));
		
		// 刷新Activity
		DevicesManager.bRefresh = true;
	}

    @Override
    public void onPositiveButtonClicked(int requestCode)
    {
        // Reuses the dialog from an earlier bind tap if there is one, otherwise creates it, so
        // TaskCompleted has a dialog to dismiss.
        if(cpd == null)
        {
            cpd = CustomProgressDialog.createDialog(BindFamilies.this);
        }
        cpd.show();
        
        // Sends only the user ID and the device ID. The response goes through TaskCompleted just
        // like a bind response.
        new AsyncTaskUtils( BindFamilies.this, 
                "https://www.health-service.example/Proxynew/resetdevice.html", 
                new String[] { 
                "loginUserId", "deviceId"}, new String[] { 
                BRARIZAApplication.UserID, BindFamilyData.strDeviceID }).
                requestService(AsyncTaskUtils.POSTREQUEST);
        
    }

    /**
     * Cancelling the dialog sends nothing and leaves the bindings as they were.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode)
    {
        
    }
}
