/*
 * Runs the login screen. The logon button posts the username and password in a background task,
 * but only when a network is connected. A reply of exactly "1" saves the username to default
 * SharedPreferences and finishes with result 1; anything else shows a toast and stays on the
 * screen. The register button opens RegisterActivity for a result, and a successful registration
 * makes this screen finish with result 2. The "FROM" extra "RESTORE" hides the register section.
 * Page and duration analytics start in onResume and end in onPause.
 */
package com.belribex.taskkiller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belribex.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LogonActivity extends ActionBarActivity {
    EditText edtUsername;
    EditText edtPwd;
    ProgressDialog myProgressDialog;
    Button btnLogon;
    /**
     * Request code matched in onActivityResult to recognise the registration screen's reply.
     */
    static int REGISTER=9999;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);

        edtUsername = (EditText) findViewById(R.id.edt_logon_username);
        edtPwd = (EditText) findViewById(R.id.edt_logon_pwd);

        Button btnFreeRegister = (Button) findViewById(R.id.btn_free_register);
        btnFreeRegister.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                Intent registerIntent=new Intent(LogonActivity.this,RegisterActivity.class);
                startActivityForResult(registerIntent,REGISTER);
            }
        });

        LinearLayout lyRegister=(LinearLayout) findViewById(R.id.ly_register);
        String from=getIntent().getStringExtra("FROM");
        if("RESTORE".equals(from)){
            // INVISIBLE hides the register section but keeps its space in the layout.
            lyRegister.setVisibility(View.INVISIBLE);
        }else{
            lyRegister.setVisibility(View.VISIBLE);
        }

        btnLogon = (Button) findViewById(R.id.btn_logon);
        btnLogon.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    MyTask myTask = new MyTask();
                    // The argument is unused, since doInBackground reads the fields directly.
                    myTask.execute("");
                } else {
                    Toast.makeText(getApplicationContext(), "登录需要联网哦，打开网络吧~", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar shows only the up button.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 from registration is passed to this screen's caller as 2, unlike the 1 set
        // after a login.
        if(requestCode==REGISTER && resultCode==1){
            setResult(2);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag=false;
        // The up arrow enabled in onCreate arrives here and simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            flag=true;
        }else{
            flag= super.onOptionsItemSelected(item);
        }
        return flag;
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName()); // 保证 onPageEnd 在onPause 之前调用
        MobclickAgent.onPause(this);
    }

    private class MyTask extends AsyncTask<String, Integer, String> {
        /**
         * doInBackground returns null on every path, so onPostExecute decides from this field
         * instead.
         */
        String remoteRequestResult = "";
        @Override
        protected void onPreExecute() {
            // The indeterminate dialog blocks the screen until onPostExecute dismisses it.
            myProgressDialog = ProgressDialog.show(LogonActivity.this, "请稍候...", "正在登录中...", true);
        }

        @Override
        protected String doInBackground(String... params) {
            String strUsername = edtUsername.getText() + "";
            String strPassword = edtPwd.getText() + "";

            String form;
            try {
                // Encoding keeps "&" or "=" in the input from breaking the form. For example,
                // "a&b" becomes "a%26b".
                form = "action=logon&username=" + URLEncoder.encode(strUsername, "UTF-8")
                        + "&password=" + URLEncoder.encode(strPassword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // No request is sent here, so the field stays "" and onPostExecute shows the
                // failure toast.
                return null;
            }
            // 密码放在POST的请求体里，不进url
            remoteRequestResult = NetworkUtils.request("http://www.app-server.example/servlet/UserServlet", form);

            // Only the exact reply "1" counts as success. commit writes before the task ends, so
            // the username is stored before the screen finishes.
            if ("1".equals(remoteRequestResult)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("user_logon_username", strUsername);
                editor.commit();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        @Override
        protected void onPostExecute(String result) {
            if ("1".equals(remoteRequestResult)) {
                setResult(1,null);
                finish();
            } else {
                // 留在本页，改正后可以再登录
                Toast.makeText(getApplicationContext(), "登录失败,手机号码或者密码不正确", Toast.LENGTH_LONG).show();
            }

            // Runs after both branches, so the dialog closes whether login succeeded or not.
            myProgressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
        }
    }

}
