/*
 * Volley GET request that turns a JSON list of recommended apps into AppInfo objects.
 * parseNetworkResponse decodes the body with the charset from the headers and calls parseJson.
 * parseJson also saves the reply's preTime to AppSettings as a side effect. The listener may
 * receive null, an empty list or a filled list, depending on how far parsing got.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.frame.entity.AppInfo;
import com.obdera.frame.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendListRequest extends Request<List<AppInfo>> {

    private Response.Listener<List<AppInfo>> listener;

    public RecommendListRequest(String url, Response.Listener<List<AppInfo>> listener,
            Response.ErrorListener error) {
        super(Method.GET, url, error);
        this.listener = listener;
    }

    /**
     * Runs on Volley's worker thread, so the AppSettings write in parseJson happens off the main
     * thread.
     */
    @Override
    protected Response<List<AppInfo>> parseNetworkResponse(NetworkResponse response) {
        String responseString;
        List<AppInfo> result = null;
        try {
            responseString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            if (!TextUtils.isEmpty(responseString)) {
                result = parseJson(responseString);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Always reported as success. A decoding failure or an empty body reaches the listener as
        // null.
        return Response.success(result,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(List<AppInfo> response) {
        // Skips delivery when no listener was given.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns null when the code is not "1", or when "code" or "preTime" is missing, because
     * getString throws before the list is created. Returns an empty list when the code is "1" but
     * there is no recommendation array.
     */
    private List<AppInfo> parseJson(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            List<AppInfo> entities = null;
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonString);
                if ("1".equals(jsonObject.getString("code"))) {
                    String preTime = jsonObject.getString("preTime");
                    // 存在本地
                    AppSettings.getInstance().setMoreAppTime(preTime);
                    // Created before the loop. If an element fails with a JSONException, the
                    // entries already added are still returned.
                    entities = new ArrayList<AppInfo>();
                    // 判断是否有数据
                    if (jsonObject.has("reccommendList")) {
                        JSONArray jsonArray = jsonObject
                                .getJSONArray("reccommendList");
                        int jsonArraySize = jsonArray.length();                       
                        // Missing string fields become "" through optString, and a missing
                        // orderShow becomes 0 through optInt. Only a non-object array element
                        // stops the loop.
                        for (int i = 0; i < jsonArraySize; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            AppInfo recommendEntity = new AppInfo();
                            String recomId = object.optString("recomid");
                            String appPackageName = object.optString("appPackageName");
                            String appName = object.optString("appName");
                            String appNameRecommend = object
                                    .optString("appNameRecommend");
                            String platform = object.optString("platform");
                            String siteName = object.optString("siteName");
                            String downloadlink = object.optString("downloadlink");
                            String appUrl= object.optString("appUrl");
                            int showOrder = object.optInt("orderShow");                            
                            recommendEntity.setAppId(recomId);
                            recommendEntity.setPackageName(appPackageName);
                            recommendEntity
                                    .setAppName(appName);
                            recommendEntity.setAppNameRecommend(appNameRecommend);
                            recommendEntity.setPlatForm(platform);
                            recommendEntity.setSiteName(siteName);
                            recommendEntity
                                    .setDownloadLink(downloadlink);
                            recommendEntity.setAppUrl(appUrl);
                            recommendEntity.setOrderShow(showOrder);
                            entities.add(recommendEntity);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return entities;
        }
        return null;
    }
}
