/*
 * Handles sign-in: it validates the typed name and password, posts them with the device IMEI, and
 * on success stores the session and routes the user on. Two preference files are involved. "users"
 * maps each encrypted remembered user name to its encrypted password and feeds the name
 * auto-complete. "user" holds the current session. initViews must run before setListeners, because
 * the item listener reads mapUsers and etPWD, which initViews fills.
 */
package com.brariza.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brariza.information.Information;
import com.brariza.utils.AsyncTaskUtils;
import com.brariza.utils.ChangeBrightness;
import com.brariza.utils.EncryptAndDecrypt;
import com.brariza.utils.BRARIZAApplication;
import com.brariza.utils.LogUtils;
import com.brariza.views.CustomProgressDialog;
import com.brimetra.brariza.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

public class Login extends Activity implements AsyncTaskUtils.AsyncTaskCompleted
{
    private final static String TAG = "Login";
    private CheckBox cbRememberPWD;
    private AutoCompleteTextView actvUserName;
    private EditText etPWD;
    private CustomProgressDialog cpd;
    private SharedPreferences spUsers;
    private String strUserName;
    private String strPWD;
    /**
     * Decrypted user names shown in the auto-complete, in the key order of the map that getAll
     * returned.
     */
    private String[] users;
    /**
     * Encrypted name to encrypted password, taken from "users" once in initViews; names remembered
     * later in this session do not appear until the screen is created again.
     */
    private Map<String, ?> mapUsers;
    private Information information;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        initViews();
        setListeners();
        
    }
    private void initViews()
    {
        information = new Information();
        /*添加用户名界面里“输入用户名”文字后，键盘上自动显示已经登录成功的账号
         * 就是存储在文件users.xml中的内容
         */
        spUsers = getSharedPreferences("users", MODE_PRIVATE);
        actvUserName = (AutoCompleteTextView)findViewById(R.id.actv_login_username);
        etPWD = (EditText)findViewById(R.id.et_login_pwd);
        cbRememberPWD = (CheckBox)findViewById(R.id.cb_login);
        mapUsers = spUsers.getAll();
        // Keys are stored encrypted; the loop below turns each one into a readable name for the
        // drop-down.
        users = mapUsers.keySet().toArray(new String[mapUsers.size()]);
        //使用解密算法解密
        for(int i=0; i<users.length; i++)
        {
            users[i] = EncryptAndDecrypt.decrypt(users[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, users);
        actvUserName.setAdapter(adapter);
        
    }
    private void setListeners()
    {
        actvUserName.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3)
            {
                String item = ((TextView)arg1).getText().toString();
                // Re-encrypts the chosen name to find its stored key, which only works while
                // encrypt reproduces the exact stored key. If no entry matches, get returns null
                // and toString throws.
                etPWD.setText(EncryptAndDecrypt.decrypt(mapUsers.get(EncryptAndDecrypt.encrypt(item)).toString()));
            }});
    }
    public void clickListeners(View view)
    {
        switch(view.getId())
        {
            // The username is checked before the password, so an empty username shows only its own
            // toast even when the password is empty too.
            case R.id.btn_login:
                {
                    // 获取用户名
                    strUserName = actvUserName.getText().toString();
                    if(TextUtils.isEmpty(strUserName))
                    {
                        Toast.makeText(Login.this, R.string.input_username, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // 获取密码
                        strPWD = etPWD.getText().toString();
                        if(TextUtils.isEmpty(strPWD))
                        {
                            Toast.makeText(Login.this, R.string.input_password, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // 请求服务端登录验证
                            cpd = CustomProgressDialog.createDialog(Login.this);
                            cpd.show();
                            // The request carries the user name, password and the IMEI held on
                            // BRARIZAApplication; TaskCompleted receives the reply.
                            new AsyncTaskUtils(
                                    Login.this,
                                    "https://www.healthapp.example/index.php/Proxynew/login.html",
                                    new String[] { "loginUsername",
                                            "loginPassword", "imei" },
                                    new String[] { strUserName, strPWD,
                                            BRARIZAApplication.imei })
                                    .requestService(AsyncTaskUtils.POSTREQUEST);
                        }
                    }
        
                }
                break;
            case R.id.tv_login_register:
                {
                    Intent intent = new Intent();
                    intent.setClass(Login.this, Register.class);
                    intent.putExtra("flag", "Login");
                    startActivity(intent);
                }
                break;
            case R.id.iv_login_back:
                startActivity(new Intent().setClass(Login.this, MainActivity.class));
                break;
        }
    }
    @Override
    public void TaskCompleted(Object result)
    {
        // The dialog is closed before the result is examined, so it closes on failure and on parse
        // errors too.
        if(cpd != null && cpd.isShowing())
        {
            cpd.dismiss();
        }
        if(result == null)  // 网络连接失败
        {
            Toast.makeText(this, R.string.network_exception, Toast.LENGTH_SHORT).show();
        }
        else  // 网络连接成功
        {
            LogUtils.v(TAG, "result = " + result);
            try
            {
                JSONObject jsonObj = new JSONObject(result.toString());
                // A returnCode of 1 means the login was accepted; any other code clears
                // correctLogin and shows the server's "str" message.
                if(jsonObj.getInt("returnCode") == 1)
                {
                    // These globals are set before any further parsing, so they stay set even if a
                    // later key such as familyUserCount is missing and throws.
                    BRARIZAApplication.UserName = strUserName;
                    BRARIZAApplication.isLogin = true;
                    BRARIZAApplication.UserID = jsonObj.getString("loginUserId");
                    BRARIZAApplication.correctLogin = true;
                    LogUtils.v(TAG, "login tashcompleted");
                    SharedPreferences spUser = getSharedPreferences("user", MODE_PRIVATE);
                    // The session record in "user" always uses encrypted keys and values for name
                    // and password; islogin and UserID are stored in plain form.
                    spUser.edit()
                        .putString(EncryptAndDecrypt.encrypt("User"), EncryptAndDecrypt.encrypt(strUserName))
                        .putString(EncryptAndDecrypt.encrypt("Pwd"), EncryptAndDecrypt.encrypt(strPWD))
                        .putBoolean("islogin", true)
                        .putString("UserID", BRARIZAApplication.UserID)
                        .commit();
                    information.requestServer(); // 验证登录成功后，获取资讯数据
                    
                    // Only a checked box adds the pair to "users"; that file is what initViews
                    // reads to offer names next time.
                    if(cbRememberPWD.isChecked())  // 如果记住密码被选中
                    {
                        // 把已经登录成功的用户名密码存储到users.xml中
                        spUsers.edit().putString(EncryptAndDecrypt.encrypt(strUserName), EncryptAndDecrypt.encrypt(strPWD)).commit();
                    }
                    
                    // A count of 0 sends the user to AddMembers and marks that there are no
                    // followed members; any other count opens MainActivity.
                    switch (jsonObj.getInt("familyUserCount"))
                    {
                        case 0:         // 当前账号的关注人数
                            Toast.makeText(this, R.string.no_families, Toast.LENGTH_SHORT).show();
                            spUser.edit().putBoolean("isAddHolder", true).putBoolean("hasFamilies", false).commit();
                            BRARIZAApplication.hasFamilies = false;
                            Intent intent2 = new Intent();
                            intent2.setClass(Login.this, AddMembers.class);
                            intent2.putExtra("flag", AddMembers.MAINACTIVITY);
                            startActivity(intent2);
                            break;
                        default:
                            spUser.edit().putBoolean("isAddHolder", false).putBoolean("hasFamilies", true).commit();
                            BRARIZAApplication.hasFamilies = true;
                            Toast.makeText(this, jsonObj.getString("str"), Toast.LENGTH_SHORT).show();
                            startActivity(new Intent().setClass(Login.this, MainActivity.class));
                            // Setting the flag right after startActivity still comes before
                            // MainActivity runs, because startActivity only queues the launch on
                            // the main thread.
                            Main.bRefresh = true;
                            break;
                    }
                }
                else
                {
                    BRARIZAApplication.correctLogin = false;
                    Toast.makeText(this, jsonObj.getString("str"), Toast.LENGTH_SHORT).show();   
                }
                
            }catch(Exception e){
                // Any parse error is only logged; the dialog is already closed and no message is
                // shown.
                LogUtils.v(TAG, "login e = " + e.toString());
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        ChangeBrightness.change(Login.this);
        // The analytics agent's onResume and onPause calls are kept in pairs so each visit to this
        // screen is timed.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
          super.onPause();
          MobclickAgent.onPause(this);
    }
    
}
