/*
 * Sends one multipart/form-data POST with a text part for each map entry followed by a single file
 * part read from filePath, then returns the first line of the response decoded as UTF-8. Any
 * exception, including the IOException getInputStream raises for an HTTP error status, yields an
 * empty string. An empty response body yields null from readLine. The finally block closes the
 * streams and disconnects on every path.
 */
package com.obdera.chinaacc.ebook.pad.app.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUploader {

	public static String uploadFile(String url, Map<String, String> map,
			String filePath) {
		HttpClient httpClient = new DefaultHttpClient();
		httpClient.getConnectionManager().closeIdleConnections(20,
				TimeUnit.SECONDS);
		String result = "";
		HttpURLConnection con = null;
		DataOutputStream outStream = null;
		FileInputStream fis = null;
		BufferedReader br = null;
		try {
			URL urlObj = new URL(url);
			// 连接
			con = (HttpURLConnection) urlObj.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); // post cache

			// 设置参数
			// connect timeout 6s
			con.setConnectTimeout(6 * 1000);
			// read timeout 25s
			con.setReadTimeout(25 * 1000);

			// The method and headers have to be set before getOutputStream connects, because
			// HttpURLConnection rejects them once it is connected.
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");

			// boundary construct
			String BOUNDARY = "---------------------------239738083042818571953359096";
			con.setRequestProperty("Content-Type", "multipart/form-data"
					+ "; boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			// Each entry becomes a boundary line, a Content-Disposition line, a blank line, the
			// value and CRLF, so {uid=7} adds a part named uid whose body is 7. Values are encoded
			// with the platform default charset by getBytes().
			for (Map.Entry<String, String> elem : map.entrySet()) {
				sb.append("--");
				sb.append(BOUNDARY);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\""
						+ elem.getKey() + "\"\r\n\r\n");
				sb.append(elem.getValue());
				sb.append("\r\n");
			}
			outStream = new DataOutputStream(
					con.getOutputStream());
			outStream.write(sb.toString().getBytes());

			// write file stream
			// boundary
			outStream.writeBytes("--" + BOUNDARY + "\r\n" +
			// 1st line
					"Content-Disposition: form-data; name=\"hello\"; "
					+ "filename=\"a.jpg\"\r\n" +
					// 2nd line
					"Content-Type: image/jpeg" + "\r\n" +
					// 3rd
					"\r\n");

			// The part header above names the field hello and the file a.jpg with type image/jpeg
			// whatever filePath is. The file's bytes follow in 1024-byte chunks, and each pass
			// writes only the count read.
			fis = new FileInputStream(filePath);
			byte[] buffer = new byte[1024];
			int count = 0;
			// read local file to buffer
			while ((count = fis.read(buffer)) != -1) {
				// write buffer to post
				outStream.write(buffer, 0, count);
			}

			// The CRLF ends the file part, and the boundary followed by -- closes the whole
			// multipart body.
			outStream.writeBytes("\r\n");
			outStream.writeBytes("--" + BOUNDARY + "--\r\n");
			outStream.flush();

			fis.close();

			// 读取返回数据
			InputStream in = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(in, "utf-8");
			br = new BufferedReader(isr);
			result = br.readLine();
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		} finally {
			closeQuietly(fis);
			closeQuietly(outStream);
			closeQuietly(br);
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

	/**
	 * An IOException is printed instead of rethrown, so the later closes in the finally block
	 * still run.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
