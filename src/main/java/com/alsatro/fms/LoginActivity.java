/*
 * Login screen. onCreate fills the domain, username, password and company branding from the saved
 * config. loginFunc checks the fields, disables the button and, on a worker thread, posts the
 * user, hashed password and device token to the server's /api2/login through HttpUtility. The
 * worker reports back only through mHandler on the main thread: an error toast, opening
 * MainActivity after storing the domain, credentials and token, and finally re-enabling the
 * button. The QR scan entry point first asks for camera permission.
 */
package com.alsatro.fms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Message codes the worker thread sends to mHandler.
     */
    final int MSG_openMainActivity = 1;
    final int MSG_loginFailed = 2;
    final int MSG_enabledButton = 3;

    EditText mEditTextUsername;
    EditText mEditTextPassword;
    EditText mEditTextDomain;

    ImageView mImageLoginIcon;
    TextView mTextLoginTitle;

    Button mButtonLogin;

    WebView mWebView;
    String mUserAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        setContentView(R.layout.activity_login);

        mImageLoginIcon = findViewById(R.id.loginIcon);
        mTextLoginTitle = findViewById(R.id.loginTitle);

        mEditTextUsername = findViewById(R.id.username);
        mEditTextPassword = findViewById(R.id.password);
        mEditTextDomain = findViewById(R.id.domain);

        mButtonLogin = findViewById(R.id.btn_login);

        mWebView = findViewById(R.id.webView);
        // The login request sends the same User-Agent string as this WebView.
        mUserAgent = mWebView.getSettings().getUserAgentString();

        // 显示保存的设置
        String domain = FunTool.readConfig(this.getApplication(), "domain", "");
        String username = FunTool.readConfig(this.getApplication(), "loginUsername", "");
        String password = FunTool.readConfig(this.getApplication(), "loginPassword", "");
        String company_name = FunTool.readConfig(this.getApplication(), "companyName", getResources().getString(R.string.Login));
        String company_logo = FunTool.readConfig(this.getApplication(), "companyLogo", "");

        // A stored empty name also falls back to the Login string, because the default passed to
        // readConfig applies only when the key is missing.
        if("".equals(company_name)){
            company_name = getResources().getString(R.string.Login);
        }

        // The stored logo value is handed to Glide as is; with no logo the image view is hidden.
        if(!"".equals(company_logo)) {
            mImageLoginIcon.setVisibility(View.VISIBLE);
            Glide.with(getBaseContext())
                    .load(
                            company_logo
                    )
                    .into(mImageLoginIcon);
        }else{
            mImageLoginIcon.setVisibility(View.GONE);
        }

        if(!"".equals(company_name)) {
            mTextLoginTitle.setText(company_name);
            mTextLoginTitle.setVisibility(View.VISIBLE);
        }else{
            mTextLoginTitle.setVisibility(View.GONE);
        }

        mEditTextDomain.setText(domain);
        mEditTextUsername.setText(username);
        mEditTextPassword.setText(password);
    }

    /**
     * Must run on the main thread; the worker thread reaches it through MSG_enabledButton.
     */
    public void enabledButton(boolean enabled){
        if(enabled){
            mButtonLogin.setEnabled(true);
            mButtonLogin.setText(R.string.Login);
        }else{
            mButtonLogin.setEnabled(false);
            mButtonLogin.setText(R.string.Authenticating);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_openMainActivity:
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP together with finish() removes the login screen from the back
                    // stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;

                case MSG_loginFailed:
                    String error_msg = (String)msg.obj;
                    Toast.makeText(getApplicationContext(), error_msg, Toast.LENGTH_LONG).show();
                    break;

                // Sent last on every attempt, even after MSG_openMainActivity, so it is handled
                // after the finish() call.
                case MSG_enabledButton:
                    enabledButton(true);
                    break;
            }
            return true;
        }
    });

    public void ScanQRCode(View view)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }else{
            goScan();
        }
    }

    public void goScan(){
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // grantResults is empty when the permission request is cancelled, which is treated as
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goScan();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void loginFunc(View view){
        String domain = mEditTextDomain.getText().toString();
        final String username = mEditTextUsername.getText().toString();
        final String password = mEditTextPassword.getText().toString();

        domain = domain.replaceAll("(?i)http(s)?://", "");

        // Returns silently on any empty field, leaving the button enabled.
        if(domain.equals("") || username.equals("") || password.equals("")){
            return;
        }

        enabledButton(false);
        // A final copy is needed because the anonymous Runnable captures it.
        final String _domain = domain;

        new Thread(new Runnable(){
            public void run(){
                String uri = "http://" + _domain + "/api2/login";
                // Uses the stored deviceToken value, or "" when none has been saved.
                String device_token = FunTool.readConfig(LoginActivity.this.getApplication(), "deviceToken", "");
                Map<String, String> params = new HashMap<String, String>();

                params.put("user", username);
                // The password goes through Utility.md5 before being sent as loginkey.
                params.put("loginkey", Utility.md5(password));
                params.put("fcm", device_token);


                HttpUtility httpUtility = new HttpUtility();
                JSONObject jsonObject = httpUtility.call(uri, params, mUserAgent, HttpUtility.RequestMethod.POST);

                String token = "";
                if(jsonObject != null) {

                    // 检查是否有错误发生
                    if (jsonObject.has("error") && jsonObject.optInt("error") != 0) {
                        String msg = jsonObject.optString("msg");
                        Message message = Message.obtain();
                        message.what = MSG_loginFailed;
                        message.obj = msg;
                        mHandler.sendMessage(message);
                    }

                    // 登入成功,记录域名、用户名、密码，并且记录Token。打开主面板页面。
                    if (jsonObject.has("token")) {
                        // The saved domain is the scheme-stripped one, which FMSService reads to
                        // build its polling URL.
                        FunTool.writeConfig(LoginActivity.this.getApplication(), "domain", _domain); // 记录域名，以备重新登入使用。
                        FunTool.writeConfig(LoginActivity.this.getApplication(), "loginUsername", username);    // 修改后的用户名
                        FunTool.writeConfig(LoginActivity.this.getApplication(), "loginPassword", password);    // 修改后的密码
                        token = jsonObject.optString("token", "");
                        FunTool.writeConfig(LoginActivity.this.getApplication(), "token", token); // 正确的token

                        //加载 company信息
                        Utility.getCompanyData(_domain);

                        Message message = Message.obtain();
                        message.what = MSG_openMainActivity;
                        message.obj = token;
                        mHandler.sendMessage(message);
                    }
                }

                {
                    // This block always runs, whatever the outcome.
                    Message message = Message.obtain();
                    message.what = MSG_enabledButton;
                    mHandler.sendMessage(message);
                }
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            //扫描返回结果
            if (requestCode == FMSApplication.requestCode_loginScan) {
                if (null != data) {
                    Bundle result = data.getExtras();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("qrcode", "parse fail");
        }
    }
}
