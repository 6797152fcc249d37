/*
 * Fills a ViewPager with one page per information category, taken from the list held in
 * DBInformation.title. When the view is created, it first shows the categories already held there
 * and then fetches new ones from the server in the background. A valid reply replaces
 * DBInformation.title and, if the fragment is still attached, rebuilds the pager.
 */
package com.brariza.information;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.brariza.adapter.InformationAdapter;
import com.brariza.data.DBInformation;
import com.brariza.data.InformationTitle;
import com.brariza.utils.APIURL;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.LogUtils;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯频道：每个资讯分类一页
 */
@SuppressLint("NewApi")
public class Information extends Fragment {

	private static final String TAG = "Information";

	private View v;

	/**
	 * 分类页面
	 */
	private ViewPager pager;

	private AsyncTask<String, Integer, Object> task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.information, container, false);
		pager = (ViewPager) v.findViewById(R.id.vp_information);
		// 先显示上次查询的分类，再向服务器请求
		showTitles();
		requestServer();
		return v;
	}

	/**
	 * 请求资讯分类，保存到DBInformation.title；界面已显示时刷新分类页面
	 */
	public void requestServer() {
		task = new AsyncTask<String, Integer, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				return HttpUtils.postMethod(APIURL.getInformationKnowledge, null, null);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A null result shows a network toast, but only while the fragment is attached,
				// because the toast uses getActivity.
				if (result == null) {
					if (isAdded()) {
						Toast.makeText(getActivity(), R.string.network_exception, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				try {
					JSONObject jsonObj = new JSONObject(result.toString());
					// Any other return code leaves the previous categories untouched.
					if (jsonObj.getInt("returnCode") != 1) {
						return;
					}
					JSONArray jsonArr = jsonObj.getJSONArray("titleDic");
					List<InformationTitle> titles = new ArrayList<InformationTitle>();
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject titleObj = jsonArr.getJSONObject(i);
						InformationTitle title = new InformationTitle();
						// The id is the position in the reply, so ids run 0, 1, 2 in server order.
						title.id = i;
						title.title = titleObj.getString("title");
						title.titleUrl = titleObj.getString("titleUrl");
						titles.add(title);
					}
					DBInformation.title = titles;
				} catch (Exception e) {
					LogUtils.v(TAG, "information json e = " + e.toString());
					return;
				}
				// The task can finish after the fragment has left its activity, so the pager is
				// rebuilt only while the fragment is added.
				if (isAdded() && pager != null) {
					showTitles();
				}
			}
		};
		// Below API 11 plain execute is used; otherwise the task runs on a newly created cached
		// thread pool.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	/**
	 * 按DBInformation.title生成分类页面
	 */
	private void showTitles() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (InformationTitle title : DBInformation.title) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("title", title.title);
			map.put("titleUrl", title.titleUrl);
			list.add(map);
		}
		// Passes the manager of fragments nested in this one to the pager adapter.
		pager.setAdapter(new InformationAdapter(getChildFragmentManager(), list));
	}
}
