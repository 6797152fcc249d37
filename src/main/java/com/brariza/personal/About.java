/*
 * Shows the installed app version on the About screen. The back icon returns through
 * onBackPressed, and each resume applies the brightness helper and reports the page to Umeng
 * analytics.
 */
package com.brariza.personal;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brariza.utils.ChangeBrightness;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于布拉瑞扎：应用名称和版本号
 */
public class About extends Activity {

	private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		tvVersion = (TextView) findViewById(R.id.tv_about_version);
		try {
			// The version comes from this package's own PackageInfo. On NameNotFoundException, the
			// version TextView keeps whatever text the layout gave it.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			tvVersion.setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_about_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the brightness change is applied again each time the screen
		// returns to the foreground.
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
