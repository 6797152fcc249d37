/*
 * Collects a new family member's photo, nickname, sex, birthday, height, weight and relation tag,
 * then uploads them all in one multipart request. Each list row opens a dialog fragment. Chosen
 * values come back through onDialogDone, keyed by the IDialogDoneListener codes, which writes them
 * into the shared map under the server's parameter names and refreshes the matching list. The
 * photo path is kept apart in strIMGPath and is filled either by onDialogDone or by
 * onActivityResult. Saving checks the fields in a fixed order and posts on a background thread. On
 * success it returns to the screen named by the starting intent's flag extra.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.brariza.adapter.ModifyInformationDetailsAdapter;
import com.brariza.adapter.ModifyInformationHeadIMGAdapter;
import com.brariza.adapter.ModifyInformationRelationAdapter;
import com.brariza.dialogs.BirthdayDialogFragment;
import com.brariza.dialogs.HeadIMGDialogFragment;
import com.brariza.dialogs.HeightDialogFragment;
import com.brariza.dialogs.NicknameDialogFragment;
import com.brariza.dialogs.RelationDialogFragment;
import com.brariza.dialogs.SexDialogFragment;
import com.brariza.dialogs.WeightDialogFragment;
import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.personal.MembersManager;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.utils.ShowListViewAllItem;
import com.brariza.utils.UploadUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMembers extends FragmentActivity implements IDialogDoneListener{

	private ListView lvHeadIMG;
	private ListView lvDetails;
	private ListView lvRelation;
	private ModifyInformationHeadIMGAdapter mihimga;
	private ModifyInformationDetailsAdapter mida;
	private ModifyInformationRelationAdapter mira;
	/**
	 * Form values keyed by the exact parameter names sent in the upload. The same instance is
	 * given to the details adapter, which is why each write in onDialogDone is followed by
	 * notifyDataSetChanged.
	 */
	private Map<String,String> map;
	private CustomProgressDialog cpd;
	/**
	 * Read from the "user" preferences when the screen is created. When true, the relation tag is
	 * fixed to "1" and taps on the relation row are ignored. A successful save clears it both here
	 * and in the preferences.
	 */
	private boolean isAddHolder = false;
	
	/**
	 * Values of the intent's "flag" extra, which getBack uses to pick the screen to return to. A
	 * missing extra counts as MAINACTIVITY.
	 */
	public static final int MAINACTIVITY = 0x1;
	public static final int MEMBERSMANAGER = 0x2;
	
	private static final String TAG = "AddMembers";
	
	/**
	 * A single Toast reused for all validation messages, so repeated taps replace its text instead
	 * of queueing new toasts.
	 */
	private Toast toast;
	
	
	/**
	 * Local path of the chosen photo. save will not proceed while this is null or empty.
	 */
	private String strIMGPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_members);
		
		map = new HashMap<String,String>();
		isAddHolder = getSharedPreferences("user", MODE_PRIVATE).getBoolean("isAddHolder", false);
		
		initViews();
		setListeners();
	}
	
	/**
	 * The Toast is created here without calling show(), which is the lint warning being
	 * suppressed.
	 */
	@SuppressLint("ShowToast")
	private void initViews() {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		lvHeadIMG = (ListView)findViewById(R.id.lv_modify_information_head_img);
		lvDetails = (ListView)findViewById(R.id.lv_modify_information_details);
		lvRelation = (ListView)findViewById(R.id.lv_modify_information_relation);
		
		mihimga = new ModifyInformationHeadIMGAdapter(this, "drawable://" + R.drawable.add_members_default_head);
		
		lvHeadIMG.setAdapter(mihimga);
		ShowListViewAllItem.showListViewAllItem(lvHeadIMG);
	
		// The relation tag is put in the map before any dialog opens, so the map always holds
		// familyUserRelationTag even if the relation dialog is never used.
		if(isAddHolder ){
			
			map.put("familyUserRelationTag", "1");
			
			mira = new ModifyInformationRelationAdapter(this, "1");
		}else{
			
			map.put("familyUserRelationTag", "0");
			mira = new ModifyInformationRelationAdapter(this, "");
		}
		
		lvRelation.setAdapter(mira);
		ShowListViewAllItem.showListViewAllItem(lvRelation);
		
		
		
		mida = new ModifyInformationDetailsAdapter(this, map);
		
		lvDetails.setAdapter(mida);
		ShowListViewAllItem.showListViewAllItem(lvDetails);
	}
	
	private void setListeners() {
		
		lvHeadIMG.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HeadIMGDialogFragment hf = new HeadIMGDialogFragment();
				hf.setBackground(getResources().getDrawable(R.drawable.transparent));
				hf.setFromBottom(true, R.style.fromBottomAnim);
				hf.show(getSupportFragmentManager(), "headimg");
			}
		});
		
		lvDetails.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 4 stand for nickname, sex, birthday, height and weight. This
				// order must match the rows of the details adapter, and any other position does
				// nothing.
				switch (position) {
				case 0:
					NicknameDialogFragment ndf = new NicknameDialogFragment();
					ndf.show(getSupportFragmentManager(), "nickname");
					break;
				case 1:
					SexDialogFragment sdf = new SexDialogFragment();
					sdf.setBackground(getResources().getDrawable(R.drawable.transparent));
					sdf.setFromBottom(true, R.style.fromBottomAnim);
					sdf.show(getSupportFragmentManager(), "sex");
					break;
				case 2:
					BirthdayDialogFragment bdf = new BirthdayDialogFragment();
					bdf.show(getSupportFragmentManager(), "birthday");
					break;
				case 3:
					HeightDialogFragment hdf = new HeightDialogFragment();
					hdf.show(getSupportFragmentManager(), "height");
					break;
				case 4:
					WeightDialogFragment wdf = new WeightDialogFragment();
					wdf.show(getSupportFragmentManager(), "weight");
					break;

				default:
					break;
				}
			}
		});
		
		lvRelation.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// While adding the holder the relation stays fixed at "1", so no dialog is
				// offered.
				if(!isAddHolder){
					
					RelationDialogFragment rdf = new RelationDialogFragment();
					rdf.setBackground(getResources().getDrawable(R.drawable.transparent));
					rdf.setFromBottom(true, R.style.fromBottomAnim);
					rdf.show(getSupportFragmentManager(), "headimg");
				}
			}
		});
		
		
	}
	
	/**
	 * Public, with a single View argument, as layout onClick attributes require. It dispatches the
	 * back and save buttons by view id.
	 */
	public void clickListeners(View v){
		
		switch(v.getId()){
		case R.id.iv_modify_information_back:
			getBack();
			break;
		case R.id.tv_modify_information_save:
			save();
			break;
		default:
		    break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		// umeng 统计用户活跃
		MobclickAgent.onResume(this);
	}
	
	private void getBack(){
		
		int flag = getIntent().getIntExtra("flag", MAINACTIVITY);
		switch (flag) {
		case MAINACTIVITY:
			startActivity(new Intent().setClass(this, MainActivity.class));
			break;
		case MEMBERSMANAGER:
			startActivity(new Intent().setClass(this, MembersManager.class));
			// Raised after starting MembersManager, since a member may have just been added.
			MembersManager.bRefresh = true;
			break;
		default:
			break;
		}
	}
	
	private void save(){
		
		// Checks run in a fixed order and stop at the first gap. For example, with a photo and
		// nickname but no sex, only the sex message appears. Relation is not checked because
		// initViews always seeds it.
		if(TextUtils.isEmpty(strIMGPath)){
			
			toast.setText(R.string.head_img_no_null);
			toast.show();
			
		}else if(!map.containsKey("familyUsername")){
			
			toast.setText(R.string.nickname_no_null);
			toast.show();
			
		}else if(!map.containsKey("familyUserSex")){
			
			toast.setText(R.string.sex_no_null);
			toast.show();
			
		}else if(!map.containsKey("familyUserBirthday")){
			
			toast.setText(R.string.birthday_no_null);
			toast.show();
		}
		else if(!map.containsKey("familyUserHeight")){
			
			toast.setText(R.string.height_no_null);
			toast.show();
		}
		else if(!map.containsKey("familyUserWeight")){
			
			toast.setText(R.string.weight_no_null);
			toast.show();
		}else{
			
			// Dismissed in onPostExecute whether the request succeeds or fails.
			cpd = CustomProgressDialog.createDialog(this);
			cpd.show();
			
			new AsyncTask<Void, Void, String>(){

				@Override
				protected String doInBackground(Void... params) {
					
					String result = null;
					
					Map<String,String> params1 = new HashMap<String,String>();
					params1.put("loginUserId", BRARIZAApplication.UserID);
					// Every checked key is present by this point, so none of these ternaries
					// yields null here.
					params1.put("familyUserBirthday", map.containsKey("familyUserBirthday") ? map.get("familyUserBirthday") : null);
					params1.put("familyUserHeight", map.containsKey("familyUserHeight") ? map.get("familyUserHeight") : null);
					params1.put("familyUserSex", map.containsKey("familyUserSex") ? map.get("familyUserSex") : null);
					params1.put("familyUsername", map.containsKey("familyUsername") ? map.get("familyUsername") : null);
					params1.put("familyUserWeight", map.containsKey("familyUserWeight") ? map.get("familyUserWeight") : null);
					params1.put("familyUserRelationTag", map.containsKey("familyUserRelationTag") ? map.get("familyUserRelationTag") : null);
					
					Map<String,File> file = new HashMap<String,File>();
					file.put("file", new File(strIMGPath));
					// On IOException, result stays null, and onPostExecute reports that as a
					// network error.
					try {
						result = UploadUtils.post("https://www.app-service.example/index.php/Proxynew/adduserinfo.html", params1, file);
					} catch (IOException e) {
						Log.v(TAG, "e = " + e.toString());
						e.printStackTrace();
					}
					
					return result;
				}

				@Override
				protected void onPostExecute(String result) {

					if(cpd != null && cpd.isShowing()){
						cpd.dismiss();
					}
					
					if(TextUtils.isEmpty(result)){
						Toast.makeText(AddMembers.this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
					}else{
						LogUtils.v(TAG, "result = " + result.toString());
						try {
							JSONObject jsonObj = new JSONObject(result);
							// A returnCode of 1 means success, and any other value shows the
							// generic failure text. A reply that is not JSON, or that lacks
							// returnCode, throws JSONException, which is only printed.
							int code = jsonObj.getInt("returnCode");
							if(code == 1){
								// The holder flag is cleared and hasFamilies is set in both the
								// preferences and BRARIZAApplication, so later saves from this
								// screen behave as ordinary member additions.
								if(isAddHolder){
									getSharedPreferences("user", MODE_PRIVATE).edit().putBoolean("isAddHolder", false).putBoolean("hasFamilies", true).commit();
									isAddHolder = false;
									BRARIZAApplication.hasFamilies = true;
								}
							    Toast.makeText(AddMembers.this, jsonObj.getString("str"), Toast.LENGTH_SHORT).show();
							    getBack();
							    Main.bRefresh = true;
							}else{
								Toast.makeText(AddMembers.this, R.string.modify_failed, Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			}.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		    // Request 1 returns a content Uri. The file path is read from its MediaStore DATA
		    // column, and the head list is rebuilt to show it. Exceptions during the lookup are
		    // ignored and leave the display as it was.
		    case 1:
		    	LogUtils.v(TAG, "return1");
		    	if (resultCode == RESULT_OK) {
		    		 
		    		Uri url = data.getData();
		    		
		    		try {
		    			
						 String[] pojo = {MediaStore.Images.Media.DATA};
			    			
			    		 Cursor cursor =  managedQuery(url, pojo, null, null, null);
			    		 
			    		 if (cursor != null) {       
			    			 int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);       
			    			 cursor.moveToFirst();        
			    	         strIMGPath = cursor.getString(colunm_index);
			    	         LogUtils.v(TAG, "path = " + strIMGPath);
			    	         mihimga = new ModifyInformationHeadIMGAdapter(this, "file://" + strIMGPath);
			    			 lvHeadIMG.setAdapter(mihimga);
			    		 }
			    			 
					} catch (Exception e) {}      
		    	    }
		    	break;
		    // Request 2 brings no path back, so it shows whatever strIMGPath already holds, as set
		    // through onDialogDone with HEADIMG.
		    case 2:
		    	
		    	   LogUtils.v(TAG, "resultCode0000 = " + resultCode);
		    	
		    	   if (resultCode == RESULT_OK) {
		    		   
		    		   LogUtils.v(TAG, "resultCode = " + resultCode);
		    		   	mihimga = new ModifyInformationHeadIMGAdapter(this, "file://" + strIMGPath);
						lvHeadIMG.setAdapter(mihimga);
		    		}
		    	break;
		}
	}
	@Override
	public void onDialogDone(int flag,String result) {
		LogUtils.v(TAG, "ondialogdone");
		switch(flag){
		case HEADIMG:
			// Only the path is stored here. The head list is redrawn in onActivityResult.
			strIMGPath = result;
			break;
		case NICKNAME:
			map.put("familyUsername", result);
			mida.notifyDataSetChanged();
			break;
		case SEX:
			map.put("familyUserSex", result);
			mida.notifyDataSetChanged();
			break;
		case BIRTHDAY:
			map.put("familyUserBirthday", result);
			mida.notifyDataSetChanged();
			break;
		case HEIGHT:
			map.put("familyUserHeight", result);
			mida.notifyDataSetChanged();
			break;
		case WEIGHT:
			map.put("familyUserWeight", result);
			mida.notifyDataSetChanged();
			break;
		case RELATION:
			map.put("familyUserRelationTag", result);
			// The relation adapter takes its tag in the constructor, so it is rebuilt rather than
			// notified.
			mira = new ModifyInformationRelationAdapter(this, result);
			lvRelation.setAdapter(mira);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// umeng 统计用户活跃
		MobclickAgent.onPause(this);
	}
	
}
