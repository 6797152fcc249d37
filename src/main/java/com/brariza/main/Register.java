/*
 * Registers a user from a username, a password typed twice, a phone number and an SMS code,
 * checked locally before a POST. The code button starts a 60-second countdown. A Timer task
 * decrements index every second and posts it to the static mHandler, which updates the button and
 * re-enables it at zero. The countdown is cancelled in onPause and restarted in onResume while the
 * button is still unclickable. The terms checkbox gates the register button. The POST reply
 * arrives in TaskCompleted, which toasts the server message and opens Login on success.
 */
package com.brariza.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.brariza.personal.ServiceItems;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.HttpUtils;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 */
@SuppressLint("NewApi")
public class Register extends Activity implements AsyncTaskUtils.AsyncTaskCompleted {

	private EditText etUsername;
	private EditText etPWD;
	private EditText etConfirmPWD;
	private EditText etPhone;
	private EditText etCode;
	private Button btnRegister;
	/**
	 * Static so the static mHandler can reach it; its clickable state also serves as the
	 * "countdown running" marker checked in onResume.
	 */
	private static Button btnGetCode;
	private CheckBox cb;

	private static final String TAG = "Register";

	private static Context mContext;
	private static Timer timer;
	private static TimerTask timerTask;
	/**
	 * Seconds left in the SMS countdown; sendPhone resets it to 60, and each timer tick lowers it
	 * by one.
	 */
	private int index = 60;

