/*
 * A background thread that makes sure one chapter's HTML file and the images it references are
 * stored on disk, without reporting to anyone. It derives the file name from htmlPath and does
 * nothing when that is empty or when the file already exists in the purchased or trial book
 * folder. Otherwise it downloads the text from the member API and caches it the same way
 * HtmlContentLoader does. It locks on the chapter object, as HtmlContentLoader does.
 */
package com.obdera.chinaacc.ebook.pad.read.download;

import android.app.Activity;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.AppUtils;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;
import com.obdera.chinaacc.ebook.pad.read.model.ChapterModel;
import com.obdera.chinaacc.ebook.pad.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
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

public class HtmlFileSaver extends Thread {

	private String url;
	private String fileName;
	private ChapterModel chapter;
	private boolean offline;
	private Activity activity;

	/**
	 * Same file-name rule as the loader: the last slash-separated segment of htmlPath, or null
	 * when htmlPath is null.
	 */
	public HtmlFileSaver(Activity activity, boolean offline,
			ChapterModel chapter) {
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
		// Holding the chapter's monitor means a loader for the same chapter waits and then finds
		// the file this thread wrote.
		synchronized (chapter) {
			if (StringUtils.isNotEmpty(fileName)) {
				File f = new File(((offline ? ReadActivity.purchasedBookRoot
						: ReadActivity.trialBookRoot))
						+ "/" + ReadActivity.bookId + "/htm/" + fileName);
				// Only a missing file triggers a download; an existing one, even from an earlier
				// failed run, is left as it is.
				if (f == null || !f.exists()) {
					fetchContent();
				}
				super.run();
			}
		}
	}

	/**
	 * The returned text is unused by run; what matters is the side effect of saving the chapter
	 * file and its images. Failures are only printed, so nothing tells the caller that the save
	 * did not happen.
	 */
	private String fetchContent() {
		String content = null;
		Map<String, String> map = new HashMap<String, String>();
		String uid = PageExtra.getMemberId();
		String time = DateUtil.formatDateTime(new Date());
		String sectionID;
		// When cover and bookId compare the same here, sectionID is sent empty; otherwise bookId
		// is sent as the section.
		if (chapter.cover == chapter.bookId) {
			sectionID = "";
		} else {
			sectionID = chapter.bookId;
		}
		// The field order in the signature must match the loader's: uid, bookId, cover, sectionID,
		// time, personal key.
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
				// Only code "1" yields content; any other code leaves content null, so nothing is
				// written and no images are fetched.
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
				// The file is written only when it does not exist, which also covers another
				// thread having saved it in the meantime.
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
					// Stays false if encrypting or writing throws, so the finally block removes
					// the partial file.
					boolean written = false;
					try {
						// Purchased (offline) books are stored encrypted with DesCipher; trial
						// books are stored as plain text.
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
			}
		}

		File imgDir = new File(
				((offline ? ReadActivity.purchasedBookRoot
						: ReadActivity.trialBookRoot))
						+ "/" + ReadActivity.bookId + "/Images");
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		if (StringUtils.isNotEmpty(content)) {
			// Finds each opening img tag so its ../ relative source can be downloaded next to the
			// htm folder.
			Pattern pt = Pattern.compile("(<[I|i][M|m][g|G][^>]*>)");
			Matcher mt = pt.matcher(content);

			while (mt.find()) {
				try {
					String imgstr = mt.group(0);
					int first = imgstr.indexOf("src");
					int next = imgstr.indexOf("../", first);
					int last = imgstr.indexOf("\"", next);
					String imgUrl = imgstr.substring(next + 3, last);
					String url_1 = chapter.htmlPath.split("htm")[0] + imgUrl;
					String bookDir = ((offline ? ReadActivity.purchasedBookRoot
							: ReadActivity.trialBookRoot))
							+ "/"
							+ ReadActivity.bookId;
					// Skips any image whose resolved path would escape the book folder.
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
	 * True only when target's canonical path lies under base plus a separator, e.g. base /r/b1
	 * accepts /r/b1/Images/f.png but not /r/b10/f.png.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}
}
