/*
 * Sets a ListView's layout height to fit all its rows, so it stops scrolling itself, typically
 * inside another scroller. The first method measures every row and the second multiplies the first
 * row's height.
 */
package com.brariza.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ShowListViewAllItem {
	public static void showListViewAllItem(ListView lv){
		ListAdapter la = lv.getAdapter();
		if(la == null)
			return;
		int totalHeight = 0;
		for(int i = 0;i < la.getCount();i++){
			View listItem = la.getView(i, null, lv);
			// Measuring with zero specs (UNSPECIFIED) makes each row report its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams param = lv.getLayoutParams();
		// Dividers sit only between rows, so three rows of 100 px with 2 px dividers give 300 + 2
		// × 2 = 304.
		param.height = totalHeight + lv.getDividerHeight() * (lv.getCount() - 1);
		lv.setLayoutParams(param);
	}
	// 取第一项的高度，相乘
	public static void showListViewAllItem2(ListView lv){
		ListAdapter la = lv.getAdapter();
		if(la == null)
			return;
		int totalHeight = 0;
		if(la.getCount() != 0){
			View listItem = la.getView(0, null, lv);
			listItem.measure(0, 0);
			// Five rows of 100 px give 100 * 5 = 500 here.
			totalHeight += listItem.getMeasuredHeight() * la.getCount();
		}
		ViewGroup.LayoutParams param = lv.getLayoutParams();
		param.height = totalHeight + lv.getDividerHeight() * (lv.getCount() - 1);
		lv.setLayoutParams(param);
	}
}
