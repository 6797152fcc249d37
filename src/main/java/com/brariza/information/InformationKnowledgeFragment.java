/*
 * Shows one title's page of knowledge articles: an ad image pager with dot indicators above a list
 * of sub-title rows, inside a pull-to-refresh scroll view. On start, a worker thread reads the
 * page last stored under the title in the "information" database, while an AsyncTask posts index
 * and length to the title's URL. Both results go through DataHandler, which parses the JSON into
 * listAD and listContent and refreshes the adapters. Pulling down asks again from offset 0 and
 * replaces the lists; pulling up asks for the next 20 rows and appends them. Only server answers
 * for offset 0 are saved, one row per title.
 */
package com.brariza.information;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brariza.adapter.InformationKnowledgeADAdapter;
import com.brariza.adapter.InformationKnowledgeContentAdapter;
import com.brariza.data.InformationData;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.LogUtils;
import com.brariza.utils.SystemOutUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 知识与资料Title页面
 * 
 * @typeName InformationKnowledgeFragment
 */
@SuppressLint({ "NewApi", "ShowToast" })
public class InformationKnowledgeFragment extends Fragment {

	/**
	 * view
	 */
	private View v;

	/**
	 * 请求服务器实例
	 */
	private AsyncTask<String, Integer, Object> task;

	/**
	 * 保存数据库
	 */
	private DbUtils db;

	/**
	 * 展示Title中的图片
	 */
	private ViewPager pager;

	/**
	 * 图片适配器
	 */
	private InformationKnowledgeADAdapter adapter;

	/**
	 * 当前的title位置
	 */
	private int position;

	/**
	 * 当前的title的URL
	 */
	private String url;

	/**
	 * 当前的标题文字
	 */
	private String title;

	/**
	 * 底部小圆点
	 */
	private LinearLayout llBottomIndicator;

	/**
	 * 广告的父布局
	 */
	private RelativeLayout rlAD;

	/**
	 * AD的LIst,图片的地址
	 */
	private List<Map<String, String>> listAD;

	/**
	 * 底部的小点
	 */
	private List<View> listViews;

	/**
	 * 图片位置计数
	 */
	private int iPIndex = 0;

	/**
	 * 列表位置计数
	 */
	private int index = 0;

	/**
	 * 标题的adapter
	 */
	private InformationKnowledgeContentAdapter ikca;

	/**
	 * 内容的map集合
	 */
	private List<Map<String, Object>> listContent;

	/**
	 * listView
	 */
	private ListView lvContent;

	/**
	 * 下拉刷新
	 */
	private PullToRefreshScrollView mPullToRefreshScrollView;

	/**
	 * 上下文
	 */
	private Context mContext;

	/**
	 * Toast消息
	 */
	private Toast toast;

	/**
	 * 日志TAG
	 */
	private static final String TAG = "InformationKnowledgeFragment";

	/**
	 * 下次处理数据前是否清空列表
	 */
	private boolean clearList;

