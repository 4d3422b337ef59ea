/*
 * Downloads the current user's reading actions for a book from the member API and turns them into
 * ReadAction objects. fetch builds a signed GET URL from the filter's non-empty fields and the
 * index range, then queues it on the application's shared Volley queue. When the reply arrives,
 * parseActions converts it and the FetchCallback receives a code, a message and the list.
 * setIndexRange changes the range used by the next fetch call, so one instance can page through
 * results.
 */
package com.obdera.chinaacc.ebook.pad.read.download;

import android.content.Context;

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
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionNoteFetcher {
	/**
	 * Sent as startIndex and endIndex and also folded into the pkey signature; read when fetch
	 * runs, not when the constructor runs.
	 */
	private int startIndex, endIndex;
	private FetchCallback callback;
	private Properties settings;
	/**
	 * Outcome of the last reply, overwritten by each listener before it is passed to the callback;
	 * on success the message slot holds the server's currentDate rather than msg.
	 */
	int resultCode;
	String resultMessage = null;
	private RequestQueue requestQueue;
	private Context context;
	/**
	 * Query template: string fields that are empty and a type of -1 are left out of the request,
	 * while bookId is always sent as productID.
	 */
	private ReadAction filter;

	public ActionNoteFetcher(Context context, FetchCallback callback,
			ReadAction filter, int startIndex, int endIndex) {
		this.context = context;
		this.callback = callback;
		this.filter = filter;
		settings = AssetConfig.getInstance().getProperties();
		requestQueue = BaseApplication.getInstance().getRequestQueue();

		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public void setIndexRange(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Returns as soon as the request is queued; the result arrives later, once, through
	 * callback.onResult with either the parsed notes or a null list.
	 */
	public void fetch() {
		HashMap<String, String> map = new HashMap<String, String>();
		// now is computed once so the hashed timestamp and the time parameter are the same string.
		String now = DateUtil.now();
		String platformSource = settings.getProperty("platformsource");
		String version = AppInfoUtil.getVersionName(context);
		if (StringUtils.isNotEmpty(filter.actionId)) {
			map.put("actionID", filter.actionId);
		}
		// -1 means no type filter; any other value is converted to the server's numbering by
		// toServerType before it is sent.
		if (-1 != filter.type) {
			map.put("actionType",
					String.valueOf(ReadAction.toServerType(filter.type)));
		}
		if (StringUtils.isNotEmpty(filter.chapterId)) {
			map.put("chapterID", filter.chapterId);
		}
		if (StringUtils.isNotEmpty(filter.ebookInnerId)) {
			map.put("ebookInnerID", filter.ebookInnerId);
		}
		if (StringUtils.isNotEmpty(filter.pieceId)) {
			map.put("pieceID", filter.pieceId);
		}
		if (StringUtils.isNotEmpty(filter.sectionId)) {
			map.put("sectionID", filter.sectionId);
		}
		if (StringUtils.isNotEmpty(filter.date)) {
			map.put("updateTime", filter.date);
		}
		map.put("productID", filter.bookId);
		map.put("endIndex", String.valueOf(endIndex));
		map.put("startIndex", String.valueOf(startIndex));
		// The signature is the MD5 hex of bookId, member id, startIndex, endIndex, platform
		// source, version, timestamp and personal key, joined in that order with no separators.
		map.put("pkey",
				Md5Util.md5Hex(filter.bookId + PageExtra.getMemberId() + startIndex
						+ endIndex + platformSource + version + now
						+ AppConfig.getPersonalKey()));
		map.put("time", now);
		map.put("platformSource", platformSource);
		map.put("version", version);
		map.put("userID", PageExtra.getMemberId());
		map.put("isNew", "1");
		String url = StringUtils.buildUrl(
				settings.getProperty("memberapi")
						+ ApiUrls.actionNoteUrl, map);
		Logger.debug("sync", "GetActionNoteRequest --  url: " + url);
		StringRequest request = new StringRequest(
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.debug("sync", "GetActionNoteRequest --  response:" + response);

						List<ReadAction> notes = null;
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt yields 0 when code is missing, so a reply without a code is
							// handled as a failure and notes stays null.
							resultCode = jsonObject.optInt("code");
							resultMessage = jsonObject.optString("msg");
							if (resultCode == 1) {
								String actionList = jsonObject
										.optString("ActionList");
								// On success the message passed to the callback is the server's
								// currentDate, not msg.
								resultMessage = jsonObject
										.optString("currentDate");
								notes = parseActions(actionList);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							resultCode = 0;
							resultMessage = "连接服务器异常！";
						}
						callback.onResult(resultCode, resultMessage, notes);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and HTTP errors are reported with code 0 and a fixed error
						// message, the same as unreadable JSON.
						resultCode = 0;
						resultMessage = "连接服务器异常！";
						callback.onResult(resultCode, resultMessage, null);
					}
				});
		requestQueue.add(request);
	}

	/**
	 * Returns an empty list when the array is empty or the text is not a JSON array (for example
	 * the empty string that optString gives when ActionList is missing). If an item lacks a
	 * required key, getString or getInt throws, and the notes parsed before that item are returned
	 * without it or any later ones.
	 */
	public List<ReadAction> parseActions(String actionList) {
		List<ReadAction> notes = null;
		try {
			notes = new ArrayList<ReadAction>();
			JSONArray actionArray = new JSONArray(actionList);
			JSONObject item = null;
			for (int i = 0; i < actionArray.length(); i++) {

				ReadAction note = new ReadAction();
				item = actionArray.getJSONObject(i);

				note.actionId = item.getString("actionID");
				// optInt gives 0 when actionType is missing; the server number is then mapped to
				// the local type before the type 4 check below uses it.
				note.type = ReadAction.toLocalType(item.optInt("actionType"));

				note.chapterId = item.getString("chapterID");
				note.chapterName = item.getString("chapterName");
				note.noteContent = item.getString("content");
				note.ebookInnerId = item.getString("ebookInnerID");
				note.endOffSet = item.getInt("endPosition");
				note.endLabel = item.getString("endPtag");
				note.execFlag = item.getInt("isVal");
				note.pieceId = item.getString("pieceID");
				note.pieceName = item.getString("pieceName");
				note.bookId = item.getString("productID");
				note.productName = item.getString("productName");
				note.signContent = item.getString("quoteContent");
				note.sectionId = item.getString("sectionID");
				note.sectionName = item.getString("sectionName");
				note.startOffSet = item.getInt("startPosition");
				note.startLabel = item.getString("startPtag");
				note.userId = item.getString("userID");
				// Type 4 keeps phoneKeyID in noteId and all other types keep it in oid.
				// ActionNoteUploader uses the same split.
				if (note.type == 4) {
					note.noteId = item.getString("phoneKeyID");
				} else {
					note.oid = item.getString("phoneKeyID");
				}
				// Position text in the form startLabel:startOffset;endLabel:endOffset, e.g. labels
				// p3 and p5 with offsets 10 and 42 give p3:10;p5:42.
				note.jsonText = note.startLabel + ":" + note.startOffSet + ";"
						+ note.endLabel + ":" + note.endOffSet;
				// htmlIndex is not sent by the server; it is resolved locally from the piece,
				// chapter and section ids.
				note.htmlIndex = ReadNoteStore.resolveHtmlIndex(note.pieceId,
						note.chapterId, note.sectionId);
				// Each note built here came from the server, so it is flagged SYNC_DONE.
				note.extraFlag = ReadAction.SYNC_DONE;
				note.pid = note.startLabel;
				notes.add(note);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notes;
	}

	/**
	 * code 1 means success; on every failure path notes is null.
	 */
	public interface FetchCallback {
		void onResult(int code, String msg, List<ReadAction> notes);
	}
}
