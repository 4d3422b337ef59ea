/*
 * Fetches from the server the earlier wrong answers the current member gave to one question, and
 * reports them through ErrorRecordCallback. fetchErrorRecords checks connectivity, puts all
 * parameters, including an MD5 signature, into the query string of a GET URL, and queues a Volley
 * StringRequest on the application's shared queue. The listener parses the reply: code "1" gives a
 * list of TimeInfo records, and any other code gives a null list with the server message. Without
 * a network only a toast is shown and the callback is not called.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.DisplayUtils;
import com.obdera.chinaacc.ebook.pad.exam.entity.TimeInfo;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.widget.ToastUtils;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求题目的错误记录
 */
public class QuestionErrorRecordTask {
    public interface ErrorRecordCallback{
        public void onResult(String code, ArrayList<TimeInfo> records, String msg);
    }

    private Context context;
    private String userId;
    private String questionId;
    private RequestQueue requestQueue;
    private ErrorRecordCallback callback;

    public QuestionErrorRecordTask(Context context, String questionId, ErrorRecordCallback callback) {
        this.context = context;
        // The member id is read once here, so a task built before a member change still sends the
        // old id.
        this.userId = PageExtra.getMemberId();
        this.questionId = questionId;
        this.callback = callback;
        requestQueue = BaseApplication.getInstance().getRequestQueue();
    }

    public void fetchErrorRecords() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            Map<String, String> params = new HashMap<String, String>();
            String time = DateUtil.now();
            // The signature covers user id, question id, platform source, version name, time and
            // the personal key, in that order. The same values go out as plain parameters, so a
            // change on either side needs the matching change on the other.
            params.put("pkey", Md5Util.md5Hex(userId + questionId + AppConfig.getPlatformSource()
                    + AppInfoUtil.getVersionName(context) + time + AppConfig.getPersonalKey()));
            params.put("time", time);
            params.put("userID", userId);
            params.put("platformSource", AppConfig.getPlatformSource());
            params.put("version", AppInfoUtil.getVersionName(context));
            params.put("questionID", questionId);

            // With no method argument, StringRequest sends a GET, which is why the parameters are
            // put into the URL.
            String url = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.QUESTION_ERROR_RECORD, params);
            // A failed request reaches the callback with a null code through the error listener.
            final StringRequest request = new StringRequest(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.info("QuestionErrorRecordTask", response);
                    if (StringUtils.isNotEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing code throws and is caught below, which calls the
                            // callback with a null code. An empty response produces no callback.
                            String code = json.getString("code");
                            String msg = json.optString("msg");
                            if ("1".equals(code)) {
                                JSONArray errors = json.optJSONArray("errorList");
                                // Stays null when errorList is absent; an empty array gives an
                                // empty list.
                                ArrayList<TimeInfo> records = null;
                                if (errors != null) {
                                    records = new ArrayList<TimeInfo>();
                                    for (int i = 0; i < errors.length(); i++) {
                                        // optJSONObject returns null for entries that are not
                                        // objects, and those entries are skipped instead of
                                        // aborting the parse.
                                        JSONObject map = errors.optJSONObject(i);
                                        if (map != null) {
                                            TimeInfo record = new TimeInfo();
                                            // Every record takes the constructor's question id, so
                                            // the isValid check below gives the same answer for
                                            // all entries: either all are kept or none.
                                            record.setQuestionId(questionId);
                                            record.setUserAnswer(map.optString("userAnswer"));
                                            // The entry's time field is stored as sent, unparsed.
                                            record.setDateTime(map.optString("time"));
                                            if(DisplayUtils.isValid(record.getQuestionId())){
                                                records.add(record);
                                            }
                                        }
                                    }
                                }
                                callback.onResult(code, records, msg);
                            } else {
                                // Other codes still pass the server's msg, with no records.
                                callback.onResult(code, null, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResult(null, null, e.getMessage());
                        }

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback gets a null code and null records; the message may be null when
                    // Volley gives none.
                    callback.onResult(null, null, error.getMessage());
                }
            });
            requestQueue.add(request);
        } else {
            // No callback is made in this case.
            ToastUtils.show(context, "网络连接失败，请联网重试!");
        }
    }
}
