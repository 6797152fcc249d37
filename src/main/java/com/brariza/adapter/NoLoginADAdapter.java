/*
 * Pages advertisement images in a ViewPager, with one inflated view for each map in the list given
 * to the constructor. The constructor builds every page up front. It loads each image from
 * adImageUrl, with a placeholder drawable, and attaches a click listener that opens ADActivity
 * with adLinkUrl as the "url" extra. The paging callbacks then only add and remove these prebuilt
 * views, and they identify a page by the view object itself.
 */
package com.brariza.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brariza.main.ADActivity;
import com.brariza.utils.ImageLoaderUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 登录界面广告页Adapter
 *
 */

@SuppressLint("InflateParams")
public class NoLoginADAdapter extends PagerAdapter {
	private static final String TAG = "NoLoginADAdapter";

	private ImageLoaderUtils ilu;

	private List<View> listViews;
	/**
	 * This field is static, so the listeners of every instance start activities from the context
	 * given to the most recently built adapter.
	 */
	private static Context mContext;

	public NoLoginADAdapter(Context context, List<Map<String, String>> list) {
		LayoutInflater lf = LayoutInflater.from(context);
		mContext = context;

		listViews = new ArrayList<View>();
		ilu = new ImageLoaderUtils(context);

		for (int i = 0; i < list.size(); i++) {
			View view = lf.inflate(R.layout.information_knowledge_ad_item, null);

			ilu.displayImage(list.get(i).get("adImageUrl"),
					(ImageView) view.findViewById(R.id.iv_information_knowledge_ad_item), R.drawable.brariza_ad);

			// The URL is read once per page and captured by the listener; each map needs this key,
			// because toString on a missing value throws.
			final String url = list.get(i).get("adLinkUrl").toString();
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mContext, ADActivity.class);
					intent.putExtra("url", url);
					mContext.startActivity(intent);
				}
			});

			listViews.add(view);
		}
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		try {
			container.addView(listViews.get(position), 0);
		} catch (Exception e) {
			// the view is still attached elsewhere: detach it and retry
			((ViewGroup) listViews
					.get(position).getParent()).removeView(listViews.get(position));
			container.addView(listViews.get(position), 0);
		}
		return listViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(listViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The identity check works because instantiateItem returns the page view itself as the key
		// object.
		return view == object;
	}

}
