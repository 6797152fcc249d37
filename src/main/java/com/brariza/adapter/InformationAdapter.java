/*
 * Feeds a ViewPager one InformationKnowledgeFragment per map in the list, built from that map's
 * "titleUrl" and "title" entries plus its index, and uses "title" as the page title.
 */
package com.brariza.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brariza.information.InformationKnowledgeFragment;

import java.util.List;
import java.util.Map;

public class InformationAdapter extends FragmentPagerAdapter {

	private List<Map<String, String>> list;

	public InformationAdapter(FragmentManager fm,
			List<Map<String, String>> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int index) {
		// Both keys must be present in every map, since calling toString on a missing entry
		// throws.
		return InformationKnowledgeFragment.newInstance(list.get(index)
				.get("titleUrl").toString(), list.get(index).get("title")
				.toString(), index);

	}

	@Override
	public CharSequence getPageTitle(int index) {

		return list.get(index).get("title").toString();

	}

	@Override
	public int getCount() {
		return list.size();
	}

}
