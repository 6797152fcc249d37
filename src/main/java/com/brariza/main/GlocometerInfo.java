/*
 * Shows a list of articles for a search keyword passed in the launching intent. onCreate reads the
 * keyword, builds the views, then posts the keyword to the search service. The reply comes back
 * asynchronously in TaskCompleted, which turns the JSON array into one map per row and attaches a
 * new adapter. A row tap then reads that same list by position to build the intent for the article
 * reader, so clicks only work once a response has filled the list.
 */
package com.brariza.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.adapter.InformationKnowledgeContentAdapter;
import com.brariza.information.InformationContent;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class description : 血糖相关资讯
 */

public class GlocometerInfo extends FragmentActivity implements
		AsyncTaskUtils.AsyncTaskCompleted {
	private TextView showTitle;
	private InformationKnowledgeContentAdapter adapter;
	/**
	 * Null until the first non-empty response arrives. Row positions index this list directly
	 * because the adapter is built from this same instance.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Holds the row map built most recently; TaskCompleted assigns a fresh HashMap to it for every
	 * row.
	 */
	private Map<String, Object> maps;
	private ListView listView;
	private CustomProgressDialog cpd;
	private ImageView back;
	private String keyWord;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before initView, which calls equals on keyWord; if the extra is missing
		// the value is null and that call throws.
		keyWord = getIntent().getStringExtra("keyword");
		setContentView(R.layout.glocometer_info);
		initView();
		requestService();

	}

	private void initView() {
		back = (ImageView) findViewById(R.id.iv_glocometer_title_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a new Glocometer activity rather than finishing this one, so this screen
				// stays on the back stack.
				startActivity(new Intent().setClass(GlocometerInfo.this,
						Glocometer.class));
			}
		});
		showTitle = (TextView) findViewById(R.id.iv_glocometer_title);
		// An exact match on the first literal gives the first title; any other keyword, including
		// an empty one, falls through to the second title.
		if (keyWord.equals("高血糖")) {
			showTitle.setText("\"高血糖\"相关资讯");
		}

		else

		{
			showTitle.setText("\"低血糖\"相关资讯");
		}

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(GlocometerInfo.this, InformationContent.class);
				// arg2 is the tapped position, and it is used to index list directly; this only
				// holds while the adapter shows list in the same order.
				intent.putExtra("url",
						list.get(arg2).get("subTitleUrl").toString());
				String shareUrl = list.get(arg2).get("webUrl").toString();
				intent.putExtra("shareUrl", shareUrl);
				String imgUrl = null;
				Map<String, Object> maps = list.get(arg2);
				// Articles without an image have no such key, so imgUrl stays null and is passed
				// as a null extra.
				if (maps.containsKey("subTitleImageUrl")) {
					imgUrl = list.get(arg2).get("subTitleImageUrl").toString();
				}
				intent.putExtra("flag", "2");
				intent.putExtra("imgUrl", imgUrl);
				intent.putExtra("shareTitle", list.get(arg2).get("subTitle")
						.toString());
				// Joins the note, a space, the shared text resource and the share URL; for example
				// a note "N" with share URL "U" gives "N " + share_text + "U".
				intent.putExtra(
						"shareContent",
						list.get(arg2).get("note").toString()
								+ " "
								+ getString(R.string.share_text)
								+ shareUrl);
				startActivity(intent);
			}
		});
	}

	private void requestService() {
		cpd = CustomProgressDialog.createDialog(this);
		cpd.show();

		// Posts the keyword with searchType fixed at "1"; AsyncTaskUtils calls TaskCompleted on
		// this activity when the request ends.
		new AsyncTaskUtils(
				GlocometerInfo.this,
				"https://www.healthapp.example/index.php/Proxynew/getsearchlist.html",
				new String[] { "keyword", "searchType" },
				new String[] { keyWord, "1" }).requestService(AsyncTaskUtils.POSTREQUEST);
	}

	@Override
	public void TaskCompleted(Object result) {
		// The dialog is dismissed before the result is checked so it closes on failure and on
		// success alike.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
		// A null result is how a failed connection is signalled; the list is left as it was.
		if (result == null) // 网络连接失败
		{
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else { // 网络连接成功
			System.out.println("GlocometerInforesult = " + result.toString());
			try {
				JSONObject jsonObj = new JSONObject(result.toString());
				// The array key is read exactly as spelled; if it is absent, getJSONArray throws
				// and the catch below ends processing.
				JSONArray jsonArr = jsonObj.getJSONArray("subTItleDic");
				int length = jsonArr.length();
				// An empty array returns early, so the previous list and adapter (if any) stay on
				// screen and no message is shown.
				if (length == 0)
					return;
				list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj1 = jsonArr.getJSONObject(i);
					// A new map for each row keeps rows from sharing one map object.
					maps = new HashMap<String, Object>();
					// Every one of these keys is required; a single missing key throws, the catch
					// abandons the whole response, and no adapter is set.
					String newsId = jsonObj1.getString("newsId");
					String subTitle = jsonObj1.getString("subTitle");
					String note = jsonObj1.getString("note");
					System.out.println("note" + note);
					String subTitleUrl = jsonObj1.getString("subTitleUrl");
					String webUrl = jsonObj1.getString("webUrl");
					String type = jsonObj1.getString("type");
					if (jsonObj1.has("subTitleImageUrl")) {// 没有图片的资讯不带这一项
						maps.put("subTitleImageUrl", jsonObj1.getString("subTitleImageUrl"));
					}
					maps.put("subTitle", subTitle);
					maps.put("note", note);
					maps.put("newsId", newsId);
					maps.put("subTitleUrl", subTitleUrl);
					maps.put("webUrl", webUrl);
					maps.put("type", type);
					list.add(maps);
				}
				// A new adapter is created for every response rather than updating the old one.
				adapter = new InformationKnowledgeContentAdapter(this, list);
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				System.out.println("list.size()" + list.size());
				System.out.println("----------------");
				System.out.println("146------list" + list);
			} catch (Exception e) {
			}

		}

	}
}
