/*
 * Hosts three tabs, information, main and personal, each with a custom bottom indicator whose icon
 * switches between an unselected and a selected image. onCreate loads the layout, starts a version
 * check and builds the tabs, and the tab listener keeps one indicator highlighted. Resume and
 * pause report to the analytics agent. The back key asks for confirmation before stopping the push
 * service and ending the process.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.brariza.personal.VersionCheck;
import com.brariza.services.PushService;
import com.brariza.utils.ChangeBrightness;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 主窗口<br>
 */
public class MainActivity extends FragmentActivity {

	public static int state = 0;

	private RelativeLayout[] rl;

	private TabHost tabHost;

	/**
	 * Row 0 holds unselected icons and row 1 selected ones; the column is the tab index, so the
	 * order must match the tabs: information, main, personal.
	 */
	private int[][] iTab = {
			{ R.drawable.bottom_tab_information_channel_unsel,
					R.drawable.bottom_tab_healthy_center_unsel,
					R.drawable.bottom_tab_bg_personal_center_unsel },
			{ R.drawable.bottom_tab_information_channel_sel,
					R.drawable.bottom_tab_healthy_center_sel,
					R.drawable.bottom_tab_bg_personal_center_sel } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Runs an update check each time the activity is created, with the last argument passed as
		// false.
		VersionCheck.check(this, "https://www.update-host.example/index.php/Proxynew/version.html", false);
		initViews();
	}

	/**
	 * 初始化窗口
	 */
	@SuppressLint("InflateParams")
	private void initViews() {

		rl = new RelativeLayout[3];

		// Each indicator is inflated without a parent and starts with its unselected icon.
		for (int i = 0; i < 3; i++) {
			rl[i] = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.bottom_tab, null);
			((ImageView) rl[i].findViewById(R.id.iv_bottom_tab))
					.setImageResource(iTab[0][i]);
		}

		tabHost = (TabHost) findViewById(R.id.tabhost);// 找到TabHost
		// Required before addTab because the TabHost is found by id rather than supplied by a
		// TabActivity.
		tabHost.setup();// 初始化
		tabHost.addTab(tabHost.newTabSpec("information")// 创建选项卡
				.setIndicator(rl[0])// 设置标签
				.setContent(R.id.fm_information));// 设置内容

		tabHost.addTab(tabHost.newTabSpec("main")// 创建选项卡
				.setIndicator(rl[1])// 设置标签
				.setContent(R.id.fm_main));// 设置内容
		tabHost.addTab(tabHost.newTabSpec("personal")// 创建选项卡
				.setIndicator(rl[2])// 设置标签
				.setContent(R.id.fm_personal));// 设置内容

		((ImageView) rl[0].findViewById(R.id.iv_bottom_tab))
				.setImageResource(iTab[1][0]);

		// The first added tab is current at start, so its icon is highlighted by hand above. On
		// each change all icons are reset, then the one whose tag equals tabId is set; a tag
		// outside the three leaves none selected.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				initImageView();
				if (tabId.equals("information")) {
					((ImageView) rl[0].findViewById(R.id.iv_bottom_tab))
							.setImageResource(iTab[1][0]);
				}

				if (tabId.equals("main")) {
					((ImageView) rl[1].findViewById(R.id.iv_bottom_tab))
							.setImageResource(iTab[1][1]);
				}
				if (tabId.equals("personal")) {
					((ImageView) rl[2].findViewById(R.id.iv_bottom_tab))
							.setImageResource(iTab[1][2]);
				}
			}
		});
	}

	private void initImageView() {
		for(int i = 0 ;i < 3 ;i++){
			((ImageView) rl[i].findViewById(R.id.iv_bottom_tab))
			.setImageResource(iTab[0][i]);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		// Paired with the call in onPause for session tracking.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(R.string.confirm_quit_software)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The push service is stopped first because System.exit ends the
								// process without running further lifecycle callbacks.
								PushService.stopPush();
								System.exit(0);
							}
						}).create();
		// Tapping outside the dialog cancels it, the same as the negative button.
		ad.setCanceledOnTouchOutside(true);
		ad.show();

	}

}
