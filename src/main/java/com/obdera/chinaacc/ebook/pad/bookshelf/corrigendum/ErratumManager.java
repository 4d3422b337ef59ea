/*
 * Keeps one shared queue of books and refreshes the erratum pages of all of them in a single
 * RxJava pipeline. addBooks appends to the queue unless a sync is running, and startSync then
 * walks the queue on an IO thread. For each book, fetchBookKey stores its decryption key in
 * bookKeys and fetchErratums downloads the erratum list and saves the erratum time in settings.
 * saveErratumFile then rewrites each listed section file, re-encrypted with the shared key.
 * Results arrive on the main thread, where the last finished book triggers database updates and a
 * message with what 2; errors send what 1, and an empty queue or no network sends what -1.
 * setListener must be called before startSync, since every path calls the listener.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.corrigendum;

import android.os.Message;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.pad.app.config.ApiUrls;
import com.obdera.chinaacc.ebook.pad.app.config.AppSettings;
import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.chinaacc.ebook.pad.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.pad.app.util.AppConfig;
import com.obdera.chinaacc.ebook.pad.app.util.DateUtil;
import com.obdera.chinaacc.ebook.pad.app.util.HttpUtil;
import com.obdera.chinaacc.ebook.pad.bookshelf.dao.BookShelfDao;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.BookDetail;
import com.obdera.chinaacc.ebook.pad.faq.prefs.MessageCallback;
import com.obdera.chinaacc.ebook.pad.read.cache.DesCipher;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.chinaacc.ebook.pad.exam.util.Md5Util;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtils;
import com.obdera.frame.util.AppInfoUtil;
import com.obdera.frame.util.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 勘误管理类
 */
public class ErratumManager {

	private static ErratumManager instance;
	/**
	 * Books for the current or next sync; emptied when a sync finishes, fails or exits early.
	 */
	private LinkedList<Book> books;
	/**
	 * True for the whole run of a sync; while set, addBooks discards new books and startSync
	 * returns at once.
	 */
	private boolean syncing;
	private MessageCallback listener;

	/**
	 * Counts books whose result has reached the main thread; reset to 0 when all books are done or
	 * an error arrives.
	 */
	int finishedCount = 0;
	/**
	 * Maps a book id to the key from fetchBookKey. saveErratumFile looks it up by the detail's book id,
	 * so that id must equal the book id.
	 */
	private HashMap<String, String> bookKeys = new HashMap<String, String>();

	public static ErratumManager getInstance() {
		if (instance == null) {
			instance = new ErratumManager();
		}
		return instance;
	}

	public ErratumManager addBooks(List<Book> appendingBooks) {
		if (syncing) {
			// Books passed during a sync are dropped, not kept for later, so the caller must add
			// them again once the sync ends.
			Toast.makeText(BaseApplication.getInstance(), "正在勘误中...请稍后...", Toast.LENGTH_SHORT).show();
		} else {
			if (books == null) {
				books = new LinkedList<Book>();
			}
			books.addAll(appendingBooks);
		}
		// Returns the singleton so calls can be chained, as in
		// getInstance().addBooks(list).setListener(cb).startSync().
		return instance;
	}

	/**
	 * 设置回调监听
	 */
	public ErratumManager setListener(MessageCallback listener) {
		this.listener = listener;
		return instance;

	}

