/*
 * Shows the current family member's most recent body-fat reading and syncs readings with the
 * server. onCreate binds the views and fills them from the local fatdata database. Tapping sync
 * sends the newest local weightDate to the server, and TaskCompleted routes each reply by its
 * request flag. A SYNCGET reply either delivers newer server rows to save and redisplay, asks for
 * local rows newer than a given date to be uploaded as a SYNCSEND request, or only carries a
 * message to show.
 */
package com.brariza.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.data.FatData;
import com.brariza.utils.APIURL;
import com.brariza.utils.AsyncTask2Utils;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 脂肪秤,显示成员最近一次的脂肪数据
 */
public class FatScale extends FragmentActivity implements
		AsyncTask2Utils.AsyncTaskCompleted2 {

	private static final String TAG = "FatScale";
	/* 同步脂肪数据 */
	private static final int SYNCGET = 2;
	/* 发送脂肪数据 */
	private static final int SYNCSEND = 3;
	/* 数据库 */
	private DbUtils db;
	/* 加载圈 */
	private CustomProgressDialog cpd;
	/* 测量时间、体重、BMI、脂肪、肌肉、水分、骨骼、卡路里 */
	private TextView tvTime, tvWeight, tvBMI, tvFat, tvMuscle, tvWater,
			tvBone, tvCalorie;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fat_scale);
		// The dialog is created once and reused for every sync; dismissDialog checks isShowing, so
		// dismissing it more than once does no harm.
		cpd = CustomProgressDialog.createDialog(this);
		((TextView) findViewById(R.id.tv_fat_scale_username))
				.setText(BRARIZAApplication.familyUsername);
		tvTime = (TextView) findViewById(R.id.tv_fat_scale_time);
		tvWeight = (TextView) findViewById(R.id.tv_fat_scale_weight);
		tvBMI = (TextView) findViewById(R.id.tv_fat_scale_bmi);
		tvFat = (TextView) findViewById(R.id.tv_fat_scale_fat);
		tvMuscle = (TextView) findViewById(R.id.tv_fat_scale_muscle);
		tvWater = (TextView) findViewById(R.id.tv_fat_scale_water);
		tvBone = (TextView) findViewById(R.id.tv_fat_scale_bone);
		tvCalorie = (TextView) findViewById(R.id.tv_fat_scale_calorie);
		// Must run after every TextView is bound, because showLastestData writes to all of them.
		showLastestData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Dispatches taps by view id; any other id is ignored.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_fat_scale_back:
			startActivity(new Intent().setClass(this, MainActivity.class));
			break;
		case R.id.tv_fat_scale_sync:
			getServerFatData();
			break;
		case R.id.tv_fat_scale_detail:
			startActivity(new Intent().setClass(this, FatScaleDetail.class));
			break;
		}
	}

	/* 显示当前成员最近一次的脂肪数据 */
	private void showLastestData() {
		// The database handle is created lazily and shared with the sync methods. This method and
		// getServerFatData both create it if needed, so sendFatData and saveFatData depend on one
		// of them having run first.
		if (db == null) {
			db = DbUtils.create(this, "fatdata");
		}
		FatData fd = null;
		try {
			// With orderBy(weightDate, true), findFirst returns the row with the highest stored
			// weightDate for this login and the selected family member.
			fd = db.findFirst(Selector.from(FatData.class)
					.where("loginUserId", "=", BRARIZAApplication.UserID)
					.and("familyUserId", "=", BRARIZAApplication.familyUserId)
					.orderBy("weightDate", true));
		} catch (DbException e) {
			LogUtils.e(TAG, "e = " + e.toString());
		}
		// With no stored reading, an empty FatData is displayed, so each field shows its default
		// value with its unit, and the time line shows the no_measure text.
		if (fd == null) {
			tvTime.setText(R.string.no_measure);
			fd = new FatData();
		} else {
			tvTime.setText(fd.weightDate);
		}
		tvWeight.setText(fd.weight + "kg");
		tvBMI.setText(fd.bmiValue + "");
		tvFat.setText(fd.fatValue + "%");
		tvMuscle.setText(fd.muscleValue + "%");
		tvWater.setText(fd.waterValue + "%");
		tvBone.setText(fd.boneValue + "%");
		tvCalorie.setText(fd.calorie + "Kcal");
	}

	/* 同步脂肪数据 */
	private void getServerFatData() {
		if (db == null) {
			db = DbUtils.create(this, "fatdata");
		}
		String date = null;
		try {
			// Unlike the display query, this one ignores familyUserId, so the sync point is the
			// newest reading of any member under this login.
			FatData lastestFatData = db.findFirst(Selector.from(FatData.class)
					.where("loginUserId", "=", BRARIZAApplication.UserID)
					.orderBy("weightDate", true));
			// With no local data, date stays null, and that null is sent as weightDate.
			if (lastestFatData != null) {
				date = lastestFatData.weightDate;
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		// The dialog is shown before the request and stays up through a possible follow-up upload,
		// so only the callback paths dismiss it.
		cpd.show();
		LogUtils.v(TAG, "getfat date = " + date);
		new AsyncTask2Utils(this, APIURL.getFatData, new String[] {
				"loginUserId", "weightDate" }, new String[] {
				BRARIZAApplication.UserID, date }, SYNCGET)
				.requestService(AsyncTask2Utils.POSTREQUEST);
	}

	/* 网络请求回调 */
	@Override
	public void TaskCompleted(Object result, int flag) {
		// A null result from either request is reported as a network error without checking the
		// flag, so this handling covers both sync steps.
		if (result == null) {
			dismissDialog();
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			switch (flag) {
			case SYNCGET:
				LogUtils.v(TAG, "getfat = " + result.toString());
				// The dialog stays open here because whetherSendFatData decides whether the sync
				// ends now or continues with an upload.
				whetherSendFatData(result.toString());
				break;
			case SYNCSEND:
				dismissDialog();
				LogUtils.v(TAG, "sendfat = " + result.toString());
				// The upload reply's str message is shown as it is; a reply that lacks it is
				// ignored without a message.
				try {
					JSONObject jsonObj = new JSONObject(result.toString());
					Toast.makeText(this, jsonObj.getString("str"),
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {

				}
				break;
			}
		}
	}

	private void dismissDialog() {
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}
	}

	/* 是否上传脂肪数据 */
	private void whetherSendFatData(String string) {
		try {
			JSONObject jsonObj1 = new JSONObject(string);
			// With returnCode 1, status 1 means the reply carries newer rows in data, which are
			// saved and redisplayed. Status 2 means the server wants the local rows after its
			// weightDate, so the dialog stays up for the upload. Status 3 means only the message
			// is shown.
			if (jsonObj1.getInt("returnCode") == 1) {
				if (jsonObj1.getInt("status") == 1) {// 同步成功
					dismissDialog();
					saveFatData(jsonObj1.getString("data"));
					showLastestData();
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
				} else if (jsonObj1.getInt("status") == 2) {// 发送数据
					sendFatData(jsonObj1.getString("weightDate"));
				} else if (jsonObj1.getInt("status") == 3) {
					dismissDialog();
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				dismissDialog();
				Toast.makeText(this, jsonObj1.getString("str"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// A missing key or malformed JSON ends the sync with the dialog closed and no message.
			dismissDialog();
		}
	}

	/* 发送比服务器新的脂肪数据 */
	private void sendFatData(String string) {
		JSONStringer jsonCon = null;
		try {
			// Selects this login's rows, across all family members, whose stored weightDate
			// compares greater than the server's weightDate.
			List<FatData> fatDatas = db.findAll(Selector.from(FatData.class)
					.where("loginUserId", "=", BRARIZAApplication.UserID)
					.and("weightDate", ">", string));
			jsonCon = new JSONStringer();
			jsonCon.array();
			// The null check lets an empty or null result still produce an empty JSON array, and
			// that array is uploaded.
			for (int i = 0; fatDatas != null && i < fatDatas.size(); i++) {
				FatData fd = fatDatas.get(i);
				jsonCon.object();
				jsonCon.key("weightDate");
				jsonCon.value(fd.weightDate);
				jsonCon.key("weight");
				jsonCon.value(fd.weight);
				jsonCon.key("bmiValue");
				jsonCon.value(fd.bmiValue);
				jsonCon.key("fatValue");
				jsonCon.value(fd.fatValue);
				jsonCon.key("muscleValue");
				jsonCon.value(fd.muscleValue);
				jsonCon.key("waterValue");
				jsonCon.value(fd.waterValue);
				jsonCon.key("boneValue");
				jsonCon.value(fd.boneValue);
				jsonCon.key("calorie");
				jsonCon.value(fd.calorie);
				jsonCon.key("statusTag");
				jsonCon.value(fd.statusTag);
				jsonCon.key("familyUserId");
				jsonCon.value(fd.familyUserId);
				jsonCon.endObject();
			}
			jsonCon.endArray();
			LogUtils.v(TAG, "jsonarray = " + jsonCon.toString());
		} catch (DbException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// jsonCon stays null only when the query threw before the stringer was built, and in that
		// case the sync stops here.
		if (jsonCon == null) {
			dismissDialog();
			return;
		}
		// Every backslash is removed from the serialized array before it is posted as jsonStr; for
		// example, an escaped slash \/ becomes /.
		new AsyncTask2Utils(this, APIURL.sendFatData, new String[] {
				"loginUserId", "jsonStr" }, new String[] {
				BRARIZAApplication.UserID,
				jsonCon.toString().replaceAll("\\\\", "") }, SYNCSEND)
				.requestService(AsyncTask2Utils.POSTREQUEST);
	}

	/* 保存脂肪数据 */
	private void saveFatData(String string) {
		try {
			JSONArray jsonArr = new JSONArray(string);
			// Each server object, taken from the last array element to the first, becomes a new
			// FatData row owned by the current login. The numeric fields arrive as strings and are
			// parsed with Float.valueOf.
			for (int i = jsonArr.length() - 1; i >= 0; i--) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				FatData fd = new FatData();
				fd.weightDate = jsonObj.getString("weightDate");
				fd.weight = Float.valueOf(jsonObj.getString("weight"));
				fd.bmiValue = Float.valueOf(jsonObj.getString("bmiValue"));
				fd.fatValue = Float.valueOf(jsonObj.getString("fatValue"));
				fd.muscleValue = Float.valueOf(jsonObj.getString("muscleValue"));
				fd.waterValue = Float.valueOf(jsonObj.getString("waterValue"));
				fd.boneValue = Float.valueOf(jsonObj.getString("boneValue"));
				fd.calorie = Float.valueOf(jsonObj.getString("calorie"));
				fd.statusTag = jsonObj.getInt("statusTag");
				fd.familyUserId = jsonObj.getString("familyUserId");
				fd.loginUserId = BRARIZAApplication.UserID;
				db.save(fd);
			}
		} catch (JSONException e) {
			// A JSON or database error stops the loop and keeps the rows already saved. A
			// NumberFormatException from Float.valueOf is not caught here, so it reaches the
			// caller's catch.
			LogUtils.v(TAG, "e = " + e.toString());
		} catch (DbException e) {
			LogUtils.v(TAG, "e = " + e.toString());
		}
	}
}
