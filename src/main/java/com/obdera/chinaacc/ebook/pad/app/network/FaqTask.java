/*
 * Uploads a file for FAQ feedback on a background thread and reports the server's "result" string
 * to a Callback. doInBackground builds a signed URL and a form-parameter map and passes them to
 * HttpUploader.uploadFile together with the file path. onPostExecute then runs on the Handler
 * thread of BackgroundTask, pulls "result" from the JSON reply and chooses onSuccess or onFailure.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import android.text.TextUtils;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.util.HttpUploader;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqTask extends BackgroundTask<String, String> {

    /**
     * Public and mutable, so it can be swapped before the task finishes.
     */
    public Callback callback;

    public FaqTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onPostExecute(String result) {
        // An empty string covers three cases: no reply, invalid JSON, or no "result" key. All of
        // them go to onFailure. Example: {"result":"ok"} calls onSuccess("ok").
        String data = parseResult(result);
        if (callback != null && !TextUtils.isEmpty(data)) {
            callback.onSuccess(data);
        } else {
            callback.onFailure();
        }

    }

    @Override
    public String doInBackground(String path) {
        // The Params value is the local file path. The URL and parameters are rebuilt on each run,
        // so each upload gets fresh time values.
        return HttpUploader.uploadFile(buildUrl(), buildParams(), path);
    }

    /**
     * Reads the base API address and the personal key from AssetConfig properties, then appends
     * the FAQ path, the MD5 pkey and the time.
     */
    public String buildUrl() {
        String apiUrl = AssetConfig.getInstance().getProperties().getProperty("memberapi");
        String time = DateUtil.formatDateTime(new Date());
        String key = AssetConfig.getInstance().getProperties().getProperty("personal_key");
        // Only spaces are escaped. Any other character that formatDateTime produces goes into the
        // query string unchanged.
        String urlkey = time.replace(" ", "%20");
        // The hash uses the unescaped time, so pkey and the time parameter must come from this one
        // formatDateTime call.
        String originkey = time + key;
        String pkey = Md5Util.md5Hex(originkey);
        String path = ApiUrls.FAQ_UPLOAD;
        return apiUrl + path + "?pkey=" + pkey + "&time=" + urlkey;

    }

    /**
     * Form fields sent with the upload: a fixed origin, the formatted time, a code hashed from a
     * fixed prefix plus that time, and a random long.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtil.formatDateTime(new Date());
        String securethis = "SECURE_PREFIX_PLACEHOLDER" + time;
        // Hashed with the length argument 16 of Md5Util.md5Hex. The time it is built from is the
        // one sent in the "time" field.
        String securecode = Md5Util.md5Hex(securethis, 16);
        long random = new Random().nextLong();

        params.put("origin", "FAQ");
        params.put("time", time);
        params.put("securecode", securecode);
        params.put("random", String.valueOf(random));

        return params;
    }

    /**
     * Never returns null. JSON errors are only printed, and the empty default is kept.
     */
    private String parseResult(String json) {
        String result = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object.has("result")) {
                    result = object.getString("result");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Implemented by callers to receive the upload outcome on the thread that created the task.
     */
    public static interface Callback {
        public void onSuccess(String message);

        public void onFailure();
    }
}
