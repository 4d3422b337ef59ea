/*
 * A Volley GET request that turns the server's book-list reply into DownloadBook objects.
 * parseNetworkResponse decodes the body with the charset named in the response headers and passes
 * it to parseBooks. deliverResponse then hands the list to the listener. The list is null when the
 * body is empty, when the code is not "1", or when the JSON fails before the list is created.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.download;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPathRequest extends Request<List<DownloadBook>> {

    private Response.Listener<List<DownloadBook>> listener;

    public DownloadPathRequest(String url, Response.Listener<List<DownloadBook>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<List<DownloadBook>> parseNetworkResponse(NetworkResponse response) {
        List<DownloadBook> books = null;
        try {
            // If the charset is not supported, the catch below runs, books stays null, and success
            // is still returned.
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.log("DownLoadPathRequest", "result = " + str);
            if (!StringUtils.isEmpty(str)) {
                books = parseBooks(str);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The response is success even when books is null, so a bad reply reaches the listener as
        // null rather than reaching the error listener.
        return Response.success(books, HttpHeaderParser.parseCacheHeaders(response));
    }
    @Override
    protected void deliverResponse(List<DownloadBook> response) {
        deliverResult(response);
    }


    /**
     * With no listener, the result is dropped.
     */
    protected void deliverResult(List<DownloadBook> data) {
        if (listener != null) {
            listener.onResponse(data);
        }
    }


    private List<DownloadBook> parseBooks(String json) {
        if (StringUtils.isNotEmpty(json)) {
            List<DownloadBook> books = null;
            try {
                JSONObject obj = new JSONObject(json);
                if ("1".equals(obj.getString("code"))) {
                    books = new ArrayList<DownloadBook>();
                    // A code of "1" without ebookList gives an empty list rather than null.
                    if (obj.has("ebookList")) {
                        JSONArray jsonArr = obj.getJSONArray("ebookList");
                        int length = jsonArr.length();
                        for (int i = 0; i < length; i++) {
                            DownloadBook book = new DownloadBook();
                            JSONObject object = jsonArr.getJSONObject(i);
                            book.setBookId(object.optString("ebookID"));
                            book.setBookName(object.optString("ebookName"));
                            book.setDownLoadPath(object.optString("downURL"));
                            // This call comes after setBookId and setBookName because setVideoUrl
                            // copies both into the companion record it may create.
                            book.setVideoUrl(object.optString("videoURL"));
                            // An entry is skipped when downURL is missing (optString then gives an
                            // empty string) or holds the literal text null. Example: three
                            // entries, one with an empty downURL, give a two-item list.
                            if (!"null".equals(book.getDownLoadPath()) && !StringUtils.isEmpty(book.getDownLoadPath())) {
                                books.add(book);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error partway through the array returns the entries added so far.
                e.printStackTrace();
            }
            return books;
        }
        return null;
    }
}
