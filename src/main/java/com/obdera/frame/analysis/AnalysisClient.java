/*
 * Sends user feedback to the member API as a form POST on the shared Volley queue. The request is
 * signed with the current time and an MD5 of that time followed by the personal key. The outcome
 * is only logged, and nothing is returned to the caller.
 */
package com.obdera.frame.analysis;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.bean.Feedback;
import com.obdera.frame.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户反馈上传：POST memberapi/feedback，表单 content、contact、time、pkey=md5(time+personal_key)
 */
public class AnalysisClient {

    /**
     * The context is not kept.
     */
    public AnalysisClient(Context context) {
    }

    /**
     * 异步发送，结果只记日志
     */
    public void sendFeedback(Feedback feedback) {
        // One timestamp feeds both the time field and the pkey hash, so the two always agree.
        String time = DateUtil.now();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("content", feedback.getContent());
        params.put("contact", feedback.getContact());
        params.put("time", time);
        params.put("pkey", Md5Util.md5Hex(time + AppConfig.getPersonalKey()));
        StringRequest request = new StringRequest(StringRequest.Method.POST,
                AppConfig.getMemberApi() + "/feedback", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info("AnalysisClient", "反馈已发送 " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("AnalysisClient", "反馈发送失败 " + error);
            }
        }) {
            // Volley takes the form body from getParams; returning the prepared map sends the four
            // fields url-encoded.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Uses the application's shared queue, so BaseApplication.onCreate must have run.
        BaseApplication.getInstance().getRequestQueue().add(request);
    }
}
