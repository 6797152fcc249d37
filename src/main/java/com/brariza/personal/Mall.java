/*
 * Reuses ADActivity's web page screen for the mall; after ADActivity's onCreate sets up the
 * layout, the title text is replaced with mall_title.
 */
package com.brariza.personal;

import android.os.Bundle;
import android.widget.TextView;

import com.brariza.main.ADActivity;
import com.brimetra.brariza.R;

/**
 * 商城页面：与广告页面一样显示 "url" 的网页，只换标题
 */
public class Mall extends ADActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.tv_ad_title)).setText(R.string.mall_title);
	}
}
