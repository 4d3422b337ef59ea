/*
 * Signs the user in against the member server and decides where to go next. login trims and checks
 * both fields and the network, shows a progress dialog, builds a ParamsStringRequest, fills the
 * map returned by getParams with name, password, time and pkey, then queues it. Both Volley
 * callbacks dismiss the dialog; a response goes to onLoginResult, which parses the JSON, hands
 * success to saveSession and only then navigates, so a rejected or unreadable reply keeps the user
 * here with a toast. saveSession writes the user into PageExtra and the local user table and
 * informs the push and offline-time helpers.
 */
package com.obdera.chinaacc.ebook.pad.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.dao.UserDao;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.network.ParamsStringRequest;
import com.obdera.chinaacc.ebook.pad.app.ui.base.AppBaseActivity;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.bookshop.ui.OrderActivity;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.chinaacc.ebook.pad.jpush.notice.PushStateHelper;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 登录页面
 * <p>
 * POST 用户名、密码、time、pkey=md5(用户名+密码+time+personal_key)，返回 {"code":"1","uid","userName","nick"}。
 * 登录成功后: 带isBackSetResult时回到调用页面; 带selectBooks(书籍id)时进入订购页面; 否则进入主界面。
 */
public class LoginActivity extends AppBaseActivity {

    private EditText nameEdit;
    private EditText pswEdit;
    private ProgressDialog progressDialog;

    /** 登录后直接返回调用页面 */
    private boolean isBackSetResult;
    /** 登录后要订购的书籍id */
    private String selectBooks;

    @Override
    protected void loadExtras() {
        // Both extras are read once; without them a successful login opens MainActivity.
        isBackSetResult = getIntent().getBooleanExtra("isBackSetResult", false);
        selectBooks = getIntent().getStringExtra("selectBooks");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_login_main);
    }

    @Override
    protected void findViews() {
        nameEdit = (EditText) findViewById(R.id.userNameEditText);
        pswEdit = (EditText) findViewById(R.id.userPswEditText);
    }

    @Override
    protected void setListeners() {
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.login_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 校验输入后发送登录请求
     */
    private void login() {
        final String name = nameEdit.getText().toString().trim();
        // The password is trimmed as well, so surrounding spaces are neither sent nor stored.
        final String psw = pswEdit.getText().toString().trim();
        if (StringUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.please_input_username, Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(psw)) {
            Toast.makeText(this, R.string.please_input_psw, Toast.LENGTH_SHORT).show();
            return;
        }
        // No request and no dialog when checkNetwork reports no connection.
        if (!AppUtils.checkNetwork(this)) {
            return;
        }
        // A new dialog per attempt; the field points at the latest one, which the callbacks and
        // release dismiss.
        progressDialog = DialogUtil.createProgressDialog(this, getString(R.string.being_login));
        progressDialog.show();

        ParamsStringRequest request = new ParamsStringRequest(Request.Method.POST,
                AppConfig.getMemberApi() + ApiUrls.LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                // The reply is not read for a password, so the typed value is passed on for
                // saveSession to store in the user table.
                onLoginResult(response, psw);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Logger.error(TAG, "登录失败 " + error);
                Toast.makeText(activity, R.string.please_online_fault, Toast.LENGTH_SHORT).show();
            }
        });
        // The map must be filled before the request is queued below, because it is the same map
        // getParams returns when Volley builds the body.
        try {
            String time = DateUtil.now();
            Map<String, String> params = request.getParams();
            params.put("userName", name);
            params.put("passWord", psw);
            params.put("time", time);
            // Example: name "u", password "p" and time t are signed as md5 of "up", then t, then
            // the personal key.
            params.put("pkey", Md5Util.md5Hex(name + psw + time + AppConfig.getPersonalKey()));
        } catch (AuthFailureError e) {
            e.printStackTrace();
        }
        BaseApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 解析登录结果, 成功时保存登录信息并离开登录页
     */
    private void onLoginResult(String response, String psw) {
        try {
            JSONObject object = new JSONObject(response);
            // Only a code of "1" counts as success; a missing code gives "" and fails, while a
            // numeric 1 passes because optString turns it into text.
            if (!"1".equals(object.optString("code"))) {
                String msg = object.optString("msg");
                Toast.makeText(this, StringUtils.isNotEmpty(msg) ? msg : getString(R.string.login_error_auth),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // getString throws when uid or userName is missing, which lands in the catch before
            // saveSession runs, so nothing is stored.
            String uid = object.getString("uid");
            String userName = object.getString("userName");
            // Nick falls back to the user name when the reply has none.
            saveSession(uid, userName, object.optString("nick", userName), psw);
        } catch (JSONException e) {
            Logger.error(TAG, "登录结果解析失败 " + response);
            Toast.makeText(this, R.string.login_error_auth, Toast.LENGTH_SHORT).show();
            return;
        }

        // For callers that only need the user logged in: finishing brings back the previous screen
        // and no new screen is started.
        if (isBackSetResult) {
            finish();
            return;
        }
        Intent intent;
        if (StringUtils.isNotEmpty(selectBooks)) {
            intent = new Intent(this, OrderActivity.class);
            intent.putExtra("selectBooks", selectBooks);
        } else {
            intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP closes the screens above an existing MainActivity in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        finish();
    }

    /**
     * 保存登录状态: 用户id、用户名、昵称、已登录、书架需从服务器同步; 本地用户表
     */
    private void saveSession(String uid, String userName, String nick, String psw) {
        PageExtra.setMemberId(uid);
        PageExtra.setUserName(userName);
        PageExtra.setUserNick(nick);
        PageExtra.setAutoPlay(true);
        // autoPlay is the flag MainActivity.restoreSession checks, so a fresh login is not
        // overwritten there by the saved user.
        PageExtra.setShelfSyncPending(true);

        UserDao userDao = new UserDao(this);
        // Existing users only get their password updated; new ones are inserted with name and
        // password.
        if (userDao.hasUser(uid)) {
            userDao.updatePassword(uid, psw);
        } else {
            userDao.insertUser(uid, userName, psw);
        }
        // The login time is written in both cases.
        userDao.updateLastLoginTime(uid, DateUtil.now());

        // Push login state is sent with the user's accept-push setting.
        PushStateHelper.sendLoginState(this, AppSettings.getInstance().isAcceptJpush());
        AppUtils.requestOfflineTime(this);
    }

    @Override
    protected void release() {
        // Dismisses the dialog if the screen closes while a request is still pending.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
