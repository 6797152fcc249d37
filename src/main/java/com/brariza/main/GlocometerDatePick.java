/*
 * Lets the user edit a start and an end time of day, received as "HH:mm" strings in the "start"
 * and "end" extras. Tapping r1 or r2 chooses which time the 24-hour TimePicker writes to. Save
 * returns both times as "start~end" under "returnTime" with result code 1, while back finishes
 * without a result.
 */
package com.brariza.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimetra.brariza.R;

public class GlocometerDatePick extends FragmentActivity implements View.OnClickListener {
	private ImageView back;
	private TextView timeTitle,save;
	private TimePicker timePicker;
	private RelativeLayout r1, r2;
	/**
	 * True while the picker edits the start time, false for the end time.
	 */
	private boolean whichIsSelected = true;
	private TextView tvStartTime, tvEndTime;
	private String startTime, endTime;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.glocomerter_date_pick);
		intent = getIntent();
		startTime = intent.getStringExtra("start");//接收传递来的时间
		endTime = intent.getStringExtra("end");
		initView();
	}

	private void initView() {
		// Expects a two-digit hour and a colon; for example, "07:30" gives hour 7 and minute 30,
		// and a shorter string throws.
		String hour = startTime.substring(0, 2);
		String minute = startTime.substring(3, 5);
		int startHour = Integer.parseInt(hour);
		System.out.println(startHour);
		int startMinute = Integer.parseInt(minute);
		System.out.println(startMinute);
		back = (ImageView) findViewById(R.id.iv_glocometer_title_back);
		back.setOnClickListener(this);
		timeTitle = (TextView) findViewById(R.id.tv_set_time);
		save = (TextView) findViewById(R.id.iv_glocometer_title_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GlocometerDatePick.this,GlocometerTimeSet.class);
				// The caller reads "returnTime" as the start and end texts joined by "~".
				intent.putExtra("returnTime", tvStartTime.getText().toString()+"~"+tvEndTime.getText().toString());
				System.out.println("时间选择返回的时间"+tvStartTime.getText().toString()+"~"+tvEndTime.getText().toString());
				setResult(1, intent);
				finish();
			}
		});
		r1 = (RelativeLayout) findViewById(R.id.r1);
		r2 = (RelativeLayout) findViewById(R.id.r2);
		r1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeTitle.setText("开始时间");
				whichIsSelected = true;
			}
		});
		r2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timeTitle.setText("结束时间");
				whichIsSelected = false;
			}
		});
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);//设置时间样式
		timePicker.setCurrentHour(startHour);//设置时间的小时数
		timePicker.setCurrentMinute(startMinute);//设置时间的分钟数
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minuteOfHour) {
				String hour, minute;
				// Zero-pads both fields; for example, 9:05 becomes "09:05", matching the format
				// parsed on entry.
				if (hourOfDay < 10) {
					hour = "0" + String.valueOf(hourOfDay);
				} else {
					hour = String.valueOf(hourOfDay);
				}
				if (minuteOfHour < 10) {
					minute = "0" + String.valueOf(minuteOfHour);
				} else {
					minute = String.valueOf(minuteOfHour);
				}
				String changedTime = hour + ":" + minute;
				if (whichIsSelected) {
					tvStartTime.setText(changedTime);
				} else {
					tvEndTime.setText(changedTime);
				}
			}
		});
		// The picker listener reads these fields only when the time changes later, so assigning
		// them after registration still comes first.
		tvStartTime = (TextView) findViewById(R.id.set_start_time);
		tvEndTime = (TextView) findViewById(R.id.set_end_time);
		tvStartTime.setText(startTime);
		tvEndTime.setText(endTime);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_glocometer_title_back:
			finish();
			break;
		default:
			break;
		}
	}
}
