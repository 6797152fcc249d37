/*
 * Shows the glocometer_time_set layout and holds no state or logic of its own.
 */
package com.brariza.main;

import android.app.Activity;
import android.os.Bundle;

import com.brimetra.brariza.R;

public class TestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glocometer_time_set);
	}
}
