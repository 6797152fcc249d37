/*
 * Lists reminder rows, pairing each label from the when array with a reminder time by position.
 * The constructor copies beforeBreakfastTime, beforeLaunchTime and beforeDinnerTime from the first
 * BeforeTimeData into a three-slot array. Row 0 therefore shows the first label with the breakfast
 * time, and the next two rows follow in the same order. getView reuses inflated rows through a
 * ViewHolder kept in the view tag.
 */
package com.brariza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brariza.data.BeforeTimeData;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 测量设备——设置测量提醒时间界面Adapter
 * 
 */
public class TimeAdapter extends BaseAdapter {

	private Context context; // 上下文
	private String[] when; // 用餐时间
	private List<BeforeTimeData> time = new ArrayList<BeforeTimeData>();
	private String[] mytime = new String[3];

	// 构造方法
	public TimeAdapter(Context context, String[] when,
			List<BeforeTimeData> time) {
		super();
		this.context = context;
		this.when = when;
		// The list must hold at least one entry, since get(0) runs here; only that first entry is
		// ever read.
		this.time = time;
		mytime = new String[3];
		mytime[0] = this.time.get(0).beforeBreakfastTime;
		mytime[1] = this.time.get(0).beforeLaunchTime;
		mytime[2] = this.time.get(0).beforeDinnerTime;
	}

	// 获取数量
	public int getCount() {
		return when.length; // 界面数量
	}

	// 获取该索引位置的项的对象
	public Object getItem(int position) {
		return position;
	}

	// 获取该索引位置的项的ID
	public long getItemId(int position) {

		return position;
	}

	@SuppressLint("InflateParams")
	// 获取一个View来显示数据
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.timeset_item, null);
			holder.dinner = (TextView) convertView
					.findViewById(R.id.iv_glocometer_lv_item_label);
			holder.whentime = (TextView) convertView
					.findViewById(R.id.tv_glocometer_lv_item_value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every bind, so a recycled row never keeps another row's values.
		holder.dinner.setText(when[position].toString()); // 三餐时间
		holder.whentime.setText(mytime[position].toString()); // 默认提醒时间

		return convertView;
	}

	private class ViewHolder {
		TextView dinner; // 三餐时间
		TextView whentime; // 默认提醒时间
	}

}
