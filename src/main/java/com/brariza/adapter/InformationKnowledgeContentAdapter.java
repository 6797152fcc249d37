/*
 * Shows article rows of image, title and summary, read from the "subTitle", "note" and
 * "subTitleImageUrl" keys of each map. Rows reuse their child views through a ViewHolder kept in
 * the row tag. Every value passes through getString, so a missing key becomes empty text rather
 * than null.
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
 * 资讯文章列表适配器：图片、标题和摘要
 */
public class InformationKnowledgeContentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> list;
	private ImageLoaderUtils ilu;

	public InformationKnowledgeContentAdapter(Context context,
			List<Map<String, Object>> list) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated and searched for their children; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.information_knowledge_content_item, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_information_knowledge_content_item_img);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_information_knowledge_content_item_title);
			holder.tvNote = (TextView) convertView
					.findViewById(R.id.tv_information_knowledge_content_item_note);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = list.get(position);
		holder.tvTitle.setText(getString(map, "subTitle"));
		holder.tvNote.setText(getString(map, "note"));
		// A map with no image key passes the empty string here.
		ilu.displayImage(getString(map, "subTitleImageUrl"), holder.ivImage, -1);
		return convertView;
	}

	/**
	 * 缺少的键返回空串
	 */
	private static String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		// Any non-null value is turned into text with toString, so a numeric value such as 12
		// shows as "12".
		return value == null ? "" : value.toString();
	}

	static class ViewHolder {
		ImageView ivImage;
		TextView tvTitle;
		TextView tvNote;
	}
}
