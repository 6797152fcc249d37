/*
 * Loads, edits and saves six meal time windows, three before meals and three after. onCreate runs
 * initView, which wires six rows and starts a load. TaskCompleted(Object) fills both the time
 * fields and the matching text views from the reply. Tapping row N splits its stored window into
 * start and end and opens GlocometerDatePick with request code N. onActivityResult writes the
 * returned window back into field N and view N. The save button reads the six views, not the
 * fields, into one JSON object and posts it through AsyncTask2Utils; the reply comes back in
 * TaskCompleted(Object, int) with flag SYNCSEND.
 */
package com.brariza.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.utils.AsyncTask2Utils;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GlocometerTimeSet extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted,View.OnClickListener,AsyncTask2Utils.AsyncTaskCompleted2{
	private final static String TAG = "GlocometerTimeSet";
	/**
	 * Rows r1 to r6 pair with text views tv1 to tv6, fields time1 to time6 and request codes 1 to
	 * 6; changing one part of a slot means changing all four.
	 */
	private RelativeLayout r1;
	private RelativeLayout r2;
	private RelativeLayout r3;
	private RelativeLayout r4;
	private RelativeLayout r5;
	private RelativeLayout r6;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	/**
	 * Null until a load returns a nonzero count or a picker returns a value. onClick checks for
	 * null before it splits the string.
	 */
	private String time1;
	private String time2;
	private String time3;
	private String time4;
	private String time5;
	private String time6;
	private ImageView back;
	private TextView save;
	private CustomProgressDialog cpd;
	/**
	 * Flags that AsyncTask2Utils hands back to TaskCompleted(Object, int), so one callback can
	 * tell the requests apart.
	 */
	private static final int SYNCGET = 2;
	private static final int SYNCSEND = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glocometer_time_set);
		initView();
		
		
	}
	private void initView() {
		tv1=(TextView) findViewById(R.id.tv_before_time);
		tv2=(TextView) findViewById(R.id.tv_lunch_time);
		tv3=(TextView) findViewById(R.id.tv_dinner_time);
		tv4=(TextView) findViewById(R.id.tv_before_time_after);
		tv5=(TextView) findViewById(R.id.tv_lunch_time_after);
		tv6=(TextView) findViewById(R.id.tv_dinner_time_after);
		save=(TextView) findViewById(R.id.iv_glocometer_title_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The six values come from the text views, so what is sent is whatever is on
				// screen, whether loaded or picked.
				JSONObject jsonObject=new JSONObject();;
				try {
					jsonObject.put("beforeBreakfastTime", tv1.getText().toString());
					jsonObject.put("beforeLaunchTime", tv2.getText().toString());
					jsonObject.put("beforeDinnerTime", tv3.getText().toString());
					jsonObject.put("afterBreakfastTime", tv4.getText().toString());
					jsonObject.put("afterLaunchTime", tv5.getText().toString());
					jsonObject.put("afterDinnerTime", tv6.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				 // This request shows no progress dialog of its own. The dismiss under SYNCSEND
				 // only closes one that is still open from the load.
				 new AsyncTask2Utils(GlocometerTimeSet.this,
		                    "https://www.healthapp.example/index.php/Proxynew/setxtnodetime.html",
		                    new String[] {"loginUserId", "familyUserId", "mealTimeSettingDic"},
		                    new String[] {BRARIZAApplication.UserID, BRARIZAApplication.familyUserId,jsonObject.toString()}, SYNCSEND).requestService(AsyncTask2Utils.POSTREQUEST);
			}
		});
		tv1.setText(time1);
		back=(ImageView) findViewById(R.id.iv_glocometer_title_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent().setClass(GlocometerTimeSet.this, Glocometer.class));
			}
		});
		r1=(RelativeLayout) findViewById(R.id.r1);
		r1.setOnClickListener(this);
		
		r2=(RelativeLayout) findViewById(R.id.r2);
		r2.setOnClickListener(this);
		
		r3=(RelativeLayout) findViewById(R.id.r3);
		r3.setOnClickListener(this);
		
		r4=(RelativeLayout) findViewById(R.id.r4);
		r4.setOnClickListener(this);
		
		r5=(RelativeLayout) findViewById(R.id.r5);
		r5.setOnClickListener(this);
		
		r6=(RelativeLayout) findViewById(R.id.r6);
		r6.setOnClickListener(this);
		
		// The load request goes out as soon as the views are wired. The start and length arguments
		// are not included in what is posted.
		requestData(BRARIZAApplication.UserID, BRARIZAApplication.familyUserId, 0, 40);
	}
	@Override
	public void TaskCompleted(Object result, int flag) {
		// A null result means the connection failed. The toast is shown whichever flag came back.
		if (result == null) // 网络连接失败
		{
			if (cpd != null && cpd.isShowing()) {
				cpd.dismiss();
			}
			Toast.makeText(this,R.string.network_exception, Toast.LENGTH_SHORT)
	                .show();
		}
		else
		{
		switch (flag) {
      case SYNCGET:
          LogUtils.v(TAG, "getweight = " + result.toString());
          break;
      
		// Closes any open dialog, then hands the raw reply to whetherSendSuccess to show the
		// server's message.
		case SYNCSEND:
			if (cpd != null && cpd.isShowing()) {
				cpd.dismiss();
			}
			LogUtils.v(TAG, "sendweight = " + result.toString());
			whetherSendSuccess(result.toString());

			break;
		

		default:
			break;
		}
		}
	}
	/**
	 * Parses the reply and shows its "str" text as a toast. If parsing fails or the key is absent,
	 * nothing is shown.
	 */
	private void whetherSendSuccess(String result) {
		
		try {
			JSONObject json=new JSONObject(result);
			 Toast.makeText(GlocometerTimeSet.this, json.getString("str"), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
		
	}
	private void requestData(String userId, String familyId, int start, int length) {
		// The dialog is kept in cpd so that whichever callback finishes first can close it.
		cpd = CustomProgressDialog.createDialog(GlocometerTimeSet.this);
		cpd.show();
		new AsyncTaskUtils(GlocometerTimeSet.this,
			  "https://www.healthapp.example/index.php/Proxynew/getxtnodetime.html",
			  new String[] {"loginUserId", "familyUserId"},
		      new String[] {userId, familyId}).requestService(AsyncTaskUtils.POSTREQUEST);
	}
	
	@Override
	public void TaskCompleted(Object result) {
		// The dialog is dismissed first so it closes on every outcome, including a parse error
		// further down.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		 if(result == null)  // 网络连接失败
	        {
	            Toast.makeText(GlocometerTimeSet.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
	        }
	        else  // 网络连接成功
	        {
	            try
	            {
	                JSONObject jsonObj = new JSONObject(result.toString());
	                // A returnCode other than 1 shows the server's "str" message. A count of 0
	                // shows the no-data message and leaves all six fields null.
	                if(jsonObj.getInt("returnCode") == 1)
	                {
	                    int count = jsonObj.getInt("count");
	                    if(count == 0)
	                    {
	                        Toast.makeText(GlocometerTimeSet.this, R.string.no_data, Toast.LENGTH_SHORT).show();
	                    }
	                    else
	                    {
	                        // All six keys are required; if one is missing, getString throws, the
	                        // catch prints it, and the fields read before it keep their new values
	                        // while the views keep their old text.
	                        JSONObject json= jsonObj.getJSONObject("mealTimeSettingDic");
	                        int length=json.length();
	                        System.out.println(length);
	                        time1=json.getString("beforeBreakfastTime");
	                        time2=json.getString("beforeLaunchTime");
	                        time3=json.getString("beforeDinnerTime");
	                        time4=json.getString("afterBreakfastTime");
	                        time5=json.getString("afterLaunchTime");
	                        time6=json.getString("afterDinnerTime");
	                        
	                        tv1.setText(time1);
	                        tv2.setText(time2);
	                        tv3.setText(time3);
	                        tv4.setText(time4);
	                        tv5.setText(time5);
	                        tv6.setText(time6);
	                        
	                        
	                    }                       
	                }         
	                else
	                {
	                 Toast.makeText(GlocometerTimeSet.this, jsonObj.getString("str"), Toast.LENGTH_SHORT).show();   
	                }
	                
	            }catch(Exception e){
	                e.printStackTrace();
	            }
	        }
		
	}
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
	      case R.id.r1:	
	    	  // The window must be at least 11 characters with a one-character separator at index
	    	  // 5. For example, "07:00-09:00" gives start "07:00" and end "09:00". A shorter
	    	  // string makes substring throw.
	    	  if (time1!=null) {
	    		  String  start=time1.substring(0, 5);
					String   end=time1.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					// Request code 1 routes the picker's answer back to slot 1 in
					// onActivityResult.
					startActivityForResult(intent, 1);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
	    	  
			break;
	      case R.id.r2:
	    	  if (time2!=null) {
	    		  String  start=time2.substring(0, 5);
					String   end=time2.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					startActivityForResult(intent, 2);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
	    	  
		break;
	      case R.id.r3:
	    	  if (time3!=null) {
	    		  String  start=time3.substring(0, 5);
					String   end=time3.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					startActivityForResult(intent, 3);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
	    	  
	    	
		    break;
	      case R.id.r4:
	    	  if (time4!=null) {
	    		  String  start=time4.substring(0, 5);
					String   end=time4.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					startActivityForResult(intent, 4);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
	    	  
		   break;
	      case R.id.r5:
	    	  if (time5!=null) {
	    		  String  start=time5.substring(0, 5);
					String   end=time5.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					startActivityForResult(intent, 5);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
		   break;
	      case R.id.r6:
	    	  if (time6!=null) {
	    		  String  start=time6.substring(0, 5);
					String   end=time6.substring(6, 11);
					Intent intent=new Intent(this, GlocometerDatePick.class);
					intent.putExtra("start", start);
					intent.putExtra("end", end);
					startActivityForResult(intent, 6);
			}else {
				Toast.makeText(getApplicationContext(), "时间获取有误！", Toast.LENGTH_LONG).show();
			}
	    	  
		   break;
		
		default:
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 is applied; any other code leaves the slot unchanged. The returned
		// string becomes both the field and the shown text, so a later tap splits the new value.
		if (requestCode==1&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time1 = time;
			tv1.setText(time);
		}
		
		else if (requestCode==2&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time2 = time;
			tv2.setText(time);
		}
		else if (requestCode==3&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time3 = time;
			tv3.setText(time);
		}
		else if (requestCode==4&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time4 = time;
			tv4.setText(time);
		}
		else if (requestCode==5&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time5 = time;
			tv5.setText(time);
		}
		else if (requestCode==6&&resultCode==1) {
			String time = data.getStringExtra("returnTime");
			time6 = time;
			tv6.setText(time);
		}
	}
	
}
