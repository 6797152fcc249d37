/*
 * Shows the advertisement page named by the "url" intent extra in a WebView, with a back control.
 * The app's brightness setting is applied on each resume, and the analytics session calls are
 * paired in onResume and onPause.
 */
package com.brariza.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brariza.utils.ChangeBrightness;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 广告详情页面
 */
public class ADActivity extends Activity {

	private WebView wvContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_activity);
		wvContent = (WebView) findViewById(R.id.wv_ad);
		wvContent.loadUrl(getIntent().getStringExtra("url"));
		wvContent.setBackgroundColor(getResources().getColor(R.color.white));
	}

	/**
	 * Dispatches clicks by view id, and only the back control does anything.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_ad_back:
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