	// The values go straight into fields rather than an arguments Bundle, so when the system
	// recreates the fragment only url comes back, through onSaveInstanceState and onCreate; title
	// and position keep their default values.
	public static InformationKnowledgeFragment newInstance(String url,
			String title, int position) {
		InformationKnowledgeFragment ikf = new InformationKnowledgeFragment();
		ikf.url = url;
		ikf.position = position;
		ikf.title = title;
		LogUtils.v(TAG, "InformationKnowledgeFragment newInstance");
		return ikf;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			SystemOutUtils.println("saveInstanceState url = " + url);
		}
		// The first page, offsets 0 to 19, is requested here before onCreateView runs; its answer
		// arrives later through onPostExecute.
		requestServer(0 + "", 20 + "");
	}

	@Override
	public void onAttach(Activity activity) {
		// The lists and the content adapter are made here, before onCreate and onCreateView,
		// because initViews hands ikca to the ListView and both the database read and the server
		// answer fill these lists.
		super.onAttach(activity);
		listViews = new ArrayList<View>();
		listContent = new ArrayList<Map<String, Object>>();
		listAD = new ArrayList<Map<String, String>>();
		ikca = new InformationKnowledgeContentAdapter(getActivity(),
				listContent);
		LogUtils.v(TAG, "information knowledge fragment onAttach");
	}

	/**
	 * 保存当前页面URL
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only url is saved, and onCreate reads it back under the same key.
		outState.putString("url", url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.information_knowledge, container, false);
		mContext = this.getActivity();
		// The order matters: initViews finds the widgets and makes the toast that setListeners and
		// the data paths use, and getDataBase needs mContext to be set first.
		initViews();
		setListeners();
		getDataBase();
		return v;
	}

	/**
	 * 获取数据库中的数据
	 */
	private void getDataBase() {
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// The database is read on this worker thread; DataHandler then runs on the UI thread,
				// where the ListView and the pager read the lists that it changes.
				if (db == null) {
					// Both this worker and SaveData create the database handle on first use, so
					// whichever runs first sets db.
					db = DbUtils.create(mContext, "information");
				}
				try {
					// findFirst gives null when no page has been stored for this title, and then
					// nothing is shown from the database.
					final InformationData knowledgeData = db
							.findFirst(Selector
									.from(InformationData.class)
									.where("title", "=",
											title));
					// The stored page is shown only until the server's first page comes, so it is
					// applied only to an empty list, under DataHandler's lock. clearList then makes
					// the next DataHandler call (the server's first page) replace the stored rows.
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							synchronized (InformationKnowledgeFragment.this) {
								if (knowledgeData != null && listContent.isEmpty()) {
									DataHandler(knowledgeData.content);
									clearList = true;
								}
							}
						}
					});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 请求服务器
	 * 
	 * @param index
	 *            起始位置
	 * @param length
	 *            请求条数
	 */
	private void requestServer(final String index, final String length) {
		// doInBackground ignores its params and posts the captured index and length; onPostExecute
		// treats a null result as a network failure.
		task = new AsyncTask<String, Integer, Object>() {

			@Override
			protected Object doInBackground(String... params) {
				
				return HttpUtils.postMethod(url, new String[] { "index",
						"length" }, new String[] { index, length });
			}

			@Override
			protected void onPostExecute(final Object result) {
				super.onPostExecute(result);
				if (result == null) {
					toast.setText(R.string.network_exception);
					toast.show();

					/** 请求数据失败后结束刷新 */
					if (mPullToRefreshScrollView.isRefreshing()) {
						mPullToRefreshScrollView.onRefreshComplete();
						lvContent.setEnabled(true);
					}
				} else {
					InformationData ikData = new InformationData();
					/** 保存到数据库中 */
					ikData.title = title;
					ikData.titleUrl = url;
					// The raw JSON text is stored as content, which getDataBase later passes back
					// to DataHandler unchanged.
					ikData.content = result.toString();

					// Parsed here on the UI thread, where the ListView and the pager read the lists.
					DataHandler(result);
					// Only the first page is kept: a later page would take its place at the next start.
					if ("0".equals(index)) {
						SaveData(ikData);
					}

				}
			}
		};
		// Below API 11 plain execute is used; from API 11 on, each request gets its own new cached
		// thread pool, so a pull can start while an earlier request is still out.
		if (Build.VERSION.SDK_INT < 11) {
			task.execute();
		} else {
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}
	}

	/** 保存到数据库中 */
	private void SaveData(InformationData ikData) {
		// Called from onPostExecute, so the delete and save run on the UI thread.
		LogUtils.v(TAG, "SaveData");
		if (db == null) {
			db = DbUtils.create(mContext, "information");
		}
		LogUtils.v(TAG, "save position = " + position);
		LogUtils.v(TAG, "save title = " + title);
		try {
			// Deleting every row with this title before saving keeps at most one stored page per
			// title, which is the row findFirst in getDataBase reads.
			db.delete(InformationData.class, WhereBuilder.b("title", "=", title));
			db.save(ikData);
			LogUtils.v(TAG, "information db delete and save");
		} catch (DbException e) {
			LogUtils.v(TAG, "information db e = " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * 处理从服务器传过来的数据
	 * 
	 * @param result
	 */
	private synchronized void DataHandler(final Object result) {
		// Both the stored page and the server's answers are handled here on the UI thread, so the
		// lists change where their adapters read them; the finally block then notifies both.
		int count;
		try {
			// getDataBase sets clearList after showing the stored page, and a pull down sets it
			// too, so the next page handled starts from empty lists; a pull up leaves it false and
			// its rows are appended.
			if (clearList) {
				clearList = false;
				listAD.clear();
				listContent.clear();
			}
			JSONObject jsonObj = new JSONObject(result.toString());
			// The JSON must hold an integer count; a parse failure jumps to the catch, and the
			// finally block still runs.
			count = jsonObj.getInt("count");
			LogUtils.v(TAG, "before if from end");

			/**
			 * 上拉加载更多
			 */
			if (mPullToRefreshScrollView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
				LogUtils.v(TAG, "from end");
				if (mPullToRefreshScrollView.isRefreshing()) {
					// runOnUiThread runs at once when it is called on the UI thread, as it is here
					// from onPostExecute or from getDataBase's runnable, so these steps happen in
					// order inside this call.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							mPullToRefreshScrollView.onRefreshComplete();
						}
					});
				}

			} else {// pull from start

				/**
				 * 设置广告图片
				 */
				if (!jsonObj.isNull("adDic")) {
					JSONArray jsonArr = jsonObj.getJSONArray("adDic");
					// Clearing first makes a new adDic replace the old ads: for example, three ads
					// followed by two give two pages, not five.
					listAD.clear();
					for (int i = 0; i < jsonArr.length(); i++) {
						/**
						 * 处理广告的地址
						 */
						JSONObject adObj = jsonArr.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("imageUrl", adObj.getString("imageUrl"));
						map.put("adUrl", adObj.getString("adUrl"));
						listAD.add(map);
					}
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							rlAD.setVisibility(View.VISIBLE);
						}

					});
				} else {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							rlAD.setVisibility(View.GONE);
						}
					});
				}
			}

			// With a count of 0 no rows are added: the pager gets a fresh adapter, the dots are
			// redrawn, and the method returns before the row data is read.
			if (count == 0) {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adapter = new InformationKnowledgeADAdapter(
								getActivity(), listAD);
						pager.setAdapter(adapter);
						ikca.notifyDataSetChanged();
						lvContent.setFocusable(false);
					}
				});
				addBottomIndicator();
				return;
			} else {

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A fresh adapter is built over the same listAD each time, so the ads
						// parsed above are shown.
						adapter = new InformationKnowledgeADAdapter(
								getActivity(), listAD);
						pager.setAdapter(adapter);
					}
				});
			}
			// The dots are rebuilt to match listAD's current size, which onPageSelected relies on
			// when it picks dots from listViews by page number.
			addBottomIndicator();

			// 跟Title中内容有关的处理
			if (jsonObj.isNull("subTItleDic")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						toast.setText(R.string.already_download_all);
						toast.show();
					}
				});
				return;
			}

			// 解析json集合
			JSONArray jsonArr = jsonObj.optJSONArray("subTItleDic");

			// The parsed page is added to listContent, which clearList empties before a first page.
			listContent.addAll(JSON.parseObject(
					jsonArr.toString(),
					new TypeReference<List<Map<String, Object>>>() {
					}));
		
			getActivity().runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					// The content adapter is replaced 300 ms later through a Handler on the UI
					// thread's looper, and this also re-enables the list that a pull down
					// disabled.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							LogUtils.v("postdelayed", "postdelayed count XXXX");
							ikca = new InformationKnowledgeContentAdapter(
									getActivity(), listContent);
							lvContent.setAdapter(ikca);
							ikca.notifyDataSetChanged();
							lvContent.setFocusable(false);
							lvContent.setEnabled(true);
						}
					}, 300L);
				}
			});

		} catch (Exception e) {

			// Any JSON or runtime error is only logged; rows added before the error stay in the
			// lists.
			LogUtils.v(TAG, "json e = " + e.toString());
			return;

		} finally {
			// This runs after every return above as well as after errors, so the adapters learn
			// of the changed lists and a pending pull always stops spinning, its rows taking taps
			// again, unless the user has left the screen meanwhile.
			ikca.notifyDataSetChanged();
			// adapter stays null until a page has set one on the pager.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (getActivity() != null && mPullToRefreshScrollView.isRefreshing()) {
				/** 下拉刷新结束 */
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						mPullToRefreshScrollView.onRefreshComplete();
						lvContent.setEnabled(true);
					}
				});
			}
		}

	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		rlAD = (RelativeLayout) v.findViewById(R.id.rl_information_knowledge_ad);
		// The toast is made once with empty text and reused through setText for every message.
		toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mPullToRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.ptrsv_information_knowledge);
		pager = (ViewPager) v
				.findViewById(R.id.gvp_information_knowledge);
		pager.setAdapter(adapter);
		lvContent = (ListView) v.findViewById(R.id.lv_information_knowledge_content);
		
		lvContent.setAdapter(ikca);
		lvContent.setFocusable(false);
		
		llBottomIndicator = (LinearLayout) v
				.findViewById(R.id.ll_information_knowledge_ad_indicator);
		addBottomIndicator();
	}

	/**
	 * 图片下面的小圆点
	 */
	private void addBottomIndicator() {
		/**
		 * 按广告数量动态添加指示点
		 */
		listViews.clear();
		// A new pager adapter or view starts on the first ad, so its dot is the marked one.
		iPIndex = 0;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Old dots are removed first so repeated calls never stack up: for example, two
				// calls with three ads still leave three dots.
				llBottomIndicator.removeAllViews();
				for (int i = 0; i < listAD.size(); i++) {
					View v = new View(mContext);
					// The sizes are in pixels: each dot is a 30 by 5 bar with 3-pixel margins and
					// 8 pixels below.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							30, 5);
					lp.setMargins(3, 3, 3, 8);
					v.setLayoutParams(lp);
					if (i == iPIndex) {
						v.setBackgroundColor(getResources().getColor(
								R.color.white));
					} else {
						v.setBackgroundColor(getResources().getColor(
								R.color.black));
					}
					listViews.add(v);
					llBottomIndicator.addView(v);
				}
			}
		});
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int arg0) {
				LogUtils.v(TAG, "onPageSelected = " + arg0);
				// The new page's dot turns white and the old one black; for example, moving from
				// page 0 to page 2 whitens dot 2, blackens dot 0 and sets iPIndex to 2.
				listViews.get(arg0)
						.setBackgroundColor(getResources().getColor(R.color.white));
				if (iPIndex != arg0) {
					listViews
							.get(iPIndex)
							.setBackgroundColor(
									getResources().getColor(R.color.black));

					iPIndex = arg0;
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				// Each row is expected to carry subTitleUrl, webUrl, subTitle and note, since
				// their values are read with toString directly.
				intent.setClass(mContext, InformationContent.class);
				/** 传递此条需要标题的URL地址 */
				intent.putExtra("url", listContent.get(pos).get("subTitleUrl")
						.toString());
				String shareUrl = listContent.get(pos).get("webUrl").toString();
				intent.putExtra("shareUrl", shareUrl);
				intent.putExtra("flag", "1");
				String subTitleImageUrl = null;
				// subTitleImageUrl is optional: without it, the imgUrl extra is null.
				if(listContent.get(pos).containsKey("subTitleImageUrl")){
					subTitleImageUrl = listContent.get(pos).get("subTitleImageUrl").toString();
				}
				intent.putExtra("imgUrl", subTitleImageUrl);
				intent.putExtra("shareTitle",  listContent.get(pos).get("subTitle")
						.toString());
				// The shared text is the note, a space, the share_text string and then shareUrl.
				intent.putExtra("shareContent",  listContent.get(pos).get("note")
						.toString() + " " + getString(R.string.share_text) +shareUrl);

				startActivity(intent);

			}

		});

		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// clearList is set after the request starts, but the answer comes back later on
				// the UI thread, so the flag is already true when DataHandler runs.
				requestServer(0 + "", 20 + "");
				lvContent.setEnabled(false);
				index = 0;
				clearList = true;
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// The offset grows by 20 with each pull up, to 20 and then 40, until a pull down
				// resets it to 0; these answers are never saved because their index is not "0".
				index += 20;
				requestServer(String.valueOf(index), 20 + "");
			}

		});

	}
}
