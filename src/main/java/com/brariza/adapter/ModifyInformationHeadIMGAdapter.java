/*
 * Backs a one-row list that shows a single head image from the address given at construction.
 * getCount is always 1, and getItem returns that address for any position.
 */
package com.brariza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brariza.utils.ImageLoaderUtils;
import com.brariza.views.RoundedImageView;
import com.brimetra.brariza.R;

/**
 * 只有一行的列表，显示给定地址（http://、file://或drawable://）的头像
 */
public class ModifyInformationHeadIMGAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ImageLoaderUtils ilu;
	/**
	 * Fixed at construction, so showing a different address needs a new adapter.
	 */
	private String url;

	public ModifyInformationHeadIMGAdapter(Context context, String url) {
		mInflater = LayoutInflater.from(context);
		ilu = new ImageLoaderUtils(context);
		this.url = url;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return url;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row view is inflated once and then reused, but the image view is looked up again on
		// every call because no holder is kept.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.modify_information_head_img_lv_item, null);
		}
		ilu.displayImage(url, (RoundedImageView) convertView
				.findViewById(R.id.riv_modify_information_head_img),
				R.drawable.user_head);
		return convertView;
	}
}
