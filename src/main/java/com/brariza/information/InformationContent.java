/*
 * Displays an article web page whose address, share title and share text come from the launching
 * intent. A bottom dialog reports choices back through onDialogDone, which switches day or night
 * brightness or the text size, stores the choice in the "setting" preferences and applies it at
 * once. The share button sends the title and text through a system chooser.
 */
package com.brariza.information;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.brariza.dialogs.InformationContentBottomDialogFragment;
import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.ChangeBrightness;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 资讯内容页面：日间/夜间模式、字号和分享
 */
public class InformationContent extends FragmentActivity implements IDialogDoneListener {

	private WebView wvContent;
	private String shareTitle;
	private String shareContent;

	/**
	 * 小、中、大字号对应的缩放比例，下标为fontSize - 1
	 */
	private int[] iTextZoom = { 85, 100, 125 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_content);
		Intent intent = getIntent();
		shareTitle = intent.getStringExtra("shareTitle");
		shareContent = intent.getStringExtra("shareContent");
		wvContent = (WebView) findViewById(R.id.wv_information_content);
		// The zoom is set before loading, so the first render already uses the chosen size.
		setFontSize();
		wvContent.loadUrl(intent.getStringExtra("url"));
		wvContent.setBackgroundColor(getResources().getColor(R.color.white));
	}

	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_information_content_back:
			onBackPressed();
			break;
		case R.id.tv_information_content_setting:
			InformationContentBottomDialogFragment icbdf = new InformationContentBottomDialogFragment();
			icbdf.setBackground(getResources().getDrawable(R.drawable.transparent));
			icbdf.setFromBottom(true, R.style.fromBottomAnim);
			icbdf.show(getSupportFragmentManager(), "informationcontent");
			break;
		case R.id.tv_information_content_share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
			intent.putExtra(Intent.EXTRA_TEXT, shareContent);
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
			break;

		default:
			break;
		}
	}

	/**
	 * 按BRARIZAApplication.fontSize设置网页字号
	 */
	private void setFontSize() {
		int index = BRARIZAApplication.fontSize - 1;
		// An unset or out-of-range fontSize, such as 0, falls back to index 1, which is 100
		// percent.
		if (index < 0 || index >= iTextZoom.length) {
			index = 1;
		}
		wvContent.getSettings().setTextZoom(iTextZoom[index]);
	}

	/**
	 * 底部对话框的选择：1日间 2夜间 3小号 4中号 5大号字体
	 */
	@Override
	public void onDialogDone(int which, String result) {
		switch (which) {
		case 1:
		case 2:
			// Choice 2 turns the night flag on and choice 1 turns it off; the flag is then saved
			// and applied.
			BRARIZAApplication.isChangeBrightness = (which == 2);
			getSharedPreferences("setting", MODE_PRIVATE).edit()
					.putBoolean("isChangeBrightness", BRARIZAApplication.isChangeBrightness).commit();
			ChangeBrightness.change(this);
			break;
		case 3:
		case 4:
		case 5:
			// Choices 3, 4 and 5 map to fontSize 1, 2 and 3, so choice 4 becomes fontSize 2 and a
			// zoom of 100.
			BRARIZAApplication.fontSize = which - 2;
			getSharedPreferences("setting", MODE_PRIVATE).edit()
					.putInt("fontSize", BRARIZAApplication.fontSize).commit();
			setFontSize();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on every resume, so the current flag in BRARIZAApplication takes effect whenever
		// the screen comes back to the foreground.
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
