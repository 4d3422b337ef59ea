/*
 * Binds books to shelf_item cells. Each cell shows a cover loaded through Universal Image Loader,
 * a purchase status label, an erratum badge, download progress and, in edit mode 1, a selection
 * overlay. While binding, getView records in progressGroups and percentViews which views currently
 * show each bookId. updateProgress uses those maps to change one cell without rebinding the list.
 * setBooks empties both maps, and the rebind that follows registers the visible cells again.
 */
package com.obdera.chinaacc.ebook.pad.bookshelf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.pad.R;
import com.obdera.chinaacc.ebook.pad.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.pad.app.util.ViewHelper;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.Book;
import com.obdera.chinaacc.ebook.pad.bookshelf.model.DownloadBook;
import com.obdera.chinaacc.ebook.pad.bookshelf.ui.BookShelfFragment;
import com.obdera.chinaacc.ebook.pad.bookshelf.view.ProgressGroup;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;

/**
 * 书架Adapter
 */
public class ShelfAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/** 图书集合 **/
	private List<Book> books;
	/** 编辑模式，为1时显示图书的选中状态 **/
	private int editMode;
	/** 记录当前的选中项 **/
	private int selectedPosition = -1;
	private BookShelfFragment fragment;
	// 图片缓存引擎配置
	DisplayImageOptions imageOptions;
	/**
	 * Both maps go from bookId to the view that currently shows it. Each key equals the tag set on
	 * that view, which lets a recycled view find and drop its old entry.
	 */
	private HashMap<String, ProgressGroup> progressGroups = new HashMap<String, ProgressGroup>();
	private HashMap<String, TextView> percentViews = new HashMap<String, TextView>();
	private ImageLoadingListener loadingListener;

	public ShelfAdapter(Context context, List<Book> items,
			BookShelfFragment fragment) {
		// A null context is replaced by ModelApplication.getContext(), so the inflater can still
		// be created.
		if (context == null) {
			this.context = ModelApplication.getContext();
		} else {
			this.context = context;
		}
		this.books = items;
		this.fragment = fragment;
		// In the options built below, the second showImageOnFail call replaces the first, so
		// failed covers show defaultbackground_book and image_bg shows only while loading.
		inflater = LayoutInflater.from(this.context);
		// 配置图片缓存引擎，当获取图片的时候调用相关的方法
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_bg).showImageOnFail(R.drawable.image_bg)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.resetViewBeforeLoading(true).showImageOnFail(R.drawable.defaultbackground_book).build();
	}

	/**
	 * 设置书的编辑状态
	 */
	public void setEditMode(int whichMode) {
		// Any value other than 1 hides the selection views on every cell. notifyDataSetChanged
		// rebinds the cells so the change shows at once.
		this.editMode = whichMode;
		notifyDataSetChanged();
		Logger.log("checkAdapter", "");
	}

	@Override
	public int getCount() {
		return books == null ? 0 : books.size();
	}

	@Override
	public Object getItem(int position) {
		return getBook(position);
	}

	public Book getBook(int position) {
		return books.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.shelf_item, null);
		}
		// ViewHelper caches these lookups in convertView's own tag, so the row root's tag must not
		// be used for anything else.
		FrameLayout frameBook = ViewHelper.findView(convertView, R.id.fl_root);
		ImageView bookImg = ViewHelper.findView(convertView, R.id.iv_book_main);
		TextView bookStatus = ViewHelper.findView(convertView,
				R.id.tv_try_read);
		ProgressGroup pb = ViewHelper.findView(convertView,
				R.id.rl_download);
		TextView percent = ViewHelper.findView(convertView,
				R.id.tv_percent);
		TextView downloadTip = ViewHelper.findView(convertView,
				R.id.tv_to_download);
		TextView goontip = ViewHelper.findView(convertView,
				R.id.tv_goon);
		ImageView erratumBadge = ViewHelper.findView(convertView,
				R.id.sheet_error);
		View shelf_bg = ViewHelper.findView(convertView, R.id.trans_bg);
		ImageView iv_select = ViewHelper.findView(convertView,
				R.id.iv_select);
		
		final Book book = getBook(position);
		// A null entry returns the cell unchanged, still showing the previous book's content.
		if (book == null)
			return convertView;
		final String bookId = book.getBookId();
		if (StringUtils.isNotEmpty(bookId)) {
			// The entry under the tag of the view being rebound is dropped, so the book it showed
			// before no longer reaches it. If this book is already mapped to an older view, that
			// view's tag is blanked, so one view per bookId remains.
			progressGroups.remove(pb.getTag());
			ProgressGroup ps = progressGroups.get(bookId);
			if (ps != null) {
				ps.setTag("");
				progressGroups.remove(bookId);
			}
			pb.setTag(bookId);
			progressGroups.put(bookId, pb);
			percentViews.remove(percent.getTag());
			TextView tvPercent = percentViews.get(bookId);
			if (tvPercent != null) {
				tvPercent.setTag("");
				percentViews.remove(bookId);

			}
			percent.setTag(bookId);
			percentViews.put(bookId, percent);
		}

		final String coverUrl = book.getCoverUrl();
		// Books with an empty URL return here. Their status, erratum badge and selection views keep
		// whatever the recycled row last showed.
		if (!StringUtils.isNotEmpty(coverUrl))
			return convertView;
		// 加载图片
		if (!StringUtils.isEmpty(coverUrl)) {
			ImageLoader.getInstance().displayImage(coverUrl, bookImg,
					imageOptions, loadingListener);
		} else {
			bookImg.setImageResource(R.drawable.defaultbackground_book);
		}
		// Visibility is reset first because a recycled cell may still show another book's badge or
		// progress bar.
		bookImg.setVisibility(View.VISIBLE);
		erratumBadge.setVisibility(View.INVISIBLE);
		pb.setVisibility(View.GONE);
		// A getIsBuy of 0 shows the status label with no progress or badge. Any other value hides
		// the label and lets the download state choose the progress views.
		if (book.getIsBuy() == 0) {
			bookStatus.setVisibility(View.VISIBLE);
			pb.setVisibility(View.GONE);
			erratumBadge.setVisibility(View.INVISIBLE);
		} else {
			bookStatus.setVisibility(View.INVISIBLE);
			// The erratum badge shows whenever erratumFlag is nonzero.
			if (book.getErratumFlag() == 0) {
				erratumBadge.setVisibility(View.INVISIBLE);
			} else {
				erratumBadge.setVisibility(View.VISIBLE);
			}
			// States not handled by the switch keep the progress bar hidden from the reset above,
			// while the tip, percent and resume views keep whatever they last showed.
			if (book.getDownLoadBook() != null) {
				switch (book.getDownLoadBook().getLoadState()) {
				case 0:
					pb.setVisibility(View.VISIBLE);
					pb.setProgress(0);
					downloadTip.setVisibility(View.VISIBLE);
					percent.setVisibility(View.GONE);
					goontip.setVisibility(View.GONE);
					break;
				case 1:
					pb.setVisibility(View.GONE);
					break;
				// State 2 uses calcProgress, whose result stays below 90, so the bar and the text
				// never reach 100 here.
				case 2:
					pb.setVisibility(View.VISIBLE);
					downloadTip.setVisibility(View.GONE);
					goontip.setVisibility(View.GONE);
					percent.setVisibility(View.VISIBLE);
					int progress = calcProgress(book.getDownLoadBook());
					pb.setProgress(progress);
					percent.setText(progress+"%");
					break;
				// State 4 uses the unscaled ratio: 50 of 200 bytes gives 25 and equal sizes give
				// 90. A download larger than the file, or a file size of 0, leaves 0.
				case 4:
					pb.setVisibility(View.VISIBLE);
					downloadTip.setVisibility(View.GONE);
					goontip.setVisibility(View.VISIBLE);
					percent.setVisibility(View.GONE);
					int pausedProgress = 0;
					int fileSize = book.getDownLoadBook().getFileSize();
					if (fileSize != 0) {
						// 已下载大小值
						float downLoadSize = book.getDownLoadBook()
								.getDownLoadSize();
						float totalSize = book.getDownLoadBook()
								.getFileSize();
						if (downLoadSize < totalSize) {
							pausedProgress = (int) ((downLoadSize / totalSize) * 100);
						}
						if (downLoadSize == totalSize) {
							pausedProgress = 90;
						}
					}
					pb.setProgress(pausedProgress);
					break;
				}
			} else {
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(0);
				downloadTip.setVisibility(View.VISIBLE);
				percent.setVisibility(View.GONE);
				goontip.setVisibility(View.GONE);
			}
		}

		// 点击勘误角标显示这本书的勘误
		erratumBadge.setTag(position);
		// The badge's tag holds this binding's position, and the listener reads it at click time.
		// A recycled badge therefore opens the book it shows now, looked up in the current list.
		erratumBadge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				Book book = books.get(pos);
				fragment.showErratumDialog(book);
			}
		});
		// Only edit mode 1 with a checked book shows iv_select and trans_bg; every other case
		// hides both.
		if (editMode == 1) {
			if (books.get(position).checked) {
				iv_select.setVisibility(View.VISIBLE);
				shelf_bg.setVisibility(View.VISIBLE);
			} else {
				iv_select.setVisibility(View.GONE);
				shelf_bg.setVisibility(View.GONE);
			}
		} else {
			iv_select.setVisibility(View.GONE);
			shelf_bg.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Both maps are cleared because their views belonged to the old list, and cells register again
	 * as notifyDataSetChanged rebinds them.
	 */
	public void setBooks(List<Book> books) {
		this.books = books;
		progressGroups.clear();
		percentViews.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * 根据signa来判断是哪本书，更新其下载进度
	 * 
	 */
	public void updateProgress(final String signa, final int progress) {
		// An unknown signa changes nothing. The percent text is posted to the view's queue, so it
		// is set on the UI thread. The ProgressGroup is shown and updated directly on the calling
		// thread. progress is used as given, without calcProgress's 0.9 scaling.
		ProgressGroup ps = progressGroups.get(signa);
		final TextView percentView = percentViews.get(signa);
		if (percentView != null) {
			percentView.post(new Runnable() {

				@Override
				public void run() {
					percentView.setText(progress + "%");
				}
			});
		}
		if (ps != null) {
			if (ps.getVisibility() != View.VISIBLE) {
				ps.setVisibility(View.VISIBLE);
			}
			ps.setProgress(progress);
		}
	}
	
	/**
	 * Scales downloaded/total by 0.9, so 100 of 200 bytes gives 0.5*100*0.9 = 45. A file size of
	 * 0, or a download size not below the file size, gives 0. The final check turns a negative
	 * result from negative sizes into 0.
	 */
	private int calcProgress(DownloadBook downLoad) {
		int progress = 0;
		int fileSize = downLoad.getFileSize();
		if (fileSize != 0) {
			// 已下载大小值
			float downLoadSize = downLoad.getDownLoadSize();
			float totalSize = downLoad.getFileSize();
			
			if (downLoadSize < totalSize) {
				progress = (int) ((downLoadSize / totalSize) * 100 * 0.9f);
			}
		}
		return progress >= 0 ? progress : 0;
	}
}