	public void startSync() {
		if (syncing) {
			return;
		}
		// syncing is set before the early-exit check so that exit can reset it together with the
		// rest of the state.
		syncing = true;
		if (books == null || books.isEmpty() || !NetworkUtils.isNetworkAvailable(BaseApplication.getInstance())) {
			syncing = false;
			bookKeys.clear();
			if (books != null) {
				books.clear();
			}
			Message mMessage_cb = Message.obtain();
			mMessage_cb.what = -1;
			// what -1 tells the listener nothing was synced; the queue has already been emptied,
			// so books must be added again.
			listener.onMessage(mMessage_cb);
			return;
		}

		// Each book passes through the three maps in turn before the next one is taken. An
		// exception in any step ends the stream, skips the remaining books and runs the error
		// action. subscribeOn puts the network and file work on an IO thread, and observeOn
		// delivers results and errors on the main thread where the counters and listener calls
		// run.
		Observable.from(books).map(new Func1<Book, Book>() {

			@Override
			public Book call(Book book) {
				// Must come before the files are saved, because saveErratumFile decrypts with the
				// key stored here.
				fetchBookKey(book);
				return book;
			}
		}).map(new Func1<Book, List<BookDetail>>() {

			@Override
			public List<BookDetail> call(Book book) {
				return fetchErratums(book);
			}
		}).map(new Func1<List<BookDetail>, String>() {

			@Override
			public String call(List<BookDetail> details) {
				// Files are saved one at a time in list order, and the first failing save stops
				// the whole sync.
				for (BookDetail detail : details) {
					saveErratumFile(detail);
				}
				// The book id of the first detail is what the subscriber logs as the finished book.
				return details.isEmpty() ? "" : details.get(0).getBookId();
			}

		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {

			@Override
			public void call(String bookId) {
				// Each book emits exactly one value even with no erratum entries, so with three
				// queued books the third emission brings the count to 3 and runs the completion
				// block.
				finishedCount++;
				Logger.debug("erram", "勘误完成 bookId=" + bookId);
				if (finishedCount == books.size()) {
					finishedCount = 0;
					BookShelfDao dao = new BookShelfDao(BaseApplication.getInstance());
					for (Book book : books) {
						// For each book the erratum time saved by fetchErratums is copied into the
						// shelf database, its erratum flag is set to "0", and its stored erratum
						// rows for this member are deleted.
						dao.setErratumTime(book.getBookId(),
								AppSettings.getInstance().getBookShelfErratum(book.getBookId()));
						dao.setErratumFlag(book.getBookId(), "0");
						dao.deleteErratum(PageExtra.getMemberId(), book.getBookId());
					}
					Message mMessage = Message.obtain();
					mMessage.what = 2;
					listener.onMessage(mMessage);
					// Clearing the queue and resetting syncing at the end lets the next addBooks
					// and startSync pair begin a fresh run.
					books.clear();
					syncing = false;
				}
			}
		}, new Action1<Throwable>() {

			@Override
			public void call(Throwable throwable) {
				// All shared queue and counter state is reset so a new sync can start, and the
				// throwable's message is passed as obj with what 1.
				Logger.error("erram", "catchException" + throwable.getMessage());
				finishedCount = 0;
				bookKeys.clear();
				if (books != null) {
					books.clear();
				}
				syncing = false;
				Message mMessage = Message.obtain();
				mMessage.obj = throwable.getMessage();
				mMessage.what = 1;
				listener.onMessage(mMessage);
			}
		});
	}

	private void saveErratumFile(BookDetail detail) {

		String url = detail.getHtmlUrl();
		String page = detail.getSectionId();

		// Blocking GET, run on the pipeline's IO thread; a null body makes json.toString() throw,
		// which the catch below reports as a save error.
		String json = HttpUtil.newInstance().httpGet(url);

		// Any failure in decrypting, checking the path or writing becomes one save error that ends
		// the sync; the original exception is only printed.
		try {
			/**
			 * 因为网络下载的文件是密文加密的，要先解密之后再使用默认密钥加密
			 */
			String ed_json = DesCipher.encrypt(DesCipher.decrypt(json.toString(), bookKeys.get(detail.getBookId())),
					SharedConstants.sharedValue);

			// The file is written to <purchasedBookRoot>/<bookId>/htm/<sectionId>.html.
			// 书籍下载后解压所在的目录
			String bookRoot = AppConfig.getBookDirPath();
			String filePath = bookRoot + "/" + detail.getBookId() + "/htm/" + page + ".html";
			File newFile = new File(filePath);
			// sectionId comes from the server. The canonical-path check rejects a value such as
			// "../../x" that would resolve outside purchasedBookRoot.
			if (!isInsideFolder(new File(bookRoot + "/"), newFile)) {
				throw new java.io.IOException("invalid erratum path: " + page);
			}
			// Opening the FileWriter creates the file or truncates an existing one, so the section
			// is fully replaced by ed_json; a missing htm folder makes the constructor throw.
			FileWriter fw = new FileWriter(newFile);
			if (!newFile.exists() || !newFile.isFile()) {
				newFile.createNewFile();// 文件不存在则新建
				Logger.debug("erram", "文件不存在:" + page);
			} else {
				fw.write("");// 文件存在则覆盖
				Logger.debug("erram", "文件存在:" + page);
			}
			fw.write(ed_json, 0, ed_json.length());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw Exceptions.propagate(new Throwable("文件保存异常"));
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws java.io.IOException {
		String folderPath = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/books2 from matching /data/books,
		// because the prefix compared is "/data/books/".
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		// Canonical paths resolve ".." and symbolic links before the prefix test, so a path that
		// only textually starts with the folder but resolves elsewhere fails the test.
		return file.getCanonicalPath().startsWith(folderPath);
	}

	private void fetchBookKey(Book book) {

		// Signed as MD5 of book id, formatted time and personal key concatenated in that order.
		String time = DateUtil.formatDateTime(new Date());
		String key = AppConfig.getPersonalKey();
		String pkey = Md5Util.md5Hex(book.getBookId() + time + key);

		Map<String, String> values = new HashMap<String, String>();
		values.put("pkey", pkey);
		values.put("time", time);
		values.put("ebookid", book.getBookId());
		values.put("uid", PageExtra.getMemberId());

		String urlPath = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.GET_BOOK_KEY, values);
		String json = HttpUtil.newInstance().httpGet(urlPath);
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			if ("1".equals(code)) {
				// 验证通过
				String bookKey = jsonObject.getString("key");
				// A code "1" response with an empty key stores nothing, so bookKeys has no entry
				// for this book.
				if (bookKey != null && !"".equals(bookKey)) {
					// Only the first and last four characters are kept: a key "ABCDEFGHIJKL"
					// becomes "ABCDIJKL". A key shorter than four characters makes substring
					// throw, which ends the sync through the error action.
					String dec_bookKey = bookKey.substring(0, 4)
							+ bookKey.substring(bookKey.length() - 4, bookKey.length());
					Logger.debug("dmh", "获取到key, bookId=" + book.getBookId());
					bookKeys.put(book.getBookId(), dec_bookKey);
				}
			} else {
				// 验证失败
				throw Exceptions.propagate(new Throwable("响应异常"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
			throw Exceptions.propagate(new Throwable("解析错误"));
		}
	}

	private List<BookDetail> fetchErratums(Book book) {
		Map<String, String> values = new HashMap<String, String>();

		// The signature uses the same ingredients as ErratumFetcher.fetch, and corrigendumTime
		// comes from the book's stored erratum time, or "" when unset.
		String time = DateUtil.now();

		String key = AppConfig.getPlatformSource() + AppInfoUtil.getVersionName(BaseApplication.getInstance());
		String personalKey = AppConfig.getPersonalKey();
		String pkey = Md5Util.md5Hex(book.getBookId() + key + time + personalKey);

		String corrigendumTime = StringUtils.isEmpty(book.getErratumTime()) ? "" : book.getErratumTime();
		values.put("pkey", pkey);
		values.put("time", time);
		values.put("productID", book.getBookId());
		values.put("corrigendumTime", corrigendumTime);
		values.put("platformSource", AppConfig.getPlatformSource());
		values.put("version", AppInfoUtil.getVersionName(BaseApplication.getInstance()));

		String urlPath = StringUtils.buildUrl(AppConfig.getMemberApi() + ApiUrls.BOOK_CORRIGENDUM, values);
		String json = HttpUtil.newInstance().httpGet(urlPath);
		// An empty body is an error that ends the whole sync, whereas ErratumFetcher reports it as
		// flag "0".
		if (!StringUtils.isNotEmpty(json)) {
			throw Exceptions.propagate(new Throwable("响应异常"));
		}

		List<BookDetail> list = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			String code = jsonObject.getString("code");
			// list stays null only when an exception is thrown, so the size logged at the end is
			// always from a real list.
			if ("1".equals(code)) {
				// 验证通过
				list = new ArrayList<BookDetail>();
				// 勘误时间
				if (jsonObject.has("currentDate")) {
					String currentDate = jsonObject.getString("currentDate");
					Logger.debug("dmh", "这本书的勘误时间：：" + currentDate);
					// This saved date is what the main-thread completion block later copies into
					// the shelf database.
					AppSettings.getInstance().setBookShelfErratum(book.getBookId(), currentDate);
				}
				// A code "1" response without corrigendumList yields an empty list, which still
				// counts as a finished book.
				if (jsonObject.has("corrigendumList")) {
					JSONArray jsonArray = jsonObject.getJSONArray("corrigendumList");

					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject json_content = jsonArray.getJSONObject(i);
						// 勘误信息
						BookDetail bookDetail = new BookDetail();
						bookDetail.setBookId(json_content.optString("productID"));
						bookDetail.setPieceId(json_content.optString("pieceID"));
						bookDetail.setPieceName(json_content.optString("pieceName"));
						bookDetail.setChapterId(json_content.optString("chapterID"));
						bookDetail.setChapterName(json_content.optString("chapterName"));
						bookDetail.setSectionId(json_content.optString("sectionID"));
						bookDetail.setSectionName(json_content.optString("sectionName"));

						bookDetail.setAfterContent(json_content.optString("contextAfter"));
						bookDetail.setBeforeContent(json_content.optString("contextBefore"));
						bookDetail.setHtmlUrl(json_content.optString("hrmlUrl"));

						list.add(bookDetail);
					}
				}

			} else {
				// 验证失败
				throw Exceptions.propagate(new Throwable("响应异常"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw Exceptions.propagate(new Throwable("解析错误"));
		}

		Logger.debug("erram", "getBookErratums  count=" + list.size());
		return list;
	}
}
