/*
 * A one-shot thread that delivers a chapter's HTML text to a Handler. It reads the stored file
 * when one exists; otherwise it downloads the text from the member API, saves it to disk and
 * fetches the images it references. Message 430 carries the text in obj, and 431 signals that
 * there is no file name, the read failed or the download came back empty. The book folder is the
 * purchased or trial root, chosen by offline, followed by ReadActivity's static bookId. run holds
 * the chapter object's monitor, which HtmlFileSaver also takes, so two threads for the same
 * ChapterModel never load or write its file at once.
 */
package com.obdera.chinaacc.ebook.pad.read.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;
import com.obdera.chinaacc.ebook.pad.read.cache.ScreenUtil;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.frame.util.DownloadUtil;
import com.obdera.frame.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HtmlContentLoader extends Thread {

	private String url;
	private String fileName;
	private ChapterModel chapter;
	private Handler handler;
	private boolean offline;
	private Activity activity;

	/**
	 * fileName is the last segment of htmlPath, e.g. a/b/htm/c1.htm gives c1.htm; a null htmlPath
	 * leaves fileName null, and run then sends 431.
	 */
	public HtmlContentLoader(Activity activity, Handler handler,
			boolean offline, ChapterModel chapter) {
		this.handler = handler;
		this.offline = offline;
		this.chapter = chapter;
		if (chapter != null && chapter.htmlPath != null) {
			this.url = chapter.htmlPath;
			String[] arr = url.split("/");
			if (arr != null && arr.length > 0) {
				this.fileName = arr[arr.length - 1];
			}
		}

		this.activity = activity;
	}

	public void run() {
		synchronized (chapter) {
			// Without a file name there is nothing to look up or save, so only the failure message
			// is sent.
			if (!StringUtils.isNotEmpty(fileName)) {
				handler.sendEmptyMessage(431);
			} else {
				File f = new File(((offline ? ReadActivity.purchasedBookRoot
						: ReadActivity.trialBookRoot))
						+ "/" + ReadActivity.bookId + "/htm/" + fileName);
				String content = null;
				if (f != null && f.exists()) {
					try {
						Message msg = handler.obtainMessage();
						msg.what = 430;
						// The offline flag is passed along because files under the purchased root
						// are stored encrypted by fetchContent.
						content = ScreenUtil.readFileText(((offline ? ReadActivity.purchasedBookRoot
								: ReadActivity.trialBookRoot))
								+ "/"
								+ ReadActivity.bookId
								+ "/htm/" + fileName, offline);
						msg.obj = content;
						handler.sendMessage(msg);
					} catch (Exception e) {
						handler.sendEmptyMessage(431);
						e.printStackTrace();
					}
				} else {
					// No stored copy: download it, which also writes the file, so the next run
					// takes the branch above.
					content = fetchContent();
					if (StringUtils.isNotEmpty(content)) {
						Logger.info("GetHtmlContentTask", "run--- getFileContent Success");
						Message msg = handler.obtainMessage();
						msg.what = 430;
						msg.obj = content;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(431);
					}
				}
				super.run();
			}
		}
	}

	/**
	 * Returns the chapter text, or null when the request fails, the reply code is not 1 or the
	 * JSON cannot be read. Images are fetched before it returns, so the caller waits for them too.
	 * chapter.cover is sent as chapterID, and the signature is uid, bookId, cover, sectionID, time
	 * and personal key joined in that order.
	 */
	private String fetchContent() {
		String content = null;
		Map<String, String> map = new HashMap<String, String>();
		String uid = PageExtra.getMemberId();
		String time = DateUtil.formatDateTime(new Date());
		String sectionID;
		// sectionID is empty when this check finds cover and bookId the same; otherwise bookId is
		// sent as the section id.
		if (chapter.cover == chapter.bookId) {
			sectionID = "";
		} else {
			sectionID = chapter.bookId;
		}
		String pkey = uid + ReadActivity.bookId + chapter.cover + sectionID
				+ time + AppConfig.getPersonalKey();
		map.put("pkey", Md5Util.md5Hex(pkey));
		map.put("uid", uid);
		map.put("time", time);
		map.put("ebookID", ReadActivity.bookId);
		map.put("chapterID", chapter.cover);
		map.put("sectionID", sectionID);
		String url = AppConfig.getMemberApi()
				+ ApiUrls.chapterContentUrl;
		String respone = AppUtils.httpGet(url, map);

		if (StringUtils.isNotEmpty(respone)) {
			try {
				JSONObject object = new JSONObject(respone);
				String code = object.getString("code");
				// The reply code is compared as the string "1"; on Android, org.json's getString
				// also returns a numeric code as text.
				if ("1".equals(code)) {
					content = object.getString("fileContext");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 把获取到的内容写入文件，供以后使用
		if (StringUtils.isNotEmpty(content)) {
			File hFile = new File(
					((offline ? ReadActivity.purchasedBookRoot
							: ReadActivity.trialBookRoot))
							+ "/" + ReadActivity.bookId + "/htm/" + fileName);
			try {
				// An existing file is never overwritten, so a copy that is already saved wins over
				// freshly downloaded text.
				if (!hFile.exists()) {
					new File(
							((offline ? ReadActivity.purchasedBookRoot
									: ReadActivity.trialBookRoot))
									+ "/"
									+ ReadActivity.bookId
									+ "/htm").mkdirs();
					hFile.createNewFile();
					OutputStream outStream = new BufferedOutputStream(
							new FileOutputStream(hFile));
					// If encryption or writing throws, the half-written file is deleted so a later
					// run does not find it and skip the download.
					boolean written = false;
					try {
						String tmp = offline ? DesCipher.encrypt(content,
								SharedConstants.sharedValue) : content;
						outStream.write(tmp.getBytes());
						outStream.flush();
						written = true;
					} finally {
						if (!written) {
							hFile.delete();
						}
						outStream.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.info("getFileContent", "ex = " + e.getMessage());
			}
		}

		// The Images folder is created even when no text was received.
		File imgDir = new File(
				((offline ? ReadActivity.purchasedBookRoot
						: ReadActivity.trialBookRoot))
						+ "/" + ReadActivity.bookId + "/Images");
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		if (StringUtils.isNotEmpty(content)) {
			// Matches each opening img tag in any mix of letter case, up to its closing bracket.
			Pattern pt = Pattern.compile("(<[I|i][M|m][g|G][^>]*>)");
			Matcher mt = pt.matcher(content);

			while (mt.find()) {
				try {
					String imgstr = mt.group(0);
					// The image path is taken after the first ../ that follows src, up to the next
					// quote: src="../Images/f1.png" gives Images/f1.png, and with htmlPath
					// x/b/htm/c1.htm it is downloaded from x/b/Images/f1.png.
					int first = imgstr.indexOf("src");
					int next = imgstr.indexOf("../", first);
					int last = imgstr.indexOf("\"", next);
					String imgUrl = imgstr.substring(next + 3, last);
					String url_1 = chapter.htmlPath.split("htm")[0] + imgUrl;
					String bookDir = ((offline ? ReadActivity.purchasedBookRoot
							: ReadActivity.trialBookRoot))
							+ "/"
							+ ReadActivity.bookId;
					// Paths that resolve outside the book folder, e.g. Images/../../x, are skipped
					// rather than written.
					if (!isInside(new File(bookDir), new File(bookDir + "/"
							+ imgUrl))) {
						continue;
					}
					DownloadUtil.download(
							url_1,
							bookDir + "/" + imgUrl);

				} catch (Exception e) {
				}
			}
		}
		return content;
	}

	/**
	 * Compares canonical paths, so .. segments and links are resolved first. The separator
	 * appended to the base stops a sibling such as book10 from matching base book1.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
