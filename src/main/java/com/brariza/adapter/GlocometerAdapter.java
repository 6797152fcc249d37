/*
 * Lists blood sugar readings, one per row, with a meal-mode label, the time, the value in mmol/L
 * and a grade. The grade uses fasting limits (3.9–6.1) when mealMode is "1" and post-meal limits
 * (4.2–7.5) otherwise; low and high grades become clickable and open GlocometerInfo with the grade
 * text as the "keyword" extra. Rows reuse the weight details row layout, and the public position
 * field highlights one row.
 */
package com.brariza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brariza.data.GlocometerData;
import com.brariza.main.GlocometerInfo;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.List;

/**
 * 血糖数据列表适配器
 * 
 */
public class GlocometerAdapter extends BaseAdapter {
	private static final String TAG = "GlocometerAdapter";
	private List<GlocometerData> wds;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Index of the highlighted row; -1 highlights none. The caller sets it and must refresh the
	 * list itself.
	 */
	public int position = -1;

	public GlocometerAdapter(Context context, List<GlocometerData> wds) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.wds = wds;
	}

	@Override
	public int getCount() {

		return wds.size();
	}

	@Override
	public Object getItem(int index) {
		return wds.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// The weight details layout is reused: meal mode goes in its time column, time in its
			// weight column, the value in its bmi column and the grade in its rate column.
			convertView = mInflater.inflate(
					R.layout.weight_details_lv_item, null);

			holder = new ViewHolder();
			holder.tvGrade = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_rate);
			holder.tvMealMode = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_time);
			holder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_weight);
			holder.tvSugar = (TextView) convertView
					.findViewById(R.id.tv_weight_details_lv_item_bmi);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogUtils.v(TAG, "wda getview");
		if (this.position == position) {
			holder.tvMealMode.setBackgroundColor(context.getResources().getColor(
					R.color.blue_blood_pressure_data_time_sel));
			holder.tvGrade.setBackgroundColor(context.getResources().getColor(
					R.color.yellow_blood_pressure_data_rate_sel));
			holder.tvTime.setBackgroundColor(context.getResources().getColor(
					R.color.red_blood_pressure_data_blood_pressure_sel));
			holder.tvSugar.setBackgroundColor(context.getResources().getColor(
					R.color.green_blood_pressure_data_pulse_sel));
		} else {
			holder.tvMealMode.setBackgroundColor(context.getResources().getColor(
					R.color.blue_blood_pressure_data_time));
			holder.tvGrade.setBackgroundColor(context.getResources().getColor(
					R.color.yellow_blood_pressure_data_rate));
			holder.tvTime.setBackgroundColor(context.getResources().getColor(
					R.color.red_blood_pressure_data_blood_pressure));
			holder.tvSugar.setBackgroundColor(context.getResources().getColor(
					R.color.green_blood_pressure_data_pulse));
		}

		// Set to the fasting label first and overwritten with the post-meal label in the else
		// branch below, so every row gets one of the two.
		holder.tvMealMode.setText(R.string.before_fining);
		// The value is read once and reused for both the text and the grade; mealMode must be
		// non-null because equals is called on it further down.
		float sugarValue = wds.get(position).booldSugarValue;
		// The unit is appended without a space: 5.6 becomes "5.6mmol/L".
		holder.tvSugar.setText(
				new StringBuilder(
						String.valueOf(sugarValue)).append(
						"mmol/L").toString());
		holder.tvTime.setText(String
				.valueOf(wds.get(position).time));
		// mealMode "1" 为空腹，其余为餐后
		if (wds.get(position).mealMode.equals("1")) {
			// sugarValue is a float, so the bounds are floats too and each edge stays in its band.
			if (sugarValue < 3.9f) {
				// Fasting example: 3.8 is low, 3.9 through 6.1 normal, 6.2 high. The low and high
				// listeners differ only in the keyword they send to GlocometerInfo.
				holder.tvGrade.setText("低血糖");
				holder.tvGrade.setClickable(true);
				holder.tvGrade.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Opens the info screen through the adapter's context, passing the grade
						// as the keyword extra.
						Intent intent = new Intent(context,
								GlocometerInfo.class);
						intent.putExtra("keyword", "低血糖");
						GlocometerAdapter.this.context.startActivity(intent);
					}
				});
				// Colours are set for each grade on every bind, so the text colour always matches
				// the current reading.
				holder.tvGrade.setTextColor(Color.rgb(0xFF,0xC3,0x00));
			} else if (3.9f <= sugarValue && sugarValue <= 6.1f) {
				holder.tvGrade.setText("正常");
				// Normal readings are not clickable; this is reapplied on each bind because the
				// row may have been clickable before it was recycled.
				holder.tvGrade.setClickable(false);
				holder.tvGrade.setTextColor(Color.rgb(0xFF, 0x69, 0x69));
			} else if (sugarValue > 6.1f) {
				holder.tvGrade.setText("高血糖");
				holder.tvGrade.setClickable(true);
				holder.tvGrade.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,
								GlocometerInfo.class);
						intent.putExtra("keyword", "高血糖");
						GlocometerAdapter.this.context.startActivity(intent);
					}
				});
				holder.tvGrade.setTextColor(Color.rgb(0xF6,0x39,0x07));
			}
		} else {
			holder.tvMealMode.setText(R.string.after_fining);
			// Post-meal example: 4.1 is low, 4.2 through 7.5 normal, 7.6 high.
			if (sugarValue < 4.2f) {
				holder.tvGrade.setText("低血糖");
				holder.tvGrade.setClickable(true);
				holder.tvGrade.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,
								GlocometerInfo.class);
						intent.putExtra("keyword", "低血糖");
						GlocometerAdapter.this.context.startActivity(intent);
					}
				});
				holder.tvGrade.setTextColor(Color.rgb(0xFF,0xC3,0x00));
			} else if (4.2f <= sugarValue && sugarValue <= 7.5f) {
				holder.tvGrade.setText("正常");
				holder.tvGrade.setClickable(false);
				holder.tvGrade.setTextColor(Color.rgb(0xFF, 0x69, 0x69));
			} else if (sugarValue > 7.5f) {
				holder.tvGrade.setText("高血糖");
				holder.tvGrade.setClickable(true);
				holder.tvGrade.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,
								GlocometerInfo.class);
						intent.putExtra("keyword", "高血糖");
						GlocometerAdapter.this.context.startActivity(intent);
					}
				});
				holder.tvGrade.setTextColor(Color.rgb(0xF6,0x39,0x07));
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView tvGrade;
		TextView tvMealMode;
		TextView tvTime;
		TextView tvSugar;
	}

}
