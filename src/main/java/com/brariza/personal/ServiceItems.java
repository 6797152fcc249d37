/*
 * Shows one web page in a WebView with a back icon, and applies the shared brightness setting and
 * analytics session tracking on each resume and pause.
 */
package com.brariza.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brariza.utils.ChangeBrightness;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

public class ServiceItems extends Activity {

	private WebView wvContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_items);
		wvContent = (WebView) findViewById(R.id.wv_service_items);
		wvContent.loadUrl("https://www.service-site.example/Index/page/title/service.html");
		wvContent.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Takes a View in the way layout-declared click handlers do. Only the back icon is handled,
	 * and it acts like the system back key.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_service_items_back:
			onBackPressed();
			break;

		default:
			break;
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

}
