/*
 * Reports to the server the faqs marked read locally but not yet synced, in a single POST, then
 * marks them synced when the server answers with code "1". The ids are joined with commas. The
 * request is signed with pkey, the MD5 of that id list, the formatted time and the personal key.
 * The upload is skipped when isAutoPlay is false, when the query fails or finds nothing, or when
 * the network is down. The singleton is never cleared, so it keeps its first Context and DAO.
 */
package com.obdera.chinaacc.ebook.pad.faq.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.pad.app.network.ParamsStringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.faq.model.Faq;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.util.NetworkUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量上传已读任务
 */
public class FaqUploadTask {


	private Context context;
	private UserFaqDao dao;
	public FaqUploadTask(Context context){
	    this.context = context;
	    dao = new UserFaqDao();
	}
	
	

	/**
	 * Created on first use, and later getInstance calls ignore their context argument.
	 */
	private static FaqUploadTask instance = null;
	
	public static FaqUploadTask getInstance(Context context) {
		if (instance == null) {
			instance = new FaqUploadTask(context);
		}
		return instance;
	}
	
	/** 批量上传已读未同步的答疑回复 */
	public void uploadUnsynced() {
		boolean isAutoPlay = PageExtra.isAutoPlay();
		if (!isAutoPlay) {
			return;
		}
		final List<Faq> faqs;
		try {
			// A query failure aborts the upload quietly.
			faqs = dao.getReadUnsyncedFaqs();
			if (faqs == null) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		StringBuilder faqIDs = new StringBuilder();
		int size = faqs.size();
		if(size==0){
			return;
		}
		// Example: faqs with ids 11, 12 and 13 give "11,12,13", with no trailing comma.
		for (int i = 0; i < size; i++) {
			faqIDs.append(faqs.get(i).getFaqId());
			if (i != size - 1) {
				faqIDs.append(",");
			}
		}
		// The network is checked only after the database has been queried.
		if (!NetworkUtils.isNetworkAvailable(context.getApplicationContext())) {
			return;
		}
		final String pkeytime = DateUtil.formatDateTime(new Date());
		// This signature is computed over the joined id list, not a user id.
		final String pkey = Md5Util.md5Hex(faqIDs.toString() + pkeytime
				+ AppConfig.getPersonalKey());
		String urlQuestion = AppConfig.getMemberApi()
				+ ApiUrls.FAQ_IDS_UPLOAD;
		ParamsStringRequest request = new ParamsStringRequest(
                        Request.Method.POST,
                        urlQuestion,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Only the faqs captured in this request are marked synced. Faqs
                                // read after the query wait for a later call.
                                handleUploadResponse(faqs, response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only printed, so the rows stay unsynced and are sent again
                        // next time.
                        error.printStackTrace();
                    }
                });
		Map<String, String> params;
		try {
			// The parameters are written into the map that ParamsStringRequest's getParams
			// returns, after the request is built and before it is queued.
			params = request.getParams();
			params.put("pkey", pkey);
			params.put("time", pkeytime);
			params.put("faqIDs", faqIDs.toString());
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		// The request is queued only after its parameters are in place.
		BaseApplication.getInstance().getRequestQueue().add(request);
	}
	
	/**
	 * 处理批量上传的响应
	 */
	private void handleUploadResponse(List<Faq> faqs, String response) {
		// Rows are marked synced only on code "1". Any other code or an unparsable body leaves them
		// unsynced, so they are sent again on the next upload.
		try {
			JSONObject jsonObject = new JSONObject(response);
			String code = jsonObject.optString("code");
			if ("1".equals(code)) {
				for (Faq faq : faqs) {
					dao.markReadSynced(faq.getFaqId());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
}
