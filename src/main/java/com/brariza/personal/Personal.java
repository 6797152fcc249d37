/*
 * Builds the personal tab as a fragment with a fixed four-row menu, a round avatar and a user
 * name. The avatar view, name view and image options are kept in static fields so that the static
 * showUserHead can refresh the header without a fragment instance. It only works after
 * onCreateView has set those fields. The first two menu rows need a login; the others open the
 * mall page or settings directly.
 */
package com.brariza.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.ImageLoaderUtils;
import com.brariza.utils.LogUtils;
import com.brariza.utils.ShowListViewAllItem;
import com.brariza.views.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brimetra.brariza.R;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Personal extends Fragment implements ISimpleDialogListener, IDialogDoneListener {
	
	private static final String TAG = "Personal";
	private View v;
	private ListView lv;
	private Context mContext;
	/**
	 * Static so showUserHead can reach them; they always point at the views of the most recently
	 * created fragment view.
	 */
	private static CircularImageView circularImageView;
	private static TextView userName;
	/**
	 * url mirrors BRARIZAApplication.userUrl; showUserHead writes both together.
	 */
	public static String name, id,url;
	private static ImageLoaderUtils ilu;
	private static DisplayImageOptions options;
	/**
	 * Icons are listed in menu order, and the array needs at least as many entries as
	 * R.array.personal, because getData indexes both arrays with the same i.
	 */
	private int[] iDrawable = {
			R.drawable.setting_item_users,
			R.drawable.setting_item_devices,
			R.drawable.setting_item_mall,
			R.drawable.setting_item_setting
	};
	private String[] iItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.personal, container, false);
		mContext = getActivity();
		initViews();
		setListeners();
		
		return v;
	}
	
	private void initViews(){	
//		initialize
		iItem = getResources().getStringArray(R.array.personal);
		
//		Listview initialize
		lv = (ListView) v.findViewById(R.id.lv_personal);
		// Each row map binds its "img" resource id to the icon view and its "text" string to the
		// label.
		SimpleAdapter sa = new SimpleAdapter(mContext, 
				getData(), 
				R.layout.personal_lv_item,
				new String[] {"img","text"},
				new int[] {R.id.iv_personal_lv_label, R.id.tv_personal_lv_item});
		lv.setAdapter(sa);
		ShowListViewAllItem.showListViewAllItem(lv);
        
        //CircularImageView initialize
        circularImageView = (CircularImageView)v.findViewById(R.id.circularImageView);
        circularImageView.setBorderWidth(10);
        circularImageView.setImageResource(R.drawable.ic_launcher);
        
        //TextView userName initialize
        userName = (TextView)v.findViewById(R.id.settint_username);
        
        ilu = new ImageLoaderUtils(mContext);
        url = BRARIZAApplication.userUrl;

		// Shows the stored avatar at once with user_head as the fallback. The options built just
		// below are used later by showUserHead.
		ilu.displayImage(url, circularImageView,R.drawable.user_head);

//		Configure
        options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.setting_user_default_image).showImageForEmptyUri(R.drawable.setting_user_default_image)
				.showImageOnFail(R.drawable.setting_user_default_image).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		LogUtils.v(TAG, "personl");
		// Reapplies the header every time the fragment resumes, using the current url field, so
		// avatar changes made elsewhere show up on return.
		showUserHead(url,null,null);
	}
	
	private void setListeners(){
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// Positions 0 and 1, members and devices, need BRARIZAApplication.isLogin and
				// otherwise only show a toast. Position 2 opens Mall with a "url" extra, and
				// position 3 opens Setting without a login check.
				switch(position){
				case 0:
					if(!BRARIZAApplication.isLogin){
						Toast.makeText(mContext, R.string.login_first, Toast.LENGTH_SHORT).show();
					}else{
						intent.setClass(mContext, MembersManager.class);
						startActivity(intent);
					}
					break;
				case 1:
					if(!BRARIZAApplication.isLogin){
						Toast.makeText(mContext, R.string.login_first, Toast.LENGTH_SHORT).show();
					}else{
						intent.setClass(mContext, DevicesManager.class);
						startActivity(intent);
					}
					break;
				case 2:
				//商城
					intent.putExtra("url", "https://www.service.example/");
					intent.setClass(mContext, Mall.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(mContext, Setting.class);
					startActivity(intent);
					break;
				}
			}
			
		});
	}
	
	/**
	 * Pairs the label array with the icon array by index, for example four labels give four rows
	 * of {"img", "text"}.
	 */
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < iItem.length; i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("img", iDrawable[i]);
			map.put("text", iItem[i]);
			list.add(map);
		}
		
		return list;
	}

	/**
	 * Stores url in both places, redraws the avatar with the shared options, and takes the
	 * displayed name from BRARIZAApplication.familyUsername, falling back to a fixed not-logged-in
	 * text when it is empty. Calling this before initViews has run leaves the static views null.
	 */
	public static void showUserHead(String url, String username, String id)
	{
		Personal.url = url;
		BRARIZAApplication.userUrl = url;
		ImageLoader.getInstance().displayImage(url,circularImageView,options);
		 if(TextUtils.isEmpty(BRARIZAApplication.familyUsername))
		 {
		        	userName.setText("暂未登陆");
		 }else{
		      	userName.setText(BRARIZAApplication.familyUsername);
		 }
	}
	/**
	 * These listener callbacks are required by the interfaces but do nothing in this fragment.
	 */
	@Override
	public void onDialogDone(int flag, String text) {
		
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

}
