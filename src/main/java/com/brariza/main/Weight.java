/*
 * Drives a weighing screen: it scans for a Bluetooth LE scale by advertised name, binds
 * BluetoothLeService to connect to it, enables notifications on one characteristic, and parses
 * each notified hex text frame into a weight shown on a needle and as text. A reading is offered
 * for saving once the scale flags it final or the same value repeats four times. Saving passes
 * through a large-change confirmation and a family-member picker, then stores a record with BMI in
 * the local "weight" database. A sync button exchanges records with the server through
 * AsyncTask2Utils, whose results return in TaskCompleted keyed by request flag. The flags
 * isShowValue, isAcceptData and isEESave are shared between the receiver and the dialog callbacks
 * and keep one reading from being saved twice.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.data.FamiliesIDAndName;
import com.brariza.data.WeightData;
import com.brariza.dialogs.FamiliesListDialogFragment;
import com.brariza.dialogs.WeightDialogFragment;
import com.brariza.interfaces.IDialogDoneListener;
import com.brariza.interfaces.IFamiliesDialogListener;
import com.brariza.services.BluetoothLeService;
import com.brariza.utils.AsyncTask2Utils;
import com.brariza.utils.GetCurrentDate;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.utils.SystemOutUtils;
import com.brariza.views.CustomProgressDialog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressLint("NewApi")
public class Weight extends FragmentActivity implements IDialogDoneListener,
		AsyncTask2Utils.AsyncTaskCompleted2, ISimpleDialogListener, IFamiliesDialogListener {

	private static final String TAG = "Weight";
	/**
	 * Actions compared against incoming broadcasts in mGattUpdateReceiver and subscribed to by
	 * makeGattUpdateIntentFilter; an action must appear in both places for its event to be
	 * handled.
	 */
	private final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	private final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	private final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	private final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	private final static String ACTION_GATT_SERVICES_FAILURE = "ACTION_GATT_SERVICES_FAILURE";

	/* 获取SDK版本 */
	private int sdkVersion;
	/* 智能体脂秤服务UUID */
	// 00008888-0000-1000-8000-00805f9b34fb
	private final static String SERVICEUUID = "00008888-0000-1000-8000-00805f9b34fb";
	/**
	 * Characteristic under SERVICEUUID whose notifications are enabled for every accepted scale
	 * except the one recorded in deviceName.
	 */
	private final static String CHILDUUID = "00003332-0000-1000-8000-00805f9b34fb";
	/* 设备地址 */
	private String blueaddress = "";
	/* 体重 */
	private TextView tvWeight;
	/* BMI */
	private TextView tvBMI;
	/* 是否是OEM状态 */
	private boolean isOEM = true;
	/* 身高 */
	private float height;
	/* 表盘指针 */
	private ImageView ivArrow;
	/* 体重 */
	private float weight = -1;
	/* 同步体重 */
	private static final int SYNCGET = 2;
	/* 发送体重 */
	private static final int SYNCSEND = 3;
	/* 搜索蓝牙 */
	private ProgressDialog pd;
	/* 是否返回体重结果 */
	private boolean isAcceptData = true;
	/* 是否显示数据 */
	private boolean isShowValue = true;
	/* 发送后进行判断 是否停止EE */
	private boolean isEESave = true;
	/**
	 * Previous AA reading, compared with exact float equality to count repeats; -1 means none, so
	 * the first reading after a reset always starts the count at 1.
	 */
	private float oldValue = -1;
	/* 发送后A到四次跳出发送 */
	private int AATimes = 0;
	/* OEM值 */
	private int oem;
	/* 家庭列表值 */
	private String[] strFamilies;
	/* 数据库 */
	private DbUtils db;
	/* 加载圈 */
	private CustomProgressDialog cpd;
	/* 存储家庭ID */
	private String strFamilyID;
	/* 状态显示 */
	private TextView tvStatus;
	/* sp */
	private SharedPreferences sharedPreferences;
	/**
	 * Editor over the "oem" preferences; onPause writes the scale's oem value and the current user
	 * id through it, and onResume reads them back.
	 */
	private SharedPreferences.Editor editor;
	/* 蓝牙广播 */
	private BroadcastReceiver mGattUpdateReceiver;
	/* 蓝牙服务 */
	private BluetoothLeService mBluetoothLeService;
	/* 蓝牙链接 */
	private ServiceConnection mServiceConnection;
	/* 蓝牙适配 */
	private BluetoothAdapter mBluetoothAdapter;
	/* 蓝牙扫描 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback;
	/* 蓝牙连接状态 */
	private TextView tvBluetoothStatus;
	/* 重新扫描 */
	private TextView tvScan;
	/**
	 * Stays null unless the matched scale advertised the third accepted name; in that case a
	 * different service and characteristic are used and data frames are not parsed.
	 */
	private String deviceName = null;

	/**
	 * The family id is captured once here; later saves use strFamilyID, which onListItemSelected
	 * overwrites with the chosen member.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weight);
		sdkVersion = android.os.Build.VERSION.SDK_INT;
		strFamilyID = BRARIZAApplication.familyUserId;
		init();
	}

	/* 初始化 */
	private void init() {
		sharedPreferences = this.getSharedPreferences("oem",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		cpd = CustomProgressDialog.createDialog(this);
		tvWeight = (TextView) findViewById(R.id.tv_weight_value);
		tvBMI = (TextView) findViewById(R.id.tv_weight_bmi);
		tvStatus = (TextView) findViewById(R.id.tv_weight_status);
		// The display starts at zero, with BMI 0.0 and a not-measured status, until a reading
		// arrives.
		tvWeight.setText(R.string.float_0);
		tvBMI.setText(String.format(getString(R.string.bmi_colon), "0.0"));
		tvStatus.setText(R.string.no_measure);
		ivArrow = (ImageView) findViewById(R.id.iv_weight_arrow);

		tvBluetoothStatus = (TextView) findViewById(R.id.tv_weight_bluetooth_status);
		tvScan = (TextView) findViewById(R.id.tv_scan_ble);
		// Rescan button: asks to enable Bluetooth when it is off, starts a new scan with a fresh
		// progress dialog when no scale has been found yet, and otherwise reshows the existing
		// dialog and restarts scanning with the same callback.
		tvScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
					tvBluetoothStatus.setText(R.string.bluetooth_no_open);
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 1);
				} else {
					if (TextUtils.isEmpty(blueaddress)) {
						scanLeDevices();
					} else {
						// pd exists here because blueaddress is only set by the scan callback, and
						// the first scan always goes through scanLeDevices, which creates pd.
						if (pd != null && !pd.isShowing()) {
							pd.show();
						}
						mBluetoothAdapter.startLeScan(mLeScanCallback);
					}
				}
			}
		});

		// Bluetooth LE APIs such as startLeScan arrived in API level 18, so older devices only
		// show a not-supported message and hide the rescan button.
		if (sdkVersion >= 18) {
			openBluetooth();
		} else {
			tvBluetoothStatus.setText(R.string.ble_not_supported);
			tvScan.setVisibility(android.view.View.GONE);
		}
	}

	/* 开启蓝牙连接 */
	private void openBluetooth() {
		// 确认系统是否为BLE设备
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			// Without the BLE feature the adapter and callbacks stay null; the rescan button is
			// hidden so that its handler, which uses the adapter, cannot be reached.
			tvScan.setVisibility(android.view.View.GONE);
		} else {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Runs for every advertisement and posts its work to the UI thread. The first device
			// with one of the three accepted names wins: scanning stops, the service is bound and
			// the GATT receiver is registered. The receiver and the service connection are only
			// assigned later in this method. This works because the posted runnable cannot run
			// until the current UI-thread call returns.
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				public void onLeScan(final BluetoothDevice device, int devrssi,
						byte bb[]) {
					runOnUiThread(new Runnable() {
						public void run() {
							SystemOutUtils.println("devices = " + device);
							SystemOutUtils.println("devices UUID= "
									+ device.getUuids());
							SystemOutUtils.println("devices name = "
									+ device.getName());
							if (device.getName() != null
									&& (device.getName().equals("BRARIZA Scal")
									|| device.getName().equals("Simpl Scal")
									|| device.getName().equals("SimpleBL"))) {
								// Only this name is remembered; the other two names leave
								// deviceName null and share the default frame handling.
								if (device.getName().equals("SimpleBL")) {
									deviceName = device.getName();
								}
								blueaddress = device.getAddress();
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								Intent gattServiceIntent = new Intent(
										Weight.this, BluetoothLeService.class);
								bindService(gattServiceIntent,
										mServiceConnection, BIND_AUTO_CREATE);
								registerReceiver(mGattUpdateReceiver,
										makeGattUpdateIntentFilter());
							}
						}
					});
				}
			};

			// If Bluetooth is off, the user is asked to enable it, and the scan then starts from
			// onActivityResult on RESULT_OK.
			if (!mBluetoothAdapter.isEnabled()) {
				tvBluetoothStatus.setText(R.string.bluetooth_no_open);
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			} else {
				tvBluetoothStatus.setText(R.string.bluetooth_open);
				scanLeDevices();
			}

			mGattUpdateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Both the service-failure and the disconnect branches immediately call
					// connect again with the stored address, so the scale is retried without a new
					// scan.
					final String action = intent.getAction();
					if (ACTION_GATT_CONNECTED.equals(action)) {
						SystemOutUtils.println("gatt connected");
					} else if (ACTION_GATT_SERVICES_FAILURE.equals(action)) {
						SystemOutUtils.println("gatt 129");
						mBluetoothLeService.connect(blueaddress);
					} else if (ACTION_GATT_DISCONNECTED.equals(action)) {
						SystemOutUtils.println("gatt disconnected");
						tvBluetoothStatus.setText(R.string.bluetooth_no_connect);
						mBluetoothLeService.connect(blueaddress);
					} else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
						// 扫描完毕后关闭
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tvBluetoothStatus
										.setText(R.string.bluetooth_connect);
							}
						});
						// Picks the characteristic to subscribe to: the deviceName scale uses its
						// own fixed service and characteristic, and every other accepted scale
						// uses SERVICEUUID and CHILDUUID.
						if ("SimpleBL".equals(deviceName)) {
							BluetoothGattCharacteristic services = mBluetoothLeService
									.getService("00000601-0000-1000-8000-00805f9b34fb")
									.getCharacteristic(
											UUID.fromString("000000a2-0000-1000-8000-00805f9b34fb"));
							mBluetoothLeService.setCharacteristicNotification(
									services, true);
						} else {
							BluetoothGattCharacteristic services = mBluetoothLeService
									.getService(SERVICEUUID).getCharacteristic(
											UUID.fromString(CHILDUUID));
							mBluetoothLeService.setCharacteristicNotification(
									services, true);
						}

					} else if (ACTION_DATA_AVAILABLE.equals(action)) {
						// EXTRA_DATA is handled purely as text. Every field below is cut from it
						// by offsets counted back from its end, so a change in the string layout
						// shifts every field.
						String temp = intent.getStringExtra("EXTRA_DATA");
						int dataLength = temp.length();
						// For the deviceName scale the frame is only logged, so no weight is shown
						// or saved from it.
						if ("SimpleBL".equals(deviceName)) {
							System.out.println("\u8102\u80aa\u79e4\u53ef\u4ee5\u4f7f\u7528");
						} else {
							// A 13-character frame uses the short layout without a checksum. The
							// flag is characters 4 and 5, and characters 6 to 11, with spaces
							// removed, form the hex weight in tenths. For example, the value text
							// "02 BC" becomes "0x02BC", which is 700, so 70.0.
							if (dataLength == 13) {
								String flag = temp.substring(
										temp.length() - 9, temp.length() - 1)
										.substring(0, 2);
								// EE marks a final reading. It is saved at once unless an earlier
								// AA run already reached four repeats (isEESave false) or an EE
								// was already accepted (isAcceptData false). The next AA frame
								// sets both back to true.
								if (isEESave && isAcceptData
										&& flag.equals("EE")) {
									// Freezes the AA display until the save dialogs finish and set
									// isShowValue back to true.
									isShowValue = false;
									String valueHex = "0x"
											+ temp.substring(
													temp.length() - 7,
													temp.length() - 1)
													.replaceAll(" ", "");
									weight = Integer.decode(valueHex) / 10.0f;
									whetherSave(weight + "");
									isAcceptData = false;
									AATimes = 0;
								} else if (isShowValue && flag.equals("AA")) {
									isEESave = true;
									isAcceptData = true;
									String valueHex = "0x"
											+ temp.substring(
													temp.length() - 7,
													temp.length() - 1)
													.replaceAll(" ", "");
									weight = Integer.decode(valueHex) / 10.0f;
									if (weight == oldValue) {
										AATimes++;
									} else {
										AATimes = 1;
									}

									if (AATimes == 4) {
										isEESave = false;
										oldValue = -1;
										AATimes = 0;
										// A settled zero, such as an empty scale, is not offered
										// for saving and leaves the live display running.
										if (weight != 0) {
											isShowValue = false;
											whetherSave((Integer
													.decode(valueHex) / 10.0f)
													+ "");
										}
									} else {
										oldValue = weight;
									}
									// The needle angle is -135 degrees at 0 and turns 1.5 degrees
									// per unit; for example, 60.0 gives -135 + 1350/15 = -45.
									ivArrow.setRotation((float) (-135 + (weight * 22.5)
											/ 15.0f));
									tvWeight.setText(weight + "");
									// BMI needs a member's height, so live readings always show
									// 0.0 until calcAndSave runs.
									tvBMI.setText(String.format(
											getString(R.string.bmi_colon),
											"0.0"));
								}
							} else {
								// Longer frames use the checksummed layout, with fields again
								// counted from the end: flag at len-15, checksum byte at
								// len-12..len-10, oem byte at len-10..len-7, weight high byte at
								// len-7..len-4 and low byte at len-4..len-1. Each is parsed as hex
								// after spaces are removed.
								String flag = temp.substring(
										temp.length() - 15, temp.length() - 1)
										.substring(0, 2);
								// oem is kept in a field so that onPause can persist it; every
								// long frame overwrites it, even one that fails the checksum.
								oem = Integer.valueOf(temp.substring(
										temp.length() - 10, temp.length() - 7)
										.replaceAll(" ", ""), 16);
								int high = Integer.valueOf(temp.substring(
										temp.length() - 7, temp.length() - 4)
										.replaceAll(" ", ""), 16);
								int low = Integer.valueOf(temp.substring(
										temp.length() - 4, temp.length() - 1)
										.replaceAll(" ", ""), 16);
								int checkOut = Integer.valueOf(temp.substring(
										temp.length() - 12, temp.length() - 10)
										.replaceAll(" ", ""), 16);
								// The checksum is the low byte of high + low: 0x02 + 0xBC = 190
								// matches 0xBE, while 0xF0 + 0x20 = 272 wraps to 16. Frames that
								// fail the check are dropped entirely.
								int sum = 0;
								if (high + low > 255) {
									sum = high + low - 256;
								} else {
									sum = high + low;
								}
								if (checkOut == sum) {
									// Same EE/AA handling as the short layout; the weight text
									// spans the high and low bytes, so 02 and BC again give 70.0.
									if (isEESave && isAcceptData
											&& flag.equals("EE")) {
										isShowValue = false;
										String valueHex = "0x"
												+ temp.substring(
														temp.length() - 7,
														temp.length() - 1)
														.replaceAll(" ", "");
										// weight is not assigned here; whetherSave parses the text
										// and sets it.
										whetherSave((Integer.decode(valueHex) / 10.0f)
												+ "");
										isAcceptData = false;
										AATimes = 0;
									} else if (isShowValue
											&& flag.equals("AA")) {
										isEESave = true;
										isAcceptData = true;
										String valueHex = "0x"
												+ temp.substring(
														temp.length() - 7,
														temp.length() - 1)
														.replaceAll(" ", "");
										SystemOutUtils.println("value 10 = "
												+ Integer.decode(valueHex));
										SystemOutUtils.println("valueFloat AA = "
												+ Integer.decode(valueHex)
												/ 10.0f);
										weight = Integer.decode(valueHex) / 10.0f;
										if (weight == oldValue) {
											AATimes++;
										} else {
											AATimes = 1;
										}

										if (AATimes == 4) {
											isEESave = false;
											oldValue = -1;
											AATimes = 0;
											if (weight != 0) {
												isShowValue = false;
												whetherSave((Integer
														.decode(valueHex) / 10.0f)
														+ "");
											}
										} else {
											oldValue = weight;
										}
										ivArrow.setRotation((float) (-135 + (weight * 22.5)
												/ 15.0f));
										tvWeight.setText(weight + "");
										tvBMI.setText(String.format(
												getString(R.string.bmi_colon),
												"0.0"));
									}
								}
							}
						}
					}
				}
			};
			// Once bound, the service is initialized and told to connect to the address found by
			// the scan; if initialization fails, the activity is asked to finish.
			mServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName componentName,
						IBinder service) {
					mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
							.getService();
					if (!mBluetoothLeService.initialize()) {
						finish();
					}
					mBluetoothLeService.connect(blueaddress);
				}

				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					mBluetoothLeService = null;
				}
			};
		}
	}

	/**
	 * Creates a new cancelable progress dialog on each call and starts a scan with
	 * mLeScanCallback, which stops the scan itself on a match. It needs mBluetoothAdapter, so it
	 * is only reached after openBluetooth has set it.
	 */
	private void scanLeDevices() { // 扫描设备
		pd = ProgressDialog.show(this, getString(R.string.app_name),
				getString(R.string.scan_bluetooth), true, true);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. The only activity started for a result here is the
		// enable-Bluetooth request, so RESULT_OK means Bluetooth is now on.
		if (resultCode == RESULT_OK) {
			scanLeDevices();
			tvBluetoothStatus.setText(R.string.bluetooth_open);
		}
	}

	/**
	 * Handles the screen's buttons by view id. Sync starts the server request and then clears
	 * isOEM; the response arrives asynchronously, so TaskCompleted sees isOEM false and processes
	 * it.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_weight_back:
			startActivity(new Intent().setClass(this, MainActivity.class));
			break;
		case R.id.iv_weight_edit:
			WeightDialogFragment wdf = new WeightDialogFragment();
			wdf.show(getSupportFragmentManager(), "weight");
			break;
		case R.id.iv_weight_sync:
			getServerWeight();
			isOEM = false;
			break;
		case R.id.iv_weight_detail:
			startActivity(new Intent().setClass(this, WeightDetails.class));
			break;
		}
	}

	/* 同步体重数据 */
	private void getServerWeight() {
		// The newest local record date for the logged-in user, across all family members, is sent
		// to the server. With no records or a database error, date stays null.
		if (db == null) {
			db = DbUtils.create(this, "weight");
		}
		String date = null;
		try {
			WeightData lastestWeightData = db.findFirst(Selector
					.from(WeightData.class).where("loginUserId", "=",
							BRARIZAApplication.UserID).orderBy("date", true));
			if (lastestWeightData != null) {
				date = lastestWeightData.date;
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		cpd.show();
		LogUtils.v(TAG, "getweight date = " + date);
		// The result comes back in TaskCompleted with flag SYNCGET; the progress dialog shown
		// above is dismissed there or in whetherSendWeight.
		new AsyncTask2Utils(this, "https://www.weighing.example/Proxynew/getweight", new String[] {
				"loginUserId", "weightDate" }, new String[] {
				BRARIZAApplication.UserID, date }, SYNCGET)
				.requestService(AsyncTask2Utils.POSTREQUEST);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver may not be registered, for example when no scale has been found yet, and
		// unregisterReceiver throws in that case, so the exception is swallowed.
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {

		}
		MobclickAgent.onPause(this);
		// Resetting isOEM makes TaskCompleted ignore SYNCGET results until the sync button is
		// pressed again. This includes the oem upload started in onResume, which reuses that flag.
		isOEM = true;
		// Zero means no long frame was read, so earlier stored values are kept.
		if (oem != 0) {
			editor.putInt("oem", oem);
			editor.putString("loginUserId", BRARIZAApplication.UserID);
			editor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (mGattUpdateReceiver != null && !TextUtils.isEmpty(blueaddress)) {// 找到秤时才注册，扫描回调里注册过的不再重复
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
		// The stored oem is uploaded only when it was recorded for the current user.
		if (sharedPreferences.getString("loginUserId", "").equals(
				BRARIZAApplication.UserID)
				&& sharedPreferences.getInt("oem", 0) != 0) {
			new AsyncTask2Utils(this, "https://www.weighing.example/index.php/Proxynew/setoem.html", new String[] {
					"loginUserId", "oemNumber" }, new String[] {
					BRARIZAApplication.UserID,
					String.valueOf(sharedPreferences.getInt("oem", 0)) },
					SYNCGET).requestService(AsyncTask2Utils.POSTREQUEST);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unbindService throws if the connection was never bound, for example when no scale was
		// found, so the exception is swallowed.
		try {
			unbindService(mServiceConnection);
			if (mBluetoothLeService != null) {
				mBluetoothLeService.close();
				mBluetoothLeService = null;
			}
		} catch (Exception e) {

		}
		// Turns the Bluetooth adapter off as the screen closes and drops the reference.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.disable();
			mBluetoothAdapter = null;
		}
	}

	/* 体重对话框 点击完成回调 */
	@Override
	public void onDialogDone(int flag, String text) {
		// A manually entered weight from WeightDialogFragment follows the same path as a scale
		// reading.
		LogUtils.v(TAG, "weight = " + text);
		whetherSave(text);
	}

	/* 判断是否保存数据 */
	private void whetherSave(String value) {
		// Readings of 180 or more are refused: the BMI and needle are reset and nothing is stored.
		// Float.valueOf throws on text that is not a number.
		if (Float.valueOf(value) >= 180) {
			tvBMI.setText(String.format(getString(R.string.bmi_colon), "0.0"));
			ivArrow.setRotation(-135);
			Toast.makeText(this, R.string.too_heavy, Toast.LENGTH_SHORT).show();
		} else {
			if (db == null) {
				db = DbUtils.create(this, "weight");
			}
			float lastestWeight = 0;
			try {
				LogUtils.v(TAG, "family id = " + BRARIZAApplication.familyUserId);
				// Compares against the newest record for this user and the family member in
				// strFamilyID. With no record the base is 0, so any weight of 5 or more asks for
				// confirmation.
				WeightData lastestWeightData = db.findFirst(Selector
						.from(WeightData.class)
						.where("loginUserId", "=", BRARIZAApplication.UserID)
						.and("familyUserId", "=", strFamilyID)
						.orderBy("date", true));
				if (lastestWeightData != null) {
					lastestWeight = lastestWeightData.weight;
				} else {
					lastestWeight = 0;
				}
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			weight = Float.valueOf(value);
			LogUtils.v(TAG, "weight = " + weight + " lastestweight = "
					+ lastestWeight);
			// A change of 5 or more, for example from last 70.0 to now 76.0, asks for confirmation
			// with request code 100. The answer arrives in onPositiveButtonClicked or
			// onNegativeButtonClicked.
			if (Math.abs(weight - lastestWeight) >= 5) {
				SimpleDialogFragment
						.createBuilder(this, getSupportFragmentManager())
						.setTitle(R.string.app_name)
						.setMessage(R.string.weight_save_tips)
						.setPositiveButtonText(R.string.confirm)
						.setNegativeButtonText(R.string.cancel).setRequestCode(
								100).show();

			} else {
				// 选择家庭成员后保存
				displayUsers();
			}
		}
	}

	/* 根据BMI获取体重状态 */
	private int getStatus(float bmi) {
		// Bands: below 20 is light; 20 to 25 inclusive is normal; above 25 to 30 is heavy; above
		// 30 to 35 is fat; anything else is too fat. For example, 22.9 falls in the normal band.
		return bmi < 20 ? R.string.weight_status_too_light
				: 20 <= bmi && bmi <= 25 ? R.string.weight_status_well
						: 25 < bmi && bmi <= 30 ? R.string.weight_status_too_heavy
								: 30 < bmi && bmi <= 35 ? R.string.weight_status_fat
										: R.string.weight_status_too_fat;
	}

	/* 网络请求回调 */
	@Override
	public void TaskCompleted(Object result, int flag) {
		// A null result means the request failed, so the dialog is closed and a network message is
		// shown for either flag.
		if (result == null) {
			if (cpd != null) {
				if (cpd.isShowing()) {
					cpd.dismiss();
				}
			}
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			switch (flag) {
			case SYNCGET:
				LogUtils.v(TAG, "getweight = " + result.toString());
				// SYNCGET results are only acted on after the sync button has cleared isOEM; other
				// SYNCGET responses, such as the oem upload, are ignored.
				if (!isOEM) {
					whetherSendWeight(result.toString());
				}
				break;
			case SYNCSEND:
				if (cpd != null) {
					if (cpd.isShowing()) {
						cpd.dismiss();
					}
				}
				LogUtils.v(TAG, "sendweight = " + result.toString());
				whetherSendSuccess(result.toString());
				break;
			}
		}
	}

	/* 发送成功 */
	private void whetherSendSuccess(String string) {
		// Shows the server's message text; a response that is not JSON or lacks "str" shows
		// nothing.
		try {
			JSONObject jsonObj1 = new JSONObject(string);
			Toast.makeText(this, jsonObj1.getString("str"), Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {

		}
	}

	/* 是否上传体重数据 */
	private void whetherSendWeight(String string) {
		try {
			JSONObject jsonObj1 = new JSONObject(string);
			// returnCode 1 with status 1 delivers server records to store. Status 2 asks the phone
			// to upload records newer than the returned weightDate and keeps the progress dialog
			// open until the SYNCSEND reply. Status 3 only reports a message.
			if (jsonObj1.getInt("returnCode") == 1) {
				if (jsonObj1.getInt("status") == 1) {// 同步成功
					if (cpd != null) {
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
					saveWeight(jsonObj1.getString("data"));
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
				} else if (jsonObj1.getInt("status") == 2) {// 发送数据
					sendWeight(jsonObj1.getString("weightDate"));
				} else if (jsonObj1.getInt("status") == 3) {
					if (cpd != null) {
						if (cpd.isShowing()) {
							cpd.dismiss();
						}
					}
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (cpd != null && cpd.isShowing()) {
					cpd.dismiss();
				}
				Toast.makeText(this, jsonObj1.getString("str"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Malformed JSON or a missing key is reported as a network problem.
			if (cpd != null && cpd.isShowing()) {
				cpd.dismiss();
			}
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/* 发送体重数据 */
	private void sendWeight(String string) {
		if (db == null) {
			db = DbUtils.create(this, "weight");
		}
		JSONStringer jsonCon = null;
		try {
			// Selects this user's records, for all family members, whose date compares greater
			// than the server's date. Each is serialized as an object using the server's field
			// names.
			List<WeightData> WeightDatas = db.findAll(Selector
					.from(WeightData.class)
					.where("loginUserId", "=", BRARIZAApplication.UserID)
					.and("date", ">", string));
			jsonCon = new JSONStringer();
			jsonCon.array();
			for (int i = 0; i < WeightDatas.size(); i++) {
				WeightData wd = WeightDatas.get(i);
				jsonCon.object();
				jsonCon.key("weightDate");
				jsonCon.value(wd.date);
				jsonCon.key("weight");
				jsonCon.value(wd.weight);
				jsonCon.key("bmiValue");
				jsonCon.value(wd.bmi);
				jsonCon.key("weightType");
				jsonCon.value(wd.type);
				jsonCon.key("statusTag");
				jsonCon.value(wd.statusTag);
				jsonCon.key("familyUserId");
				jsonCon.value(wd.familyUserId);
				jsonCon.endObject();
			}
			jsonCon.endArray();
			LogUtils.v(TAG, "jsonarray = " + jsonCon.toString());
		} catch (DbException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Every backslash is removed from the JSON text before sending, so an escaped slash \/ is
		// sent as /.
		new AsyncTask2Utils(this, "https://www.weighing.example/Proxynew/sendweight", new String[] {
				"loginUserId", "jsonStr" }, new String[] {
				BRARIZAApplication.UserID,
				jsonCon.toString().replaceAll("\\\\", "") }, SYNCSEND)
				.requestService(AsyncTask2Utils.POSTREQUEST);
	}

	/* 保存体重数据 */
	private void saveWeight(String string) {
		try {
			JSONArray jsonArr = new JSONArray(string);
			// Walks the array from the last element to the first and saves each as a new row for
			// the logged-in user, with no check for an existing row. A parse or database error
			// stops the loop and leaves the earlier rows saved.
			for (int i = jsonArr.length() - 1; i >= 0; i--) {

				if (db == null) {
					db = DbUtils.create(this, "weight");
				}
				JSONObject jsonObj = jsonArr.getJSONObject(i);
				WeightData wd = new WeightData();
				wd.date = jsonObj.getString("weightDate");
				wd.weight = Float.valueOf(jsonObj.getString("weight"));
				wd.bmi = Float.valueOf(jsonObj.getString("bmiValue"));
				wd.type = jsonObj.getInt("weightType");
				wd.familyUserId = jsonObj.getString("familyUserId");
				wd.loginUserId = BRARIZAApplication.UserID;
				wd.statusTag = jsonObj.getInt("statusTag");
				db.save(wd);
				// 保存所有数据
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.v(TAG, "e = " + e.toString());
		} catch (DbException e) {
			e.printStackTrace();
			LogUtils.v(TAG, "e = " + e.toString());
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Request code 100 is the large-change confirmation; confirming continues to the family
		// picker.
		switch (requestCode) {
		case 100:// 体重差值大于5
			displayUsers();
			break;
		}
	}

	/* 计算BMI 并且进行保存 */
	private void calcAndSave() {
		// Height is in centimetres: 70.0 with a height of 175 gives 70 / 3.0625 = 22.857, rounded
		// to one decimal as 22.9.
		ivArrow.setRotation((float) (-135 + (weight * 22.5) / 15.0f));
		tvWeight.setText(weight + "");
		WeightData wd = new WeightData();
		wd.date = GetCurrentDate.get();
		wd.weight = weight;
		wd.bmi = (float) Math.round(weight / (height * height / 10000.0f)
				* 10.0f) / 10.0f;
		LogUtils.v(TAG, "bmi = " + wd.bmi);
		tvBMI.setText(String.format(getString(R.string.bmi_colon), wd.bmi + ""));
		tvStatus.setText(getStatus(wd.bmi));
		// Every record saved here gets type 2 and statusTag 0, and sendWeight later uploads those
		// values as they are.
		wd.type = 2;
		wd.familyUserId = strFamilyID;
		wd.loginUserId = BRARIZAApplication.UserID;
		wd.statusTag = 0;
		try {
			// db is non-null here because whetherSave created it before the dialogs that lead to
			// this call.
			db.save(wd);
			Toast.makeText(this, R.string.save_weight_data_success,
					Toast.LENGTH_SHORT).show();
		} catch (DbException e) {
			Toast.makeText(this, R.string.save_weight_data_fail,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		SystemOutUtils.println("negative button");
		switch (requestCode) {
		case 100:
			// Declining the save unfreezes the live display so that the next reading is shown.
			isShowValue = true;
			Toast.makeText(this, R.string.donot_save_weight_data,
					Toast.LENGTH_SHORT).show();
			tvBMI.setText(String.format(getString(R.string.bmi_colon), "0.0"));
			break;
		}
	}

	/* 选择出那个用户 */
	private void displayUsers() {
		// The name array is built once from FamiliesIDAndName.list; onListItemSelected later uses
		// the picker's selected position to index that same list.
		if (strFamilies == null) {
			int size = FamiliesIDAndName.list.size();
			strFamilies = new String[size];
			for (int i = 0; i < size; i++) {
				strFamilies[i] = FamiliesIDAndName.list.get(i)
						.get("familyUsername").toString();
			}
		}
		FamiliesListDialogFragment.show(this,
				getString(R.string.select_family), strFamilies);
	}

	/* 蓝牙广播过滤器 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Covers every action that mGattUpdateReceiver checks; an action left out here never
		// reaches it.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_GATT_CONNECTED);
		intentFilter.addAction(ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(ACTION_GATT_SERVICES_FAILURE);
		intentFilter.addAction(ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/* 对话框输入 点击监听 */
	@Override
	public void onListItemSelected(String value, int number) {
		// The chosen member's id and height feed calcAndSave, so the record and its BMI belong to
		// that member.
		strFamilyID = FamiliesIDAndName.list.get(number).get("id").toString();
		height = Float.valueOf(FamiliesIDAndName.list.get(number)
				.get("familyUserHeight").toString());
		calcAndSave();
		isShowValue = true;
		Toast.makeText(this, R.string.save_weight_data_success,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFamiliesDialogCancel() {
		// Cancelling the picker discards the reading and resumes the live display, the same as
		// declining the confirmation.
		isShowValue = true;
		Toast.makeText(this, R.string.donot_save_weight_data,
				Toast.LENGTH_SHORT).show();
		tvBMI.setText(String.format(getString(R.string.bmi_colon), "0.0"));
	}

}
