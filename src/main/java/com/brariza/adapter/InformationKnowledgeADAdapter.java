/*
 * Builds one clickable image page per map up front and serves those same views to a ViewPager.
 * Each page loads its image from "imageUrl" with a fallback drawable. Tapping a page opens
 * ADActivity with that page's "adUrl" as the "url" extra.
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
 * 资讯页广告Adapter，每个map含imageUrl和adUrl
 *
 */

@SuppressLint("InflateParams")
public class InformationKnowledgeADAdapter extends PagerAdapter {

	private ImageLoaderUtils ilu;

	/**
	 * Holds one view per input map, in input order, and getCount and the pager positions index
	 * this list directly.
	 */
	private List<View> listViews;

	private Context mContext;

	public InformationKnowledgeADAdapter(Context context,
			List<Map<String, String>> list) {
		LayoutInflater lf = LayoutInflater.from(context);
		mContext = context;

		listViews = new ArrayList<View>();
		ilu = new ImageLoaderUtils(context);

		for (int i = 0; i < list.size(); i++) {
			View view = lf.inflate(R.layout.information_knowledge_ad_item, null);

			ilu.displayImage(list.get(i).get("imageUrl"),
					(ImageView) view.findViewById(R.id.iv_information_knowledge_ad_item), R.drawable.brariza_ad);

			// 点击打开该页广告的地址
			final String url = list.get(i).get("adUrl");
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
		View view = listViews.get(position);
		// A View can have only one parent, so a cached page that is still attached elsewhere is
		// detached before it is added again.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the view from the pager but keeps it in listViews, so instantiateItem can reuse
		// it.
		container.removeView(listViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Compares by identity because instantiateItem returns the page view itself as its key.
		return view == object;
	}

}
