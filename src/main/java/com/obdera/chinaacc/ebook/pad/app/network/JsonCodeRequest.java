/*
 * Volley string request that passes only the "code" field of a JSON reply to the listener instead
 * of the whole body.
 */
package com.obdera.chinaacc.ebook.pad.app.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 只返回JSON结果中的code字段
 */

public class JsonCodeRequest extends StringRequest {

    public JsonCodeRequest(String url, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }
    
    /**
     * Runs when Volley delivers the response. Example: {"code":"1","msg":"x"} delivers "1", while
     * a reply that is not JSON, or has no code key, delivers "".
     */
    @Override
    protected void deliverResponse(String response) {
        String code = "";
        try {
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject.has("code")) {
                code = jsonObject.getString("code");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The parent's deliverResponse hands the string to the listener given in the constructor.
        super.deliverResponse(code);
    }

}
