/*
 * Collects a feedback message and a contact string from two text fields and posts them to the
 * feedback endpoint through AsyncTaskUtils. The request also carries the logged-in user and
 * selected family-member fields held in BRARIZAApplication. A send shows a progress dialog first.
 * TaskCompleted, which AsyncTaskUtils calls with the response, closes the dialog and reports a
 * null result as a network error.
 */
package com.brariza.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.AsyncTaskUtils.AsyncTaskCompleted;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

public class Feedback extends Activity implements AsyncTaskCompleted{
	private static final String TAG = "Feedback";
	private EditText etTips, etContact;
	private CustomProgressDialog cpd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initViews();
	}
	
	private void initViews(){
		etTips = (EditText) findViewById(R.id.et_feedback_tips);
		etContact = (EditText) findViewById(R.id.et_feedback_contact_information);
	}
	
	/**
	 * Bound by name from the layout. Send checks tips before contact, so if both are empty only
	 * the tips prompt appears.
	 */
	public void clickListeners(View v){
		switch(v.getId()){
		case R.id.iv_feedback_back:
			startActivity(new Intent().setClass(Feedback.this, Setting.class));
			break;
		case R.id.tv_feedback_send:
			String strTips = etTips.getText().toString();
			if(TextUtils.isEmpty(strTips)){
				Toast.makeText(this, R.string.input_your_tips, Toast.LENGTH_SHORT).show();
			}else{
				String strContact = etContact.getText().toString();
				if(TextUtils.isEmpty(strContact)){
					Toast.makeText(this, R.string.input_your_contact_information, Toast.LENGTH_SHORT).show();
				}else{
					cpd = CustomProgressDialog.createDialog(Feedback.this);
					cpd.show();
					// Keys and values are paired by index, so key i is sent with value i. Both
					// arrays must keep the same order and length when a field is added.
					new AsyncTaskUtils(Feedback.this, "https://www.app.example/index.php/Proxynewnew/feedback.html", 
							new String[]{"loginUserId", "familyUserId", "familyUsername", "feedbackContent",
								"contactInfo"}, 
							new String[]{BRARIZAApplication.UserID, BRARIZAApplication.familyUserId, BRARIZAApplication.familyUsername,
								strTips, strContact}).requestService(AsyncTaskUtils.POSTREQUEST);
				}
				
			}
			break;
		}
	}

	@Override
	public void TaskCompleted(Object result) {
		// The dismiss runs only if a dialog was created and is still showing. A callback that
		// arrives after the dialog was closed does nothing here.
		if(cpd != null)if(cpd.isShowing())cpd.dismiss();
		if(result == null){
			Toast.makeText(Feedback.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}else{
			// A non-null reply is only logged and not parsed, so nothing is shown to the user.
			LogUtils.v(TAG, "feedback result = "+result.toString());
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(Feedback.this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
