/*
 * Edits one family member's profile, using the shared MapStore.map as the working copy of its
 * fields. initViews reads the map to fill three lists: head image, details and relation. Tapping a
 * row opens a dialog, and onDialogDone writes the new value back into the map and refreshes the
 * matching list. A newly picked head image is kept only as a file path in strIMGPath. save posts
 * the map's fields plus the optional image in a background task. The delete button asks for
 * confirmation first, then onPositiveButtonClicked posts a delete whose reply is handled in
 * TaskCompleted; both successful paths end in getBack.
 */
package com.brariza.personal;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.brariza.adapter.ModifyInformationDetailsAdapter;
import com.brariza.adapter.ModifyInformationHeadIMGAdapter;
import com.brariza.adapter.ModifyInformationRelationAdapter;
import com.brariza.data.MapStore;
import com.brariza.dialogs.BirthdayDialogFragment;
import com.brariza.dialogs.HeadIMGDialogFragment;
import com.brariza.dialogs.HeightDialogFragment;
import com.brariza.dialogs.NicknameDialogFragment;
import com.brariza.dialogs.RelationDialogFragment;
import com.brariza.dialogs.SexDialogFragment;
import com.brariza.dialogs.WeightDialogFragment;
import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.main.Main;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.utils.ShowListViewAllItem;
import com.brariza.utils.UploadUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyInformation extends FragmentActivity implements AsyncTaskUtils.AsyncTaskCompleted, ISimpleDialogListener, IDialogDoneListener {

	private static final String TAG = "ModifyInformation";
	private ListView lvHeadIMG, lvDetails, lvRelation;
	private ModifyInformationRelationAdapter mira;
	private ModifyInformationHeadIMGAdapter mihimga;
	private ModifyInformationDetailsAdapter mida;
	/**
	 * relation is the member's relation tag, read once in initViews; the value "1" hides the
	 * delete button and blocks relation editing. strIMGPath is the local path of a newly chosen
	 * head image, and when it is empty save sends no file map.
	 */
	private String relation, strIMGPath;
	/**
	 * Shared by the save and delete flows: each creates a fresh dialog before its request, and
	 * onPostExecute or TaskCompleted dismisses it.
	 */
	private CustomProgressDialog cpd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_information);
		
		initViews();
		setListeners();
	}
	
	private void initViews() {
		//init listview of headimg
		lvHeadIMG = (ListView)findViewById(R.id.lv_modify_information_head_img);
		
		//init listview of details
		lvDetails = (ListView)findViewById(R.id.lv_modify_information_details);
		
		//init listview of relation
		lvRelation = (ListView)findViewById(R.id.lv_modify_information_relation);
		
		// MapStore.map must already hold familyUserHeadImageUrl and familyUserRelationTag when
		// this screen opens, since calling toString on a missing entry throws
		// NullPointerException.
		mihimga = new ModifyInformationHeadIMGAdapter(ModifyInformation.this, MapStore.map.get("familyUserHeadImageUrl").toString());
		lvHeadIMG.setAdapter(mihimga);
		ShowListViewAllItem.showListViewAllItem(lvHeadIMG);
		
		relation = MapStore.map.get("familyUserRelationTag").toString();
		mira = new ModifyInformationRelationAdapter(ModifyInformation.this, relation);
		lvRelation.setAdapter(mira);
		ShowListViewAllItem.showListViewAllItem(lvRelation);
		
		// Same "1" check as the relation listener below, so that tag gets neither deletion nor a
		// relation dialog.
		if(relation.equals("1")){
			findViewById(R.id.btn_modify_information_delete).setVisibility(View.GONE);
		}
		
		// This adapter receives the whole map, and onDialogDone calls notifyDataSetChanged on it
		// after each field update.
		mida = new ModifyInformationDetailsAdapter(ModifyInformation.this, MapStore.map);
		lvDetails.setAdapter(mida);
		ShowListViewAllItem.showListViewAllItem(lvDetails);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//设置屏幕亮度
		ChangeBrightness.change(ModifyInformation.this);
		//统计用户停留在本页面的时间
		MobclickAgent.onResume(ModifyInformation.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//统计用户停留在本页面的时间
		MobclickAgent.onPause(ModifyInformation.this);
	}
	
	private void setListeners() {
		//ListViewHeadIMG item on click listener
		lvHeadIMG.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HeadIMGDialogFragment hf = new HeadIMGDialogFragment();
				hf.setBackground(getResources().getDrawable(R.drawable.transparent));
				hf.setFromBottom(true, R.style.fromBottomAnim);
				hf.show(getSupportFragmentManager(), "headimg");
			}
		});
		
		//ListViewDetails item onclick listener
		lvDetails.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows in order are nickname, sex, birthday, height and weight, so position 2
				// opens the birthday dialog; any other position does nothing. onDialogDone handles
				// the matching flags.
				switch(position){
				case 0:
					NicknameDialogFragment nf = new NicknameDialogFragment();
					nf.show(getSupportFragmentManager(), "nickname");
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
				}
			}
		});
		
		//ListViewRelation item onclick listener
		lvRelation.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// relation is not updated by onDialogDone, so this check uses the tag the screen
				// opened with, even after the relation has been changed.
				if(!relation.equals("1")){
					RelationDialogFragment rdf = new RelationDialogFragment();
					rdf.setBackground(getResources().getDrawable(R.drawable.transparent));
					rdf.setFromBottom(true, R.style.fromBottomAnim);
					rdf.show(getSupportFragmentManager(), "headimg");
				}
			}
		});
	}
	
	//图标与文本的点击动作
	public void clickListeners(View v){
		// The back icon returns to MembersManager, the save text posts the current values, and the
		// delete button only opens a confirmation dialog.
		switch (v.getId()){
		case R.id.iv_modify_information_back:
			startActivity(new Intent().setClass(this, MembersManager.class));
			break;
		case R.id.tv_modify_information_save:
			save();
			break;
		case R.id.btn_modify_information_delete:
			// Request code 0 is the value onPositiveButtonClicked matches to start the delete
			// request.
			SimpleDialogFragment.createBuilder(ModifyInformation.this, getSupportFragmentManager())
			.setTitle(R.string.prompt)
			.setMessage(R.string.confirm_delete)
			.setPositiveButtonText(R.string.confirm)
			.setNegativeButtonText(R.string.cancel)
			.setRequestCode(0).show();
			break;
		}
	}
	
	private void save() {
		cpd = CustomProgressDialog.createDialog(ModifyInformation.this);
		cpd.show();
		
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// Values are read from MapStore.map when the task runs, so every edit made through
				// the dialogs before tapping save is included.
				Map<String, String> params1 = new HashMap<String, String>();
				params1.put("loginUserId", BRARIZAApplication.UserID);
				params1.put("familyUserId", MapStore.map.get("familyUserId"));
				params1.put("familyUserBirthday", MapStore.map.get("familyUserBirthday"));
				params1.put("familyUserHeight", MapStore.map.get("familyUserHeight"));
				params1.put("familyUserSex", MapStore.map.get("familyUserSex"));
				params1.put("familyUsername", MapStore.map.get("familyUsername"));
				params1.put("familyUserWeight", MapStore.map.get("familyUserWeight"));
				params1.put("familyUserRelationTag", MapStore.map.get("familyUserRelationTag"));
				Map<String, File> file = new HashMap<String, File>();
				String s = null;
				// With no new image, the "file" text parameter is null and UploadUtils.post gets a
				// null file map; otherwise the map holds a single "file" entry for the chosen
				// path.
				if(TextUtils.isEmpty(strIMGPath)){
					params1.put("file", null);
					file = null;
				}else{
					file.put("file", new File(strIMGPath));
				}
				// An IOException leaves s null, and onPostExecute reports that as a network error.
				try {
					s = UploadUtils.post("https://www.service.example/index.php/Proxynew/saveuserinfo.html", params1, file);
				} catch (IOException e) {
					LogUtils.v(TAG, "e = " + e.toString());
					e.printStackTrace();
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				if(cpd != null && cpd.isShowing()){
					cpd.dismiss();
				}
				
				if(TextUtils.isEmpty(result)){
					Toast.makeText(ModifyInformation.this, getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
				}else{
					LogUtils.v(TAG, "result = " + result.toString());
					try {
						JSONObject jsonObj = new JSONObject(result);
						// returnCode 1 shows the server's "str" message and leaves through
						// getBack; any other code shows a generic failure toast. A reply that is
						// not valid JSON is only printed, with no toast.
						if(jsonObj.getInt("returnCode") == 1){
							Toast.makeText(ModifyInformation.this, jsonObj.getString("str"), Toast.LENGTH_SHORT).show();
							getBack();
						}else{
							Toast.makeText(ModifyInformation.this, R.string.modify_failed, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
			
		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 1:
			LogUtils.v(TAG, "return1");
			if(resultCode == RESULT_OK){
				Uri url = data.getData();
				try {
					String[] pojo = {MediaStore.Images.Media.DATA};
					Cursor cursor = managedQuery(url, pojo, null, null, null);
					if(cursor != null){
						int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						strIMGPath = cursor.getString(colunm_index);
						LogUtils.v(TAG, "path = " + strIMGPath);
						mihimga = new ModifyInformationHeadIMGAdapter(ModifyInformation.this, "file://"+strIMGPath);
						lvHeadIMG.setAdapter(mihimga);
					}
				} catch (Exception e) {
					
				}
			}
			break;
		// This branch does no lookup; it relies on strIMGPath having been set earlier and only
		// rebuilds the preview from it.
		case 2:
			LogUtils.v(TAG, "resultCode0000 = " +resultCode);
			if(resultCode == RESULT_OK){
				LogUtils.v(TAG, "resultCode = " +resultCode);
				mihimga = new ModifyInformationHeadIMGAdapter(ModifyInformation.this, "file://"+strIMGPath);
				lvHeadIMG.setAdapter(mihimga);
			}
			break;
		}
    }
	
	@Override
	public void onDialogDone(int flag, String text) {
		LogUtils.v(TAG, "ondialogdone");
		switch (flag) {
		// A head image only records the path; the preview is refreshed in onActivityResult, and
		// the upload happens in save.
		case HEADIMG:
			strIMGPath = text;
			break;
		case NICKNAME:
			MapStore.map.put("familyUsername", text);
			mida.notifyDataSetChanged();
			break;
		case SEX:
			MapStore.map.put("familyUserSex", text);
			mida.notifyDataSetChanged();
			break;
		case BIRTHDAY:
			MapStore.map.put("familyUserBirthday", text);
			mida.notifyDataSetChanged();
			break;
		case HEIGHT:
			MapStore.map.put("familyUserHeight", text);
			mida.notifyDataSetChanged();
			break;
		case WEIGHT:
			MapStore.map.put("familyUserWeight", text);
			mida.notifyDataSetChanged();
			break;
		// The relation list gets a new adapter because its adapter is built from the tag value,
		// while the details adapter already holds the map.
		case RELATION:
			MapStore.map.put("familyUserRelationTag", text);
			mira = new ModifyInformationRelationAdapter(ModifyInformation.this, text);
			lvRelation.setAdapter(mira);
			break;
		}
	}
	
	
	@Override
	public void TaskCompleted(Object result) {
		if(cpd != null && cpd.isShowing()){
			cpd.dismiss();
		}
		if(result == null){
			Toast.makeText(ModifyInformation.this, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}else{
			LogUtils.v(TAG, "delete user result = " + result.toString());
			try {
				JSONObject jsonObj1 = new JSONObject(result.toString());
				if(jsonObj1.getInt("returnCode") == 1){
					// deviceUsedTag 1 shows the server message and stays on this screen; any other
					// value shows the message and leaves through getBack.
					if(jsonObj1.getInt("deviceUsedTag") == 1){
						Toast.makeText(ModifyInformation.this, jsonObj1.getString("str"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ModifyInformation.this, jsonObj1.getString("str"), Toast.LENGTH_SHORT).show();
						getBack();
					}
				}else{
					Toast.makeText(ModifyInformation.this, jsonObj1.getString("str"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Starts MembersManager and raises the static bRefresh flags on both MembersManager and Main;
	 * this activity itself is not finished here.
	 */
	private void getBack(){
		startActivity(new Intent().setClass(ModifyInformation.this, MembersManager.class));
		MembersManager.bRefresh = true;
		Main.bRefresh = true;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only request code 0, the delete confirmation, triggers work.
		switch(requestCode){
		case 0:
			cpd = CustomProgressDialog.createDialog(ModifyInformation.this);
			cpd.show();
			// Posts loginUserId and the member's familyUserId; the reply comes back through
			// TaskCompleted, which also dismisses cpd.
			new AsyncTaskUtils(ModifyInformation.this, "https://www.service.example/index.php/Proxynew/deluserinfo.html", new String[]{"loginUserId", "familyUserId"},
					new String[]{BRARIZAApplication.UserID, MapStore.map.get("familyUserId").toString()}).requestService(AsyncTaskUtils.POSTREQUEST);
			break;
		}
	}

	/**
	 * Cancelling the confirmation needs no action, so no request is sent.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		
	}

}
