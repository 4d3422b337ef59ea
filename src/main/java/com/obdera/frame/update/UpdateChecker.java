/*
 * Asks the member API whether a newer version exists, sending the installed version name and the
 * caller's entry point. The listener opens the download URL only when code is "1", version is
 * non-empty and differs from the current one, and a download URL is present. Any other reply is
 * reported as up to date, and a network error shows a retry message.
 */
package com.obdera.frame.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查新版本：GET memberapi/appVersion?version=当前版本&from=入口，
 * 返回 {"code":"1","version":"最新版本","downloadUrl":"下载地址"}；有新版本时用浏览器打开下载地址
 */
public class UpdateChecker {

    private Context context;
    private String from;

    public UpdateChecker(Context context, String from) {
        this.context = context;
        this.from = from;
    }

    public void checkUpdate() {
        // Final so the listener can compare against it.
        final String current = AppInfoUtil.getVersionName(context);
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", current);
        params.put("from", from);
        String url = StringUtils.buildUrl(AppConfig.getMemberApi() + "/appVersion", params);
        // With a null body, JsonObjectRequest sends a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String version = response.optString("version");
                String downloadUrl = response.optString("downloadUrl");
                // The test is string inequality, not ordering, so any other version text, such as
                // "2.0" against the current "2.1", counts as an update.
                if ("1".equals(response.optString("code")) && StringUtils.isNotEmpty(version)
                        && !version.equals(current) && StringUtils.isNotEmpty(downloadUrl)) {
                    ToastUtils.show(context, "发现新版本" + version + "，正在打开下载页面");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK is needed when the context is not an activity.
                    context.startActivity(intent);
                } else {
                    ToastUtils.show(context, "已是最新版本");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.show(context, "检查更新失败，请稍后再试");
            }
        });
        // Uses the application's shared queue, so BaseApplication.onCreate must have run.
        BaseApplication.getInstance().getRequestQueue().add(request);
    }
}
