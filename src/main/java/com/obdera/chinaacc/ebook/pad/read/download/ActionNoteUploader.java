/*
 * Sends a batch of local ReadActions to the member API in one POST and copies the ids the server
 * assigns back onto those same objects. upload queues a Volley request whose form parameters are
 * built in getParams. getParams serializes the notes through buildActionListJson, which also
 * records each note in notesByKey under the phoneKeyID it sends. When the reply arrives,
 * parseResponse looks up each echoed phoneKeyID in that map and updates the matching note in
 * place. The map is therefore filled only after the parameters have been built, which happens
 * before the request is sent.
 */
package com.obdera.chinaacc.ebook.pad.read.download;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.read.model.ReadAction;
import com.obdera.chinaacc.ebook.pad.read.model.ReadNoteStore;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.app.config.AssetConfig;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.obdera.frame.util.AppInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionNoteUploader {
	/**
	 * Supplied by the caller and changed in place: buildActionListJson may assign oid, and
	 * parseResponse writes the actionId, ebookInnerId, userId and htmlIndex fields.
	 */
	private List<ReadAction> notes;
	/**
	 * Maps each phoneKeyID sent to its note; if two notes share a key, only the last one is kept
	 * and can be updated.
	 */
	private Map<String, ReadAction> notesByKey;
	private Properties settings;
	private RequestQueue requestQueue;
	private UploadCallback callback;
	private Context context;
	int resultCode;
	String resultMessage = null;

	public ActionNoteUploader(Context context, final UploadCallback callback,
			List<ReadAction> notes) {
		this.context = context;
		this.callback = callback;
		this.notes = notes;
		notesByKey = new HashMap<String, ReadAction>();
		settings = AssetConfig.getInstance().getProperties();
		requestQueue = BaseApplication.getInstance().getRequestQueue();

	}

	/**
	 * Returns once the request is queued; the callback fires later with code 1 and the updated
	 * notes, or code 0 and null.
	 */
	public void upload() {
		String url = settings.getProperty("memberapi")
				+ ApiUrls.uploadActionNoteUrl;

		StringRequest actionNoteRequest = new StringRequest(
				Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.debug("sync", "UploadActionNoteRequest --  response:" + response);
						List<ReadAction> actionNotes = null;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// A missing code reads as 0 and is treated as failure.
							resultCode = jsonObject.optInt("code");
							resultMessage = jsonObject.optString("msg");
							if (resultCode == 1) {
								String actionList = jsonObject
										.optString("actionList");
								actionNotes = parseResponse(actionList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							resultCode = 0;
							resultMessage = "连接服务器异常！";
						}
						callback.onResult(resultCode, resultMessage, actionNotes);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						resultCode = 0;
						resultMessage = "连接服务器异常！";
						callback.onResult(resultCode, resultMessage, null);
					}
				}) {
			// 上传json数据
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				String now = DateUtil.now();
				String platformSource = settings
						.getProperty("platformsource");
				String version = AppInfoUtil.getVersionName(context);
				map.put("pkey",
						Md5Util.md5Hex(platformSource + version + now
								+ AppConfig.getPersonalKey()));
				map.put("time", now);
				map.put("platformSource", platformSource);
				map.put("version", version);
				// The whole batch goes as one form field holding a JSON object that wraps the
				// array.
				map.put("actionList", buildActionListJson());
				return map;
			}
		};
		requestQueue.add(actionNoteRequest);
	}

	/**
	 * Produces text of the form {"actionList":[...]}. If a put throws, the loop stops, the wrapper
	 * never receives the array, and the text returned is {}.
	 */
	private String buildActionListJson() {
		JSONObject actionListJson = new JSONObject();
		JSONArray actionArray = new JSONArray();
		try {
			// Every item is stamped with the current member id, not the note's own userId.
			String userId = PageExtra.getMemberId();
			for (ReadAction note : notes) {
				JSONObject item = new JSONObject();
				item.put("actionID", note.actionId);
				item.put("actionType", ReadAction.toServerType(note.type));
				item.put("chapterID", note.chapterId);
				item.put("chapterName", note.chapterName);
				item.put("content", note.noteContent);
				item.put("ebookInnerID", note.ebookInnerId);
				item.put("endPosition", note.endOffSet);
				item.put("endPtag", note.endLabel);
				item.put("execFlag", note.execFlag);
				item.put("pieceID", note.pieceId);
				item.put("pieceName", note.pieceName);
				item.put("productName", note.productName);
				item.put("productID", note.bookId);
				item.put("quoteContent", note.signContent);
				item.put("sectionID", note.sectionId);
				item.put("startPosition", note.startOffSet);
				item.put("startPtag", note.startLabel);
				item.put("userID", userId);
				// Any note without an oid gets a random UUID, so every note that is not type 4 is
				// sent with a non-empty phoneKeyID; type 4 notes also receive an oid but are keyed
				// by noteId.
				if (StringUtils.isEmpty(note.oid)) {
					note.oid = UUID.randomUUID().toString();
				}
				// The item is added to the array before phoneKeyID is set; the array holds the
				// same object, so the key still appears in the output.
				actionArray.put(item);
				// Type 4 uses noteId as phoneKeyID and other types use oid, matching how
				// ActionNoteFetcher reads it back.
				if (note.type == 4) {
					notesByKey.put(note.noteId, note);
					item.put("phoneKeyID", note.noteId);
				} else {
					notesByKey.put(note.oid, note);
					item.put("phoneKeyID", note.oid);
				}
			}
			actionListJson.put("actionList", actionArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.debug("sync", "UploadActionNoteRequest --  actionListUpLoad:" + actionListJson.toString());
		return actionListJson.toString();
	}

	/**
	 * Returns the uploaded notes that the server echoes back, updated in place; phoneKeyIDs that
	 * were not part of this upload are skipped. A JSONException reaches onResponse, which reports
	 * it as code 0.
	 */
	public List<ReadAction> parseResponse(String actionList)
			throws JSONException {
		List<ReadAction> updatedNotes = new ArrayList<ReadAction>();
		// update actionIds in local
		ReadAction note = null;
		JSONArray actionArray = new JSONArray(actionList);
		JSONObject item = null;
		for (int i = 0; i < actionArray.length(); i++) {
			item = actionArray.getJSONObject(i);
			String localId = item.getString("phoneKeyID");
			if (StringUtils.isNotEmpty(localId)) {
				note = notesByKey.get(localId);
				if (note == null)
					continue;
				// The server's actionID is kept in actionId, which ActionNoteFetcher sends back
				// as actionID.
				note.actionId = item.getString("actionID");
				note.ebookInnerId = item.getString("ebookInnerID");
				// The user id comes back under uid, not userID as in the fetch reply.
				note.userId = item.getString("uid");
				note.htmlIndex = ReadNoteStore.resolveHtmlIndex(note.pieceId,
						note.chapterId, note.sectionId);
			}
			updatedNotes.add(note);
		}
		return updatedNotes;
	}

	/**
	 * Gives the same code and notes outcome as FetchCallback, for an upload.
	 */
	public static interface UploadCallback {
		public void onResult(int code, String msg, List<ReadAction> notes);
	}

}
