/*
 * Binds family members, each a map of string fields, to list rows showing a head image, a sex
 * icon, a name, a relation and blood pressure and blood sugar tags. The head image is loaded
 * asynchronously by the shared Universal Image Loader singleton with a default head picture as
 * placeholder, and a listener fades in each image URI the first time it finishes loading for this
 * adapter. Rows are recycled through a ViewHolder stored in the view tag.
 */
package com.brariza.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brariza.utils.LogUtils;
import com.brariza.views.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brimetra.brariza.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 家庭成员列表适配器
 * 
 */
public class MembersManagerAdapter extends BaseAdapter {

	private static final String TAG = "MembersManagerAdapter";
	private List<Map<String, String>> list;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	/**
	 * Built once in the constructor and shared by every row.
	 */
	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public MembersManagerAdapter(Context context,
			List<Map<String, String>> list) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton; it is initialised only when needed, so an
		// earlier configuration is kept.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		// user_head is shown while loading, when the URI is empty and when loading fails; results
		// are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_head)
				.showImageForEmptyUri(R.drawable.user_head)
				.showImageOnFail(R.drawable.user_head).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true).build();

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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtils.v(TAG, "getview" + position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.members_manager_lv_item,
					null);

			holder = new ViewHolder();
			holder.rivUser = (RoundedImageView) convertView
					.findViewById(R.id.riv_members_manager_img);
			holder.ivSex = (ImageView) convertView
					.findViewById(R.id.iv_members_manager_sex);
			holder.ivBloodPressure = (ImageView) convertView
					.findViewById(R.id.iv_members_manager_blood_pressure);
			holder.ivWeight = (ImageView) convertView
					.findViewById(R.id.iv_members_manager_weight);
			holder.ivBloodSugar = (ImageView) convertView
					.findViewById(R.id.iv_members_manager_blood_sugar);
			holder.ivIntelligentWristLoop = (ImageView) convertView
					.findViewById(R.id.iv_members_manager_intelligent_wrist_loop);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_members_manager_name);
			holder.tvRelation = (TextView) convertView
					.findViewById(R.id.tv_members_manager_relation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The image arrives later from the loader; until then the row shows the loading
		// placeholder.
		imageLoader.displayImage(list.get(position).get("familyUserHeadImageUrl")
				.toString(), holder.rivUser, options, animateFirstListener);
		
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric value; 1 shows
		// the male icon and any other number the female one.
		switch (Integer.valueOf(list.get(position).get("familyUserSex"))) {
		case 1:
			holder.ivSex.setImageResource(R.drawable.male);
			break;
		default:
			holder.ivSex.setImageResource(R.drawable.female);
			break;
		}
		
		holder.tvName.setText(list.get(position).get("familyUsername").toString());
		// 1 means measured and any other number means not measured; the blood sugar tag below
		// follows the same rule.
		switch (Integer.valueOf(list.get(position).get("bloodPressureTag"))) {
		case 1:
			//监测过
			holder.ivBloodPressure.setImageResource(R.drawable.tag_blood_pressure_yes);
			break;

		default:
			//未监测过
			holder.ivBloodPressure.setImageResource(R.drawable.tag_blood_pressure_no);
			break;
		}
		
		switch (Integer.valueOf(list.get(position).get("bloodSugarTag"))) {
		case 1:
			//监测过
			holder.ivBloodSugar.setImageResource(R.drawable.tag_blood_sugar_yes);
			break;

		default:
			//未监测过
			holder.ivBloodSugar.setImageResource(R.drawable.tag_blood_sugar_no);
			break;
		}
		
		// Relation tags "1" to "6" map to fixed strings; anything else, such as "0" or "7", shows
		// other.
		String tag = list.get(position).get("familyUserRelationTag").toString();
		if(tag.equals("1")){
			holder.tvRelation.setText(R.string.house_holder);
		}else if(tag.equals("2")){
			holder.tvRelation.setText(R.string.spouse);
		}else if(tag.equals("3")){
			holder.tvRelation.setText(R.string.child);
		}else if(tag.equals("4")){
			holder.tvRelation.setText(R.string.parent);
		}else if(tag.equals("5")){
			holder.tvRelation.setText(R.string.female_parents_in_law);
		}else if(tag.equals("6")){
			holder.tvRelation.setText(R.string.male_parents_in_law);
		}else{
			holder.tvRelation.setText(R.string.other);
		}
		return convertView;
	}

	static class ViewHolder {
		RoundedImageView rivUser;
		ImageView ivSex;
		ImageView ivBloodPressure;
		ImageView ivWeight;
		ImageView ivBloodSugar;
		ImageView ivIntelligentWristLoop;
		TextView tvName;
		TextView tvRelation;
	}

	/**
	 * Remembers which URIs it has already faded in, so an image animates only on its first
	 * completed load and is shown directly when the row is rebound.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Synchronized, so each contains and add call is atomic; it grows by one entry per
		 * distinct URI and is never cleared.
		 */
		List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A null bitmap means there is nothing to show, so there is no fade and the URI is not
			// recorded; e.g. the first load of a URI fades over 500 ms and later loads do not.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
