/*
 * Refreshes the current member's stored book list on a background thread. doInBackground signs the
 * request with an MD5 of member id, current time and personal key, and fetches the list. It then
 * deletes that member's rows from the ebook content provider and bulk-inserts the books parsed
 * from the reply. parseEbookList turns the JSON reply into ExamEbook objects, and returns an empty
 * list on malformed JSON or a code other than 1. When the work ends, onPostExecute goes through
 * onSyncFinished, which sends an empty message with what 0 to the constructor's handler whether or
 * not anything was stored.
 */
package com.obdera.chinaacc.ebook.pad.exam.prefs;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Handler;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.exam.entity.ExamEbook;
import com.obdera.chinaacc.ebook.pad.exam.util.ExamEbookProvider;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EbookListSyncTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Receives only the completion message and is used without a null check, so the caller must
     * pass a handler.
     */
    private Handler handler;

    public EbookListSyncTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... arr) {
        String uid = PageExtra.getMemberId();
        String time = DateUtil.now();
        // The server checks this digest against the uid and time parameters, so the same time
        // string is both hashed and sent. The order uid, time, key must stay as is.
        String pkey = Md5Util.md5Hex(uid + time + AppConfig.getPersonalKey());
        StringBuilder getAllQuesUrl = new StringBuilder();
        getAllQuesUrl.append(AppConfig.getMemberApi() + ApiUrls.GET_ALL_MY_BOOK);
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", time);
        params.put("uid", uid);
        // 密匙
        params.put("pkey", pkey);
        // Built only for the log line; httpGet takes the base URL and the parameter map
        // separately.
        String strUrl = StringUtils.buildUrl(getAllQuesUrl.toString(), params);
        Logger.info("getAllMyBook", "所有书籍（每本书包括多少道错题）getAllMyBook url = " + strUrl);

        String response = AppUtils.httpGet(getAllQuesUrl.toString(), params);
        // A null or whitespace-only reply leaves the stored rows untouched.
        if (response != null) {
            if (response != null && !"".equals(response.trim())) {
                String[] whereArgs = new String[]{uid};
                // The delete runs before parsing, so a non-empty reply that is not valid JSON or
                // carries a code other than 1 leaves this member with no stored books.
                ModelApplication.getContext().getContentResolver()
                        .delete(ExamEbookProvider.CONTENT_URI, "uid=?", whereArgs);
                List<ExamEbook> ebooks = parseEbookList(uid, response);
                if (ebooks != null && ebooks.size() > 0) {
                    // Each row carries uid, the same key the delete above filters on, so the next
                    // sync replaces these rows.
                    ContentValues values[] = new ContentValues[ebooks.size()];
                    for (int j = 0; j != ebooks.size(); j++) {
                        ExamEbook ebook = ebooks.get(j);
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("uid", uid);
                        contentValues.put("ebookID", ebook.getEbookId());
                        contentValues.put("ebookName", ebook.getEbookName());
                        contentValues.put("ebookIcon", ebook.getEbookIcon());
                        contentValues.put("quesCnt", ebook.getQuesCount());
                        values[j] = contentValues;
                    }
                    ModelApplication.getContext().getContentResolver().bulkInsert(ExamEbookProvider.CONTENT_URI, values);
                }
            }
        }
        return null;
    }

    protected void onPostExecute(Void v) {
        onSyncFinished(v);
    }

    protected void onSyncFinished(Void v) {
        super.onPostExecute(v);
        handler.sendEmptyMessage(0);
    }

    /**
     * Expects an object like {"code":1,"ebookInfo":[...]} whose entries hold ebookName, ebookID,
     * quesCnt and picPath; missing fields become an empty string or 0. A missing array counts as
     * zero books. An entry that is not an object makes getJSONObject throw, but the books parsed
     * before it are still returned, so a three-entry array whose second entry is a string yields
     * one book.
     */
    private List<ExamEbook> parseEbookList(String uid, String json) {
        List<ExamEbook> examBooks = new ArrayList<ExamEbook>();
        try {
            JSONObject params = new JSONObject(json);
            int code = params.optInt("code");
            if (code == 1) {
                JSONArray eboookArr = params.optJSONArray("ebookInfo");
                int len = eboookArr == null ? 0 : eboookArr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = eboookArr.getJSONObject(i);
                    ExamEbook ebook = new ExamEbook();
                    ebook.setEbookName(obj.optString("ebookName"));
                    ebook.setEbookId(obj.optString("ebookID"));
                    ebook.setQuesCount(obj.optInt("quesCnt")); // 错题数量
                    ebook.setEbookIcon(obj.optString("picPath"));
                    ebook.setUid(uid);
                    examBooks.add(ebook);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return examBooks;
    }
}
