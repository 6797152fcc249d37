/*
 * Binds a list of device maps to ListView rows and reuses row views through a ViewHolder stored as
 * each row's tag. Each map supplies an image address, an identifier shown in a formatted label, a
 * name, a type and an optional list of user maps. getView fills a fixed pair of member slots from
 * that user list and puts a placeholder text in any slot that has no user.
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
import com.brimetra.brariza.R;

import java.util.List;
import java.util.Map;

/**
 * 设备列表适配器：设备图片、标签、名称、型号和绑定的两个成员位置
 */
public class DevicesManagerAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Rows are read straight from this list on every call, so the list's size is the row count and
	 * changes show only after the caller notifies the adapter.
	 */
	private List<Map<String, Object>> list;
	private ImageLoaderUtils ilu;

	public DevicesManagerAdapter(Context context, List<Map<String, Object>> list) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.ilu = new ImageLoaderUtils(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and searched with findViewById; a recycled row gets its
		// holder back from the tag set below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.devices_manager_lv_item, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_devices_manager_lv_item_img);
			holder.tvLabel = (TextView) convertView
					.findViewById(R.id.tv_devices_manager_lv_item_label);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_devices_manager_lv_item_name);
			holder.tvType = (TextView) convertView
					.findViewById(R.id.tv_devices_manager_lv_item_type);
			holder.tvUser[0] = (TextView) convertView
					.findViewById(R.id.tv_devices_manager_lv_item_user1);
			holder.tvUser[1] = (TextView) convertView
					.findViewById(R.id.tv_devices_manager_lv_item_user2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);
		ilu.displayImage((String) map.get("deviceImageUrl"), holder.ivImage, -1);
		holder.tvLabel.setText(mContext.getString(R.string.devices_manager_label,
				map.get("deviceEid")));
		holder.tvName.setText((String) map.get("deviceName"));
		holder.tvType.setText(mContext.getString(R.string.devices_manager_type,
				map.get("deviceType")));

		// 每个设备固定两个成员位置，空位的名字为null
		List<Map<String, String>> users = (List<Map<String, String>>) map.get("users");
		for (int i = 0; i < holder.tvUser.length; i++) {
			// A null user list, or one shorter than the slot index, yields null. With one user,
			// slot 1 shows that user's name and slot 2 shows the placeholder, and users beyond the
			// second are never shown.
			String name = users != null && i < users.size() ? users.get(i).get(
					"familyUsername") : null;
			holder.tvUser[i].setText(mContext.getString(
					R.string.devices_manager_member, i + 1,
					name != null ? name : mContext
							.getString(R.string.devices_manager_member_none)));
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivImage;
		TextView tvLabel;
		TextView tvName;
		TextView tvType;
		/**
		 * Fixed length 2, and the loop in getView runs over this length, so it sets the number of
		 * member slots.
		 */
		TextView[] tvUser = new TextView[2];
	}
}