	private class SendSMSTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread, so it never touches the button itself; the new count is
			// sent to mHandler as msg.what.
			--index;
			Message msg = new Message();
			msg.what = index;
			mHandler.sendMessage(msg);
		}
	}

	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// At zero the text, clickability and background are restored and the timer is
			// cancelled, so ticks stop; a positive count such as 59 fills the time_again_send
			// format string.
			if (msg.what <= 0) {
				btnGetCode.setText(R.string.get_code);
				btnGetCode.setClickable(true);
				btnGetCode.setBackgroundResource(R.drawable.quit_login_btn);
				timer.cancel();
			} else {
				btnGetCode.setText(String.format(mContext.getResources()
						.getString(R.string.time_again_send), msg.what));
			}
		};
	};

	private CustomProgressDialog cpd;

	private AsyncTask<String, Integer, Object> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		initViews();

		setListeners();
	}

	private void setListeners() {
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking makes the register button unclickable with the disabled background;
				// this runs only on a change, so the starting state comes from the layout.
				if (isChecked) {
					btnRegister.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.quit_login_btn));
					btnRegister.setClickable(true);
				} else {
					btnRegister.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.unenable_btn_register));
					btnRegister.setClickable(false);
				}
			}
		});
	}

	private void initViews() {
		mContext = Register.this;
		etCode = (EditText) findViewById(R.id.et_register_code);
		etUsername = (EditText) findViewById(R.id.et_register_username);
		etPWD = (EditText) findViewById(R.id.et_register_pwd);
		etConfirmPWD = (EditText) findViewById(R.id.et_register_confirm_pwd);
		etPhone = (EditText) findViewById(R.id.et_register_phone);
		cb = (CheckBox) findViewById(R.id.cb_agree_items);
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnGetCode = (Button) findViewById(R.id.btn_register_get_code);
	}

	/**
	 * Dispatches clicks by view id for the back arrow, the code button, the agreement text, the
	 * terms link and the register button.
	 */
	public void clickListeners(View v) {
		switch (v.getId()) {
		case R.id.iv_register_back:
			// The flag extra names the screen that opened this one; "MainActivity" and "Login"
			// start those screens again, and any other value falls back to onBackPressed.
			String flag = getIntent().getStringExtra("flag");
			if (flag.equals("MainActivity")) {
				startActivity(new Intent().setClass(Register.this,
						MainActivity.class));
			} else if (flag.equals("Login")) {
				startActivity(new Intent().setClass(Register.this, Login.class));
			} else
				onBackPressed();
			break;
		case R.id.btn_register_get_code:
			sendPhone(v);
			break;
		case R.id.tv_register_agree:
			// Toggling fires the checked listener, so tapping the agreement text also enables or
			// disables registration.
			cb.toggle();
			break;
		case R.id.tv_register_service_items:
			startActivity(new Intent().setClass(Register.this,
					ServiceItems.class));
			break;
		case R.id.btn_register:
			// Fields are checked in order; the first empty one shows its toast and breaks out, so
			// no request is sent. The confirm check also fails when the trimmed passwords differ.
			String strUsername = etUsername.getText().toString().trim();
			if (TextUtils.isEmpty(strUsername)) {
				Toast.makeText(Register.this, R.string.input_username,
						Toast.LENGTH_SHORT).show();
				break;
			}
			String strPWD = etPWD.getText().toString().trim();
			if (TextUtils.isEmpty(strPWD)) {
				Toast.makeText(Register.this, R.string.input_password,
						Toast.LENGTH_SHORT).show();
				break;
			}

			String strConfirmPWD = etConfirmPWD.getText().toString().trim();
			if (TextUtils.isEmpty(strConfirmPWD)
					|| !strPWD.equals(strConfirmPWD)) {
				Toast.makeText(Register.this, R.string.pwd_no_same,
						Toast.LENGTH_SHORT).show();
				break;
			}
			String strPhone = etPhone.getText().toString().trim();
			if (TextUtils.isEmpty(strPhone)) {
				Toast.makeText(Register.this, R.string.input_phone,
						Toast.LENGTH_SHORT).show();
				break;
			}

			String strCode = etCode.getText().toString().trim();
			if (TextUtils.isEmpty(strCode)) {
				Toast.makeText(Register.this, R.string.input_code,
						Toast.LENGTH_SHORT).show();
				break;
			}

			// The dialog stays up until TaskCompleted dismisses it.
			cpd = CustomProgressDialog
					.createDialog(Register.this);
			cpd.show();
			// Keys and values are paired by position, so both arrays must keep the same order;
			// POSTREQUEST selects a POST, and the reply comes back through TaskCompleted.
			new AsyncTaskUtils(Register.this,
					"https://www.service.example/index.php/Proxynew/register.html",
					new String[] { "loginUsername",
					"loginPassword", "loginTel", "code" }, new String[] {
					strUsername, strPWD, strPhone, strCode })
					.requestService(AsyncTaskUtils.POSTREQUEST);

			break;
		default:
			break;
		}
	}

	/**
	 * 发送验证码短信
	 */
	private void sendPhone(View v) {
		final String strPhone = etPhone.getText().toString().trim();
		if (TextUtils.isEmpty(strPhone)) {
			Toast.makeText(Register.this, R.string.input_phone,
					Toast.LENGTH_SHORT).show();
		} else {
			// The countdown starts at once, before the SMS request returns; with delay 0 and
			// period 1000, the first tick shows 59 immediately.
			index = 60;
			btnGetCode.setBackgroundResource(R.drawable.unenable_btn_register);
			btnGetCode.setClickable(false);
			timer = new Timer();
			timerTask = new SendSMSTimerTask();
			timer.schedule(timerTask, 0, 1000);

			task = new AsyncTask<String, Integer, Object>() {

				@Override
				protected Object doInBackground(String... params) {

					return HttpUtils.postMethod(
							"https://www.service.example/Proxynew/sendsms.html",
							new String[] { "mobile" },
							new String[] { strPhone });
				}

				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					if (result == null) {
						Toast.makeText(Register.this,
								R.string.network_exception, Toast.LENGTH_SHORT)
								.show();
					} else {
						LogUtils.v(TAG, "get code result = " + result.toString());

						try {
							JSONObject jsonObj1 = new JSONObject(result
									.toString());
							// Only a non-1 returnCode is reported, using the server's str; parse
							// errors are ignored.
							if (jsonObj1.getInt("returnCode") != 1) {
								Toast.makeText(Register.this,
										jsonObj1.getString("str"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
						}
					}
				}
			};

			if (Build.VERSION.SDK_INT < 11) {
				task.execute();
			} else {
				// From API 11 the request runs on a newly created cached thread pool; below that,
				// plain execute() is used.
				task.executeOnExecutor(Executors.newCachedThreadPool());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChangeBrightness.change(this);
		MobclickAgent.onResume(this);
		// 离开时停下的倒计时接着走
		if (timer != null && !btnGetCode.isClickable()) {
			timer = new Timer();
			timerTask = new SendSMSTimerTask();
			timer.schedule(timerTask, 1000, 1000);
		}
	}

	@Override
	public void TaskCompleted(Object result) {
		// The dialog is dismissed first so it is cleared on every path, including a null reply and
		// a JSON error.
		if (cpd != null && cpd.isShowing()) {
			cpd.dismiss();
		}

		if (result == null) {
			Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT)
					.show();
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result.toString());
				// Both branches toast the server's str message; only returnCode 1 goes on to
				// Login.
				switch (jsonObj1.getInt("returnCode")) {
				case 1:// 注册成功
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
					startActivity(new Intent().setClass(Register.this,
							Login.class));
					break;
				default:
					Toast.makeText(this, jsonObj1.getString("str"),
							Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling stops ticks while the screen is hidden and leaves index as it is; a cancelled
		// java.util.Timer cannot be reused, so onResume builds a new one.
		if (timer != null) {
			timer.cancel();
		}

		MobclickAgent.onPause(this);
	}
}
