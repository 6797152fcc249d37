/*
 * Lists family members with a head image, a name and a tick mark on one chosen row. The public
 * position field marks that row, and callers change it and then notify the adapter so getView
 * redraws the ticks.
 */
package com.brariza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariza.utils.ImageLoaderUtils;
import com.brariza.views.RoundedImageView;
import com.brimetra.brariza.R;

import java.util.List;
import java.util.Map;

/**
 * 左侧菜单家庭成员列表适配器：头像和名字，选中的成员打勾
 */
public class MenuUserListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, String>> list;
	private ImageLoaderUtils ilu;

	/**
	 * 当前选中成员的位置
	 */
	public int position;

	public MenuUserListAdapter(Context context, List<Map<String, String>> list,
			int position) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.position = position;
		this.ilu = new ImageLoaderUtils(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.menu_user_list_item, null);
			holder = new ViewHolder();
			holder.rivHead = (RoundedImageView) convertView
					.findViewById(R.id.riv_menu_user_list_item_head);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_menu_user_list_item_name);
			holder.ivTick = (ImageView) convertView
					.findViewById(R.id.iv_menu_user_list_item_tick);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every call resets image, name and tick, so a recycled row keeps nothing from the row it
		// showed before.
		Map<String, String> map = list.get(index);
		ilu.displayImage(map.get("familyUserHeadImageUrl"), holder.rivHead,
				R.drawable.user_head);
		holder.tvName.setText(map.get("familyUsername"));
		// INVISIBLE rather than GONE keeps the tick's space, so names stay aligned whether or not
		// a row is ticked.
		holder.ivTick.setVisibility(index == position ? View.VISIBLE
				: View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		RoundedImageView rivHead;
		TextView tvName;
		ImageView ivTick;
	}
}
