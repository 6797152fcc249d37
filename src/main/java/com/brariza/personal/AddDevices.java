/*
 * Screen for binding a new device: the user picks one of two device types, enters a label and an
 * activation code, and these values plus the logged-in user ID are posted to the server.
 * clickListeners handles every tap and either switches the selected type or validates the input
 * and sends the request. The asynchronous result comes back through TaskCompleted. On returnCode 1
 * the screen opens DevicesManager and sets its static bRefresh flag so that list reloads.
 */
package com.brariza.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 类名：AddDevices
 * 功能：绑定设备界面
 */
@SuppressLint("ShowToast")
public class AddDevices extends Activity implements AsyncTaskUtils.AsyncTaskCompleted
{
    private static final String TAG = "AddDevices";
	
	private EditText etLabel; // 输入标签的控件
	
	private EditText etActivationCode; // 输入激活码的控件
	
	/**
	 * One Toast is created in initViews and reused, so a new message replaces the text of the one
	 * on screen instead of queueing another.
	 */
	private Toast toast; // Toast
	
	/**
	 * Sent as deviceName. It defaults to the blood pressure string in initViews and changes only
	 * when a type button is tapped.
	 */
	private String strDeviceName; // 设备名
	
	private CustomProgressDialog cpd; // 加载动画

	// 保存按钮的背景
	private int[] iBackground = { R.drawable.tv_today_sel,
			R.drawable.tv_month_sel };
	
	private int[] iButton = { R.id.tv_add_devices_blood_pressure,
			R.id.tv_add_devices_blood_sugar };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_devices);
		
		initViews();
	}
	
	/**
	 * 初始化UI界面的方法
	 */
	private void initViews()
	{
		etLabel = (EditText)findViewById(R.id.et_add_devices_label);
		
		etActivationCode = (EditText)findViewById(
				R.id.et_add_devices_activation_code);
		
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		strDeviceName = getString(R.string.blood_pressure_device);
	}
	
	@Override
    protected void onResume()
    {
        super.onResume();
        
        // 判断是否打开了自动调节亮度设置
        ChangeBrightness.change(AddDevices.this);
        
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        MobclickAgent.onPause(this);
    }
    
    /**
	 * 切换按钮背景的方法
	 */
	private void switchBtnBackground(int flag)
	{
		// flag is the index of the selected button (0 blood pressure, 1 blood sugar). That button
		// gets its own background and white text, and every other button gets a transparent
		// background and green text. A flag outside 0..1 deselects both.
		for (int i = 0; i < iButton.length; i++)
		{
			TextView tvTemp = (TextView)findViewById(iButton[i]);
			
			if (i == flag)
			{
				tvTemp.setBackgroundResource(iBackground[i]);
				
				tvTemp.setTextColor(getResources().getColor(R.color.white));
			}
			else
			{
				tvTemp.setBackgroundResource(R.drawable.transparent);
				
				tvTemp.setTextColor(getResources().getColor(R.color.green_title_bg));
			}
		}
	}
	
	/**
	 * 各个控件的点击事件方法
	 */
	public void clickListeners(View v)
	{
		switch (v.getId())
		{
		case R.id.iv_add_devices_back:
			startActivity(new Intent().setClass(AddDevices.this,
					DevicesManager.class));
			
			break;
			
		case R.id.tv_add_devices_blood_pressure:
			switchBtnBackground(0);
			
			strDeviceName = getString(R.string.blood_pressure_device);
			
			break;
			
		case R.id.tv_add_devices_blood_sugar:
			switchBtnBackground(1);
			
			strDeviceName = getString(R.string.blood_sugar_device);
			
			break;
			
		case R.id.btn_add_devices_submit:
			// The label is checked before the activation code, so when both are empty only the
			// label prompt appears. Whitespace-only input passes, since isEmpty only tests for
			// zero length.
			String strLabel = etLabel.getText().toString();
			
			if (TextUtils.isEmpty(strLabel))
			{
				toast.setText(R.string.enter_devices_label);
				toast.show();
				
				return;
			}
			
			String strActivationCode = etActivationCode.getText().toString();
			
			if (TextUtils.isEmpty(strActivationCode))
			{
				toast.setText(R.string.enter_activation_code);
				toast.show();
				
				return;
			}
			
			// 显示加载动画
			cpd = CustomProgressDialog.createDialog(AddDevices.this);
			cpd.show();
			
			// 访问服务器
			new AsyncTaskUtils(AddDevices.this,
					"https://www.health-service.example/index.php/Proxynew/adddevice.html", new String[] { 
					"loginUserId", "deviceName", "deviceId", "activeCode" },
					new String[] { BRARIZAApplication.UserID, strDeviceName,
					strLabel, strActivationCode }).requestService(AsyncTaskUtils.POSTREQUEST);
			
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void TaskCompleted(Object result)
	{
		if (cpd != null && cpd.isShowing())
		{
			cpd.dismiss();
		}
		
		// A null result stands for a failed request and shows the network-error message.
		if (result == null)
		{
			toast.setText(R.string.network_exception);
			toast.show();
			
			return;
		}
		
		LogUtils.v(TAG, "Add devices result = " + result.toString());
		
		try
		{
			JSONObject jsonObj1 = new JSONObject(result.toString());
			
			int iReturn = jsonObj1.getInt("returnCode");
			
			// Only returnCode 1 leads back to the list. Whatever the code, the server's str
			// message is shown afterwards; a missing key or malformed JSON is caught and nothing
			// is shown.
			if (iReturn == 1)
			{
				// 返回操作
				getBack();
			}
			
			toast.setText(jsonObj1.getString("str"));
			toast.show();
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
		startActivity(new Intent().setClass(AddDevices.this,
				DevicesManager.class));
		
		// 刷新Activity
		DevicesManager.bRefresh = true;
	}
}
